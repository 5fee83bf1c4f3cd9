/*
 * Shows a one-time password prompt and reports the user's choice through OtpCallback: submit with
 * the typed text, resend, or cancel. setOtpType must be called before bindData runs, since the
 * type is read there without a null check. Type "S" shows a resend button that starts disabled
 * behind a 15-second countdown, while any other type hides that button. The dialog sends no
 * requests of its own; createRequest returns null.
 */
package login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.MainActivity;

public class TwoFactorLoginDialog extends BaseDialogFragment implements View.OnClickListener {

	private CountDownTimer resendTimer;
	EditText otpInput;
	private Button buttonCancel;
	private Button buttonGetOtp;
	private Button buttonLogin;
	private SearchHistoryIntent settings;
	private String otpType;
	private OtpCallback callback;

	@Override
	protected PairedFlagIntent createRequest(int action) {
		return null;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cms_dialog_2fa_login, container, false);
		otpInput = (EditText) view.findViewById(R.id.edit_text_one_time_password);
		buttonCancel = (Button) view.findViewById(R.id.button_cancel);
		buttonGetOtp = (Button) view.findViewById(R.id.button_get_otp);
		buttonLogin = (Button) view.findViewById(R.id.button_login);

		return view;
	}

	@Override
	protected void bindListeners(View view) {
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Only the key-down of Back is consumed; its key-up and every other key return
				// false and get default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						clearOtpInput();
						dismiss();
						if (callback != null) {
							callback.onCancel();
						}

						return true;
					}

					return false;
				}

				return false;
			}
		});
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		settings = ((MainActivity) getActivity()).getAppSettings();
	}

	@Override
	protected void bindData(View view) {
		buttonLogin.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		buttonGetOtp.setOnClickListener(this);
		buttonGetOtp.setEnabled(true);

		// Built on every bindData call and cancelled in onDestroy, which therefore relies on
		// bindData having run; it ticks once per second for 15 seconds.
		resendTimer = new CountDownTimer(15 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (isAdded()) {
					// Seconds are rounded up: 14999 ms left gives 14 + 1 = 15. isAdded keeps late
					// ticks from touching resources after the dialog is detached.
					buttonGetOtp.setText(getResources().getString(R.string.cms_dialog_2fa_get_otp_resend) + " ( " + ((millisUntilFinished / 1000) + 1) + " )");
				}
			}

			@Override
			public void onFinish() {
				if (isAdded()) {
					buttonGetOtp.setEnabled(true);
					buttonGetOtp.setText(getResources().getString(R.string.cms_dialog_2fa_get_otp_resend));
				}
			}
		};
		// For types other than "S" and "T", the button is hidden and the hint stays at its layout
		// default.
		buttonGetOtp.setVisibility(otpType.equalsIgnoreCase("S") ? View.VISIBLE : View.GONE);
		if (otpType.equalsIgnoreCase("S")) {
			buttonGetOtp.setEnabled(false);
			resendTimer.start();
			otpInput.setHint(R.string.cms_dialog_2fa_otp_hint_type_s);
		} else if (otpType.equalsIgnoreCase("T")) {
			otpInput.setHint(R.string.cms_dialog_2fa_otp_hint_type_t);
		}
	}

	public void clearOtpInput() {
		otpInput.setText("");
	}

	public void setCallback(OtpCallback callback) {
		this.callback = callback;
	}

	public void setOtpType(String otpType) {
		this.otpType = otpType;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_cancel:
			clearOtpInput();
			dismiss();
			if (callback != null) {
				callback.onCancel();
			}
			break;
		case R.id.button_get_otp:
			buttonGetOtp.setEnabled(false);
			if (callback != null) {
				callback.onResend();
			}
			// The button was disabled just above and is re-enabled only in onFinish, so resends
			// are at least 15 seconds apart.
			resendTimer.start();
			break;
		case R.id.button_login:
			if (callback != null) {
				Util.hideKeyboard(getActivity(), otpInput);
				callback.onSubmit(otpInput.getText().toString());
			}
			// The text is read before clearing; the input is cleared even with no callback set,
			// and the dialog stays open for the caller to dismiss.
			clearOtpInput();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops pending ticks so the timer does not keep calling back after the dialog is gone.
		resendTimer.cancel();
	}

	public interface OtpCallback {
		public void onSubmit(String otp);
		public void onResend();
		public void onCancel();
	}
}
