/*
 * Shows a long, centred custom toast with the staff name and a coloured label for the punch kind,
 * using the same four kind-to-label and background pairs as the list rows.
 */
package jp.co.dalnenor.nfctimecard;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class PunchToast {
	public static void show(Context context, String staffName, int kind) {
		View layout = LayoutInflater.from(context).inflate(R.layout.view_toast_punch, null);
		TextView textViewName = (TextView)layout.findViewById(R.id.textview_name);
		TextView textViewKind = (TextView)layout.findViewById(R.id.textview_kind);
		textViewName.setText(staffName);
		
		switch (kind) {
			case MainConst.ACTION_PREIN:
				textViewKind.setText(R.string.label_prein);
				textViewKind.setBackgroundResource(R.drawable.background_prein_on);
				break;
				
			case MainConst.ACTION_IN:
				textViewKind.setText(R.string.label_in);
				textViewKind.setBackgroundResource(R.drawable.background_in_on);
				break;
				
			case MainConst.ACTION_PREOUT:
				textViewKind.setText(R.string.label_preout);
				textViewKind.setBackgroundResource(R.drawable.background_preout_on);
				break;
				
			case MainConst.ACTION_OUT:
				textViewKind.setText(R.string.label_out);
				textViewKind.setBackgroundResource(R.drawable.background_out_on);
				break;
		}

		// Built with the constructor and setView, not makeText, so the inflated layout is shown;
		// Gravity.CENTER with zero offsets places it in the middle of the screen.
		Toast t = new Toast(context);
		t.setDuration(Toast.LENGTH_LONG);
		t.setView(layout);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
}
