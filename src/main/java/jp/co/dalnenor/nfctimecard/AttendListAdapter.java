/*
 * Binds each AttendModel to a row of adapter_attend_list for the attendance list, inflating a row
 * only when there is no recycled view to reuse. getView clears all eight labels first and then
 * fills only the fields the model has, so a recycled row never shows values from an earlier
 * record. Dates and times use the SHORT default-locale formats, and durations go through
 * DateUtil.formatTotalTime.
 */
package jp.co.dalnenor.nfctimecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;
import java.util.TimeZone;

import jp.co.dalnenor.nfctimecard.model.AttendModel;
import jp.co.dalnenor.nfctimecard.util.DateUtil;

import org.apache.commons.lang3.ObjectUtils;

public class AttendListAdapter extends ArrayAdapter<AttendModel> {

	private Context context;

	public AttendListAdapter(Context context, List<AttendModel> entityList) {
		// The resource id is 0 because getView inflates its own layout and never uses
		// ArrayAdapter's default row view.
		super(context, 0, entityList);
		this.context = context;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_attend_list, null);
		}

		DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
		dfDate.setTimeZone(TimeZone.getDefault());
		DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
		dfTime.setTimeZone(TimeZone.getDefault());

		TextView textViewDatetimeStart = (TextView)view.findViewById(R.id.textview_datetimestart);
		TextView textViewDatetimeEnd = (TextView)view.findViewById(R.id.textview_datetimeend);
		TextView textViewStaffId = (TextView)view.findViewById(R.id.textview_staffid);
		TextView textViewDate = (TextView)view.findViewById(R.id.textview_date);
		TextView textViewStart = (TextView)view.findViewById(R.id.textview_starttime);
		TextView textViewEnd = (TextView)view.findViewById(R.id.textview_endtime);
		TextView textViewOutTime = (TextView)view.findViewById(R.id.textview_outtime);
		TextView textViewTotalTime = (TextView)view.findViewById(R.id.textview_totaltime);

		AttendModel model = getItem(position);

		// Clearing is needed because convertView may still hold another record's text.
		textViewDatetimeStart.setText("");
		textViewDatetimeEnd.setText("");
		textViewStaffId.setText("");
		textViewDate.setText("");
		textViewStart.setText("");
		textViewEnd.setText("");
		textViewOutTime.setText("");
		textViewTotalTime.setText("");

		if (model != null) {
			// The record's key values are written as text, so a null value comes out as an empty
			// string.
			textViewDatetimeStart.setText(ObjectUtils.toString(model.startDatetime));
			textViewDatetimeEnd.setText(ObjectUtils.toString(model.endDatetime));
			textViewStaffId.setText(ObjectUtils.toString(model.staffId));

			if (model.target != null) {
				textViewDate.setText(dfDate.format(model.target));
			}
			if (model.start != null) {
				textViewStart.setText(dfTime.format(model.start));
			}
			if (model.end != null) {
				textViewEnd.setText(dfTime.format(model.end));
			}
			// A zero break or total time leaves the label blank rather than showing a formatted
			// zero.
			if (model.outTime != 0L) {
				textViewOutTime.setText(context.getString(R.string.label_preout) + " " + DateUtil.formatTotalTime(model.outTime));
			}
			if (model.totalTime != 0L) {
				textViewTotalTime.setText(DateUtil.formatTotalTime(model.totalTime));
			}
		}

		return view;
	}
}
