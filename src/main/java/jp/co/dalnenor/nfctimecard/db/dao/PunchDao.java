/*
 * Reads and writes rows of the punch table, and for searches also reads the name and idm columns
 * of the matching staff row. Every method is static and works on a database opened by the caller,
 * and values are bound as text placeholders. There are two families of count and select: one
 * filters by the non-zero fields of a sample PunchEntity, the other by a staff id and a datetime
 * range. Each family has a private createCondition that returns a ConditionModel holding a SQL
 * tail (where, order by, limit) and a params array in placeholder order, which the caller appends
 * to its base query.
 */
package jp.co.dalnenor.nfctimecard.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;
import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.model.ConditionModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PunchDao {

    /**
     * Each field is bound as text through ObjectUtils.toString, which gives an empty string for
     * null; _id is not bound, so the table assigns it.
     */
    public static void insert(SQLiteDatabase db, PunchEntity punch) {
        String sql = "insert into punch(datetime, staff_id, kind) values(?, ?, ?);";

        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, ObjectUtils.toString(punch.datetime));
        stmt.bindString(2, ObjectUtils.toString(punch.staffId));
        stmt.bindString(3, ObjectUtils.toString(punch.kind));
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    /**
     * Overwrites all three columns of the row whose _id matches; if no row matches, nothing
     * changes and no error is raised.
     */
    public static void update(SQLiteDatabase db, PunchEntity punch) {
        String sql = "update punch set datetime = ?, staff_id = ?, kind = ? where _id = ?;";

        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, ObjectUtils.toString(punch.datetime));
        stmt.bindString(2, ObjectUtils.toString(punch.staffId));
        stmt.bindString(3, ObjectUtils.toString(punch.kind));
        stmt.bindString(4, ObjectUtils.toString(punch._id));
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    public static void delete(SQLiteDatabase db, int _id) {
        String sql = "delete from punch where _id = ?;";

        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, ObjectUtils.toString(_id));
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    /**
     * Deletes punches strictly before midnight at the start of the day month months back, in the
     * default time zone. For example, with month = 3 and the time now 14:20, the cutoff is
     * 00:00:00.000 on the same day of the month three months earlier.
     */
    public static void deleteBeforeMonth(SQLiteDatabase db, int month) {
        String sql = "delete from punch where datetime < ?";


        Calendar cal = Calendar.getInstance();
        // Calendar.add clamps the day of the month when the earlier month is shorter, so the 31st
        // becomes the last day of that month.
        cal.add(Calendar.MONTH, month * -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        SQLiteStatement stmt = db.compileStatement(sql);
        // The cutoff is bound as epoch milliseconds, the same unit that createCondition uses for
        // Date bounds.
        stmt.bindString(1, ObjectUtils.toString(cal.getTime().getTime()));
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    /**
     * Reads only punch columns, so staffEntity is left unset on the result.
     */
    public static PunchEntity get(SQLiteDatabase db, int _id) {
        Cursor cursor = null;
        String sql = "select * from punch where _id = ?;";

        try {
            cursor = db.rawQuery(sql, new String[] {ObjectUtils.toString(_id)});

            // An unknown _id gives null rather than an exception.
            if (!cursor.moveToFirst()) {
                return null;
            }

            PunchEntity result = new PunchEntity();
            result._id = cursor.getInt(cursor.getColumnIndex("_id"));
            result.datetime = cursor.getLong(cursor.getColumnIndex("datetime"));
            result.staffId = cursor.getInt(cursor.getColumnIndex("staff_id"));
            result.kind = cursor.getInt(cursor.getColumnIndex("kind"));

            return result;
        } finally {
            if (cursor != null) {
                cursor.close();

            }
        }
    }

    /**
     * The join is needed because the condition may refer to staff.trigger; with a left join,
     * punches that have no staff row are still counted.
     */
    public static int count(SQLiteDatabase db, PunchEntity punch) {
        Cursor cursor = null;
        String sql = "select count(punch._id) from punch left join staff on staff._id = punch.staff_id";

        try {
            // A null order and a limit of 0 make the tail hold only the where clause.
            ConditionModel condition = createCondition(punch, null, 0, 0);
            if (condition != null && !StringUtils.isBlank(condition.sql)) {
                sql += condition.sql;
            }
            cursor = db.rawQuery(sql, condition.params);

            // count() always returns one row, so this returns on the first pass.
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }

            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();

            }
        }
    }

    /**
     * Counts punches for one staff id within an inclusive epoch-millisecond range; passing 0 or
     * null for a bound drops that filter.
     */
    public static int count(SQLiteDatabase db, int staffId, Date start, Date end) {
        Cursor cursor = null;
        String sql = "select count(punch._id) from punch left join staff on staff._id = punch.staff_id";

        try {
            ConditionModel condition = createCondition(staffId, start, end, null, 0, 0);
            if (condition != null && !StringUtils.isBlank(condition.sql)) {
                sql += condition.sql;
            }
            cursor = db.rawQuery(sql, condition.params);

            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }

            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();

            }
        }
    }

    /**
     * Returns every matching punch, oldest first: a limit of 0 means no limit and no offset.
     */
    public static List<PunchEntity> select(SQLiteDatabase db, PunchEntity punch) {
        return select(db, punch, "punch.datetime", 0, 0);
    }

    /**
     * order is pasted into the SQL text as written, so it must be a valid ORDER BY expression such
     * as "punch.datetime desc".
     */
    public static List<PunchEntity> select(SQLiteDatabase db, PunchEntity punch, String order, int offset, int limit) {
        List<PunchEntity> list = new ArrayList<PunchEntity>();

        // The left join keeps punches whose staff row is missing; for those, name and idm come
        // back null.
        String sql = "select punch.*, staff.name, staff.number, staff.idm from punch left join staff on staff._id = punch.staff_id";

        Cursor cursor = null;
        try {
            ConditionModel condition = createCondition(punch, order, offset, limit);
            if (condition != null && !StringUtils.isBlank(condition.sql)) {
                sql += condition.sql;
            }
            cursor = db.rawQuery(sql, condition.params);

            while (cursor.moveToNext()) {
                PunchEntity result = new PunchEntity();
                // Only punch has an _id column in this result, because staff._id is not selected,
                // so this index always points to the punch key.
                result._id = cursor.getInt(cursor.getColumnIndex("_id"));
                result.datetime = cursor.getLong(cursor.getColumnIndex("datetime"));
                result.staffId = cursor.getInt(cursor.getColumnIndex("staff_id"));
                result.kind = cursor.getInt(cursor.getColumnIndex("kind"));

                StaffEntity staffEntity = new StaffEntity();
                // The staff id is taken from punch.staff_id, so it is filled in even when the join
                // found no staff row.
                staffEntity._id = cursor.getInt(cursor.getColumnIndex("staff_id"));
                staffEntity.name = cursor.getString(cursor.getColumnIndex("name"));
                staffEntity.idm = cursor.getString(cursor.getColumnIndex("idm"));

                result.staffEntity = staffEntity;

                list.add(result);
            }

            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The range form of select: it filters the same way as the range count, and order, offset and
     * limit behave as in the sample-based select.
     */
    public static List<PunchEntity> select(SQLiteDatabase db, int staffId, Date start, Date end, String order, int offset, int limit) {
        List<PunchEntity> list = new ArrayList<PunchEntity>();

        String sql = "select punch.*, staff.name, staff.number, staff.idm from punch left join staff on staff._id = punch.staff_id";

        Cursor cursor = null;
        try {
            ConditionModel condition = createCondition(staffId, start, end, order, offset, limit);
            if (condition != null && !StringUtils.isBlank(condition.sql)) {
                sql += condition.sql;
            }
            cursor = db.rawQuery(sql, condition.params);

            while (cursor.moveToNext()) {
                PunchEntity result = new PunchEntity();
                result._id = cursor.getInt(cursor.getColumnIndex("_id"));
                result.datetime = cursor.getLong(cursor.getColumnIndex("datetime"));
                result.staffId = cursor.getInt(cursor.getColumnIndex("staff_id"));
                result.kind = cursor.getInt(cursor.getColumnIndex("kind"));

                StaffEntity staffEntity = new StaffEntity();
                staffEntity._id = cursor.getInt(cursor.getColumnIndex("staff_id"));
                staffEntity.name = cursor.getString(cursor.getColumnIndex("name"));
                staffEntity.idm = cursor.getString(cursor.getColumnIndex("idm"));

                result.staffEntity = staffEntity;

                list.add(result);
            }

            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A field of 0, or a null staffEntity, means "no filter", so a search on the value 0 cannot be
     * expressed. Placeholders and params are added in the same order. For example, staffId 5, kind
     * 1, limit 20 and offset 40 give " where punch.staff_id = ? and punch.kind = ? limit ? offset
     * ?" with params ["5","1","20","40"].
     */
    private static ConditionModel createCondition(PunchEntity conditionObject, String order, int offset, int limit) {
        ConditionModel result = new ConditionModel();

        StringBuffer sql = new StringBuffer();
        StringBuffer conditionSQL = new StringBuffer();
        List<String> params = new ArrayList<String>();

        if (conditionObject != null) {
            if (conditionObject.datetime != 0) {
                if (conditionSQL.length() > 0) {
                    conditionSQL.append(" and ");
                }
                conditionSQL.append("punch.datetime = ?");
                params.add(ObjectUtils.toString(conditionObject.datetime));
            }

            if (conditionObject.staffId != 0) {
                if (conditionSQL.length() > 0) {
                    conditionSQL.append(" and ");
                }
                conditionSQL.append("punch.staff_id = ?");
                params.add(ObjectUtils.toString(conditionObject.staffId));
            }

            if (conditionObject.kind != 0) {
                if (conditionSQL.length() > 0) {
                    conditionSQL.append(" and ");
                }
                conditionSQL.append("punch.kind = ?");
                params.add(ObjectUtils.toString(conditionObject.kind));
            }

            // Any non-null staffEntity adds a filter on its trigger value, even when that value is
            // empty.
            if (conditionObject.staffEntity != null) {
                if (conditionSQL.length() > 0) {
                    conditionSQL.append(" and ");
                }
                conditionSQL.append("staff.trigger = ?");
                params.add(ObjectUtils.toString(conditionObject.staffEntity.trigger));
            }
        }

        if (conditionSQL.length() > 0) {
            // Each part begins with a space so that callers can append the tail directly after
            // their base query; with no filter, order or limit the tail is empty.
            sql.append(" where " + conditionSQL.toString());
        }

        if (!StringUtils.isBlank(order)) {
            sql.append(" order by " + order);
        }

        // offset is used only together with a positive limit; when limit is 0 or less, both are
        // left out.
        if (limit > 0) {
            //limitで指定されている個数で制限し、offsetの位置までオフセットする
            sql.append(" limit ? offset ?");
            params.add(ObjectUtils.toString(limit));
            params.add(ObjectUtils.toString(offset));
        }

        result.sql = sql.toString();
        result.params = params.toArray(new String[0]);
        return result;
    }

    /**
     * Both datetime bounds are inclusive and compared as epoch milliseconds. For example, a start
     * alone with staffId 0 gives " where punch.datetime >= ?" with a single param.
     */
    private static ConditionModel createCondition(int staffId, Date start, Date end, String order, int offset, int limit) {
        ConditionModel result = new ConditionModel();

        StringBuffer sql = new StringBuffer();
        StringBuffer conditionSQL = new StringBuffer();
        List<String> params = new ArrayList<String>();

        if (staffId != 0) {
            if (conditionSQL.length() > 0) {
                conditionSQL.append(" and ");
            }
            conditionSQL.append("punch.staff_id = ?");
            params.add(ObjectUtils.toString(staffId));
        }

        if (start != null) {
            if (conditionSQL.length() > 0) {
                conditionSQL.append(" and ");
            }
            conditionSQL.append("punch.datetime >= ?");
            params.add(ObjectUtils.toString(start.getTime()));
        }

        if (end != null) {
            if (conditionSQL.length() > 0) {
                conditionSQL.append(" and ");
            }
            conditionSQL.append("punch.datetime <= ?");
            params.add(ObjectUtils.toString(end.getTime()));
        }

        if (conditionSQL.length() > 0) {
            sql.append(" where " + conditionSQL.toString());
        }

        if (!StringUtils.isBlank(order)) {
            sql.append(" order by " + order);
        }

        if (limit > 0) {
            //limitで指定されている個数で制限し、offsetの位置までオフセットする
            sql.append(" limit ? offset ?");
            params.add(ObjectUtils.toString(limit));
            params.add(ObjectUtils.toString(offset));
        }

        result.sql = sql.toString();
        result.params = params.toArray(new String[0]);
        return result;
    }

}
