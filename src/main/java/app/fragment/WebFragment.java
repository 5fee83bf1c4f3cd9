/*
 * Shows a web page in a WebView. Its address comes from the fragment arguments or, when there are
 * none, from the page id plus the stored language and theme settings. onPreCreateView picks the
 * URL, createView configures the WebView per page id, bindListeners attaches a navigation client
 * and sets the header title and tab states, and onResume loads the URL. Events 48, 49 and 57
 * switch the page id, rebuild the URL and reload it in place. Once a page has finished loading,
 * navigation is sent to a full-screen page when the target fails Util.isSafeUrl or the flag
 * argument is set.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.core2.AppConfig;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Chooses the URL, zoom, layer type and header setup. onReceiveEvent can change it at run
	 * time.
	 */
	private int pageId;
	/**
	 * Stays empty when the arguments bundle exists but is empty, or when resolvePageUrl has no
	 * case for pageId. It becomes null if the arguments lack a message.
	 */
	private String url = "";
	private String currentTitle;
	private String mainTitle;
	private WebView webView;
	/**
	 * App settings holder, read for the language index and passed on when the quota tab is saved.
	 */
	private SearchHistoryIntent intent;
	private boolean disclaimerEnabled = false;
	/**
	 * Set from the flag argument. When true, page titles go to the header, the theme background is
	 * skipped, and every navigation after a finished load opens full screen.
	 */
	private boolean flagged = false;

	public WebFragment() {
	}

	public WebFragment(int pageId) {
		this.pageId = pageId;
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity activity = (MainActivity) getActivity();
		intent = activity.getAppSettings();
		currentTitle = activity.getDisplayedTitle();
		Bundle bundle = getArguments();

		// Arguments take precedence. Their values are copied into fields and the bundle is then
		// cleared, so a later pass over the same instance finds it empty, runs neither branch and
		// keeps the earlier field values.
		if (bundle != null && !bundle.isEmpty()) {
			url = bundle.getString("message");
			mainTitle = bundle.getString("main_title");
			flagged = bundle.getBoolean("flag");
			disclaimerEnabled = bundle.getBoolean("disclaimer", false);
			Util.logMessage("WebFragment", url);
			bundle.clear();
		} else if (bundle == null) {
			// Only a missing bundle derives the URL from pageId; an empty bundle leaves url
			// unchanged.
			resolvePageUrl();
		}

		Util.logInfo("test", "pageid=" + pageId);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_web, container, false);
		root.setOnClickListener(this);
		webView = (WebView) root.findViewById(R.id.web_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);

		// The disclaimer option turns the wide viewport off; overview mode stays on in both cases.
		if (disclaimerEnabled) {
			webSettings.setUseWideViewPort(false);
		} else {
			webSettings.setUseWideViewPort(true);
		}

		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setAllowFileAccess(true);

		if (pageId == 120) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// Every page except 117 and 120 is rendered with a software layer.
		if (pageId != 117 && pageId != 120 ) { // CS / JD URL
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		Util.removeJsInterfaces(webView);
		// Page titles reach the header only for flagged pages. getActivity is checked because it
		// returns null once the fragment is detached, and the callback can still arrive then.
		if (flagged) {
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					if (!TextUtils.isEmpty(title)) {
						MainActivity activity = (MainActivity) getActivity();
						if (activity != null) {
							activity.setHeaderTitle(title);
						}
					}
				}
			});
		}

		// Pages 85, 89 and 103 disable zoom. All others allow it, including 88 and 90, which
		// simply fall into default.
		switch (pageId) {
			case 89:
			case 85:
			case 103:
				webView.getSettings().setSupportZoom(false);
				break;
			case 88:
			case 90:
			default:
				webView.getSettings().setSupportZoom(true);
				break;
		}

		return root;
	}

	@Override
	protected void initViews(View root) {

	}

	@Override
	protected PairedFlagIntent createRequest(int flag) {
		return null;
	}

	/**
	 * Client for every page except 90. pageLoaded is false from each page start until that page
	 * finishes, so redirects during a load stay inside the WebView.
	 */
	private WebViewClient defaultClient = new WebViewClient() {

		private boolean pageLoaded = false;

		@Override
		public void onPageFinished(WebView view, String url) {
			// Cookies are synced after each page finishes.
			CookieSyncManager.getInstance().sync();
			pageLoaded = true;
		}

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			pageLoaded = false;
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				String loadUrl) {
			Util.logInfo("WebFragment",
					"shouldOverrideUrlLoading:" + loadUrl);

			// Returning false while a load is in progress lets the WebView follow the link itself.
			if (pageLoaded) {
				MainActivity activity = (MainActivity) getActivity();
				// Unsafe targets, or any target on a flagged page, are URL-decoded and handed to
				// the activity as page 52 in the landing container; returning true stops the
				// WebView from loading them. If decoding throws, the message passed on is an empty
				// string.
				if (!Util.isSafeUrl(loadUrl) || flagged) {
					String decodedUrl = "";
					try {
						decodedUrl = URLDecoder.decode(loadUrl, "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					}

					Bundle bundle = new Bundle();
					bundle.putString("message", decodedUrl);
					activity.handleFullScreenRequest(52, bundle, R.id.container_landing);
					return true;

				} else {
					return super.shouldOverrideUrlLoading(view, loadUrl);
				}
			} else {
				return false;
			}
		}

	};

	/**
	 * Used only for page 90. It sets the activity title from a marker in the target URL and always
	 * returns false, so the WebView still loads every link.
	 */
	private WebViewClient introClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				String loadUrl) {
			Util.logInfo("WebFragment",
					"shouldOverrideUrlLoading:" + loadUrl);
			if (loadUrl.contains("szhk")) {
				((MainActivity) getActivity())
						.setTitleTextRes(R.string.page_title_sz_hk_introduction);
			} else if (loadUrl.contains("cnhk")) {
				((MainActivity) getActivity())
						.setTitleTextRes(R.string.page_title_northbound_introduction);
			}
			return false;
		}

	};

	/**
	 * Builds the quota balance URL. Style maps themeIndex 0/1/2/3 to 3/4/6/5 (other indexes keep
	 * 3), and chgstyle is 1 when signMultiplier is 1 and 2 otherwise. Example: language 0,
	 * themeIndex 2, signMultiplier 0 and pageId 103 give quotaBalanceUrl?language=<code
	 * 0>&style=6&chgstyle=2&market_id=szconnect. The language index must lie within languageCodes.
	 */
	private String buildLandingUrl(int language) {
		int style = 3;
		if (Util.themeIndex == 1)
			style = 4;
		if (Util.themeIndex == 2)
			style = 6;
		if (Util.themeIndex == 3)
			style = 5;

		int chgStyle = 2;
		if (Util.signMultiplier == 1)
			chgStyle = 1;

		// Default for page 89 and any other id. Because it is appended after market_id=, it also
		// adds a separate showtab=1 parameter.
		String options = "hkconnect&showtab=1";
		switch (this.pageId) {
		case 85:
			options = "shconnect";
			break;
		case 103:
			options = "szconnect";
			break;
		}

		String url = AppUrls.quotaBalanceUrl
				+ "?language=" + AppUrls.languageCodes[language]
				+ "&style="
				+ style
				+ "&chgstyle="
				+ chgStyle
				+ "&market_id=" + options;
		return url;
	}

	@Override
	public void onReceiveEvent(int eventCode) {
		// Each handled event sets pageId, rebuilds url and loads it into the existing WebView, so
		// createView must already have run. bindListeners is not called here, so the client and
		// header tab states are not re-applied by this method.
		switch (eventCode) {
			case 48:
				pageId = 85;
				resolvePageUrl();
				webView.loadUrl(url);
				AppSettingsStore.saveTradingQuotaLastAccessTabHk(getActivity(), intent);
				onPageShown();
				break;
			case 49:
				pageId = 89;
				resolvePageUrl();
				webView.loadUrl(url);
				AppSettingsStore.saveTradingQuotaLastAccessTabHk(getActivity(), intent);
				onPageShown();
				break;
			case 57:
				pageId = 103;
				resolvePageUrl();
				webView.loadUrl(url);
				AppSettingsStore.saveTradingQuotaLastAccessTabHk(getActivity(), intent);
				onPageShown();
				break;
			default:
				super.onReceiveEvent(eventCode);
		}
	}

    /**
     * Fills url from pageId and the stored language index, which defaults to 0. A pageId or
     * language with no matching case leaves url as it was.
     */
    private void resolvePageUrl() {
        int language = intent.getIntExtra("language", 0);
        switch (pageId) {
            case 85:
            case 103:
                // Shenzhen Stock Connect
                url = buildLandingUrl(language);
                break;
            case 89:
                url = buildLandingUrl(language);
                break;
            case 88:
            case 90:
                url = AppUrls.cnhkEducationUrl;
                int chgStyle = 2;
                if (Util.signMultiplier == 1)
                    chgStyle = 1;
                int style = 3;
                // Same theme-to-style mapping as buildLandingUrl.
                switch (Util.themeIndex) {
                    case 0:
                        style = 3;
                        break;
                    case 1:
                        style = 4;
                        break;
                    case 3:
                        style = 5;
                        break;
                    case 2:
                        style = 6;
                        break;
                }
                // Parameters are joined with & rather than ?, so this relies on cnhkEducationUrl
                // already carrying a query. Language falls back to index 2 here, not the 0 used
                // elsewhere.
                url += "&language=" + AppUrls.languageCodes[intent.getIntExtra("language", 2)] + "&style=" + style + "&chgstyle=" + chgStyle + "&showtab=1";
                // The viewport is disabled when the is_tablet string equals true (ignoring case)
                // or Util.isQnxOs returns true.
                if (getString(R.string.is_tablet).equalsIgnoreCase("true") || Util.isQnxOs()) {
                    url += "&enableviewport=0";
                }
                break;
            case 111:
                switch (intent.getIntExtra("language", 0)) {
                    case 0:
                        url = "http://www.broker-contact.example/en/AboutUs/Contact-Paths";
                        break;
                    case 1:
                        url = "http://www.broker-contact.example/gb/AboutUs/Contact-Paths";
                        break;
                    case 2:
                        url = "http://www.broker-contact.example/AboutUs/Contact-Paths";
                        break;
                }
                break;
            case 117:
                String locale = "";
                // An unmatched language leaves locale empty, which produces locale= with no value.
                switch (intent.getIntExtra("language", 0)) {
                    case 0:
                        locale = "en_US";
                        break;
                    case 1:
                        locale = "zh_CN";
                        break;
                    case 2:
                        locale = "zh_TW";
                        break;
                }
                url = "https://portal.brokerage.example/app-message/#/dashboard?mode=app&locale=" + locale;
                break;
            case 120:
                url = "https://chat-yanxi.jd.com/hindex.htm?entrance=10000&tenantId=YOUR_TENANT_ID#/";
                break;
            case 131:
                switch (intent.getIntExtra("language", 0)) {
                    case 0:
                        url = AppConfig.activeConfig + "/CMSHK_DeleteAccount_EN.html";
                        break;
                    case 1:
                        url = AppConfig.activeConfig + "/CMSHK_DeleteAccount_SC.html";
                        break;
                    case 2:
                        url = AppConfig.activeConfig + "/CMSHK_DeleteAccount_TC.html";
                        break;
                }
                break;
        }
        Util.logWarning("WebFragment", "pageID=" + pageId + "; url=" + url);
    }

	@Override
	protected void bindListeners(View root) {
		MainActivity activity = (MainActivity) getActivity();

		// Page 90 gets the title-setting client; every other page gets the redirecting one.
		if (pageId == 90) {
			webView.setWebViewClient(introClient);
		} else {
			webView.setWebViewClient(defaultClient);
		}

		// Flagged pages keep the page's own background. Others get the theme colour picked by
		// themeIndex.
		if (!flagged)
			webView.setBackgroundColor(getResources().getColor(ResourceIdSets.id60[Util.themeIndex]));
		// mainTitle is shown only for unflagged pages outside 85, 89, 103, 88 and 90, and only
		// when the arguments supplied it.
		if (pageId != 89 && pageId != 85 && pageId != 103 && pageId != 88 && pageId != 90 && !flagged) {
			if (mainTitle != null) {
				activity.setHeaderTitle(mainTitle);
			}
		}

		if (pageId == 89 || pageId == 85 || pageId == 103) {
			// The tab of the current page is disabled and drawn with the selected color
			switch (pageId) {
				case 103:
					activity.setSubTitleRes(R.string.sz_hk_sz_share);
					activity.setLeftEnabled(true);
					activity.setShortcutCenterEnabled(true);
					activity.setRightEnabled(false);
					activity.setLeftTextColor(ResourceIdSets.normalTabColors[Util.themeIndex]);
					activity.setCenterTextColor(ResourceIdSets.normalTabColors[Util.themeIndex]);
					activity.setRightTextColor(ResourceIdSets.selectedTabColors[Util.themeIndex]);
					break;
				case 89:
					activity.setSubTitleRes(R.string.sh_hk_sb_share);
					activity.setLeftEnabled(false);
					activity.setShortcutCenterEnabled(true);
					activity.setRightEnabled(true);
					activity.setLeftTextColor(ResourceIdSets.selectedTabColors[Util.themeIndex]);
					activity.setCenterTextColor(ResourceIdSets.normalTabColors[Util.themeIndex]);
					activity.setRightTextColor(ResourceIdSets.normalTabColors[Util.themeIndex]);
					break;
				case 85:
					activity.setSubTitleRes(R.string.sh_hk_nb_share);
					activity.setLeftEnabled(true);
					activity.setShortcutCenterEnabled(false);
					activity.setRightEnabled(true);
					activity.setLeftTextColor(ResourceIdSets.normalTabColors[Util.themeIndex]);
					activity.setCenterTextColor(ResourceIdSets.selectedTabColors[Util.themeIndex]);
					activity.setRightTextColor(ResourceIdSets.normalTabColors[Util.themeIndex]);
					break;
			}
		}
	}

	/**
	 * Callback function when the page is being shown
	 */
	public void onPageShown() {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads url again on every resume, whether it came from the arguments, pageId or an event.
		// webView must already exist.
		webView.loadUrl(url);
		onPageShown();
	}
}
