/*
 * Shows a warning message in a long, centered toast built from a custom layout. The two show
 * overloads do the same steps and differ only in taking a string resource id or a ready string.
 */
package jp.co.dalnenor.nfctimecard;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class WarningToast {

	/**
	 * 警告Toastを表示する
	 * @param context Context
	 * @param resId リソースID
	 */
	public static void show(Context context, int resId) {
		// OutViewを設定
		View view = LayoutInflater.from(context).inflate(R.layout.view_toast_custom, null);
		// 内部ViewにMessageを設定
		TextView textViewMessage = (TextView)view.findViewById(R.id.textview_message);
		textViewMessage.setText(resId);

		// Toastを作成して表示
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		// Gravity CENTER with zero offsets puts the toast in the middle of the screen instead of
		// its default position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 警告Toastを表示する
	 * @param context Context
	 * @param message メッセージ
	 */
	public static void show(Context context, String message) {
		// OutViewを設定
		View view = LayoutInflater.from(context).inflate(R.layout.view_toast_custom, null);
		// 内部ViewにMessageを設定
		TextView textViewMessage = (TextView)view.findViewById(R.id.textview_message);
		textViewMessage.setText(message);

		// Toastを作成して表示
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
