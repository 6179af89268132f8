/*
 * Turns a list of StaffModel objects into list rows that show each staff member's key, number and
 * name, inflating the adapter_staff_list layout only when the list offers no recycled row.
 */
package jp.co.dalnenor.nfctimecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.dalnenor.nfctimecardlib.model.StaffModel;

import org.apache.commons.lang3.ObjectUtils;

public class WebStaffListAdapter extends ArrayAdapter<StaffModel> {

	//////////////////////////////////////////////////
	// フィールド定義
	//////////////////////////////////////////////////

	/** コンテキスト */
	private Context context;

	//////////////////////////////////////////////////
	// コンストラクタ
	//////////////////////////////////////////////////

	public WebStaffListAdapter(Context context, List<StaffModel> modelList) {
		// Resource 0 is passed because getView inflates its own row layout and never uses the
		// superclass's default one.
		super(context, 0, modelList);

		// インスタンスフィールドに挿入
		this.context = context;
	}

	//////////////////////////////////////////////////
	// オーバーライド・インターフェース実装
	//////////////////////////////////////////////////

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 再利用できるビューがない場合のみ
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflation happens only when no recycled row is given; a reused row is overwritten by
			// the setText calls below.
			convertView = inflater.inflate(R.layout.adapter_staff_list, null);
		}

		// テキストビュー
		TextView textViewId = (TextView) convertView.findViewById(R.id.textview_id);
		TextView textViewNumber = (TextView) convertView.findViewById(R.id.textview_number);
		TextView textViewName = (TextView) convertView.findViewById(R.id.textview_name);

		// リストのアイテムを取得
		StaffModel model = getItem(position);
		// For a null item the row's text is not set, so a recycled row would keep the values it
		// showed before.
		if (model != null) {
			textViewId.setText(ObjectUtils.toString(model.getKey()));
			textViewNumber.setText(ObjectUtils.toString(model.getNumber()));
			textViewName.setText(ObjectUtils.toString(model.getName()));
		}

		return convertView;
	}

}
