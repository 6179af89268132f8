package jp.co.dalnenor.nfctimecard.logic;

import android.content.Context;

import jp.co.dalnenor.nfctimecard.MainConst;
import jp.co.dalnenor.nfctimecard.db.dao.PunchDao;
import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;

/**
 * Saves a punch in the device's database and removes punches older than KEEP_MONTH months.
 */
public class PunchLogic {

	/**
	 * 打刻登録
	 * @param context Context
	 * @param staffId 社員ID
	 * @param kind 種別
	 * @param datetime 打刻日時（ミリ秒）
	 */
	public static void punch(Context context, int staffId, int kind, long datetime) {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(context);
			sqlLogic.db.beginTransaction();

			PunchEntity entity = new PunchEntity();
			entity.staffId = staffId;
			entity.kind = kind;
			entity.datetime = datetime;
			PunchDao.insert(sqlLogic.db, entity);

			// 保存期間を過ぎた勤怠データを削除
			PunchDao.deleteBeforeMonth(sqlLogic.db, MainConst.KEEP_MONTH);

			sqlLogic.db.setTransactionSuccessful();
		} finally {
			sqlLogic.close();
		}
	}
}
