/*
 * Shows the user's price alerts in a list with two tabs: editable alert settings plus a footer of
 * read-only ones, and last-trading-day records. Each tab switch, refresh, toggle, delete or sync
 * builds a PairedFlagIntent, sends it through MainActivity with this fragment as the callback, and
 * handles the reply in onResponse by the request's high part. Replies refill the shared alerts
 * lists and then call updateVisibility. A header floats above the list and is kept in step by
 * resizing a dummy list header and shifting its top margin as the list scrolls. The selected tab
 * and several temporary login flags live in the shared settings object, so they survive across
 * resumes.
 */
package app.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.adapter.AlertListAdapter;
import app.config.DateFormats;
import app.config.NetUtil;
import app.data.SearchHistoryIntent;
import app.model.AlertItem;
import app.model.PairedFlagIntent;
import app.model.PriceAlertSummary;
import app.model.Response;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import java.util.ArrayList;
import java.util.Date;

public class PriceAlertFragment extends BaseFragment implements Button.OnClickListener, AlertListAdapter.OnItemActionListener {
	private BounceListView listView;
	private View headerView;
	private View accountHeaderView;
	private View tabHeaderView;
	private Button lastTradingDayButton;
	private Button alertSettingButton;
	private View restoreLayout;
	private View backupLayout;
	private ToggleButton overallStatusToggle;
	private TextView fullScreenMsgText;
	private ImageButton infoButton;
	private TextView overallText;
	private TextView optionHeader;
	private TextView loginStateText;
	private TextView loginNameText;
	private View aacloudStatusContainer;
	private View aacloudHeaderContainer;
	private View aacloudFooterContainer;
	private View arrowDownImage;
	private TextView disclaimerText;
	private View disclaimerFooter;
	private View nonEditableFooter;
	private LinearLayout nonEditableContainer;
	private View optionHeaderLayout;
	private View optionPanel;
	private View addAlertLayout;
	private View extraContainer;
	private View settingContainer;
	private View dummyHeader;
	private View nonEditableFooterContainer;
	private View disclaimerContainer;
	/**
	 * Shared app settings from MainActivity; it holds the device id, language, tab id and the
	 * temporary login flags that gate most requests here.
	 */
	private SearchHistoryIntent settings;
	/**
	 * Backs the adapter directly, so any change must be followed by
	 * adapter.notifyDataSetChanged(); it holds editable settings on tab 0 and every record on tab
	 * 1.
	 */
	private ArrayList<AlertItem> alerts;
	/**
	 * Alerts with editable != 1 from the settings reply; they are drawn as plain rows in the
	 * footer, not through the adapter.
	 */
	private ArrayList<AlertItem> nonEditableAlerts;
	private AlertListAdapter adapter;
	/**
	 * Remembers which popup confirm led here: 0 runs a download sync (M2D), 1 an upload sync
	 * (D2M), 2 is the info dialog whose confirm does nothing, and -1 means none.
	 */
	private int pendingAction = -1;
	private AlertMessageReceiver alertReceiver;
	/**
	 * 0 is the alert-settings tab and 1 the last-trading-day tab; selectTab also copies it into
	 * settings as price_alert_tab_id.
	 */
	private int currentTab = 0;
	/**
	 * Every link tapped inside the service-detail WebView opens in an external viewer as a new
	 * task; returning true keeps the WebView itself from navigating.
	 */
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}
	};
	
	/**
	 * Receives the local ALERT_MESSAGE broadcast registered in onResume; a message of type "2"
	 * switches to the records tab, which also reloads it.
	 */
	private class AlertMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("type").equals("2")) {
				// Last Trading Day Records
				selectTab(1);
			}
		}
		
	}

	/**
	 * Drops the broadcast receiver while paused; onResume registers it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// so that case is ignored here.
		try {
			getActivity().unregisterReceiver(alertReceiver);
		} catch (IllegalArgumentException e) {
			
		}
	}
	
	/**
	 * Restores the saved tab, which also sends that tab's request, then registers for alert
	 * broadcasts again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		currentTab = settings.getIntExtra("price_alert_tab_id", 0);
		selectTab(currentTab);
		settings = ((MainActivity) getActivity()).getAppSettings();
		
		// The receiver is reused across resumes, so only one instance is ever registered and
		// unregistered.
		if (alertReceiver == null) {
			alertReceiver = new AlertMessageReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valletro.cms.action.ALERT_MESSAGE");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		getActivity().registerReceiver(alertReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Opens the alert editor in edit mode (1) for a list row, passing whether the row comes from
	 * the records tab.
	 */
	@Override
	public void onItemEdit(int position, AlertItem item) {
		// While the different-user-login flag is set, the list is treated as not belonging to this
		// user and editing is blocked.
		if (settings.getBooleanExtra("temp_price_alert_diff_user_login", false)) {
			return;
		}
		// A missing symbol becomes code 0 instead of failing the parse.
		int code = item.getStringExtra("symbol") != null ? Integer.parseInt(item.getStringExtra("symbol")) : 0;
		((MainActivity) getActivity()).showTempPriceAlert(null, 1, item, currentTab == 1, code);
	}

	/**
	 * Looks up every view the fragment keeps and inflates the two list footers; initViews and
	 * bindListeners rely on these fields being set here first.
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_price_alert, container, false);
		listView = (BounceListView) v.findViewById(R.id.list_view_price_alert);
		addAlertLayout = v.findViewById(R.id.layout_add_alert);
		fullScreenMsgText = (TextView) v.findViewById(R.id.text_view_full_screen_msg);
		extraContainer = v.findViewById(R.id.layout_extra_container);
		settingContainer = v.findViewById(R.id.layout_price_alert_setting_container);
		overallStatusToggle = (ToggleButton) v.findViewById(R.id.toggle_button_overall_status);
		headerView = v.findViewById(R.id.view_header);
		accountHeaderView = v.findViewById(R.id.view_header_1);
		tabHeaderView = v.findViewById(R.id.view_header_2);
		// These views sit inside the account part of the floating header; its measured height
		// bounds how far adjustHeaderMargin can push the header up.
		restoreLayout = accountHeaderView.findViewById(R.id.layout_restore); 
		backupLayout = accountHeaderView.findViewById(R.id.layout_backup);
		infoButton = (ImageButton) accountHeaderView.findViewById(R.id.button_info);
		loginStateText = (TextView) accountHeaderView.findViewById(R.id.text_view_login_state);
		loginNameText = (TextView) accountHeaderView.findViewById(R.id.text_view_login_name);
		aacloudStatusContainer = accountHeaderView.findViewById(R.id.layout_aacloud_status_container);
		aacloudHeaderContainer = accountHeaderView.findViewById(R.id.layout_aacloud_status_header_container);
		aacloudFooterContainer = accountHeaderView.findViewById(R.id.layout_aacloud_status_footer_container);
		arrowDownImage = (ImageView) accountHeaderView.findViewById(R.id.image_view_arrow_down);
		lastTradingDayButton = (Button) tabHeaderView.findViewById(R.id.button_last_trading_day_record);
		alertSettingButton = (Button) tabHeaderView.findViewById(R.id.button_alert_setting);
		optionPanel = tabHeaderView.findViewById(R.id.layout_option_panel);
		optionHeaderLayout = tabHeaderView.findViewById(R.id.layout_option_header);
		overallText = (TextView) tabHeaderView.findViewById(R.id.text_view_overall);
		optionHeader = (TextView) tabHeaderView.findViewById(R.id.text_view_option_header);
		// The footers are inflated with the list as parent but not attached, so they get list
		// layout params; initViews adds them to the list.
		disclaimerFooter = inflater.inflate(R.layout.list_item_price_alert_text_footer, listView, false);
		disclaimerText = (TextView) disclaimerFooter.findViewById(R.id.text_view_msg);
		disclaimerContainer = disclaimerFooter.findViewById(R.id.layout_disclaimer_footer_container);
		nonEditableFooter = inflater.inflate(R.layout.list_item_price_alert_non_editable_footer, listView, false);
		nonEditableContainer = (LinearLayout) nonEditableFooter.findViewById(R.id.layout_non_editable_alert_container);
		nonEditableFooterContainer = nonEditableFooter.findViewById(R.id.layout_non_editable_footer_container);
		return v;
	}

	/**
	 * Creates the empty lists shared with the adapter and sets up the list's header and footers.
	 */
	@Override
	protected void initViews(View v) {
		alerts = new ArrayList<AlertItem>();
		nonEditableAlerts = new ArrayList<AlertItem>();
		adapter = new AlertListAdapter(getActivity(), R.layout.list_item_price_alert, alerts, 0);
		adapter.setItemListener(this);
		// The blank header takes up the space under the floating headerView, so the first row is
		// not hidden behind it; updateVisibility resizes it to the header's measured height.
		dummyHeader = new View(getActivity());
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.price_alert_dummy_header_height));
		dummyHeader.setLayoutParams(lp);
		listView.addHeaderView(dummyHeader);
		// Footers appear in the order added: first the read-only alerts, then the disclaimer.
		listView.addFooterView(nonEditableFooter);
		listView.addFooterView(disclaimerFooter);
	}

	/**
	 * Back key handling: an open setting panel is closed and the activity shortcuts shown again (0
	 * is View.VISIBLE), using up the key; otherwise the key is passed on.
	 */
	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		if (settingContainer.getVisibility() == View.VISIBLE) {
			settingContainer.setVisibility(View.GONE);
			((MainActivity) getActivity()).setShortcutVisibility(0);
			((MainActivity) getActivity()).setShortcut2Visibility(0);
			return true;
		}
		return false;
	}

	/**
	 * Attaches the adapter and all click handlers and shows the account login state; it needs
	 * createView and initViews to have run.
	 */
	@Override
	protected void bindListeners(View v) {
		disclaimerText.setText(R.string.price_alert_disclaimer_msg);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Position 0 is the list's refresh header and 1 the dummy header, so the header only
				// follows the list while one of them is the top visible child.
				if (visibleItemCount > 0 && firstVisibleItem <= 1) {
					// Passing the top child's offset lets the header scroll up with the list;
					// adjustHeaderMargin limits how far.
					adjustHeaderMargin(view.getChildAt(0).getTop());
				}
			}
		});

		infoButton.setOnClickListener(this);
		addAlertLayout.setOnClickListener(this);
		restoreLayout.setOnClickListener(this);
		backupLayout.setOnClickListener(this);
		lastTradingDayButton.setOnClickListener(this);
		alertSettingButton.setOnClickListener(this);
		overallText.setOnClickListener(this);
		overallStatusToggle.setOnClickListener(this);
		aacloudHeaderContainer.setOnClickListener(this);
		aacloudFooterContainer.setOnClickListener(this);

		MainActivity mainActivity = (MainActivity) getActivity();
		loginStateText.setText(mainActivity.hasLaunchIntent()
				? R.string.price_alert_account_logged_in
				: R.string.price_alert_account_not_log_in);
		// A logged-out user never keeps the temporary free-user or different-user flags.
		if (mainActivity.hasLaunchIntent()) {
			loginNameText.setText(mainActivity.getUserSession().getStringExtra("user_id"));
			loginNameText.setVisibility(View.VISIBLE);
		} else {
			resetTempFlags();
		}
	}

	/**
	 * Gets the settings before any view is built, since the view setup and request methods read
	 * them.
	 */
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		this.settings = ((MainActivity) getActivity()).getAppSettings();
	}

	/**
	 * Opens a quote page for the tapped alert's symbol and saves it as the latest search; rows
	 * with no symbol are ignored.
	 */
	@Override
	public void onQuoteSelected(int position, AlertItem item) {
		String symbolString = item.getStringExtra("symbol");
		if (symbolString == null) {
			return;
		}
		int symbol = Integer.parseInt(symbolString);

		// Util.isInvalidIndex decides both which saved key the symbol goes to and which page code
		// getQuoteTypeCode returns.
		if (Util.isInvalidIndex(symbol)) {
			settings.putExtra("last_quote_sh", symbol);
			AppSettingsStore.saveLatestSearchSh(getActivity(), settings);
		} else {
			settings.putExtra("last_quote", symbol);
			AppSettingsStore.saveLatestSearch(getActivity(), settings);
		}

		((MainActivity) getActivity()).openPage(getQuoteTypeCode(settings.getIntExtra("default_quote_type",
				2), Util.isInvalidIndex(symbol)));
	}
	
	// Maps the default quote type to the page to open; type 0 follows the last accessed quote type
	private int getQuoteTypeCode(int currentType, boolean isIndex) {
		switch (currentType) {
			case 0:
				if (settings.getIntExtra("last_access_quote", 2) == 1) {
					return getQuoteTypeCode(1, isIndex);
				}
				return getQuoteTypeCode(2, isIndex);
			case 1:
				return isIndex ? 72 : 84;
			default:
				return isIndex ? 73 : 0;
		}
	}
	
	/**
	 * Builds the service-detail page URL: a per-language base URL followed by style, member id,
	 * checksum and sometimes a viewport parameter.
	 */
	private String buildServiceDetailUrl() {
		MainActivity mainActivity = (MainActivity) getActivity();
		StringBuilder builder = new StringBuilder();
		int languageIndex = settings.getIntExtra("language", 0);
		// The language setting is used as an index into the URL array, so it must lie within that
		// array's range.
		builder.append(AppUrls.priceAlertDetailUrls[languageIndex]);
		
		// Theme index 1 gives style 4, 3 gives 5, 2 gives 6, and any other value keeps style 3.
		int style = 3;
		switch (Util.themeIndex) {
			case 1:
				style = 4;
				break;
			case 3:
				style = 5;
				break;
			case 2:
				style = 6;
				break;
			default:
				break;
		}
		builder.append("&style=" + style);
		
		// A logged-out user sends an empty member id; the checksum is then computed over the
		// suffix alone.
		String memberid = "";
		if (mainActivity.hasLaunchIntent()) {
			memberid = mainActivity.getUserSession().getStringExtra("member_id");
		}
		builder.append("&memberid=" + memberid);
		// The checksum is the MD5 hex of the member id with a fixed suffix appended.
		builder.append("&cs=" + Util.md5Hex(memberid + "CHECKSUM_SALT_PLACEHOLDER"));
		
		// Tablet builds (per the is_tablet string resource) and QNX devices ask the page to turn
		// off its viewport handling.
		if (getString(R.string.is_tablet).equalsIgnoreCase("true") || Util.isQnxOs()) {
			builder.append("&enableviewport=0");
		}
		return builder.toString();
	}

	/**
	 * One click handler for the header buttons, the tab buttons, delete buttons in the footer rows
	 * and the confirm/cancel buttons of popups built in this class.
	 */
	@Override
	public void onClick(View v) {
		MainActivity mainActivity = (MainActivity) getActivity();
		Bundle bundle;
		switch (v.getId()) {
			case R.id.button_last_trading_day_record:
				selectTab(1);
				break;
			case R.id.button_alert_setting:
				selectTab(0);
				break;
			case R.id.toggle_button_overall_status:
				// The toggle's checked state has already changed by the time this runs, so the
				// request asks for the new state.
				sendOverallStatusRequest(overallStatusToggle.isChecked());
				break;
			case R.id.layout_add_alert:
				// Mode 0 with no item opens the alert editor to add a new alert.
				mainActivity.showTempPriceAlert(null, 0, null, false, 0);
				break;
			case R.id.button_delete:
				// Delete buttons are tagged with their AlertItem in populateNonEditableAlerts; -1
				// stands for no list position.
				if (v.getTag() != null && v.getTag() instanceof AlertItem) {
					confirmDelete(-1, (AlertItem) v.getTag());
				}
				break;
			case R.id.layout_restore:
				// Restore (type 200) and backup (type 100) open the same full-screen page 95 and
				// differ only by type.
				bundle = new Bundle();
				bundle.putInt("type", 200);
				bundle.putInt("page", 95);
				mainActivity.handleFullScreenRequest(102,
						bundle, R.id.container_surface_2);
				break;
			case R.id.layout_backup:
				bundle = new Bundle();
				bundle.putInt("type", 100);
				bundle.putInt("page", 95);
				mainActivity.handleFullScreenRequest(102,
						bundle, R.id.container_surface_2);
				break;
			case R.id.text_view_overall:
				settingContainer.setVisibility(View.VISIBLE);
				// 8 is View.GONE, so the activity shortcuts are hidden while the setting panel is
				// open.
				mainActivity.setShortcutVisibility(8);
				mainActivity.setShortcut2Visibility(8);
				break;
			case R.id.layout_aacloud_status_header_container:
				arrowDownImage.setVisibility(View.INVISIBLE);
				aacloudStatusContainer.setVisibility(View.VISIBLE);
				// Expanding or collapsing the cloud status area changes the header's height, so
				// updateVisibility resizes the dummy header to match.
				updateVisibility();
				break;
			case R.id.layout_aacloud_status_footer_container:
				arrowDownImage.setVisibility(View.VISIBLE);
				aacloudStatusContainer.setVisibility(View.GONE);
				updateVisibility();
				break;
			case R.id.button_info:
				// Set so that the confirm button of the info dialog triggers no sync.
				pendingAction = 2;
				dialog = createMessageDialog(null, getString(R.string.setting_aa_cloud_backup_info), 0, Gravity.START);
				dialog.show();
				break;
			case R.id.button_popup_confirm:
				if (dialog != null) {
					dialog.dismiss();
				}
				// Only pending actions 0 and 1 lead to a sync; 0 downloads and 1 uploads.
				switch (pendingAction) {
					case 0:
						sendSyncRequest(false);
						break;
					case 1:
						sendSyncRequest(true);
						break;
				}
				break;
			case R.id.button_popup_cancel:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Turns one alert record on (ER) or off (DR); nothing is sent when the device id is unknown.
	 */
	@Override
	public void onAlertToggled(int position, AlertItem item, boolean checked, int id) {
		if (settings.getStringExtra("aa_device_id") == null) {
			return;
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.showLoadingDialogOnUiThread();

		PairedFlagIntent request = getRequest(1);
		request.putExtra("action", checked ? "ER" : "DR");
		request.putExtra("record_id", id);
		request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
		// Unlike onItemEdit, a null or non-numeric symbol is not guarded here.
		request.putExtra("code", Integer.parseInt(item.getStringExtra("symbol")));
		if (mainActivity.hasLaunchIntent()) {
			request.putExtra("member_id", mainActivity.getUserSession().getStringExtra("member_id"));
		}
		mainActivity.sendRequest(request, this);
	}

	/**
	 * Asks for confirmation and, on confirm, sends a delete (D) request for the item's symbol
	 * code; cancel does nothing.
	 */
	@Override
	public void confirmDelete(int position, final AlertItem item) {
		dialog = Util.buildConfirmDialog(getActivity(), getString(R.string.portfolio_confirm_delete),
				getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (settings.getStringExtra("aa_device_id") == null) {
							return;
						}

						MainActivity mainActivity = (MainActivity) getActivity();
						mainActivity.showLoadingDialogOnUiThread();

						PairedFlagIntent request = getRequest(1);
						request.putExtra("action", "D");
						request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
						request.putExtra("code", Integer.parseInt(item.getStringExtra("symbol")));

						mainActivity.sendRequest(request, PriceAlertFragment.this);
					}
				}, getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * Maps a request code to a server high part: 0→364 settings, 1→368 alert actions, 2→376
	 * records, 3→380 summary, 4→384, 5→388, 6 and 7→392. Every case includes the language; an
	 * unknown code gets neither language nor high part.
	 */
	@Override
	protected PairedFlagIntent createRequest(int code) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);
		switch (code) {
			case 0:
				request.putExtra("language", settings.getIntExtra("language", 0));
				request.setHighPart(364);
				break;
			case 1:
				request.putExtra("language", settings.getIntExtra("language", 0));
				request.setHighPart(368);
				break;
			case 2:
				request.putExtra("language", settings.getIntExtra("language", 0));
				request.setHighPart(376);
				break;
			case 3:
				request.putExtra("language", settings.getIntExtra("language", 0));
				request.setHighPart(380);
				break;
			case 4:
				request.putExtra("language", settings.getIntExtra("language", 0));
				request.setHighPart(384);
				break;
			case 5:
				request.putExtra("language", settings.getIntExtra("language", 0));
				request.setHighPart(388);
				break;
			case 6:
			case 7:
				request.putExtra("language", settings.getIntExtra("language", 0));
				request.setHighPart(392);
				break;
		}
		return request;
	}

	/**
	 * Handles every reply: it first clears loading and refresh state, then handles transport
	 * errors, then server error codes, and only a response code of 100 reaches the per-high-part
	 * switch.
	 */
	@Override
	public void onResponse(Response response) {
		super.onResponse(response);
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.hideLoadingDialogOnUiThread();
		if (listView.isRefreshing()) {
			listView.setRefreshing(false);
		}

		PairedFlagIntent request = response.getParcelableExtra("request");
		// A missing status defaults to 5, which is handled as a network error.
		int status = response.getIntExtra("status", 5);
		String errorMsg = "";
		if (status != 0) {
			// Settings and records failures still refresh the layout, so an empty or stale list
			// gets its empty-state views.
			if (request.getHighPart() == 376
					|| request.getHighPart() == 364) {
				updateVisibility();
			}
			dialog = Util.buildOneButtonDialog(
					mainActivity, getResources().getString(R.string.network_error), getResources().getString(R.string.ok), null);
			dialog.show();
		} else {
			int responseCode = response.getIntExtra("response_code", -1111);
			// Any server code other than 100 also clears pendingAction, so a later popup confirm
			// cannot run a stale sync.
			if (responseCode != 100) {
				pendingAction = -1;
				switch (responseCode) {
					case 101 : 
						errorMsg = response.getStringExtra("message");
						dialog = Util.buildOneButtonDialog(
								getActivity(), errorMsg, getString(R.string.confirm), null);
						dialog.show();
						// Code 101 shows the message and then loads the settings again.
						sendSettingsRequest();
						break;
					case 102 :
						errorMsg = response.getStringExtra("message");
						dialog = Util.buildConfirmDialog(
								getActivity(), errorMsg, getString(R.string.confirm), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										sendStatusRequest();
									}
								}, getString(R.string.cancel), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancelling on code 102 marks the user as a free user
										// before reloading settings; resetTempFlags clears this
										// again when logged out.
										settings.putExtra("temp_price_alert_treat_as_free_user", true);
										sendSettingsRequest();
									}
								});
						dialog.show();
						break;
					case 103 : 
						errorMsg = response.getStringExtra("message");
						// Code 103 shows its prompt only once: cancelling sets the different-user
						// flag, and later 103 replies just clear the lists silently.
						if (settings.getBooleanExtra("temp_price_alert_diff_user_login", false)) {
							alerts.clear();
							nonEditableAlerts.clear();
							adapter.notifyDataSetChanged();
							updateVisibility();
						} else {
							dialog = Util.buildConfirmDialog(
									getActivity(), errorMsg, getString(R.string.confirm), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											sendStatusRequest();
										}
									}, getString(R.string.cancel), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											settings.putExtra("temp_price_alert_diff_user_login", true);
											alerts.clear();
											nonEditableAlerts.clear();
											adapter.notifyDataSetChanged();
											updateVisibility();
										}
									});
							dialog.show();
						}
						break;
					default :
						errorMsg = response.getStringExtra("message");
						dialog = Util.buildOneButtonDialog(
								getActivity(), errorMsg, getString(R.string.confirm), null);
						dialog.show();
						break;
				}
				return;
			}

			switch (request.getHighPart()) {
				case 364:
					// Settings reply: sets the overall switch and splits the body into editable
					// list rows and read-only footer rows.
					int overallStatus = response.getIntExtra("header", 0);	// 1 = on; 0 = off
					overallText.setText(overallStatus == 1 ? R.string.price_alert_enable
							: R.string.price_alert_disable);
					overallStatusToggle.setChecked(overallStatus == 1);
					alerts.clear();
					nonEditableAlerts.clear();
					ArrayList<AlertItem> settingItems = response.getParcelableArrayListExtra("body");
					// Editable alerts go to the list, the others to the footer
					for (AlertItem item : settingItems) {
						if (item.getIntExtra("editable", 0) == 1) {
							alerts.add(item);
						} else {
							nonEditableAlerts.add(item);
						}
					}
					adapter.setMode(0);
					adapter.notifyDataSetChanged();
					updateVisibility();
					populateNonEditableAlerts();
					final int settingCount = settingItems.size();
					// With fewer than four rows the list may never scroll, so the header margin is
					// worked out once after layout; with none it resets to 0.
					if (settingCount < 4) {
						listView.post(new Runnable() {

							@Override
							public void run() {
								if (settingCount == 0) {
									adjustHeaderMargin(0);
								} else {
									adjustHeaderMargin(listView.getChildAt(0).getTop());
								}
							}
						});
					}
					break;
				// An alert action succeeded: the current tab is reloaded, and with auto backup on,
				// an upload sync is sent and the time is stored as the last backup.
				case 368:
					selectTab(currentTab);
					if (settings.getBooleanExtra("aacloud_auto_backup", false)) {
						sendSyncRequest(true);
						String backupTime = DateFormats.dateTimeFormat.format(new Date(Util.currentTimeWithOffset()));
						settings.putExtra("aacloud_auto_backup_last_update_time", backupTime);
						AppSettingsStore.saveAacloudAutoBackupLastUpdateTime(getActivity(), settings);
					}
					break;
				case 376:
					// Records reply: all records go into the list in adapter mode 1 and the footer
					// is cleared; the count is stored as price_alert_count.
					alerts.clear();
					nonEditableAlerts.clear();
					ArrayList<AlertItem> recordItems = response.getParcelableArrayListExtra("body");
					alerts.addAll(recordItems);
					adapter.setMode(1);
					adapter.notifyDataSetChanged();
					updateVisibility();
					populateNonEditableAlerts();
					settings.putExtra("price_alert_count", alerts.size());
					final int recordCount = recordItems.size();
					if (recordCount < 4) {
						listView.post(new Runnable() {

							@Override
							public void run() {
								if (recordCount == 0) {
									adjustHeaderMargin(0);
								} else {
									adjustHeaderMargin(listView.getChildAt(0).getTop());
								}
							}
						});
					}
					break;
				// Summary reply: compares device and cloud alert counts and update times to decide
				// what pendingAction leads to; a missing body counts as zero alerts.
				case 380:
					PriceAlertSummary summary = response.getParcelableExtra("body");
					if (summary == null) {
						summary = new PriceAlertSummary();
					}
					String deviceUpdateTime = summary.getStringExtra("device_price_alert_last_update");
					String cloudUpdateTime = summary.getStringExtra("aacloud_price_alert_last_update");
					int devicePriceAlertCount = summary.getIntExtra("device_price_alert_count", 0);
					int cloudPriceAlertCount = summary.getIntExtra("aacloud_price_alert_count", 0);
					switch (pendingAction) {
						case 0:
							// Download with nothing in the cloud only shows a notice; otherwise a
							// popup shows both sides, and its confirm button reaches onClick,
							// which syncs using pendingAction 0.
							if (cloudPriceAlertCount == 0) {
								dialog = Util.buildOneButtonDialog(
										getActivity(), getString(R.string.price_alert_no_clould_alert_msg), getString(R.string.cancel), null);
								dialog.show();
							} else {
								dialog = new Dialog(getActivity(), R.style.AddPortfolioDialog);
								View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_price_alert_sync, null);
								View confirmButton = contentView.findViewById(R.id.button_popup_confirm);
								if (confirmButton != null) {
									confirmButton.setOnClickListener(PriceAlertFragment.this);
								}
								View cancelButton = contentView.findViewById(R.id.button_popup_cancel);
								if (cancelButton != null) {
									cancelButton.setOnClickListener(PriceAlertFragment.this);
								}
								((TextView) contentView.findViewById(R.id.text_view_cloud_stock_number)).setText(getString(R.string.price_alert_stock_number, cloudPriceAlertCount));
								((TextView) contentView.findViewById(R.id.text_view_cloud_update)).setText(getString(R.string.price_alert_last_update,
										cloudUpdateTime == null || cloudUpdateTime.equalsIgnoreCase("null") ? "" : cloudUpdateTime));
								((TextView) contentView.findViewById(R.id.text_view_local_stock_number)).setText(getString(R.string.price_alert_stock_number, devicePriceAlertCount));
								((TextView) contentView.findViewById(R.id.text_view_local_update)).setText(getString(R.string.price_alert_last_update,
										deviceUpdateTime == null || deviceUpdateTime.equalsIgnoreCase("null") ? "" : deviceUpdateTime));
								dialog.setContentView(contentView);
								dialog.show();
							}
							break;
						case 1:
							if (devicePriceAlertCount == 0) {
								dialog = Util.buildOneButtonDialog(
										getActivity(), getString(R.string.price_alert_no_local_alert_msg), getString(R.string.cancel), null);
								dialog.show();
							} else if (cloudUpdateTime != null && !cloudUpdateTime.equalsIgnoreCase("null")
									&& cloudUpdateTime.equals(deviceUpdateTime) && devicePriceAlertCount == cloudPriceAlertCount) {
								pendingAction = -1;
								dialog = Util.buildOneButtonDialog(getActivity(), getString(R.string.price_alert_alert_setting_same_msg), getString(R.string.confirm), null);
								dialog.show();
							} else {
								sendSyncRequest(true);
							}
							break;
						default:
							break;
					}
					break;
				case 384:
					selectTab(currentTab);
					break;
			}
		}
	}

	/**
	 * Event 1 and 52 reload the current tab, 51 acts like a tap on add-alert, 53 shows the
	 * service-detail web page, and 22 first closes an open setting panel; all others go to the
	 * base class.
	 */
	@Override
	public void onReceiveEvent(int eventId) {
		switch (eventId) {
			case 1:
			case 52:
				selectTab(currentTab);
				break;
			case 51:
				addAlertLayout.performClick();
				break;
			case 53:
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View gmpPopupDialogLayout = inflater.inflate(R.layout.popup_price_alert_service_detail, null);
				WebView gmpWebView = (WebView) gmpPopupDialogLayout.findViewById(R.id.web_view_service_detail);
				// JavaScript is on for the service page; link taps are routed by webViewClient to
				// an external viewer.
				gmpWebView.getSettings().setJavaScriptEnabled(true);
				gmpWebView.getSettings().setLoadWithOverviewMode(true);
				gmpWebView.getSettings().setUseWideViewPort(true);
				gmpWebView.getSettings().setSavePassword(false);
				gmpWebView.setWebViewClient(webViewClient);
				gmpWebView.loadUrl(NetUtil.localUrl(buildServiceDetailUrl()));
				((MainActivity) getActivity()).showPopupDialog2("", gmpPopupDialogLayout);
				break;
			case 22:
				if (settingContainer.getVisibility() == View.VISIBLE) {
					settingContainer.setVisibility(View.GONE);
					((MainActivity) getActivity()).setShortcutVisibility(0);
					((MainActivity) getActivity()).setShortcut2Visibility(0);
				} else {
					super.onReceiveEvent(eventId);
				}
				break;
			default:
				super.onReceiveEvent(eventId);
				break;
		}
	}

	/**
	 * Called by the send methods after sending settings or records requests; it passes a
	 * page-specific string built on getPlaceholderText to onPopupDismissed, and other high parts
	 * do nothing.
	 */
	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		MainActivity mainActivity = (MainActivity) getActivity();
		int languageIndex = mainActivity.getAppSettings().getIntExtra("language", 0);
		String adsLocation;
		switch (request.getHighPart()) {
			case 364:
				adsLocation = mainActivity.getPlaceholderText(mainActivity.hasFullAccess(), languageIndex) + "pricealert_settings";
				mainActivity.onPopupDismissed(adsLocation);
				break;
			case 376:
				adsLocation = mainActivity.getPlaceholderText(mainActivity.hasFullAccess(), languageIndex) + "pricealert_records";
				mainActivity.onPopupDismissed(adsLocation);
				break;
		}
	}
	
	/**
	 * Asks for the status with code 6, adding the member id when logged in; when logged out it
	 * clears the temporary flags instead.
	 */
	private void sendStatusRequest() {
		if (settings.getStringExtra("aa_device_id") == null) {
			return;
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		PairedFlagIntent request = getRequest(6);
		request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
		if (mainActivity.hasLaunchIntent()) {
			request.putExtra("member_id", mainActivity.getUserSession().getStringExtra("member_id"));
		} else {
			resetTempFlags();
		}
		mainActivity.showLoadingDialogOnUiThread();
		mainActivity.sendRequest(request, this);
	}

	/**
	 * Clears both temporary flags set by the 102 and 103 cancel paths.
	 */
	private void resetTempFlags() {
		settings.putExtra("temp_price_alert_treat_as_free_user", false);
		settings.putExtra("temp_price_alert_diff_user_login", false);
	}
	
	/**
	 * Loads the alert settings (high part 364); this one uses createRequest directly, while the
	 * others go through getRequest.
	 */
	private void sendSettingsRequest() {
		if (settings.getStringExtra("aa_device_id") == null) {
			return;
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		PairedFlagIntent request = createRequest(0);
		request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
		mainActivity.showLoadingDialogOnUiThread();
		mainActivity.sendRequest(request, this);
		onRequestPrepared(request);
	}

	/**
	 * Loads the last-trading-day records; like every request here it needs a known device id.
	 */
	private void sendRecordsRequest() {
		if (settings.getStringExtra("aa_device_id") == null) {
			return;
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		PairedFlagIntent request = getRequest(2);
		request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
		mainActivity.showLoadingDialogOnUiThread();
		mainActivity.sendRequest(request, this);
		onRequestPrepared(request);
	}
	
	/**
	 * Turns all alerts on (EM) or off (DM) in one request.
	 */
	private void sendOverallStatusRequest(boolean overallStatus) {
		if (settings.getStringExtra("aa_device_id") == null) {
			return;
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.showLoadingDialogOnUiThread();
		PairedFlagIntent request = getRequest(1);
		request.putExtra("action", overallStatus ? "EM" : "DM");
		request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
		mainActivity.sendRequest(request, this);
	}
	
	/**
	 * Syncs alerts between device and cloud: D2M when upload is true, M2D otherwise; the member id
	 * is sent only when logged in.
	 */
	private void sendSyncRequest(boolean upload) {
		if (settings.getStringExtra("aa_device_id") == null) {
			return;
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		PairedFlagIntent request = getRequest(4);

		request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
		if (mainActivity.hasLaunchIntent()) {
			request.putExtra("member_id", mainActivity.getUserSession().getStringExtra("member_id"));
		} else {
			resetTempFlags();
		}
		request.putExtra("action", upload ? "D2M" : "M2D");
		mainActivity.showLoadingDialogOnUiThread();
		mainActivity.sendRequest(request, this);
	}

	/**
	 * Styles the chosen tab from theme-indexed resource arrays and sends its request; the id is
	 * saved even when it is neither 0 nor 1, in which case nothing is sent.
	 */
	private void selectTab(int tabId) {
		MainActivity mainActivity = (MainActivity) getActivity();
		switch (tabId) {
			case 0:
				alertSettingButton.setSelected(true);
				lastTradingDayButton.setSelected(false);
				alertSettingButton.setBackgroundResource(ResourceIdSets.idSet333[Util.themeIndex]);
				lastTradingDayButton.setBackgroundResource(ResourceIdSets.idSet335[Util.themeIndex]);
				listView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet336[Util.themeIndex]));
				tabHeaderView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet336[Util.themeIndex]));
				sendSettingsRequest();
				break;
			case 1:
				alertSettingButton.setSelected(false);
				lastTradingDayButton.setSelected(true);
				alertSettingButton.setBackgroundResource(ResourceIdSets.idSet335[Util.themeIndex]);
				lastTradingDayButton.setBackgroundResource(ResourceIdSets.idSet334[Util.themeIndex]);
				listView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet337[Util.themeIndex]));
				tabHeaderView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet337[Util.themeIndex]));
				sendRecordsRequest();
				break;
		}
		currentTab = tabId;
		settings.putExtra("price_alert_tab_id", tabId);
	}
	
	/**
	 * Shows or hides the option header, empty-state views and footers to match the lists and tab,
	 * then resizes the dummy header to the floating header's new height.
	 */
	private void updateVisibility() {
		MainActivity mainActivity = (MainActivity) getActivity();
		optionHeaderLayout.setVisibility(alerts.isEmpty() ? View.GONE : View.VISIBLE);
		extraContainer.setVisibility(View.GONE);
		disclaimerContainer.setVisibility(View.GONE);
		switch (currentTab) {
			case 0:
				// Tab 0 counts as empty only when both the editable and the read-only lists are
				// empty.
				boolean showEmpty = alerts.isEmpty() && nonEditableAlerts.isEmpty();
				optionPanel.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
				disclaimerContainer.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
				// The extra area is shown for an empty list, or for a logged-in user under the
				// different-user flag, who then gets the full-screen message instead of the add
				// button.
				if ((settings.getBooleanExtra("temp_price_alert_diff_user_login", false)
						&& mainActivity.hasLaunchIntent())
						|| showEmpty) {
					extraContainer.setVisibility(View.VISIBLE);
					populateNonEditableAlerts();
					if (settings.getBooleanExtra("temp_price_alert_diff_user_login", false)) {
						if (mainActivity.hasLaunchIntent()) {
							fullScreenMsgText.setVisibility(View.VISIBLE);
						} else {
							fullScreenMsgText.setVisibility(View.GONE);
							resetTempFlags();
						}
					} else {
						fullScreenMsgText.setVisibility(View.GONE);
						addAlertLayout.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
					}	
				}
				break;
			case 1:
				optionPanel.setVisibility(View.GONE);
				break;
			default:
				break;
		}
		// measure(0, 0) measures with unspecified bounds, giving the header's natural height for
		// the dummy header.
		headerView.measure(0, 0);
		if (headerView.getMeasuredHeight() != dummyHeader.getMeasuredHeight()) {
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) dummyHeader.getLayoutParams();
			lp.height = headerView.getMeasuredHeight();
			dummyHeader.setLayoutParams(lp);
		}
	}

	/**
	 * Clamps the header's top margin so that at most the account part scrolls off. Example: with
	 * an account part 120 px high and no refresh header showing, a child top of -50 gives -50 and
	 * one of -200 gives -120, keeping the tab header in view.
	 */
	private void adjustHeaderMargin(int visibleTopChild) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
		lp.topMargin = Math.max(-accountHeaderView.getMeasuredHeight(), visibleTopChild + listView.getRefreshHeaderVisibleHeight());
		headerView.setLayoutParams(lp);
		headerView.requestLayout();
	}
	
	/**
	 * Builds a styled message popup whose confirm and cancel buttons go to onClick; a null title
	 * hides the title, a null message hides the message, and a nonzero drawable is placed below
	 * the text.
	 */
	private Dialog createMessageDialog(String title, String message, int drawableId, int titleGravity) {
		Dialog dialog = new Dialog(getActivity(), R.style.AddPortfolioDialog);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View contentView = inflater.inflate(R.layout.popup_styled_message_box, null);
		View confirmButton = contentView.findViewById(R.id.button_popup_confirm);
		if (confirmButton != null) {
			confirmButton.setOnClickListener(this);
		}
		View cancelButton = contentView.findViewById(R.id.button_popup_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}
		TextView titleView = (TextView) contentView.findViewById(R.id.text_view_title);
		if (titleView != null) {
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
		}
		
		TextView messageView = (TextView) contentView.findViewById(R.id.text_view_message);
		if (messageView != null) {
			if (message != null) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setMaxLines(Integer.MAX_VALUE);
				messageView.setText(message);
				// The gravity argument is applied to the message text, not to the title.
				messageView.setGravity(titleGravity);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) messageView.getLayoutParams();
				// 20 dp side margins, converted to pixels for this screen's density.
				lp.leftMargin = lp.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						20, getActivity().getResources().getDisplayMetrics()));
				messageView.setLayoutParams(lp);
				if (drawableId != 0) {
					messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawableId);
				}
			} else {
				messageView.setVisibility(View.GONE);
			}
		}
		
		dialog.setContentView(contentView);
		return dialog;
	}

	/**
	 * Rebuilds the footer rows from nonEditableAlerts each time, removing old rows first so none
	 * are repeated; an empty list hides the whole footer block.
	 */
	private void populateNonEditableAlerts() {
		if (nonEditableAlerts.isEmpty()) {
			nonEditableContainer.removeAllViews();
			nonEditableFooterContainer.setVisibility(View.GONE);
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		nonEditableFooterContainer.setVisibility(View.VISIBLE);
		nonEditableContainer.removeAllViews();
		for (AlertItem item : nonEditableAlerts) {
			View row = inflater.inflate(R.layout.list_item_price_alert_non_editable,
					nonEditableContainer, false);
			((TextView) row.findViewById(R.id.text_view_symbol_and_name))
					.setText(getString(R.string.price_alert_text_format,
					item.getStringExtra("name"),
					item.getStringExtra("symbol")));
			Button deleteButton = (Button) row.findViewById(R.id.button_delete);
			// The tag lets onClick find the item to delete from the button alone.
			deleteButton.setTag(item);
			deleteButton.setOnClickListener(this);
			nonEditableContainer.addView(row);
		}
	}
}
