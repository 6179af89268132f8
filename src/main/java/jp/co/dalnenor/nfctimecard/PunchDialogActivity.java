/*
 * Confirms a punch whose staff id, name, time and kind arrive as intent extras, letting the user
 * change the kind before PunchLogic.punch records it on OK. onResume rebuilds the dialog from the
 * current intent every time, and onNewIntent swaps in the newest intent so a later punch replaces
 * the one shown. Any dialog already open is first closed without its dismiss handling. While the
 * dialog is up, its values are mirrored into MainService's static previous* fields, and the chosen
 * kind is also stored through ConfigUtil.setKind.
 */
package jp.co.dalnenor.nfctimecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.co.dalnenor.nfctimecard.logic.PunchLogic;
import jp.co.dalnenor.nfctimecard.util.ConfigUtil;

public class PunchDialogActivity extends Activity {
	/**
	 * Most recent dialog, kept so closeDialog can dismiss it when the dialog is rebuilt or the
	 * activity is destroyed.
	 */
	private AlertDialog alertDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent in onResume would keep returning the intent the activity was
		// first started with.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		final int staffId = getIntent().getIntExtra("PunchDialog.staffId", 0);
		final String staffName = getIntent().getStringExtra("PunchDialog.staffName");
		final long datetime = getIntent().getLongExtra("PunchDialog.datetime", 0);
		final int kind = getIntent().getIntExtra("PunchDialog.kind", 0);
		
		// 表示中の打刻内容を保持
		MainService.previousStaffId = staffId;
		MainService.previousStaffName = staffName;
		MainService.previousDatetime = datetime;
		MainService.previousKind = kind;
		
		// The inflated layout is captured by the OK listener, which reads the checked radio button
		// from it at click time.
		final View layout = LayoutInflater.from(PunchDialogActivity.this).inflate(R.layout.view_confirm_punch, null);
		final DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
		dfTime.setTimeZone(TimeZone.getDefault());
		final TextView textViewMessage = (TextView)layout.findViewById(R.id.textview_message);
		final RadioGroup radioGroupKind = (RadioGroup)layout.findViewById(R.id.radiogroup_kind);
		// Shows the staff name followed by the short-format time of the punch in parentheses.
		textViewMessage.setText(staffName + " (" + dfTime.format(new Date(datetime)) + ")");
		
		switch (kind) {
			case MainConst.ACTION_PREIN:
				radioGroupKind.check(R.id.radiobutton_prein);
				break;
				
			case MainConst.ACTION_IN:
				radioGroupKind.check(R.id.radiobutton_in);
				break;
				
			case MainConst.ACTION_PREOUT:
				radioGroupKind.check(R.id.radiobutton_preout);
				break;
				
			case MainConst.ACTION_OUT:
				radioGroupKind.check(R.id.radiobutton_out);
				break;
		}
		
		// 表示中の確認ダイアログは閉じて（終了処理はせずに）作り直す
		closeDialog();

		// 確認ダイアログを表示
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		alert.setTitle(R.string.label_confirm);
		alert.setView(layout);
		alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reading the selection at click time means a kind changed in the dialog replaces
				// the one from the intent; if no button is checked, kind stays 0 and is passed on
				// as 0.
				final RadioGroup radioGroupKind = (RadioGroup)layout.findViewById(R.id.radiogroup_kind);
				int kind = 0;

				switch (radioGroupKind.getCheckedRadioButtonId()) {
					case R.id.radiobutton_prein:
						kind = MainConst.ACTION_PREIN;
						break;
						
					case R.id.radiobutton_in:
						kind = MainConst.ACTION_IN;
						break;
						
					case R.id.radiobutton_preout:
						kind = MainConst.ACTION_PREOUT;
						break;
						
					case R.id.radiobutton_out:
						kind = MainConst.ACTION_OUT;
						break;
				}
				
				PunchLogic.punch(PunchDialogActivity.this, staffId, kind, datetime);
				PunchToast.show(PunchDialogActivity.this, staffName, kind);

				ConfigUtil.setKind(PunchDialogActivity.this, kind);
			}
		});
		alert.setNegativeButton(R.string.action_cancel, null);

		alertDialog = alert.create();
		// Dismiss fires after OK, Cancel or any other close by the user (closeDialog removes this
		// listener first). The shared fields are then reset, notification id 0 cancelled, and the
		// activity finished.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 保持した打刻内容を初期化し、通知をキャンセル
				MainService.previousStaffId = 0;
				MainService.previousStaffName = null;
				MainService.previousDatetime = 0L;
				MainService.previousKind = 0;
				final NotificationManager nm = (NotificationManager)PunchDialogActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(0);
				
				// 自身を終了
				PunchDialogActivity.this.finish();
			}
		});
		alertDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// closeDialog detaches the dismiss listener first, so destroying the activity leaves the
		// previous* fields and the notification as they were.
		closeDialog();
	}

	private void closeDialog() {
		// Detaching the listener before dismissing keeps this close from resetting the shared
		// fields, cancelling the notification or finishing the activity.
		if (alertDialog != null) {
			alertDialog.setOnDismissListener(null);
			alertDialog.dismiss();
		}
	}
}
