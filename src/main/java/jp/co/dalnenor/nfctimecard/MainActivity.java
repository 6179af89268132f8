/*
 * Main timecard screen: reads an NFC card ID while in the foreground, pairs it with the punch kind
 * chosen in a radio group, confirms in a dialog and records the punch. Device mode looks the card
 * up in the local staff table and writes through PunchLogic. Web mode sends the stored email, the
 * encrypted access key, the kind and the card ID through PunchWebService. Tags arrive either as
 * the launching intent in onCreate or through onNewIntent, and both go to receiveIdm. The screen
 * also starts MainService, opens a punch dialog when MainService's static previous-punch fields
 * are set, hosts a banner ad and offers a mode-dependent menu.
 */
package jp.co.dalnenor.nfctimecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.dalnenor.nfctimecard.db.dao.StaffDao;
import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.form.MainActivityForm;
import jp.co.dalnenor.nfctimecard.logic.PunchLogic;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;
import jp.co.dalnenor.nfctimecard.model.ConfigModel;
import jp.co.dalnenor.nfctimecard.util.ConfigUtil;
import jp.co.dalnenor.nfctimecard.util.NfcReader;
import jp.co.dalnenor.nfctimecard.webservice.OnWebCompletedListenerInterface;
import jp.co.dalnenor.nfctimecard.webservice.PunchWebService;
import jp.co.dalnenor.nfctimecardlib.model.PunchModel;
import jp.co.dalnenor.nfctimecardlib.model.ResponseResult;
import jp.co.dalnenor.nfctimecardlib.util.PasswordUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * メイン画面
 */
public class MainActivity extends Activity {
    // NFCアダプター
    private NfcAdapter nfcAdapter;

    // 画面項目
    private MainActivityForm form = new MainActivityForm();

    // 広告表示
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // findViews must come first, since setListeners, addAd and setDefault all use the form
        // fields it fills. addAd creates adView, which onPause, onResume and onDestroy call
        // directly.
        findViews();
        setListeners();
        addAd();
        setDefault();

        // NFCタグ受信（再生成時は処理済みのインテントを再度処理しない）
        if (savedInstanceState == null) {
            // receiveIdm ignores intents whose action is not ACTION_TECH_DISCOVERED, so a normal
            // launcher start does nothing here.
            receiveIdm(getIntent());
        }

        // バックグランドサービス起動
        Intent intent = new Intent(this, MainService.class);
        // Runs on each onCreate. startService on a service that is already running delivers
        // another start command rather than creating a second instance.
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
        if (nfcAdapter != null) {
            // Foreground dispatch must be turned off before onPause returns. The null check covers
            // devices with no NFC adapter, where onResume left nfcAdapter null.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();

        // NFCアダプター取得
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // フォアグランドディスパッチシステム
            final Intent intent = new Intent(this, getClass());
            // SINGLE_TOP makes the pending intent deliver a tag to this running instance through
            // onNewIntent instead of stacking a new MainActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            final IntentFilter[] filters = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
            };
            // The technologies in each inner array must all be present, while the outer array is
            // an OR, so a tag offering either NfcA or NfcF matches.
            final String[][] techLists = new String[][] {
                    new String[] { NfcA.class.getName(), },
                    new String[] { NfcF.class.getName(), }
            };
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techLists);
        }

        // One non-default field is enough to open the dialog: a staff ID, kind or time other than
        // 0, or a name that is not null. This check runs on every resume and does not reset those
        // fields itself.
        if (MainService.previousStaffId != 0
         || MainService.previousStaffName != null
         || MainService.previousKind != 0
         || MainService.previousDatetime != 0) {
            // 打刻確認画面表示
            Intent intent = new Intent(this, PunchDialogActivity.class);
            intent.putExtra("PunchDialog.staffId", MainService.previousStaffId);
            intent.putExtra("PunchDialog.staffName", MainService.previousStaffName);
            intent.putExtra("PunchDialog.datetime", MainService.previousDatetime);
            intent.putExtra("PunchDialog.kind", MainService.previousKind);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Tags from foreground dispatch arrive here because of the SINGLE_TOP pending intent.
        // getIntent would still return the launching intent, so the new one is passed on directly.
        super.onNewIntent(intent);

        // NFCタグ受信
        receiveIdm(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

    /**
     * コントロール取得
     */
    private void findViews() {
        form.imageButtonSetting = (ImageButton) findViewById(R.id.imagebutton_setting);
        form.radioGroupKind = (RadioGroup) findViewById(R.id.radiogroup_kind);
        form.linearLayoutAd = (LinearLayout) findViewById(R.id.linearlayout_ad);
    }

    /**
     * イベント定義
     */
    private void setListeners() {
        // 設定
        form.imageButtonSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(R.string.label_menu);
                ConfigModel model = ConfigUtil.get(MainActivity.this);
                // The mode is read each time the button is pressed. The switch cases match
                // positions in items, so reordering the array also requires changing the cases.
                if (model.mode == 0) {
                    // 端末内で管理する場合

                    final String[] items = new String[] {
                        getString(R.string.label_config),
                        getString(R.string.label_staff),
                        getString(R.string.label_punch),
                        getString(R.string.label_attend),
                        getString(R.string.label_exit)
                    };
                    alert.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Device mode has five entries: 0 settings, 1 staff, 2 punch, 3
                            // attendance and 4 exit.
                            switch (which) {
                            case 0:
                                // 設定
                                startActivity(new Intent(MainActivity.this, ConfigActivity.class));
                                break;
                            case 1:
                                // 社員
                                startActivity(new Intent(MainActivity.this, StaffActivity.class));
                                break;
                            case 2:
                                // 打刻
                                startActivity(new Intent(MainActivity.this, PunchActivity.class));
                                break;
                            case 3:
                                // 勤怠
                                startActivity(new Intent(MainActivity.this, AttendActivity.class));
                                break;
                            case 4:
                                // 終了
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                alert.setTitle(R.string.label_confirm);
                                alert.setMessage(R.string.message_confirmexit);
                                alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // バックグランドサービス停止
                                        Intent intent = new Intent(MainActivity.this, MainService.class);
                                        // Only this exit path stops MainService before finishing;
                                        // finish alone would leave the service running.
                                        stopService(intent);

                                        finish();
                                    }
                                });
                                alert.setNegativeButton(R.string.action_no, null);
                                alert.show();
                                break;
                            default:
                                break;
                            }
                        }
                    });
                } else {
                    // Webサービス連携の場合

                    final String[] items = new String[] {
                        getString(R.string.label_config),
                        getString(R.string.label_staff),
                        getString(R.string.label_exit)
                    };
                    alert.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Web mode has three entries, and its staff entry opens
                            // WebStaffActivity rather than StaffActivity.
                            switch (which) {
                            case 0:
                                // 設定
                                startActivity(new Intent(MainActivity.this, ConfigActivity.class));
                                break;
                            case 1:
                                // 社員
                                startActivity(new Intent(MainActivity.this, WebStaffActivity.class));
                                break;
                            case 2:
                                // 終了
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                alert.setTitle(R.string.label_confirm);
                                alert.setMessage(R.string.message_confirmexit);
                                alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // バックグランドサービス停止
                                        Intent intent = new Intent(MainActivity.this, MainService.class);
                                        stopService(intent);

                                        finish();
                                    }
                                });
                                alert.setNegativeButton(R.string.action_no, null);
                                alert.show();
                                break;
                            default:
                                break;
                            }
                        }
                    });
                }
                alert.show();
            }
        });
    }

    /**
     * 広告追加
     */
    private void addAd() {
        // 広告表示
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);
        // The banner is created in code and added to the ad container, so the layout only needs
        // the empty LinearLayout.
        form.linearLayoutAd.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * IDM受信
     *
     * @param intent インテント
     */
    private void receiveIdm(Intent intent) {
        // NFCタグIDの受信
        final String action = intent.getAction();
        // TextUtils.isEmpty covers a null action, as with a launcher start. Only
        // ACTION_TECH_DISCOVERED intents are handled.
        if (!TextUtils.isEmpty(action) && action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            String idm = NfcReader.getIdm(intent);
            // isBlank treats a null, empty or whitespace-only ID as a failed read.
            if (StringUtils.isBlank(idm)) {
                // 読み込み失敗
                WarningToast.show(this, R.string.message_nfcreadfailed);
            } else {
                // 現在日時取得
                final Calendar calendar = Calendar.getInstance();

                // 種別取得
                int nKind = 0;
                // The main screen's kind group supplies the starting kind. nKind stays 0 if no
                // listed button is checked, and 0 counts as unselected, so the tag is dropped with
                // a required-field warning. The Calendar above is taken when the tag is read, so
                // the punch time is the read time, not the time OK is pressed.
                switch (form.radioGroupKind.getCheckedRadioButtonId()) {
                case R.id.radiobutton_in:
                    nKind = MainConst.ACTION_IN;
                    break;
                case R.id.radiobutton_prein:
                    nKind = MainConst.ACTION_PREIN;
                    break;
                case R.id.radiobutton_preout:
                    nKind = MainConst.ACTION_PREOUT;
                    break;
                case R.id.radiobutton_out:
                    nKind = MainConst.ACTION_OUT;
                    break;
                default:
                    break;
                }
                if (nKind == 0) {
                    // 種別未選択
                    WarningToast.show(this, getString(R.string.message_required, getString(R.string.label_kind)));
                } else {
                    ConfigModel model = ConfigUtil.get(this);

                    // Mode 0 means device storage and anything else means the web service. The
                    // mode is read for each tag, so a settings change applies to the next tap.
                    if (model.mode == 0) {
                        // 端末内で管理する場合

                        // 社員存在確認
                        final int staffId;
                        // staffId and staffName are final so the OK listener can capture them.
                        // They are assigned inside the try block, and the early return handles the
                        // path where they are not set.
                        final String staffName;
                        final SqlLogic logic = new SqlLogic();
                        try {
                            // データベースオープン
                            logic.open(this);

                            final StaffEntity where = new StaffEntity();
                            where.idm = idm;
                            // Exactly one matching row is required, so both no row and a
                            // duplicated IDm give the not-exists warning. The return still runs
                            // the finally block, so the database is closed on every path.
                            List <StaffEntity> list = StaffDao.select(logic.db, where);
                            if (list == null || list.size() != 1) {
                                // 社員が存在しない
                                WarningToast.show(this, R.string.message_notexistsidm);
                                return;
                            }
                            StaffEntity entity = list.get(0);
                            staffId = entity._id;
                            staffName = entity.name;
                        } finally {
                            // データベースクローズ
                            logic.close();
                        }

                        // 現在日時
                        final long datetime = calendar.getTimeInMillis();

                        // ダイアログ生成
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        View layout = inflater.inflate(R.layout.view_confirm_punch, null);
                        // Uses the short time format in the default time zone, so the message
                        // reads like "name (9:05)".
                        DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
                        dfTime.setTimeZone(TimeZone.getDefault());
                        TextView textViewMessage = (TextView) layout.findViewById(R.id.textview_message);
                        RadioGroup radioGroupKind = (RadioGroup) layout.findViewById(R.id.radiogroup_kind);
                        textViewMessage.setText(staffName + " ("
                                           + dfTime.format(new Date(datetime)) + ")");
                        // Preselects the dialog's own radio group with the main screen's kind. The
                        // user can still change it there before confirming.
                        switch (nKind) {
                        case MainConst.ACTION_IN:
                            radioGroupKind.check(R.id.radiobutton_in);
                            break;
                        case MainConst.ACTION_PREIN:
                            radioGroupKind.check(R.id.radiobutton_prein);
                            break;
                        case MainConst.ACTION_PREOUT:
                            radioGroupKind.check(R.id.radiobutton_preout);
                            break;
                        case MainConst.ACTION_OUT:
                            radioGroupKind.check(R.id.radiobutton_out);
                            break;
                        default:
                            break;
                        }
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle(R.string.label_confirm);
                        alert.setView(layout);
                        alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The kind is read again from the dialog, so a change made there
                                // replaces nKind. If nothing is checked, nNewKind stays 0 and is
                                // what gets passed to punch and saved.
                                RadioGroup radioGroupKind = (RadioGroup) layout.findViewById(R.id.radiogroup_kind);
                                int nNewKind = 0;
                                switch (radioGroupKind.getCheckedRadioButtonId()) {
                                case R.id.radiobutton_in:
                                    nNewKind = MainConst.ACTION_IN;
                                    break;
                                case R.id.radiobutton_prein:
                                    nNewKind = MainConst.ACTION_PREIN;
                                    break;
                                case R.id.radiobutton_preout:
                                    nNewKind = MainConst.ACTION_PREOUT;
                                    break;
                                case R.id.radiobutton_out:
                                    nNewKind = MainConst.ACTION_OUT;
                                    break;
                                default:
                                    break;
                                }

                                // 打刻登録
                                PunchLogic.punch(MainActivity.this, staffId, nNewKind, datetime);

                                // 結果表示
                                PunchToast.show(MainActivity.this, staffName, nNewKind);

                                // 種別退避
                                ConfigUtil.setKind(MainActivity.this, nNewKind);
                            }
                        });
                        alert.setNegativeButton(R.string.action_cancel, null);
                        alert.show();
                    } else {
                        // Webサービス連携の場合

                        // 確認ダイアログ生成
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        View layout = inflater.inflate(R.layout.view_confirm_punch, null);
                        TextView textViewMessage = (TextView) layout.findViewById(R.id.textview_message);
                        RadioGroup radioGroupKind = (RadioGroup) layout.findViewById(R.id.radiogroup_kind);
                        // Web mode shows a fixed message, because the staff name is only known
                        // from the server reply.
                        textViewMessage.setText(R.string.message_confirmpunch);
                        switch (nKind) {
                        case MainConst.ACTION_IN:
                            radioGroupKind.check(R.id.radiobutton_in);
                            break;
                        case MainConst.ACTION_PREIN:
                            radioGroupKind.check(R.id.radiobutton_prein);
                            break;
                        case MainConst.ACTION_PREOUT:
                            radioGroupKind.check(R.id.radiobutton_preout);
                            break;
                        case MainConst.ACTION_OUT:
                            radioGroupKind.check(R.id.radiobutton_out);
                            break;
                        default:
                            break;
                        }

                        // 退避
                        final String paramEmail = model.email;
                        final String paramAccessKey = model.accessKey;
                        final String paramIdm = idm;

                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle(R.string.label_confirm);
                        alert.setView(layout);
                        alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RadioGroup radioGroupKind = (RadioGroup) layout.findViewById(R.id.radiogroup_kind);
                                int nNewKind = 0;
                                switch (radioGroupKind.getCheckedRadioButtonId()) {
                                case R.id.radiobutton_in:
                                    nNewKind = MainConst.ACTION_IN;
                                    break;
                                case R.id.radiobutton_prein:
                                    nNewKind = MainConst.ACTION_PREIN;
                                    break;
                                case R.id.radiobutton_preout:
                                    nNewKind = MainConst.ACTION_PREOUT;
                                    break;
                                case R.id.radiobutton_out:
                                    nNewKind = MainConst.ACTION_OUT;
                                    break;
                                default:
                                    break;
                                }

                                // 接続中ダイアログを表示
                                final WaitDialog waitDialog = new WaitDialog(MainActivity.this);
                                waitDialog.show(getString(R.string.message_connecting));

                                // パラメータ設定
                                List <NameValuePair> paramList = new ArrayList <NameValuePair>();
                                paramList.add(new BasicNameValuePair("email", paramEmail));
                                // The access key is encrypted with PasswordUtil.crypt on each
                                // request, and the kind is sent as a decimal string through
                                // ObjectUtils.toString.
                                paramList.add(new BasicNameValuePair("accessKey", PasswordUtil.crypt(paramAccessKey)));
                                paramList.add(new BasicNameValuePair("punch.punchKind", ObjectUtils.toString(nNewKind)));
                                paramList.add(new BasicNameValuePair("punch.staff.idm", paramIdm));

                                // 打刻登録
                                PunchWebService service = new PunchWebService(MainConst.REQUEST_INSERT);
                                service.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
                                    @Override
                                    public void onWebCompleted(int requestCode, ResponseResult result, int count, Object [] objectArray) {
                                        // 接続中ダイアログを閉じる
                                        waitDialog.dismiss();
                                        // A null result is reported the same way as EXCEPTION. Any
                                        // result other than the three named ones only closes the
                                        // wait dialog.
                                        if (result == null) {
                                            // 例外
                                            WarningToast.show(MainActivity.this, R.string.message_exception);
                                        } else {
                                            if (result == ResponseResult.EXCEPTION) {
                                                // 例外
                                                WarningToast.show(MainActivity.this, R.string.message_exception);
                                            } else
                                            if (result == ResponseResult.AUTHENTICATE_ERROR) {
                                                // 認証エラー
                                                WarningToast.show(MainActivity.this, R.string.message_notauthenticate);
                                            } else if (result == ResponseResult.SUCCESS) {
                                                // 成功
                                                if (objectArray != null && objectArray.length > 0) {
                                                    // The first element is cast to PunchModel, so the
                                                    // name and kind shown come from the server reply.
                                                    // This local model shadows the ConfigModel read
                                                    // earlier.
                                                    PunchModel model = (PunchModel) objectArray[0];

                                                    // 結果表示
                                                    PunchToast.show(MainActivity.this, model.getStaff().getName(), model.getPunchKind());
                                                    // Copies the dialog's choice onto the main screen's
                                                    // kind group. This happens only on success with a
                                                    // non-empty reply.
                                                    form.radioGroupKind.check(radioGroupKind.getCheckedRadioButtonId());
                                                }
                                            }
                                        }
                                    }
                                });
                                service.execute(paramList.toArray(new NameValuePair[]{}));

                                // 種別退避
                                ConfigUtil.setKind(MainActivity.this, nNewKind);
                            }
                        });
                        alert.setNegativeButton(R.string.action_no, null);
                        alert.show();
                    }
                }
            }
        }
    }

    /**
     * 初期値セット
     */
    private void setDefault() {
        // 種別
        switch (ConfigUtil.getKind(this)) {
        case MainConst.ACTION_IN:
            form.radioGroupKind.check(R.id.radiobutton_in);
            break;
        case MainConst.ACTION_PREIN:
            form.radioGroupKind.check(R.id.radiobutton_prein);
            break;
        case MainConst.ACTION_PREOUT:
            form.radioGroupKind.check(R.id.radiobutton_preout);
            break;
        case MainConst.ACTION_OUT:
            form.radioGroupKind.check(R.id.radiobutton_out);
            break;
        default:
            break;
        }
    }
}
