package jp.co.dalnenor.nfctimecard.util;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Formats durations for the attendance screen.
 */
public class DateUtil {

	/**
	 * 時間の書式化
	 * @param millis ミリ秒
	 * @return 「時:分」（8時間5分は「8:05」）
	 */
	public static String formatTotalTime(long millis) {
		long minutes = millis / DateUtils.MILLIS_PER_MINUTE;
		return String.format("%d:%02d", minutes / 60, minutes % 60);
	}
}
