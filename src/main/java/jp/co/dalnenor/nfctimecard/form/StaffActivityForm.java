/*
 * Public widget references for a list screen with no logic: a ListView, a footer View, empty-state
 * text, and an add button.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class StaffActivityForm {

	// 戻るボタン
	public ImageButton imageButtonPrevious;

	// リストビュー
	public ListView listViewStaff;
	public View viewFooter;
	public TextView textViewEmpty;

	// ボタン
	public Button buttonAdd;
}
