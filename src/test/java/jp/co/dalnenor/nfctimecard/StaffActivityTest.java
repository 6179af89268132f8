/*
 * Tests the staff list and staff detail screens in device mode. It covers adding staff with a card
 * read over NFC, staff who punch by location and whose place name must be found by the geocoder,
 * the ordered input checks, editing, deleting and paging. GeocoderShadow answers geocoder lookups
 * from its static map, which setUpGeocoder fills with a single place name before each test.
 */
package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Routes every Geocoder lookup in this class to GeocoderShadow, so results come from
 * GeocoderShadow.ADDRESSES.
 */
@Config(shadows = GeocoderShadow.class)
public class StaffActivityTest extends AppTestBase {

	private static final String IDM = "0102030405060708";

	@Before
	public void setUpGeocoder() {
		Address address = new Address(Locale.JAPAN);
		address.setLatitude(35.681);
		address.setLongitude(139.767);
		// ADDRESSES is static and outlives a single test, so it is cleared before the one known
		// place is put back.
		GeocoderShadow.ADDRESSES.clear();
		GeocoderShadow.ADDRESSES.put("東京駅", address);
	}

	/**
	 * Opens an empty detail screen and types a name and a number without saving; the caller
	 * continues from there.
	 */
	private ActivityController<StaffDetailActivity> add(String name, String number) {
		ActivityController<StaffDetailActivity> controller = open(StaffDetailActivity.class, null);
		((EditText) controller.get().findViewById(R.id.edittext_name)).setText(name);
		((EditText) controller.get().findViewById(R.id.edittext_number)).setText(number);
		return controller;
	}

	private static void update(StaffDetailActivity detail) {
		detail.findViewById(R.id.button_update).performClick();
		idle();
	}

	private static List<String> names(StaffActivity staff) {
		return column((ListView) staff.findViewById(R.id.listview_staff), R.id.textview_name);
	}

	@Test
	public void addedStaffWithACardIsListed() {
		menu(1);
		ActivityController<StaffActivity> list = openNext(StaffActivity.class);
		list.get().findViewById(R.id.button_add).performClick();
		ActivityController<StaffDetailActivity> detail = openNext(StaffDetailActivity.class);
		((EditText) detail.get().findViewById(R.id.edittext_name)).setText("佐藤");
		((EditText) detail.get().findViewById(R.id.edittext_number)).setText("1");
		// Before a card is touched the screen shows the load-card message, and afterwards it shows
		// the card ID and the loaded message.
		assertEquals(string(R.string.message_loadidm), text(detail.get(), R.id.textview_aboutidm));
		touch(detail, IDM);
		assertEquals(IDM, text(detail.get(), R.id.textview_idm));
		assertEquals(string(R.string.message_loadedidm), text(detail.get(), R.id.textview_aboutidm));
		update(detail.get());
		yes();
		assertTrue(detail.get().isFinishing());

		list.pause().resume();
		assertEquals(Arrays.asList("佐藤"), names(list.get()));
		assertEquals(IDM, staffs().get(0).idm);
	}

	@Test
	public void locationNameIsGeocodedOrRejected() {
		StaffDetailActivity detail = add("高橋", "3").get();
		((RadioButton) detail.findViewById(R.id.radiobutton_trigger_1)).setChecked(true);
		// Choosing trigger 1 hides the card section, and the place name becomes the field the
		// checks ask for.
		assertEquals(View.GONE, detail.findViewById(R.id.linearlayout_idm).getVisibility());
		EditText locationName = (EditText) detail.findViewById(R.id.edittext_locationname);

		// A name the geocoder cannot find is refused only after yes is pressed, and nothing is
		// saved.
		locationName.setText("どこでもない");
		update(detail);
		yes();
		assertEquals(string(R.string.message_invalid, string(R.string.label_locationname)), toast());
		assertTrue(staffs().isEmpty());

		locationName.setText("東京駅");
		update(detail);
		yes();
		StaffEntity entity = staffs().get(0);
		assertEquals(MainConst.TRIGGER_GPS, entity.trigger);
		assertEquals("東京駅", entity.locationName);
		// The coordinates come from the geocoder's answer and are compared with a tolerance of
		// 1e-9.
		assertEquals(35.681, entity.latitude, 1e-9);
		assertEquals(139.767, entity.longitude, 1e-9);
	}

	@Test
	public void checksWarnAndSaveNothing() {
		addStaff("佐藤", 1, IDM);
		// A second staff member holds the only known place name, so the duplicate location check
		// below can be reached.
		StaffEntity located = new StaffEntity();
		located.name = "高橋";
		located.trigger = MainConst.TRIGGER_GPS;
		located.locationName = "東京駅";
		addStaff(located);

		// Checks run in this order: name, card ID, card ID already in use, then in location mode
		// the place name, and a place already in use.
		ActivityController<StaffDetailActivity> controller = add("", "2");
		StaffDetailActivity detail = controller.get();
		update(detail);
		assertEquals(string(R.string.message_required, string(R.string.label_name)), toast());

		((EditText) detail.findViewById(R.id.edittext_name)).setText("鈴木");
		update(detail);
		assertEquals(string(R.string.message_required, string(R.string.label_idm)), toast());

		touch(controller, IDM);
		update(detail);
		// Touching the first staff member's card turns a missing card ID into a duplicate one.
		assertEquals(string(R.string.message_existsidm), toast());

		((RadioButton) detail.findViewById(R.id.radiobutton_trigger_1)).setChecked(true);
		update(detail);
		assertEquals(string(R.string.message_required, string(R.string.label_locationname)), toast());

		((EditText) detail.findViewById(R.id.edittext_locationname)).setText("東京駅");
		update(detail);
		assertEquals(string(R.string.message_existslocation), toast());

		// The screen stays open, and only the two staff members set up at the start exist.
		assertFalse(detail.isFinishing());
		assertEquals(2, staffs().size());
	}

	@Test
	public void editedNameIsListed() {
		addStaff("佐藤", 1, IDM);
		ActivityController<StaffActivity> list = open(StaffActivity.class, null);
		ListView listView = (ListView) list.get().findViewById(R.id.listview_staff);
		listView.performItemClick(null, 0, 0);
		StaffDetailActivity detail = openNext(StaffDetailActivity.class).get();
		// When opened from a list row, the detail screen shows the delete button and the stored
		// card ID.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imagebutton_delete).getVisibility());
		assertEquals(IDM, text(detail, R.id.textview_idm));

		((EditText) detail.findViewById(R.id.edittext_name)).setText("佐藤花子");
		update(detail);
		yes();

		list.pause().resume();
		assertEquals(Arrays.asList("佐藤花子"), names(list.get()));
	}

	@Test
	public void staffWithPunchesStaysAndStaffWithoutIsDeleted() {
		int punched = addStaff("佐藤", 1, IDM);
		addPunch(punched, MainConst.ACTION_IN, System.currentTimeMillis());
		int idle = addStaff("鈴木", 2, "1112131415161718");

		ActivityController<StaffActivity> list = open(StaffActivity.class, null);
		ListView listView = (ListView) list.get().findViewById(R.id.listview_staff);
		// A long press on row 0, the staff member who has a punch, is refused with the constraint
		// message, and both staff stay listed.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		yes();
		assertEquals(string(R.string.message_constraint), toast());
		assertEquals(Arrays.asList("佐藤", "鈴木"), names(list.get()));

		// The staff member without punches is opened by _id and deleted from the detail screen.
		StaffDetailActivity detail = open(StaffDetailActivity.class, new Intent(app, StaffDetailActivity.class).putExtra("Staff._id", idle)).get();
		detail.findViewById(R.id.imagebutton_delete).performClick();
		yes();
		assertTrue(detail.isFinishing());
		list.pause().resume();
		assertEquals(Arrays.asList("佐藤"), names(list.get()));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		// Adds 35 staff numbered 1 to 35. The first load shows 30, and selecting row 29 loads the
		// last 5, so row 34 is the 35th.
		for (int i = 1; i <= 35; i++) {
			addStaff("社員" + i, i, null);
		}
		StaffActivity staff = start(StaffActivity.class);
		ListView listView = (ListView) staff.findViewById(R.id.listview_staff);
		assertEquals(30, listView.getAdapter().getCount());

		listView.setSelection(29);
		idle();
		assertEquals(35, listView.getAdapter().getCount());
		assertEquals("社員35", names(staff).get(34));
	}
}
