/*
 * Central table of server addresses and fixed lookup values, all static. Host names are produced
 * once, when the class is first loaded, by passing encrypted strings to Util.decrypt. Every URL
 * field after them is built by string concatenation from those hosts, so each host must stay
 * declared above any field that uses it. Per-language URL arrays hold three entries in the order
 * of languageCodes: en, sc, tc.
 */
package com.valletro.mwinner;

public class AppUrls {

    /**
     * Static initializers run in textual order, so a URL field moved above the host it
     * concatenates would read null and build a string containing "null" instead of a host. An
     * exception thrown inside Util.decrypt here would surface as an ExceptionInInitializerError on
     * first use of AppUrls.
     */
    public static final String mainHost = Util.decrypt("a4303797112603f1d87febcd624cfa2f6d0c06f81cba5d225f476cd165b12b9a");
    public static final String secureHost = Util.decrypt("ce8fafb61b6355f28a3a8a741face7390574b99a8ac6fe746ff49c32b7166a1a");
    public static final String sessionHost = Util.decrypt("bf8dfe97084537c77c10ca91950bbec0965906866e5894cedfc9a948ed9f8155");
    public static final String forexHost = Util.decrypt("c2f1f13753048912b4ab9083945ef7060574b99a8ac6fe746ff49c32b7166a1a");
    public static final String altHost = Util.decrypt("03686bb50aaea9fe7ef3d9847997c3c65e7927e1193488bcd27d59a245aeed26");
    public static final String chartHost = Util.decrypt("F3801EBD76E838BFBAA2314B8FF688426E35CBFD4323EB5B81B856D3E3E33F9B");
    /**
     * Passes the same encrypted argument as mainHost.
     */
    public static final String mirrorHost = Util.decrypt("a4303797112603f1d87febcd624cfa2f6d0c06f81cba5d225f476cd165b12b9a");

    /**
     * Chart pages use plain http on chartHost and have no per-language variant.
     */
    public static final String analysisChartsUrl = "http://" + chartHost + "/web/analysis-charts.aspx";

    public static final String miniChartUrl = "http://" + chartHost + "/web/minichart.aspx";

    /**
     * Not final, unlike the other fields here, so any code can reassign it and every reader then
     * sees the new value; 100 is only the starting value.
     */
    public static int initialScale = 100;

    public static final String facebookIconUrl =
            "http://" + mainHost + "/apps/data/iphone/images/facebook_icon2.png";

    /**
     * Literal host names, not passed through Util.decrypt; the second entry starts with a dot,
     * unlike the first.
     */
    public static final String[] allowedHosts = new String[] { "hkg1.quotes.example", ".quotes.example" };

    /**
     * Index 0, 1 and 2 give the en, sc and tc pages, matching languageCodes. Each string ends with
     * an empty appid= parameter, so whatever is appended to it becomes the appid value.
     */
    public static final String[] cashHelpUrls = {
            "http://" + mainHost
                    + "/en/stocks/others/cashelp.aspx?platform=android&appid=",
            "http://" + mainHost
                    + "/sc/stocks/others/cashelp.aspx?platform=android&appid=",
            "http://" + mainHost
                    + "/tc/stocks/others/cashelp.aspx?platform=android&appid=" };

    /**
     * Same three-language layout as cashHelpUrls, also ending in an empty appid= parameter.
     */
    public static final String[] vcmHelpUrls = {
            "http://" + mainHost
                    + "/en/stocks/others/vcmhelp.aspx?platform=android&appid=",
            "http://" + mainHost
                    + "/sc/stocks/others/vcmhelp.aspx?platform=android&appid=",
            "http://" + mainHost
                    + "/tc/stocks/others/vcmhelp.aspx?platform=android&appid=" };

    /**
     * Language order en, sc, tc; unlike the help pages, the platform value here is the capitalised
     * Android.
     */
    public static final String[] commentUrls = {
            "http://" + mainHost
                    + "/en/memberinfo/mobilecomment.aspx?platform=Android",
            "http://" + mainHost
                    + "/sc/memberinfo/mobilecomment.aspx?platform=Android",
            "http://" + mainHost
                    + "/tc/memberinfo/mobilecomment.aspx?platform=Android" };

    /**
     * Here the language goes in a language= query parameter rather than a path prefix, still
     * ordered en, sc, tc.
     */
    public static final String[] productIconHelpUrls = {
            "http://" + mainHost
                    + "/apps/data/iphone/member/product-icon-help.aspx?typeid=4&platform=android&language=en",
            "http://" + mainHost
                    + "/apps/data/iphone/member/product-icon-help.aspx?typeid=4&platform=android&language=sc",
            "http://" + mainHost
                    + "/apps/data/iphone/member/product-icon-help.aspx?typeid=4&platform=android&language=tc" };

    public static final String[] regPaidUrls = {
            "http://" + mainHost
                    + "/en/memberinfo/mobileregpaidandroid.aspx",
            "http://" + mainHost
                    + "/sc/memberinfo/mobileregpaidandroid.aspx",
            "http://" + mainHost
                    + "/tc/memberinfo/mobileregpaidandroid.aspx" };

    /**
     * This array and priceAlertDetailUrls are the only URLs here built with https, both on
     * secureHost; ordered en, sc, tc.
     */
    public static final String[] priceAlertUrls = {
            "https://" + secureHost + "/en/mobile/pricealert/default.aspx?platform=android",
            "https://" + secureHost + "/sc/mobile/pricealert/default.aspx?platform=android",
            "https://" + secureHost + "/tc/mobile/pricealert/default.aspx?platform=android" };

    public static final String[] priceAlertDetailUrls = {
            "https://" + secureHost + "/en/mobile/pricealert/servicesdetail.aspx?platform=android",
            "https://" + secureHost + "/sc/mobile/pricealert/servicesdetail.aspx?platform=android",
            "https://" + secureHost + "/tc/mobile/pricealert/servicesdetail.aspx?platform=android" };

    public static final String likeFanPageUrl =
            "http://" + mainHost + "/apps/data/iphone/fb/likefanpage.aspx?platform=android";

    /**
     * The fundamental-data pages share the /apps/data/iphone/fundamental/ path with
     * platform=android; the CNHK group repeats them under a cnhk subfolder.
     */
    public static final String profileUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/profile.aspx?platform=android";

    public static final String earningsUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/earnings.aspx?platform=android";

    public static final String statisticsUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/statistics.aspx?platform=android";

    public static final String profitLossUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/profitloss.aspx?platform=android";

    public static final String balanceSheetUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/balancesheet.aspx?platform=android";

    public static final String summaryUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/summary.aspx?platform=android";

    // ---------- CNHK ---------------
    public static final String cnhkProfileUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/cnhk/profile.aspx?platform=android";

    public static final String cnhkEarningsUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/cnhk/earnings.aspx?platform=android";

    public static final String cnhkStatisticsUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/cnhk/statistics.aspx?platform=android";

    public static final String cnhkProfitLossUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/cnhk/profitloss.aspx?platform=android";

    /**
     * Spelled balanceSheet here, while balanceSheetUrl uses balancesheet; the two paths differ in
     * case.
     */
    public static final String cnhkBalanceSheetUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/cnhk/balanceSheet.aspx?platform=android";

    public static final String newsContentUrl =
            "http://" + mainHost + "/apps/data/iphone/news/newscontent.aspx?platform=android";

    public static final String csiIndicesUrl =
            "http://" + mainHost + "/apps/data/iphone/indices/csi2.aspx?platform=android";

    public static final String livePickChartUrl =
            "http://" + mainHost + "/apps/data/iphone/livepickchart.aspx?platform=android";

    /**
     * Identical to forgetPasswordPageUrl further down; both carry action=password.
     */
    public static final String forgetPasswordUrl =
            "http://" + mainHost + "/apps/data/iphone/member/forgetpassword3.aspx?action=password&platform=android";

    public static final String marketOverviewUrl =
            "http://" + mainHost + "/apps/data/iphone/fundamental/market-overview.aspx?platform=android";

    public static final String redirectUrl =
            "http://" + mainHost + "/pkages/redirect.asp";

    public static final String portfolioDistUrl =
            "http://" + mainHost + "/apps/data/iphone/portfoliodist.aspx?platform=android";

    public static final String productDemoUrl =
            "http://" + mainHost + "/apps/data/iphone/member/product-demo.aspx?platform=android";

    public static final String productFuturesDemoUrl =
            "http://" + mainHost + "/apps/data/iphone/member/product-futures-Demo.aspx?platform=android";

    /**
     * Qualifying it as AppUrls.forexHost reads the same static field as a bare forexHost would;
     * this chart path has no platform parameter.
     */
    public static final String forexChartUrl =
            "http://" + AppUrls.forexHost + "/chart/forex/forexchart-mobile.aspx";

    public static final String noticeBoxUrl =
            "http://" + mainHost + "/apps/data/iphone/others/notice-box.aspx";

    public static final String forgetPasswordPageUrl =
            "http://" + mainHost + "/apps/data/iphone/member/forgetpassword3.aspx?action=password&platform=android";

    public static final String aboutUsUrl = "http://" + mainHost + "/apps/data/iphone/member/aboutus.aspx?platform=android";
    public static final String contactUsUrl = "http://" + mainHost + "/apps/data/iphone/member/contactus2.aspx?platform=android";

	/**
	 * The two literals join into one path, /product/qwmobile/login/getsessionid.ashx. This is the
	 * only field built on sessionHost.
	 */
	public static final String sessionIdUrl = "http://" + sessionHost + "/product/" +
			"qwmobile/login/getsessionid.ashx";

	public static final String cnhkEducationUrl = "http://" + mainHost + "/apps/data/iphone/others/cnhk-education.aspx?platform=android";

	public static final String quotaBalanceUrl = "http://" + mainHost + "/apps/data/iphone/quota/cnhk/quota-balance.aspx";

    /**
     * The index order here fixes the order of every three-element per-language array above.
     */
    public static final String[] languageCodes = {
            "en", "sc", "tc"
    };

    /**
     * The array reference is final but its contents are not, so any code can overwrite an element
     * and the change is shared by all readers.
     */
    public static final int[] marketOrder = { 1, 3, 2 };

	public static final byte[] levelCodes = { 0, 1, 2 };

    /**
     * Fields declared in an interface are implicitly public, static and final. The array holds 14
     * entries, each equal to its own index, 0 through 13.
     */
    public interface IndexSequence {
        int[] indexSequence = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
    }

    /**
     * ordinal() follows declaration order, HK as 0 through US as 6, so inserting or reordering
     * constants changes any ordinal-based value.
     */
    public enum MarketCode { HK, SHA, SZA, SHB, SZB, NA, US }
}
