/*
 * Search-site entry for web search on google.co.jp with fixed names, the home page as its top URL,
 * and a search URL with hl=ja and the encoded query in q; preferences are not consulted.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;

/** Google */
public class GoogleSite extends SearchSite {
    @Override
    public String getDomain() {
        return "google.co.jp";
    }

    @Override
    public String getShortName(final Context context) {
        return "Google検索";
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return "https://www.google.co.jp/";
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        return String.format("https://www.google.co.jp/search?hl=ja&q=%s", ResultValidator.urlEncode(query));
    }

    @Override
    public String getName(final Context context) {
        return "Google検索";
    }
}
