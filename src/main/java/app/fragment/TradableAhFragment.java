/*
 * Shows quotes for a northbound or southbound category in a list whose rows each hold columnCount
 * items: 4 when the activity orientation is 2, otherwise 3. source and category are kept in step,
 * with 83 meaning northbound and any other value southbound, and are set from the constructor, the
 * arguments, events 45 and 46, and the saved last_access_page in onResume. reloadQuotes updates
 * the header text and sends request 304 with the category. onResponse regroups the flat body into
 * rows. onClick parses the tapped code, stores it, and opens the quote page that resolveQuoteType
 * chooses.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.TradableAhAdapter;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.model.QuoteItem;
import app.model.Response;
import app.theme.ResourceIdSets;

import java.util.ArrayList;

public class TradableAhFragment extends BaseFragment implements View.OnClickListener {

	private TextView headerText;
	private BounceListView listView;
	private TradableAhAdapter adapter;
	/**
	 * This list is shared with the adapter. Each entry is an array of length columnCount, and the
	 * last row may end in null slots.
	 */
	private ArrayList<QuoteItem[]> rowGroups;
	private ArrayList<QuoteItem> itemList;
	/**
	 * Set in initViews and read when onResponse builds rows.
	 */
	private int columnCount;
	private String category = "northbound";
	private SearchHistoryIntent settings;
	private int source;

	public TradableAhFragment() {
	}

	public TradableAhFragment(int source) {
		this.source = source;
		// Source 83 gives northbound; any other source gives southbound.
		category = (source != 83) ? "southbound" : "northbound";
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tradable_ah, container, false);
		listView = (BounceListView) view.findViewById(R.ViewIds.bounce_list_view);
		return view;
	}

	@Override
	protected void initViews(View rootView) {
		MainActivity activity = ((MainActivity) getActivity());
		if (rowGroups == null) {
			rowGroups = new ArrayList<QuoteItem[]>();
			itemList = new ArrayList<QuoteItem>();
			adapter = new TradableAhAdapter(getActivity(), rowGroups, this);
		}

		// An orientation value of 2 gives four columns; any other value gives three.
		if (activity.getOrientation() == 2) {
			columnCount = 4;
		} else {
			columnCount = 3;
		}
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity activity = ((MainActivity) getActivity());
		settings = activity.getAppSettings();

		// Arguments, when present, override the constructor values. A missing "source" key reads
		// as 0, which gives southbound.
		if (getArguments() != null) {
			source = getArguments().getInt("source");
			category = (getArguments().getInt("source") == 83) ? "northbound" : "southbound";
		}
	}

	@Override
	protected void bindListeners(View rootView) {
		listView.setOnRefreshListener(this);
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_header_tradable_ah, listView, false);
		listView.addHeaderView(header);
		headerText = (TextView) header.findViewById(R.ViewIds.text_view_tradable_share_header);
		listView.setAdapter(adapter);
	}

	@Override
	public void onReceiveEvent(int eventId) {
		switch (eventId) {
		case 45:
			source = 83;
			category = "northbound";
			reloadQuotes();
			break;
		case 46:
			source = 86;
			category = "southbound";
			reloadQuotes();
			break;
		default:
			super.onReceiveEvent(eventId);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MainActivity activity = ((MainActivity) getActivity());
		// last_access_page 0, 84 or 86 selects southbound (source 86), while 72, 73 or 83 selects
		// northbound (source 83). Any other value, including the default -1, keeps the current
		// category, so this can override a category set earlier.
		int lastAccessPage = settings.getIntExtra("last_access_page", -1);

		if (lastAccessPage == 0 || lastAccessPage == 86) {
			source = 86;
			category = "southbound";
		} else if (lastAccessPage == 72 || lastAccessPage == 73 || lastAccessPage == 83) {
			source = 83;
			category = "northbound";
		} else if (lastAccessPage == 84) {
			source = 86;
			category = "southbound";
		}

		reloadQuotes();

		// Northbound makes the left tab active and disabled; southbound mirrors this on the right.
		if (category.equals("northbound")) {
			activity.setSubTitleRes(R.string.page_title_tradable_a_share);
			activity.setLeftEnabled(false);
			activity.setRightEnabled(true);
			activity.setLeftBackground(ResourceIdSets.activeTabBackgrounds[Util.themeIndex]);
			activity.setRightButtonBackground(ResourceIdSets.inactiveTabBackgrounds[Util.themeIndex]);
		} else {
			activity.setLeftEnabled(true);
			activity.setRightEnabled(false);
			activity.setLeftBackground(ResourceIdSets.inactiveTabBackgrounds[Util.themeIndex]);
			activity.setRightButtonBackground(ResourceIdSets.activeTabBackgrounds[Util.themeIndex]);
			activity.setSubTitleRes(R.string.page_title_tradable_h_share);
		}
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		switch (request.getHighPart()) {
		case 304:
			// The tracked page name depends on the category.
			String subUrl = category.equals("northbound") ? "Ashare_tradable_A" : "Ashare_tradable_HK";
			MainActivity activity = (MainActivity) getActivity();
			int lang = activity.getAppSettings().getIntExtra("language", 0);
			activity.trackPage(activity.getTrackingPrefix(activity.hasFullAccess(), lang) + subUrl);
			break;
		}
	}

	@Override
	protected PairedFlagIntent createRequest(int requestCode) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);

		if (requestCode == 0) {
			request.setHighPart(304);
			MainActivity activity = (MainActivity) getActivity();
			int currLang = activity.getAppSettings().getIntExtra("language", 2);
			request.putExtra("language", currLang);
		}

		return request;
	}

	@Override
	public void onResponse(Response response) {

		((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

		// Statuses 0 and 6 carry on, and any other status only stops the refresh and keeps the old
		// rows. Status 6 clears both lists and adds nothing, so the list becomes empty.
		if (response.getIntExtra("status", 5) != 0
				&& response.getIntExtra("status", 5) != 6) {
			if (listView.isRefreshing() == true) {
				listView.setRefreshing(false);
			}
			return;
		}

		rowGroups.clear();
		itemList.clear();

		if (response.getIntExtra("status", 5) != 6) {

			ArrayList<QuoteItem> body = response.getParcelableArrayListExtra("body");
			if (body != null) {
				itemList.addAll(body);
			}

			if (itemList != null) {
				// Split the flat list into rows of columnCount items
				QuoteItem[] rowGroup = null;
				int count = 0;
				for (int i = 0; i < itemList.size(); i++) {
					if (count == 0) {
						rowGroup = new QuoteItem[columnCount];
						rowGroups.add(rowGroup);
					}

					// For example, 7 items with 3 columns give the rows [0,1,2], [3,4,5] and
					// [6,null,null].
					rowGroups.get(rowGroups.size() - 1)[count] = itemList.get(i);

					count++;
					if (count == columnCount) {
						count = 0;
					}
				}
			}
		}

		adapter.notifyDataSetChanged();

		if (listView.isRefreshing() == true) {
			listView.setRefreshing(false);
		}
	}

	/**
	 * Uses headerText, which bindListeners sets, so it needs bindListeners to have run. The header
	 * changes before the request is sent.
	 */
	private void reloadQuotes() {
		int res;
		if (category.equals("northbound")) {
			res = R.string.sh_hk_sh_header;
		} else {
			res = R.string.sh_hk_hk_header;
		}

		headerText.setText(getString(res));

		PairedFlagIntent request = getFirstRequest();
		request.putExtra("category_id", category);

		MainActivity activity = ((MainActivity) getActivity());
		activity.sendRequest(request, this);
		activity.showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}

	public void onClick(View v) {
		String stockCode = (String) v.getTag();

		// A code longer than 6 characters loses its first character; for example, "1600000"
		// becomes "600000". A non-numeric remainder makes Integer.valueOf throw
		// NumberFormatException.
		if (stockCode.length() > 6) {
			stockCode = stockCode.substring(1);
		}

		int quote = Integer.valueOf(stockCode);

		if (category.equals("northbound")) {
			settings.putExtra("last_quote_sh", quote);
		} else {
			settings.putExtra("last_quote", quote);
		}

		// The value read here is default_quote_type, despite the variable name.
		int lastAccessPage = settings.getIntExtra("default_quote_type", 2);
		int linkSource = resolveQuoteType(lastAccessPage);

		((MainActivity) getActivity()).openPage(linkSource);
		// The page opened is stored as last_access_page, which onResume later maps back to a
		// category: 72 and 73 give northbound, and 84 and 0 give southbound.
		settings.putExtra("last_access_page", linkSource);
	}

	/**
	 * Type 0 defers to last_access_quote: 1 resolves as type 1, and any other value as type 2.
	 * Type 1 gives 72 for northbound and 84 for southbound, and every other type gives 73 or 0.
	 * For example, type 0 with last_access_quote 1 and southbound gives 84.
	 */
	private int resolveQuoteType(int lastAccessPage) {

		boolean isNorthbound = category.equals("northbound");

		switch (lastAccessPage) {
		case 0:
			int lastAccessQuote = settings.getIntExtra("last_access_quote", 2);
			if (lastAccessQuote == 1) {
				return resolveQuoteType(1);
			}

			return resolveQuoteType(2);
		case 1:
			if (isNorthbound) {
				return 72;
			}

			return 84;
		}

		if (isNorthbound) {
			return 73;
		}

		return 0;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Resets the category from source, so a recreated view starts from the source's category
		// again.
		category = (source == 83) ? "northbound" : "southbound";
		listView.setAdapter(adapter);
	}

}
