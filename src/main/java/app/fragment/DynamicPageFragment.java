/*
 * Shows a web page in a WebView, taking its URL and type from the activity's app settings.
 * onPreCreateView fetches those settings, createView reads them, and initViews loads the result.
 * For the trading game menu type, createView appends platform, style, language and, when the
 * activity has a launch intent, user and member query parameters. After each page load the WebView
 * client copies the allowed hosts' cookies into the settings store and puts the page title in the
 * header. Links with the app's custom scheme are caught rather than loaded, and the back key walks
 * WebView history first.
 */
package app.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

public class DynamicPageFragment extends BaseFragment {
	private SearchHistoryIntent settings;

	private WebView webView;
	
	private String pageUrl;
	
	private String pageType;

	@SuppressWarnings("deprecation")
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_dynamic_page, container, false);
		webView = (WebView) root.findViewById(R.id.web_view_dynamic_page);
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setSavePassword( false );
		webView.setWebChromeClient(new WebChromeClient());
		// The background colour comes from the theme colour table, indexed by the current theme
		// index.
		webView.setBackgroundColor( getResources().getColor( ResourceIdSets.idSet1[Util.themeIndex] ));
		webView.setWebViewClient(pageClient);
		Util.removeJsInterfaces(webView);
		if (getString(R.string.is_tablet).equalsIgnoreCase("true")) {
			webView.setInitialScale(AppUrls.initialScale);
		}
		pageUrl = settings.getStringExtra("dynamic_page_url");
		pageType = settings.getStringExtra("dynamic_page_type");
		// The theme index is mapped to a style number (0→3, 1→4, 2→6, 3→5); any other index keeps
		// the initial 3.
		if (pageType.equalsIgnoreCase("tradinggamemenu")) {
			int cms_style = 3;
			switch (Util.themeIndex) {
			case 0:
				cms_style = 3;
				break;
			case 1:
				cms_style = 4;
				break;
			case 2:
				cms_style = 6;
				break;
			case 3:
				cms_style = 5;
				break;
			}
			String param = "platform=android&style=" + cms_style + "&language=" + AppUrls.languageCodes[settings.getIntExtra("language", 0)];
			MainActivity activity = (MainActivity) getActivity();
			// User parameters are sent only when the activity holds a launch intent. A missing
			// user id becomes an empty string so the lowercasing and hashing calls still get a
			// string.
			if (activity.hasLaunchIntent()){
				String userID = activity.getUserSession().getStringExtra("user_id");
				String memberID = activity.getUserSession().getStringExtra("member_id");
				if (userID == null) {
					userID = "";
				}
				// The id is lowercased before hashing, so ids differing only in case give the same
				// username parameter.
				param += "&username=" + Util.md5Hex(userID.toLowerCase()).toLowerCase();
				param += "&memberid=" + memberID;
			}
			// The separator depends on whether the URL already has a query. For example,
			// ".../menu" becomes ".../menu?platform=android&style=4&language=..." under theme 1,
			// while ".../menu?a=1" gets "&platform=..." appended instead.
			if (pageUrl.indexOf('?') < 0) {
				pageUrl += "?";
			} else {
				pageUrl += "&";
			}
			pageUrl += param;
			Util.logMessage("DynamicPageFragment", "trading game url:" + pageUrl);
			setPageTitle("trading_game");
		}
		return root;
	}

	@Override
	protected PairedFlagIntent createRequest(int id) {
		return null;
	}

	@Override
	protected void initViews(View contentView) {
		// Runs after createView, so pageUrl already carries any appended trading game parameters.
		webView.loadUrl(pageUrl);
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// Back steps through the WebView's own history while it has any; only then does the key go
		// to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(webView.canGoBack()){
				webView.goBack();
				return true;
			}
		}
		
		return super.onKeyEvent(keyCode, event);
	}
	
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		// Must run before createView, which reads the page URL and type from these settings.
		settings = ( (MainActivity) getActivity() ).getAppSettings();
	}
	
	@Override
	protected void bindListeners( View view ) {
	}
	
	/**
	 * Combines placeholder text, chosen by access level and language, with the raw string name and
	 * hands the result to the activity.
	 */
	private void setPageTitle(String stringName) {
		MainActivity activity = (MainActivity) getActivity();
		final int language = activity.getAppSettings().getIntExtra("language", 0);
		final String titleFormat = activity.getPlaceholderText(activity.hasFullAccess(), language);
        activity.onPopupDismissed(titleFormat + stringName);
	}
	
	private WebViewClient pageClient = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {  
			super.onPageFinished(view, url);
			// Skips cookie saving and title updates once the fragment is no longer resumed or is
			// being removed.
			if (!isResumed() || isRemoving()) {
				return;
			}
			// sync cookies before reading them
			CookieSyncManager.getInstance().sync();
			
			// read the cookie of each allowed host and save them to the store
			CookieManager cookieManager = CookieManager.getInstance();
			// Slot i of the stored cookie array pairs with allowedHosts[i]. A host with no current
			// cookie keeps its previously stored value.
			String[] cookies = AppSettingsStore.loadCookies(getActivity());
			for (int i = 0; i < cookies.length; ++i) {
				String c = cookieManager.getCookie(AppUrls.allowedHosts[i]);
				if (c != null) {
					cookies[i] = c;
				}
			}
			// The activity can be gone by the time the page finishes, so the save and the title
			// update are guarded.
			if (getActivity() != null) {
				AppSettingsStore.saveCookies(getActivity(), cookies);
				( (MainActivity) getActivity() ).setHeaderTitle(view.getTitle());
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// Every URL with the custom scheme is consumed by returning true, so the WebView never
			// loads it. Only the present_login host triggers request 51 into the surface
			// container; other URLs get the default handling.
			if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("mwinner")) {
				if (uri.getHost() != null && uri.getHost().equalsIgnoreCase("present_login")) {
					( (MainActivity) getActivity() ).handleFullScreenRequest(51, null, R.id.container_surface);
				}
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	};
}
