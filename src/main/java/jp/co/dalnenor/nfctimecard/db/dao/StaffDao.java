/*
 * Static SQLite helpers for the staff table. They insert, update, delete, fetch by _id, count and
 * list with optional filters, and find the nearest row within a radius of a point. Writes store
 * each coordinate with its sine and cosine, so the proximity query can work out spherical distance
 * in SQL with plain arithmetic. createCondition builds the shared where/order/limit suffix and
 * argument list that count and the filtered select append to their base query. Each method closes
 * its statement or cursor in a finally block, and none of them opens a transaction.
 */
package jp.co.dalnenor.nfctimecard.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.model.ConditionModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class StaffDao {

	/**
	 * Adds one row. The binds must follow the column list exactly, because count moves forward one
	 * placeholder per bind. name must be non-null, since SQLiteStatement.bindString rejects null.
	 * Each double is bound in its Java string form, so 35.0 becomes "35.0".
	 */
	public static void insert(SQLiteDatabase db, StaffEntity staffEntity) {

		// 三角関数を使って距離を求めるために使う緯度経度のsinとcos
		double radLatitude = Math.toRadians(staffEntity.latitude);
		double radLongitude = Math.toRadians(staffEntity.longitude);

		StringBuffer sql = new StringBuffer();
		sql.append("insert into staff(");
		sql.append("number, ");
		sql.append("name, ");
		sql.append("trigger, ");
		sql.append("idm, ");
		sql.append("location_name, ");
		sql.append("latitude, ");
		sql.append("latitude_sin, ");
		sql.append("latitude_cos, ");
		sql.append("longitude, ");
		sql.append("longitude_sin, ");
		sql.append("longitude_cos");
		sql.append(") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		sql.append(";");

		SQLiteStatement stmt = db.compileStatement(sql.toString());
		int count = 1;
		stmt.bindString(count++, ObjectUtils.toString(staffEntity.number));
		stmt.bindString(count++, staffEntity.name);
		stmt.bindString(count++, ObjectUtils.toString(staffEntity.trigger));
		// Nullable columns use bindNull, because bindString throws IllegalArgumentException on
		// null.
		if (staffEntity.idm == null) {
			stmt.bindNull(count++);
		} else {
			stmt.bindString(count++, staffEntity.idm);
		}
		if (staffEntity.locationName == null) {
			stmt.bindNull(count++);
		} else {
			stmt.bindString(count++, staffEntity.locationName);
		}
		stmt.bindString(count++, ObjectUtils.toString(staffEntity.latitude));
		// Sine and cosine are stored next to each raw coordinate for the proximity select. For
		// example, latitude 0 stores latitude_sin 0.0 and latitude_cos 1.0.
		stmt.bindString(count++, ObjectUtils.toString(Math.sin(radLatitude)));
		stmt.bindString(count++, ObjectUtils.toString(Math.cos(radLatitude)));
		stmt.bindString(count++, ObjectUtils.toString(staffEntity.longitude));
		stmt.bindString(count++, ObjectUtils.toString(Math.sin(radLongitude)));
		stmt.bindString(count++, ObjectUtils.toString(Math.cos(radLongitude)));
		// Closing in finally releases the compiled statement even when execute throws.
		try {
			stmt.execute();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Rewrites every column of the row whose _id equals staffEntity._id. The sine and cosine
	 * columns are recomputed from the new coordinates so they stay consistent with latitude and
	 * longitude. The same null rules as insert apply. If no row matches, execute changes nothing
	 * and raises no error.
	 */
	public static void update(SQLiteDatabase db, StaffEntity staffEntity) {

		double radLatitude = Math.toRadians(staffEntity.latitude);
		double radLongitude = Math.toRadians(staffEntity.longitude);

		StringBuffer sql = new StringBuffer();
		sql.append("update staff set ");
		sql.append("number = ?, ");
		sql.append("name = ?, ");
		sql.append("trigger = ?, ");
		sql.append("idm = ?, ");
		sql.append("location_name = ?, ");
		sql.append("latitude = ?, ");
		sql.append("latitude_sin = ?, ");
		sql.append("latitude_cos = ?, ");
		sql.append("longitude = ?, ");
		sql.append("longitude_sin = ?, ");
		sql.append("longitude_cos = ?");
		sql.append(" where _id = ?");
		sql.append(";");

		SQLiteStatement stmt = db.compileStatement(sql.toString());
		int count = 1;
		stmt.bindString(count++, ObjectUtils.toString(staffEntity.number));
		stmt.bindString(count++, staffEntity.name);
		stmt.bindString(count++, ObjectUtils.toString(staffEntity.trigger));
		if (staffEntity.idm == null) {
			stmt.bindNull(count++);
		} else {
			stmt.bindString(count++, staffEntity.idm);
		}
		if (staffEntity.locationName == null) {
			stmt.bindNull(count++);
		} else {
			stmt.bindString(count++, staffEntity.locationName);
		}
		stmt.bindString(count++, ObjectUtils.toString(staffEntity.latitude));
		stmt.bindString(count++, ObjectUtils.toString(Math.sin(radLatitude)));
		stmt.bindString(count++, ObjectUtils.toString(Math.cos(radLatitude)));
		stmt.bindString(count++, ObjectUtils.toString(staffEntity.longitude));
		stmt.bindString(count++, ObjectUtils.toString(Math.sin(radLongitude)));
		stmt.bindString(count++, ObjectUtils.toString(Math.cos(radLongitude)));
		// _id fills the twelfth placeholder, the where clause, so it must stay the last bind.
		stmt.bindString(count++, ObjectUtils.toString(staffEntity._id));
		try {
			stmt.execute();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Removes the row with this _id. An unknown id deletes nothing and raises no error.
	 */
	public static void delete(SQLiteDatabase db, int id) {

		StringBuffer sql = new StringBuffer();
		sql.append("delete from staff where _id = ?");
		sql.append(";");

		SQLiteStatement stmt = db.compileStatement(sql.toString());
		int count = 1;
		stmt.bindString(count++, ObjectUtils.toString(id));
		try {
			stmt.execute();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Returns the row with this _id, or null when there is none. The sine and cosine columns are
	 * not read back, since the entity has no fields for them. Keep this column mapping in step
	 * with both select methods.
	 */
	public static StaffEntity get(SQLiteDatabase db, int id) {

		StringBuffer sql = new StringBuffer();
		sql.append("select * from staff ");
		sql.append("where _id = ?");
		sql.append(";");

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] {
				ObjectUtils.toString(id)
			});
			if (!cursor.moveToFirst()) {
				return null;
			}
			StaffEntity entity = new StaffEntity();
			entity._id = cursor.getInt(cursor.getColumnIndex("_id"));
			entity.name = cursor.getString(cursor.getColumnIndex("name"));
			entity.number = cursor.getInt(cursor.getColumnIndex("number"));
			entity.trigger = cursor.getInt(cursor.getColumnIndex("trigger"));
			entity.idm = cursor.getString(cursor.getColumnIndex("idm"));
			entity.locationName = cursor.getString(cursor.getColumnIndex("location_name"));
			entity.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			entity.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
			return entity;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts rows matching the same filters that select uses, and a null condition counts the
	 * whole table. Passing a null order and limit 0 keeps order by and limit out of the count
	 * query.
	 */
	public static int count(SQLiteDatabase db, StaffEntity condition) {

		int count = 0;
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) from staff");
		Cursor cursor = null;
		try {
			ConditionModel model = createCondition(condition, null, 0, 0);
			// createCondition never returns null, so model.params can be read even when this
			// branch is skipped. An empty sql string leaves the base query unchanged.
			if (model != null && !StringUtils.isBlank(model.sql)) {
				sql.append(model.sql);
			}
			cursor = db.rawQuery(sql.toString(), model.params);
			// count(*) without group by yields exactly one row, so this loop runs once.
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Lists matching rows sorted by number and then name. There is no paging, because limit 0
	 * skips it.
	 */
	public static List<StaffEntity> select(SQLiteDatabase db, StaffEntity condition) {

		return select(db, condition, "number, name", 0, 0);
	}

	/**
	 * order is spliced in as SQL text, for example "number desc". A limit of 0 or less disables
	 * paging, and offset is then ignored. Rows are mapped the same way as in get.
	 */
	public static List<StaffEntity> select(SQLiteDatabase db, StaffEntity condition, String order, int offset,
			int limit) {

		List<StaffEntity> list = new ArrayList<StaffEntity>();
		StringBuffer sql = new StringBuffer();
		sql.append("select * from staff");
		Cursor cursor = null;
		try {
			ConditionModel model = createCondition(condition, order, offset, limit);
			if (model != null && !StringUtils.isBlank(model.sql)) {
				sql.append(model.sql);
			}
			cursor = db.rawQuery(sql.toString(), model.params);
			while (cursor.moveToNext()) {
				StaffEntity result = new StaffEntity();
				result._id = cursor.getInt(cursor.getColumnIndex("_id"));
				result.name = cursor.getString(cursor.getColumnIndex("name"));
				result.number = cursor.getInt(cursor.getColumnIndex("number"));
				result.trigger = cursor.getInt(cursor.getColumnIndex("trigger"));
				result.idm = cursor.getString(cursor.getColumnIndex("idm"));
				result.locationName = cursor.getString(cursor.getColumnIndex("location_name"));
				result.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				result.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				list.add(result);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Finds the nearest row with trigger 1 whose great-circle distance from the given point is
	 * within radius, in kilometres. Returns null when no row qualifies. Distance is compared as
	 * the cosine of the central angle. That cosine grows as points get closer, and it can be built
	 * from the stored sines and cosines using only multiplication and addition.
	 */
	public static StaffEntity select(SQLiteDatabase db, double latitude, double longitude, double radius) {

		StringBuffer sql = new StringBuffer();

		// 球面上の距離のcosを求め、範囲内のスタッフを近い順に取得する
		sql.append("select *, ");
		// The placeholders take sin(lat), cos(lat), sin(lon) and cos(lon) of the query point, in
		// that order. The bracket expands to cos(λ1 − λ2), so the whole expression is the
		// spherical law of cosines. A row at the query point itself gives sin²φ + cos²φ = 1.
		sql.append("(latitude_sin * ? + latitude_cos * ? * (longitude_sin * ? + longitude_cos * ?)) as distcos ");
		sql.append("from staff ");
		// Rows whose trigger is not 1 are never returned here, however close they are.
		sql.append("where trigger = 1 ");
		// 半径を角度のcosに変換した値と比較
		sql.append("and distcos > cast(? as real) ");
		// A larger cosine means a smaller angle, which is why the sort is descending.
		sql.append("order by distcos desc");

		Cursor cursor = null;
		try {
			// rawQuery binds every argument as text, so the SQL casts the fifth one, the
			// threshold, to real. Without the cast, SQLite would compare a number with text, text
			// always ranks higher, and distcos > ? would never hold. For example, radius 1 gives
			// cos(1/6371) ≈ 0.9999999877.
			double radLatitude = Math.toRadians(latitude);
			double radLongitude = Math.toRadians(longitude);
			// 6371.0は地球の半径(km)
			String[] args = new String[] {
					ObjectUtils.toString(Math.sin(radLatitude)), ObjectUtils.toString(Math.cos(radLatitude)),
					ObjectUtils.toString(Math.sin(radLongitude)), ObjectUtils.toString(Math.cos(radLongitude)),
					ObjectUtils.toString(Math.cos(radius / 6371.0)) };

			cursor = db.rawQuery(sql.toString(), args);
			// When no row lies within the radius, the result is null rather than an empty entity.
			if (!cursor.moveToFirst()) {
				return null;
			}

			// Only the first row, the nearest, is mapped, and any further matches are ignored.
			StaffEntity result = new StaffEntity();
			result._id = cursor.getInt(cursor.getColumnIndex("_id"));
			result.name = cursor.getString(cursor.getColumnIndex("name"));
			result.number = cursor.getInt(cursor.getColumnIndex("number"));
			result.trigger = cursor.getInt(cursor.getColumnIndex("trigger"));
			result.idm = cursor.getString(cursor.getColumnIndex("idm"));
			result.locationName = cursor.getString(cursor.getColumnIndex("location_name"));
			result.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			result.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

			return result;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds a suffix of equality filters joined by " and ", then order by, then limit/offset,
	 * with params in placeholder order. A field counts as unset when number is 0 or a string is
	 * blank. trigger, latitude and longitude are never filtered on. For example, number 5, name
	 * "A", order "number", limit 10 and offset 20 give " where number = ? and name = ? order by
	 * number limit ? offset ?" with params ["5", "A", "10", "20"].
	 */
	private static ConditionModel createCondition(StaffEntity condition, String order, int offset, int limit) {

		ConditionModel model = new ConditionModel();
		StringBuffer sql = new StringBuffer();
		StringBuffer where = new StringBuffer();
		List<String> args = new ArrayList<String>();

		if (condition != null) {
			// 0 means no filter, so a staff number of 0 cannot be searched for.
			if (condition.number != 0) {
				if (where.length() > 0) {
					where.append(" and ");
				}
				where.append("number = ?");
				args.add(ObjectUtils.toString(condition.number));
			}
			if (!StringUtils.isBlank(condition.name)) {
				if (where.length() > 0) {
					where.append(" and ");
				}
				where.append("name = ?");
				args.add(condition.name);
			}
			if (!StringUtils.isBlank(condition.idm)) {
				if (where.length() > 0) {
					where.append(" and ");
				}
				where.append("idm = ?");
				args.add(condition.idm);
			}
			if (!StringUtils.isBlank(condition.locationName)) {
				if (where.length() > 0) {
					where.append(" and ");
				}
				where.append("location_name = ?");
				args.add(condition.locationName);
			}
		}
		// The leading space is needed because the suffix is appended directly after "from staff".
		if (where.length() > 0) {
			sql.append(" where " + where.toString());
		}
		if (!StringUtils.isBlank(order)) {
			sql.append(" order by " + order);
		}
		// limit and offset are added as the last two params, matching their position at the end of
		// the SQL.
		if (limit > 0) {
			sql.append(" limit ? offset ?");
			args.add(ObjectUtils.toString(limit));
			args.add(ObjectUtils.toString(offset));
		}
		model.sql = sql.toString();
		// With no filters and no limit this is an empty array, which rawQuery takes as no
		// arguments.
		model.params = args.toArray(new String[] {});
		return model;
	}
}
