/*
 * Lists sponsor performance rows fetched on every resume with a request of high part 44 and the
 * stored language. onResponse replaces the rows only when status is 0 and then fills the
 * update-method and last-update labels from the response header; on any other status it only hides
 * the loading dialog. Page tracking runs right after the request is sent.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import app.adapter.SponsorPerformanceAdapter;
import app.config.DateFormats;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import app.model.SponsorItem;

import java.util.ArrayList;
import java.util.Date;

public class SponsorPerformanceFragment extends BaseFragment {

	private ListView sponsorListView;
	private ArrayList<SponsorItem> items;
	private SponsorPerformanceAdapter adapter;
	private TextView lastUpdateMethodView;
	private TextView lastUpdateView;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sponsor_performance, container, false);
		sponsorListView = (ListView) view.findViewById(R.id.list_view_sponsor_performance);
		lastUpdateView = (TextView) view.findViewById(R.id.text_view_last_update);
		lastUpdateMethodView = (TextView) view.findViewById(R.id.text_view_last_update_method);
		return view;
	}

	@Override
	protected void initViews(View view) {
		// Created once so the adapter keeps pointing at the same list when the view is rebuilt.
		if (items == null) {
			items = new ArrayList<SponsorItem>();
			adapter = new SponsorPerformanceAdapter(getActivity(), items);
		}
		sponsorListView.setAdapter(adapter);
	}

	@Override
	public void onResponse(Response response) {
		((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
		// A missing status reads as 5, so only an explicit 0 counts as success; on failure the old
		// rows and labels stay.
		if (response.getIntExtra("status", 5) != 0) {
			return;
		}
		ArrayList<SponsorItem> sponsorList = response.getParcelableArrayListExtra("body");
		items.clear();
		items.addAll(sponsorList);
		adapter.notifyDataSetChanged();
		ResponseHeader header = (ResponseHeader) response.getParcelableExtra("header");
		// Quality "R" shows the real-time label; any other or missing value shows the 15-minute
		// delay label.
		if ("R".equals(header.getStringExtra("quality"))) {
			lastUpdateMethodView.setText(getActivity().getResources().getString(R.string.real_time_request));
		} else {
			lastUpdateMethodView.setText(getActivity().getResources().getString(R.string.delay_15_mins));
		}
		// A missing "last_update" reads as 0, which formats as the start of the epoch.
		lastUpdateView.setText(DateFormats.lastUpdateFormat.format(new Date(header.getLongExtra("last_update", 0))));
	}

	@Override
	protected void bindListeners(View view) {
	}

	@Override
	protected PairedFlagIntent createRequest(int requestPart) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);
		switch (requestPart) {
		case 0:
			request.setHighPart(44);
			request.putExtra("language",
					((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));
			break;
		}
		return request;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		PairedFlagIntent request = getFirstRequest();
		MainActivity activity = (MainActivity) getActivity();
		activity.sendRequest(request, this);
		activity.showLoadingDialogOnUiThread();
		// The request is sent before the dialog is shown, then passed on so onRequestPrepared can
		// check its high part.
		onRequestPrepared(request);
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		// Tracks only for the high part 44 request that createRequest builds for part 0.
		if (request.getHighPart() == 44) {
			MainActivity activity = (MainActivity) getActivity();
			int language = activity.getAppSettings().getIntExtra("language", 0);
			activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + "sponperform");
		}
	}
}
