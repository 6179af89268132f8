/*
 * Selects spinner items by key and opens a date picker bound to a text field. Both
 * setSpinnerSelection overloads scan from the top and select the first item whose key matches, and
 * they leave the selection unchanged if none does. The date helper reads and writes the field in
 * the device's short date format.
 */
package jp.co.dalnenor.nfctimecard.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.dalnenor.nfctimecard.model.MasterListModel;
import jp.co.dalnenor.nfctimecard.model.WebMasterListModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for spinners and date fields.
 */
public class ViewUtil {

	/**
	 * スピナーのキー選択
	 * @param activity Activity
	 * @param spinnerId スピナーのID
	 * @param key MasterListModelのキー
	 */
	public static void setSpinnerSelection(Activity activity, int spinnerId, int key) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Every item must be a MasterListModel, or the cast fails.
			if (((MasterListModel) spinner.getItemAtPosition(i)).key == key) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * スピナーのキー選択
	 * @param activity Activity
	 * @param spinnerId スピナーのID
	 * @param key WebMasterListModelのキー
	 */
	public static void setSpinnerSelection(Activity activity, int spinnerId, String key) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			// StringUtils.equals is null-safe, so a null key matches an item whose key is null.
			if (StringUtils.equals(((WebMasterListModel) spinner.getItemAtPosition(i)).key, key)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * 日付選択ダイアログ表示（入力欄の日付、未入力なら今日）
	 * @param activity Activity
	 * @param editText 日付の入力欄（端末の短い日付形式）
	 */
	public static void showDatePicker(Activity activity, final EditText editText) {
		final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		df.setTimeZone(TimeZone.getDefault());
		final Calendar calendar = Calendar.getInstance();
		try {
			// An empty or unparseable field throws ParseException, which leaves the calendar on
			// the current date and time.
			calendar.setTime(df.parse(ObjectUtils.toString(editText.getText())));
		} catch (ParseException e) {
			// 日付でなければ今日
		}

		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only the date changes here; the time of day, from the parsed text or from now,
				// is kept. monthOfYear is zero-based, like Calendar.MONTH.
				calendar.set(year, monthOfYear, dayOfMonth);
				editText.setText(df.format(calendar.getTime()));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
}
