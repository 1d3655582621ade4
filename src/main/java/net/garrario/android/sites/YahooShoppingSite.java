/*
 * Describes a shopping search target whose top and search URLs both go through wrapUrl. wrapUrl
 * nests the real destination, URL-encoded, as the vc_url parameter of a referral link. The top
 * page depends on isMobileSite in the preferences.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;
import net.garrario.android.pricesearch.R;

public class YahooShoppingSite extends SearchSite {
    @Override
    public String getDomain() {
        return "shopping.yahoo.co.jp";
    }

    @Override
    public String getShortName(Context context) {
        return context.getString(R.string.name_yahoo_shopping_short);
    }

    @Override
    public String getTopUrl(SharedPreferences prefs) {
        // The mobile preference picks the m. host with a trailing slash; otherwise the desktop
        // host is used without one.
        return wrapUrl(isMobileSite(prefs) ? "http://m.shopping.yahoo.co.jp/" : "http://shopping.yahoo.co.jp");
    }

    protected String wrapUrl(String url) {
        return String.format("http://ck.jp.ap.valuecommerce.com/servlet/referral?sid=YOUR_SID&pid=YOUR_PID&vc_url=%s", ResultValidator.urlEncode(url));
    }

    @Override
    public String getSearchUrl(String query, SharedPreferences prefs) {
        // The search always uses the smartphone host whatever the preference. The query is encoded
        // here and then the whole URL is encoded again by wrapUrl.
        return wrapUrl("http://smartphone.shopping.yahoo.co.jp/search?p="
                + ResultValidator.urlEncode(query) + "&ei=utf8");
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.name_yahoo_shopping);
    }
}
