/*
 * Shows a market overview web page in a WebView and turns links in the app's own URL scheme into
 * native navigation. buildUrl adds language, theme style, change-colour style and device flags to
 * the base URL, and the page is reloaded with it on every resume. Scheme links are dispatched on
 * their "target" query parameter, update shared settings and open a quote, news or other page,
 * telling the close listener first if one is set. onDestroy tears the WebView down and restores
 * the default orientation.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

import java.util.ArrayList;

public class MarketOverviewFragment extends BaseFragment implements View.OnClickListener {

	private WebView webView;
	private Button settingButton;
	private Button closeButton;
	private FrameLayout popupContainer;
	private SearchHistoryIntent prefs;
	private OnCloseListener closeListener;
	
	private String buildUrl() {
		String style = "";
		int chgStyle = 0;
		if (Util.signMultiplier == 1) {
			chgStyle = 1;
		} else {
			chgStyle = 2;
		}
		// Maps the theme index to a style code; any unknown index falls back to the same code as
		// index 0.
		switch (Util.themeIndex) {
		case 0:
			style = "3";
			break;
		case 1:
			style = "4";
			break;
		case 2:
			style = "6";
			break;
		case 3:
			style = "5";
			break;
		default:
			style = "3";
			break;
		}
		// The language code is taken by index from AppUrls.languageCodes, using index 2 when no
		// language is stored.
		String url = AppUrls.marketOverviewUrl + "&language=" + AppUrls.languageCodes[prefs.getIntExtra("language", 2)] + "&style=" + style + "&chgstyle=" + chgStyle;
		if (((MainActivity)getActivity()).isVersion2()) {
			url = url + "&version=2";
		}
		// Tablets and QNX devices get enableviewport=0, matching createView, where they are the
		// ones that skip the wide viewport.
		if (getString(R.string.is_tablet).equalsIgnoreCase("true")) {
			url += "&enableviewport=0";
		} else if (Util.isQnxOs()) {
			url += "&enableviewport=0";
		}
		Util.logMessage("MarketOverviewFragment", "url: " + url);
		return url;
	}

	@Override
	protected PairedFlagIntent createRequest(int requestPart) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_market_overview, container, false);
		popupContainer = (FrameLayout) view.findViewById(R.id.layout_popup_container);
		webView = (WebView) view.findViewById(R.id.web_view);
		// The wide viewport is turned on only for phones not running QNX.
		if (!(getString(R.string.is_tablet).equals("true"))) {
			if (!Util.isQnxOs()) {
				webView.getSettings().setUseWideViewPort(true);
			}
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		Util.removeJsInterfaces(webView);
		settingButton = (Button) view.findViewById(R.id.button_setting);
		closeButton = (Button) view.findViewById(R.id.button_close);
		return view;
	}
	
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		// Loaded before the view is built so buildUrl and the link handler can read the settings.
		prefs = ((MainActivity) getActivity()).getAppSettings();
	}

	@Override
	protected void initViews(View view) {
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void bindListeners(View view) {
		if (getString(R.string.is_tablet).equals("true")) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Initial scale is density × 100 on tablets, so density 2.0 gives 200; QNX phones use
			// half that, 100 at the same density; other phones keep the WebView default.
			webView.setInitialScale((int)(metrics.density * 100f));
		} else {
			if (Util.isQnxOs()) {
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				webView.setInitialScale((int)(metrics.density * 50f));
			}
		}
		webView.getSettings().setSavePassword(false);
		webView.setWebViewClient(this.urlClient);
		// Background colour comes from the theme's colour set, indexed by Util.themeIndex.
		webView.setBackgroundColor(this.getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
		settingButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	public void setCloseListener(OnCloseListener closeListener) {
		this.closeListener = closeListener;
	}

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		switch (v.getId()) {
		case R.id.button_close:
			if (this.closeListener != null) {
				this.closeListener.onClose();
			}
			// Closing is done by passing a back key press, with a null event, to the activity
			// after the listener has run.
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			break;
		case R.id.button_setting:
			Bundle data = new Bundle();
			data.putInt("page", 8);
			activity.openPageWithBundle(54, data);
			break;
		default:
			break;
		}
	}

	private WebViewClient urlClient = new WebViewClient() {
		// Handles mwinner links natively and returns true for them, so the WebView itself still
		// processes every other URL.
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MainActivity activity = (MainActivity) getActivity();
			Uri uri = Uri.parse(url);
			if (uri.getScheme() != null) {
				if (uri.getScheme().equals("mwinner")) {
					if (MarketOverviewFragment.this.closeListener != null) {
						MarketOverviewFragment.this.closeListener.onClose();
					}
					// Each known target updates settings and opens a page; an unknown or absent
					// target still returns true, so the link is consumed without navigating.
					String target = uri.getQueryParameter("target");
					Util.logMessage("MarketOverviewFragment", "target:" + target);
					if ("quote".equals(target)) {
						String symbol = uri.getQueryParameter("symbol");
						// The symbol must parse as an integer; it is saved as the latest search
						// and last quote before the page is chosen.
						prefs.addLatestSearch(Integer.parseInt(symbol));
						prefs.putExtra("last_quote", Integer.parseInt(symbol));
						AppSettingsStore.saveLatestSearch(getActivity(), prefs);
						// Type 1 opens 84 and 2 opens 0; type 0 defers to "last_access_quote",
						// where 1 opens 84 and anything else 0; any other type opens nothing.
						int defaultQuoteType = prefs.getIntExtra("default_quote_type", 2);
						switch (defaultQuoteType) {
						case 1:
							activity.openPage(84);
							break;
						case 2:
							activity.openPage(0);
							break;
						case 0:
							int lastAccessQuoteType = prefs.getIntExtra("last_access_quote", 2);
							if (lastAccessQuoteType == 1) {
								activity.openPage(84);
							} else {
								activity.openPage(0);
							}
							break;
						default:
							break;
						}
					} else if ("newsheadline".equals(target)) {
						// Builds a fresh stack [5, 62], since add(0, 5) puts 5 ahead of 62, and
						// saves it in place of the stored one.
						ArrayList<Integer> pageStack = new ArrayList<Integer>();
						pageStack.add(Integer.valueOf(62));
						pageStack.add(0, Integer.valueOf(5));
						prefs.putExtra("page_stack", pageStack);
						AppSettingsStore.savePageStack(getActivity(), prefs);
						String sourceId = uri.getQueryParameter("sourceID");
						String headlineId = uri.getQueryParameter("categoryID");
						// Resets the headline state so the news page starts from page 1 and
						// reloads its data.
						prefs.putExtra("news_headline_category_id", headlineId);
						prefs.putExtra("news_content_source_id", sourceId);
						prefs.putExtra("company_news", false);
						prefs.putExtra("refresh_news_data", true);
						prefs.putExtra("news_content_page_no", 1);
						prefs.putExtra("news_headline_last_visit", 0);
						prefs.putExtra("news_headline_title", R.string.page_title_news);
						((MainActivity) getActivity()).openPage(6);
					} else if ("newscontent".equals(target)) {
						// Same [5, 62] stack as for headlines, saved before the content page
						// opens.
						ArrayList<Integer> pageStack = new ArrayList<Integer>();
						pageStack.add(Integer.valueOf(62));
						pageStack.add(0, Integer.valueOf(5));
						prefs.putExtra("page_stack", pageStack);
						AppSettingsStore.savePageStack(getActivity(), prefs);
						String newsId = uri.getQueryParameter("newsID");
						String sourceId = uri.getQueryParameter("sourceID");
						String headlineId = uri.getQueryParameter("categoryID");
						prefs.putExtra("news_content_news_id", newsId);
						prefs.putExtra("news_headline_category_id", headlineId);
						prefs.putExtra("news_content_source_id", sourceId);
						prefs.putExtra("display_headline_box", false);
						((MainActivity) getActivity()).openPage(33);
					} else if ("upcomingipo".equals(target)) {
						((MainActivity) getActivity()).resetAndShowFragment(28, null);
					} else if ("tradingquota".equals(target)) {
						((MainActivity) getActivity()).resetAndShowFragment(89, null);
					} else if ("USDHKD".equals(target)) {
						((MainActivity) getActivity()).resetAndShowFragment(94, null);
					}
					return true;
				}
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	};

	@Override
	public void onDestroy() {
		// webView is nulled at the end, so a second call skips the teardown.
		if (webView != null) {
			webView.stopLoading();
			// The client is detached and dropped before destroy so no link callback reaches this
			// fragment afterwards.
			webView.setWebViewClient(null);
			urlClient = null;
			popupContainer.removeAllViews();
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
		MainActivity activity = (MainActivity) getActivity();
		// Restores the default orientation (the fragment's) once this fragment is destroyed.
		activity.setRequestedOrientation(getDefaultOrientation());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The URL is rebuilt on every resume, so theme, language or change-style settings altered
		// elsewhere show up on return.
		webView.loadUrl(buildUrl());
		MainActivity activity = (MainActivity) getActivity();
		int language = activity.getAppSettings().getIntExtra("language", 2);
		activity.trackPage(activity.getTrackingPrefix(activity.hasFullAccess(), language) + "mkt_overview");
	}

	/**
	 * Told when this fragment closes itself, either through the close button or when an app-scheme
	 * link is followed.
	 */
	public interface OnCloseListener {
		void onClose();
	}
}
