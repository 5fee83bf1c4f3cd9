/*
 * Shows foreign exchange quotes by sending two requests on each resume. A list request (high part
 * 204) fills searchItems and hands that list to the adapter. Only a successful reply to it
 * triggers the page request (high part 12), whose results fill items, the list the adapter was
 * built with. The page request carries an "against" currency chosen by position, which is read
 * from app settings, switched by events 4 and 5, and saved back. Every response hides the loading
 * dialog and ends pull-to-refresh.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.ForexAdapter;
import app.data.TeletextIntent;
import app.model.ForexItem;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.view.BounceListView;

import java.util.ArrayList;

public class ForexFragment extends BaseFragment implements View.OnClickListener {

	private ForexAdapter adapter;
	/**
	 * Backs the adapter's rows and is refilled from the high part 12 response; created once in
	 * initViews together with searchItems and the adapter, so it is cleared and refilled rather
	 * than replaced.
	 */
	private ArrayList<ForexItem> items;
	private ArrayList<ForexItem> searchItems;
	private BounceListView listView;
	/**
	 * 0 selects USD and 1 selects HKD; any other value sends the page request without an "against"
	 * extra and disables neither title bar side.
	 */
	private int position;
	private TeletextIntent chartParams;

	private void requestForexPage() {
		PairedFlagIntent request = getFirstRequest();

		switch (position) {
		case 0:
			request.putExtra("against", "USD");
			break;
		case 1:
			request.putExtra("against", "HKD");
			break;
		}
		((MainActivity) getActivity()).sendRequest(request, this);
		((MainActivity) getActivity()).showLoadingDialogOnUiThread();
		// Called right after sending, so page-view tracking in onRequestPrepared runs once for
		// each page request.
		onRequestPrepared(request);
	}

	/**
	 * Sent without showing the loading dialog, though its response still hides it; the language
	 * extra defaults to 2 when the setting is absent.
	 */
	private void requestForexList() {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setHighPart(204);
		request.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));
		((MainActivity) getActivity()).sendRequest(request, this);
	}

	@Override
	public void onResponse(Response response) {
		((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
		// A response without a status reads as 5, which like any non-zero status skips both
		// branches and leaves both lists unchanged.
		int ret = response.getIntExtra("status", 5);

		switch (ret) {
		case 0:
			PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
			switch (request.getHighPart()) {
			case 204:
				ArrayList<ForexItem> results = response.getParcelableArrayListExtra("body");

				searchItems.clear();
				searchItems.addAll(results);

				adapter.setForexList(searchItems);
				// Chained here, so a failed 204 response means no page request is sent and the
				// quotes are not refreshed.
				requestForexPage();

				break;
			case 12:
				ArrayList<ForexItem> resultList = response.getParcelableArrayListExtra("body");
				items.clear();
				items.addAll(resultList);
				adapter.notifyDataSetChanged();
				break;
			}
			break;
		default:
			break;
		}
		// Runs for every response, success or failure, so the refresh spinner is cleared after any
		// reply.
		if (listView.isRefreshing()) {
			listView.setRefreshing(false);
		}
	}

	@Override
	protected PairedFlagIntent createRequest(int key) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);
		switch (key) {
		case 0:
			request.setHighPart(12);
			request.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));
			break;
		default:
			break;
		}
		return request;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forex, container, false);
		listView = (BounceListView) view.findViewById(R.id.bounce_list_view);
		return view;
	}

	@Override
	protected void initViews(View view) {
		// Re-read each time views are set up, so it matches the value onReceiveEvent last saved.
		position = ((MainActivity) getActivity()).getAppSettings().getIntExtra("forex_position", 0);

		if (items == null) {
			items = new ArrayList<ForexItem>();
			searchItems = new ArrayList<ForexItem>();
			adapter = new ForexAdapter(getActivity(), items, this);
		}
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		chartParams = ((MainActivity) getActivity()).getChartSettings();
	}

	@Override
	public void onReceiveEvent(int action) {
		switch (action) {
		case 4:
			position = 0;
			requestForexPage();
			((MainActivity) getActivity()).getAppSettings().putExtra("forex_position", position);
			// The shared settings object is updated first because that same object is what gets
			// persisted.
			AppSettingsStore.saveForexPosition(((MainActivity) getActivity()), ((MainActivity) getActivity()).getAppSettings());
			break;
		case 5:
			position = 1;
			requestForexPage();
			((MainActivity) getActivity()).getAppSettings().putExtra("forex_position", position);
			AppSettingsStore.saveForexPosition(((MainActivity) getActivity()), ((MainActivity) getActivity()).getAppSettings());
			break;
		default:
			super.onReceiveEvent(action);
			break;
		}
	}

	@Override
	protected void bindListeners(View view) {
		MainActivity activity = (MainActivity) getActivity();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		// Disables the title bar side for the current position; themes 2 and 3 also recolor its
		// text, and other themes keep the existing color.
		switch (position) {
		case 0:
			if (Util.themeIndex == 2) {
				activity.setLeftTextColor(R.color.white);
			} else if (Util.themeIndex == 3) {
				activity.setLeftTextColor(R.color.title_bar_bg_color);
			}

			activity.setLeftEnabled(false);
			break;
		case 1:
			if (Util.themeIndex == 2) {
				activity.setRightTextColor(R.color.white);
			} else if (Util.themeIndex == 3) {
				activity.setRightTextColor(R.color.title_bar_bg_color);
			}

			activity.setRightEnabled(false);
			break;
		}
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		switch (request.getHighPart()) {
		case 12:
			MainActivity activity = (MainActivity) getActivity();
			// Tracking reads language with a default of 0, while the requests default to 2.
			int language = activity.getAppSettings().getIntExtra("language", 0);
			activity.trackPage(activity.getTrackingPrefix(activity.hasFullAccess(), language) + "forex");
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_tech_chart:
		case R.id.view_tech_chart_cover:
			// The tag must be a String code, or the cast throws; it is stored with from_page 3
			// before the chart settings are saved and page 65 opens.
			String code = (String) view.getTag();
			chartParams.putExtra("stock_id_forex", code);
			chartParams.putExtra("from_page", 3);
			AppSettingsStore.saveStockIds(getActivity(), chartParams);
			((MainActivity) getActivity()).openPage(65);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		requestForexList();
	}
}
