/*
 * A numeric keypad with 00 and 000 keys builds a decimal string in inputText and mirrors it into
 * its own display and an optional result view. The confirm key passes the parsed float to the
 * listener and dismisses. An optional maxDigits cap counts digits without the dot, and once it is
 * reached only delete and confirm respond. With a result view, onStart shows the target's current
 * text while inputText starts empty, and onStop restores the saved text unless a value was
 * confirmed. The listener also hears every dismissal, and getKeypadHeight gives the pad's pixel
 * height from the search-bar flag.
 */
package app.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class NumpadDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * onValueConfirmed receives the parsed value on confirm with non-empty input; onDismiss runs
     * on every dismissal, confirmed or not.
     */
    public interface NumpadListener {
        boolean onValueConfirmed(float value);
        void onDismiss();
    }

    private String hint;
    private TextView inputView;
    private boolean showSearchBar = false;
    /**
     * The dot key is shown unless setShowDot(false) is called before bindData reads this flag.
     */
    private boolean showDot = true;
    private boolean confirmed = false;
    private CharSequence inputText = "";
    private NumpadListener listener;
    private TextView resultView;
    private String savedText;
    private TextView descText;
    /**
     * Maximum number of digits with dots excluded; 0 or less means no limit.
     */
    private int maxDigits = 0;


    @Override
    protected PairedFlagIntent createRequest(final int callerId) {
        return null;
    }

    @Override
    protected View createContentView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.dialog_number_input_2, container, false);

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
        v.findViewById(ViewIds.button_code_000).setOnClickListener(this);
        v.findViewById(ViewIds.button_code_00).setOnClickListener(this);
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
        v.findViewById(ViewIds.button_confirm).setOnClickListener(this);
        v.findViewById(ViewIds.button_delete).setOnClickListener(this);
        v.findViewById(ViewIds.button_dot).setOnClickListener(this);

        if (showDot) {
            v.findViewById(ViewIds.button_dot).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(ViewIds.button_dot).setVisibility(View.GONE);
        }
        if (showSearchBar) {
            v.findViewById(ViewIds.layout_search_bar).setVisibility(View.VISIBLE);
            descText.setText(hint);
        } else {
            v.findViewById(ViewIds.layout_search_bar).setVisibility(View.GONE);
        }
    }

    public int getKeypadHeight(final Context context) {
        // Five key rows plus the search row when it is shown; rows of 60 px give 300, and a 48 px
        // search row makes 348. getDimension returns pixels, rounded to an int at the end.
        float height = context.getResources().getDimension(R.dimen.dialog_numpad_row_height) * 5;
        if (showSearchBar) {
            height += context.getResources().getDimension(R.dimen.dialog_numpad_row_search_height);
        }
        return Math.round(height);
    }

    public void setHint(final String hint) {
        this.hint = hint;
    }

    public void setMaxDigits(final int digits) {
        maxDigits = digits;
    }

    public void setShowSearchBar(final boolean show) {
        showSearchBar = show;
    }

    public void setShowDot(final boolean show) {
        showDot = show;
    }

    public void setListener(final NumpadListener listener) {
        this.listener = listener;
    }

    public void setResultView(final TextView view) {
        resultView = view;
    }

    @Override
    public void onClick(final View v) {
        // With a positive maxDigits and the digit count already at the limit, only delete and
        // confirm run. Every other key, including the dot and the search layout, is ignored and
        // the views are not refreshed; e.g. with maxDigits 4, "12.34" blocks more input.
        if (maxDigits <= 0 || inputText.toString().replace(".", "").length() < maxDigits
                || v.getId() == ViewIds.button_delete
                || v.getId() == ViewIds.button_confirm) {
            switch (v.getId()) {
                case ViewIds.layout_stock_search:
                    dismissAllowingStateLoss();
                    break;
                case ViewIds.button_code_000:
                    // Past the gate there is at least one free digit, so the loop trims at most
                    // two of the new zeros; e.g. with maxDigits 5, "123" becomes "123000" and is
                    // trimmed to "12300".
                    if (maxDigits > 0) {
                        inputText = inputText + "000";
                        while (inputText.toString().replace(".", "").length() > maxDigits) {
                            inputText = inputText.subSequence(0, inputText.length() - 1);
                        }
                    } else {
                        inputText = inputText + "000";
                    }
                    break;
                case ViewIds.button_code_00:
                    // The gate leaves at least one free digit, so two new digits overshoot by at
                    // most one and a single trim is enough; e.g. with maxDigits 4, "123" becomes
                    // "1230".
                    if (maxDigits > 0) {
                        inputText = inputText + "00";
                        if (inputText.toString().replace(".", "").length() > maxDigits) {
                            inputText = inputText.subSequence(0, inputText.length() - 1);
                        }
                    } else {
                        inputText = inputText + "00";
                    }
                    break;
                case ViewIds.button_code_0:
                    // Single digits need no trim because the gate guarantees room for one more.
                    inputText = inputText + "0";
                    break;
                case ViewIds.button_code_1:
                    inputText = inputText + "1";
                    break;
                case ViewIds.button_code_2:
                    inputText = inputText + "2";
                    break;
                case ViewIds.button_code_3:
                    inputText = inputText + "3";
                    break;
                case ViewIds.button_code_4:
                    inputText = inputText + "4";
                    break;
                case ViewIds.button_code_5:
                    inputText = inputText + "5";
                    break;
                case ViewIds.button_code_6:
                    inputText = inputText + "6";
                    break;
                case ViewIds.button_code_7:
                    inputText = inputText + "7";
                    break;
                case ViewIds.button_code_8:
                    inputText = inputText + "8";
                    break;
                case ViewIds.button_code_9:
                    inputText = inputText + "9";
                    break;
                case ViewIds.button_dot:
                    // Empty input gets "0."; otherwise a dot is added only when none is present,
                    // so there is at most one.
                    if (inputText.length() == 0) {
                        inputText = inputText + "0.";
                    } else {
                        if (inputText.length() == 0 || !inputText.toString().contains(".")) {
                            inputText = inputText + ".";
                        }
                    }
                    break;
                case ViewIds.button_confirm:
                    // Set before the listener runs, so onStop keeps the result view's current text
                    // even when the input is empty or parsing fails.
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

            // Reached only when the key passed the gate, so after a blocked key the views keep
            // their old text.
            inputView.setText(inputText);
            if (resultView != null) {
                if (inputText.length() != 0) {
                    resultView.setText(inputText);
                } else {
                    resultView.setText("");
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME,
                R.style.DialogTheme);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Forwarded after the base dismissal, so the listener hears a confirm and a cancel alike.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each showing starts unconfirmed.
        confirmed = false;
        if (resultView != null) {
            // Both views keep showing the target's text while inputText is empty, so the first key
            // replaces it instead of extending it: a target showing "25" followed by key 3 shows
            // "3", and delete on empty input blanks both views.
            savedText = resultView.getText().toString();
            inputText = "";
            resultView.setText(savedText);
            inputView.setText(savedText);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without a confirm, the target gets back the text it had when the dialog started.
        if (!confirmed && resultView != null) {
            resultView.setText(savedText);
        }
        // Reset so that the next showing starts unconfirmed.
        confirmed = false;
    }

}
