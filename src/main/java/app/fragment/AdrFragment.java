/*
 * Shows a refreshable list of AdrItem rows fetched from the server, with a header that shows a
 * realtime or delayed method label and two update times, and a footer that shows an exchange rate.
 * onPreCreateView caches the activity's settings, createView finds the header views and attaches
 * the footer, initViews builds the list and adapter, and bindListeners connects them. onResume
 * sends the request from getFirstRequest, and onResponse replaces the list contents and header
 * texts when the status is 0. The adapter is given this fragment, and onClick handles taps on its
 * code cells by saving search state and then opening a quote page.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.util.TokenizerFactory;

import app.adapter.AdrAdapter;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.AdrItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import java.util.ArrayList;
import java.util.Date;

public class AdrFragment extends BaseFragment implements View.OnClickListener {

	private BounceListView listView;
	/**
	 * The same list object is handed to the adapter, so responses clear and refill it in place
	 * instead of replacing it.
	 */
	private ArrayList<AdrItem> itemList;
	private AdrAdapter adapter;
	private TextView lastUpdateText;
	private TextView quoteLastUpdateText;
	private TextView exchangeRateText;
	private TextView methodText;
	/**
	 * Taken from the activity in onPreCreateView; onClick changes it and then persists it through
	 * AppSettingsStore.
	 */
	private SearchHistoryIntent settings;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_adr, container, false);
		listView = (BounceListView) view.findViewById(R.ViewIds.bounce_list_view);
		methodText = (TextView) view.findViewById(R.ViewIds.text_view_h_method);
		lastUpdateText = (TextView) view.findViewById(R.ViewIds.text_view_h_last_update);
		quoteLastUpdateText = (TextView) view.findViewById(R.ViewIds.text_view_adr_last_update);
		View footer = inflater.inflate(R.layout.list_item_adr_footer, null);
		exchangeRateText = (TextView) footer.findViewById(R.ViewIds.text_view_exchange_rate);
		// Passing false for isSelectable keeps the exchange-rate footer from acting as a
		// selectable row.
		listView.addFooterView(footer, null, false);
		return view;
	}

	@Override
	protected void initViews(View rootView) {
		// The list and adapter are created only on the first call; later calls keep the existing
		// objects and the rows already loaded.
		if (itemList == null) {
			itemList = new ArrayList<AdrItem>();
			adapter = new AdrAdapter(getActivity(), itemList, this);
		}
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity activity = ((MainActivity) getActivity());
		settings = activity.getAppSettings();
	}

	@Override
	protected void bindListeners(View rootView) {
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The request is sent before the loading dialog is shown, and onRequestPrepared then
		// records the page view for it.
		PairedFlagIntent request = getFirstRequest();
		MainActivity activity = ((MainActivity) getActivity());
		activity.sendRequest(request, this);
		activity.showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		MainActivity activity = (MainActivity) getActivity();
		int lang = activity.getAppSettings().getIntExtra("language", 0);
		activity.trackPage(activity.getTrackingPrefix(activity.hasFullAccess(), lang) + "adr");
	}

	@Override
	protected PairedFlagIntent createRequest(int requestCode) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);

		// Only request code 0 gets high part 20 and a language extra; any other code returns a
		// request that carries only the action.
		if (requestCode == 0) {
			request.setHighPart(20);
			MainActivity activity = (MainActivity) getActivity();
			int currLang = activity.getAppSettings().getIntExtra("language", 2);
			request.putExtra("language", currLang);
		}

		return request;
	}

	@Override
	public void onResponse(Response response) {
		((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

		// Any status other than 0, including a missing one that reads as 5, stops the refresh
		// indicator and leaves the old rows and header as they were.
		if (response.getIntExtra("status", 5) != 0) {
			listView.setRefreshing(false);
			return;
		}

		ArrayList<AdrItem> body = response.getParcelableArrayListExtra("body");
		itemList.clear();
		itemList.addAll(body);

		adapter.notifyDataSetChanged();

		ResponseHeader header = response.getParcelableExtra("header");
		String quality = header.getStringExtra("quality");
		// Only the exact quality "R" shows the realtime label; every other value shows the delayed
		// label.
		if (quality.equals("R")) {
			methodText.setText(getActivity().getResources().getString(R.string.adr_h_method_realtime));
		} else {
			methodText.setText(getActivity().getResources().getString(R.string.adr_h_method_delay));
		}
		// Both times are read as epoch milliseconds, and a missing value becomes 0, which is
		// formatted as Date(0).
		lastUpdateText.setText(DateFormats.dateFormat.format(new Date(header.getLongExtra("last_update", 0))));
		quoteLastUpdateText.setText(DateFormats.dateFormat.format(new Date(header.getLongExtra("last_update_extra", 0))));

		// getString substitutes the float exchange rate into the resource's format string.
		String rateText = String.format(getString(R.string.adr_usd_hkd_exchange_rate, header.getFloatExtra("exchange_rate", 0)));

		exchangeRateText.setText(rateText);

		if (listView.isRefreshing() == true) {
			listView.setRefreshing(false);
		}
	}

	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();

		switch (v.getId()) {
		case R.ViewIds.text_view_h_code:
			// For this cell the tag holds the Integer stock code, which is added to recent
			// searches, stored as last_quote and saved before any page opens.
			int h_stockCode = (Integer) v.getTag();

			settings.addLatestSearch(h_stockCode);
			settings.putExtra("last_quote", h_stockCode);
			AppSettingsStore.saveLatestSearch(activity, settings);
			// default_quote_type picks the page. For example, 0 with last_access_quote 1 opens
			// page 84, and 0 with any other value opens page 0. A value of 1 opens 84, 2 opens 0,
			// and any other value opens nothing, although the search has already been saved.
			int defaultQuoteType = settings.getIntExtra("default_quote_type", 2);
			switch (defaultQuoteType) {
			case 0:
				int lastAccessQuote = settings.getIntExtra("last_access_quote", 2);
				if (lastAccessQuote == 1) {
					activity.openPage(84);
				} else {
					activity.openPage(0);
				}
				break;
			case 1:
				activity.openPage(84);
				break;
			case 2:
				activity.openPage(0);
				break;
			}
			break;

		case R.ViewIds.text_view_adr_code:
			// For this cell the tag is a String symbol instead of an Integer.
			String us_stockCode = (String) v.getTag();

			// Keep only the symbol part before the first "."
			if (us_stockCode.contains(".")) {
				us_stockCode = TokenizerFactory.createFor(us_stockCode, ".").nextToken();
			}

			// The trimmed symbol is stored as us_quote and saved before page 15 opens.
			settings.putExtra("us_quote", us_stockCode);
			AppSettingsStore.saveLatestSearchUs(activity, settings);
			activity.openPage(15);
			break;
		}
	}
}
