/*
 * Compound view showing the current date, weekday and time, refreshed once a second while it is
 * attached to a window. On attach it creates a Handler and a Runnable that updates the three
 * labels and reposts itself at the next whole second of the uptime clock, then runs it once
 * immediately. Detaching sets tickerStopped, so the next pending run updates nothing and does not
 * repost, which ends the loop.
 */
package jp.co.dalnenor.nfctimecard;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.dalnenor.nfctimecard.form.ClockInfoViewForm;

public class ClockInfoView extends LinearLayout {

	private ClockInfoViewForm form;

	private Handler handler;
	private Runnable ticker;
	/**
	 * Checked at the start of each run; a run already posted still fires once after detach but
	 * then returns without doing anything.
	 */
	private boolean tickerStopped;
	private Calendar calendar;

	public ClockInfoView(Context context) {
		super(context);
		form = new ClockInfoViewForm();
		findViews(context);
		initClock();
	}

	public ClockInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		form = new ClockInfoViewForm();
		findViews(context);
		initClock();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// A fresh Calendar replaces the one from initClock on each attach.
		calendar = Calendar.getInstance();
		tickerStopped = false;
		// The Handler binds to the thread calling onAttachedToWindow, the UI thread, so each run
		// may update the views directly.
		handler = new Handler();
		ticker = new Runnable() {

			@Override
			public void run() {
				if (!tickerStopped) {
					DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
					dfDate.setTimeZone(TimeZone.getDefault());
					DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
					dfTime.setTimeZone(TimeZone.getDefault());

					calendar.setTimeInMillis(System.currentTimeMillis());
					form.textViewDate.setText(dfDate.format(calendar.getTime()));
					form.textViewTime.setText(dfTime.format(calendar.getTime()));
					// Uses Android's DateUtils to get the localized weekday name.
					form.textViewWeek.setText(DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY));

					long now = SystemClock.uptimeMillis();
					// The next run is scheduled on the next whole second of the uptime clock. For
					// example, now = 5300 gives next = 6000.
					long next = now + 1000 - now % 1000;
					handler.postAtTime(ticker, next);
				}
			}
		};

		// Runs once right away so the labels are filled without waiting for the first scheduled
		// tick.
		ticker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		tickerStopped = true;
	}

	private void findViews(Context context) {
		// Inflating with this view as the root adds the layout's children directly into this
		// LinearLayout.
		View layout = LayoutInflater.from(context).inflate(R.layout.view_clockinfo, this);
		form.textViewDate = (TextView)layout.findViewById(R.id.textview_date);
		form.textViewWeek = (TextView)layout.findViewById(R.id.textview_week);
		form.textViewTime = (TextView)layout.findViewById(R.id.textview_time);
	}

	private void initClock() {
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
	}
}
