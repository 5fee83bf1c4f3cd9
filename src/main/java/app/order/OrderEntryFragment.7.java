package app.order;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.config.DateFormats;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.streaming.DepthStreamer;
import app.streaming.StreamListener;
import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Order entry screen that receives quote, snapshot, streaming and currency responses, keeps the
 * current code and lot size, and updates price, queue, suspension and time views.
 */
public class OrderEntryFragment extends BaseTradingFragment implements View.OnClickListener, StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener, NumberInputDialog.NumberInputListener, StreamListener {

	private LinearLayout upperLayout;

	private LinearLayout lowerLayout;

	private View lastUpIcon;

	private View lastDownIcon;

	private View bidUpIcon;

	private View bidDownIcon;

	private View askUpIcon;

	private View askDownIcon;

	private TextView codeText;

	private TextView lastText;

	private AutoResizeTextView descriptionText;

	private MarketStatusIntent currentQuote;

	private TextView bidText;

	private TextView askText;

	private int marketIndex;

	private int orderSideIndex;

	private int typeIndex;

	private TextView infoText;

	private int focusedField;

	private TextView marginText;

	private TextView highLimitText;

	private TextView statusText;

	private String lastInput;

	private DepthStreamer depthStreamer;

	private RelativeLayout dtdcLayout;

	private TextView quoteMeterText;

	private boolean bidAskColorEnabled = true;

	private boolean isBuy = true;

	private boolean checkSuspension = true;

	private boolean firstResponse = true;

	private boolean firstUsRequest = true;

	private boolean hasDtdcCurrency = false;

	private String currencyCode = "";

	/** Stock code. */
	private int tradingTypeIndex = 0;

	private int fallbackCode = 0;

	private String currentSymbol = "";

	private String lastMessage = "";

	private int retryCount = 0;

	/** Lot size. */
	private long lotSize = 1L;

	private long cnLotSize = 1L;

	private double holdingQuantity = -1.0;

	private String clientRef = "";

	private int accessLevel = 0;

	private int accessLevelSh = 0;

	private int accessLevelUs = 0;

	private boolean isRefreshing = false;

	/**
	 * The no-argument Handler posts to the looper of the thread that constructs the fragment, so
	 * the polling task runs there.
	 */
	private Handler refreshHandler = new Handler();

	// Polls the US quote every 3 seconds while refreshing is active
	private Runnable refreshTask4 = new Runnable() {
		@Override
		public void run() {
			refreshUsQuote();
			refreshHandler.postDelayed(refreshTask4, 3000L);
		}
	};

        /**
         * Routes each response by the type of the request that produced it. A status of 0 means
         * success, a missing status counts as 5, and status 4 is dropped after the loading
         * indicator closes.
         */
        @Override
        public void onResponse(Response response) {
		// A response can arrive after the fragment has left its activity; without an activity
		// there is nothing to update.
		MainActivity activity = (MainActivity) getActivity();
		if (null == activity || activity.isFinishing()) {
			return;
		}
		activity.dismissLoading();
		PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
		if (response.getIntExtra("status", 5) == 4) {
			return;
		}

		if (response.getIntExtra("status", 5) != 0) {
			switch (request.getRequestType()) {
			case 328:
			case 332:
			case 420:

				// Status 6 reports a bad code and sends no follow-up requests.
				if (response.getIntExtra("status", 5) == 6) {
					Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
				} else {

					// For example, a fallback code of 80001 has five digits and starts with 8. It
					// replaces the current code even though the request failed, and the old quote
					// is cleared.
					if ((this.fallbackCode + "").length() == 5) {
						if ((this.fallbackCode + "").startsWith("8")) {
							// A 5-digit code starting with 8 becomes the current code
							descriptionText.setText("");
							tradingTypeIndex = fallbackCode;
							currentQuote = null;
						}
					}

					resetQuoteView();
					sendOrderCheck();
					sendMarketRequest();
				}
				break;
			case 108:
				if (response.getIntExtra("status", 5) == 6) {
					Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
				} else {
					resetQuoteView();
					sendOrderCheck();
					sendMarketRequest();
				}
				break;
			case 812:
				Util.logInfo(TAG, "DTDC response error");
				break;
			case 52:
			case 800:
				if (response.getIntExtra("status", 5) == 6) {
					sendMarketRequest();
				} else {
					resetQuoteView();
					sendOrderCheck();
					sendMarketRequest();
				}
			}
			// This is cleared on failure too, so later successes skip the branches that run only
			// on the first response.
			firstResponse = false;
		} else {
			super.onResponse(response);
			switch (request.getRequestType()) {
			case 812:
				List<MarketStatusIntent> currencyCodes = response.getParcelableArrayListExtra("body");
				if (null != currencyCodes) {
					// currencyCode ends up as the last dtdc_symbol across all items. Nothing here
					// sets hasDtdcCurrency back to false.
					for (int i = 0; i < currencyCodes.size(); i++) {

						MarketStatusIntent item = currencyCodes.get(i);
						if (null != item.getParcelableArrayListExtra("dtdc_currency")) {
							ArrayList<MarketStatusIntent> currency = item.getParcelableArrayListExtra("dtdc_currency");
							for (int j = 0; j < currency.size(); j++) {
								currencyCode = currency.get(j).getStringExtra("dtdc_symbol");
							}
							hasDtdcCurrency = true;
						}
					}

					// The warning appears only when the DTDC option is already selected.
					if (hasDtdcCurrency && !currencyCode.isEmpty()) {
						if (dtdcLayout.isSelected()) {
							showDtdcWarning();
						}
					}
				}
				Util.logInfo(TAG, "DTDC response success");
				break;
			case 808:
				List<MarketStatusIntent> tdDataList = response.getParcelableArrayListExtra("body");
				// Expects at least one item in the body.
				currentQuote = tdDataList.get(0);
				// Kind 4 updates only the last price and then falls through to the full refresh.
				// Kinds 5 and 6 update one side and return. Kind 3 goes straight to the full
				// refresh, and any other kind is ignored.
				switch (response.getIntExtra("streaming_response", -1)) {
				case 3:
					break;
				case 4:

					if (bidAskColorEnabled && lastText.getText().length() > 0) {
						// The shown text is parsed after removing grouping commas, so "1,234.5"
						// becomes 1234.5. The text must be numeric once the commas are gone.
						float number = Float.parseFloat(lastText.getText().toString().replaceAll(",", ""));

						if (tdDataList.get(0).getFloatExtra("last", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							} else {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							}
						} else if (tdDataList.get(0).getFloatExtra("last", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(lastDownIcon);
								hideView(lastUpIcon);
							} else {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							}
						}
					}
					lastText.setText(Util.formatNumberSigned(tdDataList.get(0).getFloatExtra("last", 0), 1, true, -1));
					break;
				case 5:
					if (bidAskColorEnabled && askText.getText().length() > 0) {
						float number = Float.parseFloat(askText.getText().toString().replaceAll(",", ""));

						if (tdDataList.get(0).getFloatExtra("ask", 0) > number) {
							// When signMultiplier is 1, a rise shows the up arrow; otherwise the
							// arrows are swapped.
							if (Util.signMultiplier == 1) {
								showAnimatedView(askUpIcon);
								hideView(askDownIcon);
							} else {
								showAnimatedView(askDownIcon);
								hideView(askUpIcon);
							}
						} else if (tdDataList.get(0).getFloatExtra("ask", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(askDownIcon);
								hideView(askUpIcon);
							} else {
								showAnimatedView(askUpIcon);
								hideView(askDownIcon);
							}
						}
					}

					// A NaN ask is shown as an empty field.
					String askFormat = !Float.isNaN(currentQuote.getFloatExtra("ask", 0)) ? Util.formatNumberSigned(currentQuote.getFloatExtra("ask", 0), 1, true, 3) : "";
					askText.setText(askFormat);
					fillCNStreamingAskQueue(currentQuote);

					return;
				case 6:
					if (bidAskColorEnabled && bidText.getText().length() > 0) {
						float number = Float.parseFloat(bidText.getText().toString().replaceAll(",", ""));

						if (tdDataList.get(0).getFloatExtra("bid", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(bidUpIcon);
								hideView(bidDownIcon);
							} else {
								showAnimatedView(bidDownIcon);
								hideView(bidUpIcon);
							}
						} else if (tdDataList.get(0).getFloatExtra("bid", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(bidDownIcon);
								hideView(bidUpIcon);
							} else {
								showAnimatedView(bidUpIcon);
								hideView(bidDownIcon);
							}
						}
					}

					String bidFormat = !Float.isNaN(currentQuote.getFloatExtra("bid", 0)) ? Util.formatNumberSigned(currentQuote.getFloatExtra("bid", 0), 1, true, 3) : "";
					bidText.setText(bidFormat);
					fillCNStreamingBidQueue(currentQuote);
					return;
				default:
					return;
				}
				currentQuote = tdDataList.get(0);
				onQuoteUpdated(currentQuote);
				showQuote(currentQuote);
				fillCNStreamingAskQueue(currentQuote);
				fillCNStreamingBidQueue(currentQuote);

				break;
			case 420:
			case 424:
			case 800:

				// The quote meter applies only to HK and US. For those markets, a response with no
				// body ends here after the meter is updated.
				if (!isHkMarket() && !isUsMarket()) {
					quoteMeterText.setText("");
				} else {
					String advance = response.getStringExtra("quote_meter");
					try {
						int snapshot_count = Integer.parseInt(advance);
						// retryCount holds the previous snapshot count. The used-up notice appears
						// only when the count drops to 0, for example from 1 to 0, and not when it
						// goes from 0 to 0. A non-numeric meter is logged and leaves retryCount
						// unchanged.
						if (retryCount > snapshot_count && Integer.parseInt(advance) == 0) {
							Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_snapshot_count_used_up), false, null);
						}
						retryCount = snapshot_count;
					} catch (Exception e) {
						Util.logException(e);
					}
					if (!response.hasExtra("body")) {
						return;
					}
				}

				// The body must hold at least one item; a null first item ends handling.
				MarketStatusIntent quotedata = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
				if (null == quotedata) {
					return;
				}
				currentQuote = quotedata;
				switch (marketIndex) {
				case 0:
					tradingTypeIndex = quotedata.getIntExtra("code", 0);
					searchSetting.setLastQuote(tradingTypeIndex);
					searchSetting.putExtra("last_quote", tradingTypeIndex);
					AppSettingsStore.saveLatestSearch(activity, searchSetting);
					fillAskQueue(currentQuote);
					fillBidQueue(currentQuote);
					// A quote_type of "r" passes false and any other value passes true; quote_type
					// must be present.
					updateQuoteView(!response.getStringExtra("quote_type").equalsIgnoreCase("r"));
					// A missing lot size gives 0.
					lotSize = quotedata.getLongExtra("lot_size", 0);
					sendMarketRequest();
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					int cnCode = quotedata.getIntExtra("code", 0);
					tradingTypeIndex = cnCode;
					// Shenzhen A and B codes are saved as negative numbers
					int savedCode = AppUrls.MarketCode.SZA == Util.getMarketType(String.format("%06d", Math.abs(cnCode))) || AppUrls.MarketCode.SZB == Util.getMarketType(String.format("%06d", Math.abs(cnCode))) ? cnCode * -1 : cnCode;
					searchSetting.setLastQuoteSh(savedCode);
					// This extra gets the code as received, without the sign change.
					searchSetting.putExtra("last_quote_sh", tradingTypeIndex);
					AppSettingsStore.saveLatestSearchSh(activity, searchSetting);
					fillAskQueue(currentQuote);
					fillBidQueue(currentQuote);
					sendMarketRequest();
					break;
				case 5:

					showQuote(quotedata);
					showQuoteSource(!response.getStringExtra("quote_type").equalsIgnoreCase("r"));
				   // US orders use a lot size of 1.
				   lotSize = 1;
					sendMarketRequest();

				   break;
				}

				if (firstResponse) {
					sendOrderCheck();
				}
				onQuoteUpdated(currentQuote);

				// Market 5 has already shown the quote above.
				if(marketIndex != 5) {
					showQuote(currentQuote);
				}
				firstResponse = false;

				// US quotes return here, so the suspension check below does not run for them;
				// their times carry an " EST" suffix.
				if (isUsMarket()) {
					sendPlaceOrderAbs();
					marginText.setText(DateFormats.UPDATE_TIME.format(new Date(quotedata.getLongExtra("last_update", 0))) + " EST");
					highLimitText.setText(DateFormats.UPDATE_TIME.format(new Date(quotedata.getLongExtra("last_update", 0))) + " EST");
					return;
				}

				// The "suspense" extra must be present and is compared with "Y" here, while
				// streaming quotes read it as a boolean.
				if (quotedata.getStringExtra("suspense").equals("Y")) {
					Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.suspension), false, null);
				}
				marginText.setText(DateFormats.UPDATE_TIME.format(new Date(quotedata.getLongExtra("last_update", 0))));
				highLimitText.setText(DateFormats.UPDATE_TIME.format(new Date(quotedata.getLongExtra("last_update", 0))));
				break;
			case 52:
			case 328:
			case 332:

				MarketStatusIntent snapshotQuote = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
				if (null == snapshotQuote) {
					return;
				}
				currentQuote = snapshotQuote;
				switch (marketIndex) {
				case 0:
					tradingTypeIndex = snapshotQuote.getIntExtra("code", 0);
					searchSetting.setLastQuote(tradingTypeIndex);
					searchSetting.putExtra("last_quote", tradingTypeIndex);
					AppSettingsStore.saveLatestSearch(activity, searchSetting);
					fillAskQueue(currentQuote);
					fillBidQueue(currentQuote);
					updateQuoteView(true);
					lotSize = snapshotQuote.getLongExtra("lot_size", 0);
					sendMarketRequest();
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					int cnCode = snapshotQuote.getIntExtra("code", 0);
					tradingTypeIndex = cnCode;
					// Shenzhen A and B codes are saved as negative numbers
					int savedCode = AppUrls.MarketCode.SZA == Util.getMarketType(String.format("%06d", Math.abs(cnCode))) || AppUrls.MarketCode.SZB == Util.getMarketType(String.format("%06d", Math.abs(cnCode))) ? cnCode * -1 : cnCode;
					searchSetting.setLastQuoteSh(savedCode);
					searchSetting.putExtra("last_quote_sh", tradingTypeIndex);
					AppSettingsStore.saveLatestSearchSh(activity, searchSetting);
					cnLotSize = lotSize = snapshotQuote.getLongExtra("lot_size", 0);
					sendMarketRequest();
					// When depth streaming is on, the queues come from the depth streamer below
					// rather than from this snapshot.
					if (!activity.isDepthStreaming()) {
						fillAskQueue(currentQuote);
						fillBidQueue(currentQuote);
					}
					break;
				case 5:
					showQuote(snapshotQuote);
					// At access level 3 the market request goes out only for the first US
					// snapshot; other levels send it every time.
					if (accessLevelUs != 3) {
						sendMarketRequest();
						showQuoteSource(accessLevelUs == 0);
						lotSize = 1;
					} else if (firstUsRequest) {
						sendMarketRequest();
						firstUsRequest = false;
					}
					break;
				}

				if (firstResponse) {
					sendOrderCheck();
					if (isUsMarket()) {
						sendPlaceOrderAbs();
					}
				}
				firstResponse = false;

				// Check suspension for non-US markets
				if (!isUsMarket()) {
					if (snapshotQuote.getStringExtra("suspense").equals("Y")) {
						Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.suspension), false, null);
					}
				}


				// China quotes go to the depth stream when it is in use
				if (isChinaMarket() && activity.isDepthStreaming()) {
					// The code is sent as six digits without sign, so -1 becomes "000001".
					depthStreamer.updateDepth(currentQuote, Util.formatNumberNoGrouping(Math.abs(tradingTypeIndex), 6, false));
					// Leaving here skips the quote callback, the quote view and the update time
					// for streamed China depth.
					break;
				}

				if (isUsMarket()) {
					// Polling starts only once per refresh cycle; the US symbol response at 668
					// stops it.
					if (accessLevelUs == 3 && !isRefreshing) {
						isRefreshing = true;
						refreshHandler.postDelayed(refreshTask4, 3000L);
					}
				}

				onQuoteUpdated(currentQuote);

				if(marketIndex != 5) {
					showQuote(currentQuote);
				}

				// While polling, the time fields are not rewritten from the snapshot.
				if (isRefreshing != true) {
					marginText.setText(DateFormats.UPDATE_TIME.format(new Date(snapshotQuote.getLongExtra("last_update", 0))) + (isUsMarket() ? " EST" : ""));
					highLimitText.setText(DateFormats.UPDATE_TIME.format(new Date(snapshotQuote.getLongExtra("last_update", 0))) + (isUsMarket() ? " EST" : ""));
				}

				break;
			case 16:
				MarketStatusIntent streamingQuotedata = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
				currentQuote = streamingQuotedata;

				switch (response.getIntExtra("streaming_response", -1)) {
				case 3:
					// For the code just entered, a non-empty description accepts it as the current
					// code, and an empty one rolls back to the previous code.
					if (fallbackCode == streamingQuotedata.getIntExtra("code", 0)) {

						if (streamingQuotedata.getStringExtra("desp").trim().length() != 0x0) {
							checkSuspension = true;
							tradingTypeIndex = fallbackCode;
						} else {
							// the entered code has no description, so it does not exist
							openStockDetail(fallbackCode);
							// The rollback happens only if an earlier code exists; that code is
							// submitted again.
							if (tradingTypeIndex != 0) {
								// reset code pass to API as previous success code
								fallbackCode = tradingTypeIndex;
								submitOrder(fallbackCode);
							}
							return;
						}
					}
					break;
				default:
					// Any response other than kind 3 turns off the suspension notice.
					checkSuspension = false;
					break;
				}

				// Updates for any code other than the current one are ignored.
				if (tradingTypeIndex != streamingQuotedata.getIntExtra("code", 0)) {
					return;
				}

				// Only updates whose request had feed_message 1 go further.
				if (request.getIntExtra("feed_message", -1) != 1) {
					return;
				}
				switch (response.getIntExtra("streaming_response", -1)) {
				case 3:
					break;
				case 4:

					if (bidAskColorEnabled && lastText.getText().length() > 0) {
						float number = Float.parseFloat(lastText.getText().toString().replaceAll(",", ""));

						if (streamingQuotedata.getFloatExtra("last", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							} else {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							}
						} else if (streamingQuotedata.getFloatExtra("last", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(lastDownIcon);
								hideView(lastUpIcon);
							} else {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							}
						}
					}
					lastText.setText(Util.formatNumberSigned(streamingQuotedata.getFloatExtra("last", 0), 1, true, -1));
					break;
				case 5:
					if (bidAskColorEnabled && askText.getText().length() > 0) {
						float number = Float.parseFloat(askText.getText().toString().replaceAll(",", ""));

						if (streamingQuotedata.getFloatExtra("ask", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(askUpIcon);
								hideView(askDownIcon);
							} else {
								showAnimatedView(askDownIcon);
								hideView(askUpIcon);
							}
						} else if (streamingQuotedata.getFloatExtra("ask", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(askDownIcon);
								hideView(askUpIcon);
							} else {
								showAnimatedView(askUpIcon);
								hideView(askDownIcon);
							}
						}
					}

					String askFormat = !Float.isNaN(currentQuote.getFloatExtra("ask", 0)) ? Util.formatNumberSigned(currentQuote.getFloatExtra("ask", 0), 1, true, 3) : "";
					askText.setText(askFormat);

					if (!isUsMarket()) {
						fillAskQueue(currentQuote);
					}
					return;
				case 6:
					if (bidAskColorEnabled && bidText.getText().length() > 0) {
						float number = Float.parseFloat(bidText.getText().toString().replaceAll(",", ""));

						if (streamingQuotedata.getFloatExtra("bid", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(bidUpIcon);
								hideView(bidDownIcon);
							} else {
								showAnimatedView(bidDownIcon);
								hideView(bidUpIcon);
							}
						} else if (streamingQuotedata.getFloatExtra("bid", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(bidDownIcon);
								hideView(bidUpIcon);
							} else {
								showAnimatedView(bidUpIcon);
								hideView(bidDownIcon);
							}
						}
					}

					String bidFormat = !Float.isNaN(currentQuote.getFloatExtra("bid", 0)) ? Util.formatNumberSigned(currentQuote.getFloatExtra("bid", 0), 1, true, 3) : "";
					bidText.setText(bidFormat);

					if (!isUsMarket()) {
						fillBidQueue(currentQuote);
					}
					return;
				case 16:
				case 17:
					// Kinds 16 and 17 only report the quote to listeners.
					onQuoteUpdated(currentQuote);
					return;
				default:
					return;
				}

				currentQuote = streamingQuotedata;
				onQuoteUpdated(streamingQuotedata);

				if (firstResponse) {
					if (!isUsMarket()) {
						sendOrderCheck();
						sendMarketRequest();
					}
					firstResponse = false;
				}

				searchSetting.setLastQuote(tradingTypeIndex);
				searchSetting.putExtra("last_quote", tradingTypeIndex);
				AppSettingsStore.saveLatestSearch(activity, searchSetting);
				showQuote(currentQuote);

				if (!isUsMarket()) {
					fillAskQueue(currentQuote);
					fillBidQueue(currentQuote);
				}

				if (checkSuspension) {
					// The notice is shown at most once per check, and only on a kind 3 response.
					if (response.getIntExtra("streaming_response", -1) == 3 && streamingQuotedata.getBooleanExtra("suspense", false)) {
						Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.suspension), false, null);
						checkSuspension = false;
					}
				}
				break;
			case 108:
				List<MarketStatusIntent> tdentry = response.getParcelableArrayListExtra("body");
				// The typed symbol is stored in upper case, so "abc" becomes "ABC".
				currentSymbol = lastMessage.toUpperCase();
				MarketStatusIntent quoteData = tdentry.get(0);
				descriptionText.setText(quoteData.getStringExtra("desp"));
				searchSetting.setUsQuote(currentSymbol);
				searchSetting.putExtra("us_quote", currentSymbol);
				AppSettingsStore.saveLatestSearchUs(activity, searchSetting);

				if (isUsMarket()) {
					// Polling for the previous symbol stops before the new symbol takes over.
					if (accessLevelUs == 3) {
						isRefreshing = false;
						refreshHandler.removeCallbacks(refreshTask4);
					}
				}

				// A market_id of -1 keeps the symbol and resets the view; any other value requests
				// a full US quote.
				if (quoteData.getIntExtra("market_id", 0) == -1) {
					codeText.setText(currentSymbol);
					currentQuote = quoteData;
					resetQuoteView();
					sendOrderCheck();
					if (isUsMarket()) {
						sendMarketRequest();
					}
				} else {
					requestUsQuote(currentSymbol);
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onCodeSelected(int code) {

		if(isUsMarket()){
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
			return false;
		} else{
			this.fallbackCode = code;
			submitOrder(code);

			if(isHkMarket()){
				searchSymbol("" + code);
			}

			// For HK at access level 3, when a different code was already current, that earlier
			// code's detail is opened.
			if((isHkMarket() && accessLevel == 3) && tradingTypeIndex !=0 && tradingTypeIndex != code){
				openStockDetail(tradingTypeIndex);
			}
			return true;
		}

	}


}
