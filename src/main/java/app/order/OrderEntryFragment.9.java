package app.order;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.ExistingHoldingsDialog;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.dialog.TradingConfirmationDialog;
import app.model.AccountInfo;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model4.PlainIntentE;
import app.core2.AppConfig;
import app.spread.SpreadManager;
import app.streaming.StreamListener;
import app.streaming.StreamingClient;
import com.valletro.cms.CmsPopupHandler;
import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

/**
 * Order entry screen. It picks the market and order type, fills price and quantity from quotes,
 * steps them by spread and lot size, and keeps quotes current by streaming or by polling on the US
 * market.
 */
public class OrderEntryFragment extends BaseTradingFragment
		implements View.OnClickListener, StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener,
		NumberInputDialog.NumberInputListener, StreamListener {

	// =========================================================================
	// region Views
	// =========================================================================

	private LinearLayout layoutTopRow;
	private TextView codeText;
	private TextView infoText;
	private AutoResizeTextView nameText;
	private TextView bidText;
	private TextView askText;
	private AutoResizeTextView priceInput;
	private AutoResizeTextView quantityInput;
	private TextView marketText;
	private TextView typeText;
	private TextView limitLabel;
	private TextView accountText;
	private TextView askText2;
	private TextView detailText;
	private TextView accountIdText;
	private TextView refreshTimeText;

	private RelativeLayout buyButton2;
	private RelativeLayout layoutDescription;
	private RelativeLayout advancedLayout;
	private RelativeLayout extraLayout;

	// endregion

	// =========================================================================
	// region Views - popups / dialogs
	// =========================================================================

	private CmsPopupHandler popupView;
	private TradingConfirmationDialog parentFragment;
	private ExistingHoldingsDialog holdingsDialog;
	private StreamingClient equivalentHelper;

	// endregion

	// =========================================================================
	// region State fields
	// =========================================================================

	private AccountInfo currencyInfo;
	private MarketStatusIntent currentQuote;

	private ArrayList<String> accountList;
	private ArrayList<String> availableTradingTypes;
	private ArrayList<String> orderTypeList;

	private String[] sideNames;
	private String[] marketCodes;
	private String marketCode;

	private int marketIndex;
	private int typeIndex;
	private int orderSideIndex;
	private int pendingPopupField;
	private int focusedField;
	private int tradingTypeIndex = 0;
	private int fallbackCode = 0;

	private boolean autoRefresh = false;
	private String currencyCode = "";
	private String currentSymbol = "";
	private String lastMessage = "";
	private String clientRef = "";
	private String fallbackPrice = "";

	private long lotSize = 1L;
	private double holdingQuantity = -1.0;
	private double totalPrice = 1.0;

	private int accessLevel = 0; private int accessLevelSh = 0; private int accessLevelSz = 0; private int accessLevelUs = 0;

	private boolean isRefreshing = false;

	/**
	 * A no-argument Handler binds to the creating thread's looper, so the polling task runs on
	 * that thread.
	 */
	private Handler refreshHandler = new Handler();

	// endregion

	// =========================================================================
	// region Runnable
	// =========================================================================

	private Runnable refreshTask4 = new Runnable() {
		@Override
		public void run() {
			pollUsQuote();
			// The task reposts itself every 3 s until removeCallbacks runs in onPause or
			// setMarket.
			refreshHandler.postDelayed(refreshTask4, 3000L);
		}
	};

	// endregion

	@Override
	public String formatValue(String value) {
		switch(focusedField) {
			case R.id.layout_place_order_order_price :
				if (!value.equals("")) {
					try {
						BigDecimal decimalPrice = new BigDecimal(value);
						// stripTrailingZeros can give a negative scale, such as -2 for "100", so
						// it is clamped at 0.
						int scale = Math.max(0, decimalPrice.stripTrailingZeros().scale());

						if(scale > 3){
							// Rounding mode 4 is HALF_UP, so prices are kept to at most three
							// decimals. For example, "1.23456" becomes "1.235", while "1.50" has a
							// stripped scale of 1 and keeps its own text.
							value = decimalPrice.setScale(3, 4).toString();
						}else {
							value = decimalPrice.toString();
						}
					} catch (Exception ex) {
						Util.logException(ex);
					}
					fallbackPrice = value;
					priceInput.setText(value);
				}
				break;
			case R.id.layout_place_order_order_quantity:
				// With no quote, or on the US market, any quantity is accepted as typed, even
				// empty. Otherwise an empty value, or one equal to lotSize, leaves the field as it
				// was.
				if ((currentQuote == null || isUsMarket())) {
					quantityInput.setText(value);
				} else if (Util.parseDoubleSafe(value) != lotSize && !value.equals("") && currentQuote != null) {
					quantityInput.setText(value);

				}
				break;
		}
		// Both totals are recomputed after every dialog result, whichever field was edited.
		calculateTotal2();
		calculateTotal();
		return value;
	}

	@Override
	public boolean onSearch(String text) {
		return true;
	}

	public void searchSymbol(String code) {
		autoRefresh = false;
		currencyCode = "";
		ArrayList<String> list = new ArrayList<String>();
		list.add(code);
		PairedFlagIntent request = getRequest(9);
		request.putExtra("keyword", list);
		request.putExtra("market_id", 1);
		MainActivity activity = (MainActivity) getActivity();
		activity.sendRequest(request, this);
		activity.showLoading();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_view_indices_bar_disclaimer:
			((MainActivity) getActivity()).showDisclaimer();
			break;
		case R.id.text_view_input:
			focusedField = R.id.text_view_input;
			// US symbols are typed in default mode. Other markets take numeric codes only.
			if (!isUsMarket()) {
				((MainActivity) getActivity()).showStockInput(codeText, this, isHkMarket() ? 5 : 6, isChinaMarket(), StockInputDialogFragment.InputMode.NUMBER);
			} else {
				((MainActivity) getActivity()).showStockInput(codeText, this, isHkMarket() ? 5 : 6, isChinaMarket(), StockInputDialogFragment.InputMode.DEFAULT);
			}
			break;
		case R.id.layout_place_order_type:
			pendingPopupField = R.id.layout_place_order_type;
			popupView.setItems(availableTradingTypes);
			popupView.showAnchoredTo(advancedLayout, 0, typeIndex);
			break;
		case R.id.layout_place_order_market:
			pendingPopupField = R.id.layout_place_order_market;
			popupView.setItems(accountList);
			popupView.showAnchoredTo(extraLayout, 1, marketIndex);
			break;
		case R.id.layout_place_order_order_quantity:
			focusedField = R.id.layout_place_order_order_quantity;
			((MainActivity) getActivity()).showNumberInput(quantityInput, this, false, true, "", false);
			break;
		case R.id.image_view_place_order_purchasing_power_question_btn:
			Util.showPopupMessage(getChildFragmentManager(), getString(R.string.cms_place_order_purchasing_power_popup_message), "");
            break;
		case R.id.layout_place_order_order_price:
			focusedField = R.id.layout_place_order_order_price;
			// No price dialog opens for type index 4.
			if (typeIndex != 4)	{
				((MainActivity) getActivity()).showNumberInput(priceInput, this, true, true, "", false);
			}
			break;
		case R.id.button_place_order_buy:
		case R.id.button_place_order_sell:
			if (validateOrderInput()) {
				super.checkTradingPassword();
			}
			break;
		case R.id.layout_place_order_bid_delay:
			if (currentQuote != null) {
				// fallbackPrice takes the tapped price even when the price row is disabled and the
				// visible field is not updated.
				if (layoutTopRow.isEnabled())	priceInput.setText(bidText.getText().toString());
				fallbackPrice = bidText.getText().toString();
				calculateTotal2();
			}
			break;
		case R.id.layout_place_order_ask_delay:
			if (currentQuote != null) {
				if (layoutTopRow.isEnabled())	priceInput.setText(askText.getText().toString());
				fallbackPrice = askText.getText().toString();
				calculateTotal2();
			}
			break;
		case R.id.text_view_last:
		case R.id.text_view_place_order_open:
		case R.id.text_view_place_order_high:
		case R.id.text_view_place_order_low:
		case R.id.text_view_place_order_prev_cls:
			if (currentQuote != null) {
				TextView textView = (TextView) v;
				if (layoutTopRow.isEnabled())	priceInput.setText(textView.getText().toString());
				fallbackPrice = textView.getText().toString();
				calculateTotal2();
			}

			break;
		case R.id.layout_place_order_buy:
			// When the current type is flagged "Y", choosing buy switches back to the default type
			// saved in orderSideIndex.
			if (orderTypeList != null && orderTypeList.size() > 0 && orderTypeList.get(typeIndex).equalsIgnoreCase("Y")) {
				typeIndex = orderSideIndex;
				for (int i = 0; i < sideNames.length; i++) {
					if (availableTradingTypes.get(typeIndex).equals(sideNames[i])) {
						marketCode = marketCodes[i];
						break;
					}
				}
				typeText.setText(availableTradingTypes.get(typeIndex));

			}
			resetOrderForm();
			updatePriceEditable();
			calculateTotal2();
			break;
		case R.id.layout_place_order_sell:
			showSellMode();
			calculateTotal2();
			// The warning appears only when a currency code is known and autoRefresh is set.
			// searchSymbol clears both.
			if (!currencyCode.isEmpty() && autoRefresh) {
				showDtdcWarning();
			}
			break;
		case R.id.image_view_place_order_order_price_add:
		case R.id.image_view_place_order_order_price_sub: {
			// Type index 4 never gets a tick step, matching the price dialog that is skipped for
			// it.
			if (SpreadManager.getInstance().isLoaded() == true && typeIndex != 4) {
				String priceText = priceInput.getText().toString();
				double spread = 0;
				double priceTxtNum;
				if (!priceText.equals("") && currentQuote != null) {
					// The first argument is true only for the minus button, so the spread is
					// looked up for the downward step.
					spread = SpreadManager.getInstance().getSpread(v.getId() == R.id.image_view_place_order_order_price_sub, formatCode(currentQuote), Util.parseDoubleSafe(priceText));
					if (Util.parseDoubleSafe(priceText) > 0) {
						if (v.getId() == R.id.image_view_place_order_order_price_add) {
						priceTxtNum = 0;
						try {
							priceTxtNum = Util.roundToTickSizeText(priceText, "" + spread, true);
						} catch (Exception e) {
							Util.logException(e);
						}
						// A zero result, from a thrown exception or from rounding, leaves the
						// field unchanged. fallbackPrice is still re-read from the field.
						if (priceTxtNum != 0) {
							priceInput.setText(Util.formatNumberSigned(priceTxtNum, 1, true, 3));
						}
						fallbackPrice = priceInput.getText().toString();
						calculateTotal2();
						calculateTotal();
					} else {
						// The minus button only steps down if the result stays at or above 0.01.
						// With price 0.05 and spread 0.01 it moves to 0.04. At 0.01 it does
						// nothing.
						if (Util.parseDoubleSafe(priceText) - spread >= 0.01) {
							priceTxtNum = 0;
							try {
								priceTxtNum = Util.roundToTickSizeText(priceText, "" + spread, false);
							} catch (Exception e) {
								Util.logException(e);
							}
							if (priceTxtNum != 0) {
								priceInput.setText(Util.formatNumberSigned(priceTxtNum, 1, true, 3));
							}
							fallbackPrice = priceInput.getText().toString();
							calculateTotal2();
							calculateTotal();
						}
					}
					}
				}
			}
		}
		break;
		case R.id.image_view_place_order_order_quantity_add: {
			// Grouping commas are removed so the text parses as a plain number.
			String quantityText = quantityInput.getText().toString().replaceAll(",", "");
			if (!quantityText.equals("") && currentQuote != null) {
				double count = 0;
				try {
					count = Util.roundToTickSizeText(quantityText, "" + lotSize, true);
				} catch (Exception e) {
					Util.logException(e);
				}
				if (count != 0) {
					quantityInput.setText(AppConfig.integerFormat.format(count));
				}
				calculateTotal2();
			}

		}
		break;
		case R.id.image_view_place_order_order_quantity_sub: {
			String quantityText = quantityInput.getText().toString().replaceAll(",", "");
			if (!quantityText.equals("") && currentQuote != null) {
				double count = 0;
				try {
					// The result is floored at lotSize, so this button never sets less than one
					// lot. On an exception count stays 0 and the field is untouched.
					count = Math.max(lotSize, Util.roundToTickSizeText(quantityText, "" + lotSize, false));
				} catch (Exception e) {
					Util.logException(e);
				}
				if (count != 0) {
					quantityInput.setText(AppConfig.integerFormat.format(count));
				}
				calculateTotal2();
			}

		}
		break;
		case R.id.layout_place_order_refresh:
			if (currentQuote != null) {
			if (isUsMarket()) {
				// A quote with market_id -1 is never refreshed.
				if (currentQuote.getIntExtra("market_id", 0) == -1) {
					return;
				}
				requestUsQuote(currentSymbol);
            } else {
                submitOrder(tradingTypeIndex);
            }
            }
            break;
		case R.id.image_view_place_order_existing_holdings:
			if(currentQuote != null)
				showExistingHoldings();
				else{
					Util.showSuccessFailSimple(getChildFragmentManager(),
							getString(R.string.cms_place_order_error_symbol_is_not_inputted), false, null);
				}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
		PlainIntentE brokerRequest = intentData.getParcelableExtra("aa01");
		switch(pendingPopupField) {
			case R.id.layout_place_order_market:
				popupView.hide();
				setMarket(position);
				break;
			case R.id.layout_place_order_type:
				popupView.hide();
				typeIndex = position;
				for (int i = 0; i < sideNames.length; i++) {
					if (availableTradingTypes.get(typeIndex).equals(sideNames[i])) {
						marketCode = marketCodes[i];
						break;
					}
				}
				typeText.setText(availableTradingTypes.get(typeIndex));
				// Non-market orders show the limit-price views. Market orders hide them, and a
				// type flagged "Y" also switches to the sell form.
				if (!isMarketOrder()) {
					limitLabel.setVisibility(View.VISIBLE);
					accountText.setVisibility(View.VISIBLE);
					askText2.setVisibility(View.GONE);
				} else {
					if (orderTypeList != null && orderTypeList.size() > 0 && orderTypeList.get(typeIndex).equalsIgnoreCase("Y")) {
						showSellMode();
					}
					limitLabel.setVisibility(View.GONE);
					accountText.setVisibility(View.GONE);
					askText2.setVisibility(View.VISIBLE);
				}
				updatePriceEditable();
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isHkMarket()) {
			if (accessLevel == 3 && currentQuote != null) {
				openStockDetail(tradingTypeIndex);
			}
		}
		popupView.hide();
		if(parentFragment!=null){
			parentFragment.dismissAllowingStateLoss();
		}
		// The client is cleared after disconnecting so a later pause or market switch does not
		// disconnect it again.
		if (equivalentHelper != null) {
			equivalentHelper.disconnect();
			equivalentHelper = null;
		}

		if (isUsMarket()) {
			// Polling is stopped here only for US access level 3.
			if (accessLevelUs == 3) {
				isRefreshing = false;
				refreshHandler.removeCallbacks(refreshTask4);
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		String earnedBrokerage = intentData.getStringExtra("cms_brokerage");
		long earnedBrokerageTime = intentData.getLongExtra("cms_brokerage_save_date_time", 0);
		// Reload the brokerage table when it is missing or was saved on an earlier day
		if(earnedBrokerage!= null && !earnedBrokerage.isEmpty()){
			if(earnedBrokerageTime != 0) {
				Calendar currentTime = Calendar.getInstance();
				Calendar savedTime = Calendar.getInstance();
				savedTime.setTimeInMillis(earnedBrokerageTime);
				// Each year is counted as 365 days. A save on Dec 31 read on Jan 1 of a non-leap
				// year gives 365 + (1 - 365) = 1, so the table reloads. A save later in the same
				// day gives 0, so it is kept.
				int diffDays = currentTime.get(Calendar.YEAR) - savedTime.get(Calendar.YEAR);
				int year = diffDays * 365;
				int dayOfYear = currentTime.get(Calendar.DAY_OF_YEAR) - savedTime.get(Calendar.DAY_OF_YEAR);
				int totalDays = dayOfYear + year;
				if (totalDays > 0) {
					loadBrokerage();
				}
			}else if( earnedBrokerageTime == 0){
				loadBrokerage();
			}
		}else{
			loadBrokerage();
		}
		if (super.isLoggedIn()) {
			PlainIntentE brokerRequest = intentData.getParcelableExtra("aa01");
			accountIdText.setText(brokerRequest.getStringExtra("aa0"));
		}
		MWinnerApplication marketDataModule = (MWinnerApplication) activity.getApplication();

		// With no arguments and no pending bundle, the last market is restored and its quote is
		// requested by access level. Otherwise the order is set up from the bundle.
		if(getArguments()==null && marketDataModule.getPendingBundle()==null) {
			setMarket(marketIndex);
			if (isHkMarket()) {
				if (accessLevel == 1 ) {
					if (fallbackCode == 0) {
						requestInitialQuote();
					} else {
						submitOrder(0);
					}
				}
				if (accessLevel == 3) {
					if (fallbackCode != 0) {
						submitOrder(fallbackCode);
					}
				}
			}
			if (isChinaMarket()) {
				if (accessLevel == 3) {
					if (fallbackCode != 0) {
						submitOrder(fallbackCode);
					}
				}
			}
			if (isUsMarket()) {
				if (accessLevelUs == 1) {
					if (lastMessage.isEmpty()) {
						requestInitialQuote();
					} else {
						requestSymbolLookup(lastMessage);
					}
				}
			}
		}
		else {
			Bundle bundle = null;
			if(getArguments()!=null) {

				bundle = getArguments();
				marketDataModule.setPendingBundle(bundle);

			}else{
				bundle = marketDataModule.getPendingBundle();
			}
				setMarket(bundle.getInt("market_position",0));
			Boolean isBuy = bundle.getBoolean("is_buy",true);
			if(isBuy){
				// The tap is simulated so the same onClick path sets up the buy or sell form.
				buyButton2.performClick();
			}else{
				layoutDescription.performClick();
			}

			if (!isUsMarket()) {
				// A missing code becomes -1.
				fallbackCode = bundle.getInt("code", -1);
				submitOrder(fallbackCode);
				setArguments(null);
				if (isHkMarket()) {
					searchSymbol(String.valueOf(fallbackCode));
				}
			} else {
				lastMessage = bundle.getString("code");
				requestSymbolLookup(lastMessage);
				setArguments(null);
			}
			// Both branches clear the arguments, so the pending copy is normally dropped once
			// used.
			if (getArguments() == null) {
				marketDataModule.setPendingBundle(null);
			}
		}
	}

	// =========================================================================
	// region StreamListener
	// =========================================================================

	@Override
	public void onStreamingData(Response message) {
		ArrayList<?> quoteList = message.getParcelableArrayListExtra("body");
		if (quoteList != null) {
			// Streaming data can arrive off the main thread, so view updates are posted to the UI
			// thread. Messages without a body list are dropped.
			getActivity().runOnUiThread(() -> handleQuoteMessage(message));
		}
	}

	// endregion

	// =========================================================================
	// region Networking
	// =========================================================================

	public void requestSymbolLookup(String code) {
		PairedFlagIntent request = getRequest(7);
		request.putExtra("keyword", code);
		request.putExtra("market_id", 7);
		MainActivity activity = (MainActivity) getActivity();
		activity.sendRequest(request, this);
		activity.showLoading();
	}

	public void loadBrokerage() {
		StringBuffer chaine = new StringBuffer("");
		URL url;
		try {
			url = new URL(AppConfig.activeConfig + "/brokerage.json");
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			// The body is read only when the server reports a content type. Otherwise nothing is
			// saved.
			if (urlConnection.getContentType() != null) {
				InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String ligne;
				while ((ligne = bufferedReader.readLine()) != null) {
					chaine.append(ligne);
				}
				String jsonStringData = chaine.toString();
				// The parsed object is discarded. Parsing only makes invalid JSON throw before
				// anything is stored.
				new JSONObject(jsonStringData);
				Util.logMessage(TAG, jsonStringData);
				intentData.putExtra("cms_brokerage", jsonStringData);
				AppSettingsStore.saveCmsBrokerage(getActivity(),intentData);
				// The save time is written after the data, so the next resume compares days
				// against this download.
				intentData.putExtra("cms_brokerage_save_date_time", Calendar.getInstance().getTimeInMillis());
				AppSettingsStore.saveCmsBrokerageSaveDateTime(getActivity(),intentData);
			}
		} catch (Exception ex) {
			Util.logMessage(TAG, "Brokerage json Error"
			);
		}
	}

	public void pollUsQuote() {
		MainActivity activity = (MainActivity) getActivity();
		PairedFlagIntent request = getRequest(8);
		// The symbol is upper-cased before it is sent.
		request.putExtra("us_quote", Util.identityText(currentSymbol.toUpperCase()));
		((MainActivity)getActivity()).sendRequest(request, this);
	}

	// endregion

	// =========================================================================
	// region Market
	// =========================================================================

	public void setMarket(int index) {
		// These checks run before marketIndex is updated, so they stop the streams and polling
		// still active from the previous selection.
		if (isHkMarket()) {
			if (accessLevel == 3 && currentQuote != null) {
				openStockDetail(tradingTypeIndex);
			}
		}

		if (isChinaMarket()) {
			if (accessLevelSh == 3 && currentQuote != null) {
				if (equivalentHelper != null) {
					equivalentHelper.disconnect();

					equivalentHelper = null;
				}
			}
		}

		if (isUsMarket()) {
			if (accessLevelUs == 3) {
				if (isRefreshing) {
					isRefreshing = false;
					refreshHandler.removeCallbacks(refreshTask4);
				}
			}
		}
		PlainIntentE brokerRequest = intentData.getParcelableExtra("aa01");
		marketText.setText(accountList.get(index));
		// Selecting the current market again only updates the label. The type list and form are
		// rebuilt only on a real change.
		if (index != marketIndex) {
			marketIndex = index;
			updateTabVisibility();
			availableTradingTypes.clear();
			if (!brokerRequest.getStringExtra("aa5").isEmpty()) {
				// Each flag enables the trading type at the same position; 'S' also marks it in orderTypeList
				char[] switchValue = brokerRequest.getStringExtra("aa5").toCharArray();
				if (marketIndex == 0) {
					// For market 0 the flags are applied only when there are exactly five.
					// Otherwise no type is added.
					if (switchValue.length == 5) {
						for (int i = 0; i < sideNames.length; i++) {
							if (switchValue[i] == 'Y' || switchValue[i] == 'S') {
								availableTradingTypes.add(sideNames[i]);
								if (switchValue[i] == 'S') {
									orderTypeList.add("Y");
								} else {
									orderTypeList.add("N");
								}
							}
						}
					}
					// Market 0 defaults to the second type. Every other market defaults to the
					// first.
					typeIndex = 1;
					if (accessLevel == 1 && isHkMarket()) {
						requestInitialQuote();
					}
				} else if (marketIndex == 5) {
					if (switchValue[0] == 'Y' || switchValue[0] == 'S') {
						availableTradingTypes.add(sideNames[0]);
						if (switchValue[0] == 'S') {
							orderTypeList.add("Y");
						} else {
							orderTypeList.add("N");
						}
					}
					typeIndex = 0;
					refreshTimeText.setText("");
					if (accessLevelUs == 1 && isUsMarket()) {
						requestInitialQuote();
					}
				} else {
					if (switchValue[0] == 'Y' || switchValue[0] == 'S') {
						availableTradingTypes.add(sideNames[0]);
						if (switchValue[0] == 'S') {
							orderTypeList.add("Y");
						} else {
							orderTypeList.add("N");
						}
					}
					typeIndex = 0;
					refreshTimeText.setText("");
				}
				// This default is kept so that choosing buy can restore it.
				orderSideIndex = typeIndex;
			}
			// marketCode is taken from marketCodes at the position whose side name matches the
			// selected type.
			for (int i = 0; i < sideNames.length; i++) {
				if (availableTradingTypes.get(typeIndex).equals(sideNames[i])) {
					marketCode = marketCodes[i];
					break;
				}
			}
			resetOrderForm2();
		}
	}

	// endregion

	// =========================================================================
	// region Order Action
	// =========================================================================


	protected void showExistingHoldings(){
		if(holdingsDialog == null){
			holdingsDialog = new ExistingHoldingsDialog();
		}
		// On the US market the holdings label comes from the on-screen code and name. Other
		// markets build it from the quote's numeric code and description.
		if(isUsMarket()){

			holdingsDialog.setHoldings(codeText.getText().toString() + " " + nameText.getText().toString(),
					AppConfig.integerFormat.format(holdingQuantity),
					accountList.get(marketIndex));

			holdingsDialog.V(getChildFragmentManager(), "ExistingHoldingsDialog");
		}else {
			holdingsDialog.setHoldings(Util.formatNumberNoGrouping(currentQuote.getIntExtra("code", 0), isHkMarket() ? 5 : 6, false) + " " + currentQuote.getStringExtra("desp"),
					AppConfig.integerFormat.format(holdingQuantity),
					accountList.get(marketIndex));

			holdingsDialog.V(getChildFragmentManager(), "ExistingHoldingsDialog");
		}
	}

	// endregion
}
