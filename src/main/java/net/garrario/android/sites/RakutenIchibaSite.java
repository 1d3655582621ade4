/*
 * Search-site entry for rakuten.co.jp and base class of two other entries. Its top and search URLs
 * pass through buildAffiliateUrl, which builds an outer link that carries the target URL as a
 * parameter. The search URL layout depends on the mobile-site preference.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;
import net.garrario.android.pricesearch.R;

/** 楽天市場 */
public class RakutenIchibaSite extends SearchSite {
    @Override
    public String getDomain() {
        return "Rakuten.co.jp";
    }

    @Override
    public String getShortName(final Context context) {
        return context.getString(R.string.name_rakuten_ichiba_short);
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return buildAffiliateUrl("http://www.rakuten.co.jp/");
    }

    /**
     * The target URL is encoded once and used for both pc and m; the affiliate id from
     * getAffiliateId forms a path segment, so subclasses change it by overriding that method.
     */
    protected String buildAffiliateUrl(final String urlToDisplay) {
        final String baseUrl = ResultValidator.urlEncode(urlToDisplay);
        return String.format("http://hb.afl.rakuten.co.jp/hgc/%s/?pc=%s&m=%s", getAffiliateId(), baseUrl, baseUrl);
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        final String escapedQuery = ResultValidator.urlEncode(query);
        final String format;
        final Object[] args;
        // The preference defaults to true, which selects the query-string format; otherwise the
        // query becomes a path segment; the second argument is an empty string in both cases.
        if (isMobileSite(prefs)) {
            format = "http://search.rakuten.co.jp/search/spmall?sitem=%s&g=%s&f=1&s=1&p=1&sf=0&st=A";
            args = new Object[] { escapedQuery, "" };
        } else {
            format = "http://search.rakuten.co.jp/search/mall/%s/%s/";
            args = new Object[] { escapedQuery, "" };
        }
        return buildAffiliateUrl(String.format(format, args));
    }

    /**
     * Subclasses call buildAffiliateUrl without overriding this method, so they share this id.
     */
    protected String getAffiliateId() {
        return "YOUR_RAKUTEN_AFFILIATE_ID";
    }

    @Override
    public String getName(final Context context) {
        return context.getString(R.string.name_rakuten_ichiba);
    }
}
