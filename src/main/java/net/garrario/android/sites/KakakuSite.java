/*
 * Search-site entry for kakaku.com with fixed names. Its search URL puts the query into the path
 * instead of a query parameter.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;

/** 価格.com */
public class KakakuSite extends SearchSite {
    @Override
    public String getDomain() {
        return "kakaku.com";
    }

    @Override
    public String getShortName(final Context context) {
        return "価格.com";
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return "http://kakaku.com";
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        // The query is percent-encoded in Shift_JIS, not in the default encoding, before it
        // becomes the last path segment.
        return String.format("http://kakaku.com/search_results/%s", ResultValidator.urlEncode(query, "Shift_JIS"));
    }

    @Override
    public String getName(final Context context) {
        return "価格.com";
    }
}
