/*
 * Screen listing punches a page at a time, optionally limited by a staff id and a date range from
 * the intent extras. onResume resets paging and loads the first page. Scrolling to the bottom
 * calls additionalReading, which advances the offset while rows remain according to the stored
 * total, and getList appends the next page. With no staff filter (staffId 0), the screen also
 * offers adding and editing through PunchDetailActivity and deleting by long press.
 */
package jp.co.dalnenor.nfctimecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.dalnenor.nfctimecard.db.dao.PunchDao;
import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;
import jp.co.dalnenor.nfctimecard.form.PunchActivityForm;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;

public class PunchActivity extends Activity implements OnScrollListener {

	private PunchActivityForm form = new PunchActivityForm();

	/**
	 * Row offset of the most recently requested page; count is the total matching rows and bounds
	 * how far paging may go.
	 */
	private int offset = 0;
	private int count = 0;
	private Date startDatetime = null;
	private Date endDatetime = null;
	private int staffId = 0;

	private PunchListAdapter adapter;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_punch);

		findViews();

		// Absent extras leave the date bounds null, and the staff id defaults to 0, meaning no
		// staff filter.
		if (getIntent().hasExtra("Attend.startDatetime")) {
			this.startDatetime = new Date(getIntent().getLongExtra("Attend.startDatetime", 0));
		}
		if (getIntent().hasExtra("Attend.endDatetime")) {
			this.endDatetime = new Date(getIntent().getLongExtra("Attend.endDatetime", 0));
		}
		this.staffId = getIntent().getIntExtra("Attend.staffId", 0);
		// Adding is offered only in the unfiltered view; setListeners applies the same condition
		// to editing and deleting.
		if (staffId == 0) {
			this.form.buttonAdd.setVisibility(View.VISIBLE);
		}
		else {
			this.form.buttonAdd.setVisibility(View.GONE);
		}

		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh adapter on every resume means returning from the detail screen or deleting
		// reloads the list from the first page.
		this.offset = 0;
		this.count = 0;
		this.adapter = new PunchListAdapter(this, new ArrayList<PunchEntity>());
		this.form.listViewPunch.setAdapter(this.adapter);

		getList();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires whenever the last row is visible, possibly many times in a row;
		// additionalReading's bound stops excess loads.
		if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
			additionalReading();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private void findViews() {
		this.form.imageButtonPrevious = (ImageButton) findViewById(R.id.imagebutton_previous);
		this.form.buttonAdd = (Button) findViewById(R.id.button_add);
		this.form.listViewPunch = (ListView) findViewById(R.id.listview_punch);
		this.form.viewFooter = getLayoutInflater().inflate(R.layout.view_reading, null);
		this.form.textViewEmpty = (TextView) findViewById(R.id.textview_empty);
	}

	private void setListeners() {
		this.form.imageButtonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// With a staff filter, item click and long-click listeners are never set, so rows are
		// read-only.
		if (this.staffId == 0) {
			this.form.buttonAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PunchActivity.this, PunchDetailActivity.class);
					startActivityForResult(intent, 0);
				}
			});

			this.form.listViewPunch.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PunchEntity punchEntity = (PunchEntity) form.listViewPunch.getItemAtPosition(position);

					Intent intent = new Intent(PunchActivity.this, PunchDetailActivity.class);
					intent.putExtra("Punch._id", punchEntity._id);
					startActivityForResult(intent, 0);
				}
			});

			this.form.listViewPunch.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					PunchEntity punchEntity = (PunchEntity) form.listViewPunch.getItemAtPosition(position);

					final int punchId = punchEntity._id;

					AlertDialog.Builder dialogDelete = new AlertDialog.Builder(PunchActivity.this);
					dialogDelete.setTitle(R.string.label_confirm);
					dialogDelete.setMessage(R.string.message_confirmdelete);
					dialogDelete.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								delete(punchId);

								// Marks the result before reloading so the calling screen learns a
								// punch was removed.
								setResult(MainConst.RESULT_COMPLETED, null);

								// Reruns the resume logic to rebuild the adapter and reload from
								// offset 0.
								onResume();
							}
							catch (SQLiteConstraintException e) {
								WarningToast.show(PunchActivity.this, R.string.message_constraint);
							}
						}
					});
					dialogDelete.setNegativeButton(R.string.action_no, null);
					dialogDelete.show();

					return true;
				}
			});
		}

		this.form.listViewPunch.setOnScrollListener(this);
	}

	private void getList() {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(this);

			this.count = PunchDao.count(sqlLogic.db, this.staffId, this.startDatetime, this.endDatetime);
			List<PunchEntity> entityList = PunchDao.select(sqlLogic.db, this.staffId, this.startDatetime, this.endDatetime, "punch.datetime desc, staff._id", this.offset, MainConst.ROW_LIMIT);
			// Appends only when the adapter has not yet received rows for this offset; for
			// example, at offset 30 with 30 rows held, rows 31–60 are added, but with 60 already
			// held the page is skipped, avoiding duplicates.
			if (this.adapter.getCount() <= this.offset) {
				if (entityList != null) {
					for (PunchEntity entity : entityList) {
						this.adapter.add(entity);
					}
				}
				this.adapter.notifyDataSetChanged();
			}
		}
		finally {
			sqlLogic.close();

			// Runs even when loading fails, so visibility always matches the adapter contents.
			displayList();
		}
	}

	private void displayList() {
		// Any missing or empty adapter shows the empty-state text instead of the list.
		if ((this.form.listViewPunch.getAdapter() == null) || (this.form.listViewPunch.getAdapter().isEmpty()) || (this.form.listViewPunch.getAdapter().getCount() <= 0)) {
			this.form.listViewPunch.setVisibility(View.GONE);
			this.form.textViewEmpty.setVisibility(View.VISIBLE);
		}
		else {
			this.form.listViewPunch.setVisibility(View.VISIBLE);
			this.form.textViewEmpty.setVisibility(View.GONE);
		}
	}

	private void delete(int id) {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(this);

			sqlLogic.db.beginTransaction();

			PunchDao.delete(sqlLogic.db, id);

			// Reached only if PunchDao.delete returns normally; an exception skips it and
			// propagates to the dialog's handler.
			sqlLogic.db.setTransactionSuccessful();
		}
		finally {
			sqlLogic.close();
		}
	}

	private void additionalReading() {
		// For example, with count 75: offset 0 goes to 30, then 30 goes to 60, and at 60 the test
		// 90 < 75 fails, so rows 61–75 are the last page.
		if (this.offset + MainConst.ROW_LIMIT < this.count) {
			this.offset += MainConst.ROW_LIMIT;
			getList();
		}
	}

}
