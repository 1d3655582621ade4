/*
 * Search-site entry for books.rakuten.co.jp. It inherits from RakutenIchibaSite to reuse
 * buildAffiliateUrl and the affiliate id, and replaces the domain, names and both URLs, each of
 * which is wrapped by that inherited method.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;
import net.garrario.android.pricesearch.R;

/** 楽天ブックス */
public class RakutenBooksSite extends RakutenIchibaSite {
    @Override
    public String getDomain() {
        return "books.rakuten.co.jp";
    }

    @Override
    public String getShortName(final Context context) {
        return context.getString(R.string.name_rakuten_books_short);
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return buildAffiliateUrl("http://books.rakuten.co.jp/");
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        // The query is encoded in EUC-JP and placed in sitem with g=000; the complete search URL
        // is then encoded again as a whole inside the wrapper.
        return buildAffiliateUrl("http://search.books.rakuten.co.jp/bksearch/nm?g=000&sitem=" + ResultValidator.urlEncode(query, "EUC-JP"));
    }

    @Override
    public String getName(final Context context) {
        return context.getString(R.string.name_rakuten_books);
    }
}
