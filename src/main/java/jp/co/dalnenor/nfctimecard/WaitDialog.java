package jp.co.dalnenor.nfctimecard;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modal progress dialog shown while the web service is asked.
 */
public class WaitDialog {

	private ProgressDialog dialog;

	public WaitDialog(Context context) {
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
	}

	/**
	 * 表示
	 * @param message メッセージ
	 */
	public void show(String message) {
		dialog.setMessage(message);
		dialog.show();
	}

	/**
	 * 閉じる
	 */
	public void dismiss() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
