/*
 * Base for Robolectric tests of the app's screens. Before each test it makes AsyncTask work run
 * synchronously, reports NFC as present and enabled, and clears MainService's static record of the
 * previous punch; after each test it destroys every activity it opened that is still alive.
 * Subclasses open screens directly, from the launcher menu, or from the intent another screen
 * started. They then drive those screens with NFC intents, simulated GPS fixes and dialog clicks,
 * read back texts, toasts and list rows, and seed or inspect staff and punches straight through
 * the DAOs.
 */
package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.dalnenor.nfctimecard.db.dao.PunchDao;
import jp.co.dalnenor.nfctimecard.db.dao.StaffDao;
import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;
import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts screens as the app does and reads what they show. Web requests run inline; the main
 * looper is idled to deliver their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** 緯度1度あたりの距離（km、StaffDaoの地球の半径 6371km から） */
	protected static final double KM_PER_DEGREE = 6371.0 * Math.PI / 180;
	/** 位置情報で打刻する社員の拠点 */
	protected static final double LATITUDE = 35.0;
	/**
	 * Longitude never changes in moveNorth, so any distance from the base comes from latitude
	 * alone.
	 */
	protected static final double LONGITUDE = 139.0;

	protected final Application app = RuntimeEnvironment.getApplication();
	/** 位置の時刻（動くたびに1分進む） */
	protected long time = System.currentTimeMillis();
	/**
	 * Holds every controller opened by open(), so teardown can reach it.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUpApp() {
		// AsyncTask background work now runs on the calling thread; only its posted results wait
		// for idle().
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		MainService.previousStaffId = 0;
		MainService.previousStaffName = null;
		MainService.previousKind = 0;
		MainService.previousDatetime = 0;
	}

	@After
	public void tearDownApp() {
		// The newest screens are destroyed first, and any that a test has already destroyed are
		// skipped.
		Collections.reverse(controllers);
		for (ActivityController<?> controller : controllers) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	protected <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
		// setup() drives the activity through create, start and resume before idle() runs what it
		// posted.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		controllers.add(controller);
		idle();
		return controller;
	}

	protected <T extends Activity> T start(Class<T> activityClass) {
		return open(activityClass, null).get();
	}

	/** 起動された次の画面を開く */
	protected <T extends Activity> ActivityController<T> openNext(Class<T> activityClass) {
		// Takes the next activity intent that Robolectric recorded. The assertion fails if a
		// different screen was started, and a null intent throws.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return open(activityClass, intent);
	}

	/** ランチャーから起動してメニューの項目を選ぶ */
	protected MainActivity menu(int item) {
		MainActivity main = open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
		main.findViewById(R.id.imagebutton_setting).performClick();
		// The item index picks an entry from the settings dialog's list, in the order the dialog
		// lists them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		return main;
	}

	/** 拠点から北へ km の位置に移動する */
	protected Intent moveNorth(double km) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Moves km / KM_PER_DEGREE degrees north; 1 km is about 1 / 111.19 ≈ 0.009 degrees.
		location.setLatitude(LATITUDE + km / KM_PER_DEGREE);
		location.setLongitude(LONGITUDE);
		// Each fix is stamped one minute after the previous one.
		location.setTime(time += 60000);
		// 更新間隔（GPS_MIN_TIME）を過ぎてから届ける
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		// Taken after the clock advances, so the fix carries the new elapsed time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location);
		idle();
		// Returns the activity the fix caused to start, or null if none was started.
		return shadowOf(app).getNextStartedActivity();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** 最新のダイアログで「はい」「OK」を押す */
	protected static void yes() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** 最新のToastの文言（打刻Toastは「氏名 種別」） */
	protected static String toast() {
		View view = ShadowToast.getLatestToast().getView();
		// A toast holding textview_message is a plain message; any other toast is the punch
		// layout, read as its name and kind.
		if (view.findViewById(R.id.textview_message) != null) {
			return text(view, R.id.textview_message);
		}
		return text(view, R.id.textview_name) + " " + text(view, R.id.textview_kind);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** 一覧の各行の、指定したTextViewの文言 */
	protected static List<String> column(ListView listView, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// getView with no recycled view builds each row fresh, so rows that are off screen are
			// read too.
			texts.add(text(listView.getAdapter().getView(i, null, listView), id));
		}
		return texts;
	}

	protected String string(int id, Object... args) {
		return app.getString(id, args);
	}

	/** カードをかざしたときのNFCインテント */
	protected static Intent card(String idm) {
		byte[] id = new byte[idm.length() / 2];
		for (int i = 0; i < id.length; i++) {
			// Each pair of hex digits becomes one byte: "0AFF" gives 0x0A, then 0xFF, which is
			// stored as -1 and read back by NfcReader as "FF".
			id[i] = (byte) Integer.parseInt(idm.substring(i * 2, i * 2 + 2), 16);
		}
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		// The mock tag carries no technologies; NfcReader uses only its id.
		intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0L));
		return intent;
	}

	/** 表示中の画面にカードをかざす */
	protected static void touch(ActivityController<?> controller, String idm) {
		// Delivers the intent to the running activity as a new intent, as the system does when a
		// card is read while the screen is shown.
		controller.newIntent(card(idm));
		idle();
	}

	protected int addStaff(String name, int number, String idm) {
		StaffEntity entity = new StaffEntity();
		entity.name = name;
		entity.number = number;
		entity.idm = idm;
		return addStaff(entity);
	}

	/** 拠点（LATITUDE, LONGITUDE）で位置情報打刻する社員 */
	protected int addLocationStaff(String name) {
		StaffEntity entity = new StaffEntity();
		entity.name = name;
		entity.trigger = MainConst.TRIGGER_GPS;
		entity.latitude = LATITUDE;
		entity.longitude = LONGITUDE;
		return addStaff(entity);
	}

	protected int addStaff(StaffEntity entity) {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(app);
			StaffDao.insert(sqlLogic.db, entity);
			// The row with the highest _id is the one just inserted.
			return StaffDao.select(sqlLogic.db, null, "_id desc", 0, 1).get(0)._id;
		} finally {
			sqlLogic.close();
		}
	}

	protected void addPunch(int staffId, int kind, long datetime) {
		PunchEntity entity = new PunchEntity();
		entity.staffId = staffId;
		entity.kind = kind;
		entity.datetime = datetime;
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(app);
			PunchDao.insert(sqlLogic.db, entity);
		} finally {
			sqlLogic.close();
		}
	}

	/** 保存されている打刻（古い順） */
	protected List<PunchEntity> punches() {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(app);
			return PunchDao.select(sqlLogic.db, null);
		} finally {
			sqlLogic.close();
		}
	}

	protected List<StaffEntity> staffs() {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(app);
			return StaffDao.select(sqlLogic.db, null);
		} finally {
			sqlLogic.close();
		}
	}
}
