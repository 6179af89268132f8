/*
 * Tests the location service for a staff member added with a location. Each move either yields an
 * intent for PunchDialogActivity carrying a kind and a time, or null when nothing is offered. The
 * kind offered follows that staff member's latest punch. Accepting the prompt saves that kind at
 * the time carried by the prompt and clears its notification.
 */
package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class MainServiceTest extends AppTestBase {

	private ServiceController<MainService> service;
	private int staffId;

	@Before
	public void setUpService() {
		staffId = addLocationStaff("高橋");
		// The service is created after the located staff member is added, and each test destroys
		// it at the end.
		service = Robolectric.buildService(MainService.class).create();
	}

	@Test
	public void enteringTheAreaOffersInAndOkSavesItAtThePromptsTime() {
		Intent intent = moveNorth(0.4);
		assertEquals(PunchDialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(MainConst.ACTION_IN, intent.getIntExtra("PunchDialog.kind", 0));
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notificationManager).size());

		ActivityController<PunchDialogActivity> prompt = open(PunchDialogActivity.class, intent);
		AlertDialog first = dialog();
		// After pause and resume the first dialog is no longer showing, so yes below answers a
		// dialog shown later.
		prompt.pause().resume();
		assertFalse(first.isShowing());
		yes();

		assertEquals(1, punches().size());
		PunchEntity punch = punches().get(0);
		assertEquals(staffId, punch.staffId);
		assertEquals(MainConst.ACTION_IN, punch.kind);
		assertEquals(intent.getLongExtra("PunchDialog.datetime", 0), punch.datetime);
		assertEquals(0, shadowOf(notificationManager).size());
		service.destroy();
	}

	@Test
	public void promptFollowsTheLatestPunchAndTheMarginOffersNothing() {
		addPunch(staffId, MainConst.ACTION_IN, time);
		// After an in punch, a move of 0.505 falls in a margin where nothing is offered, while a
		// move of 1.0 offers out.
		assertNull(moveNorth(0.505));
		assertEquals(MainConst.ACTION_OUT, moveNorth(1.0).getIntExtra("PunchDialog.kind", 0));

		addPunch(staffId, MainConst.ACTION_PREOUT, time);
		// When the latest punch is PREOUT the service offers PREIN, and after a PREIN punch it
		// offers nothing.
		assertEquals(MainConst.ACTION_PREIN, moveNorth(0.1).getIntExtra("PunchDialog.kind", 0));

		addPunch(staffId, MainConst.ACTION_PREIN, time);
		assertNull(moveNorth(0.1));
		service.destroy();
	}
}
