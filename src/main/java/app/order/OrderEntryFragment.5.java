package app.order;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.dialog.ConfirmDialog;
import app.dialog.ExistingHoldingsDialog;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.dialog.TradingConfirmationDialog;

import app.model.AccountInfo;
import app.model.MarketStatusIntent;
import app.model4.PlainIntentE;

import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;
import java.util.ArrayList;

import q2.Request;

import app.streaming.StreamListener;

public class OrderEntryFragment extends BaseTradingFragment implements View.OnClickListener,
		StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener, NumberInputDialog.NumberInputListener, StreamListener {

	private AutoResizeTextView nameText;
	private TextView codeText;
	private LinearLayout detailLayout;
	private LinearLayout layoutTopRow;
	private ImageView priceAddImage;
	private ImageView existingHoldingsImage;
	private LinearLayout buttonRowLayout;
	private TextView bidDelayText;
	private TextView askDelayText;
	private TextView quoteSourceText;
	
	private TextView typeText;
	private ImageView buttonRowIcon;
	private ImageView buyBadge;
	private Button buyButton;
	private Button sellButton;
	private TextView buyLabel;
	private TextView sellLabel;
	private RelativeLayout buyRow;
	private RelativeLayout buyButton2;
	private RelativeLayout layoutDescription;
	private TextView advancedText;
	private TextView exchangeText;
	private TextView dayRangeText;
	private TextView marginText;
	private TextView hintText;
	private AutoResizeTextView priceInput;
	private TextView currencyText;
	
	private AutoResizeTextView quantityInput;
	private AutoResizeTextView changeText;
	private TextView limitLabel;
	private ImageView changeArrow;
	private TextView lastText;
	private TextView balanceText;
	private TextView accountText;
	private AutoResizeTextView amountField;
	private ImageView arrowIcon;
	private TextView highText;
	private TextView lowText;
	private TextView openText;
	private TextView prevCloseText;
	private TextView bidText;
	private TextView askText;
	
	private TextView avgPriceText;
	private TextView holdingInfoText;
	private TextView ExistingHoldingsLotsText;
	private TextView highLimitText;
	private TextView currencyLabelText;
	
	private BidQueueView bidQueueView;
	private AskQueueView askQueueView;
	private TextView ExistingHoldingsLabel;
	
	private TableLayout existingHoldingsTable;
	
	private AccountInfo accountInfo;
	private MarketStatusIntent currentQuote;
	private TradingConfirmationDialog tradingConfirmationDialog;
	private ExistingHoldingsDialog existingHoldingsDialog;
	
	private ArrayList<String> availableTradingTypes;
	private int marketIndex;
	private int tradingTypeIndex;
	private int selectedIndex;
	private int secondaryIndex;
	private String marketCode;
	
	private boolean bidAskColorEnabled = true;
	
	/**
	 * Buy is the default side until sell mode is chosen.
	 */
	private boolean isBuy = true;/* true - buy, false - sell */
	private int mAccessLevel = 0;
	private int mAccessLevelSh = 0;
	private boolean askQueueEnabled = true;
	private boolean bidQueueEnabled = true;
	private boolean autoRefresh = false;
	
	private String currencyCode = "";
	private int fallbackMarketIndex = 0;
	
	private String currentSymbol = "";
	private String savedNumpadText = "";
	private int retryCount = 0;
	
	/**
	 * Lot sizes start at 1 so the queue divisions have a nonzero divisor before real sizes arrive.
	 */
	private long mLotSize = 1;
	private long mCnLotSize = 1;
	
	private String clientRef = "";
	
	private String fallbackPriceValue = "";
	
	/**
	 * This is the only place shown that sets isBuy to false. Sell mode shows holdings and the
	 * account line and hides the amount and detail rows.
	 */
	private void selectSellMode() {
		buyButton.setVisibility(View.GONE);
		sellButton.setVisibility(View.VISIBLE);
		
		buyButton.setBackgroundResource(IconIds.iconSetG[Util.themeIndex]);
		sellButton.setBackgroundResource(IconIds.iconSetH[Util.themeIndex]);

		buyButton2.setSelected(false);
	    layoutDescription.setSelected(true);

		// The sell label is selected and the buy label cleared, matching the layoutDescription
		// selection above.
		buyLabel.setSelected(false);//false
		sellLabel.setSelected(true);//true
		isBuy = false;
		
		existingHoldingsTable.setVisibility(View.VISIBLE);
		exchangeText.setVisibility(View.VISIBLE);
		ExistingHoldingsLabel.setVisibility(View.VISIBLE);
		ExistingHoldingsLotsText.setVisibility(View.VISIBLE);
		buyRow.setVisibility(View.GONE);


		balanceText.setVisibility(View.VISIBLE);
		amountField.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);
		limitLabel.setVisibility(View.VISIBLE);
		accountText.setVisibility(View.VISIBLE);
		existingHoldingsImage.setVisibility(View.VISIBLE);
	    currencyLabelText.setVisibility(View.GONE);
		
	}
	
	/**
	 * Market orders lock the price controls and clear the price. Limit orders refill the price
	 * from fallbackPriceValue only when it is non-empty; otherwise the current text stays.
	 */
	private void updatePriceEditable() {
		if (isMarketOrder()) {
		    priceAddImage.setEnabled(false);
		    buttonRowIcon.setEnabled(false);
			layoutTopRow.setEnabled(false);
			priceInput.setText("");
		} else {
			priceAddImage.setEnabled(true);
			buttonRowIcon.setEnabled(true);
			layoutTopRow.setEnabled(true);
			if (!fallbackPriceValue.isEmpty()) {
				priceInput.setText(fallbackPriceValue);
			}
		}
	}
	
	/**
	 * Changing the quote source also resets the quantity to "1".
	 */
	private void showQuoteSource(boolean isDelay) {
		buttonRowLayout.setVisibility(View.VISIBLE);
		bidDelayText.setVisibility(isDelay ? View.VISIBLE : View.GONE);
		askDelayText.setVisibility(isDelay ? View.VISIBLE : View.GONE);
		
		quoteSourceText.setText((isDelay ? getString(R.string.delay_quote) : getString(R.string.real_time_request)) + getString(R.string.cms_us_quote_source_from_nasdaq_basic));
		advancedText.setText((isDelay ? getString(R.string.delay_quote) : getString(R.string.real_time_request)) + getString(R.string.cms_us_quote_source_from_nasdaq_basic));
		
		// This overwrites any quantity the user has already entered.
		quantityInput.setText("1");
		
	}
	
	private boolean validateOrderInput() {
		if (!super.isLoggedIn()) {
			Util.showSuccessFailSimple(getChildFragmentManager(), "Login first", false, null);
			return false;
		}
		
		// The sell row is layoutDescription and the buy row is buyButton2; their selected states,
		// not isBuy, decide whether a side was picked. resetOrderForm2 clears both, so the user
		// must choose again.
		if (!layoutDescription.isSelected() && !buyButton2.isSelected())  { // if Buy Or Sell is not select by user, then we return and not continue process
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_buy_sell_is_not_clicked), false, null);
			return false;
		}
		
		if(codeText.getText().toString().equals("")) {
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_symbol_is_not_inputted), false, null);
			return false;
		}
		
		// An empty price still passes when fallbackPriceValue is set.
		if (priceInput.getText().toString().equals("") && fallbackPriceValue.isEmpty()) {
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_price_is_not_inputted), false, null);
			return false;
		}
		
		if (quantityInput.getText().toString().equals("")) {
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_qty_is_not_inputted), false, null);
			return false;
		}

		// Market orders skip the spread check. The buy side is taken from buyButton2's selected
		// state.
		if (!isMarketOrder() && !Util.checkTradeLimit(buyButton2.isSelected(),
						priceInput.getText().toString(), formatCode(currentQuote))) {
			Util.showConfirmDialogWithListener(getChildFragmentManager(), getString(R.string.cms_place_order_error_incorrect_spread), getString(R.string.ok), new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm() {
				}

				@Override
				public void onCancel() {
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Only marketCode "O", in any case, counts as a market order. marketCode must be non-null
	 * before this is called.
	 */
	private boolean isMarketOrder() {
		if (marketCode.equalsIgnoreCase("O")) {
			return true;
		} else {
			return false;
		}
	}
	
	private void resetOrderForm2() {
		// tradingTypeIndex must be a valid index into availableTradingTypes.
		typeText.setText(availableTradingTypes.get(tradingTypeIndex));
		
		lastText.setText("");
		currencyText.setVisibility(View.GONE);
		changeText.setText("");
		highText.setText("");
		lowText.setText("");
		openText.setText("");
		prevCloseText.setText("");
		bidText.setText("");
		askText.setText("");
		priceInput.setText("");
		// The tag is cleared along with the text, so nothing from the last symbol stays on the
		// price field.
		priceInput.setTag(null);
		amountField.setText("");
		quantityInput.setText("");
		hintText.setVisibility(View.GONE);
		limitLabel.setText("");
		accountText.setVisibility(View.GONE);
		nameText.setText("");
		codeText.setText("");
		dayRangeText.setText("");
		avgPriceText.setText("");
		holdingInfoText.setText("");
		highLimitText.setText("");
		currencyLabelText.setText("");
		exchangeText.setText("");
		
		
		
		
		buyButton2.setSelected(false);
    	layoutDescription.setSelected(false);
		arrowIcon.setVisibility(View.GONE);
		buyBadge.setVisibility(View.GONE);
		changeArrow.setImageDrawable(null);
		// Both buttons use the neutral set here; selecting a side swaps in the side-specific
		// backgrounds.
		buyButton.setBackgroundResource(IconIds.iconSetI[Util.themeIndex]);//all button set i,when sell button clicked, will reset to iconset g
		sellButton.setBackgroundResource(IconIds.iconSetI[Util.themeIndex]);
		
		// Clearing the quote and symbol means no stale quote remains for the next symbol.
		currentQuote = null;
		currentSymbol = "";
		priceAddImage.setEnabled(true);
	    buttonRowIcon.setEnabled(true);
		layoutTopRow.setEnabled(true);
		
		// Rows are reset to "0","0" rather than left empty, so the next full-queue update
		// highlights every row that now differs from zero.
		for (int i = 0; i < bidQueueView.getMaxLine(); i++) {
			bidQueueView.setRow(i, new String[] { "0", "0" });
		}
		for (int i = 0; i < askQueueView.getMaxLine(); i++) {
			askQueueView.setRow(i, new String[] { "0", "0" });
		}
		
	}
	
	private void sendPlaceOrderRequest() {
		// A detached fragment returns before showing the loading view, so no spinner is left
		// running.
		if (getActivity() == null) {
			return;
		}
		
		((MainActivity)getActivity()).showLoading();
		
		// intentData must carry a parcelable under "aa01"; its "aa0" and "aa6" values fill the
		// user fields.
		PlainIntentE it = intentData.getParcelableExtra("aa01");
		// request fields are keyed by numeric field ids
		Request request = super.getApiClient().createRequest(placeOrderListener);
		request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
		request.put(0, it.getStringExtra("aa0"));
		
		// Both branches send the same code. Only the market tag differs: index 5 gives US, 0 gives
		// HK, and every other index gives CN.
		if (marketIndex == 5) {	
			request.put(151, codeText.getText().toString());
			request.put(28, "US");
		} else {
			request.put(151, codeText.getText().toString());
			request.put(28, marketIndex == 0 ? "HK" : "CN");
		}
		// An empty price is sent as "0", which is what a market order leaves after
		// updatePriceEditable. Commas are stripped: "1,234.5" becomes "1234.5".
		String price = priceInput.getText().toString().isEmpty() ? "0" : priceInput.getText().toString().replaceAll(",", "");
		request.put(150, isBuy ? "Buy" : "Sell");
		request.put(101, price);
		// Commas are stripped from the quantity as well: "2,000" is sent as "2000".
		request.put(102, quantityInput.getText().toString().replaceAll(",", ""));
		request.put(155, clientRef);
		request.put(152, marketCode);
		request.put(54, it.getStringExtra("aa6"));
		String cdsExchange = "";
		// Indexes 1 and 3 share one exchange value. Any index outside 0 to 5 sends an empty
		// exchange.
		switch (marketIndex) {
		case 0:
			cdsExchange = "HKEx";
			break;
		case 1:
		case 3:
			cdsExchange = "MAMK";
			break;
		case 2:
			cdsExchange = "SHAN";
			break;
		case 4:
			cdsExchange = "SHEN";
			break;
		case 5:
			cdsExchange = "USA";
			break;
		default:
			break;
		}
		request.put(3, cdsExchange);
		// The login header is added only for market indexes 2 and 4.
		if (marketIndex == 2 || marketIndex == 4) {
			request.put(163, Util.buildLoginHeader(
					it.getStringExtra("aa0"), getActivity()));
		}
		super.sendRequestWithCheck((short) 501, request, false);
	}
	
	
	private void fillAskQueue(MarketStatusIntent it) {
		Util.logMessage(TAG, "fillAskQueue");
		if (it == null) {
			return;
		}
		
		AskQueueView vw = askQueueView;
		int lines = vw.getMaxLine();
		
		// The full queue arrays are used only at access level 3 on market index 0. Each array must
		// hold at least getMaxLine() entries.
		if (mAccessLevel == 3 && marketIndex == 0) {
			float[] shares = it.getFloatArrayExtra("ask_shares_queue");
			int[] qty = it.getIntArrayExtra("ask_order_queue");
			if (shares == null || qty == null) {
				return;
			}
			
			for (int i = 0; i < lines; i++) {
				String[] prev = vw.getRow(i);
				String s = Util.formatVolumeShort(shares[i]);
				String q = Util.formatMoneyLocalized(qty[i], true, 0, getActivity());
				
				// The row is compared with its old text before setRow overwrites it, so only rows
				// whose shown values change get highlighted.
				if (bidAskColorEnabled && (!prev[0].equalsIgnoreCase(s) || !prev[1].equalsIgnoreCase(q))) {
				    vw.highlightRow(i, true);//askQueueView
				}
				vw.setRow(i, new String[] { s, q });
			}
		} else if (mAccessLevel != 3 && marketIndex == 0) {
			// Only the first five levels are read; if the view has more lines, rows 5 to 9 show
			// zero. A view with more than ten lines would run past these arrays.
			float shares[] = new float[10];
			int qty[] = new int[10];
			
			shares[0] = it.getLongExtra("ask_vol_best", 0);
			qty[0] = it.getIntExtra("ask_order_best", 0);
			shares[1] = it.getLongExtra("ask_vol_2nd", 0);
			qty[1] = it.getIntExtra("ask_order_2nd", 0);
			shares[2] = it.getLongExtra("ask_vol_3rd", 0);
			qty[2] = it.getIntExtra("ask_order_3rd", 0);
			shares[3] = it.getLongExtra("ask_vol_4th", 0);
			qty[3] = it.getIntExtra("ask_order_4th", 0);
			shares[4] = it.getLongExtra("ask_vol_5th", 0);
			qty[4] = it.getIntExtra("ask_order_5th", 0);
			
			for (int i = 0; i < lines; i++) {
				String s = Util.formatVolumeShort(shares[i]);
				String q = Util.formatMoneyLocalized(qty[i], true, 0, getActivity());
				vw.setRow(i, new String[] { s, q });
			}
		} else if (marketIndex != 0) {
			float prices[] = new float[10];
			long lots[] = new long[10];
			
			// Volumes are turned into lots by integer division, so a remainder is dropped: 2500
			// shares with mLotSize 1000 show as 2 lots. mLotSize must never be 0.
			lots[0] = it.getLongExtra("ask_vol_best", 0) / mLotSize;
			prices[0] = it.getFloatExtra("ask_price_best", 0.0f);
			lots[1] = it.getLongExtra("ask_vol_2nd", 0) / mLotSize;
			prices[1] = it.getFloatExtra("ask_price_2nd", 0.0f);
			lots[2] = it.getLongExtra("ask_vol_3rd", 0) / mLotSize;
			prices[2] = it.getFloatExtra("ask_price_3rd", 0.0f);
			lots[3] = it.getLongExtra("ask_vol_4th", 0) / mLotSize;
			prices[3] = it.getFloatExtra("ask_price_4th", 0.0f);
			lots[4] = it.getLongExtra("ask_vol_5th", 0) / mLotSize;
			prices[4] = it.getFloatExtra("ask_price_5th", 0.0f);
			
			for (int i = 0; i < lines; i++) {
				String p = Util.formatNumberFixed(prices[i], 2);
				String l = Util.formatMoneyLocalized(lots[i], true, 0, getActivity());
				
				vw.setRow(i, new String[] { p, l + getString(R.string.teletext_quote_lot) });
			}
		}
	}
	
	private void fillBidQueue(MarketStatusIntent it) {
		Util.logMessage(TAG, "fillBidQueue");
		if (it == null) {
			return;
		}
		
		
		BidQueueView vw = bidQueueView;
		int lines = vw.getMaxLine();
		
		if (mAccessLevel == 3 && isHkMarket()) {
			float[] shares = it.getFloatArrayExtra("bid_shares_queue");
			int[] qty = it.getIntArrayExtra("bid_order_queue");
			if (shares == null || qty == null) {
				return;
			}
			
			for (int i = 0; i < lines; i++) {
				String[] prev = vw.getRow(i);
				String s = Util.formatVolumeShort(shares[i]);
				String q = Util.formatMoneyLocalized(qty[i], true, 0, getActivity());
				
				
				// This repeats the access-level and market-index test, so highlighting needs
				// marketIndex 0 even when the branch test passes.
				if (mAccessLevel == 3 && marketIndex == 0 && bidAskColorEnabled && (!prev[0].equalsIgnoreCase(s) || !prev[1].equalsIgnoreCase(q)) ) {
				    vw.highlightRow(i, true);
				}
				vw.setRow(i, new String[] { s, q });
			}
		} else if (mAccessLevel != 3 && isHkMarket()) {
			float shares[] = new float[10];
			int qty[] = new int[10];
			
			shares[0] = it.getLongExtra("bid_vol_best", 0);
			qty[0] = it.getIntExtra("bid_order_best", 0);
			shares[1] = it.getLongExtra("bid_vol_2nd", 0);
			qty[1] = it.getIntExtra("bid_order_2nd", 0);
			shares[2] = it.getLongExtra("bid_vol_3rd", 0);
			qty[2] = it.getIntExtra("bid_order_3rd", 0);
			shares[3] = it.getLongExtra("bid_vol_4th", 0);
			qty[3] = it.getIntExtra("bid_order_4th", 0);
			shares[4] = it.getLongExtra("bid_vol_5th", 0);
			qty[4] = it.getIntExtra("bid_order_5th", 0);
			
			for (int i = 0; i < lines; i++) {
				String s = Util.formatVolumeShort(shares[i]);
				String q = Util.formatMoneyLocalized(qty[i], true, 0, getActivity());
				vw.setRow(i, new String[] { s, q });
			}
		} else if (isChinaMarket()){
			float prices[] = new float[10];
			long lots[] = new long[10];
			
			lots[0] = it.getLongExtra("bid_vol_best", 0) / mLotSize;
			prices[0] = it.getFloatExtra("bid_price_best", 0.0f);
			lots[1] = it.getLongExtra("bid_vol_2nd", 0) / mLotSize;
			prices[1] = it.getFloatExtra("bid_price_2nd", 0.0f);
			lots[2] = it.getLongExtra("bid_vol_3rd", 0) / mLotSize;
			prices[2] = it.getFloatExtra("bid_price_3rd", 0.0f);
			lots[3] = it.getLongExtra("bid_vol_4th", 0) / mLotSize;
			prices[3] = it.getFloatExtra("bid_price_4th", 0.0f);
			lots[4] = it.getLongExtra("bid_vol_5th", 0) / mLotSize;
			prices[4] = it.getFloatExtra("bid_price_5th", 0.0f);
			
			for (int i = 0; i < lines; i++) {
				String p = Util.formatNumberFixed(prices[i], 2);
				String l = Util.formatMoneyLocalized(lots[i], true, 0, getActivity());
				
				vw.setRow(i, new String[] { p, l + getString(R.string.teletext_quote_lot) });
			}
		}
	}
	
	/**
	 * There is no null check here, so the intent must carry both float arrays with at least
	 * getMaxLine() entries. Lots divide by mCnLotSize as floats: 2500 / 1000 gives 2.5 before
	 * formatting to no decimals.
	 */
	private void fillCNStreamingAskQueue(MarketStatusIntent it) {
		Util.logMessage(TAG, "fillCNStreamingAskQueue");
		AskQueueView vw = askQueueView;
		int lines = vw.getMaxLine();
		
        float price[] = it.getFloatArrayExtra("ask_order_queue");
        float lot[] = it.getFloatArrayExtra("ask_shares_queue");
        
        for (int i = 0; i < lines; i++) {
            String[] prev = vw.getRow(i);
            String p = Util.formatNumberFixed(price[i], 2);
            String l = Util.formatMoneyLocalized(lot[i] / mCnLotSize, true, 0, getActivity());
            Util.logMessage(TAG, "lot :"+l+" mLotSize: "+mLotSize);
            if (bidAskColorEnabled && (!prev[0].equalsIgnoreCase(p) || !prev[1].equalsIgnoreCase(l)) ) {
                vw.highlightRow(i, true);
            }
            vw.setRow(i, new String[] { p, l + getString(R.string.teletext_quote_lot) });
        }
	}
	private void fillCNStreamingBidQueue(MarketStatusIntent it) {
        Util.logMessage(TAG, "fillCNStreamingBidQueue");
        BidQueueView vw = bidQueueView;
        int lines = vw.getMaxLine();
        
        float price[] = it.getFloatArrayExtra("bid_order_queue");
        float lot[] = it.getFloatArrayExtra("bid_shares_queue");
        
        for (int i = 0; i < lines; i++) {
            String[] prev = vw.getRow(i);
            String p = Util.formatNumberFixed(price[i], 2);
            String l = Util.formatMoneyLocalized(lot[i] / mCnLotSize, true, 0, getActivity());
            Util.logMessage(TAG, "lot :"+l+" mLotSize: "+mLotSize);
            if (bidAskColorEnabled && (!prev[0].equalsIgnoreCase(p) || !prev[1].equalsIgnoreCase(l)) ) {
                vw.highlightRow(i, true);
            }
            vw.setRow(i, new String[] { p, l + getString(R.string.teletext_quote_lot) });
        }
   }
	
	private void sendQueryRequest() {
		if (getActivity() == null) {
			return;
		}
		
		// Posting to the UI thread means the loading view is dismissed there even if this is
		// called from another thread.
		getActivity().runOnUiThread(() -> dismissLoading());
		
		PlainIntentE it = intentData.getParcelableExtra("aa01");
		Request request = super.getApiClient().createRequest(cancelListener);
		request.put(151, currencyCode);
		request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
		request.put(0, it.getStringExtra("aa0"));
		request.put(54, it.getStringExtra("aa6"));
		request.put(28, "HK");
		request.put(3, "HKEx");
		super.sendRequest((short) 523, request);
	}
	
	private void sendAccountRequest() {
		if (getActivity() == null) {
			return;
		}
		
		// Loading is shown only if it is not already visible, so one spinner covers chained
		// requests.
		if (!((MainActivity)getActivity()).isLoadingShown()) {
			((MainActivity)getActivity()).showLoading();
		}
		
		PlainIntentE it = intentData.getParcelableExtra("aa01");
		Request request = super.getApiClient().createRequest(balanceListener);
		request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
		request.put(0, it.getStringExtra("aa0"));
		request.put(54, it.getStringExtra("aa6"));
		request.put(638, "NPROnly");
		super.sendRequest((short) 507, request);
	}
	
}
