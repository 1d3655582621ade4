/*
 * Search-site entry with names from string resources, registered under the domain "subpedia.org".
 * Its top URL and search URL both go to the price-search product search endpoint with country=jp
 * and client=a; preferences are not consulted.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;
import net.garrario.android.pricesearch.R;

/** ヤフ楽 */
public class YafurakuSite extends SearchSite {
    @Override
    public String getDomain() {
        return "subpedia.org";
    }

    @Override
    public String getShortName(final Context context) {
        return context.getString(R.string.name_yafuraku_short);
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return "http://price-search.example/product/search/?country=jp&client=a";
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        // The query, encoded with ResultValidator.urlEncode, is appended as sitem after the fixed
        // parameters of the top URL.
        return String.format("http://price-search.example/product/search/?country=jp&client=a&sitem=%s", ResultValidator.urlEncode(query));
    }

    @Override
    public String getName(final Context context) {
        return context.getString(R.string.name_yafuraku);
    }
}
