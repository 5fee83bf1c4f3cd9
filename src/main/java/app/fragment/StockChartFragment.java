/*
 * Shows a price chart as an image inside a web view and lets the user change what the chart draws.
 * Chart choices live in one shared settings intent under keys whose prefix follows the page type:
 * forex_ for type 3, us_ for type 15, futures_ for type 63, and no prefix for the rest. Each
 * choice made through a button, popup or list picker is written there, usually saved through
 * AppSettingsStore, and then the chart URL is rebuilt. The pieces run in this order.
 * onPreCreateView takes the settings and layout mode. createView binds one of two view sets chosen
 * by layout mode. initViews derives the page type and stock code. bindListeners wires the views
 * and starts the first load for some page types. After that, the web view's size callback,
 * loadBinaryData, or a server reply reloads the chart. The list-picker results and the parameter
 * dialog share state: mPickerType tells onItemClick which list answered, and mSettingIndex tells
 * the parameter OK and reset buttons which chart they edit.
 */
package app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.ChartTypeMenuBar;
import com.valletro.mwinner.view.ChartWebView;
import com.valletro.struc.Market;
import com.valletro.util.TokenizerFactory;
import app.config.NetUtil;
import app.container.CachedAppContainer;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.dialog2.NumberInputDialog;
import app.dialog2.StockParamDialog;
import app.model.ForexItem;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model3.DataRecord;
import app.model3.ProductInfo;
import app.popup.ChartSettingPopup;
import app.theme.ChartUrls;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Implements several listener interfaces, so one object is the callback target for web view size
 * events, touches, clicks, the code input dialog, number input, list picks and type-layout
 * animations. onClick dispatches on the view id, and onItemClick dispatches on mPickerType.
 */
public class StockChartFragment extends BaseFragment implements ChartWebView.ChartWebViewListener, View.OnTouchListener,
		View.OnClickListener, StockInputDialogFragment.SelectionListener, NumberInputDialog.NumberInputListener,
		AdapterView.OnItemClickListener, Animation.AnimationListener {

	/**
	 * Inflated root of the layout. loadChart, event 32 and onDestroyView cast it to RelativeLayout
	 * to add or remove the restricted-message overlay, so the layout root must stay a
	 * RelativeLayout.
	 */
	private View mRootView;

	/**
	 * Row to preselect when the index or futures picker opens. It comes from findStockIndex and is
	 * 0 when the current code is not in the list.
	 */
	private int mStockIndexSelected;
	private int mForexIndexSelected;
	/**
	 * Code being charted. initViews and the pickers usually give it a market suffix such as ".HK",
	 * ".SH" or ".US". Several checks split it at the last dot and test the part before it.
	 */
	private String mStockCode;

	/**
	 * The activity's chart settings intent, where all chart choices are read and written. The
	 * cancel button replaces this reference with a copy reloaded from AppSettingsStore, which
	 * drops any popup edits that have not been saved.
	 */
	private TeletextIntent mChartSettings;
	/**
	 * The activity's app settings. This fragment reads language, page_stack and display_rotate_box
	 * from it, and writes display_rotate_box back after the rotate hint has been shown.
	 */
	private SearchHistoryIntent mPageIntent;

	private ChartWebView mWebView;

	/**
	 * Parallel arrays: entry i of mIndexNames is shown in the picker, and entry i of mIndexValues
	 * becomes mStockCode when that row is picked. Page type 63 builds both in loadBinaryData;
	 * other page types load them from resources.
	 */
	private String[] mIndexNames;
	private String[] mIndexValues;

	/**
	 * Labels for the period picker. The button_period case replaces them with the string array of
	 * the current period group before the list opens.
	 */
	private String[] mPeriodNames;

	/**
	 * Pixel size of the chart image, set only by loadChart(int, int). It is placed in both the
	 * chart URL and the img tag, and stays 0 until the web view reports its size.
	 */
	private int mChartHeight;
	private int mChartWidth;
	private Button mIndexButton;
	private Button mForexButton;
	private Button mShareButton;
	private TextView mInputTextView;
	private TextView mMoreTextView;
	private ImageView mRotateImageView;
	private TextView mRotateMessage1TextView;
	private TextView mRotateMessage2TextView;

	// Futures Chart
	private Button mAfterHrButton;
	/**
	 * Bound for every layout mode. It opens the same index picker as the index button, which on
	 * page type 63 lists contracts built by loadBinaryData.
	 */
	private Button mFuturesButton;
	/**
	 * Bar toggled on page type 63 in place of mPopUpLayout when it exists. Both onTouch and event
	 * 32 null-check it before choosing.
	 */
	private LinearLayout mFuturesPopUpLayout;

	/**
	 * After-hours toggle, loaded from futures_after_hr with a default of true. loadBinaryData
	 * forces it to false, without saving, when the current contract has no after-hours entry.
	 */
	private boolean mIsAfterHr;
	// End Futures Chart

	private boolean mShowRotateBox;
	/**
	 * Read from from_page in initViews. It chooses the settings key prefix, which buttons are
	 * visible, and the tracking name in reportPageView; values outside 3, 15 and 63 share the
	 * unprefixed keys.
	 */
	private int mPageType;
	/**
	 * Taken from activity.getOrientation(). Value 2 binds the compact view set (mMoreButton,
	 * mChartTypeBar) and makes the chart square. Any other value binds the type layout, period
	 * rows, shadows and rotate hint.
	 */
	private int mLayoutMode;

	private Button mMoreButton;
	/**
	 * Labels for the main-chart picker. A picked position is turned into a type through
	 * ChartUrls.mainChartTypes in onItemClick.
	 */
	private String[] mMainChartTypes;

	/**
	 * Sub-chart labels. Page type 3 switches to mForexSubChartTypes, and onItemClick then maps
	 * positions through ChartUrls.forexSubChartTypes instead of ChartUrls.subChartTypes.
	 */
	private String[] mSubChartTypes;
	private String[] mForexSubChartTypes;

	/**
	 * Plays the one-time rotate hint. The icon turns 90 degrees over 2000 ms about a point at 50%
	 * of its width and 70% of its height. The whole box then fades out over 500 ms starting at
	 * 2000 ms, so the fade begins as the turn ends, and fillAfter keeps both end states.
	 */
	private void showRotateBox() {
		if (mRotateLayout != null) {
			mRotateLayout.setVisibility(View.VISIBLE);
			RotateAnimation rotateAnim = new RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.7f);
			rotateAnim.setDuration(2000);
			rotateAnim.setRepeatCount(0);
			rotateAnim.setFillAfter(true);
			mRotateImageView.setAnimation(rotateAnim);
			rotateAnim.start();

			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			alphaAnim.setDuration(500);
			alphaAnim.setRepeatCount(0);
			alphaAnim.setFillAfter(true);
			alphaAnim.setStartOffset(2000);
			mRotateLayout.setAnimation(alphaAnim);
			alphaAnim.start();
		}
		// The shown flag is saved even when mRotateLayout is null, as it is in layout mode 2;
		// onResume checks mShowRotateBox and does not call this again once the flag is true.
		mPageIntent.putExtra("display_rotate_box", true);
		AppSettingsStore.saveDisplayRotateBox(getActivity(), mPageIntent);
		mShowRotateBox = true;
	}

	/**
	 * Sends request 204 with the app language, defaulting to 2. Its reply (onResponse case 204)
	 * refills mDescriptions and mCodes, which back the forex picker. onResume calls this on each
	 * resume.
	 */
	private void requestIndexList() {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setHighPart(204);
		request.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));
		((MainActivity) getActivity()).sendRequest(request, this);
	}

	/**
	 * Linear search of mCodes for mStockCode. It returns 0 both for a match in the first row and
	 * for a miss or an empty list, so the forex picker preselects the first row in all three
	 * cases.
	 */
	private int findCodeIndex() {
		for (int i = 0; i < mCodes.size(); i++) {
			if (mStockCode.equals(mCodes.get(i))) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same search over mIndexValues. A miss returns 0, as does a match at entry 0. On page type
	 * 63, mIndexValues is null until loadBinaryData has run, and this method dereferences it.
	 */
	private int findStockIndex() {
		for (int i = 0; i < mIndexValues.length; i++) {
			if (mStockCode.equals(mIndexValues[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Collapses the chart-type layout with a 250 ms linear animation that fades it and slides it
	 * 136 px up. It returns early when the fragment is detached, because loadAnimation needs a
	 * context.
	 */
	private void hideTypeLayout() {
		if (getActivity() == null) {
			return;
		}
		AnimationSet as = new AnimationSet(true);
		as.setAnimationListener(this);
		Animation alpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_100_to_0);
		as.addAnimation(alpAnim);
		TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0, -136);
		as.addAnimation(transAnim);
		as.setDuration(250);
		as.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.linear_interpolator));
		mTypeLayout.startAnimation(as);
		// State 2 marks the hide as running, so onAnimationEnd moves it to 0 and leaves
		// mTypeSelectedButton alone.
		mAnimState = 2;

		// The layout is marked gone and the collapsed type button is shown straight after the
		// animation starts, rather than in onAnimationEnd.
		mTypeLayout.setVisibility(View.GONE);
		mTypeSelectedButton.setVisibility(View.VISIBLE);
		hideShadows();
	}

	private void hideShadows() {
		mShadowLayer1D.setVisibility(View.GONE);
		mShadowLayer1M.setVisibility(View.GONE);
		mShadowLayer3M.setVisibility(View.GONE);
		mShadowLayer6M.setVisibility(View.GONE);
		mShadowLayer1Y.setVisibility(View.GONE);
		mShadowLayerMore.setVisibility(View.GONE);
	}

	/**
	 * The checks run in order: a ".HK" suffix returns true, then a ".SH" suffix returns false, and
	 * only other codes reach Util.isNotHkCode. For those, the result equals whatever that call
	 * returns for the full code, suffix included.
	 */
	private boolean isHkCode(String code) {
		if (code.endsWith(".HK")) {
			return true;
		} else if (code.endsWith(".SH")) {
			return false;
		} else if (Util.isNotHkCode(code)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false for a null code or list. A list entry matches when it equals the code, or
	 * equals it once ".HK" and ".SH" are removed from the entry. For example, code "1234" matches
	 * entry "1234.SH", but code "1234.SH" does not match entry "1234".
	 */
	private boolean containsCode(String code, String[] codeList) {
		if (code == null || codeList == null) {
			return false;
		}
		for (int i = 0; i < codeList.length; i++) {
			if (code.equals(codeList[i])) {
				return true;
			} else if (code.equals(codeList[i].replace(".HK", "").replace(".SH", ""))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps the chart URL in a bare page with a black body and zero margins. The img tag takes the
	 * current chart size; for example, 480 by 320 gives height="320" width="480".
	 */
	private String buildChartHtml(String url) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head></head><body topmargin=\"0\" leftmargin=\"0\" bgcolor=\"#000000\">");
		sb.append("<img height=\"" + mChartHeight + "\" width=\"" + mChartWidth + "\" src=\"" + url + "\">");
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Every page type other than 63 loads the chart with after-hours off.
	 */
	private void reloadChart() {
		if (mPageType == 63) {
			// On page type 63 nothing loads until loadBinaryData has built mIsAfterHrOn and it covers
			// the current contract. After-hours data is asked for only when the user toggle is on
			// and the contract supports it. For example, toggle on with mIsAfterHrOn[i] false
			// gives loadChart(false).
			if (mIsAfterHrOn != null && mIsAfterHrOn.length > findStockIndex()) {
				loadChart(this.mIsAfterHr && mIsAfterHrOn[findStockIndex()]);
			}
		} else {
			loadChart(false);
		}
	}

	/**
	 * Before building the URL, checks whether this code must be blocked by the restricted overlay.
	 * Once the overlay exists, mRestrictedMsg1 is non-null and the check is skipped, so later
	 * calls load the chart behind the overlay until event 32 or onDestroyView removes it.
	 */
	private void loadChart(boolean isAfterHr) {
		// The block applies when the activity's isShowShHk is false and all of the following hold
		// for the code: it has a dot, Util.isNotHkCode returns true for the part before the last
		// dot, the code is not in mIndexValues, and it does not end in ".HK". For example,
		// "1234.SH" is tested as "1234".
		if (!((MainActivity) getActivity()).isShowShHk() && mRestrictedMsg1 == null) {
			if (mStockCode.contains(".") && Util.isNotHkCode(mStockCode.substring(0, mStockCode.lastIndexOf(".")))
					&& !containsCode(mStockCode, mIndexValues) && !mStockCode.endsWith(".HK")) {
				// The overlay is a full-size TextView with black text on white, centred and
				// aligned to the parent's top. It covers the web view and changes the title; the
				// method returns without loading anything.
				mRestrictedMsg1 = new TextView(getActivity());
				mRestrictedMsg1.setText(R.string.sh_hk_trading_quota_not_aval_msg_1);
				mRestrictedMsg1.setTextColor(getResources().getColor(R.color.black));
				mRestrictedMsg1.setBackgroundColor(getResources().getColor(R.color.white));
				mRestrictedMsg1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size));
				mRestrictedMsg1.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				rParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				mRestrictedMsg1.setLayoutParams(rParam);
				((RelativeLayout) mRootView).addView(mRestrictedMsg1, rParam);
				((MainActivity) getActivity()).setTitleTextRes(R.string.page_title_a_share_detailed_quote);
				return;
			}
		}
		Util.logMessage(className, "mStockCode: " + mStockCode + " isAfterHr: " + isAfterHr);
		MainActivity activity = (MainActivity) getActivity();
		// The URL takes the chart size, the language (default 0), the code after
		// Util.identityText, the settings, the page type, the after-hours flag and mIsHkStock. It
		// then passes through NetUtil.localUrl and is embedded by buildChartHtml.
		String url = ChartUrls.buildChartUrl(mChartWidth, mChartHeight, mPageIntent.getIntExtra("language", 0),
				Util.identityText(mStockCode), mChartSettings, activity, mPageType, isAfterHr, mIsHkStock);
		String data = buildChartHtml(NetUtil.localUrl(url));
		// The HTML is passed as data with a null base URL, so the only resource the page fetches
		// is the image in the img tag.
		mWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
	}

	/**
	 * Sends request 108 built by createRequest(1) with the code as keyword. On success, the
	 * onResponse case 108 reloads the chart or clears the code.
	 */
	private void requestKeywordInfo() {
		PairedFlagIntent request = createRequest(1);
		String keyword = mStockCode;
		// replace removes every ".US" in the string, not only the suffix; for example, "ABC.US"
		// becomes "ABC".
		if (mStockCode.contains(".US")) {
			keyword = mStockCode.replace(".US", "");
		}
		request.putExtra("keyword", keyword);
		((MainActivity) getActivity()).sendRequest(request, this);
	}

	/**
	 * First sets all three type buttons to their unselected icons for the current theme, then
	 * marks the active type. A stored type other than 1, 2 or 5 leaves every button unselected and
	 * leaves mTypeSelectedButton's image as it was. Util.themeIndex must be a valid index into
	 * each ResourceIdSets array.
	 */
	private void updateTypeIcons() {
		mCandleButton.setImageDrawable(getResources().getDrawable(ResourceIdSets.candleIcons[Util.themeIndex]));
		mLineButton.setImageDrawable(getResources().getDrawable(ResourceIdSets.lineIcons[Util.themeIndex]));
		mOHLCButton.setImageDrawable(getResources().getDrawable(ResourceIdSets.ohlcIcons[Util.themeIndex]));

		// Each page type reads its own chart_type key, with default 1 (candle); page type 15 uses
		// the us_ key here.
		int type;
		switch (mPageType) {
			case 3:
				type = mChartSettings.getIntExtra("forex_chart_type", 1);
				break;
			case 15:
				type = mChartSettings.getIntExtra("us_chart_type", 1);
				break;
			case 63:
				type = mChartSettings.getIntExtra("futures_chart_type", 1);
				break;
			default:
				type = mChartSettings.getIntExtra("chart_type", 1);
				break;
		}
		// 1 = candle, 2 = OHLC, 5 = line
		switch (type) {
			case 1:
				mTypeSelectedButton.setImageDrawable(getResources().getDrawable(ResourceIdSets.candleSelectedIcons[Util.themeIndex]));
				mCandleButton.setImageDrawable(getResources().getDrawable(ResourceIdSets.candleSelectedIcons[Util.themeIndex]));
				break;

			case 2:
				mTypeSelectedButton.setImageDrawable(getResources().getDrawable(ResourceIdSets.ohlcSelectedIcons[Util.themeIndex]));
				mOHLCButton.setImageDrawable(getResources().getDrawable(ResourceIdSets.ohlcSelectedIcons[Util.themeIndex]));
				break;

			case 5:
				mTypeSelectedButton.setImageDrawable(getResources().getDrawable(ResourceIdSets.lineSelectedIcons[Util.themeIndex]));
				mLineButton.setImageDrawable(getResources().getDrawable(ResourceIdSets.lineSelectedIcons[Util.themeIndex]));
				break;

			default:
				break;
		}
	}

	/**
	 * Highlights the active period row in the type layout and the active main-chart button in the
	 * activity. This layout exists only when mLayoutMode is not 2.
	 */
	private void updatePeriodSelection() {
		MainActivity activity = (MainActivity) getActivity();
		// All five rows are cleared first, so a stored period with no matching case leaves none
		// selected.
		mTypeText1D.setSelected(false);
		mTypeText1M.setSelected(false);
		mTypeText3M.setSelected(false);
		mTypeText6M.setSelected(false);
		mTypeText1Y.setSelected(false);

		int type;
		switch (mPageType) {
			case 3:
				if (mIsHkStock) {
					type = mChartSettings.getIntExtra("forex_chart_period_type", 0);
				} else {
					// Codes that are not HK read the _a_share key. Its default depends on share
					// access: 0 with access and 20 without, which matches the pairs selectPeriod
					// writes.
					type = mChartSettings.getIntExtra("forex_chart_period_type_a_share", activity.hasShAccess() ? 0 : 20);
				}
				break;
			case 15:
				// Page type 15 keeps one key for both access levels, and only the default changes
				// with US access.
				if (activity.hasUsAccess()) {
					type = mChartSettings.getIntExtra("us_chart_period_type", 0);
				} else {
					type = mChartSettings.getIntExtra("us_chart_period_type", 20);
				}
				break;
			case 63:
				if (mIsHkStock) {
					type = mChartSettings.getIntExtra("futures_chart_period_type", 0);
				} else {
					type = mChartSettings.getIntExtra("futures_chart_period_type_a_share", activity.hasShAccess() ? 0 : 20);
				}
				break;
			default:
				if (mIsHkStock) {
					type = mChartSettings.getIntExtra("chart_period_type", 0);
				} else {
					type = mChartSettings.getIntExtra("chart_period_type_a_share", activity.hasShAccess() ? 0 : 20);
				}
				break;
		}
		// Each row is selected by either value of its pair. For example, both 7 and 47 select the
		// 3M row, so it does not matter whether the period was written with or without access.
		switch (type) {
			case 0:
			case 20:
				mTypeText1D.setSelected(true);
				break;
			case 5:
			case 45:
				mTypeText1M.setSelected(true);
				break;
			case 7:
			case 47:
				mTypeText3M.setSelected(true);
				break;
			case 6:
			case 46:
				mTypeText6M.setSelected(true);
				break;
			case 9:
			case 49:
				mTypeText1Y.setSelected(true);
				break;
			default:
				break;
		}
		switch (mPageType) {
			case 3:
				type = mChartSettings.getIntExtra("forex_main_chart_type", 1);
				break;
			case 15:
				type = mChartSettings.getIntExtra("us_main_chart_type", 1);
				break;
			case 63:
				type = mChartSettings.getIntExtra("futures_main_chart_type", 1);
				break;
			default:
				type = mChartSettings.getIntExtra("main_chart_type", 1);
				break;
		}

		// All three activity buttons are reset to the unselected icon before one is marked. Type
		// 1, and any value other than 3 or 9, marks the left button.
		activity.setLeftBackground(ResourceIdSets.mainChartIcons[Util.themeIndex]);
		activity.setRightButtonBackground(ResourceIdSets.mainChartIcons[Util.themeIndex]);
		activity.setEmaButtonImage(ResourceIdSets.mainChartIcons[Util.themeIndex]);

		// 1 = SMA, 3 = EMA, 9 = BB
		switch (type) {
			case 3:
				activity.setEmaButtonImage(ResourceIdSets.mainChartSelectedIcons[Util.themeIndex]);
				break;
			case 9:
				activity.setRightButtonBackground(ResourceIdSets.mainChartSelectedIcons[Util.themeIndex]);
				break;
			default:
				activity.setLeftBackground(ResourceIdSets.mainChartSelectedIcons[Util.themeIndex]);
				break;
		}
	}

	/**
	 * Enables the activity's three main-chart buttons, then disables the one for the active type
	 * (1 left, 3 centre, 9 right). Any other value leaves all three enabled.
	 */
	private void updateMainChartSelection() {
		MainActivity activity = (MainActivity) getActivity();
		activity.setLeftEnabled(true);
		activity.setShortcutCenterEnabled(true);
		activity.setRightEnabled(true);

		int type;
		switch (mPageType) {
			case 3:
				type = mChartSettings.getIntExtra("forex_main_chart_type", 1);
				break;
			case 15:
				type = mChartSettings.getIntExtra("us_main_chart_type", 1);
				break;
			case 63:
				type = mChartSettings.getIntExtra("futures_main_chart_type", 1);
				break;
			default:
				type = mChartSettings.getIntExtra("main_chart_type", 1);
				break;
		}
		switch (type) {
			case 1:
				activity.setLeftEnabled(false);
				break;
			case 3:
				activity.setShortcutCenterEnabled(false);
				break;
			case 9:
				activity.setRightEnabled(false);
				break;
			default:
				break;
		}
	}

	/**
	 * Reverse of hideTypeLayout: over 250 ms, the layout slides from 136 px above into place while
	 * it fades in.
	 */
	private void showTypeLayout() {
		if (getActivity() == null) {
			return;
		}
		AnimationSet as = new AnimationSet(true);
		as.setAnimationListener(this);
		Animation alpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_0_to_100);
		as.addAnimation(alpAnim);
		TranslateAnimation transAnim = new TranslateAnimation(0, 0, -136, 0);
		as.addAnimation(transAnim);
		as.setDuration(250);
		as.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.linear_interpolator));
		mTypeLayout.startAnimation(as);
		// State 3 makes onAnimationEnd set state 1 and hide mTypeSelectedButton once the layout
		// has fully appeared.
		mAnimState = 3;

		mTypeLayout.setVisibility(View.VISIBLE);
		showShadows();
	}

	/**
	 * The only caller passes mSettingsPopup as popupWindow, so the first call creates the popup
	 * and later calls toggle it. On a toggle, a showing popup is dismissed, and a hidden one has
	 * its fields refreshed from mChartSettings before it is shown again.
	 */
	private void showPopup(int layoutID, int width, int height, int gravity, PopupWindow popupWindow) {
		MainActivity activity = (MainActivity) getActivity();
		if (popupWindow == null) {
			View popUp = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID, null);
			if (layoutID == R.layout.stock_chart_pop_up_setting) {
				// The new popup takes the current settings, page type and HK flag, and this
				// fragment handles its clicks. It is shown at the bottom right of
				// relative_layout_stock_chart.
				mSettingsPopup = new ChartSettingPopup(activity, popUp, width, height, mChartSettings, mPageType, mIsHkStock);
				mSettingsPopup.setOnClickListeners(this);
				mSettingsPopup.showAtLocation((View) activity.findViewById(R.ViewIds.relative_layout_stock_chart),
					gravity, 0, 0);
				mSettingsPopup.setAnimationStyle(32768);
				// Page type 3 hides the volume row, because the forex settings show no volume
				// control.
				if (mPageType == 3) {
					popUp.findViewById(R.ViewIds.linear_layout_volume).setVisibility(View.GONE);
				} else {
					popUp.findViewById(R.ViewIds.linear_layout_volume).setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				if (layoutID == R.layout.stock_chart_pop_up_setting) {
					// The volume row is made visible before the switch, so a row hidden for page
					// type 3 does not stay hidden for other page types.
					popupWindow.getContentView().findViewById(R.ViewIds.linear_layout_volume).setVisibility(View.VISIBLE);
					switch (mPageType) {
						case 3:
							popupWindow.getContentView().findViewById(R.ViewIds.linear_layout_volume)
								.setVisibility(View.GONE);
							if (mIsHkStock) {
								mSettingsPopup.setPeriodType(mChartSettings.getIntExtra("forex_chart_period_type", 7));
							} else {
								mSettingsPopup.setPeriodType(mChartSettings.getIntExtra("forex_chart_period_type_a_share", activity.hasShAccess() ? 7 : 47));
							}
							mSettingsPopup.setChartType(mChartSettings.getIntExtra("forex_chart_type", 2));
							mSettingsPopup.setVolumeDisplayed(mChartSettings.getBooleanExtra("forex_is_display_volume", false));

							mSettingsPopup.setMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 1));
							mSettingsPopup.setSubChartTypes(
								mChartSettings.getIntExtra("forex_sub_chart1_type", 2),
								mChartSettings.getIntExtra("forex_sub_chart2_type", 3),
								mChartSettings.getIntExtra("forex_sub_chart3_type", 5));

							mSettingsPopup.setMainChartParams(
								mChartSettings.getIntExtra("forex_main_chart_type", 1),
								(String[][]) mChartSettings.getSerializableExtra("forex_main_chart_para"));
							// Sub-chart param rows are numbered 3, 4 and 5 for sub charts 1 to 3.
							// onItemClick uses subChart + 2 to address the same rows.
							mSettingsPopup.setSubChartParams(3,
								mChartSettings.getIntExtra("forex_sub_chart1_type", 2),
								(String[][]) mChartSettings.getSerializableExtra("forex_sub_chart1_para"));
							mSettingsPopup.setSubChartParams(4,
								mChartSettings.getIntExtra("forex_sub_chart2_type", 1),
								(String[][]) mChartSettings.getSerializableExtra("forex_sub_chart2_para"));
							mSettingsPopup.setSubChartParams(5,
								mChartSettings.getIntExtra("forex_sub_chart3_type", 10),
								(String[][]) mChartSettings.getSerializableExtra("forex_sub_chart3_para"));
							break;
						// Page type 15 leaves the popup fields as they are; the button_more case
						// does not call this method for page type 15.
						case 15:
							break;
						case 63:
							if (mIsHkStock) {
								mSettingsPopup.setPeriodType(mChartSettings.getIntExtra("futures_chart_period_type", 0));
							} else {
								mSettingsPopup.setPeriodType(mChartSettings.getIntExtra("futures_chart_period_type_a_share", activity.hasShAccess() ? 0 : 20));
							}
							mSettingsPopup.setChartType(mChartSettings.getIntExtra("futures_chart_type", 2));
							mSettingsPopup.setVolumeDisplayed(mChartSettings.getBooleanExtra("futures_is_display_volume", false));

							mSettingsPopup.setMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 1));
							mSettingsPopup.setSubChartTypes(
								mChartSettings.getIntExtra("futures_sub_chart1_type", 2),
								mChartSettings.getIntExtra("futures_sub_chart2_type", 1),
								mChartSettings.getIntExtra("futures_sub_chart3_type", 10));

							mSettingsPopup.setMainChartParams(
								mChartSettings.getIntExtra("futures_main_chart_type", 1),
								(String[][]) mChartSettings.getSerializableExtra("futures_main_chart_para"));
							mSettingsPopup.setSubChartParams(3,
								mChartSettings.getIntExtra("futures_sub_chart1_type", 2),
								(String[][]) mChartSettings.getSerializableExtra("futures_sub_chart1_para"));
							mSettingsPopup.setSubChartParams(4,
								mChartSettings.getIntExtra("futures_sub_chart2_type", 1),
								(String[][]) mChartSettings.getSerializableExtra("futures_sub_chart2_para"));
							mSettingsPopup.setSubChartParams(5,
								mChartSettings.getIntExtra("futures_sub_chart3_type", 10),
								(String[][]) mChartSettings.getSerializableExtra("futures_sub_chart3_para"));
							break;
						default:
							if (mIsHkStock) {
								mSettingsPopup.setPeriodType(mChartSettings.getIntExtra("chart_period_type", 0));
							} else {
								mSettingsPopup.setPeriodType(mChartSettings.getIntExtra("chart_period_type_a_share", activity.hasShAccess() ? 0 : 20));
							}
							mSettingsPopup.setChartType(mChartSettings.getIntExtra("chart_type", 2));
							mSettingsPopup.setVolumeDisplayed(mChartSettings.getBooleanExtra("is_display_volume", false));

							mSettingsPopup.setMainChartType(mChartSettings.getIntExtra("main_chart_type", 1));
							mSettingsPopup.setSubChartTypes(
								mChartSettings.getIntExtra("sub_chart1_type", 2),
								mChartSettings.getIntExtra("sub_chart2_type", 1),
								mChartSettings.getIntExtra("sub_chart3_type", 10));

							mSettingsPopup.setMainChartParams(
								mChartSettings.getIntExtra("main_chart_type", 1),
								(String[][]) mChartSettings.getSerializableExtra("main_chart_para"));
							mSettingsPopup.setSubChartParams(3,
								mChartSettings.getIntExtra("sub_chart1_type", 2),
								(String[][]) mChartSettings.getSerializableExtra("sub_chart1_para"));
							mSettingsPopup.setSubChartParams(4,
								mChartSettings.getIntExtra("sub_chart2_type", 1),
								(String[][]) mChartSettings.getSerializableExtra("sub_chart2_para"));
							mSettingsPopup.setSubChartParams(5,
								mChartSettings.getIntExtra("sub_chart3_type", 10),
								(String[][]) mChartSettings.getSerializableExtra("sub_chart3_para"));
							break;
					}
				}
				popupWindow.showAtLocation((View) activity.findViewById(R.ViewIds.relative_layout_stock_chart),
					gravity, 0, 0);
				popupWindow.setAnimationStyle(32768);
			}
		}
	}

	/**
	 * The six shadow views are shown and hidden together with the type layout. In the non-compact
	 * layout they take the same period clicks as the rows they shade.
	 */
	private void showShadows() {
		mShadowLayer1D.setVisibility(View.VISIBLE);
		mShadowLayer1M.setVisibility(View.VISIBLE);
		mShadowLayer3M.setVisibility(View.VISIBLE);
		mShadowLayer6M.setVisibility(View.VISIBLE);
		mShadowLayer1Y.setVisibility(View.VISIBLE);
		mShadowLayerMore.setVisibility(View.VISIBLE);
	}

	/**
	 * Bar toggled by a tap on the chart. bindListeners hides it on page type 63 in the non-compact
	 * layout, where mFuturesPopUpLayout is used instead.
	 */
	private LinearLayout mPopUpLayout;

	private LinearLayout mPopUpLayoutTop;
	/**
	 * Bound only in layout mode 2 and null otherwise, so code that updates it checks mLayoutMode
	 * or null first.
	 */
	private ChartTypeMenuBar mChartTypeBar;
	private View mEmptySpace1;

	private View mEmptySpace2;

	/**
	 * Single parameter dialog, reused for the main chart and all three sub charts. mSettingIndex
	 * records which one it is editing.
	 */
	private StockParamDialog mParamDialog;

	/**
	 * Set by button_setting1 to button_setting4 before the dialog opens, and read by the param OK
	 * and reset buttons to pick the settings slot.
	 */
	private int mSettingIndex;

	/**
	 * This and the type-layout, period-row and shadow fields below are bound only when mLayoutMode
	 * is not 2, and are null in layout mode 2.
	 */
	private LinearLayout mTypeLayout;

	private ImageButton mTypeSelectedButton;

	private ImageButton mCandleButton;
	private ImageButton mLineButton;
	private ImageButton mOHLCButton;
	private Button mCloseButton;

	private RelativeLayout mTypeLayout1D;
	private RelativeLayout mTypeLayout1M;
	private RelativeLayout mTypeLayout3M;
	private RelativeLayout mTypeLayout6M;
	private RelativeLayout mTypeLayout1Y;

	private RelativeLayout mTypeLayoutMore;

	private TextView mTypeText1D;
	private TextView mTypeText1M;
	private TextView mTypeText3M;
	private TextView mTypeText6M;
	private TextView mTypeText1Y;

	/**
	 * Type-layout animation state: 3 while showing, then 1 when shown; 2 while hiding, then 0 when
	 * hidden. onAnimationEnd makes the moves from 3 and 2.
	 */
	private int mAnimState = 0;
	private View mShadowLayer1D;
	private View mShadowLayer1M;
	private View mShadowLayer3M;
	private View mShadowLayer6M;
	private View mShadowLayer1Y;
	private View mShadowLayerMore;

	/**
	 * Copied from the activity's isBottomBarHidden after each tap toggle. Event 32 uses it to
	 * decide between restoring the bars and passing Back to the activity.
	 */
	private boolean isExpandedFlag = false;
	private ChartSettingPopup mSettingsPopup;

	/**
	 * Set to the TextView that opened an input dialog; mParamMode is 0 for the stock code input
	 * and 1 for a parameter input in layout mode 2.
	 */
	private TextView selectedParamView;
	private int mParamMode = 0;

	/**
	 * One list reused by every picker. It is cleared and refilled just before each
	 * showListPopupByRes, so the position in onItemClick indexes the source array that filled it.
	 */
	private ArrayList<String> mItemNames;
	/**
	 * Tells onItemClick which list answered: 1 index or futures, 2 period, 3 period group, 4 main
	 * chart, 5 to 7 sub charts 1 to 3, and 8 the forex list.
	 */
	private int mPickerType;
	/**
	 * Parallel lists filled from the request 204 reply. Row i of mDescriptions is the label for
	 * code i of mCodes.
	 */
	private ArrayList<String> mDescriptions;
	private ArrayList<String> mCodes;
	/**
	 * Labels for the period-group picker. A position maps to the first period of group position in
	 * onItemClick case 3.
	 */
	private String[] mPeriodTypeNames;
	/**
	 * Set to false only for page types 72 and 73 in initViews. It selects between the plain and
	 * the _a_share period keys throughout.
	 */
	private boolean mIsHkStock = true;

	// Futures Chart
	private boolean[] mIsAfterHrOn;
	/**
	 * Null in layout mode 2. showRotateBox then only records the flag.
	 */
	private View mRotateLayout;
	/**
	 * Non-null while the restricted overlay is attached to mRootView. loadChart creates it, and
	 * event 32 and onDestroyView remove it and reset it to null.
	 */
	private TextView mRestrictedMsg1;
	// End Futures Chart

	private boolean mScrolling;
	/**
	 * Y position at ACTION_DOWN. A later move more than 10 px away from it turns the gesture into
	 * a scroll, which stops the tap toggle.
	 */
	private int mTouchStartY;
	private double mTouchDownX;
	private double mTouchDownY;
	private double mPointerDwnX;
	private double mPointerDwnY;
	private double mPointer1X;
	private double mPointer2X;
	private double mPointer1Y;
	private double mPointer2Y;

	/**
	 * Result of the code input dialog for a keyword. The code gets ".US", is saved as stock_id_us,
	 * and then either page 70 opens or, when page 70 is already the first entry of page_stack, the
	 * chart updates in place. It returns false in both cases.
	 */
	@Override
	public boolean onKeywordSelected(String keyword) {
		MainActivity mainActivity = (MainActivity) getActivity();
		String stockCode = keyword + ".US";
		mChartSettings.putExtra("stock_id_us", stockCode);
		AppSettingsStore.saveStockIds(getActivity(), mChartSettings);
		ArrayList<Integer> pageStacks = mPageIntent.getIntegerArrayListExtra("page_stack");
		if (pageStacks.get(0).intValue() != 70) {
			mainActivity.openPage(70);
		} else {
			mStockCode = stockCode;
			mainActivity.setTitleTextRes(R.string.page_title_stock_chart_us);
			mInputTextView.setText(mStockCode);
			// The chart is not reloaded here; the onResponse case 108 reloads it once the keyword
			// lookup answers.
			requestKeywordInfo();
			reportPageView();
		}
		return false;
	}

	/**
	 * Handles server replies for requests 108 and 204. A reply without a status reads as 5, so
	 * only an explicit status 0 takes the success branch.
	 */
	@Override
	public void onResponse(Response response) {
		int status = response.getIntExtra("status", 5);
		if (status == 0) {
			switch (((PairedFlagIntent) response.getParcelableExtra("request")).getHighPart()) {
				case 108:
					ArrayList<MarketStatusIntent> indexInfoList = response.getParcelableArrayListExtra("body");
					// An empty body means the keyword matched nothing. The message is shown, the
					// code is cleared and the chart reloads with an empty code.
					if (indexInfoList.isEmpty()) {
						Util.showSuccessFailSimple(getChildFragmentManager(),
								getString(R.string.incorrect_code), false, null);
						mStockCode = "";
						reloadChart();
						break;
					}
					int marketId = indexInfoList.get(0).getIntExtra("market_id", 0);
					// A first entry with market id -1 also clears the code before the reload.
					if (marketId == -1) {
						mStockCode = "";
					}
					reloadChart();
					break;

				case 204:
					ArrayList<ForexItem> list = new ArrayList<ForexItem>();
					list.addAll(response.getParcelableArrayListExtra("body"));
					// Both lists are cleared before refilling, so the request sent on each
					// onResume does not add duplicate rows.
					mDescriptions.clear();
					mCodes.clear();
					for (int i = 0; i < list.size(); i++) {
						mDescriptions.add(list.get(i).getStringExtra("desp"));
						mCodes.add(list.get(i).getStringExtra("index"));
					}
					break;

				default:
					break;
			}
		} else {
			// On failure, only request 108 shows the incorrect-code message; a failed 204 leaves
			// the forex lists as they were.
			PairedFlagIntent request = response.getParcelableExtra("request");
			switch (request.getHighPart()) {
				case 108:
					Util.showSuccessFailSimple(getChildFragmentManager(),
							getString(R.string.incorrect_code), false, null);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Result of the code input dialog for a number. When Util.isInvalidIndex(code) is true, the
	 * absolute value is formatted with 6 digits and gets ".SH" or ".SZ" from Util.getMarketType;
	 * otherwise it is formatted with 5 digits and gets ".HK". Each branch saves its settings key
	 * and opens its page if that page is not first in page_stack; otherwise it updates this chart
	 * in place.
	 */
	@Override
	public boolean onCodeSelected(int code) {
		MainActivity activity = (MainActivity) getActivity();
		ArrayList<Integer> pageStacks = mPageIntent.getIntegerArrayListExtra("page_stack");
		int topPage = pageStacks.get(0);
		String stockCode = "";
		if (Util.isInvalidIndex(code)) {
			switch (Util.getMarketType(Util.formatNumberNoGrouping(Math.abs(code), 6, false))) {
				case SHA:
				case SHB:
					stockCode = Util.formatNumberNoGrouping(Math.abs(code), 6, false) + ".SH";
					break;

				case SZA:
				case SZB:
					stockCode = Util.formatNumberNoGrouping(Math.abs(code), 6, false) + ".SZ";
					break;

				// A market type other than the four listed gives an empty code, which is still
				// saved under stock_id_sh.
				default:
					stockCode = "";
					break;
			}

			mChartSettings.putExtra("stock_id_sh", stockCode);
			AppSettingsStore.saveStockIds(getActivity(), mChartSettings);
			if (topPage != 75) {
				((MainActivity) getActivity()).openPage(75);
				return true;
			}
			mStockCode = stockCode;
			activity.setTitleTextRes(R.string.page_title_a_share_chart);
			mInputTextView.setText(stockCode);
			reloadChart();
			reportPageView();
		} else if (!Util.isInvalidIndex(code)) {
			stockCode = Util.formatNumberNoGrouping(code, 5, false) + ".HK";
			mChartSettings.putExtra("stock_id", stockCode);
			AppSettingsStore.saveStockIds(getActivity(), mChartSettings);
			if (topPage != 8) {
				((MainActivity) getActivity()).openPage(8);
				return true;
			}
			mStockCode = stockCode;
			activity.setTitleTextRes(R.string.page_title_stock_chart);
			mInputTextView.setText(stockCode);
			reloadChart();
			reportPageView();
		}
		return true;
	}

	/**
	 * SCREEN_ORIENTATION_USER lets the chart page follow the user's rotation setting.
	 */
	@Override
	public int getDefaultOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_USER;
	}

	/**
	 * Builds the contract list for page type 63 from three data masters in the app container, then
	 * sets up the after-hours button for the current code. Other page types only run the base
	 * behaviour.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void loadBinaryData() {
		super.loadBinaryData();
		if (mPageType == 63) {
			CachedAppContainer container = ((MWinnerApplication) getActivity().getApplication()).getSdk();
			Map futureInfo = container.<DataRecord>getDataMaster("futurechartinfo", Market.HK).getEntries();
			Map futureMapping = container.<DataRecord>getDataMaster("futuremapping", Market.HK).getEntries();
			Map afterHr = container.<DataRecord>getDataMaster("ahftmappinginfo", Market.HK).getEntries();
			// The three arrays are parallel and sized to the futureInfo entries. They are filled
			// in the iteration order of its key set, which becomes the row order of the picker.
			mIndexNames = new String[futureInfo.size()];
			mIndexValues = new String[futureInfo.size()];
			mIsAfterHrOn = new boolean[futureInfo.size()];
			// Converts the page language into the argument used by DataRecord.getString: 1 becomes
			// 3, 2 stays 2, and anything else becomes 1.
			int language;
			switch (mPageIntent.getIntExtra("language", 0)) {
				case 1:
					language = 3;
					break;

				case 2:
					language = 2;
					break;

				default:
					language = 1;
					break;
			}
			int index = 0;
			for (CharSequence key : (Set<CharSequence>) futureInfo.keySet()) {
				DataRecord daInfo = (DataRecord) futureInfo.get(key);
				mIndexNames[index] = daInfo.getString(language);
				// Field 30000 of each record, plus ".HK", is the contract code that the picker
				// puts into mStockCode.
				mIndexValues[index] = daInfo.getValue(30000) + ".HK";
				mIsAfterHrOn[index] = false;
				index++;
			}
			// A contract is marked for after-hours when a mapping record has the same code (field
			// 30003 plus ".HK", compared ignoring case) and afterHr has a key equal to that
			// record's field 30001 as a string.
			for (CharSequence key : (Set<CharSequence>) futureMapping.keySet()) {
				DataRecord daInfo = (DataRecord) futureMapping.get(key);
				String code = daInfo.getValue(30003) + ".HK";
				for (int i = 0; i < mIndexValues.length; i++) {
					if (mIndexValues[i].equalsIgnoreCase(code)) {
						if (mIsAfterHrOn[i]) {
							break;
						}
						// A matching row with no afterHr key does not stop the scan, so later rows
						// with the same code can still be marked.
						if (afterHr.containsKey("" + daInfo.getValue(30001))) {
							mIsAfterHrOn[i] = true;
							break;
						}
					}
				}
			}
			try {
				// With an empty futureInfo, the arrays have length 0 and findStockIndex returns 0,
				// so this index throws. The catch then turns after-hours off and the chart is not
				// loaded here.
				if (!mIsAfterHrOn[findStockIndex()]) {
					mAfterHrButton.setVisibility(View.INVISIBLE);
					mIsAfterHr = false;
					mAfterHrButton.setText(R.string.stock_chart_after_hr_off);
				} else {
					mAfterHrButton.setVisibility(View.VISIBLE);
				}
				reloadChart();
			} catch (Exception e) {
				Util.logException(e);
				mAfterHrButton.setVisibility(View.INVISIBLE);
				mIsAfterHr = false;
				mAfterHrButton.setText(R.string.stock_chart_after_hr_off);
			}
		}
	}

	/**
	 * Only code 1 is supported, building request 108 with the language and fixed paging and market
	 * values. Any other code returns null.
	 */
	@Override
	protected PairedFlagIntent createRequest(int code) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);
		switch (code) {
			case 1:
				request.setHighPart(108);
				request.putExtra("language", mPageIntent.getIntExtra("language", 0));
				request.putExtra("category_id", "4");
				request.putExtra("page_size", 60);
				request.putExtra("page_no", 1);
				request.putExtra("market_id", 7);
				return request;

			default:
				return null;
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching, as the fragment framework expects; the caller
		// adds the returned view.
		View view = inflater.inflate(R.layout.fragment_stock_chart, container, false);
		mRootView = view;

		mWebView = (ChartWebView) view.findViewById(R.ViewIds.chart_web_view);
		mPopUpLayout = (LinearLayout) view.findViewById(R.ViewIds.linear_layout_stock_chart_pop_up);
		mEmptySpace1 = view.findViewById(R.ViewIds.view_forex_space_1);
		mEmptySpace2 = view.findViewById(R.ViewIds.view_forex_space_2);
		mIndexButton = (Button) view.findViewById(R.ViewIds.button_index);
		mForexButton = (Button) view.findViewById(R.ViewIds.button_forex);
		mShareButton = (Button) view.findViewById(R.ViewIds.button_share);
		mInputTextView = (TextView) view.findViewById(R.ViewIds.text_view_input);
		mMoreTextView = (TextView) view.findViewById(R.ViewIds.text_view_more);
		mRotateMessage1TextView = (TextView) view.findViewById(R.ViewIds.text_view_rotate_message_line_1);
		mRotateMessage2TextView = (TextView) view.findViewById(R.ViewIds.text_view_rotate_message_line_2);

		// Futures Chart
		mFuturesPopUpLayout = (LinearLayout) view.findViewById(R.ViewIds.linear_layout_future_stock_chart_pop_up);
		mAfterHrButton = (Button) view.findViewById(R.ViewIds.button_after_hr);
		mFuturesButton = (Button) view.findViewById(R.ViewIds.button_futures);
		// End Futures

		if (mLayoutMode != 2) {
			// Layout modes other than 2 bind the rotate hint, the type layout, period rows and
			// shadows. The mode 2 branch binds only the more button, the top bar and the
			// chart-type bar, so the fields of the other set stay null.
			mRotateLayout = view.findViewById(R.ViewIds.layout_rotate);
			mRotateImageView = (ImageView) view.findViewById(R.ViewIds.image_view_rotate_phone);
			mTypeLayout = (LinearLayout) view.findViewById(R.ViewIds.linear_layout_type);
			mTypeSelectedButton = (ImageButton) view.findViewById(R.ViewIds.button_type_selected);
			mCandleButton = (ImageButton) view.findViewById(R.ViewIds.button_type_candle);
			mLineButton = (ImageButton) view.findViewById(R.ViewIds.button_type_line);
			mOHLCButton = (ImageButton) view.findViewById(R.ViewIds.button_type_ohlc);
			mCloseButton = (Button) view.findViewById(R.ViewIds.button_type_close);

			mTypeLayout1D = (RelativeLayout) view.findViewById(R.ViewIds.relative_layout_type_1D);
			mTypeLayout1M = (RelativeLayout) view.findViewById(R.ViewIds.relative_layout_type_1M);
			mTypeLayout3M = (RelativeLayout) view.findViewById(R.ViewIds.relative_layout_type_3M);
			mTypeLayout6M = (RelativeLayout) view.findViewById(R.ViewIds.relative_layout_type_6M);
			mTypeLayout1Y = (RelativeLayout) view.findViewById(R.ViewIds.relative_layout_type_1Y);
			mTypeLayoutMore = (RelativeLayout) view.findViewById(R.ViewIds.relative_layout_more);

			mShadowLayer1D = view.findViewById(R.ViewIds.shadow_layer_1D);
			mShadowLayer1M = view.findViewById(R.ViewIds.shadow_layer_1M);
			mShadowLayer3M = view.findViewById(R.ViewIds.shadow_layer_3M);
			mShadowLayer6M = view.findViewById(R.ViewIds.shadow_layer_6M);
			mShadowLayer1Y = view.findViewById(R.ViewIds.shadow_layer_1Y);
			mShadowLayerMore = view.findViewById(R.ViewIds.shadow_layer_more);

			mTypeText1D = (TextView) view.findViewById(R.ViewIds.text_view_type_1D);
			mTypeText1M = (TextView) view.findViewById(R.ViewIds.text_view_type_1M);
			mTypeText3M = (TextView) view.findViewById(R.ViewIds.text_view_type_3M);
			mTypeText6M = (TextView) view.findViewById(R.ViewIds.text_view_type_6M);
			mTypeText1Y = (TextView) view.findViewById(R.ViewIds.text_view_type_1Y);
		} else {
			mMoreButton = (Button) view.findViewById(R.ViewIds.button_more);

			mPopUpLayoutTop = (LinearLayout) view.findViewById(R.ViewIds.linear_layout_stock_chart_pop_up_top);
			mChartTypeBar = (ChartTypeMenuBar) view.findViewById(R.ViewIds.layout_chart_type);
		}

		return view;
	}

	/**
	 * Uses mPageIntent and mChartSettings, which onPreCreateView sets, to choose the page type and
	 * the code to chart.
	 */
	@Override
	protected void initViews(View view) {
		// On API 24 and up, the app language is applied before the string arrays below are read,
		// so their labels match the chosen language.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Util.setAppLanguage(getActivity(), mPageIntent.getIntExtra("language", 2));
		}

		MainActivity activity = (MainActivity) getActivity();
		mDescriptions = new ArrayList<String>();
		mCodes = new ArrayList<String>();
		mPeriodTypeNames = activity.getResources().getStringArray(R.array.period_type_list);
		mPeriodNames = activity.getResources().getStringArray(R.array.period_daily_list);
		mMainChartTypes = activity.getResources().getStringArray(R.array.main_chart_type);
		mSubChartTypes = activity.getResources().getStringArray(R.array.sub_chart_type);
		mForexSubChartTypes = activity.getResources().getStringArray(R.array.sub_chart_type_forex);

		mParamDialog = new StockParamDialog(activity, this);

		// A missing from_page reads as 0 and falls into the default branches everywhere.
		mPageType = mChartSettings.getIntExtra("from_page", 0);

		// Page type 63 fills its index list from the data container in loadBinaryData, so the resource
		// arrays are loaded only for the other page types.
		if (mPageType != 63) {
			mIndexNames = activity.getResources().getStringArray(R.array.index_list);
			mIndexValues = activity.getResources().getStringArray(R.array.index_value_list);
		}

		switch (mPageType) {
			case 15:
				mStockCode = mChartSettings.getStringExtra("stock_id_us");
				// A stored US code without a dot gets ".US"; one that already has a dot is used
				// unchanged.
				if (!mStockCode.contains(".")) {
					mStockCode += ".US";
				}
				break;

			case 3:
				mStockCode = mChartSettings.getStringExtra("stock_id_forex");
				break;

			case 19:
				mStockCode = mChartSettings.getStringExtra("stock_id");
				if (!mStockCode.contains(".")) {
					mStockCode += ".HK";
				}
				break;

			// Futures codes are stored without ".HK", and the suffix is added here every time.
			// This is why the pickers strip ".HK" before saving stock_id_futures.
			case 63:
				mStockCode = mChartSettings.getStringExtra("stock_id_futures") + ".HK";
				break;

			// Page types 72 and 73 read stock_id_sh, add ".SH" when there is no dot, and mark the
			// code as not HK, which moves period reads and writes to the _a_share keys.
			case 72:
			case 73:
				if (!mChartSettings.getStringExtra("stock_id_sh").contains(".")) {
					mStockCode = mChartSettings.getStringExtra("stock_id_sh") + ".SH";
				} else {
					mStockCode = mChartSettings.getStringExtra("stock_id_sh");
				}
				mIsHkStock = false;
				break;

			default:
				if (!mChartSettings.getStringExtra("stock_id").contains(".")) {
					mStockCode = mChartSettings.getStringExtra("stock_id") + ".HK";
				} else {
					mStockCode = mChartSettings.getStringExtra("stock_id");
				}
				break;
		}
		mItemNames = new ArrayList<String>();
	}

	/**
	 * Runs before the views exist and caches the settings objects, layout mode, rotate-hint flag
	 * and after-hours toggle that the later steps read.
	 */
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);

		MainActivity activity = (MainActivity) getActivity();
		mPageIntent = activity.getAppSettings();
		mChartSettings = activity.getChartSettings();

		// The US period is overwritten on each entry, with 0 when the user has US access and 20
		// otherwise, so a stored US period is not carried over.
		if (activity.hasUsAccess()) {
			mChartSettings.putExtra("us_chart_period_type", 0);
		} else {
			mChartSettings.putExtra("us_chart_period_type", 20);
		}

		mLayoutMode = activity.getOrientation();
		mShowRotateBox = mPageIntent.getBooleanExtra("display_rotate_box", false);
		// Futures Chart
		mIsAfterHr = mChartSettings.getBooleanExtra("futures_after_hr", true);
	}

	/**
	 * Handles activity events: 38, 39 and 40 set the main chart type, 32 is Back or collapse, 8
	 * shares the chart image, and the rest go to the base class.
	 */
	@Override
	public void onReceiveEvent(int eventId) {
		MainActivity activity = (MainActivity) getActivity();
		// The early return ignores the event when all of these hold: the code is not in the index
		// list, the code has no ".HK", isShowShHk is false, the event is not 32, the code has a
		// dot, and Util.isNotHkCode returns true for the part before the last dot. Event 32 is
		// never ignored by this test. Any exception here also drops the event.
		try {
			if (!(containsCode(mStockCode, mIndexValues) || mStockCode.contains(".HK") || ((MainActivity) getActivity()).isShowShHk()) && eventId != 32 && mStockCode.contains(".") &&
					Util.isNotHkCode(mStockCode.substring(0, mStockCode.lastIndexOf(".")))) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		switch (eventId) {
			// SMA
			case 38:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_main_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 1));
						}
						break;
					case 15:
						mChartSettings.putExtra("us_main_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("us_main_chart_type", 1));
						}
						break;
					case 63:
						mChartSettings.putExtra("futures_main_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 1));
						}
						break;
					default:
						mChartSettings.putExtra("main_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("main_chart_type", 1));
						}
						break;
				}
				// The type is saved before the reload. The activity's three buttons are then set
				// directly, with only the one for the new type shown as selected.
				AppSettingsStore.saveMainChartTypes(activity, mChartSettings);
				reloadChart();
				activity.setLeftBackground(ResourceIdSets.mainChartSelectedIcons[Util.themeIndex]);
				activity.setEmaButtonImage(ResourceIdSets.mainChartIcons[Util.themeIndex]);
				activity.setRightButtonBackground(ResourceIdSets.mainChartIcons[Util.themeIndex]);
				break;

			// EMA
			case 39:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_main_chart_type", 3);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 3));
						}
						break;
					case 15:
						mChartSettings.putExtra("us_main_chart_type", 3);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("us_main_chart_type", 3));
						}
						break;
					case 63:
						mChartSettings.putExtra("futures_main_chart_type", 3);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 3));
						}
						break;
					default:
						mChartSettings.putExtra("main_chart_type", 3);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("main_chart_type", 3));
						}
						break;
				}
				AppSettingsStore.saveMainChartTypes(activity, mChartSettings);
				reloadChart();
				activity.setLeftBackground(ResourceIdSets.mainChartIcons[Util.themeIndex]);
				activity.setEmaButtonImage(ResourceIdSets.mainChartSelectedIcons[Util.themeIndex]);
				activity.setRightButtonBackground(ResourceIdSets.mainChartIcons[Util.themeIndex]);
				break;

			// BB
			case 40:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_main_chart_type", 9);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 9));
						}
						break;
					case 15:
						mChartSettings.putExtra("us_main_chart_type", 9);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("us_main_chart_type", 9));
						}
						break;
					case 63:
						mChartSettings.putExtra("futures_main_chart_type", 9);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 9));
						}
						break;
					default:
						mChartSettings.putExtra("main_chart_type", 9);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("main_chart_type", 9));
						}
						break;
				}
				AppSettingsStore.saveMainChartTypes(activity, mChartSettings);
				reloadChart();
				activity.setLeftBackground(ResourceIdSets.mainChartIcons[Util.themeIndex]);
				activity.setEmaButtonImage(ResourceIdSets.mainChartIcons[Util.themeIndex]);
				activity.setRightButtonBackground(ResourceIdSets.mainChartSelectedIcons[Util.themeIndex]);
				break;

			// Back / collapse
			case 32:
				// The restricted overlay is removed first, so Back after a blocked code returns to
				// the chart view.
				if (mRestrictedMsg1 != null) {
					((RelativeLayout) mRootView).removeView(mRestrictedMsg1);
					mRestrictedMsg1 = null;
				}
				// When the bars are collapsed, Back restores the pop-up bar (the futures bar on
				// page type 63 when it exists) and the bottom bar, and flips the flag. Only when
				// they are not collapsed is Back passed to the activity.
				if (isExpandedFlag) {
					switch (mPageType) {
						case 15:
							mPopUpLayout.setVisibility(View.VISIBLE);
							break;
						case 63:
							if (mFuturesPopUpLayout != null) {
								mFuturesPopUpLayout.setVisibility(View.VISIBLE);
							} else {
								mPopUpLayout.setVisibility(View.VISIBLE);
							}
							break;
						default:
							mPopUpLayout.setVisibility(View.VISIBLE);
							break;
					}
					activity.toggleBottomBar();
					Util.logMessage(className, "mainActivity.collapse();");
					isExpandedFlag = !isExpandedFlag;
				} else {
					Util.logMessage(className, "on key down");
					activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
				break;

			// Share chart image
			case 8:
				Intent iShareIntent = new Intent(Intent.ACTION_SEND);
				// The picture has zero width or height before any chart has drawn. Sharing is then
				// skipped without a message.
				Picture pic = mWebView.capturePicture();
				if (pic.getWidth() > 0 && pic.getHeight() > 0) {
					// The bitmap is full size ARGB_8888, which takes 4 bytes per pixel; for
					// example, 1080 by 720 needs 3,110,400 bytes.
					Bitmap bitmap = Bitmap.createBitmap(pic.getWidth(), pic.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					pic.draw(canvas);
					iShareIntent.putExtra(Intent.EXTRA_STREAM, Util.saveBitmapForShare(getActivity(), bitmap));
					iShareIntent.setType("image/*");
					// A failure to start the chooser is caught and ignored, so the share does
					// nothing.
					try {
						startActivity(Intent.createChooser(iShareIntent, getString(R.string.popup_window_share)));
					} catch (Exception e) {
					}
				}
				break;

			default:
				super.onReceiveEvent(eventId);
				break;
		}
	}

	/**
	 * Styles the web view, wires click and touch listeners for the bound view set, and sets each
	 * control from mChartSettings using the page type's keys. It ends by starting the first load
	 * for the page types that load here.
	 */
	@Override
	protected void bindListeners(View view) {
		mWebView.setBackgroundColor(getResources().getColor(R.color.black));
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setChartWebViewEventListener(this);
		// The touch listener returns false, so the web view still gets every touch it would
		// without it.
		mWebView.setOnTouchListener(this);
		mIndexButton.setOnClickListener(this);
		mForexButton.setOnClickListener(this);

		// Futures Chart
		mAfterHrButton.setOnClickListener(this);
		mFuturesButton.setOnClickListener(this);
		// End Futures Chart

		mInputTextView.setOnClickListener(this);
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mLayoutMode == 2) {
			mShareButton.setOnClickListener(this);
			mMoreButton.setOnClickListener(this);
			mChartTypeBar.setOnClickListener(this);
			// In layout mode 2, the chart-type bar is set from the page's keys. Page type 15 shows
			// the pop-up bar and hides the more button, because it has no settings popup.
			switch (mPageType) {
				case 3:
					mIndexButton.setVisibility(View.GONE);
					mForexButton.setVisibility(View.VISIBLE);
					mInputTextView.setVisibility(View.GONE);
					if (mIsHkStock) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("forex_chart_period_type", 7));
					} else {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("forex_chart_period_type_a_share", mainActivity.hasShAccess() ? 7 : 47));
					}
					mChartTypeBar.setChartType(mChartSettings.getIntExtra("forex_chart_type", 2));
					mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 1));
					break;
				case 15:
					mIndexButton.setVisibility(View.INVISIBLE);
					mForexButton.setVisibility(View.INVISIBLE);
					mMoreButton.setVisibility(View.GONE);
					mPopUpLayout.setVisibility(View.VISIBLE);
					if (((MainActivity) getActivity()).hasUsAccess()) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("us_chart_period_type", 0));
					} else {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("us_chart_period_type", 20));
					}
					mChartTypeBar.setChartType(mChartSettings.getIntExtra("us_chart_type", 2));
					mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("us_main_chart_type", 1));
					break;
				case 63:
					mIndexButton.setVisibility(View.GONE);
					mForexButton.setVisibility(View.GONE);
					mInputTextView.setVisibility(View.GONE);
					mAfterHrButton.setVisibility(View.VISIBLE);
					mFuturesButton.setVisibility(View.VISIBLE);
					if (mIsHkStock) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("futures_chart_period_type", 0));
					} else {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("futures_chart_period_type_a_share", mainActivity.hasShAccess() ? 0 : 20));
					}
					mChartTypeBar.setChartType(mChartSettings.getIntExtra("futures_chart_type", 2));
					mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 1));
					break;
				default:
					mForexButton.setVisibility(View.INVISIBLE);
					if (mIsHkStock) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("chart_period_type", 0));
					} else {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("chart_period_type_a_share", mainActivity.hasShAccess() ? 0 : 20));
					}
					mChartTypeBar.setChartType(mChartSettings.getIntExtra("chart_type", 2));
					mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("main_chart_type", 1));
					break;
			}
		} else {
			// In the non-compact layout, each period row and its shadow both call this fragment,
			// and onClick treats them alike.
			mTypeSelectedButton.setOnClickListener(this);
			updateTypeIcons();
			mCandleButton.setOnClickListener(this);
			mLineButton.setOnClickListener(this);
			mOHLCButton.setOnClickListener(this);
			mCloseButton.setOnClickListener(this);

			mTypeLayout1D.setOnClickListener(this);
			mTypeLayout1M.setOnClickListener(this);
			mTypeLayout3M.setOnClickListener(this);
			mTypeLayout6M.setOnClickListener(this);
			mTypeLayout1Y.setOnClickListener(this);

			mShadowLayer1D.setOnClickListener(this);
			mShadowLayer1M.setOnClickListener(this);
			mShadowLayer3M.setOnClickListener(this);
			mShadowLayer6M.setOnClickListener(this);
			mShadowLayer1Y.setOnClickListener(this);
			// The period rows and the activity's main-chart buttons are set from the stored
			// settings before the page-specific visibility below.
			updatePeriodSelection();

			switch (mPageType) {
				case 3:
					mEmptySpace1.setVisibility(View.INVISIBLE);
					mEmptySpace2.setVisibility(View.INVISIBLE);
					mIndexButton.setVisibility(View.GONE);
					mForexButton.setVisibility(View.VISIBLE);
					mInputTextView.setVisibility(View.GONE);
					mTypeLayoutMore.setOnClickListener(this);
					mShadowLayerMore.setOnClickListener(this);
					mFuturesPopUpLayout.setVisibility(View.GONE);
					break;
				case 63:
					mTypeLayoutMore.setOnClickListener(this);
					mShadowLayerMore.setOnClickListener(this);
					// Page type 63 hides the general pop-up bar here; onTouch and event 32 toggle
					// mFuturesPopUpLayout instead.
					mPopUpLayout.setVisibility(View.GONE);
					if (mIsAfterHr) {
						mAfterHrButton.setText(R.string.stock_chart_after_hr_on);
					} else {
						mAfterHrButton.setText(R.string.stock_chart_after_hr_off);
					}
					break;
				case 15:
					mTypeLayoutMore.setVisibility(View.GONE);
					mIndexButton.setVisibility(View.INVISIBLE);
					mForexButton.setVisibility(View.INVISIBLE);
					mFuturesPopUpLayout.setVisibility(View.GONE);
					mPopUpLayout.setVisibility(View.VISIBLE);
					break;
				default:
					mTypeLayoutMore.setOnClickListener(this);
					mShadowLayerMore.setOnClickListener(this);
					mFuturesPopUpLayout.setVisibility(View.GONE);
					mForexButton.setVisibility(View.INVISIBLE);
					break;
			}
		}
		// Page type 15 loads after the keyword lookup answers (response 108 reloads). Page type 3
		// loads at once. The rest load from loadChart(width, height) or, for page type 63, loadBinaryData.
		switch (mPageType) {
			case 15:
				requestKeywordInfo();
				break;

			case 3:
				reloadChart();
				break;

			default:
				break;
		}
	}

	/**
	 * Returns true and does not read the value.
	 */
	@Override
	public boolean onValueConfirmed(float value) {
		return true;
	}

	public boolean isExpanded() {
		return isExpandedFlag;
	}

	/**
	 * Detaches the listener and clears the view's animation, then finishes the state started by
	 * showTypeLayout or hideTypeLayout. For example, state 3 becomes 1 and hides the collapsed
	 * type button, and state 2 becomes 0.
	 */
	@Override
	public void onAnimationEnd(Animation anim) {
		anim.setAnimationListener(null);
		mTypeLayout.clearAnimation();
		if (mAnimState == 3) {
			mAnimState = 1;
			mTypeSelectedButton.setVisibility(View.GONE);
		} else if (mAnimState == 2) {
			mAnimState = 0;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Dispatches every click this fragment is registered for. Pickers set mPickerType and fill
	 * mItemNames before opening; direct buttons write mChartSettings, save, and reload.
	 */
	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		switch (v.getId()) {
			case R.ViewIds.button_index:
			case R.ViewIds.button_futures:
				// The futures list is empty until loadBinaryData builds it, so the picker does not
				// open before that.
				if (mIndexNames == null) {
					return;
				}
				// The current code's row is preselected, which is row 0 when the code is not in
				// mIndexValues.
				mStockIndexSelected = findStockIndex();
				mPickerType = 1;
				mItemNames.clear();
				for (int i = 0; i < mIndexNames.length; i++) {
					mItemNames.add(mIndexNames[i]);
				}
				activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
					mStockIndexSelected);
				break;

			// The forex list is whatever the last request 204 reply gave. Until that reply
			// arrives, the picker opens with no rows.
			case R.ViewIds.button_forex:
				mForexIndexSelected = findCodeIndex();
				mPickerType = 8;
				mItemNames.clear();
				mItemNames.addAll(mDescriptions);
				activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
					mForexIndexSelected);
				break;

			// Preselects the row for the current main chart type using the page's key. Page type
			// 15 reads the unprefixed key here.
			case R.ViewIds.button_main_chart:
				mPickerType = 4;
				mItemNames.clear();
				for (int i = 0; i < mMainChartTypes.length; i++) {
					mItemNames.add(mMainChartTypes[i]);
				}
				if (mPageType == 3) {
					activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
						ChartUrls.indexOfMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 1)));
				} else if (mPageType == 63) {
					activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
						ChartUrls.indexOfMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 1)));
				} else {
					activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
						ChartUrls.indexOfMainChartType(mChartSettings.getIntExtra("main_chart_type", 1)));
				}
				break;

			case R.ViewIds.button_share:
				onReceiveEvent(8);
				break;

			// Opens the code dialog with this fragment as listener; the result comes back through
			// onCodeSelected or onKeywordSelected.
			case R.ViewIds.text_view_input:
				mParamMode = 0;
				selectedParamView = (TextView) v;
				activity.showPickerDialog(selectedParamView, this, 6, false, StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
				break;

			// First finds which period group the stored period belongs to (mode 0) and loads that
			// group's label list. It then preselects the period's position within the group (mode
			// 1). Codes that are not HK and have no share access use the B groups and default 20.
			case R.ViewIds.button_period: {
				int index;
				switch (mPageType) {
					case 3:
						if (mIsHkStock) {
							index = ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("forex_chart_period_type", 0), 0);
						} else if (activity.hasShAccess()) {
							index = ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("forex_chart_period_type_a_share", 0), 0);
						} else {
							index = ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra("forex_chart_period_type_a_share", 20), 0);
						}
						break;
					case 63:
						if (mIsHkStock) {
							index = ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("futures_chart_period_type", 0), 0);
						} else if (activity.hasShAccess()) {
							index = ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("futures_chart_period_type_a_share", 0), 0);
						} else {
							index = ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra("futures_chart_period_type_a_share", 20), 0);
						}
						break;
					default:
						if (mIsHkStock) {
							index = ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("chart_period_type", 0), 0);
						} else if (activity.hasShAccess()) {
							index = ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("chart_period_type_a_share", 0), 0);
						} else {
							index = ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra("chart_period_type_a_share", 20), 0);
						}
						break;
				}

				// index must be a valid position in ChartUrls.periodListResIds.
				int resId = ChartUrls.periodListResIds[index];
				mPeriodNames = getResources().getStringArray(resId);
				mPickerType = 2;
				mItemNames.clear();
				for (int i = 0; i < mPeriodNames.length; i++) {
					mItemNames.add(mPeriodNames[i]);
				}
				// On page type 3, the weekly and monthly lists lose their last entry, so that
				// position cannot be picked.
				if (mPageType == 3) {
					if (resId == R.array.period_weekly_list || resId == R.array.period_monthly_list) {
						mItemNames.remove(mItemNames.size() - 1);
					}
					if (mIsHkStock) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("forex_chart_period_type", 0), 1));
					} else if (activity.hasShAccess()) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("forex_chart_period_type_a_share", 0), 1));
					} else {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra("forex_chart_period_type_a_share", 20), 1));
					}
				} else if (mPageType == 63) {
					if (mIsHkStock) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("futures_chart_period_type", 0), 1));
					} else if (activity.hasShAccess()) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("futures_chart_period_type_a_share", 0), 1));
					} else {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra("futures_chart_period_type_a_share", 20), 1));
					}
				} else {
					if (mIsHkStock) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("chart_period_type", 0), 1));
					} else if (activity.hasShAccess()) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("chart_period_type_a_share", 0), 1));
					} else {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra("chart_period_type_a_share", 20), 1));
					}
				}
				break;
			}

			// The picked position is a group index. onItemClick case 3 stores the first period of
			// that group.
			case R.ViewIds.button_period_type:
				mPickerType = 3;
				mItemNames.clear();
				for (int i = 0; i < mPeriodTypeNames.length; i++) {
					mItemNames.add(mPeriodTypeNames[i]);
				}
				if (mPageType == 3) {
					if (mIsHkStock) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("forex_chart_period_type", 0), 0));
					} else if (activity.hasShAccess()) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("forex_chart_period_type_a_share", 0), 0));
					} else {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra("forex_chart_period_type_a_share", 20), 0));
					}
				} else if (mPageType == 63) {
					if (mIsHkStock) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("futures_chart_period_type", 0), 0));
					} else if (activity.hasShAccess()) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("futures_chart_period_type_a_share", 0), 0));
					} else {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra("futures_chart_period_type_a_share", 20), 0));
					}
				} else {
					if (mIsHkStock) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("chart_period_type", 0), 0));
					} else if (activity.hasShAccess()) {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra("chart_period_type_a_share", 0), 0));
					} else {
						activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
							ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra("chart_period_type_a_share", 20), 0));
					}
				}
				break;

			// Saves every pending popup edit at once, closes the popup and brings the chart-type
			// bar or the type layout in line with the saved values before reloading.
			case R.ViewIds.button_ok:
				AppSettingsStore.saveChartSettings(activity, mChartSettings);
				mSettingsPopup.dismiss();
				// All page types other than 3 read the unprefixed or futures_ keys here, and page
				// type 3 reads the forex_ keys.
				if (mPageType != 3) {
					if (mChartTypeBar != null) {
						String okPrefix = mPageType == 63 ? "futures_" : "";
						if (mIsHkStock) {
							mChartTypeBar.setPeriodType(mChartSettings.getIntExtra(okPrefix + "chart_period_type", 0));
						} else {
							mChartTypeBar.setPeriodType(mChartSettings.getIntExtra(okPrefix + "chart_period_type_a_share", activity.hasShAccess() ? 0 : 20));
						}
						mChartTypeBar.setChartType(mChartSettings.getIntExtra(okPrefix + "chart_type", 2));
						mChartTypeBar.setMainChartType(mChartSettings.getIntExtra(okPrefix + "main_chart_type", 1));
					}
				} else {
					if (mChartTypeBar != null) {
						if (mIsHkStock) {
							mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("forex_chart_period_type", 0));
						} else {
							mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("forex_chart_period_type_a_share", activity.hasShAccess() ? 0 : 20));
						}
						mChartTypeBar.setChartType(mChartSettings.getIntExtra("forex_chart_type", 2));
						mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 1));
					}
				}
				// The type-layout widgets exist only outside layout mode 2.
				if (mLayoutMode != 2) {
					updatePeriodSelection();
					updateTypeIcons();
					updateMainChartSelection();
				}
				reloadChart();
				break;

			// Cancel drops all popup edits since the last save by reloading the whole settings
			// object. The popup toggles and pickers write to mChartSettings directly, so nothing
			// else has to be undone.
			case R.ViewIds.view_empty_space:
			case R.ViewIds.button_cancel:
				mChartSettings = AppSettingsStore.loadChartSettings(activity);
				if (mSettingsPopup != null) {
					mSettingsPopup.dismiss();
				}
				break;

			// Parameters 1 and 2 accept decimals only while the main chart is being edited
			// (mSettingIndex 4). Parameter 1 allows them for main type 5, and parameter 2 for type
			// 5 or 9. For example, type 9 gives decimal input on parameter 2 but not on parameter
			// 1.
			case R.ViewIds.text_view_param1:
			case R.ViewIds.text_view_param2: {
				int type = mChartSettings.getIntExtra("main_chart_type", 1);
				if (mPageType == 63) {
					type = mChartSettings.getIntExtra("futures_main_chart_type", 1);
				} else if (mPageType == 3) {
					type = mChartSettings.getIntExtra("forex_main_chart_type", 1);
				}
				boolean isParam1 = v.getId() == R.ViewIds.text_view_param1;
				boolean decimal;
				if (isParam1) {
					decimal = type == 5 && mSettingIndex == 4;
				} else {
					decimal = (type == 5 || type == 9) && mSettingIndex == 4;
				}
				// Layout mode 2 uses the titled dialog and records the target view and mode; the
				// other layout uses the plain form.
				if (mLayoutMode == 2) {
					mParamMode = 1;
					selectedParamView = (TextView) v;
					activity.showNumberInputDialog(selectedParamView, this, decimal, true,
						getString(isParam1 ? R.string.stock_chart_parameter_1 : R.string.stock_chart_parameter_2));
				} else {
					activity.showNumberInputDialog((TextView) v, this, decimal);
				}
				break;
			}

			// Parameters 3 to 5 take whole numbers only in both layouts.
			case R.ViewIds.text_view_param3:
				if (mLayoutMode == 2) {
					mParamMode = 1;
					selectedParamView = (TextView) v;
					activity.showNumberInputDialog(selectedParamView, this, false, true,
						getString(R.string.stock_chart_parameter_3));
				} else {
					activity.showNumberInputDialog((TextView) v, this, false);
				}
				break;

			case R.ViewIds.text_view_param4:
				if (mLayoutMode == 2) {
					mParamMode = 1;
					selectedParamView = (TextView) v;
					activity.showNumberInputDialog(selectedParamView, this, false, true,
						getString(R.string.stock_chart_parameter_4));
				} else {
					activity.showNumberInputDialog((TextView) v, this, false);
				}
				break;

			case R.ViewIds.text_view_param5:
				if (mLayoutMode == 2) {
					mParamMode = 1;
					selectedParamView = (TextView) v;
					activity.showNumberInputDialog(selectedParamView, this, false, true,
						getString(R.string.stock_chart_parameter_5));
				} else {
					activity.showNumberInputDialog((TextView) v, this, false);
				}
				break;

			// Reads the popup's toggle into the page's volume key. It is not saved until OK, and
			// cancel reverts it.
			case R.ViewIds.toggle_button_volume:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_is_display_volume", mSettingsPopup.isVolumeDisplayed());
						break;
					case 63:
						mChartSettings.putExtra("futures_is_display_volume", mSettingsPopup.isVolumeDisplayed());
						break;
					default:
						mChartSettings.putExtra("is_display_volume", mSettingsPopup.isVolumeDisplayed());
						break;
				}
				break;

			// The popup's chart-type choices only write the key and update the popup. The chart
			// does not reload until OK.
			case R.ViewIds.checked_text_view_candle:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_chart_type", 1);
						mSettingsPopup.setChartType(1);
						break;
					case 63:
						mChartSettings.putExtra("futures_chart_type", 1);
						mSettingsPopup.setChartType(1);
						break;
					default:
						mChartSettings.putExtra("chart_type", 1);
						mSettingsPopup.setChartType(1);
						break;
				}
				break;

			case R.ViewIds.checked_text_view_line:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_chart_type", 5);
						mSettingsPopup.setChartType(5);
						break;
					case 63:
						mChartSettings.putExtra("futures_chart_type", 5);
						mSettingsPopup.setChartType(5);
						break;
					default:
						mChartSettings.putExtra("chart_type", 5);
						mSettingsPopup.setChartType(5);
						break;
				}
				break;

			case R.ViewIds.checked_text_view_ohlc:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_chart_type", 2);
						mSettingsPopup.setChartType(2);
						break;
					case 63:
						mChartSettings.putExtra("futures_chart_type", 2);
						mSettingsPopup.setChartType(2);
						break;
					default:
						mChartSettings.putExtra("chart_type", 2);
						mSettingsPopup.setChartType(2);
						break;
				}
				break;

			// The direct main-chart buttons save at once and reload. Unlike events 38 to 40, they
			// do not change the activity's button images.
			case R.ViewIds.button_type_ema:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_main_chart_type", 3);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 3));
						}
						break;
					case 15:
						mChartSettings.putExtra("us_main_chart_type", 3);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("us_main_chart_type", 3));
						}
						break;
					case 63:
						mChartSettings.putExtra("futures_main_chart_type", 3);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 3));
						}
						break;
					default:
						mChartSettings.putExtra("main_chart_type", 3);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("main_chart_type", 3));
						}
						break;
				}
				AppSettingsStore.saveMainChartTypes(activity, mChartSettings);
				reloadChart();
				break;

			case R.ViewIds.button_type_bb:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_main_chart_type", 9);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 9));
						}
						break;
					case 15:
						mChartSettings.putExtra("us_main_chart_type", 9);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("us_main_chart_type", 9));
						}
						break;
					case 63:
						mChartSettings.putExtra("futures_main_chart_type", 9);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 9));
						}
						break;
					default:
						mChartSettings.putExtra("main_chart_type", 9);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("main_chart_type", 9));
						}
						break;
				}
				AppSettingsStore.saveMainChartTypes(activity, mChartSettings);
				reloadChart();
				break;

			case R.ViewIds.button_type_sma:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_main_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 1));
						}
						break;
					case 15:
						mChartSettings.putExtra("us_main_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("us_main_chart_type", 1));
						}
						break;
					case 63:
						mChartSettings.putExtra("futures_main_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 1));
						}
						break;
					default:
						mChartSettings.putExtra("main_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setMainChartType(mChartSettings.getIntExtra("main_chart_type", 1));
						}
						break;
				}
				AppSettingsStore.saveMainChartTypes(activity, mChartSettings);
				reloadChart();
				break;

			// The direct chart-type buttons save at once. Outside layout mode 2 they also refresh
			// the type icons and collapse the type layout.
			case R.ViewIds.button_type_candle:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("forex_chart_type", 1));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
					case 15:
						mChartSettings.putExtra("us_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("us_chart_type", 1));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
					case 63:
						mChartSettings.putExtra("futures_chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("futures_chart_type", 1));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
					default:
						mChartSettings.putExtra("chart_type", 1);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("chart_type", 1));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
				}
				AppSettingsStore.saveChartTypes(activity, mChartSettings);
				reloadChart();
				break;

			case R.ViewIds.button_type_line:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_chart_type", 5);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("forex_chart_type", 5));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
					case 15:
						mChartSettings.putExtra("us_chart_type", 5);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("us_chart_type", 5));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
					case 63:
						mChartSettings.putExtra("futures_chart_type", 5);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("futures_chart_type", 5));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
					default:
						mChartSettings.putExtra("chart_type", 5);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("chart_type", 5));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
				}
				AppSettingsStore.saveChartTypes(activity, mChartSettings);
				reloadChart();
				break;

			case R.ViewIds.button_type_ohlc:
				switch (mPageType) {
					case 3:
						mChartSettings.putExtra("forex_chart_type", 2);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("forex_chart_type", 2));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
					case 15:
						mChartSettings.putExtra("us_chart_type", 2);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("us_chart_type", 2));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
					case 63:
						mChartSettings.putExtra("futures_chart_type", 2);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("futures_chart_type", 2));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
					default:
						mChartSettings.putExtra("chart_type", 2);
						if (mLayoutMode == 2) {
							mChartTypeBar.setChartType(mChartSettings.getIntExtra("chart_type", 2));
						} else {
							updateTypeIcons();
							hideTypeLayout();
						}
						break;
				}
				AppSettingsStore.saveChartTypes(activity, mChartSettings);
				reloadChart();
				break;

			case R.ViewIds.button_param_cancel:
				mParamDialog.dismiss();
				break;

			// Copies the dialog's values into the matching row of the stored parameter table and
			// puts the table back. These changes are saved only when the settings popup's OK runs.
			case R.ViewIds.button_param_ok: {
				String mainTypeKey;
				String mainParaKey;
				String subPrefix;
				switch (mPageType) {
					case 3:
						mainTypeKey = "forex_main_chart_type";
						mainParaKey = "forex_main_chart_para";
						subPrefix = "forex_sub_chart";
						break;
					case 63:
						mainTypeKey = "futures_main_chart_type";
						mainParaKey = "futures_main_chart_para";
						subPrefix = "futures_sub_chart";
						break;
					default:
						mainTypeKey = "main_chart_type";
						mainParaKey = "main_chart_para";
						subPrefix = "sub_chart";
						break;
				}
				// 4 = main chart, 5..7 = sub charts 1..3
				switch (mSettingIndex) {
					// The main chart row is the index of the current main type. For example,
					// mSettingIndex 4 on page type 63 edits futures_main_chart_para at that index.
					case 4: {
						int index = ChartUrls.indexOfMainChartType(mChartSettings.getIntExtra(mainTypeKey, 1));
						String[][] mainParams = (String[][]) mChartSettings.getSerializableExtra(mainParaKey);
						mainParams[index] = mParamDialog.getParams();
						mChartSettings.putExtra(mainParaKey, mainParams);
						break;
					}
					case 5:
					case 6:
					case 7: {
						// mSettingIndex 5, 6 and 7 map to sub charts 1, 2 and 3. For example, 6 on
						// page type 3 edits forex_sub_chart2_para. The row comes from
						// ChartUrls.indexOfPeriodType applied to the sub chart's type.
						int subChart = mSettingIndex - 4;
						int index = ChartUrls.indexOfPeriodType(mChartSettings.getIntExtra(subPrefix + subChart + "_type", 2));
						String[][] subParams = (String[][]) mChartSettings.getSerializableExtra(subPrefix + subChart + "_para");
						subParams[index] = mParamDialog.getParams();
						mChartSettings.putExtra(subPrefix + subChart + "_para", subParams);
						break;
					}
					default:
						break;
				}
				mParamDialog.dismiss();
				break;
			}

			// Resets only the dialog fields for the slot being edited. The settings stay unchanged
			// unless param OK is pressed afterwards.
			case R.ViewIds.button_param_reset: {
				String mainTypeKey;
				String subPrefix;
				switch (mPageType) {
					case 3:
						mainTypeKey = "forex_main_chart_type";
						subPrefix = "forex_sub_chart";
						break;
					case 63:
						mainTypeKey = "futures_main_chart_type";
						subPrefix = "futures_sub_chart";
						break;
					default:
						mainTypeKey = "main_chart_type";
						subPrefix = "sub_chart";
						break;
				}
				switch (mSettingIndex) {
					case 4:
						mParamDialog.resetMainChartParams(ChartUrls.indexOfMainChartType(mChartSettings.getIntExtra(mainTypeKey, 1)));
						break;
					case 5:
					case 6:
					case 7:
						mParamDialog.resetSubChartParams(ChartUrls.indexOfPeriodType(
							mChartSettings.getIntExtra(subPrefix + (mSettingIndex - 4) + "_type", 2)));
						break;
					default:
						break;
				}
				break;
			}

			// Edits the main chart's parameters. The title comes from main_chart_type at the
			// type's index, and the values from the same row of the page's parameter table.
			case R.ViewIds.button_setting1: {
				mSettingIndex = 4;
				// The dialog is dismissed before it is filled and shown, so a dialog that is
				// already open picks up the new content.
				mParamDialog.dismiss();
				int index;
				String title;
				String[][] params;
				switch (mPageType) {
					case 3:
						index = ChartUrls.indexOfMainChartType(mChartSettings.getIntExtra("forex_main_chart_type", 1));
						title = getResources().getStringArray(R.array.main_chart_type)[index];
						params = (String[][]) mChartSettings.getSerializableExtra("forex_main_chart_para");
						break;
					case 63:
						index = ChartUrls.indexOfMainChartType(mChartSettings.getIntExtra("futures_main_chart_type", 1));
						title = getResources().getStringArray(R.array.main_chart_type)[index];
						params = (String[][]) mChartSettings.getSerializableExtra("futures_main_chart_para");
						break;
					default:
						index = ChartUrls.indexOfMainChartType(mChartSettings.getIntExtra("main_chart_type", 1));
						title = getResources().getStringArray(R.array.main_chart_type)[index];
						params = (String[][]) mChartSettings.getSerializableExtra("main_chart_para");
						break;
				}
				mParamDialog.setParams(title, params[index]);
				mParamDialog.show();
				break;
			}

			case R.ViewIds.button_setting2:
			case R.ViewIds.button_setting3:
			case R.ViewIds.button_setting4: {
				int subChart;
				if (v.getId() == R.ViewIds.button_setting2) {
					subChart = 1;
				} else if (v.getId() == R.ViewIds.button_setting3) {
					subChart = 2;
				} else {
					subChart = 3;
				}
				// Stores 5, 6 or 7, which param OK and reset turn back into sub chart 1, 2 or 3.
				mSettingIndex = subChart + 4;
				mParamDialog.dismiss();
				String subPrefix;
				switch (mPageType) {
					case 3:
						subPrefix = "forex_sub_chart";
						break;
					case 63:
						subPrefix = "futures_sub_chart";
						break;
					default:
						subPrefix = "sub_chart";
						break;
				}
				int type = mChartSettings.getIntExtra(subPrefix + subChart + "_type", 2);
				String title = getResources().getStringArray(R.array.sub_chart_type)[ChartUrls.indexOfSubChartType(type)];
				String[][] params = (String[][]) mChartSettings.getSerializableExtra(subPrefix + subChart + "_para");
				// The title comes from indexOfSubChartType, while the values come from the row
				// given by indexOfPeriodType, the same row param OK writes.
				mParamDialog.setParams(title, params[ChartUrls.indexOfPeriodType(type)]);
				mParamDialog.show();
				break;
			}

			case R.ViewIds.button_sub_chart_1:
			case R.ViewIds.button_sub_chart_2:
			case R.ViewIds.button_sub_chart_3: {
				int subChart;
				if (v.getId() == R.ViewIds.button_sub_chart_1) {
					subChart = 1;
				} else if (v.getId() == R.ViewIds.button_sub_chart_2) {
					subChart = 2;
				} else {
					subChart = 3;
				}
				// mPickerType 5 to 7 tells onItemClick which sub chart's type to replace.
				mPickerType = subChart + 4;
				mItemNames.clear();
				for (int i = 0; i < mSubChartTypes.length; i++) {
					mItemNames.add(mSubChartTypes[i]);
				}
				// Page type 3 replaces the list with the forex sub-chart labels before opening.
				if (mPageType == 3) {
					mItemNames.clear();
					for (int i = 0; i < mForexSubChartTypes.length; i++) {
						mItemNames.add(mForexSubChartTypes[i]);
					}
					activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
						ChartUrls.indexOfForexSubChartType(mChartSettings.getIntExtra("forex_sub_chart" + subChart + "_type", 2)));
				} else if (mPageType == 63) {
					activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
						ChartUrls.indexOfSubChartType(mChartSettings.getIntExtra("futures_sub_chart" + subChart + "_type", 2)));
				} else {
					activity.showListPopupByRes(R.string.popup_window_desp, mItemNames, this,
						ChartUrls.indexOfSubChartType(mChartSettings.getIntExtra("sub_chart" + subChart + "_type", 2)));
				}
				break;
			}

			case R.ViewIds.button_type_selected:
				showTypeLayout();
				break;

			// Flips and saves the after-hours toggle, then loads with the new value. The button is
			// hidden for contracts without after-hours data, so it is not clicked for those.
			case R.ViewIds.button_after_hr:
				if (mIsAfterHr) {
					mIsAfterHr = false;
					mAfterHrButton.setText(R.string.stock_chart_after_hr_off);
				} else {
					mIsAfterHr = true;
					mAfterHrButton.setText(R.string.stock_chart_after_hr_on);
				}
				mChartSettings.putExtra("futures_after_hr", mIsAfterHr);
				AppSettingsStore.saveFuturesAfterHr(activity, mChartSettings);
				loadChart(mIsAfterHr);
				break;

			case R.ViewIds.button_more:
			case R.ViewIds.relative_layout_more:
				// Page type 15 has no settings popup.
				if (mPageType != 15) {
					showPopup(R.layout.stock_chart_pop_up_setting, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.RIGHT, mSettingsPopup);
				}
				break;

			case R.ViewIds.button_type_close:
				hideTypeLayout();
				break;

			// Period values: HK / A-share delayed
			case R.ViewIds.button_type_1D:
			case R.ViewIds.relative_layout_type_1D:
				// Each period button passes its value with share access and its delayed value
				// without.
				selectPeriod(activity, 0, 20);
				break;

			case R.ViewIds.button_type_1M:
			case R.ViewIds.relative_layout_type_1M:
				selectPeriod(activity, 5, 45);
				break;

			case R.ViewIds.button_type_3M:
			case R.ViewIds.relative_layout_type_3M:
				selectPeriod(activity, 7, 47);
				break;

			case R.ViewIds.button_type_6M:
			case R.ViewIds.relative_layout_type_6M:
				selectPeriod(activity, 6, 46);
				break;

			case R.ViewIds.button_type_1Y:
			case R.ViewIds.relative_layout_type_1Y:
				selectPeriod(activity, 9, 49);
				break;

			default:
				break;
		}
	}

	/**
	 * Writes the picked period to the page's key, then updates either the chart-type bar (layout
	 * mode 2) or the period rows. For example, 3M on the default page for a non-HK code without
	 * share access stores 47 in chart_period_type_a_share.
	 */
	private void selectPeriod(MainActivity activity, int period, int delayedPeriod) {
		switch (mPageType) {
			case 3:
				if (mIsHkStock) {
					mChartSettings.putExtra("forex_chart_period_type", period);
					if (mLayoutMode == 2) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("forex_chart_period_type", period));
					} else {
						updatePeriodSelection();
					}
				} else {
					mChartSettings.putExtra("forex_chart_period_type_a_share", activity.hasShAccess() ? period : delayedPeriod);
					if (mLayoutMode == 2) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("forex_chart_period_type_a_share",
							activity.hasShAccess() ? period : delayedPeriod));
					} else {
						updatePeriodSelection();
					}
				}
				break;
			// Page type 15 chooses by US access rather than by mIsHkStock.
			case 15:
				if (activity.hasUsAccess()) {
					mChartSettings.putExtra("us_chart_period_type", period);
					if (mLayoutMode == 2) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("us_chart_period_type", period));
					} else {
						updatePeriodSelection();
					}
				} else {
					mChartSettings.putExtra("us_chart_period_type", delayedPeriod);
					if (mLayoutMode == 2) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("us_chart_period_type", delayedPeriod));
					} else {
						updatePeriodSelection();
					}
				}
				break;
			case 63:
				if (mIsHkStock) {
					mChartSettings.putExtra("futures_chart_period_type", period);
					if (mLayoutMode == 2) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("futures_chart_period_type", period));
					} else {
						updatePeriodSelection();
					}
				} else {
					mChartSettings.putExtra("futures_chart_period_type_a_share", activity.hasShAccess() ? period : delayedPeriod);
					if (mLayoutMode == 2) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("futures_chart_period_type_a_share",
							activity.hasShAccess() ? period : delayedPeriod));
					} else {
						updatePeriodSelection();
					}
				}
				break;
			default:
				if (mIsHkStock) {
					mChartSettings.putExtra("chart_period_type", period);
					if (mLayoutMode == 2) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("chart_period_type", period));
					} else {
						updatePeriodSelection();
					}
				} else {
					mChartSettings.putExtra("chart_period_type_a_share", activity.hasShAccess() ? period : delayedPeriod);
					if (mLayoutMode == 2) {
						mChartTypeBar.setPeriodType(mChartSettings.getIntExtra("chart_period_type_a_share",
							activity.hasShAccess() ? period : delayedPeriod));
					} else {
						updatePeriodSelection();
					}
				}
				break;
		}
		// The period is saved before the reload, so the stored value and the chart stay in step.
		AppSettingsStore.saveChartPeriodTypes(activity, mChartSettings);
		reloadChart();
	}

	/**
	 * Dismisses the settings popup, so its window is not left attached after the fragment is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSettingsPopup != null) {
			mSettingsPopup.dismiss();
		}
	}

	/**
	 * Removes the overlay before the view is torn down, and resets the field so loadChart can add
	 * a new overlay to the next view.
	 */
	@Override
	public void onDestroyView() {
		if (mRestrictedMsg1 != null) {
			((RelativeLayout) mRootView).removeView(mRestrictedMsg1);
			mRestrictedMsg1 = null;
		}
		super.onDestroyView();
	}

	/**
	 * Applies a list pick according to mPickerType. The list dialog is dismissed first, whatever
	 * the result.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainActivity activity = (MainActivity) getActivity();
		activity.dismissListDialog();

		String prefix;
		switch (mPageType) {
			case 3:
				prefix = "forex_";
				break;
			case 63:
				prefix = "futures_";
				break;
			default:
				prefix = "";
				break;
		}
		String periodKey = prefix + "chart_period_type";
		String aSharePeriodKey = prefix + "chart_period_type_a_share";
		String mainTypeKey = prefix + "main_chart_type";
		String subPrefix = prefix + "sub_chart";
		// Sub-chart positions map through the forex table on page type 3 and through the general
		// table on other page types.
		int[] subTypes = mPageType == 3 ? ChartUrls.forexSubChartTypes : ChartUrls.subChartTypes;

		switch (mPickerType) {
			case 1:
				mStockCode = mIndexValues[position];
				if (mPageType == 3) {
					// Forex and futures codes are stored without ".HK". On page type 63, initViews
					// adds the suffix back.
					mChartSettings.putExtra("stock_id_forex", mStockCode.replace(".HK", ""));
					AppSettingsStore.saveStockIds(activity, mChartSettings);
					reloadChart();
				} else if (mPageType == 63) {
					mChartSettings.putExtra("stock_id_futures", mStockCode.replace(".HK", ""));
					// mIsAfterHrOn shares row numbers with mIndexValues, so position gives the
					// picked contract's after-hours support.
					if (!mIsAfterHrOn[position]) {
						mAfterHrButton.setVisibility(View.INVISIBLE);
						AppSettingsStore.saveStockIds(activity, mChartSettings);
						loadChart(false);
					} else {
						// For a contract with after-hours support, the saved toggle is restored,
						// so a value forced off for an earlier contract does not carry over.
						mIsAfterHr = mChartSettings.getBooleanExtra("futures_after_hr", true);
						mAfterHrButton.setVisibility(View.VISIBLE);
						if (mIsAfterHr) {
							mAfterHrButton.setText(R.string.stock_chart_after_hr_on);
						} else {
							mAfterHrButton.setText(R.string.stock_chart_after_hr_off);
						}
						AppSettingsStore.saveStockIds(activity, mChartSettings);
						loadChart(mIsAfterHr);
					}
				} else {
					// The default page writes stock_id only to the in-memory settings here, and
					// resets the input field to its placeholder label.
					mChartSettings.putExtra("stock_id", mStockCode);
					mInputTextView.setText(R.string.stock_chart_stock);
					reloadChart();
				}
				reportPageView();
				break;

			// The position is within the current group. For example, group g and position p store
			// chartPeriodGroups[g][p], or aShareChartPeriodGroups for non-HK codes without share
			// access.
			case 2:
				if (mIsHkStock) {
					int groupIndex = ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra(periodKey, 0), 0);
					mChartSettings.putExtra(periodKey, ChartUrls.chartPeriodGroups[groupIndex][position]);
					mSettingsPopup.setPeriodType(ChartUrls.chartPeriodGroups[groupIndex][position]);
				} else if (activity.hasShAccess()) {
					int groupIndex = ChartUrls.findPeriodGroupA(mChartSettings.getIntExtra(aSharePeriodKey, 0), 0);
					mChartSettings.putExtra(aSharePeriodKey, ChartUrls.chartPeriodGroups[groupIndex][position]);
					mSettingsPopup.setPeriodType(ChartUrls.chartPeriodGroups[groupIndex][position]);
				} else {
					int groupIndexB = ChartUrls.findPeriodGroupB(mChartSettings.getIntExtra(aSharePeriodKey, 20), 0);
					mChartSettings.putExtra(aSharePeriodKey, ChartUrls.aShareChartPeriodGroups[groupIndexB][position]);
					mSettingsPopup.setPeriodType(ChartUrls.aShareChartPeriodGroups[groupIndexB][position]);
				}
				break;

			// A group pick stores the first period of that group.
			case 3:
				if (mIsHkStock) {
					mChartSettings.putExtra(periodKey, ChartUrls.chartPeriodGroups[position][0]);
					mSettingsPopup.setPeriodType(ChartUrls.chartPeriodGroups[position][0]);
				} else {
					mChartSettings.putExtra(aSharePeriodKey, (activity.hasShAccess() ? ChartUrls.chartPeriodGroups[position][0] : ChartUrls.aShareChartPeriodGroups[position][0]));
					mSettingsPopup.setPeriodType((activity.hasShAccess() ? ChartUrls.chartPeriodGroups[position][0] : ChartUrls.aShareChartPeriodGroups[position][0]));
				}
				break;

			case 4:
				mChartSettings.putExtra(mainTypeKey, ChartUrls.mainChartTypes[position]);
				mSettingsPopup.setMainChartType(mChartSettings.getIntExtra(mainTypeKey, 1));
				mSettingsPopup.setMainChartParams(mChartSettings.getIntExtra(mainTypeKey, 1),
					(String[][]) mChartSettings.getSerializableExtra(prefix + "main_chart_para"));
				break;

			// Writes the new type for sub chart mPickerType - 4 and refreshes all three types in
			// the popup. It then reloads that sub chart's parameters into popup row subChart + 2.
			case 5:
			case 6:
			case 7: {
				int subChart = mPickerType - 4;
				mChartSettings.putExtra(subPrefix + subChart + "_type", subTypes[position]);
				mSettingsPopup.setSubChartTypes(
					mChartSettings.getIntExtra(subPrefix + "1_type", 2),
					mChartSettings.getIntExtra(subPrefix + "2_type", 2),
					mChartSettings.getIntExtra(subPrefix + "3_type", 2));
				mSettingsPopup.setSubChartParams(subChart + 2,
					mChartSettings.getIntExtra(subPrefix + subChart + "_type", 2),
					(String[][]) mChartSettings.getSerializableExtra(subPrefix + subChart + "_para"));
				break;
			}

			// mCodes is parallel to the mDescriptions rows shown in the forex picker.
			case 8:
				mStockCode = mCodes.get(position);
				if (mPageType == 3) {
					mChartSettings.putExtra("stock_id_forex", mStockCode);
					reloadChart();
				} else if (mPageType == 63) {
					mChartSettings.putExtra("stock_id_futures", mStockCode);
					reloadChart();
				} else {
					mChartSettings.putExtra("stock_id", mStockCode);
					reloadChart();
					reportPageView();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Closes the settings popup and parameter dialog whenever the fragment pauses. Popup edits
	 * stay in mChartSettings until OK or cancel.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mSettingsPopup != null) {
			mSettingsPopup.dismiss();
		}
		if (mParamDialog != null) {
			mParamDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// On API 24 and up, the app language is applied again and every cached label and string
		// array is reloaded, so text set earlier follows the current language. Page type 63 keeps
		// its contract list from loadBinaryData.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Util.setAppLanguage(getActivity(), mPageIntent.getIntExtra("language", 2));
			if (mInputTextView != null) {
				mInputTextView.setText(getString(R.string.stock_chart_stock));
			}
			if (mIndexButton != null) {
				mIndexButton.setText(getString(R.string.stock_chart_index));
			}
			if (mMoreTextView != null) {
				mMoreTextView.setText(getString(R.string.stock_chart_more));
			}
			if (mRotateMessage1TextView != null) {
				mRotateMessage1TextView.setText(getString(R.string.rotate_message_line_1));
			}
			if (mRotateMessage2TextView != null) {
				mRotateMessage2TextView.setText(getString(R.string.rotate_message_line_2));
			}
			if (mPageType != 63) {
				mIndexNames = getResources().getStringArray(R.array.index_list);
				mIndexValues = getResources().getStringArray(R.array.index_value_list);
			}
			mPeriodTypeNames = getResources().getStringArray(R.array.period_type_list);
			mPeriodNames = getResources().getStringArray(R.array.period_daily_list);
			mMainChartTypes = getResources().getStringArray(R.array.main_chart_type);
			mSubChartTypes = getResources().getStringArray(R.array.sub_chart_type);
			mForexSubChartTypes = getResources().getStringArray(R.array.sub_chart_type_forex);
		}
		// Only while the input field shows the placeholder label, it is replaced with the
		// formatted code.
		if (mInputTextView.getText() == null || mInputTextView.getText().equals(getString(R.string.stock_chart_stock))) {
			try {
				int iStockCode;
				if (mStockCode.contains(".")) {
					// The part before the first dot is parsed as an int. A code that is not
					// numeric, for example "ABC.HK", fails here and the catch shows the raw code.
					iStockCode = Integer.parseInt(TokenizerFactory.createFor(mStockCode, ".").nextToken());
				} else {
					iStockCode = Integer.parseInt(mStockCode);
				}
				int formatter = 5;
				// Width 6 is used when Util.isInvalidIndex is true or the code contains "SZ", and
				// width 5 otherwise. For example, "700.HK" is formatted with width 5 unless that
				// check passes for 700.
				if (Util.isInvalidIndex(iStockCode) || mStockCode.contains("SZ")) {
					formatter = 6;
				}
				mInputTextView.setText(Util.formatNumberNoGrouping(iStockCode, formatter, false));
			} catch (Exception e) {
				mInputTextView.setText(mStockCode);
			}
			// Page type 19 keeps the placeholder label instead of the code.
			if (mPageType == 19) {
				mInputTextView.setText(getActivity().getResources().getString(
					R.string.stock_chart_stock));
			}
			mInputTextView.setTextColor(getActivity().getResources().getColor(
				ResourceIdSets.inputTextColors[Util.themeIndex]));
		}
		if (mLayoutMode == 2) {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// Outside layout mode 2, the main-chart buttons are refreshed, and the rotate hint
			// runs only while its saved flag is false.
			updateMainChartSelection();
			if (!mShowRotateBox) {
				showRotateBox();
			}

			// When the bottom bar's state differs from the local flag, a synthetic ACTION_UP on
			// the web view goes through onTouch and runs the same toggle as a tap. The event is
			// recycled afterwards.
			if (isExpandedFlag != ((MainActivity) getActivity()).isBottomBarHidden()) {
				isExpandedFlag = ((MainActivity) getActivity()).isBottomBarHidden();
				MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
				onTouch(mWebView, event);
				event.recycle();
			}
		}
		requestIndexList();
		reportPageView();
	}

	/**
	 * Detects a tap on the chart and toggles the bottom bar and the pop-up bar. It returns false,
	 * so the web view still scrolls and zooms.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		MainActivity activity = (MainActivity) getActivity();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A gesture marked as a scroll, or a touch on another view, does not toggle anything.
			if (!mScrolling && v.getId() == R.ViewIds.chart_web_view) {
				activity.toggleBottomBar();
				switch (mPageType) {
					case 63:
						if (mFuturesPopUpLayout != null) {
							if (mFuturesPopUpLayout.getVisibility() == View.VISIBLE) {
								mFuturesPopUpLayout.setVisibility(View.GONE);
							} else {
								mFuturesPopUpLayout.setVisibility(View.VISIBLE);
							}
						} else {
							if (mPopUpLayout.getVisibility() == View.VISIBLE) {
								mPopUpLayout.setVisibility(View.GONE);
							} else {
								mPopUpLayout.setVisibility(View.VISIBLE);
							}
						}
						break;
					default:
						if (mPopUpLayout.getVisibility() == View.VISIBLE) {
							mPopUpLayout.setVisibility(View.GONE);
						} else {
							mPopUpLayout.setVisibility(View.VISIBLE);
						}
						break;
				}
				// The flag is copied from the activity after the toggle rather than flipped
				// locally.
				isExpandedFlag = ((MainActivity) getActivity()).isBottomBarHidden();
			}
			// Every ACTION_UP ends the gesture, so the next ACTION_DOWN starts unmarked.
			mScrolling = false;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchStartY = (int) event.getY();
			mTouchDownX = event.getX();
			mTouchDownY = event.getY();
			mScrolling = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// The threshold is measured only on the Y axis from the down position. For example, a
			// down at y=200 becomes a scroll once a move reaches y=211 or y=189.
			if (Math.abs(mTouchStartY - event.getY()) > 10) {
				// Minimum movement detected as a scroll
				mScrolling = true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
			mPointerDwnX = event.getX();
			mPointerDwnY = event.getY();
		}
		if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
			mPointer1X = event.getX(0);
			mPointer2X = event.getX(1);
			mPointer1Y = event.getY(0);
			mPointer2Y = event.getY(1);
			// Distances are computed but not used
			Math.sqrt((mTouchDownX - mPointerDwnX) * (mTouchDownX - mPointerDwnX)
				+ (mTouchDownY - mPointerDwnY) * (mTouchDownY - mPointerDwnY));
			Math.sqrt((mPointer1X - mPointer2X) * (mPointer1X - mPointer2X)
				+ (mPointer1Y - mPointer2Y) * (mPointer1Y - mPointer2Y));
		}

		return false;
	}

	/**
	 * Size callback from the web view. Layout mode 2 makes the chart square with the width; for
	 * example, 720 by 400 gives 720 by 720. Other modes keep both values. Either way the chart
	 * reloads.
	 */
	@Override
	public void loadChart(int width, int height) {
		if (mLayoutMode == 2) {
			mChartWidth = width;
			mChartHeight = width;
		} else {
			mChartWidth = width;
			mChartHeight = height;
		}
		reloadChart();
	}

	public void setExpanded(boolean expanded) {
		isExpandedFlag = expanded;
	}

	/**
	 * Sends a page-view event. The name is chosen from the page type, or from the code for other
	 * page types, and the activity adds a prefix based on full access and language.
	 */
	public void reportPageView() {
		String pageName = "indiceschart";
		Util.logMessage(className, "mStockCode:" + mStockCode);
		switch (mPageType) {
			case 15:
				pageName = "uschart";
				break;
			case 63:
				pageName = "futures_chart";
				break;
			case 3:
				pageName = "fxchart";
				break;
			// For codes in the index list, the name stays indiceschart unless isHkCode returns
			// false. Other codes are named by Util.isNotHkCode applied to the code without ".HK"
			// and ".SH". Any exception keeps the default name.
			default:
				try {
					if (containsCode(mStockCode, mIndexValues)) {
						if (!isHkCode(mStockCode)) {
							pageName = "Ashare_indiceschart";
						}
					} else {
						pageName = Util.isNotHkCode(mStockCode.replace(".HK", "").replace(".SH", ""))
							? "Ashare_stockchart" : "stockchart";
					}
				} catch (Exception e) {

				}
				break;
		}

		MainActivity activity = (MainActivity) getActivity();
		int language = activity.getAppSettings().getIntExtra("language", 0);
		String pageNameFix = activity.getTrackingPrefix(activity.hasFullAccess(), language);
		activity.trackPage(pageNameFix + pageName);
	}
}
