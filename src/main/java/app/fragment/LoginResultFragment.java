/*
 * Shows the login message from the activity's user session as HTML in a WebView under a
 * login-success title. Each onResume wraps the message in a page with a viewport tag and loads it
 * again. Link taps are routed by scheme: web and scheme-less URLs open full-screen page 52 in the
 * app, tel and mailto go to dialer and mail apps, and other schemes are dropped. It sends no
 * requests, and only the close button acts, by imitating Back.
 */
package app.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

public class LoginResultFragment extends BaseFragment implements
		View.OnClickListener {
	private WebView mWebView;
	private TextView mTextViewTitle;
	private Button mButtonSetting;
	private Button mButtonClose;

	private View mViewUpArrow;

	/**
	 * Every path returns true, so the WebView never loads a tapped link itself. Scheme-less links
	 * fall through to the final return after opening the in-app page, and mwinner links are
	 * ignored.
	 */
	private WebViewClient mWebClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView,
				String url) {

			Uri uri = Uri.parse(url);
			if (uri.getScheme() == null) {
				Bundle args = new Bundle();
				args.putString("message", url);
				((MainActivity) getActivity()).handleFullScreenRequest(
						52, args,
						R.ViewIds.container_landing);
			} else if (uri.getScheme().equals("mwinner")) {
				return true;
			} else if (uri.getScheme().equals("tel")) {
				// Dialing starts only if some app resolves the intent, so startActivity is never
				// called without a handler.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);

				if (callIntent.resolveActivity(getActivity()
						.getPackageManager()) != null) {
					startActivity(callIntent);
				}

				return true;
			} else if (uri.getScheme().equals("mailto")) {
				Intent mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.setType("message/rfc822");
				mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { uri
						.getSchemeSpecificPart() });
				if (mailIntent.resolveActivity(getActivity()
						.getPackageManager()) != null) {
					startActivity(Intent.createChooser(mailIntent, "email via"));
				}
				return true;
			} else if (uri.getScheme().equals("http")
					|| uri.getScheme().equals("https")) {
				Bundle args = new Bundle();
				args.putString("message", url);
				((MainActivity) getActivity()).handleFullScreenRequest(
						52, args,
						R.ViewIds.container_landing);
				return true;
			}

			return true;
		}
	};

	/**
	 * Returns null because this screen makes no requests.
	 */
	@Override
	protected PairedFlagIntent createRequest(int actionIndex) {
		return null;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		// Inflates fragment_market_overview and caches its web view, title, buttons and arrow
		// view.
		View v = inflater.inflate(R.layout.fragment_market_overview, container,
				false);

		mWebView = (WebView) v.findViewById(R.ViewIds.web_view);
		mTextViewTitle = (TextView) v.findViewById(R.ViewIds.text_view_title);
		mButtonSetting = (Button) v.findViewById(R.ViewIds.button_setting);
		mButtonClose = (Button) v.findViewById(R.ViewIds.button_close);

		mViewUpArrow = v.findViewById(R.ViewIds.view_up_arrow);

		return v;
	}

	@Override
	protected void initViews(View fragmentView) {

	}

	/**
	 * Only phones that are not QNX get a wide viewport. Tablets set the initial scale to density
	 * times 100, so density 2.0 gives 200, and QNX uses density times 50. The settings button is
	 * hidden and onClick ignores it. The up arrow is hidden by setting its width to 0.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void bindListeners(View fragmentView) {

		if ((!this.getString(R.string.is_tablet).equals("true"))
				&& (!Util.isQnxOs())) {
			mWebView.getSettings().setUseWideViewPort(true);
		}
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setJavaScriptEnabled(true);
		Util.removeJsInterfaces(mWebView);
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		if (this.getString(R.string.is_tablet).equals("true")) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			mWebView.setInitialScale((int) (metrics.density * 100));
		} else if (Util.isQnxOs()) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			mWebView.setInitialScale((int) (metrics.density * 50));

		}

		mWebView.setWebViewClient(mWebClient);
		mWebView.getSettings().setSavePassword(false);
		mWebView.setBackgroundColor(getResources().getColor(
				ResourceIdSets.idSet1[Util.themeIndex]));

		mTextViewTitle.setText(R.string.login_success);

		mButtonSetting.setVisibility(View.INVISIBLE);
		mButtonSetting.setOnClickListener(this);

		mButtonClose.setOnClickListener(this);

		ViewGroup.LayoutParams paramas = mViewUpArrow.getLayoutParams();
		paramas.width = 0;
		mViewUpArrow.setLayoutParams(paramas);
		mViewUpArrow.requestLayout();
	}

	@Override
	public void onClick(final View v) {
		MainActivity activity = (MainActivity) getActivity();
		switch (v.getId()) {
			case R.ViewIds.button_close: {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				break;
			}
		}
	}

	/**
	 * The session message is placed into the body without escaping and loaded as UTF-8 HTML.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MainActivity mainActivity = (MainActivity) getActivity();
		String text = String
				.format("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><meta charset=\"UTF-8\"></head><body>%1$s</body></html>",
						mainActivity.getUserSession().getStringExtra(
								"message"));
		mWebView.loadData(text, "text/html; charset=UTF-8", "UTF-8");
	}
}
