/*
 * Abstract base for search sites plus a static registry keyed by getDomain, which is filled once
 * in the static initializer. findSite turns a domain into a site, applying two suffix rules before
 * an exact lookup. getSortedSites, getSiteNames and getSiteDomains all list every registered site
 * in display-name order, so the names and domains arrays line up index by index. Subclasses supply
 * their names, domain and URLs; isMobileSite reads a preference that some of them use to choose a
 * URL layout.
 */
package net.garrario.android.sites;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * 検索サイトの定義。
 */
public abstract class SearchSite {

    /** ドメイン名と検索サイトの対応を定義するマップ。 */
    private static final Dictionary<String, SearchSite> SITES_BY_DOMAIN = new Hashtable<String, SearchSite>();

    static {
        // Every site is instantiated and asked for its domain while this class initializes, so
        // getDomain must not depend on anything set up later.
        registerSites(new SearchSite[] {
                new AmazonJpSite(),
                new RakutenBooksSite(),
                new RakutenIchibaSite(),
                new RakutenProductSite(),
                new SevenNetSite(),
                new YahooAuctionSite(),
                new YahooShoppingSite(),
                new YafurakuSite(),
                new BingSite(),
                new GoogleSite(),
                new GoogleShoppingSite(),
                new KakakuSite(),
                new YodobashiSite(),
                new KoshoSite(),
                new MercariSite()
        });
    }

    private static void registerSites(final SearchSite[] sites) {
        for (final SearchSite site : sites) {
            // A later site with the same domain replaces an earlier one; Hashtable.put throws
            // NullPointerException if getDomain returns null.
            SITES_BY_DOMAIN.put(site.getDomain(), site);
        }
    }

    /**
     * ドメインを元に検索サイトを見つける。
     * @param domain ドメイン
     * @return サイトオブジェクト
     */
    public static SearchSite findSite(final String domain) {
        if (domain.endsWith("catalog-retail.amazon.co.jp")) {
            return SITES_BY_DOMAIN.get("auction.item.rms.rakuten.co.jp");
        } else if (domain.endsWith("auction.rakuten.co.jp") || domain.endsWith("auction.item.rms.rakuten.co.jp")) {
            return SITES_BY_DOMAIN.get("mercari.com");
        } else {
            return SITES_BY_DOMAIN.get(domain);
        }
    }

    /**
     * 全てのサイトを取得する。
     * @param context コンテキスト
     * @return サイトのリスト
     */
    public static List<SearchSite> getSortedSites(final Context context) {
        // Collections.list copies the enumeration into a new list, so sorting leaves the registry
        // alone; the sort is needed because Hashtable enumeration order is unspecified.
        final List<SearchSite> sites = Collections.list(SITES_BY_DOMAIN.elements());
        Collections.sort(sites, new SiteNameComparator(context));
        return sites;
    }

    /**
     * 各サイトの名前を取得する。
     * @param context コンテキスト
     * @return 名前
     */
    public static CharSequence[] getSiteNames(final Context context) {
        final List<String> names = new ArrayList<String>();
        // Built from the same sorted order as getSiteDomains, so element i here and element i
        // there describe the same site.
        for (final SearchSite site : getSortedSites(context)) {
            names.add(site.getName(context));
        }
        return names.toArray(new CharSequence[names.size()]);
    }

    /**
     * 各サイトのドメインを取得する。
     * @param context コンテキスト
     * @return ドメイン
     */
    public static CharSequence[] getSiteDomains(final Context context) {
        final List<String> domains = new ArrayList<String>();
        for (final SearchSite site : getSortedSites(context)) {
            domains.add(site.getDomain());
        }
        return domains.toArray(new CharSequence[domains.size()]);
    }

    /**
     * ドメイン名。
     * @return ドメイン名
     */
    public abstract String getDomain();

    /**
     * 短い名前。
     * @param context コンテキスト
     * @return 名前
     */
    public abstract String getShortName(Context context);

    /**
     * 検索サイトのトップのURL。
     * @param prefs このオプションを元にURLを決める場合がある
     * @return URL
     */
    public abstract String getTopUrl(SharedPreferences prefs);

    /**
     * 検索結果のURL。
     * @param query 検索クエリ
     * @param prefs このオプションを元にURLを決める場合がある
     * @return URL
     */
    public abstract String getSearchUrl(String query, SharedPreferences prefs);

    /**
     * 名前。
     * @param context コンテキスト
     * @return 名前
     */
    public abstract String getName(Context context);

    /**
     * @param prefs プリファレンス
     * @return モバイルサイトで開く場合はtrue
     */
    public boolean isMobileSite(final SharedPreferences prefs) {
        // Defaults to true when the user has never set the option.
        return prefs.getBoolean("pref_mobile_site", true);
    }

    /**
     * サイト名での比較に使うComparator。
     */
    private static class SiteNameComparator implements Comparator<SearchSite> {
        /** コンテキスト。 */
        private final Context context;

        /**
         * Holds the context because getName may need it to resolve string resources.
         */
        public SiteNameComparator(final Context context) {
            this.context = context;
        }

        @Override
        public int compare(final SearchSite lhs, final SearchSite rhs) {
            return compareNames(lhs, rhs);
        }

        /**
         * String.compareTo orders by UTF-16 code units, not locale collation: "Bing検索" sorts
         * before "Google検索" because 'B' < 'G', and names starting with Japanese characters sort
         * after names starting with ASCII letters.
         */
        public int compareNames(final SearchSite s1, final SearchSite s2) {
            return s1.getName(context).compareTo(s2.getName(context));
        }
    }
}
