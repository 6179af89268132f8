/*
 * Shows one staff member's attendance records over a date range. The user can pick another staff
 * member and range in a search dialog, export the records as CSV, or tap a record to open it in
 * PunchActivity. onCreate wires the views and sets the default search, and onResume and the search
 * dialog's OK button both reload through setList and then displayList. staffId, start and end hold
 * the current search and are shared by the dialog, the reload path and export. getModelList also
 * refreshes staffName and staffNumber, which setList and export read after calling it.
 */
package jp.co.dalnenor.nfctimecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.dalnenor.nfctimecard.db.dao.StaffDao;
import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.form.AttendActivityForm;
import jp.co.dalnenor.nfctimecard.logic.AttendLogic;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;
import jp.co.dalnenor.nfctimecard.model.AttendModel;
import jp.co.dalnenor.nfctimecard.model.MasterListModel;
import jp.co.dalnenor.nfctimecard.util.DateUtil;
import jp.co.dalnenor.nfctimecard.util.ViewUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class AttendActivity extends Activity {

	/**
	 * Holds the view references that findViews stores; every listener and list method reads its
	 * views from here.
	 */
	private AttendActivityForm form;

	/**
	 * The staff filter for queries. 0 means no staff member, which is also the key of the
	 * spinner's placeholder entry.
	 */
	private int staffId;
	/**
	 * Reset to null by getModelList before each lookup, so a staff id with no row leaves the name
	 * label empty and the CSV name column null.
	 */
	private String staffName;
	/**
	 * Written into the number column of every exported CSV row; reset to 0 with each lookup.
	 */
	private int staffNumber;
	/**
	 * Start of the search range, inclusive; set by setDefault and replaced only by the search
	 * dialog.
	 */
	private Calendar start;
	/**
	 * End of the search range, kept at the last millisecond of its day so records on that day are
	 * included.
	 */
	private Calendar end;

	public AttendActivity() {
		form = new AttendActivityForm();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_attend);
		// findViews must run before setListeners and setDefault, since the listeners are attached
		// to the views it stores in form.
		findViews();
		setListeners();
		setDefault();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the activity comes back to the front, for example after returning from
		// PunchActivity, so the list and total reflect the database.
		setList();
		displayList();
	}

	private void findViews() {
		form.imageButtonPrevious = (ImageButton)findViewById(R.id.imagebutton_previous);
		form.imageButtonSearch = (ImageButton)findViewById(R.id.imagebutton_search);
		form.imageButtonExport = (ImageButton)findViewById(R.id.imagebutton_export);
		form.textViewName = (TextView)findViewById(R.id.textview_name);
		form.textViewStart = (TextView)findViewById(R.id.textview_start);
		form.textViewEnd = (TextView)findViewById(R.id.textview_end);
		form.listViewAttend = (ListView)findViewById(R.id.listview_punchsummary);
		form.layoutFooter = (LinearLayout)findViewById(R.id.layout_footer);
		form.textViewTotalTime = (TextView)findViewById(R.id.textview_totaltime);
		form.textViewEmpty = (TextView)findViewById(R.id.textview_empty);
	}

	private void setListeners() {
		form.imageButtonPrevious.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AttendActivity.this.finish();
			}
		});

		form.imageButtonSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap inflates a new dialog view, so no state is kept between searches except
				// the activity's fields.
				View layout = LayoutInflater.from(AttendActivity.this).inflate(R.layout.view_condition_attend, null);

				final Spinner spinnerStaff = (Spinner)layout.findViewById(R.id.spinner_staff);
				final EditText editTextStart = (EditText)layout.findViewById(R.id.edittext_start);
				final EditText editTextEnd = (EditText)layout.findViewById(R.id.edittext_end);

				spinnerStaff.setAdapter(null);

				SqlLogic sl = new SqlLogic();
				List<StaffEntity> list = null;
				try {
					sl.open(AttendActivity.this);
					list = StaffDao.select(sl.db, null);
				}
				finally {
					sl.close();
				}
				if (list != null) {
					ArrayAdapter<MasterListModel> adapter = new ArrayAdapter<MasterListModel>(AttendActivity.this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// The placeholder with key 0 comes first, so the OK handler can tell that no
					// staff member was chosen.
					adapter.add(new MasterListModel(0, null));
					for (StaffEntity entity : list) {
						adapter.add(new MasterListModel(entity._id, entity.name));
					}
					spinnerStaff.setAdapter(adapter);
				}

				editTextStart.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						ViewUtil.showDatePicker(AttendActivity.this, editTextStart);
					}
				});
				editTextEnd.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						ViewUtil.showDatePicker(AttendActivity.this, editTextEnd);
					}
				});

				// Preselects the current staff member. When staffId matches no entry, the spinner
				// stays on position 0, the placeholder.
				for (int i = 0; i < spinnerStaff.getCount(); i++) {
					MasterListModel model = (MasterListModel)spinnerStaff.getItemAtPosition(i);
					if (model.key == staffId) {
						spinnerStaff.setSelection(i);
						break;
					}
				}
				// The dates are shown in the same SHORT default-locale format that the OK handler
				// parses, so unchanged text parses back to the same day.
				DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
				dfDate.setTimeZone(TimeZone.getDefault());
				editTextStart.setText((start != null) ? dfDate.format(start.getTime()) : "");
				editTextEnd.setText((end != null) ? dfDate.format(end.getTime()) : "");

				AlertDialog.Builder alert = new AlertDialog.Builder(AttendActivity.this);
				alert.setTitle(R.string.action_search);
				alert.setView(layout);
				// Passing a null listener and then replacing the button's click listener after
				// show() keeps the dialog open when validation fails; it closes only through the
				// explicit dismiss. getButton returns null before show().
				alert.setPositiveButton(R.string.action_ok, null);
				alert.setNegativeButton(R.string.action_cancel, null);
				final AlertDialog dialog = alert.show();
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (((MasterListModel)spinnerStaff.getSelectedItem()).key == 0) {
							WarningToast.show(AttendActivity.this, getString(R.string.message_required, getString(R.string.label_name)));
							spinnerStaff.setFocusable(true);
							spinnerStaff.requestFocus();
						}
						else {
							try {
								DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
								dfDate.setTimeZone(TimeZone.getDefault());
								MasterListModel model = (MasterListModel)spinnerStaff.getSelectedItem();
								staffId = model.key;
								// A blank field leaves the previous start unchanged rather than
								// clearing it.
								if (!StringUtils.isBlank(ObjectUtils.toString(editTextStart.getText()))) {
									start = Calendar.getInstance();
									start.setTime(dfDate.parse(ObjectUtils.toString(editTextStart.getText())));
								}
								if (!StringUtils.isBlank(ObjectUtils.toString(editTextEnd.getText()))) {
									end = Calendar.getInstance();
									end.setTime(dfDate.parse(ObjectUtils.toString(editTextEnd.getText())));
									// The parsed end day is at midnight, so adding one day and
									// subtracting one millisecond gives 23:59:59.999 of that same
									// day.
									end.add(Calendar.DAY_OF_MONTH, 1);
									end.add(Calendar.MILLISECOND, -1);
								}
								setList();
								displayList();
								dialog.dismiss();
							}
							catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});

		form.imageButtonExport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View layout = LayoutInflater.from(AttendActivity.this).inflate(R.layout.view_export_attend, null);

				final EditText editTextPath = (EditText)layout.findViewById(R.id.edittext_path);
				final EditText editTextFileName = (EditText)layout.findViewById(R.id.edittext_filename);
				final RadioGroup radioGroupEncode = (RadioGroup)layout.findViewById(R.id.radiogroup_encode);

				// The path defaults to the external storage root. The file name carries a
				// timestamp down to the millisecond, so repeated exports get distinct names.
				editTextPath.setText(Environment.getExternalStorageDirectory().getPath());
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN);
				editTextFileName.setText("nfctimecard_" + sdf.format(cal.getTime()) + ".csv");
				// Shift_JIS is preselected; any other checked button exports as UTF-8.
				radioGroupEncode.check(R.id.radiobutton_encode_0);

				AlertDialog.Builder alert = new AlertDialog.Builder(AttendActivity.this);
				alert.setTitle(R.string.action_export);
				alert.setView(layout);
				alert.setPositiveButton(R.string.action_ok, null);
				alert.setNegativeButton(R.string.action_cancel, null);
				final AlertDialog dialog = alert.show();
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (StringUtils.isBlank(ObjectUtils.toString(editTextPath.getText()))) {
							WarningToast.show(AttendActivity.this, getString(R.string.message_required, getString(R.string.label_path)));
							editTextPath.setFocusable(true);
							editTextPath.requestFocus();
						}
						else {
							File dir = new File(ObjectUtils.toString(editTextPath.getText()));
							// Only existence is checked, not whether the path is a writable
							// directory.
							if (!dir.exists()) {
								WarningToast.show(AttendActivity.this, R.string.message_notexistspath);
								editTextPath.setFocusable(true);
								editTextPath.requestFocus();
							}
							else if (StringUtils.isBlank(ObjectUtils.toString(editTextFileName.getText()))) {
								WarningToast.show(AttendActivity.this, getString(R.string.message_required, getString(R.string.label_filename)));
								editTextFileName.setFocusable(true);
								editTextFileName.requestFocus();
							}
							else {
								int check = radioGroupEncode.getCheckedRadioButtonId();
								String encode = (check == R.id.radiobutton_encode_0) ? "Shift_JIS" : "UTF-8";
								int count = export(ObjectUtils.toString(editTextPath.getText()), ObjectUtils.toString(editTextFileName.getText()), encode);
								// export returns -1 on an I/O error, 0 when the range has no
								// records, and otherwise the number of data rows written.
								if (count < 0) {
									WarningToast.show(AttendActivity.this, R.string.message_exception);
								}
								else if (count == 0) {
									WarningToast.show(AttendActivity.this, R.string.message_notfound);
								}
								else {
									WarningToast.show(AttendActivity.this, R.string.message_completedexport);
								}
								// The dialog closes on every export outcome, including an error.
								dialog.dismiss();
							}
						}
					}
				});
			}
		});

		form.listViewAttend.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				AttendModel model = (AttendModel) form.listViewAttend.getItemAtPosition(position);

				Intent intent = new Intent(AttendActivity.this, PunchActivity.class);
				// The record's start datetime, end datetime and staff id go in as extras under the
				// Attend.* keys.
				intent.putExtra("Attend.startDatetime", model.startDatetime);
				intent.putExtra("Attend.endDatetime", model.endDatetime);
				intent.putExtra("Attend.staffId", model.staffId);
				startActivity(intent);
			}
		});
	}

	/**
	 * The default staff is the first entry the query returns. If there is none, staffId stays 0.
	 * The default range runs from the first day of the current month at midnight to the last
	 * millisecond of its last day, as the search dialog sets an end day.
	 */
	private void setDefault() {
		staffId = 0;
		staffName = "";

		SqlLogic sl = new SqlLogic();
		try {
			sl.open(this);
			// Only the first row returned is used as the default staff member.
			List<StaffEntity> staffEntityList = StaffDao.select(sl.db, null, null, 0, 1);
			if (staffEntityList != null && staffEntityList.size() > 0) {
				staffId = staffEntityList.get(0)._id;
				staffName = staffEntityList.get(0).name;
			}
		}
		finally {
			sl.close();
		}

		start = Calendar.getInstance();
		start.set(Calendar.DAY_OF_MONTH, 1);
		// truncate clears the hour, minute, second and millisecond, so start is midnight of day 1.
		start = DateUtils.truncate(start, Calendar.DAY_OF_MONTH);

		end = Calendar.getInstance();
		// Setting day 1 before adding a month matters. On the 31st, adding a month first would
		// clamp to the next month's last day, and subtracting a millisecond would not land at this
		// month's end.
		end.set(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.MONTH, 1);
		end = DateUtils.truncate(end, Calendar.DAY_OF_MONTH);
		end.add(Calendar.MILLISECOND, -1);
	}

	private List<AttendModel> getModelList() {
		// Both values are cleared first, so a missing staff row cannot leave the previous staff
		// member's name or number behind.
		staffNumber = 0;
		staffName = null;
		SqlLogic sl = new SqlLogic();
		try {
			sl.open(this);
			StaffEntity staffEntity = StaffDao.get(sl.db, staffId);
			if (staffEntity != null) {
				staffNumber = staffEntity.number;
				staffName = staffEntity.name;
			}
			// start and end are set in onCreate and only ever replaced with new instances, so they
			// are non-null here.
			return AttendLogic.select(sl.db, staffId, start.getTime(), end.getTime());
		}
		finally {
			sl.close();
		}
	}

	private void setList() {
		List<AttendModel> list = getModelList();

		DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
		dfDate.setTimeZone(TimeZone.getDefault());

		form.textViewName.setText(staffName);
		form.textViewStart.setText((start != null) ? dfDate.format(start.getTime()) : "");
		form.textViewEnd.setText((end != null) ? dfDate.format(end.getTime()) : "");
		form.listViewAttend.setAdapter(new AttendListAdapter(AttendActivity.this, list));

		// Sums every record's totalTime; a null or empty list gives 0.
		long totalTime = 0;
		if (list != null) {
			for (AttendModel model : list) {
				totalTime += model.totalTime;
			}
		}
		form.textViewTotalTime.setText(DateUtil.formatTotalTime(totalTime));
	}

	private void displayList() {
		// The adapter is null only before the first setList. An empty list hides the list and the
		// total footer and shows the empty message instead.
		if (form.listViewAttend.getAdapter() == null
				|| form.listViewAttend.getAdapter().isEmpty()
				|| form.listViewAttend.getAdapter().getCount() <= 0) {
			form.listViewAttend.setVisibility(View.GONE);
			form.layoutFooter.setVisibility(View.GONE);
			form.textViewEmpty.setVisibility(View.VISIBLE);
		}
		else {
			form.listViewAttend.setVisibility(View.VISIBLE);
			form.layoutFooter.setVisibility(View.VISIBLE);
			form.textViewEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * Re-runs the current query and writes a header row plus one row per record, overwriting any
	 * existing file. Times are exported as whole minutes by integer division, for example 150000
	 * ms gives 2. "#,##0" groups thousands, so 1500 minutes becomes "1,500". Every row uses the
	 * single staffNumber and staffName from the lookup.
	 */
	private int export(String dir, String file, String encode) {

		// When there are no records, no file is created and 0 is returned.
		int ret = 0;
		List<AttendModel> list = getModelList();
		if (list != null && list.size() > 0) {
			FileOutputStream fos = null;
			Writer writer = null;
			CSVWriter csvwriter = null;
			try {
				String filePath = dir + File.separator + file;
				fos = new FileOutputStream(filePath, false);
				writer = new OutputStreamWriter(fos, encode);
				csvwriter = new CSVWriter(writer);

				DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
				dfDate.setTimeZone(TimeZone.getDefault());
				DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
				dfTime.setTimeZone(TimeZone.getDefault());
				DecimalFormat df = new DecimalFormat("#,##0");

				List<String[]> results = new ArrayList<String[]>();
				results.add(new String[] {
						getString(R.string.label_number)
						, getString(R.string.label_name)
						, getString(R.string.label_date)
						, getString(R.string.label_start)
						, getString(R.string.label_end)
						, getString(R.string.label_preout)
						, getString(R.string.label_totaltime)
					});
				for (AttendModel model : list) {
					results.add(new String[] {
							ObjectUtils.toString(staffNumber)
							, staffName
							, (model.start != null) ? dfDate.format(model.start) : ""
							, (model.start != null) ? dfTime.format(model.start) : ""
							, (model.end != null) ? dfTime.format(model.end) : ""
							, df.format(model.outTime / DateUtils.MILLIS_PER_MINUTE)
							, df.format(model.totalTime / DateUtils.MILLIS_PER_MINUTE)
						});
					// Counts data rows only; the header row is not counted.
					ret++;
				}
				csvwriter.writeAll(results);
			}
			catch (IOException e) {
				// The finally block still runs after this return, closing whatever was opened.
				return -1;
			}
			finally {
				// Closes from the outermost wrapper inward, so buffered CSV text is flushed
				// through the writer before the file stream closes.
				try {
					if (csvwriter != null) {
						csvwriter.close();
					}
					if (writer != null) {
						writer.close();
					}
					if (fos != null) {
						fos.close();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
}
