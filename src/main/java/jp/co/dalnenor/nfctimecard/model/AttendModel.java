package jp.co.dalnenor.nfctimecard.model;

import java.util.Date;

/**
 * One day of a staff member's attendance. startDatetime and endDatetime bound the day in epoch
 * milliseconds; outTime and totalTime are in milliseconds.
 */
public class AttendModel {

	public int staffId;
	public long startDatetime;
	public long endDatetime;

	public Date target;
	public Date start;
	public Date end;

	public long outTime;
	public long totalTime;
}
