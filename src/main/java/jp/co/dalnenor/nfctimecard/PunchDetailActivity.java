/*
 * Edits a single punch record: it loads the row whose id arrives in the "Punch._id" extra, or
 * starts blank with the current date and time when that id is not positive. The user can change
 * the date, time, staff and kind, and the record is saved or deleted through PunchDao inside a
 * transaction. All views are reached through the shared form object, so findViews must run before
 * any other step. setSpinners must fill the staff list before setDetail selects a staff in it. The
 * id text view carries the record key into insertOrUpdate and delete, and a completed save or
 * delete returns RESULT_FIRST_USER to the caller.
 */
package jp.co.dalnenor.nfctimecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.dalnenor.nfctimecard.db.dao.PunchDao;
import jp.co.dalnenor.nfctimecard.db.dao.StaffDao;
import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;
import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.form.PunchDetailActivityForm;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;
import jp.co.dalnenor.nfctimecard.model.MasterListModel;
import jp.co.dalnenor.nfctimecard.util.CustomInputFilter;
import jp.co.dalnenor.nfctimecard.util.ViewUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class PunchDetailActivity extends Activity {
	/**
	 * Holds the view references filled by findViews; every other method reads and writes the
	 * screen only through these fields.
	 */
	private PunchDetailActivityForm form = new PunchDetailActivityForm();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_punch_detail);
		
		findViews();
		setListeners();
		setSpinners();
		setDefault();

		// Zero, the default when the extra is missing, means a new punch, so the delete button is
		// hidden and the id text is left unset.
		final int _id = getIntent().getIntExtra("Punch._id", 0);
		if (_id > 0) {
			// setDetail returns false when no row has this id; the screen then closes with a
			// warning instead of showing default values for a record that is not there.
			if (!setDetail(_id)) {
				// データなし
				WarningToast.show(PunchDetailActivity.this, R.string.message_notfound);
				finish();
				
				return;
			}
			form.imageButtonDelete.setVisibility(View.VISIBLE);
			
		} else {
			form.imageButtonDelete.setVisibility(View.GONE);
		}

		// Runs after setDetail, so a staff choice saved before recreation replaces the one loaded
		// from the database.
		if (savedInstanceState != null) {
			ViewUtil.setSpinnerSelection(this, R.id.spinner_staff, savedInstanceState.getInt("Punch.staff_id", 0));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the selected item's key, the same kind of value setDetail passes to
		// ViewUtil.setSpinnerSelection, so restoring in onCreate can reuse that call.
		outState.putInt("Punch.staff_id", ((MasterListModel)form.spinnerStaff.getSelectedItem()).key);
	}
	
	/**
	 * 部品を取得します。
	 */
	private void findViews() {
		form.imageButtonPrevious = (ImageButton)findViewById(R.id.imagebutton_previous);
		form.imageButtonDelete = (ImageButton)findViewById(R.id.imagebutton_delete);
		form.textViewId = (TextView)findViewById(R.id.textview_id);
		form.editTextDate = (EditText)findViewById(R.id.edittext_date);
		form.editTextTime = (EditText)findViewById(R.id.edittext_time);
		form.spinnerStaff = (Spinner)findViewById(R.id.spinner_staff);
		form.radioGroupKind = (RadioGroup)findViewById(R.id.radiogroup_kind);
		form.buttonUpdate = (Button)findViewById(R.id.button_update);
	}

	/**
	 * リスナーを設定します。
	 */
	private void setListeners() {
		// 前の画面に戻る
		form.imageButtonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 削除
		form.imageButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 削除の確認
				AlertDialog.Builder alert = new AlertDialog.Builder(PunchDetailActivity.this);
				alert.setTitle(R.string.label_confirm);
				alert.setMessage(R.string.message_confirmdelete);
				
				alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							delete();
							// Reached only when delete returned without a constraint error;
							// closing the dialog with No leaves the result unset.
							setResult(Activity.RESULT_FIRST_USER);
							finish();
							
						} catch(SQLiteConstraintException e) {
							// 削除できない場合は警告
							WarningToast.show(PunchDetailActivity.this, R.string.message_constraint);
						}
					}
				});
				alert.setNegativeButton(R.string.action_no, null);
				alert.show();
			}
		});

		// 日付を選択
		form.editTextDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only blank input is checked for the date in validate; insertOrUpdate later
				// parses this text with the default-locale SHORT date format.
				ViewUtil.showDatePicker(PunchDetailActivity.this, form.editTextDate);
			}
		});

		// 時刻には数字とコロンのみ入力可能
		form.editTextTime.setFilters(new InputFilter[] { new CustomInputFilter("^[0-9:]+$") });

		// 保存
		form.buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate shows its own warning on failure, so a false result needs no further
				// handling here.
				if (validate()) {
					// 保存の確認
					AlertDialog.Builder alert = new AlertDialog.Builder(PunchDetailActivity.this);
					alert.setTitle(R.string.label_confirm);
					alert.setMessage(R.string.message_confirmupdate);

					alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// A SQLiteConstraintException from insert or update skips
								// setResult and finish, so the screen stays open with its input
								// after the warning.
								insertOrUpdate();
								setResult(Activity.RESULT_FIRST_USER);
								finish();
								
							} catch(SQLiteConstraintException e) {
								// 変更できない場合は警告
								WarningToast.show(PunchDetailActivity.this, R.string.message_constraint);
							}
						}
					});
					alert.setNegativeButton(R.string.action_no, null);
					alert.show();
				}
			}
		});
	}

	/**
	 * Spinnerを設定します。
	 */
	private void setSpinners() {
		// スタッフ
		List<StaffEntity> staffEntityList;
		{
			SqlLogic logic = new SqlLogic();
			try {
				logic.open(this);
				staffEntityList = StaffDao.select(logic.db, null);
				
			} finally {
				logic.close();
			}
		}
		// With a null list no adapter is set, and later casts of getSelectedItem depend on the
		// adapter being present.
		if (staffEntityList != null) {
			ArrayAdapter<MasterListModel> staffAdapter = new ArrayAdapter<MasterListModel>(this, android.R.layout.simple_spinner_item);
			staffAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Position 0 is a placeholder with key 0 and no name; validate treats key 0 as no
			// staff chosen, so real staff ids must be non-zero.
			staffAdapter.add(new MasterListModel(0, null));
			for (StaffEntity staffEntity : staffEntityList) {
				staffAdapter.add(new MasterListModel(staffEntity._id, staffEntity.name));
			}
			form.spinnerStaff.setAdapter(staffAdapter);
		}
	}

	/**
	 * デフォルトの入力項目を設定します。
	 */
	private void setDefault() {
		// The date uses the device's short date format and the time a fixed 24-hour HH:mm:ss
		// pattern; setDetail and insertOrUpdate build the same pair, and it must stay identical so
		// displayed text parses back (9:05:07 shows as "09:05:07").
		final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		df.setTimeZone(TimeZone.getDefault());
		final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN);
		
		final Calendar c = Calendar.getInstance();
		form.editTextDate.setText(df.format(c.getTime()));
		form.editTextTime.setText(tf.format(c.getTime()));
	}

	/**
	 * 詳細を取得して画面に設定します。
	 * 
	 * @param _id ID
	 */
	private boolean setDetail(int _id) {
		SqlLogic logic = new SqlLogic();
		try {
			logic.open(this);
			PunchEntity punchEntity = PunchDao.get(logic.db, _id);
			if (punchEntity == null) {
				return false;
			}
			
			final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			df.setTimeZone(TimeZone.getDefault());
			final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN);
			
			form.textViewId.setText(ObjectUtils.toString(punchEntity._id));
			// datetime holds epoch milliseconds; the same instant is split into the date text and
			// the time text in the default time zone.
			form.editTextDate.setText(df.format(new Date(punchEntity.datetime)));
			form.editTextTime.setText(tf.format(new Date(punchEntity.datetime)));
			ViewUtil.setSpinnerSelection(this, R.id.spinner_staff, punchEntity.staffId);

			// A kind outside these four constants checks no button here; validate then demands a
			// kind if none is checked.
			switch (punchEntity.kind) {
				case MainConst.ACTION_PREIN:
					form.radioGroupKind.check(R.id.radiobutton_prein);
					break;
					
				case MainConst.ACTION_IN:
					form.radioGroupKind.check(R.id.radiobutton_in);
					break;
					
				case MainConst.ACTION_PREOUT:
					form.radioGroupKind.check(R.id.radiobutton_preout);
					break;
					
				case MainConst.ACTION_OUT:
					form.radioGroupKind.check(R.id.radiobutton_out);
					break;
			}
			
		} finally {
			logic.close();
		}
		
		return true;
	}
	
	/**
	 * 入力内容の検証を行います。
	 */
	private boolean validate() {
		// Checks run in order: blank date, blank time, unparsable time, no staff, no kind; the
		// first failure shows one warning and returns false.
		boolean validated = false;

		if (StringUtils.isBlank(form.editTextDate.getText())) {
			// 日付はかならず入力・未入力時に警告
			WarningToast.show(PunchDetailActivity.this, getString(R.string.message_required, getString(R.string.label_date)));

		} else if (StringUtils.isBlank(form.editTextTime.getText())) {
			// 時刻はかならず入力・未入力時に警告
			WarningToast.show(PunchDetailActivity.this, getString(R.string.message_required, getString(R.string.label_time)));
			form.editTextTime.setFocusable(true);
			form.editTextTime.requestFocus();

		} else {
			// 時刻の検証
			final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN);
			// Strict parsing makes values such as "25:00:00" or "12:60:00" fail instead of rolling
			// over; the input filter allows such text because it only limits characters to digits
			// and colons.
			tf.setLenient(false);
			try {
				Calendar c = Calendar.getInstance();
				c.setLenient(false);
				c.setTime(tf.parse(ObjectUtils.toString(form.editTextTime.getText())));
				
			} catch (ParseException e) {
				WarningToast.show(PunchDetailActivity.this, getString(R.string.message_invalid, getString(R.string.label_time)));
				form.editTextTime.setFocusable(true);
				form.editTextTime.requestFocus();
				
				return validated;
			}

			// Key 0 is the placeholder row added first in setSpinners.
			if (((MasterListModel)form.spinnerStaff.getSelectedItem()).key == 0) {
				// スタッフを選択せずに保存しようとしている場合に警告
				WarningToast.show(PunchDetailActivity.this, getString(R.string.message_required, getString(R.string.label_name)));
				form.spinnerStaff.setFocusable(true);
				form.spinnerStaff.requestFocus();
				
			} else if ((form.radioGroupKind.getCheckedRadioButtonId() != R.id.radiobutton_in)
					&& (form.radioGroupKind.getCheckedRadioButtonId() != R.id.radiobutton_preout)
					&& (form.radioGroupKind.getCheckedRadioButtonId() != R.id.radiobutton_prein)
					&& (form.radioGroupKind.getCheckedRadioButtonId() != R.id.radiobutton_out)) {
				// 打刻種別を選択せずに保存しようとしている場合
				WarningToast.show(PunchDetailActivity.this, getString(R.string.message_required, getString(R.string.label_kind)));
				
			} else {
				validated = true;
			}
		}
		
		return validated;
	}
	
	/**
	 * 登録/更新します。
	 */
	private void insertOrUpdate() {
		SqlLogic logic = new SqlLogic();
		try {
			logic.open(this);
			logic.db.beginTransaction();
			
			PunchEntity punchEntity = new PunchEntity();
			// An unset id text converts to 0 through NumberUtils.toInt, which later selects insert
			// instead of update.
			punchEntity._id = NumberUtils.toInt(ObjectUtils.toString(form.textViewId.getText()));
			
			final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			df.setTimeZone(TimeZone.getDefault());
			final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN);
			final Calendar c = Calendar.getInstance();
			// The date parses to midnight of that day; the time fields are then copied over, so
			// "18:30:15" sets hour 18, minute 30 and second 15 on that date, with milliseconds
			// left at 0.
			c.setTime(df.parse(ObjectUtils.toString(form.editTextDate.getText())));
			final Calendar cTime = Calendar.getInstance();
			cTime.setTime(tf.parse(ObjectUtils.toString(form.editTextTime.getText())));
			c.set(Calendar.HOUR_OF_DAY, cTime.get(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, cTime.get(Calendar.MINUTE));
			c.set(Calendar.SECOND, cTime.get(Calendar.SECOND));
			
			punchEntity.datetime = c.getTimeInMillis();
			punchEntity.staffId = ((MasterListModel)form.spinnerStaff.getSelectedItem()).key;
			
			// validate has already made sure one of these four buttons is checked before this
			// runs.
			switch (form.radioGroupKind.getCheckedRadioButtonId()) {
				case R.id.radiobutton_prein:
					punchEntity.kind = MainConst.ACTION_PREIN;
					break;
					
				case R.id.radiobutton_in:
					punchEntity.kind = MainConst.ACTION_IN;
					break;
					
				case R.id.radiobutton_preout:
					punchEntity.kind = MainConst.ACTION_PREOUT;
					break;
					
				case R.id.radiobutton_out:
					punchEntity.kind = MainConst.ACTION_OUT;
					break;
			}
			
			if (punchEntity._id == 0) {
				PunchDao.insert(logic.db, punchEntity);
				
			} else {
				PunchDao.update(logic.db, punchEntity);
			}
			
			// Only reached when the DAO call returns; a SQLiteConstraintException skips this mark
			// and propagates to the dialog handler, which shows message_constraint.
			logic.db.setTransactionSuccessful();
			
		} catch (ParseException e) {
			// 入力チェックに合格していれば、通常はここに来ることはない
			e.printStackTrace();
			
		} finally {
			// Runs on success, parse failure or exception, so the connection opened above is
			// always handed back to close.
			logic.close();
		}
	}
	
	/**
	 * 削除します。
	 */
	private void delete() {
		SqlLogic logic = new SqlLogic();
		try {
			logic.open(this);
			logic.db.beginTransaction();
			
			// The delete button is visible only after setDetail succeeded, so the id text here
			// holds the loaded record's id.
			PunchDao.delete(logic.db, NumberUtils.toInt(ObjectUtils.toString(form.textViewId.getText())));
			
			logic.db.setTransactionSuccessful();
			
		} finally {
			logic.close();
		}
	}
}
