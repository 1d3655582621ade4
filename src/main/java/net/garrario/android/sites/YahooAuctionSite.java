/*
 * Describes an auction search target: its domain, localized names from string resources, a fixed
 * top page, and a search URL that passes the URL-encoded query, with the site as a parameter,
 * through a redirect service rather than the site itself.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;
import net.garrario.android.pricesearch.R;

public class YahooAuctionSite extends SearchSite {
    @Override
    public String getDomain() {
        return "auction.yahoo.co.jp";
    }

    @Override
    public String getShortName(Context context) {
        return context.getString(R.string.name_yahoo_auction_short);
    }

    @Override
    public String getTopUrl(SharedPreferences prefs) {
        return wrapUrl("http://auctions.yahoo.co.jp/");
    }

    /**
     * Returns the URL unchanged, so the top page is not wrapped; an override can route the top
     * link elsewhere without changing getTopUrl.
     */
    protected String wrapUrl(String url) {
        return url;
    }

    @Override
    public String getSearchUrl(String query, SharedPreferences prefs) {
        return "http://redirect.example/redirect?site=auctions.yahoo.co.jp&q="
                + ResultValidator.urlEncode(query);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.name_yahoo_auction);
    }
}
