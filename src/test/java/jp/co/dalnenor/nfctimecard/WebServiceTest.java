/*
 * Runs the app's web mode against a PunchService that is started before each test on the port
 * taken from MainConst.WEBSERVICE_URL and stopped after it. Tests put staff straight into the
 * service's staffs list, then read its staffs and punches lists to see what the app sent. The
 * tests cover settings authentication, card punches, staff paging, adding, editing and deleting
 * staff, version checks, and NFC availability. Failures are shown as toasts: a wrong key gives the
 * not-authenticated message, and a stopped or refusing service gives the exception message.
 */
package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Arrays;

import jp.co.dalnenor.nfctimecard.model.ConfigModel;
import jp.co.dalnenor.nfctimecard.util.ConfigUtil;
import jp.co.dalnenor.nfctimecardlib.model.StaffModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import punchservice.PunchService;

/**
 * Web mode against the stand-in punch web service at MainConst.WEBSERVICE_URL.
 */
public class WebServiceTest extends AppTestBase {

	/**
	 * These are the email and key the service is built with; the tests use any other key as a
	 * wrong one.
	 */
	private static final String EMAIL = "office@example.com";
	private static final String ACCESS_KEY = "secret-key";
	private static final String IDM = "0102030405060708";

	/**
	 * The tests stop this service to force failures, and startService builds a new one when it
	 * must run again.
	 */
	private PunchService service;

	@Before
	public void startService() throws Exception {
		// The regex drops everything up to the last colon, so a URL ending in :8080 gives port
		// 8080. The service holds two groups, g1 and g2.
		service = new PunchService(Integer.parseInt(MainConst.WEBSERVICE_URL.replaceAll(".*:", "")),
				EMAIL, ACCESS_KEY, PunchService.group("g1", "営業部"), PunchService.group("g2", "開発部"));
	}

	@After
	public void stopService() {
		service.stop();
	}

	/**
	 * Writes web mode settings straight through ConfigUtil, bypassing the settings screen and its
	 * round trip to the service.
	 */
	private void webMode(String accessKey) {
		ConfigModel model = new ConfigModel();
		model.mode = 1;
		model.email = EMAIL;
		model.accessKey = accessKey;
		ConfigUtil.update(app, model);
	}

	/**
	 * Adds a staff member directly to the service's list with key k followed by the number,
	 * version 1 and group g1.
	 */
	private StaffModel serviceStaff(String name, int number, String idm) {
		StaffModel staff = new StaffModel();
		staff.setKey("k" + number);
		staff.setVersion(1);
		staff.setName(name);
		staff.setNumber(number);
		staff.setIdm(idm);
		staff.setGroupKey("g1");
		service.staffs.add(staff);
		return staff;
	}

	/**
	 * Fills in and confirms the web settings, then idles so the service's answer has arrived;
	 * callers read the dialog or toast that follows.
	 */
	private ConfigActivity configure(String accessKey) {
		ConfigActivity config = start(ConfigActivity.class);
		((RadioButton) config.findViewById(R.id.radiobutton_mode_1)).setChecked(true);
		((EditText) config.findViewById(R.id.edittext_email)).setText(EMAIL);
		((EditText) config.findViewById(R.id.edittext_accesskey)).setText(accessKey);
		config.findViewById(R.id.button_ok).performClick();
		idle();
		return config;
	}

	@Test
	public void authenticatedSettingsAreSavedAndTheMenuBecomesTheWebMenu() {
		ConfigActivity config = configure(ACCESS_KEY);
		// A key the service accepts leads to a confirmation dialog, and the settings are saved
		// only after yes.
		assertEquals(string(R.string.message_confirmupdate), shadowOf(dialog()).getMessage());
		yes();
		assertTrue(config.isFinishing());
		ConfigModel model = ConfigUtil.get(app);
		assertEquals(1, model.mode);
		assertEquals(EMAIL, model.email);
		assertEquals(ACCESS_KEY, model.accessKey);

		// The web menu has three items, and item 1 opens WebStaffActivity instead of
		// StaffActivity.
		MainActivity main = menu(1);
		assertEquals(Arrays.asList(string(R.string.label_config), string(R.string.label_staff), string(R.string.label_exit)),
				Arrays.asList(shadowOf(dialog()).getItems()));
		assertEquals(WebStaffActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		main.finish();
	}

	@Test
	public void wrongKeyAndStoppedServiceWarnAndSaveNothing() {
		configure("wrong-key");
		assertEquals(string(R.string.message_notauthenticate), toast());

		service.stop();
		// With the service stopped, even the correct key gives the exception message, and mode
		// stays 0.
		configure(ACCESS_KEY);
		assertEquals(string(R.string.message_exception), toast());
		assertEquals(0, ConfigUtil.get(app).mode);
	}

	@Test
	public void cardPunchIsRecordedByTheServiceAndItsAnswerShown() {
		webMode(ACCESS_KEY);
		serviceStaff("田中", 1, IDM);
		ActivityController<MainActivity> main = open(MainActivity.class, null);

		touch(main, IDM);
		((RadioButton) dialog().findViewById(R.id.radiobutton_out)).setChecked(true);
		// The out choice reaches the service as the punch kind, and the toast uses the name held
		// by the service.
		yes();
		assertEquals(1, service.punches.size());
		assertEquals(MainConst.ACTION_OUT, service.punches.get(0).getPunchKind());
		assertEquals("田中 " + string(R.string.label_out), toast());

		// An unknown card is refused by the service and shown as the exception message; neither
		// this nor the wrong key below adds a punch.
		touch(main, "0A0B0C0D0E0F0001");
		yes();
		assertEquals(string(R.string.message_exception), toast());

		webMode("wrong-key");
		touch(main, IDM);
		yes();
		assertEquals(string(R.string.message_notauthenticate), toast());
		assertEquals(1, service.punches.size());
	}

	@Test
	public void staffListPagesAndLongPressDeletes() {
		webMode(ACCESS_KEY);
		// Staff are added in reverse number order, yet the first row is number 1, so the list
		// comes back ordered by number.
		for (int i = 65; i >= 1; i--) {
			serviceStaff("社員" + i, i, null);
		}
		WebStaffActivity list = start(WebStaffActivity.class);
		ListView listView = (ListView) list.findViewById(R.id.listview_staff);
		assertEquals(30, listView.getAdapter().getCount());
		assertEquals("社員1", column(listView, R.id.textview_name).get(0));

		// 応答の前にもう一度最下部に達しても、読むのは次の1ページだけ
		list.onScroll(listView, 0, 30, 30);
		// This second call reaches the end again before the first answer arrives, yet after idle
		// only one page has been added: 30 becomes 60, not 90.
		list.onScroll(listView, 0, 30, 30);
		idle();
		assertEquals(60, listView.getAdapter().getCount());
		// Selecting row 59 loads the last 5 of the 65 staff.
		listView.setSelection(59);
		idle();
		assertEquals(65, listView.getAdapter().getCount());

		// A long press deletes row 0 on the service, after which the list starts at number 2.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		yes();
		assertEquals(64, service.staffs.size());
		assertEquals("社員2", column(listView, R.id.textview_name).get(0));
	}

	@Test
	public void staffIsAddedEditedAndDeletedOnTheService() {
		webMode(ACCESS_KEY);
		serviceStaff("佐藤", 9, "1112131415161718");
		ActivityController<WebStaffActivity> list = open(WebStaffActivity.class, null);

		// 追加：氏名・IDm・所属なしと、他の社員のカードは警告
		list.get().findViewById(R.id.button_add).performClick();
		ActivityController<WebStaffDetailActivity> add = openNext(WebStaffDetailActivity.class);
		add.get().findViewById(R.id.button_update).performClick();
		assertEquals(string(R.string.message_required, string(R.string.label_name)), toast());
		((EditText) add.get().findViewById(R.id.edittext_name)).setText("田中");
		add.get().findViewById(R.id.button_update).performClick();
		assertEquals(string(R.string.message_required, string(R.string.label_idm)), toast());
		((EditText) add.get().findViewById(R.id.edittext_number)).setText("1");
		touch(add, "1112131415161718");
		assertEquals(string(R.string.message_existsidm), toast());
		touch(add, IDM);
		add.get().findViewById(R.id.button_update).performClick();
		assertEquals(string(R.string.message_required, string(R.string.label_group)), toast());
		((Spinner) add.get().findViewById(R.id.spinner_group)).setSelection(2);
		// Spinner position 2 saves group g2; when nothing is chosen, update asks for the group.
		add.get().findViewById(R.id.button_update).performClick();
		yes();
		assertTrue(add.get().isFinishing());
		// The staff member set up earlier stays at index 0, so index 1 is the one just added.
		StaffModel tanaka = service.staffs.get(1);
		assertEquals("田中", tanaka.getName());
		assertEquals(IDM, tanaka.getIdm());
		assertEquals("g2", tanaka.getGroupKey());
		list.pause().resume();
		idle();
		// The new staff member, number 1, is listed ahead of number 9.
		assertEquals(Arrays.asList("田中", "佐藤"), column((ListView) list.get().findViewById(R.id.listview_staff), R.id.textview_name));

		// 編集：版が2になる
		((ListView) list.get().findViewById(R.id.listview_staff)).performItemClick(null, 0, 0);
		WebStaffDetailActivity edit = openNext(WebStaffDetailActivity.class).get();
		assertEquals(IDM, text(edit, R.id.textview_idm));
		assertEquals(2, ((Spinner) edit.findViewById(R.id.spinner_group)).getSelectedItemPosition());
		((EditText) edit.findViewById(R.id.edittext_name)).setText("田中一郎");
		edit.findViewById(R.id.button_update).performClick();
		yes();
		assertEquals("田中一郎", service.staffs.get(1).getName());
		// Saving an edit raises the version from 1 to 2 on the service.
		assertEquals(2, service.staffs.get(1).getVersion());

		// 削除
		WebStaffDetailActivity delete = open(WebStaffDetailActivity.class, edit.getIntent()).get();
		// This screen is opened with the edit screen's intent, so it refers to the same staff
		// member.
		delete.findViewById(R.id.imagebutton_delete).performClick();
		yes();
		assertTrue(delete.isFinishing());
		assertEquals(1, service.staffs.size());
	}

	@Test
	public void groupListThatFailedToLoadAsksForTheGroup() throws Exception {
		webMode(ACCESS_KEY);
		service.stop();
		ActivityController<WebStaffDetailActivity> add = open(WebStaffDetailActivity.class, null);
		assertEquals(string(R.string.message_exception), toast());
		// The service is started again but the group list is not loaded again, so update still
		// asks for a group.
		startService();
		((EditText) add.get().findViewById(R.id.edittext_name)).setText("田中");
		touch(add, IDM);
		add.get().findViewById(R.id.button_update).performClick();
		assertEquals(string(R.string.message_required, string(R.string.label_group)), toast());
	}

	@Test
	public void staleVersionIsRefused() {
		webMode(ACCESS_KEY);
		StaffModel staff = serviceStaff("佐藤", 9, IDM);
		WebStaffDetailActivity edit = open(WebStaffDetailActivity.class,
				new Intent(app, WebStaffDetailActivity.class).putExtra("Staff.key", staff.getKey())).get();
		// The service's copy moves to version 2 after the screen has loaded version 1, so both
		// update and delete fail and nothing is removed.
		staff.setVersion(2);

		edit.findViewById(R.id.button_update).performClick();
		yes();
		assertEquals(string(R.string.message_exception), toast());
		edit.findViewById(R.id.imagebutton_delete).performClick();
		yes();
		assertEquals(string(R.string.message_exception), toast());
		assertFalse(edit.isFinishing());
		assertEquals(1, service.staffs.size());
	}

	@Test
	public void detailWithoutNfcOrWithNfcOffWarnsAndCloses() {
		webMode(ACCESS_KEY);
		// With NFC turned off the screen warns with nfcdisabled and closes; with no NFC hardware
		// it warns with notsupported and closes.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
		WebStaffDetailActivity off = start(WebStaffDetailActivity.class);
		assertEquals(string(R.string.message_nfcdisabled), toast());
		assertTrue(off.isFinishing());

		ShadowNfcAdapter.setNfcHardwareExists(false);
		WebStaffDetailActivity none = start(WebStaffDetailActivity.class);
		assertEquals(string(R.string.message_notsupported), toast());
		assertTrue(none.isFinishing());
	}
}
