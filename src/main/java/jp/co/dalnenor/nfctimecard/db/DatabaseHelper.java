/*
 * Opens the app's SQLite database, builds its schema from SQL script assets when the file is first
 * created, and applies an upgrade script when an older database is opened. It also turns on
 * foreign-key enforcement whenever the database is opened for writing. Both the create and upgrade
 * paths pass a script name to one private runner, which splits the asset into statements and runs
 * them on the connection the framework hands in.
 */
package jp.co.dalnenor.nfctimecard.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "timecard.sql";
    /**
     * Raising this makes the framework call onUpgrade with the stored version; a fresh install
     * goes straight to version 2 through onCreate, so the create script must already hold the full
     * version 2 schema.
     */
    private static final int DATABASE_VERSION = 2;

    private Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 初回DB作成時の処理。作成用SQLを使ってベーステーブル・ベースレコードなどを作成する
        this.execSQL(db, "create_table_V2.sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DBバージョンが変更されたときの処理。
        if (oldVersion < 2 && newVersion >= 2) {
            this.execSQL(db, "alter_table_v2.sql");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            //外部キー参照制約を有効化する
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    private void execSQL(SQLiteDatabase db, String assetName) {
        InputStream is = null;

        try {
            is = this.context.getResources().getAssets().open(assetName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuffer sql = new StringBuffer();
            String line;
            // Lines are joined with CRLF until one ends exactly in ';', and then that buffer runs
            // as one statement; text after the last such line never runs, and a ';' followed by
            // spaces does not end a statement.
            while ((line = br.readLine()) != null) {
                if (sql.length() > 0) {
                    sql.append("\r\n");
                }

                // A line that starts with this three-byte marker has every copy of it removed
                // before it is appended.
                String bom = new String(new byte[] {(byte) 0xEF,(byte) 0xBB,(byte) 0xBF},"UTF-8");
                if (line.startsWith(bom)) {
                    sql.append(line.replace(bom, ""));
                } else {
                    sql.append(line);
                }

                if (line.endsWith(";")) {
                    db.execSQL(sql.toString());

                    sql = new StringBuffer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 作成・更新を失敗させ、バージョンを進めずに次回のオープンで再実行させる
            throw new RuntimeException(e);
        } finally {
            try {
                // If open failed, is is still null and the exception from close is swallowed here,
                // like any other close failure.
                is.close();
            } catch (Exception e) {}
        }
    }

}
