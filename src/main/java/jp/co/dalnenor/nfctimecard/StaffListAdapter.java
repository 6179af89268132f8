/*
 * Adapts staff entities to list rows, showing each entity's id, number and name in an inflated row
 * layout. Rows handed back by the ListView are reused, so each call only fills in the three text
 * fields.
 */
package jp.co.dalnenor.nfctimecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;

import org.apache.commons.lang3.ObjectUtils;

public class StaffListAdapter extends ArrayAdapter<StaffEntity> {

	/**
	 * Held so that getView can obtain the layout inflater.
	 */
	private Context context;

	/**
	 * コンストラクタ
	 * @param context
	 * @param entityList
	 */
	public StaffListAdapter(Context context, List<StaffEntity> entityList) {
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default view creation.
		super(context, 0, entityList);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when there is no recycled row to reuse.
			view = inflater.inflate(R.layout.adapter_staff_list, null);
		}

		TextView textViewId = (TextView)view.findViewById(R.id.textview_id);
		TextView textViewNumber = (TextView)view.findViewById(R.id.textview_number);
		TextView textViewName = (TextView)view.findViewById(R.id.textview_name);

		StaffEntity entity = getItem(position);

		if (entity != null) {
			textViewId.setText(ObjectUtils.toString(entity._id));
			textViewNumber.setText(ObjectUtils.toString(entity.number));
			textViewName.setText(ObjectUtils.toString(entity.name));
		}

		return view;
	}

}
