alter table staff add column trigger integer default 0;
alter table staff add column location_name text;
alter table staff add column latitude real;
alter table staff add column latitude_sin real;
alter table staff add column latitude_cos real;
alter table staff add column longitude real;
alter table staff add column longitude_sin real;
alter table staff add column longitude_cos real;
