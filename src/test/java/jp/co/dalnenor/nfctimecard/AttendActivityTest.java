/*
 * Drives the attendance screen over punches seeded for the current month: sato works 9:00 to 18:00
 * with an hour out on day 1 and 9:30 to 17:30 on day 2, while suzuki has no punches. The tests
 * check one row per day with start, end, outing and total, the footer sum, and opening a day's
 * punches. They also check the search dialog's staff and range, CSV export in UTF-8 and Shift_JIS
 * with its warnings, and AttendLogic's rules called directly on the database.
 */
package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.dalnenor.nfctimecard.logic.AttendLogic;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;
import jp.co.dalnenor.nfctimecard.model.AttendModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

public class AttendActivityTest extends AppTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int sato;
	private int suzuki;

	/** 今月 day 日 hour:minute */
	private static Date at(int day, int hour, int minute) {
		// Keeps the current year and month, so only day, hour and minute vary; seconds and
		// milliseconds are zeroed so that punches compare exactly.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private void punch(int staffId, int kind, Date datetime) {
		addPunch(staffId, kind, datetime.getTime());
	}

	@Before
	public void setUpPunches() {
		sato = addStaff("佐藤", 7, null);
		suzuki = addStaff("鈴木", 8, null);
		// Day 1 is 9:00 to 18:00, less the 12:00 to 13:00 outing, which gives 8:00; day 2 is 9:30
		// to 17:30, also 8:00.
		punch(sato, MainConst.ACTION_IN, at(1, 9, 0));
		punch(sato, MainConst.ACTION_PREOUT, at(1, 12, 0));
		punch(sato, MainConst.ACTION_PREIN, at(1, 13, 0));
		punch(sato, MainConst.ACTION_OUT, at(1, 18, 0));
		punch(sato, MainConst.ACTION_IN, at(2, 9, 30));
		punch(sato, MainConst.ACTION_OUT, at(2, 17, 30));
	}

	private static List<String> column(AttendActivity attend, int id) {
		return column((ListView) attend.findViewById(R.id.listview_punchsummary), id);
	}

	/**
	 * Expected strings are built with the default locale's short time and date formats.
	 */
	private static String time(int day, int hour, int minute) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(at(day, hour, minute));
	}

	private static String date(int day) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(at(day, 0, 0));
	}

	private static String footer(AttendActivity attend) {
		return text(attend.findViewById(R.id.layout_footer), R.id.textview_totaltime);
	}

	@Test
	public void rowsPerDayWithTotalsAndARowOpensThatDaysPunches() {
		// Settings menu item 3 starts AttendActivity, which openNext checks.
		menu(3);
		AttendActivity attend = openNext(AttendActivity.class).get();

		// The first staff shown is sato, and the default range starts on day 1 of the current
		// month.
		assertEquals("佐藤", text(attend, R.id.textview_name));
		assertEquals(date(1), text(attend, R.id.textview_start));
		assertEquals(Arrays.asList(date(1), date(2)), column(attend, R.id.textview_date));
		assertEquals(Arrays.asList(time(1, 9, 0), time(2, 9, 30)), column(attend, R.id.textview_starttime));
		assertEquals(Arrays.asList(time(1, 18, 0), time(2, 17, 30)), column(attend, R.id.textview_endtime));
		// An outing shows as the label plus hours:minutes; a day without one shows nothing.
		assertEquals(Arrays.asList(string(R.string.label_preout) + " 1:00", ""), column(attend, R.id.textview_outtime));
		assertEquals(Arrays.asList("8:00", "8:00"), column(attend, R.id.textview_totaltime));
		// The footer sums the two days: 8:00 + 8:00.
		assertEquals("16:00", footer(attend));

		((ListView) attend.findViewById(R.id.listview_punchsummary)).performItemClick(null, 0, 0);
		PunchActivity punch = openNext(PunchActivity.class).get();
		// Day 1's four punches are listed, and the add button is hidden in this view.
		assertEquals(4, ((ListView) punch.findViewById(R.id.listview_punch)).getAdapter().getCount());
		assertEquals(View.GONE, punch.findViewById(R.id.button_add).getVisibility());
	}

	@Test
	public void theDefaultRangeTakesTheWholeLastDayOfTheMonth() {
		// This is the last day of this month, from 28 to 31; its row is index 2, after the rows
		// for days 1 and 2.
		int last = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		punch(sato, MainConst.ACTION_IN, at(last, 10, 0));
		AttendActivity attend = start(AttendActivity.class);
		assertEquals(date(last), text(attend, R.id.textview_end));
		assertEquals(date(last), column(attend, R.id.textview_date).get(2));
	}

	@Test
	public void searchChangesTheStaffAndTheRange() {
		AttendActivity attend = start(AttendActivity.class);

		attend.findViewById(R.id.imagebutton_search).performClick();
		((Spinner) dialog().findViewById(R.id.spinner_staff)).setSelection(2);
		yes();
		assertEquals("鈴木", text(attend, R.id.textview_name));
		assertEquals(View.VISIBLE, attend.findViewById(R.id.textview_empty).getVisibility());

		attend.findViewById(R.id.imagebutton_search).performClick();
		((Spinner) dialog().findViewById(R.id.spinner_staff)).setSelection(1);
		((EditText) dialog().findViewById(R.id.edittext_start)).setText(date(2));
		((EditText) dialog().findViewById(R.id.edittext_end)).setText(date(2));
		// A range covering only day 2 leaves one row and an 8:00 footer.
		yes();
		assertEquals(Arrays.asList(date(2)), column(attend, R.id.textview_date));
		assertEquals("8:00", footer(attend));
	}

	/** エクスポートダイアログで出力し、表示されたファイル名を返す */
	private File export(AttendActivity attend, File dir, int encodeButton) {
		attend.findViewById(R.id.imagebutton_export).performClick();
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.edittext_path)).setText(dir.getPath());
		((RadioButton) dialog.findViewById(encodeButton)).setChecked(true);
		// The file name is the one the dialog proposes, read before confirming.
		File file = new File(dir, text(dialog.getWindow().getDecorView(), R.id.edittext_filename));
		yes();
		return file;
	}

	private static List<String[]> read(File file, String encode) throws Exception {
		try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(file), encode))) {
			return reader.readAll();
		}
	}

	@Test
	public void exportWritesTheRowsInTheChosenEncoding() throws Exception {
		AttendActivity attend = start(AttendActivity.class);

		File utf8 = export(attend, folder.getRoot(), R.id.radiobutton_encode_1);
		assertEquals(string(R.string.message_completedexport), toast());
		List<String[]> rows = read(utf8, "UTF-8");
		// One header row plus one row per day.
		assertEquals(3, rows.size());
		assertEquals(string(R.string.label_number), rows.get(0)[0]);
		// Outing and total are in minutes here: 60 for the hour out, and 480 for 8 hours.
		assertArrayEquals(new String[] { "7", "佐藤", date(1), time(1, 9, 0), time(1, 18, 0), "60", "480" }, rows.get(1));
		assertArrayEquals(new String[] { "7", "佐藤", date(2), time(2, 9, 30), time(2, 17, 30), "0", "480" }, rows.get(2));

		// A separate folder keeps this file apart from the UTF-8 one; decoding it as Shift_JIS
		// must give the name back.
		File sjis = export(attend, folder.newFolder("sjis"), R.id.radiobutton_encode_0);
		assertEquals("佐藤", read(sjis, "Shift_JIS").get(1)[1]);
	}

	@Test
	public void exportWarnsForAMissingFolderAndNoRows() {
		AttendActivity attend = start(AttendActivity.class);
		File missing = new File(folder.getRoot(), "missing");
		export(attend, missing, R.id.radiobutton_encode_1);
		assertEquals(string(R.string.message_notexistspath), toast());
		// Clears the recorded dialogs before the search dialog is opened.
		ShadowAlertDialog.reset();

		attend.findViewById(R.id.imagebutton_search).performClick();
		((Spinner) dialog().findViewById(R.id.spinner_staff)).setSelection(2);
		yes();
		export(attend, folder.getRoot(), R.id.radiobutton_encode_1);
		assertEquals(string(R.string.message_notfound), toast());
		// Neither warning case wrote a file, and the missing folder was not created.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void attendLogicRules() {
		// Day 3 has an IN and two outings of 30 and 15 minutes but no OUT; day 4 has only an IN;
		// day 5 has an IN at 8:00 and an OUT at 17:00.
		punch(suzuki, MainConst.ACTION_IN, at(3, 8, 0));
		punch(suzuki, MainConst.ACTION_PREOUT, at(3, 10, 0));
		punch(suzuki, MainConst.ACTION_PREIN, at(3, 10, 30));
		punch(suzuki, MainConst.ACTION_PREOUT, at(3, 15, 0));
		punch(suzuki, MainConst.ACTION_PREIN, at(3, 15, 15));
		punch(suzuki, MainConst.ACTION_IN, at(4, 8, 0));
		punch(suzuki, MainConst.ACTION_IN, at(5, 8, 0));
		punch(suzuki, MainConst.ACTION_OUT, at(5, 17, 0));

		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(app);
			// The range ends exactly at day 5, 8:00, so that IN is included and the 17:00 OUT is
			// not.
			List<AttendModel> list = AttendLogic.select(sqlLogic.db, suzuki, at(3, 8, 0), at(5, 8, 0));

			// 範囲の両端を含み、退勤のない日は合計0
			assertEquals(3, list.size());
			AttendModel day3 = list.get(0);
			assertEquals(at(3, 0, 0), day3.target);
			assertEquals(at(3, 0, 0).getTime(), day3.startDatetime);
			assertEquals(at(4, 0, 0).getTime() - 1, day3.endDatetime);
			// 30 + 15 minutes = 2,700,000 ms.
			assertEquals(45 * 60000L, day3.outTime);
			assertNull(day3.end);
			// With no OUT the total is never computed, so it stays 0.
			assertEquals(0, day3.totalTime);
			assertEquals(at(5, 8, 0), list.get(2).start);
			assertNull(list.get(2).end);
		} finally {
			sqlLogic.close();
		}
	}
}
