/*
 * Exercises the punch list and punch detail screens. It covers adding a punch with a date picked
 * in a dialog and a typed time, editing it, the ordered input checks and their toasts, deleting
 * from the detail screen and by long press, and loading another page once the list is scrolled to
 * its end. After a detail screen saves, the tests pause and resume the list before reading its
 * columns.
 */
package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PunchActivityTest extends AppTestBase {

	/**
	 * Reads one text view's value from each row of the punch list through the shared column
	 * helper.
	 */
	private static List<String> column(PunchActivity punch, int id) {
		return column((ListView) punch.findViewById(R.id.listview_punch), id);
	}

	/**
	 * Clicks update and then calls idle() before the test goes on to its assertions.
	 */
	private static void update(PunchDetailActivity detail) {
		detail.findViewById(R.id.button_update).performClick();
		idle();
	}

	@Test
	public void addedPunchIsListedNewestFirstAndEditedTimeShows() {
		int sato = addStaff("佐藤", 1, null);
		int suzuki = addStaff("鈴木", 2, null);
		Calendar earlier = Calendar.getInstance();
		earlier.set(2026, Calendar.MARCH, 1, 9, 0, 0);
		addPunch(suzuki, MainConst.ACTION_IN, earlier.getTimeInMillis());

		menu(2);
		ActivityController<PunchActivity> list = openNext(PunchActivity.class);
		list.get().findViewById(R.id.button_add).performClick();
		PunchDetailActivity detail = openNext(PunchDetailActivity.class).get();
		((Spinner) detail.findViewById(R.id.spinner_staff)).setSelection(1);
		// Spinner position 1 selects the first staff member added, as the staffId check below
		// confirms; the checks test shows that position 0 leaves the name missing.
		detail.findViewById(R.id.edittext_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2026, Calendar.MARCH, 2);
		// The date is set through the picker dialog, not by typing into the date field.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((EditText) detail.findViewById(R.id.edittext_time)).setText("08:30:15");
		((RadioButton) detail.findViewById(R.id.radiobutton_out)).setChecked(true);
		update(detail);
		yes();
		assertTrue(detail.isFinishing());

		Calendar expected = Calendar.getInstance();
		expected.set(2026, Calendar.MARCH, 2, 8, 30, 15);
		// Milliseconds are zeroed, because the saved value must equal 2026-03-02 08:30:15 to the
		// second with no millisecond part.
		expected.set(Calendar.MILLISECOND, 0);
		// The punch added before the screen opened is at index 0, so index 1 holds the new one.
		PunchEntity saved = punches().get(1);
		assertEquals(sato, saved.staffId);
		assertEquals(expected.getTimeInMillis(), saved.datetime);

		list.pause().resume();
		// The list is newest first, with the March 2 punch before the March 1 punch, and dates and
		// times appear in the default short formats.
		assertEquals(Arrays.asList(DateFormat.getDateInstance(DateFormat.SHORT).format(expected.getTime()),
				DateFormat.getDateInstance(DateFormat.SHORT).format(earlier.getTime())), column(list.get(), R.id.textview_date));
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(expected.getTime()), column(list.get(), R.id.textview_time).get(0));
		assertEquals(Arrays.asList("佐藤", "鈴木"), column(list.get(), R.id.textview_name));
		assertEquals(string(R.string.label_out), column(list.get(), R.id.textview_kind).get(0));

		((ListView) list.get().findViewById(R.id.listview_punch)).performItemClick(null, 0, 0);
		PunchDetailActivity edit = openNext(PunchDetailActivity.class).get();
		// The edit screen shows the stored time back in the same hours, minutes and seconds form.
		assertEquals("08:30:15", text(edit, R.id.edittext_time));
		((EditText) edit.findViewById(R.id.edittext_time)).setText("17:45:00");
		update(edit);
		yes();
		expected.set(Calendar.HOUR_OF_DAY, 17);
		expected.set(Calendar.MINUTE, 45);
		expected.set(Calendar.SECOND, 0);
		list.pause().resume();
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(expected.getTime()), column(list.get(), R.id.textview_time).get(0));
	}

	@Test
	public void checksWarnAndLettersAreRefused() {
		addStaff("佐藤", 1, null);
		PunchDetailActivity detail = start(PunchDetailActivity.class);
		EditText time = (EditText) detail.findViewById(R.id.edittext_time);

		time.setText("08:30");
		// Appending a letter leaves the text unchanged while deleting a digit is allowed, so the
		// field refuses letters only.
		time.getText().append("a");
		assertEquals("08:30", time.getText().toString());
		time.getText().delete(4, 5);
		assertEquals("08:3", time.getText().toString());

		// A time of 25:00:00 is refused as invalid and an empty field as required; the checks then
		// ask for the staff name and the kind, in that order.
		time.setText("25:00:00");
		update(detail);
		assertEquals(string(R.string.message_invalid, string(R.string.label_time)), toast());

		time.setText("");
		update(detail);
		assertEquals(string(R.string.message_required, string(R.string.label_time)), toast());

		time.setText("09:00:00");
		update(detail);
		assertEquals(string(R.string.message_required, string(R.string.label_name)), toast());

		((Spinner) detail.findViewById(R.id.spinner_staff)).setSelection(1);
		update(detail);
		assertEquals(string(R.string.message_required, string(R.string.label_kind)), toast());

		// No failed check closes the screen or writes a punch.
		assertFalse(detail.isFinishing());
		assertTrue(punches().isEmpty());
	}

	@Test
	public void punchesAreDeletedFromTheDetailAndByLongPress() {
		int sato = addStaff("佐藤", 1, null);
		addPunch(sato, MainConst.ACTION_IN, 1000000L);
		addPunch(sato, MainConst.ACTION_OUT, 2000000L);
		ActivityController<PunchActivity> list = open(PunchActivity.class, null);
		ListView listView = (ListView) list.get().findViewById(R.id.listview_punch);

		// A long press on row 0 removes the newest punch, the out punch at 2000000, and leaves
		// only the in punch.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		yes();
		assertEquals(Arrays.asList(string(R.string.label_in)), column(list.get(), R.id.textview_kind));

		int id = punches().get(0)._id;
		PunchDetailActivity detail = open(PunchDetailActivity.class, new Intent(app, PunchDetailActivity.class).putExtra("Punch._id", id)).get();
		detail.findViewById(R.id.imagebutton_delete).performClick();
		yes();
		assertTrue(detail.isFinishing());
		assertTrue(punches().isEmpty());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		int sato = addStaff("佐藤", 1, null);
		for (int i = 1; i <= 31; i++) {
			// This adds 31 punches one minute apart. The first load shows 30, and selecting row
			// 29, the last one loaded, brings in the 31st.
			addPunch(sato, MainConst.ACTION_IN, i * 60000L);
		}
		PunchActivity punch = start(PunchActivity.class);
		ListView listView = (ListView) punch.findViewById(R.id.listview_punch);
		assertEquals(30, listView.getAdapter().getCount());

		listView.setSelection(29);
		idle();
		assertEquals(31, listView.getAdapter().getCount());
	}
}
