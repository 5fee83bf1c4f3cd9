package app.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.core2.AbstractRequestCallback;
import app.dialog.ExistingHoldingsDialog;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.model.AccountInfo;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;
import q2.Request;
import app.spread.SpreadManager;
import app.streaming.StreamListener;

import com.valletro.cms.CmsPopupHandler;
import com.valletro.cms.R;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Order entry screen. It receives stock selection, number input, list clicks and stream events
 * itself, and routes popup events through onEventClick.
 */
public class OrderEntryFragment extends BaseTradingFragment implements View.OnClickListener,
		StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener,
		NumberInputDialog.NumberInputListener, StreamListener {

	/**
	 * A Handler built without a Looper binds to the looper of the thread that creates the
	 * fragment.
	 */
	private Handler refreshHandler = new Handler();
	private boolean bidAskColorEnabled = true;
	private CmsPopupHandler popupView;
	private LinearLayout askDelayLayout;
	private LinearLayout bidDelayLayout;
	private AutoResizeTextView changeText;
	private ArrayList<String> accountList;

	private int marketIndex;
	private String marketCode;
	private int orderSideIndex;

	private int typeIndex;
	private ArrayList<String> availableTradingTypes;
	private ArrayList<String> orderTypeList;

	private String[] sideNames;
	private String[] marketCodes;

	private int accessLevel = 0;
	private int accessLevelSh = 0;
	private int accessLevelSz = 0;
	private int accessLevelUs = 0;
	private boolean isBuy = true;
	private boolean canRefresh = true;
	private boolean autoRefresh = false;
	private String currentSymbol = "";
	private int fallbackCode = 0;
	private MarketStatusIntent currentQuote;
	private ExistingHoldingsDialog holdingsDialog;

	private TextView hintText;
	private AutoResizeTextView priceInput;
	private AutoResizeTextView quantityInput;

	private TextView buyLabel2;
	private TextView sellLabel2;
	private TextView bidText;
	private TextView askText;
	private TextView limitLabel;

	private TextView marketText;
	private TextView typeText;
	private TextView totalCostText;

	private TextView highText;
	private TextView lowText;
	private TextView openText;
	private TextView prevCloseText;

	private Button buyButton;
	private Button sellButton;

	private TextView lastText;
	private AutoResizeTextView descriptionText;

	private TextView dayRangeText;
	private AutoResizeTextView total;
	private RelativeLayout bottomPanel;

	private RelativeLayout buyRow;
	private RelativeLayout layoutDescription;

	private LinearLayout layoutTopRow;

	private LinearLayout layoutBottomRow;
	private LinearLayout detailLayout;

	private TextView existingHoldingsLabel;
	private TextView codeText;
	private TextView exchangeText;
	private TextView existingHoldingsLotsText;

	private TextView bidDelayText;
	private TextView askDelayText;
	private TextView accountIdText;
	private TextView quoteSourceText;

	private TextView refreshTimeText;
	private TextView advancedText;
	private ImageView buyMark;
	private ImageView sellMark2;

	private ImageView quantityAddBtn;

	private ImageView quantitySubBtn;
	private ImageView priceAddBtn;
	private ImageView priceSubBtn;
	private RelativeLayout extraLayout;

	private RelativeLayout advancedLayout;
	private RelativeLayout buyButton2;
	private RelativeLayout nonStreamingMessageLayout;

	private LinearLayout buttonRowLayout;
	private ImageView purchasingPowerHelpButton;


	private AccountInfo currencyInfo;
	private String currencyCode = "";
	private int tradingTypeIndex = 0;
	private String lastMessage = "";
	private String clientRef = "";

	private TableLayout existingHoldingsTable;
	private RelativeLayout lastPriceLayout;
	private ImageView arrowIcon;
	private TextView accountText;
	private TextView currencyText;

	private TextView marginText;
	private TextView highLimitText;
	private TextView avgPriceText;
	private TextView balanceText;

	private View lastUpIcon;
	private View lastDownIcon;

	private View bidUpIcon;
	private View bidDownIcon;
	private View askUpIcon;
	private View askDownIcon;
	private ImageView existingHoldingsImage;
	private BidQueueView bidQueueView;
	private AskQueueView askQueueView;

	private TextView disclaimerText;

	/**
	 * The callback is created with this fragment while fields are still being initialised.
	 */
	private AbstractRequestCallback orderCallback = new OrderCallbackListener(this);

	private TextView currencyLabelText;
	private TextView topRightLabel;

	/**
	 * On the HK market a query is sent only when selling with auto refresh on and a currency code
	 * already known. Every other HK case goes to order placement, and non-HK markets go through
	 * refreshData.
	 */
	public void loadQuotes() {
		if (isHkMarket()) {
			if (!isBuy && autoRefresh && !this.currencyCode.isEmpty()) {
				this.sendQueryRequest();
			} else {
				this.sendPlaceOrder();
			}
		} else {
			refreshData();
		}
	}

	public void onQuoteUpdated(MarketStatusIntent quote) {
	}

	@Override
	protected PairedFlagIntent getRequest(int page) {
		PairedFlagIntent request = new PairedFlagIntent();
		MainActivity activity = (MainActivity) getActivity();
		// Language defaults to 2 here. Pages 7 and 9 put it again with a default of 0, which
		// replaces this value when the extra is absent.
		request.putExtra("language", intentData.getIntExtra("language", 2));
		request.setAction(BaseTradingFragment.ACTION);
		switch (page) {
		case 0:
			// When no member is logged in, the literal text "null" is sent, not a null value.
			request.putExtra("member_id", activity.isMemberLoggedIn() ? activity.getMemberInfo().getStringExtra("member_id") : "null");
			request.putExtra("quality", 2);
			break;
		case 1:
			request.putExtra("quality", 4);
			break;
		case 2:
			// Pages 2 and 3 build the same request except for feed_message (1 versus 5). ten_depth
			// is false whenever currencyInfo is not yet set.
			request.setParts(16, 0);
			request.putExtra("quality", 3);
			request.putExtra("ten_depth", (currencyInfo !=null && currencyInfo.getBooleanExtra("ten_depth",
					false)));
			request.putExtra("feed_message",1);
			break;
		case 3:
			request.setParts(16, 0);
			request.putExtra("quality", 3);
			request.putExtra("ten_depth", (currencyInfo !=null && currencyInfo.getBooleanExtra("ten_depth",
					false)));
			request.putExtra("feed_message",5);
			break;
		case 4:
			// Quality drops to 0 when the activity asks for basic quality, otherwise 2.
			request.putExtra("quality", activity.useBasicQuality() ? 0 : 2);
			break;
		case 5:
			request.setHighPart(52);
			request.putExtra("language", intentData.getIntExtra("language", 2));
			request.putExtra("member_id", activity.isMemberLoggedIn() ? activity.getMemberInfo().getStringExtra("member_id") : "null");
			request.putExtra("quality", 2);
			break;
		case 6:
			request.setHighPart(800);
			request.putExtra("quality", 0);
			request.putExtra("language", intentData.getIntExtra("language", 2));
			break;
		case 7:
			request.setHighPart(108);
			request.putExtra("language", intentData.getIntExtra("language", 0));
			request.putExtra("category_id", "4");
			break;
		case 8:
			request.setHighPart(52);
			request.putExtra("language", intentData.getIntExtra("language", 2));
			request.putExtra("member_id", activity.isMemberLoggedIn() ? activity.getMemberInfo().getStringExtra("member_id") : "null");
			request.putExtra("quality", 0);
			break;
		case 9:
			request.setHighPart(812);
			request.putExtra("language", intentData.getIntExtra("language", 0));
			request.putExtra("category_id", "4");
			break;
		// Unknown pages return a request carrying only language and action.
		default:
		}
		return request;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The container supplies layout parameters only; attachToRoot is false because the
		// fragment manager adds the view itself.
		View view = inflater.inflate(R.layout.fragment_place_order, container, false);
		// buttons
		buyButton = (Button)view.findViewById(R.id.button_place_order_buy);
		sellButton = (Button)view.findViewById(R.id.button_place_order_sell);
		// texts
		codeText = (TextView) view.findViewById(R.id.text_view_input);
		descriptionText = (AutoResizeTextView) view.findViewById(R.id.text_view_desp);
		lastText = (TextView) view.findViewById(R.id.text_view_last);
		changeText =  (AutoResizeTextView) view.findViewById(R.id.text_view_change);
		highText = (TextView) view.findViewById(R.id.text_view_place_order_high);
		lowText = (TextView) view.findViewById(R.id.text_view_place_order_low);
		openText = (TextView) view.findViewById(R.id.text_view_place_order_open);
		prevCloseText = (TextView) view.findViewById(R.id.text_view_place_order_prev_cls);
		bidText = (TextView) view.findViewById(R.id.text_view_place_order_bid);
		askText = (TextView) view.findViewById(R.id.text_view_place_order_ask);
		currencyText = (TextView) view.findViewById(R.id.text_view_place_order_last_currency);
		priceInput = (AutoResizeTextView) view
				.findViewById(R.id.text_view_place_order_order_price);
		dayRangeText = (TextView) view.findViewById(R.id.text_view_place_order_order_price_currency);
		quantityInput = (AutoResizeTextView) view
				.findViewById(R.id.text_view_place_order_order_quantity);
		marketText = (TextView) view.findViewById(R.id.text_view_place_order_market);
		typeText = (TextView) view.findViewById(R.id.text_view_place_order_type);
		hintText = (TextView) view.findViewById(R.id.text_view_place_order_order_quantity_label);
		buyLabel2 = (TextView) view.findViewById(R.id.text_view_place_order_buy);
		sellLabel2 = (TextView) view.findViewById(R.id.text_view_place_order_sell);
		limitLabel = (TextView) view.findViewById(R.id.text_view_place_order_purchase_costs);
		accountText = (TextView) view
				.findViewById(R.id.text_view_place_order_purchase_costs_currency);
		totalCostText = (TextView) view
				.findViewById(R.id.text_view_place_order_purchase_costs_to_be_confirmed);
		marginText = (TextView) view.findViewById(R.id.text_view_real_time_update_1);
		highLimitText = (TextView) view.findViewById(R.id.text_view_real_time_update_2);
		total = (AutoResizeTextView) view
				.findViewById(R.id.text_view_place_order_total_purchasing_power);
		currencyLabelText = (TextView) view.findViewById(R.id.text_view_place_order_total_purchasing_power_currency);
		avgPriceText = (TextView) view
				.findViewById(R.id.text_view_place_order_can_purchase_up);
		balanceText = (TextView) view
				.findViewById(R.id.text_view_place_order_purchase_costs_label);
		topRightLabel = (TextView) view.findViewById(R.id.text_view_place_order_total_purchasing_power_label);
		existingHoldingsLabel = (TextView) view.findViewById(R.id.text_view_place_order_existing_holdings_label);
		exchangeText = (TextView) view.findViewById(R.id.text_view_place_order_existing_holdings);
		existingHoldingsLotsText = (TextView) view.findViewById(R.id.text_view_place_order_existing_holdings_lots);
		bidDelayText = (TextView) view.findViewById(R.id.text_view_place_order_bid_delay);
		askDelayText = (TextView) view.findViewById(R.id.text_view_place_order_ask_delay);
		accountIdText = (TextView) view.findViewById(R.id.text_view_place_order_account_id);
		quoteSourceText = (TextView) view.findViewById(R.id.text_view_real_time_update_label);
		refreshTimeText = (TextView)  view.findViewById(R.id.text_view_place_order_refresh_time);
		advancedText = (TextView) view.findViewById(R.id.text_view_request_by_method);
		// imageviews
		buyMark = (ImageView) view.findViewById(R.id.image_view_place_order_last_arrow);
		sellMark2 = (ImageView) view.findViewById(R.id.image_view_place_order_buy_tick);
		arrowIcon = (ImageView) view.findViewById(R.id.image_view_place_order_sell_tick);
		quantityAddBtn = (ImageView) view.findViewById(R.id.image_view_place_order_order_quantity_add);
		quantitySubBtn = (ImageView) view.findViewById(R.id.image_view_place_order_order_quantity_sub);
		priceAddBtn = (ImageView) view.findViewById(R.id.image_view_place_order_order_price_add);
		priceSubBtn = (ImageView) view.findViewById(R.id.image_view_place_order_order_price_sub);
		existingHoldingsImage = (ImageView) view.findViewById(R.id.image_view_place_order_existing_holdings);
		// layouts
		bottomPanel = (RelativeLayout) view.findViewById(R.id.layout_place_order_refresh);
		buyRow = (RelativeLayout) view
				.findViewById(R.id.layout_place_order_buy);
		layoutDescription = (RelativeLayout) view
				.findViewById(R.id.layout_place_order_sell);
		advancedLayout = (RelativeLayout) view.findViewById(R.id.layout_place_order_type);
		extraLayout = (RelativeLayout) view.findViewById(R.id.layout_place_order_market);

		buyButton2 = (RelativeLayout) view.findViewById(R.id.layout_place_order_purchasing_power_view);
		nonStreamingMessageLayout = (RelativeLayout) view.findViewById(R.id.layout_place_order_non_streaming_message);
		buttonRowLayout = (LinearLayout) view.findViewById(R.id.layout_place_order_usage);
		layoutTopRow = (LinearLayout) view.findViewById(R.id.layout_place_order_order_price);
		layoutBottomRow = (LinearLayout) view.findViewById(R.id.layout_place_order_order_quantity);
		detailLayout = (LinearLayout) view.findViewById(R.id.layout_place_order_total_purchasing_power_label);
		existingHoldingsTable = (TableLayout) view.findViewById(R.id.layout_place_order_existing_holdings);
		lastPriceLayout = (RelativeLayout) view.findViewById(R.id.layout_place_order_last);
		bidDelayLayout = (LinearLayout) view.findViewById(R.id.layout_place_order_bid_delay);
		askDelayLayout = (LinearLayout) view.findViewById(R.id.layout_place_order_ask_delay);
		// queues
		bidQueueView = (BidQueueView) view.findViewById(R.id.quote_item_place_order_bid);
		askQueueView = (AskQueueView) view.findViewById(R.id.quote_item_place_order_ask);
		lastUpIcon = view.findViewById(R.id.view_last_data_place_order_flash_green);
		lastDownIcon = view.findViewById(R.id.view_last_data_place_order_flash_red);
		bidUpIcon = view.findViewById(R.id.view_bid_data_flash_green);
		bidDownIcon = view.findViewById(R.id.view_bid_data_flash_red);
		askUpIcon = view.findViewById(R.id.view_ask_data_flash_green);
		askDownIcon = view.findViewById(R.id.view_ask_data_flash_red);
		disclaimerText = (TextView) view.findViewById(R.id.text_view_indices_bar_disclaimer);
		purchasingPowerHelpButton = (ImageView) view.findViewById(R.id.image_view_place_order_purchasing_power_question_btn);
		return view;
	}

	/**
	 * Sells and buys on market code "O" go straight to the confirmation. Other buys first request
	 * account data. marketCode must be set, which bindListeners does.
	 */
	public void refreshData() {
		if (isBuy) {
			if (marketCode.equalsIgnoreCase("O")) {
				showTradingConfirm();
			} else {
				sendAccountRequest();
			}
		} else {
			showTradingConfirm();
		}
	}

	@Override
	protected void initViews(View view) {
		int dataMode = intentData.getIntExtra("data_update_mode", 1);
		// Bid/ask colouring is on only for mode 1, which is also the default when the extra is
		// missing.
		bidAskColorEnabled = dataMode == 1;

		// The entry order here defines marketIndex: 0 is HK and 5 is US, matching the switch in
		// updateQuotes.
		accountList = new ArrayList<String>() {
			{
				add(getString(R.string.place_order_market_hk));
				add(getString(R.string.place_order_market_mamk));
				add(getString(R.string.place_order_market_shb));
				add(getString(R.string.place_order_market_szmk));
				add(getString(R.string.place_order_market_szb));
				add(getString(R.string.place_order_market_us));
	        }
	    };

		sideNames = getResources().getStringArray(R.array.enterprise_iasia_trading_type);
		marketCodes = getResources().getStringArray(R.array.enterprise_iasia_trading_type_symbol);

		availableTradingTypes = new ArrayList<>();
		orderTypeList = new ArrayList<>();
		// These are reset on every initViews so a recreated view does not keep types from an
		// earlier login.
		currentQuote = null;
		tradingTypeIndex = 0;
		if (super.isLoggedIn()) {
			Intent intent = (PlainIntentE) intentData.getParcelableExtra("aa01");
			// An empty flag string leaves no trading types enabled.
			if (!intent.getStringExtra("aa5").isEmpty()) {
				char[] aa5Array = intent.getStringExtra("aa5").toCharArray();
				// Each of the five flag characters lines up with the sideNames entry at the same
				// index. Only 'Y' or 'S' enables that trading type, and 'S' also records "Y" in
				// orderTypeList. This keeps availableTradingTypes and orderTypeList the same
				// length and order. A flag string of any other length leaves both lists empty.
				if (aa5Array.length == 5) {
					// 'Y' and 'S' both enable the trading type at the same position
					for (int i = 0; i < sideNames.length; i++) {
						if (aa5Array[i] == 'Y' || aa5Array[i] == 'S') {
							this.availableTradingTypes.add(sideNames[i]);
							if ((aa5Array[i]) == 'S') {
								orderTypeList.add("Y");
							} else {
								orderTypeList.add("N");
							}
						}
					}
				}
			}
		} else {
			// Without a login every trading type is offered, but orderTypeList stays empty.
			Util.showSuccessFailSimple(getChildFragmentManager(), "Login first", false, null);
			this.availableTradingTypes.addAll(Arrays.asList(this.sideNames));
		}
	}

	@Override
	public void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity activity = (MainActivity) getActivity();
		// Access levels stay 0 unless trading is enabled and a member is logged in.
		if (activity.isTradeEnabled() && activity.isMemberLoggedIn()) {
			this.accessLevel = activity.getMemberInfo().getIntExtra("access_level", 0);
			this.accessLevelSh = activity.getMemberInfo().getIntExtra("access_level_sh", 0);
			this.accessLevelSz = activity.getMemberInfo().getIntExtra("access_level_sz", 0);
			this.accessLevelUs = activity.getMemberInfo().getIntExtra("access_level_us", 0);
		}
	}

	@Override
	protected void bindListeners(View view) {
		MainActivity activity = (MainActivity) getActivity();

		// This reads accountList, marketCodes and availableTradingTypes, which initViews builds,
		// so initViews has to run before listeners are bound.
		marketIndex = 0;
		marketCode = marketCodes[1];
		// Index 1 is read from availableTradingTypes just below, so at least two trading types
		// must have been enabled by the flags in initViews.
		typeIndex = orderSideIndex = 1;

		marketText.setText(accountList.get(marketIndex));
		typeText.setText(this.availableTradingTypes.get(typeIndex));
		updateTabVisibility();

		lastText.setOnClickListener(this);
		highText.setOnClickListener(this);
		lowText.setOnClickListener(this);
		openText.setOnClickListener(this);
		prevCloseText.setOnClickListener(this);

		extraLayout.setOnClickListener(this);
		advancedLayout.setOnClickListener(this);
		buyRow.setOnClickListener(this);
		layoutDescription.setOnClickListener(this);
		layoutTopRow.setOnClickListener(this);
		layoutBottomRow.setOnClickListener(this);
		bottomPanel.setOnClickListener(this);
		lastPriceLayout.setOnClickListener(this);
		bidDelayLayout.setOnClickListener(this);
		askDelayLayout.setOnClickListener(this);
		disclaimerText.setOnClickListener(this);
		codeText.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		sellButton.setOnClickListener(this);

		quantityAddBtn.setOnClickListener(this);
		quantitySubBtn.setOnClickListener(this);
		priceAddBtn.setOnClickListener(this);
		priceSubBtn.setOnClickListener(this);
		existingHoldingsImage.setOnClickListener(this);
		purchasingPowerHelpButton.setOnClickListener(this);

		// The spread table is loaded only once; later binds reuse it.
		if (!SpreadManager.getInstance().isLoaded()) {
			SpreadManager.getInstance().ensureLoaded();
		}
		// The popup is built last, after every view it may overlay has its listener.
		popupView = new CmsPopupHandler(getActivity(), view.findViewById(R.id.view_popup), this);
	}

    @Override
    public void onEventClick(int eventId, View view) {
        switch (eventId) {
            // The order request is sent before the stored message is cleared.
            case 500:
                sendPlaceOrderRequest();
                lastMessage = "";
				break;
            case 501:
                lastMessage = "";
                break;
			case 502:
				// The view is cast to TextView, so event 502 must come from a text view when flag
				// aa7 is set.
				if(((PlainIntentE) intentData.getParcelableExtra("aa01")).getBooleanExtra("aa7", false)) {
					lastMessage = ((TextView) view).getText().toString();
				}

				String clientType = this.intentData.getStringExtra("hkidr_client_type");
				String boolAgree = this.intentData.getStringExtra("hkidr_agree");
				if(clientType != null && boolAgree != null && boolAgree.equalsIgnoreCase("N") && (clientType.equalsIgnoreCase("I") || clientType.equalsIgnoreCase("J"))) {
					if(getActivity() != null && marketIndex == 0) {
						Util.showPlaceOrderReminder(getActivity().getSupportFragmentManager());
						break;
					}
					loadQuotes();
					break;
				}
				loadQuotes();
				break;
			case 517:
				((MainActivity)getActivity()).switchPage(501);
				break;
			case 518:
				loadQuotes();
				break;
            default:
                super.onEventClick(eventId, view);
                break;
		}
	}

	public void updateQuotes() {
		// A detached fragment has no activity, so no quote request is built or sent.
		if(getActivity() != null) {
			Intent intent = (PlainIntentE) intentData.getParcelableExtra("aa01");
			Request request = super.getApiClient().createRequest(quoteListener);
			request.put(54, intent.getStringExtra("aa6"));
			// The language extra is used as an index into languageCodes, so it must stay inside
			// that array; it defaults to 0 here.
			request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
			if(isUsMarket()) {
				request.put(635, this.currentSymbol);
			} else {
				// Non-US markets send the numeric code without its sign, so -700 and 700 both go
				// out as 700. US markets send the symbol text instead.
				request.put(635, Math.abs(this.fallbackCode));
			}
			String market = "";
			String exchangeCode = "";
			// The case numbers follow the order of accountList: HK, MAMK, SHB, SZMK, SZB, US.
			// Indexes 1 and 3 share one exchange code. Any index outside 0 to 5 sends both market
			// fields empty.
			switch (marketIndex) {
				case 0:
				exchangeCode = "HKEX";
				market = "HK";
				break;
				case 1:
				case 3:
				exchangeCode = "MAMK";
				market = "CN";
				break;
				case 2:
				exchangeCode = "SHAN";
				market = "CN";
				break;
				case 4:
				exchangeCode = "SHEN";
				market = "CN";
				break;
				case 5:
				exchangeCode = "NYSE";
				market = "US";
				break;
			}
			request.put(636, market);
			request.put(637, exchangeCode);

			super.sendRequest((short) 552, request);
		}
	}

}
