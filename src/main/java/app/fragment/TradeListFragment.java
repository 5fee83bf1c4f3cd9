/*
 * Shows the activity's message list as trade rows, and tapping a row opens page 57 with that
 * item's url and name. Event 36 redraws the rows, and other events go to onReceiveEvent.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import app.adapter.TradeAdapter;
import app.model.ArticleItem;
import app.model.PairedFlagIntent;

/**
 * Lists the activity's trade items. It requests nothing, because createRequest returns null.
 */
public class TradeListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private TradeAdapter adapter;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_trade, container, false);

		listView = (ListView) view.findViewById(R.ViewIds.list_view_trading);
		return view;
	}

	@Override
	protected void initViews(View rootView) {
		MainActivity activity = (MainActivity) getActivity();
		// The adapter wraps the activity's message list, and onItemClick indexes that same list by
		// position.
		adapter = new TradeAdapter(getActivity(), activity.getMessageList());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void bindListeners(View rootView) {
		// EMPTY
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected PairedFlagIntent createRequest(int requestCode) {
		return null;
	}

	@Override
	public void onEventClick(int eventId, View view) {
		switch (eventId) {
		// Event 36 only redraws the existing rows; other ids go to onReceiveEvent.
		case 36:
			adapter.notifyDataSetChanged();
			break;
		default:
			onReceiveEvent(eventId);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainActivity activity = (MainActivity) getActivity();
		// Each entry of the message list is cast to ArticleItem here.
		ArticleItem item = (ArticleItem) activity.getMessageList().get(position);
		Bundle args = new Bundle();
		args.putString("message", item.getStringExtra("url"));
		args.putString("main_title", item.getStringExtra("name"));

		int lang = activity.getAppSettings().getIntExtra("language", 0);
		// Before page 57 opens, passes the placeholder prefix plus "trade_" and the item id to
		// onPopupDismissed; for example, id 12 gives the prefix followed by "trade_12".
		activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), lang) + "trade" + "_" + item.getIntExtra("id", 0));
		activity.openPageWithBundle(57, args);
	}
}
