/*
 * Shows one quote page inside a pull-to-refresh list. The quote header (price, change, quote
 * fields, bid and ask, dividend link and intraday chart) is added as a header over an empty
 * adapter and filled from the latest quote response. queryStock sends request 0 with a code.
 * onResponse saves that code to the search history and calls showStock, which fills the text
 * views, picks field labels by quote type and starts a chart load for the shown code. The chart is
 * fed by a ChartController built in loadBinaryData, and chartPoller re-sends the load every 5
 * seconds until the controller's refresh sets chartAcked. Portfolio responses (request 1) drive
 * the add button and the add-to-portfolio dialog, while settings and chart intents come from
 * MainActivity in onPreCreateView and are written back through AppSettingsStore.
 */
package app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.DividendPagerAdapter;
import app.adapter.PortfolioListAdapter;
import app.chart2.TimeLineChart;
import app.config.DateFormats;
import app.chart.ChartController;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.model.ArticleItem;
import app.model.DividendRecord;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.anim.ViewManager;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fragment is its own listener for clicks, chart touches, code selection from the input dialog
 * and list item clicks, so onClick and onTouch tell their sources apart by view id.
 */
public class HkQuoteFragment extends BaseFragment implements View.OnClickListener,
		StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener, View.OnTouchListener {

	/**
	 * Set true by the controller's refresh once chart data has arrived. showStock and
	 * loadBinaryData set it back to false whenever they start a new chart load, and chartPoller
	 * keeps re-sending the load only while it is false.
	 */
	private boolean chartAcked = false;

	/**
	 * All field label text view Ids used.
	 */
	private static final int[] quoteFieldIds = { R.id.text_view_quote_field_1, R.id.text_view_quote_field_2, R.id.text_view_quote_field_3,
			R.id.text_view_quote_field_4, R.id.text_view_quote_field_5, R.id.text_view_quote_field_6, R.id.text_view_quote_field_7,
			R.id.text_view_quote_field_8, R.id.text_view_quote_field_9, R.id.text_view_quote_field_10, R.id.text_view_quote_field_11,
			R.id.text_view_quote_field_12, R.id.text_view_quote_field_13, R.id.text_view_quote_field_14 };

	/**
	 * All value text view Ids used.
	 */
	private static final int[] quoteValueIds = { R.id.text_view_quote_value_1, R.id.text_view_quote_value_2, R.id.text_view_quote_value_3,
			R.id.text_view_quote_value_4, R.id.text_view_quote_value_5, R.id.text_view_quote_value_6, R.id.text_view_quote_value_7,
			R.id.text_view_quote_value_8, R.id.text_view_quote_value_9, R.id.text_view_quote_value_10, R.id.text_view_quote_value_11,
			R.id.text_view_quote_value_12, R.id.text_view_quote_value_13, R.id.text_view_quote_value_14 };

	/**
	 * Pixel offset added to every dimension-based text size on this page. It is computed once in
	 * onPreCreateView from Util.fontSize and the screen. For example, font size 4 on a tablet
	 * gives 7 * 1.65625 = 11.59375 px.
	 */
	private float textScale;

	/**
	 * Price text view in the item. (Display last, change, percent)
	 */
	private TextView lastPriceText;
	private TextView changeText;
	private TextView pctChangeText;

	/**
	 * Name and code text views.
	 */
	private TextView nameText;
	private TextView codeText;
	private TextView currencyText;

	/**
	 * 52 Weeks text displayed beside the name.
	 */
	private TextView week52Badge;

	private TextView dividendHeaderText;

	/**
	 * Arrow image view displayed beside the price text.
	 */
	private ImageView priceArrow;

	/**
	 * Price text views in the item frame. (Display high and low)
	 */
	private TextView highText;
	private TextView lowText;

	/**
	 * Last update text view.
	 */
	private TextView quoteMethodText;
	private TextView lastUpdateText;

	/**
	 * Bid and ask text views.
	 */
	private TextView bidText;
	private TextView askText;

	/**
	 * Labels for quote field, decide by stock type.
	 */
	private TextView[] fieldLabels;

	/**
	 * All display value text views.
	 */
	private TextView[] valueViews;

	/**
	 * Bid and ask button layouts.
	 */
	private RelativeLayout bidButton;
	private RelativeLayout askButton;

	/**
	 * Its enabled state is decided by updateAddButtonState after each portfolio or quote update,
	 * and disableActions turns it off while a quote query is in flight.
	 */
	private Button addButton;

	/**
	 * Made invisible when the shown quote has no dividend history. Clicking it opens the paged
	 * dividend popup built in onClick.
	 */
	private View dividendLayout;

	/**
	 * Layout for refresh animation.
	 */
	private View refreshAnimView;

	/**
	 * Arrow image view of the pull-down hint animation.
	 */
	private ImageView pullDownArrow;

	/**
	 * Page indicator of the dividend history popup.
	 */
	private TextView pageIndicatorText;
	/**
	 * Holds one dot per dividend record of the popup opened last. pageListener reads this field
	 * and enables every dot except the selected page, so the disabled dot marks the current page.
	 */
	private View[] indicatorViews;

	/**
	 * App-wide settings intent owned by MainActivity. This fragment reads language, search
	 * history, last quote and stored portfolios from it, and saves changes through
	 * AppSettingsStore.
	 */
	private SearchHistoryIntent settings;
	/**
	 * Chart settings intent from MainActivity. stock_id is kept in it as a string and saved before
	 * the chart page is opened.
	 */
	private TeletextIntent navIntent;

	/**
	 * Quote currently on screen. It is null until the first showStock, and the chart, badge,
	 * dividend and navigation handlers do nothing while it is null.
	 */
	private MarketStatusIntent displayStock;

	/**
	 * Code the user asked for, either from history, the input dialog or a refresh. It is written
	 * to the search history on each quote response. It is not changed by an underlying jump, so it
	 * still names the original stock while the underlying is displayed.
	 */
	private int stockCode;
	/**
	 * Underlying code of the shown warrant or CBBC, or 0 when there is none. Value field 6 only
	 * acts as a link while it is non-zero.
	 */
	private int underlyingCode;

	/**
	 * True from an underlying jump in onClick until event 33 consumes it by re-querying stockCode.
	 */
	private boolean underlyingPending;

	/**
	 * Set once a touch on the chart has moved more than 5 px vertically. From then on the gesture
	 * is forwarded to the list instead of opening the chart page.
	 */
	private boolean touchScrolling;
	/**
	 * Copy of the ACTION_DOWN of the current chart touch. It is replayed to the list when a drag
	 * starts, so the list sees the gesture from its beginning.
	 */
	private MotionEvent downEvent;

	/**
	 * Read from settings in onPreCreateView. It is true only until the first onResume shows the
	 * pull-down hint, which then clears it and saves false.
	 */
	private boolean showAnimation;

	/**
	 * Built on the first add-button click and reused afterwards. onPause dismisses it.
	 */
	private Dialog addPortfolioDialog;
	private PortfolioListAdapter portfolioAdapter;
	/**
	 * After a full reload it holds exactly three slots, with ids 0, 1 and 2. It stays null until
	 * the first portfolio response, which keeps the add button disabled and makes the add click
	 * return early.
	 */
	private ArrayList<Portfolio> portfolios;

	private TimeLineChart chartView;
	/**
	 * Replaced in loadBinaryData and destroyed in onDestroyView. Every use is null-checked because
	 * no controller exists before the first loadBinaryData.
	 */
	private ChartController chartTask;

	private BounceListView listView;
	private View progressBar;
	/**
	 * Inflated only once and kept across view re-creation, so the header field references set in
	 * createView stay valid when createView runs again.
	 */
	private View headerView;

	/**
	 * Created in initViews and bound to the calling thread's looper. It carries the delayed
	 * chartPoller posts.
	 */
	private Handler chartHandler;

	/**
	 * Enables the add button only if at least one portfolio does not yet hold the shown code. With
	 * no portfolios or no quote it stays disabled. Example: code 5 is in portfolios 0 and 1 but
	 * not 2, so the button is enabled.
	 */
	private void updateAddButtonState() {
		if (portfolios == null) {
			addButton.setEnabled(false);
			return;
		}
		if (displayStock == null) {
			addButton.setEnabled(false);
			return;
		}
		int code = displayStock.getIntExtra("code", 0);
		for (Portfolio p : portfolios) {
			if (!p.getIntegerArrayListExtra("my_portfolio_list").contains(code)) {
				addButton.setEnabled(true);
				return;
			}
		}
		addButton.setEnabled(false);
	}

	/**
	 * Sets each header text view to its dimension in pixels plus textScale, with separate
	 * dimension choices for the tablet and phone layouts. The views are found through the
	 * activity, so the header must already be in the activity's view hierarchy when this runs from
	 * onStart.
	 */
	private void applyTextSizes() {
		((TextView) getActivity().findViewById(R.id.text_view_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + textScale);
		// The tablet branch resizes only the 14 value views of the quote grid, all at the large
		// item size, and leaves the grid labels alone. showStock later overrides the size of a few
		// value views per quote type.
		if (Util.isTabletDevice(getActivity())) {
			((TextView) getActivity().findViewById(R.id.text_view_52_weeks)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.stock_item_small_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_input)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_current_price_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_currency)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_remaining_days)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_div_history_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_dividend_history_header)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_div_history_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_current_price)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_last_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_change)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_pct_change)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_high_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_high)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_low_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_low)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_method)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_method_lang_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_last_update)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_method_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_bid_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_bid_fade_out)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_bid)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_bid_ask_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_ask_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_ask_fade_out)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_ask)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_bid_ask_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_1)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_3)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_4)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_5)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_6)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_7)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_8)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_9)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_10)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_11)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_12)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_13)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_14)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
		} else {
			((TextView) getActivity().findViewById(R.id.text_view_52_weeks)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.stock_item_small_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_input)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_current_price_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_currency)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_remaining_days)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_dividend_history_header)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_current_price)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_last_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_change)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_change_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_pct_change)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_change_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_high_low_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_high)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_low)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_method)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_update_text_size_small) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_last_update)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_update_text_size_small) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_bid_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_bid_fade_out)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_bid)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_bid_ask_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_ask_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_ask_fade_out)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_ask)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.quote_bid_ask_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_1)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_1)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_3)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_3)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_4)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_4)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_5)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_5)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_avg_price_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_6)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_6)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_7)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_7)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_8)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_8)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_9)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_9)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_10)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_10)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_11)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_11)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_12)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_12)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_field_13)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size) + textScale);
			((TextView) getActivity().findViewById(R.id.text_view_quote_value_13)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			// The phone branch sizes labels and values in pairs. The fourteenth pair is
			// null-checked, so a layout without those views is skipped instead of failing;
			// fieldLabels holds only 13 entries on phones.
			TextView textView = (TextView) getActivity().findViewById(R.id.text_view_quote_field_14);
			if (textView != null) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_field_text_size)
						+ textScale);
			}
			textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_14);
			if (textView != null) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_value_text_size) + textScale);
			}
		}
	}

	/**
	 * Returns the portfolio whose my_portfolio_id equals i, or builds a temporary one named with
	 * the default name and slot number i+1. Only slot 0 gets my_portfolio_realtime set to true.
	 * is_temp lets the confirm handler drop slots the user never filled. Example: if the list has
	 * no id 1, the result is named with the default name followed by 2 and is marked temporary.
	 */
	private Portfolio findOrCreatePortfolio(List<Portfolio> list, int i) {
		for (Portfolio p : list) {
			if (p.getIntExtra("my_portfolio_id", -1) == i) {
				return p;
			}
		}
		Portfolio p = new Portfolio();
		p.putExtra("my_portfolio_id", i);
		p.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (i + 1));
		p.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
		p.putExtra("my_portfolio_realtime", i == 0);
		p.putExtra("is_temp", true);
		return p;
	}

	/**
	 * Handles every response to this fragment's requests and dispatches on the request's high
	 * part: 164 is a quote, 196 portfolios, 300 the news indicator, and 232 shows a quote carried
	 * in the request itself. Status 4 is ignored and status 0 succeeds. Failures show a dialog,
	 * except for portfolio responses.
	 */
	@Override
	public void onResponse(Response response) {
		MainActivity activity = (MainActivity) getActivity();
		// Responses can arrive after the fragment has left its activity. Without this guard, the
		// activity casts and dialogs below would run with no activity.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The loading dialog shown by queryStock is hidden for every response, including timeouts
		// and failures.
		activity.hideLoadingDialogOnUiThread();
		// The "request" is inserted in "request", so that the pair of request
		// and response can be identified.
		PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");

		// If there is time out, not thing to do
		if (response.getIntExtra("status", 5) == 4) {

		} else if (request.getHighPart() == 300 || response.getIntExtra("status", 5) == 0) {
			// The news-indicator request (300) enters this branch even when it failed, so its else
			// branch can clear the indicator text.
			super.onResponse(response);
			switch (request.getHighPart()) {
			case 164:
				// Stretches the header to the list's measured height so the quote page fills the
				// visible list area. Layout is requested only when the height actually changes.
				if (headerView.getLayoutParams().height != listView.getMeasuredHeight()) {
					headerView.getLayoutParams().height = listView.getMeasuredHeight();
					headerView.requestLayout();
				}

				// Only the first element of the body is read. A suspense value of "Y" shows a
				// one-button notice, but the quote is still displayed below.
				MarketStatusIntent stock = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
				if (stock.getStringExtra("suspense").equals("Y")) {
					dialog = Util.buildOneButtonDialog(activity,
							getResources().getString(R.string.suspension),
							getResources().getString(R.string.ok), null);
					dialog.show();
				}

				// Ends a pull-to-refresh gesture, since the list's refresh listener is this
				// fragment.
				if (listView.isRefreshing()) {
					listView.setRefreshing(false);
				}

				// query the news indicator of the stock
				PairedFlagIntent indicatorRequest = getRequest(2);
				// The indicator request carries a one-element code list holding the code of the
				// returned quote.
				int[] inputCode = new int[] { stock.getIntExtra("code", 0) };
				indicatorRequest.putExtra("code_list", inputCode);
				((MainActivity) getActivity()).sendRequest(indicatorRequest, this);
				getRequest(0);

				// The history stores stockCode, the requested code, not the code in the response.
				// After an underlying jump these differ, and the original code is the one
				// remembered.
				settings.putExtra("hk_last_quote_type", stock.getIntExtra("quote_type", 0));
				// remember the code in the search history
				settings.addLatestSearch(stockCode);
				settings.putExtra("last_quote", stockCode);
				AppSettingsStore.saveLatestSearch(activity, settings);
				// stock_id is saved as a string so the chart page opened from onTouch refers to
				// the same stock.
				navIntent.putExtra("stock_id", "" + stockCode);
				AppSettingsStore.saveStockIds(getActivity(), navIntent);

				// showStock runs last, after history and settings are saved, and it also starts
				// the chart load for the new quote.
				showStock(stock);
				break;
			// Only type_id 0 rebuilds the list. The rebuild always ends with three slots, ids 0 to
			// 2, taken from the body or created as temporary ones.
			case 196:
				if (request.getIntExtra("type_id", 0) == 0) {
					List<Portfolio> portfolio = response.getParcelableArrayListExtra("body");
					if (portfolios == null) {
						portfolios = new ArrayList<Portfolio>();
					}
					portfolios.clear();
					// Example: a body holding ids 0 and 2 yields slots [body id 0, new temporary
					// id 1, body id 2].
					for (int i = 0; i < 3; i++) {
						portfolios.add(findOrCreatePortfolio(portfolio, i));

						Util.logMessage(className, "myPortfolio name: " + portfolios.get(i).getStringExtra("my_portfolio_name"));
					}
				}
				// Inserts any missing slot at index i until three exist. After a type_id 0 rebuild
				// the list already has three entries, so this loop does nothing.
				for (int i = 0; i < 3 && (portfolios.size() < 3); i++) {
					if (i < portfolios.size() && portfolios.get(i).getIntExtra("my_portfolio_id", -1) == i) {
						continue;
					}
					Portfolio p = new Portfolio();
					p.putExtra("my_portfolio_id", i);
					p.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (i + 1));
					p.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
					portfolios.add(i, p);
				}
				// Re-evaluated here because the add button depends on both the portfolios and
				// displayStock.
				updateAddButtonState();
				break;
			case 232:
				// Displays the quote stored inside the request under "code" rather than one from
				// the response body.
				showStock((MarketStatusIntent) request.getParcelableExtra("code"));
				break;
			case 300:
				// An empty body or a failed status clears the indicator text instead of leaving a
				// stale count.
				if (response.getIntExtra("status", 5) == 0 && !response.getParcelableArrayListExtra("body").isEmpty()) {
					HeadlineIntent headline = (HeadlineIntent) response.getParcelableArrayListExtra("body").get(0);
					// A headline for a code other than stockCode is ignored, so it does not
					// overwrite the indicator of the current stock.
					if (headline.getIntExtra("stock_code", 0) == stockCode) {
						int indicator = headline.getIntExtra("news_indicator", 0);
						((MainActivity) getActivity()).setNewsIndicatorText("" + indicator);
					}
				} else {
					((MainActivity) getActivity()).setNewsIndicatorText("");
				}
				break;
			}
		}
		// Otherwise, just prompt the error message.
		else if (request.getHighPart() != 196) {
			// Status 3 is shown as an incorrect code. Any other failure status, or a missing
			// status (default 5), is shown as a network error. Portfolio failures (196) never
			// reach this dialog.
			if (response.getIntExtra("status", 5) == 3) {
				dialog = Util.buildOneButtonDialog(activity, getResources().getString(R.string.incorrect_code), getResources()
						.getString(R.string.ok), null);
			} else {
				dialog = Util.buildOneButtonDialog(activity, getResources().getString(R.string.network_error), getResources().getString(R.string.ok),
						null);
			}
			dialog.show();
		}
	}

	/**
	 * Called by the stock input dialog. It makes the chosen code the current stockCode and queries
	 * it, and returning true reports the code as handled.
	 */
	@Override
	public boolean onCodeSelected(int code) {
		stockCode = code;
		queryStock(code);
		return true;
	}

	/**
	 * Keyword selection is not handled on this page; false is returned for every keyword.
	 */
	@Override
	public boolean onKeywordSelected(String keyword) {
		return false;
	}

	/**
	 * Replaces the chart controller. Any running controller is stopped and destroyed, and a new
	 * one whose refresh pushes data into chartView is started. If a quote is shown, a chart load
	 * for its code is sent with the 5 second poller armed.
	 */
	@Override
	protected void loadBinaryData() {
		Util.logMessage(className, "loadBinaryData");

		if (chartTask != null) {
			if (chartTask.isRunning()) {
				chartTask.stop();
			}
		}

		// restart task
		if (chartTask != null) {
			chartTask.destroy();
			chartTask = null;
		}
		chartTask = new ChartController(getActivity()) {

			// Runs when the controller has chart data. It returns early unless the fragment is
			// added, resumed, not being removed and attached, and both chartView and a quote
			// exist. It then marks the chart acknowledged, cancels the poller, and loads series,
			// price range, previous close and data for displayStock's code before redrawing.
			@Override
			public void refresh() {
				if (!isAdded() || !isResumed() || isRemoving() || isDetached() || chartView == null || displayStock == null) {
					return;
				}
				int code = displayStock.getIntExtra("code", 0);
				Util.logMessage("ChartController", "ChartController ack:" + code);

				chartAcked = true;
				chartHandler.removeCallbacks(chartPoller);
				chartView.selectFirstSeries();
				chartView.load(getActivity(), getChartInfo(code));
				chartView.setSpacingHint(getLastPrice(code));
				chartView.setLowValue(getMinPrice(code));
				chartView.setHighValue(getMaxPrice(code));
				chartView.setPreCloseValue(displayStock.getFloatExtra("prev_close", 0));
				chartView.setXData(getSeries(code));
				chartView.setYData(getChartData(code));
				chartView.refreshChart();
				// The progress bar is hidden only once data has arrived, so it stays visible
				// through every poller retry.
				progressBar.setVisibility(View.GONE);
			}
		};
		chartTask.start();
		// The controller's view manager is switched to immediate updates and its pending views are
		// flushed right after start.
		chartTask.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
		chartTask.getViewManager().flushViews();

		// The load is only sent when a quote provides a code. Pending poller posts are removed
		// first so only one retry chain runs from here.
		if (displayStock != null) {
			chartAcked = false;
			chartHandler.removeCallbacks(chartPoller);

			chartTask.clear();
			// loadCodesByIndex receives -1 when the quote has no code extra.
			chartTask.loadCodesByIndex(displayStock.getIntExtra("code", -1));

			chartHandler.postDelayed(chartPoller, 5000);
		}
		// When liveEnabled is false, the stored quote is also passed to fillPerfInfo and the
		// 52-week badge is recomputed.
		if (!liveEnabled && displayStock != null) {
			fillPerfInfo(displayStock);
			updateWatchlistBadge(displayStock);
		}
	}

	/**
	 * Every request carries the language, defaulting to 2, and this fragment's className as its action.
	 * Request 0 asks for quality 0, which showStock displays as real time. Request 1 asks for
	 * type_id 0, which onResponse treats as a full portfolio reload.
	 */
	@Override
	protected PairedFlagIntent createRequest(int which) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.putExtra("language", settings.getIntExtra("language", 2));
		request.setAction(className);
		// The which index chooses the request kind: 0 gives high part 164 (the quote), 1 gives
		// parts 196 and 0 (portfolios), and 2 gives high part 300 (the news indicator). Any other
		// value gets only language and action.
		switch (which) {
		case 0:
			request.setHighPart(164);
			request.putExtra("quality", 0);
			break;
		case 1:
			request.setParts(196, 0);
			request.putExtra("type_id", 0);
			break;
		case 2:
			request.setHighPart(300);
			break;
		default:
			break;
		}
		return request;
	}

	/**
	 * Inflates the base layout on every call but the header only once. Tablets
	 * (Util.isTabletDevice) get the tablet header and 14 bound field labels; phones get the phone
	 * header and 13.
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hk_quote_base, container, false);
		if (headerView == null) {
			if (Util.isTabletDevice(getActivity())) {
				headerView = inflater.inflate(R.layout.view_hk_quote_hd, null, false);
			} else {
				headerView = inflater.inflate(R.layout.view_hk_quote, null, false);
			}
			progressBar = headerView.findViewById(R.id.progress_bar_chart);
			dividendLayout = headerView.findViewById(R.id.layout_dividend_history);
			addButton = ((Button) headerView.findViewById(R.id.button_add));

			nameText = (TextView) headerView.findViewById(R.id.text_view_name);
			codeText = (TextView) headerView.findViewById(R.id.text_view_input);
			currencyText = (TextView) headerView.findViewById(R.id.text_view_currency);
			dividendHeaderText = (TextView) headerView.findViewById(R.id.text_view_dividend_history_header);
			priceArrow = (ImageView) headerView.findViewById(R.id.image_view_price_arrow);
			week52Badge = (TextView) headerView.findViewById(R.id.text_view_52_weeks);
			lastPriceText = (TextView) headerView.findViewById(R.id.text_view_current_price);
			changeText = (TextView) headerView.findViewById(R.id.text_view_change);
			pctChangeText = (TextView) headerView.findViewById(R.id.text_view_pct_change);
			highText = (TextView) headerView.findViewById(R.id.text_view_high);
			lowText = (TextView) headerView.findViewById(R.id.text_view_low);
			quoteMethodText = (TextView) headerView.findViewById(R.id.text_view_quote_method);
			lastUpdateText = (TextView) headerView.findViewById(R.id.text_view_last_update);
			bidText = (TextView) headerView.findViewById(R.id.text_view_bid);
			askText = (TextView) headerView.findViewById(R.id.text_view_ask);
			bidButton = (RelativeLayout) headerView.findViewById(R.id.layout_bid_button);
			askButton = (RelativeLayout) headerView.findViewById(R.id.layout_ask_button);
			// The label count must match the loops in setFieldLabels, which use the same 14-or-13
			// test.
			fieldLabels = new TextView[Util.isTabletDevice(getActivity()) ? 14 : 13];
			for (int i = 0; i < (Util.isTabletDevice(getActivity()) ? 14 : 13); i++) {
				fieldLabels[i] = (TextView) headerView.findViewById(quoteFieldIds[i]);
			}

			// valueViews always holds 14 entries. showStock writes all 14 on both layouts for each
			// of the four handled quote types.
			valueViews = new TextView[14];
			for (int i = 0; i < valueViews.length; i++) {
				valueViews[i] = (TextView) headerView.findViewById(quoteValueIds[i]);
			}
		}
		// listView is looked up on every call because the base layout is re-inflated each time.
		listView = (BounceListView) view.findViewById(R.id.list_view);
		// The hint views are looked up only while showAnimation is set. Elsewhere they are touched
		// only under the same flag.
		if (showAnimation) {
			refreshAnimView = view.findViewById(R.id.layout_refresh_anim);
			pullDownArrow = (ImageView) view.findViewById(R.id.image_view_pull_down_arrow);
		}
		return view;
	}

	/**
	 * Creates a new Handler on every call but chartView only once. A remembered quote is redrawn
	 * into the reused header; otherwise the underlying link state is reset.
	 */
	@Override
	protected void initViews(View view) {
		chartHandler = new Handler();
		if (chartView == null) {
			chartView = new TimeLineChart(getActivity(), null);
		}
		if (displayStock != null) {
			showStock(displayStock);
		} else {
			underlyingCode = 0;
			underlyingPending = false;
		}
	}

	/**
	 * Text sizes are reapplied on every start, so a changed font setting shows up after returning
	 * to the page.
	 */
	@Override
	public void onStart() {
		super.onStart();
		applyTextSizes();
	}

	/**
	 * Resets hk_last_quote_type to 0 in the settings object without saving it. It stops the chart
	 * controller without destroying it and closes the portfolio dialog if one was built.
	 */
	@Override
	public void onPause() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			settings.putExtra("hk_last_quote_type", 0);
		}
		if (chartTask != null) {
			if (chartTask.isRunning()) {
				chartTask.stop();
			}
		}
		if (addPortfolioDialog != null) {
			addPortfolioDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * The controller is destroyed and cleared before the view goes away, so the next
	 * loadBinaryData builds a fresh one.
	 */
	@Override
	public void onDestroyView() {
		if (chartTask != null) {
			chartTask.destroy();
			chartTask = null;
		}
		super.onDestroyView();
	}

	/**
	 * Each resume resets the labels to stock labels, reloads the portfolios and re-queries
	 * stockCode. A resumed page therefore shows fresh data for the requested code, even if an
	 * underlying was on screen before.
	 */
	@Override
	public void onResume() {
		super.onResume();
		resetFieldLabels();
		requestPortfolios();
		queryStock(stockCode);
		if (showAnimation) {
			// refreshAnimView exists only if showAnimation was already set when createView ran.
			if (refreshAnimView != null) {
				refreshAnimView.setVisibility(View.VISIBLE);
				// Use TranslateAnimation to move the arrow along the Y-axis.
				Animation translateAnimation = new TranslateAnimation(0, 0, 0, getResources().getDimension(R.dimen.quote_animation_offset));
				translateAnimation.setDuration(1200);
				translateAnimation.setRepeatCount(Animation.INFINITE);

				// Use AlphaAnimation to set the transparency of the arrow.
				Animation alphaAnimation = new AlphaAnimation(1, 0);
				alphaAnimation.setDuration(1200);
				alphaAnimation.setRepeatCount(Animation.INFINITE);
				AnimationSet animationset = new AnimationSet(false);
				animationset.addAnimation(alphaAnimation);
				animationset.addAnimation(translateAnimation);
				pullDownArrow.setAnimation(animationset);
				animationset.start();
			}
			// The hint is shown once: the flag is cleared in memory and saved as false, so later
			// resumes skip this block.
			showAnimation = false;
			settings.putExtra("show_hkquote_animation", false);
			AppSettingsStore.saveShowHkquoteAnimation(getActivity(), settings);
		}
	}

	/**
	 * Orientation follows the user's rotation setting.
	 */
	@Override
	public int getDefaultOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_USER;
	}

	/**
	 * Takes the shared settings and chart intents from MainActivity, chooses the starting code
	 * from the search history and computes textScale from the font setting and screen width.
	 */
	@Override
	public void onPreCreateView(Bundle savedInstanceState) {

		MainActivity activity = (MainActivity) getActivity();
		settings = activity.getAppSettings();
		navIntent = activity.getChartSettings();

		navIntent.putExtra("from_page", 0);

		// fall back to code 1 when there is no search history
		ArrayList<Integer> recentSearch = settings.getIntegerArrayListExtra("latest_search");
		// With an empty history, code 1 is added to the local list and through addLatestSearch,
		// and is made the last quote, so a first run still has a stock to query.
		if (recentSearch.size() == 0) {
			recentSearch.add(1);
			settings.addLatestSearch(1);
			settings.putExtra("last_quote", 1);
			AppSettingsStore.saveLatestSearch(getActivity(), settings);
		}
		// The default of 1 also covers a history that exists but has no last_quote entry.
		stockCode = settings.getIntExtra("last_quote", 1);

		showAnimation = settings.getBooleanExtra("show_hkquote_animation", false);

		float languageAdjustment = 0;
		// Font setting 1 shrinks text by 5 px, and settings 3 and 4 enlarge it by 3 and 7 px. Any
		// other value, including 2, leaves an offset of 0.
		switch (Util.fontSize) {
		case 1:
			languageAdjustment = -5f;
			break;
		case 3:
			languageAdjustment = 3f;
			break;
		case 4:
			languageAdjustment = 7f;
			break;
		}
		textScale = languageAdjustment;
		// Tablets scale the offset. For example, setting 3 gives 3 * 1.65625 = 4.96875 px and
		// setting 1 gives -8.28125 px.
		if (getString(R.string.is_tablet).equals("true")) {
			textScale *= 1.65625f;
		}
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		// Narrow phones get no offset at all. A 640 px wide screen at density 2.0 is 320 dp, below
		// 360, so textScale becomes 0; 720 px at density 2.0 is exactly 360 dp and keeps its
		// offset.
		if (dm.widthPixels / dm.density < 360f && getString(R.string.is_tablet).equals("false")) {
			textScale = 0f;
		}
	}

	/**
	 * Handles event ids 25, 24 and 33 here and passes every other id to the base class. Events 25
	 * and 24 need a shown quote and are dropped without one.
	 */
	@Override
	public void onReceiveEvent(int event) {
		MainActivity activity = (MainActivity) getActivity();
		switch (event) {
		case 25:
			// company news of the stock
			if (displayStock == null) {
				break;
			}
			settings.putExtra("company_news", true);
			// The company code is taken from codeText, the formatted code on screen, so after an
			// underlying jump it is the underlying's code.
			settings.putExtra("news_headline_company_code", codeText.getText().toString());
			settings.putExtra("news_content_page_no", 1);
			settings.putExtra("news_headline_last_visit", 0);
			settings.putExtra("refresh_news_data", true);
			activity.openPage(6);
			break;
		case 24:
			// basic fundamental of the stock
			if (displayStock == null) {
				break;
			}
			// This uses stockCode, which after an underlying jump is still the original stock
			// rather than the displayed one.
			settings.putExtra("basic_fundamental_stock_code", stockCode);
			AppSettingsStore.saveBasicFundamentalStockCode(getActivity(), settings);
			activity.openPage(22);
			break;
		case 33:
			// After an underlying jump, event 33 re-queries the original stockCode instead of
			// sending event 22 to the base class. The received event is passed on to the base
			// class in both cases.
			if (underlyingPending) {
				underlyingPending = false;
				queryStock(stockCode);
			} else {
				super.onReceiveEvent(22);
			}
			super.onReceiveEvent(event);
			break;
		default:
			super.onReceiveEvent(event);
			break;
		}
	}

	/**
	 * Adds the header to the list over an empty adapter, so the list scrolls and pulls only the
	 * header. The chart view is rebuilt inside layout_chart on each call after its old children
	 * are removed.
	 */
	@Override
	protected void bindListeners(View view) {
		listView.addHeaderView(headerView);
		listView.setAdapter(new ArrayAdapter(getActivity(), 0, new ArrayList<>()));
		((ViewGroup) headerView.findViewById(R.id.layout_chart)).removeAllViews();
		((ViewGroup) headerView.findViewById(R.id.layout_chart)).addView(chartView.initChart(getActivity()));
		headerView.findViewById(R.id.layout_chart).setOnTouchListener(this);
		codeText.setOnClickListener(this);
		addButton.setOnClickListener(this);
		dividendLayout.setOnClickListener(this);
		// Value field 6 is the underlying link; onClick checks underlyingCode before doing
		// anything.
		valueViews[5].setOnClickListener(this);
		bidButton.setOnClickListener(this);
		askButton.setOnClickListener(this);

		// set animation of bid and ask
		Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_100_to_0);
		// The shared fade-out runs for 1 second after a 1 second delay. The same instance starts
		// on both the bid and ask fade-out labels, so both fade together.
		animationFadeOut.setDuration(1000);
		animationFadeOut.setStartOffset(1000);
		TextView bidFadeOut = (TextView) headerView.findViewById(R.id.text_view_bid_fade_out);
		bidFadeOut.startAnimation(animationFadeOut);
		TextView askFadeOut = (TextView) headerView.findViewById(R.id.text_view_ask_fade_out);
		askFadeOut.startAnimation(animationFadeOut);
		// Pull-to-refresh calls back into this fragment, and the quote branch of onResponse stops
		// the refresh.
		listView.setOnRefreshListener(this);

		if (showAnimation) {
			// refreshAnimView is non-null only when showAnimation was set during createView.
			refreshAnimView.setOnClickListener(this);
		}
	}

	/**
	 * Turns the chart into a tap target that opens the chart page while letting vertical drags
	 * scroll the list. It always returns true, so the chart consumes every event it receives,
	 * including those not on layout_chart.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		MainActivity activity = (MainActivity) getActivity();
		if (view.getId() == R.id.layout_chart) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchScrolling = false;
				// MotionEvent.obtain copies the event, because the system reuses the original
				// object after dispatch.
				downEvent = MotionEvent.obtain(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// hand vertical drags over to the list view
				if (!touchScrolling && (Math.abs(event.getY() - downEvent.getY()) > 5)) {
					touchScrolling = true;
					// Adding the chart layout's top offset shifts the coordinates from the chart's
					// frame toward the list's, because the list receives these events directly.
					downEvent.setLocation(downEvent.getX(), downEvent.getY() + view.getTop());
					listView.onTouchEvent(downEvent);
				}
				if (touchScrolling) {
					event.setLocation(event.getX(), event.getY() + view.getTop());
					listView.onTouchEvent(event);
				}
				break;
			case MotionEvent.ACTION_UP:
				// A tap without a drag saves the shown code (default 1) as the chart stock and
				// opens page 8. After a drag, the up event ends the list gesture instead.
				if (!touchScrolling && displayStock != null) {
					navIntent.putExtra("stock_id", "" + displayStock.getIntExtra("code", 1));
					AppSettingsStore.saveStockIds(activity, navIntent);
					activity.openPage(8);
				} else {
					listView.onTouchEvent(event);
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Only quote requests are reported. The tag is built from the placeholder text for the access
	 * level and language, followed by "quote".
	 */
	@Override
	public void onRequestPrepared(PairedFlagIntent request) {

		if (request.getHighPart() == 164) {
			// track the page view
			MainActivity activity = (MainActivity) getActivity();
			int languageIndex = activity.getAppSettings().getIntExtra("language", 0);
			activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), languageIndex) + "quote");
		}
	}

	/**
	 * Dispatches on the clicked view id. The popup and dialog buttons also register this fragment,
	 * so their ids arrive here too.
	 */
	@Override
	public void onClick(View view) {
		// all click listener goes here
		MainActivity activity = (MainActivity) getActivity();
		switch (view.getId()) {
		case R.id.text_view_input:
			((MainActivity) getActivity()).showSelectionDialog((TextView) view, this, 5, false);
			break;
		case R.id.button_dividend_history_more:
			activity.dismissPopup();
			// displayStock is read without a null check. This button lives in the dividend popup,
			// which is only built when displayStock is present.
			settings.putExtra("search_dividend_history", displayStock.getIntExtra("code", 0));
			activity.openPage(21);
			break;
		case R.id.text_view_quote_value_6:
			// jump to the underlying stock
			if (underlyingCode != 0) {
				// The underlying is queried without changing stockCode; underlyingPending lets
				// event 33 return to the original stock.
				underlyingPending = true;
				queryStock(underlyingCode);
			}
			break;
		case R.id.layout_refresh_anim:
			refreshAnimView.setVisibility(View.GONE);
			break;
		case R.id.button_add:
			// Returns without a dialog while no portfolio response has arrived yet.
			if (portfolios == null) {
				return;
			}
			// The dialog and adapter are built once around the portfolios list object itself.
			// onResponse clears and refills that same object, so notifyDataSetChanged below shows
			// the current slots.
			if (addPortfolioDialog == null) {
				addPortfolioDialog = new Dialog(getActivity(), R.style.AddPortfolioDialog);
				View v = LayoutInflater.from(getActivity()).inflate(R.layout.popup_hkquote_add_portfolio, null);
				ListView portfolioList = (ListView) v.findViewById(R.id.list_view_portfolio);
				portfolioList.setAdapter(portfolioAdapter = new PortfolioListAdapter(getActivity(), portfolios));
				portfolioList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				v.findViewById(R.id.button_popup_add_portfolio_cancel).setOnClickListener(this);
				v.findViewById(R.id.button_popup_add_portfolio_confirm).setOnClickListener(this);
				addPortfolioDialog.setContentView(v);
			}
			// The code comes from last_quote, which onResponse sets to stockCode. After an
			// underlying jump it is still the original code, not the one on screen.
			int code = settings.getIntExtra("last_quote", 1);
			// Each opening resets every is_selected flag and marks the slots that already hold the
			// code.
			for (Portfolio p : portfolios) {
				boolean isAdded = p.getIntegerArrayListExtra("my_portfolio_list").contains(code);
				p.putExtra("is_added", isAdded);
				p.putExtra("is_selected", false);
			}
			portfolioAdapter.notifyDataSetChanged();
			addPortfolioDialog.show();
			break;
		case R.id.button_popup_add_portfolio_confirm:
			// Inserts the code at the front of each selected slot that lacks it and clears
			// is_temp. ps keeps the non-temporary slots plus those just filled, and indexes
			// records the positions of the filled ones in ps. Example: [real 0, temp 1, temp 2]
			// with slot 1 selected gives ps [0, 1] and indexes [1].
			int lastCode = settings.getIntExtra("last_quote", 1);
			String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
			ArrayList<Integer> indexes = new ArrayList<>();
			ArrayList<Portfolio> ps = new ArrayList<>();
			for (int i = 0; i < portfolios.size(); i++) {
				Portfolio p = portfolios.get(i);
				boolean isSelected = p.getBooleanExtra("is_selected", false);
				if (isSelected && !p.getIntegerArrayListExtra("my_portfolio_list").contains(lastCode)) {
					p.getIntegerArrayListExtra("my_portfolio_list").add(0, lastCode);
					p.putExtra("is_temp", false);
					indexes.add(ps.size());
					ps.add(p);
				} else if (!p.getBooleanExtra("is_temp", false)) {
					ps.add(p);
				}
			}
			// The changed slots are edited in place in portfolios before the save, and this
			// fragment is passed to the save as its listener.
			activity.savePortfolioUnsorted(androidId, ps, this, indexes.toArray(new Integer[0]));
			// falls through to close the dialog
		case R.id.button_popup_add_portfolio_cancel:
			addPortfolioDialog.dismiss();
			break;
		// Builds the dividend pager popup: one indicator dot per record, a page label starting at
		// 1, and a title made of the name and the first record's code.
		case R.id.layout_dividend_history:
			if (displayStock == null) {
				break;// do nothing
			}
			if (displayStock.getParcelableArrayListExtra("dividend_hisory") == null) {
				break;
			}
			ArrayList<DividendRecord> mDividendHistory = displayStock.getParcelableArrayListExtra("dividend_hisory");
			View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_view_pager_dividend_history, null, false);
			popupView.findViewById(R.id.button_dividend_history_more).setOnClickListener(this);
			ViewPager viewPagerDialog = (ViewPager) popupView.findViewById(R.id.view_pager_dividend_history);
			viewPagerDialog.setOnPageChangeListener(pageListener);
			viewPagerDialog.setAdapter(new DividendPagerAdapter(mDividendHistory));
			ViewGroup vpIndicatorLayout = (ViewGroup) popupView.findViewById(R.id.layout_pager_indicator);
			// indicatorViews is replaced for each popup. pageListener reads this field, so it
			// always works on the popup opened last.
			indicatorViews = new View[mDividendHistory.size()];

			for (int i = 0; i < mDividendHistory.size(); i++) {
				View v1 = LayoutInflater.from(getActivity()).inflate(R.layout.view_pager_indicator, vpIndicatorLayout, false);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v1.getLayoutParams();
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				v1.setLayoutParams(lp);
				indicatorViews[i] = v1.findViewById(R.id.view_indicator);
				indicatorViews[i].setEnabled(true);
				vpIndicatorLayout.addView(v1);
			}
			pageIndicatorText = (TextView) popupView.findViewById(R.id.text_view_pager_indicator);
			// Example: 3 records give a label built from "1/3", and dot 0 starts disabled.
			pageIndicatorText.setText(getString(R.string.quote_dividend_page_indicator, "1/" + indicatorViews.length));
			Util.logMessage(className, "mDividendHistory.size: " + mDividendHistory.size());
			// With a single record the indicator row is hidden and its only dot stays enabled.
			if (mDividendHistory.size() < 2) {
				vpIndicatorLayout.setVisibility(View.GONE);
			} else {
				// initiate state of indicator
				indicatorViews[0].setEnabled(false);
			}

			String mTitle = nameText.getText().toString() + " "
					+ Util.formatNumberNoGrouping(mDividendHistory.get(0).getIntExtra("code", 0), 5, false);
			((MainActivity) getActivity()).showPopupMenu(dividendLayout, mTitle, popupView);
			int languageIndex = activity.getAppSettings().getIntExtra("language", 0);

			// The popup is reported after it is shown, using the same tag prefix as the quote
			// report with "event_countdown" appended.
			activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), languageIndex) + "event_countdown");
			break;
		default:
			break;
		}
	}

	/**
	 * The listener that listen to event on indicator in pager dividend history
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// do nothing

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// do nothing
		}

		// Example: with 4 pages and position 2, dots 0, 1 and 3 are enabled, dot 2 is disabled,
		// and the label is built from "3/4".
		@Override
		public void onPageSelected(int position) {
			// change image of dot
			for (int i = indicatorViews.length - 1; i >= 0; i--) {
				indicatorViews[i].setEnabled(i != position);
			}
			pageIndicatorText.setText(getString(R.string.quote_dividend_page_indicator, (position + 1) + "/" + indicatorViews.length));
		}

	};

	/**
	 * Opens an article from the activity's message list at the clicked position. Its url is passed
	 * as "message" and its name as "main_title", after the popup is closed and "trade_" plus the
	 * article id is reported.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainActivity activity = (MainActivity) getActivity();

		activity.dismissPopup();
		ArticleItem article = (ArticleItem) activity.getMessageList().get(position);

		Bundle bundle = new Bundle();
		bundle.putString("message", article.getStringExtra("url"));
		bundle.putString("main_title", article.getStringExtra("name"));
		int languageIndex = activity.getAppSettings().getIntExtra("language", 0);
		activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), languageIndex) + "trade_" + article.getIntExtra("id", 0));
		activity.openPageWithBundle(57, bundle);
	}

	/**
	 * Shows the stock information.
	 * 
	 * @param stock
	 */
	private void showStock(MarketStatusIntent stock) {
		// A null quote leaves the screen unchanged.
		if (stock == null) {
			return;
		}

		Util.logMessage(className, "setDisplayStock: " + stock.getIntExtra("code", -1));

		MainActivity activity = (MainActivity) getActivity();
		// Stored first, because updateAddButtonState and the chart load below read displayStock.
		displayStock = stock;

		// display/hide ex-div history button:
		dividendHeaderText.setText(stock.getStringExtra("dividend_hisory_header"));
		// The dividend link keeps its space but is hidden (INVISIBLE) when the history is missing
		// or empty.
		if (((displayStock.getParcelableArrayListExtra("dividend_hisory") == null)
				|| displayStock.getParcelableArrayListExtra("dividend_hisory").size() == 0)) {
			dividendLayout.setVisibility(View.INVISIBLE);
		} else {
			dividendLayout.setVisibility(View.VISIBLE);
		}

		// enableActions runs first and updateAddButtonState then narrows it: bid and ask end up
		// enabled, and add only if a portfolio lacks the code.
		enableActions();
		updateAddButtonState();

		int quoteType = stock.getIntExtra("quote_type", 0);
		setFieldLabels(quoteType);

		String codeS = Util.formatNumberNoGrouping(stock.getIntExtra("code", 0), 5, false);
		codeText.setText(codeS);
		String desp = stock.getStringExtra("desp");
		nameText.setText(desp);
		String currencyString = Util.getCurrencyName(activity, stock.getStringExtra("currency"));
		currencyText.setText("(" + currencyString + ")");
		String last = Util.formatNumberSigned(stock.getFloatExtra("last", 0), 1, true, -1);
		lastPriceText.setText(last);
		// The percentage is shown as an absolute value in brackets; the direction comes from the
		// sign of change through the arrow and colours. Example: a pct_change of -1.2 shows the
		// bracketed 1.2 value next to a down arrow.
		String pctChange = Util.formatNumberPlain(Math.abs(stock.getFloatExtra("pct_change", 0)), false,
				Util.getPriceDecimalDigits(stock.getFloatExtra("pct_change", 0)));
		pctChangeText.setText("(" + pctChange + "%)");
		// A NaN change shows "0.000" in the theme's neutral colour, with no arrow and the 52-week
		// badge hidden. updateWatchlistBadge below may show the badge again.
		if (Float.isNaN(stock.getFloatExtra("change", 0))) {
			changeText.setText("0.000");
			week52Badge.setBackgroundResource(0);
			week52Badge.setVisibility(View.GONE);
			lastPriceText.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
			changeText.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
			pctChangeText.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
			priceArrow.setImageDrawable(null);
		} else {
			// A negative change keeps the formatter's own sign, and a positive one gets an
			// explicit "+". A signMultiplier other than 1 swaps in the inverse arrow sets.
			if (stock.getFloatExtra("change", 0) < 0) {
				String changeS = Util.formatNumberFixed(stock.getFloatExtra("change", 0), -1);
				changeText.setText(changeS);
				if (Util.signMultiplier == 1) {
					priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.downArrows[Util.themeIndex]));
				} else {
					priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.downArrowsInverse[Util.themeIndex]));
				}
			} else if (stock.getFloatExtra("change", 0) > 0) {
				String changeS = Util.formatNumberFixed(stock.getFloatExtra("change", 0), -1);
				changeText.setText("+" + changeS);
				if (Util.signMultiplier == 1) {
					priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.upArrows[Util.themeIndex]));
				} else {
					priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.upArrowsInverse[Util.themeIndex]));
				}
			} else {
				// There is no change.
				changeText.setText("0.000");
				// A zero change hides the badge and arrow but still goes through applyChangeColor
				// below.
				week52Badge.setBackgroundResource(0);
				week52Badge.setVisibility(View.GONE);
				priceArrow.setImageDrawable(null);
			}
			// The three price texts are coloured by the sign of change.
			Util.applyChangeColor(getResources(), lastPriceText, stock.getFloatExtra("change", 0));
			Util.applyChangeColor(getResources(), changeText, stock.getFloatExtra("change", 0));
			Util.applyChangeColor(getResources(), pctChangeText, stock.getFloatExtra("change", 0));
		}
		// The badge is recomputed after the change branches, so its result overrides the hiding
		// done above.
		updateWatchlistBadge(stock);
		((MainActivity) getActivity()).attachSpreads(stock, this);

		String high = Util.formatNumberSigned(stock.getFloatExtra("high", 0), 1, true, -1);
		highText.setText(high);
		String low = Util.formatNumberSigned(stock.getFloatExtra("low", 0), 1, true, -1);
		lowText.setText(low);

		// A request without a quality value (default 2) is labelled delayed.
		if (getCurrentRequest().getIntExtra("quality", 2) == 0) {
			quoteMethodText.setText(getString(R.string.real_time));
		} else {
			quoteMethodText.setText(getString(R.string.delay));
		}
		// last_update is read as epoch milliseconds; a missing value formats as the epoch itself.
		lastUpdateText.setText(DateFormats.dateTimeFormat.format(new Date(stock.getLongExtra("last_update", 0))));

		String bid = Util.formatNumberAutoDigits(stock.getFloatExtra("bid", 0));
		bidText.setText(bid);

		String ask = Util.formatNumberAutoDigits(stock.getFloatExtra("ask", 0));
		askText.setText(ask);

		// quote field
		String open, prevClose, volStr, amtStr;
		String strikePrice, premiumPct, atmOrm, remainingDay;
		String lotSize, yield, bidSpread, askSpread;
		String high52, low52;
		float moneyness;
		// Each handled quote type fills all 14 value views in an order matching the label arrays
		// chosen by setFieldLabels. An unhandled type leaves the previous quote's values on screen
		// while the labels switch to stock labels.
		switch (quoteType) {
		case 1:
			// stock
			open = Util.formatNumberSigned(stock.getFloatExtra("open", 0), 1, true, -1);
			prevClose = Util.formatNumberSigned(stock.getFloatExtra("prev_close", 0), 1, true, -1);
			volStr = Util.formatMoneyLocalized(stock.getFloatExtra("volume", 0), true, 2, activity);
			amtStr = Util.formatMoneyLocalized(stock.getFloatExtra("turnover", 0), true, 2, activity);
			String avgPrice = Util.formatNumberSigned(stock.getFloatExtra("avg_price", 0), 1, true, -1);
			String eps = Util.formatNumberFixed(stock.getFloatExtra("eps", 0), 2);
			String pe = Util.formatNumberFixed(stock.getFloatExtra("pe", 0), 2);
			String pb = Util.formatNumberFixed(stock.getFloatExtra("pb", 0), 2);
			yield = Util.formatNumberFixed(stock.getFloatExtra("yield", 0), 2);
			String marketCap = Util.formatMoneyLocalized(stock.getFloatExtra("market_cap", 0), true, -1, activity);
			lotSize = String.valueOf(stock.getLongExtra("lot_size", 0));
			bidSpread = Util.formatNumberFixed(stock.getFloatExtra("bid_spread", 0), 3);
			askSpread = Util.formatNumberFixed(stock.getFloatExtra("ask_spread", 0), 3);
			high52 = Util.formatNumberSigned(stock.getFloatExtra("52_week_high", 0), 1, true, -1);
			low52 = Util.formatNumberSigned(stock.getFloatExtra("52_week_low", 0), 1, true, -1);

			// On tablets each value has its own cell, and text sizes that other quote types
			// changed are set back. Phones pair some values across two cells; for example, the
			// 52-week high is written with a trailing "-" next to the low.
			if (Util.isTabletDevice(getActivity())) {
				valueViews[0].setText(open);
				valueViews[1].setText(prevClose);
				valueViews[2].setText(volStr);
				valueViews[3].setText(amtStr);
				valueViews[4].setText(avgPrice);
				valueViews[5].setText(eps);
				valueViews[5].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
				// Stock quotes have no underlying, so underlyingCode is cleared and clicking field
				// 6 does nothing.
				underlyingCode = 0;
				valueViews[6].setText(pe + "/" + pb);
				valueViews[6].setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
				valueViews[7].setText(yield + "%");
				// A negative dividend is shown as empty text.
				if (stock.getFloatExtra("dividend", 0) < 0) {
					valueViews[8].setText("");
				} else {
					valueViews[8].setText(Util.formatNumberFixed(stock.getFloatExtra("dividend", 0), 2) + "%");
				}
				valueViews[9].setText(marketCap);
				valueViews[10].setText(lotSize);
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
				valueViews[10].setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
				valueViews[11].setText(bidSpread + "/" + askSpread);
				valueViews[12].setText(high52);
				valueViews[13].setText(low52);
			} else {
				valueViews[0].setText(open);
				valueViews[1].setText(prevClose);
				valueViews[2].setText(volStr);
				valueViews[3].setText(amtStr);
				valueViews[4].setText(avgPrice);
				valueViews[5].setText(eps);
				valueViews[5].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
				valueViews[6].setText(pe + "/" + pb);
				valueViews[7].setText(yield + "%");
				if (stock.getFloatExtra("dividend", 0) < 0) {
					valueViews[8].setText("");
				} else {
					valueViews[8].setText(Util.formatNumberFixed(stock.getFloatExtra("dividend", 0), 2) + "%");
				}
				valueViews[9].setText(marketCap);
				valueViews[10].setText(lotSize);
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
				valueViews[11].setText(bidSpread + "/" + askSpread);
				valueViews[12].setText(high52 + "-");
				valueViews[13].setText(low52);
			}
			break;
		case 3:
			// warrant
			open = Util.formatNumberSigned(stock.getFloatExtra("open", 0), 1, true, -1);
			prevClose = Util.formatNumberSigned(stock.getFloatExtra("prev_close", 0), 1, true, -1);
			volStr = Util.formatMoneyLocalized(stock.getFloatExtra("volume", 0), true, 2, activity);
			amtStr = Util.formatMoneyLocalized(stock.getFloatExtra("turnover", 0), true, 2, activity);
			strikePrice = Util.formatNumberAutoDigits(stock.getFloatExtra("strike", 0));
			premiumPct = Util.formatNumberFixed(stock.getFloatExtra("premium_pct", 0), 2);
			remainingDay = String.valueOf(stock.getLongExtra("remaining_day", 0));
			lotSize = String.valueOf(stock.getLongExtra("lot_size", 0));
			bidSpread = Util.formatNumberFixed(stock.getFloatExtra("bid_spread", 0), 3);
			askSpread = Util.formatNumberFixed(stock.getFloatExtra("ask_spread", 0), 3);
			moneyness = stock.getFloatExtra("moneyness", 0);

			valueViews[0].setText(open);
			valueViews[1].setText(prevClose);
			valueViews[2].setText(volStr);
			valueViews[3].setText(amtStr);
			valueViews[4].setText(strikePrice);
			// On tablets the underlying symbol is written first and then rewritten just below by
			// the same logic the phones use.
			if (Util.isTabletDevice(getActivity())) {
				valueViews[5].setText(Util.formatNumberNoGrouping(stock.getIntExtra("underlying_symbol", 0), 5, false));
			}
			// Display the underlying code if any, else the underlying index name
			underlyingCode = stock.getIntExtra("underlying_symbol", 0);
			if (underlyingCode != 0) {
				valueViews[5].setText(Util.formatNumberNoGrouping(underlyingCode, 5, false));
				valueViews[5].setTextColor(getResources().getColor(ResourceIdSets.linkTextColors[Util.themeIndex]));
			} else {
				valueViews[5].setText(stock.getStringExtra("underlying_index"));
				valueViews[5].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
			}
			float effGearing = stock.getFloatExtra("eff_gearing", 0);
			// NaN effective gearing, implied volatility or delta is shown as empty text.
			if (Float.isNaN(effGearing)) {
				valueViews[6].setText("");
			} else {
				valueViews[6].setText(Util.formatNumberFixed(effGearing, 2));
			}
			if (Util.isTabletDevice(getActivity())) {
				valueViews[6].setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			}
			valueViews[7].setText(premiumPct + "%");
			float impVolatility = stock.getFloatExtra("imp_volatility", 0);
			if (Float.isNaN(impVolatility)) {
				valueViews[8].setText("");
			} else {
				valueViews[8].setText(Util.formatNumberFixed(impVolatility, 2) + "%");
			}
			valueViews[9].setText(
					Float.isNaN(stock.getFloatExtra("delta", 0)) ? "" : Util.formatNumberFixed(stock.getFloatExtra("delta", 0), 2));
			// Positive moneyness gets the quote_itm label, negative gets quote_otm with every "-"
			// removed, and zero gets quote_atm, each with its own theme colour. Example: a
			// formatted "-3.50" becomes "3.50%(" + the otm label + ")".
			if (moneyness > 0) {
				atmOrm = Util.formatNumberFixed(moneyness, 2) + "%(" + getResources().getString(R.string.quote_itm) + ")";
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.inTheMoneyColors[Util.themeIndex]));
			} else if (moneyness < 0) {
				atmOrm = Util.formatNumberFixed(moneyness, 2).replaceAll("-", "") + "%("
						+ getResources().getString(R.string.quote_otm) + ")";
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.outOfTheMoneyColors[Util.themeIndex]));
			} else {
				atmOrm = Util.formatNumberFixed(moneyness, 2) + "%(" + getResources().getString(R.string.quote_atm) + ")";
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.atTheMoneyColors[Util.themeIndex]));
			}
			valueViews[10].setText(atmOrm);
			// On tablets a moneyness text of 10 or more characters uses the small size. For
			// example, "12.34%(" plus a 3-character label plus ")" is 11 characters long.
			if (Util.isTabletDevice(getActivity())) {
				valueViews[10]
						.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								atmOrm.length() >= 10
										? getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_small) + textScale
										: getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
				valueViews[11].setText(remainingDay + getResources().getString(R.string.quote_days));
				valueViews[12].setText(lotSize);
				valueViews[13].setText(bidSpread + "/" + askSpread);
			} else {
				// Phones combine remaining days with lot size in one cell, and split the spread
				// pair into the bid part with a trailing "/" and the ask part.
				valueViews[11].setText(remainingDay + getResources().getString(R.string.quote_days) + "/" + lotSize);
				valueViews[12].setText(bidSpread + "/");
				valueViews[13].setText(askSpread);
			}
			break;
		case 10:
			// CBBC
			open = Util.formatNumberSigned(stock.getFloatExtra("open", 0), 1, true, -1);
			prevClose = Util.formatNumberSigned(stock.getFloatExtra("prev_close", 0), 1, true, -1);
			volStr = Util.formatMoneyLocalized(stock.getFloatExtra("volume", 0), true, 2, activity);
			amtStr = Util.formatMoneyLocalized(stock.getFloatExtra("turnover", 0), true, 2, activity);
			strikePrice = Util.formatNumberAutoDigits(stock.getFloatExtra("strike", 0));
			premiumPct = Util.formatNumberFixed(stock.getFloatExtra("premium_pct", 0), 2);
			String callPrice = Util.formatNumberSigned(stock.getFloatExtra("call_price", 0), 1, true, -1);
			remainingDay = String.valueOf(stock.getLongExtra("remaining_day", 0));
			lotSize = String.valueOf(stock.getLongExtra("lot_size", 0));
			bidSpread = Util.formatNumberFixed(stock.getFloatExtra("bid_spread", 0), 3);
			askSpread = Util.formatNumberFixed(stock.getFloatExtra("ask_spread", 0), 3);
			moneyness = stock.getFloatExtra("moneyness", 0);

			valueViews[0].setText(open);
			valueViews[1].setText(prevClose);
			valueViews[2].setText(volStr);
			valueViews[3].setText(amtStr);
			valueViews[4].setText(strikePrice);
			// Display the underlying code if any, else the underlying index name
			underlyingCode = stock.getIntExtra("underlying_symbol", 0);
			if (underlyingCode != 0) {
				valueViews[5].setText(Util.formatNumberNoGrouping(underlyingCode, 5, false));
				valueViews[5].setTextColor(getResources().getColor(ResourceIdSets.linkTextColors[Util.themeIndex]));
			} else {
				valueViews[5].setText(stock.getStringExtra("underlying_index"));
				valueViews[5].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
			}
			valueViews[6].setText(Util.formatNumberFixed(stock.getFloatExtra("eff_gearing", 0), 2));
			if (Util.isTabletDevice(getActivity())) {
				valueViews[6].setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
			}
			valueViews[7].setText(premiumPct + "%");
			valueViews[8].setText(callPrice);
			// The spot-to-call-level percentage gets digit argument 3 on tablets and 2 on phones.
			if (Util.isTabletDevice(getActivity())) {
				valueViews[9].setText(Util.formatNumberFixed(stock.getFloatExtra("pct_spot_price_call_level", 0), 3) + "%");
			} else {
				valueViews[9].setText(Util.formatNumberFixed(stock.getFloatExtra("pct_spot_price_call_level", 0), 2) + "%");
			}
			if (moneyness > 0) {
				atmOrm = Util.formatNumberFixed(moneyness, 2) + "%(" + getResources().getString(R.string.quote_itm) + ")";
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.inTheMoneyColors[Util.themeIndex]));
			} else if (moneyness < 0) {
				atmOrm = Util.formatNumberFixed(moneyness, 2).replaceAll("-", "") + "%("
						+ getResources().getString(R.string.quote_otm) + ")";
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.outOfTheMoneyColors[Util.themeIndex]));
			} else {
				atmOrm = Util.formatNumberFixed(moneyness, 2) + "%(" + getResources().getString(R.string.quote_atm) + ")";
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.atTheMoneyColors[Util.themeIndex]));
			}
			valueViews[10].setText(atmOrm);
			if (Util.isTabletDevice(getActivity())) {
				valueViews[10]
						.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								atmOrm.length() >= 10
										? getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_small) + textScale
										: getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
				valueViews[11].setText(remainingDay + getResources().getString(R.string.quote_days));
				valueViews[12].setText(lotSize);
				valueViews[13].setText(bidSpread + "/" + askSpread);
			} else {
				valueViews[11].setText(remainingDay + getResources().getString(R.string.quote_days) + "/" + lotSize);
				valueViews[12].setText(bidSpread + "/");
				valueViews[13].setText(askSpread);
			}
			break;
		case 12:
			// ETF
			open = Util.formatNumberSigned(stock.getFloatExtra("open", 0), 1, true, -1);
			prevClose = Util.formatNumberSigned(stock.getFloatExtra("prev_close", 0), 1, true, -1);
			volStr = Util.formatMoneyLocalized(stock.getFloatExtra("volume", 0), true, 2, activity);
			amtStr = Util.formatMoneyLocalized(stock.getFloatExtra("turnover", 0), true, 2, activity);
			String avgPrice2 = Util.formatNumberSigned(stock.getFloatExtra("avg_price", 0), 1, true, -1);
			premiumPct = Util.formatNumberFixed(stock.getFloatExtra("premium_pct", 0), 2);
			String etfNav = Util.formatNumberAutoDigits(stock.getFloatExtra("etf_nav", 0));
			String navUpdate = stock.getStringExtra("nav_update");
			yield = Util.formatNumberFixed(stock.getFloatExtra("yield", 0), 2);
			// The expense ratio percentage is wrapped in the quote_exp_ratio_pa string.
			String mgmtFee = getString(R.string.quote_exp_ratio_pa,
					Util.formatNumberFixed(stock.getFloatExtra("exp_r_pct", 0), 2) + "%");
			lotSize = String.valueOf(stock.getLongExtra("lot_size", 0));
			bidSpread = Util.formatNumberFixed(stock.getFloatExtra("bid_spread", 0), 3);
			askSpread = Util.formatNumberFixed(stock.getFloatExtra("ask_spread", 0), 3);
			high52 = Util.formatNumberSigned(stock.getFloatExtra("52_week_high", 0), 1, true, -1);
			low52 = Util.formatNumberSigned(stock.getFloatExtra("52_week_low", 0), 1, true, -1);
			String localCurrency = stock.getStringExtra("nav_currency");

			if (Util.isTabletDevice(getActivity())) {
				valueViews[0].setText(open);
				valueViews[1].setText(prevClose);
				valueViews[2].setText(volStr);
				valueViews[3].setText(amtStr);
				valueViews[4].setText(avgPrice2);
				valueViews[5].setText(premiumPct + "%");
				valueViews[5].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
				// The NAV is prefixed with the currency name of nav_currency; tablets use the
				// medium text size for it.
				valueViews[6].setText(Util.getCurrencyName(activity, localCurrency) + etfNav);
				valueViews[6].setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_medium) + textScale);

				valueViews[7].setText(navUpdate);
				valueViews[8].setText(yield + "%");
				valueViews[9].setText(mgmtFee);
				valueViews[10].setText(lotSize);
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
				valueViews[10].setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textScale);
				valueViews[11].setText(bidSpread + "/" + askSpread);
				valueViews[12].setText(high52);
				valueViews[13].setText(low52);
			} else {
				valueViews[0].setText(open);
				valueViews[1].setText(prevClose);
				valueViews[2].setText(volStr);
				valueViews[3].setText(amtStr);
				valueViews[4].setText(avgPrice2);
				valueViews[5].setText(premiumPct + "%");
				valueViews[5].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
				valueViews[6].setText(Util.getCurrencyName(activity, localCurrency) + etfNav);

				valueViews[7].setText(navUpdate);
				valueViews[8].setText(yield + "%");
				valueViews[9].setText(mgmtFee);
				valueViews[10].setText(lotSize);
				valueViews[10].setTextColor(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
				valueViews[11].setText(bidSpread + "/" + askSpread);
				valueViews[12].setText(high52 + "-");
				valueViews[13].setText(low52);
			}
			break;
		default:
			break;

		}

		// Each shown quote starts a chart load for its code and arms the poller, but only if a
		// controller exists; before the first loadBinaryData there is none.
		if (chartTask != null) {
			Util.logMessage(className, "query chart");

			chartTask.clear();
			chartTask.loadCodesByIndex(stock.getIntExtra("code", -1));
			chartAcked = false;
			chartHandler.postDelayed(chartPoller, 5000);
		}

	}

	/**
	 * Method to reset the field labels to those of a stock.
	 */
	private void resetFieldLabels() {
		// Type 0 falls into the default branch of setFieldLabels, which uses the stock labels.
		setFieldLabels(0);
	}

	/**
	 * Method to set the fields name of the fields.
	 */
	private void setFieldLabels(int quoteType) {
		// Picks a label array by quote type and layout, with unhandled types getting the stock
		// labels. Each array must hold at least 13 names on phones and 14 on tablets, or the loop
		// below reads past its end.
		String[] fieldNames = null;
		switch (quoteType) {
		case 1:
			if (Util.isTabletDevice(getActivity())) {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_stock_hd);
			} else {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_stock);
			}
			break;
		case 3:
			if (Util.isTabletDevice(getActivity())) {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_warrants_hd);
			} else {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_warrants);
			}
			break;
		case 10:
			if (Util.isTabletDevice(getActivity())) {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_cbbc_hd);
			} else {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_cbbc);
			}
			break;
		case 12:
			if (Util.isTabletDevice(getActivity())) {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_etf_hd);
			} else {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_etf);
			}
			break;
		default:
			if (Util.isTabletDevice(getActivity())) {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_stock_hd);
			} else {
				fieldNames = getResources().getStringArray(R.array.quote_field_name_stock);
			}
			break;
		}
		for (int i = 0; i < (Util.isTabletDevice(getActivity()) ? 14 : 13); i++) {
			fieldLabels[i].setText(fieldNames[i]);
		}
	}

	/**
	 * Disables add, bid and ask until showStock enables them again. It then sends request 0 with
	 * the code, shows the loading dialog that onResponse hides, and reports the page view through
	 * onRequestPrepared.
	 */
	private void queryStock(int code) {
		disableActions();

		PairedFlagIntent request = getRequest(0);

		// the code of the stock to query
		request.putExtra("code", code);
		MainActivity activity = (MainActivity) getActivity();
		activity.sendRequest(request, this);
		activity.showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}

	private void disableActions() {
		addButton.setEnabled(false);
		bidButton.setEnabled(false);
		askButton.setEnabled(false);
	}

	private void enableActions() {
		addButton.setEnabled(true);
		bidButton.setEnabled(true);
		askButton.setEnabled(true);
	}

	/**
	 * Only quote types 1 and 12 get a badge; any other type clears and hides it. Lows are tested
	 * before highs, from the longest period down, and the first break wins. A reference level of 0
	 * is ignored.
	 */
	private void updateWatchlistBadge(MarketStatusIntent stock) {
		if (stock == null) {
			return;
		}
		if ((stock.getIntExtra("quote_type", 0) != 1) && (stock.getIntExtra("quote_type", 0) != 12)) {
			week52Badge.setBackgroundResource(0);
			week52Badge.setText("");
			week52Badge.setVisibility(View.GONE);
			return;
		}

		week52Badge.setVisibility(View.GONE);
		int id = 0;
		int type = 0;
		float last = stock.getFloatExtra("last", 0);
		// A last price of 0 or below shows no badge. Example: last 9.5, 52-week low 9.0 and
		// 3-month low 10.0 give a 3-month low break (type -5).
		if (last > 0) {
			if ((last < stock.getFloatExtra("52_week_low", 0)) && stock.getFloatExtra("52_week_low", 0) != 0.0f) {
				type = -6;
				id = R.string.watchlist_break_52w_lo;
			} else if ((last < stock.getFloatExtra("_3_month_low", 0)) && stock.getFloatExtra("_3_month_low", 0) != 0.0f) {
				type = -5;
				id = R.string.watchlist_break_3m_lo;
			} else if ((last < stock.getFloatExtra("_1_month_low", 0)) && stock.getFloatExtra("_1_month_low", 0) != 0.0f) {
				type = -3;
				id = R.string.watchlist_break_1m_lo;
			} else if ((last < stock.getFloatExtra("_2_week_low", 0)) && stock.getFloatExtra("_2_week_low", 0) != 0.0f) {
				type = -2;
				id = R.string.watchlist_break_10d_lo;
			} else if ((last < stock.getFloatExtra("_1_week_low", 0)) && stock.getFloatExtra("_1_week_low", 0) != 0.0f) {
				type = -1;
				id = R.string.watchlist_break_5d_lo;
			} else if ((last > stock.getFloatExtra("52_week_high", Float.MAX_VALUE)) && stock.getFloatExtra("52_week_high", 0) != 0.0f) {
				type = 6;
				id = R.string.watchlist_break_52w_hi;
			} else if ((last > stock.getFloatExtra("_3_month_high", Float.MAX_VALUE)) && stock.getFloatExtra("_3_month_high", 0) != 0.0f) {
				type = 5;
				id = R.string.watchlist_break_3m_hi;
			} else if ((last > stock.getFloatExtra("_1_month_high", Float.MAX_VALUE)) && stock.getFloatExtra("_1_month_high", 0) != 0.0f) {
				type = 3;
				id = R.string.watchlist_break_1m_hi;
			} else if ((last > stock.getFloatExtra("_2_week_high", Float.MAX_VALUE)) && stock.getFloatExtra("_2_week_high", 0) != 0.0f) {
				type = 2;
				id = R.string.watchlist_break_10d_hi;
			} else if ((last > stock.getFloatExtra("_1_week_high", Float.MAX_VALUE)) && stock.getFloatExtra("_1_week_high", 0) != 0.0f) {
				type = 1;
				id = R.string.watchlist_break_5d_hi;
			}
			// With signMultiplier 1, breaks above use the high badge style and breaks below the
			// low style; otherwise the two styles are swapped.
			if (Util.signMultiplier == 1) {
				if (type > 0) {
					week52Badge.setBackgroundResource(ResourceIdSets.breakHighBadgeBackgrounds[Util.themeIndex]);
					week52Badge.setTextColor(getResources().getColor(ResourceIdSets.breakHighBadgeTextColors[Util.themeIndex]));
				} else if (type < 0) {
					week52Badge.setBackgroundResource(ResourceIdSets.breakLowBadgeBackgrounds[Util.themeIndex]);
					week52Badge.setTextColor(getResources().getColor(ResourceIdSets.breakLowBadgeTextColors[Util.themeIndex]));
				} else {
					week52Badge.setBackgroundResource(0);
				}
			} else {
				if (type > 0) {
					week52Badge.setBackgroundResource(ResourceIdSets.breakLowBadgeBackgrounds[Util.themeIndex]);
					week52Badge.setTextColor(getResources().getColor(ResourceIdSets.breakLowBadgeTextColors[Util.themeIndex]));
				} else if (type < 0) {
					week52Badge.setBackgroundResource(ResourceIdSets.breakHighBadgeBackgrounds[Util.themeIndex]);
					week52Badge.setTextColor(getResources().getColor(ResourceIdSets.breakHighBadgeTextColors[Util.themeIndex]));
				} else {
					week52Badge.setBackgroundResource(0);
				}
			}
			// Without a matching break the text is cleared and the badge stays hidden from the
			// earlier GONE.
			if (id != 0) {
				week52Badge.setText(id);
				week52Badge.setVisibility(View.VISIBLE);
			} else {
				week52Badge.setText("");
			}
		}
	}

	/**
	 * If the activity finds local portfolios for this device id, or there is no device id, a
	 * successful portfolio response is built from the settings' my_portfolio list and fed straight
	 * into onResponse, as if a server had answered request 1. Otherwise nothing more happens here.
	 */
	private void requestPortfolios() {
		String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		MainActivity activity = (MainActivity) getActivity();
		if (activity.loadPortfolioForDevice(androidId, this).size() > 0 || androidId == null || androidId.length() == 0) {
			PairedFlagIntent request = getRequest(1);
			Response r = new Response();
			r.putExtra("status", 0);
			r.putExtra("request", request);
			r.putParcelableArrayListExtra("body", settings.getParcelableArrayListExtra("my_portfolio"));
			// The built response is only handled when canRequest allows request 1.
			if (canRequest(request)) {
				onResponse(r);
			}
		}
	}

	/**
	 * Reposts itself every 5 s until refresh sets chartAcked. It stops once the fragment is
	 * paused, removed or detached, or when there is no controller. It reloads displayStock's
	 * code, not stockCode.
	 */
	private Runnable chartPoller = new Runnable() {

		@Override
		public void run() {
			// poll the chart again until it is acknowledged
			if (!chartAcked) {
				// Retries stop once the fragment is paused, removed or detached, and they are not
				// resumed by this runnable; a new chart load is needed to restart them.
				if (isResumed() && !isRemoving() && !isDetached()) {
					if (chartTask != null) {
						chartTask.clear();
						chartTask.loadCodesByIndex(displayStock.getIntExtra("code", -1));
						chartHandler.postDelayed(chartPoller, 5000);
					}
				}
			}
		}
	};

}
