/*
 * Shows one stock quote with a chart, a CAS/VCM bubble popup and five option tabs (news, dividends
 * and three web pages), and lets the user add the stock to one of three portfolios. Quote requests
 * go out through requestQuote, which picks a snapshot or streaming request by access level and by
 * Util.isInvalidIndex. onResponse routes each reply by its request's high part and ends in
 * bindQuoteInfo, refreshContent and the chart controller. currentCode, pendingCode and codeHistory
 * hold the stock shown, the stock awaited and where Back returns. appState carries the chosen tab,
 * page stack, latest searches and web view height across the fragment's lifecycle.
 */
package app.order;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.core.widget.NestedScrollView;

import app.adapter.DividendAdapter;
import app.adapter.PortfolioListAdapter;
import app.chart.quote.ChinaQuoteChartController;
import app.cms.ui.QuoteSection;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.dialog2.LotPriceCalculatorDialog;
import app.fragment.BaseFragment;
import app.model.AccountInfo;
import app.model.DividendRecord;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.model.ResponseHeader;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.cms.view.DetailedQuoteInfoView;
import com.valletro.cms.view.ExpandableHeightListView;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.github.nitrico.stickyscrollview.StickyScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Queries and displays the China Quote and associated portfolios.
 */
public class ChinaQuoteFragment extends BaseFragment implements
		View.OnClickListener, StockInputDialogFragment.SelectionListener,
		NumberInputDialog.NumberInputListener,
		NestedScrollView.OnScrollChangeListener, AdapterView.OnItemClickListener,
		View.OnTouchListener, PullToRefreshBase.OnRefreshListener {

	/**
	 * The order fixes the tab indices kept in currentTab and china_quote_current_page: 0 news, 1
	 * dividend, 2 fund, 3 profile, 4 financing. bindListeners indexes this array with the stored
	 * page, so that stored value must stay within 0..4.
	 */
	private static final int[] optionButtonIds = { R.id.button_option_news,
			R.id.button_option_dividend, R.id.button_option_fund,
			R.id.button_option_profile, R.id.button_option_financing };

	/**
	 * Set once the CAS panel has auto-opened the popup for the current stock, so later quotes do
	 * not pop it open again. vcmShown and vcmShown2 do the same for the first and second VCM
	 * trigger, and resetBubblePopup clears all three.
	 */
	private boolean casShown = false;
	private boolean vcmShown = false;
	private boolean vcmShown2 = false;

	/**
	 * True when the top of the page stack is not 109. The snapshot reply sets it again from
	 * Util.isInvalidIndex(currentCode). It picks HK or A-share keys, URLs, the portfolio source
	 * and the portfolio adapter.
	 */
	private boolean isHkStock = true;

	/**
	 * Lets the suspension message show once per newly selected stream. It is set when a pending
	 * code's first streaming reply is accepted, and cleared by other streaming replies or once the
	 * message has shown.
	 */
	private boolean isStreamingSuspense = true;
	/**
	 * Mirrors the visibility of detailedInfoLayout, which remeasureHeight subtracts from the free
	 * height only when it is visible.
	 */
	private boolean isExpanded = true;

	private PullToRefreshScrollView pullToRefreshScrollView;
	/**
	 * The refreshable child of pullToRefreshScrollView; its measured height is the total that
	 * remeasureHeight divides up.
	 */
	private ScrollView scrollView;

	/**
	 * Read from the user session in onPreCreateView, and 0 when not logged in. requestQuote treats
	 * 1 as snapshot, 3 as streaming and any other value as the default snapshot request. The SH
	 * and SZ levels are only passed on to the chart controller.
	 */
	private int accessLevel = 0;
	private int accessLevelSh = 0;
	private int accessLevelSz = 0;

	/** The code currently shown. */
	private int currentCode = 0;

	/** The current quote. */
	private MarketStatusIntent currentQuote;

	/** The stock id that is currently being requested. */
	private int pendingCode = 0;

	/**
	 * Shared settings from the activity. Keys such as page_stack, language, the latest searches,
	 * china_quote_current_page and last_summary_height are read and written by several methods and
	 * persisted through AppSettingsStore.
	 */
	private SearchHistoryIntent appState;
	/**
	 * Chart settings from the activity; the snapshot reply stores the shown stock id in it and
	 * saves it.
	 */
	private TeletextIntent teletextIntent;

	/**
	 * X positions of the last ACTION_DOWN and ACTION_UP on the VCM flipper; onTouch compares them
	 * to detect a swipe.
	 */
	private float touchDownX, touchUpX;

	/**
	 * The last quote_meter from a snapshot reply. A drop from above zero to exactly zero shows the
	 * used-up message.
	 */
	private int quoteMeter = 0;

	/**
	 * The last offset of the sticky scroll view, recorded by onScrollChange and restored after
	 * relayouts by remeasureHeight and onItemClick.
	 */
	private int scrollY = 0;

	/** The current showing option page */
	private int currentTab = -1;

	//for News section
	/** Stores the page number of the News panel. */
	private int newsPageNo;
	/** The total number of News pages to be fetched. */
	private int newsTotalPages = 1;
	/** Stores the News items. */
	private ArrayList<HeadlineIntent> newsList;
	/** Adapter that renders the News items. */
	private QuoteSection newsAdapter;

	/** The View of the footer of the News item list. */
	private View newsFooterView;

	/**
	 * Reused on each scroll callback rather than allocated anew.
	 */
	private Rect visibleRect = new Rect();

	/** Indicates whether News headline is currently being loaded. */
	private boolean newsLoading = false;

	/** Stores the page number of the Dividend Stock panel. */
	private int dividendPageNo = 1;
	/** Stores the Dividend Stock items. */
	private ArrayList<DividendRecord> dividendItems;
	/** Adapter that renders the Dividend Stock items. */
	private DividendAdapter dividendAdapter;
	/** The list of the Dividend Stock items. */
	private ExpandableHeightListView dividendListView;
	/** The View of the footer of the Dividend Stock item list. */
	private View dividendFooter;
	/** The View of the header of the Dividend Stock item list. */
	private TextView dividendHeaderText;
	/**
	 * Lives in dividendFooter. A dividend reply with last_data true hides it, and each tap loads
	 * dividendPageNo + 1.
	 */
	private Button moreDividendsButton;

	/**
	 * Catches links with the app's own URL scheme coming from the web tabs and handles them
	 * natively. Links with any other scheme return false, so the WebView loads them itself.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			Util.logInfo(className, "shouldOverrideUrlLoading: " + url);
			Uri uri = Uri.parse(url);

			if("mwinner".equalsIgnoreCase(uri.getScheme())) {
				// A missing target becomes the empty string, because a Java switch on a null
				// String throws. An unknown target does nothing but is still consumed, since true
				// is returned.
				String target = uri.getQueryParameter("target");
				switch (target == null ? "" : target) {
                    case "Earnings":
                        // The three fundamentals targets differ only in the page number stored:
                        // Earnings 1, ProfitLoss 3, BalanceSheet 4. The stock code goes under the
                        // HK key or the A-share key, depending on isHkStock, before page 22 opens.
                        appState.putExtra("basic_fundamentals_page", 1);
						if(isHkStock) {
							appState.putExtra("basic_fundamental_stock_code", currentCode);
						} else {
							appState.putExtra("basic_fundamental_stock_code_a_share", currentCode);
						}
						((MainActivity) getActivity()).openPage(22);
                        break;
                    case "ProfitLoss":
                        appState.putExtra("basic_fundamentals_page", 3);
						if(isHkStock) {
							appState.putExtra("basic_fundamental_stock_code", currentCode);
						} else {
							appState.putExtra("basic_fundamental_stock_code_a_share", currentCode);
						}
						((MainActivity) getActivity()).openPage(22);
                        break;
                    case "BalanceSheet":
                        appState.putExtra("basic_fundamentals_page", 4);
						if(isHkStock) {
							appState.putExtra("basic_fundamental_stock_code", currentCode);
						} else {
							appState.putExtra("basic_fundamental_stock_code_a_share", currentCode);
						}
						((MainActivity) getActivity()).openPage(22);
                        break;
                    case "ResetHeight":
                        // The page reports its height in CSS pixels, and multiplying by the
                        // display density gives device pixels: height=300 on a density-2.0 screen
                        // gives 600. If the parsed value is NaN, the int cast below gives 0, and
                        // the stored NaN fails the > 0 check in onResume.
                        final float height = Util.parseFloatOrNaN(uri.getQueryParameter("height")) * getResources().getDisplayMetrics().density;
                        // The layout change is posted to the view rather than made inside the
                        // callback, so it runs on the view's UI queue. The height is also stored
                        // so that onResume can restore it after the view is recreated.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.getLayoutParams().height = (int) height;
                                view.invalidate();
                                view.requestLayout();

                                appState.putExtra("last_summary_height", height);
                                Util.logInfo(className, "[shouldOverrideUrlLoading] reset webview height: " + height);
                            }
                        });
                        break;
				}

				// Returning true keeps the WebView from navigating to the custom-scheme URL.
				return true;
			} else {
				return false;
			}
		}
	};

	private ImageView casInfoButton, vcmInfoButton, imageViewBubblePopupButton;
	/** The page dots of the VCM panel. */
	private ImageView vcmDot1, vcmDot2;

	private LinearLayout detailedInfoLayout, casLayout, vcmLayout, popupButtonsLayout, bubblePopupLayout;
	private RelativeLayout dividendHeaderLayout, expandBarLayout, snapshotRefreshLayout, bubblePopupButtonLayout;
	private FrameLayout containerFrame, detailedInfoFrame;
	private Button aButton, hButton, shHkButton, casButton, vcmButton, addButton, addPanelButton;
	private ViewFlipper vcmFlipper;
	private WebView webView;
	private LinearLayout snapshotRefreshContainer, quoteTopBar;
	private ToggleButton expandButton;

	private AutoResizeTextView autoResizeTextView;

	/** Displays the auction status. */
	private TextView auctionView, textViewInput, textViewName,
	/** Displays the snapshot refresh time. */
	textViewSnapshotRefreshTime,
	/** Displays the last update time of the quote. */
	textViewLastUpdateTime,
	/** Displays the high/low break badge. */
	textView52Weeks,
	/** Displays the information about whether CAS is eligible or not. */
	casMessageView,
	/** Displays the IEP and iev of the quote. */
	iepIevView,
	/** Displays the CAS reference price of the quote. */
	casRefPriceView,
	/** Displays the CAS price limit of the quote. */
	casPriceLimitView,
	/** Displays the CAS imbalance of the quote. */
	casImbalanceView,
	/** Displays the CAS imbalance side of the quote. */
	casImbalanceSideView,
	/** Displays the information about whether VCM is eligible or not. */
	vcmMessageView,
	/** Displays the VCM reference price of the quote. */
	vcmRefPriceView,
	/** Displays the VCM price limit of the quote. */
	vcmPriceLimitView,
	/** Displays the VCM cooling period of the quote. */
	vcmCoolingPeriodView,
	/** Displays the VCM2 reference price of the quote. */
	vcmRefPrice2View,
	/** Displays the VCM2 price limit of the quote. */
	vcmPriceLimit2View,
	/** Displays the VCM2 cooling period of the quote. */
	vcmCoolingPeriod2View;
	
	private View rootView, bubblePopupLine;

	/** Displays the portion of quotes.. */
	private DetailedQuoteInfoView detailedQuoteInfoView;

	/** The View containing the titles of the quote. */
	private LinearLayout detailedTitleLayout;
	
	/** The ExpandableHeightListView that is used to display the news. */
	private ExpandableHeightListView quoteListView;

	private StickyScrollView stickyScrollView;

	private View chartContainer;
	/**
	 * Owns the chart in chartContainer. It is recreated in onAfterCreateView, paused in onPause
	 * and released in onDestroyView, and onResponse feeds it stock models and spread info.
	 */
	private ChinaQuoteChartController quotePresenter;
	/**
	 * Holds exactly three entries, ids 0, 1 and 2, once a type 0 portfolio reply has been handled;
	 * some may be temporary placeholders. It stays null until then, and while null the add buttons
	 * do nothing.
	 */
	private ArrayList<Portfolio> portfolios;

	/** Buttons that used to select the detailed information of the quote. */
	private Button[] optionButtons;

	/**
	 * Built lazily on the first add tap and reused afterwards, so the adapter's market variant is
	 * fixed by isHkStock at that first tap.
	 */
	private Dialog addPortfolioDialog;

	private PortfolioListAdapter portfolioListAdapter;
	
	/**
	 * A single reusable calculator dialog. onClick removes any fragment already registered under
	 * its tag before showing it again.
	 */
	private LotPriceCalculatorDialog calculatorFragment;
	
	private Animation slideInNextAnim, slideOutNextAnim, slideInPrevAnim, slideOutPrevAnim;

	/** The last requested quote. */
	private int lastRequestedCode;
	/** The underlying stock code of a warrant. */
	private int underlyingCode;

	/**
	 * Streaming requests send ten_depth true only when this is non-null and its own ten_depth flag
	 * is set.
	 */
	private AccountInfo accountInfo;
	/** The ArrayList in which the quotes history are stored. */
	private ArrayList<Integer> codeHistory;

	/**
	 * Requests one page of stock news for newsPageNo, with request id 7 and page size 10;
	 * onResponse handles the reply under high part 76. When Util.isInvalidIndex(code) holds, is_sh
	 * is true and market_id is SH, otherwise HK. Callers advance or reset newsPageNo before
	 * calling.
	 */
	private void obtainNewsData(int code) {
		Util.logInfo(className, "[obtainNewsData] stock code: " + code);

		MainActivity activityMainActivity = (MainActivity) getActivity();
		PairedFlagIntent qRequest = getRequest(7);
		qRequest.putExtra("page_no", newsPageNo);
		qRequest.putExtra("is_sh", Util.isInvalidIndex(code));
		qRequest.putExtra("code", code);
		qRequest.putExtra("category_id", "stock");
		qRequest.putExtra("source_id", "aafndzh");
		qRequest.putExtra("market_id", Util.isInvalidIndex(code) ? "SH" : "HK");
		activityMainActivity.sendRequest(qRequest, this);
	}

	/**
	 * Query a quote for a code.
	 * 
	 * @param code The code.
	 */
	private void requestQuote(int code) {

		// Codes for which isInvalidIndex is true always use request id 0 (member id, quality 2:
		// the fields the A-share task asks for) with high part 328, whatever the access level, and
		// only when Util.enabled is set. Otherwise only a message is shown.
		if(Util.isInvalidIndex(code)) {
			if(Util.enabled) {
				PairedFlagIntent qRequest = getRequest(0);
				qRequest.putExtra("code", code);
				qRequest.setHighPart(328);
				((MainActivity) getActivity()).showLoadingDialogOnUiThread();
				((MainActivity) getActivity()).sendRequest(qRequest, this);
			} else {
				// No request goes out in this case, so the quote on screen is not replaced.
				Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_sh_sz_snapshot_not_available_in_hk), false, null);
			}
		} else {
			switch (accessLevel) {
				// Level 1 sends the request id 1 snapshot with high part 420, the same request
				// that requestDefaultQuote uses for code 0.
				case 1:	// snapshot
					PairedFlagIntent noPayQRequest = getRequest(1);
					noPayQRequest.setHighPart(420);
					noPayQRequest.putExtra("code", code);
					((MainActivity) getActivity()).showLoadingDialogOnUiThread();
					((MainActivity) getActivity()).sendRequest(noPayQRequest, this);
					break;
				// Streaming shows no loading dialog. onResponse matches its first reply against
				// pendingCode, so a caller with a new code sets pendingCode first.
				case 3: // quote streaming
					PairedFlagIntent qStreamRequest = getRequest(2);
					qStreamRequest.putExtra("code", code);
					((MainActivity) getActivity()).sendRequest(qStreamRequest, this);
					break;
				default: // snapshot
					PairedFlagIntent qRequest = getRequest(0);
					qRequest.putExtra("code", code);
					qRequest.setHighPart(332);
					((MainActivity) getActivity()).showLoadingDialogOnUiThread();
					((MainActivity) getActivity()).sendRequest(qRequest, this);
			}
		}
	}

	/**
	 * Fetches the level-1 snapshot for code 0 without a loading dialog; onResume uses it when an
	 * HK level-1 user has no code yet.
	 */
	private void requestDefaultQuote() {
		PairedFlagIntent noPayQRequest = getRequest(1);
		noPayQRequest.setHighPart(420);
		noPayQRequest.putExtra("code", 0);
		((MainActivity) getActivity()).sendRequest(noPayQRequest, this);
	}

	/**
	 * Shows the page of the selected tab and reloads its content.
	 * 
	 * @param isNewSearch
	 *            Indicates whether to reload the content.
	 */
	public void refreshContent(boolean isNewSearch) {

		// Each branch also writes china_quote_current_page. The save at the end persists it, and
		// bindListeners reads it back as the starting tab.
		int symbolType, themeIndex, style, chartType;

		switch (currentTab) {

		// The News and Dividend tabs show their own list and hide the web view; data is fetched
		// only when isNewSearch is true.
		case 0:	// News
			quoteListView.setVisibility(View.VISIBLE);
			setDividendVisibility(View.GONE);
			webView.setVisibility(View.GONE);

			appState.putExtra("china_quote_current_page", 0);
			if(isNewSearch) {
				obtainNewsData(currentCode);
			}
			break;
		case 1:	// Dividend
			quoteListView.setVisibility(View.GONE);
			setDividendVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			// The dividend page goes back to 1 even without a new search, so the next reply
			// replaces the list instead of appending to it.
			dividendPageNo = 1;
			appState.putExtra("china_quote_current_page", 1);
			if(isNewSearch) {
				requestDividendHistory();
			}
			break;
		default:
			// chartType is 1 when Util.signMultiplier is 1 and 2 otherwise. It is sent as chgstyle.
			chartType = Util.signMultiplier == 1 ? 1 : 2;
			symbolType = isHkStock ? 5 : 6; //HK: 5, SH/SZ: 6

			// Choose parameter style for theme.
			themeIndex = Util.themeIndex;
			// Maps the theme index to the style parameter: 0→3, 1→4, 2→6, 3→5, and anything
			// else→3.
			switch (themeIndex) {
				case 0:
					style = 3;
					break;
				case 1:
					style = 4;
					break;
				case 2:
					style = 6;
					break;
				case 3:
					style = 5;
					break;
				default:
					style = 3;
			}

			// Only the switch from a list tab changes visibility. Moving between web tabs reuses
			// the visible view and just loads a new URL.
			if (webView.getVisibility() == View.GONE) {
				quoteListView.setVisibility(View.GONE);
				setDividendVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}

			String url = "";

			switch (currentTab) {

				// Fund keeps a fixed height from resources. Profile and Financing send
				// resetheight=1 instead and let the page report its height through the ResetHeight
				// link.
				case 2:	// Fund
					// Fixed height for this page
					webView.getLayoutParams().height = getResources()
							.getDimensionPixelSize(R.dimen.detailed_quote_web_view_height);
					webView.invalidate();
					webView.requestLayout();
					url = Util.buildMoneyFlowUrl(!((MainActivity) getActivity()).hasFullAccess(), appState, currentCode);
					appState.putExtra("china_quote_current_page", 2);
					break;
				case 3:	// Profile
					url = isHkStock ? AppUrls.profileUrl : AppUrls.cnhkProfileUrl;
					// The symbol is the absolute code formatted with width 5 for HK or 6
					// otherwise, and a negative currentCode also appends market=SZ. The language
					// code is languageCodes indexed by the stored language, default 2. Example:
					// theme index 2 with signMultiplier 1 sends style=6 and chgstyle=1.
					url = url + "&symbol=" + Util.formatNumberNoGrouping(Math.abs(currentCode), symbolType, false)
							+ "&language=" + AppUrls.languageCodes[appState.getIntExtra("language", 2)]
							+ "&style=" + style
							+ "&chgstyle=" + chartType
							+ "&resetheight=1";
					if (currentCode < 0) {
						url += "&market=SZ";
					}
					appState.putExtra("china_quote_current_page", 3);
					break;
				case 4:	// Financing
					url = AppUrls.summaryUrl + "&symbol=" + Util.formatNumberNoGrouping(Math.abs(currentCode), symbolType, false)
							+ "&language=" + AppUrls.languageCodes[appState.getIntExtra("language", 2)]
							+ "&yeartype=4"
							+ "&width=342"
							+ "&style=" + style
							+ "&chgstyle=" + chartType
							+ "&resetheight=1";
					appState.putExtra("china_quote_current_page", 4);
					break;
			}
			// Loading about:blank first replaces the previous tab's page before the new URL loads.
			// With isNewSearch false the web view keeps the page it has.
			if (isNewSearch) {
				Util.logInfo(className, "[obtainExtraInfo] webview loading... " + url);
				webView.loadUrl("about:blank");
				webView.loadUrl(url);
			}
			break;
		}

		AppSettingsStore.saveChinaQuoteCurrentPage(getActivity(), appState);
	}

	/**
	 * Reloads the current tab's content; used after a tab tap, a new snapshot or streaming code,
	 * and event 1.
	 */
	public void refreshAll() {
		refreshContent(true);
	}

	/**
	 * Returns null; this screen applies no formatting to input.
	 */
	@Override
	public String formatValue(String value) {
		// Does nothing
		return null;
	}

	/**
	 * Always reports the search as handled.
	 */
	@Override
	public boolean onSearch(String input) {
		return true;
	}

	@Override
	public void onClick(View v) {
		MainActivity activityMainActivity = (MainActivity) getActivity();

		switch (v.getId()) {
			case R.id.text_view_input:
				activityMainActivity.showSelectionDialog((TextView) v, this, 6, false);
				break;
			case R.id.button_option_news:
			case R.id.button_option_dividend:
			case R.id.button_option_fund:
			case R.id.button_option_profile:
			case R.id.button_option_financing:
				// Selecting the button updates currentTab before refreshAll reloads that tab's
				// content.
				selectOptionButton(v.getId());
				refreshAll();
				break;
			case R.id.text_view_detailed_quote_col_3_row_2_value:
				// Runs only on tablets and only when the quote has an underlying code. The current
				// code is pushed onto codeHistory, so Back returns to it.
				if (Util.isTabletDevice(activityMainActivity) && underlyingCode != 0) {
					codeHistory.add(0, currentCode);
					currentCode = underlyingCode;
					requestQuote(currentCode);
				}
				break;
			case R.id.text_view_detailed_quote_col_3_row_6_value:
			case R.id.image_view_calculator:
				if (calculatorFragment == null) {
					calculatorFragment = new LotPriceCalculatorDialog();
				}
				// show would fail for a DialogFragment still registered under the same tag, so any
				// existing one is removed synchronously with commitNow first.
				if (getActivity().getSupportFragmentManager().findFragmentByTag(calculatorFragment.getClass().getCanonicalName()) != null) {
					LotPriceCalculatorDialog dialogFragment = (LotPriceCalculatorDialog)getActivity().getSupportFragmentManager()
							.findFragmentByTag(calculatorFragment.getClass().getCanonicalName());
					getActivity().getSupportFragmentManager().beginTransaction().remove(dialogFragment).commitNow();
				}
				calculatorFragment.setArgs(currentQuote);
				calculatorFragment.show(getActivity().getSupportFragmentManager(), calculatorFragment.getClass().getCanonicalName());
				break;
			case R.id.button_add:
			case R.id.button_add_panel:
				// Nothing happens until a portfolio reply has filled portfolios.
				if (portfolios == null) {
					return;
				}

				if (addPortfolioDialog == null) {
					addPortfolioDialog = new Dialog(getActivity(),
							R.style.AddPortfolioDialog);

					LayoutInflater inflater = LayoutInflater
							.from(getActivity());
					View popup = inflater.inflate(
							R.layout.popup_hkquote_add_portfolio, null);
					
					ListView portfolioListView = (ListView) popup
							.findViewById(R.id.list_view_portfolio);
					// A-share portfolios use the adapter constructor that takes the extra argument
					// 60.
					if (isHkStock) {
						portfolioListAdapter = new PortfolioListAdapter(
								getActivity(), portfolios);
					} else {
						portfolioListAdapter = new PortfolioListAdapter(
								getActivity(), portfolios, 60);
					}
					portfolioListView.setAdapter(portfolioListAdapter);
					portfolioListView
							.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

					popup.findViewById(
							R.id.button_popup_add_portfolio_cancel)
							.setOnClickListener(this);
					popup.findViewById(
							R.id.button_popup_add_portfolio_confirm)
							.setOnClickListener(this);

					addPortfolioDialog.setContentView(popup);
				}

				// Marks the portfolios that already contain the code.
				int absoluteCode = Math.abs(currentCode);
				// The flags are recomputed on every open. is_added is checked against the absolute
				// code, and is_selected starts false, so ticks from an earlier open do not carry
				// over.
				for (Portfolio p : portfolios) {
					if (p.getIntegerArrayListExtra("my_portfolio_list").contains(absoluteCode)) {
						p.putExtra("is_added", true);
					} else {
						p.putExtra("is_added", false);
					}
					p.putExtra("is_selected", false);
				}

				portfolioListAdapter.notifyDataSetChanged();
				addPortfolioDialog.show();
				break;
			case R.id.button_popup_add_portfolio_cancel:
				addPortfolioDialog.dismiss();
				break;
			case R.id.button_popup_add_portfolio_confirm:
				// The code to add is the code currently shown, in either market.
				int tempCode = currentCode;

				String androidId = Settings.Secure.getString(
						getActivity().getContentResolver(),
						Settings.Secure.ANDROID_ID);
				// indexes holds the positions, inside portfoliosToSave, of the portfolios that
				// gain the code. Example: A selected and without the code, B unselected and not
				// temp, C temp and unselected give portfoliosToSave [A, B] and indexes [0]. C is
				// left out because a placeholder is saved only once it is selected.
				ArrayList<Integer> indexes = new ArrayList<Integer>();
				ArrayList<Portfolio> portfoliosToSave = new ArrayList<Portfolio>();

				// Finds the Portfolio(s) which has been checked and without the
				// current quote. If any, adds the current quote to those
				// Portfolio to show which Portfolio to be added to the server.
				for (int i = 0; i < portfolios.size(); i++) {
					Portfolio portfolio = portfolios.get(i);
					if (portfolio.getBooleanExtra("is_selected", false)
							&& !portfolio
									.getIntegerArrayListExtra("my_portfolio_list")
									.contains(tempCode)) {
						portfolio.getIntegerArrayListExtra("my_portfolio_list").add(
								0, Math.abs(tempCode));
						portfolio.putExtra("is_temp", false);
						indexes.add(portfoliosToSave.size());
						portfoliosToSave.add(portfolio);
					} else {
						if (!portfolio.getBooleanExtra("is_temp", false)) {
							portfoliosToSave.add(portfolio);
						}
					}
				}

				// HK portfolios are saved with the ANDROID_ID and the changed indexes; A-share
				// portfolios go through sendPortfolioShFlagged without them.
				if (isHkStock) {
					activityMainActivity.savePortfolio(androidId, portfoliosToSave, this, true, indexes.toArray(new Integer[0]));
				} else {
					activityMainActivity.sendPortfolioShFlagged(portfoliosToSave, true);
				}

				// The add button state is recomputed at once from the locally changed lists.
				updateAddButtonState();
				addPortfolioDialog.dismiss();
				break;
			case R.id.button_expand:
			case R.id.relative_layout_expand_bar:
				// Toggles the detail block. The toggle button is checked when the block is
				// collapsed, the opposite of isExpanded, and remeasureHeight then resizes the
				// content frame to the new free space.
				if (!isExpanded) {
					detailedInfoLayout.setVisibility(View.VISIBLE);
					isExpanded = true;
					expandButton.setChecked(false);
				} else {
					detailedInfoLayout.setVisibility(View.GONE);
					isExpanded = false;
					expandButton.setChecked(true);
				}

				remeasureHeight();
				break;
			case R.id.button_more:
				// Dividend paging: the reply appends rows unless dividendPageNo is 1.
				dividendPageNo++;
				requestDividendHistory();
				break;
			case R.id.layout_snapshot_refresh:
				// Re-requests the current code through the access-level switch in requestQuote.
				requestQuote(currentCode);
				break;
			case R.id.layout_snapshot_refresh_container:
				// Dispatches event 1 through the activity. If it reaches onReceiveEvent, news
				// restarts at page 1 and the quote and tab are reloaded.
				activityMainActivity.dispatchEvent(1);
				break;
			case R.id.image_view_bubble_pop_up_cas_info:
				Bundle bundle1 = new Bundle();
				// Opens full-screen page 52 in container_landing, with the CAS help URL for the
				// stored language index.
				bundle1.putString("message", AppUrls.cashHelpUrls[appState.getIntExtra("language", 0)]);
				bundle1.putBoolean("source", false);
				((MainActivity) getActivity()).handleFullScreenRequest(52, bundle1, R.id.container_landing);	// CAS Help
				break;
			case R.id.image_view_bubble_pop_up_vcm_info:
				Bundle bundle2 = new Bundle();
				bundle2.putString("message", AppUrls.vcmHelpUrls[appState.getIntExtra("language", 0)]);
				bundle2.putBoolean("source", false);
				((MainActivity) getActivity()).handleFullScreenRequest(52, bundle2, R.id.container_landing);	// VCM Help
				break;
			case R.id.button_bubble_popup_cas:
				int currentPageBubblePopup = (int)v.getTag();
				// The two tab buttons flip together only when the tapped one is not already
				// selected. This keeps one of them selected and shows the matching layout.
				if (!casButton.isSelected()) {
					casButton.setSelected(!casButton.isSelected());
					vcmButton.setSelected(!vcmButton.isSelected());
					casLayout.setVisibility(View.VISIBLE);
					vcmLayout.setVisibility(View.GONE);
				}
				break;
			case R.id.button_bubble_popup_vcm:
				int currentPageBubblePopup2 = (int)v.getTag();
				if (!vcmButton.isSelected()) {
					casButton.setSelected(!casButton.isSelected());
					vcmButton.setSelected(!vcmButton.isSelected());
					casLayout.setVisibility(View.GONE);
					vcmLayout.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.image_view_bubble_popup_button:
			case R.id.relative_layout_bubble_popup_button:
				// The button's selected state is the popup's open state, and the popup is
				// positioned before it becomes visible.
				v.setSelected(!v.isSelected());

				if(v.isSelected()) {
					positionBubblePopup(true);
				}

				bubblePopupLayout.setVisibility(v.isSelected()?View.VISIBLE:View.GONE);
				break;
		}
	}

	public void onQuoteLoaded(MarketStatusIntent quote) {

	}

	/**
	 * Sizes containerFrame to fill the scroll view height left after the top bar, quote title, the
	 * detail block when visible, the last-update text and the expand bar. Example: 1600 − 120 − 80
	 * − 400 − 40 − 60 = 900 with the block shown, or 1300 when it is collapsed. The work is posted
	 * so the measured heights reflect the latest layout, and a second post then reapplies the
	 * saved scrollY after the size change.
	 */
	private void remeasureHeight() {
		detailedInfoFrame.post(new Runnable() {
			@Override
			public void run() {
				Util.logInfo(className, "Test get value = " + detailedTitleLayout.getMeasuredHeight() + ", " + detailedInfoLayout.getMeasuredHeight() + ", " + containerFrame.getMeasuredHeight()
						+ ", " + textViewLastUpdateTime.getMeasuredHeight() + ", " + expandBarLayout.getMeasuredHeight());
				if (detailedInfoLayout.getVisibility() == View.GONE) {
					containerFrame.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							scrollView.getMeasuredHeight()
									- quoteTopBar.getMeasuredHeight()
                                    - detailedTitleLayout.getMeasuredHeight()
									- textViewLastUpdateTime.getMeasuredHeight()
                                    - expandBarLayout.getMeasuredHeight()
					));
				} else {
					containerFrame.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							scrollView.getMeasuredHeight()
									- quoteTopBar.getMeasuredHeight()
                                    - detailedTitleLayout.getMeasuredHeight()
									- detailedInfoLayout.getMeasuredHeight()
									- textViewLastUpdateTime.getMeasuredHeight()
                                    - expandBarLayout.getMeasuredHeight()
					));
				}

				stickyScrollView.post(new Runnable() {
					@Override
					public void run() {
						Util.logInfo(className, "remeasureHeight scrollY: " + scrollY);
						stickyScrollView.scrollTo(0, scrollY);
					}
				});
			}
		});

		// Pull-to-refresh stays enabled only when the saved offset is at the top, the same rule
		// onTouch applies.
		if (scrollY > 0)
			pullToRefreshScrollView.setPullToRefreshEnabled(false);
		else
			pullToRefreshScrollView.setPullToRefreshEnabled(true);
	}

	/**
	 * Replaces the top page-stack entry with 0 for HK or 73 otherwise, then opens the page with
	 * the bundle.
	 */
	private void openPageWithStack(int page, Bundle bundle) {
		ArrayList<Integer> pageStack = appState.getIntegerArrayListExtra("page_stack");
		pageStack.remove(0);
		if (isHkStock) {
			pageStack.add(0, 0);
		} else {
			pageStack.add(0, 73);
		}
		((MainActivity) getActivity()).openPageWithBundle(page, bundle);
	}

	/**
	 * Builds the request for each id this class passes to getRequest. Every request carries the
	 * language (default 2) and this class's name as its action. Ids 0 and 1 are snapshots with
	 * quality 2 and 4, ids 2 and 3 are streaming with quality 3, 4 is the portfolio list, 5 and 6
	 * are HK and A-share dividend history, 7 is stock news and 8 gets high part 300. Callers add
	 * the code and may set the high part afterwards.
	 */
	@Override
	protected PairedFlagIntent createRequest(int requestId) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.putExtra("language", appState.getIntExtra("language", 2));
		request.setAction(className);

		switch (requestId) {
			case 0: // snapshot
				MainActivity activityMainActivity = (MainActivity) getActivity();
				// member_id is the session's value only when there is a launch intent; otherwise
				// the literal text null is sent.
				request.putExtra("member_id", activityMainActivity.hasLaunchIntent()
						? activityMainActivity.getUserSession().getStringExtra("member_id")
						: "null");
				request.putExtra("quality", 2);
				break;
			case 1: // snapshot
				request.putExtra("quality", 4);
				break;
			case 2: // quote streaming
				request.setParts(16, 0);
				request.putExtra("quality", 3);
				request
						.putExtra("ten_depth", (accountInfo != null &&
								accountInfo.getBooleanExtra("ten_depth", false)));
				// feed_message 1 marks the request whose replies update the screen; id 3 uses 5.
				// onResponse drops streaming replies whose request feed_message is not 1.
				request.putExtra("feed_message", 1);
				break;
			case 3: // quote streaming
				request.setParts(16, 0);
				request.putExtra("quality", 3);
				request
						.putExtra("ten_depth", (accountInfo != null &&
								accountInfo.getBooleanExtra("ten_depth", false)));
				request.putExtra("feed_message", 5);
				break;
			case 4: // request portfolio list
				request.setParts(196, 0);
				request.putExtra("type_id", 0);
				break;
			case 5: // request dividend history
				request.setHighPart(36);
				request.putExtra("language", appState.getIntExtra("language", 2));
				request.putExtra("page_size", 20);
				break;
			case 6: // request A-share dividend history
				request.setHighPart(344);
				request.putExtra("language", appState.getIntExtra("language", 2));
				request.putExtra("page_size", 20);
				break;
			case 7:
				request.setHighPart(76);
				request.putExtra("page_size", 10);
				// Full-access users ask for quality 0, others for quality 2.
				if (((MainActivity) getActivity()).hasFullAccess()) {
					request.putExtra("quality", 0);
				} else {
					request.putExtra("quality", 2);
				}
				break;
			case 8:
				request.setHighPart(300);
				break;
		}

		return request;
	}

	/**
	 * Inflates the layout and caches every view used later; listeners are set in bindListeners
	 * instead. The CAS/VCM views are looked up inside bubble_popup_1, and bubblePopupLayout is
	 * that same view, because View.findViewById matches the view's own id. The list footers are
	 * inflated against their lists here but attached in initViews.
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		View view = inflater.inflate(R.layout.fragment_china_quote, container,
				false);

		detailedQuoteInfoView = (DetailedQuoteInfoView) view.findViewById(R.id.linear_layout_detailed_quote_view);
		snapshotRefreshLayout = (RelativeLayout) view.findViewById(R.id.layout_snapshot_refresh);
		snapshotRefreshContainer = (LinearLayout) view.findViewById(R.id.layout_snapshot_refresh_container);
		textViewSnapshotRefreshTime = (TextView) view.findViewById(R.id.text_view_snapshot_refresh_time);
		textViewInput = (TextView) view.findViewById(R.id.text_view_input);
		textViewName = (TextView) view.findViewById(R.id.text_view_name);
		autoResizeTextView = (AutoResizeTextView) view.findViewById(R.id.text_view_bmp_refresh);
		textView52Weeks = (TextView) view.findViewById(R.id.text_view_52_weeks);
		rootView = view;
		imageViewBubblePopupButton = (ImageView) view.findViewById(R.id.image_view_bubble_popup_button);
		bubblePopupButtonLayout = (RelativeLayout) view.findViewById(R.id.relative_layout_bubble_popup_button);

		auctionView = (TextView) rootView.findViewById(R.id.text_view_auction);

		View bubblePopup = view.findViewById(R.id.bubble_popup_1);
		casMessageView = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_message);
		iepIevView = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_pop_up_iep_iev);
		casRefPriceView = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_ref_price);
		casPriceLimitView = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_price_limit);
		casImbalanceView = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_imbalance);
		casImbalanceSideView = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_imbalance_side);
		vcmMessageView = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_message);
		vcmRefPriceView = (TextView) bubblePopup.findViewById(R.id.text_view_bubbe_popup_vcm_ref_price);
		vcmPriceLimitView = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_price_limit);
		vcmCoolingPeriodView = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_cooling_period);
		vcmRefPrice2View = (TextView) bubblePopup.findViewById(R.id.text_view_bubbe_popup_vcm_ref_price_2);
		vcmPriceLimit2View = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_price_limit_2);
		vcmCoolingPeriod2View = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_cooling_period_2);
		casInfoButton = (ImageView) bubblePopup.findViewById(R.id.image_view_bubble_pop_up_cas_info);
		vcmInfoButton = (ImageView) bubblePopup.findViewById(R.id.image_view_bubble_pop_up_vcm_info);
		casLayout = (LinearLayout) bubblePopup.findViewById(R.id.layout_bubble_popup_cas);
		vcmLayout = (LinearLayout) bubblePopup.findViewById(R.id.layout_bubble_popup_vcm);
		popupButtonsLayout = (LinearLayout) bubblePopup.findViewById(R.id.layout_bubble_popup_button);
		casButton = (Button) bubblePopup.findViewById(R.id.button_bubble_popup_cas);
		vcmButton = (Button) bubblePopup.findViewById(R.id.button_bubble_popup_vcm);
		vcmDot1 = (ImageView) bubblePopup.findViewById(R.id.image_view_bubble_popup_page1_dot);
		vcmDot2 = (ImageView) bubblePopup.findViewById(R.id.image_view_bubble_popup_page2_dot);
		vcmFlipper = (ViewFlipper) bubblePopup.findViewById(R.id.view_flipper_bubble_popup_vcm);
		bubblePopupLine = bubblePopup.findViewById(R.id.view_bubble_popup_line);
		bubblePopupLayout = (LinearLayout) bubblePopup.findViewById(R.id.bubble_popup_1);

		addButton = (Button) view.findViewById(R.id.button_add);
		addPanelButton = (Button) view.findViewById(R.id.button_add_panel);
		aButton = (Button) view.findViewById(R.id.button_a_button);
		hButton = (Button) view.findViewById(R.id.button_h_button);
		shHkButton = (Button) view.findViewById(R.id.button_sh_hk_button);
		chartContainer = view.findViewById(R.id.layout_chart_div_container);

		// optionButtons[i] belongs to optionButtonIds[i], which selectOptionButton relies on.
		optionButtons = new Button[optionButtonIds.length];
		for (int i = 0; i < optionButtonIds.length; i++) {
			optionButtons[i] = (Button) view.findViewById(optionButtonIds[i]);
		}

		detailedTitleLayout = detailedQuoteInfoView.getLinearLayoutDetailedQuoteTitle();
		detailedInfoLayout = detailedQuoteInfoView.getLinearLayoutDetailedQuoteInfo();
		quoteTopBar = (LinearLayout) view.findViewById(R.id.layout_quote_top_bar);
		expandBarLayout = detailedQuoteInfoView.getRelativeLayoutExpandBar();
		expandButton = detailedQuoteInfoView.getButtonExpand();
		textViewLastUpdateTime = detailedQuoteInfoView.getTextViewLastUpdateTime();
		quoteListView = (ExpandableHeightListView) view.findViewById(R.id.list_view_quote_view);
		stickyScrollView = (StickyScrollView) view.findViewById(R.id.scroll_view_quote_view);
		newsFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_news_headline_footer, quoteListView, false);

		dividendHeaderText = (TextView) view.findViewById(R.id.text_view_header);
		dividendHeaderLayout = (RelativeLayout) view.findViewById(R.id.relative_layout_dividend_history_text_header);
		dividendListView = (ExpandableHeightListView) view.findViewById(R.id.list_view_dividend_history);
		dividendFooter = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_dividend_history_footer, dividendListView, false);
		moreDividendsButton = (Button) dividendFooter.findViewById(R.id.button_more);

		webView = (WebView) view.findViewById(R.id.web_view_quote_view);
		containerFrame = (FrameLayout) view.findViewById(R.id.frame_layout_container);
		detailedInfoFrame = (FrameLayout) view.findViewById(R.id.frame_layout_detailed_quote_info);

		pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.scroll_view_refresh_scroll_view);
		scrollView = pullToRefreshScrollView.getRefreshableView();

		return view;
	}

	/**
	 * Resets per-view state and prepares the dividend adapter once per fragment instance.
	 * dividendItems survives view recreation, so the adapter is built only the first time. Its
	 * layout choice, the A-share layout when the page-stack top is 109, is made at that point.
	 */
	@Override
	protected void initViews(View view) {
		underlyingCode = 0;
		lastRequestedCode = 0;
		appState = ((MainActivity) getActivity()).getAppSettings();

		codeHistory = new ArrayList<Integer>();

		if (dividendItems == null) {
			dividendItems = new ArrayList<DividendRecord>();
			
			if (appState.getIntegerArrayListExtra("page_stack").get(0) !=
					109) {
				dividendAdapter = new DividendAdapter(getActivity(), dividendItems, this, R.layout.list_item_china_quote_dividend_history);
			} else {
				dividendAdapter = new DividendAdapter(getActivity(),
						dividendItems, this,
						R.layout.list_item_china_quote_a_share_dividend_history);
				dividendAdapter.setAShare(true);
			}
			
			dividendAdapter.setShowAll(true);
			dividendAdapter.setShowDate(true);
		}

		// Both footers are attached with no data and isSelectable false.
		quoteListView.addFooterView(newsFooterView, null, false);
		dividendListView.addFooterView(dividendFooter, null, false);
	}

	/**
	 * Back first walks codeHistory: it pops the most recent earlier code, makes it current,
	 * requests it and consumes the key. With an empty history it clears the application's cached
	 * quote, resets the news page and lets the base class handle the key.
	 */
	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		MWinnerApplication application = (MWinnerApplication) ((MainActivity) getActivity()).getApplication();

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Goes back to the previously shown code, if any.
			if (codeHistory.size() != 0) {
				requestQuote(currentCode = codeHistory.remove(0));
				return true;
			}
			application.setConfig(null);
			resetNewsPage();
		}
		return super.onKeyEvent(keyCode, event);
	}

	/**
	 * Runs before the view exists. It reads the access levels, seeds the latest-search lists,
	 * picks the starting code and prepares the news state.
	 */
	@Override
	public void onPreCreateView(Bundle state) {
		MainActivity activity = (MainActivity) getActivity();
		appState = activity.getAppSettings();
		teletextIntent = activity.getChartSettings();

		// Access levels come from the session only when the activity has a launch intent and a
		// logged-in user; otherwise all three are 0.
		if (activity.hasLaunchIntent() && activity.isLoggedIn()) {
			accessLevel = activity.getUserSession().getIntExtra("access_level", 0);
			accessLevelSh = activity.getUserSession().getIntExtra("access_level_sh", 0);
			accessLevelSz = activity.getUserSession().getIntExtra("access_level_sz", 0);
		} else {
			accessLevelSz = 0;
			accessLevelSh = 0;
			accessLevel = 0;
		}

		// Empty search histories are seeded with code 1 for HK and 600000 for A-shares and saved,
		// so the last_quote defaults below match them.
		if (appState.getIntegerArrayListExtra("latest_search").size() == 0) {
			appState.addLatestSearch(1);
			appState.putExtra("last_quote", 1);
			AppSettingsStore.saveLatestSearch(getActivity(), appState);
		}
		if (appState.getIntegerArrayListExtra("latest_search_sh").size() == 0) {
			appState.addAShareLatestSearch(600000);
			appState.putExtra("last_quote_sh", 600000);
			AppSettingsStore.saveLatestSearchSh(getActivity(), appState);
		}

		// The market is decided by the page-stack top, where 109 means the A-share side. An HK
		// level-1 user starts at code 0, which makes onResume request the default quote. Other HK
		// users resume last_quote, and A-share users resume last_quote_sh.
		isHkStock = appState.getIntegerArrayListExtra("page_stack").get(0) != 109;

		if (isHkStock && accessLevel == 1) {
			currentCode = 0;
		} else if (isHkStock) {
			currentCode = appState.getIntExtra("last_quote", 1);
		} else {
			currentCode = appState.getIntExtra("last_quote_sh", 600000);
		}

		// The news list and adapter are rebuilt when missing or when refresh_news_data is set
		// (default true). The flag is cleared here, and resetNewsPage sets it again.
		if (newsAdapter == null || appState.getBooleanExtra("refresh_news_data", true)) {
			appState.putExtra("refresh_news_data", false);
			newsList = new ArrayList<HeadlineIntent>();
			newsAdapter = new QuoteSection(activity, newsList, appState);
		}

		slideInNextAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_horizontal_next);
		slideOutNextAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_horizontal_next);
		slideInPrevAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_horizontal_previous);
		slideOutPrevAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_horizontal_previous);
	}

	@Override
	protected void bindListeners(View view) {
		MainActivity activity = (MainActivity) getActivity();

		expandButton.setChecked(false);

		// For HK, the snapshot refresh controls show only at level 1, and the last-update time is
		// invisible for any level other than 0 and 1. The A-share side hides the refresh controls.
		if (isHkStock()) {
			snapshotRefreshLayout.setVisibility(accessLevel == 1 ? View.VISIBLE : View.GONE);
			textViewLastUpdateTime.setVisibility(accessLevel != 0 && accessLevel != 1 ? View.INVISIBLE : View.VISIBLE);
			autoResizeTextView.setVisibility(View.GONE);
			snapshotRefreshContainer.setVisibility(accessLevel == 1 ? View.VISIBLE : View.GONE);
		} else {
			snapshotRefreshLayout.setVisibility(View.GONE);
			autoResizeTextView.setVisibility(View.GONE);
			snapshotRefreshContainer.setVisibility(View.GONE);
		}

		detailedQuoteInfoView.setOnClickListener(this);
		detailedQuoteInfoView.setAppInfo(activity.getAppInfo());
		snapshotRefreshLayout.setOnClickListener(this);
		textViewInput.setOnClickListener(this);
		addButton.setOnClickListener(this);
		addPanelButton.setOnClickListener(this);

		// The A and H buttons get listeners only when SH-HK is shown; otherwise they and the SH-HK
		// button are hidden.
		if (((MainActivity) getActivity()).isShowShHk()) {
			aButton.setOnClickListener(this);
			hButton.setOnClickListener(this);
		} else {
			aButton.setVisibility(View.GONE);
			hButton.setVisibility(View.GONE);
			shHkButton.setVisibility(View.GONE);
		}

		updateAddButtons();
		detailedQuoteInfoView.setFieldNamesForMarket(isHkStock, 0);
		pullToRefreshScrollView.setOnRefreshListener(this);
		stickyScrollView.setOnTouchListener(this);

		for (int i = 0; i < optionButtons.length; i++) {
			optionButtons[i].setOnClickListener(this);
		}

		quoteListView.setExpanded(true);
		quoteListView.setAdapter(newsAdapter);
		quoteListView.setOnItemClickListener(this);
		dividendListView.setExpanded(true);
		dividendListView.setAdapter(dividendAdapter);
		moreDividendsButton.setOnClickListener(this);
		stickyScrollView.setOnScrollChangeListener(this);

		// JavaScript is on for the web tabs. Links back to the app go through webViewClient, and
		// Util.removeJsInterfaces is applied to the same view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSavePassword(false);
		webView.setWebViewClient(webViewClient);
		Util.removeJsInterfaces(webView);

		// Restores the news page and the tab. The stored tab indexes optionButtonIds directly.
		newsPageNo = appState.getIntExtra("news_content_page_no", 1);
		dividendPageNo = 1;
		currentTab = appState.getIntExtra("china_quote_current_page", 0);
		selectOptionButton(optionButtonIds[currentTab]);

		vcmFlipper.setOnTouchListener(this);
		// The tags are set to 0 because onClick reads the CAS and VCM buttons' tags with an int
		// cast, which would throw on a null tag.
		vcmFlipper.setTag(0);
		casButton.setSelected(true);
		casButton.setOnClickListener(this);
		casButton.setTag(0);
		vcmButton.setSelected(false);
		vcmButton.setOnClickListener(this);
		vcmButton.setTag(0);
		imageViewBubblePopupButton.setOnClickListener(this);
		casInfoButton.setOnClickListener(this);
		vcmInfoButton.setOnClickListener(this);
		bubblePopupButtonLayout.setOnClickListener(this);
	}

	/**
	 * Sets the visibility of the Views for the display of dividends.
	 * 
	 * @param visibility
	 *            The new visibility.
	 */
	private void setDividendVisibility(int visibility) {
		// Only the list and its header change here; the dividend reply and onResume manage the
		// footer.
		dividendListView.setVisibility(visibility);
		dividendHeaderLayout.setVisibility(visibility);
	}

	/**
	 * Turns on the option button whose id matches the supplied parameter, {@code
	 * optionButtonId}, and turns off other buttons.
	 * 
	 * @param optionButtonId
	 *            The id of the option button which is to be turned on.
	 */
	private void selectOptionButton(int optionButtonId) {
		// If no id matches, every button is deselected and currentTab keeps its old value.
		for (int i = 0; i < optionButtonIds.length; i++) {
			if (optionButtonId == optionButtonIds[i]) {
				optionButtons[i].setSelected(true);
				currentTab = i;
			} else {
				optionButtons[i].setSelected(false);
			} // end if else
		} // end for
	}

	/**
	 * Replaces any chart controller left from a previous view, pausing and releasing it first,
	 * because it was given the old views. With a known quote the symbol is the code plus the
	 * exchange suffix, so 600000 with exchange SH gives 600000.SH. Otherwise the controller
	 * queries by the bare code.
	 */
	@Override
	protected void onAfterCreateView() {
		if (quotePresenter != null) {
			quotePresenter.onPause();
			quotePresenter.release();
		}
		quotePresenter = new ChinaQuoteChartController(stickyScrollView, chartContainer, appState, ((MainActivity) getActivity()).getAppInfo(), currentQuote);
		quotePresenter.setMarketInfo(accessLevel, accessLevelSh, accessLevelSz);
		quotePresenter.setSpreadInfo(((MainActivity) getActivity()).getSpreadInfo());
		if (currentQuote != null) {
			String postfix = currentQuote.getStringExtra("exchange");
			quotePresenter.query(currentCode + (postfix != null ? "." + postfix : ""));
		} else {
			quotePresenter.queryByCode(currentCode);
		}
	}

	/**
	 * Re-requests the quote and reloads the current tab's data. An HK level-1 user requests only
	 * the default quote, when the code is 0, and redraws the application's cached quote if there
	 * is one. Everyone else goes through requestQuote.
	 */
	@Override
	public void onResume() {
		super.onResume();

		MWinnerApplication mApplication = (MWinnerApplication) ((MainActivity) getActivity()).getApplication();

		if (isHkStock) {
			if (accessLevel != 1) {
				requestQuote(currentCode);
			} else {
				if (currentCode == 0) {
					requestDefaultQuote();
				}
				if (mApplication.getConfig() != null) {
					bindQuoteInfo(mApplication.getConfig());
				}
			}
		} else {
			requestQuote(currentCode);
		}

		// List tabs fetch only when their list is empty; otherwise only the footer is restored.
		// Web tabs call refreshContent(false), which shows the view without reloading the page.
		switch (currentTab) {
			case 0:
				if (newsList.isEmpty()) {
					newsFooterView.setVisibility(View.INVISIBLE);
					obtainNewsData(currentCode);
				} else {
					newsFooterView.setVisibility(View.VISIBLE);
					// The more-news text shows while newsPageNo is below a non-zero total. A
					// newsTotalPages of 0 always shows no-more.
					if (newsTotalPages != 0 && newsPageNo < newsTotalPages) {
						TextView footerTextView = (TextView) newsFooterView
								.findViewById(R.id.text_view_more_news);
						footerTextView.setText(R.string.news_more_news);
					} else {
						TextView footerTextView = (TextView) newsFooterView
								.findViewById(R.id.text_view_more_news);
						footerTextView.setText(R.string.news_no_more);
					}
					newsAdapter.notifyDataSetChanged();
					newsLoading = false;
				} // end if else

				break;
			case 1:
				if (dividendItems.isEmpty()) {
					dividendFooter.setVisibility(View.INVISIBLE);
					requestDividendHistory();
				} else {
					dividendFooter.setVisibility(View.VISIBLE);
					dividendAdapter.notifyDataSetChanged();
				} // end if else
				break;
			case 2:
			case 3:
			case 4:
				refreshContent(false);
				break;
		}

		// A positive stored height from the last ResetHeight link is applied to the web view
		// again.
		if (webView != null) {
			float lastSummaryHeight = appState.getFloatExtra("last_summary_height", 0);

			if(lastSummaryHeight > 0) {
				webView.getLayoutParams().height = (int) lastSummaryHeight;
				webView.invalidate();
				webView.requestLayout();

        		Util.logInfo(className, "[onResume] reset webview height: " + lastSummaryHeight);
			}
		} else {
			appState.putExtra("last_summary_height",0);
		}
	}

	/**
	 * An HK streaming user (level 3) sends request id 3, whose feed_message is 5, for the current
	 * code. The chart is then paused and the news page stored in appState.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (isHkStock() && accessLevel == 3) {
			requestQuoteSnapshot(currentCode);
		}
		if (quotePresenter != null) {
			quotePresenter.onPause();
		}

		//Store last viewed news page no.
		appState.putExtra("news_content_page_no", newsPageNo);
	}

	/**
	 * Clears the shown code and quote; the next onPreCreateView chooses the code again from
	 * appState.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (quotePresenter != null) {
			quotePresenter.release();
		}
		resetBubblePopup();
		currentCode = 0;
		currentQuote = null;
	}

	/**
	 * Updates the visibility of the CAS and VCM panel according to the quote
	 * received from the server.
	 * 
	 * @param quote
	 *            An Intent with the quote info. received from the server.
	 */
	private void updateBubblePopup(MarketStatusIntent quote) {

		// A quote from a non-HK exchange hides the popup button and skips every CAS/VCM update.
		if (Util.isNonHkExchange(quote)) {
			bubblePopupButtonLayout.setVisibility(View.INVISIBLE);
			return;
		}

		// The button is hidden only when both CAS and VCM eligibility are X.
		if ("X".equals(quote.getStringExtra("is_cas_eligible"))
				&& "X".equals(quote.getStringExtra("is_vcm_eligible"))) {
			bubblePopupButtonLayout.setVisibility(View.INVISIBLE);
		} else {
			bubblePopupButtonLayout.setVisibility(View.VISIBLE);
		}

		// The auction label needs CAS eligibility Y, is_in_cas and a nominal type other than C.
		if ("C".equals(quote.getStringExtra("nominal_type"))) {
			auctionView.setVisibility(View.INVISIBLE);
		} else if ("Y".equals(quote.getStringExtra("is_cas_eligible"))
				&& quote.getBooleanExtra("is_in_cas", false)) {
			auctionView.setVisibility(View.VISIBLE);
		} else {
			auctionView.setVisibility(View.INVISIBLE);
		}

		// Records that this call auto-opened CAS, so neither VCM page can take over the popup in
		// the same call.
		boolean isCASShownLast = false;

		if ("Y".equals(quote.getStringExtra("is_cas_eligible"))
				&& quote.getBooleanExtra("is_in_cas", false)
				&& !"C".equals(quote.getStringExtra("nominal_type"))) {
			if (!casShown) {
				casShown = true;
				isCASShownLast = true; 

				casLayout.setVisibility(View.VISIBLE);
				vcmLayout.setVisibility(View.GONE);
				casButton.setSelected(true);
				vcmButton.setSelected(false);
				vcmFlipper.setDisplayedChild(0);
				// The click happens only while the popup is closed, and it is posted, so it runs
				// after the panel state above is set. performClick goes through onClick, which
				// positions and opens the popup.
				if(!imageViewBubblePopupButton.isSelected()) {
					imageViewBubblePopupButton.post(new Runnable() {
						@Override
						public void run() {
							imageViewBubblePopupButton.performClick();
						}
					});
				}
			}
		} // end if

		// When there is a trigger of VCM, determine if this trigger will
		// show at the first time.
		boolean isVCMShownLast = false;
		// Holds quote.isInVcmCoolingOff at Util.currentTimeWithOffset(); both VCM auto-open checks
		// require it to be true.
		boolean isPeriodExpired = quote.isInVcmCoolingOff(Util.currentTimeWithOffset());
		if ("Y".equals(quote.getStringExtra("is_vcm_eligible"))
				&& !"C".equals(quote.getStringExtra("nominal_type"))) {
			// First trigger: opens page 0 once per stock when is_in_vcm[0] is set and CAS did not
			// open in this call.
			if (!isCASShownLast && !vcmShown && quote.getBooleanArrayExtra("is_in_vcm")[0]
					&& isPeriodExpired) {
				isVCMShownLast = true;
				vcmShown = true;
				casLayout.setVisibility(View.GONE);
				vcmLayout.setVisibility(View.VISIBLE);
				casButton.setSelected(false);
				vcmButton.setSelected(true);
				vcmFlipper.setDisplayedChild(0);
				vcmDot1.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot_selected));
				vcmDot2.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot));
				if(!imageViewBubblePopupButton.isSelected()) {
					imageViewBubblePopupButton.post(new Runnable() {
						@Override
						public void run() {
							imageViewBubblePopupButton.performClick();
						}
					});
				}
			}
			// Second trigger: opens only if neither CAS nor the first trigger opened in this call
			// and it has not opened before. It still shows page 0 of the flipper.
			if (!isCASShownLast && !isVCMShownLast
					&& !vcmShown2
					&& quote.getBooleanArrayExtra("is_in_vcm")[1]
					&& isPeriodExpired) {
				vcmShown2 = true;
				casLayout.setVisibility(View.GONE);
				vcmLayout.setVisibility(View.VISIBLE);
				casButton.setSelected(false);
				vcmButton.setSelected(true);
				vcmFlipper.setDisplayedChild(0);
				vcmDot1.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot_selected));
				vcmDot2.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot));
				if(!imageViewBubblePopupButton.isSelected()) {
					imageViewBubblePopupButton.post(new Runnable() {
						@Override
						public void run() {
							imageViewBubblePopupButton.performClick();
						}
					});
				}
			}
		}

		if ("Y".equals(quote.getStringExtra("is_vcm_eligible"))) {
			// Without a first trigger only the no-trigger message shows, and both pages keep their
			// previous text.
			if (!quote.getBooleanArrayExtra("is_in_vcm")[0]) {
				vcmMessageView.setVisibility(View.VISIBLE);
				vcmMessageView
						.setText(R.string.teletext_bubble_popup_no_trigger_text);
			} else {
				vcmMessageView.setVisibility(View.GONE);
				if (quote.getBooleanArrayExtra("is_in_vcm")[0]) {
					// A missing or unparsable reference price stays 0 and blanks the field, the
					// same as a real 0.
					float vcmRef = 0;
					try {
						vcmRef = Float
								.parseFloat(quote.getStringArrayExtra("vcmReferencePrice")[0]);
					} catch (Exception e) {
					}
					if (Float.compare(vcmRef, 0) == 0) {
						vcmRefPriceView.setText("");
					} else {
						vcmRefPriceView.setText(Util
								.formatPriceString(quote
										.getStringArrayExtra("vcmReferencePrice")[0]));
					}

					float vcmLowerPrice = 0;
					float vcmUpperPrice = 0;
					try {
						vcmLowerPrice = Float
								.parseFloat(quote.getStringArrayExtra("vcmLowerPrice")[0]);
						vcmUpperPrice = Float
								.parseFloat(quote.getStringArrayExtra("vcmUpperPrice")[0]);
					} catch (Exception e) {
					}
					// The limit is blank only when both bounds are 0; otherwise both raw strings
					// are formatted, even if one failed to parse.
					if (Float.compare(vcmLowerPrice, 0) == 0
							&& Float.compare(vcmUpperPrice, 0) == 0) {
						vcmPriceLimitView.setText("");
					} else {
						vcmPriceLimitView.setText(Util
								.formatPriceString(quote
										.getStringArrayExtra("vcmLowerPrice")[0])
								+ "-"
								+ Util.formatPriceString(quote
										.getStringArrayExtra("vcmUpperPrice")[0]));
					}
					// Shows the part after the first space of each timestamp, so 'A 10:15:00' and
					// 'A 10:20:00' give '10:15:00-10:20:00'. A value without a space makes split
					// return one element, and the [1] index throws. The catch then shows both
					// values whole.
					try {
						vcmCoolingPeriodView
								.setText(quote.getStringArrayExtra("vcmCoolingOffStartTime")[0]
										.split(" ")[1]
										+ "-"
										+ quote.getStringArrayExtra("vcmCoolingOffEndTime")[0]
												.split(" ")[1]);
					} catch (Exception e) {
						vcmCoolingPeriodView.setText(quote
                                .getStringArrayExtra("vcmCoolingOffStartTime")[0]
                                + "-"
                                + quote
                                .getStringArrayExtra("vcmCoolingOffEndTime")[0]);
					}

				}

				// The page dots show only when a second trigger exists, and onTouch ignores swipes
				// while the first dot is invisible.
				if (quote.getBooleanArrayExtra("is_in_vcm")[1]) {
					vcmDot1.setVisibility(View.VISIBLE);
					vcmDot2.setVisibility(View.VISIBLE);

					float vcmRef = 0;
					try {
						vcmRef = Float
								.parseFloat(quote.getStringArrayExtra("vcmReferencePrice")[1]);
					} catch (Exception e) {
					}
					if (Float.compare(vcmRef, 0) == 0) {
						vcmRefPrice2View.setText("");
					} else {
						vcmRefPrice2View.setText(Util
								.formatPriceString(quote
										.getStringArrayExtra("vcmReferencePrice")[1]));
					}

					float vcmLowerPrice = 0;
					float vcmUpperPrice = 0;
					try {
						vcmLowerPrice = Float
								.parseFloat(quote.getStringArrayExtra("vcmLowerPrice")[1]);
						vcmUpperPrice = Float
								.parseFloat(quote.getStringArrayExtra("vcmUpperPrice")[1]);
					} catch (Exception e) {
					}
					if (Float.compare(vcmLowerPrice, 0) == 0
							&& Float.compare(vcmUpperPrice, 0) == 0) {
						vcmPriceLimit2View.setText("");
					} else {
						vcmPriceLimit2View.setText(Util
								.formatPriceString(quote
										.getStringArrayExtra("vcmLowerPrice")[1])
								+ "-"
								+ Util.formatPriceString(quote
										.getStringArrayExtra("vcmUpperPrice")[1]));
					}

					try {
						vcmCoolingPeriod2View
								.setText(quote.getStringArrayExtra("vcmCoolingOffStartTime")[1]
										.split(" ")[1]
										+ "-"
										+ quote.getStringArrayExtra("vcmCoolingOffEndTime")[1]
												.split(" ")[1]);
					} catch (Exception e) {
						vcmCoolingPeriod2View.setText(quote
                                .getStringArrayExtra("vcmCoolingOffStartTime")[1]
                                + "-"
                                + quote
                                .getStringArrayExtra("vcmCoolingOffEndTime")[1]);
					}

				} else {
					vcmDot1.setVisibility(View.INVISIBLE);
					vcmDot2.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// Both non-Y cases show the no-suitable text. Any value other than N also hides the
			// CAS and VCM tab buttons.
			if ("N".equals(quote.getStringExtra("is_vcm_eligible"))) {
				vcmMessageView.setVisibility(View.VISIBLE);
				vcmMessageView
						.setText(R.string.teletext_bubble_popup_no_suitable_text);
			} else {
				vcmMessageView.setVisibility(View.VISIBLE);
				vcmMessageView
						.setText(R.string.teletext_bubble_popup_no_suitable_text);
				casButton.setVisibility(View.INVISIBLE);
				vcmButton.setVisibility(View.INVISIBLE);
			}
		}

		if ("Y".equals(quote.getStringExtra("is_cas_eligible"))) {
			// The CAS details fill in during the auction or for nominal type C; otherwise only the
			// start-time message shows.
			if ("C".equals(quote.getStringExtra("nominal_type"))
					|| quote.getBooleanExtra("is_in_cas", false)) {
				casMessageView.setVisibility(View.GONE);

				float iep = 0;
				try {
					iep = quote.getFloatExtra("iep", 0);
				} catch (Exception e) {
				}
				// An IEP of 0 blanks the field. Otherwise the IEP is shown as a price and the IEV
				// as a large number, joined with a slash.
				if (Float.compare(iep, 0) == 0) {
					iepIevView.setText("");
				} else {
					iepIevView.setText(Util.formatPriceString("" + quote.getFloatExtra("iep", 0)) + "/"
							+ Util.formatLargeNumber("" + quote.getFloatExtra("iev", 0),
									getContext()));
				}

				float casRef = 0;
				try {
					casRef = Float
							.parseFloat(quote.getStringExtra("cas_reference_price"));
				} catch (Exception e) {
				}
				if (Float.compare(casRef, 0) == 0) {
					casRefPriceView.setText("");
				} else {
					casRefPriceView.setText(Util.formatPriceString(
							quote.getStringExtra("cas_reference_price")));
				}

				float casLowerPrice = 0;
				float casUpperPrice = 0;
				try {
					casLowerPrice = Float
							.parseFloat(quote.getStringExtra("cas_lower_price"));
					casUpperPrice = Float
							.parseFloat(quote.getStringExtra("cas_upper_price"));
				} catch (Exception e) {
				}

				if (Float.compare(casLowerPrice, 0) == 0
						&& Float.compare(casUpperPrice, 0) == 0) {
					casPriceLimitView.setText("");
				} else {
					casPriceLimitView.setText(Util.formatPriceString(quote
							.getStringExtra("cas_lower_price"))
							+ "-"
							+ Util.formatPriceString(quote
									.getStringExtra("cas_upper_price")));

				}

				float casOrderImbalanceQuantity = 0;
				try {
					casOrderImbalanceQuantity = Float
							.parseFloat(quote
									.getStringExtra("cas_order_imbalance_quantity"));
				} catch (Exception e) {
				}
				// A zero or unparsable imbalance shows 0 rather than a blank, unlike the price
				// fields.
				if (Float.compare(casOrderImbalanceQuantity, 0) == 0) {
					casImbalanceView.setText("0");
				} else {
					casImbalanceView.setText(Util.formatLargeNumber(quote
							.getStringExtra("cas_order_imbalance_quantity"), getContext()));
				}

				// Imbalance side N, B or S maps to its string; any other value clears the field.
				if ("N".equals(quote
						.getStringExtra("cas_order_imbalance_direction"))) {
					casImbalanceSideView
							.setText(R.string.teletext_bubble_popup_cas_imbalance_side_n);
				} else if ("B"
						.equals(quote
								.getStringExtra("cas_order_imbalance_direction"))) {
					casImbalanceSideView
							.setText(R.string.teletext_bubble_popup_cas_imbalance_side_b);
				} else if ("S"
						.equals(quote
								.getStringExtra("cas_order_imbalance_direction"))) {
					casImbalanceSideView
							.setText(R.string.teletext_bubble_popup_cas_imbalance_side_s);
				} else {
					casImbalanceSideView.setText("");
				} // end if else if else if else

			} else {
				casMessageView.setVisibility(View.VISIBLE);
				casMessageView
						.setText(R.string.teletext_bubble_popup_start_time_text);
			} // end if else
		} else {
			if ("N".equals(quote.getStringExtra("is_cas_eligible"))) {
				casMessageView.setVisibility(View.VISIBLE);
				casMessageView
						.setText(R.string.teletext_bubble_popup_no_suitable_text);
			} else {
				casMessageView.setVisibility(View.VISIBLE);
				casMessageView
						.setText(R.string.teletext_bubble_popup_no_suitable_text);
			}
		}
	}

	/**
	 * Renders the quote info to the fields accordingly.
	 * 
	 * @param quote
	 *            An Intent with the quote info. to be rendered.
	 */
	private void bindQuoteInfo(final MarketStatusIntent quote) {
		MainActivity activity = (MainActivity) getActivity();

		if (quote == null) {
			return;
		}

		// The input field shows the code with width 6 for a non-HK exchange and 5 otherwise.
		String code = Util.isNonHkExchange(quote) ?
				Util.formatNumberNoGrouping(quote.getIntExtra("code", 0), 6, false) :
				Util.formatNumberNoGrouping(quote.getIntExtra("code", 0), 5, false);
		boolean outboundEligible;

		// currentQuote is set before requestPortfolios below. The portfolio reply path ends in
		// updateAddButtonState, which reads it.
		this.currentQuote = quote;
		textViewInput.setText(code);
		textViewName.setText(quote.getStringExtra("desp"));
		
		String sh_hk = quote.getStringExtra("outbound_eligible");
		String sz_hk = quote.getStringExtra("outbound_eligible_szhk");
		// The SH-HK button needs an SH-HK flag of Y while isShowShHk holds, or an SZ-HK flag of Y;
		// both comparisons ignore case.
		outboundEligible = (sh_hk != null && sh_hk.equalsIgnoreCase("y") && activity.isShowShHk())
				|| (sz_hk != null && sz_hk.equalsIgnoreCase("Y"));
		shHkButton.setVisibility(outboundEligible ? View.VISIBLE : View.GONE);

		// A NaN or zero change hides the badge first, and updateHighLowBadge may show it again.
		if(Float.isNaN(quote.getFloatExtra("change", 0))) {
			textView52Weeks.setBackgroundResource(0);
			textView52Weeks.setVisibility(View.GONE);
		} else if(quote.getFloatExtra("change", 0) == 0) {
			textView52Weeks.setBackgroundResource(0);
			textView52Weeks.setVisibility(View.GONE);
		}
		updateHighLowBadge(quote);
		updateBubblePopup(quote);

		detailedQuoteInfoView.setFieldNamesForMarket(isHkStock, quote.getIntExtra("aa_market_id", 0));
		// accessLevel 3 tells the info view that the quote is streamed.
		detailedQuoteInfoView.bindQuote(getActivity(), isHkStock, quote, accessLevel == 3);

		requestPortfolios();

		remeasureHeight();
	}

	/**
	 * Shows a break badge only for aa_market_id 0 or 4. The indicator's absolute value picks the
	 * period string and its sign picks high or low; unknown values hide the badge. With
	 * Util.signMultiplier 1, highs use rise colours and lows use fall colours, and any other value
	 * swaps them. Example: -30 with signMultiplier 1 shows watchlist_break_1m_lo on the fall
	 * background.
	 */
	private void updateHighLowBadge(MarketStatusIntent intent) {
		if(intent == null) {
			return;
		}

		if(intent.getIntExtra("aa_market_id", 0) == 0 || intent.getIntExtra("aa_market_id", 0) == 4) {
			int highLowIndicator = intent.getIntExtra("high_low_indicator", 0);
			int hl = 0, tag = -1;

			textView52Weeks.setVisibility(View.GONE);

			switch (highLowIndicator) {
			case 365:
				hl = 1;
				tag = R.string.watchlist_break_52w_hi;
				break;
			case 90:
				hl = 1;
				tag = R.string.watchlist_break_3m_hi;
				break;
			case 30:
				hl = 1;
				tag = R.string.watchlist_break_1m_hi;
				break;
			case 14:
				hl = 1;
				tag = R.string.watchlist_break_10d_hi;
				break;
			case 7:
				hl = 1;
				tag = R.string.watchlist_break_5d_hi;
				break;
			case -365:
				hl = -1;
				tag = R.string.watchlist_break_52w_lo;
				break;
			case -90:
				hl = -1;
				tag = R.string.watchlist_break_3m_lo;
				break;
			case -30:
				hl = -1;
				tag = R.string.watchlist_break_1m_lo;
				break;
			case -14:
				hl = -1;
				tag = R.string.watchlist_break_10d_lo;
				break;
			case -7:
				hl = -1;
				tag = R.string.watchlist_break_5d_lo;
				break;
			default:
				hl = 0;
				tag = 0;
				break;
			}

			if(hl>0) {
				if(Util.signMultiplier == 1) {
					textView52Weeks.setBackgroundResource(ResourceIdSets.riseBadgeBackgrounds[Util.themeIndex]);
					textView52Weeks.setTextColor(getResources().getColor(ResourceIdSets.riseBadgeTextColors[Util.themeIndex]));
				} else {
					textView52Weeks.setBackgroundResource(ResourceIdSets.fallBadgeBackgrounds[Util.themeIndex]);
					textView52Weeks.setTextColor(getResources().getColor(ResourceIdSets.fallBadgeTextColors[Util.themeIndex]));
				}
				textView52Weeks.setText(tag);
				textView52Weeks.setVisibility(View.VISIBLE);
			} else if(hl<0) {
				if(Util.signMultiplier == 1) {
					textView52Weeks.setBackgroundResource(ResourceIdSets.fallBadgeBackgrounds[Util.themeIndex]);
					textView52Weeks.setTextColor(getResources().getColor(ResourceIdSets.fallBadgeTextColors[Util.themeIndex]));
				} else {
					textView52Weeks.setBackgroundResource(ResourceIdSets.riseBadgeBackgrounds[Util.themeIndex]);
					textView52Weeks.setTextColor(getResources().getColor(ResourceIdSets.riseBadgeTextColors[Util.themeIndex]));
				}
				textView52Weeks.setText(tag);
				textView52Weeks.setVisibility(View.VISIBLE);
			} else {
				textView52Weeks.setBackgroundResource(0);
				textView52Weeks.setText("");
				textView52Weeks.setVisibility(View.GONE);
			}
		} else {
			textView52Weeks.setBackgroundResource(0);
			textView52Weeks.setText("");
			textView52Weeks.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends request id 3 (streaming parts, quality 3, feed_message 5) for the code without a
	 * loading dialog. After the pending-code check, onResponse ignores its streaming replies
	 * because feed_message is not 1.
	 */
	private void requestQuoteSnapshot(int code) {
		PairedFlagIntent qRequest = getRequest(3);
		qRequest.putExtra("code", code);
		((MainActivity) getActivity()).sendRequest(qRequest, this);
	}

	/**
	 * Requests page dividendPageNo (page size 20) of the dividend history for currentCode. It uses
	 * id 5 unless the page-stack top is 109, which selects the A-share id 6, and the reply arrives
	 * under high part 36 or 344.
	 */
	private void requestDividendHistory() {
		MainActivity activityMainActivity = (MainActivity) getActivity();
		PairedFlagIntent qRequest;
		if (appState.getIntegerArrayListExtra("page_stack").get(0) != 109) {
			qRequest = getRequest(5);
		} else {
			qRequest = getRequest(6);
		}
		qRequest.putExtra("code", currentCode);
		qRequest.putExtra("page_no", dividendPageNo);
		activityMainActivity.sendRequest(qRequest, this);
		activityMainActivity.showLoadingDialogOnUiThread();
		onRequestPrepared(qRequest);
	}

	/**
	 * Handles every reply for this fragment, including the locally built portfolio reply, by
	 * switching on the request's high part. A missing status counts as 5. Status 4 is dropped
	 * silently. Any other non-zero status shows incorrect-code for 3 or a network error otherwise,
	 * except for portfolio requests, and resets hk_last_quote_type before returning. Requests with
	 * high part 300 skip this failure check.
	 */
	@Override
	public void onResponse(Response response) {
		final MainActivity activity = (MainActivity) getActivity();

		// Replies can arrive after the fragment has been detached or while the activity is
		// finishing; both are ignored before any view is touched.
		if (activity == null) {
			return;
		}

		if (activity.isFinishing()) {
			return;
		}

		activity.hideLoadingDialogOnUiThread();

		PairedFlagIntent requestIntent = (PairedFlagIntent) response.getParcelableExtra("request");

		if (response.getIntExtra("status", 5) == 4) {
			return;
		}

		// Handles the failed response.
		if (requestIntent.getHighPart() != 300
				&& requestIntent.getHighPart() != 300
				&& response.getIntExtra("status", 5) != 0) {
			if (requestIntent.getHighPart() != 196) {
				if (response.getIntExtra("status", 5) == 3) {
					Util.showSuccessFailSimple(getChildFragmentManager(),
							getString(R.string.incorrect_code), false, null);
				} else {
					Util.showSuccessFailSimple(getChildFragmentManager(),
							getString(R.string.network_error), false, null);
				}
				appState.putExtra("hk_last_quote_type", 0);
			}
			return;
		}

		super.onResponse(response);

		int quoteType;
		String postfix;

		switch (requestIntent.getHighPart()) {
		case 36:
		case 344: // Dividend History
			ArrayList<DividendRecord> dividendList = response
					.getParcelableArrayListExtra("body");
			// Page 1 replaces the list and later pages append to it.
			if (dividendPageNo == 1) {
				dividendItems.clear();
			}

			dividendItems.addAll(dividendList);
			
			// With a stock code, the header reads three-year history, every row shows and there is
			// no footer. Code 0 gets the one-month header, spaced rows and a visible footer.
			if(currentCode != 0) {
				dividendHeaderText.setText(R.string.dividend_history_3_year);
				dividendAdapter.setDisplayCount(dividendItems.size());
				dividendListView.setDividerHeight(0);
				dividendFooter.setVisibility(View.GONE);
			} else {
				dividendHeaderText.setText(R.string.dividend_history_1_month);
				dividendListView.setDividerHeight(getActivity().getResources()
						.getDimensionPixelSize(
								R.dimen.corporate_event_bounce_list_padding));
				dividendFooter.setVisibility(View.VISIBLE);
			}
			dividendAdapter.notifyDataSetChanged();

			boolean lastData = response.getBooleanExtra("last_data", false);
			if (lastData == true) {
				moreDividendsButton.setVisibility(View.GONE);
			} else {
				moreDividendsButton.setVisibility(View.VISIBLE);
			}
			break;
		case 76: // News headlines
		case 300:	// All News Headlines
			Util.logInfo(className, "onResponse news_headline");
			ResponseHeader header = response.getParcelableExtra("header");
			// A missing total gives 0, which makes the footer text and onItemClick treat any page
			// as the last.
			newsTotalPages = header.getIntExtra("total", 0);
			ArrayList<HeadlineIntent> newsHeadlineList = response
					.getParcelableArrayListExtra("body");

			newsFooterView.setVisibility(View.VISIBLE);
			TextView footerTextView = (TextView) newsFooterView
					.findViewById(R.id.text_view_more_news);
			
			if (newsHeadlineList.isEmpty()) {
				footerTextView.setText(R.string.news_no_related_news);
			} else if (newsPageNo >= newsTotalPages) {
				footerTextView.setText(R.string.news_no_more);
			} else {
				footerTextView.setText(R.string.news_more_news);
			}

			if (newsPageNo == 1) {
				newsList.clear();
			}

			HeadlineIntent sItem;

			Util.logMessage(className, "mPageNoNews:" + newsPageNo
					+ " totalPageCount:" + newsTotalPages + " RequestID: "
					+ requestIntent.getHighPart()
					+ " newsList size: " + newsHeadlineList.size());

			// An incoming headline is added only when no listed item has the same news_id and
			// source_id, so overlapping pages do not repeat rows. An item whose ids throw during
			// the comparison is logged and skipped.
			for (int i = 0; i < newsHeadlineList.size(); i++) {
				sItem = newsHeadlineList.get(i);

				boolean isDuplicate = false;
				try {
					for (int j = 0; j < newsList.size(); j++) {
						if (sItem.getStringExtra("news_id")
								.equals(newsList.get(j).getStringExtra("news_id"))
								&& sItem.getStringExtra("source_id")
										.equals(newsList.get(j).getStringExtra("source_id"))) {
							isDuplicate = true;
							break;
						} // end if
					} // end for

					if (isDuplicate == false) {
						newsList.add(sItem);
					} // end if
				} catch (Exception e) {
					Util.logExceptionWithMessage(className, e);
				} // end try catch
			} // end for

			newsAdapter.notifyDataSetChanged();

			// The flag is cleared in a posted runnable, so scroll callbacks handled before it
			// still see a load in progress.
			quoteListView.post(new Runnable() {
				@Override
				public void run() {
					newsLoading = false;
				}
			});

			break;
		// The portfolio reply, real or built by requestPortfolios. For type 0 the list is rebuilt
		// with ids 0, 1 and 2, each taken from the reply when loaded or else made as a temporary
		// placeholder.
		case 196:
			final int typeId = requestIntent.getIntExtra("type_id", 0);

			ArrayList<Portfolio> portfolioList = response
					.getParcelableArrayListExtra("body");

			if (typeId == 0) {
				if (portfolios == null) {
					portfolios = new ArrayList<Portfolio>();
				}
				portfolios.clear();

				for (int i = 0; i < 3; i++) {
					portfolios.add(findOrCreatePortfolio(portfolioList, i));
					Util.logMessage(className, "myPortfolio name: "
							+ portfolios.get(i).getStringExtra("my_portfolio_name"));
				}
			}

			// Pads with default-named portfolios at any missing id while fewer than three are
			// held. After a type 0 rebuild the list already has three, and the loop does nothing.
			for (int i = 0; i < 3 && portfolios.size() < 3; i++) {
				if (i >= portfolios.size()
						|| portfolios.get(i).getIntExtra("my_portfolio_id",
								-1) != i) {
					Portfolio p = new Portfolio();
					p.putExtra("my_portfolio_id", i);
					p.putExtra("my_portfolio_name", getString(
							R.string.portfolio_default_name)
							+ (i + 1));
					p.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
					portfolios.add(i, p);
				}
			}

			updateAddButtonState();

			break;
		case 16: // streaming quote
			// Streaming reply. Response 3 for the awaited pendingCode is the first reply for a
			// newly selected code.
			MarketStatusIntent marketIntent = (MarketStatusIntent) response
					.getParcelableArrayListExtra("body").get(0);
			currentQuote = marketIntent;

			if (response.getIntExtra("streaming_response", -1) == 3) {

				// Takes the pending code as the current code once its quote has arrived.
				if (pendingCode == marketIntent.getIntExtra("code", 0)) {
					// A blank description means the code does not exist. Request id 3 is sent for
					// pendingCode, the current code becomes pending and is requested again, and an
					// incorrect-code message ends the handling.
					if(marketIntent.getStringExtra("desp").trim().length() == 0) {
						// No such quote
						requestQuoteSnapshot(pendingCode);
						if(currentCode != 0) {
							pendingCode = currentCode;
							requestQuote(currentCode);
						}
						Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
						return;
					}
					// Accepting the code arms the suspension message, makes it current and reloads
					// the current tab for it.
					isStreamingSuspense = true;
					currentCode = pendingCode;
					refreshAll();
				}
			} else {
				isStreamingSuspense = false;
			}

			// Past this check and the next one, only replies for currentCode from feed_message 1
			// requests are handled.
			if (currentCode != marketIntent.getIntExtra("code", 0)) {
				// Updating the wrong quote is not allowed.
				return;
			}

			if (requestIntent.getIntExtra("feed_message" , -1) != 1) {
				return;
			}

			// Responses 5 and 6 update only the chart, and 16 and 17 call onQuoteLoaded. Response
			// 4 binds the quote and then follows the path of 3. That path attaches spreads,
			// reloads the chart when it holds no data for this code, binds the quote and may show
			// the suspension message.
			switch (response.getIntExtra("streaming_response", -1)) {
			case 5:
			case 6:
				if (quotePresenter != null) {
					quotePresenter.setSpreadInfo(((MainActivity) getActivity()).getSpreadInfo());
					quotePresenter.setStockModel(marketIntent);
				}
				break;
			case 16:
			case 17:
				onQuoteLoaded(currentQuote);
				break;
			case 4:
				bindQuoteInfo(marketIntent);
				// Fall through
			case 3:
				((MainActivity) getActivity()).attachSpreads(marketIntent, this);
				currentQuote = marketIntent;
				onQuoteLoaded(marketIntent);
				if (quotePresenter != null && quotePresenter.getChartManager() != null) {
					if (!quotePresenter.getChartManager().hasChartDataByCode(
							quotePresenter.getChartManager().formatSymbol("" + currentCode))) {
						quotePresenter.getChartManager().clear();
						quotePresenter.queryByCode(currentCode);
						quotePresenter.setSpreadInfo(((MainActivity) getActivity()).getSpreadInfo());
						quotePresenter.setStockModel(marketIntent);
					}
				}

				bindQuoteInfo(marketIntent);

				// Shows the message box when it is in suspension.
				if (isStreamingSuspense
						&& response.getIntExtra("streaming_response", -1) == 3
						&& marketIntent.getBooleanExtra("suspense", false)) {
					// Shown only for the first full reply of an armed stream, which then disarms
					// it.
					Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.suspension), false, null);
					isStreamingSuspense = false;
				}
				break;
			}
			break;
		case 232:	// Spread Info
			Util.logInfo(className, "[onResponse] Spread Info received");
			// Spread info refreshes the chart, and sets the model only once a quote has arrived.
			if (quotePresenter != null) {
				quotePresenter.setSpreadInfo(((MainActivity) getActivity()).getSpreadInfo());
				if (currentQuote != null) {
					quotePresenter.setStockModel(currentQuote);
				}
			}
			break;
		// Snapshot replies, covering the high parts set in requestQuote (328, 332 and 420) and
		// also 424.
		case 424:
		case 420:
		case 332:
		case 328:

			String quoteMeterString = response.getStringExtra("quote_meter");
			try {
				int quoteMeterReturned = Integer.parseInt(quoteMeterString);

				// The used-up message shows only when the meter falls from above zero to exactly
				// 0: 3 then 0 shows it, while 0 then 0 does not. A missing or unparsable meter is
				// logged and leaves quoteMeter unchanged.
				if (quoteMeter > quoteMeterReturned
						&& quoteMeterReturned == 0) {
					Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_snapshot_count_used_up), false, null);
				}

				quoteMeter = quoteMeterReturned;
			} catch (Exception e) {
				Util.logException(e);
			}

			// A reply without a body updates only the meter.
			if (!response.hasExtra("body")) {
				return;
			}

			// The first body entry is the quote. Besides updating the views, it is cached on the
			// application object, which onResume redraws for HK level-1 users and Back clears.
			marketIntent = (MarketStatusIntent) response
					.getParcelableArrayListExtra("body").get(0);

			if (marketIntent.getStringExtra("suspense").equals("Y")) {
				Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.suspension), false, null);
			}

			/*
			 * Stores the received quote and the current code.
			 */
            String quoteTypeString = response.getStringExtra("quote_type");
			if (quoteTypeString != null) {
                if(quoteTypeString.equalsIgnoreCase("R")) {
                }
			}

			((MWinnerApplication) activity.getApplication()).setConfig(marketIntent);

			// The market follows Util.isInvalidIndex(currentCode). isHkStock, the latest-search
			// list, the saved stock id and the page-stack top (108 or 109) are all set to match,
			// so later dividend requests and adapters pick the same side.
			if(!Util.isInvalidIndex(currentCode)) {
				isHkStock = true;
				appState.addLatestSearch(currentCode);
				appState.putExtra("last_quote", currentCode);
				AppSettingsStore.saveLatestSearch(activity, appState);

				teletextIntent.putExtra("stock_id", "" + currentCode);
				AppSettingsStore.saveStockIds(getActivity(), teletextIntent);
				int afMarketId;
				String underlyingSymbol;

				underlyingCode = 0;
				afMarketId = marketIntent.getIntExtra("aa_market_id", 0);
				// Only aa_market_id 23 or 24 carries an underlying code, and an unparsable symbol
				// leaves it 0.
				if(afMarketId == 24 || afMarketId == 23) {
					underlyingSymbol = marketIntent.getStringExtra("underlying_symbol");

					try {
						underlyingCode = Integer.parseInt(underlyingSymbol);
					} catch (Exception e) {
						underlyingCode = 0;
					}
				}

				ArrayList<Integer> pageStack = appState.getIntegerArrayListExtra("page_stack");
				int page = pageStack.remove(0);
				pageStack.add(0, 108);
            } else {
				isHkStock = false;
				appState.addAShareLatestSearch(currentCode);
				appState.putExtra("last_quote_sh", currentCode);
				AppSettingsStore.saveLatestSearchSh(activity, appState);

				int code = marketIntent.getIntExtra("code", 1);
				// The saved id is the code with width 5 plus .SH or .HK, chosen by
				// Util.isInvalidIndex. It is replaced by the code with width 6 plus .SZ when the
				// exchange contains SZ.
				String stockId = Util.formatNumberNoGrouping(code, 5, false) + (Util.isInvalidIndex(code) ? ".SH" : ".HK");

				if(marketIntent.getStringExtra("exchange") != null && marketIntent.getStringExtra("exchange").contains("SZ")) {
					stockId = Util.formatNumberNoGrouping(code, 6, false) + ".SZ";
				}

				teletextIntent.putExtra("stock_id_sh", stockId);
				AppSettingsStore.saveStockIds(getActivity(), teletextIntent);

				ArrayList<Integer> pageStack = appState.getIntegerArrayListExtra("page_stack");
				int page = pageStack.remove(0);
				pageStack.add(0, 109);
            }
            activity.showRightAndLeftButtons();

			quoteType = marketIntent.getIntExtra("quote_type", 0);
            appState.putExtra("hk_last_quote_type", quoteType);

			currentQuote = marketIntent;

			// The chart is queried by the code plus the exchange suffix, as in onAfterCreateView.
			if (quotePresenter != null) {
				postfix = marketIntent.getStringExtra("exchange");
				quotePresenter.query(currentCode + (postfix != null ? "." + postfix : ""));
				quotePresenter.setStockModel(marketIntent);
			}

			textViewLastUpdateTime.setText(getString(R.string.last_update) + " "
                    + DateFormats.lastUpdateFormat.format(new Date(
                    marketIntent.getLongExtra("last_update", 0))));
            // refreshAll runs after isHkStock is set above, so the tab reload uses the market just
            // decided.
            refreshAll();
            bindQuoteInfo(marketIntent);
			break;
		}
	}

	/**
	 * Starts loading a code the user picked. The history is cleared. When the pick crosses between
	 * the two Util.isInvalidIndex groups, the new code itself is pushed, leaving one entry.
	 * onReceiveEvent passes event 33 on only while the history has at most one entry.
	 */
	@Override
	public boolean onCodeSelected(int code) {
		codeHistory.clear();
		boolean switchMarket = (Util.isInvalidIndex(code) && !Util.isInvalidIndex(currentCode))
				|| (!Util.isInvalidIndex(code) && Util.isInvalidIndex(currentCode));

		if(switchMarket) {
			codeHistory.add(0, code);
		}

		// pendingCode is set before the request so that the streaming reply can be matched to it.
		pendingCode = code;
		requestQuote(code);

		// The old code's stream is stopped before the new code becomes the current one.
		if (isHkStock() && accessLevel == 3
				&& currentCode != 0 && currentCode != code) {
			requestQuoteSnapshot(currentCode);
		}
		// currentCode becomes the new code at once, before any reply. The popup is then reset so
		// its auto-open flags apply to the new stock.
		currentCode = code;

		resetBubblePopup();
		return true;
	}

	/**
	 * Keyword searches open page 15 with the keyword under code, after openPageWithStack rewrites
	 * the page-stack top.
	 */
	@Override
	public boolean onKeywordSelected(String keyword) {
		Bundle bundle = new Bundle();
		bundle.putString("code", keyword);

		openPageWithStack(15, bundle);
		return true;
	}

	@Override
	public void onReceiveEvent(int eventId) {
		
		// When Util.isInvalidIndex(currentCode) holds and SH-HK is not shown, every event except
		// 33 is ignored.
		if(Util.isInvalidIndex(currentCode) && !((MainActivity) getActivity()).isShowShHk() && eventId != 33) {
			return ;
		}

		switch (eventId) {
		case 1:
			// Resets the news page number
			newsPageNo = 1;
			requestQuote(currentCode);
			refreshAll();
			break;
		case 33:
			// Event 33 reaches the base class, as event 22, only while codeHistory has at most one
			// entry.
			if(codeHistory.size() <= 1) {
				super.onReceiveEvent(22);
			}
			break;
        default:
            super.onReceiveEvent(eventId);
            break;
		}
	}

	/**
	 * Resets the news page and stores the current page.
	 */
	private void resetNewsPage() {
		newsPageNo = 1;
		appState.putExtra("refresh_news_data", true);	// To refresh news when reselect if news content is shown
		appState.putExtra("china_quote_current_page", 0);
		// The reset is saved together with the tab choice, so the next view starts on News page 1.
		appState.putExtra("news_content_page_no", newsPageNo);
		AppSettingsStore.saveChinaQuoteCurrentPage(getActivity(), appState);
	}

	/**
	 * Shows the panel add button and hides the other one; updateAddButtonState still sets the
	 * hidden button's enabled state.
	 */
	private void updateAddButtons() {
		addPanelButton.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
	}

	/**
	 * Only the News tab reacts. The last position is the footer, which loads the next page unless
	 * newsPageNo has reached newsTotalPages. Any other row stores the headline's ids, the category
	 * and the market in appState, then opens page 33.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MainActivity activity = (MainActivity) getActivity();
		
		HeadlineIntent sItem;

		if (currentTab == 0) {
			if (position == quoteListView.getCount() - 1) {
				Util.logInfo(className, "Footer item clicked");
				if (newsPageNo >= newsTotalPages) {
					return;
				}
				newsPageNo++;
				obtainNewsData(currentCode);
			} else {
				sItem = (HeadlineIntent) parent.getAdapter().getItem(position);
				
				boolean isSh = Util.isInvalidIndex(currentCode);
				appState.putExtra("news_content_news_id", sItem.getStringExtra("news_id"));
				appState.putExtra("news_content_source_id", sItem.getStringExtra("source_id"));
				appState.putExtra("news_headline_category_id", "stock");
				appState.putExtra("temp_news_market_id", isSh?"SH":"HK");

				// To clear breadcrumb in case user tap on news from other pages.
				appState.putExtra("page_type", getPageIndex());

				activity.openPage(33);
				// The scroll position is applied again after the page switch, as remeasureHeight
				// does.
				stickyScrollView.post(new Runnable() {
					@Override
					public void run() {
						Util.logInfo(className, "remeasureHeight scrollY: "
								+ scrollY);
						stickyScrollView.scrollTo(0, scrollY);
					}
				});
			}
		} 
	}

	/**
	 * The portfolios come from the activity, not the network. A success response is built locally
	 * around request id 4 (type 0) and passed to onResponse, which fills portfolios and updates
	 * the add button. It runs only if canRequest allows the request.
	 */
	private void requestPortfolios() {
		MainActivity activityMainActivity = (MainActivity) getActivity();
		ArrayList<Portfolio> portfolio = isHkStock ?
				activityMainActivity.loadPortfolio() :
				activityMainActivity.getShPortfolio();

		PairedFlagIntent pfRequest = getRequest(4);
		Response pfResponse = new Response();
		pfResponse.putExtra("status", 0);
		pfResponse.putExtra("request", pfRequest);
		pfResponse.putParcelableArrayListExtra("body", portfolio);
		if (canRequest(pfRequest)) {
			onResponse(pfResponse);
		}
	}

	/**
	 * Enables the add button when a quote is shown and at least one portfolio lacks its code. With
	 * no portfolios, no quote, or every portfolio holding the code, the button is disabled.
	 * Example: code 5 held by portfolios 0 and 1 but not 2 enables it.
	 */
	private void updateAddButtonState() {
		if (portfolios == null) {
			addButton.setEnabled(false);
			return;
		}
		if(currentQuote == null) {
			addButton.setEnabled(false);
			return;
		}
		int code = currentQuote.getIntExtra("code", 0);

		for(Portfolio p : portfolios) {
			if(!p.getIntegerArrayListExtra("my_portfolio_list").contains(code)) {
				addButton.setEnabled(true);
				return;
			}
		}

		addButton.setEnabled(false);
	}

	/**
	 * Takes the first reply entry whose my_portfolio_id equals index, and stops searching if that
	 * entry has no list loaded. Otherwise, or when none matches, it makes a temporary portfolio.
	 * That portfolio is named the default name plus index + 1, so index 0 gets suffix 1. It has an
	 * empty list, realtime only for index 0, and is_temp true so it is not saved unless selected.
	 */
	private Portfolio findOrCreatePortfolio(
			List<Portfolio> portfolioList, int index) {
		Iterator<Portfolio> portfolioListIterator = portfolioList.iterator();
		// Returns the first portfolio with the id of the index if its
		// portfolio list is loaded.
		while (portfolioListIterator.hasNext()) {
			Portfolio portfolio = portfolioListIterator.next();
			if (portfolio.getIntExtra("my_portfolio_id", -1) != index) {
				continue;
			}
			if (isPortfolioLoaded(portfolio)) {
				return portfolio;
			}
			break;
		}

		// If not found, returns the temp Portfolio.
		Portfolio portfolio = new Portfolio();
		portfolio.putExtra("my_portfolio_id", index);
		portfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (index + 1));
		portfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
		portfolio.putExtra("my_portfolio_realtime", (index == 0));
		portfolio.putExtra("is_temp", true);

		return portfolio;
	}

	private boolean isPortfolioLoaded(Portfolio portfolio) {
		return portfolio.getIntegerArrayListExtra("my_portfolio_list") != null;
	}

	/**
	 * While News is shown with rows and no page loading, the footer coming into local view loads
	 * the next page. newsLoading blocks repeats until the reply clears it. The offset is stored on
	 * every call for later restores.
	 */
	@Override
	public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		visibleRect.setEmpty();

		stickyScrollView.getHitRect(visibleRect);

		// Loads the next news page when the footer becomes visible.
		if (currentTab == 0 && newsFooterView != null && !newsList.isEmpty() && !newsLoading
				&& newsFooterView.getLocalVisibleRect(visibleRect)) {
			Util.logMessage(className, "[onScroll] load more news");
			newsLoading = true;
			newsPageNo++;
			obtainNewsData(currentCode);
		}

		this.scrollY = scrollY;
		Util.logInfo(className, "onScrollChange scrollY: " + scrollY);
	}

	public boolean isHkStock() {
		return isHkStock;
	}

	/**
	 * Ends the pull animation at once and re-requests the quote; the reply updates the screen.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		pullToRefreshScrollView.onRefreshComplete();
		requestQuote(currentCode);
	}

	/**
	 * Resets the bubble popup to its original state.
	 */
	private void resetBubblePopup() {
		// For a non-HK quote the button is hidden, and a visible auction label stays visible only
		// for HK quotes.
		if (Util.isNonHkExchange(currentQuote)) {
			bubblePopupButtonLayout.setVisibility(View.INVISIBLE);
		}

		if (auctionView.getVisibility() == View.VISIBLE) {
			auctionView.setVisibility(!Util.isNonHkExchange(currentQuote) ? View.VISIBLE : View.INVISIBLE);
		}

		if (imageViewBubblePopupButton != null) {
			imageViewBubblePopupButton.setSelected(false);
		}
		// All the popup views are found together in createView, so this null check guards them as
		// a group. The panel goes back to CAS on page 0 and closes, and all auto-open flags clear.
		if (bubblePopupLayout != null) {
			casLayout.setVisibility(View.VISIBLE);
			vcmLayout.setVisibility(View.GONE);
			casButton.setSelected(true);
			vcmButton.setSelected(false);
			vcmFlipper.setDisplayedChild(0);
			vcmDot1.setImageResource(ResourceIdSets.bubblePopupDotSelected[Util.themeIndex]);
			vcmDot2.setImageResource(ResourceIdSets.bubblePopupDot[Util.themeIndex]);
			bubblePopupLayout.setVisibility(View.GONE);
			casShown = false;
			vcmShown = false;
			vcmShown2 = false;
		}
	}
	
	/**
	 * Calculate the popup layout's position.
	 * @param show
	 */
	public void positionBubblePopup(boolean show) {
		// Get location on screen for the popup button
		int[] imageViewBubblePopupButtonLocation = new int[2];
		imageViewBubblePopupButton.getLocationOnScreen(imageViewBubblePopupButtonLocation);

		// Get location on screen for scrollview.
		int[] stickyScrollViewLocation = new int[2];
		stickyScrollView.getLocationOnScreen(stickyScrollViewLocation);

		int[] topBarLocation = new int[2];
		rootView.findViewById(R.id.layout_quote_top_bar).getLocationOnScreen(topBarLocation);

		Util.logInfo(className, "Get position: " + imageViewBubblePopupButtonLocation[0] + "," + imageViewBubblePopupButtonLocation[1]
				+ ", " + stickyScrollViewLocation[0] + "," + stickyScrollViewLocation[1] + ", " + topBarLocation[0] + "," + topBarLocation[1]);

		// show aligns the connector line to the parent's left, and otherwise to its right.
		int operatorRule = show ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;

		// When the scroll view is taller than the popup content, the line spans from the button
		// down to the scroll view's top and the popup sits at the button. Example: button at
		// screen y 250 and x 30, scroll view at 400 and top bar at 100 give a line of 150, a
		// topMargin of 150 and a leftMargin of 30.
		if(stickyScrollView.getHeight() > getResources().getDimension(R.dimen.bubble_popup_content_height)) {
			int lineHeight = stickyScrollViewLocation[1] - imageViewBubblePopupButtonLocation[1];
			// Popup line -> Height & vertical position.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bubblePopupLine.getLayoutParams();
			params.addRule(operatorRule);
			params.height = lineHeight;
			bubblePopupLine.setLayoutParams(params);

			// Popup bar -> Height, horizontal position & vertical position.
			RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams)bubblePopupLayout.getLayoutParams();
			Util.logInfo(className, "Get view height before: " + p2.width + "," + p2.topMargin + "," + p2.leftMargin);

			p2.topMargin = imageViewBubblePopupButtonLocation[1] - topBarLocation[1];
			p2.leftMargin = imageViewBubblePopupButtonLocation[0];
			bubblePopupLayout.setLayoutParams(p2);

			Util.logInfo(className, "Get view height after: " + p2.width + "," + p2.topMargin + "," + p2.leftMargin);
		} else {
			int[] rootViewLocation = new int[2];
			rootView.getLocationOnScreen(rootViewLocation);

			int lineHeight = (int) (rootViewLocation[1] + rootView.getHeight() - getResources().getDimension(R.dimen.bubble_popup_content_height) - imageViewBubblePopupButtonLocation[0]);
			lineHeight -= imageViewBubblePopupButtonLocation[1];

			// Popup line -> Height & vertical position.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bubblePopupLine.getLayoutParams();
			params.addRule(operatorRule);
			params.height = lineHeight;
			bubblePopupLine.setLayoutParams(params);

			// Popup bar -> Height, horizontal position & vertical position.
			RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams)bubblePopupLayout.getLayoutParams();
			// In the shorter case the popup is at least bubble_popup_width wide, or the chart's
			// width if that is larger, and gets the button's x as both side margins.
			p2.width = (int) Math.max(rootView.findViewById(R.id.layout_chart).getWidth(), getResources().getDimension(R.dimen.bubble_popup_width));

			p2.topMargin = imageViewBubblePopupButtonLocation[1] - topBarLocation[1];
			p2.rightMargin = p2.leftMargin = imageViewBubblePopupButtonLocation[0];
			bubblePopupLayout.setLayoutParams(p2);
		}
	}

	/**
	 * Handle touch event
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();

		switch (id) {
		case R.id.scroll_view_quote_view:
			Util.logInfo(className, "mScrollView.getScrollY(): " + stickyScrollView.getScrollY());
			// Pull-to-refresh is allowed only at the top of the scroll view. Returning false lets
			// the scroll view keep handling the touch.
			if (stickyScrollView.getScrollY() > 0)
				pullToRefreshScrollView.setPullToRefreshEnabled(false);
			else
				pullToRefreshScrollView.setPullToRefreshEnabled(true);
			break;
		case R.id.view_flipper_bubble_popup_vcm:
			// With a single VCM page (first dot invisible), swipes are consumed and ignored.
			if(vcmDot1.getVisibility() == View.INVISIBLE) {
				return true;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();

				// Consuming ACTION_DOWN is needed to receive the matching ACTION_UP.
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				touchUpX = event.getX();

				// A horizontal move of over 100 pixels is a swipe: rightward returns to page 0 and
				// leftward goes to page 1, each only if not already there. Example: down at 300
				// and up at 150 is a 150-pixel leftward move, which shows page 1 with the second
				// dot selected.
				if (touchUpX - touchDownX > 100) {

					if (vcmFlipper.getDisplayedChild() != 0) {
						vcmFlipper.setInAnimation(slideInPrevAnim);
						vcmFlipper.setOutAnimation(slideOutPrevAnim);
						vcmDot1.setImageResource(ResourceIdSets.bubblePopupDotSelected[Util.themeIndex]);
						vcmDot2.setImageResource(ResourceIdSets.bubblePopupDot[Util.themeIndex]);
						vcmFlipper.showPrevious();
					} // end if
				} else if (touchDownX - touchUpX > 100) {
					if (vcmFlipper.getDisplayedChild() != 1) {
						vcmFlipper.setInAnimation(slideInNextAnim);
						vcmFlipper.setOutAnimation(slideOutNextAnim);
						vcmDot1.setImageResource(ResourceIdSets.bubblePopupDot[Util.themeIndex]);
						vcmDot2.setImageResource(ResourceIdSets.bubblePopupDotSelected[Util.themeIndex]);
						vcmFlipper.showNext();
					} // end if
				} // end if else if

				return true;
			}
			break;
		}
		return false;
	}

}
