/*
 * Shows a stock list for whichever page id sits at the head of the saved page stack, such as
 * latest-search lists, top-20 and connect rankings, index or category constituents, 52-week lists
 * and related warrants or CBBCs. Loaders build a request with getRequest/createRequest, send it
 * through the host activity, and onResponse fills itemList with rows in server order and stockList
 * with the rows shown, which may be sorted, then adds section header rows to the sectioned
 * adapter. Filter, data-type and sort choices are saved in settings under keys chosen by pageId
 * and the zoom flag, and they are read back in onResume and refreshSortHeaders. An edit mode swaps
 * in a drag list that reorders codeList and itemList, and backups of both are restored on back or
 * pause. onResume runs the page's load, sets up streaming, auto refresh or 3-second polling, and
 * starts a one-time portfolio backup.
 */
package app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.mwinner.view.TouchInterceptor;
import com.valletro.struc.Market;

import app.adapter.EditListAdapter;
import app.adapter.ExpandableItemAdapter;
import app.adapter.ExpandableStockAdapter;
import app.adapter.ExpandableToggleAdapter;
import app.adapter.PopupListAdapter;
import app.adapter.SectionedListAdapter2;
import app.adapter.StockListAdapter;
import app.anim.ViewManager;
import app.chart.ChartController;
import app.config.DateFormats;
import app.data.MenuItem;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import app.model3.DataRecord;
import app.sort.ExtraComparator;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WatchListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		ExpandableItemAdapter.EditStockListener, View.OnClickListener, AbsListView.OnScrollListener,
		StockInputDialogFragment.SelectionListener, TouchInterceptor.DropListener,
		AdapterView.OnItemLongClickListener {

	// view
	private View sortCodeView;
	private View lowHighHeader;
	private View premiumHeader;
	private View relatedHeader;
	private TextView changeHeader;
	private TextView pctChangeHeader;
	private TextView dataField1;
	private TextView dataField2;
	private TextView updateTimeView;
	private TextView descriptionView;
	private TextView relatedCodeView;
	private TextView lastPriceView;
	private TextView changeView;
	private TextView changePctView;
	private Button relatedIndexButton;
	private View changeIndicator;
	private BounceListView bounceListView;
	private TouchInterceptor editListView;
	private View aacloudPanel;
	private View aacloudContainer;
	private View aacloudHeader;
	private View aacloudFooter;
	private View arrowDownImage;
	private View restoreLayout;
	private View backupLayout;
	private ImageButton infoButton;
	private TextView loginStateView;
	private TextView loginNameView;
	private View listHeaderView;
	private LinearLayout footerLayout;
	private View popupContent;
	private ListView popupListView;
	private Button stocksTabButton;
	private Button warrantsTabButton;
	private Button cbbcsTabButton;
	private Button gemTabButton;
	private View ahPopupView;
	private Button aShareButton;
	private Button hShareButton;
	private Button szhkAShareButton;
	private Button szhkHShareButton;
	private RelativeLayout tutorialLayout;
	private Button tutorialCloseButton;
	private ImageView tutorialImage;
	private CheckBox noLongerShowCheckBox;
	// data
	private SectionedListAdapter2<MarketStatusIntent, Object> headerAdapter;
	/**
	 * Rows the list adapter displays. Sorting reorders this list in place, while itemList keeps
	 * the server order, so clearing a sort copies itemList back here.
	 */
	private List<MarketStatusIntent> stockList;
	private EditListAdapter editAdapter;
	/**
	 * Codes of the latest-search list for this page, copied from settings so that drag and delete
	 * in edit mode change only this copy until event 21 writes it back.
	 */
	private ArrayList<Integer> codeList;
	/**
	 * Snapshot of codeList taken when edit mode starts (event 20). It is updated on save and
	 * copied back into codeList on back or pause, which throws away unsaved edits.
	 */
	private ArrayList<Integer> codeListBackup;
	/**
	 * Rows in the order the server returned them. This is the unsorted source that stockList is
	 * reset from, and the list the edit adapter shows and reorders.
	 */
	private ArrayList<MarketStatusIntent> itemList;
	/**
	 * Shallow clone of itemList made on entering edit mode; the rows themselves are shared with
	 * itemList.
	 */
	private ArrayList<MarketStatusIntent> itemListBackup;
	private ExtraComparator comparator;
	private ChartController chartController;
	private SearchHistoryIntent settings;
	private Bundle args;
	private PopupListAdapter popupAdapter;
	private ArrayList<String> popupItems;
	private Map<CharSequence, Object> categoryMap;
	private List<MenuItem> categoryList;
	/**
	 * Row index read from the delete button's tag, used later by the confirm dialog to remove the
	 * same index from codeList and itemList.
	 */
	private int selectedPosition;
	/**
	 * Cached "data_display_level" setting. A value of 1 selects the plain StockListAdapter and
	 * leaves the scroll listener off; any other value uses the expandable adapter.
	 */
	private int displayLevel;
	/**
	 * Whether the related-stock header has already matched the saved underlying code since the
	 * last loadRelatedStocks call. While false, a matching quote updates the code view and may
	 * show the suspension dialog.
	 */
	private boolean codeMatched;
	private boolean resumed;
	/**
	 * Set after a failed 348 response on the related pages so that only one retry through
	 * onCodeSelected happens; a successful 348 response clears it.
	 */
	private boolean relatedRetried;
	/**
	 * Underlying code of the related warrants or CBBCs page, seeded in onPreCreateView and updated
	 * when a quote matches the saved code.
	 */
	private int relatedCode;
	private int backupSize;
	private int exitSize;
	/**
	 * Set in initViews: false for pages 76, 80, 77, 78 and 106, true for all others. When false
	 * and the user has SH access, those pages poll through pollRunnable instead.
	 */
	private boolean streamingEnabled;
	// the id of the first entry of the page stack
	private int pageId;
	/**
	 * Saved filter indices for the page, read from settings under getPositionKeys()[0]. Index 0 is
	 * the market, tab or category, and index 1 is the ranking category on top-20 and connect
	 * pages.
	 */
	private int[] filterSelection;
	/**
	 * One-element array whose first entry indexes dataTypeIds to pick the display mode; it is read
	 * from settings under getPositionKeys()[1].
	 */
	private int[] dataTypeSelection;
	private CharSequence[] dataTypeLabels;
	/**
	 * Display modes offered on this page, in popup order. dataTypeSelection[0] indexes it, and
	 * each value is a mode understood by setSecondaryLabels and getSortFieldNames.
	 */
	private int[] dataTypeIds;
	/**
	 * Tells onItemClick how to read a popup click: 0 filter, 1 data type, 2 ranking category, 3
	 * 52-week order, 4 warrants order, 5 CBBCs order, 6 related index.
	 */
	private int popupMode;
	/**
	 * Labels for order types, indexed by order type. Only pages 16, 17 and 25 set this field, and
	 * the subtitle and the order popup read from it.
	 */
	private String[] sortFieldNames;
	// modes
	private boolean isStreaming = false;
	/**
	 * Placeholder rows keyed by code for latest-search codes that a response left out. They are
	 * kept across responses so the same object is reused for the same code.
	 */
	private SparseArray<MarketStatusIntent> quoteCache = new SparseArray<>();
	/**
	 * Set by user-driven loads (popup choices, code selection, resume) and cleared once a news
	 * request is sent. Polled or streamed reloads without it skip the news request.
	 */
	private boolean refreshRequested = false;
	/**
	 * True while the 3-second poll loop is scheduled; onPause clears it when it stops the loop.
	 */
	private boolean pollingActive = false;
	// handlers
	private Handler pollHandler = new Handler();
	/**
	 * Reloads the current page through refreshData and then reschedules itself 3000 ms later, so
	 * the loop runs until onPause or startPolling removes the callback.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			WatchListFragment.this.refreshData();
			WatchListFragment.this.pollHandler.postDelayed(WatchListFragment.this.pollRunnable, 3000L);
		}
	};
	/**
	 * Dialog listener that leaves edit mode through exitSearchMode, restoring the list backups.
	 */
	DialogInterface.OnClickListener exitEditListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			WatchListFragment.this.exitSearchMode();
		}
	};

	/**
	 * Builds a styled dialog in which the confirm and cancel buttons both go to this fragment's
	 * onClick, where confirm dismisses the stored dialog. A null title hides the title view and a
	 * null message hides the message view. Otherwise the message allows any number of lines, takes
	 * the given gravity and 20dp side margins, and shows bottomDrawable below the text when it is
	 * non-zero.
	 */
	private Dialog createMessageDialog(String title, String message, int bottomDrawable, int gravity) {
		Dialog messageDialog = new Dialog(getActivity(), R.style.AddPortfolioDialog);
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_styled_message_box, null);
		View confirmButton = contentView.findViewById(R.id.button_popup_confirm);
		if (confirmButton != null) {
			confirmButton.setOnClickListener(this);
		}
		View cancelButton = contentView.findViewById(R.id.button_popup_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}
		TextView titleView = (TextView) contentView.findViewById(R.id.text_view_title);
		if (titleView != null) {
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
		}
		TextView messageView = (TextView) contentView.findViewById(R.id.text_view_message);
		if (messageView != null) {
			if (message != null) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setMaxLines(Integer.MAX_VALUE);
				messageView.setText(message);
				messageView.setGravity(gravity);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageView.getLayoutParams();
				// applyDimension turns 20dp into pixels for the screen density, so at density 2.0
				// each margin is 40 px.
				layoutParams.rightMargin = layoutParams.leftMargin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 20.0F, getActivity().getResources().getDisplayMetrics());
				messageView.setLayoutParams(layoutParams);
				if (bottomDrawable != 0) {
					messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, bottomDrawable);
				}
			} else {
				messageView.setVisibility(View.GONE);
			}
		}
		messageDialog.setContentView(contentView);
		return messageDialog;
	}

	/**
	 * Picks the page id to open for a code from a quote-type setting. Type 1 gives 72 when
	 * Util.isInvalidIndex(code) holds and 84 otherwise. Any other non-zero type gives 73 or 0
	 * under the same test. Type 0 falls back to the stored "last_access_quote" (default 2), so
	 * with that default and a code failing the test the result is 0.
	 */
	private int resolveQuoteType(int quoteType, int code) {
		if (quoteType != 0) {
			if (quoteType != 1) {
				if (Util.isInvalidIndex(code)) {
					return 73;
				}
				return 0;
			}
			if (Util.isInvalidIndex(code)) {
				return 72;
			}
			return 84;
		}
		// 0 means the last accessed quote type
		return resolveQuoteType(settings.getIntExtra("last_access_quote", 2), code);
	}

	/**
	 * Returns the settings key that stores the sort choice for the current page, using the "_zoom"
	 * variant when the zoom flag is on, or null for pages not listed. The stored value means 0
	 * unsorted, 1 code, 2 first data field or premium, 3 second data field, 4 change and 5 percent
	 * change.
	 */
	private String getSortingKey() {
		if (settings.getBooleanExtra("zoom", false)) {
			switch (pageId) {
			case 1:
				return "latest_search_sorting_zoom";
			case 76:
				return "latest_search_sorting_sh_zoom";
			case 78:
				return "top_20_a_share_sorting_zoom";
			case 80:
				return "a_share_watch_list_sorting_zoom";
			case 87:
				return "top_20_h_share_sorting_zoom";
			case 100:
				return "us_share_watch_list_sorting_zoom";
			case 16:
				return "related_warrants_sorting_zoom";
			case 17:
				return "related_cbbcs_sorting_zoom";
			case 25:
				return "_52_week_high_low_sorting_zoom";
			case 26:
				return "industry_top20_sorting_zoom";
			case 106:
				return "top_20_sz_a_share_sorting_zoom";
			case 107:
				return "top_20_sz_h_share_sorting_zoom";
			case 9:
				return "top20_sorting_zoom";
			case 10:
				return "indices_constituent_sorting_zoom";
			case 11:
				return "industry_constituent_sorting_zoom";
			case 12:
				return "etf_sorting_zoom";
			default:
				break;
			}
		} else {
			switch (pageId) {
			case 1:
				return "latest_search_sorting";
			case 76:
				return "latest_search_sorting_sh";
			case 78:
				return "top_20_a_share_sorting";
			case 80:
				return "a_share_watch_list_sorting";
			case 87:
				return "top_20_h_share_sorting";
			case 100:
				return "us_share_watch_list_sorting";
			case 16:
				return "related_warrants_sorting";
			case 17:
				return "related_cbbcs_sorting";
			case 25:
				return "_52_week_high_low_sorting";
			case 26:
				return "industry_top20_sorting";
			case 106:
				return "top_20_sz_a_share_sorting";
			case 107:
				return "top_20_sz_h_share_sorting";
			case 9:
				return "top20_sorting";
			case 10:
				return "indices_constituent_sorting";
			case 11:
				return "industry_constituent_sorting";
			case 12:
				return "etf_sorting";
			default:
				break;
			}
		}
		return null;
	}

	/**
	 * Loads the 52-week list. Filter 0 sends category "Q" and offers modes {0, 6}; any other
	 * filter sends "K" and offers {0, 8}. If the adapter already shows a 52-week mode, the mode is
	 * moved to the matching side, so mode 8 with filter 0 becomes 6 and mode 9 becomes 7. Quality
	 * is 2 without full access and 0 with it.
	 */
	private void load52WeekPage(int... reqFilterSelection) {
		PairedFlagIntent request = getRequest(4);
		request.putExtra("category_id", reqFilterSelection[0] == 0 ? "Q" : "K");
		((MainActivity) getActivity()).setSubTitle(sortFieldNames[reqFilterSelection[0]]);
		if (reqFilterSelection[0] == 0) {
			dataTypeIds = new int[] { 0, 6 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_today_52w_hi) };
		} else {
			dataTypeIds = new int[] { 0, 8 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_today_52w_lo) };
		}
		// Unwraps adapter wrappers such as the expandable toggle adapter to reach the base
		// StockListAdapter that holds the display mode.
		ListAdapter current = headerAdapter.getAdapterFor(0);
		while (current instanceof WrapperListAdapter) {
			current = ((WrapperListAdapter) current).getWrappedAdapter();
		}
		if (current instanceof StockListAdapter) {
			StockListAdapter stockListAdapter = (StockListAdapter) current;
			int mode = stockListAdapter.getDisplayMode();
			switch (mode) {
			case 6:
			case 8:
				mode = reqFilterSelection[0] == 0 ? 6 : 8;
				break;
			case 7:
			case 9:
				mode = reqFilterSelection[0] == 0 ? 7 : 9;
				break;
			default:
				break;
			}
			stockListAdapter.setDisplayMode(mode);
			setSecondaryLabels(mode);
		}
		request.putExtra("quality", !((MainActivity) getActivity()).hasFullAccess() ? 2 : 0);
		((MainActivity) getActivity()).sendRequest(request, this);
		((MainActivity) getActivity()).showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}

	/**
	 * Resets the saved sort for both related pages to unsorted, then loads CBBCs for the saved
	 * underlying code (default 1) with the chosen order type.
	 */
	private void loadRelatedCbbcs(int... reqFilterSelection) {
		settings.putExtra("related_warrants_sorting", 0);
		settings.putExtra("related_cbbcs_sorting", 0);
		loadRelatedStocks(settings.getIntExtra("related_cbbc_stock_code", 1), reqFilterSelection[0]);
	}

	/**
	 * Same as loadRelatedCbbcs, but it reads the saved warrant underlying code.
	 */
	private void loadRelatedWarrants(int... reqFilterSelection) {
		settings.putExtra("related_warrants_sorting", 0);
		settings.putExtra("related_cbbcs_sorting", 0);
		loadRelatedStocks(settings.getIntExtra("related_warrant_stock_code", 1), reqFilterSelection[0]);
	}

	/**
	 * Requests warrants or CBBCs on an underlying code. Codes below 100000 get the generic index
	 * label on the button. Larger codes reset the code view to its placeholder and show index
	 * entry 0 for 110000 or entry 1 for 110010. The order type maps 2 to "ALL", 0 to "C" and any
	 * other value to "P".
	 */
	private void loadRelatedStocks(int code, int orderType) {
		if (relatedIndexButton != null) {
			if (code < 100000) {
				relatedIndexButton.setText(R.string.related_warrants_cbbcs_index);
			} else {
				relatedCodeView.setText(R.string.related_warrants_cbbcs_code);
				if (code == 110000) {
					relatedIndexButton.setText(getResources().getStringArray(R.array.related_warrants_cbbcs_index)[0]);
				} else if (code == 110010) {
					relatedIndexButton.setText(getResources().getStringArray(R.array.related_warrants_cbbcs_index)[1]);
				}
			}
		}
		refreshRequested = true;
		Util.logMessage(className, "request warrant cbbc : " + code);
		// Cleared so that the next underlying quote that matches the saved code refreshes the
		// header and may show the suspension notice again.
		codeMatched = false;
		PairedFlagIntent request = getRequest(5);
		request.putExtra("related_id", code);
		request.putExtra(pageId == 17 ? "related_cbbc" : "related_warrant",
				orderType == 2 ? "ALL" : (orderType == 0 ? "C" : "P"));
		request.putExtra("quality", !((MainActivity) getActivity()).hasFullAccess() ? 2 : 0);
		// Logged-in users with full access get no issuer filter. Others are filtered by the page
		// title when it is non-empty; if it is empty, whatever issuer the request already holds is
		// left as is.
		if (((MainActivity) getActivity()).isLoggedIn() && ((MainActivity) getActivity()).hasFullAccess()) {
			request.removeExtra("issuer");
		} else if (((MainActivity) getActivity()).getPageTitle() != null
				&& ((MainActivity) getActivity()).getPageTitle().length() > 0) {
			request.putExtra("issuer", ((MainActivity) getActivity()).getPageTitle());
		}
		((MainActivity) getActivity()).sendRequest(request, this);
		((MainActivity) getActivity()).showLoadingDialogOnUiThread();
		((MainActivity) getActivity()).setSubTitle(sortFieldNames[orderType]);
		onRequestPrepared(request);
	}

	/**
	 * Sets the two secondary column headers for display modes 0 to 9, in the same order as
	 * getSortFieldNames, so the labels match the fields sorted on click. Mode 3 hides the first
	 * field and the low/high header and shows the premium header. Layouts without premiumHeader
	 * return early, and unknown modes leave the labels unchanged.
	 */
	private void setSecondaryLabels(int mode) {
		if (premiumHeader == null) {
			return;
		}
		switch (mode) {
		case 0:
			lowHighHeader.setVisibility(View.VISIBLE);
			premiumHeader.setVisibility(View.GONE);
			dataField1.setVisibility(View.VISIBLE);
			dataField1.setText(R.string.watchlist_chg);
			dataField2.setText(R.string.watchlist_chg_pct);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_secondary_text_size));
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelOffset(R.dimen.stock_item_secondary_text_size));
			break;
		case 1:
			lowHighHeader.setVisibility(View.VISIBLE);
			premiumHeader.setVisibility(View.GONE);
			dataField1.setVisibility(View.VISIBLE);
			dataField1.setText(R.string.watchlist_vol);
			dataField2.setText(R.string.watchlist_turn);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_secondary_text_size));
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_secondary_text_size));
			break;
		case 2:
			lowHighHeader.setVisibility(View.VISIBLE);
			premiumHeader.setVisibility(View.GONE);
			dataField1.setVisibility(View.VISIBLE);
			dataField1.setText(R.string.watchlist_pe);
			dataField2.setText(R.string.watchlist_yield);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_secondary_text_size));
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelOffset(R.dimen.stock_item_secondary_text_size));
			break;
		case 3:
			lowHighHeader.setVisibility(View.GONE);
			premiumHeader.setVisibility(View.VISIBLE);
			dataField1.setVisibility(View.GONE);
			dataField2.setText(R.string.watchlist_nav);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_secondary_text_size));
			// Scaled sizes are truncated to whole pixels, for example a 30px base times 0.85 is
			// 25.5, set as 25.
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
			break;
		case 4:
			lowHighHeader.setVisibility(View.VISIBLE);
			premiumHeader.setVisibility(View.GONE);
			dataField1.setVisibility(View.VISIBLE);
			dataField1.setText(R.string.watchlist_mark_cap);
			dataField2.setText(R.string.watchlist_10_day_chg);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_secondary_text_size));
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.8));
			break;
		case 5:
			lowHighHeader.setVisibility(View.VISIBLE);
			premiumHeader.setVisibility(View.GONE);
			dataField1.setVisibility(View.VISIBLE);
			dataField1.setText(R.string.watchlist_1_mon_chg);
			dataField2.setText(R.string.watchlist_2_mon_chg);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.68));
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.68));
			break;
		case 6:
			lowHighHeader.setVisibility(View.VISIBLE);
			premiumHeader.setVisibility(View.GONE);
			dataField1.setVisibility(View.VISIBLE);
			dataField1.setText(R.string.watchlist_today_hi);
			dataField2.setText(R.string.watchlist_52w_hi);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
			break;
		case 7:
			lowHighHeader.setVisibility(View.VISIBLE);
			premiumHeader.setVisibility(View.GONE);
			dataField1.setVisibility(View.VISIBLE);
			dataField1.setText(R.string.watchlist_today_hi);
			dataField2.setText(R.string.watchlist_pct_52w_today_hi);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_secondary_text_size));
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_small_text_size));
			break;
		case 8:
			lowHighHeader.setVisibility(View.VISIBLE);
			premiumHeader.setVisibility(View.GONE);
			dataField1.setVisibility(View.VISIBLE);
			dataField1.setText(R.string.watchlist_today_lo);
			dataField2.setText(R.string.watchlist_52w_lo);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
			break;
		case 9:
			lowHighHeader.setVisibility(View.VISIBLE);
			premiumHeader.setVisibility(View.GONE);
			dataField1.setVisibility(View.VISIBLE);
			dataField1.setText(R.string.watchlist_today_lo);
			dataField2.setText(R.string.watchlist_pct_52w_today_lo);
			dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_secondary_text_size));
			dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.stock_item_small_text_size));
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights one of four share-type tabs from filterSelection[0]: 0 H share, 1 A share, 2 SZHK
	 * H share and 3 SZHK A share. onClick and loadTopConnectPage use the same indices.
	 */
	private void updateAhTabs() {
		switch (filterSelection[0]) {
		case 0:
			hShareButton.setSelected(true);
			aShareButton.setSelected(false);
			szhkHShareButton.setSelected(false);
			szhkAShareButton.setSelected(false);
			break;
		case 1:
			hShareButton.setSelected(false);
			aShareButton.setSelected(true);
			szhkHShareButton.setSelected(false);
			szhkAShareButton.setSelected(false);
			break;
		case 2:
			hShareButton.setSelected(false);
			aShareButton.setSelected(false);
			szhkHShareButton.setSelected(true);
			szhkAShareButton.setSelected(false);
			break;
		case 3:
			hShareButton.setSelected(false);
			aShareButton.setSelected(false);
			szhkHShareButton.setSelected(false);
			szhkAShareButton.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Sorts stockList in place with the shared comparator, which keeps this key and direction for
	 * later responses to reuse. Without full access on pages 1 and 80, the first 20 rows and the
	 * rest are sorted as two separate blocks, so 25 rows sort 0-19 and 20-24 apart and no row
	 * crosses the boundary at 20.
	 */
	private void sortByField(boolean ascending, String attrName, int dataType) {
		Util.logMessage(className, "sortingList field: " + attrName + " dataType: " + dataType);
		comparator.setAscending(ascending);
		comparator.setSortKey(attrName, dataType);
		int splitIndex = stockList.size();
		if (!((MainActivity) getActivity()).hasFullAccess() && (pageId == 1 || pageId == 80)) {
			splitIndex = Math.min(20, splitIndex);
		}
		// The subLists are copied before clear(), because a subList is a view backed by stockList
		// and clearing the list would invalidate it.
		List<MarketStatusIntent> first = new ArrayList<MarketStatusIntent>(stockList.subList(0, splitIndex));
		Collections.sort(first, comparator);
		List<MarketStatusIntent> second = null;
		if (splitIndex < stockList.size()) {
			second = new ArrayList<MarketStatusIntent>(stockList.subList(splitIndex, stockList.size()));
			Collections.sort(second, comparator);
		}
		stockList.clear();
		stockList.addAll(first);
		if (second != null) {
			stockList.addAll(second);
		}
		headerAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads a top-20 ranking. Filter[0] maps the market 0→1, 1→3, 2→10 and 3→6 (others 0), and
	 * filter[1] maps the category to T, V, A, B, G or L. With full access quality is 0; otherwise
	 * it is 1 for categories 0-3 and 2 for categories 4-5. For example, [2, 4] without full access
	 * sends market 10, category "G", quality 2.
	 */
	private void loadTop20Page(int... reqFilterSelection) {
		PairedFlagIntent request = getRequest(3);
		MainActivity valleTroMainActivity = (MainActivity) getActivity();

		int marketId;
		switch (reqFilterSelection[0]) {
		case 0:
			marketId = 1;
			break;
		case 1:
			marketId = 3;
			break;
		case 2:
			marketId = 10;
			break;
		case 3:
			marketId = 6;
			break;
		default:
			marketId = 0;
			break;
		}
		valleTroMainActivity
				.setHeaderTitle(getResources().getStringArray(R.array.top20_title_market_list)[reqFilterSelection[0]]);

		String categoryId;
		switch (reqFilterSelection[1]) {
		case 0:
			categoryId = "T";
			break;
		case 1:
			categoryId = "V";
			break;
		case 2:
			categoryId = "A";
			break;
		case 3:
			categoryId = "B";
			break;
		case 4:
			categoryId = "G";
			break;
		case 5:
			categoryId = "L";
			break;
		default:
			categoryId = "";
			break;
		}

		request.putExtra("quality", !((MainActivity) getActivity()).hasFullAccess()
				? (reqFilterSelection[1] < 4 ? 1 : 2) : 0);
		valleTroMainActivity
				.setSubTitle(getResources().getStringArray(R.array.top20_category_list)[reqFilterSelection[1]]);
		request.putExtra("market_id", marketId);
		request.putExtra("category_id", categoryId);
		((MainActivity) getActivity()).sendRequest(request, this);
		((MainActivity) getActivity()).showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}

	/**
	 * Rebuilds the footer with exchange-rate lines, but only when the base adapter shows display
	 * mode 3. Each distinct, non-blank nav_currency other than HKD gets one label with its rate to
	 * HKD at six decimals. JPY is the one case quoted from HKD to JPY instead. In other modes the
	 * footer is just emptied.
	 */
	private void updateCurrencyFooter() {
		ViewGroup footer = this.footerLayout;
		if (footer == null) {
			return;
		}
		footer.removeAllViews();
		ListAdapter current = headerAdapter;
		while (current instanceof WrapperListAdapter) {
			current = ((WrapperListAdapter) current).getWrappedAdapter();
		}
		if (current instanceof StockListAdapter && ((StockListAdapter) current).getDisplayMode() == 3) {
			MainActivity valleTroMainActivity = (MainActivity) getActivity();
			List<String> addedCurrencies = new ArrayList<String>();
			// HKD is seeded so it never gets its own line, since every rate is quoted against it.
			addedCurrencies.add("HKD");
			for (MarketStatusIntent status : stockList) {
				String currency = status.getStringExtra("nav_currency");
				if (currency != null && currency.trim().length() > 0 && !addedCurrencies.contains(currency)) {
					addedCurrencies.add(currency);
					String fromCurrency = currency;
					String toCurrency;
					if (currency.equalsIgnoreCase("JPY")) {
						// JPY is quoted against HKD the other way round
						toCurrency = currency;
						fromCurrency = "HKD";
					} else {
						toCurrency = "HKD";
					}
					TextView label = new TextView(valleTroMainActivity);
					label.setGravity(Gravity.CENTER);
					label.setTextColor(getResources().getColor(ResourceIdSets.footerTextColors[Util.themeIndex]));
					label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimensionPixelSize(R.dimen.watch_list_footer_conversaion_text_size));
					label.setText(getString(R.string.watchlist_footer_exchange_rate_today,
							getCurrencyName(fromCurrency), getCurrencyName(toCurrency),
							Util.formatNumberFixed(
									valleTroMainActivity.getCurrencyRate(fromCurrency, toCurrency).floatValue(), 6)));
					this.footerLayout.addView(label);
				}
			}
		}
	}

	/**
	 * Makes pageId current and stores it in the saved page stack in place of any of the four
	 * connect pages. For example, stack [5, 87, 3] with new id 78 removes 87 at index 1 and
	 * inserts 78 there, giving [5, 78, 3]. If no connect page is in the stack, the new id goes in
	 * at index 0. Both the stack and last_access_page are then saved.
	 */
	private void changePage(int pageId) {
		this.pageId = pageId;
		ArrayList<Integer> pageStack = settings.getIntegerArrayListExtra("page_stack");
		int[] connectPages = { 78, 87, 106, 107 };
		int lastIndex = 0;
		for (int i = 0; i < 4; i++) {
			int connectPage = connectPages[i];
			if (pageStack.contains(connectPage)) {
				lastIndex = pageStack.indexOf(connectPage);
				pageStack.remove(Integer.valueOf(connectPage));
			}
		}
		// lastIndex is the index of the last connect page found, measured after any earlier
		// removals, which keeps the new id where that entry sat.
		pageStack.add(lastIndex, Integer.valueOf(pageId));
		AppSettingsStore.savePageStack(getActivity(), settings);
		settings.putExtra("last_access_page", pageId);
		AppSettingsStore.saveLastAccessPage(getActivity(), settings);
	}

	/**
	 * Reapplies saved state to the column headers. It reloads the selections, switches item
	 * layouts and the data-type button for zoom or normal mode, reloads the list for the data
	 * type, resets header shadows, then highlights the saved sort column and sorts by it. The view
	 * argument is not read.
	 */
	private void refreshSortHeaders(View view) {
		if (changeHeader != null) {
			String[] keys = getPositionKeys();
			if (keys[0] != null) {
				filterSelection = settings.getIntArrayExtra(keys[0]);
			}
			if (keys[1] != null) {
				dataTypeSelection = settings.getIntArrayExtra(keys[1]);
			}
			MainActivity valleTroMainActivity = (MainActivity) getActivity();
			if (settings.getBooleanExtra("zoom", false)) {
				// In zoom mode a page with at most two data types hides the right-hand data-type
				// button and uses the single-type icon.
				if (dataTypeIds.length <= 2) {
					valleTroMainActivity.setRightVisibility(View.GONE);
					valleTroMainActivity.setDataTypeButtonIcon(ResourceIdSets.singleDataTypeIcons[Util.themeIndex]);
				} else {
					valleTroMainActivity.setRightVisibility(View.VISIBLE);
					valleTroMainActivity.setDataTypeButtonIcon(ResourceIdSets.dataTypeIcons[Util.themeIndex]);
				}
				listHeaderView.findViewById(R.id.layout_data_column_change).setVisibility(View.VISIBLE);
				listHeaderView.findViewById(R.id.layout_data_column_margin_left).setVisibility(View.GONE);
				ListAdapter adapter = headerAdapter.getAdapterFor(0);
				if (adapter instanceof StockListAdapter) {
					((StockListAdapter) adapter).setLayout(R.layout.lite_list_item_latest_search_stock_zoom, true);
					if (dataTypeSelection != null) {
						reloadList(dataTypeSelection);
					}
				} else if (adapter instanceof ExpandableToggleAdapter) {
					((ExpandableStockAdapter) ((ExpandableToggleAdapter) adapter).getWrappedAdapter())
							.setLayout(R.layout.list_expandable_item_latest_search_stock_zoom, true);
					if (dataTypeSelection != null) {
						reloadList(dataTypeSelection);
					}
				}
			} else {
				valleTroMainActivity.setRightVisibility(View.VISIBLE);
				valleTroMainActivity.setDataTypeButtonIcon(ResourceIdSets.dataTypeIcons[Util.themeIndex]);
				listHeaderView.findViewById(R.id.layout_data_column_change).setVisibility(View.GONE);
				listHeaderView.findViewById(R.id.layout_data_column_margin_left).setVisibility(View.VISIBLE);
				ListAdapter adapter = headerAdapter.getAdapterFor(0);
				if (adapter instanceof StockListAdapter) {
					((StockListAdapter) adapter).setLayout(R.layout.lite_list_item_latest_search_stock, false);
					if (dataTypeSelection != null) {
						reloadList(dataTypeSelection);
					}
				} else if (adapter instanceof ExpandableToggleAdapter) {
					((ExpandableStockAdapter) ((ExpandableToggleAdapter) adapter).getWrappedAdapter())
							.setLayout(R.layout.list_expandable_item_latest_search_stock, false);
					if (dataTypeSelection != null) {
						reloadList(dataTypeSelection);
					}
				}
			}

			// Themes 2 and 3 get no text shadows anywhere in this class; the other themes get a
			// themed shadow, or a black one on the selected header.
			if (Util.themeIndex != 2 && Util.themeIndex != 3) {
				if (sortCodeView != null) {
					((TextView) sortCodeView).setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				}
				if (changeHeader != null) {
					changeHeader.setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				}
				if (pctChangeHeader != null) {
					pctChangeHeader.setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				}
				if (dataField1 != null) {
					dataField1.setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				}
				if (dataField2 != null) {
					dataField2.setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				}
				if (premiumHeader != null) {
					((TextView) premiumHeader).setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				}
			}

			// All sort headers are cleared first so that only the column matching the saved value
			// ends up selected.
			sortCodeView.setSelected(false);
			dataField1.setSelected(false);
			dataField2.setSelected(false);
			premiumHeader.setSelected(false);

			// Maps the saved sort value to a column. For example, 3 with data type mode 1 sorts by
			// "turnover" descending with comparator data type 2.
			int sorting = settings.getIntExtra(getSortingKey(), 0);
			String[] propertyKeys;
			switch (sorting) {
			case 0:
				if (sortCodeView != null) {
					sortCodeView.setSelected(false);
				}
				break;
			case 1:
				if (sortCodeView != null) {
					sortCodeView.setSelected(true);
					if (Util.themeIndex != 2 && Util.themeIndex != 3) {
						((TextView) sortCodeView).setShadowLayer(1.0F, 1.0F, 1.0F,
								getResources().getColor(R.color.black));
					}
				}
				sortByField(true, "code", 0);
				break;
			case 2:
				// On page 12, data type position 2 is mode 3 (its dataTypeIds are {0, 1, 3}),
				// where the first-field slot is the premium header.
				if (pageId == 12 && dataTypeSelection[0] == 2) {
					if (premiumHeader != null) {
						premiumHeader.setSelected(true);
						if (Util.themeIndex != 2 && Util.themeIndex != 3) {
							((TextView) premiumHeader).setShadowLayer(1.0F, 1.0F, 1.0F,
									getResources().getColor(R.color.black));
						}
					}
					sortByField(false, "premium_pct", 1);
				} else {
					if (dataField1 != null) {
						dataField1.setSelected(true);
						if (Util.themeIndex != 2 && Util.themeIndex != 3) {
							dataField1.setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
						}
					}
					// The data type is 2 only for display mode 1 (volume / turnover), and 1 otherwise.
					sortByField(false, getSortFieldNames(dataTypeIds[dataTypeSelection[0]])[0],
							dataTypeIds[dataTypeSelection[0]] == 1 ? 2 : 1);
				}
				break;
			case 3:
				if (dataField2 != null) {
					dataField2.setSelected(true);
					if (Util.themeIndex != 2 && Util.themeIndex != 3) {
						dataField2.setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
					}
				}
				if (pageId == 12 && dataTypeSelection[0] == 2) {
					sortByField(false, "nav_hk", 1);
				} else {
					sortByField(false, getSortFieldNames(dataTypeIds[dataTypeSelection[0]])[1],
							dataTypeIds[dataTypeSelection[0]] == 1 ? 2 : 1);
				}
				break;
			case 4:
				if (changeHeader != null) {
					changeHeader.setSelected(true);
					if (Util.themeIndex != 2 && Util.themeIndex != 3) {
						changeHeader.setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
					}
				}
				propertyKeys = new String[] { "change", "pct_change" };
				sortByField(false, propertyKeys[0], 1);
				break;
			case 5:
				if (pctChangeHeader != null) {
					pctChangeHeader.setSelected(true);
					if (Util.themeIndex != 2 && Util.themeIndex != 3) {
						pctChangeHeader.setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
					}
				}
				propertyKeys = new String[] { "change", "pct_change" };
				sortByField(false, propertyKeys[1], 1);
				break;
			default:
				break;
			}
			headerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads a connect-market ranking. marketUrl is read from the field filterSelection, while
	 * titles use the argument; every caller passes filterSelection itself, so the two agree.
	 * HK-side markets (indices 0 and 2) use pull-to-refresh with quality 1 for categories 0-3 and
	 * 2 otherwise. Mainland markets stream with auto refresh for logged-in users with SH access.
	 * The matching page id is then recorded with changePage.
	 */
	private void loadTopConnectPage(int... reqFilterSelection) {
		PairedFlagIntent request = getRequest(12);
		MainActivity valleTroMainActivity = (MainActivity) getActivity();
		// Index 0 to 3 picks the market string sent as market_id; an index outside 0-3 throws.
		String marketUrl = (new String[] { "HKCONNECT", "SHCONNECT", "SZHKCONNECT", "SZCONNECT" })[filterSelection[0]];
		int[] marketNames = { R.string.sh_hk_hk_h_share, R.string.sh_hk_sh_a_share, R.string.sz_hk_hk_h_share,
				R.string.sz_hk_sz_a_share };
		valleTroMainActivity.setHeaderTitle(getString((new int[] { R.string.top20_h_share_title,
				R.string.top20_a_share_title, R.string.top20_szhk_share_title,
				R.string.top20_szhk_share_title })[reqFilterSelection[0]]));

		String categoryId;
		switch (reqFilterSelection[1]) {
		case 0:
			categoryId = "T";
			break;
		case 1:
			categoryId = "V";
			break;
		case 2:
			categoryId = "A";
			break;
		case 3:
			categoryId = "B";
			break;
		case 4:
			categoryId = "G";
			break;
		case 5:
			categoryId = "L";
			break;
		default:
			categoryId = "";
			break;
		}

		valleTroMainActivity.setSubTitle(getString(marketNames[reqFilterSelection[0]]) + " - "
				+ getResources().getStringArray(R.array.top20_category_list)[reqFilterSelection[1]]);
		request.putExtra("market_id", marketUrl);
		request.putExtra("category_id", categoryId);
		// The HK-side markets stop any auto refresh and restore the pull-to-refresh header,
		// because their data is refreshed by the user.
		if (!marketUrl.equalsIgnoreCase("SHCONNECT") && !marketUrl.equalsIgnoreCase("SZCONNECT")) {
			isStreaming = false;
			bounceListView.setBouceRefreshHeaderVisibility(View.VISIBLE);
			bounceListView.setOnRefreshListener(this);
			super.stopAutoRefresh();
			if (reqFilterSelection[1] < 4) {
				request.putExtra("quality", 1);
			} else {
				request.putExtra("quality", 2);
			}
		} else {
			// Only logged-in users with SH access switch to streaming, using the session's
			// "polling_interval" (default 15000 ms) as the auto-refresh interval.
			if (((MainActivity) getActivity()).isLoggedIn()
					&& ((MainActivity) getActivity()).hasShAccess()) {
				isStreaming = true;
				if (listHeaderView.findViewById(R.id.text_view_related_stock_update_type) != null) {
					((TextView) listHeaderView.findViewById(R.id.text_view_related_stock_update_type))
							.setText(R.string.auto_update_streaming);
				}
				bounceListView.setBouceRefreshHeaderVisibility(View.INVISIBLE);
				bounceListView.setOnRefreshListener(null);
				super.setRefreshInterval(
						((MainActivity) getActivity()).getUserSession().getIntExtra("polling_interval", 15000));
				super.startAutoRefresh();
			}
			request.putExtra("quality", ((MainActivity) getActivity()).hasShAccess() ? 0 : 2);
		}
		((MainActivity) getActivity()).sendRequest(request, this);
		// For SH-access users on pages where streamingEnabled is false, repeated polled loads run
		// without the loading dialog.
		if (streamingEnabled || !((MainActivity) getActivity()).hasShAccess()) {
			((MainActivity) getActivity()).showLoadingDialogOnUiThread();
		}
		// Index 0→87, 1→78, 2→107, 3→106. onResume maps last_access_page back to the same index.
		switch (reqFilterSelection[0]) {
		case 0:
			changePage(87);
			break;
		case 1:
			changePage(78);
			break;
		case 2:
			changePage(107);
			break;
		case 3:
			changePage(106);
			break;
		default:
			break;
		}
		// Only SHCONNECT switches the chart controller to the "SH" symbol; every other market
		// passes null.
		if (chartController != null) {
			if (marketUrl.equalsIgnoreCase("SHCONNECT")) {
				chartController.onSymbolChanged("SH");
			} else {
				chartController.onSymbolChanged(null);
			}
		}
		onRequestPrepared(request);
	}

	/**
	 * Requests the constituent list for the index symbol at the chosen position (high part 320).
	 * onResponse then asks for quotes on the returned codes with a type-10 request.
	 */
	private void loadIndexPage(int... reqFilterSelection) {
		int index = reqFilterSelection[0];
		String[] indexSymbols = getResources().getStringArray(R.array.watch_list_a_share_index_symbol);
		String[] indexNames = getResources().getStringArray(R.array.watch_list_a_share_index);
		PairedFlagIntent request = getRequest(9);
		request.putExtra("type_id", indexSymbols[index]);
		((MainActivity) getActivity()).sendRequest(request, this);
		if (streamingEnabled || !((MainActivity) getActivity()).hasShAccess()) {
			((MainActivity) getActivity()).showLoadingDialogOnUiThread();
		}
		((MainActivity) getActivity()).setSubTitle(indexNames[index]);
		onRequestPrepared(request);
	}

	/**
	 * Clears any pending poll, then schedules the first refreshData 3000 ms later, but only on
	 * pages where streamingEnabled is false and the user has SH access.
	 */
	private void startPolling() {
		Handler handler = pollHandler;
		if (handler != null) {
			handler.removeCallbacks(pollRunnable);
		}
		if (!streamingEnabled && ((MainActivity) getActivity()).hasShAccess()) {
			pollingActive = true;
			pollHandler.postDelayed(pollRunnable, 3000L);
		}
	}

	/**
	 * Sends the latest-search codes to the backup service for logged-in users who turned on
	 * "aacloud_auto_backup". Page 1 sends "latest_search" as type "LS", and page 76 sends
	 * "latest_search_sh" as type "ASLS". Codes are joined with "|". Codes that pass
	 * Util.isInvalidIndex use their absolute value at width 6, and others use width 5.
	 */
	private void backupPortfolio(boolean backupNow) {
		MainActivity valleTroMainActivity = (MainActivity) getActivity();
		if (valleTroMainActivity.isLoggedIn() && settings.getBooleanExtra("aacloud_auto_backup", false)) {
			String codeString = "";
			if (pageId == 1) {
				// With backupNow the request goes out only while the per-market flag is still true
				// (default true), and the flag is then cleared, so onResume backs up once. A call
				// with backupNow false, made after an edit is saved, always sends.
				if (settings.getBooleanExtra("my_portfolio_hk_auto_backup", true) || !backupNow) {
					PairedFlagIntent request = getRequest(14);
					request.putExtra("type_id", "LS");
					ArrayList<Integer> latestSearch = settings.getIntegerArrayListExtra("latest_search");
					for (int i = 0; i < latestSearch.size(); i++) {
						int code = latestSearch.get(i).intValue();
						if (Util.isInvalidIndex(code)) {
							codeString += Util.formatNumberNoGrouping(Math.abs(code), 6, false);
						} else {
							codeString += Util.formatNumberNoGrouping(code, 5, false);
						}
						if (i + 1 != latestSearch.size()) {
							codeString += "|";
						}
					}
					request.putExtra("code_list", codeString);
					request.putExtra("member_id", valleTroMainActivity.getUserSession().getStringExtra("member_id"));
					request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
					valleTroMainActivity.sendRequest(request, this);
					if (backupNow) {
						settings.putExtra("my_portfolio_hk_auto_backup", false);
					}
				}
			} else if (pageId == 76) {
				if (settings.getBooleanExtra("my_portfolio_sh_auto_backup", true) || !backupNow) {
					PairedFlagIntent request = getRequest(14);
					request.putExtra("type_id", "ASLS");
					ArrayList<Integer> latestSearch = settings.getIntegerArrayListExtra("latest_search_sh");
					for (int i = 0; i < latestSearch.size(); i++) {
						int code = latestSearch.get(i).intValue();
						if (Util.isInvalidIndex(code)) {
							codeString += Util.formatNumberNoGrouping(Math.abs(code), 6, false);
						} else {
							codeString += Util.formatNumberNoGrouping(code, 5, false);
						}
						if (i + 1 != latestSearch.size()) {
							codeString += "|";
						}
					}
					request.putExtra("code_list", codeString);
					request.putExtra("member_id", valleTroMainActivity.getUserSession().getStringExtra("member_id"));
					request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
					valleTroMainActivity.sendRequest(request, this);
					if (backupNow) {
						settings.putExtra("my_portfolio_sh_auto_backup", false);
					}
				}
			}
			// The last-backup time is stored on every backupNow call, even when the per-market
			// flag blocked the request.
			if (backupNow) {
				String dateText = DateFormats.dateTimeFormat.format(new Date(Util.currentTimeWithOffset()));
				settings.putExtra("aacloud_auto_backup_last_update_time", dateText);
				AppSettingsStore.saveAacloudAutoBackupLastUpdateTime(valleTroMainActivity, settings);
			}
		}
	}

	/**
	 * Loads constituents for the category at reqFilterSelection[0]. Page 12 allows one extra
	 * position, because its popup puts "all" at 0 and shifts the categories by one. Page 26 sends
	 * the category id parsed from the title, and page 80 sends an index symbol. Other pages send
	 * the codes of one category, or of every category when the position maps to -1.
	 */
	private void loadConstituentPage(int... reqFilterSelection) {
		Util.logMessage(className, "typeId: " + reqFilterSelection[0] + " size: " + categoryList.size());
		// On page 12, an index equal to categoryList.size() passes this check because of the "all"
		// shift, which makes it the last category.
		if (pageId == 12 && reqFilterSelection[0] > categoryList.size()) {
			return;
		}
		if (pageId != 12 && reqFilterSelection[0] >= categoryList.size()) {
			return;
		}
		int position = reqFilterSelection[0];
		PairedFlagIntent request = getRequest(2);
		if (pageId == 26) {
			// The menu item title holds the category id as decimal text; Integer.parseInt throws
			// if it is not numeric.
			request.putExtra("market_id", Integer.parseInt(categoryList.get(position).getTitle().toString()));
		} else if (pageId == 80) {
			request.putExtra("market_id",
					getResources().getStringArray(R.array.watch_list_a_share_index_symbol)[position]);
		} else {
			if (pageId == 12) {
				// the first entry of tracker funds is "all"
				position--;
			}
			int end = position + 1;
			int start;
			if (position < 0) {
				end = categoryList.size();
				start = 0;
			} else {
				start = position;
			}
			ArrayList<Integer> categories = new ArrayList<Integer>();
			for (; start < end; start++) {
				categories.addAll(getCodesForCategory(categoryList.get(start).getTitle().toString()));
			}
			// An empty code list clears the shown rows at once, so the old category's rows do not
			// stay on screen while the request is pending.
			if (categories.size() == 0) {
				headerAdapter.clearAll();
				headerAdapter.notifyDataSetChanged();
			}
			request.putIntegerArrayListExtra("code_list", categories);
		}
		request.putExtra("quality", !((MainActivity) getActivity()).hasFullAccess() ? 2 : 0);
		((MainActivity) getActivity()).sendRequest(request, this);
		((MainActivity) getActivity()).showLoadingDialogOnUiThread();
		onRequestPrepared(request);
		if (position < 0) {
			((MainActivity) getActivity()).setSubTitleRes(R.string.watchlist_all);
		} else {
			((MainActivity) getActivity()).setSubTitle(categoryList.get(position).toString());
		}
	}

	/**
	 * Turns saved category ids into popup positions by matching each id against the titles in
	 * categoryList. On page 12 found positions move up by one and -1 maps to 0, the "all" entry.
	 * Ids not found give 0. For example, key 7 with titles ["3","7"] gives 1, or 2 on page 12.
	 */
	private int[] mapTypeIndices(int... keys) {
		int length = keys.length;
		int[] indices = new int[length];
		for (int i = 0; i < length; i++) {
			// Ids are compared as text, so the int key is converted with string concatenation
			// before matching.
			if (pageId != 12 || keys[i] != -1) {
				String catId = "" + keys[i];
				for (int j = 0; j < categoryList.size(); j++) {
					if (categoryList.get(j).getTitle().toString().equals(catId)) {
						indices[i] = j;
						if (pageId == 12) {
							indices[i]++;
						}
						break;
					}
				}
			} else {
				indices[i] = 0;
			}
		}
		return indices;
	}

	/**
	 * Inverse of mapTypeIndices for storage. In filter popup mode 0, positions become category
	 * ids, and on page 12 position 0 ("all") becomes -1. Page 80 and the other popup modes store
	 * positions unchanged.
	 */
	private int[] mapTypeCodes(int... indices) {
		if (pageId == 80) {
			return indices;
		}
		if (popupMode == 0) {
			int length = indices.length;
			int[] codes = new int[length];
			for (int i = 0; i < length; i++) {
				int index = indices[i];
				if (pageId == 12) {
					index--;
				}
				if (index < 0) {
					codes[i] = -1;
				} else {
					codes[i] = Integer.parseInt(categoryList.get(index).getTitle().toString());
				}
			}
			return codes;
		}
		return indices;
	}

	/**
	 * Applies the data type at pos[0]: it sets the adapter display mode and the secondary labels.
	 * Page 1 requests fresh quotes with type_id 1 for modes 0 and 1, 2 for mode 2 and 3 for mode
	 * 3, and quality 0 with full access or 1 without. Page 76 requests its quotes with a type-10
	 * request. Other pages redraw existing rows and the footer. A null pos, meaning nothing is
	 * saved, returns at once.
	 */
	private void reloadList(int... pos) {
		if (pos == null) {
			return;
		}
		ListAdapter current = headerAdapter.getAdapterFor(0);
		while (current instanceof WrapperListAdapter) {
			current = ((WrapperListAdapter) current).getWrappedAdapter();
		}
		if (current instanceof StockListAdapter) {
			((StockListAdapter) current).setDisplayMode(dataTypeIds[pos[0]]);
		}
		PairedFlagIntent quoteRequest;
		// codeList is sent as the code list, so after edits or event 1 the request follows the
		// current latest-search order.
		if (pageId == 1) {
			quoteRequest = getRequest(0);
			switch (dataTypeIds[pos[0]]) {
			case 0:
			case 1:
				quoteRequest.putExtra("type_id", 1);
				break;
			case 2:
				quoteRequest.putExtra("type_id", 2);
				break;
			case 3:
				quoteRequest.putExtra("type_id", 3);
				break;
			default:
				break;
			}
			quoteRequest.putExtra("quality", ((MainActivity) getActivity()).hasFullAccess() ? 0 : 1);
			quoteRequest.putIntegerArrayListExtra("code_list", codeList);
			((MainActivity) getActivity()).sendRequest(quoteRequest, this);
			onRequestPrepared(quoteRequest);
		} else if (pageId == 76) {
			quoteRequest = getRequest(10);
			quoteRequest.putExtra("code_list", codeList);
			((MainActivity) getActivity()).sendRequest(quoteRequest, this);
			onRequestPrepared(quoteRequest);
		} else {
			// Pages not listed keep their rows; only the footer and the row layout change with the
			// new mode.
			updateCurrencyFooter();
			headerAdapter.notifyDataSetChanged();
			onRequestPrepared(getCurrentRequest());
		}
		setSecondaryLabels(dataTypeIds[pos[0]]);
	}

	/**
	 * Collects the int field 30001 of each record stored under the key in categoryMap. When no
	 * list is stored for the key, it returns an empty list.
	 */
	private ArrayList<Integer> getCodesForCategory(String key) {
		ArrayList<Integer> codes = new ArrayList<Integer>();
		List<DataRecord> records = Util.getListFromMap(categoryMap, key);
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				// Codes keep the order of the records.
				codes.add(Integer.valueOf(records.get(i).getInt(30001)));
			}
		}
		return codes;
	}

	/**
	 * Maps currency codes to localized names regardless of case; codes not listed are returned as
	 * given.
	 */
	private String getCurrencyName(String currency) {
		if (currency.equalsIgnoreCase("HKD")) {
			return getString(R.string.currency_hkd);
		}
		if (currency.equalsIgnoreCase("RMB")) {
			return getString(R.string.currency_rmb);
		}
		if (currency.equalsIgnoreCase("CAD")) {
			return getString(R.string.currency_cad);
		}
		if (currency.equalsIgnoreCase("USD")) {
			return getString(R.string.currency_usd);
		}
		if (currency.equalsIgnoreCase("GBP")) {
			return getString(R.string.currency_gbp);
		}
		if (currency.equalsIgnoreCase("JPY")) {
			return getString(R.string.currency_jpy);
		}
		return currency.equalsIgnoreCase("EUR") ? getString(R.string.currency_eur) : currency;
	}

	/**
	 * Returns the settings keys for the filter selection at [0] and the data type selection at
	 * [1], with zoom variants. A slot stays null when the page has no such setting, for example
	 * page 1 has only a data type key and unknown pages have neither.
	 */
	private String[] getPositionKeys() {
		String[] keys = { null, null };
		if (settings.getBooleanExtra("zoom", false)) {
			switch (pageId) {
			case 1:
				keys[1] = "latest_search_data_type_position_zoom";
				break;
			case 76:
				keys[1] = "a_share_latest_search_data_type_position_zoom";
				break;
			case 78:
				keys[0] = "top_20_a_share_category_pos_zoom";
				keys[1] = "top_20_a_share_date_type_pos_zoom";
				break;
			case 80:
				keys[0] = "a_share_index_category_pos_zoom";
				keys[1] = "a_share_index_data_type_pos_zoom";
				break;
			case 87:
				keys[0] = "top_20_h_share_category_pos_zoom";
				keys[1] = "top_20_h_share_date_type_pos_zoom";
				break;
			case 100:
				keys[1] = "us_share_data_type_pos_zoom";
				break;
			case 16:
				keys[0] = "related_cbbcs_position_zoom";
				keys[1] = "related_cbbcs_data_type_position_zoom";
				break;
			case 17:
				keys[0] = "related_warrants_position_zoom";
				keys[1] = "related_warrants_data_type_position_zoom";
				break;
			case 25:
				keys[0] = "_52_week_high_low_position_zoom";
				keys[1] = "_52_week_high_low_data_type_position_zoom";
				break;
			case 26:
				keys[0] = "industry_top20_type_position_zoom";
				keys[1] = "industry_top20_data_type_position_zoom";
				break;
			case 106:
				keys[0] = "top_20_sz_a_share_category_pos_zoom";
				keys[1] = "top_20_sz_a_share_date_type_pos_zoom";
				break;
			case 107:
				keys[0] = "top_20_sz_h_share_category_pos_zoom";
				keys[1] = "top_20_sz_h_share_date_type_pos_zoom";
				break;
			case 9:
				keys[0] = "top20_market_category_position_zoom";
				keys[1] = "top20_data_type_position_zoom";
				break;
			case 10:
				keys[0] = "indices_constituent_type_position_zoom";
				keys[1] = "indices_constituent_data_type_position_zoom";
				break;
			case 11:
				keys[0] = "industry_constituent_type_position_zoom";
				keys[1] = "industry_constituent_data_type_position_zoom";
				break;
			case 12:
				keys[0] = "etf_type_position_zoom";
				keys[1] = "etf_data_type_position_zoom";
				break;
			default:
				break;
			}
		} else {
			switch (pageId) {
			case 1:
				keys[1] = "latest_search_data_type_position";
				break;
			case 76:
				keys[1] = "a_share_latest_search_data_type_position";
				break;
			case 78:
				keys[0] = "top_20_a_share_category_pos";
				keys[1] = "top_20_a_share_date_type_pos";
				break;
			case 80:
				keys[0] = "a_share_index_category_pos";
				keys[1] = "a_share_index_data_type_pos";
				break;
			case 87:
				keys[0] = "top_20_h_share_category_pos";
				keys[1] = "top_20_h_share_date_type_pos";
				break;
			case 100:
				keys[1] = "us_share_data_type_pos";
				break;
			case 16:
				keys[0] = "related_cbbcs_position";
				keys[1] = "related_cbbcs_data_type_position";
				break;
			case 17:
				keys[0] = "related_warrants_position";
				keys[1] = "related_warrants_data_type_position";
				break;
			case 25:
				keys[0] = "_52_week_high_low_position";
				keys[1] = "_52_week_high_low_data_type_position";
				break;
			case 26:
				keys[0] = "industry_top20_type_position";
				keys[1] = "industry_top20_data_type_position";
				break;
			case 106:
				keys[0] = "top_20_sz_a_share_category_pos";
				keys[1] = "top_20_sz_a_share_date_type_pos";
				break;
			case 107:
				keys[0] = "top_20_sz_h_share_category_pos";
				keys[1] = "top_20_sz_h_share_date_type_pos";
				break;
			case 9:
				keys[0] = "top20_market_category_position";
				keys[1] = "top20_data_type_position";
				break;
			case 10:
				keys[0] = "indices_constituent_type_position";
				keys[1] = "indices_constituent_data_type_position";
				break;
			case 11:
				keys[0] = "industry_constituent_type_position";
				keys[1] = "industry_constituent_data_type_position";
				break;
			case 12:
				keys[0] = "etf_type_position";
				keys[1] = "etf_data_type_position";
				break;
			default:
				break;
			}
		}
		return keys;
	}

	/**
	 * Field names to sort on for each display mode, as {first column, second column}, matching the
	 * labels set by setSecondaryLabels; unknown modes give null.
	 */
	private String[] getSortFieldNames(int position) {
		String[] propertyKeys;
		switch (position) {
		case 0:
			propertyKeys = new String[] { "change", "pct_change" };
			break;
		case 1:
			propertyKeys = new String[] { "volume", "turnover" };
			break;
		case 2:
			propertyKeys = new String[] { "pe", "yield" };
			break;
		case 3:
			propertyKeys = new String[] { "premium_pct", "nav_hk" };
			break;
		case 4:
			propertyKeys = new String[] { "market_cap", "10_day_change" };
			break;
		case 5:
			propertyKeys = new String[] { "1_month_change", "2_month_change" };
			break;
		case 6:
			propertyKeys = new String[] { "high", "52_week_high" };
			break;
		case 7:
			propertyKeys = new String[] { "high", "high_pct_chg" };
			break;
		case 8:
			propertyKeys = new String[] { "low", "52_week_low" };
			break;
		case 9:
			propertyKeys = new String[] { "low", "low_pct_chg" };
			break;
		default:
			propertyKeys = null;
			break;
		}
		return propertyKeys;
	}

	/**
	 * Keyword selection is not handled by this fragment, so it returns false.
	 */
	@Override
	public boolean onKeywordSelected(String keyword) {
		return false;
	}

	/**
	 * Handles every response sent by this fragment, keyed by the request's high part. Failures
	 * clear the list, except news failures, which are ignored, and 348 failures on the related
	 * pages, which retry once. List responses fill itemList and stockList, sort them if a sort is
	 * saved, and add section headers by quality. They can also trigger a news request or an
	 * underlying quote request. Every handled response then rebuilds the footer, redraws the list
	 * and schedules chart loading for visible rows.
	 */
	@Override
	public void onResponse(Response response) {
		MainActivity valleTroMainActivity = (MainActivity) getActivity();
		valleTroMainActivity.hideLoadingDialogOnUiThread();
		PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
		// A response with no status reads as the default 5, which counts as a failure.
		if (response.getIntExtra("status", 5) != 0) {
			// A failed news request leaves the list as it is.
			if (request.getHighPart() == 300) {
				return;
			}
			// A failed underlying quote on the related pages is retried once by selecting the
			// same related code again, until a quote succeeds.
			if (request.getHighPart() == 348 && (pageId == 17 || pageId == 16)) {
				if (!relatedRetried) {
					relatedRetried = true;
					onCodeSelected(relatedCode);
				}
				return;
			}
			// Any other failure empties both the shown rows and itemList, so stale data is not
			// left under a new selection.
			headerAdapter.clearAll();
			itemList.clear();
			headerAdapter.notifyDataSetChanged();
			return;
		}
		super.onResponse(response);
		ResponseHeader responseHeader = (ResponseHeader) response.getParcelableExtra("header");
		String lastUpdate = "";
		// Dispatches on the high part that createRequest set for the request type.
		switch (request.getHighPart()) {
		case 56:
		case 64:
		case 72:
		case 104:
		case 168:
		case 172:
		case 176:
		case 336:
		case 400: {
			// List responses: every page except the latest-search lists (136/316) and the
			// underlying quotes (164/184/348).
			ArrayList<MarketStatusIntent> quotes = response.getParcelableArrayListExtra("body");
			headerAdapter.clearAll();
			itemList.clear();
			itemList.addAll(quotes);
			// Top-20 and connect pages are never pre-sorted here; bindListeners gives their
			// headers no click listener, so no sort can be chosen there.
			if (pageId != 9 && pageId != 78 && pageId != 87 && pageId != 107 && pageId != 106
					&& settings.getIntExtra(getSortingKey(), 0) != 0) {
				// Quality-1 responses keep the first 20 rows as a block apart from the rest, as
				// sortByField does, and the comparator reuses the key it was last given.
				int splitIndex = quotes.size();
				if (request.getIntExtra("quality", 2) == 1) {
					splitIndex = Math.min(20, splitIndex);
				}
				List<MarketStatusIntent> first = new ArrayList<MarketStatusIntent>(quotes.subList(0, splitIndex));
				Collections.sort(first, comparator);
				List<MarketStatusIntent> second = null;
				if (splitIndex < quotes.size()) {
					second = new ArrayList<MarketStatusIntent>(quotes.subList(splitIndex, quotes.size()));
					Collections.sort(second, comparator);
				}
				quotes.clear();
				quotes.addAll(first);
				if (second != null) {
					quotes.addAll(second);
				}
			}
			stockList.addAll(quotes);
			bounceListView.setRefreshing(false);
			// Connect pages get a market header section at row 0, chosen from the same 0-3 market
			// index.
			if (pageId == 78 || pageId == 87 || pageId == 106 || pageId == 107) {
				switch (filterSelection[0]) {
				case 0:
					headerAdapter.addSection(0, getString(R.string.sh_hk_h_tradable_stock_header));
					break;
				case 1:
					headerAdapter.addSection(0, getString(R.string.sh_hk_tradable_stock_header));
					break;
				case 2:
					headerAdapter.addSection(0, getString(R.string.sz_hk_h_tradable_stock_header));
					break;
				case 3:
					headerAdapter.addSection(0, getString(R.string.sz_hk_tradable_stock_header));
					break;
				default:
					break;
				}
			}
			// A missing last_update leaves the time text empty instead of printing the epoch.
			long updateTime = responseHeader.getLongExtra("last_update", 0L);
			if (updateTime != 0L) {
				lastUpdate = DateFormats.dateTimeFormat.format(new Date(updateTime));
			}
			// Quality picks the header text: 2 means delayed, 0 means real-time (or streaming),
			// and 1 means real-time for the first 20 rows. For quality 1 with more than 20 rows, a
			// second, delayed section starts at row 20, timed by "last_update1" or else
			// "last_update".
			switch (request.getIntExtra("quality", -1)) {
			case 2:
				headerAdapter.addSection(0, getString(R.string.delay_15_mins) + ";" + lastUpdate);
				break;
			case 1:
				headerAdapter.addSection(0, isStreaming ? getString(R.string.auto_update_streaming)
						: getString(stockList.size() > 20 ? R.string.real_time_1_20 : R.string.real_time_request)
								+ ";" + lastUpdate);
				if (stockList.size() > 20) {
					long lastUpdateTime = responseHeader.getLongExtra("last_update1",
							responseHeader.getLongExtra("last_update", 0L));
					headerAdapter.addSection(20, getString(R.string.delay_15_mins) + ";"
							+ DateFormats.dateTimeFormat.format(new Date(lastUpdateTime)));
				}
				break;
			case 0:
				headerAdapter.addSection(0, isStreaming ? getString(R.string.auto_update_streaming)
						: getString(R.string.real_time_request) + ";" + lastUpdate);
				break;
			default:
				break;
			}
			// Pages other than 16, 17 and 100 request news flags for the rows. Polled or streamed
			// reloads skip this unless the user asked for the load, and page 9 is exempt from the
			// streaming skip.
			if (pageId != 17 && pageId != 16) {
				if (pageId != 100) {
					if (streamingEnabled) {
						if (pollingActive && isStreaming && !refreshRequested && pageId != 9) {
							break;
						}
					} else if (pollingActive && !refreshRequested) {
						break;
					}
					refreshRequested = false;
					// getRequest switches the current request type, so the previous type is
					// restored once the news request is sent.
					int previousType = getRequestType();
					PairedFlagIntent newsRequest = getRequest(8);
					int size = itemList.size();
					int[] codes = new int[size];
					// Codes from an exchange containing "SZ" are sent negated, the same sign
					// convention onItemClick and onItemLongClick use.
					for (int i = 0; i < size; i++) {
						codes[i] = itemList.get(i).getIntExtra("code", 0);
						if (itemList.get(i).getStringExtra("exchange") != null
								&& itemList.get(i).getStringExtra("exchange").contains("SZ")) {
							codes[i] *= -1;
						}
					}
					newsRequest.putExtra("code_list", codes);
					valleTroMainActivity.sendRequest(newsRequest, this);
					getRequest(previousType);
				}
				break;
			}
			// Related pages follow up with a quote for the underlying. Ids below 110000 use a
			// type-6 request (high part 348), and larger ids use type 7 (high part 184).
			// getRequest(5) afterwards restores the list request as current.
			int relatedId = request.getIntExtra("related_id", 0);
			PairedFlagIntent relatedRequest;
			if (relatedId < 110000) {
				relatedRequest = getRequest(6);
				ArrayList<Integer> indices = new ArrayList<Integer>();
				indices.add(Integer.valueOf(relatedId));
				relatedRequest.putExtra("code_list", indices);
			} else {
				relatedRequest = getRequest(7);
				ArrayList<Integer> codes = new ArrayList<Integer>();
				codes.add(Integer.valueOf(relatedId));
				relatedRequest.putExtra("code_list", codes);
			}
			// Quality is 1 without full access and 0 with it.
			relatedRequest.putExtra("quality", !((MainActivity) getActivity()).hasFullAccess() ? 1 : 0);
			((MainActivity) getActivity()).sendRequest(relatedRequest, this);
			getRequest(5);
			break;
		}
		case 136:
		case 316: {
			ArrayList<MarketStatusIntent> quotes = response.getParcelableArrayListExtra("body");
			// Latest-search pages align the rows with the saved code order. For example, saved [5,
			// 11, 700] and response [5, 700]: at i=1, 700 does not equal 11, so a placeholder for
			// 11 is inserted, and at i=2 the codes match.
			if (pageId == 1 || pageId == 76) {
				ArrayList<Integer> latestSearchList;
				if (pageId == 76) {
					latestSearchList = settings.getIntegerArrayListExtra("latest_search_sh");
				} else {
					latestSearchList = settings.getIntegerArrayListExtra("latest_search");
				}
				// The loop runs over the saved list while quotes grows, so placeholders shift
				// later response rows into place one index at a time.
				for (int i = 0; i < latestSearchList.size(); i++) {
					if (i >= quotes.size()
							|| quotes.get(i).getIntExtra("code", 0) != latestSearchList.get(i).intValue()) {
						// keep a placeholder for codes missing from the response
						MarketStatusIntent marketStatus = quoteCache.get(latestSearchList.get(i).intValue());
						if (marketStatus == null) {
							marketStatus = new MarketStatusIntent();
							marketStatus.putExtra("code", latestSearchList.get(i));
							marketStatus.putExtra("desp", "");
							quoteCache.put(latestSearchList.get(i), marketStatus);
						}
						quotes.add(i, marketStatus);
					}
				}
			}
			if (request.getHighPart() != 336 && request.getHighPart() != 320 || streamingEnabled
					|| !((MainActivity) getActivity()).hasShAccess()) {
				headerAdapter.clearAll();
				itemList.clear();
				itemList.addAll(quotes);
			} else {
				itemList = quotes;
				headerAdapter.notifyDataSetChanged();
			}
			// A saved sort is applied to the fresh quotes using the comparator's last key, with
			// quality 1 splitting the rows at 20.
			if (settings.getIntExtra(getSortingKey(), 0) != 0) {
				int splitIndex = quotes.size();
				if (request.getIntExtra("quality", 2) == 1) {
					splitIndex = Math.min(20, splitIndex);
				}
				List<MarketStatusIntent> first = new ArrayList<MarketStatusIntent>(quotes.subList(0, splitIndex));
				Collections.sort(first, comparator);
				List<MarketStatusIntent> second = null;
				if (splitIndex < quotes.size()) {
					second = new ArrayList<MarketStatusIntent>(quotes.subList(splitIndex, quotes.size()));
					Collections.sort(second, comparator);
				}
				quotes.clear();
				quotes.addAll(first);
				if (second != null) {
					quotes.addAll(second);
				}
			}
			stockList.addAll(quotes);
			bounceListView.setRefreshing(false);
			// Latest-search headers show only the time (timeFormat), while the delayed section
			// from row 20 shows date and time.
			switch (request.getIntExtra("quality", -1)) {
			case 2:
				headerAdapter.addSection(0, getString(R.string.delay_15_mins) + ";"
						+ DateFormats.timeFormat.format(new Date(responseHeader.getLongExtra("last_update", 0L))));
				break;
			case 1: {
				String title = isStreaming ? getString(R.string.auto_update_streaming)
						: stockList.size() > 20 ? getString(R.string.real_time_1_20)
								: getString(R.string.real_time_request);
				String subtitle = !isStreaming
						? DateFormats.timeFormat.format(new Date(responseHeader.getLongExtra("last_update", 0L)))
						: lastUpdate;
				headerAdapter.addSection(0, title + ";" + subtitle);
				if (stockList.size() > 20) {
					long lastUpdateTime = responseHeader.getLongExtra("last_update1",
							responseHeader.getLongExtra("last_update", 0L));
					headerAdapter.addSection(20, getString(R.string.delay_15_mins) + ";"
							+ DateFormats.dateTimeFormat.format(new Date(lastUpdateTime)));
				}
				break;
			}
			case 0: {
				String title = isStreaming ? getString(R.string.auto_update_streaming)
						: getString(R.string.real_time_request);
				if (!isStreaming) {
					long updateTime = responseHeader.getLongExtra("last_update", 0L);
					if (updateTime != 0L) {
						lastUpdate = DateFormats.timeFormat.format(new Date(updateTime));
					}
				}
				headerAdapter.addSection(0, title + ";" + lastUpdate);
				break;
			}
			default:
				break;
			}
			// News for the latest search list is requested only on pages with streamingEnabled,
			// and only on the first load or after a user refresh. getRequest(0) then restores
			// the quote request as the current type.
			if (streamingEnabled && (!isStreaming || refreshRequested)) {
				refreshRequested = false;
				PairedFlagIntent newsRequest = getRequest(8);
				int size = codeList.size();
				int[] codes = new int[size];
				for (int i = 0; i < size; i++) {
					codes[i] = codeList.get(i).intValue();
				}
				newsRequest.putExtra("code_list", codes);
				valleTroMainActivity.sendRequest(newsRequest, this);
				getRequest(0);
			}
			break;
		}
		case 164:
		case 184: {
			// Quote of the underlying stock or index shown in the related header; only the first
			// row is read.
			MarketStatusIntent marketStatus = (MarketStatusIntent) response.getParcelableArrayListExtra("body")
					.get(0);
			// The suspension notice appears only until the saved code has been matched, so
			// refreshes of the same underlying do not show it again.
			if (!codeMatched && marketStatus.hasExtra("suspense")
					&& marketStatus.getStringExtra("suspense").equals("Y")) {
				dialog = Util.buildOneButtonDialog(valleTroMainActivity,
						getResources().getString(R.string.suspension), getResources().getString(R.string.ok), null);
				dialog.show();
			}
			int code = marketStatus.getIntExtra("code", 0);
			// The header is updated only when the quote is for the saved code of this page: the
			// CBBC key on page 17, the warrant key otherwise.
			if (!codeMatched && code == settings
					.getIntExtra(pageId == 17 ? "related_cbbc_stock_code" : "related_warrant_stock_code", 1)) {
				Util.logMessage(className, "code: " + code);
				if (relatedCodeView != null) {
					// Codes from 1 to 99999 are shown as five-digit text; 0 and index codes show
					// the placeholder label.
					if (code != 0 && code < 100000) {
						relatedCodeView.setText(Util.formatNumberNoGrouping(code, 5, false));
					} else {
						relatedCodeView.setText(R.string.related_warrants_cbbcs_code);
					}
				}
				relatedCode = code;
				codeMatched = true;
			}
			if (updateTimeView != null) {
				updateTimeView.setText(
						DateFormats.dateTimeFormat.format(new Date(responseHeader.getLongExtra("last_update", 0L))));
			}
			if (descriptionView != null) {
				descriptionView.setText(marketStatus.getStringExtra("desp"));
			}
			if (lastPriceView != null) {
				// A zero last price counts as no trade, so change and percent change are zeroed
				// before they are formatted and colored.
				if (marketStatus.getFloatExtra("last", 0.0F) == 0.0F) {
					marketStatus.putExtra("change", 0.0);
					marketStatus.putExtra("pct_change", 0.0);
				}
				lastPriceView.setText(Util.formatNumberSimple(marketStatus.getFloatExtra("last", 0.0F), -1, true, ""));
				changeView.setText(Util.formatNumberPlain(marketStatus.getFloatExtra("change", 0.0F), true, 2));
				changePctView.setText("("
						+ Util.formatNumberPlain(Math.abs(marketStatus.getFloatExtra("pct_change", 0.0F)), false, 2)
						+ "%)");
				// Color 0 stays when the change is exactly zero. Util.signMultiplier of 1 selects
				// the inverse up/down indicator sets.
				int color = 0;
				if (marketStatus.getFloatExtra("change", 0.0F) > 0.0F) {
					if (Util.signMultiplier == 1) {
						color = ResourceIdSets.upIndicatorsInverse[Util.themeIndex];
					} else {
						color = ResourceIdSets.upIndicators[Util.themeIndex];
					}
				} else if (marketStatus.getFloatExtra("change", 0.0F) < 0.0F) {
					if (Util.signMultiplier == 1) {
						color = ResourceIdSets.downIndicatorsInverse[Util.themeIndex];
					} else {
						color = ResourceIdSets.downIndicators[Util.themeIndex];
					}
				}
				Util.applyChangeColor(getResources(), lastPriceView, marketStatus.getFloatExtra("change", 0.0F));
				Util.applyChangeColor(getResources(), changeView, marketStatus.getFloatExtra("change", 0.0F));
				Util.applyChangeColor(getResources(), changePctView, marketStatus.getFloatExtra("change", 0.0F));
				changeIndicator.setBackgroundResource(color);
			}
			break;
		}
		case 300: {
			ArrayList<HeadlineIntent> headLineNews = response.getParcelableArrayListExtra("body");
			// News rows with indicator 0 are skipped. For the others, the first stock row whose
			// code matches gets "has_news" set.
			for (HeadlineIntent news : headLineNews) {
				if (news.getIntExtra("news_indicator", 0) == 0) {
					continue;
				}
				for (MarketStatusIntent stock : stockList) {
					if (news.getIntExtra("stock_code", 0) == stock.getIntExtra("code", 0)) {
						stock.putExtra("has_news", news.getIntExtra("news_indicator", 0));
						break;
					}
				}
			}
			break;
		}
		case 320: {
			// Index constituents: the returned codes are sent on in a type-10 quote request, whose
			// 316 response fills the list.
			ArrayList<MarketStatusIntent> indexQuotes = response.getParcelableArrayListExtra("body");
			ArrayList<Integer> codes = new ArrayList<Integer>();
			for (MarketStatusIntent quote : indexQuotes) {
				codes.add(Integer.valueOf(quote.getIntExtra("code", -1)));
			}
			PairedFlagIntent quoteRequest = getRequest(10);
			quoteRequest.putExtra("code_list", codes);
			((MainActivity) getActivity()).sendRequest(quoteRequest, this);
			// As with the first load, polled reloads for SH-access users on non-streaming pages
			// skip the loading dialog.
			if (!streamingEnabled && ((MainActivity) getActivity()).hasShAccess()) {
				break;
			}
			((MainActivity) getActivity()).showLoadingDialogOnUiThread();
			break;
		}
		case 348: {
			ArrayList<MarketStatusIntent> warrantsQuotes = response.getParcelableArrayListExtra("body");
			// A successful underlying quote re-arms the single retry for the next failure. An
			// empty body leaves the header unchanged.
			relatedRetried = false;
			if (warrantsQuotes.size() > 0) {
				MarketStatusIntent marketStatus = warrantsQuotes.get(0);
				if (!codeMatched && marketStatus.hasExtra("suspense")
						&& marketStatus.getStringExtra("suspense").equals("Y")) {
					dialog = Util.buildOneButtonDialog(valleTroMainActivity,
							getResources().getString(R.string.suspension), getResources().getString(R.string.ok),
							null);
					dialog.show();
				}
				int code = marketStatus.getIntExtra("code", 0);
				if (!codeMatched && code == settings
						.getIntExtra(pageId == 17 ? "related_cbbc_stock_code" : "related_warrant_stock_code", 1)) {
					Util.logMessage(className, "code: " + code);
					if (relatedCodeView != null) {
						if (code != 0 && code < 100000) {
							relatedCodeView.setText(Util.formatNumberNoGrouping(code, 5, false));
						} else {
							relatedCodeView.setText(R.string.related_warrants_cbbcs_code);
						}
					}
					relatedCode = code;
					codeMatched = true;
				}
				if (updateTimeView != null) {
					updateTimeView.setText(DateFormats.dateTimeFormat
							.format(new Date(responseHeader.getLongExtra("last_update", 0L))));
				}
				if (descriptionView != null) {
					descriptionView.setText(marketStatus.getStringExtra("desp"));
				}
				if (lastPriceView != null) {
					if (marketStatus.getFloatExtra("last", 0.0F) == 0.0F) {
						marketStatus.putExtra("change", 0.0);
						marketStatus.putExtra("pct_change", 0.0);
					}
					lastPriceView
							.setText(Util.formatNumberSimple(marketStatus.getFloatExtra("last", 0.0F), -1, true, ""));
					changeView.setText(Util.formatNumberPlain(marketStatus.getFloatExtra("change", 0.0F), true, 2));
					changePctView.setText("("
							+ Util.formatNumberPlain(Math.abs(marketStatus.getFloatExtra("pct_change", 0.0F)), false,
									2)
							+ "%)");
					int color = 0;
					if (marketStatus.getFloatExtra("change", 0.0F) > 0.0F) {
						if (Util.signMultiplier == 1) {
							color = ResourceIdSets.upIndicatorsInverse[Util.themeIndex];
						} else {
							color = ResourceIdSets.upIndicators[Util.themeIndex];
						}
					} else if (marketStatus.getFloatExtra("change", 0.0F) < 0.0F) {
						if (Util.signMultiplier == 1) {
							color = ResourceIdSets.downIndicatorsInverse[Util.themeIndex];
						} else {
							color = ResourceIdSets.downIndicators[Util.themeIndex];
						}
					}
					Util.applyChangeColor(getResources(), lastPriceView, marketStatus.getFloatExtra("change", 0.0F));
					Util.applyChangeColor(getResources(), changeView, marketStatus.getFloatExtra("change", 0.0F));
					Util.applyChangeColor(getResources(), changePctView, marketStatus.getFloatExtra("change", 0.0F));
					changeIndicator.setBackgroundResource(color);
				}
			}
			break;
		}
		default:
			break;
		}
		// After any handled response, an idle scroll state is posted 500 ms later so the chart
		// controller loads charts for the rows now visible.
		updateCurrencyFooter();
		headerAdapter.notifyDataSetChanged();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				WatchListFragment.this.onScrollStateChanged(WatchListFragment.this.bounceListView,
						SCROLL_STATE_IDLE);
			}
		}, 500L);
	}

	/**
	 * Selects the underlying code for the related page; code 0 means the saved one. The code is
	 * stored under the page's key (CBBC on 17, warrant otherwise), then loaded with the order type
	 * saved at filter index 0 and persisted. When resumed is true, meaning a user choice, the
	 * header highlights and both related sorts are cleared. onResume calls it with resumed false
	 * so the saved sort stays.
	 */
	@Override
	public boolean onCodeSelected(int code) {
		String cbbcKey = "related_cbbc_stock_code";
		if (code == 0) {
			code = settings.getIntExtra(pageId == 17 ? "related_cbbc_stock_code" : "related_warrant_stock_code", 1);
		}
		refreshRequested = true;
		settings.putExtra(pageId != 17 ? "related_warrant_stock_code" : cbbcKey, code);
		loadRelatedStocks(code, settings.getIntArrayExtra(getPositionKeys()[0])[0]);
		AppSettingsStore.saveRelatedStockCodes(getActivity(), settings);
		if (resumed) {
			sortCodeView.setSelected(false);
			dataField1.setSelected(false);
			dataField2.setSelected(false);
			premiumHeader.setSelected(false);
			settings.putExtra("related_warrants_sorting", 0);
			settings.putExtra("related_cbbcs_sorting", 0);
		}
		return true;
	}

	/**
	 * Reload hook for the 3-second poll loop: connect pages reload their ranking and page 80
	 * reloads its index; other pages do nothing.
	 */
	public void refreshData() {
		switch (pageId) {
		case 78:
		case 87:
		case 106:
		case 107:
			loadTopConnectPage(filterSelection);
			break;
		case 80:
			loadIndexPage(filterSelection);
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights one of four market tabs from filterSelection[0]: 0 stocks, 1 warrants, 2 CBBCs, 3
	 * GEM.
	 */
	public void updateMarketTabs() {
		switch (filterSelection[0]) {
		case 0:
			stocksTabButton.setSelected(true);
			warrantsTabButton.setSelected(false);
			cbbcsTabButton.setSelected(false);
			gemTabButton.setSelected(false);
			break;
		case 1:
			stocksTabButton.setSelected(false);
			warrantsTabButton.setSelected(true);
			cbbcsTabButton.setSelected(false);
			gemTabButton.setSelected(false);
			break;
		case 2:
			stocksTabButton.setSelected(false);
			warrantsTabButton.setSelected(false);
			cbbcsTabButton.setSelected(true);
			gemTabButton.setSelected(false);
			break;
		case 3:
			stocksTabButton.setSelected(false);
			warrantsTabButton.setSelected(false);
			cbbcsTabButton.setSelected(false);
			gemTabButton.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Reports screen type 2 for this fragment.
	 */
	public int getScreenType() {
		return 2;
	}

	/**
	 * Replaces the chart controller each time, stopping and destroying the old one first. District
	 * is "SH" for pages 80 and 76 and for 78 or 87 with market index 1, "US" for page 100, and
	 * null otherwise. Category pages 26, 10, 11 and 12 rebuild categoryList from the SDK data
	 * master and load constituents. Other pages call reload() unless liveEnabled, in which case
	 * they only redraw.
	 */
	@Override
	protected void loadBinaryData() {
		if (chartController != null && chartController.isRunning()) {
			chartController.stop();
		}
		String indexId = null;
		if (chartController != null) {
			chartController.destroy();
			chartController = null;
		}
		// For example, page 87 with filterSelection[0] == 1 gets "SH", page 87 with 0 gets null,
		// and page 100 gets "US".
		String district = pageId != 80 && pageId != 76 && (pageId != 78 || filterSelection[0] != 1)
				&& (pageId != 87 || filterSelection[0] != 1) ? (pageId == 100 ? "US" : null) : "SH";
		// The controller's refresh only redraws the list while canRequest(null) allows requests.
		chartController = new ChartController(getActivity(), district) {
			@Override
			public void refresh() {
				if (!WatchListFragment.this.canRequest(null)) {
					return;
				}
				Util.logMessage("ChartController", "ChartController ack");
				WatchListFragment.this.headerAdapter.notifyDataSetChanged();
			}
		};
		chartController.start();
		chartController.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
		chartController.getViewManager().flushViews();
		// The chart callback goes to the base adapter only when it is the expandable one; the
		// plain adapter draws no charts.
		ListAdapter current = headerAdapter;
		while (current instanceof WrapperListAdapter) {
			current = ((WrapperListAdapter) current).getWrappedAdapter();
		}
		if (current instanceof ExpandableStockAdapter) {
			((ExpandableStockAdapter) current).setChartCallback(chartController);
		}
		switch (pageId) {
		case 26:
			indexId = "sectorInfo";
			break;
		case 10:
			indexId = "indicesInfo";
			break;
		case 11:
			indexId = "sectorInfo";
			break;
		case 12:
			indexId = "etfInfo";
			break;
		default:
			break;
		}
		if (indexId != null) {
			// categoryList is rebuilt from scratch, so saved selections must be mapped again to
			// positions afterwards.
			categoryList.clear();
			categoryMap = ((MWinnerApplication) getActivity().getApplication()).getSdk()
					.getDataMaster(indexId, Market.HK).getEntries();
			for (CharSequence key : categoryMap.keySet()) {
				MenuItem item = new MenuItem((DataRecord) categoryMap.get(key),
						AppUrls.marketOrder[settings.getIntExtra("language", 0)], key);
				// Only keys that have a record list become menu items, so positions in
				// categoryList skip empty categories.
				if (Util.getListFromMap(categoryMap, key) != null) {
					Util.logMessage(className, "mListConstituentsCategory:" + item.getTitle());
					Util.logMessage(className, "mListConstituentsCategory:" + item.toString());
					categoryList.add(item);
				}
			}
			// Saved filters hold category ids; mapTypeIndices turns them into positions before
			// loadConstituentPage indexes categoryList.
			if (filterSelection != null) {
				filterSelection = mapTypeIndices(filterSelection);
			}
			loadConstituentPage(filterSelection);
		} else if (!liveEnabled) {
			reload();
		} else {
			headerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the request for a type. The common extras are language, member id ("null" text when
	 * logged out) and is_update, which is true once rows are shown. Types map to high parts 0→136,
	 * 2→172/168/64/72 by page, 3→104, 4→56 (page 1, size 20), 5→176, 6→348, 7→184, 8→300, 9→320,
	 * 10→316, 12→336, 13→400 and 14→404. onResponse switches on these values. Unknown types, and
	 * type 2 on other pages, return null.
	 */
	@Override
	protected PairedFlagIntent createRequest(int type) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);
		// Both lookups read "language", so the effective default is 0.
		request.putExtra("language", settings.getIntExtra("language", settings.getIntExtra("language", 0)));
		MainActivity valleTroMainActivity = (MainActivity) getActivity();
		request.putExtra("member_id", valleTroMainActivity.isLoggedIn()
				? valleTroMainActivity.getUserSession().getStringExtra("member_id") : "null");
		request.putExtra("is_update", !stockList.isEmpty());
		switch (type) {
		case 0:
			request.setParts(136, 0);
			return request;
		case 2:
			switch (pageId) {
			case 26:
				request.setParts(172, 0);
				request.putExtra("quote_detail", 511);
				break;
			case 10:
				request.setParts(168, 0);
				break;
			case 11:
				request.setParts(64, 0);
				break;
			case 12:
				request.setParts(72, 0);
				break;
			default:
				return null;
			}
			request.putExtra("data_type", 2);
			return request;
		case 3:
			request.setParts(104, 0);
			return request;
		case 4:
			request.setParts(56, 0);
			request.putExtra("market_id", 1);
			request.putExtra("quote_detail", 511);
			request.putExtra("page_no", 1);
			request.putExtra("page_size", 20);
			return request;
		case 5:
			request.setParts(176, 0);
			return request;
		case 6:
			request.setParts(348, 0);
			request.putExtra("type_id", 1);
			request.putExtra("quality", 0);
			return request;
		case 7:
			request.setParts(184, 1);
			// Underlying quotes through type 7 always go out as a full load rather than an update,
			// overriding the common is_update.
			request.putExtra("is_update", false);
			request.putExtra("type_id", 1);
			return request;
		case 8:
			request.setHighPart(300);
			request.putExtra("language", settings.getIntExtra("language", 0));
			return request;
		case 9:
			request.setHighPart(320);
			request.putExtra("language", settings.getIntExtra("language", 0));
			return request;
		case 10:
			request.setHighPart(316);
			request.putExtra("language", settings.getIntExtra("language", 0));
			request.putExtra("quality", !valleTroMainActivity.hasShAccess() ? 2 : 0);
			return request;
		case 12:
			request.setHighPart(336);
			request.putExtra("quality", valleTroMainActivity.hasShAccess() ? 0 : 2);
			request.putExtra("language", settings.getIntExtra("language", 0));
			return request;
		case 13:
			request.setHighPart(400);
			request.putExtra("language", settings.getIntExtra("language", 0));
			request.putExtra("quality", 2);
			return request;
		case 14:
			request.setHighPart(404);
			return request;
		default:
			return null;
		}
	}

	/**
	 * Inflates the root layout, both list views, the popup content and the tutorial views. On
	 * connect pages popupListView is replaced by the list inside the A/H popup, so bindListeners
	 * wires that one. pageId must already be set by onPreCreateView.
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		View rootView = inflater.inflate(R.layout.fragment_watchlist, parent, false);
		bounceListView = (BounceListView) rootView.findViewById(R.id.bounce_list_view);
		editListView = (TouchInterceptor) rootView.findViewById(R.id.touch_interceptor_list_view);
		// popup window
		popupContent = inflater.inflate(R.layout.popup_content_watchlist_list_view, null, false);
		popupListView = (ListView) popupContent.findViewById(R.id.list_view);
		stocksTabButton = (Button) popupContent.findViewById(R.id.button_stocks);
		warrantsTabButton = (Button) popupContent.findViewById(R.id.button_warrants);
		cbbcsTabButton = (Button) popupContent.findViewById(R.id.button_cbbcs);
		gemTabButton = (Button) popupContent.findViewById(R.id.button_gem);
		if (pageId == 87 || pageId == 78 || pageId == 107 || pageId == 106) {
			ahPopupView = inflater.inflate(R.layout.popup_content_top_20_ah_list_view, null, false);
			aShareButton = (Button) ahPopupView.findViewById(R.id.button_a_share);
			hShareButton = (Button) ahPopupView.findViewById(R.id.button_h_share);
			szhkAShareButton = (Button) ahPopupView.findViewById(R.id.button_szhk_a_share);
			szhkHShareButton = (Button) ahPopupView.findViewById(R.id.button_szhk_h_share);
			popupListView = (ListView) ahPopupView.findViewById(R.id.list_view);
		}
		// tutorial layout
		tutorialLayout = (RelativeLayout) rootView.findViewById(R.id.layout_cms_watch_list_tut);
		tutorialImage = (ImageView) rootView.findViewById(R.id.image_view_cms_watch_list_tut);
		tutorialCloseButton = (Button) rootView.findViewById(R.id.button_cms_watch_list_close);
		noLongerShowCheckBox = (CheckBox) rootView.findViewById(R.id.check_box_no_longer_show);
		return rootView;
	}

	/**
	 * Inflates the aacloud panel, the list header and a vertical footer, then builds the adapter
	 * when there is none or the display level changed. The per-page data types, order labels and
	 * streamingEnabled are set, and refreshSortHeaders applies the saved sort.
	 */
	@Override
	protected void initViews(View rootView) {
		// AA cloud layout
		aacloudPanel = LayoutInflater.from(getActivity()).inflate(R.layout.view_aacloud_status_panel, bounceListView,
				false);
		restoreLayout = aacloudPanel.findViewById(R.id.layout_restore);
		backupLayout = aacloudPanel.findViewById(R.id.layout_backup);
		infoButton = (ImageButton) aacloudPanel.findViewById(R.id.button_info);
		loginStateView = (TextView) aacloudPanel.findViewById(R.id.text_view_login_state);
		loginNameView = (TextView) aacloudPanel.findViewById(R.id.text_view_login_name);
		aacloudContainer = aacloudPanel.findViewById(R.id.layout_aacloud_status_container);
		aacloudHeader = aacloudPanel.findViewById(R.id.layout_aacloud_status_header_container);
		aacloudFooter = aacloudPanel.findViewById(R.id.layout_aacloud_status_footer_container);
		arrowDownImage = (ImageView) aacloudPanel.findViewById(R.id.image_view_arrow_down);

		listHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_watchlist_header,
				bounceListView, false);
		// title bar
		relatedHeader = listHeaderView.findViewById(R.id.layout_related_stocks);
		updateTimeView = (TextView) listHeaderView.findViewById(R.id.text_view_related_stock_update_time);
		descriptionView = (TextView) listHeaderView.findViewById(R.id.text_view_related_stock_desp);
		relatedCodeView = (TextView) listHeaderView.findViewById(R.id.text_view_related_stock_input);
		lastPriceView = (TextView) listHeaderView.findViewById(R.id.text_view_related_last);
		changeView = (TextView) listHeaderView.findViewById(R.id.text_view_related_change);
		changePctView = (TextView) listHeaderView.findViewById(R.id.text_view_related_change_pct);
		relatedIndexButton = (Button) listHeaderView.findViewById(R.id.button_related_index);
		changeIndicator = listHeaderView.findViewById(R.id.view_related_change_indicator);
		// top bar
		sortCodeView = listHeaderView.findViewById(R.id.text_view_sort_code);
		lowHighHeader = (TextView) listHeaderView.findViewById(R.id.text_view_header_low_high);
		premiumHeader = (TextView) listHeaderView.findViewById(R.id.text_view_header_premium);
		changeHeader = (TextView) listHeaderView.findViewById(R.id.text_view_header_change);
		pctChangeHeader = (TextView) listHeaderView.findViewById(R.id.text_view_header_pct_change);
		if (changeHeader != null) {
			changeHeader.setText(R.string.watchlist_chg);
			pctChangeHeader.setText(R.string.watchlist_chg_pct);
		}
		dataField1 = (TextView) listHeaderView.findViewById(R.id.text_view_sort_data_field_1);
		dataField2 = (TextView) listHeaderView.findViewById(R.id.text_view_sort_data_field_2);

		// footer
		footerLayout = new LinearLayout(getActivity());
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		footerLayout.setLayoutParams(lp);
		footerLayout.setOrientation(LinearLayout.VERTICAL);

		comparator = new ExtraComparator();
		// stockList survives view re-creation, because an existing adapter keeps pointing at this
		// same list.
		if (stockList == null) {
			stockList = new ArrayList<MarketStatusIntent>();
		}
		// Display level 1, or page 100, uses the plain StockListAdapter; otherwise the expandable
		// adapter is wrapped in a toggle adapter, and the sectioned adapter wraps either one.
		if (headerAdapter == null || displayLevel != settings.getIntExtra("data_display_level", 2)) {
			displayLevel = settings.getIntExtra("data_display_level", 2);
			if (displayLevel != 1 && pageId != 100) {
				StockListAdapter expandableStockAdapter = new ExpandableStockAdapter(getActivity(), stockList,
						chartController, this);
				expandableStockAdapter.setWarrantsVisible(pageId == 16 || pageId == 17);
				expandableStockAdapter.setUseCallPutLabels(pageId == 16);
				ExpandableToggleAdapter expandableToggleAdapter = new ExpandableToggleAdapter<MarketStatusIntent>(
						expandableStockAdapter, this);
				expandableStockAdapter.setBidAskVisible(((MainActivity) getActivity()).hasFullAccess());
				expandableStockAdapter.setShowDelay(pageId == 76);
				headerAdapter = new SectionedListAdapter2<MarketStatusIntent, Object>(getActivity(),
						expandableToggleAdapter, R.layout.list_item_header);
			} else {
				StockListAdapter stockListAdapter = new StockListAdapter(getActivity(), stockList);
				stockListAdapter.setWarrantsVisible(pageId == 16 || pageId == 17);
				stockListAdapter.setUseCallPutLabels(pageId == 16);
				stockListAdapter.setBidAskVisible(((MainActivity) getActivity()).hasFullAccess());
				stockListAdapter.setShowDelay(pageId == 76);
				headerAdapter = new SectionedListAdapter2<MarketStatusIntent, Object>(getActivity(), stockListAdapter,
						R.layout.list_item_header);
			}
		}
		// A copy is taken so edits stay local until event 21 saves them to settings.
		if (pageId == 76) {
			codeList = new ArrayList<Integer>(settings.getIntegerArrayListExtra("latest_search_sh"));
		} else {
			codeList = new ArrayList<Integer>(settings.getIntegerArrayListExtra("latest_search"));
		}
		itemList = new ArrayList<MarketStatusIntent>();
		editAdapter = new EditListAdapter(getActivity(), itemList, this);
		categoryList = new ArrayList<MenuItem>();
		// Each page gets its own set of display modes; the order here is the order of the
		// data-type popup and of dataTypeSelection indices.
		switch (pageId) {
		case 1:
			dataTypeIds = new int[] { 0, 1, 2, 3 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover), getString(R.string.data_type_pe_yield),
					getString(R.string.data_type_nav_update_premium) };
			break;
		case 76:
			dataTypeIds = new int[] { 0, 1, 2 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover), getString(R.string.data_type_pe_yield) };
			break;
		case 78:
			dataTypeIds = new int[] { 0, 1 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover) };
			break;
		case 80:
			dataTypeIds = new int[] { 0, 1, 2 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover), getString(R.string.data_type_pe_yield) };
			break;
		case 87:
			dataTypeIds = new int[] { 0, 1 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover) };
			break;
		case 100:
			dataTypeIds = new int[] { 0, 1, 2, 3 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover), getString(R.string.data_type_pe_yield),
					getString(R.string.data_type_nav_update_premium) };
			break;
		case 16:
		case 17:
			dataTypeIds = new int[] { 0, 1 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover) };
			break;
		case 25:
			// Page 25 chooses high or low columns from the saved filter, the same way
			// load52WeekPage does.
			if (settings.getIntArrayExtra(getPositionKeys()[0])[0] == 0) {
				dataTypeIds = new int[] { 0, 6 };
				dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
						getString(R.string.data_type_today_52w_hi) };
			} else {
				dataTypeIds = new int[] { 0, 8 };
				dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
						getString(R.string.data_type_today_52w_lo) };
			}
			break;
		case 26:
			dataTypeIds = new int[] { 0, 1, 2, 4, 5 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover), getString(R.string.data_type_pe_yield),
					getString(R.string.data_type_mkt_cap_10d_chg_pct),
					getString(R.string.data_type_1m_chg_pct_2m_chg_pct) };
			break;
		case 106:
		case 107:
			dataTypeIds = new int[] { 0, 1 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover) };
			break;
		case 9:
			dataTypeIds = new int[] { 0, 1 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover) };
			break;
		case 10:
		case 11:
			dataTypeIds = new int[] { 0, 1, 2 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover), getString(R.string.data_type_pe_yield) };
			break;
		case 12:
			dataTypeIds = new int[] { 0, 1, 3 };
			dataTypeLabels = new String[] { getString(R.string.data_type_chg_chg_pct),
					getString(R.string.data_type_volume_turnover), getString(R.string.data_type_nav_update_premium) };
			break;
		default:
			break;
		}

		switch (pageId) {
		case 16:
			sortFieldNames = getResources().getStringArray(R.array.related_warrants_type);
			break;
		case 17:
			sortFieldNames = getResources().getStringArray(R.array.related_cbbcs_type);
			break;
		case 25:
			sortFieldNames = getResources().getStringArray(R.array._52_week_high_low_type);
			break;
		default:
			break;
		}

		popupItems = new ArrayList<String>();
		popupAdapter = new PopupListAdapter(getActivity(), popupItems);
		if (pageId != 76 && pageId != 80 && pageId != 77 && pageId != 78 && pageId != 106) {
			streamingEnabled = true;
		} else {
			streamingEnabled = false;
		}
		// Sort headers are set up last because they need dataTypeIds, the adapter and the header
		// views.
		refreshSortHeaders(rootView);
	}

	/**
	 * Back while the normal list is hidden, meaning edit mode, restores the backups and leaves
	 * edit mode, and consumes the key.
	 */
	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !bounceListView.isShown()) {
			exitSize = itemList.size();
			exitSearchMode();
			return true;
		}
		return super.onKeyEvent(keyCode, keyEvent);
	}

	/**
	 * Reads the settings and the page id from the first entry of the saved page stack. This must
	 * run before createView and initViews, which branch on pageId. relatedCode is seeded from the
	 * page's saved underlying code (default 1).
	 */
	@Override
	protected void onPreCreateView(Bundle bundle) {
		super.onPreCreateView(bundle);
		settings = ((MainActivity) getActivity()).getAppSettings();
		args = getArguments();
		pageId = settings.getIntegerArrayListExtra("page_stack").get(0);
		relatedCode = settings.getIntExtra(pageId == 17 ? "related_cbbc_stock_code" : "related_warrant_stock_code", 1);
	}

	/**
	 * Handles top-bar events by id. They cover refreshing latest-search lists (1), the category
	 * and tab popups (47, 14), switching between pages 1 and 76 (50), reapplying sort headers
	 * (54), the filter, data-type and order popups (9, 10, 15), and entering (20) and saving (21)
	 * edit mode. Other ids go to onReceiveEvent.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onEventClick(int eventId, View view) {
		MainActivity valleTroMainActivity = (MainActivity) getActivity();
		switch (eventId) {
		case 1:
			if (pageId != 1 && pageId != 76) {
				super.onEventClick(eventId, view);
			} else {
				// Event 1 on latest-search pages reloads the codes from settings and requests
				// quotes, instead of the base refresh.
				codeList.clear();
				codeList.addAll(settings.getIntegerArrayListExtra(pageId != 76 ? "latest_search" : "latest_search_sh"));
				reloadList(dataTypeSelection);
			}
			break;
		case 47: {
			popupMode = 2;
			String[] categorys = getResources().getStringArray(R.array.top20_category_list);
			popupItems.clear();
			for (int i = 0; i < categorys.length; i++) {
				popupItems.add(categorys[i]);
			}
			popupAdapter.setSelectedPosition(filterSelection[1]);
			popupAdapter.notifyDataSetChanged();
			valleTroMainActivity.showWithResource(view, R.string.popup_window_desp, ahPopupView);
			updateAhTabs();
			break;
		}
		case 50:
			if (pageId == 1) {
				settings.putExtra("last_access_page", 76);
				valleTroMainActivity.openPage(76);
			} else if (pageId == 76) {
				settings.putExtra("last_access_page", 1);
				valleTroMainActivity.openPage(1);
			}
			break;
		case 54:
			refreshSortHeaders(getView());
			break;
		case 9:
			// Opening a second popup while a dialog is up is ignored.
			if (((MainActivity) getActivity()).isDialogShowing()) {
				return;
			}
			popupMode = 0;
			if (pageId == 80) {
				String[] indexes = getResources().getStringArray(R.array.watch_list_a_share_index);
				popupItems.clear();
				for (int i = 0; i < indexes.length; i++) {
					popupItems.add(indexes[i]);
				}
				valleTroMainActivity.showListPopupByResId(view, R.string.popup_window_desp, popupItems, this,
						filterSelection[0]);
			} else {
				// Page 12 puts "all" first. For example, with 3 categories the popup shows ["all",
				// c0, c1, c2], which matches the offset mapTypeIndices and loadConstituentPage
				// expect.
				int count = categoryList.size() + (pageId == 12 ? 1 : 0);
				String[] categorys = new String[count];
				int j = 1;
				if (pageId == 12) {
					categorys[0] = getString(R.string.watchlist_all);
				} else {
					j = 0;
				}
				for (int i = 0; j < count && i < categoryList.size(); i++, j++) {
					categorys[j] = categoryList.get(i).toString();
				}
				popupItems.clear();
				for (int k = 0; k < count; k++) {
					popupItems.add(categorys[k]);
				}
				valleTroMainActivity.showListPopupByResId(view, R.string.popup_window_desp, popupItems, this,
						filterSelection[0]);
			}
			break;
		case 10:
			popupMode = 1;
			popupItems.clear();
			for (int i = 0; i < dataTypeLabels.length; i++) {
				popupItems.add(dataTypeLabels[i].toString());
			}
			// Zoom mode uses a custom popup with the change/percent-change label as an extra
			// argument, while normal mode uses the plain list popup.
			if (settings.getBooleanExtra("zoom", false)) {
				valleTroMainActivity.showCustomListPopup(view, getString(R.string.popup_window_desp), "", popupItems,
						this, dataTypeSelection[0], true, getString(R.string.data_type_chg_chg_pct));
				return;
			}
			valleTroMainActivity.showListPopupByResId(view, R.string.popup_window_desp, popupItems, this,
					dataTypeSelection[0]);
			return;
		case 14: {
			popupMode = 2;
			String[] categorys = getResources().getStringArray(R.array.top20_category_list);
			popupItems.clear();
			for (int i = 0; i < categorys.length; i++) {
				popupItems.add(categorys[i]);
			}
			popupAdapter.setSelectedPosition(filterSelection[1]);
			popupAdapter.notifyDataSetChanged();
			valleTroMainActivity.showWithResource(view, R.string.popup_window_desp, popupContent);
			updateMarketTabs();
			break;
		}
		// The order popup mode follows the page: 16 is warrants (4), 17 is CBBCs (5) and 25 is
		// 52-week (3). Other pages keep the previous mode.
		case 15:
			if (pageId == 16) {
				popupMode = 4;
			} else if (pageId == 17) {
				popupMode = 5;
			} else if (pageId == 25) {
				popupMode = 3;
			}
			popupItems.clear();
			for (int i = 0; i < sortFieldNames.length; i++) {
				popupItems.add(sortFieldNames[i]);
			}
			valleTroMainActivity.showListPopupByResId(view, R.string.popup_window_desp, popupItems, this,
					filterSelection[0]);
			return;
		// Entering edit mode shows the drag list and takes shallow backups of the rows and codes,
		// used when the edit is cancelled.
		case 20:
			bounceListView.setVisibility(View.GONE);
			editListView.setVisibility(View.VISIBLE);
			editAdapter.notifyDataSetChanged();
			itemListBackup = (ArrayList<MarketStatusIntent>) itemList.clone();
			codeListBackup = (ArrayList<Integer>) codeList.clone();
			backupSize = itemListBackup.size();
			break;
		// Saving an edit shows the edited order, makes it the new backup, clears the saved sort,
		// stores the codes with a timestamp, requests fresh quotes and backs up without the
		// once-only check.
		case 21:
			bounceListView.setVisibility(View.VISIBLE);
			editListView.setVisibility(View.GONE);
			headerAdapter.clearAll();
			stockList.clear();
			stockList.addAll(itemList);
			itemListBackup.clear();
			itemListBackup.addAll(itemList);
			codeListBackup.clear();
			codeListBackup.addAll(codeList);
			if (Util.themeIndex != 2 && Util.themeIndex != 3) {
				((TextView) sortCodeView).setShadowLayer(1.0F, 1.0F, 1.0F,
						getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				if (changeHeader != null) {
					changeHeader.setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
					pctChangeHeader.setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				}
				dataField1.setShadowLayer(1.0F, 1.0F, 1.0F,
						getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				dataField2.setShadowLayer(1.0F, 1.0F, 1.0F,
						getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
			}
			sortCodeView.setSelected(false);
			dataField1.setSelected(false);
			dataField2.setSelected(false);
			headerAdapter.notifyDataSetChanged();
			settings.putExtra(getSortingKey(), 0);
			AppSettingsStore.saveSortingOptions(getActivity(), settings);
			if (pageId == 76) {
				settings.putIntegerArrayListExtra("latest_search_sh", codeList);
				settings.putExtra("a_share_latest_search_last_update_time",
						DateFormats.dateTimeFormat.format(new Date(Util.currentTimeWithOffset())));
				AppSettingsStore.saveLatestSearchSh(getActivity(), settings);
			} else {
				settings.putIntegerArrayListExtra("latest_search", codeList);
				settings.putExtra("latest_search_last_update_time",
						DateFormats.dateTimeFormat.format(new Date(Util.currentTimeWithOffset())));
				AppSettingsStore.saveLatestSearch(getActivity(), settings);
			}
			reloadList(dataTypeSelection);
			backupPortfolio(false);
			break;
		default:
			// Event ids not listed go to onReceiveEvent, not to the base onEventClick.
			super.onReceiveEvent(eventId);
			break;
		}
	}

	/**
	 * Wires the views. In portrait, latest-search pages get the aacloud panel as the first list
	 * header and a localized tutorial image; in landscape they get landscape tutorial images.
	 * Headers and the footer are added before setAdapter, the order ListView required before API
	 * 19. Sort headers get click listeners except on top-20 and connect pages, where their arrows
	 * are removed.
	 */
	@Override
	protected void bindListeners(View rootView) {
		int language = settings.getIntExtra("language", 0);
		// Language 0, 1 and 2 choose among three tutorial images; other values leave the tutorial
		// image unset.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			if (pageId == 1 || pageId == 76) {
				MainActivity valleTroMainActivity = (MainActivity) getActivity();
				loginStateView.setText(valleTroMainActivity.isLoggedIn() ? R.string.price_alert_account_logged_in
						: R.string.price_alert_account_not_log_in);
				if (valleTroMainActivity.isLoggedIn()) {
					loginNameView.setText(valleTroMainActivity.getUserSession().getStringExtra("user_id"));
					loginNameView.setVisibility(View.VISIBLE);
				}
				bounceListView.addHeaderView(aacloudPanel, null, false);
				infoButton.setOnClickListener(this);
				restoreLayout.setOnClickListener(this);
				backupLayout.setOnClickListener(this);
				aacloudHeader.setOnClickListener(this);
				aacloudFooter.setOnClickListener(this);
				switch (language) {
				case 0:
					tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_en_female);
					break;
				case 1:
					tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_sc_female);
					break;
				case 2:
					tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_tc_female);
					break;
				default:
					break;
				}
			}
		} else {
			if (pageId == 1 || pageId == 76) {
				switch (language) {
				case 0:
					tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_en_female);
					break;
				case 1:
					tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_sc_female);
					break;
				case 2:
					tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_tc_female);
					break;
				default:
					break;
				}
			}
		}
		// The list header holds the sort columns and the related-stock bar; the footer holds the
		// exchange-rate lines.
		bounceListView.addHeaderView(listHeaderView, null, false);
		bounceListView.addFooterView(footerLayout, null, false);
		bounceListView.setAdapter(headerAdapter);
		bounceListView.setOnItemClickListener(this);
		bounceListView.setOnItemLongClickListener(this);
		tutorialCloseButton.setOnClickListener(this);
		tutorialLayout.setOnClickListener(this);
		if (displayLevel != 1) {
			bounceListView.setOnScrollListener(this);
		}
		// Users with full access on pages 1, 9, 16 and 17 get the refresh header hidden and no
		// refresh listener.
		if (((MainActivity) getActivity()).hasFullAccess()) {
			if (pageId != 1 && pageId != 9 && pageId != 16 && pageId != 17) {
				bounceListView.setOnRefreshListener(this);
			} else {
				bounceListView.setBouceRefreshHeaderVisibility(View.INVISIBLE);
			}
		} else {
			bounceListView.setOnRefreshListener(this);
		}
		editListView.setAdapter(editAdapter);
		editListView.setDropListener(this);
		// A layout without the data field headers still lets the code header sort, except on
		// top-20 and connect pages.
		if (dataField1 != null) {
			if (pageId != 9 && pageId != 78 && pageId != 87 && pageId != 107 && pageId != 106) {
				dataField1.setOnClickListener(this);
				dataField2.setOnClickListener(this);
				if (changeHeader != null) {
					changeHeader.setOnClickListener(this);
					pctChangeHeader.setOnClickListener(this);
				}
				premiumHeader.setOnClickListener(this);
				sortCodeView.setOnClickListener(this);
			} else {
				((TextView) sortCodeView).setCompoundDrawables(null, null, null, null);
				dataField1.setCompoundDrawables(null, null, null, null);
				dataField2.setCompoundDrawables(null, null, null, null);
				if (changeHeader != null) {
					changeHeader.setCompoundDrawables(null, null, null, null);
					pctChangeHeader.setCompoundDrawables(null, null, null, null);
				}
			}
		} else {
			if (pageId != 9 && pageId != 78 && pageId != 87 && pageId != 107 && pageId != 106) {
				sortCodeView.setOnClickListener(this);
			}
		}
		// In landscape, pages 10 and 80 switch to mode 2 and the listed pages set their secondary
		// labels; the header then takes its fixed landscape height.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (pageId == 10 || pageId == 80) {
				ListAdapter current = headerAdapter.getAdapterFor(0);
				while (current instanceof WrapperListAdapter) {
					current = ((WrapperListAdapter) current).getWrappedAdapter();
				}
				if (current instanceof StockListAdapter) {
					((StockListAdapter) current).setDisplayMode(2);
				}
			} else if (pageId == 78) {
				setSecondaryLabels(1);
			} else if (pageId != 87 && pageId != 106 && pageId != 107) {
				setSecondaryLabels(0);
			} else {
				setSecondaryLabels(1);
			}
			listHeaderView.getLayoutParams().height = getResources()
					.getDimensionPixelOffset(R.dimen.watch_list_stock_header);
		} else {
			if (pageId != 78 && pageId != 87 && pageId != 106 && pageId != 107) {
				setSecondaryLabels(0);
			} else {
				setSecondaryLabels(1);
			}
		}
		// Only the related pages show the related-stock bar; elsewhere it is hidden and the header
		// shrinks to its fixed height.
		if (relatedHeader != null) {
			if (pageId != 16 && pageId != 17) {
				relatedHeader.setVisibility(View.GONE);
				listHeaderView.getLayoutParams().height = getResources()
						.getDimensionPixelOffset(R.dimen.watch_list_stock_header);
			} else {
				relatedHeader.setVisibility(View.VISIBLE);
				relatedCodeView.setOnClickListener(this);
				relatedIndexButton.setOnClickListener(this);
			}
		}
		// Popup items, whether from popupContent or the A/H popup, report clicks to onItemClick as
		// PopupListAdapter clicks.
		popupListView.setAdapter(popupAdapter);
		popupListView.setOnItemClickListener(this);
		stocksTabButton.setOnClickListener(this);
		warrantsTabButton.setOnClickListener(this);
		cbbcsTabButton.setOnClickListener(this);
		gemTabButton.setOnClickListener(this);
		if (aShareButton != null && hShareButton != null && szhkAShareButton != null && szhkHShareButton != null) {
			aShareButton.setOnClickListener(this);
			hShareButton.setOnClickListener(this);
			szhkAShareButton.setOnClickListener(this);
			szhkHShareButton.setOnClickListener(this);
		}
		// The bid/ask column is made INVISIBLE rather than GONE without full access, so the row
		// keeps its column positions.
		if (rootView.findViewById(R.id.layout_bid_ask) != null) {
			rootView.findViewById(R.id.layout_bid_ask).setVisibility(
					!((MainActivity) getActivity()).hasFullAccess() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Moves a dragged row and its code together so codeList and itemList stay index-aligned. For
	 * example, from 0 to 2 turns [a, b, c] into [b, c, a].
	 */
	@Override
	public void drop(int from, int to) {
		Integer code = codeList.remove(from);
		codeList.add(to, code);
		ArrayList<MarketStatusIntent> items = itemList;
		items.add(to, items.remove(from));
		editAdapter.notifyDataSetChanged();
	}

	/**
	 * Empty hook; the loaders call it after sending each request.
	 */
	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
	}

	/**
	 * Handles clicks on header columns, popup tabs, tutorial, aacloud and dialog views. Every
	 * shadow is first reset to the theme color, so only a newly selected header gets black. Tab
	 * buttons only change filterSelection and the highlight; the data reloads when a popup item is
	 * chosen.
	 */
	@Override
	public void onClick(View view) {
		MainActivity valleTroMainActivity = (MainActivity) getActivity();
		int dataType = 2;
		if (Util.themeIndex != 2 && Util.themeIndex != 3) {
			if (sortCodeView != null) {
				((TextView) sortCodeView).setShadowLayer(1.0F, 1.0F, 1.0F,
						getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
			}
			if (changeHeader != null) {
				changeHeader.setShadowLayer(1.0F, 1.0F, 1.0F,
						getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
			}
			if (pctChangeHeader != null) {
				pctChangeHeader.setShadowLayer(1.0F, 1.0F, 1.0F,
						getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
			}
			if (dataField1 != null) {
				dataField1.setShadowLayer(1.0F, 1.0F, 1.0F,
						getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
			}
			if (dataField2 != null) {
				dataField2.setShadowLayer(1.0F, 1.0F, 1.0F,
						getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
			}
			if (premiumHeader != null) {
				((TextView) premiumHeader).setShadowLayer(1.0F, 1.0F, 1.0F,
						getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
			}
		}
		// Shares one switch across all clickable views in the header, popups, dialogs and the edit
		// list.
		switch (view.getId()) {
		case R.id.button_a_share:
			filterSelection[0] = 1;
			updateAhTabs();
			break;
		case R.id.button_cbbcs:
			filterSelection[0] = 2;
			updateMarketTabs();
			break;
		case R.id.button_cms_watch_list_close:
			tutorialLayout.setVisibility(View.GONE);
			if (noLongerShowCheckBox.isChecked()) {
				settings.putExtra("finish_watch_list_tutorial", true);
			}
			AppSettingsStore.saveFinishWatchListTutorial(getContext(), settings);
			break;
		case R.id.button_delete:
			// The edit row stores its position under tag_key_edit_position. The confirm dialog
			// removes that index from both lists so they stay aligned.
			selectedPosition = (Integer) view.getTag(R.string.tag_key_edit_position);
			dialog = Util.buildConfirmDialog(getActivity(), getString(R.string.portfolio_confirm_delete),
					getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							WatchListFragment.this.codeList.remove(WatchListFragment.this.selectedPosition);
							WatchListFragment.this.itemList.remove(WatchListFragment.this.selectedPosition);
							WatchListFragment.this.editAdapter.notifyDataSetChanged();
						}
					}, getString(R.string.cancel), null);
			dialog.show();
			break;
		case R.id.button_gem:
			filterSelection[0] = 3;
			updateMarketTabs();
			break;
		case R.id.button_h_share:
			filterSelection[0] = 0;
			updateAhTabs();
			break;
		case R.id.button_info:
			dialog = createMessageDialog(null, getString(R.string.setting_aa_cloud_backup_info), 0, Gravity.START);
			dialog.show();
			break;
		case R.id.button_popup_confirm:
			if (dialog != null) {
				dialog.dismiss();
			}
			break;
		case R.id.button_related_index: {
			popupMode = 6;
			ArrayList<String> cbbcsAndWarrantsIndexPopupItems = new ArrayList<String>();
			String[] cbbcIndex = getResources().getStringArray(R.array.related_warrants_cbbcs_index);
			for (int i = 0; i < cbbcIndex.length; i++) {
				cbbcsAndWarrantsIndexPopupItems.add(cbbcIndex[i]);
			}
			// The index popup preselects entry 1 when the saved code is above 110000 and entry 0
			// otherwise, so the code 110000 itself preselects 0.
			if (pageId == 16) {
				if (settings.getIntExtra("related_warrant_stock_code", 0) > 110000) {
					valleTroMainActivity.showListPopupByRes(R.string.popup_window_desp, cbbcsAndWarrantsIndexPopupItems,
							this, 1);
				} else {
					valleTroMainActivity.showListPopupByRes(R.string.popup_window_desp, cbbcsAndWarrantsIndexPopupItems,
							this, 0);
				}
			} else {
				if (settings.getIntExtra("related_cbbc_stock_code", 0) > 110000) {
					valleTroMainActivity.showListPopupByRes(R.string.popup_window_desp, cbbcsAndWarrantsIndexPopupItems,
							this, 1);
				} else {
					valleTroMainActivity.showListPopupByRes(R.string.popup_window_desp, cbbcsAndWarrantsIndexPopupItems,
							this, 0);
				}
			}
			break;
		}
		case R.id.button_stocks:
			filterSelection[0] = 0;
			updateMarketTabs();
			break;
		case R.id.button_szhk_a_share:
			filterSelection[0] = 3;
			updateAhTabs();
			break;
		case R.id.button_szhk_h_share:
			filterSelection[0] = 2;
			updateAhTabs();
			break;
		case R.id.button_warrants:
			filterSelection[0] = 1;
			updateMarketTabs();
			break;
		case R.id.layout_aacloud_status_footer_container:
			arrowDownImage.setVisibility(View.VISIBLE);
			aacloudContainer.setVisibility(View.GONE);
			break;
		case R.id.layout_aacloud_status_header_container:
			arrowDownImage.setVisibility(View.INVISIBLE);
			aacloudContainer.setVisibility(View.VISIBLE);
			break;
		case R.id.layout_backup: {
			Bundle bundle = new Bundle();
			bundle.putInt("type", 100);
			bundle.putInt("page", pageId);
			valleTroMainActivity.handleFullScreenRequest(102, bundle, R.id.container_surface_2);
			break;
		}
		case R.id.layout_chart: {
			// The chart view carries its code text as a tag under its own id. Page 100 and
			// untagged views do nothing; non-HK codes open page 75, others page 8.
			String code = (String) view.getTag(view.getId());
			if (code == null || pageId == 100) {
				break;
			}
			settings.putExtra("last_access_page", 8);
			TeletextIntent launch = valleTroMainActivity.getChartSettings();
			launch.putExtra("from_page", pageId);
			// Non-HK codes are saved under "stock_id_sh", HK codes under "stock_id".
			if (Util.isNotHkCode(code)) {
				launch.putExtra("stock_id_sh", code);
				AppSettingsStore.saveStockIds(valleTroMainActivity, launch);
				valleTroMainActivity.openPage(75);
				break;
			}
			launch.putExtra("stock_id", code);
			AppSettingsStore.saveStockIds(valleTroMainActivity, launch);
			valleTroMainActivity.openPage(8);
			break;
		}
		case R.id.layout_restore: {
			Bundle bundle = new Bundle();
			bundle.putInt("type", 200);
			bundle.putInt("page", pageId);
			valleTroMainActivity.handleFullScreenRequest(102, bundle, R.id.container_surface_2);
			break;
		}
		case R.id.text_view_header_change:
		case R.id.text_view_header_pct_change: {
			// Change headers cycle the sort: from unsorted, code or a data field to change (4),
			// from 4 to percent change (5), and from 5 back to unsorted, which restores itemList
			// order. For example, a saved 4 gives offset 1, saves 5 and sorts by "pct_change".
			ListAdapter current = headerAdapter.getAdapterFor(0);
			while (current instanceof WrapperListAdapter) {
				current = ((WrapperListAdapter) current).getWrappedAdapter();
			}
			if (current instanceof StockListAdapter) {
				((StockListAdapter) current).getDisplayMode();
			}
			// Saved values outside 0-5 give offset 0, which saves 4 and sorts by change without
			// updating the highlights.
			int sorting = settings.getIntExtra(getSortingKey(), 0);
			int orderTypeOffset;
			if (sorting == 0 || sorting == 1 || sorting == 2 || sorting == 3) {
				sortCodeView.setSelected(false);
				changeHeader.setSelected(true);
				if (Util.themeIndex != 2 && Util.themeIndex != 3) {
					changeHeader.setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
				}
				pctChangeHeader.setSelected(false);
				premiumHeader.setSelected(false);
				dataField1.setSelected(false);
				dataField2.setSelected(false);
				orderTypeOffset = 0;
			} else if (sorting == 4) {
				sortCodeView.setSelected(false);
				changeHeader.setSelected(false);
				pctChangeHeader.setSelected(true);
				if (Util.themeIndex != 2 && Util.themeIndex != 3) {
					pctChangeHeader.setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
				}
				premiumHeader.setSelected(false);
				dataField1.setSelected(false);
				dataField2.setSelected(false);
				orderTypeOffset = 1;
			} else if (sorting == 5) {
				sortCodeView.setSelected(false);
				changeHeader.setSelected(false);
				pctChangeHeader.setSelected(false);
				premiumHeader.setSelected(false);
				dataField1.setSelected(false);
				dataField2.setSelected(false);
				// back to unsorted
				orderTypeOffset = -4;
			} else {
				orderTypeOffset = 0;
			}
			// The stored value is offset + 4, so offset -4 stores 0 (unsorted).
			settings.putExtra(getSortingKey(), orderTypeOffset + 4);
			AppSettingsStore.saveSortingOptions(getActivity(), settings);
			if (orderTypeOffset < 0) {
				stockList.clear();
				stockList.addAll(itemList);
				headerAdapter.notifyDataSetChanged();
				break;
			}
			String[] propertyKeys = new String[] { "change", "pct_change" };
			sortByField(false, propertyKeys[orderTypeOffset], 1);
			break;
		}
		case R.id.text_view_header_premium:
			// The premium header toggles between sort value 2 (premium percent, descending) and
			// unsorted.
			if (settings.getIntExtra(getSortingKey(), 0) != 2) {
				sortCodeView.setSelected(false);
				if (changeHeader != null) {
					changeHeader.setSelected(false);
					pctChangeHeader.setSelected(false);
				}
				dataField1.setSelected(false);
				dataField2.setSelected(false);
				premiumHeader.setSelected(true);
				if (Util.themeIndex != 2 && Util.themeIndex != 3) {
					((TextView) premiumHeader).setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(R.color.black));
				}
				settings.putExtra(getSortingKey(), 2);
				sortByField(false, "premium_pct", 1);
				AppSettingsStore.saveSortingOptions(getActivity(), settings);
				break;
			}
			sortCodeView.setSelected(false);
			dataField1.setSelected(false);
			dataField2.setSelected(false);
			premiumHeader.setSelected(false);
			settings.putExtra(getSortingKey(), 0);
			AppSettingsStore.saveSortingOptions(getActivity(), settings);
			stockList.clear();
			stockList.addAll(itemList);
			headerAdapter.notifyDataSetChanged();
			break;
		case R.id.text_view_related_stock_input:
			((MainActivity) getActivity()).showSelectionDialog((TextView) view, this, 5, false);
			break;
		case R.id.text_view_sort_code:
			// The code header toggles. If selected, it restores itemList order and stores 0. If
			// not, it sorts by code ascending, with comparator data type 3 on page 100 and 0
			// elsewhere, and stores 1. The selection flag flips after either branch.
			if (sortCodeView.isSelected()) {
				stockList.clear();
				stockList.addAll(itemList);
				settings.putExtra(getSortingKey(), 0);
				headerAdapter.notifyDataSetChanged();
			} else {
				if (dataField1 != null) {
					dataField1.setSelected(false);
					dataField2.setSelected(false);
					premiumHeader.setSelected(false);
				}
				if (changeHeader != null) {
					changeHeader.setSelected(false);
					pctChangeHeader.setSelected(false);
				}
				settings.putExtra(getSortingKey(), 1);
				if (pageId == 100) {
					sortByField(true, "code", 3);
				} else {
					sortByField(true, "code", 0);
				}
			}
			sortCodeView.setSelected(!sortCodeView.isSelected());
			if (Util.themeIndex != 2 && Util.themeIndex != 3 && sortCodeView.isSelected()) {
				((TextView) sortCodeView).setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
			}
			AppSettingsStore.saveSortingOptions(getActivity(), settings);
			break;
		case R.id.text_view_sort_data_field_1:
		case R.id.text_view_sort_data_field_2: {
			// Data-field headers cycle the sort. A saved 3 goes back to unsorted (offset -2 stores
			// 0). A saved 0, 1, 4 or 5, outside mode 3, picks field 1 (2). A saved 2, or mode 3
			// where field 1 is hidden, picks field 2 (3). Other values store 2 and keep the
			// highlights.
			ListAdapter current = headerAdapter.getAdapterFor(0);
			while (current instanceof WrapperListAdapter) {
				current = ((WrapperListAdapter) current).getWrappedAdapter();
			}
			int dataDisplayMode;
			if (current instanceof StockListAdapter) {
				dataDisplayMode = ((StockListAdapter) current).getDisplayMode();
			} else {
				dataDisplayMode = -1;
			}
			// The offset is used both to build the stored value (offset + 2) and as the index into
			// the field names.
			int sorting = settings.getIntExtra(getSortingKey(), 0);
			int orderTypeOffset;
			if (sorting == 3) {
				sortCodeView.setSelected(false);
				if (changeHeader != null) {
					changeHeader.setSelected(false);
					pctChangeHeader.setSelected(false);
				}
				premiumHeader.setSelected(false);
				dataField1.setSelected(false);
				dataField2.setSelected(false);
				// back to unsorted
				orderTypeOffset = -2;
			} else if (sorting != 0 && sorting != 1 && sorting != 2 && sorting != 4 && sorting != 5) {
				orderTypeOffset = 0;
			} else if (sorting != 2 && dataDisplayMode != 3) {
				sortCodeView.setSelected(false);
				if (changeHeader != null) {
					changeHeader.setSelected(false);
					pctChangeHeader.setSelected(false);
				}
				premiumHeader.setSelected(false);
				dataField1.setSelected(true);
				if (Util.themeIndex != 2 && Util.themeIndex != 3) {
					dataField1.setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
				}
				dataField2.setSelected(false);
				orderTypeOffset = 0;
			} else {
				sortCodeView.setSelected(false);
				if (changeHeader != null) {
					changeHeader.setSelected(false);
					pctChangeHeader.setSelected(false);
				}
				premiumHeader.setSelected(false);
				dataField1.setSelected(false);
				dataField2.setSelected(true);
				if (Util.themeIndex != 2 && Util.themeIndex != 3) {
					dataField2.setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
				}
				orderTypeOffset = 1;
			}
			settings.putExtra(getSortingKey(), orderTypeOffset + 2);
			AppSettingsStore.saveSortingOptions(getActivity(), settings);
			if (orderTypeOffset < 0) {
				stockList.clear();
				stockList.addAll(itemList);
				headerAdapter.notifyDataSetChanged();
				break;
			}
			// Comparator data type is 2 only in mode 1 (volume/turnover) and 1 otherwise. For
			// example, mode 1 with sorting 0 stores 2 and sorts "volume" with type 2. Unknown
			// modes store the value but do not sort.
			String[] propertyKeys = getSortFieldNames(dataDisplayMode);
			if (dataDisplayMode != 1) {
				dataType = 1;
			}
			if (propertyKeys != null) {
				sortByField(false, propertyKeys[orderTypeOffset], dataType);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Releases the chart controller with the view; loadBinaryData builds a new one.
	 */
	@Override
	public void onDestroyView() {
		if (chartController != null) {
			chartController.destroy();
			chartController = null;
		}
		super.onDestroyView();
	}

	/**
	 * Handles two sources. A popup click stores the new selection and starts the matching load for
	 * popupMode. A stock row opens that stock's quote page and records it in the latest-search
	 * history. Related index choice (mode 6) closes the list dialog instead of the popup and maps
	 * 0 to 110000 and 1 to 110010.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MainActivity valleTroMainActivity = (MainActivity) getActivity();
		if (adapterView.getAdapter() instanceof PopupListAdapter) {
			refreshRequested = true;
			int[] mapIndices;
			// Every mode except 6 updates a saved selection: data types under key [1], filters
			// under key [0] after mapTypeCodes.
			if (popupMode != 6) {
				valleTroMainActivity.dismissPopup();
				if (popupMode == 1) {
					mapIndices = dataTypeSelection;
				} else {
					mapIndices = filterSelection;
				}
				// The category popup changes only index 1; other modes write the position into
				// every entry. For example, filterSelection [3, 1] with position 2 in mode 0
				// becomes [2, 2].
				if (popupMode == 2) {
					mapIndices[1] = position;
				} else {
					for (int i = 0; i < mapIndices.length; i++) {
						mapIndices[i] = position;
					}
				}
				String[] propertyKeys = getPositionKeys();
				if (popupMode == 1) {
					settings.putExtra(propertyKeys[1], mapIndices);
				} else {
					settings.putExtra(propertyKeys[0], mapTypeCodes(mapIndices));
				}
				AppSettingsStore.saveDataTypePositions(getActivity(), settings);
			} else {
				// cbbcs / warrants indexes
				valleTroMainActivity.dismissListDialog();
				mapIndices = new int[] { position };
			}
			// Each mode starts its own load. A data-type change (1) first drops the sort and
			// restores itemList order, then reloads with the new mode.
			switch (popupMode) {
			case 0:
				if (pageId == 80) {
					loadIndexPage(mapIndices);
					break;
				}
				loadConstituentPage(mapIndices);
				break;
			case 1:
				stockList.clear();
				stockList.addAll(itemList);
				settings.putExtra(getSortingKey(), 0);
				headerAdapter.notifyDataSetChanged();
				AppSettingsStore.saveSortingOptions(getActivity(), settings);
				if (Util.themeIndex != 2 && Util.themeIndex != 3) {
					((TextView) sortCodeView).setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
					dataField1.setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
					dataField2.setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
					if (changeHeader != null) {
						changeHeader.setShadowLayer(1.0F, 1.0F, 1.0F,
								getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
						pctChangeHeader.setShadowLayer(1.0F, 1.0F, 1.0F,
								getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
					}
					((TextView) premiumHeader).setShadowLayer(1.0F, 1.0F, 1.0F,
							getResources().getColor(ResourceIdSets.shadowColors[Util.themeIndex]));
				}
				sortCodeView.setSelected(false);
				if (changeHeader != null) {
					changeHeader.setSelected(false);
					pctChangeHeader.setSelected(false);
				}
				dataField1.setSelected(false);
				dataField2.setSelected(false);
				premiumHeader.setSelected(false);
				reloadList(mapIndices);
				break;
			case 2:
				if (pageId != 78 && pageId != 87 && pageId != 106 && pageId != 107) {
					loadTop20Page(mapIndices);
					break;
				}
				loadTopConnectPage(mapIndices);
				break;
			case 3:
				load52WeekPage(mapIndices);
				break;
			case 4:
				loadRelatedWarrants(mapIndices);
				sortCodeView.setSelected(false);
				dataField1.setSelected(false);
				dataField2.setSelected(false);
				premiumHeader.setSelected(false);
				break;
			case 5:
				loadRelatedCbbcs(mapIndices);
				sortCodeView.setSelected(false);
				dataField1.setSelected(false);
				dataField2.setSelected(false);
				premiumHeader.setSelected(false);
				break;
			case 6: {
				int indexCode = 0;
				if (mapIndices[0] == 0) {
					indexCode = 110000;
				} else if (mapIndices[0] == 1) {
					indexCode = 110010;
				}
				onCodeSelected(indexCode);
				break;
			}
			default:
				break;
			}
		} else {
			// Row positions count the list headers, so they are shifted to adapter positions; taps
			// on headers give negative values and are ignored.
			int index = position - bounceListView.getHeaderViewsCount();
			if (index < 0) {
				return;
			}
			Object object = headerAdapter.getItem(index);
			// Section header items are not MarketStatusIntent, so tapping them does nothing; page
			// 100 rows do not open quotes either.
			if (object instanceof MarketStatusIntent && pageId != 100) {
				MarketStatusIntent item = (MarketStatusIntent) object;
				if (item.getIntExtra("code", 0) == 0) {
					return;
				}
				int code = item.getIntExtra("code", 0);
				// Codes from an exchange containing "SZ" are negated before they are stored or
				// opened.
				if (item.getStringExtra("exchange") != null && item.getStringExtra("exchange").contains("SZ")) {
					code *= -1;
				}
				TeletextIntent launch = valleTroMainActivity.getChartSettings();
				launch.putExtra("from_page", pageId);
				launch.putExtra("stock_id", "" + code);
				AppSettingsStore.saveStockIds(valleTroMainActivity, launch);
				// Codes for which Util.isInvalidIndex holds go into the A-share latest-search
				// history; others go into the main history.
				if (Util.isInvalidIndex(code)) {
					settings.addAShareLatestSearch(code);
					settings.putExtra("last_quote_sh", code);
					AppSettingsStore.saveLatestSearchSh(getActivity(), settings);
				} else {
					settings.addLatestSearch(code);
					settings.putExtra("last_quote", code);
					AppSettingsStore.saveLatestSearch(getActivity(), settings);
				}
				// The page opened comes from "default_quote_type" (default 2) through
				// resolveQuoteType, and last_access_page records it.
				int type = resolveQuoteType(settings.getIntExtra("default_quote_type", 2), code);
				Bundle launchBundle = new Bundle();
				launchBundle.putInt("code", code);
				((MainActivity) getActivity()).openPageWithBundle(type, launchBundle);
				settings.putExtra("last_access_page", type);
			}
		}
	}

	/**
	 * Shows the trade bubble for a row, only in portrait on pages 1 and 76 and only when the row
	 * shows a last price. The id is used as the adapter position, and SZ codes are negated as in
	 * onItemClick.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		}
		if (pageId != 1 && pageId != 76) {
			return false;
		}
		TextView lastView = (TextView) view.findViewById(R.id.text_view_last);
		if (lastView != null && !lastView.getText().toString().isEmpty()) {
			MarketStatusIntent item = (MarketStatusIntent) headerAdapter.getItem((int) id);
			int code = item.getIntExtra("code", 0);
			int signedCode = item.getStringExtra("exchange") != null && item.getStringExtra("exchange").contains("SZ")
					? code * -1 : code;
			Util.showTradeBubble(getActivity(), view, signedCode, streamingEnabled);
			return true;
		}
		return false;
	}

	/**
	 * Stops the chart. Restoring the edit backups discards edits not saved with event 21. Polling
	 * stops on pages where streamingEnabled is false, for users with SH access, and auto refresh
	 * stops on every page.
	 */
	@Override
	public void onPause() {
		if (chartController != null && chartController.isRunning()) {
			chartController.stop();
		}
		// Backups exist only after edit mode was entered once; before that the lists are left as
		// they are.
		if (itemListBackup != null && codeListBackup != null) {
			itemList.clear();
			itemList.addAll(itemListBackup);
			codeList.clear();
			codeList.addAll(codeListBackup);
		}
		if (!streamingEnabled && ((MainActivity) getActivity()).hasShAccess()) {
			pollingActive = false;
			pollHandler.removeCallbacks(pollRunnable);
		}
		super.stopAutoRefresh();
		super.onPause();
	}

	/**
	 * Reloads the saved selections and shows the tutorial on pages 1 and 76 until it is dismissed
	 * for good. It runs reloadList and then the page's own load. It then picks pull-to-refresh,
	 * streaming auto refresh or polling, and calls backupPortfolio(true), which sends at most once
	 * per market.
	 */
	@Override
	public void onResume() {
		super.onResume();
		String[] keys = getPositionKeys();
		if (keys[0] != null) {
			filterSelection = settings.getIntArrayExtra(keys[0]);
		}
		if (keys[1] != null) {
			dataTypeSelection = settings.getIntArrayExtra(keys[1]);
		}
		// The tutorial stays hidden once "finish_watch_list_tutorial" is set, and it never shows
		// on other pages.
		if (!settings.getBooleanExtra("finish_watch_list_tutorial", false)) {
			if (pageId == 1 || pageId == 76) {
				tutorialLayout.setVisibility(View.VISIBLE);
			} else {
				tutorialLayout.setVisibility(View.GONE);
			}
		} else {
			tutorialLayout.setVisibility(View.GONE);
		}
		Util.logInfo(className,
				"onResume: mCurrentPageId=" + pageId + " ;lastPage=" + settings.getIntExtra("last_access_page", -1));
		// Connect pages take their market index from the last accessed page, the reverse of
		// changePage: 78→1, 87→0, 106→3, 107→2. For example, last page 106 gives [3, category].
		if (pageId == 78 || pageId == 87 || pageId == 106 || pageId == 107) {
			switch (settings.getIntExtra("last_access_page", -1)) {
			case 78:
				filterSelection = new int[] { 1, filterSelection[1] };
				break;
			case 87:
				filterSelection = new int[] { 0, filterSelection[1] };
				break;
			case 106:
				filterSelection = new int[] { 3, filterSelection[1] };
				break;
			case 107:
				filterSelection = new int[] { 2, filterSelection[1] };
				break;
			default:
				break;
			}
		}
		// Marks the resume loads as user-driven so their responses request news flags.
		refreshRequested = true;
		reloadList(dataTypeSelection);
		// The related pages pass through onCodeSelected with resumed false, so the saved sort is
		// not cleared on resume.
		switch (pageId) {
		case 9:
			loadTop20Page(filterSelection);
			break;
		case 25:
			popupMode = 3;
			load52WeekPage(filterSelection);
			break;
		case 78:
		case 87:
		case 106:
		case 107:
			loadTopConnectPage(filterSelection);
			break;
		case 80:
			loadIndexPage(filterSelection);
			break;
		case 16:
			resumed = false;
			onCodeSelected(settings.getIntExtra("related_warrant_stock_code", 1));
			break;
		case 17:
			resumed = false;
			onCodeSelected(settings.getIntExtra("related_cbbc_stock_code", 1));
			break;
		default:
			break;
		}
		resumed = true;
		// With streamingEnabled and full access, pages 1, 9, 16 and 17 stream with auto refresh
		// and others use pull-to-refresh. Without streamingEnabled but with SH access, pages 76
		// and 80 stream while 78 and 106 skip this setup. All remaining cases use pull-to-refresh.
		if (streamingEnabled && ((MainActivity) getActivity()).isLoggedIn()
				&& ((MainActivity) getActivity()).hasFullAccess()) {
			if (pageId != 1 && pageId != 9 && pageId != 16 && pageId != 17) {
				isStreaming = false;
				bounceListView.setBouceRefreshHeaderVisibility(View.VISIBLE);
				bounceListView.setOnRefreshListener(this);
			} else {
				isStreaming = true;
				if (listHeaderView.findViewById(R.id.text_view_related_stock_update_type) != null) {
					((TextView) listHeaderView.findViewById(R.id.text_view_related_stock_update_type))
							.setText(R.string.auto_update_streaming);
				}
				bounceListView.setBouceRefreshHeaderVisibility(View.INVISIBLE);
				bounceListView.setOnRefreshListener(null);
				super.setRefreshInterval(
						((MainActivity) getActivity()).getUserSession().getIntExtra("polling_interval", 15000));
				super.startAutoRefresh();
			}
		} else if (!streamingEnabled && ((MainActivity) getActivity()).isLoggedIn()
				&& ((MainActivity) getActivity()).hasShAccess()) {
			// Pages 78 and 106 keep the streaming setup that loadTopConnectPage applied.
			if (pageId != 106 && pageId != 78) {
				if (pageId != 76 && pageId != 80) {
					isStreaming = false;
					bounceListView.setBouceRefreshHeaderVisibility(View.VISIBLE);
					bounceListView.setOnRefreshListener(this);
				} else {
					isStreaming = true;
					if (listHeaderView.findViewById(R.id.text_view_related_stock_update_type) != null) {
						((TextView) listHeaderView.findViewById(R.id.text_view_related_stock_update_type))
								.setText(R.string.auto_update_streaming);
					}
					bounceListView.setBouceRefreshHeaderVisibility(View.INVISIBLE);
					bounceListView.setOnRefreshListener(null);
					super.setRefreshInterval(
							((MainActivity) getActivity()).getUserSession().getIntExtra("polling_interval", 15000));
					super.startAutoRefresh();
				}
			}
			// Pages 78, 106 and 80 also poll every 3 seconds through pollRunnable.
			if (pageId == 78 || pageId == 106 || pageId == 80) {
				startPolling();
			}
		} else {
			isStreaming = false;
			bounceListView.setBouceRefreshHeaderVisibility(View.VISIBLE);
			bounceListView.setOnRefreshListener(this);
		}
		backupPortfolio(true);
	}

	/**
	 * No work is done per scroll step; charts load only when scrolling stops.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * When scrolling stops in landscape with the expandable display, collects the codes of visible
	 * rows that have no chart data yet and asks the chart controller to load them.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && isAdded() && chartController != null
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& displayLevel != 1) {
			// Visible positions include the list headers, so they are shifted. For example, with 2
			// headers and visible rows 2 to 7, adapter items 0 to 5 are checked.
			int headerCount = bounceListView.getHeaderViewsCount();
			int first = Math.max(0, view.getFirstVisiblePosition() - headerCount);
			int last = view.getLastVisiblePosition() - headerCount;
			int itemCount = headerAdapter.getCount();
			// load charts of the visible rows
			List<Integer> indexes = new ArrayList<Integer>();
			// Stops at the adapter's item count, and section header items are skipped by the type
			// check.
			for (; first >= 0 && first <= last && first < itemCount; first++) {
				Object obj = headerAdapter.getItem(first);
				if (obj != null && obj instanceof MarketStatusIntent) {
					int code = ((MarketStatusIntent) obj).getIntExtra("code", 0);
					if (!chartController.hasChartData(code)) {
						indexes.add(Integer.valueOf(code));
					}
				}
			}
			chartController.loadCodesByIndex(indexes.toArray(new Integer[0]));
		}
	}

	/**
	 * Leaves edit mode without saving. It restores the top-bar buttons by page, copies the backups
	 * back into itemList and codeList, and shows the normal list. The backups must exist, which
	 * event 20 ensures.
	 */
	public void exitSearchMode() {
		MainActivity valleTroMainActivity = (MainActivity) getActivity();
		if (pageId != 1 && pageId != 76) {
			if (pageId != 100) {
				valleTroMainActivity.showRightAndLeftButtons();
			} else {
				valleTroMainActivity.setLeftVisibility(View.VISIBLE);
				valleTroMainActivity.setRightVisibility(View.VISIBLE);
				valleTroMainActivity.setShortcutVisibility(View.GONE);
				valleTroMainActivity.setSwitchMarketButtonVisibility(View.GONE);
			}
		} else {
			valleTroMainActivity.setLeftVisibility(View.VISIBLE);
			valleTroMainActivity.setRightVisibility(View.VISIBLE);
			valleTroMainActivity.setShortcutVisibility(View.GONE);
			valleTroMainActivity.setSwitchMarketButtonVisibility(View.VISIBLE);
		}
		itemList.clear();
		itemList.addAll(itemListBackup);
		codeList.clear();
		codeList.addAll(codeListBackup);
		bounceListView.setVisibility(View.VISIBLE);
		editListView.setVisibility(View.GONE);
	}

	/**
	 * Loads the chart for a selected row: page 100 by its "id" with ".US" appended, other pages by
	 * code. It does nothing without a chart controller.
	 */
	@Override
	public void onDataSelected(Object model) {
		ChartController controller = this.chartController;
		if (controller == null) {
			return;
		}
		if (pageId != 100) {
			controller.loadCodesByIndex(((MarketStatusIntent) model).getIntExtra("code", 0));
		} else {
			ArrayList<String> codes = new ArrayList<String>(1);
			codes.add(((MarketStatusIntent) model).getStringExtra("id") + ".US");
			this.chartController.loadCodes(codes);
		}
	}
}
