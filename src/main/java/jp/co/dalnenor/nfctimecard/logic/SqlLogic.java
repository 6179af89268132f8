package jp.co.dalnenor.nfctimecard.logic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.co.dalnenor.nfctimecard.db.DatabaseHelper;

/**
 * Opens the app's database for one unit of work. Callers begin a transaction and mark it
 * successful; close() ends it, so only work marked successful is committed.
 */
public class SqlLogic {

	public SQLiteDatabase db;

	private DatabaseHelper helper;

	/**
	 * データベースオープン
	 * @param context Context
	 */
	public void open(Context context) {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * データベースクローズ（開いているトランザクションを終了する）
	 */
	public void close() {
		if (db != null && db.inTransaction()) {
			db.endTransaction();
		}
		if (helper != null) {
			helper.close();
		}
	}
}
