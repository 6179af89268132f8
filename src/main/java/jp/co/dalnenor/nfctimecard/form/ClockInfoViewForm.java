/*
 * Holds three public text views for the weekday, date and time.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.widget.TextView;

public class ClockInfoViewForm {

	public TextView textViewWeek;

	public TextView textViewDate;

	public TextView textViewTime;
}
