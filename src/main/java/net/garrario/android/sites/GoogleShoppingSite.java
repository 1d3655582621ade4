/*
 * Search-site entry for shopping results on google.co.jp with fixed names. It is registered under
 * "google.co.jp/shopping", which keeps it apart from the plain "google.co.jp" search entry in the
 * domain registry.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;

/** Googleショッピング。 */
public class GoogleShoppingSite extends SearchSite {
    @Override
    public String getDomain() {
        return "google.co.jp/shopping";
    }

    @Override
    public String getShortName(final Context context) {
        return "Googleショッピング";
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return "https://www.google.co.jp/shopping?hl=ja";

    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        final String escapedQuery = ResultValidator.urlEncode(query);
        // The query is encoded once and used for both q and oq; tbm=shop asks for shopping results
        // and hl=ja for a Japanese interface.
        return String.format("https://www.google.co.jp/search?hl=ja&tbm=shop&q=%s&oq=%s", escapedQuery, escapedQuery);
    }

    @Override
    public String getName(final Context context) {
        return "Googleショッピング";
    }
}
