/*
 * Search-site entry for 7netshopping.jp with names from string resources. Only the top URL passes
 * through buildAffiliateUrl, which wraps the encoded target in a relay link with fixed parameters;
 * the search URL points straight at the search results. The mobile-site preference chooses the
 * order of the search suffix.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;
import net.garrario.android.pricesearch.R;

/** セブンアンドアイネット */
public class SevenNetSite extends SearchSite {
    @Override
    public String getDomain() {
        return "7netshopping.jp";
    }

    @Override
    public String getShortName(final Context context) {
        return context.getString(R.string.name_seven_net_short);
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return buildAffiliateUrl("http://mobile.7netshopping.jp/all/");
    }

    /**
     * The target URL is encoded and passed as the relay's url parameter; the remaining parameters
     * are fixed text.
     */
    protected String buildAffiliateUrl(final String urlToDisplay) {
        final String baseUrl = ResultValidator.urlEncode(urlToDisplay);
        return "http://mobile.7netshopping.jp/relay/affiliate/entranceProcess.do?url=" + baseUrl + "&affid=YOUR_AFFILIATE_ID&site=1&link=6&uid=NULLGWDOCOMO";
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        // ここではアフィリエイトURLにしない。
        final String escapedQuery = ResultValidator.urlEncode(query).replace("%20", "+");
        final String suffix;
        // Both suffixes carry the same three parameters, fromKeywordSearch, oop and ctgy, only in
        // a different order.
        if (isMobileSite(prefs)) {
            suffix = "&fromKeywordSearch=true&oop=on&ctgy=all";
        } else {
            suffix = "&ctgy=all&fromKeywordSearch=true&oop=on";
        }
        return "http://mobile.7netshopping.jp/all/search_result/?kword_in=" + escapedQuery + suffix;
    }

    @Override
    public String getName(final Context context) {
        return context.getString(R.string.name_seven_net);
    }
}
