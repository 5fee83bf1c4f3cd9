/*
 * Provides an on-screen numeric keypad that builds a string in input, shows it in inputView, and
 * writes a formatted result into a target TextView supplied by the caller. Each time the dialog
 * starts, onStart copies the target's text into savedValue and clears the entry. Digit, dot and
 * delete keys edit input, and canAppendDigit can limit decimal places by the size of the number.
 * On dismissal the listener's formatValue turns a positive entry into the target's new text;
 * otherwise the saved text is put back, and onStop restores it unless search was pressed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class NumberInputDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Decimal limits by value band: entry 0 for values below 10, entry 1 for 10 up to 100, entry 2
     * above 100.
     */
    public static final int[] DEFAULT_MAX_DECIMALS = { 3, 2, 1 };

    private TextView inputView, descriptionView, targetView;
    private CharSequence input = "";
    private String description;
    private boolean searchBarVisible;

    private NumberInputListener listener;
    private boolean dotAllowed = false;
    private boolean searchPressed = false;
    private String savedValue;

    private boolean restrictDecimals = false;
    private int[] maxDecimals = DEFAULT_MAX_DECIMALS;

    /**
     * Decides from the current text, before the new digit is added, whether one more digit fits.
     * Example with {3, 2, 1}: "9.12" has 2 decimals, under 3, so a digit is allowed, but "9.123"
     * is refused. "50.1" allows one more, while "150.1" is refused because values above 100 allow
     * 1.
     */
    private boolean canAppendDigit() {
        if (!restrictDecimals) {

            return true;
        }

        // A trailing dot yields one part because split drops trailing empty strings, so "5." still
        // accepts its first decimal.
        String[] numberArr = input.toString().split("\\.");

        if (numberArr.length == 1) {
            return true;
        }
        // maxDecimals needs at least three entries, or these reads throw
        // ArrayIndexOutOfBoundsException.
        int below10MaxDigit = maxDecimals[0];
        int below100MaxDigit = maxDecimals[1];
        int above100MaxDigit = maxDecimals[2];

        // Text that fails to parse falls through to allowing the digit.
        try {

            double value = Double.parseDouble(input.toString());
            if (value < 10) {
                if (numberArr[1].length() >= below10MaxDigit) {

                    return false;
                }
            } else if (value <= 100) {

                if (numberArr[1].length() >= below100MaxDigit) {
                    return false;
                }
            } else {
                if (numberArr[1].length() >= above100MaxDigit) {
                    return false;
                }
            }
        } catch (Exception e) {

        }

        return true;
    }

    @Override
    protected PairedFlagIntent createRequest(int id) {

        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_number_input, container, false);
        inputView = (TextView) view.findViewById(R.id.text_view_input);
        descriptionView = (TextView) view.findViewById(R.id.text_view_input_desp);

        return view;
    }

    @Override
    protected void bindListeners(View rootView) {
    }

    @Override
    protected void bindData(View rootView) {
        rootView.findViewById(R.id.layout_stock_search).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_0).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_1).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_2).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_3).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_4).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_5).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_6).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_7).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_8).setOnClickListener(this);
        rootView.findViewById(R.id.button_code_9).setOnClickListener(this);
        rootView.findViewById(R.id.button_search).setOnClickListener(this);
        rootView.findViewById(R.id.button_delete).setOnClickListener(this);
        rootView.findViewById(R.id.button_dot).setOnClickListener(this);

        // Dot visibility is fixed here from the flag set by setDotVisible; changing the flag
        // afterwards does not touch a bound view.
        if (dotAllowed) {
            rootView.findViewById(R.id.button_dot).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.button_dot).setVisibility(View.GONE);
        }

        if (searchBarVisible) {
            rootView.findViewById(R.id.layout_search_bar).setVisibility(View.VISIBLE);
            // The description is only filled in when the search bar is shown.
            descriptionView.setText(description);
        } else {
            rootView.findViewById(R.id.layout_search_bar).setVisibility(View.GONE);
        }
    }

    public void setDecimalRestricted(boolean restrictDecimals) {
        setDecimalRestriction(restrictDecimals, DEFAULT_MAX_DECIMALS);
    }

    public void setDecimalRestriction(boolean restrictDecimals, int[] maxDecimals) {
        this.restrictDecimals = restrictDecimals;
        // The caller's array is kept by reference, not copied.
        this.maxDecimals = maxDecimals;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSearchBarVisible(boolean visible) {
        searchBarVisible = visible;
    }

    public void setDotVisible(boolean allowed) {
        dotAllowed = allowed;
    }

    public void setListener(NumberInputListener listener) {
        this.listener = listener;
    }

    public void setTargetView(TextView targetView) {
        this.targetView = targetView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_code_1:
                if (canAppendDigit()) {
                    input = input + "1";
                }
                break;
            case R.id.button_code_2:
                if (canAppendDigit()) {
                    input = input + "2";
                }
                break;
            case R.id.button_code_3:
                if (canAppendDigit()) {
                    input = input + "3";
                }
                break;
            case R.id.button_code_4:
                if (canAppendDigit()) {
                    input = input + "4";
                }
                break;
            case R.id.button_code_5:
                if (canAppendDigit()) {
                    input = input + "5";
                }
                break;
            case R.id.button_code_6:
                if (canAppendDigit()) {
                    input = input + "6";
                }
                break;
            case R.id.button_code_7:
                if (canAppendDigit()) {
                    input = input + "7";
                }
                break;
            case R.id.button_code_8:
                if (canAppendDigit()) {
                    input = input + "8";
                }
                break;
            case R.id.button_code_9:
                if (canAppendDigit()) {
                    input = input + "9";
                }
                break;
            case R.id.button_code_0:
                if (canAppendDigit()) {
                    input = input + "0";
                }
                break;
            case R.id.button_delete:
                if (input.length() != 0) {

                    // Removes the last character; delete does nothing on empty input.
                    input = input.subSequence(0, input.length() - 1);
                }
                break;
            case R.id.button_dot:
                // A dot on empty input becomes "0.", and a second dot is ignored, so input never
                // holds more than one dot.
                if (input.length() == 0) {
                    input = input + "0.";

                } else if (input.length() == 0 || !input.toString().contains(".")) {
                    input = input + ".";
                }
                break;
            case R.id.button_search:
                // Set before dismissing so onStop does not overwrite the target with the saved text.
                searchPressed = true;

                // onSearch is only called for non-empty input; its boolean result is ignored and
                // any exception it throws is swallowed, so the dialog still dismisses.
                if (listener != null && input.length() != 0) {
                    try {
                        listener.onSearch(input.toString());

                    } catch (Exception e) {

                    }
                }
                this.dismissAllowingStateLoss();
                break;
            case R.id.layout_stock_search:
                // Tapping the stock-search area closes the keypad without setting searchPressed.
                this.dismissAllowingStateLoss();
                break;
        }

        // Refreshes the display after every key, including keys that changed nothing.
        inputView.setText(input.length() != 0 ? input : "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Without a listener the target is left alone here; with one, targetView must be non-null,
        // because its text is set in every case.
        if (listener != null) {
            // Only entries above 0.009 are formatted: "0.01" passes, while "0.005" or "0" keeps
            // savedValue, as does an empty result from formatValue.
            if (input.length() != 0 && Util.parseDoubleSafe(input.toString()) > 0.009) {
                String s = listener.formatValue(input.toString());
                if (!s.isEmpty()) {
                    savedValue = s;
                }
            }
            targetView.setText(savedValue);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears a searchPressed left over from an earlier showing.
        searchPressed = false;

        if (targetView != null) {
            // Copies the target text so it can be put back when the entry is abandoned; input
            // starts empty each time the dialog starts.
            savedValue = targetView.getText().toString();
            input = "";
            targetView.setText(savedValue);
            inputView.setText("");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Without a search, the target gets back savedValue, which onDismiss may already have
        // replaced with a formatted entry.
        if (!searchPressed && targetView != null) {
            targetView.setText(savedValue);
        }
        searchPressed = false;
    }

    /**
     * formatValue must not return null, because onDismiss calls isEmpty on its result.
     */
    public interface NumberInputListener {
        String formatValue(String input);

        boolean onSearch(String input);
    }
}
