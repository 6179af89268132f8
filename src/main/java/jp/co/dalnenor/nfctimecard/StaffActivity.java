/*
 * Shows the staff list screen, loading staff rows from the database page by page into a
 * StaffListAdapter as the user scrolls to the bottom. onResume builds a new adapter and reloads
 * from the first page, so every return from StaffDetailActivity and every delete shows fresh data.
 * The offset and count fields are shared by getList and additionalReading: count holds the total
 * number of rows and offset the start of the last page loaded. Tapping a row opens
 * StaffDetailActivity with that row's id, the add button opens it with no id, and a long press
 * deletes the row after confirmation.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalnenor.nfctimecard.db.dao.StaffDao;
import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.form.StaffActivityForm;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;

public class StaffActivity extends Activity implements AbsListView.OnScrollListener {

	/** 画面フォーム */
	private StaffActivityForm form = new StaffActivityForm();

	/** リスト（開始位置）*/
	private int offset = 0;
	/** リスト（件数）*/
	private int count = 0;

	/** アダプター */
	private StaffListAdapter adapter;

	/**
	 *
	 * onCreateイベント
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_staff);
		findViews();
		setListeners();
	}

	/**
	 *
	 * onResumeイベント
	 *
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 変数初期化
		offset = 0;
		// Resetting both fields together with a new empty adapter restarts paging at the first
		// page; without the reset getList would query from the old offset into an empty adapter.
		count = 0;

		// アダプタ初期化
		adapter = new StaffListAdapter(this, new ArrayList<StaffEntity>());
		form.listViewStaff.setAdapter(adapter);

		// 職員一覧取得
		getList();
	}

	/**
	 *
	 * スクロール中
	 *
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 一覧の読み込み
		if (totalItemCount == firstVisibleItem + visibleItemCount) {
			// The test is true when the last visible row is the last row in the list. It also
			// holds for an empty list (0 == 0 + 0), and additionalReading then finds nothing more
			// to load.
			additionalReading();
		}
	}

	/**
	 *
	 * スクロール時状態変化
	 *
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 *
	 * 各ViewをxmlのIDから検索して取得設定
	 *
	 */
	private void findViews() {
		form.imageButtonPrevious = (ImageButton) findViewById(R.id.imagebutton_previous);
		form.buttonAdd = (Button) findViewById(R.id.button_add);
		form.listViewStaff = (ListView) findViewById(R.id.listview_staff);
		form.viewFooter = getLayoutInflater().inflate(R.layout.view_reading, null);
		form.textViewEmpty = (TextView) findViewById(R.id.textview_empty);
	}

	/**
	 *
	 * 各Viewリスナー追加
	 *
	 */
	private void setListeners() {
		// 前へボタンを押した
		form.imageButtonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 追加ボタンを押した
		form.buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 新規登録画面へ遷移
				Intent intent = new Intent(StaffActivity.this, StaffDetailActivity.class);
				// Request code 0 is never checked here; the list is refreshed by onResume when
				// this screen comes back to the front.
				startActivityForResult(intent, 0);
			}
		});

		// アイテムを押した
		form.listViewStaff.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StaffEntity entity = (StaffEntity)form.listViewStaff.getItemAtPosition(position);

				// 編集画面へ引数を渡して遷移
				Intent intent = new Intent(StaffActivity.this, StaffDetailActivity.class);
				// The detail screen treats an id above 0 as edit mode, so leaving out this extra
				// opens it for a new registration.
				intent.putExtra("Staff._id", entity._id);
				startActivityForResult(intent, 0);
			}
		});

		// アイテムを長押した
		form.listViewStaff.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				StaffEntity staffEntity = (StaffEntity)form.listViewStaff.getItemAtPosition(position);
				final int staffId = staffEntity._id;

				// 確認ダイアログ
				AlertDialog.Builder alert = new AlertDialog.Builder(StaffActivity.this);
				alert.setTitle(R.string.label_confirm);
				alert.setMessage(R.string.message_confirmdelete);
				// OK
				alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// 職員マスタ削除
							delete(staffId);
							// Reports RESULT_COMPLETED to the screen that started this one, then
							// the direct onResume call builds a new adapter and reloads from the
							// first page so the deleted row disappears.
							setResult(MainConst.RESULT_COMPLETED, null);

							// 画面更新
							onResume();
						} catch (SQLiteConstraintException e) {
							// Thrown when the database refuses the delete; the list is left as it
							// was and a warning is shown.
							WarningToast.show(StaffActivity.this, R.string.message_constraint);
						}
					}
				});
				// CANCEL
				alert.setNegativeButton(R.string.action_no, null);
				alert.show();

				// Returning true consumes the long press, so the item click that opens the detail
				// screen does not also fire.
				return true;
			}
		});

		// 一覧を読み込む
		form.listViewStaff.setOnScrollListener(this);
	}

	/**
	 * 職員一覧取得
	 */
	private void getList() {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(this);

			// 件数取得（SELECT COUNT）
			count = StaffDao.count(sqlLogic.db, null);

			// 職員マスタ一覧取得
			List<StaffEntity> entityList = StaffDao.select(sqlLogic.db, null, "number, name", offset, MainConst.ROW_LIMIT);

			// Rows are appended only when the adapter holds no more rows than offset, so a second
			// call for a page already loaded adds nothing. Example: at offset 20 an adapter of 20
			// rows gets the next page, while an adapter of 40 rows is left alone.
			if (adapter.getCount() <= offset) {
				// アダプタにセット
				if (entityList != null) {
					for (StaffEntity entity : entityList) {
						adapter.add(entity);
					};
				}

				// リストを更新
				adapter.notifyDataSetChanged();
			}
		} finally {
			// Runs even if the query throws, so the database is closed and the list or empty text
			// still matches what the adapter holds.
			sqlLogic.close();

			// 画面に反映する
			displayList();
		}
	}

	/**
	 * 画面へ職員リスト表示設定
	 */
	private void displayList() {
		// The list is shown only when the adapter has rows; otherwise the empty-text view takes
		// its place.
		if (form.listViewStaff.getAdapter() != null
				&& !form.listViewStaff.getAdapter().isEmpty()
				&& form.listViewStaff.getAdapter().getCount() > 0) {
			form.listViewStaff.setVisibility(View.VISIBLE);
			form.textViewEmpty.setVisibility(View.GONE);
		} else {
			form.listViewStaff.setVisibility(View.GONE);
			form.textViewEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 職員削除
	 */
	private void delete(int _id) {
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(this);
			sqlLogic.db.beginTransaction();

			// 職員マスタ削除
			StaffDao.delete(sqlLogic.db, _id);

			// If StaffDao.delete throws, this line is skipped and the transaction is not marked
			// successful; the exception reaches the dialog handler, which shows the constraint
			// warning.
			sqlLogic.db.setTransactionSuccessful();
		} finally {
			sqlLogic.close();
		}
	}


	/**
	 * 一覧を追加読み込み
	 */
	private void additionalReading() {
		// 一覧数を超える場合は、検索しない
		if (offset + MainConst.ROW_LIMIT < count) {
			// Example: with ROW_LIMIT 20 and count 45, offsets go 0, 20, 40; at offset 40 the test
			// 60 < 45 fails, so no further query runs.
			offset += MainConst.ROW_LIMIT;

			getList();
		}
	}

}
