/*
 * Public widget references for a yes/no prompt showing name, ID and kind texts.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.widget.Button;
import android.widget.TextView;

public class ConfirmActivityForm {

	public TextView textViewName;
	public TextView textViewId;
	public TextView textViewKindView;
	public TextView textViewKind;

	public Button buttonYes;
	public Button buttonNo;
}
