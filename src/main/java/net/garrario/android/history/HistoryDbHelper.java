/*
 * Opens the search-history SQLite database "PriceSearch.db" at schema version 1. When the file is
 * first created, it builds the single history table from the column names that HistoryStore
 * defines, with the normalized code as primary key, and adds an index on the timestamp column.
 */
package net.garrario.android.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class HistoryDbHelper extends SQLiteOpenHelper {
    public HistoryDbHelper(final Context context) {
        super(context, "PriceSearch.db", null, 1);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The title and info-check columns default to '' and 0, so a row inserted without them
        // reads back as an item whose title has not been fetched yet.
        db.execSQL(String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL,%s TEXT NOT NULL DEFAULT '', %s INTEGER NOT NULL DEFAULT 0);",
                HistoryStore.HISTORY_TABLE, HistoryStore.CODE_COLUMN, HistoryStore.TEXT_COLUMN, HistoryStore.BARCODE_COLUMN, HistoryStore.TIMESTAMP_COLUMN, HistoryStore.TITLE_INFO_COLUMN, HistoryStore.INFO_TIMESTAMP_COLUMN));
        // The index serves the "timestamp DESC" ordering that HistoryStore uses when listing and
        // trimming history.
        db.execSQL("CREATE INDEX HISTORY_TIMESTAMP_INDEX ON history(timestamp)");
    }
}
