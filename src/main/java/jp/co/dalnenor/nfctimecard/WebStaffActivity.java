/*
 * Shows a paged list of staff records fetched from a server, opens a detail screen for a new or
 * tapped record, and deletes a record after a long-press confirmation. Each onResume resets offset
 * and count, installs an empty adapter and requests the first page. Scrolling to the bottom calls
 * additionalReading, which advances offset by ROW_LIMIT and calls getList again. getList's
 * callback stores the total count, appends the returned rows only while the adapter holds no more
 * than offset rows, and then switches between the list and the empty text. A successful delete
 * reruns onResume, which reloads from the first page.
 */
package jp.co.dalnenor.nfctimecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import jp.co.dalnenor.nfctimecard.form.WebStaffActivityForm;
import jp.co.dalnenor.nfctimecard.model.ConfigModel;
import jp.co.dalnenor.nfctimecard.util.ConfigUtil;
import jp.co.dalnenor.nfctimecard.webservice.OnWebCompletedListenerInterface;
import jp.co.dalnenor.nfctimecard.webservice.StaffWebService;
import jp.co.dalnenor.nfctimecardlib.model.ResponseResult;
import jp.co.dalnenor.nfctimecardlib.model.StaffModel;
import jp.co.dalnenor.nfctimecardlib.util.PasswordUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnScrollListener so the staff list reports its own scroll position to onScroll,
 * registered at the end of setListeners.
 */
public class WebStaffActivity extends Activity implements AbsListView.OnScrollListener {
    /**
     * Holds the view references filled by findViews, so findViews must run before setListeners,
     * onResume or displayList touch them.
     */
    private WebStaffActivityForm form = new WebStaffActivityForm();
    /**
     * Replaced on every onResume; a getList reply appends to whichever adapter is current when it
     * arrives.
     */
    private WebStaffListAdapter adapter;

    /**
     * Index of the first row of the most recently requested page, sent as pageStatus.fromIndex.
     */
    private int offset = 0;
    /**
     * Total row count taken from the latest getList reply; it is assigned before the result is
     * checked, so an error reply also overwrites it.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, because window features cannot
        // be requested once content has been added.
        super.onCreate(savedInstanceState);

        // タイトルバーを非表示にします。
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // サーバー側のスタッフ情報を表示します。
        setContentView(R.layout.activity_web_staff);

        // ViewのIDを登録する
        findViews();

        // リスナの定義
        setListeners();
    }

    @Override
    protected void onResume() {
        // Runs on first display and on each return, for example from the detail screen, so the
        // list is always reloaded from the server.
        super.onResume();

        // カウンタの初期化
        offset = 0;
        // Resetting count to 0 makes additionalReading request nothing until the first reply sets
        // the real total.
        count = 0;

        // アダプターの生成
        adapter = new WebStaffListAdapter(this, new ArrayList<StaffModel>());
        // A fresh empty adapter discards the rows of any earlier load, so the page-append check in
        // getList starts from zero rows.
        form.listViewStaff.setAdapter(adapter);

        // サーバーから取得してリストに表示する
        getList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // do nothing
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible row is the last row, for example 30 rows with row 22 first
        // and 8 visible. It is also true for an empty list (0 == 0 + 0). It fires repeatedly, so
        // additionalReading does the guarding.
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
            // リストの最後までスクロールした場合
            additionalReading();
        }
    }

    /**
     * ViewのIDを登録する
     */
    private void findViews() {
        form.imageButtonPrevious = (ImageButton) findViewById(R.id.imagebutton_previous);
        form.buttonAdd = (Button) findViewById(R.id.button_add);

        form.listViewStaff = (ListView) findViewById(R.id.listview_staff);
        // もっと読み込むボタン
        form.viewReading = getLayoutInflater().inflate(R.layout.view_reading, null);

        // Shown instead of the list by displayList when the adapter has no rows.
        form.textViewEmpty = (TextView) findViewById(R.id.textview_empty);
    }

    /**
     * リスナの定義
     */
    private void setListeners() {
        // 戻るボタン
        form.imageButtonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to the one that started it.
                finish();
            }
        });

        // 新規ボタン
        form.buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No key is passed, which opens the detail screen for a new record.
                Intent intent = new Intent(WebStaffActivity.this, WebStaffDetailActivity.class);
                startActivity(intent);
            }
        });

        // リストをタップした場合
        form.listViewStaff.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // タップした行のデータを取得
                StaffModel entity = (StaffModel) form.listViewStaff.getItemAtPosition(position);
                // 詳細画面を表示する
                Intent intent = new Intent(WebStaffActivity.this, WebStaffDetailActivity.class);
                // The detail screen receives the tapped record's key under the extra name
                // "Staff.key".
                intent.putExtra("Staff.key", entity.getKey());
                startActivity(intent);
            }
        });

        // リストを長押しした場合
        form.listViewStaff.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                // タップした行のデータを取得
                StaffModel staffModel = (StaffModel) form.listViewStaff.getItemAtPosition(position);
                // Key and version are copied into finals so the dialog's click callback can use
                // them after this method returns.
                final String key = staffModel.getKey();
                final long version = staffModel.getVersion();

                // 確認ダイアログを表示する
                AlertDialog.Builder alert = new AlertDialog.Builder(WebStaffActivity.this);
                alert.setTitle(R.string.label_confirm);
                alert.setMessage(R.string.message_confirmdelete);
                alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 削除処理を行う
                        final WaitDialog waitDialog = new WaitDialog(WebStaffActivity.this);
                        // Dismissed first thing in the callback, whatever the result.
                        waitDialog.show(getString(R.string.message_connecting));

                        // URL,メールアドレス,ライセンスキーを取得する
                        ConfigModel configModel = ConfigUtil.get(WebStaffActivity.this);

                        // HTTPリクエストパラメータの作成
                        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                        nameValuePairList.add(new BasicNameValuePair("email", configModel.email));
                        // The stored access key is sent through PasswordUtil.crypt, the same way
                        // getList does.
                        nameValuePairList.add(new BasicNameValuePair("accessKey", PasswordUtil.crypt(configModel.accessKey)));
                        nameValuePairList.add(new BasicNameValuePair("staff.key", key));
                        // ObjectUtils.toString on the boxed long gives its decimal text.
                        nameValuePairList.add(new BasicNameValuePair("staff.version", ObjectUtils.toString(version)));

                        // 削除要求
                        StaffWebService staffWebService = new StaffWebService(MainConst.REQUEST_DELETE);
                        staffWebService.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
                            @Override
                            public void onWebCompleted(int requestCode, ResponseResult responseResult, int count, Object[] arrayObject) {
                                // プログレスダイアログを消去する
                                waitDialog.dismiss();

                                // A null result and EXCEPTION show the same warning, and any
                                // result not tested here shows nothing. On SUCCESS, onResume
                                // restarts paging from offset 0 with a new adapter, so the deleted
                                // row disappears.
                                if (responseResult == null) {
                                    // 例外が発生した場合
                                    // 警告を発する
                                    WarningToast.show(WebStaffActivity.this, R.string.message_exception);
                                } else if (responseResult == ResponseResult.EXCEPTION) {
                                    // globalExceptionがある場合
                                    // 警告を発する
                                    WarningToast.show(WebStaffActivity.this, R.string.message_exception);
                                } else if (responseResult == ResponseResult.AUTHENTICATE_ERROR) {
                                    // アクセス認証エラーの場合
                                    // 警告を発する
                                    WarningToast.show(WebStaffActivity.this, R.string.message_notauthenticate);
                                } else if (responseResult == ResponseResult.SUCCESS) {
                                    // 成功の場合
                                    // 再読み込みを行う
                                    onResume();
                                }
                            }
                        });
                        // タスクを開始する
                        staffWebService.execute(nameValuePairList.toArray(new NameValuePair[0]));
                    }
                });
                // A null listener just closes the dialog without deleting.
                alert.setNegativeButton(R.string.action_no, null);
                alert.show();
                // Returning true consumes the long press, so the item click listener does not also
                // open the detail screen.
                return true;
            }
        });

        // リストのスクロールを監視する
        form.listViewStaff.setOnScrollListener(this);
    }

    /**
     * サーバーから一覧を取得しリストに表示する
     */
    private void getList() {
        // 待ち時間ダイアログを表示する
        final WaitDialog waitDialog = new WaitDialog(this);
        // Shown before the request starts and dismissed in the callback.
        waitDialog.show(getString(R.string.message_connecting));

        // URL,メールアドレス,ライセンスキーを取得する
        final ConfigModel configModel = ConfigUtil.get(this);

        // 一覧取得要求
        final StaffWebService staffWebService = new StaffWebService(MainConst.REQUEST_GET);
        // The listener is set before execute is called, so the reply always has a callback.
        staffWebService.setOnWebCompletedListener(new OnWebCompletedListenerInterface() {
            @Override
            public void onWebCompleted(int requestCode, ResponseResult responseResult, int count, Object[] arrayObject) {
                // プログレスダイアログを消去する
                waitDialog.dismiss();

                // カウンタを設定する
                WebStaffActivity.this.count = count;

                // Only SUCCESS calls displayList; on an error the list and empty text keep their
                // current visibility.
                if (responseResult == null) {
                    // 例外が発生した場合
                    // 警告を発する
                    WarningToast.show(WebStaffActivity.this, R.string.message_exception);
                } else if (responseResult == ResponseResult.EXCEPTION) {
                    // globalExceptionがある場合
                    // 警告を発する
                    WarningToast.show(WebStaffActivity.this, R.string.message_exception);
                } else if (responseResult == ResponseResult.AUTHENTICATE_ERROR) {
                    // アクセス認証エラーの場合
                    // 警告を発する
                    WarningToast.show(WebStaffActivity.this, R.string.message_notauthenticate);
                } else if (responseResult == ResponseResult.SUCCESS) {
                    // 成功の場合
                    // リストにデータをセットする
                    if (arrayObject != null) {
                        // Rows are appended only when the adapter holds at most offset rows, so a
                        // reply for a page already added is dropped. With offset 30 and 30 rows,
                        // the page is added and the count becomes 60; a second reply for offset 30
                        // then sees 60 > 30 and adds nothing.
                        if (adapter.getCount() <= offset) {
                            for (Object object : arrayObject) {
                                StaffModel staffModel = (StaffModel) object;
                                adapter.add(staffModel);
                            }
                            // Tells the list view that rows were added so it redraws them.
                            adapter.notifyDataSetChanged();
                        }
                        form.listViewStaff.requestLayout();
                    }

                    // リスト表示の真偽を切り替える
                    displayList();
                }
            }
        });

        // HTTPリクエストパラメータの作成
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        nameValuePairList.add(new BasicNameValuePair("email", configModel.email));
        nameValuePairList.add(new BasicNameValuePair("accessKey", PasswordUtil.crypt(configModel.accessKey)));
        // Pages are sorted ascending by number, which keeps each fromIndex/toIndex window
        // consistent across requests.
        nameValuePairList.add(new BasicNameValuePair("pageStatus.sortBy", "number"));
        nameValuePairList.add(new BasicNameValuePair("pageStatus.sortAscending", "1"));
        nameValuePairList.add(new BasicNameValuePair("pageStatus.fromIndex", ObjectUtils.toString(offset)));
        // With offset 30 and a ROW_LIMIT of 30, this sends fromIndex 30 and toIndex 60.
        nameValuePairList.add(new BasicNameValuePair("pageStatus.toIndex", ObjectUtils.toString(offset + MainConst.ROW_LIMIT)));

        // タスクを開始する
        staffWebService.execute(nameValuePairList.toArray(new NameValuePair[0]));
    }

    /**
     * リスト表示の真偽を切り替える
     */
    private void displayList() {
        // The list is hidden when no adapter is set or the adapter has no rows; otherwise it is
        // shown and the empty text is hidden.
        if (form.listViewStaff.getAdapter() == null ||
                form.listViewStaff.getAdapter().isEmpty() ||
                form.listViewStaff.getAdapter().getCount() <= 0) {
            // リストデータが存在しない場合は
            // スタッフリストの表示をクリアし、
            // 空白表示を行う
            form.listViewStaff.setVisibility(View.GONE);
            form.textViewEmpty.setVisibility(View.VISIBLE);
        } else {
            // リストデータが存在する場合は
            // 空白表示をクリアし、
            // スタッフリストの表示を行う
            form.listViewStaff.setVisibility(View.VISIBLE);
            form.textViewEmpty.setVisibility(View.GONE);
        }
    }

    // 追加読み込み（30件ずつ）
    private void additionalReading() {
        // Another page is requested only while rows remain beyond the next offset. With count 75,
        // pages start at 0, 30 and 60; at offset 60, 90 < 75 is false, so loading stops. count
        // comes from the last response, so before any reply it is 0 and nothing is requested.
        // Until the page at offset has been added, no further page is requested.
        if (offset + MainConst.ROW_LIMIT < count && adapter.getCount() > offset) {
            // offset is advanced before getList runs, so the request reads the new value for
            // fromIndex and toIndex, and the append check in the reply compares against it.
            offset += MainConst.ROW_LIMIT;
            getList();
        }
    }
}
