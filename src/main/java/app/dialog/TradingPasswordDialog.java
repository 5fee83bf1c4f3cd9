/*
 * Collects a trading password, stores it with the remember choice in the shared app settings,
 * persists both, and hands the entry field to the host's fragments. onPreCreateView fetches the
 * settings. onResume refills or clears the field from them each time the dialog resumes, and
 * confirm writes them back.
 */
package app.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

/**
 * password dialog
 */
public class TradingPasswordDialog extends BaseDialogFragment implements View.OnClickListener {

    private CheckBox mRememberPasswordCheckBox;
    private EditText mPasswordEditText;
    private Button mCancelButton;
    private Button mConfirmButton;
    private SearchHistoryIntent tradingSession;

    @Override
    protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.cms_dialog_trading_password, container, false);
        mPasswordEditText = (EditText) contentView.findViewById(R.ViewIds.edit_text_password);
        mRememberPasswordCheckBox = (CheckBox) contentView.findViewById(R.ViewIds.check_box_remember_trading_password);
        mCancelButton = (Button) contentView.findViewById(R.ViewIds.button_cancel);
        mConfirmButton = (Button) contentView.findViewById(R.ViewIds.button_confirm);
        return contentView;
    }

    @Override
    protected void bindListeners(View contentView) {
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        tradingSession = ((MainActivity) getActivity()).getAppSettings();
    }

    /**
     * The default typeface is set before the password transformation, so the field keeps that font
     * while its characters are masked.
     */
    @Override
    protected void bindData(View contentView) {
        mPasswordEditText.setTypeface(Typeface.DEFAULT);
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    /**
     * Cancel sends 501 with the clicked button and dismisses.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.ViewIds.button_cancel) {
            ((MainActivity) getActivity()).dispatchToFragments(501, v);
            dismiss();
        }else if (id == R.ViewIds.button_confirm) {
            PlainIntentE accountIntent = (PlainIntentE) ((MainActivity) getActivity()).getAppSettings().getParcelableExtra("aa01");

            // The session is updated first because both save calls persist from it.
            tradingSession.putExtra("remember_trading_password", mRememberPasswordCheckBox.isChecked());
            tradingSession.putExtra("trading_password", mPasswordEditText.getText().toString());
            AppSettingsStore.saveRememberTradingPassword(getActivity(), tradingSession);
            AppSettingsStore.saveTradingPassword(getActivity(), tradingSession);

            // The keyboard is hidden before dismissal. The EditText itself goes out with 502, so
            // receivers can read the typed password from it.
            Util.hideKeyboard(getActivity(), mPasswordEditText);
            ((MainActivity) getActivity()).dispatchToFragments(502, mPasswordEditText);
            dismiss();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    /**
     * Runs on every resume, so the field is reset from the session each time, replacing any text
     * typed before the dialog paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (tradingSession.getBooleanExtra("remember_trading_password", false)) {
            mRememberPasswordCheckBox.setChecked(true);
            mPasswordEditText.setText(tradingSession.getStringExtra("trading_password"));
        } else {
            mPasswordEditText.setText("");
            mRememberPasswordCheckBox.setChecked(false);
        }


    }
}
