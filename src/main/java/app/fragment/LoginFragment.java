/*
 * Runs a sign-in screen that reads and writes the activity's shared settings object, fetched in
 * onPreCreateView before any view code uses it. The login click checks both fields, saves the
 * remember choice and typed ID, and sends a request with the trimmed ID and an MD5 hex of the
 * password. The reply comes back through onResponse, which saves login state and shows a dialog or
 * full-screen page. Dismissing that dialog calls onDismiss, which leaves the screen. Between
 * onResume and onPause a global layout listener shifts the background up while the visible frame
 * is more than 100 pixels shorter than the root view.
 */
package app.fragment;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.config.NetUtil;
import app.data.SearchHistoryIntent;
import app.model.AccountInfo;
import app.model.PairedFlagIntent;
import app.model.Response;

public class LoginFragment extends BaseFragment implements View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener, DialogInterface.OnDismissListener {

	private Button mButtonLogin;
	private Button mButtonCancel;

	private ToggleButton mToggleButtonRemember;

	private EditText mEditTextEmail;
	private EditText mEditTextPassword;

	private TextView mTextViewForgetPassword;

	/**
	 * The activity's settings object, assigned in onPreCreateView; a putExtra here changes only
	 * memory until the matching AppSettingsStore call saves that field.
	 */
	private SearchHistoryIntent mSettingsIntent;

	/**
	 * Emptied of its child views in onPause.
	 */
	private LinearLayout mLayoutGuide;

	private View mLayoutLogin;

	/**
	 * The view whose top margin onGlobalLayout moves.
	 */
	private View mLayoutLoginBackground;

	private ImageView mImgDefaultLoginSkin;

	/**
	 * Builds the forgotten-password page URL from a theme-derived style number and the language
	 * code indexed by the saved language setting. For example, themeIndex 2 gives style 6, and
	 * language 0 picks AppUrls.languageCodes[0]. When the is_tablet string resource is true,
	 * enableviewport=0 is added.
	 */
	private String buildLoginUrl() {
		// Theme indexes outside 0 to 3 keep the default of 3; onClick repeats this same mapping
		// for the login request.
		int styleNumber = 3;
		switch (Util.themeIndex) {
			case 0: {
				styleNumber = 3;
				break;
			}
			case 1: {
				styleNumber = 4;
				break;
			}
			case 2: {
				styleNumber = 6;
				break;
			}
			case 3: {
				styleNumber = 5;
				break;
			}
		}
		String url;
		url = AppUrls.forgetPasswordUrl + "&style=" + styleNumber
				+ "&language="
				+ AppUrls.languageCodes[mSettingsIntent.getIntExtra(
						"language", 0)];
		if (getString(R.string.is_tablet).equalsIgnoreCase("true")) {
			url += "&enableviewport=0";
		}
		return url;
	}

	/**
	 * Only requests with high part 4 are handled, which is the value createRequest sets for action
	 * 0. Status 1011 opens full-screen page 59 with the account's email, ID and password. Status 0
	 * completes the login. Any other status, including a missing one (default 5), is treated as a
	 * failure.
	 */
	@Override
	public void onResponse(final Response response) {

		final PairedFlagIntent request = response.getParcelableExtra("request");

		Util.logMessage("LoginFragment",
				"onResponse:" + request.getHighPart());

		switch (request.getHighPart()) {
			case 4: {

				switch (response.getIntExtra("status", 5)) {
					case 1011:
						// The account is the first element of the body list.
						final AccountInfo unverifiedAccountInfo = (AccountInfo) response
								.getParcelableArrayListExtra("body")
								.get(0);
						Util.logMessage("LoginFragment",
								"EMAIL:" + unverifiedAccountInfo.getStringExtra("email"));
						Bundle unverifiedArgs = new Bundle();
						unverifiedArgs.putString(
								"message",
								unverifiedAccountInfo
										.getStringExtra("email"));
						unverifiedArgs.putString(
								"name",
								unverifiedAccountInfo
										.getStringExtra("user_id"));
						unverifiedArgs.putString(
								"password",
								unverifiedAccountInfo
										.getStringExtra("password"));
						((MainActivity) getActivity()).handleFullScreenRequest(
								59,
								unverifiedArgs, R.ViewIds.container_landing);
						break;

					case 0: {

						final AccountInfo accountInfo = (AccountInfo) response
								.getParcelableArrayListExtra("body")
								.get(0);

						((MainActivity) getActivity())
								.setLoginIntent(accountInfo);

						// Runs only when an earlier login ID is stored. If a different user logs
						// in while aacloud auto-backup is on, backup is switched off and saved,
						// and the in-memory flag that onKeyEvent checks is set so it shows a reset
						// notice.
						if (mSettingsIntent
								.getStringExtra("last_login_id") != null) {
							// Example: stored ID a, new ID b, backup true gives true; the same ID,
							// or backup false, gives false.
							boolean isAccountChanged = (!accountInfo
									.getStringExtra("user_id")
									.equals(mSettingsIntent
											.getStringExtra("last_login_id"))
									&& mSettingsIntent
											.getBooleanExtra(
													"aacloud_auto_backup",
													false) ? true : false);
							mSettingsIntent
									.putExtra(
											"flag_show_different_account_login_aacloud_msg",
											isAccountChanged);
							if (isAccountChanged) {
								mSettingsIntent.putExtra(
										"aacloud_auto_backup",
										false);
								AppSettingsStore.saveAacloudAutoBackup(
										getActivity(), mSettingsIntent);
							}
						}

						// The new ID is written only after the comparison above, because that
						// comparison needs the previous value.
						mSettingsIntent
								.putExtra(
										"last_login_id",
										accountInfo
												.getStringExtra("user_id"));
						AppSettingsStore.saveLastLoginId(getActivity(),
								mSettingsIntent);

						mSettingsIntent
								.putExtra(
										"password",
										accountInfo
												.getStringExtra("password"));
						AppSettingsStore.savePassword(getActivity(),
								mSettingsIntent);

						// Each value is put and then saved on its own, so each AppSettingsStore
						// call persists the field just set.
						mSettingsIntent.putExtra("is_login",
								true);
						AppSettingsStore.saveIsLogin(getActivity(),
								mSettingsIntent);

						mSettingsIntent
								.putExtra(
										"user_access_level",
										accountInfo
												.getIntExtra("access_level", 0));
						AppSettingsStore.saveUserAccessLevel(getActivity(),
								mSettingsIntent);

						Util.logMessage("LoginFragment",
								"USER_ID:"
										+ accountInfo
												.getStringExtra("user_id"));
						Util.logMessage("LoginFragment",
								"ACCESS_LEVEL:"
										+ accountInfo
												.getIntExtra("access_level", 0));
						Util.logMessage("LoginFragment",
								"FUTURE:"
										+ accountInfo
												.getBooleanExtra("future", false));
						Util.logMessage("LoginFragment",
								"TEN_DEPTH:"
										+ accountInfo
												.getBooleanExtra("ten_depth", false));

						// refreshMenu runs before hasFullAccess is checked and before event 55 is
						// sent.
						MainActivity activity = (MainActivity) getActivity();
						activity.refreshMenu();

						if (activity.hasFullAccess()) {
							mSettingsIntent.setBasicQuoteShortcutFirst();
							AppSettingsStore.saveMenuContainBasicQuote(
									activity, mSettingsIntent);
						}
						activity.dispatchEvent(55);

						// A non-empty server message opens full-screen page 99 instead of a
						// dialog. Otherwise a dialog is shown, and dismissing it runs onDismiss.
						// In both branches a non-zero access level sets the cookie-changed flag,
						// and access level 0 gets the free-user dialog text.
						if (accountInfo
								.getStringExtra("message") != null
								&& !accountInfo.getStringExtra(
										"message").equals("")) {
							if (accountInfo
									.getIntExtra("access_level", 0) != 0) {
								NetUtil.cookiesChanged = true;
							}
							activity.handleFullScreenRequest(
									99, null,
									R.ViewIds.container_login_msg);
						} else {
							if (accountInfo
									.getIntExtra("access_level", 0) != 0) {
								NetUtil.cookiesChanged = true;
								dialog = Util.buildOneButtonDialog(
										getActivity(),
										getString(R.string.login_success),
										getString(R.string.ok), null);
							} else {
								// show alert to free users
								dialog = Util
										.buildTitledDialog(
												getActivity(),
												getString(R.string.login_success),
												getString(R.string.login_success_free_user_desc),
												getString(R.string.ok), null);
							}
							dialog.setOnDismissListener(this);
							dialog.show();
						}
						break;
					}

					// On failure, is_login becomes false and the access level -1, and both are
					// saved. This dialog has no dismiss listener, so the screen stays open for
					// another try.
					default: {

						dialog = Util.buildOneButtonDialog(getActivity(),
								getString(R.string.login_fail),
								getString(R.string.ok), null);
						dialog.show();
						mSettingsIntent.putExtra("is_login",
								false);
						AppSettingsStore.saveIsLogin(getActivity(),
								mSettingsIntent);
						mSettingsIntent
								.putExtra(
										"user_access_level",
										-1);
						AppSettingsStore.saveUserAccessLevel(getActivity(),
								mSettingsIntent);
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Action index 0 gets high part 4, the value onResponse matches. Any other index returns a
	 * request tagged only with the action name.
	 */
	@Override
	protected PairedFlagIntent createRequest(int actionIndex) {

		final PairedFlagIntent request = new PairedFlagIntent();
		request.setAction("LoginFragment");

		switch (actionIndex) {
			case 0:
				request.setHighPart(4);
				break;

			default:
				break;
		}
		return request;
	}

	/**
	 * Only looks up and caches views; bindListeners later fills them from settings and attaches
	 * the listeners.
	 */
	@Override
	protected View createView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedState) {

		View v = inflater.inflate(R.layout.fragment_login, container, false);

		v.setOnClickListener(this);
		mLayoutLogin = v.findViewById(R.ViewIds.layout_login);
		mLayoutLoginBackground = v
				.findViewById(R.ViewIds.layout_login_background);
		mLayoutGuide = (LinearLayout) v
				.findViewById(R.ViewIds.layout_openx_login_skin);
		mImgDefaultLoginSkin = (ImageView) v
				.findViewById(R.ViewIds.image_view_default_login_skin);
		mButtonLogin = (Button) v.findViewById(R.ViewIds.button_login);
		mButtonCancel = (Button) v.findViewById(R.ViewIds.button_cancel);
		mEditTextEmail = (EditText) v.findViewById(R.ViewIds.edit_text_user_id);
		mEditTextPassword = (EditText) v
				.findViewById(R.ViewIds.edit_text_password);

		mTextViewForgetPassword = (TextView) v
				.findViewById(R.ViewIds.text_view_forget_password);
		mToggleButtonRemember = (ToggleButton) v
				.findViewById(R.ViewIds.toggle_button_remember);
		return v;
	}

	@Override
	protected void initViews(View fragmentView) {

	}

	/**
	 * While the different-account flag is set, the next key event removes the flag so the notice
	 * appears once, shows it with onDismiss attached, and returns true to consume the event.
	 * Otherwise it returns false.
	 */
	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		if (mSettingsIntent
				.getBooleanExtra(
						"flag_show_different_account_login_aacloud_msg",
						false)) {
			mSettingsIntent
					.removeExtra("flag_show_different_account_login_aacloud_msg");
			dialog = Util
					.buildOneButtonDialog(
							getActivity(),
							getString(R.string.login_diff_account_aacloud_auto_backup_reset),
							getString(R.string.ok), null);
			dialog.setOnDismissListener(this);
			dialog.show();
			return true;
		}

		return false;
	}

	/**
	 * The settings must be fetched here because bindListeners and every handler read
	 * mSettingsIntent.
	 */
	@Override
	protected void onPreCreateView(Bundle savedState) {
		super.onPreCreateView(savedState);

		mSettingsIntent = ((MainActivity) getActivity()).getAppSettings();
	}

	/**
	 * Event code 1 is swallowed; every other code goes to the base class.
	 */
	@Override
	public void onReceiveEvent(int eventCode) {
		switch (eventCode) {
			case 1: {
				break;
			}
			default: {
				super.onReceiveEvent(eventCode);
				break;
			}
		}
	}

	/**
	 * Restores the remember toggle from settings and pre-fills the ID field with the stored
	 * user_id only when the toggle is on.
	 */
	@Override
	protected void bindListeners(View fragmentView) {
		if (mSettingsIntent
				.getBooleanExtra("remember_user_id", false)) {
			mToggleButtonRemember.setChecked(true);
		} else {
			mToggleButtonRemember.setChecked(false);
		}

		if (mToggleButtonRemember.isChecked()) {
			mEditTextEmail.setText(mSettingsIntent
					.getStringExtra("user_id"));
		}

		mButtonLogin.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
		mTextViewForgetPassword.setOnClickListener(this);
		mToggleButtonRemember.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.ViewIds.button_login: {
				Util.hideKeyboard(getActivity(), mEditTextEmail);
				// The remember choice and typed ID are saved before validation, so they persist
				// even when the input is rejected.
				mSettingsIntent.putExtra(
						"remember_user_id",
						mToggleButtonRemember.isChecked());
				mSettingsIntent
						.putExtra("user_id", mEditTextEmail
								.getText().toString());
				AppSettingsStore.saveRememberUserId(getActivity(),
						mSettingsIntent);
				AppSettingsStore.saveUserId(getActivity(), mSettingsIntent);
				// A blank or whitespace-only ID or password shows an error dialog and sends
				// nothing.
				if (mEditTextEmail.getText().toString().trim().equals("")
						|| mEditTextPassword.getText().toString().trim()
								.equals("")) {
					dialog = Util.buildOneButtonDialog(getActivity(),
							getString(R.string.login_invalid_input),
							getString(R.string.ok), null);
					dialog.show();
				} else {
					PairedFlagIntent request = getFirstRequest();

					request.putExtra(
							"user_id",
							mEditTextEmail.getText().toString().trim());
					// The password goes into the request as the MD5 hex digest of the trimmed
					// text.
					request.putExtra(
							"password",
							Util.md5Hex(mEditTextPassword.getText().toString()
									.trim()));
					int styleNumber = 3;
					switch (Util.themeIndex) {
						case 0: {
							styleNumber = 3;
							break;
						}
						case 1: {
							styleNumber = 4;
							break;
						}
						case 2: {
							styleNumber = 6;
							break;
						}
						case 3: {
							styleNumber = 5;
							break;
						}
					}
					request.putExtra("style", styleNumber);
					request.putExtra(
							"language",
							mSettingsIntent.getIntExtra(
									"language", 0));
					((MainActivity) getActivity()).sendRequest(request, this);
				}
				break;
			}
			// Cancel imitates a Back key press on the activity.
			case R.ViewIds.button_cancel: {
				((MainActivity) getActivity()).onKeyDown(KeyEvent.KEYCODE_BACK,
						null);
				break;
			}
			// Opens full-screen page 52 with the URL from buildLoginUrl and source set to true.
			case R.ViewIds.text_view_forget_password: {
				MainActivity activity = (MainActivity) getActivity();
				Bundle args = new Bundle();
				args.putString("message", buildLoginUrl());
				args.putBoolean("source", true);
				activity.handleFullScreenRequest(52, args,
						R.ViewIds.container_landing);
				break;
			}
			// Saves the toggle state together with the current ID text right away, not only on
			// login.
			case R.ViewIds.toggle_button_remember: {
				Util.logMessage(
						"LoginFragment",
						"mToggleButtonRemember.isChecked():"
								+ mToggleButtonRemember.isChecked());

				mSettingsIntent.putExtra(
						"remember_user_id",
						mToggleButtonRemember.isChecked());
				mSettingsIntent.putExtra("user_id",
						mEditTextEmail.getText().toString());
				AppSettingsStore.saveRememberUserId(getActivity(),
						mSettingsIntent);
				AppSettingsStore.saveUserId(getActivity(), mSettingsIntent);
				break;
			}

		}

	}

	/**
	 * Runs after the success or different-account dialogs. It imitates Back to leave this screen,
	 * then selects the menu item for the first entry of the page_stack list in settings.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		((MainActivity) getActivity()).onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// the menu's shortcuts back to the page now shown (refreshMenu enabled them all)
		((MainActivity) getActivity()).selectMenuItem(mSettingsIntent.getIntegerArrayListExtra("page_stack").get(0));
	}

	/**
	 * A gap over 100 pixels between the root height and the visible frame moves the background up
	 * by the hidden part below the frame. Example: root 1920 and a visible frame from 0 to 1100
	 * give a gap of 820, so topMargin becomes -(1920 - 1100) = -820. Params are set only when the
	 * margin actually changes, so the layout pass each change triggers does not set them again.
	 */
	@Override
	public void onGlobalLayout() {

		Rect r = new Rect();

		mLayoutLogin.getWindowVisibleDisplayFrame(r);
		int heightDiff = mLayoutLogin.getRootView().getHeight() - (r.bottom - r.top);
		if (heightDiff > 100) {
			// if more than 100 pixels, its probably a keyboard...
			RelativeLayout.LayoutParams paramas = (RelativeLayout.LayoutParams) mLayoutLoginBackground
					.getLayoutParams();
			if (paramas.topMargin == 0) {
				paramas.topMargin = -(mLayoutLogin.getRootView().getHeight() - r.bottom);
				mLayoutLoginBackground.setLayoutParams(paramas);
			}
		} else {
			RelativeLayout.LayoutParams paramas = (RelativeLayout.LayoutParams) mLayoutLoginBackground
					.getLayoutParams();
			if (paramas.topMargin != 0) {
				paramas.topMargin = 0;
				mLayoutLoginBackground.setLayoutParams(paramas);
			}
		}
	}

	/**
	 * Sends event 44 to the activity, removes the listener added in onResume so it is not
	 * registered twice, and empties the guide layout.
	 */
	@Override
	public void onPause() {

		((MainActivity) getActivity())
				.dispatchEvent(44);
		super.onPause();
		mLayoutLogin.getViewTreeObserver().removeGlobalOnLayoutListener(
				this);

		mLayoutGuide.removeAllViews();
	}

	/**
	 * Shows the default skin image, passes the activity's placeholder text with login appended to
	 * onPopupDismissed, and then registers the layout listener that onPause removes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MainActivity mainActivity = (MainActivity) getActivity();
		mImgDefaultLoginSkin.setVisibility(View.VISIBLE);

		int language = mainActivity.getAppSettings().getIntExtra(
				"language", 0);
		String url = mainActivity.getPlaceholderText(
				mainActivity.hasFullAccess(), language);
		url += "login";

		mainActivity.onPopupDismissed(url);

		mLayoutLogin.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Clears both fields so typed credentials are gone when the fragment returns.
	 */
	@Override
	public void onStop() {

		mEditTextEmail.setText("");
		mEditTextPassword.setText("");
		super.onStop();
	}

}
