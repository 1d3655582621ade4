/*
 * Search-site entry with fixed display names, the bing.com home page as its top URL, and a search
 * URL whose q parameter is the query encoded by ResultValidator.urlEncode; preferences are not
 * consulted.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;

/** Bing */
public class BingSite extends SearchSite {
    @Override
    public String getDomain() {
        return "bing.com";
    }

    @Override
    public String getShortName(final Context context) {
        return "Bing検索";
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return "http://www.bing.com/";
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        // The encoded query is the only variable part of the URL.
        return String.format("http://www.bing.com/search?q=%s", ResultValidator.urlEncode(query));
    }

    @Override
    public String getName(final Context context) {
        return "Bing検索";
    }
}
