/*
 * Search-site entry for the Japanese pages of mercari.com with fixed names. Its search URL carries
 * the encoded query in keyword.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;

/** メルカリ */
public class MercariSite extends SearchSite {
    @Override
    public String getDomain() {
        return "mercari.com";
    }

    @Override
    public String getShortName(final Context context) {
        return "メルカリ";
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return "https://www.mercari.com/jp/";
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        // status_on_sale=1 is always appended to the search.
        return String.format("https://www.mercari.com/jp/search/?keyword=%s&status_on_sale=1", ResultValidator.urlEncode(query));
    }

    @Override
    public String getName(final Context context) {
        return "メルカリ";
    }
}
