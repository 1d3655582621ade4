/*
 * Search-site entry for kosho.or.jp with fixed names. Its search URL carries the encoded query in
 * search_word inside a fixed set of listing parameters.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;

/** 日本の古本屋 */
public class KoshoSite extends SearchSite {
    @Override
    public String getDomain() {
        return "kosho.or.jp";
    }

    @Override
    public String getShortName(final Context context) {
        return "日本の古本屋";
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return "https://www.kosho.or.jp/";
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        // Only search_word varies; the other parameters fix page 1, up to 50 results, "like"
        // matching on name, author, publisher and comment, in-stock items only, and score order.
        return String.format("https://www.kosho.or.jp/products/list.php?mode=search_retry&search_pageno=1&quantity=1&search_word=%s&search_name_matchtype=like&search_author_matchtype=like&search_publisher_matchtype=like&search_comment4_matchtype=like&search_only_has_stock=1&search_orderby=score&search_sorttype=asc&search_page_max=50", ResultValidator.urlEncode(query));
    }

    @Override
    public String getName(final Context context) {
        return "日本の古本屋";
    }
}
