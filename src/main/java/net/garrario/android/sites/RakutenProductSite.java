/*
 * Search-site entry for product.rakuten.co.jp. It inherits from RakutenIchibaSite to reuse
 * buildAffiliateUrl and the affiliate id, and replaces the domain, names and both URLs, each of
 * which is wrapped by that inherited method.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;
import net.garrario.android.pricesearch.R;

/** 楽天プロダクト */
public class RakutenProductSite extends RakutenIchibaSite {
    @Override
    public String getDomain() {
        return "product.rakuten.co.jp";
    }

    @Override
    public String getShortName(final Context context) {
        return context.getString(R.string.name_rakuten_product_short);
    }

    @Override
    public String getTopUrl(final SharedPreferences prefs) {
        return buildAffiliateUrl("http://product.rakuten.co.jp/");
    }

    @Override
    public String getSearchUrl(final String query, final SharedPreferences prefs) {
        // The query is encoded into q with search_mode=1, and the complete URL is then encoded
        // again as a whole inside the wrapper.
        return buildAffiliateUrl(String.format("http://product.rakuten.co.jp/search/?q=%s&search_mode=1", ResultValidator.urlEncode(query)));
    }

    @Override
    public String getName(final Context context) {
        return context.getString(R.string.name_rakuten_product);
    }
}
