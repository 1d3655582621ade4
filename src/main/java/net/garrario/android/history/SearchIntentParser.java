/*
 * Pulls the search text out of an intent whose action is ACTION_SEARCH or ACTION_WEB_SEARCH and
 * returns null for any other action. It tries the SearchManager.QUERY extra first, then a data URI
 * under a fixed keyword prefix, and then EXTRA_TEXT. When clearAction is set it blanks the action,
 * so a later parse of the same intent returns null.
 */
package net.garrario.android.history;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLDecoder;

/**
 * 検索インテントのパーサ。
 */
public class SearchIntentParser {
    public String parseQuery(final Intent intent, final boolean clearAction) {
        String query = null;
        final String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action))) {
            query = intent.getStringExtra(SearchManager.QUERY);
            if (TextUtils.isEmpty(query)) {
                final Uri uri = intent.getData();
                if (uri != null) {
                    final String uriStr = uri.toString();
                    final String uriPrefix = "content://net.garrario.android/keyword/";
                    if (uriStr.startsWith(uriPrefix)) {
                        // The prefix is stripped and the rest URL-decoded, e.g.
                        // ".../keyword/abc%20def" gives "abc def"; EXTRA_TEXT is consulted only
                        // when the URI has this prefix but nothing usable follows it.
                        query = URLDecoder.decode(uriStr.replaceFirst(uriPrefix, ""));
                        if (TextUtils.isEmpty(query)) {
                            query = intent.getStringExtra(Intent.EXTRA_TEXT);
                        }
                    }
                }
            }

            // アクションを除去する。
            if (clearAction) {
                // The action is cleared whether or not a query was found, because it happens for
                // any search action that reached this block.
                intent.setAction("");
            }
        }
        return query;
    }
}
