/*
 * Collects a username and password to register fingerprint login, after the user accepts a
 * disclaimer. onPreCreateView reads the language and other values from the MainActivity's app
 * settings. bindData underlines the terms link, wires the clicks and text watchers, and fills the
 * disclaimer from a text asset in that language. The login button is enabled only when both fields
 * have text and the accept box is checked. Pressing login hands the credentials to the
 * RegistrationListener. Tapping the terms text swaps the registration layout for the terms layout,
 * and the terms back arrow swaps them back.
 */
package app.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FingerprintRegistrationDialog
        extends BaseDialogFragment
        implements View.OnClickListener {
    public static final String TAG = "q";

    public interface RegistrationListener {
        void onLogin(String username, String password);

        void onCancel();
    }

    private Button                 loginButton;
    private TextView               termsText;
    private EditText               usernameField;
    private EditText               passwordField;
    private ImageView              backButton;
    private CheckBox               acceptCheckBox;
    private TextView               disclaimerText;
    private ScrollView             scrollView;
    private LinearLayout           registrationLayout;
    private LinearLayout           termsLayout;
    private ImageView              termsBackButton;
    /**
     * Called on login and on back; both paths use it without a null check, so setListener must be
     * called first.
     */
    private RegistrationListener   listener;
    private int                    language;
    /**
     * App settings kept from onPreCreateView; onResume reads the remember flag and saved user id
     * from it.
     */
    private SearchHistoryIntent    intent;

    @Override protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override protected View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.cms_dialog_fingerprint_registration,
                container,
                false
        );

        usernameField = (EditText) view.findViewById(R.id.edit_text_username);
        passwordField = (EditText) view.findViewById(R.id.edit_text_password);
        registrationLayout = (LinearLayout) view.findViewById(R.id
                .layout_touch_id_registration);
        termsLayout = (LinearLayout) view.findViewById(R.id
                .layout_touch_id_terms_conditions);
        termsBackButton = (ImageView) view.findViewById(R.id
                .image_view_terms_conditions_back);
        termsText = (TextView) view.findViewById(R.id.text_view_terms_condition);
        acceptCheckBox = (CheckBox) view.findViewById(R.id
                .check_box_accept);
        loginButton = (Button) view.findViewById(R.id.button_login);
        backButton = (ImageView) view.findViewById(R.id.image_view_back);
        disclaimerText = (TextView) view.findViewById(R.id.text_view_disclaimer);
        scrollView=(ScrollView)view.findViewById(R.id.scroll_view);

        return view;
    }

    @Override protected void bindListeners(View view) {

    }

    @Override protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        intent = mainActivity.getAppSettings();
        // Defaults to 0, which picks the English disclaimer asset, when no language value is
        // stored.
        language = intent
                .getIntExtra("language", 0);
    }

    @Override protected void bindData(View view) {
        //Set Underline Terms Text
        String termsString = new String(termsText
                .getText()
                .toString());
        SpannableString spanString = new SpannableString(termsString);
        spanString.setSpan(new UnderlineSpan(), 0, termsString.length(), 0);
        termsText.setText(spanString);

        loginButton.setOnClickListener(this);
        acceptCheckBox.setOnClickListener(this);
        backButton.setOnClickListener(this);
        termsText.setOnClickListener(this);
        termsBackButton.setOnClickListener(this);

        // Validate valid input.
        usernameField.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(
                        CharSequence s,
                        int start,
                        int count,
                        int after
                ) {

                }

                @Override public void onTextChanged(
                        CharSequence s,
                        int start,
                        int before,
                        int count
                ) {
                }

                @Override public void afterTextChanged(Editable s) {
                    // Runs after every edit, including the prefill in onResume, which re-evaluates
                    // the button.
                    loginButton.setEnabled(isInputValid());
                }
            }
        );
        passwordField.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(
                        CharSequence s,
                        int start,
                        int count,
                        int after
                ) {
                }

                @Override public void onTextChanged(
                        CharSequence s,
                        int start,
                        int before,
                        int count
                ) {
                }

                @Override public void afterTextChanged(Editable s) {
                    loginButton.setEnabled(isInputValid());
                }
            }
        );

        // Language 0, 1 and 2 choose the en, sc and tc disclaimer assets.
        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {
            switch (language) {
                case 0:
                    reader = new BufferedReader(
                        new InputStreamReader(
                            getActivity().getAssets().open(
                                "touch_id_disclaimer_en.text")));

                    break;
                case 1:
                    reader = new BufferedReader(
                        new InputStreamReader(
                            getActivity().getAssets().open(
                                "touch_id_disclaimer_sc.text")));

                    break;
                case 2:
                    reader = new BufferedReader(
                        new InputStreamReader(
                            getActivity().getAssets().open(
                                "touch_id_disclaimer_tc.text")));
                    break;
            }

            String line;
            // Each line, the last one included, is appended with a trailing newline. For example,
            // two lines "A" and "B" become "A\nB\n".
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // do nothing

        } finally {
            // The reader is closed whether reading succeeded or not; a failure to close is
            // ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }
        disclaimerText.setText(text.toString());
    }

    /**
     * True only when the username and password are both non-empty and the accept box is checked.
     * Whitespace counts as input, so a single space passes.
     */
    public boolean isInputValid() {
        return !usernameField
                .getText()
                .toString().isEmpty()
                && !passwordField
                .getText()
                .toString().isEmpty()
                && acceptCheckBox.isChecked();
    }

    public void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    @Override public void onClick(View v) {
        switch (v
                .getId()) {
            case R.id.button_login:
                // The dialog is dismissed before onLogin, and the field text is read after the
                // dismiss call.
                dismissAllowingStateLoss();
                listener.onLogin(
                        usernameField.getText().toString(),
                        passwordField.getText().toString()
                );
                break;
            case R.id.check_box_accept:
                // A checkbox click changes no text, so the watchers do not fire; the button state
                // has to be recomputed here.
                loginButton.setEnabled(isInputValid());
                break;
            case R.id.image_view_back:
                dismissAllowingStateLoss();
                listener.onCancel();
                break;
            case R.id.text_view_terms_condition:
                registrationLayout.setVisibility(View.GONE);
                termsLayout.setVisibility(View.VISIBLE);
                // Returns the scroll view to the top so the terms open from their start.
                scrollView.smoothScrollTo(0, 0);
                break;
            case R.id.image_view_terms_conditions_back:
                registrationLayout.setVisibility(View.VISIBLE);
                termsLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }

    /**
     * Runs on every resume, so the dialog always comes back showing the registration layout, not
     * the terms.
     */
    @Override public void onResume() {
        super.onResume();
        // The saved user id is filled in only when remember_user_id is true; the password is never
        // prefilled.
        if(intent.getBooleanExtra("remember_user_id", false)) {
            usernameField.setText(intent.getStringExtra("user_id"));
        }
        registrationLayout.setVisibility(View.VISIBLE);
        termsLayout.setVisibility(View.GONE);
    }

}
