/*
 * Holds public widget references only, with no logic. The staff is chosen from a Spinner and the
 * kind from a RadioGroup. The ID and version appear in TextViews beside the update and delete
 * controls.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * View holder for one punch. Date and time are separate EditTexts.
 */
public class PunchDetailActivityForm {

	public ImageButton imageButtonPrevious;

	public TextView textViewId;
	public Spinner spinnerStaff;
	public EditText editTextDate;
	public EditText editTextTime;
	public RadioGroup radioGroupKind;

	public Button buttonUpdate;
	public ImageButton imageButtonDelete;
	public TextView textViewVersion;
}
