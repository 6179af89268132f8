/*
 * Renders each PunchEntity in a list as one row with its id, short date, short time, staff name
 * and a coloured kind label. A recycled convertView is reused when the list provides one, and the
 * row layout is inflated only when it does not.
 */
package jp.co.dalnenor.nfctimecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;

import org.apache.commons.lang3.ObjectUtils;

public class PunchListAdapter extends ArrayAdapter<PunchEntity> {
	/**
	 * Kept so getView can fetch the layout inflater service.
	 */
	private Context context;

	public PunchListAdapter(Context context, List<PunchEntity> entityList) {
		// Resource id 0 is passed because getView inflates its own row layout and never relies on
		// ArrayAdapter's default view creation.
		super(context, 0, entityList);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_punch_list, null);
		}

		// Both formats use the device's short style and default time zone, matching how
		// PunchDialogActivity shows the time.
		final DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
		dfDate.setTimeZone(TimeZone.getDefault());
		final DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
		dfTime.setTimeZone(TimeZone.getDefault());
		
		TextView textViewId = (TextView)convertView.findViewById(R.id.textview_id);
		TextView textViewDate = (TextView)convertView.findViewById(R.id.textview_date);
		TextView textViewTime = (TextView)convertView.findViewById(R.id.textview_time);
		TextView textViewName = (TextView)convertView.findViewById(R.id.textview_name);
		TextView textViewKind = (TextView)convertView.findViewById(R.id.textview_kind);

		PunchEntity entity = getItem(position);

		if (entity != null) {
			textViewId.setText(ObjectUtils.toString(entity._id));
			textViewDate.setText(dfDate.format(new Date(entity.datetime)));
			textViewTime.setText(dfTime.format(new Date(entity.datetime)));
			// The entity must carry a loaded staffEntity; ObjectUtils.toString shows a null name
			// as empty text.
			textViewName.setText(ObjectUtils.toString(entity.staffEntity.name));
			
			switch (entity.kind) {
				case MainConst.ACTION_PREIN:
					textViewKind.setText(R.string.label_prein);
					textViewKind.setBackgroundResource(R.drawable.background_prein_on);
					break;
					
				case MainConst.ACTION_IN:
					textViewKind.setText(R.string.label_in);
					textViewKind.setBackgroundResource(R.drawable.background_in_on);
					break;
					
				case MainConst.ACTION_PREOUT:
					textViewKind.setText(R.string.label_preout);
					textViewKind.setBackgroundResource(R.drawable.background_preout_on);
					break;
					
				case MainConst.ACTION_OUT:
					textViewKind.setText(R.string.label_out);
					textViewKind.setBackgroundResource(R.drawable.background_out_on);
					break;
			}
		}
		
		return convertView;
	}
}
