/*
 * Lets the user pick a stock in a dialog with three tabs: typing a code, a list of recent
 * searches, and keyword search results. Callers configure it through setters before showing it:
 * the target TextView, the listener, the input mode, the share number type and the flags. onStart
 * opens the typing tab and requests data for the saved history. onResponse fills the history list
 * or the search list, depending on the request's low part. A pick calls the SelectionListener, may
 * save to search history and dismisses. onStop writes back the target's text and clears the
 * listener and references, so the setters must be called again before the next showing.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.adapter.StockSearchAdapter2;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;

public class StockInputDialogFragment extends BaseDialogFragment
        implements View.OnClickListener, TextView.OnEditorActionListener, View.OnTouchListener, TaskCallback,
        AdapterView.OnItemClickListener {
    /**
     * Chooses the keyboard type that bindData gives the code input field.
     */
    public enum InputMode {DEFAULT, NUMBER, VISIBLE_PASSWORD}

    /**
     * onKeywordSelected gets codes as upper-cased text; onCodeSelected gets numeric ids, with
     * Shenzhen ids negated. Their return values are not used here.
     */
    public interface SelectionListener {
        boolean onKeywordSelected(String keyword);

        boolean onCodeSelected(int code);
    }

    /**
     * These values are passed to createRequest and read back from the request's low part in
     * onResponse.
     */
    private static final int REQUEST_STOCK_SEARCH = 0;
    private static final int READ_SEARCH_HISTORY = 1;

    private View inputCodeLayout;
    private View latestSearchLayout;
    private View codeSearchLayout;
    private EditText searchEditText;
    private EditText inputCodeEditText;
    private ListView latestSearchList;
    private ListView codeSearchList;
    private Button[] tabButtons;

    private StockSearchAdapter2 latestSearchAdapter;
    private StockSearchAdapter2 codeSearchAdapter;
    private SearchHistoryIntent userSettings;

    private InputMode inputMode = InputMode.DEFAULT;
    private TextView searchTextView;
    /**
     * The target's text from before the dialog opened. It is written back after a pick, and in
     * onStop when nothing was picked.
     */
    private CharSequence originalText;
    private boolean hasSelected;

    private String currentKeyword = "";
    private boolean saveToHistory;
    /**
     * The maximum length refreshDisplayedText keeps for non-US codes; in onItemClick the values 5
     * and 6 also select the market check. It must be positive before non-US codes are typed,
     * because a value of 0 cuts them to an empty string.
     */
    private int shareNumberType;
    private boolean checkMarketMatch;
    /**
     * When true, onStop leaves the typed keyword in the target view instead of the original text.
     */
    private boolean restoreText;

    private SelectionListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public boolean canRequest(PairedFlagIntent request) {
        // Requests are taken only while the fragment is live and on screen, and only for high part
        // 108, which both requests built in createRequest use.
        return isAdded()
                && isResumed()
                && !isRemoving()
                && !isDetached()
                && request.getHighPart() == 108;
    }

    /**
     * With no listener this only dismisses. Otherwise the upper-cased code goes into history
     * whatever saveToHistory holds, and it is persisted only while the fragment is added.
     */
    private void selectStockByCode(String code) {
        if (listener != null) {
            hasSelected = true;
            if (originalText != null) {
                searchTextView.setText(originalText);
            }
            listener.onKeywordSelected(code);
            userSettings.addSearchHistory(code.toUpperCase());
            if (isAdded()) {
                AppSettingsStore.saveSearchHistory(getActivity(), userSettings);
            }
        }
        dismiss();
    }

    /**
     * Same flow as selectStockByCode, but for numeric ids. The id keeps its sign, so Shenzhen ids
     * are stored as negative numbers.
     */
    private void selectStockById(int id) {
        if (listener != null) {
            hasSelected = true;
            if (originalText != null) {
                searchTextView.setText(originalText);
            }
            listener.onCodeSelected(id);
            userSettings.addSearchHistoryCode(id);
            if (isAdded()) {
                AppSettingsStore.saveSearchHistory(getActivity(), userSettings);
            }
        }
        dismiss();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity; its settings supply the language and the search
        // history.
        userSettings = ((MainActivity) getActivity()).getAppSettings();
        View content = inflater.inflate(R.layout.dialog_stock_input_cms, container, false);

        // The order matters: onStart clicks index 0 to open the typing tab.
        tabButtons = new Button[3];
        tabButtons[0] = (Button) content.findViewById(R.id.button_input_code);
        tabButtons[1] = (Button) content.findViewById(R.id.button_latest_search);
        tabButtons[2] = (Button) content.findViewById(R.id.button_code_search);

        inputCodeLayout = content.findViewById(R.id.layout_input_code);
        latestSearchLayout = content.findViewById(R.id.layout_latest_search);
        codeSearchLayout = content.findViewById(R.id.layout_code_search);
        latestSearchList = (ListView) content.findViewById(R.id.list_view_latest_search);

        searchEditText = (EditText) content.findViewById(R.id.edit_text);
        inputCodeEditText = (EditText) content.findViewById(R.id.edit_text_input_code);
        codeSearchList = (ListView) content.findViewById(R.id.list_view_code_search);

        return content;
    }

    @Override
    protected void bindListeners(View content) {
        // bindData attaches these adapters to the two lists, so they must exist by then.
        codeSearchAdapter = new StockSearchAdapter2(getActivity());
        latestSearchAdapter = new StockSearchAdapter2(getActivity());

        // Captures the target's text at this point, so setSearchTextView must be called before the
        // content is built.
        if (searchTextView != null) {
            originalText = searchTextView.getText();
        }

    }

    @Override
    protected void bindData(View content) {
        content.findViewById(R.id.layout_stock_search).setOnClickListener(this);
        tabButtons[0].setOnClickListener(this);
        tabButtons[1].setOnClickListener(this);
        tabButtons[2].setOnClickListener(this);

        latestSearchList.setAdapter(latestSearchAdapter);
        latestSearchList.setOnItemClickListener(this);

        // Each edit copies the field into currentKeyword and mirrors it, possibly shortened, into
        // the target view as the user types.
        inputCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                currentKeyword = s.toString();
                refreshDisplayedText();
            }
        });

        switch (inputMode) {
            case DEFAULT:
                inputCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case NUMBER:
                inputCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case VISIBLE_PASSWORD:
                inputCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                break;
            default:
                break;
        }

        inputCodeEditText.setOnEditorActionListener(this);
        // Enter or Search on this field sends a keyword search; a touch that ends on it clears it.
        searchEditText.setOnEditorActionListener(this);
        searchEditText.setOnTouchListener(this);

        codeSearchList.setAdapter(codeSearchAdapter);
        codeSearchList.setOnItemClickListener(this);
    }

    @Override
    protected PairedFlagIntent createRequest(int which) {
        // Both requests ask for page 1 of 60 items for market id 3 in the user's language. The
        // history request also sends category_id "4".
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(canonicalName);
        switch (which) {
            case READ_SEARCH_HISTORY:
                // High part 108 is what canRequest accepts; low part 1 routes the reply to the
                // history branch in onResponse.
                request.setParts(108, 1);
                request.putExtra("page_size", 60);
                request.putExtra("page_no", 1);
                request.putExtra("market_id", 3);
                request.putExtra("language", userSettings.getIntExtra("language", 0));
                request.putExtra("category_id", "4");
                return request;
            case REQUEST_STOCK_SEARCH:
                request.setParts(108, 0);
                request.putExtra("page_size", 60);
                request.putExtra("page_no", 1);
                request.putExtra("market_id", 3);
                request.putExtra("language", userSettings.getIntExtra("language", 0));
                return request;
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Response response) {
        // A missing status reads as 5, so only replies that carry status 0 are handled.
        if (response.getIntExtra("status", 5) == 0) {
            PairedFlagIntent requestIntent = (PairedFlagIntent) response.getParcelableExtra("request");
            ArrayList<MarketStatusIntent> mapList = response.getParcelableArrayListExtra("body");
            switch (requestIntent.getLowPart()) {
                case REQUEST_STOCK_SEARCH:
                    codeSearchAdapter.clear();
                    for (MarketStatusIntent map : mapList) {
                        codeSearchAdapter.add(map);
                    }
                    codeSearchAdapter.notifyDataSetChanged();
                    break;
                case READ_SEARCH_HISTORY:
                    latestSearchAdapter.clear();
                    // Results with text codes match a history entry case-insensitively. Numeric
                    // results match a non-US entry either by equal value, or by absolute value
                    // when their exchange contains "SZ". For example, the stored entry "-300"
                    // matches a result with code 300 on an SZ exchange.
                    for (String code : userSettings.getStringArrayListExtra("search_history")) {
                        boolean flag = true;
                        // Only the first matching result is taken for each history entry
                        for (MarketStatusIntent map : mapList) {
                            if (map.hasStockCode()) {
                                if (map.getStringExtra("code").equalsIgnoreCase(code)) {
                                    latestSearchAdapter.add(map);
                                    flag = false;
                                    break;
                                }
                            } else if (Util.getMarketType(code) != AppUrls.MarketCode.US) {
                                if (Integer.parseInt(code) == map.getIntExtra("code", 0)) {
                                    latestSearchAdapter.add(map);
                                    flag = false;
                                    break;
                                } else if (Math.abs(Integer.parseInt(code)) == map.getIntExtra("code", 0) && map.getStringExtra("exchange") != null && map.getStringExtra("exchange").contains("SZ")) {
                                    latestSearchAdapter.add(map);
                                    flag = false;
                                    break;
                                }
                            }
                        }
                        // An entry with no matching result still gets a placeholder row:
                        // stock_code_type 1 for US codes and 0 otherwise, market_id -999, the
                        // stored text as its code, and an empty description.
                        if (flag) {
                            MarketStatusIntent map = new MarketStatusIntent();
                            if (Util.getMarketType(code) == AppUrls.MarketCode.US) {
                                map.putExtra("stock_code_type", 1);
                            } else {
                                map.putExtra("stock_code_type", 0);
                            }
                            map.putExtra("market_id", -999);
                            map.putExtra("code", code);
                            map.putExtra("desp", "");

                            latestSearchAdapter.add(map);
                        }
                    }
                    latestSearchAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.button_code_search:
                inputCodeLayout.setVisibility(View.GONE);
                latestSearchLayout.setVisibility(View.GONE);
                codeSearchLayout.setVisibility(View.VISIBLE);

                // The clicked tab is disabled and the other two are enabled, which marks the
                // current tab.
                for (int i = 0; i < 3; i++) {
                    tabButtons[i].setEnabled(!(tabButtons[i].getId() == v.getId()));
                }

                codeSearchList.setVisibility(View.VISIBLE);
                // Focus and the keyboard are requested 100 ms later on the decor view, and skipped
                // if the fragment has lost its activity by then.
                getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                searchEditText.requestFocus();
                                imm.showSoftInput(searchEditText, 0);
                            }
                        }
                    }
                }, 100L);
                break;
            case R.id.button_input_code:
                inputCodeLayout.setVisibility(View.VISIBLE);
                latestSearchLayout.setVisibility(View.GONE);
                codeSearchLayout.setVisibility(View.GONE);

                for (int i = 0; i < 3; i++) {
                    tabButtons[i].setEnabled(!(tabButtons[i].getId() == v.getId()));
                }

                // Clearing the field runs the TextWatcher, which empties currentKeyword and the
                // target view. Because onStart clicks this tab, this happens at every start.
                inputCodeEditText.setText("");

                getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                inputCodeEditText.requestFocus();
                                imm.showSoftInput(inputCodeEditText, 0);
                            }
                        }
                    }
                }, 100L);
                break;
            case R.id.button_latest_search:
                inputCodeLayout.setVisibility(View.GONE);
                latestSearchLayout.setVisibility(View.VISIBLE);
                codeSearchLayout.setVisibility(View.GONE);

                for (int i = 0; i < 3; i++) {
                    tabButtons[i].setEnabled(!(tabButtons[i].getId() == v.getId()));
                }

                getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                // The latest-search tab has no text field, so the keyboard is
                                // hidden instead.
                                imm.hideSoftInputFromWindow(inputCodeEditText.getWindowToken(), 0);
                            }
                        }
                    }
                }, 100L);
                break;
            // A tap on the outer layout closes the dialog without a pick.
            case R.id.layout_stock_search:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        int id = v.getId();
        switch (id) {
            case R.id.edit_text:
                // Only key events for Enter or Search are handled; editor actions with a null
                // event fall through and return false.
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    // The reply fills the code search list through the REQUEST_STOCK_SEARCH branch
                    // of onResponse.
                    PairedFlagIntent request = getRequest(REQUEST_STOCK_SEARCH);
                    request.putExtra("keyword", v.getText().toString());
                    ((BaseActivity) getActivity()).sendRequest(request, this);
                    return true;
                }
                break;
            case R.id.edit_text_input_code:
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputCodeEditText.getWindowToken(), 0);
                    // A pick happens only when there is a listener and the keyword is not empty.
                    // In every case saveToHistory is reset to true and the dialog is dismissed.
                    if (listener != null) {
                        hasSelected = true;
                        if (!currentKeyword.isEmpty()) {
                            if (originalText != null) {
                                searchTextView.setText(originalText);
                            }
                            // US codes are passed on as upper-cased text; every other type is
                            // parsed into a number.
                            AppUrls.MarketCode type = Util.getMarketType(currentKeyword);
                            switch (type) {
                                case US:
                                    if (saveToHistory) {
                                        userSettings.addSearchHistory(currentKeyword.toUpperCase());
                                        AppSettingsStore.saveSearchHistory(getActivity(), userSettings);
                                    }
                                    if (listener != null) {
                                        listener.onKeywordSelected(currentKeyword.toUpperCase());
                                    }
                                    break;
                                default:
                                    // Shenzhen codes are stored as negative numbers
                                    int code = Util.parseIntOrMin(currentKeyword) * ((type == AppUrls.MarketCode.SZA || type == AppUrls.MarketCode.SZB) ? -1 : 1);
                                    if (saveToHistory) {
                                        userSettings.addSearchHistoryCode(code);
                                        AppSettingsStore.saveSearchHistory(getActivity(), userSettings);
                                    }
                                    if (listener != null) {
                                        listener.onCodeSelected(code);
                                    }
                                    break;
                            }
                        }
                    }
                    saveToHistory = true;
                    dismiss();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof MarketStatusIntent) {
            MarketStatusIntent map = (MarketStatusIntent) item;

            String stockCode = null;
            String exchange = null;
            int code = 0;
            // Results with text codes go through selectStockByCode. Numeric codes are negated when
            // the exchange contains "SZ", to match the stored sign convention.
            if (map.hasStockCode()) {
                stockCode = map.getStringExtra("code");
                selectStockByCode(stockCode.toUpperCase());
                dismiss();
            } else {
                exchange = map.getStringExtra("exchange");
                code = map.getIntExtra("code", 0);

                if (exchange != null && exchange.contains("SZ")) {
                    code *= -1;
                }
                // With the check on, share type 5 rejects codes that Util.isInvalidIndex flags,
                // and type 6 rejects codes it does not flag. A rejection shows a one-button
                // message and leaves the dialog open. Other types never reject.
                if (!checkMarketMatch) {
                    selectStockById(code);
                } else {
                    if ((Util.isInvalidIndex(code) && (shareNumberType == 5))
                            || (!Util.isInvalidIndex(code) && (shareNumberType == 6))) {
                        Util.buildOneButtonDialog(getActivity(), getShareNumberErrorMessage(), getString(R.string.ok), null).show();
                    } else {
                        selectStockById(code);
                    }
                }
            }
        }
    }

    /**
     * US keywords are shown as typed, while others are cut to shareNumberType characters. For
     * example, with type 5, typing "123456" leaves currentKeyword and the target at "12345", while
     * the field itself still holds six characters.
     */
    private void refreshDisplayedText() {
        AppUrls.MarketCode type = Util.getMarketType(currentKeyword);
        switch (type) {
            case US:
                if (searchTextView != null) {
                    searchTextView.setText(currentKeyword);
                }
                break;
            default:
                if (currentKeyword.length() > shareNumberType) {
                    currentKeyword = currentKeyword.substring(0, shareNumberType);
                }
                if (searchTextView != null) {
                    searchTextView.setText(currentKeyword);
                }
                break;
        }
    }

    /**
     * Null for any other type; onItemClick calls this only when the type is 5 or 6.
     */
    private String getShareNumberErrorMessage() {
        switch (shareNumberType) {
            case 6:
                return getString(R.string.a_share_number_not_match_err_msg);
            case 5:
                return getString(R.string.h_share_number_not_match_err_msg);
            default:
                return null;
        }
    }

    @Override
    public void onPause() {
        // This runs on every pause, not only when the dialog is dismissed, and it passes the
        // current dialog.
        if (dismissListener != null) {
            dismissListener.onDismiss(getDialog());
        }
        super.onPause();
    }

    /**
     * Opening the typing tab first clears the keyword and the target view. The history is then
     * joined with commas into one keyword. US entries are upper-cased; negative ids are formatted
     * by absolute value to 6 digits, and other ids to 5 digits.
     */
    @Override
    public void onStart() {
        tabButtons[0].performClick();
        hasSelected = false;
        saveToHistory = true;

        String combinedSearchHistory = "";
        for (String history : userSettings.getStringArrayListExtra("search_history")) {
            if (combinedSearchHistory.length() > 0) {
                combinedSearchHistory += ",";
            }
            switch (Util.getMarketType(history)) {
                case US:
                    combinedSearchHistory += history.toUpperCase();
                    break;
                default:
                    int id = Integer.parseInt(history);
                    if (id < 0) {
                        combinedSearchHistory += Util.formatNumberNoGrouping(Math.abs(id), 6, false);
                    } else {
                        combinedSearchHistory += Util.formatNumberNoGrouping(id, 5, false);
                    }
                    break;
            }
        }
        PairedFlagIntent requestIntent = getRequest(READ_SEARCH_HISTORY);
        requestIntent.putExtra("keyword", combinedSearchHistory);
        ((MainActivity) getActivity()).sendRequest(requestIntent, this);

        super.onStart();
    }

    @Override
    public void onStop() {
        // restoreText takes priority; otherwise the original text comes back only when no pick was
        // made.
        if (restoreText) {
            searchTextView.setText(currentKeyword);
        } else if (originalText != null && !hasSelected) {
            searchTextView.setText(originalText);
        }
        searchEditText.setText("");
        currentKeyword = "";

        codeSearchAdapter.clear();

        // Dropping these references means the setters must be called again before the dialog is
        // shown next time.
        searchTextView = null;
        originalText = null;
        listener = null;
        dismissListener = null;
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.edit_text) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                searchEditText.setText("");

            }
        }
        // Returning false lets the EditText still handle the touch for focus and cursor placement.
        return false;
    }

    public void setRestoreText(boolean restoreText) {
        this.restoreText = restoreText;
    }

    /**
     * Must be called before the content is built, since bindListeners reads this view's text then.
     */
    public void setSearchTextView(TextView textView) {
        searchTextView = textView;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;
    }

    public void setSaveToHistory(boolean saveToHistory) {
        this.saveToHistory = saveToHistory;
    }

    public void setShareNumberType(int shareNumberType) {
        this.shareNumberType = shareNumberType;
    }

    public void setCheckMarketMatch(boolean checkMarketMatch) {
        this.checkMarketMatch = checkMarketMatch;
    }
}
