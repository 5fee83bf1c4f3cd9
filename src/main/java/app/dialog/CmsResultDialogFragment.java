/*
 * Shows a success or failure result in a frameless dialog, with an optional sub-message,
 * last-login line and second button. Callers store state through the show methods or
 * setSubMessage, and updateView copies those fields into the views. updateView runs after each
 * show call and again when the content is set up, so state given before the views exist still
 * appears. Either button dismisses the dialog, dispatches an event code to the fragments of the
 * host MainActivity, then calls the close listener if one is set.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;

public class CmsResultDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	public interface CloseListener {
		void onClosed();
	}

	ImageView successIcon;
	ImageView failIcon;
	TextView messageView;
	TextView subMessageView;
	TextView lastLoginView;
	Button closeButton;

	Button leftButton;
	String message = "";
	String subMessage = "";
	String closeText = "";
	String leftButtonText = "";
	int leftButtonState = 0;
	/**
	 * Picks the icon, the message colour and whether the last-login line may show, and decides
	 * whether the close button dispatches 509 (true) or 510 (false).
	 */
	boolean success = true;
	boolean showLastLogin = false;

	private CloseListener closeListener = null;
	protected SearchHistoryIntent userSettings;

	@Override
	protected PairedFlagIntent createRequest(int which) {
		return null;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.cms_dialog_amend_cancel_fail_success, container, false);

		successIcon = (ImageView) content.findViewById(R.id.image_view_success);
		failIcon = (ImageView) content.findViewById(R.id.image_view_fail);
		messageView = (TextView) content.findViewById(R.id.text_view_message);
		subMessageView = (TextView) content.findViewById(R.id.text_view_sub_message);
		lastLoginView = (TextView) content.findViewById(R.id.text_view_last_login_time);
		closeButton = (Button) content.findViewById(R.id.button_close);
		leftButton = (Button) content.findViewById(R.id.button_left);
		return content;
	}

	@Override
	protected void bindListeners(View content) {
		// Copies the stored fields into the views found in createContentView.
		updateView();
	}

	@Override
	protected void bindData(View content) {
		closeButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
	}

	public void setCloseListener(CloseListener listener) {
		this.closeListener = listener;
	}

	/**
	 * Passes a null listener, so any listener set earlier through setCloseListener is dropped; a
	 * null message keeps the previous one.
	 */
	public void showMessage(String message, boolean success) {
		showResultWithLastLogin(message, success, false, "", 0, null);
	}

	public void showMessageWithLeftButton(String message, boolean success, String leftButtonText, int leftButtonState) {
		showResultWithLastLogin(message, success, false, leftButtonText, leftButtonState, null);
	}

	/**
	 * Unlike showResultWithLastLogin, this sets the close button label and leaves showLastLogin as
	 * it was. An empty closeText makes updateView use the default close string.
	 */
	public void showResult(String message, boolean success, String closeText, CloseListener listener) {
		if (message != null) {
			this.message = message;
		}
		this.success = success;
		this.closeListener = listener;
		this.closeText = closeText;
		this.leftButtonText = "";
		this.leftButtonState = 0;

		updateView();
	}

	/**
	 * closeText is not changed here, so a label set by an earlier showResult stays on the close
	 * button.
	 */
	public void showResultWithLastLogin(String message, boolean success, boolean showLastLogin, String leftButtonText, int leftButtonState, CloseListener listener) {
		if (message != null) {
			this.message = message;
		}
		this.success = success;
		this.closeListener = listener;
		this.showLastLogin = showLastLogin;
		this.leftButtonText = leftButtonText;
		this.leftButtonState = leftButtonState;

		updateView();
	}

	/**
	 * Only stores the text; it reaches the view at the next updateView, so call it before a show
	 * method or before the content is built.
	 */
	public void setSubMessage(String message) {
		this.subMessage = message;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_close:
			dismiss();
			((MainActivity) getActivity()).dispatchToFragments(success ? 509 : 510, v);
			if (closeListener != null) {
				closeListener.onClosed();
			}
			break;
		case R.id.button_left:
			dismiss();
			((MainActivity) getActivity()).dispatchToFragments(517, v);
			if (closeListener != null) {
				closeListener.onClosed();
			}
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

	private void updateView() {
		try{
			if (isAdded()) {
				userSettings = ((MainActivity) getActivity()).getAppSettings();
				// The account is read from the app settings by key and is used only for the
				// last-login text.
				PlainIntentE account = (PlainIntentE) userSettings.getParcelableExtra("aa01");

				successIcon.setVisibility(success ? View.VISIBLE : View.GONE);
				failIcon.setVisibility(success ? View.GONE : View.VISIBLE);
				// The line shows only when both flags are true, but its text is filled in whenever
				// showLastLogin is set.
				lastLoginView.setVisibility(success && showLastLogin ? View.VISIBLE : View.GONE);
				if (showLastLogin) {
					lastLoginView.setText(getString(R.string.cms_last_login_time) + " " + account.getStringExtra("aa2"));
				}
				closeButton.setText(closeText.isEmpty() ? getString(R.string.close) : closeText);
				messageView.setTextColor(success ? getResources().getColor(R.color.cms_common_blue) : getResources().getColor(R.color.cms_common_red));
				messageView.setText(message);
				if (subMessage != null && !subMessage.isEmpty()) {
					subMessageView.setVisibility(View.VISIBLE);
					subMessageView.setText(subMessage);
				} else {
					subMessageView.setVisibility(View.GONE);
				}

				// The left button is only shown for state 1
				switch (leftButtonState) {
					case 1:
						leftButton.setText(leftButtonText);
						leftButton.setVisibility(View.VISIBLE);
						break;
					default:
						leftButton.setText("");
						leftButton.setVisibility(View.GONE);
				}
			}
		}catch (Exception e){
			Util.logException(e);
		}
	}
}
