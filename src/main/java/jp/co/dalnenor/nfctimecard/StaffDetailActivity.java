/*
 * Edits one staff record, or registers a new one when started without an id, and saves it to the
 * staff table. A staff member clocks in either by NFC touch, with the tag's IDm read through
 * foreground dispatch while this screen is in front, or by geofence, with a location name that is
 * geocoded to latitude and longitude on save. The radio group picks the mode and switches which
 * input panel is shown; validate checks required fields and duplicates before the confirm dialog,
 * and insertOrUpdate writes inside a transaction. The textViewId text carries the record id, and
 * validate, insertOrUpdate and delete read it back; empty or non-numeric text reads as 0, meaning
 * a new record.
 */
package jp.co.dalnenor.nfctimecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteConstraintException;
import android.location.Address;
import android.location.Geocoder;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.co.dalnenor.nfctimecard.db.dao.StaffDao;
import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.form.StaffDetailActivityForm;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;
import jp.co.dalnenor.nfctimecard.util.NfcReader;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class StaffDetailActivity extends Activity {

	/** 画面フォーム */
	private StaffDetailActivityForm form = new StaffDetailActivityForm();

	/** NFCアダプタ */
	private NfcAdapter nfcAdapter;

	/**
	 *
	 * onCreateイベント
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, as on the list screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_staff_detail);
		findViews();
		setListeners();

		// 職員マスタID（主キー）取得
		int _id = getIntent().getIntExtra("Staff._id", 0);

		// 0 is also the value when the extra is absent, so any value of 0 or less means
		// new-registration mode.
		if (_id > 0) {
			// 職員詳細
			if(!setDetail(_id)) {
				WarningToast.show(StaffDetailActivity.this, R.string.message_notfound);
				finish();
				// The return stops the setup below from running on a screen that is already
				// closing.
				return;
			}

			form.imageButtonDelete.setVisibility(View.VISIBLE);
		} else {
			// トリガーボタンをデフォルトのID タグにする
			form.radioGroupTrigger.check(R.id.radiobutton_trigger_0);
			// A new record has nothing stored yet, so there is nothing to delete.
			form.imageButtonDelete.setVisibility(View.GONE);
		}

		// 構成員のID が読み込まれていなければ読み込みメッセージ
		if (StringUtils.isBlank(form.textViewIdm.getText())) {
			// The status icon and message follow whether an IDm is on screen, which for an edit
			// was filled in by setDetail.
			form.imageViewAboutIdm.setImageResource(R.drawable.icon_importance);
			form.textViewAboutIdm.setText(R.string.message_loadidm);
		} else {
			// 読み込み済みなので、OKメッセージ
			form.imageViewAboutIdm.setImageResource(R.drawable.icon_ok);
			form.textViewAboutIdm.setText(R.string.message_loadedidm);
		}
	}

	/**
	 *
	 * onPauseイベント
	 *
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// NFCアダプタが有効な場合は、Foreground Dispatch を取り下げる
		if (nfcAdapter != null) {
			// Foreground dispatch enabled in onResume has to be turned off before the activity
			// leaves the foreground, so the two calls are paired.
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	/**
	 *
	 * onResumeイベント
	 *
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The adapter is fetched again on every resume; on a device without NFC it is null, and
		// both onResume and onPause then skip dispatch.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			if (nfcAdapter.isEnabled()) {
				// NFCのForeground Dispatch 設定
				Intent intent = new Intent(this, getClass());
				// SINGLE_TOP makes the tag intent reach this running instance through onNewIntent
				// instead of starting a new copy of the screen, so values already typed are kept.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// FLAG_CANCEL_CURRENT drops any PendingIntent left from an earlier resume before a
				// new one is made.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				// タグを指定して読み取れるようにする（ここで指定されたタグのみ、pendingIntent で取得可能）
				/*
				 * TECH_DISCOVERED 特定の認識方式に応じた端末が読み取ったNFCデータ ※これは、
				 * ポップアップを出さないでForeground 指定にしたアプリが起動状態にできる
				 */
				IntentFilter[] intentFilter = new IntentFilter[] { new IntentFilter(
						NfcAdapter.ACTION_TECH_DISCOVERED) };
				// 読み取り対象指定
				// android.nfc.tech配下のクラスの一覧を参照
				String[][] techList = new String[][] {
						new String[] { NfcA.class.getName() },
						new String[] { NfcF.class.getName() }
				};
				// Each inner array of techList lists technologies a tag must all have, and the
				// outer array combines them with OR, so any tag that is NfcA or NfcF is delivered.
				nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilter, techList);
			}
		}
	}

	/**
	 *
	 * onNewIntentイベント
	 *
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// receiveIdm ignores any intent whose action is not ACTION_TECH_DISCOVERED.
		super.onNewIntent(intent);

		// NFCからIDmを読み込む
		receiveIdm(intent);
	}

	/**
	 *
	 * 各ViewをxmlのIDから検索して取得設定
	 *
	 */
	private void findViews() {
		form.imageButtonPrevious = (ImageButton)findViewById(R.id.imagebutton_previous);
		form.imageButtonDelete = (ImageButton)findViewById(R.id.imagebutton_delete);
		form.textViewId = (TextView)findViewById(R.id.textview_id);
		form.editTextNumber = (EditText)findViewById(R.id.edittext_number);
		form.editTextName = (EditText)findViewById(R.id.edittext_name);
		form.radioGroupTrigger = (RadioGroup)findViewById(R.id.radiogroup_trigger);
		form.linearLayoutIdm = (LinearLayout)findViewById(R.id.linearlayout_idm);
		form.imageViewAboutIdm = (ImageView)findViewById(R.id.imageview_aboutidm);
		form.textViewAboutIdm = (TextView)findViewById(R.id.textview_aboutidm);
		form.textViewIdm = (TextView)findViewById(R.id.textview_idm);
		form.linearLayoutLocationName = (LinearLayout)findViewById(R.id.linearlayout_locationname);
		form.editTextLocationName = (EditText)findViewById(R.id.edittext_locationname);
		form.buttonUpdate = (Button)findViewById(R.id.button_update);
	}

	/**
	 *
	 * 各Viewリスナー追加
	 *
	 */
	private void setListeners() {
		// 前へイベント
		form.imageButtonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 削除イベント
		form.imageButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 確認ダイアログ
				AlertDialog.Builder alert = new AlertDialog.Builder(StaffDetailActivity.this);
				alert.setTitle(R.string.label_confirm);
				alert.setMessage(R.string.message_confirmdelete);
				// OK
				alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// 職員マスタ削除
							delete();
							// After a successful delete the caller learns that data changed and
							// the screen closes; a SQLiteConstraintException skips both and leaves
							// the screen open.
							setResult(MainConst.RESULT_COMPLETED, null);

							// 画面を閉じる
							finish();
						} catch (SQLiteConstraintException e) {
							WarningToast.show(StaffDetailActivity.this, R.string.message_constraint);
						}
					}
				});
				// CANCEL
				alert.setNegativeButton(R.string.action_no, null);
				alert.show();
			}
		});

		// ラジオグループイベント
		form.radioGroupTrigger.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Touch mode shows the IDm panel; any other checked button counts as geofence mode
				// and shows the location name field. validate and insertOrUpdate use the same
				// test, so what is checked, checked for errors and saved stay in step.
				if (form.radioGroupTrigger.getCheckedRadioButtonId() == R.id.radiobutton_trigger_0) {
					// タッチモード ラベル表示
					form.linearLayoutIdm.setVisibility(View.VISIBLE);
					form.linearLayoutLocationName.setVisibility(View.GONE);
				} else {
					// ジオフェンスモード 拠点名称
					form.linearLayoutIdm.setVisibility(View.GONE);
					form.linearLayoutLocationName.setVisibility(View.VISIBLE);
				}
			}
		});

		// 更新イベント
		form.buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation runs at click time, before the dialog, and the database write happens
				// only after the user confirms.
				if (validate()) {
					// 確認ダイアログ
					AlertDialog.Builder alert = new AlertDialog.Builder(StaffDetailActivity.this);
					alert.setTitle(R.string.label_confirm);
					alert.setMessage(R.string.message_confirmupdate);
					// OK
					alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// 職員マスタへ登録・更新
								if (insertOrUpdate()) {
									// insertOrUpdate returns false when the location name cannot
									// be geocoded; the screen then stays open with its warning so
									// the name can be corrected.
									setResult(MainConst.RESULT_COMPLETED, null);

									// 成功時は画面を閉じる
									finish();
								}
							} catch (SQLiteConstraintException e) {
								WarningToast.show(StaffDetailActivity.this, R.string.message_constraint);
							}
						}
					});
					// CANCEL
					alert.setNegativeButton(R.string.action_no, null);
					alert.show();
				}
			}
		});
	}

	/**
	 * 職員詳細を画面へ表示
	 * @param _id 職員マスタID
	 * @return true：取得成功 false：該当なし
	 */
	private boolean setDetail(int _id) {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(this);
			// 職員マスタ取得
			StaffEntity entity = StaffDao.get(sqlLogic.db, _id);
			// A missing row returns false, and the finally block still closes the database.
			if (entity == null) {
				return false;
			}

			form.textViewId.setText(ObjectUtils.toString(entity._id));
			form.editTextName.setText(ObjectUtils.toString(entity.name));
			form.editTextNumber.setText(ObjectUtils.toString(entity.number));
			// Any trigger other than TRIGGER_NFC is shown as geofence mode, and the field for the
			// other mode is cleared so it starts empty.
			if (entity.trigger == MainConst.TRIGGER_NFC) {
				// タッチモード
				form.radioGroupTrigger.check(R.id.radiobutton_trigger_0);
				form.textViewIdm.setText(ObjectUtils.toString(entity.idm));
				// 拠点名称クリア
				form.editTextLocationName.setText("");
			} else {
				// ジオフェンス
				form.radioGroupTrigger.check(R.id.radiobutton_trigger_1);
				// 構成員IDクリア
				form.textViewIdm.setText("");
				form.editTextLocationName.setText(ObjectUtils.toString(entity.locationName));
			}
		} finally {
			sqlLogic.close();
		}

		return true;
	}

	/**
	 * 職員マスタ入力チェック
	 * @return true：正常 false：異常
	 */
	private boolean validate() {
		// 「氏名」必須チェック
		if (StringUtils.isBlank(form.editTextName.getText())) {
			WarningToast.show(StaffDetailActivity.this,
					getString(R.string.message_required, getString(R.string.label_name)));
			// Focus moves to the name field so the user can type there at once.
			form.editTextName.setFocusable(true);
			form.editTextName.requestFocus();
			return false;
		}

		if (form.radioGroupTrigger.getCheckedRadioButtonId() == R.id.radiobutton_trigger_0) {
			// IDタグ（タッチモード）
			if (StringUtils.isBlank(form.textViewIdm.getText())) {
				WarningToast.show(StaffDetailActivity.this,
						getString(R.string.message_required, getString(R.string.label_idm)));
				return false;
			}

			// 「構成員ID」重複チェック
			SqlLogic sqlLogic = new SqlLogic();
			try {
				sqlLogic.open(this);
				StaffEntity entity = new StaffEntity();
				entity.idm = ObjectUtils.toString(form.textViewIdm.getText());
				List<StaffEntity> entityList = StaffDao.select(sqlLogic.db, entity);
				// StaffDao.select is given an entity with only idm set, and only a single match is
				// examined. It counts as a duplicate when its id differs from the record being
				// edited; a new record reads as id 0, so any match blocks it. Example: editing id
				// 5 while the tag belongs to id 3 is rejected, while a match with id 5 is the
				// record itself and passes.
				if (entityList != null && entityList.size() == 1) {
					StaffEntity _entity = entityList.get(0);
					if (_entity._id != NumberUtils.toInt(ObjectUtils.toString(form.textViewId.getText()))) {
						if (_entity.idm.equals(ObjectUtils.toString(form.textViewIdm.getText()))) {
							WarningToast.show(StaffDetailActivity.this, R.string.message_existsidm);
							return false;
						}
					}
				}
			} finally {
				// Closes the database on both the normal path and the early return false above.
				sqlLogic.close();
			}
		} else {
			// ジオフェンスモード
			if (StringUtils.isBlank(form.editTextLocationName.getText())) {
				WarningToast.show(StaffDetailActivity.this,
						getString(R.string.message_required, getString(R.string.label_locationname)));
				return false;
			}

			// 「拠点名称」重複チェック
			SqlLogic sqlLogic = new SqlLogic();
			try {
				sqlLogic.open(this);
				StaffEntity entity = new StaffEntity();
				entity.locationName = ObjectUtils.toString(form.editTextLocationName.getText());
				List<StaffEntity> entityList = StaffDao.select(sqlLogic.db, entity);
				// Same rule as for the IDm: a single matching location name is a duplicate only
				// when it belongs to another record.
				if (entityList != null && entityList.size() == 1) {
					StaffEntity _entity = entityList.get(0);
					if (_entity._id != NumberUtils.toInt(ObjectUtils.toString(form.textViewId.getText()))) {
						if (_entity.locationName.equals(ObjectUtils.toString(form.editTextLocationName.getText()))) {
							WarningToast.show(StaffDetailActivity.this, R.string.message_existslocation);
							return false;
						}
					}
				}
			} finally {
				sqlLogic.close();
			}
		}

		return true;
	}

	/**
	 * NFC読み込み
	 */
	private void receiveIdm(Intent intent) {
		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)) {
			if (action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
				// A blank result shows the read-failure warning and leaves the previous IDm on
				// screen.
				String idm = NfcReader.getIdm(intent);
				if (StringUtils.isBlank(idm)) {
					WarningToast.show(StaffDetailActivity.this, R.string.message_nfcreadfailed);
				} else {
					// With a non-blank IDm on screen, the status switches to the loaded icon and
					// message.
					form.textViewIdm.setText(idm);
					if (StringUtils.isBlank(form.textViewIdm.getText())) {
						form.imageViewAboutIdm.setImageResource(R.drawable.icon_importance);
						form.textViewAboutIdm.setText(R.string.message_loadidm);
					} else {
						// 読み込み済みなので、OKメッセージ
						form.imageViewAboutIdm.setImageResource(R.drawable.icon_ok);
						form.textViewAboutIdm.setText(R.string.message_loadedidm);
					}
				}
			}
		}
	}

	/**
	 * 職員を登録・更新する
	 * @return true：成功 false：拠点名称から位置を取得できない
	 */
	private boolean insertOrUpdate() {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(this);
			sqlLogic.db.beginTransaction();

			// 登録データ
			StaffEntity entity = new StaffEntity();
			// 登録モード「0」or 更新値
			entity._id = NumberUtils.toInt(ObjectUtils.toString(form.textViewId.getText()));

			// The name is trimmed; NumberUtils.toInt turns a blank or non-numeric number into 0.
			entity.name = ObjectUtils.toString(form.editTextName.getText()).trim();
			entity.number = NumberUtils.toInt(ObjectUtils.toString(form.editTextNumber.getText()));
			if (form.radioGroupTrigger.getCheckedRadioButtonId() == R.id.radiobutton_trigger_0) {
				// タッチモード
				entity.trigger = MainConst.TRIGGER_NFC;
				entity.idm = ObjectUtils.toString(form.textViewIdm.getText());
				// In touch mode the location field text is still stored, while the coordinates are
				// set to 0.
				entity.locationName = ObjectUtils.toString(form.editTextLocationName.getText());
				entity.latitude = 0;
				entity.longitude = 0;
			} else {
				// ジオフェンス
				// 緯度 経度を取得
				Address address = getAddress(ObjectUtils.toString(form.editTextLocationName.getText()));
				// A name the geocoder cannot resolve ends the save; returning here skips
				// setTransactionSuccessful, and the finally block closes the database, so nothing
				// is written.
				if (address == null) {
					WarningToast.show(StaffDetailActivity.this,
							getString(R.string.message_invalid, getString(R.string.label_locationname)));
					return false;
				}
				entity.trigger = MainConst.TRIGGER_GPS;
				entity.idm = null;
				entity.locationName = ObjectUtils.toString(form.editTextLocationName.getText());
				entity.latitude = address.getLatitude();
				entity.longitude = address.getLongitude();
			}

			// An id of 0 read from textViewId means a new record, which is inserted; any other id
			// updates that row.
			if (entity._id == 0) {
				// 職員データ登録
				StaffDao.insert(sqlLogic.db, entity);
			} else {
				// 職員データ更新
				StaffDao.update(sqlLogic.db, entity);
			}

			// Reached only when insert or update did not throw; a SQLiteConstraintException passes
			// on to the confirm dialog handler, which shows the constraint warning.
			sqlLogic.db.setTransactionSuccessful();
		} finally {
			sqlLogic.close();
		}

		return true;
	}

	/**
	 * 職員マスタ削除
	 */
	private void delete() {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(this);
			sqlLogic.db.beginTransaction();

			// 職員マスタ削除
			StaffDao.delete(sqlLogic.db, NumberUtils.toInt(ObjectUtils.toString(form.textViewId.getText())));

			// Skipped if the delete throws, so the transaction is not marked successful and the
			// exception reaches the dialog handler.
			sqlLogic.db.setTransactionSuccessful();
		} finally {
			sqlLogic.close();
		}
	}

	/**
	 * アドレス（緯度 経度）取得
	 * @param locationName
	 * @return 取得できない場合はnull
	 */
	private Address getAddress(String locationName) {
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {
			// Asks for at most one match, in the device's default locale, and the first address
			// found is used.
			List<Address> addressList = geocoder.getFromLocationName(locationName, 1);
			if (addressList != null && addressList.size() > 0) {
				return addressList.get(0);
			}
		} catch (IOException e) {
		}

		// An IOException from the geocoder is treated like no match, so the caller shows the
		// invalid-location warning.
		return null;
	}

}
