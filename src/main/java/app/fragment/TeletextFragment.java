/*
 * Shows a product demo page in a WebView, with a four-tab bar that selects which section of the
 * page is shown. A tab click sets selectedTab and calls updateTabs. updateTabs sets the page
 * title, disables the chosen tab's layout, icon and text, enables the others, and reloads the
 * WebView from buildTeletextUrl. Link navigations from the page are handed to MainActivity as
 * full-screen requests by linkClient. Event 31 shows or hides the tab bar.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;

/**
 * Teletext DEMO
 */
public class TeletextFragment extends BaseFragment implements OnClickListener {
	
	
	/**
	 * Index of the shown tab: 0 is bid/ask, 1 dual quote, 2 teletext and 3 brokers. The value is
	 * -1 before any click, which is shown as bid/ask.
	 */
	private int selectedTab;
	/**
	 * App settings read in onPreCreateView; buildTeletextUrl needs their language index.
	 */
	private SearchHistoryIntent intent;
	
	private RelativeLayout tabBar;
	private RelativeLayout bidAskTab, dualQuoteTab, teletextTab, brokersTab;
	private ImageView bidAskIcon, dualQuoteIcon, teletextIcon, brokersIcon;
	private View bidAskText, dualQuoteText, teletextText, brokersText;
	private WebView webView;
	
	private WebViewClient linkClient = new WebViewClient() {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The URL is passed as message, with source set to true, for page 52 in
			// container_landing. Returning true stops the WebView from navigating itself.
			MainActivity mainActivity = (MainActivity) getActivity();
			Bundle args = new Bundle();
			args.putString("message", url);
			args.putBoolean("source", true);
			mainActivity.handleFullScreenRequest(52, args, ViewIds.container_landing);
			return true;
		}
		
	};

	
	@Override
	protected PairedFlagIntent createRequest(int index) {
		return null;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_teletext_demo, container, false);
		
		tabBar = (RelativeLayout) view.findViewById(ViewIds.relative_layout_teletext_tab_bar);
		bidAskTab = (RelativeLayout) view.findViewById(ViewIds.relative_layout_teletext_bid_ask);
		dualQuoteTab = (RelativeLayout) view.findViewById(ViewIds.relative_layout_teletext_dual_quote);
		teletextTab = (RelativeLayout) view.findViewById(ViewIds.relative_layout_teletext_teletext);
		brokersTab = (RelativeLayout) view.findViewById(ViewIds.relative_layout_teletext_brokers);
		bidAskIcon = (ImageView) view.findViewById(ViewIds.image_view_bid_ask);
		dualQuoteIcon = (ImageView) view.findViewById(ViewIds.image_view_dual_quote);
		teletextIcon = (ImageView) view.findViewById(ViewIds.image_view_teletext);
		brokersIcon = (ImageView) view.findViewById(ViewIds.image_view_brokers);
		bidAskText = view.findViewById(ViewIds.text_view_bid_ask);
		dualQuoteText = view.findViewById(ViewIds.text_view_dual_quote);
		teletextText = view.findViewById(ViewIds.text_view_teletext);
		brokersText = view.findViewById(ViewIds.text_view_brokers);
		
		webView = (WebView) view.findViewById(ViewIds.web_view);
		
		return view;
	}
	
	@Override
	protected void initViews(View view) {
		selectedTab = -1;
	}
	
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		intent = ((MainActivity) getActivity()).getAppSettings();
	}

	@Override
	public void onReceiveEvent(int eventId) {
		switch(eventId) {
		case 31 :
			// isShown is true only when the bar and all of its ancestors are visible, so a bar
			// under a hidden parent is set to VISIBLE here.
			tabBar.setVisibility(tabBar.isShown() ? View.GONE : View.VISIBLE);
			break;
		}
		super.onReceiveEvent(eventId);
	}
	

	@Override
	protected void bindListeners(View view) {
		
		bidAskTab.setOnClickListener(this);
		dualQuoteTab.setOnClickListener(this);
		teletextTab.setOnClickListener(this);
		brokersTab.setOnClickListener(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.setWebViewClient(linkClient);
		
		if ( getString(R.string.is_tablet).equals("true") ) {
			// Tablets only. AppUrls.initialScale is used as a percentage scale.
			webView.setInitialScale( AppUrls.initialScale );
		}
		
		Util.removeJsInterfaces(webView);
		
		// The first load happens here with selectedTab at -1, giving the bid/ask title and a URL
		// without a section anchor.
		updateTabs();
		
		MainActivity a = (MainActivity) getActivity();
		int lang = a.getAppSettings().getIntExtra("language", 0);
		a.onPopupDismissed( a.getPlaceholderText(a.hasFullAccess(), lang) + "teletext_demo" );
	}
	/**
	 * Choose what tab to show in the tab bar
	 */
	private void updateTabs() {
		MainActivity mainActivity = (MainActivity) getActivity();
		
		// Each case disables the chosen tab's views, and a disabled view ignores clicks, so
		// tapping the current tab does not reload it. Values outside -1 to 3 change nothing and
		// load nothing.
		switch (selectedTab) {
		case 3 :
			mainActivity.setTitleTextRes(R.string.page_title_teletext_brokers);
			bidAskTab.setEnabled(true);
			dualQuoteTab.setEnabled(true);
			teletextTab.setEnabled(true);
			brokersTab.setEnabled(false);
			bidAskIcon.setEnabled(true);
			dualQuoteIcon.setEnabled(true);
			teletextIcon.setEnabled(true);
			brokersIcon.setEnabled(false);
			bidAskText.setEnabled(true);
			dualQuoteText.setEnabled(true);
			teletextText.setEnabled(true);
			brokersText.setEnabled(false);
			webView.loadUrl(buildTeletextUrl());
			break;
		case 2 :
			mainActivity.setTitleTextRes(R.string.page_title_teletext_teletext);
			bidAskTab.setEnabled(true);
			dualQuoteTab.setEnabled(true);
			teletextTab.setEnabled(false);
			brokersTab.setEnabled(true);
			bidAskIcon.setEnabled(true);
			dualQuoteIcon.setEnabled(true);
			teletextIcon.setEnabled(false);
			brokersIcon.setEnabled(true);
			bidAskText.setEnabled(true);
			dualQuoteText.setEnabled(true);
			teletextText.setEnabled(false);
			brokersText.setEnabled(true);
			webView.loadUrl(buildTeletextUrl());
			break;
		case 1 :
			mainActivity.setTitleTextRes(R.string.page_title_teletext_dual_quote);
			bidAskTab.setEnabled(true);
			dualQuoteTab.setEnabled(false);
			teletextTab.setEnabled(true);
			brokersTab.setEnabled(true);
			bidAskIcon.setEnabled(true);
			dualQuoteIcon.setEnabled(false);
			teletextIcon.setEnabled(true);
			brokersIcon.setEnabled(true);
			bidAskText.setEnabled(true);
			dualQuoteText.setEnabled(false);
			teletextText.setEnabled(true);
			brokersText.setEnabled(true);
			webView.loadUrl(buildTeletextUrl());
			break;
		case -1 :
		// -1 shares the bid/ask appearance, although buildTeletextUrl adds no anchor for it.
		case 0 :
			mainActivity.setTitleTextRes(R.string.page_title_teletext_bid_ask);
			bidAskTab.setEnabled(false);
			dualQuoteTab.setEnabled(true);
			teletextTab.setEnabled(true);
			brokersTab.setEnabled(true);
			bidAskIcon.setEnabled(false);
			dualQuoteIcon.setEnabled(true);
			teletextIcon.setEnabled(true);
			brokersIcon.setEnabled(true);
			bidAskText.setEnabled(false);
			dualQuoteText.setEnabled(true);
			teletextText.setEnabled(true);
			brokersText.setEnabled(true);
			webView.loadUrl(buildTeletextUrl());
			break;
		}
	}
	
	/**
	 * Construct URL by language of mobile setting
	 * @return teletext product demo page URL by language
	 */
	public String buildTeletextUrl() {

		String url = AppUrls.productDemoUrl;
		// Theme index to style uses the same mapping as the notice page: 0 gives 3, 1 gives 4, 2
		// gives 6 and 3 gives 5; any other index keeps 3.
		int style = 3;
		switch (Util.themeIndex) {
		case 0 :
			style = 3;
			break;
		case 1 :
			style = 4;
			break;
		case 2 :
			style = 6;
			break;
		case 3 :
			style = 5;
			break;
		}
		url += "&style=" + style;	
		
		// The language index defaults to 2 when it is missing, and here the tablet flag is
		// compared case-insensitively.
		url += "&language=" + AppUrls.languageCodes[intent.getIntExtra("language", 2)];
		
		// In case for HD version, set the viewport property
		if ( getString(R.string.is_tablet).equalsIgnoreCase("true") ) {
			url += "&enableviewport=0";
		}

		// Check the sub menu selected
		switch (selectedTab) {
		// Example: theme 1 and tab 1 on a phone give
		// productDemoUrl&style=4&language=<code>#DualQuote.
		case 0 :
			url = url + "#Quote";
			break;
		case 1 :
			url = url + "#DualQuote";
			break;
		case 2 :
			url = url + "#Teletext";
			break;
		case 3 :
			url = url + "#Broker";
			break;
		}
		
		return url;
	}
	
	@Override
	public void onClick(View v) {
		
		// Ids other than the four tabs leave selectedTab unchanged, but updateTabs still reloads
		// the current section.
		switch  (v.getId()) {
		case ViewIds.relative_layout_teletext_bid_ask :
			selectedTab = 0;
			break;
		case ViewIds.relative_layout_teletext_brokers :
			selectedTab = 3;
			break;
		case ViewIds.relative_layout_teletext_dual_quote :
			selectedTab = 1;
			break;
		case ViewIds.relative_layout_teletext_teletext :
			selectedTab = 2;
			break;
		}
		
		updateTabs();
	}
	
}
