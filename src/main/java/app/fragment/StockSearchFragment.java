/*
 * Searches stocks by keyword and lists the results, in one of two modes. In plain mode, tapping a
 * result records it in search history and opens a quote page. When the arguments carry
 * add_portfolio_record, the fragment instead adds results to that portfolio and saves it. The
 * portfolio list is picked by market type in onPreCreateView, and initViews then finds the target
 * portfolio by id. An editor action sends a search, and onResponse replaces the results or the
 * portfolios. Event 58 sends the portfolio record to the server and then dispatches event 22.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.adapter.StockSearchAdapter;
import app.data.SearchHistoryIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;

import java.util.ArrayList;

public class StockSearchFragment extends BaseFragment implements TextView.OnEditorActionListener, View.OnClickListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener
{
	/**
	 * Takes focus after a search so the field loses it; onFocusChange clears the field whenever it
	 * regains focus.
	 */
	private View focusView;
	private EditText searchField;
	private Button cancelButton;
	private ListView resultList;
	private SearchHistoryIntent searchHistory;
	private StockSearchAdapter resultAdapter;
	private ArrayList<MarketStatusIntent> searchResults;
	private Portfolio selectedPortfolio;
	private ArrayList<Portfolio> portfolios;
	private String androidId;
	private Bundle arguments;
	/**
	 * 2, 77 or 100 in add mode; left at 0 in plain mode, which makes searches use market_id 3.
	 */
	private int marketType;
	/**
	 * Limit on portfolio entries; once a list reaches it, the adapter is told the portfolio is
	 * full.
	 */
	private int maxItems;
	/**
	 * Position of the selected portfolio in portfolios; stays -1 until initViews finds a match.
	 */
	private int portfolioIndex = -1;
	/**
	 * -1 means plain search mode; any other value is the id of the portfolio receiving stocks.
	 */
	private int portfolioId = -1;

	/**
	 * Sends the whole symbol list of the selected portfolio, not only the new entry. item_id is
	 * one-based, so index 0 is sent as 1. US portfolios send strings under symbol_list_us, and the
	 * other two markets send integers under symbol_list.
	 */
	private void sendAddPortfolioRecord(int index, String p_strPortfolioName)
	{
		MainActivity activity = (MainActivity) this.getActivity();

		PairedFlagIntent request = new PairedFlagIntent();
		request.setHighPart(436);
		request.putExtra("language", searchHistory.getIntExtra("language", 0));
		request.putExtra("action", 1);
		request.putExtra("device_id", searchHistory.getStringExtra("aa_device_id"));
		request.putExtra("device_token", activity.getDeviceToken());
		request.putExtra("item_id", (index + 1));

		switch (marketType)
		{
			case 2 :
				request.putExtra("market", "HK");
				request.putExtra("symbol_list", selectedPortfolio.getIntegerArrayListExtra("my_portfolio_list"));
			break;
			case 77 :
				request.putExtra("market", "SH/SZ");
				request.putExtra("symbol_list", selectedPortfolio.getIntegerArrayListExtra("my_portfolio_list"));
			break;
			case 100 :
				request.putExtra("market", "US");
				request.putExtra("symbol_list_us", selectedPortfolio.getStringArrayListExtra("my_portfolio_list"));
			break;
		}
		request.putExtra("desp", p_strPortfolioName);
		((MainActivity) this.getActivity()).sendRequest(request, this);
	}

	@Override
	public void onResponse(Response response)
	{
		// Show result of request-response
		if (response.getIntExtra("status", 5) == 6)
		{
			searchResults.clear();
			resultAdapter.notifyDataSetChanged();
		}

		if (response.getIntExtra("status", 5) == 0)
		{
			PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");

			// The original request tells which call succeeded: 108 is the search from
			// createRequest, 196 a portfolio list.
			switch (request.getHighPart())
			{
				case 108 :
				{
					ArrayList<MarketStatusIntent> marketStatuses2 = response.getParcelableArrayListExtra("body");
					searchResults.clear();
					searchResults.addAll(marketStatuses2);
					resultAdapter.notifyDataSetChanged();
				}
				break;
				case 196 :
				{
					// Only type 0 portfolio responses replace the stored list.
					if (request.getIntExtra("type_id", 0) == 0)
					{
						ArrayList<Portfolio> portfolioList = response.getParcelableArrayListExtra("body");
						portfolios.clear();
						portfolios.addAll(portfolioList);
						resultAdapter.notifyDataSetChanged();

					}
				}
				break;
			}
		}
	}

	@Override
	protected PairedFlagIntent createRequest(int requestCode)
	{
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(this.className);

		switch (requestCode)
		{
			case 0 :
			{
				// Search request asking for the first page of up to 60 results.
				request.setParts(108, 0);
				request.putExtra("language", searchHistory.getIntExtra("language", 0));
				request.putExtra("page_size", 60);
				request.putExtra("page_no", 1);

				return request;
			}
		}
		// Any request code other than 0 yields null.
		return null;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_stock_search, container, false);

		this.focusView = view.findViewById(R.ViewIds.view_focus);
		this.searchField = (EditText) view.findViewById(R.ViewIds.edit_text_stock_search);
		this.cancelButton = (Button) view.findViewById(R.ViewIds.button_stock_search_cancel);
		this.resultList = (ListView) view.findViewById(R.ViewIds.list_view);

		return view;
	}

	@Override
	protected void initViews(View view)
	{
		this.searchResults = new ArrayList<>();

		// In add mode, looks up the portfolio whose id came from the arguments.
		if (portfolioId != -1)
		{
			selectedPortfolio = null;
			for (int i = 0; i < portfolios.size(); i++)
			{
				if (portfolios.get(i).getIntExtra("my_portfolio_id", -1) == portfolioId)
				{
					selectedPortfolio = portfolios.get(i);
					portfolioIndex = i;

					break;
				}
			}

			this.resultAdapter = new StockSearchAdapter(getActivity(), searchResults, this, selectedPortfolio, maxItems);
			// If no portfolio matches, the fragment drops back to plain mode, so bindListeners
			// hides the add buttons.
			if (selectedPortfolio == null)
			{
				portfolioId = -1;
			}
		}
		else
		{
			this.resultAdapter = new StockSearchAdapter(getActivity(), searchResults);
		}
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState)
	{
		super.onPreCreateView(savedInstanceState);
		MainActivity activity = (MainActivity) this.getActivity();
		// Device id passed to savePortfolio when a portfolio is stored.
		androidId = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		arguments = getArguments();
		this.searchHistory = activity.getAppSettings();

		if (arguments != null && arguments.containsKey("add_portfolio_record"))
		{
			this.portfolioId = arguments.getInt("add_portfolio_record", -1);
			// Add mode assumes market 2 unless from_page gives another; unknown values still load
			// the default portfolio list.
			marketType = 2;

			if (arguments.containsKey("from_page"))
			{
				marketType = arguments.getInt("from_page", 2);
			}

			switch (marketType)
			{
				case 77 :
					portfolios = activity.getShPortfolio();
					maxItems = 60;
					break;
				case 100 :
					portfolios = activity.getUsPortfolio();
					maxItems = 60;
					break;
				case 2 :
				default :
					portfolios = activity.loadPortfolio();
					maxItems = 60;
					break;
			}
			activity.hideBottomBar();
			activity.setTitle(R.string.add_stock);
		}
	}

	@Override
	public void onEventClick(int eventId, View view)
	{
		MainActivity activity = (MainActivity) this.getActivity();

		switch (eventId)
		{
			// Event 58 sends the selected portfolio only when the user is logged in, but event 22
			// is dispatched either way.
			case 58 :

				if (activity.isLoggedIn())
				{
					String p_strPortfolioName = portfolios.get(portfolioIndex).getStringExtra("my_portfolio_name");
					this.sendAddPortfolioRecord(portfolioIndex, p_strPortfolioName);

				}
				activity.dispatchEvent(22);
				break;
			default :
				super.onReceiveEvent(eventId);
		}

	}

	@Override
	protected void bindListeners(View view)
	{
		this.searchField.setOnEditorActionListener(this);
		this.searchField.setOnFocusChangeListener(this);
		this.cancelButton.setOnClickListener(this);
		this.resultAdapter.setShowAddButton((portfolioId != -1));
		this.resultList.setAdapter(this.resultAdapter);
		this.resultList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		MainActivity activity = (MainActivity) this.getActivity();
		switch (view.getId())
		{
			case R.ViewIds.button_stock_search_cancel :
			{
				this.searchField.setText("");
				this.searchResults.clear();
				this.resultAdapter.notifyDataSetChanged();
			}
			break;
			case R.ViewIds.button_add :
			{
				// Add buttons only act in add mode.
				if (portfolioId == -1)
				{
					break;
				}

				// The button is tagged with its result position under its own id.
				int pos = (int) view.getTag(R.ViewIds.button_add);
				MarketStatusIntent stockInfo = this.searchResults.get(pos);

				// Shenzhen codes are stored as negative numbers
				int code = stockInfo.getIntExtra("code", 0) * (stockInfo.getStringExtra("exchange") != null && stockInfo.getStringExtra("exchange").contains("SZ") ? -1 : 1);
				// US stocks keep their string code, while the other markets use the signed
				// integer, e.g. code 1 from an exchange containing "SZ" becomes -1.
				String symbol = marketType == 100 ? stockInfo.getStringExtra("code") : String.valueOf(code);
				if (marketType == 100)
				{
					// New entries go to the front of the list.
					selectedPortfolio.getStringArrayListExtra("my_portfolio_list").add(0, symbol);

					// At 60 or more entries the adapter is told the portfolio is full.
					if (selectedPortfolio.getStringArrayListExtra("my_portfolio_list").size() >= this.maxItems)
					{
						this.resultAdapter.setPortfolioNotFull(false);
					}
					activity.sendPortfolioUsFlagged(this.portfolios, true);
				}
				else
				{
					selectedPortfolio.getIntegerArrayListExtra("my_portfolio_list").add(0, code);

					if (selectedPortfolio.getIntegerArrayListExtra("my_portfolio_list").size() >= this.maxItems)
					{
						this.resultAdapter.setPortfolioNotFull(false);
					}

					// Non-US codes for which Util.isInvalidIndex holds are sent with
					// sendPortfolioShFlagged, and the rest go through savePortfolio.
					if (Util.isInvalidIndex(code))
					{
						activity.sendPortfolioShFlagged(this.portfolios, true);
					}
					else
					{
						activity.savePortfolio(androidId, this.portfolios, this, true, portfolioIndex);
					}
				}

				this.resultAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		if (event != null)
		{
			// A null event returns false, so only an action that delivers an Enter or Search key
			// event runs a search.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
				PairedFlagIntent request = createRequest(0);
				request.putExtra("keyword", view.getText().toString());
				// Maps market type to market id: 2 gives 1, 77 gives 2, 100 gives 7, and anything
				// else gives 3.
				if (marketType == 2)
				{
					request.putExtra("market_id", 1);
				}
				else if (marketType == 77)
				{
					request.putExtra("market_id", 2);
				}
				else if (marketType == 100)
				{
					request.putExtra("market_id", 7);
				}
				else
				{
					request.putExtra("market_id", 3);
				}
				((BaseActivity) getActivity()).sendRequest(request, this);
				// Moving focus away means the next tap on the field triggers onFocusChange and
				// clears it.
				this.focusView.requestFocus();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		switch (view.getId())
		{
			case R.ViewIds.edit_text_stock_search :
			{
				if (hasFocus)
				{
					this.searchField.setText("");
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MainActivity activity = (MainActivity) this.getActivity();
		// In add mode, row taps do nothing; only the add button acts.
		if (portfolioId != -1)
		{
			return;
		}
		MarketStatusIntent stockInfo = this.searchResults.get(position);
		int code = stockInfo.getIntExtra("code", 0);
		// Util.isInvalidIndex decides whether the code goes into the A-share history or the
		// regular one, each saved separately.
		if (Util.isInvalidIndex(code))
		{
			searchHistory.addAShareLatestSearch(code);
			searchHistory.putExtra("last_quote_sh", code);
			AppSettingsStore.saveLatestSearchSh(getActivity(), searchHistory);
		}
		else
		{
			searchHistory.addLatestSearch(code);
			searchHistory.putExtra("last_quote", code);
			AppSettingsStore.saveLatestSearch(getActivity(), searchHistory);
		}

		int defaultQuoteType = searchHistory.getIntExtra("default_quote_type", 2);

		// Quote type 0 follows the last accessed type: 1 opens page 84 and anything else opens
		// page 0. Types 1 and 2 open page 84 and page 0 directly, and other values open nothing.
		switch (defaultQuoteType)
		{
			case 0 :
				int lastQuoteType = searchHistory.getIntExtra("last_access_quote", 2);
				if (lastQuoteType == 1)
				{
					activity.openPage(84);
				}
				else
				{
					activity.openPage(0);
				}
				break;
			case 1 :
				activity.openPage(84);
				break;
			case 2 :
				activity.openPage(0);
				break;
		}
	}

	@Override
	public void onStop()
	{
		// The search text is cleared before the fragment stops.
		this.searchField.setText("");
		super.onStop();
	}
}
