/*
 * Search-site entry whose display names come from string resources. Its top URL and search URL
 * both go to a redirect endpoint with site=amazon.co.jp, the query being appended to q;
 * preferences are not consulted.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import net.garrario.android.pricesearch.R;

/** 日本のAmazon。 */
public class AmazonJpSite extends SearchSite {
    @Override
    public String getDomain() {
        return "_amazon.co.jp???";
    }

    @Override
    public String getShortName(final Context context) {
        return context.getString(R.string.name_amazon_jp_short);
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return "http://price-search.example/redirect?site=amazon.co.jp&q=";
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        // Uri.encode percent-encodes the query as UTF-8, e.g. "a b" becomes "a%20b".
        return "http://price-search.example/redirect?site=amazon.co.jp&q=" + Uri.encode(query);
    }

    @Override
    public String getName(final Context context) {
        return context.getString(R.string.name_amazon_jp);
    }
}
