/*
 * Shows up to three watch-list pages in a ViewPager, one row list and sectioned adapter per page,
 * and keeps them filled from request replies. refresh sends a list request (high part 108) with
 * the current page's saved codes. Its reply fills mAllStocks and triggers a quote request (high
 * part 400), whose reply builds the page's rows in the saved code order. With full access, a
 * 3-second loop then re-requests quotes for the visible row window and swaps updated rows in
 * place. Header taps cycle sort modes stored in settings, and an edit mode works on parallel
 * copies of the code and stock lists before writing them back.
 */
package app.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.WrapperListAdapter;

import androidx.viewpager.widget.ViewPager;

import app.adapter.EditListAdapter;
import app.adapter.ExpandableItemAdapter;
import app.adapter.ExpandableStockAdapter;
import app.adapter.PopupListAdapter;
import app.adapter.PortfolioPagerAdapter2;
import app.adapter.SectionedListAdapter2;
import app.adapter.StockListAdapter;
import app.anim.ViewManager;
import app.chart.ChartController;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.model.ResponseHeader;
import app.sort.ExtraComparator;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.TouchInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The fragment itself is handed to the pager adapter, edit adapter, drag list and popups as their
 * listener, so clicks, scrolls, drops and page changes come back to the methods below, which
 * mostly act on mCurrentPortfolio.
 */
public class MyPortfolioFragment2 extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, ViewPager.OnPageChangeListener, ExpandableItemAdapter.EditStockListener,
		TouchInterceptor.DropListener, AdapterView.OnItemLongClickListener {

    private HashMap<String, MarketStatusIntent> stocksByCode = new HashMap<>();

	/**
	 * Tutorial overlay: bindListeners shows it unless the "finish_watch_list_tutorial" setting is
	 * true, and onClick hides it, setting that flag only when the checkbox is ticked.
	 */
	private RelativeLayout mTutorialLayout;
	private ImageView mTutorialImage;
	private Button mTutorialCloseButton;
	private CheckBox mNoMoreCheckBox;
	private boolean mTutorialHidden;

	/**
	 * Copied from hasFullAccess in onPreCreateView. It picks quality 0 or 2 for the quote request
	 * sent after a list reply, and gates removal of the stream task in onPause.
	 */
	private boolean mRealtime = false;
	/**
	 * Half-open row window [start, end) computed in onScroll; requestStreamingQuotes reads rows
	 * start to end-1 of the current page.
	 */
	private int mStreamingStartIndex = 0;
	private int mStreamingEndIndex = 0;
	/**
	 * True while streamTask is posted. It also switches the 400 reply handler from a full rebuild
	 * to in-place row updates. refresh, onPageSelected and onPause reset it.
	 */
	private boolean mIsStreamingStart = false;
	private boolean mResume = false;
	private boolean mDataRequested;
	private int mLastPosition = -1;

	/**
	 * Only element 0 is read. It is the popup position (0 to 2), which indexes both mDataTypeList
	 * and getSortFields. While it is null, refresh returns before requesting anything.
	 */
	private int[] mDataTypePositions;

	/**
	 * Entries of the latest list reply, with their market ids. The quote reply marks some of them
	 * -1 in place, and requestStreamingQuotes consults this list to pick streamable codes.
	 */
	private ArrayList<MarketStatusIntent> mAllStocks;
	/**
	 * One row list per page, indexed by page number. Each list is the same object given to that
	 * page's StockListAdapter, so callers change it in place and then call notifyDataSetChanged.
	 */
	private ArrayList<MarketStatusIntent>[] mPortfolioList;
	/**
	 * Edit-mode copy of the current portfolio's rows, kept index-aligned with mEditCodeList; drop
	 * and event 513 change both lists at the same index.
	 */
	private ArrayList<MarketStatusIntent> mAddedStockList;
	/**
	 * Matched to pages by "my_portfolio_id", not by list position; getOrCreatePortfolio re-sorts
	 * it by id after adding.
	 */
	private ArrayList<Portfolio> mPortfolios;
	/**
	 * Row index stored by the delete button and removed from both edit lists by event 513.
	 */
	private int mPosition;
	private ArrayList<String> mEditCodeList;

	private SearchHistoryIntent mSettings;

	/**
	 * Set to 100 in onPreCreateView. It is passed to the pager adapter and to the add-stock page
	 * as "from_page", and compared with 77 to choose other settings keys.
	 */
	private int mPageSource;
	private TouchInterceptor mDragListView;

	/**
	 * One per page. Each wraps that page's StockListAdapter and carries the quote-source header
	 * section added by the 400 reply handler.
	 */
	private SectionedListAdapter2[] mListViewAdapter;
	private EditListAdapter mAdapter;
	private ViewPager mViewPager;
	private PortfolioPagerAdapter2 mPortfolioPagerAdapter;
	private View mContentView;
	private View mEditLayout;
	/**
	 * Three page indicators in page order; refresh and onPageScrolled select exactly one.
	 */
	private View[] mTabButton;
	private ArrayList<String> mPopupContentList;
	/**
	 * Reconfigured with direction and key on every sortPortfolio call before sorting.
	 */
	private ExtraComparator mComparator;
	private Handler mRequestQuoteHandler = new Handler();

	/**
	 * Recreated by loadBinaryData and destroyed in onDestroyView. Its refresh override redraws the
	 * current page, and onDataSelected and onScrollStateChanged feed codes to it.
	 */
	private ChartController mQuoteStreamer;
    /**
     * The task reschedules itself every 3 seconds until removeCallbacks runs in refresh,
     * onPageSelected or onPause. mIsStreamingStart keeps it from being posted twice.
     */
    private Runnable streamTask = new Runnable() {
        @Override
        public void run() {
            requestStreamingQuotes();
            mRequestQuoteHandler.postDelayed(streamTask, 3000L);
        }
    };
	/**
	 * Current page index. It is also the portfolio id searched in mPortfolios and the index into
	 * mPortfolioList and mListViewAdapter, restored and saved under "my_portfolio_page_no_us".
	 */
	private int mCurrentPortfolio = 0;
	/**
	 * When true, onRequestPrepared returns without updating the popup text.
	 */
	private boolean mRefreshing = false;
	/**
	 * Maps a popup position to a display mode: position 0 gives 0, position 1 gives 10 and
	 * position 2 gives 2. The mode goes to the list adapters, to the pager's sort mode and into
	 * the type_id of quote requests.
	 */
	private int[] mDataTypeList;

	/**
	 * Zoom mode keeps its own saved data type positions, chosen by the "zoom" setting.
	 */
	private String getDataTypeSettingKey() {
		return mSettings.getBooleanExtra("zoom", false) ? "us_share_data_type_pos_zoom" : "us_share_data_type_pos";
	}

	/**
	 * Returns the two sort field names for a popup position; onClick uses element 0 for one tap
	 * and element 1 for the next. Position 1 gives volume, then turnover. Positions outside 0 to
	 * 10 give null.
	 */
	private String[] getSortFields(int position) {
		switch (position) {
		case 0:
			return new String[]{"change", "pct_change"};
		case 1:
			return new String[]{"volume", "turnover"};
		case 2:
			return new String[]{"pe", "yield"};
		case 3:
			return new String[]{"premium_pct", "nav_hk"};
		case 4:
			return new String[]{"market_cap", "10_day_change"};
		case 5:
			return new String[]{"1_month_change", "2_month_change"};
		case 6:
			return new String[]{"high", "52_week_high"};
		case 7:
			return new String[]{"high", "high_pct_chg"};
		case 8:
			return new String[]{"low", "52_week_low"};
		case 9:
			return new String[]{"low", "low_pct_chg"};
		case 10:
			return new String[]{"volume", "volume"};
		}
		return null;
	}

	/**
	 * Linear search by "my_portfolio_id" that returns the first match or null. A portfolio without
	 * the id reads as -1, so id -1 matches such portfolios.
	 */
	private Portfolio getPortfolio(int id) {
		for (Portfolio portfolio : this.mPortfolios) {
			if (portfolio.getIntExtra("my_portfolio_id", -1) == id) {
				return portfolio;
			}
		}

		return null;
	}

	/**
	 * Same search as getPortfolio. When nothing matches and create is true, it builds an empty
	 * portfolio, adds it and re-sorts by id. For id 2 the name is the default name followed by 3,
	 * and only id 0 gets the realtime flag set.
	 */
	private Portfolio getOrCreatePortfolio(int id, boolean create) {
		for (Portfolio portfolio : this.mPortfolios) {
			if (portfolio.getIntExtra("my_portfolio_id", -1) == id) {
				return portfolio;
			}
		}

		if (create) {
			Portfolio portfolio = new Portfolio();
			portfolio.putExtra("my_portfolio_id", id);
			portfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (id + 1));
			portfolio.putStringArrayListExtra("my_portfolio_list", new ArrayList<>());
			portfolio.putParcelableArrayListExtra("my_portfolio_stock_list", new ArrayList<>());
			portfolio.putExtra("my_portfolio_realtime", id == 0);
			this.mPortfolios.add(portfolio);
			Collections.sort(this.mPortfolios, new Comparator<Portfolio>() {
				@Override
				public int compare(Portfolio first, Portfolio second) {
					return first.getIntExtra("my_portfolio_id", -1) - second.getIntExtra("my_portfolio_id", -1);
				}
			});
			return portfolio;
		} else {
			return null;
		}
	}

	/**
	 * Zoom mode keeps its own sort mode, chosen by the "zoom" setting.
	 */
	private String getSortModeSettingKey() {
		return mSettings.getBooleanExtra("zoom", false) ? "us_share_watch_list_sorting_zoom" : "us_share_watch_list_sorting";
	}

	/**
	 * True when any portfolio carries the id. sortPortfolio and applyCustomOrder check this first,
	 * so they return quietly for a page without a portfolio.
	 */
	private boolean hasPortfolio(int id) {
		for (Portfolio portfolio : this.mPortfolios) {
			if (portfolio.getIntExtra("my_portfolio_id", -1) == id) return true;
		}
		return false;
	}

	/**
	 * Sends request 436 with action 1, the market "US", the edited codes, the title and an item_id
	 * one above the page index (page 0 sends 1). Its reply reaches onResponse, whose switch has no
	 * case for 436, so only the status check and base handling run.
	 */
	private void sendStockList(int position, ArrayList<String> codeList, String description) {
		MainActivity activity = (MainActivity) getActivity();
		PairedFlagIntent request = new PairedFlagIntent();
		request.setHighPart(436);
		request.putExtra("language", mSettings.getIntExtra("language", 0));
		request.putExtra("action", 1);
		request.putExtra("device_id", mSettings.getStringExtra("aa_device_id"));
		request.putExtra("device_token", activity.getDeviceToken());
		request.putExtra("item_id", position + 1);
		request.putExtra("market", "US");
		request.putExtra("symbol_list_us", codeList);
		request.putExtra("desp", description);
		((MainActivity) getActivity()).sendRequest(request, this);
	}

	/**
	 * Starts the load chain: a list request built by createRequest(1) that carries the codes.
	 * onResponse turns its reply into the quote request.
	 */
	private void requestQuotes(ArrayList<String> codeList) {
		PairedFlagIntent request = createRequest(1);
		request.putExtra("symbol_list_us", codeList);
		((MainActivity) getActivity()).sendRequest(request, this);
	}

	/**
	 * Stores pos as mDataTypePositions. For each page it then unwraps the adapter down to the
	 * StockListAdapter to set the display mode, and updates the pager's sort mode for that page.
	 * Example: pos {1} sets mode 10 on all three pages. With needRefresh false only the display
	 * changes and no data is requested.
	 */
	private void setDataType(boolean needRefresh, int... pos) {
		int i = 0;
		mDataTypePositions = pos;

		for (int len = this.mListViewAdapter.length; i < len; i++) {
			ListAdapter adapter = this.mListViewAdapter[i];
			// Wrapping adapters are peeled until a non-wrapper is reached. If that adapter is not
			// a StockListAdapter its display mode is left unchanged, but the pager sort mode below
			// is still updated.
			while (adapter instanceof WrapperListAdapter) {
				adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
			}

			if (adapter instanceof StockListAdapter) {
				((StockListAdapter) adapter).setDisplayMode(this.mDataTypeList[pos[0]]);
			}

			this.mPortfolioPagerAdapter.updateSortMode((MainActivity) getActivity(), i, this.mDataTypeList[this.mDataTypePositions[0]]);
		}

		if (needRefresh) refresh();
	}

	private void setDataType(int... pos) {
		setDataType(true, pos);
	}

	/**
	 * Sorts the current page's rows with mComparator and redraws them. Example: with 25 rows, no
	 * full access and a realtime portfolio, rows 0 to 19 are sorted among themselves and rows 20
	 * to 24 separately. The second group is then appended after the first, so no row crosses index
	 * 20.
	 */
	private void sortPortfolio(boolean isAscending, String sortBy, int dataType) {
		MainActivity activity = (MainActivity) getActivity();
		Util.logInfo(this.className, "sortingList ascending:" + isAscending + " field:" + sortBy + " dataType:" + dataType);
		this.mComparator.setAscending(isAscending);
		this.mComparator.setSortKey(sortBy, dataType);
		int i = this.mCurrentPortfolio;
		if (!hasPortfolio(i)) return;
		Intent portfolio = getPortfolio(i);
		if (portfolio == null) return;
		int subListIndex = this.mPortfolioList[i].size();
		// Without realtime access only the first 20 stocks of a realtime portfolio are sorted together
		if (!activity.hasFullAccess() && portfolio.getBooleanExtra("my_portfolio_realtime", false)) subListIndex = Math.min(20, subListIndex);
		// The sublists are copied because subList returns a view of the list that clear() empties
		// below, and such a view cannot be used after its backing list changes structurally.
		ArrayList sortedList1 = new ArrayList(this.mPortfolioList[i].subList(0, subListIndex));
		Collections.sort(sortedList1, this.mComparator);

		ArrayList sortedList2 = null;
		if (subListIndex < this.mPortfolioList[i].size()) {
			int size = this.mPortfolioList[i].size();
			sortedList2 = new ArrayList(this.mPortfolioList[i].subList(subListIndex, size));
			Collections.sort(sortedList2, this.mComparator);
		}

		this.mPortfolioList[i].clear();
		this.mPortfolioList[i].addAll(sortedList1);
		if (sortedList2 != null) {
			this.mPortfolioList[i].addAll(sortedList2);
		}

		this.mListViewAdapter[i].notifyDataSetChanged();
	}

	/**
	 * Rebuilds the page's rows in the saved code order, taking for each saved code the first row
	 * with an equal code. Rows whose code is not saved are dropped, saved codes with no row are
	 * skipped, and a code saved twice brings the same row twice. A missing code list is stored as
	 * an empty one, which leaves the page empty. The sort highlight is reset to mode 0.
	 */
	private void applyCustomOrder(int position) {
		if (!hasPortfolio(position)) return;
		if (getPortfolio(position).getStringArrayListExtra("my_portfolio_list") == null)
			getPortfolio(position).putStringArrayListExtra("my_portfolio_list", new ArrayList<String>());
		ArrayList<String> codeList = getPortfolio(position).getStringArrayListExtra("my_portfolio_list");
		ArrayList<MarketStatusIntent> temp = new ArrayList<>();

		for (int k = 0; k < codeList.size(); k++) {
			for (int j = 0; j < this.mPortfolioList[position].size(); j++) {
				if (this.mPortfolioList[position].get(j).getStringExtra("code").equals(codeList.get(k))) {
					temp.add(this.mPortfolioList[position].get(j));
					break;
				}
			}
		}

		this.mPortfolioList[position].clear();
		this.mPortfolioList[position].addAll(temp);
		this.mListViewAdapter[position].notifyDataSetChanged();
		this.mPortfolioPagerAdapter.updateSortHighlight(position, 0, getResources());
	}

	/**
	 * The loading dialog is hidden before the status check, so failed replies also dismiss it. A
	 * missing status reads as 5, and any nonzero status returns before super.onResponse.
	 * Successful replies are dispatched on the high part of the request they answer.
	 */
	@Override
	public void onResponse(Response response) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity.isDialogShowing()) {
			activity.hideLoadingDialogOnUiThread();
		}

		int responseStatus = response.getIntExtra("status", 5);
		if (responseStatus != 0) {
			return;
		}

		super.onResponse(response);
		PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
		switch (request.getHighPart()) {
		// List reply: the body replaces mAllStocks. The codes of entries whose market id is
		// neither -1 nor -999 go into a quote request for the current page, with quality 0 under
		// full access and 2 otherwise.
		case 108:
			ArrayList<MarketStatusIntent> stocks = response.getParcelableArrayListExtra("body");
			this.mAllStocks.clear();
			this.mAllStocks.addAll(stocks);
			ArrayList<String> codeList = new ArrayList<>();
            for (MarketStatusIntent marketStatusIntent : this.mAllStocks) {
				int marketId = marketStatusIntent.getIntExtra("market_id", 0);
				if ((marketId != -1) && (marketId != -999)) {
					codeList.add(marketStatusIntent.getStringExtra("code"));
				}
			}
			PairedFlagIntent quoteRequest = createRequest(0);
			if (this.mRealtime) {
				quoteRequest.putExtra("quality", 0);
			} else {
				quoteRequest.putExtra("quality", 2);
			}
			quoteRequest.putExtra("portfolio_id", this.mCurrentPortfolio);
			// Display modes 0 and 1 send type_id 1, mode 2 sends 2 and mode 3 sends 3. Any other
			// mode, such as 10 for popup position 1, leaves type_id unset; requestStreamingQuotes
			// uses the same mapping.
			switch (this.mDataTypeList[this.mDataTypePositions[0]]) {
			case 0:
			case 1:
				quoteRequest.putExtra("type_id", 1);
				break;
			case 2:
				quoteRequest.putExtra("type_id", 2);
				break;
			case 3:
				quoteRequest.putExtra("type_id", 3);
			}
			quoteRequest.putStringArrayListExtra("code_list", codeList);
			((MainActivity) getActivity()).sendRequest(quoteRequest, this);
			break;
		// Quote reply: the rows go to the page named by the request's portfolio_id. A missing
		// portfolio or body leaves everything unchanged.
		case 400:
			ArrayList<MarketStatusIntent> result;
			ResponseHeader header = (ResponseHeader) response.getParcelableExtra("header");
			ArrayList<MarketStatusIntent> quotes = response.getParcelableArrayListExtra("body");
			int pos = request.getIntExtra("portfolio_id", 0);
			Intent portfolio = getPortfolio(pos);
			if ((portfolio == null) || (quotes == null))
				return;
			if (!this.mIsStreamingStart) {
				boolean exists;
                // This merges every stock from the list reply into quotes. Entries already marked
                // -1 take the place of their quote row, or are appended. Other entries with no
                // quote row are marked -1 here. Because this changes the objects held in
                // mAllStocks, requestStreamingQuotes then leaves them out.
                for (MarketStatusIntent entry : this.mAllStocks) {
                    String code = entry.getStringExtra("code");
                    if (entry.getIntExtra("market_id", 0) == -1) {
                        exists = false;

                        for (int l = 0; l < quotes.size(); l++) {
                            MarketStatusIntent candidate = quotes.get(l);
                            if (candidate.getStringExtra("code").equalsIgnoreCase(code)) {
                                exists = true;
                                entry.putExtra("code", code);
                                quotes.set(l, entry);
                                break;
                            }
                        }

                        if (!exists) {
                            entry.putExtra("code", code);
                            quotes.add(entry);
                        }
                    } else {
                        exists = false;
                        for (MarketStatusIntent marketStatusIntent : quotes) {
                            String quoteCode = marketStatusIntent.getStringExtra("code");
                            if (quoteCode.equalsIgnoreCase(code)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            // the quote response has no entry for this code
                            entry.putExtra("market_id", -1);
                            entry.putExtra("code", code);
                            quotes.add(entry);
                        }
                    }
                }
				// Builds the rows in the portfolio's saved code order, with each code taking the
				// first quote that has the same code ignoring case; a code saved twice yields the
				// same object twice.
				ArrayList<String> entries = portfolio.getStringArrayListExtra("my_portfolio_list");
				result = new ArrayList<>();

				for (int index = 0; index < entries.size(); index++) {
					String code = entries.get(index);
					boolean found = false;

					MarketStatusIntent stock;
					for (Iterator<MarketStatusIntent> iterator = quotes.iterator(); iterator.hasNext(); ) {
						stock = iterator.next();
						if (stock.getStringExtra("code").equalsIgnoreCase(code)) {
							found = true;
							result.add(stock);
							break;
						}
					}

					if (!found) {
						// placeholder row for a code without quote data
						stock = new MarketStatusIntent();
						stock.putExtra("stock_code_type", 1);
						// This market id makes onItemClick and onItemLongClick ignore the row.
						stock.putExtra("market_id", -999);
						stock.putExtra("code", entries.get(index));
						stock.putExtra("desp", "");
						result.add(stock);
					}
				}

				Util.logMessage(this.className, "result size=" + result.size());
				// The rows are also stored on the portfolio, and edit mode (event 20) later copies
				// them from "my_portfolio_stock_list". The adapter is cleared before the rows are
				// appended and the header section is added.
				portfolio.putParcelableArrayListExtra("my_portfolio_stock_list", result);
				this.mListViewAdapter[pos].clearAll();
				this.mPortfolioList[pos].addAll(result);
				this.mPortfolioPagerAdapter.updateSortHighlight(pos, this.mSettings.getIntExtra(getSortModeSettingKey(), 0), getResources());
				// The header depends on the quality the request carried: 0 adds the streaming
				// source line, 2 adds the delayed source line, and any other value adds no header.
				int quality = request.getIntExtra("quality", -1);
				String source;
				switch (quality) {
				case 0:
					source = getString(R.string.cms_quote_streaming_us);
					this.mListViewAdapter[pos].addSection(0, source);
					break;
				case 2:
					// With last_update 0 only the delay and source text is shown. Otherwise ";",
					// the update time formatted by DateFormats.US_QUOTE_TIME and the zone text are
					// appended.
					source = header.getLongExtra("last_update", 0L) == 0L ? getString(R.string.delay_15_mins) + getString(R.string.cms_us_quote_source_from_nasdaq_basic)
							: getString(R.string.delay_15_mins) + getString(R.string.cms_us_quote_source_from_nasdaq_basic) + ";" + DateFormats.US_QUOTE_TIME.format(new Date(header.getLongExtra("last_update", 0L))) + " EST";
					this.mListViewAdapter[pos].addSection(0, source);
					break;
				default:
					break;
				}

				this.mPortfolioPagerAdapter.updateCurrencyFooter((MainActivity) getActivity(), this.mCurrentPortfolio, this.mDataTypeList[this
						.mDataTypePositions[0]]);
				this.mListViewAdapter[pos].notifyDataSetChanged();
				this.mPortfolioPagerAdapter.setPageRefreshing(this.mCurrentPortfolio, false);
				// Streaming starts only under full access and only when not already started, and
				// the first tick runs 3000 ms later. Setting the flag makes later quote replies
				// take the in-place branch below.
				if ((activity.hasFullAccess()) && (!this.mIsStreamingStart)) {
					this.mIsStreamingStart = true;
					mRequestQuoteHandler.postDelayed(this.streamTask, 3000L);
				}
			} else {
				// Streaming reply: each row is replaced by the first quote with the same code
				// ignoring case, and rows with no quote stay. The row count and order do not
				// change, so a sort already applied survives updates.
				for (int i = 0; i < this.mPortfolioList[pos].size(); i++) {
					MarketStatusIntent stock = this.mPortfolioList[pos].get(i);
					String code = stock.getStringExtra("code");

					for (MarketStatusIntent updatedStock : quotes) {
						if (code.equalsIgnoreCase(updatedStock.getStringExtra("code"))) {
							this.mPortfolioList[pos].set(i, updatedStock);
							break;
						}
					}
				}

				this.mListViewAdapter[pos].notifyDataSetChanged();
			}
			break;
		default:
		}
	}

	@Override
	public int getDefaultOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_USER;
	}

	/**
	 * Keeps a single streamer: the old one is stopped if running and destroyed before the new one
	 * starts. Its refresh override redraws the current page when canRequest(null) allows. It is
	 * passed as chart callback to each page whose innermost adapter is an ExpandableStockAdapter.
	 * Data is then reloaded, unless liveEnabled is set, in which case the current page is only
	 * redrawn.
	 */
	@Override
	protected void loadBinaryData() {
		if ((this.mQuoteStreamer != null) && (this.mQuoteStreamer.isRunning())) {
			this.mQuoteStreamer.stop();
		}

		if (this.mQuoteStreamer != null) {
			this.mQuoteStreamer.destroy();
			this.mQuoteStreamer = null;
		}

		this.mQuoteStreamer = new ChartController(getActivity(), "US") {
			@Override
			public void refresh() {
				if (!MyPortfolioFragment2.this.canRequest(null)) {
					return;
				}

				MyPortfolioFragment2.this.mListViewAdapter[MyPortfolioFragment2.this.mCurrentPortfolio].notifyDataSetChanged();
			}
		};
		this.mQuoteStreamer.start();
		this.mQuoteStreamer.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
		this.mQuoteStreamer.getViewManager().flushViews();

        for (SectionedListAdapter2 sectionedListAdapter2 : mListViewAdapter) {
            ListAdapter listAdapter = sectionedListAdapter2;
            while (listAdapter instanceof WrapperListAdapter) {
                listAdapter = ((WrapperListAdapter) listAdapter).getWrappedAdapter();
            }

            if (listAdapter instanceof ExpandableStockAdapter) {
                ((ExpandableStockAdapter) listAdapter).setChartCallback(this.mQuoteStreamer);
            }
        }

		if (!liveEnabled) {
			this.refresh();
		} else {
			this.mListViewAdapter[this.mCurrentPortfolio].notifyDataSetChanged();
		}
	}

	/**
	 * Code 0 builds a quote request (high part 400). Code 1 builds a list request (high part 108)
	 * with a fixed category, page size 60, page 1 and market id 7. Both carry the language
	 * setting, and any other code returns null.
	 */
	@Override
	protected PairedFlagIntent createRequest(int requestCode) {
		PairedFlagIntent request;
		switch (requestCode) {
		case 0:
			request = new PairedFlagIntent();
			request.setHighPart(400);
			request.putExtra("language", this.mSettings.getIntExtra("language", 0));
			break;
		case 1:
			request = new PairedFlagIntent();
			request.setHighPart(108);
			request.putExtra("language", this.mSettings.getIntExtra("language", 0));
			request.putExtra("category_id", "4");
			request.putExtra("page_size", 60);
			request.putExtra("page_no", 1);
			request.putExtra("market_id", 7);
			break;
		default:
			return null;
		}

		return request;
	}

	/**
	 * Inflates the page layout and caches its views; the three indicators are stored in page order
	 * for refresh and onPageScrolled.
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_portfolio, container, false);
		this.mContentView = v.findViewById(R.id.layout_view_pager);
		this.mTabButton = new View[3];
		this.mTabButton[0] = v.findViewById(R.id.view_pager_indicator_1);
		this.mTabButton[1] = v.findViewById(R.id.view_pager_indicator_2);
		this.mTabButton[2] = v.findViewById(R.id.view_pager_indicator_3);
		this.mViewPager = (ViewPager) v.findViewById(R.id.view_pager);
		this.mEditLayout = v.findViewById(R.id.layout_edit_portfolio);
		this.mDragListView = (TouchInterceptor) v.findViewById(R.id.touch_interceptor_list_view);
		this.mTutorialLayout = (RelativeLayout) v.findViewById(R.id.layout_cms_watch_list_tut);
		this.mTutorialImage = (ImageView) v.findViewById(R.id.image_view_cms_watch_list_tut);
		this.mTutorialCloseButton = (Button) v.findViewById(R.id.button_cms_watch_list_close);
		this.mNoMoreCheckBox = (CheckBox) v.findViewById(R.id.check_box_no_longer_show);
		return v;
	}

	/**
	 * Builds the three pages' row lists and adapters before the pager adapter, which receives the
	 * adapter array and mPortfolios. Bid and ask columns are shown only under full access. If the
	 * data type setting yields null, refresh does nothing until the popup sets positions. The
	 * three popup entries match positions 0 to 2.
	 */
	@Override
	protected void initViews(View contentView) {
		MainActivity activity = (MainActivity) this.getActivity();
		this.mDataTypeList = new int[]{0, 10, 2};
		this.mComparator = new ExtraComparator();
		this.mPortfolios = new ArrayList<>();
		this.mPortfolioList = new ArrayList[3];
		this.mAddedStockList = new ArrayList<>();
		this.mAllStocks = new ArrayList<>();
		this.mEditCodeList = new ArrayList<>();
		this.mListViewAdapter = new SectionedListAdapter2[3];

		for (int loopCounter = 0; loopCounter < this.mPortfolioList.length; loopCounter++) {
			this.mPortfolioList[loopCounter] = new ArrayList<>();
			StockListAdapter stockListAdapter = new StockListAdapter(this.getActivity(), this.mPortfolioList[loopCounter]);
			stockListAdapter.setBidAskVisible(activity.hasFullAccess());
			this.mListViewAdapter[loopCounter] = new SectionedListAdapter2(this.getActivity(), stockListAdapter, R.layout.list_item_header);
		}

		this.mPortfolioPagerAdapter = new PortfolioPagerAdapter2(this.mListViewAdapter, this.mPortfolios, this, this, this, this, this.mPageSource, this.mSettings, activity.getUserSession(), this);
		this.mPortfolioPagerAdapter.setRealtimeHidden(activity.hasFullAccess());
		this.mPortfolioPagerAdapter.setBidAskHidden(false);
		this.mAdapter = new EditListAdapter(this.getActivity(), this.mAddedStockList, this);
		this.mDataTypePositions = this.mSettings.getIntArrayExtra(this.getDataTypeSettingKey());
		this.mPopupContentList = new ArrayList<>();
		this.mPopupContentList.add(this.getString(R.string.data_type_chg_chg_pct));
		this.mPopupContentList.add(this.getString(R.string.data_type_volume));
		this.mPopupContentList.add(this.getString(R.string.data_type_pe_yield));
	}

	/**
	 * Leaving edit mode this way keeps the portfolio as it was, because showNormalMode does not
	 * copy the edit lists back as event 10 does.
	 */
	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// In edit mode, Back returns to normal mode instead of leaving the page.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.mEditLayout.isShown()) {
			this.showNormalMode();
			return true;
		} else {
			return super.onKeyEvent(keyCode, event);
		}
	}

	/**
	 * initViews and bindListeners read mSettings without a null check, so it is loaded here along
	 * with the page source and the realtime flag.
	 */
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		this.mSettings = ((MainActivity) this.getActivity()).getAppSettings();
		this.mPageSource = 100;

		this.mRealtime = ((MainActivity) this.getActivity()).hasFullAccess();
	}

	/**
	 * Event 1 reloads portfolios from the activity. Event 10 opens the data type popup outside
	 * edit mode, or saves the edit lists and leaves edit mode inside it. Event 20 enters edit
	 * mode, 24 saves and opens the add-stock page, 54 opens page 100, and 513 deletes the row
	 * chosen for deletion. Other codes go to the base class.
	 */
	@Override
	public void onEventClick(int eventCode, View view) {
		MainActivity activity = (MainActivity) this.getActivity();
		switch (eventCode) {
		case 1: {
			ArrayList<Portfolio> collection = activity.getUsPortfolio();
			this.mPortfolios.clear();
			this.mPortfolios.addAll(collection);
			this.refresh();
			break;
		}
		case 10:
			if (!this.mEditLayout.isShown()) {
				if (this.mSettings.getBooleanExtra("zoom", false)) {
					activity.showCustomListPopup(view, this.getString(R.string.popup_window_desp), "", this.mPopupContentList, this, this.mDataTypePositions[0], true, this.getString(R.string.data_type_chg_chg_pct));
				} else {
					activity.showListPopupByResId(view, R.string.popup_window_desp, this.mPopupContentList, this, this.mDataTypePositions[0]);
				}
			} else {
				int i = this.mCurrentPortfolio;
				Intent portfolio = this.getPortfolio(i);
				// The server copy is sent only when logged in, but the local portfolio is still
				// written back and all portfolios go through sendPortfolioUs.
				if (((MainActivity) this.getActivity()).isLoggedIn())
					this.sendStockList(i, this.mEditCodeList, ((MainActivity) this.getActivity()).getEditTitle());
				portfolio.putExtra("my_portfolio_name", ((MainActivity) this.getActivity()).getEditTitle());
				ArrayList<String> codeList = portfolio.getStringArrayListExtra("my_portfolio_list");
				if (codeList == null) codeList = new ArrayList<>();
				codeList.clear();
				if (this.mEditCodeList == null) this.mEditCodeList = new ArrayList<>();
				codeList.addAll(this.mEditCodeList);
				ArrayList<MarketStatusIntent> stockList = portfolio.getParcelableArrayListExtra("my_portfolio_stock_list");
				if (stockList == null) stockList = new ArrayList<>();
				stockList.clear();
				if (this.mAddedStockList == null) this.mAddedStockList = new ArrayList<>();
				stockList.addAll(this.mAddedStockList);
				activity.sendPortfolioUs(this.mPortfolios);
				this.showNormalMode();
			}
			break;
		case 20:
			if (!this.mEditLayout.isShown()) {
				Intent portfolio = this.getPortfolio(this.mCurrentPortfolio);
				if (portfolio == null) return;
				ArrayList<MarketStatusIntent> stockList = portfolio.getParcelableArrayListExtra("my_portfolio_stock_list");
				if (stockList == null) stockList = new ArrayList<>();
				// The edit lists are filled from the portfolio's stored rows and codes; they must
				// stay index-aligned for drop and delete to move matching entries.
				this.mAddedStockList.clear();
				this.mAddedStockList.addAll(stockList);
				this.mEditCodeList.clear();
				this.mEditCodeList.addAll(portfolio.getStringArrayListExtra("my_portfolio_list"));
				activity.setLeftText(R.string.title_bar_add);
				activity.setRightText(R.string.done);
				String title = activity.getDisplayedTitle();
				activity.setEditVisibility(View.VISIBLE);
				activity.setLayoutTitleVisibility(View.GONE);
				activity.setStatusLabelVisibility(View.GONE);
				activity.setEditTitle(title);
				this.mAdapter.notifyDataSetChanged();
				this.mContentView.setVisibility(View.GONE);
				this.mEditLayout.setVisibility(View.VISIBLE);
				Util.logMessage(this.className, "show Edit mode...." + this.mCurrentPortfolio);
				return;
			}
			// in edit mode this event saves the list and opens the add stock page
		case 24: {
			Util.logMessage(this.className, "go to add stock mode....");
			Intent portfolio = this.getPortfolio(this.mCurrentPortfolio);
			portfolio.putExtra("my_portfolio_name", activity.getDisplayedTitle());
			ArrayList<String> codeList = portfolio.getStringArrayListExtra("my_portfolio_list");
			codeList.clear();
			codeList.addAll(this.mEditCodeList);
			ArrayList<MarketStatusIntent> stockList = portfolio.getParcelableArrayListExtra("my_portfolio_stock_list");
			if (stockList == null) stockList = new ArrayList<>();
			stockList.clear();
			if (this.mAddedStockList == null) this.mAddedStockList = new ArrayList<>();
			stockList.addAll(this.mAddedStockList);
			activity.sendPortfolioUs(this.mPortfolios);
			Bundle bundle = new Bundle();
			bundle.putInt("add_portfolio_record", this.mCurrentPortfolio);
			bundle.putInt("from_page", this.mPageSource);
			activity.openPageWithBundle(18, bundle);
			break;
		}
		case 54:
			activity.openPage(100);
			break;
		case 513:
			// Both lists lose the same index, so codes and rows stay aligned.
			this.mEditCodeList.remove(this.mPosition);
			this.mAddedStockList.remove(this.mPosition);
			this.mAdapter.notifyDataSetChanged();
			break;
		default:
			Util.logMessage(this.className, "onReceiveEvent: " + eventCode);
			super.onEventClick(eventCode, view);
			break;
		}

	}

	/**
	 * Picks the tutorial image by orientation and language; languages other than 0, 1 and 2 set no
	 * image. It restores the saved page and wires the pager and drag list. Without a pager only
	 * the current page is instantiated, into the content frame. The data type is applied without a
	 * refresh.
	 */
	@Override
	protected void bindListeners(View contentView) {
		MainActivity activity = (MainActivity) this.getActivity();
		int lang = this.mSettings.getIntExtra("language", 0);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			switch (lang) {
			case 0:
				this.mTutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_en_female);
				break;
			case 1:
				this.mTutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_sc_female);
				break;
			case 2:
				this.mTutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_tc_female);
			}
		} else {
			switch (lang) {
			case 0:
				this.mTutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_en_female);
				break;
			case 1:
				this.mTutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_sc_female);
				break;
			case 2:
				this.mTutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_tc_female);
			}
		}

		if (!this.mSettings.getBooleanExtra("finish_watch_list_tutorial", false)) {
			this.mTutorialLayout.setVisibility(View.VISIBLE);
		}

		this.mCurrentPortfolio = this.mSettings.getIntExtra("my_portfolio_page_no_us", 0);
		if (this.mPageSource == 77) {
			this.mCurrentPortfolio = this.mSettings.getIntExtra("my_portfolio_page_no_sh", 0);
		}

		this.mTutorialHidden = false;
		this.mTutorialCloseButton.setOnClickListener(this);
		this.mTutorialLayout.setOnClickListener(this);
		if (this.mViewPager != null) {
			this.mViewPager.setAdapter(this.mPortfolioPagerAdapter);
			this.mViewPager.setCurrentItem(this.mCurrentPortfolio, false);
			this.mViewPager.setOnPageChangeListener(this);
			// The pager stays invisible until onResume shows it.
			this.mViewPager.setVisibility(View.INVISIBLE);
			this.mDragListView.setAdapter(this.mAdapter);
			this.mDragListView.setDropListener(this);
		} else {
			FrameLayout pagerLayout = (FrameLayout) contentView.findViewById(R.id.layout_my_portfolio_content);
			this.mPortfolioPagerAdapter.instantiateItem(pagerLayout, this.mCurrentPortfolio);
		}

		activity.setTitleClickable(false);
		if (this.mDataTypePositions != null) this.setDataType(false, this.mDataTypePositions);
	}

	/**
	 * Selects the indicator of the page that covers most of the screen. Example: on page 0 with
	 * offset 0.6 the position becomes 1 and only indicator 1 is selected. The loop runs only when
	 * that indicator is not already selected.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (positionOffset >= 0.5F) {
			position++;
		}

		if (!this.mTabButton[position].isSelected()) {
			for (int k = this.mTabButton.length - 1; k >= 0; k--) {
				this.mTabButton[k].setSelected(k == position);
			}
		}

	}

	/**
	 * Moves one entry within both edit lists. Example: codes [A, B, C] with drop(0, 2) first
	 * remove A, giving [B, C], then insert it at 2, giving [B, C, A].
	 */
	@Override
	public void drop(int from, int to) {
		String code = this.mEditCodeList.remove(from);
		this.mEditCodeList.add(to, code);
		MarketStatusIntent stock = this.mAddedStockList.remove(from);
		this.mAddedStockList.add(to, stock);
		this.mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Stops the stream loop and resets its flag before switching pages. Edit lists are cleared and
	 * edit mode is closed without saving. The page is saved as "my_portfolio_page_no_us", and
	 * refresh loads the new page.
	 */
	@Override
	public void onPageSelected(int position) {
		this.mIsStreamingStart = false;
		this.mRequestQuoteHandler.removeCallbacks(this.streamTask);
		this.mPortfolioPagerAdapter.setPortfolioName(position, this.getString(R.string.portfolio_default_name) + (position + 1));
		this.mEditCodeList.clear();
		this.mAddedStockList.clear();
		this.mCurrentPortfolio = position;
		this.mSettings.putExtra("my_portfolio_page_no_us", position);
		AppSettingsStore.saveMyPortfolioPageNoUs(this.getActivity(), this.mSettings);
		if (this.mEditLayout != null && this.mEditLayout.getVisibility() == View.VISIBLE) {
			this.mEditLayout.setVisibility(View.GONE);
			this.mContentView.setVisibility(View.VISIBLE);
		}

		this.refresh();
	}

	/**
	 * Builds a tab tag from the page: 0 gives "Us_mystocks", 1 gives "Us_mystocks2", 2 gives
	 * "Us_mystocks3" and any other page "Us_". The tag is appended to the activity's placeholder
	 * text and passed to onPopupDismissed.
	 */
	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		if (this.mRefreshing) return;
		String tabName = this.mCurrentPortfolio == 0 ? "Us_" + "mystocks" : (this.mCurrentPortfolio == 1 ? "Us_" + "mystocks2" : (this.mCurrentPortfolio == 2 ? "Us_" + "mystocks3" : "Us_"));
		MainActivity activity = (MainActivity) this.getActivity();
		int language = activity.getAppSettings().getIntExtra("language", 0);
		activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + tabName);
	}

	/**
	 * Restores the title bar and list, hides the keyboard, and reloads the current page from its
	 * stored portfolio.
	 */
	public void showNormalMode() {
		MainActivity activity = (MainActivity) this.getActivity();
		activity.setLeftText(R.string.edit);
		activity.setRightText(R.string.title_bar_data);
		activity.setLayoutTitleVisibility(View.VISIBLE);
		activity.setEditVisibility(View.GONE);
		activity.setStatusLabelVisibility(View.VISIBLE);
		activity.hideKeyboard();
		this.mContentView.setVisibility(View.VISIBLE);
		this.mEditLayout.setVisibility(View.GONE);
		this.refresh();
	}

	/**
	 * Handles taps by view id. The sort cases read the current sort mode, sort, then store, save
	 * and highlight the next mode.
	 */
	@Override
	public void onClick(View view) {
		MainActivity mainActivity = (MainActivity) this.getActivity();
		int id = view.getId();
		int sortMode;
		switch (id) {
		case R.id.button_cms_watch_list_close:
			this.mTutorialLayout.setVisibility(View.GONE);
			if (this.mNoMoreCheckBox.isChecked()) {
				this.mSettings.putExtra("finish_watch_list_tutorial", true);
			}

			AppSettingsStore.saveFinishWatchListTutorial(this.getContext(), this.mSettings);
			break;
		case R.id.button_delete:
			// The row index comes from the button tag; the removal itself happens in event 513.
			this.mPosition = ((Integer) view.getTag(R.string.tag_key_edit_position));
			Util.showConfirmDialogText(this.getFragmentManager(), this.getString(R.string.portfolio_confirm_delete), getString(R.string.ok), getString(R.string.cancel));
			break;
		case R.id.button_add_stock:
			this.onEventClick(24, null);
			break;
		// Creates the current portfolio if needed and names it from the pager's edited name. It
		// then sends all portfolios, sets the header and shows the page as empty.
		case R.id.button_confirm_portfolio_name: {
			String name = this.mPortfolioPagerAdapter.getPortfolioName(this.mCurrentPortfolio);
			Portfolio portfolio = this.getOrCreatePortfolio(this.mCurrentPortfolio, true);
			portfolio.putExtra("my_portfolio_name", name);
			if (this.mPageSource == 77) {
				for (int i = 0; i < this.mPortfolios.size(); i++) {
					if (this.mPortfolios.get(i).getIntExtra("my_portfolio_id", -1) == -1) {
						mPortfolios.remove(i);
						this.mPortfolios.add(portfolio);
						break;
					}
				}
				mainActivity.sendPortfolioSh(this.mPortfolios);
			} else {
				mainActivity.sendPortfolioUs(this.mPortfolios);
			}
			mainActivity.setHeaderTitle(name);
			this.mPortfolioPagerAdapter.showEmptyPage(this.mCurrentPortfolio, true);
			break;
		}
		// Data column cycle: modes 0, 1, 4 and 5 sort descending by field 0 and go to mode 2, or
		// by field 1 and to mode 3 when the display mode is 3. Mode 2 sorts by field 1 and goes to
		// 3, mode 3 restores the saved order and goes to 0, and other modes go to 2 without
		// sorting. Example for popup position 0: "change", then "pct_change", then saved order.
		// The comparator data type is 2 for position 1 and 1 otherwise.
		case R.id.layout_data_column:
		case R.id.text_view_sort_data_field_1:
		case R.id.text_view_sort_data_field_2:
			sortMode = this.mSettings.getIntExtra(this.getSortModeSettingKey(), 0);
			if (sortMode == 2) {
				this.sortPortfolio(false, this.getSortFields(this.mDataTypePositions[0])[1], this.mDataTypePositions[0] == 1 ? 2 : 1);
				sortMode = 3;
			} else if (sortMode == 3) {
				this.applyCustomOrder(this.mCurrentPortfolio);
				sortMode = 0;
			} else if (sortMode == 0 || sortMode == 1 || sortMode == 4 || sortMode == 5) {
				if (this.mDataTypeList[this.mDataTypePositions[0]] == 3) {
					this.sortPortfolio(false, this.getSortFields(this.mDataTypePositions[0])[1], this.mDataTypePositions[0] == 1 ? 2 : 1);
					sortMode = 3;
				} else {
					this.sortPortfolio(false, this.getSortFields(this.mDataTypePositions[0])[0], this.mDataTypePositions[0] == 1 ? 2 : 1);
					sortMode = 2;
				}
			} else {
				sortMode = 2;
			}

			this.mSettings.putExtra(this.getSortModeSettingKey(), sortMode);
			AppSettingsStore.saveSortingOptions(this.getActivity(), this.mSettings);
			this.mPortfolioPagerAdapter.updateSortHighlight(this.mCurrentPortfolio, sortMode, this.getResources());
			break;
		// Change header cycle: modes 0 to 3 sort by "change" descending and go to 4. Mode 4 sorts
		// by "pct_change" and goes to 5, mode 5 restores the saved order and goes to 0, and any
		// other mode goes to 4 without sorting.
		case R.id.text_view_header_change:
		case R.id.text_view_header_pct_change:
			sortMode = this.mSettings.getIntExtra(this.getSortModeSettingKey(), 0);
			if (sortMode == 0 || sortMode == 1 || sortMode == 2 || sortMode == 3) {
				this.sortPortfolio(false, this.getSortFields(0)[0], 1);
				sortMode = 4;
			} else if (sortMode == 4) {
				this.sortPortfolio(false, this.getSortFields(0)[1], 1);
				sortMode = 5;
			} else if (sortMode == 5) {
				this.applyCustomOrder(this.mCurrentPortfolio);
				sortMode = 0;
			} else {
				sortMode = 4;
			}

			this.mSettings.putExtra(this.getSortModeSettingKey(), sortMode);
			AppSettingsStore.saveSortingOptions(this.getActivity(), this.mSettings);
			this.mPortfolioPagerAdapter.updateSortHighlight(this.mCurrentPortfolio, sortMode, this.getResources());
			break;
		// Toggles between field 0 descending (mode 2) and the saved order (mode 0).
		case R.id.text_view_header_premium:
			sortMode = this.mSettings.getIntExtra(this.getSortModeSettingKey(), 0);
			if (sortMode == 2) {
				this.applyCustomOrder(this.mCurrentPortfolio);
				sortMode = 0;
			} else {
				this.sortPortfolio(false, this.getSortFields(this.mDataTypePositions[0])[0], this.mDataTypePositions[0] == 1 ? 2 : 1);
				sortMode = 2;
			}

			this.mSettings.putExtra(this.getSortModeSettingKey(), sortMode);
			AppSettingsStore.saveSortingOptions(this.getActivity(), this.mSettings);
			this.mPortfolioPagerAdapter.updateSortHighlight(this.mCurrentPortfolio, sortMode, this.getResources());
			break;
		// A selected code header restores the saved order as mode 0, with the highlight reset by
		// applyCustomOrder. Otherwise rows sort ascending by "code" with data type 3 as mode 1.
		case R.id.text_view_sort_code:
			if (view.isSelected()) {
				sortMode = 0;
				this.mSettings.putExtra(this.getSortModeSettingKey(), sortMode);
				AppSettingsStore.saveSortingOptions(this.getActivity(), this.mSettings);
				this.applyCustomOrder(this.mCurrentPortfolio);
			} else {
				sortMode = 1;
				this.mSettings.putExtra(this.getSortModeSettingKey(), sortMode);
				AppSettingsStore.saveSortingOptions(this.getActivity(), this.mSettings);
				this.sortPortfolio(true, "code", 3);
				this.mPortfolioPagerAdapter.updateSortHighlight(this.mCurrentPortfolio, sortMode, this.getResources());
			}
			break;
		// The stock id is the tag stored under the view's own id. Codes that Util.isNotHkCode
		// accepts are saved as "stock_id_sh" and open page 75; others are saved as "stock_id" and
		// open page 8.
		case R.id.layout_chart: {
			String stockId = (String) view.getTag(view.getId());
			if (stockId == null) return;
			TeletextIntent chartSettings = mainActivity.getChartSettings();
			chartSettings.putExtra("from_page", 0);
			if (Util.isNotHkCode(stockId)) {
				chartSettings.putExtra("stock_id_sh", stockId);
				AppSettingsStore.saveChartSettings(mainActivity, chartSettings);
				mainActivity.openPage(75);
			} else {
				chartSettings.putExtra("stock_id", stockId);
				AppSettingsStore.saveChartSettings(mainActivity, chartSettings);
				mainActivity.openPage(8);
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * The streamer is destroyed and cleared before the base teardown; loadBinaryData creates a new
	 * one.
	 */
	@Override
	public void onDestroyView() {
		if (this.mQuoteStreamer != null) {
			this.mQuoteStreamer.destroy();
			this.mQuoteStreamer = null;
		}

		super.onDestroyView();
	}

	/**
	 * Popup pick: the sort mode resets to 0 and the saved order is restored. The position is
	 * stored under three per-portfolio keys, chosen by page source and zoom, and under the data
	 * type key, then saved and applied with a refresh. Row tap: opens page 15 with the row's code
	 * unless it is a -999 row, and records page 15 as last accessed.
	 */
	@Override
	public void onItemClick(final AdapterView<?> p, View v, int pos, long id) {
		MainActivity activity = (MainActivity) this.getActivity();
		if (p.getAdapter() instanceof PopupListAdapter) {
			activity.dismissPopup();
			int[] positions = {pos};
			this.mSettings.putExtra(getSortModeSettingKey(), 0);
			AppSettingsStore.saveSortingOptions(getActivity(), mSettings);
			mPortfolioPagerAdapter.updateSortHighlight(mCurrentPortfolio, 0, getResources());
			this.applyCustomOrder(this.mCurrentPortfolio);
			if (this.mPageSource == 77) {
				if (this.mSettings.getBooleanExtra("zoom", false)) {
					this.mSettings.putExtra("my_portfolio_1_data_type_position_sh_zoom", positions);
					this.mSettings.putExtra("my_portfolio_2_data_type_position_sh_zoom", positions);
					this.mSettings.putExtra("my_portfolio_3_data_type_position_sh_zoom", positions);
				} else {
					this.mSettings.putExtra("my_portfolio_1_data_type_position_sh", positions);
					this.mSettings.putExtra("my_portfolio_2_data_type_position_sh", positions);
					this.mSettings.putExtra("my_portfolio_3_data_type_position_sh", positions);
				}
			} else {
				if (this.mSettings.getBooleanExtra("zoom", false)) {
					this.mSettings.putExtra("my_portfolio_1_data_type_position_zoom", positions);
					this.mSettings.putExtra("my_portfolio_2_data_type_position_zoom", positions);
					this.mSettings.putExtra("my_portfolio_3_data_type_position_zoom", positions);
				} else {
					this.mSettings.putExtra("my_portfolio_1_data_type_position", positions);
					this.mSettings.putExtra("my_portfolio_2_data_type_position", positions);
					this.mSettings.putExtra("my_portfolio_3_data_type_position", positions);
				}
			}
			this.mSettings.putExtra(this.getDataTypeSettingKey(), positions);
			AppSettingsStore.saveDataTypePositions(activity, this.mSettings);
			this.setDataType(positions);
		} else {
			MarketStatusIntent stock = (MarketStatusIntent) p.getItemAtPosition(pos);
			if (stock instanceof MarketStatusIntent) {
				if (stock.getIntExtra("market_id", 0) == -999) {
					return;
				}
				String code = stock.getStringExtra("code");
				Bundle data = new Bundle();
				data.putString("code", code);
				((MainActivity) this.getActivity()).openPageWithBundle(15, data);
				mSettings.putExtra("last_access_page", 15);
			}
		}
	}

	/**
	 * Looks the row up by casting id to an index into the current page's adapter. A -999 row
	 * returns false, leaving the press unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int position, long id) {
		// Long press is turned off in landscape.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		}

		MarketStatusIntent stock = (MarketStatusIntent) this.mListViewAdapter[this.mCurrentPortfolio].getItem((int) id);
		if (stock.getIntExtra("market_id", 0) == -999) {
			return false;
		}
		String code = stock.getStringExtra("code");
		Util.showWatchBubble(this.getActivity(), v, code);
		return true;
	}

	/**
	 * Stops the streamer and saves pending edits through event 10, which takes its edit branch
	 * since the edit layout is shown. It removes the stream task when realtime.
	 */
	@Override
	public void onPause() {
		if ((this.mQuoteStreamer != null) && (this.mQuoteStreamer.isRunning())) {
			this.mQuoteStreamer.stop();
		}

		if ((this.mEditLayout != null) && (this.mEditLayout.isShown())) {
			this.onEventClick(10, null);
		}

		if (this.mRealtime) {
			this.mIsStreamingStart = false;
			mRequestQuoteHandler.removeCallbacks(streamTask);
		}

		super.onPause();
	}

	/**
	 * Makes the pager visible, reloads the portfolios from the activity on each resume and
	 * refreshes the current page.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) this.getActivity();
		if (this.mViewPager != null) {
			this.mViewPager.setVisibility(View.VISIBLE);
		}
		this.mResume = false;
		ArrayList<Portfolio> collection = activity.getUsPortfolio();
		this.mPortfolios.clear();
		this.mPortfolios.addAll(collection);
		this.refresh();
	}

	/**
	 * Example: first visible row 10, 5 visible and 30 saved codes give start 7 and end 12. First
	 * visible row 2 gives start 0, and the end is capped at the saved code count. Without a code
	 * list the window keeps its old values.
	 */
	@Override
	public void onScroll(AbsListView l, int position, int visibleItemCount, int totalItemCount) {
		Intent portfolio = this.getPortfolio(this.mCurrentPortfolio);
		if (portfolio != null) {
			ArrayList<String> codeList = portfolio.getStringArrayListExtra("my_portfolio_list");
			if (codeList != null) {
				this.mStreamingStartIndex = position <= 3 ? 0 : position - 3;

				this.mStreamingEndIndex = this.mStreamingStartIndex + visibleItemCount > codeList.size() ? codeList.size() : this.mStreamingStartIndex + visibleItemCount;
			}

			Util.logMessage(this.className, "ListView mStreamingStartIndex = " + this.mStreamingStartIndex);
			Util.logMessage(this.className, "ListView mStreamingEndIndex  = " + this.mStreamingEndIndex);
		}
	}

	/**
	 * Saves the first visible row for the page. In landscape, with a streamer and a
	 * data_display_level other than 1 (default 2), it also hands the visible rows to the streamer.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.mPortfolioPagerAdapter.setScrollPosition(this.mCurrentPortfolio, view.getFirstVisiblePosition());
		if (this.isAdded() && this.mQuoteStreamer != null && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && this.mSettings.getIntExtra("data_display_level", 2) != 1) {
			this.mPortfolioPagerAdapter.updateVisibleStocks(this.mCurrentPortfolio, view, scrollState, this.mQuoteStreamer);
		}
	}

	/**
	 * Stops streaming, then returns early while data type positions are unset. Otherwise it
	 * selects the indicator and creates a missing portfolio with the default name and an empty
	 * page. An empty name is shown as the default name plus the page number. An empty code list
	 * shows the empty page; otherwise requestQuotes starts the list-then-quote chain through
	 * onResponse.
	 */
	public void refresh() {
		int i;
		this.mDataRequested = true;
		this.mIsStreamingStart = false;
		this.mRequestQuoteHandler.removeCallbacks(this.streamTask);
		if (this.mDataTypePositions == null) return;
		Util.logMessage(this.className, "need to requestPortfolioStockList" + this.mCurrentPortfolio);
		MainActivity activity = (MainActivity) this.getActivity();

		for (i = 0; i < this.mTabButton.length; i++) {
			if (this.mTabButton[i] != null)
				this.mTabButton[i].setSelected(i == this.mCurrentPortfolio);
		}

        Intent portfolio = this.getPortfolio(this.mCurrentPortfolio);
		this.mPortfolioPagerAdapter.showInitPage(this.mCurrentPortfolio, false);
		activity.setSubTitleRes(((MainActivity) this.getActivity()).hasFullAccess() ? R.string.real_time : R.string.delay);
		if (portfolio == null) {
			portfolio = this.getOrCreatePortfolio(this.mCurrentPortfolio, true);
			portfolio.putExtra("my_portfolio_name", this.getString(R.string.portfolio_default_name) + (this.mCurrentPortfolio + 1));
			this.mPortfolioPagerAdapter.showEmptyPage(this.mCurrentPortfolio, true);
		}

		if (portfolio.getStringArrayListExtra("my_portfolio_list") == null)
			portfolio.putStringArrayListExtra("my_portfolio_list", new ArrayList<String>());
		activity.setLayoutTitleVisibility(View.VISIBLE);
		activity.setEditVisibility(View.GONE);
		String s = portfolio.getStringExtra("my_portfolio_name");
		activity.setHeaderTitle(s.isEmpty() ? this.getString(R.string.portfolio_default_name) + (this.mCurrentPortfolio + 1) : s);
		activity.setTitleClickable(true);

		this.mPortfolioPagerAdapter.showEmptyPage(this.mCurrentPortfolio, portfolio.getStringArrayListExtra("my_portfolio_list").isEmpty());
		if (!portfolio.getStringArrayListExtra("my_portfolio_list").isEmpty()) {
			this.requestQuotes(portfolio.getStringArrayListExtra("my_portfolio_list"));
		}
	}

	/**
	 * Builds a quality-0 quote request for the current page with the same type_id mapping as the
	 * list reply handler, and sends it even when no codes qualify.
	 */
	public void requestStreamingQuotes() {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setHighPart(400);
		request.putExtra("language", this.mSettings.getIntExtra("language", 0));
		request.putExtra("quality", 0);
		request.putExtra("portfolio_id", this.mCurrentPortfolio);
		switch (this.mDataTypeList[this.mDataTypePositions[0]]) {
		case 0:
		case 1:
			request.putExtra("type_id", 1);
			break;
		case 2:
			request.putExtra("type_id", 2);
			break;
		case 3:
			request.putExtra("type_id", 3);
		}

		// only the visible rows that have a quotable market are streamed
		ArrayList<String> codeList = new ArrayList<>();
		// A code is added once, at its first mAllStocks match with a quotable market id. Codes
		// with no such entry, including those the 400 handler marked -1, are skipped.
		for (int i = mStreamingStartIndex; i < mStreamingEndIndex; i++) {
			String code = mPortfolioList[mCurrentPortfolio].get(i).getStringExtra("code");
			for (MarketStatusIntent stock : mAllStocks) {
				if (stock.getStringExtra("code").equalsIgnoreCase(code)) {
					int marketId = stock.getIntExtra("market_id", 0);
					if ((marketId != -1) && (marketId != -999)) {
						codeList.add(code);
						break;
					}
				}
			}
		}

		request.putStringArrayListExtra("code_list", codeList);
		((MainActivity) getActivity()).sendRequest(request, this);
	}

	/**
	 * Hands the tapped row's code to the streamer as a one-element list; it does nothing while no
	 * streamer exists.
	 */
	@Override
	public void onDataSelected(Object item) {
		if (this.mQuoteStreamer == null) return;
		// The rows hold their codes as strings.
		this.mQuoteStreamer.loadCodes(new ArrayList<>(Collections.singletonList(((MarketStatusIntent) item).getStringExtra("code"))));
	}
}
