/*
 * Public widget references for a list screen: back and add buttons, empty-state text, the ListView
 * and viewReading.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class WebStaffActivityForm {

	public ImageButton imageButtonPrevious;

	public Button buttonAdd;

	public TextView textViewEmpty;

	public ListView listViewStaff;

	public View viewReading;
}
