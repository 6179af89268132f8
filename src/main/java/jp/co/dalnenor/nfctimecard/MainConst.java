/*
 * Shared constants for the timecard app: GPS update thresholds and the exit-radius margin, punch
 * kinds and triggers, the list page size, and request and result codes passed between activities.
 */
package jp.co.dalnenor.nfctimecard;

public class MainConst {

	/** 勤怠データ削除対象の月数 */
	public static final int KEEP_MONTH = 3;

	/** ウェブサービスのURL（システムプロパティ nfctimecard.webservice.url で差し替え可能） */
	public static final String WEBSERVICE_URL = System.getProperty("nfctimecard.webservice.url", "http://punch-service.example");
	public static final int WEBSERVICE_TIMEOUT = 1000;

	/**
	 * Added to the permit radius by MainService, giving a wider circle that a staff position must
	 * leave before a leave prompt is raised.
	 */
	public static final double GPS_OUT_RADIUS_GAP = 0.01;
	public static final long GPS_MIN_TIME = 10000;
	public static final float GPS_MIN_DISTANCE = 1;

	/**
	 * Punch kinds stored in PunchEntity.kind; MainService maps a latest OUT to IN and a latest
	 * PREOUT to PREIN.
	 */
	public static final int ACTION_PREIN = 3;
	public static final int ACTION_IN = 1;
	public static final int ACTION_PREOUT = 2;
	public static final int ACTION_OUT = 9;

	public static final int TRIGGER_NFC = 0;
	public static final int TRIGGER_GPS = 1;

	// 一覧の一度の表示件数
	public static final int ROW_LIMIT = 30;

	public static final int REQUEST_GET = 1;
	public static final int REQUEST_INSERT = 2;
	public static final int REQUEST_UPDATE = 3;
	public static final int REQUEST_DELETE = 4;

	/**
	 * Set by PunchActivity after a successful delete so its caller knows the data changed.
	 */
	public static final int RESULT_COMPLETED = 1;

}
