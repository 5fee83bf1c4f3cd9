/*
 * Collects a user id and password and forwards each user action to a LoginListener supplied by the
 * caller. onPreCreateView takes the settings object from the host MainActivity. onResume reads it
 * to prefill the remember checkbox and the user id, and a login tap writes the checkbox state back
 * and saves it. onResume also shows the biometric row only when biometrics are available and picks
 * its icon and text by whether a saved user exists. Dismissing clears both text fields.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.biometric.BiometricUtils;
import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class LoginDialog extends BaseDialogFragment implements View.OnClickListener {

  /**
   * Callbacks for the dialog's actions. Only cancel also dismisses the dialog; after login or
   * reset the listener decides what happens next.
   */
  public interface LoginListener {

    void onLogin(String userId, String password);

    void onTouchIdSetup();

    void onTouchIdLogin();

    void onResetPassword();

    void onCancel();
  }

  private Button loginButton;
  private Button cancelButton;
  private Button resetPasswordButton;

  private EditText usernameField;
  private EditText passwordField;

  private LoginListener listener;

  private CheckBox rememberUserCheckBox;
  /**
   * Settings shared with the activity, set in onPreCreateView. onResume and the login click read
   * it, so it must be set before either.
   */
  private SearchHistoryIntent loginSettings;
  private LinearLayout touchIdLayout, registerAccountLayout;
  private ImageView touchIdIcon;
  private TextView touchIdText;

  /**
   * Returns null; nothing in this dialog builds a request.
   */
  @Override
  protected PairedFlagIntent createRequest(int eventId) {
    return null;
  }

  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.cms_dialog_login, container, false);

    touchIdLayout = (LinearLayout) v.findViewById(R.id.layout_touch_id);
    registerAccountLayout = (LinearLayout) v.findViewById(R.id.layout_register_account);
    touchIdIcon = (ImageView) v.findViewById(R.id.image_view_touch_id_icon);
    touchIdText = (TextView) v.findViewById(R.id.text_view_touch_id);
    usernameField = (EditText) v.findViewById(R.id.edit_text_username);
    passwordField = (EditText) v.findViewById(R.id.edit_text_password);
    rememberUserCheckBox = (CheckBox) v.findViewById(R.id.check_box_remember_user_id);
    cancelButton = (Button) v.findViewById(R.id.button_cancel);
    loginButton = (Button) v.findViewById(R.id.button_login);
    resetPasswordButton = (Button) v.findViewById(R.id.button_reset_password);

    return v;
  }

  @Override
  protected void bindListeners(View view) {
  }

  @Override
  protected void onPreCreateView(Bundle savedInstanceState) {
    super.onPreCreateView(savedInstanceState);
    loginSettings = ((MainActivity) getActivity()).getAppSettings();
  }

  @Override
  protected void bindData(View view) {
    loginButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    touchIdLayout.setOnClickListener(this);
    resetPasswordButton.setOnClickListener(this);
    registerAccountLayout.setOnClickListener(this);
  }

  public void setListener(LoginListener listener) {
    this.listener = listener;
  }

  /**
   * A login tap does nothing without a listener. Otherwise it hides the keyboard and saves the
   * remember choice before calling onLogin, so the choice persists whatever the login outcome. The
   * biometric row chooses login when a saved user exists and setup otherwise, matching the icon
   * set in onResume. The register row opens an external page through ACTION_VIEW.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_login:
        if (listener != null) {
          Util.hideKeyboard(getActivity(), usernameField);
          loginSettings.putExtra("remember_user_id", rememberUserCheckBox.isChecked());
          AppSettingsStore.saveRememberUserId(getActivity(), loginSettings);
          listener.onLogin(usernameField.getText().toString(), passwordField.getText().toString());
        }
        break;
      case R.id.button_cancel:
        if (listener != null) {
          listener.onCancel();
        }
        dismiss();
        break;
      case R.id.button_reset_password:
        if (listener != null) {
          listener.onResetPassword();
        }
        break;
      case R.id.layout_touch_id:
        if (((MainActivity) getActivity()).getTouchIdManager().getSavedUser() != null) {
          listener.onTouchIdLogin();
        } else {
          listener.onTouchIdSetup();
        }
        break;
      case R.id.layout_register_account:
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://customer.brokerage.example/cis"));
        startActivity(i);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
  }

  /**
   * Clears both fields so typed credentials are gone on the next showing. onResume puts the user
   * id back only if the remember flag is set.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    usernameField.setText("");
    passwordField.setText("");
  }

  /**
   * Runs on every resume, so changes to the remember flag or to the saved biometric user since the
   * last showing are picked up. When biometrics are unavailable, the row is set to GONE and cannot
   * be tapped.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (loginSettings.getBooleanExtra("remember_user_id", false)) {
      rememberUserCheckBox.setChecked(true);
      usernameField.setText(loginSettings.getStringExtra("user_id"));
    } else {
      rememberUserCheckBox.setChecked(false);
    }

    if (BiometricUtils.isAvailable(getContext())) {
      touchIdLayout.setVisibility(View.VISIBLE);
      if (((MainActivity) getActivity()).getTouchIdManager().getSavedUser() != null) {
        touchIdIcon
            .setImageDrawable(getResources().getDrawable(R.drawable.cms_touch_id_icon_enable_female));
        touchIdText.setText(getResources().getString(R.string.login_use_touch_id));
      } else {
        touchIdIcon.setImageDrawable(
            getResources().getDrawable(R.drawable.cms_touch_id_icon_disable_female));
        touchIdText.setText(getResources().getString(R.string.login_register_touch_id));
      }
    } else {
      touchIdLayout.setVisibility(View.GONE);
    }
  }
}
