/*
 * Shows a list of paired quotes that can be sorted by the integer "h_symbol" or by the float
 * "premium", ascending or descending. onResume sends a fresh request and shows a loading dialog.
 * onResponse replaces the list contents, sorts them again by the active key, and fills in the data
 * quality, last-update and exchange-rate fields from the header. Each sort button's tag holds its
 * state: 0 ascending, 1 descending, 2 not the active key. A click flips the tag, redraws the
 * icons, and saves the key and order to settings, and bindListeners replays the saved choice
 * through performClick. Row taps record a recent search and open a quote page.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.QuoteAdapter;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.model.Quote;
import app.model.Response;
import app.model.ResponseHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AhQuoteFragment extends BaseFragment implements View.OnClickListener {


	/**
	 * Icon sets indexed by the "theme" setting, so that value must be 0 to 3. The three arrays use
	 * the same order.
	 */
	private static final int[] SORT_ASC_ICONS = {
			R.drawable.ah_sort_button_asc,
			R.drawable.ah_sort_button_asc_dark,
			R.drawable.ah_sort_button_asc_female,
			R.drawable.ah_sort_button_asc_male
	};
	private static final int[] SORT_DESC_ICONS = {
			R.drawable.ah_sort_button_desc,
			R.drawable.ah_sort_button_desc_dark,
			R.drawable.ah_sort_button_desc_female,
			R.drawable.ah_sort_button_desc_male
	};
	private static final int[] SORT_DISABLE_ICONS = {
			R.drawable.ah_sort_button_disable,
			R.drawable.ah_sort_button_disable_dark,
			R.drawable.ah_sort_button_disable_female,
			R.drawable.ah_sort_button_disable_male
	};

	private SearchHistoryIntent settings;

	private BounceListView listView;
	private TextView hMethodView;
	private TextView aMethodView;
	private TextView hLastUpdateView;
	private TextView aLastUpdateView;
	private Button sortSymbolButton;
	private Button sortPremiumButton;
	private TextView exchangeRateView;

	private ArrayList<Quote> quotes;
	private QuoteAdapter adapter;

	private SymbolComparator symbolComparator;
	private PremiumComparator premiumComparator;

	/**
	 * Active sort key: 100 for symbol, 101 for premium. onClick sets it, and onResponse uses it to
	 * pick which button's tag to sort by again.
	 */
	private int sortBy = 100;

	/**
	 * Orders by the integer "h_symbol" extra, using 0 when it is missing. direction flips the
	 * sign. For example, 5 against 3 returns 1 when ascending and -1 when descending, and equal
	 * symbols return 0.
	 */
	private class SymbolComparator implements Comparator<Quote> {

		private int direction = 1;
		public SymbolComparator() {

		}

		public void setDescending(boolean isDescending) {
			if (isDescending) {
				direction = -1;
			} else {
				direction = 1;
			}
		}

		@Override
		public int compare(Quote quote1, Quote quote2) {
			int symbol1 = quote1.getIntExtra("h_symbol", 0);
			int symbol2 = quote2.getIntExtra("h_symbol", 0);
			if (symbol1 > symbol2) {
				return 1 * direction;
			} else if (symbol1 < symbol2) {
				return -1 * direction;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Same scheme for the float "premium" extra. A NaN premium is neither greater nor smaller than
	 * another value, so it compares as equal.
	 */
	private class PremiumComparator implements Comparator<Quote> {

		private int direction = 1;
		public PremiumComparator() {

		}

		public void setDescending(boolean isDescending) {
			if (isDescending) {
				direction = -1;
			} else {
				direction = 1;
			}
		}

		@Override
		public int compare(Quote quote1, Quote quote2) {
			float premium1 = quote1.getFloatExtra("premium", 0F);
			float premium2 = quote2.getFloatExtra("premium", 0F);
			if (premium1 > premium2) {
				return 1 * direction;
			} else if (premium1 < premium2) {
				return -1 * direction;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Does nothing when the list is null or empty or the order is null. Otherwise it posts to the
	 * UI thread, so sorting and the adapter refresh happen there. Order 0 sorts ascending and 1
	 * descending. Any other order, such as 2, sorts nothing but still notifies the adapter.
	 */
	private void sortAndRefresh(final int orderById, final Integer order) {
		if (quotes == null || quotes.size() == 0 || order == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (order.intValue()) {
				case 0: {
					if (orderById == R.id.button_order_by_symbol) {
						// The shared comparator's direction is set right before each sort, so a
						// previous sort's direction cannot leak into this one.
						symbolComparator.setDescending(false);
						Collections.sort(quotes, symbolComparator);
					} else if (orderById == R.id.button_order_by_premium) {
						premiumComparator.setDescending(false);
						Collections.sort(quotes, premiumComparator);
					}
					break;
				}
	
				case 1: {
					if (orderById == R.id.button_order_by_symbol) {
						symbolComparator.setDescending(true);
						Collections.sort(quotes, symbolComparator);
					} else if (orderById == R.id.button_order_by_premium) {
						premiumComparator.setDescending(true);
						Collections.sort(quotes, premiumComparator);
					}
					break;
				}
				}
	
				adapter.notifyDataSetChanged();
			}

		});
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_ah, container, false);

		hMethodView = (TextView) view.findViewById(R.id.text_view_method_h);
		aMethodView = (TextView) view.findViewById(R.id.text_view_method_a);
		hLastUpdateView = (TextView) view.findViewById(R.id.text_view_last_update_h);
		aLastUpdateView = (TextView) view.findViewById(R.id.text_view_last_update_a);
		sortSymbolButton = (Button) view.findViewById(R.id.button_order_by_symbol);
		sortPremiumButton = (Button) view.findViewById(R.id.button_order_by_premium);

		listView = (BounceListView) view.findViewById(R.id.bounce_list_view);
		// The footer is added as not selectable and holds the exchange-rate line.
		View footerView = inflater.inflate(R.layout.list_item_a_h_footer, null);
		exchangeRateView = (TextView) footerView.findViewById(R.id.text_view_exchange_rate);
		listView.addFooterView(footerView, null, false);

		return view;
	}

	@Override
	protected void initViews(View view) {

		// Built only once, so a recreated view reuses the same list and adapter. The adapter
		// receives this fragment, and onClick handles the row ids whose tags carry the symbols.
		if (quotes == null) {
			quotes = new ArrayList<Quote>();
			adapter = new QuoteAdapter(getActivity(), quotes, this);
		}

		if (symbolComparator == null) {
			symbolComparator = new SymbolComparator();
		}

		if (premiumComparator == null) {
			premiumComparator = new PremiumComparator();
		}
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);

		MainActivity activity = (MainActivity) getActivity();

		settings = activity.getAppSettings();
	}

	@Override
	protected PairedFlagIntent createRequest(int index) {

		PairedFlagIntent request = new PairedFlagIntent();
		// Only index 0 gets the high part and the language. Any other index yields a request with
		// just the action set.
		request.setAction(className);

		if (index == 0) {
			request.setHighPart(0x18);
			// Get current language
			MainActivity activity = (MainActivity) getActivity();
			int language = activity.getAppSettings().getIntExtra("language", 2);
			request.putExtra("language", language);
		}

		return request;
	}

	@Override
	public void onResponse(Response response) {

		MainActivity activity = (MainActivity) getActivity();
		// The loading dialog shown in onResume is hidden here whatever the status.
		activity.hideLoadingDialogOnUiThread();

		int status = response.getIntExtra("status", 5);
		switch (status) {
		case 0: // Request OK
			@SuppressWarnings("unchecked")
			ArrayList<Quote> quotes = response.getParcelableArrayListExtra("body");
			// Clearing and refilling keeps the same list instance the adapter holds, instead of
			// swapping in the body list.
			this.quotes.clear();
			this.quotes.addAll(quotes);
			adapter.notifyDataSetChanged();
			// Sorts again by the active key, using that button's tag as the order, because the
			// fresh data arrives unsorted.
			if (sortBy == 100) {
				sortAndRefresh(sortSymbolButton.getId(), (Integer) sortSymbolButton.getTag());
			} else {
				sortAndRefresh(sortPremiumButton.getId(), (Integer) sortPremiumButton.getTag());
			}

			ResponseHeader header = (ResponseHeader) response.getParcelableExtra("header");
			String quality = header.getStringExtra("quality");
			// A quality of "R" selects the realtime texts; any other value selects the delayed
			// texts.
			if (quality.equals("R")) {
				hMethodView.setText(getActivity().getResources().getString(R.string.ah_h_share_data_realtime));
				aMethodView.setText(getActivity().getResources().getString(R.string.ah_a_share_data_realtime));
			} else {
				hMethodView.setText(getActivity().getResources().getString(R.string.ah_h_share_data_delay));
				aMethodView.setText(getActivity().getResources().getString(R.string.ah_a_share_data_delay));
			}
            // Display last update
			hLastUpdateView.setText(DateFormats.dateFormat
                    .format(new Date(header.getLongExtra("last_update", 0))));

			aLastUpdateView.setText(DateFormats.dateFormat
                    .format(new Date(header.getLongExtra("last_update_extra", 0))));
			
			String exchangeRate = String.format(
					getString(R.string.ah_rmb_hkd_exchange_rate,
							header.getFloatExtra("exchange_rate", 0F)));
			exchangeRateView.setText(exchangeRate);
			
			// The pull-to-refresh indicator is stopped on success and on failure alike.
			if (listView.isRefreshing()) {
				listView.setRefreshing(false);
			}

			break;
		default: // Request Failed
			if (listView.isRefreshing()) {
				listView.setRefreshing(false);
			}
			break;
		}
	}

	@Override
	protected void bindListeners(View view) {

		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);

		sortSymbolButton.setOnClickListener(this);
		sortPremiumButton.setOnClickListener(this);

		// This local shadows the sortBy field. The field is set by the onClick that performClick
		// triggers.
		int sortBy = settings.getIntExtra("a_h_sort_by", 100);
		int sortOrder = settings.getIntExtra("a_h_sort_order", 0);
		switch (sortBy) {
		case 100:
			// The tag is set to the opposite of the saved order because the click flips it. A
			// saved 0 stores tag 1, and the click's case 1 turns it back to 0, which is ascending.
			// A saved key other than 100 or 101 triggers no click, and both tags stay null.
			sortSymbolButton.setTag(Integer.valueOf(sortOrder == 0 ? 1 : 0));
			sortSymbolButton.performClick();
			break;
		case 101:
			sortPremiumButton.setTag(Integer.valueOf(sortOrder == 0 ? 1 : 0));
			sortPremiumButton.performClick();
			break;
		}
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		MainActivity activity = (MainActivity) getActivity();
        int languageId = activity.getAppSettings().getIntExtra("language", 0);
        // Reports the page name built from the tracking prefix plus "ah"; the language here
        // defaults to 0.
        activity.trackPage(activity.getTrackingPrefix(activity.hasFullAccess(), languageId)
                + "ah");
	}

	@Override
	public void onResume() {

		super.onResume();

		// Runs on every resume, so the list reloads each time the screen returns.
		PairedFlagIntent request = getFirstRequest();
		MainActivity activity = (MainActivity) getActivity();

		activity.sendRequest(request, this);
		activity.showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}

	@Override
	public void onClick(View view) {

		Integer mode;
		MainActivity activity = null;
		switch (view.getId()) {
		case R.id.layout_h_share:
			// The row tag is a numeric string; a non-numeric tag makes parseInt throw.
			String symbol = (String) view.getTag();

			activity = (MainActivity) getActivity();
			// Update last search
			settings.addLatestSearch(Integer.parseInt(symbol));
			settings.putExtra("last_quote", Integer.parseInt(symbol));
			AppSettingsStore.saveLatestSearch(activity, settings);

			// A quote type of 1 opens page 84 and 2 opens page 0. A type of 0 follows
			// "last_access_quote", where 1 opens 84 and anything else opens 0. Any other type
			// opens nothing.
			int quoteType = settings.getIntExtra("default_quote_type", 2);
			switch (quoteType) {
				case 1: {
					activity.openPage(84);
					break;
				}
				case 2: {
					activity.openPage(0);
					break;
				}
				case 0: {
					if (settings.getIntExtra("last_access_quote", 2) == 1) {
						activity.openPage(84);
					} else {
						activity.openPage(0);
					}
					break;
				}
			}
			break;
		case R.id.text_view_a_share:
			symbol = (String) view.getTag();
			// Keeps the part before the first dot, so a tag such as "601.x" gives 601. A tag with
			// no dot makes indexOf return -1, and substring then throws.
			symbol = symbol.substring(0, symbol.indexOf("."));

			activity = (MainActivity) getActivity();
			// Update last search
			settings.addLatestSearch(Integer.parseInt(symbol));
			settings.putExtra("last_quote_sh", Integer.parseInt(symbol));
			AppSettingsStore.saveLatestSearchSh(activity, settings);

			quoteType = settings.getIntExtra("default_quote_type", 2);
			switch (quoteType) {
				case 1: {
					activity.openPage(72);
					break;
				}
				case 2: {
					activity.openPage(73);
					break;
				}
				case 0: {
					if (settings.getIntExtra("last_access_quote", 2) == 1) {
						activity.openPage(72);
					} else {
						activity.openPage(73);
					}
					break;
				}
			}
			break;
		case R.id.button_order_by_symbol:
			mode = (Integer) view.getTag();
			int theme = settings.getIntExtra("theme", 0);
			sortBy = 100;

			// A null tag counts as 2, the inactive state, so the symbol sort starts ascending.
			if (mode == null) {
				mode = Integer.valueOf(2);
				sortSymbolButton.setTag(mode);
			}
			
			switch (mode.intValue()) {
			case 0: // Desc
				sortSymbolButton.setBackgroundResource(SORT_DESC_ICONS[theme]);
				sortSymbolButton.setTag(1);
				break;

			case 1: // Asc
				sortSymbolButton.setBackgroundResource(SORT_ASC_ICONS[theme]);
				sortSymbolButton.setTag(0);
				break;

			case 2: // Take Asc
				sortSymbolButton.setBackgroundResource(SORT_ASC_ICONS[theme]);
				sortSymbolButton.setTag(0);
				break;
			}
			// The sort uses the tag just written, which now holds the order to show.
			sortAndRefresh(view.getId(), (Integer) sortSymbolButton.getTag());

			// The other button is set inactive (tag 2), so its next click starts from its default
			// direction.
			sortPremiumButton.setBackgroundResource(SORT_DISABLE_ICONS[theme]);
			sortPremiumButton.setTag(Integer.valueOf(2));

			// Saves the key and the order that bindListeners replays on the next bind.
			settings.putExtra("a_h_sort_by", sortBy);
			settings.putExtra("a_h_sort_order", (Integer) sortSymbolButton.getTag());
			activity = (MainActivity) getActivity();
			AppSettingsStore.saveSortingOptionsSh(activity, settings);
			break;

		case R.id.button_order_by_premium:
			mode = (Integer) view.getTag();
			theme = settings.getIntExtra("theme", 0);
			sortBy = 101;

			// Unlike the symbol button, a null tag here ends the click with sortBy already set to
			// 101, and nothing is redrawn or saved.
			if (mode == null) {
				break;
			}

			switch (mode.intValue()) {
				case 0: // Desc
					sortPremiumButton.setBackgroundResource(SORT_DESC_ICONS[theme]);
					sortPremiumButton.setTag(Integer.valueOf(1));
					break;

				case 1: // Asc
					sortPremiumButton.setBackgroundResource(SORT_ASC_ICONS[theme]);
					sortPremiumButton.setTag(Integer.valueOf(0));
					break;

				// From the inactive state the premium sort starts descending, not ascending.
				case 2: // Take Desc
					sortPremiumButton.setBackgroundResource(SORT_DESC_ICONS[theme]);
					sortPremiumButton.setTag(Integer.valueOf(1));
					break;
			}

			sortAndRefresh(view.getId(), (Integer) sortPremiumButton.getTag());

			sortSymbolButton.setBackgroundResource(SORT_DISABLE_ICONS[theme]);
			sortSymbolButton.setTag(Integer.valueOf(2));

			settings.putExtra("a_h_sort_by", sortBy);
			settings.putExtra("a_h_sort_order", (Integer) sortPremiumButton.getTag());
			activity = (MainActivity) getActivity();
			AppSettingsStore.saveSortingOptionsSh(activity, settings);
			break;
		}
	}
}
