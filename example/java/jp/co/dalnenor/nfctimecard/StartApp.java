/*
 * Launches MainActivity the way the launcher would, with the package's launch intent, under
 * Robolectric. It then prints what the main screen shows: weekday, date, time, each punch-kind
 * radio button and whether it is checked, the ad area's first child, and the service the activity
 * started. A PunchService is built before the activity and stopped after printing.
 */
package jp.co.dalnenor.nfctimecard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import punchservice.PunchService;

/**
 * The README's start: starts the app as the launcher does, under Robolectric, and prints what the
 * main screen shows. The stand-in punch web service runs at MainConst.WEBSERVICE_URL meanwhile, for
 * web mode (account demo@example.com / demo-key, group g1).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The regex greedily strips everything up to the last colon, so a URL ending in ":8080"
		// yields port 8080.
		PunchService punchService = new PunchService(Integer.parseInt(MainConst.WEBSERVICE_URL.replaceAll(".*:", "")),
				"demo@example.com", "demo-key", PunchService.group("g1", "営業部"));
		Application application = RuntimeEnvironment.getApplication();
		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Runs the work the activity posted during setup before any view is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("launcher activity: " + launcher.getComponent().getClassName());
		System.out.println("weekday: " + text(main, R.id.textview_week));
		System.out.println("date:    " + text(main, R.id.textview_date));
		System.out.println("time:    " + text(main, R.id.textview_time));
		for (int id : new int[] { R.id.radiobutton_in, R.id.radiobutton_prein, R.id.radiobutton_preout, R.id.radiobutton_out }) {
			RadioButton button = (RadioButton) main.findViewById(id);
			System.out.println("kind:    " + button.getText() + (button.isChecked() ? " (checked)" : ""));
		}
		LinearLayout ad = (LinearLayout) main.findViewById(R.id.linearlayout_ad);
		// Reads the ad area's first child as a TextView and prints its class name and its text.
		System.out.println("ad:      " + ad.getChildAt(0).getClass().getName() + " \"" + ((TextView) ad.getChildAt(0)).getText() + "\"");
		// Robolectric records services started through the application; this takes the next
		// recorded one.
		Intent service = shadowOf(application).getNextStartedService();
		System.out.println("service: " + service.getComponent().getClassName() + " started");
		System.out.println("web service stand-in: " + MainConst.WEBSERVICE_URL);
		punchService.stop();
	}

	private static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
