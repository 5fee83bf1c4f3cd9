/*
 * Lets the user pick a stock by search and add it as a buy or sell position to the portfolio named
 * by the portfolio_id argument. Each edit of the search field sends a keyword search (request 0,
 * parts 108 and 0). The replies fill a list that replaces the stock panel until an item is picked.
 * Picking an item sets stockCode and stockDescription and writes them into the field; searchPicked
 * stops that write from starting another search. Entry price and share count come from number
 * dialogs. Done validates the input and sends request 1 (high part 220); when that succeeds, the
 * head of the saved page stack is dropped and the fragment goes back.
 */
package app.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import app.adapter.StockSearchAdapter;
import app.config.NetUtil;
import app.data.SearchHistoryIntent;
import app.dialog2.NumberInputDialog.NumberInputListener;
import app.model.AccountInfo;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;
import java.util.List;

public class PortfolioStockFragment extends BaseFragment
		implements OnClickListener, OnKeyListener, TextWatcher, OnItemClickListener, NumberInputListener, OnFocusChangeListener {
	
	private LinearLayout buyButton;
	private LinearLayout sellButton;
	private LinearLayout stockPanel;
	private LinearLayout addStockLayout;
	private LinearLayout editStockLayout;
	
	private ListView searchList;
	private StockSearchAdapter searchAdapter;
	/**
	 * Backing list shared with searchAdapter. It is cleared and refilled in place, so the adapter
	 * sees the changes after notifyDataSetChanged.
	 */
	private List<MarketStatusIntent> searchResults;
	
	/**
	 * Set just before onItemClick writes into the search field, and cleared again by
	 * afterTextChanged, so that one write does not start a search.
	 */
	private boolean searchPicked;
	private boolean isBuy;
	
	private Bundle arguments;
	private String stockDescription;
	/**
	 * Code of the picked stock. 0 means no stock is picked, which isInputValid rejects.
	 */
	private int stockCode;

	private int portfolioId;
	private AccountInfo account;
	private SearchHistoryIntent intent;
	/**
	 * Separate view that takes focus away from the search field after a pick or an Enter press.
	 */
	private View focusView;
	
	private EditText searchInput;
	private TextView entryText;
	private TextView sharesText;
	private TextView doneText;
	
	
	
	/**
	 * Send to server that the stock is added
	 */
	private void submitStock(){
		// getRequest(1) gives the request with high part 220, which onResponse treats as a
		// completed add.
		PairedFlagIntent request = getRequest(1);
		request.putExtra("portfolio_id", portfolioId);
		request.putExtra("code", stockCode);
		// The entry text goes through parseFloatOrNaN, while shares use Integer.parseInt on the
		// trimmed text; isInputValid only checks that both are non-empty.
		request.putExtra("entry", NetUtil.parseFloatOrNaN(entryText.getText().toString()));
		request.putExtra("share", Integer.parseInt(sharesText.getText().toString().trim()));
		// pos is 1 for a buy and 0 for a sell.
		if (isBuy) {
			request.putExtra("pos", 1);
		} else {
			request.putExtra("pos", 0);
		}
		MainActivity activity = (MainActivity) getActivity();
		// The loading dialog shown here is hidden at the start of onResponse.
		activity.showLoadingDialogOnUiThread();
		activity.sendRequest(request, this);
	}
	
	/**
	 * @return if the new stock details entered are valid
	 */
	private boolean isInputValid() {
		boolean validation = true;
		
		if ( (!buyButton.isSelected()) && (!sellButton.isSelected()) )	validation = false;
		if ( stockCode == 0 ) 											validation = false;
		if ( entryText.getText().toString().equals("") )				validation = false;
		if ( sharesText.getText().toString().equals("") )				validation = false;
		
		return validation;
	}
	
	@Override
	public void onResponse(Response response) {
		MainActivity activity = (MainActivity) getActivity();
		// The dialog is hidden for every reply, including search replies that never showed it, and
		// before the status check, so a failed add does not leave it on screen.
		activity.hideLoadingDialogOnUiThread();
		
		// A missing status reads as 5; any non-zero value ends the handling.
		if (response.getIntExtra("status", 5) != 0) {
			return;
		}
		// The reply carries the sent request in its request extra, and that request's high part
		// picks the branch.
		switch (((PairedFlagIntent) response.getParcelableExtra("request")).getHighPart()) {
			case 220 :
				ArrayList<Integer> pageStack = intent.getIntegerArrayListExtra("page_stack");
				// remove(0) needs at least one entry in the stored page stack; the shortened stack
				// is saved before the back press.
				pageStack.remove(0);
				intent.putIntegerArrayListExtra("page_stack", pageStack);
				AppSettingsStore.savePageStack( activity, intent );
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				break;
			case 108 :
				ArrayList<MarketStatusIntent> result;
		        // Replies for a keyword that is no longer in the input are ignored.
		        String keyword = ((PairedFlagIntent) response.getParcelableExtra("request")).getStringExtra("keyword");
		        if (!searchInput.getText().toString().equals(keyword)) {
		        	break;
		        }
		        result = response.getParcelableArrayListExtra("body");
		        // Results replace the previous list rather than being added to it, and then the
		        // list takes the stock panel's place.
		        searchResults.clear();
		        searchResults.addAll(result);
		        searchAdapter.notifyDataSetChanged();
		        stockPanel.setVisibility(View.GONE);
		        searchList.setVisibility(View.VISIBLE);
				break;
		}
	}


	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#getRequest(int)
	 */
	@Override
	protected PairedFlagIntent createRequest(int index) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);

		
		switch (index) {
		case 0 :
			// Search request for the first page of 20 results with market_id 1. Language defaults
			// to 0 here, and afterTextChanged adds the keyword.
			request.setParts(108, 0);
			request.putExtra("language", intent.getIntExtra("language", 0));
			request.putExtra("page_no", 1);
	        request.putExtra("page_size", 20);
	        request.putExtra("market_id", 1);
			break;
		case 1 :
			request.setHighPart(220);
			// member_id comes from the session read in onPreCreateView; submitStock adds the
			// portfolio and trade fields.
			request.putExtra("member_id", account.getStringExtra("member_id"));
			break;
		}
		
		return request;
	}


	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_portfolio_anywhere_add_stock, container, false);
		
		//Input Panel
		focusView = view.findViewById(ViewIds.view_focus);
		searchInput = (EditText) view.findViewById(ViewIds.edit_text_input);
		entryText = (TextView) view.findViewById(ViewIds.text_view_entry);
		sharesText = (TextView) view.findViewById(ViewIds.text_view_shares);
		doneText = (TextView) view.findViewById(ViewIds.text_view_done);
		buyButton = (LinearLayout) view.findViewById(ViewIds.linear_layout_portfolio_anywhere_buy);
		sellButton = (LinearLayout) view.findViewById(ViewIds.linear_layout_portfolio_anywhere_sell);
		stockPanel = (LinearLayout) view.findViewById(ViewIds.linear_layout_pa_add_stock);
		
		//Stock name search list
		searchList = (ListView) view.findViewById(ViewIds.list_view_stock_search);
		
		addStockLayout = (LinearLayout) view.findViewById(ViewIds.linear_layout_add_stock);
		editStockLayout = (LinearLayout) view.findViewById(ViewIds.linear_layout_edit_stock);
		
		return view;
	}

	@Override
	protected void initViews(View view) {
		// Each view build starts fresh: no stock picked, neither buy nor sell chosen, and
		// portfolio 0 until it is read from the arguments.
		searchResults = new ArrayList<>();
		searchAdapter = new StockSearchAdapter(getActivity(), searchResults);
		
		searchPicked = false;
		isBuy = false;
		stockDescription = "";
		stockCode = 0;
		portfolioId = 0;
		
		// arguments is stored by onPreCreateView; if the portfolio_id key is missing, getInt also
		// yields 0.
		if (arguments != null){
			portfolioId = arguments.getInt("portfolio_id");
		}
	}
	
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity mainActivity = (MainActivity) getActivity();
		arguments = getArguments();
		account = mainActivity.getUserSession();
		intent = mainActivity.getAppSettings();	
	}

	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#bindListeners(android.view.View)
	 */
	@Override
	protected void bindListeners(View view) {
		
		searchInput.addTextChangedListener(this);
		searchInput.setOnKeyListener(this);
		searchInput.setOnFocusChangeListener(this);
		entryText.setOnClickListener(this);
		sharesText.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		sellButton.setOnClickListener(this);
		doneText.setOnClickListener(this);
		
		searchList.setAdapter(searchAdapter);
		searchList.setOnItemClickListener(this);
		
		addStockLayout.setVisibility(View.VISIBLE);
		editStockLayout.setVisibility(View.GONE);
	}
	
	//TextWatcher
	@Override
	public void afterTextChanged(Editable s) {
		// There are three cases. A pick's own write into the field only clears the flag. An empty
		// field also forgets the picked stock. Any other text sends a search using that text as
		// the keyword; for example, typing "70" sends keyword "70".
		if ((searchPicked) || (s.toString().length() == 0)) {
			if (searchPicked) {
				searchPicked = false;
				
			} else {
				//reset all the immediate values with input_stock
				stockDescription = "";
				stockCode = 0;
			}
			// Both the pick case and the empty case close the result list and bring the stock
			// panel back.
			searchResults.clear();
	        searchAdapter.notifyDataSetChanged();
	        searchList.setVisibility(View.GONE);
	        stockPanel.setVisibility(View.VISIBLE);
		} else {
			PairedFlagIntent request = getRequest(0);
			request.putExtra("keyword", s.toString());
	        ((BaseActivity) getActivity()).sendRequest(request, this);	        
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Util.logMessage(className, "beforeTextChanged: " + s.toString() + " start: " + start + " count: " + count + " after: " + after);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Util.logMessage(className, "onTextChanged: " + s.toString() + " start: " + start + " before: " + before + " count: " + count);
	}
	
	//NumberInputListener
	@Override
	public boolean onValueConfirmed(float value) {
		// Accepts every confirmed value without checking it.
		return true;
		
	}
	
	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		switch  (v.getId()) {
		
		case ViewIds.linear_layout_portfolio_anywhere_buy :
			isBuy = true;
			buyButton.setSelected(true);
			// Buy and sell stay mutually exclusive. Before the first tap neither is selected,
			// which isInputValid treats as invalid.
			sellButton.setSelected(!isBuy);
			break;
			
		case ViewIds.linear_layout_portfolio_anywhere_sell :
			isBuy = false;
			buyButton.setSelected(false);
			sellButton.setSelected(!isBuy);
			break;
			
		case ViewIds.text_view_entry :
			activity.showNumberInputDialog((TextView) v, this, true);
			break;
			
		case ViewIds.text_view_shares :
			activity.showNumberInputDialog((TextView) v, this, false);
			break;
			
		case ViewIds.text_view_done :
			// Any missing field shows the same invalid-value dialog, without saying which field is
			// missing.
			if(isInputValid()) {
				submitStock();
			} else {
				dialog = Util.buildOneButtonDialog(getActivity(),
						getString(R.string.portfolio_invalid_value),
						getString(R.string.ok),
						null);
				dialog.show();
			}
			break;
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focusing the field clears it; through afterTextChanged this also resets stockCode, so a
		// new pick is needed before Done passes.
		if ((v.getId() == ViewIds.edit_text_input) && (hasFocus)) {
			searchInput.setText("");
		}
	}
	
	//Stock search list
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		searchList.setVisibility(View.GONE);
        stockPanel.setVisibility(View.VISIBLE);
        
        // Set before the setText below, so afterTextChanged skips the search that this write would
        // otherwise send.
        searchPicked = true;

        final MarketStatusIntent item = searchResults.get(index);
        stockCode = item.getIntExtra("code", 0);
        stockDescription = item.getStringExtra("desp");
        // For example, code 700 with description X shows "700 X" in the field.
        searchInput.setText(String.valueOf(stockCode) + " " + stockDescription);
        // Moves focus off the field and hides the keyboard once a pick is made.
        focusView.requestFocus();
        Util.hideKeyboard(getActivity(), searchInput);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-up of Enter on the search field is consumed; the key-down and every other
		// key are passed on.
		if ((v.getId() == ViewIds.edit_text_input) && (event.getAction() == KeyEvent.ACTION_UP) &&(keyCode == KeyEvent.KEYCODE_ENTER)) {
			focusView.requestFocus();
			Util.hideKeyboard(getActivity(), searchInput);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
    public void onPause() {
		// Clearing the field on pause also forgets the picked stock, through afterTextChanged.
		searchInput.setText("");
		super.onPause();
    }
}
