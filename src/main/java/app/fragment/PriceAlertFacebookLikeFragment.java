/*
 * Shows a web page in a WebView so the user can like a fan page before using price alerts.
 * buildUrl composes the page address from language, theme and change-colour settings, and adds a
 * login flag after the page reports its popup closed. Links using the app's own URL scheme carry
 * an action. "like" saves a persisted flag and "like-later" sets a temporary one; both then close
 * this page and may show a reminder dialog or open page 95. onResume loads the page again each
 * time, and onDestroy tears the WebView down.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import app.config.NetUtil;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

import java.util.ArrayList;

public class PriceAlertFacebookLikeFragment extends BaseFragment implements View.OnClickListener {

	private WebView webView;

	private Button backButton;

	private Button forwardButton;

	private Button closeButton;
	
	private SearchHistoryIntent settings;

	private String buildUrl(boolean isForLike) {
		// A signMultiplier of 1 gives change style 1; any other value gives 2.
		int chgColor = Util.signMultiplier == 1 ? 1 : 2;
		int themeCode;

		// Theme indexes 0 to 3 map to styles 3, 4, 6 and 5, and any other index uses 3.
		switch (Util.themeIndex) {
		case 0:
		default:
			themeCode = 3;
			break;
		case 1:
			themeCode = 4;
			break;
		case 2:
			themeCode = 6;
			break;
		case 3:
			themeCode = 5;
			break;
		}
		String url = AppUrls.likeFanPageUrl 
				+ "&language=" + AppUrls.languageCodes[settings.getIntExtra("language", 2)]
				+ "&style=" + themeCode
				+ "&chgstyle=" + chgColor;
		// Tablets and QNX devices get enableviewport=0; the comparison ignores case.
		if (getString(R.string.is_tablet).equalsIgnoreCase("true") || Util.isQnxOs()) {
			url += "&enableviewport=0";
		}
		if (isForLike) {
			url += "&login=1";
		}
		Util.logMessage("PriceAlertFacebookLikeFragment", "url: " + url);
		return url;
	}

	@Override
	protected PairedFlagIntent createRequest(int seq_id) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_price_alert_facebook_like,
				container, false);
		webView = (WebView) rootView.findViewById(ViewIds.web_view);

		// JavaScript is needed by the page. Overview mode together with a wide viewport fits a
		// wide page to the screen width.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		Util.removeJsInterfaces(webView);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		backButton = (Button) rootView.findViewById(ViewIds.button_back);
		forwardButton = (Button) rootView.findViewById(ViewIds.button_forward);
		closeButton = (Button) rootView.findViewById(ViewIds.button_close);
		return rootView;
	}

	@Override
	protected void initViews(View rootView) {
		
	}
	
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity mainActivity = (MainActivity) getActivity();
		settings = mainActivity.getAppSettings();
	}

	@Override
	protected void bindListeners(View rootView) {
		// The initial scale is a percentage of density, so a density of 2.0 gives 200 on tablets
		// and 100 on QNX; other devices keep the default scale.
		if (getString(R.string.is_tablet).equals("true")) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(
					metrics);
			webView.setInitialScale((int) (100 * metrics.density));
		} else if (Util.isQnxOs()) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(
					metrics);
			webView.setInitialScale((int) (50 * metrics.density));
		}
		webView.getSettings().setSavePassword(false);
		webView.setWebViewClient(pageClient);
		webView.setBackgroundColor(getResources().getColor(
				ResourceIdSets.idSet1[Util.themeIndex]));
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		MainActivity mainActivity = (MainActivity) getActivity();
		switch (view.getId()) {
		case ViewIds.button_back:
			webView.goBack();
			break;
		case ViewIds.button_forward:
			webView.goForward();
			break;
		case ViewIds.button_refresh:
			webView.reload();
			break;
		case ViewIds.button_close:
			// Close sends a back key to the activity with a null event, which leaves this page.
			mainActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			break;
		default:
			break;
		}
	}

	private WebViewClient pageClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Util.logMessage("PriceAlertFacebookLikeFragment", "shouldOverrideUrlLoading:" + url);
			final MainActivity mainActivity = (MainActivity) getActivity();
			Uri uri = Uri.parse(url);
			// Only URLs using the app's own scheme with a matching action query are acted on; all
			// others go straight to the default handling.
			if (uri.getScheme() != null && uri.getScheme().equals("mwinner")) {
				String action = uri.getQueryParameter("action");
				Util.logMessage("PriceAlertFacebookLikeFragment", "action:" + action);
				if ("like".equals(action)) {
					settings.putExtra("price_alert_facebook_like", true);
					AppSettingsStore.savePriceAlertFacebookLike(mainActivity, settings);
					// The page stack is read before the back press that closes this page.
					ArrayList<Integer> pageStack = settings.getIntegerArrayListExtra("page_stack");
					mainActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
					if (!settings.getBooleanExtra("price_alert_agree_reminder", false)) {
						dialog = Util.buildConfirmDialog(
								mainActivity, getString(R.string.price_alert_reminder_message), 
								getString(R.string.price_alert_reminder_agree),
								new DialogInterface.OnClickListener() {
						    		
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
						    			settings.putExtra("price_alert_agree_reminder", true);
						    			AppSettingsStore.savePriceAlertAgreeReminder(mainActivity, settings);
						    			// After agreeing, a missing device id shows an error
						    			// dialog instead of opening page 95.
						    			if (settings.getStringExtra("aa_device_id") == null) {
											dialog = Util.buildOneButtonDialog(mainActivity, 
													mainActivity.getString(R.string.price_alert_err_no_device_id_msg,
															getString(R.string.app_name)), 
													mainActivity.getString(R.string.confirm), null);
											dialog.show();
						    			} else {
						    				mainActivity.openPage(95);
						    			}
									}
								}, 
								getString(R.string.price_alert_reminder_disagree), null);
						dialog.show();
					} else if (pageStack.size() >= 1 && pageStack.get(0) == 62) {
						mainActivity.openPage(95);
					}
				} else if ("like-later".equals(action)) {
					// This flag is set in settings but not saved through AppSettingsStore, unlike
					// the "like" flag.
					settings.putExtra("temp_price_alert_facebook_later", true);
					ArrayList<Integer> pageStack = settings.getIntegerArrayListExtra("page_stack");
					Util.logMessage("PriceAlertFacebookLikeFragment",
							"pageStack.size():" + pageStack.size());
					Util.logMessage("PriceAlertFacebookLikeFragment",
							"pageStack.get(0):" + (pageStack.isEmpty() ? null : pageStack.get(0)));
					mainActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
					if (!settings.getBooleanExtra("price_alert_agree_reminder", false)) {
						dialog = Util.buildConfirmDialog(
								mainActivity, 
								getString(R.string.price_alert_reminder_message), 
								getString(R.string.price_alert_reminder_agree),
								new DialogInterface.OnClickListener() {
						    		
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
						    			settings.putExtra("price_alert_agree_reminder", true);
						    			AppSettingsStore.savePriceAlertAgreeReminder(mainActivity, settings);
						    			if (settings.getStringExtra("aa_device_id") == null) {
											dialog = Util.buildOneButtonDialog(
													mainActivity, 
													mainActivity.getString(R.string.price_alert_err_no_device_id_msg,
															getString(R.string.app_name)), 
													mainActivity.getString(R.string.confirm), 
													null);
											dialog.show();
						    			} else {
											mainActivity.openPage(95);
						    			}
									}
								}, 
								getString(R.string.price_alert_reminder_disagree), null);
						dialog.show();
					} else if (pageStack.size()>=1 && pageStack.get(0)==62) {
						mainActivity.openPage(95);
					}
				}
			}
			// The super call's default result, false, lets the WebView load the URL itself,
			// including the app-scheme links handled above.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// reload with login once the popup has been closed
			if (uri.getPath()!=null && uri.getPath().endsWith("close_popup.php")) {
				webView.loadUrl(NetUtil.localUrl(buildUrl(true)));
			}
			// The navigation buttons follow the WebView history after every finished page.
			backButton.setEnabled(view.canGoBack());
			forwardButton.setEnabled(view.canGoForward());
		}
	};

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			// The client is detached and the field cleared before destroy, so no callbacks reach
			// this fragment afterwards.
			webView.setWebViewClient(null);
			pageClient = null;
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setRequestedOrientation(getDefaultOrientation());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page without the login flag loads again on every resume, which resets any navigation
		// made before the pause.
		webView.loadUrl(NetUtil.localUrl(buildUrl(false)));
		MainActivity mainActivity = (MainActivity) getActivity();
		int langCode = mainActivity.getAppSettings().getIntExtra(
				"language", 0);
		mainActivity.onPopupDismissed(mainActivity.getPlaceholderText(
				mainActivity.hasFullAccess(), langCode)
				+ "mkt_overview");
	}
}
