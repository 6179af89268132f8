create table staff (
    _id integer primary key autoincrement,
    number integer,
    name text not null,
    trigger integer default 0,
    idm text,
    location_name text,
    latitude real,
    latitude_sin real,
    latitude_cos real,
    longitude real,
    longitude_sin real,
    longitude_cos real
);
create table punch (
    _id integer primary key autoincrement,
    datetime integer,
    staff_id integer not null references staff(_id),
    kind integer
);
