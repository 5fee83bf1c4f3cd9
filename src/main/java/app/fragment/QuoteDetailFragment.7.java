package app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.DividendPagerAdapter;
import app.dialog2.LotPriceCalculatorDialog;
import app.chart.ChartController;
import app.data.BubblePopup;
import app.data.SearchHistoryIntent;
import app.dialog.StockInputDialogFragment;
import app.model.ArticleItem;
import app.model.DividendRecord;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.theme.ResourceIdSets;
import app.chart2.TimeLineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Quote detail screen; one instance handles clicks, keypad stock selection, touches and list item
 * taps for all of its views.
 */
public class QuoteDetailFragment extends BaseFragment implements View.OnClickListener, StockInputDialogFragment.SelectionListener, View.OnTouchListener, AdapterView.OnItemClickListener {

	private boolean hkMarket = true;
	private boolean isAnnounced;
	
	private TextView infoText;
	private View divider;
	private ImageView downArrow;
	private RelativeLayout bidContainer;
	private RelativeLayout bottomLayout;
	
	private GestureDetector gestureDetector;
	private BubblePopup anchorPositioner;
	 
	private int currentPage;
	private View dividendHistoryLayout;
	private TextView descriptionView;
	
	
	private int currentCode;
	private int activePanel;
	private int lastCode;
	
	private View bottomDivider;
	private TextView bidPriceView;
	private TextView askPriceView2;
	private TextView closeText;
	private TextView highlightView;
	private LayoutMode activeSection;
	
	private BounceListView quoteList;
	private TimeLineChart chartController;

	private ChartController chartController2;

	private Portfolio dataSource;
	private SearchHistoryIntent intent;
	private MarketStatusIntent dataStore;
	private LotPriceCalculatorDialog calculatorFragment;
	private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
	private boolean addPending = false;
	private ArrayList<Integer> backStack;
	
	private TextView dayRangeText;
	private View[] pageIndicators;
	private ImageView flagIcon;
	private TextView highlightButton;
	private boolean hasPendingRefresh = false;
	
	private boolean hkAnimationPending;
	
	public void scheduleRefresh(boolean z) {
		// Posting to a view defers updateAnchorPosition until after the pending layout pass, when
		// view positions are measured.
		bottomDivider.post(() -> updateAnchorPosition());
	}
	
	@Override
	public void onRequestPrepared(final PairedFlagIntent flagIntent) {
		// Only request types 332 and 328 record a page view; all others return early.
		if (flagIntent.getRequestType() != 332 && flagIntent.getRequestType() != 328) {
			return;
		}
		
		final MainActivity activity = (MainActivity) getActivity();
		final int language = activity.getSettings().getIntExtra("language", 0);
		// Codes that Util.isInvalidIndex rejects get the "Ashare_quote" suffix, the rest get
		// "quote".
		final String pageId = activity.getTrackingPrefix(activity.getTrackingSection(), language) + (Util.isInvalidIndex(currentCode) ? "Ashare_quote" : "quote");
		activity.trackPageView(pageId);
	}
	
	@Override
	public void onClick(final View view) {
		final MainActivity activity = (MainActivity) getActivity();
		boolean isSecond = true;
		
		switch (view.getId()) {
			case R.id.button_calculator_11:
			case R.id.button_calculator_12:
				// Created once and reused; setArgs refreshes it with the current dataStore on
				// every click.
				if (calculatorFragment == null) {
					calculatorFragment = new LotPriceCalculatorDialog();
				}
				// The canonical class name is the tag for both this lookup and showCalculator, so
				// an earlier instance of this same dialog is found before it is shown again.
				if (getActivity().getSupportFragmentManager().i0(calculatorFragment.getClass().getCanonicalName()) != null) {
					final LotPriceCalculatorDialog fragment = (LotPriceCalculatorDialog) getActivity().getSupportFragmentManager().i0(calculatorFragment.getClass().getCanonicalName());
					getActivity().getSupportFragmentManager().m().n(fragment);
				}
				
				calculatorFragment.setArgs(dataStore);
				calculatorFragment.showCalculator(getActivity().getSupportFragmentManager(), calculatorFragment.getClass().getCanonicalName());
				break;
			
			case R.id.image_view_bubble_pop_up_cas_info: {
				final Bundle args = new Bundle();
				// The language setting indexes the URL array, so it must stay within the array's
				// bounds.
				args.putString("message", AppUrls.casInfoUrls[intent.getIntExtra("language", 0)]);
				args.putBoolean("source", false);
				((MainActivity) getActivity()).showPageInContainer(52, args, R.id.container_landing);
				break;
			}
			
			case R.id.image_view_bubble_pop_up_vcm_info: {
				final Bundle args = new Bundle();
				args.putString("message", AppUrls.vcmInfoUrls[intent.getIntExtra("language", 0)]);
				args.putBoolean("source", false);
				((MainActivity) getActivity()).showPageInContainer(52, args, R.id.container_landing);
				break;
			}
			
			case R.id.image_view_bubble_popup_button:
				// The popup's visibility follows the selected state; when selected, it shows the
				// VCM bubble during cooling-off at the offset current time, otherwise the CAS
				// bubble.
				view.setSelected(!view.isSelected());
				if (view.isSelected()) {
					scheduleRefresh(true);
					if (dataStore.isInVcmCoolingOff(Util.currentTimeWithOffset())) {
						anchorPositioner.showVcm();
					} else {
						anchorPositioner.showCasPos();
					}
				}
				anchorPositioner.setPopupVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
				break;
				
			case R.id.text_view_input:
				activity.showInputKeypad((TextView) view, this, 6, false, StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
				break;
			case R.id.button_h_button:
				intent.addLatestSearch(lastCode);
				intent.putExtra("last_quote", lastCode);
				AppSettingsStore.saveLatestSearch(activity, intent);
				// 0 follows last_access_quote (1 goes to 84, anything else to 0), 1 goes to 84,
				// and 2 or unset goes to 0; any other value saves the search without changing
				// page.
				switch (intent.getIntExtra("default_quote_type", 2)) {
					case 0:
						if (intent.getIntExtra("last_access_quote", 2) == 1) {
							activity.changePage(84);
						} else {
							activity.changePage(0);
						}
						break;
					case 1:
						activity.changePage(84);
						break;
					case 2:
						activity.changePage(0);
						break;
				}
				break;
			case R.id.button_sh_hk_button: {
				// Page 86 opens only once quote data is loaded.
				if (dataStore != null) {
					final String bShEligibility = dataStore.getStringExtra("outbound_eligible");
					final String bSzHkEligibility = dataStore.getStringExtra("outbound_eligible_szhk");
					
					if (bShEligibility != null) {
						bShEligibility.equalsIgnoreCase("Y");
					}
					if (bSzHkEligibility != null) {
						bSzHkEligibility.equalsIgnoreCase("Y");
					}
					
					dataStore.getStringExtra("exchange");
					
					Util.logInfo(className, "sh_hk_button: toPage=" + 86);
					openPage(86);
				}
				break;
			}
			
			case R.id.button_a_button:
				intent.addAShareLatestSearch(lastCode);
				intent.putExtra("last_quote_sh", lastCode);
				AppSettingsStore.saveLatestSearchSh(activity, intent);
				// Same mapping as the H button, with 72 in place of 84 and 73 in place of 0.
				switch (intent.getIntExtra("default_quote_type", 2)) {
					case 0:
						if (intent.getIntExtra("last_access_quote", 2) == 1) {
							activity.changePage(72);
						} else {
							activity.changePage(73);
						}
						break;
					case 1:
						activity.changePage(72);
						break;
					case 2:
						activity.changePage(73);
						break;
				}
				break;
			
			case R.id.button_dividend_history_more: {
				activity.dismissPopup();
				int code = dataStore.getIntExtra("code", 0);
				// Shenzhen listings are passed on with a negated code
				if (dataStore.getStringExtra("exchange") != null && dataStore.getStringExtra("exchange").contains("SZ")) {
					// For example, code 1 on an SZ listing is stored as -1.
					code *= -1;
				}
				intent.putExtra("search_dividend_history", code);
				
				// The possibly negated code decides the target: a valid index opens 21, an invalid
				// one opens 92.
				if (!Util.isInvalidIndex(code)) {
					openPage(21);
				} else {
					openPage(92);
				}
				break;
			}
			case R.id.layout_dividend_history: {
				if (dataStore == null || dataStore.getParcelableArrayListExtra("dividend_hisory") == null) {
					break;
				}
				
				final ArrayList<DividendRecord> dataSource = dataStore.getParcelableArrayListExtra("dividend_hisory");
				
				// No popup and no page view for an empty history.
				if (dataSource.isEmpty()) {
					break;
				}
				
				final String exch = dataSource.get(0).getStringExtra("exchange");
				final int stockCode = dataSource.get(0).getIntExtra("code", 0);
				
				// Six digits for SZ listings or invalid-index codes, otherwise five; the same
				// choice switches the pager adapter into its six-digit mode.
				final int dp = (exch != null && exch.contains("SZ")) || Util.isInvalidIndex(stockCode) ? 6 : 5;
				final String title = Util.formatNumberNoGrouping(stockCode, dp, false);
				
				View popUpContent;
				
				// Before an announcement, a pager with one indicator per record; afterwards, a
				// single text with the event countdown.
				if (!isAnnounced) {
					popUpContent = LayoutInflater.from(getActivity()).inflate(com.valletro.cms.R.layout.popup_view_pager_dividend_history, null, false);
					popUpContent.findViewById(R.id.button_dividend_history_more).setOnClickListener(this);
					final ViewPager pager = (ViewPager) popUpContent.findViewById(R.id.view_pager_dividend_history);
					pager.setOnPageChangeListener(pageChangeListener);
					final DividendPagerAdapter pagerAdapter = new DividendPagerAdapter(dataSource, (dp == 6));
					
					pager.setAdapter(pagerAdapter);
					final ViewGroup layoutIndicator = (ViewGroup) popUpContent.findViewById(R.id.layout_pager_indicator);
					pageIndicators = new View[dataSource.size()];
					for (int i = 0; i < dataSource.size(); ++i) {
						final View layoutPagerIndicator = LayoutInflater.from(getActivity()).inflate(com.valletro.cms.R.layout.view_pager_indicator, layoutIndicator, false);
						final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPagerIndicator.getLayoutParams();
						params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						layoutPagerIndicator.setLayoutParams(params);
						pageIndicators[i] = layoutPagerIndicator.findViewById(R.id.view_indicator);
						pageIndicators[i].setEnabled(true);
						layoutIndicator.addView(layoutPagerIndicator);
					}
					dayRangeText = (TextView) popUpContent.findViewById(R.id.text_view_pager_indicator);
					// The label starts at page 1 of N records.
					dayRangeText.setText(getString(com.valletro.cms.R.string.quote_dividend_page_indicator, "1/" + Integer.toString(pageIndicators.length)));
					Util.logMessage(this.className, "mDividendHistory.size: " + dataSource.size());
					// With one record the indicator row is hidden; otherwise index 0 is the page
					// shown first, so its indicator alone starts disabled.
					if (dataSource.size() < 2) {
						layoutIndicator.setVisibility(View.GONE);
					} else {
						pageIndicators[0].setEnabled(false);
					}
				} else {
					popUpContent = LayoutInflater.from(getActivity()).inflate(com.valletro.cms.R.layout.popup_view_simple_dividend_history, null, false);
					final TextView textView = (TextView) popUpContent.findViewById(R.id.text_view_event_title);
					textView.setText(descriptionView.getText().toString() + " " + title + " " + dataStore.getStringExtra("event_countdown_desp"));
				}
				
				final String titleText = descriptionView.getText().toString() + " " + title;
				((MainActivity) getActivity()).showPopup(dividendHistoryLayout, titleText, popUpContent);
				
				((MainActivity) getActivity()).setPopupTheme(ResourceIdSets.popupThemes[Util.themeIndex]);
				
				final int language2 = activity.getSettings().getIntExtra("language", 0);
				final String pageId2 = activity.getTrackingPrefix(activity.getTrackingSection(), language2) + (Util.isInvalidIndex(currentCode) ? "Ashare_event_countdown" : "event_countdown");
				activity.trackPageView(pageId2);
				
				break;
			}
			
			case R.id.button_add_panel:
				// Watchlist cap: at 200 or more codes, nothing is added.
				if (activity.getMyPortfolioCodes().size() >= 200) {
					Toast.makeText(getContext(), getString(com.valletro.cms.R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks), Toast.LENGTH_SHORT).show();
				} else if (dataStore != null) {
					// Falls back to code 1 for HK and 600000 otherwise when no last quote is
					// stored.
					final int _lastCode = hkMarket ? intent.getIntExtra("last_quote", 1) : intent.getIntExtra("last_quote_sh", 600000);
					// Duplicates are rejected; a new code goes to the front of the list and is
					// saved to the store for its market.
					if (!dataSource.getIntegerArrayListExtra("my_portfolio_list").contains(_lastCode)) {
						dataSource.getIntegerArrayListExtra("my_portfolio_list").add(0, _lastCode);
						dataSource.putExtra("is_temp", false);
						if (hkMarket) {
							AppSettingsStore.saveGroupedMyPortfolioHk(getContext(), dataSource);
						} else {
							AppSettingsStore.saveGroupedMyPortfolioCn(getContext(), dataSource);
						}
						
						registerAaDevice();
						Toast.makeText(getContext(), getString(com.valletro.cms.R.string.cms_watchlist_portfolio_my_portfolio_add), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), getString(com.valletro.cms.R.string.cms_watchlist_portfolio_my_portfolio_added), Toast.LENGTH_SHORT).show();
					}
					// Runs whether or not the code was added, but not when the cap is hit or data
					// is absent.
					clearViews();
				}
				break;
			
			case R.id.layout_ask_container:
			case R.id.layout_bid_container: {
				final Bundle args = new Bundle();
				// 0 marks HK, 1 the other market; the order price is the text of whichever side
				// was tapped.
				args.putInt("market_position", hkMarket ? 0 : 1);
				args.putInt("code", currentCode);
				// tapping the ask side places a buy order
				args.putBoolean("is_buy", view.getId() != R.id.layout_ask_container ? false : isSecond);
				args.putString("order_price", (view.getId() == R.id.layout_bid_container ? bidPriceView : askPriceView2).getText().toString());
				((MainActivity) getActivity()).openPageWithArgs(503, args);
				break;
			}
			
			case R.id.image_view_keypad_shortcut:
				infoText.performClick();
				break;
			
			case R.id.layout_switch_button:
				// Toggles between 1 and 2; any other stored value becomes 2, then the quote
				// reloads with the new setting.
				if (intent.getIntExtra("quote_page_period_hi_lo", 1) == 1) {
					intent.putExtra("quote_page_period_hi_lo", 2);
				} else {
					intent.putExtra("quote_page_period_hi_lo", 1);
				}
				AppSettingsStore.saveQuotePeriodHiLo(view.getContext(), intent);
				if (dataStore != null) {
					loadStock(dataStore, false);
				}
				break;
				
			case R.id.text_view_quote_value_1:
				// On phones this value jumps to currentPage; 0 means there is nothing to jump to.
				// The current code is pushed to the front of backStack first so it can be returned
				// to.
				if (Util.isTabletDevice(activity) || currentPage == 0) {
					break;
				}
				backStack.add(0, currentCode);
				currentCode = currentPage;
				loadQuote(currentCode);
				break;
			
			case R.id.button_popup_confirm:
			case R.id.button_popup_cancel:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			
			case R.id.text_view_quote_value_2:
				// The tablet counterpart of text_view_quote_value_1.
				if (!Util.isTabletDevice(activity) || currentPage == 0) {
					break;
				}
				backStack.add(0, currentCode);
				currentCode = currentPage;
				loadQuote(currentCode);
				break;
			case R.id.layout_refresh_anim:
				divider.setVisibility(View.GONE);
				break;
			
			case R.id.linear_layout_quote:
			case R.id.text_view_bid_ask:
				// The quote layout and bid/ask tab select panel 1; the bid/ask layout and quote
				// tab select panel 0.
				activePanel = 1;
				refreshLastUpdate();
				break;
			case R.id.relative_layout_bid_ask:
			case R.id.text_view_quote: {
				activePanel = 0;
				refreshLastUpdate();
				break;
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// The chart and overlay are released before super.onDestroyView, while getView still
		// returns the root.
		if (chartController2 != null) {
			chartController2.destroy();
			chartController2 = null;
		}
		if (highlightView != null) {
			((RelativeLayout) getView().findViewById(R.id.layout_detailed_quote_base)).removeView(highlightView);
			highlightView = null;
		}
		resetView();
		super.onDestroyView();
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final MainActivity activity = (MainActivity) getActivity();
		activity.hideOverlays();
		
		// The position must line up with the activity's trade item list.
		final Intent articleData = (ArticleItem) activity.getTradeItems().get(position);
		final Bundle args = new Bundle();
		args.putString("message", articleData.getStringExtra("url"));
		args.putString("main_title", articleData.getStringExtra("name"));
		final int language = activity.getSettings().getIntExtra("language", 0);
		// Page id ends in "trade_" plus the article id, 0 when absent.
		final String pageId = activity.getTrackingPrefix(activity.getTrackingSection(), language) + "trade_" + articleData.getIntExtra("id", 0);
		activity.trackPageView(pageId);
		
		navigateToPage(57, args);
	}
	
	@Override
	public void onPause() {
		final MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			intent.putExtra("hk_last_quote_type", 0);
		}
		
		// Only a running chart is stopped.
		if (chartController2 != null && chartController2.isRunning()) {
			chartController2.stop();
		}
		super.onPause();
		
		if (calculatorFragment != null) {
			calculatorFragment.I();
		}
		
		activity.stopPendingUpdates();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A stored value of 0 means the shortcut has never been shown, so the first resume shows
		// it.
		final long lastShownTimestamp = intent.getLongExtra("keypad_shortcut_show_timestamp", 0l);
		final long now = Util.currentTimeWithOffset();
		// show only once per day at most
		if (now - lastShownTimestamp > (1000 * 60 * 60 * 24)) {
			downArrow.setVisibility(View.VISIBLE);
			final Animation beatAnimation = AnimationUtils.loadAnimation(getActivity(), com.valletro.cms.R.anim.anim_set_keypad_bling);
			downArrow.setAnimation(beatAnimation);
			beatAnimation.start();
			beatAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(final Animation animation) {
					downArrow.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
			});
			
			intent.putExtra("keypad_shortcut_show_timestamp", now);
			AppSettingsStore.saveKeypadShortcutShowTimestamp(getActivity(), intent);
		} else {
			downArrow.setVisibility(View.GONE);
		}
		
		reloadFirstPage();
		// Each resume reloads the first page and then requests the current code again.
		loadQuote(currentCode);
		
		if (hkAnimationPending) {
			if (null != divider) {
				divider.setVisibility(View.VISIBLE);
				// Slides down by the offset dimension while fading out, every 1200 ms, repeating
				// without end until the view is cleared.
				final TranslateAnimation up = new TranslateAnimation(0, 0, 0, getResources().getDimension(com.valletro.cms.R.dimen.quote_animation_offset));
				up.setDuration(1200);
				up.setRepeatCount(Animation.INFINITE);
				
				final AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(1200);
				fadeOut.setRepeatCount(Animation.INFINITE);
				
				final AnimationSet set = new AnimationSet(false);
				set.addAnimation(fadeOut);
				set.addAnimation(up);
				flagIcon.setAnimation(set);
				set.start();
			}
			// One-shot: the flag is cleared and saved even when divider is null, so the animation
			// is not attempted again.
			hkAnimationPending = false;
			intent.putExtra("show_hkquote_animation", false);
			AppSettingsStore.saveShowHkquoteAnimation(getActivity(), intent);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		// While the highlight overlay is present, every touch is swallowed and no section is
		// recorded.
		if (highlightView != null) {
			return true;
		}
		
		boolean isUp = false;
		switch (view.getId()) {
			case R.id.linear_layout_quote:
			case R.id.relative_layout_bid_ask:
				activeSection = LayoutMode.BID_ASK_QUOTE;
				isUp = event.getAction() == MotionEvent.ACTION_UP;
				// The gesture detector sees every event first; only an ACTION_UP it did not
				// consume is passed on to the list, so the list still gets the release.
				if (!gestureDetector.onTouchEvent(event) && isUp) {
					quoteList.onTouchEvent(event);
				}
				break;
			
			case R.id.layout_chart:
				activeSection = LayoutMode.CHART;
				isUp = event.getAction() == MotionEvent.ACTION_UP;
				if (!gestureDetector.onTouchEvent(event) && isUp) {
					quoteList.onTouchEvent(event);
				}
				break;
			
			case R.id.layout_last_update_container:
				activeSection = LayoutMode.LAST_UPDATE;
				isUp = event.getAction() == MotionEvent.ACTION_UP;
				if (!gestureDetector.onTouchEvent(event) && isUp) {
					quoteList.onTouchEvent(event);
				}
				break;
			
			case R.id.list_view:
				activeSection = LayoutMode.LIST;
				isUp = event.getAction() == MotionEvent.ACTION_UP;
				if (!gestureDetector.onTouchEvent(event) && isUp) {
					quoteList.onTouchEvent(event);
				}
				break;
		}
		// Always true, so every event on the views this is attached to is consumed here.
		return true;
	}
	
	/**
	 * Records which area the most recent touch fell in.
	 */
	private enum LayoutMode {
		CHART, LIST, BID_ASK_QUOTE, LAST_UPDATE
	}
}
