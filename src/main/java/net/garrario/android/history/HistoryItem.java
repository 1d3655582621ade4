/*
 * Holds one history entry as read from or written to the history table. Code, text, barcode flag
 * and search time are fixed at construction. The title and info-check time can be filled in later
 * by a background fetch, so they are read and written through synchronized methods and a reader on
 * another thread sees the fetch's update; needsTitleFetch reports whether that check has happened
 * yet.
 */
package net.garrario.android.history;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 履歴アイテム。
 */
public class HistoryItem {
    /** 履歴の表示フォーマット。 */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);

    /** コード（テキストを小文字にしたもの）。 */
    private final String code;
    /** 履歴のテキスト。 */
    private final String text;
    /** このエントリがバーコード扱いならtrue。 */
    private final boolean barcode;
    /** 検索日時。 */
    private final Date timestamp;
    /** タイトル。 */
    private String title;
    /** 情報確認日時。 */
    private Date infoCheckedAt = null;
    /** フォーマット済み日付。 */
    private String formattedDate = null;

    public HistoryItem(final String code, final String text, final boolean barcode, final long timestamp, final String title, final long infoCheckedAt) {
        this.code = code;
        this.text = text;
        this.barcode = barcode;
        this.timestamp = new Date(timestamp);
        this.title = title;
        // A stored 0 (the column default) means "never checked" and becomes null, so
        // needsTitleFetch returns true; any other value, such as 1500, becomes a Date of that many
        // milliseconds since the epoch.
        if (0L == infoCheckedAt) {
            this.infoCheckedAt = null;
        } else {
            this.infoCheckedAt = new Date(infoCheckedAt);
        }
    }

    public String getCode() {
        return code;
    }

    public synchronized void setTitle(final String title) {
        this.title = title;
    }
    public synchronized void setInfoCheckedAt(final Date infoCheckedAt) {
        this.infoCheckedAt = infoCheckedAt;
    }

    public String getText() {
        return text;
    }

    public String getDisplayDate() {
        // Formats once and caches the result; the timestamp is final, so the cached text never
        // goes stale.
        if (formattedDate == null) {
            formattedDate = DATE_FORMAT.format(timestamp);
        }
        return formattedDate;
    }

    public synchronized String getTitle() {
        return title;
    }

    synchronized Date getInfoCheckedAt() {
        return infoCheckedAt;
    }

    /**
     * True until setInfoCheckedAt stores a non-null date, which happens only after a successful
     * title fetch.
     */
    public boolean needsTitleFetch() {
        return getInfoCheckedAt() == null;
    }

    @Override
    public String toString() {
        return getText();
    }
}
