/*
 * Holds three public widget references: linearLayoutAd, the kind RadioGroup and a settings button.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

public class MainActivityForm {

	public LinearLayout linearLayoutAd;
	public RadioGroup radioGroupKind;
	public ImageButton imageButtonSetting;
}
