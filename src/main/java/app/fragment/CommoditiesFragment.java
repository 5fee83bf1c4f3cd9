/*
 * Shows a pull-to-refresh list of commodity quotes. Each resume sends the first request, built by
 * createRequest with high part 28 and the stored language, shows a loading dialog and tracks the
 * page. onResponse hides the dialog, replaces the list contents only when status is 0, and stops
 * any running refresh in both cases.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.CommoditiesAdapter;
import app.model.PairedFlagIntent;
import app.model.QuoteEntry;
import app.model.Response;

import java.util.ArrayList;

public class CommoditiesFragment extends BaseFragment {

	private BounceListView listView;
	private ArrayList<QuoteEntry> items;
	private CommoditiesAdapter adapter;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_commodities, container, false);
		this.listView = (BounceListView) view.findViewById(R.id.bounce_list_view);
		return view;
	}

	@Override
	protected void initViews(View view) {
		// Created once and kept when the view is rebuilt, so a new list view reuses the loaded
		// items.
		if (items == null) {
			items = new ArrayList<QuoteEntry>();
			adapter = new CommoditiesAdapter(getActivity(), items);
		}
		listView.setAdapter(adapter);
	}

	@Override
	public void onResponse(Response response) {
		((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
		// A missing status reads as 5, so only an explicit 0 counts as success; on failure the old
		// rows stay.
		if (response.getIntExtra("status", 5) != 0) {
			if (listView.isRefreshing()) {
				listView.setRefreshing(false);
			}
			return;
		}
		ArrayList<QuoteEntry> quoteEntries = response.getParcelableArrayListExtra("body");
		// Replaced in place because the adapter holds this same list.
		items.clear();
		items.addAll(quoteEntries);
		adapter.notifyDataSetChanged();
		if (listView.isRefreshing()) {
			listView.setRefreshing(false);
		}
	}

	@Override
	protected void bindListeners(View view) {
		listView.setOnRefreshListener(this);
	}

	@Override
	protected PairedFlagIntent createRequest(int requestPart) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);
		switch (requestPart) {
		case 0:
			request.setHighPart(28);
			// With no stored language the request falls back to 2, while tracking in
			// onRequestPrepared falls back to 0.
			request.putExtra("language",
					((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));
			break;
		}
		return request;
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		MainActivity activity = (MainActivity) getActivity();
		int language = activity.getAppSettings().getIntExtra("language", 0);
		activity.trackPage(activity.getTrackingPrefix(activity.hasFullAccess(), language) + "commodities");
	}

	private void refresh() {
		PairedFlagIntent request = getFirstRequest();
		MainActivity activity = (MainActivity) getActivity();
		activity.sendRequest(request, this);
		activity.showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
}
