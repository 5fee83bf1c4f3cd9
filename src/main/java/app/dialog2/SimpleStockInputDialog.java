/*
 * Shows a numeric keypad dialog in which the user types a stock code digit by digit. The view is
 * built in createContentView, and the keypad, the search button, the delete button and the outer
 * layout are wired to onClick in bindData. Each key press edits the inputCode string and copies it
 * to inputView through showInputCode. The dialog sends no server request.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletro.cms.R;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

/**
 * Dialog with a keypad that allows user to input stock code.
 */
public class SimpleStockInputDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Shows the typed code. It is null until createContentView runs, so showInputCode must not be
     * called before then.
     */
    private TextView inputView;
    private TextView descriptionView;
    /**
     * Text copied into descriptionView when bindData runs.
     */
    private String description;
    /**
     * Digits typed so far. Each press of a key adds one character to the end.
     */
    private String inputCode;

    /**
     * Mirrors inputCode onto the screen. Every case in onClick that changes inputCode calls this
     * method.
     */
    private void showInputCode() {
        inputView.setText(inputCode);
    }

    @Override
    protected PairedFlagIntent createRequest(int taskId) {
        // Returns null for every task ID because the dialog never requests data.
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The view is inflated with attachToRoot set to false, so the caller attaches it. Both
        // TextViews are looked up here because bindData and showInputCode use them later.
        View view = inflater.inflate(R.layout.dialog_simple_stock_input, container, false);
        inputView = (TextView) view.findViewById(R.id.text_view_input);
        descriptionView = (TextView) view.findViewById(R.id.text_view_input_desp);
        return view;
    }

    @Override
    protected void bindListeners(View view) {
        // Resets the input to empty each time the listeners are bound, so a new view never shows
        // digits left over from an earlier one.
        inputCode = "";
    }

    @Override
    protected void bindData(View view) {

        // The outer layout and every key route to the same onClick method, which tells them apart
        // by view ID.
        view.findViewById(R.id.layout_stock_search).setOnClickListener(this);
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
        // Depends on createContentView having already set descriptionView.
        descriptionView.setText(description);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_search:
                // Blanks the visible text before closing, but inputCode itself keeps its digits.
                inputView.setText("");
                dismiss();
                break;
            case R.id.layout_stock_search:
                dismiss();
                break;
            case R.id.button_delete:
                // The empty check keeps substring from getting an end index of -1. For example,
                // "123" becomes "12", while "" stays unchanged.
                if (!inputCode.isEmpty()) {
                    inputCode = inputCode.substring(0, inputCode.length() - 1);
                    showInputCode();
                }
                break;
            case R.id.button_code_0:
                inputCode = inputCode + "0";
                showInputCode();
                break;
            case R.id.button_code_1:
                inputCode = inputCode + "1";
                showInputCode();
                break;
            case R.id.button_code_2:
                inputCode = inputCode + "2";
                showInputCode();
                break;
            case R.id.button_code_3:
                inputCode = inputCode + "3";
                showInputCode();
                break;
            case R.id.button_code_4:
                inputCode = inputCode + "4";
                showInputCode();
                break;
            case R.id.button_code_5:
                inputCode = inputCode + "5";
                showInputCode();
                break;
            case R.id.button_code_6:
                inputCode = inputCode + "6";
                showInputCode();
                break;
            case R.id.button_code_7:
                inputCode = inputCode + "7";
                showInputCode();
                break;
            case R.id.button_code_8:
                inputCode = inputCode + "8";
                showInputCode();
                break;
            case R.id.button_code_9:
                inputCode = inputCode + "9";
                showInputCode();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the standard dialog frame, so the DialogTheme style and the
        // inflated layout control the look.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
