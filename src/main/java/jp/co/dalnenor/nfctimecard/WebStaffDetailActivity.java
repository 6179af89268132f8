/*
 * Edits one staff record held on the server. When started with a "Staff.key" extra, it loads that
 * record into the form and shows the delete button; otherwise it starts a blank registration. The
 * group spinner is filled from a group web request. The IDm field is filled only by tapping an
 * NFC-A or NFC-F card while the screen is in the foreground, and only after the server confirms
 * that no other staff record holds that IDm. Each request sends the configured email and the
 * crypted access key and reports through a listener that handles null, exception, authentication
 * error and success. The form object holds every view and is the only state shared between the
 * callbacks; a blank textViewId decides insert versus update.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalnenor.nfctimecard.form.WebStaffDetailActivityForm;
import jp.co.dalnenor.nfctimecard.model.ConfigModel;
import jp.co.dalnenor.nfctimecard.model.WebMasterListModel;
import jp.co.dalnenor.nfctimecard.util.ConfigUtil;
import jp.co.dalnenor.nfctimecard.util.NfcReader;
import jp.co.dalnenor.nfctimecard.util.ViewUtil;
import jp.co.dalnenor.nfctimecard.webservice.GroupWebService;
import jp.co.dalnenor.nfctimecard.webservice.OnWebCompletedListenerInterface;
import jp.co.dalnenor.nfctimecard.webservice.StaffWebService;
import jp.co.dalnenor.nfctimecardlib.model.GroupModel;
import jp.co.dalnenor.nfctimecardlib.model.ResponseResult;
import jp.co.dalnenor.nfctimecardlib.model.StaffModel;
import jp.co.dalnenor.nfctimecardlib.util.PasswordUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * WebStaffDetailActivity
 * 
 * サーバ側の従業員情報の登録・更新・削除を行うActivityです。
 * 
 */
public class WebStaffDetailActivity extends Activity {

	//////////////////////////////////////////////////
	// フィールド定義
	//////////////////////////////////////////////////

	/** ユーザーインターフェースFormクラス */
	private WebStaffDetailActivityForm form = new WebStaffDetailActivityForm();

	/** NFCアダプタ */
	private NfcAdapter nfcAdapter;

	//////////////////////////////////////////////////
	// オーバーライド・インターフェース実装
	//////////////////////////////////////////////////

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ウィンドウ設定
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before this call, because Android rejects window
		// feature requests once content has been set.
		setContentView(R.layout.activity_web_staff_detail);

		// ユーザーインターフェースの設定をします。
		findViews();
		// findViews must run first: setListeners and setSpinners both read the form fields it
		// fills, and would hit null views otherwise.
		setListeners();
		// The group request started here and the staff request started by getDetail run
		// independently, and this code does not fix which one completes first.
		setSpinners();

		// KEYがある場合は詳細を取得する
		String staffKey = this.getIntent().getStringExtra("Staff.key");
		// A null, empty or whitespace-only key means a new registration, so nothing is loaded and
		// there is nothing to delete.
		if (!StringUtils.isBlank(staffKey)) {
			// 従業員情報を取得します。
			getDetail(staffKey);

			// 削除ボタンを表示します。
			this.form.imageButtonDelete.setVisibility(View.VISIBLE);
		} else {
			// 削除ボタンを表示しない。
			this.form.imageButtonDelete.setVisibility(View.GONE);

			// IDmエリアを未取得状態にします。
			this.form.imageViewAboutIdm.setImageResource(R.drawable.icon_importance);
			// The IDm starts in the not-read state and changes only when receiveIdm accepts a
			// tapped card; validate refuses to save until then.
			this.form.textViewAboutIdm.setText(R.string.message_loadidm);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// NFCリーダ停止
		if (this.nfcAdapter != null) {
			// Foreground dispatch may only be active while the activity is resumed, so it is
			// switched off here and switched on again in onResume on every return to the screen.
			this.nfcAdapter.disableForegroundDispatch(this);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// NFC読み込み
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
		// Without an NFC adapter, or with NFC turned off, no IDm can ever be read and validate
		// could never pass, so the screen is closed instead of being left unusable.
		if (this.nfcAdapter == null) {
			WarningToast.show(WebStaffDetailActivity.this, R.string.message_notsupported);
			finish();
		} else if (!this.nfcAdapter.isEnabled()) {
			WarningToast.show(WebStaffDetailActivity.this, R.string.message_nfcdisabled);
			finish();
		} else {
			// NFC読み取りを開始する
			Intent intent = new Intent(this, getClass());
			// SINGLE_TOP makes a tag dispatched to this running instance arrive through
			// onNewIntent rather than starting a second copy of the screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier resume, so only
			// this one is handed to the adapter.
			PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			IntentFilter[] filter = new IntentFilter[1];
			filter[0] = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

			// Each inner array is one alternative tech set, so a tag exposing either NfcA or NfcF
			// is dispatched here; tags with neither are not.
			String[][] techList = new String[][] { new String[] { NfcA.class.getName() },
					new String[] { NfcF.class.getName() } };

			this.nfcAdapter.enableForegroundDispatch(this, pending, filter, techList);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Tags caught by foreground dispatch are delivered here because of the SINGLE_TOP pending
		// intent built in onResume.
		super.onNewIntent(intent);

		// IDmの取得
		receiveIdm(intent);
	}

	//////////////////////////////////////////////////
	// プライベートメソッド
	//////////////////////////////////////////////////

	/**
	 * ユーザーインターフェースを設定します。
	 */
	private void findViews() {
		this.form.imageButtonPrevious = (ImageButton) findViewById(R.id.imagebutton_previous);
		this.form.imageButtonDelete = (ImageButton) findViewById(R.id.imagebutton_delete);
		this.form.textViewId = (TextView) findViewById(R.id.textview_id);
		this.form.textViewVersion = (TextView) findViewById(R.id.textview_version);
		this.form.editTextNumber = (EditText) findViewById(R.id.edittext_number);
		this.form.editTextName = (EditText) findViewById(R.id.edittext_name);
		this.form.imageViewAboutIdm = (ImageView) findViewById(R.id.imageview_aboutidm);
		this.form.textViewAboutIdm = (TextView) findViewById(R.id.textview_aboutidm);
		this.form.textViewIdm = (TextView) findViewById(R.id.textview_idm);
		this.form.spinnerGroup = (Spinner) findViewById(R.id.spinner_group);
		this.form.buttonUpdate = (Button) findViewById(R.id.button_update);
	}

	/**
	 * ユーザーインターフェースのリスナーを設定します。
	 */
	private void setListeners() {

		// 前画面へ戻るを押下した際の処理
		this.form.imageButtonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 削除を押下した際の処理
		this.form.imageButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 確認ダイアログを表示
				AlertDialog.Builder alert = new AlertDialog.Builder(WebStaffDetailActivity.this);
				alert.setTitle(R.string.label_confirm);
				alert.setMessage(R.string.message_confirmdelete);
				alert.setPositiveButton(R.string.action_yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The record is deleted only after the user confirms; choosing No
								// closes the dialog without a request.
								delete();
							}
						});
				alert.setNegativeButton(R.string.action_no, null);
				alert.show();
			}
		});

		// 所属を選択した際に、黒字に表示する処理
		this.form.spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Child 0 of the spinner is the view that displays the selected item; it is cast to
			// TextView, which holds for the simple_spinner_item rows set in setSpinners.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(
						R.color.black));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// 未選択時は何もしない
			}
		});

		// 登録・更新を押下した際の処理
		this.form.buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 入力チェック
				if (validate()) {
					// 確認ダイアログを表示
					AlertDialog.Builder alert = new AlertDialog.Builder(WebStaffDetailActivity.this);
					alert.setTitle(R.string.label_confirm);
					alert.setMessage(R.string.message_confirmupdate);
					alert.setPositiveButton(R.string.action_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// This runs only after validate has passed and the user has
									// confirmed, so insertOrUpdate can rely on a named staff, an
									// IDm and a selected group with a key.
									insertOrUpdate();
								}
							});
					alert.setNegativeButton(R.string.action_no, null);
					alert.show();
				}
			}
		});
	}

	/**
	 * スピナーを設定します。
	 */
	private void setSpinners() {
		// 設定を取得します。
		final ConfigModel configModel = ConfigUtil.get(WebStaffDetailActivity.this);

		// 所属マスタを取得します。
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// Every request in this class sends the same credential pair: the stored email and the
		// access key passed through PasswordUtil.crypt.
		paramList.add(new BasicNameValuePair("email", configModel.email));
		paramList.add(new BasicNameValuePair("accessKey", PasswordUtil.crypt(configModel.accessKey)));
		GroupWebService service = new GroupWebService(MainConst.REQUEST_GET);
		service.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
			@Override
			public void onWebCompleted(int requestCode, ResponseResult result, int resultCount,
					Object[] result_list) {
				// No wait dialog is shown for the group load, so the form stays usable while the
				// list arrives. A null result is reported the same way as EXCEPTION.
				if (result == null) {
					// NULL
					WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
				} else if (result == ResponseResult.EXCEPTION) {
					// 例外発生
					WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
				} else if (result == ResponseResult.AUTHENTICATE_ERROR) {
					// 認証エラー
					WarningToast.show(WebStaffDetailActivity.this, R.string.message_notauthenticate);
				} else if (result == ResponseResult.SUCCESS) {
					// 成功
					if (result_list == null) {
						// With a null list no adapter is set, so getSelectedItem stays null and
						// validate blocks saving.
						return;
					}

					// アダプタに設定する
					ArrayAdapter<WebMasterListModel> adapter = new ArrayAdapter<WebMasterListModel>(
							WebStaffDetailActivity.this, android.R.layout.simple_spinner_item);
					// Example: if the server returns two groups, the adapter holds three entries,
					// with the blank "not selected" entry at position 0 and the groups in server
					// order after it.
					adapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					// 未選択
					adapter.add(new WebMasterListModel("", null));

					// 取得したリストを追加する
					for (Object o : result_list) {
						// Each element is cast to GroupModel; an element of another type would
						// throw ClassCastException inside this callback.
						GroupModel model = (GroupModel) o;
						adapter.add(new WebMasterListModel(model.getKey(), model.getName()));
					}

					// アダプタを設定する
					WebStaffDetailActivity.this.form.spinnerGroup.setAdapter(adapter);
				}
			}
		});
		// The listener above runs when the service completes, not during this call.
		service.execute(paramList.toArray(new NameValuePair[] {}));
	}

	/**
	 * 保存されている情報を取得します
	 * 
	 * @param key
	 */
	private void getDetail(String key) {
		// インジケータを表示します。
		final WaitDialog dialog = new WaitDialog(WebStaffDetailActivity.this);
		// The callback dismisses this dialog first on every outcome, so it never stays open after
		// the request finishes.
		dialog.show(getString(R.string.message_connecting));

		// 設定を読み込みます。
		ConfigModel configModel = ConfigUtil.get(WebStaffDetailActivity.this);

		// 従業員情報を取得します。
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("email", configModel.email));
		paramList.add(new BasicNameValuePair("accessKey", PasswordUtil.crypt(configModel.accessKey)));
		// The record is looked up by the key passed in from the caller's intent.
		paramList.add(new BasicNameValuePair("staff.key", key));
		StaffWebService service = new StaffWebService(MainConst.REQUEST_GET);
		service.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
			@Override
			public void onWebCompleted(int requestCode, ResponseResult result, int resultCount,
					Object[] result_list) {
				// ダイアログを閉じます。
				dialog.dismiss();

				if (result == null) {
					// NULL
					WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
				} else if (result == ResponseResult.EXCEPTION) {
					// 例外発生
					WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
				} else if (result == ResponseResult.AUTHENTICATE_ERROR) {
					// 認証エラー
					WarningToast.show(WebStaffDetailActivity.this, R.string.message_notauthenticate);
				} else if (result == ResponseResult.SUCCESS) {
					// 成功
					if (result_list == null || result_list.length <= 0) {
						// A success with no rows means the key no longer matches a record, so the
						// screen closes rather than showing an empty edit form.
						WarningToast.show(WebStaffDetailActivity.this, R.string.message_notfound);
						finish();
						return;
					}

					// 検索結果を画面に設定します。
					StaffModel model = (StaffModel) result_list[0];
					// Only the first row is used. Key and version go into non-editable text views:
					// the key later selects update over insert, and both are sent back with update
					// and delete.
					WebStaffDetailActivity.this.form.textViewId.setText(ObjectUtils.toString(model
							.getKey()));
					WebStaffDetailActivity.this.form.textViewVersion.setText(ObjectUtils
							.toString(model.getVersion()));
					WebStaffDetailActivity.this.form.editTextNumber.setText(ObjectUtils
							.toString(model.getNumber()));
					WebStaffDetailActivity.this.form.editTextName.setText(ObjectUtils.toString(model
							.getName()));
					WebStaffDetailActivity.this.form.textViewIdm.setText(ObjectUtils.toString(model
							.getIdm()));

					// IDmの取得済状態を画面へ設定
					if (StringUtils.isBlank(WebStaffDetailActivity.this.form.textViewIdm.getText())) {
						// A record stored without an IDm shows the not-read state, so the user
						// must tap a card before validate lets them save.
						WebStaffDetailActivity.this.form.imageViewAboutIdm
								.setImageResource(R.drawable.icon_importance);
						WebStaffDetailActivity.this.form.textViewAboutIdm.setText(R.string.message_loadidm);
					} else {
						WebStaffDetailActivity.this.form.imageViewAboutIdm
								.setImageResource(R.drawable.icon_ok);
						WebStaffDetailActivity.this.form.textViewAboutIdm.setText(R.string.message_loadedidm);
					}

					// スピナーを選択します。
					ViewUtil.setSpinnerSelection(WebStaffDetailActivity.this,
							R.id.spinner_group, model.getGroupKey());
				}
			}
		});
		service.execute(paramList.toArray(new NameValuePair[] {}));
	}

	/**
	 * 入力されたデータをチェックします。
	 * 
	 * @return
	 */
	private boolean validate() {
		// 氏名が未入力
		if (StringUtils.isBlank(this.form.editTextName.getText())) {
			// The checks run in the order name, IDm, group, and the first failure stops them, so
			// at most one message appears per click. The number field is not checked and may be
			// sent empty.
			WarningToast.show(WebStaffDetailActivity.this, getString(R.string.message_required,
					getString(R.string.label_name)));
			// The view is made focusable before requestFocus, because a request on a non-focusable
			// view has no effect.
			this.form.editTextName.setFocusable(true);
			this.form.editTextName.requestFocus();
			return false;
		}

		// IDmが未入力
		else if (StringUtils.isBlank(this.form.textViewIdm.getText())) {
			WarningToast.show(WebStaffDetailActivity.this, getString(R.string.message_required,
					getString(R.string.label_idm)));
			// Focus is not moved here, because the IDm view is filled only by a card tap and not
			// by typing.
			return false;
		}

		// 所属が未選択
		else if (this.form.spinnerGroup.getSelectedItem() == null
				|| StringUtils.isBlank(((WebMasterListModel) this.form.spinnerGroup.getSelectedItem()).key)) {
			// The blank first spinner entry has key "", so leaving it selected ends here, as does
			// a group list that has not loaded.
			WarningToast.show(WebStaffDetailActivity.this, getString(R.string.message_required,
					getString(R.string.label_group)));
			this.form.spinnerGroup.setFocusable(true);
			this.form.spinnerGroup.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * IDmの取得
	 * 
	 * @param intent
	 */
	private void receiveIdm(Intent intent) {
		// NFCのタグを読み込んでいる時
		String action = intent.getAction();
		// Intents with any other action, or with no action, are ignored and leave the form
		// unchanged.
		if (!TextUtils.isEmpty(action) && action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
			// IDmの読み取り
			final String idm = NfcReader.getIdm(intent);

			// IDmの読み取り失敗
			if (StringUtils.isBlank(idm)) {
				// A blank IDm from NfcReader is treated as a failed read, and the form keeps its
				// previous IDm.
				WarningToast.show(WebStaffDetailActivity.this, R.string.message_nfcreadfailed);
				return;
			} else {
				// インジケータを表示します。
				final WaitDialog dialog = new WaitDialog(WebStaffDetailActivity.this);
				dialog.show(getString(R.string.message_connecting));

				// 設定を読み込みます。
				ConfigModel configModel = ConfigUtil.get(WebStaffDetailActivity.this);

				// 従業員情報を取得します。
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("email", configModel.email));
				paramList.add(new BasicNameValuePair("accessKey", PasswordUtil
						.crypt(configModel.accessKey)));
				// Staff are looked up by the tapped IDm so that a card already held by someone
				// else is rejected before it is shown.
				paramList.add(new BasicNameValuePair("staff.idm", idm));
				StaffWebService service = new StaffWebService(MainConst.REQUEST_GET);
				service.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
					@Override
					public void onWebCompleted(int requestCode, ResponseResult result,
							int resultCount, Object[] result_list) {
						// ダイアログを閉じます。
						dialog.dismiss();

						// On any failure the IDm is not set, so the previous value and its state
						// icon remain.
						if (result == null) {
							// NULL
							WarningToast.show(WebStaffDetailActivity.this,
									R.string.message_exception);
						} else if (result == ResponseResult.EXCEPTION) {
							// 例外発生
							WarningToast.show(WebStaffDetailActivity.this,
									R.string.message_exception);
						} else if (result == ResponseResult.AUTHENTICATE_ERROR) {
							// 認証エラー
							WarningToast.show(WebStaffDetailActivity.this,
									R.string.message_notauthenticate);
						} else if (result == ResponseResult.SUCCESS) {
							// 成功
							if (result_list != null && result_list.length > 0) {
								// 検索結果を画面に設定します。
								for (Object result_object : result_list) {
									// A row whose key differs from this form's key means another
									// staff record holds the card. Example: while editing key "A",
									// a row with key "A" is accepted and a row with key "B" is
									// rejected. For a new registration textViewId is empty, so any
									// returned row rejects the card.
									StaffModel model = (StaffModel) result_object;

									// すでにIDmが存在する場合
									if (!model.getKey().equals(
											ObjectUtils
													.toString(form.textViewId.getText()) /* 同じデータ以外だったら */)) {
										WarningToast.show(WebStaffDetailActivity.this,
												R.string.message_existsidm);
										return;
									}
								}
							}

							// IDmを設定します。
							WebStaffDetailActivity.this.form.textViewIdm.setText(idm);

							// IDmの取得済状態を画面へ設定
							if (StringUtils.isBlank(WebStaffDetailActivity.this.form.textViewIdm
									.getText())) {
								WebStaffDetailActivity.this.form.imageViewAboutIdm
										.setImageResource(R.drawable.icon_importance);
								WebStaffDetailActivity.this.form.textViewAboutIdm.setText(
										R.string.message_loadidm);
							} else {
								WebStaffDetailActivity.this.form.imageViewAboutIdm
										.setImageResource(R.drawable.icon_ok);
								WebStaffDetailActivity.this.form.textViewAboutIdm.setText(
										R.string.message_loadedidm);
							}
						}
					}
				});
				service.execute(paramList.toArray(new NameValuePair[] {}));
			}
		}

	}

	/**
	 * 登録・更新を行います。
	 */
	private void insertOrUpdate() {
		// インジケータを表示します。
		final WaitDialog dialog = new WaitDialog(WebStaffDetailActivity.this);
		dialog.show(getString(R.string.message_connecting));

		// 設定を読み込みます。
		ConfigModel configModel = ConfigUtil.get(WebStaffDetailActivity.this);

		// KEYが取得できていない場合は新規登録
		if (StringUtils.isBlank(this.form.textViewId.getText())) {
			// 従業員情報を登録します。
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			// A new registration sends no key or version, only the entered values and the selected
			// group key.
			paramList.add(new BasicNameValuePair("email", configModel.email));
			paramList.add(new BasicNameValuePair("accessKey",
					PasswordUtil.crypt(configModel.accessKey)));
			paramList.add(new BasicNameValuePair("staff.number", ObjectUtils
					.toString(this.form.editTextNumber.getText())));
			paramList.add(new BasicNameValuePair("staff.name", ObjectUtils
					.toString(this.form.editTextName.getText())));
			paramList.add(new BasicNameValuePair("staff.idm", ObjectUtils
					.toString(this.form.textViewIdm.getText())));
			// validate has already rejected a null selection and a blank key, so the cast and the
			// key read here see a real group entry.
			paramList
					.add(new BasicNameValuePair("staff.groupKey",
							((WebMasterListModel) this.form.spinnerGroup.getSelectedItem()).key));
			StaffWebService service = new StaffWebService(MainConst.REQUEST_INSERT);
			service.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
				@Override
				public void onWebCompleted(int requestCode, ResponseResult result, int resultCount,
						Object[] result_list) {
					// ダイアログを閉じます。
					dialog.dismiss();

					// On any failure the screen stays open with the entered values, so the user
					// can retry; only success closes it.
					if (result == null) {
						// NULL
						WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
					} else if (result == ResponseResult.EXCEPTION) {
						// 例外発生
						WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
					} else if (result == ResponseResult.AUTHENTICATE_ERROR) {
						// 認証エラー
						WarningToast.show(WebStaffDetailActivity.this,
								R.string.message_notauthenticate);
					} else if (result == ResponseResult.SUCCESS) {
						// 成功
						// 画面を終了します。
						finish();
					}
				}
			});
			service.execute(paramList.toArray(new NameValuePair[] {}));
		} else {
			// 従業員情報を更新します。
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("email", configModel.email));
			paramList.add(new BasicNameValuePair("accessKey",
					PasswordUtil.crypt(configModel.accessKey)));
			paramList.add(new BasicNameValuePair("staff.key", ObjectUtils
					.toString(this.form.textViewId.getText())));
			// The version shown since getDetail is sent unchanged together with the key.
			paramList.add(new BasicNameValuePair("staff.version", ObjectUtils
					.toString(this.form.textViewVersion.getText())));
			paramList.add(new BasicNameValuePair("staff.number", ObjectUtils
					.toString(this.form.editTextNumber.getText())));
			paramList.add(new BasicNameValuePair("staff.name", ObjectUtils
					.toString(this.form.editTextName.getText())));
			paramList.add(new BasicNameValuePair("staff.idm", ObjectUtils
					.toString(this.form.textViewIdm.getText())));
			paramList
					.add(new BasicNameValuePair("staff.groupKey",
							((WebMasterListModel) this.form.spinnerGroup.getSelectedItem()).key));
			StaffWebService service = new StaffWebService(MainConst.REQUEST_UPDATE);
			service.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
				@Override
				public void onWebCompleted(int requestCode, ResponseResult result, int resultCount,
						Object[] result_list) {
					// ダイアログを閉じます。
					dialog.dismiss();

					if (result == null) {
						// NULL
						WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
					} else if (result == ResponseResult.EXCEPTION) {
						// 例外発生
						WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
					} else if (result == ResponseResult.AUTHENTICATE_ERROR) {
						// 認証エラー
						WarningToast.show(WebStaffDetailActivity.this,
								R.string.message_notauthenticate);
					} else if (result == ResponseResult.SUCCESS) {
						// 成功
						// 画面を終了します。
						finish();
					}
				}
			});
			service.execute(paramList.toArray(new NameValuePair[] {}));
		}
	}

	/**
	 * 削除を行います。
	 */
	private void delete() {
		// インジケータを表示します。
		final WaitDialog dialog = new WaitDialog(WebStaffDetailActivity.this);
		dialog.show(getString(R.string.message_connecting));

		// 設定を読み込みます。
		ConfigModel configModel = ConfigUtil.get(WebStaffDetailActivity.this);

		// 従業員情報を削除します。
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("email", configModel.email));
		paramList
				.add(new BasicNameValuePair("accessKey", PasswordUtil.crypt(configModel.accessKey)));
		// Delete sends only key and version, both taken from the values getDetail put on screen.
		paramList.add(new BasicNameValuePair("staff.key", ObjectUtils
				.toString(this.form.textViewId.getText())));
		paramList.add(new BasicNameValuePair("staff.version", ObjectUtils
				.toString(this.form.textViewVersion.getText())));
		StaffWebService service = new StaffWebService(MainConst.REQUEST_DELETE);
		service.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
			@Override
			public void onWebCompleted(int requestCode, ResponseResult result, int resultCount,
					Object[] result_list) {
				// ダイアログを閉じます。
				dialog.dismiss();

				// Success closes the screen; every other outcome keeps it open with a message.
				if (result == null) {
					// NULL
					WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
				} else if (result == ResponseResult.EXCEPTION) {
					// 例外発生
					WarningToast.show(WebStaffDetailActivity.this, R.string.message_exception);
				} else if (result == ResponseResult.AUTHENTICATE_ERROR) {
					// 認証エラー
					WarningToast.show(WebStaffDetailActivity.this, R.string.message_notauthenticate);
				} else if (result == ResponseResult.SUCCESS) {
					// 成功
					// 画面を終了します。
					finish();
				}
			}
		});
		service.execute(paramList.toArray(new NameValuePair[] {}));
	}

}
