/*
 * Walks a staff member's punches in datetime order and opens a new AttendModel each time the local
 * calendar day changes, so each day with at least one punch gets one row. Within a day the first
 * ACTION_IN sets start, each ACTION_OUT overwrites end, and each ACTION_PREOUT followed by an
 * ACTION_PREIN adds the gap to outTime. Totals are filled in by a second pass.
 */
package jp.co.dalnenor.nfctimecard.logic;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.dalnenor.nfctimecard.MainConst;
import jp.co.dalnenor.nfctimecard.db.dao.PunchDao;
import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;
import jp.co.dalnenor.nfctimecard.model.AttendModel;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Turns a staff member's punches into one attendance row per local calendar day.
 */
public class AttendLogic {

	/**
	 * 勤怠取得
	 * @param db データベース
	 * @param staffId 社員ID
	 * @param start 開始日時（この日時を含む）
	 * @param end 終了日時（この日時を含む）
	 * @return 打刻のある日ごとの勤怠（日付順）
	 */
	public static List<AttendModel> select(SQLiteDatabase db, int staffId, Date start, Date end) {
		List<AttendModel> list = new ArrayList<AttendModel>();
		// Sorting by punch.datetime is what lets the loop below treat consecutive same-day punches
		// as one day.
		List<PunchEntity> punchList = PunchDao.select(db, staffId, start, end, "punch.datetime", 0, 0);

		AttendModel model = null;
		Date outStart = null;
		for (PunchEntity punch : punchList) {
			Date datetime = new Date(punch.datetime);
			if (model == null || !DateUtils.isSameDay(model.target, datetime)) {
				// 日が変わったら次の行
				model = new AttendModel();
				model.staffId = staffId;
				model.target = DateUtils.truncate(datetime, Calendar.DAY_OF_MONTH);
				model.startDatetime = model.target.getTime();
				// This is the last millisecond of the day: midnight of the next day minus 1.
				model.endDatetime = DateUtils.addDays(model.target, 1).getTime() - 1;
				list.add(model);
				// Dropping a pending outing here stops a PREOUT late on one day from pairing with
				// a PREIN on the next.
				outStart = null;
			}

			switch (punch.kind) {
			case MainConst.ACTION_IN:
				// 最初の出勤
				if (model.start == null) {
					model.start = datetime;
				}
				break;
			case MainConst.ACTION_OUT:
				// 最後の退勤
				model.end = datetime;
				break;
			case MainConst.ACTION_PREOUT:
				outStart = datetime;
				break;
			case MainConst.ACTION_PREIN:
				// 外出から戻りまでを外出時間に加える
				if (outStart != null) {
					model.outTime += datetime.getTime() - outStart.getTime();
					outStart = null;
				}
				break;
			default:
				break;
			}
		}

		for (AttendModel attend : list) {
			if (attend.start != null && attend.end != null) {
				// For 9:00 to 18:00 with one hour out this gives 9h − 1h = 8h, or 28,800,000 ms; a
				// day missing either punch keeps 0.
				attend.totalTime = attend.end.getTime() - attend.start.getTime() - attend.outTime;
			}
		}
		return list;
	}
}
