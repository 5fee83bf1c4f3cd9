/*
 * Builds a decimal string in inputText one key at a time and mirrors it into its own display and,
 * when set, an external result TextView. The search key parses the text as a float, passes it to
 * the listener and dismisses the dialog. The search-bar layout dismisses without confirming. With
 * a result view, onStart saves and blanks the target, and onStop writes the saved text back unless
 * the value was confirmed, so a cancel leaves the target as it was. setDecimalRules can cap the
 * digits after the dot according to the size of the value.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class NumberInputDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Called with the parsed value when the search key confirms non-empty input; its boolean
     * result is not used here.
     */
    public interface NumberInputListener {
        boolean onValueConfirmed(float value);
    }

    /**
     * Maximum digits after the dot, in order, for values below 10, for 10 to 100, and for values
     * above 100, as read by canAppendDigit.
     */
    public static final int[] DEFAULT_DECIMAL_LIMITS = new int[] {3, 2, 1};

    private String searchHint;
    private TextView inputView;
    private boolean showSearchBar;
    private boolean showDot;
    /**
     * Set by the search key so that onStop keeps the result view's new text instead of restoring
     * savedText.
     */
    private boolean confirmed = false;
    /**
     * The typed text, and the only source for both displays and for the confirmed value.
     */
    private CharSequence inputText = "";
    private NumberInputListener listener;
    private boolean restrictDecimal = false;
    /**
     * Needs at least three entries whenever restrictDecimal is on and a dot has been typed.
     */
    private int[] decimalLimits = DEFAULT_DECIMAL_LIMITS;
    private TextView resultView;
    /**
     * The result view's text, captured in onStart and written back in onStop when nothing was
     * confirmed.
     */
    private String savedText;
    private TextView descText;

    @Override
    protected PairedFlagIntent createRequest(final int callerId) {
        return null;
    }

    @Override
    protected View createContentView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_number_input,
                container, false);

        inputView = (TextView) v.findViewById(ViewIds.text_view_input);
        descText = (TextView) v.findViewById(ViewIds.text_view_input_desp);

        return v;
    }

    @Override
    protected void bindListeners(final View v) {
    }

    @Override
    protected void bindData(final View v) {
        v.findViewById(ViewIds.layout_stock_search).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_0).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_1).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_2).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_3).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_4).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_5).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_6).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_7).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_8).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_9).setOnClickListener(this);
        v.findViewById(ViewIds.button_search).setOnClickListener(this);
        v.findViewById(ViewIds.button_delete).setOnClickListener(this);
        v.findViewById(ViewIds.button_dot).setOnClickListener(this);

        // showDot, showSearchBar and searchHint are read only here, so their setters must be
        // called before this binding runs to take effect.
        if (showDot) {
            v.findViewById(ViewIds.button_dot).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(ViewIds.button_dot).setVisibility(View.GONE);
        }
        if (showSearchBar) {
            v.findViewById(ViewIds.layout_search_bar).setVisibility(View.VISIBLE);
            descText.setText(searchHint);
        } else {
            v.findViewById(ViewIds.layout_search_bar).setVisibility(View.GONE);
        }
    }

    public void setRestrictDecimal(final boolean restrictDecimal) {
        setDecimalRules(restrictDecimal, DEFAULT_DECIMAL_LIMITS);
    }

    /**
     * rules is kept by reference, so later changes to that array change the limits.
     */
    public void setDecimalRules(final boolean restrictDecimal, final int[] rules) {
        this.restrictDecimal = restrictDecimal;
        decimalLimits = rules;
    }

    public void setSearchHint(final String hint) {
        searchHint = hint;
    }

    public void setShowSearchBar(final boolean show) {
        showSearchBar = show;
    }

    public void setShowDot(final boolean show) {
        showDot = show;
    }

    public void setListener(final NumberInputListener listener) {
        this.listener = listener;
    }

    public void setResultView(final TextView view) {
        resultView = view;
    }

    private boolean canAppendDigit() {
        if (!restrictDecimal) {
            return true;
        }

        // split drops trailing empty strings, so "12." gives one part and a digit is always
        // allowed right after the dot.
        String[] splited = inputText.toString().split("\\.");
        if (splited.length == 1) {
            return true;
        }

        int lowLimit = decimalLimits[0];
        int midLimit = decimalLimits[1];
        int highLimit = decimalLimits[2];

        // If the text cannot be parsed, the digit is allowed.
        try {
            double val = Double.parseDouble(inputText.toString());

            // With the default limits, "3.14" (below 10) takes one more digit and stops at 3 after
            // the dot, "12.5" (10 to 100 inclusive) stops at 2, and "150.5" already blocks.
            if (val < 10) {
                if (splited[1].length() >= lowLimit) {
                    return false;
                }
            } else if (val <= 100) {
                if (splited[1].length() >= midLimit) {
                    return false;
                }
            } else {
                if (splited[1].length() >= highLimit) {
                    return false;
                }
            }
        } catch (Exception e) { // Ignore all exception
        }

        return true;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case ViewIds.layout_stock_search:
                dismissAllowingStateLoss();
                break;
            case ViewIds.button_code_0:
                // Each digit key appends only when the decimal rule allows one more digit; the dot
                // key is not limited by it.
                if (canAppendDigit()) {
                    inputText = inputText + "0";
                }
                break;
            case ViewIds.button_code_1:
                if (canAppendDigit()) {
                    inputText = inputText + "1";
                }
                break;
            case ViewIds.button_code_2:
                if (canAppendDigit()) {
                    inputText = inputText + "2";
                }
                break;
            case ViewIds.button_code_3:
                if (canAppendDigit()) {
                    inputText = inputText + "3";
                }
                break;
            case ViewIds.button_code_4:
                if (canAppendDigit()) {
                    inputText = inputText + "4";
                }
                break;
            case ViewIds.button_code_5:
                if (canAppendDigit()) {
                    inputText = inputText + "5";
                }
                break;
            case ViewIds.button_code_6:
                if (canAppendDigit()) {
                    inputText = inputText + "6";
                }
                break;
            case ViewIds.button_code_7:
                if (canAppendDigit()) {
                    inputText = inputText + "7";
                }
                break;
            case ViewIds.button_code_8:
                if (canAppendDigit()) {
                    inputText = inputText + "8";
                }
                break;
            case ViewIds.button_code_9:
                if (canAppendDigit()) {
                    inputText = inputText + "9";
                }
                break;
            case ViewIds.button_dot:
                // Empty input gets "0." so the text never starts with a dot; otherwise a dot is
                // added only if none is present, so there is at most one.
                if (inputText.length() == 0) {
                    inputText = inputText + "0.";
                } else {
                    if (inputText.length() == 0 || !inputText.toString().contains(".")) {
                        inputText = inputText + ".";
                    }
                }
                break;
            case ViewIds.button_search:
                // Set before the listener runs, so onStop does not restore savedText even when the
                // input is empty or parsing fails.
                confirmed = true;
                if (listener != null && inputText.length() != 0) {
                    try {
                        // Parse and listener exceptions are swallowed so that the dialog still
                        // dismisses.
                        listener.onValueConfirmed(Float.parseFloat(inputText.toString()));
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                dismissAllowingStateLoss();
                break;
            case ViewIds.button_delete:
                if (inputText.length() != 0) {
                    // Removes the last character; on empty input the key does nothing.
                    inputText = inputText.subSequence(0, inputText.length() - 1);
                }
                break;
        }

        // Runs after every key, including the ones that dismiss, so both views always match
        // inputText.
        inputView.setText(inputText);
        if (resultView != null) {
            if (inputText.length() != 0) {
                resultView.setText(inputText);
            } else {
                resultView.setText("");
            }
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME,
                R.style.DialogTheme);
    }

    /**
     * With a resultView, each showing begins with empty input and stashes the target's text for
     * a possible cancel.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Each showing starts unconfirmed, whatever happened the last time.
        confirmed = false;
        if (resultView != null) {
            savedText = resultView.getText().toString();
            inputText = "";
            resultView.setText("");
            inputView.setText("");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Without a confirm, for example after the search-bar layout dismisses, the target gets
        // its earlier text back.
        if (!confirmed && resultView != null) {
            resultView.setText(savedText);
        }
        // Reset so that the next showing starts unconfirmed.
        confirmed = false;
    }

}
