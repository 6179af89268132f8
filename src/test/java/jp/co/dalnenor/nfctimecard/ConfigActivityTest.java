package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;

import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.util.ConfigUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfigActivityTest extends AppTestBase {

	@Test
	public void deviceModeRadiusIsSavedShownAgainAndUsedByTheService() {
		menu(0);
		ConfigActivity config = openNext(ConfigActivity.class).get();
		((RadioButton) config.findViewById(R.id.radiobutton_mode_0)).setChecked(true);
		((EditText) config.findViewById(R.id.edittext_radius)).setText("250");
		config.findViewById(R.id.button_ok).performClick();
		assertTrue(config.isFinishing());

		ConfigActivity again = start(ConfigActivity.class);
		assertEquals(R.id.radiobutton_mode_0, ((RadioGroup) again.findViewById(R.id.radiogroup_mode)).getCheckedRadioButtonId());
		assertEquals("250", text(again, R.id.edittext_radius));

		// 半径250m：300m先は範囲外、200m先は範囲内
		addLocationStaff("高橋");
		Robolectric.buildService(MainService.class).create();
		assertNull(moveNorth(0.3));
		assertEquals(PunchDialogActivity.class.getName(), moveNorth(0.2).getComponent().getClassName());
	}

	@Test
	public void versionOneDatabaseIsUpgradedAndItsStaffShowsInTouchMode() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("timecard.sql"), null);
		db.execSQL("create table staff (_id integer primary key autoincrement, number integer, name text not null, idm text)");
		db.execSQL("create table punch (_id integer primary key autoincrement, datetime integer, staff_id integer not null references staff(_id), kind integer)");
		db.execSQL("insert into staff (number, name, idm) values (5, '伊藤', '0011223344556677')");
		db.setVersion(1);
		db.close();

		StaffActivity staff = start(StaffActivity.class);
		assertEquals(Arrays.asList("伊藤"), column((ListView) staff.findViewById(R.id.listview_staff), R.id.textview_name));
		StaffEntity entity = staffs().get(0);
		assertEquals(0, entity.trigger);

		StaffDetailActivity detail = open(StaffDetailActivity.class, new Intent(app, StaffDetailActivity.class).putExtra("Staff._id", entity._id)).get();
		assertEquals(R.id.radiobutton_trigger_0, ((RadioGroup) detail.findViewById(R.id.radiogroup_trigger)).getCheckedRadioButtonId());
		assertEquals("0011223344556677", text(detail, R.id.textview_idm));
		assertEquals(0, ConfigUtil.get(app).mode);
	}
}
