/*
 * Describes an electronics retailer search target with hard-coded Japanese names instead of string
 * resources and a fixed top page. Its search URL puts the URL-encoded query in the word parameter
 * and leaves cate and ginput empty.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;

public class YodobashiSite extends SearchSite {
    @Override
    public String getDomain() {
        return "yodobashi.com";
    }

    @Override
    public String getShortName(Context context) {
        return "ヨドバシ";
    }

    @Override
    public String getTopUrl(SharedPreferences prefs) {
        return "http://www.yodobashi.com";
    }

    @Override
    public String getSearchUrl(String query, SharedPreferences prefs) {
        return String.format("http://www.yodobashi.com/ec/category/index.html?cate=&word=%s&ginput=", ResultValidator.urlEncode(query));
    }

    @Override
    public String getName(Context context) {
        return "ヨドバシ.com";
    }

}
