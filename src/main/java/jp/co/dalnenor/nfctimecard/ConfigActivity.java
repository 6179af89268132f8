/*
 * Lets the user choose between keeping data on the device and linking to a web service, and saves
 * that choice with its related values through ConfigUtil. onCreate binds the views into the shared
 * form object, wires the listeners, then fills the screen from the stored ConfigModel. Because the
 * mode listener is registered first, the check call in setDetail can show or hide the right
 * fields. Pressing OK in device mode saves at once. In web mode it first authenticates the entered
 * email and access key, and saves only after a successful reply and a yes in a confirm dialog.
 */
package jp.co.dalnenor.nfctimecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalnenor.nfctimecard.form.ConfigActivityForm;
import jp.co.dalnenor.nfctimecard.model.ConfigModel;
import jp.co.dalnenor.nfctimecard.util.ConfigUtil;
import jp.co.dalnenor.nfctimecard.webservice.AuthenticateWebService;
import jp.co.dalnenor.nfctimecard.webservice.OnWebCompletedListenerInterface;
import jp.co.dalnenor.nfctimecardlib.model.ResponseResult;
import jp.co.dalnenor.nfctimecardlib.util.PasswordUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 設定画面
 */
public class ConfigActivity extends Activity {
    // 画面項目
    private ConfigActivityForm form = new ConfigActivityForm();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the platform requires window features to be
        // requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_config);
        // Order matters: setListeners and setDetail use the form fields this fills. setDetail also
        // relies on the mode listener already being registered, so that its check call updates
        // field visibility.
        findViews();
        setListeners();
        setDetail();
    }

    /**
     * コントロール取得
     */
    private void findViews() {
        // Each cast assumes the layout defines the id with that widget type. A type mismatch
        // throws ClassCastException here, and a missing id gives null and a later
        // NullPointerException.
        form.imageButtonPrevious = (ImageButton) findViewById(R.id.imagebutton_previous);
        form.radioGroupMode = (RadioGroup) findViewById(R.id.radiogroup_mode);
        form.linearLayoutRadius = (LinearLayout) findViewById(R.id.linearlayout_radius);
        form.linearLayoutEmail = (LinearLayout) findViewById(R.id.linearlayout_email);
        form.linearLayoutAccessKey = (LinearLayout) findViewById(R.id.linearlayout_accessKey);
        form.editTextRadius = (EditText) findViewById(R.id.edittext_radius);
        form.editTextEmail = (EditText) findViewById(R.id.edittext_email);
        form.editTextAccessKey = (EditText) findViewById(R.id.edittext_accesskey);
        form.buttonOk = (Button) findViewById(R.id.button_ok);
    }

    /**
     * イベント定義
     */
    private void setListeners() {
        // 前へ
        form.imageButtonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving and without setting a result, so a caller gets the default
                // canceled result.
                finish();
            }
        });

        // 設定モード
        form.radioGroupMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's current selection rather than checkedId. Only mode_1 shows the
                // email and access key rows; every other state, including no selection, shows the
                // radius row.
                if (form.radioGroupMode.getCheckedRadioButtonId() == R.id.radiobutton_mode_1) {
                    // Webサービス連携
                    form.linearLayoutRadius.setVisibility(View.GONE);
                    form.linearLayoutEmail.setVisibility(View.VISIBLE);
                    form.linearLayoutAccessKey.setVisibility(View.VISIBLE);
                } else {
                    // 端末内で管理
                    form.linearLayoutRadius.setVisibility(View.VISIBLE);
                    form.linearLayoutEmail.setVisibility(View.GONE);
                    form.linearLayoutAccessKey.setVisibility(View.GONE);
                }
            }
        });

        // 決定
        form.buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only mode_0 saves directly. Any other selection takes the web branch, so saving
                // web settings always goes through authentication first.
                if (form.radioGroupMode.getCheckedRadioButtonId() == R.id.radiobutton_mode_0) {
                    // 端末内で管理
                    update();
                    // RESULT_FIRST_USER tells a caller that started this screen for a result that
                    // the settings were written.
                    setResult(Activity.RESULT_FIRST_USER, null);
                    finish();
                } else {
                    // Webサービス連携

                    // 接続中ダイアログを表示
                    final WaitDialog dialog = new WaitDialog(ConfigActivity.this);
                    // The dialog stays up until onWebCompleted dismisses it, which happens on
                    // every outcome.
                    dialog.show(getString(R.string.message_connecting));

                    // パラメータ設定
                    List <NameValuePair> paramList = new ArrayList <NameValuePair>();
                    paramList.add(new BasicNameValuePair("email", ObjectUtils.toString(form.editTextEmail.getText())));
                    // The request carries the PasswordUtil.crypt output of the access key, while
                    // update stores the key as typed. ObjectUtils.toString turns a null Editable
                    // into an empty string.
                    paramList.add(new BasicNameValuePair("accessKey", PasswordUtil.crypt(ObjectUtils.toString(form.editTextAccessKey.getText()))));

                    // 認証
                    AuthenticateWebService service = new AuthenticateWebService(MainConst.REQUEST_GET);
                    service.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
                        @Override
                        public void onWebCompleted(int requestCode, ResponseResult result, int count, Object [] objectArray) {
                            // 接続中ダイアログを閉じる
                            dialog.dismiss();
                            // A null result is reported the same way as ResponseResult.EXCEPTION.
                            // Any result other than the three named ones closes the wait dialog
                            // and shows nothing.
                            if (result == null) {
                                // 例外
                                WarningToast.show(ConfigActivity.this, R.string.message_exception);
                            } else {
                                if (result == ResponseResult.EXCEPTION) {
                                    // 例外
                                    WarningToast.show(ConfigActivity.this, R.string.message_exception);
                                } else
                                if (result == ResponseResult.AUTHENTICATE_ERROR) {
                                    // 認証エラー
                                    WarningToast.show(ConfigActivity.this, R.string.message_notauthenticate);
                                } else if (result == ResponseResult.SUCCESS) {
                                    // 更新確認
                                    AlertDialog.Builder alert = new AlertDialog.Builder(ConfigActivity.this);
                                    alert.setMessage(R.string.message_confirmupdate);
                                    alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Checks the mode again because the user may have
                                            // switched the radio group while the reply was
                                            // pending. If it is no longer mode_1, yes does nothing
                                            // and the screen stays open.
                                            if (form.radioGroupMode.getCheckedRadioButtonId() == R.id.radiobutton_mode_1) {
                                                // Webサービス連携

                                                // 更新
                                                update();
                                                setResult(Activity.RESULT_FIRST_USER, null);
                                                finish();
                                            }
                                        }
                                    });
                                    // With a null listener, No just closes the dialog and leaves
                                    // the entered values unsaved.
                                    alert.setNegativeButton(R.string.action_no, null);
                                    alert.show();
                                }
                            }

                        }
                    });
                    service.execute(paramList.toArray(new NameValuePair[]{}));
                }
            }
        });
    }

    /**
     * 設定内容表示
     */
    private void setDetail() {
        // モデル取得
        ConfigModel model = ConfigUtil.get(ConfigActivity.this);

        // Any mode other than 0 is shown as web linkage. Device mode blanks the email and key
        // fields, and web mode shows radius "0", matching what update writes for each mode.
        if (model.mode == 0) {
            // 端末内で管理

            // 設定モード
            form.radioGroupMode.check(R.id.radiobutton_mode_0);

            // 中継距離
            form.editTextRadius.setText(ObjectUtils.toString(model.radius));

            // メールアドレス
            form.editTextEmail.setText(null);

            // アクセスキー
            form.editTextAccessKey.setText(null);
        } else {
            // Webサービス連携

            // 設定モード
            form.radioGroupMode.check(R.id.radiobutton_mode_1);

            // 中継距離
            form.editTextRadius.setText("0");

            // メールアドレス
            form.editTextEmail.setText(model.email);

            // アクセスキー
            form.editTextAccessKey.setText(model.accessKey);
        }
    }

    /**
     * 設定更新
     */
    private void update() {
        // モデル生成
        ConfigModel model = new ConfigModel();
        // Builds a fresh model, so the fields of the unused mode are reset: web mode stores radius
        // 0, and device mode stores a null email and access key. NumberUtils.toInt returns 0 for
        // empty or non-numeric text, so "abc" gives radius 0 and "150" gives 150.
        if (form.radioGroupMode.getCheckedRadioButtonId() == R.id.radiobutton_mode_1) {
            // Webサービス連携

            // 設定モード
            model.mode = 1;

            // 中継距離
            model.radius = 0;

            // メールアドレス
            model.email = ObjectUtils.toString(form.editTextEmail.getText());

            // アクセスキー
            model.accessKey = ObjectUtils.toString(form.editTextAccessKey.getText());
        } else {
            // 端末内で管理

            // 設定モード
            model.mode = 0;

            // 中継距離
            model.radius = NumberUtils.toInt(ObjectUtils.toString(form.editTextRadius.getText()));

            // メールアドレス
            model.email = null;

            // アクセスキー
            model.accessKey = null;
        }

        // 更新
        ConfigUtil.update(ConfigActivity.this, model);
    }
}
