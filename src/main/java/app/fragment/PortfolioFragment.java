/*
 * Lists the signed-in member's portfolios and lets them be opened, added, edited or deleted. The
 * session read before the view is created decides which of three panels shows: a login prompt with
 * no session, the list when the member's "Portfolio" value is 0, and an upgrade prompt otherwise.
 * On resume, a member with value 0 gets a fresh load (high part 200). A confirmed delete sends
 * high part 216, and a reply of 1 reloads the list. Event 26 toggles edit mode, which changes the
 * shortcut text and whether the adapter's rows are editable.
 */
package app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.PortfolioAdapter;
import app.model.AccountInfo;
import app.model.PairedFlagIntent;
import app.model.Portfolio2;
import app.model.Response;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.util.ArrayList;

public class PortfolioFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView portfolioList;
	private ArrayList<Portfolio2> portfolios;
	private PortfolioAdapter adapter;
	private LinearLayout loginLayout;
	private Button loginButton;
	private LinearLayout upgradeLayout;
	private Button upgradeButton;
	private boolean editMode;
	/**
	 * Set when a delete button is tapped and read later by the dialog's OK listener; a second
	 * delete tap before OK replaces it.
	 */
	private int selectedPortfolioId;
	/**
	 * Null when there is no user session; it is captured in onPreCreateView and not refreshed by
	 * this class.
	 */
	private AccountInfo memberInfo;

	/**
	 * Needs a non-null memberInfo; it is reached only from onResume after that check, or after a
	 * delete reply that came from a session.
	 */
	private void loadPortfolios() {
		PairedFlagIntent request = getRequest(0);
		request.putExtra("member_id", memberInfo.getStringExtra("member_id"));
		((MainActivity) getActivity()).sendRequest(request, this);
		((MainActivity) getActivity()).showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}

	private void updateVisibility() {
		if (memberInfo == null) {
			loginLayout.setVisibility(View.VISIBLE);
			upgradeLayout.setVisibility(View.GONE);
			portfolioList.setVisibility(View.GONE);
		} else {
			// A missing "Portfolio" value counts as 0, so the list is shown.
			if (memberInfo.getIntExtra("Portfolio", 0) == 0) {
				loginLayout.setVisibility(View.GONE);
				upgradeLayout.setVisibility(View.GONE);
				portfolioList.setVisibility(View.VISIBLE);
			} else {
				loginLayout.setVisibility(View.GONE);
				upgradeLayout.setVisibility(View.VISIBLE);
				portfolioList.setVisibility(View.GONE);
			}
		}
	}

	private void updateToolbar() {
		MainActivity activity = (MainActivity) getActivity();
		if (memberInfo == null) {
			activity.setShortcutVisibility(View.GONE);
		} else {
			activity.setShortcutVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResponse(Response response) {
		MainActivity activity = (MainActivity) getActivity();
		PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");

		switch (request.getHighPart()) {
		case 200:
			activity.hideLoadingDialogOnUiThread();
			ArrayList<Portfolio2> results;
			// Cleared before the status is checked, so a failed load shows an empty list rather
			// than stale rows.
			portfolios.clear();
			int res = response.getIntExtra("status", 5);
			switch (res) {
			case 0:
				results = response.getParcelableArrayListExtra("body");
				portfolios.addAll(results);
				adapter.notifyDataSetChanged();
				break;
			default:
				adapter.notifyDataSetChanged();
				break;
			}
			break;

		case 216:
			res = response.getIntExtra("status", 5);
			switch(res) {
			case 0:
				String body = response.getStringExtra("body");
				// The body must trim to a decimal integer, or parseInt throws. Only 1 reloads; any
				// other value leaves the list as it is. This path neither shows nor hides the
				// loading dialog.
				int result = Integer.parseInt(body.trim());

				if (result == 1) {
					loadPortfolios();
				}
				break;

			default:
				break;
			}
			break;
		}
	}

	@Override
	protected PairedFlagIntent createRequest(int key) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);
		switch (key) {
		case 0:
			request.setHighPart(200);
			request.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));
			break;
		case 1:
			request.setHighPart(216);
			break;
		}
		return request;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_portfolio_anywhere, container, false);
		loginLayout = (LinearLayout) view.findViewById(R.id.linear_layout_login);
		loginButton = (Button) view.findViewById(R.id.button_login);
		upgradeLayout = (LinearLayout) view.findViewById(R.id.linear_layout_upgrade);
		upgradeButton = (Button) view.findViewById(R.id.button_upgrade);
		portfolioList = (ListView) view.findViewById(R.id.list_view_portfolio);
		// The footer becomes the last row, at index portfolios.size(); onItemClick uses that index
		// to detect the add row.
		View footer = inflater.inflate(R.layout.list_item_portfolio_anywhere_footer, null);
		portfolioList.addFooterView(footer);

		return view;
	}

	@Override
	protected void initViews(View view) {
		if (portfolios == null) {
			portfolios = new ArrayList<Portfolio2>();
			adapter = new PortfolioAdapter(getActivity(), portfolios, this);
		}
		// Reset whenever views are set up, so a recreated view starts out of edit mode while the
		// list and adapter are kept.
		editMode = false;
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		memberInfo = ((MainActivity) getActivity()).getUserSession();
	}

	@Override
	public void onReceiveEvent(int action) {
		MainActivity activity = (MainActivity) getActivity();
		switch (action) {
		case 26:
			// Each event 26 flips the mode: turning it on shows the done text, and turning it off
			// shows the edit text.
			editMode = editMode ? false : true;
			if (editMode) {
				activity.setShortcutText(R.string.portfolio_done);
			} else {
				activity.setShortcutText(R.string.edit);
			}
			adapter.setEditable(editMode);
			adapter.notifyDataSetChanged();
			break;
		}
		// Runs for every action, including 26, after any local handling.
		super.onReceiveEvent(action);
	}

	@Override
	protected void bindListeners(View view) {
		portfolioList.setAdapter(adapter);
		portfolioList.setOnItemClickListener(this);
		loginButton.setOnClickListener(this);
		upgradeButton.setOnClickListener(this);

		adapter.setEditable(editMode);
		adapter.notifyDataSetChanged();

		// Panel visibility is set only here, when listeners are bound; onResume updates the
		// toolbar but not the panels.
		updateVisibility();
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		switch (request.getHighPart()) {
		case 200:
			MainActivity activity = (MainActivity) getActivity();
			int language = activity.getAppSettings().getIntExtra("language", 0);
			// Only the list request (200) reaches this call; the text is built from the access
			// flag and the language setting, which defaults to 0.
			activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + "portfolio");
			break;
		}
	}

	@Override
	public void onClick(View view) {
		MainActivity activity = (MainActivity) getActivity();
		switch (view.getId()) {
		case R.id.button_delete:
			// Each delete button carries a Bundle tag, with "name" used as the dialog title and
			// "id" used for the request.
			Bundle bundle = (Bundle) view.getTag();
			String portfolioName = bundle.getString("name");
			selectedPortfolioId = bundle.getInt("id");

			dialog = Util.buildTwoButtonDialog(getActivity(),
					portfolioName,
					getString(R.string.portfolio_confirm_delete),
					android.R.drawable.ic_dialog_alert,
					getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Runs only when OK is pressed, so it uses the id from the most recent
							// delete tap; Cancel has no listener and sends nothing.
							PairedFlagIntent request = getRequest(1);
							request.putExtra("portfolio_id", selectedPortfolioId);
							request.putExtra("member_id", memberInfo.getStringExtra("member_id"));
							((MainActivity) getActivity()).sendRequest(request, PortfolioFragment.this);
						}
					}, getString(R.string.cancel), null);
			dialog.show();
			break;
		case R.id.button_login:
			activity.handleFullScreenRequest(51, null, R.id.container_surface);
			break;
		case R.id.button_upgrade:
			Uri uri = Uri.parse("market://details?id=com.valletro.cms");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				// If starting the store link fails, the exception is dropped and the tap has no
				// visible effect.
				startActivity(intent);
			} catch (Exception e) {}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MainActivity activity = (MainActivity) getActivity();
		// Rows 0 to size-1 are portfolios. For example, with 3 portfolios, position 3 is the
		// footer and opens page 43 with a cleared text field.
		if (position == portfolios.size()) {
			// Add portfolio
			Bundle bundle = new Bundle();
			bundle.putBoolean("is_clear_text", true);
			activity.openPageWithBundle(43, bundle);
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			activity.openPageWithBundle(45, bundle);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no session, or with a non-zero "Portfolio" value, no request is sent and the list
		// keeps its current contents.
		if (memberInfo != null) {
			if (memberInfo.getIntExtra("Portfolio", 0) == 0) {
				portfolios.clear();
				adapter.notifyDataSetChanged();
				loadPortfolios();
			}
		}
		updateToolbar();
	}
}
