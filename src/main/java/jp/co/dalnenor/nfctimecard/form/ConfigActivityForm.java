/*
 * Public widget references for a settings screen, with no logic. Mode is chosen in a RadioGroup.
 * The email, access key and radius EditTexts each have a matching LinearLayout field beside them.
 */
package jp.co.dalnenor.nfctimecard.form;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

public class ConfigActivityForm {

	// 戻るボタン
	public ImageButton imageButtonPrevious;

	// モード
	public RadioGroup radioGroupMode;

	// メールアドレス
	public LinearLayout linearLayoutEmail;
	public EditText editTextEmail;

	// アクセスキー
	public LinearLayout linearLayoutAccessKey;
	public EditText editTextAccessKey;

	// 検索範囲
	public LinearLayout linearLayoutRadius;
	public EditText editTextRadius;

	// OKボタン
	public Button buttonOk;
}
