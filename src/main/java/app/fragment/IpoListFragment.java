/*
 * Shows one of three kinds of IPO list, chosen by listType (27, 28 or 30). That kind maps to a
 * page type (1, 2 or 3), and createRequest turns the page type into a request high part (120, 124
 * or 128). Data is fetched on every resume and on event 1; onResponse replaces the shared items
 * list in place and notifies the adapter. For page type 3, three sort buttons pick sortMode 1–3,
 * which is saved as "listed_ipos_tab" in onDestroy and read back in initViews. onPreCreateView
 * must run before initViews and bindListeners, because they read settings and pageType.
 */
package app.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.IpoListAdapter;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.dialog2.CalculatorDialog;
import app.model.IpoItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class IpoListFragment extends BaseFragment implements View.OnClickListener, Filter.FilterListener, View.OnKeyListener {

	private RelativeLayout headerMethodLayout;
	private TextView methodTextView;
	private TextView lastUpdateTextView;
	private EditText inputEditText;
	private Button sortByDayButton;
	private Button sortByListDateButton;
	private Button sortByAccPctButton;
	private BounceListView listView;
	
	/**
	 * App settings taken from MainActivity; they hold the sort mode, latest searches, quote
	 * preferences and industry positions, and are written back through AppSettingsStore.
	 */
	private SearchHistoryIntent settings;
	
	/**
	 * Raw list kind from the constructor or saved state; only 27, 28 and 30 map to a page type.
	 */
	private int listType;
	/**
	 * 1 sorts by listed date, 2 by change on the listed date, 3 by accumulated change; all three
	 * sort in descending order.
	 */
	private int sortMode;
	/**
	 * Page type 1–3 set in onPreCreateView; it stays 0 on a new instance whose listType matches no
	 * case, and createRequest overwrites it.
	 */
	private int pageType;
	
	/**
	 * The adapter holds this same list instance, so onResponse and sortItems change it in place
	 * rather than replacing it.
	 */
	private ArrayList<IpoItem> items;
	private IpoListAdapter adapter;
	
	private TextWatcher filterWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filters the adapter on every keystroke; the result count goes to onFilterComplete,
			// which ignores it.
			adapter.getFilter().filter(s, IpoListFragment.this);
		}
	};
	
	private LinearLayout headerButtonLayout;
	private LinearLayout rootLayout;
	
	/**
	 * When true, no loading dialog is shown and no top margin is added to the root layout.
	 */
	private boolean embedded = false;
	
	public IpoListFragment() {
		
	}
	
	/**
	 * Values set here are kept across recreation only through onSaveInstanceState and
	 * onPreCreateView.
	 */
	public IpoListFragment(int ipoListType) {
		super();
		this.listType = ipoListType;
	}
	
	public IpoListFragment(int ipoListType, boolean embedded) {
		super();
		this.listType = ipoListType;
		this.embedded = embedded;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ipo, container, false);
		
		rootLayout = (LinearLayout) v.findViewById(R.ViewIds.layout_root);
		sortByDayButton = (Button) v.findViewById(R.ViewIds.button_sort_by_list_day);
		sortByListDateButton = (Button) v.findViewById(R.ViewIds.button_sort_by_list_date_pct_chg);
		sortByAccPctButton = (Button) v.findViewById(R.ViewIds.button_sort_by_acc_pct_chg);
		inputEditText = (EditText) v.findViewById(R.ViewIds.edit_text_input);
		headerButtonLayout = (LinearLayout) v.findViewById(R.ViewIds.linear_layout_header_button);
		listView = (BounceListView) v.findViewById(R.ViewIds.list_view_ipo);
		headerMethodLayout = (RelativeLayout) v.findViewById(R.ViewIds.relative_layout_header_method);
		methodTextView = (TextView) v.findViewById(R.ViewIds.text_view_method);
		lastUpdateTextView = (TextView) v.findViewById(R.ViewIds.text_view_last_update);
		
		return v;
	}

	@Override
	protected void initViews(View v) {
		// The list and adapter are created once, so a recreated view reuses the data already
		// loaded.
		if (items == null) {
			items = new ArrayList<IpoItem>();
			adapter = new IpoListAdapter(getActivity(), items, this);
		}
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		adapter.setDisplayMode(this.listType);
		// Sort mode falls back to 1 (listed date) when none has been saved.
		sortMode = settings.getIntExtra("listed_ipos_tab", 1);
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		
		settings = ((MainActivity)getActivity()).getAppSettings();
		// Saved values override the ones passed to the constructor.
		if (savedInstanceState != null) {
			this.listType = savedInstanceState.getInt("ipo_list_type", this.listType);
			this.embedded = savedInstanceState.getBoolean("ipo_embedded", this.embedded);
		}
		// Map the list type to the page used for requests
		switch (this.listType) {
		// For example, listType 30 gives pageType 3, which createRequest later turns into high
		// part 128.
		case 27:
			pageType = 1;
			break;
		case 28:
			pageType = 2;
			break;
		case 30:
			pageType = 3;
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ipo_list_type", this.listType);
		outState.putBoolean("ipo_embedded", this.embedded);
	}

	@Override
	public void onReceiveEvent(int eventId) {
		// Event 1 reloads the list; every other event goes to the base class.
		switch (eventId) {
		case 1:
			requestData();
			break;
		default:
			super.onReceiveEvent(eventId);
			break;
		}
	}
	
	/**
	 * Sends the request, shows the loading dialog unless embedded, then reports the same request
	 * to onRequestPrepared.
	 */
	private void requestData() {
		final PairedFlagIntent request = getRequest(pageType);
		((MainActivity)getActivity()).sendRequest(request, this);
		if (!embedded) {
			((MainActivity)getActivity()).showLoadingDialogOnUiThread();
		}
		onRequestPrepared(request);
	}

	@Override
	protected void bindListeners(View v) {
		if (!embedded) {
			// When standalone, the top margin leaves room for the bar above the list.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.topMargin = (int) getResources().getDimension(R.dimen.index_bar_plus_height);
			rootLayout.setLayoutParams(params);
		}
		
		// The sort buttons and method/last-update header appear only for page type 3.
		if (this.pageType == 3) {
			headerButtonLayout.setVisibility(View.VISIBLE);
			headerMethodLayout.setVisibility(View.VISIBLE);
			sortByDayButton.setOnClickListener(this);
			sortByListDateButton.setOnClickListener(this);
			sortByAccPctButton.setOnClickListener(this);
			updateSortButtons();
			// Sorts whatever items the list already holds, such as data kept from an earlier view.
			sortItems();
		} else {
			headerButtonLayout.setVisibility(View.GONE);
			headerMethodLayout.setVisibility(View.GONE);
		}
		inputEditText.addTextChangedListener(filterWatcher);
		inputEditText.setOnKeyListener(this);
		inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					Util.hideKeyboard(getActivity(), inputEditText);
				}
			}
		});
	}

	private void updateSortButtons() {
		// An unknown sortMode leaves the selection of all three buttons unchanged.
		switch (sortMode) {
		case 2:
			sortByListDateButton.setSelected(true);
			sortByDayButton.setSelected(false);
			sortByAccPctButton.setSelected(false);
			break;
		case 3:
			sortByListDateButton.setSelected(false);
			sortByDayButton.setSelected(false);
			sortByAccPctButton.setSelected(true);
			break;
		case 1:
			sortByListDateButton.setSelected(false);
			sortByDayButton.setSelected(true);
			sortByAccPctButton.setSelected(false);
			break;
		}
	}

	@Override
	public void onResponse(Response response) {
		if (!embedded) {
			((MainActivity)getActivity()).hideLoadingDialogOnUiThread();
		}
		// The refresh indicator is stopped before the status check, so it ends on every outcome.
		this.listView.setRefreshing(false);
		// Status defaults to 5 when missing; 6 shows a no-record dialog, and any other non-zero
		// status returns with the old items kept.
		if (response.getIntExtra("status", 5) == 6) {
			dialog = Util.buildOneButtonDialog(getActivity(), getString(R.string.ipo_no_record_message),
					getString(R.string.ok), null);
			dialog.show();
			return;
		} else if (response.getIntExtra("status", 5) != 0) {
            return;
        }

		ArrayList<IpoItem> ipoList = response.getParcelableArrayListExtra("body");
		// Clearing and refilling keeps the instance the adapter holds.
		items.clear();
		items.addAll(ipoList);
		adapter.notifyDataSetChanged();
		
		// Only listType 30 reads the header: quality "R" picks the real-time label and anything
		// else the delayed one; last_update is epoch milliseconds, and 0 when missing.
		if (this.listType == 30) {
			ResponseHeader header = response.getParcelableExtra("header");
			if (header.getStringExtra("quality").equals("R")) {
				methodTextView.setText(getResources().getString(R.string.real_time_request));
			} else {
				methodTextView.setText(getResources().getString(R.string.delay_15_mins));
			}
			lastUpdateTextView.setText(DateFormats.dateFormat
					.format(new Date(header.getLongExtra("last_update", 0))));
			// The server order replaces the sorted order, so the list is sorted again with the
			// current mode.
			sortItems();
		}
	}

	@Override
	protected PairedFlagIntent createRequest(int listType) {
		pageType = listType;
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);
		// Language defaults to 2 here, while onRequestPrepared reads it with a default of 0.
		request.putExtra("language", ((MainActivity)getActivity()).getAppSettings().getIntExtra("language", 2));
		switch (listType) {
		case 1:
			request.setHighPart(120);
			break;
		case 2:
			request.setHighPart(124);
			break;
		case 3:
			request.setHighPart(128);
			break;
		}
		return request;
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		// With high part 128, the name depends on sortMode, and an unknown mode passes an empty
		// name; any unlisted high part returns without calling the activity.
		String name = "";
		switch (request.getHighPart()) {
		case 128:
			switch (sortMode) {
			case 1:
				name = "listedipo_date";
				break;
			case 3:
				name = "listedipo_accperform";
				break;
			case 2:
				name = "listedipo_perform";
				break;
			}
			break;
		case 124:
			name = "upcomingipo";
			break;
		case 120:
			name = "currentipo";
			break;
		default:
			return;
		}
		MainActivity activity = (MainActivity) getActivity();
		int lang = activity.getAppSettings().getIntExtra("language", 0);
		// The name is appended to the activity's placeholder text for the current access level and
		// language.
		activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), lang) + name);
	}

	@Override
	public void onFilterComplete(int count) {
		
	}

	private CalculatorDialog calculatorDialog;

	/**
	 * Reuses one dialog instance; the isAdded check stops a second show while it is up, and each
	 * show replaces its arguments.
	 */
	public void showCalculator(Bundle bundle) {
		if (this.calculatorDialog == null) {
			this.calculatorDialog = new CalculatorDialog();
		}
		if (this.calculatorDialog.isAdded()) {
			return;
		}
		this.calculatorDialog.setArguments(bundle);
		this.calculatorDialog.show(getActivity().getSupportFragmentManager(), this.calculatorDialog.getClass()
				.getCanonicalName());
	}
	
	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		// Tags carry data: a Bundle on the calculator button, and an Integer on the code,
		// related-quote and industry views.
		switch (v.getId()) {
		case R.ViewIds.button_calculator:
			showCalculator((Bundle) v.getTag());
			break;
		case R.ViewIds.text_view_code:
		case R.ViewIds.button_related_quote:
			int quote = (Integer) v.getTag();
			// The quote is recorded and saved before any page opens, so the opened page can read
			// last_quote.
			settings.addLatestSearch(quote);
			settings.putExtra("last_quote", quote);
			AppSettingsStore.saveLatestSearch(getActivity(), settings);
			// Type 2 opens page 0 and type 1 opens page 84; type 0 opens page 84 when
			// last_access_quote is 1 and page 0 otherwise.
			switch (settings.getIntExtra("default_quote_type", 2)) {
			case 2:
				activity.openPage(0);
				break;
			case 1:
				activity.openPage(84);
				break;
			case 0:
				if (settings.getIntExtra("last_access_quote", 2) == 1) {
					activity.openPage(84);
				} else {
					activity.openPage(0);
				}
				break;
			default:
				break;
			}
			break;
		case R.ViewIds.text_view_industry_2:
		case R.ViewIds.text_view_industry:
			int industry = (Integer) v.getTag();
			int[] types = settings.getIntArrayExtra("industry_constituent_type_position");
			// Only the first position is replaced with the tapped industry before the array is
			// saved.
			types[0] = industry;
			settings.putExtra("industry_constituent_type_position", types);
			AppSettingsStore.saveDataTypePositions(getActivity(), settings);
			((MainActivity) getActivity()).openPage(11);
			break;
		case R.ViewIds.button_sort_by_list_date_pct_chg:
			// Acts only on a change of mode: it updates the buttons, re-sorts locally without
			// refetching, then reports a bare high-part-128 request so the sort-specific name is
			// passed on.
			if (sortMode != 2) {
				sortMode = 2;
				updateSortButtons();
				sortItems();
				PairedFlagIntent request = new PairedFlagIntent();
				request.setHighPart(128);
				onRequestPrepared(request);
			}
			break;
		case R.ViewIds.button_sort_by_acc_pct_chg:
			if (sortMode != 3) {
				sortMode = 3;
				updateSortButtons();
				sortItems();
				PairedFlagIntent request = new PairedFlagIntent();
				request.setHighPart(128);
				onRequestPrepared(request);
			}
			break;
		case R.ViewIds.button_sort_by_list_day:
			if (sortMode != 1) {
				sortMode = 1;
				updateSortButtons();
				sortItems();
				PairedFlagIntent request = new PairedFlagIntent();
				request.setHighPart(128);
				onRequestPrepared(request);
			}
			break;
		}
	}

	private void sortItems() {
		// Sorts in place and notifies the adapter; an unknown mode leaves the order untouched.
		switch (sortMode) {
		case 1:
			Collections.sort(items, new ListedDateComparator());
			adapter.notifyDataSetChanged();
			break;
		case 3:
			Collections.sort(items, new AccChangeComparator());
			adapter.notifyDataSetChanged();
			break;
		case 2:
			Collections.sort(items, new ListedChangeComparator());
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the sort mode so initViews restores it next time.
		if (settings != null) {
			settings.putExtra("listed_ipos_tab", sortMode);
			AppSettingsStore.saveListedIposTab(getActivity(), settings);
		}
		if (getActivity() != null && inputEditText != null) {
			Util.hideKeyboard(getActivity(), inputEditText);
		}
	}
	
	/**
	 * Newest listed date first; any exception counts the pair as equal.
	 */
	class ListedDateComparator implements Comparator<Object> {
        @Override
		public int compare(Object obj0, Object obj1) {
        	IpoItem item0 =(IpoItem) obj0;
        	IpoItem item1 =(IpoItem) obj1;
        	try {
        		long value0 = item0.getLongExtra("listed_date", 0);
        		long value1 = item1.getLongExtra("listed_date", 0);
        		if (value0 > value1) {
        			return -1;
        		}
        		if (value0 < value1) {
        			return 1;
        		}
				return 0;
        	} catch (Exception e) {
			}
			return 0;
        }
    }
	
	class ListedChangeComparator implements Comparator<Object> {
        @Override
		public int compare(Object obj0, Object obj1) {
        	IpoItem item0 =(IpoItem) obj0;
        	IpoItem item1 =(IpoItem) obj1;
        	try {
        		float value0 = item0.getFloatExtra("per_change_in_listed_date", 0);
        		float value1 = item1.getFloatExtra("per_change_in_listed_date", 0);
        		// NaN sorts last: NaN against 5 returns 1, and two NaNs are equal.
        		if (Float.isNaN(value0)) {
        			return Float.isNaN(value1) ? 0 : 1;
        		}
        		if (Float.isNaN(value1)) {
        			return -1;
        		}
        		if (value0 > value1) {
        			return -1;
        		}
        		if (value0 < value1) {
        			return 1;
        		}
				return 0;
        	} catch (Exception e) {
        		e.printStackTrace();
			}
			return 0;
        }
    }
	
	class AccChangeComparator implements Comparator<Object> {
        @Override
		public int compare(Object obj0, Object obj1) {
        	IpoItem item0 =(IpoItem) obj0;
        	IpoItem item1 =(IpoItem) obj1;
        	try {
        		// Same ordering as ListedChangeComparator, applied to the accumulated change.
        		float value0 = item0.getFloatExtra("acc_per_change", 0);
        		float value1 = item1.getFloatExtra("acc_per_change", 0);
        		if (Float.isNaN(value0)) {
        			return Float.isNaN(value1) ? 0 : 1;
        		}
        		if (Float.isNaN(value1)) {
        			return -1;
        		}
        		if (value0 > value1) {
        			return -1;
        		}
        		if (value0 < value1) {
        			return 1;
        		}
				return 0;
        	} catch (Exception e) {
        		e.printStackTrace();
			}
			return 0;
        }
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-up of Enter hides the keyboard and is consumed; the key-down and other keys
		// pass through.
		if (v.getId() == R.ViewIds.edit_text_input
				&& event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			Util.hideKeyboard(getActivity(), inputEditText);
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the calculator so it does not stay open over the paused fragment.
		if (calculatorDialog != null) {
			calculatorDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list each time the fragment resumes.
		requestData();
	}
}
