/*
 * Public widget references with no logic: a back button, a list with empty-state text, a footer of
 * name, start, end and total-time texts, and search and export buttons.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class AttendActivityForm {

	public ImageButton imageButtonPrevious;
	public ListView listViewAttend;
	public TextView textViewEmpty;
	public LinearLayout layoutFooter;
	public TextView textViewName;
	public TextView textViewStart;
	public TextView textViewEnd;
	public TextView textViewTotalTime;
	public ImageButton imageButtonSearch;
	public ImageButton imageButtonExport;
}
