/*
 * Keeps search queries in the history table and reads them back newest first. addHistory
 * normalizes a query into a lowercase code, refreshes the row with that code or inserts a new one,
 * and for a new row starts fetchTitles, which asks a web API for a product name on a background
 * thread and writes it to the row and the item. Each writing method opens and closes its own
 * database handle. getHistory instead reuses one handle cached in a static field shared by every
 * instance. trimHistory keeps only the newest ALLOWED_HISTORIES_SIZE rows.
 */
package net.garrario.android.history;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garrario.android.ResultValidator;
import net.garrario.android.http.HttpTextReader;
import net.garrario.android.http.SimpleHttpClient;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 履歴のストア。
 */
public final class HistoryStore {

    /** 履歴テーブル名。 */
    static final String HISTORY_TABLE = "history";
    /** コードのカラム名。 */
    static final String CODE_COLUMN = "code";
    /** テキストのカラム名。 */
    static final String TEXT_COLUMN = "text";
    /** バーコードかどうかのカラム名。 */
    static final String BARCODE_COLUMN = "is_barcode";
    /** 検索日時のカラム名。 */
    static final String TIMESTAMP_COLUMN = "timestamp";
    /** タイトルのカラム名。 */
    static final String TITLE_INFO_COLUMN = "title_info";
    /** 情報確認日時のカラム名。 */
    static final String INFO_TIMESTAMP_COLUMN = "info_checked_at";

    /** 履歴件数を抑制するときに残す件数。 */
    private static final int ALLOWED_HISTORIES_SIZE = 200;

    /** コンテキスト。 */
    private final Context context;
    /** DBハンドル。 */
    private static SQLiteDatabase database = null;

    public HistoryStore(final Context context) {
        this.context = context;
    }

    /**
     * Opens the database on the first call and caches it statically, so later calls return that
     * handle and ignore the context they are given.
     */
    private static SQLiteDatabase getDatabase(final Context context) {
        if (database  == null) {
            database = new HistoryDbHelper(context).getReadableDatabase();
        }
        return database;
    }

    /**
     * 履歴をクリアする。
     */
    public void clearHistory() {
        // A null where clause deletes every row.
        final SQLiteDatabase db = new HistoryDbHelper(context).getWritableDatabase();
        try {
            db.delete(HISTORY_TABLE, null, null);
        } finally {
            db.close();
        }
    }

    /**
     * 履歴にクエリを追加する。
     * @param query クエリ
     */
    public void addHistory(final String query) {
        // 空のものは入れない
        if (TextUtils.isEmpty(query)) {
            return;
        }

        // The preference defaults to true, so queries are saved unless the user has switched
        // saving off.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("pref_save_search_history", true)) {
            return;
        }

        final SQLiteDatabase db = new HistoryDbHelper(context).getWritableDatabase();
        try {
            final String code = query.toLowerCase().replaceAll("[\\s　]+", " ").trim();
            final boolean isBarcode = ResultValidator.isBarcode(query);
            final long timestamp = new Date().getTime();
            final ContentValues values = new ContentValues();
            // Title and info-check columns are deliberately absent, so updating an existing row
            // refreshes its time, text and barcode flag but keeps any title fetched earlier.
            values.put(TIMESTAMP_COLUMN, timestamp);
            values.put(TEXT_COLUMN, query);
            values.put(BARCODE_COLUMN, isBarcode ? 1L : 0L);

            // 一致する履歴を更新して、何も更新されなければ追加
            if (db.update(HISTORY_TABLE, values, String.format("%s=?", CODE_COLUMN), new String[] { code }) == 0L) {
                // The code is added only for the insert path, because the update matched on it and
                // it is the primary key.
                values.put(CODE_COLUMN, code);
                // insert returns -1 on failure, so a title fetch starts only for a row that was
                // really created; the item gets title "" and check time 0 so it counts as
                // unchecked.
                if (db.insert(HISTORY_TABLE, null, values) > -1L) {
                    final HistoryItem item = new HistoryItem(code, query, isBarcode, timestamp, "", 0L);
                    final List<HistoryItem> items = new ArrayList<HistoryItem>(1);
                    items.add(item);
                    fetchTitles(items);
                }
            }
        } finally {
            db.close();
        }
    }

    /**
     * タイトルを別スレッドで取得する。
     * @param items 取得するitem
     */
    public void fetchTitles(final List<HistoryItem> items) {
        // Each call starts a new thread that opens its own writable handle, walks all given items,
        // and closes the handle in finally after the loop.
        new Thread() {
            @Override
            public void run() {
                final SQLiteOpenHelper helper = new HistoryDbHelper(context);
                SQLiteDatabase db = null;
                try {
                    db = helper.getWritableDatabase();
                    final SimpleHttpClient client = SimpleHttpClient.create("PriceSearch/1.0");
                    for (final HistoryItem item : items) {
                        // The try sits inside the loop, so a failed request, a non-JSON body or a
                        // missing field skips only that item and the rest are still processed.
                        try {
                            if (item.needsTitleFetch()) {
                                final ContentValues values = new ContentValues();
                                // The item's original text, URL-encoded, is sent as the q
                                // parameter.
                                final String url = String.format("http://price-search.example/product/_api/info?q=%s", ResultValidator.urlEncode(item.getText()));
                                final HttpTextReader response = client.get(url);
                                // Only a 200 response is used; any other status leaves the item
                                // unchecked so a later fetchTitles call tries it again.
                                if (response.getStatusCode() == HttpStatus.SC_OK) {
                                    final String json = response.readUtf8();
                                    final JSONObject obj = new JSONObject(json);
                                    // getString throws when the JSON has no "name" field; the
                                    // catch below then leaves row and item unchanged.
                                    final String infoTitle = obj.getString("name");
                                    final String code = item.getCode();
                                    values.put(TITLE_INFO_COLUMN, infoTitle);
                                    final Date checkTime = new Date();
                                    values.put(INFO_TIMESTAMP_COLUMN, checkTime.getTime());
                                    // The row with the item's code receives the title and check
                                    // time, and the same values then go into the item through its
                                    // synchronized setters, so screens holding the item see them
                                    // without reloading.
                                    db.update(HISTORY_TABLE, values, String.format("%s=?", CODE_COLUMN), new String[] { code });
                                    item.setTitle(infoTitle);
                                    item.setInfoCheckedAt(checkTime);
                                }
                            }
                        } catch (final Throwable t) {
                            // 無視
                        }
                    }
                } finally {
                    // db stays null when opening the database threw, so there is nothing to close.
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }.start();
    }

    /**
     * @return 履歴
     */
    public List<HistoryItem> getHistory() {
        final List<HistoryItem> result = new ArrayList<HistoryItem>();
        // The cached shared handle is used and is not closed here; only the cursor is closed in
        // finally.
        final SQLiteDatabase database = getDatabase(context);
        Cursor cursor = null;
        try {
            cursor = database.query(HISTORY_TABLE, new String[] { CODE_COLUMN, TEXT_COLUMN, BARCODE_COLUMN, TIMESTAMP_COLUMN, TITLE_INFO_COLUMN, INFO_TIMESTAMP_COLUMN }, null, null, null, null,
                    String.format("%s DESC", TIMESTAMP_COLUMN));
            while (cursor.moveToNext()) {
                // Columns are read by their position in the projection above; a non-zero barcode
                // value means true, and a check time of 0 becomes "not checked".
                final HistoryItem item = new HistoryItem(cursor.getString(0), cursor.getString(1), 0L != cursor.getLong(2), cursor.getLong(3), cursor.getString(4),cursor.getLong(5));
                result.add(item);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 履歴を削除する。
     * @param code 削除するコード
     */
    public void removeHistory(final String code) {
        // Deletion matches the code exactly, so callers must pass the normalized code from
        // getCode, not the displayed text.
        final SQLiteDatabase db = new HistoryDbHelper(context).getWritableDatabase();
        try {
            db.delete(HISTORY_TABLE, CODE_COLUMN + "=?", new String[] { code });
        } finally {
            db.close();
        }
    }

    /**
     * 履歴を切り詰める。
     */
    public void trimHistory() {
        // Example: with 250 rows sorted newest first, count is 1 at the first row, so rows 201 to
        // 250 are deleted one by one by code and the newest 200 remain; with 200 or fewer rows
        // nothing is deleted.
        final SQLiteDatabase db = new HistoryDbHelper(context).getWritableDatabase();
        try {
            final String sortOrder = String.format("%s DESC", TIMESTAMP_COLUMN);
            final Cursor cursor = db.query(HISTORY_TABLE, new String[] { CODE_COLUMN }, null, null, null, null, sortOrder);

            try {
                if (cursor.getCount() > ALLOWED_HISTORIES_SIZE) {
                    int count = 1;
                    while (cursor.moveToNext()) {
                        if (count > ALLOWED_HISTORIES_SIZE) {
                            db.delete(HISTORY_TABLE, CODE_COLUMN + "=?", new String[] { cursor.getString(0) });
                        }
                        ++count;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.close();
        }
    }
}
