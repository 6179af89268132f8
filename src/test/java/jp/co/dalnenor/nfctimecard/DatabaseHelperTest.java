/*
 * Builds a version 1 database by hand under the app's database file name and then lets the app
 * open it. The first test checks a successful upgrade: the old staff row is listed and comes back
 * with trigger 0. The second checks a failed upgrade, where the stored version stays at 1.
 */
package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.Arrays;

import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;

import org.junit.Test;

public class DatabaseHelperTest extends AppTestBase {

	@Test
	public void versionOneDatabaseIsUpgradedAndItsStaffShowsInTouchMode() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("timecard.sql"), null);
		// The version 1 staff table has no trigger or location columns, yet the row read after the
		// upgrade must have trigger 0.
		db.execSQL("create table staff (_id integer primary key autoincrement, number integer, name text not null, idm text)");
		db.execSQL("create table punch (_id integer primary key autoincrement, datetime integer, staff_id integer not null references staff(_id), kind integer)");
		db.execSQL("insert into staff (number, name, idm) values (?, ?, ?)", new Object[] { 5, "伊藤", "0011223344556677" });
		db.setVersion(1);
		db.close();

		StaffActivity staff = start(StaffActivity.class);
		assertEquals(Arrays.asList("伊藤"), column((ListView) staff.findViewById(R.id.listview_staff), R.id.textview_name));
		StaffEntity entity = staffs().get(0);
		// Trigger 0 is the value the detail screen shows as radiobutton_trigger_0, checked below.
		assertEquals(0, entity.trigger);

		StaffDetailActivity detail = open(StaffDetailActivity.class, new Intent(app, StaffDetailActivity.class).putExtra("Staff._id", entity._id)).get();
		assertEquals(R.id.radiobutton_trigger_0, ((RadioGroup) detail.findViewById(R.id.radiogroup_trigger)).getCheckedRadioButtonId());
		assertEquals("0011223344556677", text(detail, R.id.textview_idm));
	}

	@Test
	public void failedUpgradeIsRolledBackAndStaysVersionOne() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("timecard.sql"), null);
		// Only the punch table is created and there is no staff table, so SqlLogic.open is
		// expected to throw a RuntimeException.
		db.execSQL("create table punch (_id integer primary key autoincrement, datetime integer, staff_id integer not null, kind integer)");
		db.setVersion(1);
		db.close();

		try {
			new SqlLogic().open(app);
			fail();
		} catch (RuntimeException expected) {
		}
		// Reopening the raw file shows that the failed open did not advance the stored version.
		db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("timecard.sql"), null);
		assertEquals(1, db.getVersion());
		db.close();
	}
}
