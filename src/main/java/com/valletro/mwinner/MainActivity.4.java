package com.valletro.mwinner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.adapter.PopupListAdapter;
import app.config.DateFormats;
import app.config.FileUtils;
import app.config.TaskCallback;
import app.core2.AbstractRequestCallback;
import app.data.SearchHistoryIntent;
import app.dialog.ChangePasswordDialog;
import app.dialog.LoginDialog;
import app.fragment.BaseFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.TradeListFragment;
import app.model.AccountInfo;
import app.model.AlertItem;
import app.model.AlertSettings;
import app.model.AppInfoIntent;
import app.model.ArticleItem;
import app.model.EventIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.model.SpreadInfo;
import app.model4.PlainIntentH;
import app.once.StartOnce;
import app.order.AccountInfoFragment;
import app.dialog2.NumberInputDialog;
import app.quote.StockList;
import q2.Request;
import social.WatchlistManager;
import app.stock.HttpClient;
import app.stock.StockApi;
import app.stock.StockParser;

import com.valletro.android.dm.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener,
		DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {

	/**
	 * Routes every completed request by type. A missing status defaults to 5 and counts as a
	 * failure.
	 */
	@Override
	public void onResponse(Response response) {

		PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");

		Util.logMessage("MainActivity", "onResponse:" + request.getHighPart());

		int status = response.getIntExtra("status", 5);
		// This is the only entry of the page stack written when pendingFlag is set.
		Integer defaultPage = 62;

		// Failed responses: only a few request types need follow-up work
		if (status != 0) {
			// A failed app-info request (152) needs no follow-up and is dropped.
			if (request.getHighPart() != 152) {
				if (request.getHighPart() == 436) {
					if (request.getIntExtra("action", 0) == 0) {
						// This assumes every 436 request carries a "market" extra.
						if (request.getStringExtra("market").equalsIgnoreCase("hk")) {
							// Counters only advance on failed action-0 responses. After three
							// failures for a market, the current list is sent anyway and the count
							// restarts at zero.
							if (++hkResponseCount == 3) {
								sendPortfolio(quoteList);
								hkResponseCount = 0;
							}
						} else if (request.getStringExtra("market").equalsIgnoreCase("SH/SZ")) {
							if (++shResponseCount == 3) {
								sendPortfolioSh(portfolioList);
								shResponseCount = 0;
							}
						} else if (request.getStringExtra("market").equalsIgnoreCase("US") && ++usResponseCount == 3) {
							sendPortfolioUs(favoriteList);
							usResponseCount = 0;
						}
					}
				} else if (request.getHighPart() == 416) {
					if (isDialogShowing()) {
						updateHeaderUi();
					}
					// A failed 416 still installs an empty AccountInfo and carries on through the
					// login flow.
					setLoginIntent(new AccountInfo());
					// Pending page 500 is remapped to 62 before it is saved or opened.
					if (this.pendingPage == 500) {
						this.pendingPage = 62;
					}
					updateHeaderUi();
					// This resets navigation to a single-page stack and persists the page to open.
					if (pendingFlag) {
						ArrayList<Integer> stack = new ArrayList<>();
						stack.add(defaultPage);
						settingsIntent.putExtra("page_stack", stack);
						AppSettingsStore.savePageStack(getApplicationContext(), settingsIntent);
						settingsIntent.putExtra("display_rotate_box", false);
						AppSettingsStore.saveDisplayRotateBox(getApplicationContext(), settingsIntent);
						settingsIntent.putExtra("last_access_page", this.pendingPage);
						AppSettingsStore.saveLastAccessPage(getApplicationContext(), settingsIntent);
						settingsIntent.putExtra("related_warrants_sorting", 0);
						settingsIntent.putExtra("related_cbbcs_sorting", 0);
					}
					sendLoginRequest();
				} else if (request.getHighPart() == 432) {
					int page = this.pendingPage;
					if (page != 118) {
						Bundle bundle = this.pendingBundle;
						if (bundle == null) {
							openPage(page);
						} else {
							openPageWithBundle(page, bundle);
						}
					}
				}
			}
			return;
		}

		// Only successful responses reach this switch.
		switch (request.getHighPart()) {
			case 4: {
				if (response.getIntExtra("status", 5) != 0) {
					Util.logMessage("MainActivity", "relogin Fail");

					AccessControl.setFullAccess(false);
					AccessControl.clear();

					settingsIntent.putExtra("password", "");
					settingsIntent.putExtra("user_access_level", -1);
					settingsIntent.putExtra("is_login", false);
					settingsIntent.putExtra("temp_price_alert_treat_as_free_user", false);
					settingsIntent.putExtra("temp_price_alert_diff_user_login", false);

					AppSettingsStore.savePassword(this, settingsIntent);
					AppSettingsStore.saveUserAccessLevel(this, settingsIntent);
					AppSettingsStore.saveIsLogin(this, settingsIntent);

					setLoginIntent(null);
					resetAllFragments();

					settingsIntent.restoreBasicQuoteShortcut();
					AppSettingsStore.saveMenuContainBasicQuote(this, settingsIntent);
					break;
				}

				// Only the first account in the body is used.
				AccountInfo accountInfo = (AccountInfo) response.getParcelableArrayListExtra("body").get(0);

				Util.logMessage("MainActivity", "USER_ID:" + accountInfo.getStringExtra("user_id"));
				Util.logMessage("MainActivity", "ACCESS_LEVEL:" + accountInfo.getIntExtra("access_level", 0));
				Util.logMessage("MainActivity", "FUTURE:" + accountInfo.getBooleanExtra("future", false));
				Util.logMessage("MainActivity", "TEN_DEPTH:" + accountInfo.getBooleanExtra("ten_depth", false));

				setLoginIntent(accountInfo);

				// Mirrors the account's access level into AccessControl for later checks.
				if (hasFullAccess()) {
					AccessControl.setFullAccess(true);
				} else {
					AccessControl.setFullAccess(false);
				}

				if (hasLaunchIntent()) {
					// This must be read before is_login is overwritten below. Otherwise a
					// logged-out-to-logged-in transition would never reset the fragments.
					boolean isLogoutToLogin = !settingsIntent.getBooleanExtra("is_login", false);

					settingsIntent.putExtra("password", accountInfo.getStringExtra("password"));
					settingsIntent.putExtra("user_access_level", accountInfo.getIntExtra("access_level", -1));
					settingsIntent.putExtra("is_login", true);
					AppSettingsStore.savePassword(this, settingsIntent);
					AppSettingsStore.saveUserAccessLevel(this, settingsIntent);
					AppSettingsStore.saveIsLogin(this, settingsIntent);
					sendDeviceInfo();

					if (isLogoutToLogin) {
						resetAllFragments();
					}
				}

				// Removing before posting keeps at most one fetchRunnable queued. It also cancels
				// a pending fetch when access is no longer full.
				delayHandler2.removeCallbacks(fetchRunnable);
				if (hasFullAccess()) {
					delayHandler2.post(fetchRunnable);
				}

				if (hasFullAccess()) {
					settingsIntent.setBasicQuoteShortcutFirst();
					AppSettingsStore.saveMenuContainBasicQuote(this, settingsIntent);
				}
				break;
			}
			case 48: {
				if (response.getIntExtra("status", 5) != 0) {
					return;
				}
				ArrayList<ArticleItem> messageList1 = response.getParcelableArrayListExtra("body");
				// The static list is refilled in place, so anything holding this list instance
				// sees the new articles.
				messageList.clear();
				messageList.addAll(messageList1);

				// A refresh event is only dispatched while a TradeListFragment fills
				// container_body.
				if ((BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body) instanceof TradeListFragment) {
					dispatchEvent(36);
				}
				break;
			}
			case 144: {
				// A missing body ends handling without sending anything.
				AlertSettings alertSettings = (AlertSettings) response.getParcelableExtra("body");
				if (alertSettings == null) {
					break;
				}

				Util.logMessage("MainActivity", "DIVIDEND_ALERT: " + alertSettings.getStringExtra("dividend_alert"));
				Util.logMessage("MainActivity", "IPO_START_ALERT: " + alertSettings.getStringExtra("ipo_start_alert"));
				Util.logMessage("MainActivity", "IPO_ANNOUNCE_ALERT: " + alertSettings.getStringExtra("ipo_announce_alert"));
				Util.logMessage("MainActivity", "IPO_LISING_ALERT: " + alertSettings.getStringExtra("ipo_listing_alert"));
				Util.logMessage("MainActivity", "HKEX_EVENT: " + alertSettings.getStringExtra("hkex_event"));
				Util.logMessage("MainActivity", "BREAKING_NEWS_ALERT: " + alertSettings.getStringExtra("breaking_news_alert"));

				// On the first response the settings are parked and a_2.o is called. On the next
				// response the parked settings are sent, not the newly received ones, and the wait
				// ends.
				if (awaitingAlertSetup) {
					AlertSettings pending = pendingAction;
					if (pending == null) {
						pendingAction = alertSettings;
						com.google.android.gcm.GCMRegistrar.o(this);
						break;
					}
					awaitingAlertSetup = false;
					sendAlertSettings(pending);
					break;
				}
				sendAlertSettings(alertSettings);
				break;
			}
			case 148:
				Util.logMessage("MainActivity", "SET_ALERT_SETTING:" + response.getIntExtra("status", 5));
				break;
			case 152: {
				cacheStore = (AppInfoIntent) response.getParcelableExtra("body");
				Util.logMessage("MainActivity", appVersion + " -> " + cacheStore.getStringExtra("version_number"));
				// The bitwise OR merges local and server flags, so a bit once set is never cleared
				// here. For example, local 5 | server 3 stores 7.
				int one_time_control = settingsIntent.getIntExtra("one_time_control", 0) | cacheStore.getIntExtra("one_time_control", 0);
				Util.logMessage("MainActivity", "oneTimeControl:::::::::::::::::" + one_time_control);
				settingsIntent.putExtra("one_time_control", one_time_control);
				AppSettingsStore.saveOneTimeControl(this, settingsIntent);
				settingsIntent.putExtra("issuer", cacheStore.getStringExtra("issuer"));
				currentTitle = cacheStore.getStringExtra("issuer");

				// When allowPopup is false, exactly one market overview popup is skipped, then
				// popups are re-enabled.
				if (allowPopup) {
					showMarketOverviewPopup();
				} else {
					allowPopup = true;
				}
				resumeLanding();
				// The image notice takes precedence; the hints dialog is shown only when there is
				// no notice.
				if (shouldShowNotice()) {
					showImageNotice(imageNotices);
					break;
				}
				if (shouldShowPopupHints(hasPendingItems)) {
					showHintsDialogWithLevel(noticeHtml, 0);
				}
				break;
			}
			case 232: {
				settingsState = (SpreadInfo) response.getParcelableExtra("body");
				// When the request carried a code, the body is replaced by a one-item list of that
				// code before forwarding.
				MarketStatusIntent spreadInfoParam = (MarketStatusIntent) request.getParcelableExtra("code");

				if (spreadInfoParam != null) {
					ArrayList<MarketStatusIntent> spreadInfoList = new ArrayList<>();
					spreadInfoList.add(spreadInfoParam);
					attachSpreads(spreadInfoParam, null);
					response.putParcelableArrayListExtra("body", spreadInfoList);
				}
				TaskCallback target = this.callbackTarget;
				// The response is forwarded only if the registered target accepts this request.
				if (target != null && target.canHandleRequest(request)) {
					this.callbackTarget.onResponse(response);
				}
				break;
			}
			case 256: {
				Util.logMessage("MainActivity", "ServerTime:" + response.getStringExtra("body"));

				long currentTime = System.currentTimeMillis();
				try {
					// The first "|"-separated field is in seconds; appending "000" makes it
					// milliseconds, e.g. "12|x" gives 12000. If parsing fails, currentTime keeps
					// the local clock and Util.enabled is left unchanged.
					currentTime = Long.parseLong(response.getStringExtra("body").split("\\|")[0] + "000");
					Util.enabled = true;
				} catch (Exception e) {
					Util.logException(e);
				}

				// Positive means the server clock is ahead of the device.
				// Util.currentTimeWithOffset, used for the backup timestamp below, depends on this
				// value.
				long diff = currentTime - System.currentTimeMillis();
				Util.logMessage("MainActivity", "TimeDiff:" + diff + " ;IN China: " + Util.enabled);
				Util.timeOffset = diff;
				break;
			}
			case 264: {
				ArrayList<EventIntent> eventIntentList = response.getParcelableArrayListExtra("body");
				TreeMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> eventIntentMap = new TreeMap<>();

				for (EventIntent eventIntent : eventIntentList) {
					addEventToMap(eventIntentMap, eventIntent);
				}
				// The task is kept in loadTask as well as executed.
				FileUtils.execute(loadTask = new ContentLoadTask(eventIntentMap), new Integer[]{0});
				break;
			}
			case 360:
				Util.logMessage("MainActivity", "Price Alert AA DEVICE ID status:" + response.getIntExtra("status", 5));
				Util.logMessage("MainActivity", "Price Alert AA DEVICE ID response code:" + response.getIntExtra("response_code", -1));

				if (response.getIntExtra("status", 5) == 0) {
					// Response code 100 is the only success code handled here.
					if (response.getIntExtra("response_code", -1) == 100) {
						String aaDeviceId = response.getStringExtra("body");
						Util.logMessage("MainActivity", "Price Alert AA DEVICE ID:" + aaDeviceId);

						// Only IDs starting with "PRO" are kept. Any other value, including null,
						// clears the stored ID.
						if (aaDeviceId != null && aaDeviceId.startsWith("PRO")) {
							settingsIntent.putExtra("aa_device_id", aaDeviceId);
							AppSettingsStore.saveDeviceId(this, settingsIntent);

							// The "id" file holds the ID together with an MD5 hex of the ID plus a
							// fixed suffix under "x".
							Util.saveXmlFile(
									"id",
									Util.setXmlValue(
											Util.setXmlValue(
													Util.loadXmlFile("id"),
													"x",
													Util.md5Hex(aaDeviceId + "VENDOR_AAID")
											),
											"id", "" + aaDeviceId
									)
							);
						} else {
							settingsIntent.putExtra("aa_device_id", (String) null);
							AppSettingsStore.saveDeviceId(this, settingsIntent);
						}
					}
				} else {
					Util.logMessage("MainActivity", "Price Alert AA DEVICE ID message:" + response.getStringExtra("message"));
				}
				break;

			case 364:
				updateHeaderUi();
				int response_code2 = response.getIntExtra("response_code", -1111);

				switch (response_code2) {
					case 100:
						ArrayList<AlertItem> alertList = response.getParcelableArrayListExtra("body");
						// With an empty result, a blank alert (mode 0) is built for the stored
						// current symbol. Otherwise the first alert is shown in mode 1.
						if (alertList.size() == 0) {
							AlertItem alertItem = new AlertItem();
							alertItem.putExtra("symbol", "" + settingsIntent.getIntExtra("temp_price_alert_current_symbol", 0));
							showTempPriceAlert(null, 0, alertItem, false, 0);
						} else {
							showTempPriceAlert(null, 1, (AlertItem) alertList.get(0), false, 0);
						}
						break;
					default:
						// Any code other than 100 opens the alert in mode 0 with no item.
						showTempPriceAlert(null, 0, null, false, 0);
						break;
				}
				break;

			case 368:
				updateHeaderUi();
				int response_code = response.getIntExtra("response_code", -1111);

				switch (response_code) {
					case -1012:
						// cacheStore is null until an app-info (152) response has arrived; in that
						// case the server message dialog is shown instead.
						if (cacheStore != null && cacheStore.getBooleanExtra("is_price_alert_subscription_page_shown", false)) {
							// The WebView is built once and reused for later -1012 responses.
							if (webView == null) {
								webView = new WebView(this);
								webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
								webView.setBackgroundColor(getResources().getColor(com.valletro.cms.R.color.white));
								webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								webView.getSettings().setJavaScriptEnabled(true);
								webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
								webView.setHorizontalScrollBarEnabled(false);
								webView.setVerticalScrollBarEnabled(false);
								webView.getSettings().setLoadWithOverviewMode(true);
								webView.getSettings().setUseWideViewPort(true);
								webView.getSettings().setSavePassword(false);

								webView.setWebViewClient(new WebViewClient() {
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

										// Every navigation is intercepted: the page is blanked and
										// the overlay removed. Any URL other than the close action
										// is handed to an external viewer. Returning true keeps
										// the WebView from loading it.
										if (urlNewString.endsWith("action close")) {
											view.loadUrl("about:blank");
											overlayContainer.removeAllViews();
										} else {
											view.loadUrl("about:blank");
											overlayContainer.removeAllViews();
											Intent launchIntent = new Intent(Intent.ACTION_VIEW);
											launchIntent.setData(Uri.parse(urlNewString));
											launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(launchIntent);
										}
										return true;
									}
								});

								Util.removeJsInterfaces(webView);
							}

							if (overlayContainer == null) {
								overlayContainer = (FrameLayout) findViewById(com.valletro.cms.R.id.container_price_alert);
							}

							overlayContainer.removeAllViews();
							overlayContainer.addView(webView);
							// The stored language index must be within priceAlertUrls.
							webView.loadUrl(AppUrls.priceAlertUrls[settingsIntent.getIntExtra("language", 0)]);
						} else {
							alertDialog2 = Util.buildOneButtonDialog(
									this,
									response.getStringExtra("message"),
									getString(com.valletro.cms.R.string.confirm),
									null
							);
							alertDialog2.show();
						}
						break;
					case 100:
						// The backup is only sent with a launch intent and auto-backup enabled.
						// The recorded time uses the server-adjusted clock.
						if (hasLaunchIntent() && settingsIntent.getBooleanExtra("aacloud_auto_backup", false)) {
							PairedFlagIntent backupRequest = new PairedFlagIntent();
							backupRequest.setRequestType(384);
							backupRequest.putExtra("action", "D2M");
							backupRequest.putExtra("member_id", getUserSession().getStringExtra("member_id"));
							backupRequest.putExtra("device_id", settingsIntent.getStringExtra("aa_device_id"));
							sendRequest(backupRequest, this);
							String lastUpdateTime = DateFormats.dateTimeFormat.format(new Date(Util.currentTimeWithOffset()));
							settingsIntent.putExtra("aacloud_auto_backup_last_update_time", lastUpdateTime);
							AppSettingsStore.saveAacloudAutoBackupLastUpdateTime(this, settingsIntent);
						}

						dispatchEvent(52);
						break;
					default:
						alertDialog2 = Util.buildOneButtonDialog(
								this,
								response.getStringExtra("message"),
								getString(com.valletro.cms.R.string.confirm),
								null
						);
						alertDialog2.show();
						break;
				}
				break;

			case 372:
				Util.logMessage("MainActivity", "Price Alert Counter status:" + response.getIntExtra("status", 5));
				Util.logMessage("MainActivity", "Price Alert Counter response code:" + response.getIntExtra("response_code", -1));

				if (response.getIntExtra("status", 5) == 0) {
					if (response.getIntExtra("response_code", -1) == 100) {
						Util.logMessage("MainActivity", "Price Alert Counter:" + response.getIntExtra("body", -1));
						// A missing body stores -1 as the count.
						settingsIntent.putExtra("price_alert_count", response.getIntExtra("body", -1));
					} else {
						Util.logMessage("MainActivity", "Price Alert Counter message:" + response.getStringExtra("message"));
					}
				}
				break;

			case 416:
				setLoginIntent((AccountInfo) response.getParcelableArrayListExtra("body").get(0));
				// For page 118 the fragments are kept, and AccountInfoFragment is refreshed by
				// calling onResume directly. If it is absent, the exception is caught and printed.
				if (this.pendingPage != 118) {
					resetAllFragments();
				}
				sendLoginRequest();
				if (this.pendingPage == 118) {
					try {
						((AccountInfoFragment) getSupportFragmentManager().findFragmentByTag(AccountInfoFragment.class.getCanonicalName())).onResume();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case 432: {
				if (isDialogShowing()) {
					updateHeaderUi();
				}
				// The body becomes the stored device ID before the saved lists are fetched with
				// it.
				settingsIntent.putExtra("aa_device_id", response.getStringExtra("body"));
				if (this.pendingPage == 500) {
					this.pendingPage = 62;
				}
				updateHeaderUi();

				if (pendingFlag) {
					ArrayList<Integer> stack = new ArrayList<>();
					stack.add(defaultPage);
					settingsIntent.putExtra("page_stack", stack);
					AppSettingsStore.savePageStack(getApplicationContext(), settingsIntent);

					settingsIntent.putExtra("display_rotate_box", false);
					AppSettingsStore.saveDisplayRotateBox(getApplicationContext(), settingsIntent);

					settingsIntent.putExtra("last_access_page", this.pendingPage);
					AppSettingsStore.saveLastAccessPage(getApplicationContext(), settingsIntent);

					settingsIntent.putExtra("related_warrants_sorting", 0);
					settingsIntent.putExtra("related_cbbcs_sorting", 0);
				}

				int page = this.pendingPage;
				if (page != 118) {
					Bundle bundle = this.pendingBundle;
					if (bundle == null) {
						openPage(page);
					} else {
						openPageWithBundle(page, bundle);
					}
				}
				// The pending navigation is cleared after use, so a later 432 response does not
				// reopen it.
				this.pendingPage = -1;
				this.pendingBundle = null;
				pendingFlag = false;

				// Restore the saved portfolios for this device
				StockApi.fetch(false, true, settingsIntent.getStringExtra("aa_device_id"), null, new HttpClient.Callback() {
					@Override
					public void onSuccess(String url, Object result) {
						StockList stockList = StockParser.parse((String) result);
						if (stockList.responseCode.equalsIgnoreCase("100")) {
							ArrayList<Integer> hkList = new ArrayList<>();
							ArrayList<Integer> shList = new ArrayList<>();
							ArrayList<String> usList = new ArrayList<>();
							for (String symbol : stockList.symbols) {
								if (Util.getMarketType(symbol) == AppUrls.Market.HK) {
									hkList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								// SH and SZ symbols share one list.
								if (Util.getMarketType(symbol) == AppUrls.Market.SHA
										|| Util.getMarketType(symbol) == AppUrls.Market.SHB) {
									shList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.Market.SZA
										|| Util.getMarketType(symbol) == AppUrls.Market.SZB) {
									shList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.Market.US) {
									usList.add(symbol);
								}
							}
							// Each market list is replaced wholesale. The portfolio is loaded
							// first so its other extras survive the save.
							Portfolio hkPortfolio = AppSettingsStore.loadPortfolioHk(MainActivity.this.getBaseContext());
							hkPortfolio.putExtra("my_portfolio_list", hkList);
							AppSettingsStore.savePortfolioHk(MainActivity.this.getBaseContext(), hkPortfolio);
							Portfolio shPortfolio = AppSettingsStore.loadPortfolioSh(MainActivity.this.getBaseContext());
							shPortfolio.putExtra("my_portfolio_list", shList);
							AppSettingsStore.savePortfolioSh(MainActivity.this.getBaseContext(), shPortfolio);
							Portfolio usPortfolio = AppSettingsStore.loadPortfolioUs(MainActivity.this.getBaseContext());
							usPortfolio.putExtra("my_portfolio_list", usList);
							AppSettingsStore.savePortfolioUs(MainActivity.this.getBaseContext(), usPortfolio);
							ArrayList<String> sequence = stockList.sequence;
							AppSettingsStore.saveGroupMyPortfolioSequence(MainActivity.this.getBaseContext(), sequence);
						}
					}

					@Override
					public void onError(String url, String message) {}

					@Override
					public void onFailure(String url, String message) {}
				});
				// Restore the latest searches for this device
				StockApi.fetch(false, false, settingsIntent.getStringExtra("aa_device_id"), null, new HttpClient.Callback() {
					@Override
					public void onSuccess(String url, Object result) {
						StockList stockList = StockParser.parse((String) result);
						if (stockList.responseCode.equalsIgnoreCase("100")) {
							ArrayList<Integer> hkList = new ArrayList<>();
							ArrayList<Integer> shList = new ArrayList<>();
							ArrayList<String> usList = new ArrayList<>();
							for (String symbol : stockList.symbols) {
								if (Util.getMarketType(symbol) == AppUrls.Market.HK) {
									hkList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.Market.SHA
										|| Util.getMarketType(symbol) == AppUrls.Market.SHB) {
									shList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.Market.SZA
										|| Util.getMarketType(symbol) == AppUrls.Market.SZB) {
									shList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.Market.US) {
									usList.add(symbol);
								}
							}
							// The three market lists overwrite the stored latest searches even
							// when a list is empty.
							MainActivity.settingsIntent.putExtra("latest_search", hkList);
							AppSettingsStore.saveLatestSearch(MainActivity.this.getBaseContext(), MainActivity.settingsIntent);
							MainActivity.settingsIntent.putExtra("latest_search_sh", shList);
							AppSettingsStore.saveLatestSearchSh(MainActivity.this.getBaseContext(), MainActivity.settingsIntent);
							MainActivity.settingsIntent.putExtra("latest_search_us", usList);
							AppSettingsStore.saveLatestSearchUs(MainActivity.this.getBaseContext(), MainActivity.settingsIntent);
							ArrayList<String> sequence = stockList.sequence;
							AppSettingsStore.saveWatchlistSequence(MainActivity.this.getBaseContext(), sequence);
						}
					}

					@Override
					public void onError(String url, String message) {}

					@Override
					public void onFailure(String url, String message) {}
				});
				// This is stamped when the fetches are started, not when they complete, since both
				// run asynchronously.
				MainActivity.lastSyncTime = System.currentTimeMillis();
				scheduleRefresh();
				scheduleDelayedUpdate();
				break;
			}
			default:
				break;
		}
	}}
