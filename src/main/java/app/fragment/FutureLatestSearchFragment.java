/*
 * Shows the user's saved list of recently searched futures contracts, grouped into sections by
 * underlying code, and lets the user edit that list. loadBinaryData builds futureMap once from two
 * cached HK data masters, keyed by chart id; openChartPage then turns the saved "x,key" entries
 * into a code_list request. onResponse fills the display adapter from the reply and copies names
 * and months from futureMap onto each returned contract. Event 20 switches between display and
 * edit layouts: entering edit copies the saved entries and the shown futures into edit lists, and
 * leaving saves editCodes and requests again.
 */
package app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.struc.Market;
import app.adapter.FutureEditAdapter;
import app.adapter.FutureItemsAdapterBase;
import app.adapter.FutureSearchAdapter;
import app.container.CachedAppContainer;
import app.data.SearchHistoryIntent;
import app.model.DefaultMarketIntent;
import app.model.ExtendedMarketIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model3.DataRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FutureLatestSearchFragment extends 
		BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final List<String> futureCodes = 
			Arrays.asList("221000", "221004", "221006", "221310");

	private static final int[] monthNames = { 
			R.string.future_jan, 
			R.string.future_feb, 
			R.string.future_mar, 
			R.string.future_apr, 
			R.string.future_may, 
			R.string.future_jun, 
			R.string.future_jul, 
			R.string.future_aug, 
			R.string.future_sep, 
			R.string.future_oct, 
			R.string.future_nov, 
			R.string.future_dec };

	private BounceListView bounceList;

	private ListView editList;

	private List<DefaultMarketIntent> futures;

	private List<DefaultMarketIntent> editFutures;

	private Map<String, DefaultMarketIntent> futureMap;

	private FutureSearchAdapter displayAdapter;

	private FutureEditAdapter editAdapter;

	private View layoutDisplay;

	private View layoutEdit;

	private TextView lastUpdateView;

	private SearchHistoryIntent settings;

	private ArrayList<String> editCodes;

	// Orders by position of the code in futureCodes, then by remaining_day
	private final Comparator<DefaultMarketIntent> futureComparator = new Comparator<DefaultMarketIntent>() {
		@Override
		public int compare(DefaultMarketIntent lhs, DefaultMarketIntent rhs) {
			// A code missing from futureCodes gets indexOf -1, so it sorts ahead of every listed
			// code; for example "221004" (1) against "221310" (3) gives -2, so the first comes
			// first. Within one code, the smaller remaining_day comes first.
			int result = futureCodes.indexOf(lhs.getStringExtra("code"))
					- futureCodes.indexOf(rhs.getStringExtra("code"));
			if (result != 0) {
				return result;
			}
			result = lhs.getIntExtra("remaining_day", 0)
					- rhs.getIntExtra("remaining_day", 0);
			if (result != 0) {
				return result;
			} else {
				return 0;
			}
		}
	};

	@Override
	public void onResponse(Response response) {
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.hideLoadingDialogOnUiThread();

		// A reply without a status reads as 5, so it is handled as a failure. The list is cleared
		// only when nothing is saved; otherwise the rows already shown stay.
		if (response.getIntExtra("status", 5) != 0) {
			if (settings.getStringArrayListExtra("future_latest_search").size() == 0) {
				displayAdapter.clearAll();
				displayAdapter.notifyDataSetChanged();
			}
			if (bounceList.isRefreshing()) {
				bounceList.setRefreshing(false);
			}
			return;
		} else {
			PairedFlagIntent request = response
					.<PairedFlagIntent> getParcelableExtra("request");
			// Only replies to the request built by createRequest(1), which sets high part 288,
			// fill the list.
			int serviceId = request.getHighPart();
			if (serviceId == 288) {
				displayAdapter.clearAll();
				// This local shadows the field; this.futures is the list the display adapter's
				// item adapter was built on.
				List<DefaultMarketIntent> futures;
				List<ExtendedMarketIntent> searches = response
						.getParcelableArrayListExtra("body");
				lastUpdateView.setText(searches.get(0).getStringExtra(
						"last_update"));
				String lastCode = "";
				for (ExtendedMarketIntent search : searches) {
					futures = search.getParcelableArrayListExtra("future_list");
					// A section starts whenever the code changes from the previous search. Its
					// position is this.futures.size() before the contracts are appended, so it
					// equals the index of that section's first contract.
					if (!search.getStringExtra("code").equals(lastCode)) {
						lastCode = search.getStringExtra("code");
						displayAdapter.addSection(this.futures.size(), search);
					}
					this.futures.addAll(futures);
					for (DefaultMarketIntent future : futures) {
						// Contracts are matched by their code against futureMap keys, which are
						// chart ids. Only matches get the cached text, so unmatched ones keep
						// whatever the reply carried.
						if (futureMap.containsKey(future.getStringExtra("code"))) {
							DefaultMarketIntent cachedFuture = futureMap.get(future
									.getStringExtra("code"));
							future.putExtra("desp", cachedFuture.getStringExtra("desp"));
							future.putExtra("contract_month",
									cachedFuture.getStringExtra("contract_month"));
							future.putExtra("underlying_index",
									cachedFuture.getStringExtra("underlying_index"));
							future.putExtra("underlying_symbol",
									cachedFuture.getStringExtra("code"));
							future.putExtra("value_dp",
									cachedFuture.getIntExtra("value_dp", 0));
						}
					}
				}
				displayAdapter.notifyDataSetChanged();
				if (bounceList.isRefreshing()) {
					bounceList.setRefreshing(false);
				}
			}
		}
		super.onResponse(response);
	}

	@Override
	protected void loadBinaryData() {
		// The master data is read only on the first call; later calls reuse futureMap and only
		// send the request again.
		if (futureMap == null) {
			CachedAppContainer cachedAppContainer = ((MWinnerApplication) getActivity()
					.getApplication()).getSdk();
			Map<CharSequence, DataRecord> futureMapping = cachedAppContainer
					.<DataRecord>getDataMaster("futuremapping", Market.HK)
					.getEntries();
			Map<CharSequence, DataRecord> futureComm = cachedAppContainer
					.<DataRecord>getDataMaster("futurecomminfo", Market.HK)
					.getEntries();
			int langCode = settings.getIntExtra("language", 0);
			// maps the app language to the record's name column
			switch (langCode) {
			case 1:
				langCode = 3;
				break;
			case 2:
				langCode = 2;
				break;
			default:
				langCode = 1;
				break;
			}
			String[] futureMonths = new String[12];
			for (int i = 0; i < futureMonths.length; i++) {
				futureMonths[i] = getString(monthNames[i]);
			}
			futureMap = new HashMap<String, DefaultMarketIntent>();
			// Only mapping records whose code has a comm record are kept; the rest are dropped.
			for (DataRecord mapRecord : futureMapping.values()) {
				if (futureComm
						.containsKey(String.valueOf(mapRecord
								.getValue(30000)))) {
					DataRecord commRecord = futureComm.get(String
							.valueOf(mapRecord.getValue(30000)));
					DefaultMarketIntent future = new DefaultMarketIntent();
					future.putExtra("desp",
							commRecord.getString(langCode));
					future.putExtra("remaining_day",
							mapRecord.getInt(30002));
					// The last two digits of the value pick the month, so a value ending in 09
					// gives index 8, the ninth month string. Those digits must be 01 to 12 to stay
					// inside the array.
					future.putExtra("contract_month", futureMonths[mapRecord
							.getInt(30002) % 100 - 1]);
					future.putExtra("underlying_index", String
							.valueOf(commRecord.getValue(30001)));
					future.putExtra("value_dp",
							commRecord.getInt(30002));
					future.putExtra("code", String.valueOf(mapRecord.getValue(30000)));
					future.putExtra("chart_id", String.valueOf(mapRecord.getValue(30001)));
					// The entry is keyed by chart id, so a later record with the same chart id
					// replaces an earlier one.
					futureMap.put(
							String.valueOf(mapRecord.getValue(30001)),
							future);
				}
			}
		}
		openChartPage();
	}

	/**
	 * Needs futureMap to be built, so it runs only after loadBinaryData has filled it.
	 */
	private void openChartPage() {
		MainActivity mainActivity = (MainActivity) getActivity();
		PairedFlagIntent request = createRequest(1);
		request.putExtra("language", 
				settings.getIntExtra("language", 0));
		List<String> futureSearchList = settings
				.getStringArrayListExtra("future_latest_search");
		List<DefaultMarketIntent> futureSearches = new ArrayList<DefaultMarketIntent>();
		for (String futureSearch : futureSearchList) {
			String[] parts = futureSearch.split(",");
			// A saved entry must hold exactly one comma, and its second part must be a known chart
			// id; anything else is skipped.
			if (parts.length == 2 && futureMap.containsKey(parts[1])) {
				futureSearches.add(futureMap.get(parts[1]));
			}
		}
		Collections.sort(futureSearches, futureComparator);
		ArrayList<String> formatedLs = new ArrayList<String>();
		String last = "";
		// The sorted list is flattened so each code's "code,underlying_index" header comes once,
		// before its contracts. Two contracts of code A give "A,idx", "A,c1", "A,c2". The header
		// compare ignores case, and sorting keeps equal codes next to each other.
		for (DefaultMarketIntent future : futureSearches) {
			if (!future.getStringExtra("code").equalsIgnoreCase(last)) {
				last = future.getStringExtra("code");
				formatedLs.add(future.getStringExtra("code")
						+ ","
						+ future.getStringExtra("underlying_index"));
			}
			formatedLs.add(future.getStringExtra("code")
					+ ","
					+ future.getStringExtra("chart_id"));
			Util.logMessage(className,
					"formated ls add: "
							+ future.getStringExtra("code")
							+ ","
							+ future.getStringExtra("chart_id"));
		}
		request.putExtra("code_list", formatedLs);
		mainActivity.sendRequest(request, this);
		mainActivity.showLoadingDialogOnUiThread();
		// The page view is tracked right after the request is sent.
		onRequestPrepared(request);
	}

	@Override
	protected PairedFlagIntent createRequest(int seq_id) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.putExtra("language", 
				settings.getIntExtra("language", 0));
		switch (seq_id) {
		case 1:
			request.setHighPart(288);

			break;

		default:
			return null;
		}
		return request;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_future_latest_search, container, false);
		layoutDisplay = rootView.findViewById(ViewIds.layout_display);
		layoutEdit = rootView.findViewById(ViewIds.layout_edit);
		bounceList = (BounceListView) rootView.findViewById(ViewIds.bounce_list_view);
		editList = (ListView) rootView.findViewById(ViewIds.list_view_edit);
		lastUpdateView = (TextView) rootView.findViewById(ViewIds.text_view_last_update);
		return rootView;
	}

	@Override
	protected void initViews(View rootView) {
		// The adapters and their backing lists are made once. When the view is created again, the
		// same lists are reused, so the rows survive.
		if (displayAdapter == null) {
			futures = new ArrayList<DefaultMarketIntent>();
			FutureItemsAdapterBase futureAdapter = new FutureItemsAdapterBase(getActivity(), futures);
			displayAdapter = new FutureSearchAdapter(getActivity(), futureAdapter);
			editCodes = new ArrayList<String>();
			editFutures = new ArrayList<DefaultMarketIntent>();
			editAdapter = new FutureEditAdapter(getActivity(), editFutures, this);
		}
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// Back while the edit layout is showing returns to display without saving editCodes. It is
		// consumed unless a dialog is open, in which case the base class handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && !layoutDisplay.isShown()) {
			if (this.dialog == null || !this.dialog.isShowing()) {
				MainActivity mainActivity = (MainActivity) getActivity();
				layoutDisplay.setVisibility(View.VISIBLE);
				mainActivity.setShortcutText(R.string.edit);
				mainActivity.setRightVisibility(View.GONE);
				layoutEdit.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyEvent(keyCode, event);
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity mainActivity = (MainActivity) getActivity();
		settings = mainActivity.getAppSettings();
	}

	@Override
	public void onReceiveEvent(int id) {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (id == 20) {
			// Entering edit mode snapshots the saved entries and the shown futures, so deletions
			// touch only these copies until edit mode is left.
			if (layoutDisplay.isShown()) {
				layoutDisplay.setVisibility(View.GONE);
				mainActivity.setShortcutText(R.string.done);
				mainActivity.setRightVisibility(View.GONE);
				editCodes.clear();
				editCodes.addAll(settings
						.getStringArrayListExtra("future_latest_search"));
				editFutures.clear();
				editFutures.addAll(futures);
				editAdapter.notifyDataSetChanged();
				layoutEdit.setVisibility(View.VISIBLE);
			} else {
				layoutDisplay.setVisibility(View.VISIBLE);
				mainActivity.setShortcutText(R.string.edit);
				mainActivity.setRightVisibility(View.GONE);
				// A copy is stored so later edits to editCodes don't change the saved settings
				// list; the fresh request then reflects the deletions.
				settings.putStringArrayListExtra("future_latest_search",
						new ArrayList<String>(editCodes));
				AppSettingsStore.saveFutureLatestSearch(mainActivity, settings);
				openChartPage();
				layoutEdit.setVisibility(View.GONE);
			}
		}
		super.onReceiveEvent(id);
	}

	@Override
	protected void bindListeners(View rootView) {
		bounceList.setAdapter(displayAdapter);
		editList.setAdapter(editAdapter);
		bounceList.setOnRefreshListener(this);
		bounceList.setOnItemClickListener(this);
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		MainActivity mainActivity = (MainActivity) getActivity();
		int langCode = mainActivity.getAppSettings().getIntExtra(
				"language", 0);
		mainActivity.trackPage(mainActivity.getTrackingPrefix(
				mainActivity.hasFullAccess(), langCode)
				+ "futures_recent");

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case ViewIds.button_delete:
			// The row position comes from the button's tag and is fixed here, before the dialog
			// opens.
			final int position = (Integer) view.getTag(R.string.tag_key_edit_position);
			final DefaultMarketIntent selectedFuture = editFutures.get(position);
			final String codeIndexLs = selectedFuture
					.getStringExtra("underlying_index")
					+ ","
					+ selectedFuture.getStringExtra("code");
			dialog = Util.buildConfirmDialog(
					getActivity(),
					getString(R.string.portfolio_confirm_delete),
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The entry removed from editCodes is built as
							// "underlying_index,code", and the row is removed from editFutures by
							// position. Both changes stay local until edit mode is left.
							editCodes.remove(codeIndexLs);
							editFutures.remove(position);
							editAdapter.notifyDataSetChanged();
						}
					},
					getString(R.string.cancel),
					null);
			dialog.show();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// ListView positions count header views, so they are subtracted to get an adapter
		// position.
		position -= bounceList.getHeaderViewsCount();
		DefaultMarketIntent selectedFuture = (DefaultMarketIntent) displayAdapter
				.getItem(position);
		Bundle args = new Bundle();
		args.putString("symbol", selectedFuture.getStringExtra("code"));
		// The contract's underlying symbol is saved to settings before page 63 is opened with the
		// contract code as "symbol".
		settings.putExtra("rt_future_index_symbol",
				selectedFuture.getStringExtra("underlying_symbol"));
		AppSettingsStore.saveFutureIndexSymbols(getActivity(), settings);
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.openPageWithBundle(63, args);

	}
}
