/*
 * Public widget references only. Number, name and location name are EditTexts, and trigger is a
 * RadioGroup. idm is shown in a TextView with its own layout, help text and image. Location name
 * also has its own layout, alongside the update, delete, ID and version widgets.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

public class StaffDetailActivityForm {

	public ImageButton imageButtonPrevious;

	public TextView textViewId;

	public EditText editTextNumber;
	public EditText editTextName;

	public RadioGroup radioGroupTrigger;

	public TextView textViewIdm;
	public LinearLayout linearLayoutIdm;
	public LinearLayout linearLayoutLocationName;
	public TextView textViewAboutIdm;
	public ImageView imageViewAboutIdm;
	public EditText editTextLocationName;

	public Button buttonUpdate;
	public ImageButton imageButtonDelete;
	public TextView textViewVersion;
}
