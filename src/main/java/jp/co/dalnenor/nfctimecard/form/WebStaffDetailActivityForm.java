/*
 * Public widget references only. Number and name are EditTexts and the group comes from a Spinner.
 * idm is shown in a TextView with help text and an image, alongside the update, delete and back
 * controls.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class WebStaffDetailActivityForm {

	public TextView textViewId;
	public TextView textViewVersion;

	public EditText editTextNumber;
	public EditText editTextName;
	public Spinner spinnerGroup;
	public TextView textViewIdm;
	public TextView textViewAboutIdm;
	public ImageView imageViewAboutIdm;

	public Button buttonUpdate;
	public ImageButton imageButtonDelete;
	public ImageButton imageButtonPrevious;
}
