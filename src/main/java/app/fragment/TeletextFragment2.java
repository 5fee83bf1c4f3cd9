/*
 * Hosts a four-tab teletext screen (bid/ask, dual quote, teletext, brokers) whose content depends
 * on the user's access level. A tab tap runs updateTabStates, which saves the chosen tab and
 * disables its own tab views, and then showTab. With access level above 2, showTab swaps in a
 * child fragment for that tab. Otherwise it keeps a bid/ask child and shows the other tabs as web
 * pages in a WebView. The current child receives forwarded clicks, request checks and responses.
 * It is removed on pause and rebuilt on resume from the saved tab id.
 */
package app.fragment;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import app.data.SearchHistoryIntent;
import app.model.AccountInfo;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

public class TeletextFragment2 extends BaseFragment implements View.OnClickListener {
	
	/**
	 * User session values; only access_level is read here.
	 */
	private AccountInfo mainSettings;

	/**
	 * App settings that hold the saved tab, last quote codes and other values written before
	 * opening pages.
	 */
	private SearchHistoryIntent appSettings;

	private FrameLayout containerLayout;

	private View tabBar;

	private View bidAskLayout;

	private View dualQuoteLayout;

	private View teletextLayout;

	private View brokersLayout;

	private ImageView bidAskImage;

	private ImageView dualQuoteImage;

	private ImageView teletextImage;

	private ImageView brokersImage;

	private WebView webView;

	private View textViewBidAsk;

	private View textViewDualQuote;

	private View textViewTeletext;

	private View textViewBrokers;

	/**
	 * The child fragment shown in the container; it is null after onPause and when no tab fragment
	 * could be built.
	 */
	private BaseFragment currentFragment;
	
	/**
	 * When false, child fragments get null arguments instead of this fragment's arguments;
	 * onResume resets it to true.
	 */
	private boolean useArguments = true;
	
	@Override
	public int getDefaultOrientation() {
		// Lets the user's rotation setting decide the orientation.
		return ActivityInfo.SCREEN_ORIENTATION_USER;
	}

	@Override
	protected void loadBinaryData() {
		super.loadBinaryData();
	}

	@Override
	protected PairedFlagIntent createRequest(int id) {
		return null;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View layout = inflater.inflate(R.layout.fragment_teletext, container, false);
		containerLayout = (FrameLayout)layout.findViewById(R.id.layout_teletext_container);
		bidAskLayout = layout.findViewById(R.id.relative_layout_teletext_bid_ask);
		dualQuoteLayout = layout.findViewById(R.id.relative_layout_teletext_dual_quote);
		teletextLayout = layout.findViewById(R.id.relative_layout_teletext_teletext);
		brokersLayout = layout.findViewById(R.id.relative_layout_teletext_brokers);
		bidAskImage = (ImageView) layout.findViewById(R.id.image_view_bid_ask);
		dualQuoteImage = (ImageView) layout.findViewById(R.id.image_view_dual_quote);
		teletextImage = (ImageView) layout.findViewById(R.id.image_view_teletext);
		brokersImage= (ImageView) layout.findViewById(R.id.image_view_brokers);
		webView = (WebView) layout.findViewById(R.id.web_view);
		textViewBidAsk = layout.findViewById(R.id.text_view_bid_ask);
		textViewDualQuote= layout.findViewById(R.id.text_view_dual_quote);
		textViewTeletext = layout.findViewById(R.id.text_view_teletext);
		textViewBrokers= layout.findViewById(R.id.text_view_brokers);
		tabBar = layout.findViewById(R.id.relative_layout_teletext_tab_bar);
		return layout;
	}

	@Override
	protected void initViews(View view) {
	}
	
	/**
	 * Leaves full-screen mode and hides the tab bar before switching tabs.
	 */
	private void showTab(int index) {
		((MainActivity) getActivity()).setFullScreenMode(false);
		tabBar.setVisibility(View.GONE);
		// Above access level 2, each tab gets its own native child fragment, replaced in the
		// container. An index outside 0–3 leaves currentFragment null and returns without a
		// transaction.
		if ( mainSettings.getIntExtra( "access_level", 0 ) > 2) {
			if ((currentFragment = createTabFragment(index)) == null) {
				return;
			}
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.layout_teletext_container, currentFragment, currentFragment.getClass().getCanonicalName());
			ft.commit();
		} else {
			// At lower access, the bid/ask fragment is created only once and reused. Tabs 1–3 are
			// shown as web pages loaded into the WebView on top of it.
			if (null == currentFragment) {
				if ((currentFragment = createTabFragment(0)) == null) {
					return;
				}
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.layout_teletext_container, currentFragment, currentFragment.getClass().getCanonicalName());
				ft.commit();
			}
			if(index == 0){
				webView.setVisibility(View.GONE);
			} else {
				// buildTabUrl also sets WebView, header and footer visibility as a side effect.
				webView.loadUrl(buildTabUrl(index));
			}
		}
	}
	
	/**
	 * Sets the activity title for the tab first, then builds the matching child with this fragment
	 * as parent and click listener. The teletext child registers through setExtraClickListener
	 * instead of setClickListener.
	 */
	private BaseFragment createTabFragment(int index) {
		BaseFragment fragment = null;
		switch (index) {
		case 0:
			( (MainActivity) getActivity() ).setTitleTextRes(R.string.page_title_teletext_bid_ask);
			break;
		case 1:
			( (MainActivity) getActivity() ).setTitleTextRes(R.string.page_title_teletext_dual_quote);
			break;
		case 2:
			( (MainActivity) getActivity() ).setTitleTextRes(R.string.page_title_teletext_teletext);
			break;
		case 3:
			( (MainActivity) getActivity() ).setTitleTextRes(R.string.page_title_teletext_brokers);
			break;
		default:
			break;
		}
		Bundle args = null;
		if(getArguments() != null && useArguments)
			args = getArguments();
		switch (index) {
		case 0: {
			TeletextQuoteFragment f = new TeletextQuoteFragment( this, args );
			f.setClickListener( this );
			fragment = f;
			break;
		}
		case 1: {
			TeletextDualQuoteFragment f = new TeletextDualQuoteFragment( this, args );
			f.setClickListener( this );
			fragment = f;
			break;
		}
		case 2: {
			TeletextFragment3 f = new TeletextFragment3( this, args );
			f.setExtraClickListener(this);
			fragment = f;
			break;
		}
		case 3: {
			TeletextBrokersFragment f = new TeletextBrokersFragment( this, args );
			f.setClickListener(this);
			fragment = f;
			break;
		}
		default:
			break;
		}
		return fragment;
	}

	/**
	 * Persists the tab id so onResume can restore it. The selected tab's layout, image and text
	 * are disabled, which marks it as current and stops it being tapped again, while the other
	 * three are enabled.
	 */
	private void updateTabStates(int index) {
		appSettings.putExtra("teletext_tab_id", index);
		AppSettingsStore.saveTeletextSettings( getActivity(), appSettings );
		MainActivity activity = (MainActivity) getActivity();
		activity.setSubTitle("");
		switch (index) {
		case 0:
			activity.setTitleTextChecked(R.string.page_title_teletext_bid_ask, true);
			bidAskLayout.setEnabled(false);
			dualQuoteLayout.setEnabled(true);
			teletextLayout.setEnabled(true);
			brokersLayout.setEnabled(true);
			
			bidAskImage.setEnabled(false);
			dualQuoteImage.setEnabled(true);
			teletextImage.setEnabled(true);
			brokersImage.setEnabled(true);
			
			textViewBidAsk.setEnabled(false);
			textViewDualQuote.setEnabled(true);
			textViewTeletext.setEnabled(true);
			textViewBrokers.setEnabled(true);
			break;
		case 1:
			activity.setTitleTextChecked(R.string.page_title_teletext_dual_quote, true);
			bidAskLayout.setEnabled(true);
			dualQuoteLayout.setEnabled(false);
			teletextLayout.setEnabled(true);
			brokersLayout.setEnabled(true);
			
			bidAskImage.setEnabled(true);
			dualQuoteImage.setEnabled(false);
			teletextImage.setEnabled(true);
			brokersImage.setEnabled(true);
			
			textViewBidAsk.setEnabled(true);
			textViewDualQuote.setEnabled(false);
			textViewTeletext.setEnabled(true);
			textViewBrokers.setEnabled(true);
			break;
		case 2:
			activity.setTitleTextChecked(R.string.page_title_teletext_teletext, true);
			bidAskLayout.setEnabled(true);
			dualQuoteLayout.setEnabled(true);
			teletextLayout.setEnabled(false);
			brokersLayout.setEnabled(true);
			
			bidAskImage.setEnabled(true);
			dualQuoteImage.setEnabled(true);
			teletextImage.setEnabled(false);
			brokersImage.setEnabled(true);
			
			textViewBidAsk.setEnabled(true);
			textViewDualQuote.setEnabled(true);
			textViewTeletext.setEnabled(false);
			textViewBrokers.setEnabled(true);
			break;
		case 3:
			activity.setTitleTextChecked(R.string.page_title_teletext_brokers, true);
			bidAskLayout.setEnabled(true);
			dualQuoteLayout.setEnabled(true);
			teletextLayout.setEnabled(true);
			brokersLayout.setEnabled(false);
			
			bidAskImage.setEnabled(true);
			dualQuoteImage.setEnabled(true);
			teletextImage.setEnabled(true);
			brokersImage.setEnabled(false);
			
			textViewBidAsk.setEnabled(true);
			textViewDualQuote.setEnabled(true);
			textViewTeletext.setEnabled(true);
			textViewBrokers.setEnabled(false);
			break;
		}
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		mainSettings = ( (MainActivity) getActivity() ).getUserSession();
		appSettings = ( (MainActivity) getActivity() ).getAppSettings();
	}

	/**
	 * Id 31 toggles the tab bar. Id 24 copies last_quote (default 1) into the stored stock code
	 * and opens page 22. Id 25 fills the news extras for that code in memory only and opens page
	 * 6. Other ids go to the current child.
	 */
	@Override
	public void onEventClick(int id, View view) {
		switch(id){
		case 31:
			tabBar.setVisibility(tabBar.isShown() ? View.GONE : View.VISIBLE);
			break;
		case 24 : {
			int code = appSettings.getIntExtra("last_quote", 1);
			appSettings.putExtra("basic_fundamental_stock_code", code);
			AppSettingsStore.saveBasicFundamentalStockCode(getActivity(), appSettings);
			( (MainActivity) getActivity() ).openPage(22);
			break;
		}
		case 25 : {
			int code = appSettings.getIntExtra("last_quote", 1);
			appSettings.putExtra("company_news", true);
			appSettings.putExtra("refresh_news_data", true);
			appSettings.putExtra("news_headline_company_code", "" + code);
			appSettings.putExtra("news_content_page_no", 1);
			appSettings.putExtra("news_headline_last_visit", 0);
			( (MainActivity) getActivity() ).openPage(6);
			break;
		}
		default : 
			if (null != currentFragment) {
				currentFragment.onEventClick(id, view);
			}
			break;
		}
	}

	@Override
	protected void bindListeners( View view ) {
		// On tablets the WebView starts at the app-wide initial scale.
		if(getString(R.string.is_tablet).equals("true")) {
			webView.setInitialScale(AppUrls.initialScale);
		}
		Util.removeJsInterfaces(webView);
		bidAskLayout.setOnClickListener( this );
		dualQuoteLayout.setOnClickListener( this );
		teletextLayout.setOnClickListener( this );
		brokersLayout.setOnClickListener( this );
		// Set in memory only; nothing here saves it to the store.
		appSettings.putExtra( "teletext_fade_out", true );
	}

	@Override
	public void onClick( View view ) {
		// Example: a brokers tap falls through all three increments and reaches tabIndex 3.
		int tabIndex = 0;
		// cases fall through: brokers = 3, teletext = 2, dual quote = 1, bid/ask = 0
		switch ( view.getId() ) {
		case R.id.relative_layout_teletext_brokers:
			tabIndex++;
		case R.id.relative_layout_teletext_teletext:
			tabIndex++;
		case R.id.relative_layout_teletext_dual_quote:
			tabIndex++;
		case R.id.relative_layout_teletext_bid_ask:
			// Tab states are saved before the tab is shown, so the stored id already matches when
			// showTab runs.
			updateTabStates(tabIndex);
			showTab(tabIndex);
			break;
		default: 
			break;
		}
	}

	/**
	 * Builds the web URL for a tab and switches the WebView, header and footer for it. Query parts
	 * are appended with '&', so productDemoUrl is expected to already contain a query. Example:
	 * theme 3, tab 2 gives productDemoUrl + "&style=5&language=<code>#Teletext". Tab 0 hides the
	 * WebView and shows the header and footer; tabs 1–3 do the reverse.
	 */
	public String buildTabUrl(int tabIndex) {
		int cms_style = 3;
		String url = AppUrls.productDemoUrl;
		switch (Util.themeIndex) {
		case 0:
			cms_style = 3;
			break;
		case 1:
			cms_style = 4;
			break;
		case 3:
			cms_style = 5;
			break;
		case 2:
			cms_style = 6;
			break;
		default: 
			cms_style = 3;
			break;
		}
		url += "&style=" + cms_style;
		url += "&language=" + AppUrls.languageCodes[appSettings.getIntExtra("language", 2)];
		switch (tabIndex) {
		case 0:
			webView.setVisibility(View.GONE);
			( (MainActivity) getActivity() ).setHeaderVisibility(View.VISIBLE);
			( (MainActivity) getActivity() ).setFooterVisibility(View.VISIBLE);
			url += "#Quote";
			break;
		case 1:
			webView.setVisibility(View.VISIBLE);
			( (MainActivity) getActivity() ).setHeaderVisibility(View.GONE);
			( (MainActivity) getActivity() ).setFooterVisibility(View.GONE);
			url += "#DualQuote";
			break;
		case 2:
			webView.setVisibility(View.VISIBLE);
			( (MainActivity) getActivity() ).setHeaderVisibility(View.GONE);
			( (MainActivity) getActivity() ).setFooterVisibility(View.GONE);
			url += "#Teletext";
			break;
		case 3:
			webView.setVisibility(View.VISIBLE);
			( (MainActivity) getActivity() ).setHeaderVisibility(View.GONE);
			( (MainActivity) getActivity() ).setFooterVisibility(View.GONE);
			url += "#Broker";
			break;
		default:
			break;
		} 
		return url;
	}
	
	public void setUseArguments(boolean b){
		useArguments = b;
	}

	@Override
	public void onPause() {
		// Removing the child and clearing the field makes showTab build a fresh one on resume, in
		// both access branches.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.remove(currentFragment);
		ft.commit();
		currentFragment = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		useArguments = true;
		// Restores the saved tab, defaulting to 0, with the same update-then-show order used for
		// taps.
		updateTabStates(appSettings.getIntExtra("teletext_tab_id", 0));
		showTab(appSettings.getIntExtra("teletext_tab_id", 0));
		super.onResume();
	}

	@Override
	public boolean canRequest( PairedFlagIntent request ) {
		boolean canRequest = super.canRequest( request );
		if ( canRequest ) {
			// A request with feed_message equal to 0 is refused outright. Otherwise the answer is
			// ANDed with the child's, so either one can veto.
			if ( request.getIntExtra("feed_message", -1) == 0 ) {
				return false;
			}
			if ( currentFragment != null ) {
				canRequest &= currentFragment.canRequest( request );
			}
		}
		return canRequest;
	}
	
	@Override
	public void onResponse(Response response){
		// Status 13 responses go straight to the child. Other responses are sorted by the request
		// that caused them.
		if(response.getIntExtra("status", 5) == 13) {
			if(currentFragment != null){
				currentFragment.onResponse(response);
			}
		} else {
			PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
			// For request high part 308, status 3 shows an incorrect-code dialog. Any other status
			// stores the requested code (default 600000) as last_quote_sh and opens a quote page.
			if ( request.getHighPart() == 308 ) {
				Dialog dialog;
				final MainActivity activity = (MainActivity) getActivity();
				if (response.getIntExtra("status", 5) == 3) {
					dialog = Util.buildOneButtonDialog( activity
							, getResources().getString( R.string.incorrect_code )
							, getResources().getString( R.string.ok ), null);
					dialog.show();
				} else {
					final int stockCode = request.getIntExtra( "code", 600000);
					appSettings.putExtra( "last_quote_sh", stockCode );
					// Quote type 1 opens page 72 and type 2 opens page 73. Type 0 picks 73 when
					// last_access_quote is 2 and 72 otherwise.
					switch (appSettings.getIntExtra("default_quote_type", 2)) {
					case 1:
						activity.openPage(72);
						break;
					case 2:
						activity.openPage(73);
						break;
					case 0:
						if ( appSettings.getIntExtra( "last_access_quote", 2 ) == 2 ) {
							activity.openPage( 73 );
						} else {
							activity.openPage( 72 );
						}
						break;
					default: break;
					}
				}
			} else {
				switch(response.getIntExtra("status", 5)){
				// For all other requests, only status 0 is forwarded to the child.
				case 0:
					if(null != currentFragment)
						currentFragment.onResponse(response);
					break;
				}
				
			}
		}
		
		
	}
}
