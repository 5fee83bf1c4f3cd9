/*
 * Lets the user pick a stock in one of three tabs: a numeric keypad, a list of recent searches,
 * and a keyword search. onStart opens the keypad tab and sends a task-1 request that carries the
 * stored history codes. onResponse fills historyAdapter from that reply, and fills resultAdapter
 * from task-0 replies that onEditorAction sends. Codes from an exchange containing "SZ" are kept
 * as negative numbers, both in the history and when a list row is clicked. onStop puts back or
 * keeps the text of inputView and then clears the per-session state, so a later onStart begins
 * fresh.
 */
package app.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.adapter.StockSearchAdapter;
import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.Collection;
import java.util.List;

/**
 * Dialog with a keypad that allows user to input stock code.
 */
public class StockInputDialog extends BaseDialogFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, View.OnTouchListener, TaskCallback, AdapterView.OnItemClickListener {

    /**
     * When this is true, a code that does not fit codeLength brings up a message instead of being
     * accepted.
     */
    private boolean marketRestricted;
    /**
     * Read in onStop: if it is false, the input text saved in onStart is put back.
     */
    private boolean hasResult;
    /**
     * Set to true by onStart and by a successful search press.
     */
    private boolean searchPending;
    /**
     * When this is true, onStop writes the typed code into inputView.
     */
    private boolean restoreInput;
    private String inputCode = "";
    /**
     * Entry i of tabButtons goes with entry i of tabLayouts. The tab-switching loop in onClick
     * depends on this pairing.
     */
    private Button[] tabButtons;
    private View[] tabLayouts;
    private TextView inputView;
    private EditText editText;
    private ListView latestSearchList;
    private ListView codeSearchList;
    private StockSearchAdapter resultAdapter;
    private StockSearchAdapter historyAdapter;
    /**
     * Text of inputView captured in onStart, so that onStop can put it back.
     */
    private CharSequence savedText;
    private DialogInterface.OnDismissListener dismissListener;
    private SearchHistoryIntent prefs;
    /**
     * The allowed number of digits. It caps the typed code and chooses the mismatch message.
     */
    private int codeLength;

    /**
     * Maps the required length to a message: 5 gives the H-share text, 6 gives the A-share text,
     * and any other value gives null.
     */
    private String getCodeMismatchMessage() {
        switch (codeLength) {
            case 5:
                return getString(R.string.h_share_number_not_match_err_msg);
            case 6:
                return getString(R.string.a_share_number_not_match_err_msg);
            default:
                return null;
        }
    }

    private void selectCode(int code) {}

    /**
     * Cuts inputCode down to codeLength characters before showing it. For example, with codeLength
     * 5, "1234" plus the "00" key gives "123400", which is cut to "12340". The null check is
     * needed because onStop sets inputView to null.
     */
    private void updateInputText() {
        if (inputCode.length() > codeLength) {
            inputCode = inputCode.substring(0, codeLength);
        }
        if (inputView != null) {
            inputView.setText(inputCode);
        }
    }

    @Override
    public void onResponse(Response response) {

        // A missing status is read as 5, so only a reply that explicitly has status 0 is handled.
        int status = response.getIntExtra("status", 5);

        if (status == 0) {

            // Get task info from response
            PairedFlagIntent request = response.getParcelableExtra("request");
            Collection<Parcelable> data = response.getParcelableArrayListExtra("body");

            // Handle response
            switch (request.getLowPart()) {
                case 0: // Search
                    resultAdapter.clear();

                    // Only MarketStatusIntent items are listed, and any other parcelable in the
                    // body is skipped.
                    for (Parcelable item : data) {
                        if (item instanceof MarketStatusIntent) {
                            resultAdapter.add((MarketStatusIntent) item);
                        }
                    }
                    resultAdapter.notifyDataSetChanged();
                    break;
                case 1: // History
                    historyAdapter.clear();
                    // Keeps the stored history order. Each stored code takes the first result with
                    // the same code or, for a negative (SZ) code, a result with the matching
                    // absolute value whose exchange contains "SZ". For example, -1 matches a
                    // result with code 1 on an SZ exchange.
                    for (int code : prefs.getIntegerArrayListExtra("search_history")) {

                        boolean isAdd = true;

                        for (Parcelable item : data) {
                            if (item instanceof MarketStatusIntent) {

                                MarketStatusIntent info = (MarketStatusIntent) item;
                                if (info.getIntExtra("code", 0) == code) {
                                    historyAdapter.add(info);
                                    // Removing the matched item stops a second history entry from
                                    // claiming it. The break right after the removal ends the
                                    // for-each loop before its iterator can see the changed
                                    // collection.
                                    data.remove(item);
                                    isAdd = false;
                                    break;
                                }
                                else if (info.getIntExtra("code", 0) == Math.abs(code) && info.getStringExtra("exchange") != null && info.getStringExtra("exchange").contains("SZ")) {
                                    historyAdapter.add(info);
                                    data.remove(item);
                                    isAdd = false;
                                    break;
                                }

                            }
                        }

                        // No matching result: show the code with an empty description
                        if (isAdd) {
                            MarketStatusIntent info = new MarketStatusIntent();
                            info.putExtra("code", code);
                            info.putExtra("desp", "");
                            historyAdapter.add(info);
                        }


                    }
                    historyAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int taskId) {
        PairedFlagIntent request = new PairedFlagIntent();
        // The high part of every request is 108, which is the value canRequest checks. The low
        // part repeats the task ID.
        request.setAction(canonicalName);

        switch (taskId) {
            case 0: // Search
                // A keyword search asks for page 1 with 20 rows. onEditorAction adds the keyword
                // and the market.
                request.setParts(108, 0);
                request.putExtra("language", prefs.getIntExtra("language", 0));
                request.putExtra("page_no", 1);
                request.putExtra("page_size", 20);
                return request;
            case 1: // History
                // The history lookup adds no page size here, because onStart sets one from the
                // number of stored codes.
                request.setParts(108, 1);
                request.putExtra("language", prefs.getIntExtra("language", 0));
                request.putExtra("category_id", "4");
                request.putExtra("page_no", 1);
                return request;
            default:
                return null;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Casts the host activity to MainActivity, so this dialog must be shown from that
        // activity.
        prefs = ((MainActivity) getActivity()).getAppSettings();
        // Inflate
        View view = inflater.inflate(R.layout.dialog_stock_input, container, false);

        // Initialize navigation
        tabButtons = new Button[3];
        tabButtons[0] = (Button) view.findViewById(R.id.button_input_code);
        tabButtons[1] = (Button) view.findViewById(R.id.button_latest_search);
        tabButtons[2] = (Button) view.findViewById(R.id.button_code_search);
        tabLayouts = new View[3];
        tabLayouts[0] = view.findViewById(R.id.layout_input_code);
        tabLayouts[1] = view.findViewById(R.id.layout_latest_search);
        tabLayouts[2] = view.findViewById(R.id.layout_code_search);

        latestSearchList = (ListView) view.findViewById(R.id.list_view_latest_search);
        editText = (EditText) view.findViewById(R.id.edit_text);
        codeSearchList = (ListView) view.findViewById(R.id.list_view_code_search);

        return view;
    }

    @Override
    protected void bindListeners(View view) {
        // The adapters are created here, and bindData attaches them to the two lists.
        resultAdapter = new StockSearchAdapter(getActivity());
        historyAdapter = new StockSearchAdapter(getActivity());
    }

    @Override
    protected void bindData(View view) {

        view.findViewById(R.id.layout_stock_search).setOnClickListener(this);
        tabButtons[0].setOnClickListener(this);
        tabButtons[1].setOnClickListener(this);
        tabButtons[2].setOnClickListener(this);
        view.findViewById(R.id.button_code_00).setOnClickListener(this);
        view.findViewById(R.id.button_code_0).setOnClickListener(this);
        view.findViewById(R.id.button_code_1).setOnClickListener(this);
        view.findViewById(R.id.button_code_2).setOnClickListener(this);
        view.findViewById(R.id.button_code_3).setOnClickListener(this);
        view.findViewById(R.id.button_code_4).setOnClickListener(this);
        view.findViewById(R.id.button_code_5).setOnClickListener(this);
        view.findViewById(R.id.button_code_6).setOnClickListener(this);
        view.findViewById(R.id.button_code_7).setOnClickListener(this);
        view.findViewById(R.id.button_code_8).setOnClickListener(this);
        view.findViewById(R.id.button_code_9).setOnClickListener(this);
        view.findViewById(R.id.button_search).setOnClickListener(this);
        view.findViewById(R.id.button_delete).setOnClickListener(this);

        // Bind adapters
        latestSearchList.setAdapter(historyAdapter);
        latestSearchList.setOnItemClickListener(this);
        editText.setOnEditorActionListener(this);
        editText.setOnTouchListener(this);
        codeSearchList.setAdapter(resultAdapter);
        codeSearchList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.layout_stock_search:
                dismiss();
                break;
            case R.id.button_search:
                // When the market is restricted, a code whose Util.isNotHkCode result disagrees
                // with codeLength brings up the mismatch message and keeps the dialog open.
                // Otherwise the dialog is closed.
                if (marketRestricted
                        && ((codeLength == 6 && !Util.isNotHkCode(inputCode))
                        || (codeLength == 5 && Util.isNotHkCode(inputCode)))) {
                    Util.buildOneButtonDialog(getActivity(), getCodeMismatchMessage(), getString(R.string.ok), null).show();
                } else {
                    searchPending = true;
                    dismiss();
                }
                break;
            case R.id.button_input_code:
            case R.id.button_latest_search:
            case R.id.button_code_search:
                // The pressed tab is disabled so it reads as selected. Its layout is shown, and
                // the other layouts are removed from the layout pass.
                for (int i = 0; i < 3; i++) {
                    boolean isSelected = tabButtons[i].getId() == view.getId();
                    tabButtons[i].setEnabled(!isSelected);
                    tabLayouts[i].setVisibility(isSelected ? View.VISIBLE : View.GONE);
                }
                if (view.getId() == R.id.button_code_search) {
                    codeSearchList.setVisibility(View.VISIBLE);
                } else {
                    // Leaving the keyword tab hides the soft keyboard so it does not cover the
                    // keypad or the history list.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                break;
            case R.id.button_delete:
                if (!inputCode.isEmpty()) {
                    inputCode = inputCode.substring(0, inputCode.length() - 1);
                    updateInputText();
                }
                break;

            case R.id.button_code_00:
                // Adds two zeros in one press. updateInputText may then cut the result to
                // codeLength.
                inputCode = inputCode + "00";
                updateInputText();
                break;
            case R.id.button_code_0:
                inputCode = inputCode + "0";
                updateInputText();
                break;
            case R.id.button_code_1:
                inputCode = inputCode + "1";
                updateInputText();
                break;
            case R.id.button_code_2:
                inputCode = inputCode + "2";
                updateInputText();
                break;
            case R.id.button_code_3:
                inputCode = inputCode + "3";
                updateInputText();
                break;
            case R.id.button_code_4:
                inputCode = inputCode + "4";
                updateInputText();
                break;
            case R.id.button_code_5:
                inputCode = inputCode + "5";
                updateInputText();
                break;
            case R.id.button_code_6:
                inputCode = inputCode + "6";
                updateInputText();
                break;
            case R.id.button_code_7:
                inputCode = inputCode + "7";
                updateInputText();
                break;
            case R.id.button_code_8:
                inputCode = inputCode + "8";
                updateInputText();
                break;
            case R.id.button_code_9:
                inputCode = inputCode + "9";
                updateInputText();
                break;
            default:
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
        // A null event, which is what an IME action without a key press delivers, and any key
        // other than Enter or Search are passed on by returning false.
        if (event == null || (event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                && event.getKeyCode() != KeyEvent.KEYCODE_SEARCH)) {
            return false;
        }
        // Hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // Send request
        PairedFlagIntent request = getRequest(0);
        request.putExtra("market_id", 3);
        request.putExtra("keyword", v.getText().toString());
        ((BaseActivity) getActivity()).sendRequest(request, this);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);

        if (item instanceof MarketStatusIntent) {
            MarketStatusIntent info = (MarketStatusIntent) item;

            int code = info.getIntExtra("code", 0);
            String market = info.getStringExtra("exchange");
            // SZ codes are made negative, the same rule the stored history uses.
            if (market != null && market.contains("SZ")) code = -code;

            if (!marketRestricted) {
                selectCode(code);
                dismiss();
            } else {
                // When the market is restricted, Util.isInvalidIndex must agree with codeLength. A
                // mismatch brings up the message and keeps the dialog open.
                if ((Util.isInvalidIndex(code) && codeLength == 5)
                        || (!Util.isInvalidIndex(code) && codeLength == 6)) {
                    Util.buildOneButtonDialog(getActivity(), getCodeMismatchMessage(), getString(R.string.ok), null).show();
                } else {
                    selectCode(code);
                    dismiss();
                }
            }
        }

    }

    @Override
    public void onPause() {
        // Calls the dismiss listener on pause, before the superclass runs, with the current
        // dialog.
        if (dismissListener != null) {
            dismissListener.onDismiss(getDialog());
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        if (inputView != null) {
            savedText = inputView.getText();
        }
        // Clicking the first tab runs the same code as onClick, so each start opens on the keypad.
        tabButtons[0].performClick();
        hasResult = false;
        searchPending = true;
        List<Integer> history = prefs.getIntegerArrayListExtra("search_history");
        String codes = "";
        // Builds a comma-separated keyword list. Negative codes are formatted from their absolute
        // value with width 6, and the others with width 5. For example, history [700, -1] gives
        // the 700 entry at width 5, then a comma, then the 1 entry at width 6.
        for (int code: history) {
            if (codes.length() > 0) {
                codes += ",";
            }
            if (code < 0) {
                codes += Util.formatNumberNoGrouping(Math.abs(code), 6, false);
            } else {
                codes += Util.formatNumberNoGrouping(code, 5, false);
            }
        }

        PairedFlagIntent request = getRequest(1);
        request.putExtra("keyword", codes);
        request.putExtra("market_id", 3);
        // The page size matches the history size, capped at 100, so an empty history asks for 0
        // rows.
        request.putExtra("page_size", Math.min(history.size(), 100));
        ((MainActivity) getActivity()).sendRequest(request, this);
        super.onStart();
    }

    @Override
    public void onStop() {

        // The typed code takes priority. Otherwise the saved text is put back only if no result
        // was marked.
        if (restoreInput) {
            inputView.setText(inputCode);
        } else if (savedText != null && !hasResult) {
            inputView.setText(savedText);
        }
        editText.setText("");
        inputCode = "";
        resultAdapter.clear();
        // Dropping these references means each showing must supply a new inputView and listener.
        // updateInputText checks for null for this reason.
        inputView = null;
        savedText = null;
        dismissListener = null;
        super.onStop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Clears the keyword box when the finger lifts. Returning false lets the EditText still
        // take focus and place its cursor.
        if (view.getId() == R.id.edit_text && event.getAction() == MotionEvent.ACTION_UP) {
            editText.setText("");
        }
        return false;
    }

    @Override
    public boolean canRequest(PairedFlagIntent request) {
        // A reply is accepted only while the fragment is attached, resumed and not being removed,
        // and only for requests whose high part is 108.
        return isAdded() && isResumed() && !isRemoving() && !isDetached()
                && request.getHighPart() == 108;
    }
}
