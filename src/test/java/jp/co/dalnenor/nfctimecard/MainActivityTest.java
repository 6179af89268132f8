/*
 * Drives the time clock screen through Robolectric, covering its start-up state, the settings
 * menu, card punches with their warnings, and the removal of old punches. A card reaches the
 * screen as an NFC intent, either when the activity is opened with one or when one is delivered to
 * a running controller. A confirmation dialog follows, and the kind chosen there is saved with the
 * punch and preselected on the next start.
 */
package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.List;

import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;
import jp.co.dalnenor.nfctimecard.util.ConfigUtil;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

	/**
	 * Card ID given to the staff member added in the tests that punch by card.
	 */
	private static final String IDM = "0102030405060708";

	@Test
	public void startShowsClockKindsAdAndStartsService() {
		MainActivity main = open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();

		assertFalse(text(main, R.id.textview_week).isEmpty());
		assertFalse(text(main, R.id.textview_date).isEmpty());
		assertFalse(text(main, R.id.textview_time).isEmpty());
		assertEquals(R.id.radiobutton_in, ((RadioGroup) main.findViewById(R.id.radiogroup_kind)).getCheckedRadioButtonId());
		assertTrue(((LinearLayout) main.findViewById(R.id.linearlayout_ad)).getChildAt(0) instanceof AdView);
		// Launching also starts MainService, which is read from the shadow application's queue of
		// started services.
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void menuOpensEachScreenAndExitStopsService() {
		MainActivity main = start(MainActivity.class);
		Class<?>[] screens = { ConfigActivity.class, StaffActivity.class, PunchActivity.class, AttendActivity.class };
		for (int i = 0; i < screens.length; i++) {
			main.findViewById(R.id.imagebutton_setting).performClick();
			// In device mode the menu has five items: items 0 to 3 open the screens in the order
			// of the screens array, and item 4 exits.
			assertEquals(5, shadowOf(dialog()).getItems().length);
			shadowOf(dialog()).clickOnItem(i);
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}

		main.findViewById(R.id.imagebutton_setting).performClick();
		shadowOf(dialog()).clickOnItem(4);
		// Exit needs confirmation, and only after yes is the service stopped and the activity
		// finishing.
		yes();
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void cardPunchesTheDialogsKindAndRemembersIt() {
		int staffId = addStaff("佐藤", 1, IDM);

		// カードで起動
		long before = System.currentTimeMillis();
		ActivityController<MainActivity> controller = open(MainActivity.class, card(IDM));
		long after = System.currentTimeMillis();
		// The message must begin with the staff name, a space and an opening bracket; the rest of
		// the message is not checked.
		assertTrue(text(dialog().getWindow().getDecorView(), R.id.textview_message).startsWith("佐藤 ("));
		assertEquals(R.id.radiobutton_in, ((RadioGroup) dialog().findViewById(R.id.radiogroup_kind)).getCheckedRadioButtonId());
		yes();
		PunchEntity punch = punches().get(0);
		assertEquals(staffId, punch.staffId);
		assertEquals(MainConst.ACTION_IN, punch.kind);
		// The stored time lies between before and after, which bracket the opening with the card,
		// so it is taken then and not at the later yes click.
		assertTrue(before <= punch.datetime && punch.datetime <= after);
		assertEquals("佐藤 " + string(R.string.label_in), toast());

		// 表示中の画面にかざし、ダイアログで退勤に変える
		touch(controller, IDM);
		((RadioButton) dialog().findViewById(R.id.radiobutton_out)).setChecked(true);
		yes();
		assertEquals(MainConst.ACTION_OUT, punches().get(1).kind);
		// The kind picked in the dialog is also written to the settings, and the next start of
		// MainActivity preselects it.
		assertEquals(MainConst.ACTION_OUT, ConfigUtil.getKind(app));

		MainActivity next = start(MainActivity.class);
		assertEquals(R.id.radiobutton_out, ((RadioGroup) next.findViewById(R.id.radiogroup_kind)).getCheckedRadioButtonId());
	}

	@Test
	public void punchRemovesPunchesOlderThanKeepMonths() {
		int staffId = addStaff("佐藤", 1, IDM);
		Calendar old = Calendar.getInstance();
		// One punch is placed past KEEP_MONTH months back and one inside that span, so a new punch
		// should remove only the first.
		old.add(Calendar.MONTH, -(MainConst.KEEP_MONTH + 1));
		addPunch(staffId, MainConst.ACTION_IN, old.getTimeInMillis());
		Calendar kept = Calendar.getInstance();
		kept.add(Calendar.MONTH, -(MainConst.KEEP_MONTH - 1));
		addPunch(staffId, MainConst.ACTION_OUT, kept.getTimeInMillis());

		open(MainActivity.class, card(IDM));
		yes();

		List<PunchEntity> punches = punches();
		assertEquals(2, punches.size());
		// Two punches remain, the kept one and the new one, and the kept one is at index 0.
		assertEquals(kept.getTimeInMillis(), punches.get(0).datetime);
	}

	@Test
	public void unknownCardNoKindAndUnreadableCardWarn() {
		addStaff("佐藤", 1, IDM);
		ActivityController<MainActivity> controller = open(MainActivity.class, null);

		touch(controller, "0A0B0C0D0E0F0001");
		assertEquals(string(R.string.message_notexistsidm), toast());

		// An NFC intent carrying no tag is reported as an unreadable card.
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
		assertEquals(string(R.string.message_nfcreadfailed), toast());

		((RadioGroup) controller.get().findViewById(R.id.radiogroup_kind)).clearCheck();
		// With no kind selected, the card is refused before any dialog: the test expects a toast,
		// no alert dialog and no punch.
		touch(controller, IDM);
		assertEquals(string(R.string.message_required, string(R.string.label_kind)), toast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(punches().isEmpty());
	}
}
