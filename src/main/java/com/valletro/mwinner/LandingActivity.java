package com.valletro.mwinner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valletro.cms.R;

/**
 * In-app browser for the bundle's "message" URL. Mail, SMS, phone and Play store links go to other
 * apps. URLs ending in .mp4 or .3gp play in the VideoView in place of the web view.
 */
public class LandingActivity extends Activity implements View.OnClickListener {

	private String url;
	/**
	 * Read from the boolean "source" extra. True selects the tablet scale or the QNX zoom setup,
	 * and false always turns on zoom and the wide viewport.
	 */
	private boolean external = false;
	/**
	 * Set true only after a mailto, sms or Play store link is handed to another app from
	 * shouldOverrideUrlLoading; onPageStarted then skips its own checks.
	 */
	private boolean urlHandled = false;
	private boolean landscapeEnabled = true;
	/**
	 * Set once onStart has used the URL, so later onStart calls, with url cleared, do not finish
	 * the activity.
	 */
	private boolean loaded = false;

	private View containerLayout;
	private Button backButton, forwardButton, refreshButton;
	private View videoLayout;
	private VideoView videoView;
	private MediaController mediaController;
	private WebView webView;

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			// The buttons follow the WebView history after every finished page.
			backButton.setEnabled(view.canGoBack());
			forwardButton.setEnabled(view.canGoForward());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Loads started with loadUrl do not pass through shouldOverrideUrlLoading, so the
			// first page is checked here too.
			if (!urlHandled) {
				if (url.startsWith("telprompt:")) {
					// Turns "telprompt:123" into "tel:123" so the tel branch below handles it.
					url = url.replace("telprompt:", "tel:");
				}

				Uri uri = Uri.parse(url);
				if ((uri.getScheme() != null && uri.getScheme().equals("mailto")) || (uri.getScheme() != null && uri.getScheme().equals("sms"))) {
					final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// SMS app not supported. Simply ignore this exception.
					}
					// finish runs even when no app took the intent, so the page closes either way.
					finish();
					return;
				}

				if (uri.getScheme() != null && uri.getScheme().equals("tel")) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// Call app not supported. Simply ignore this exception.
					}
					finish();
					return;
				}

				if (uri.getHost() != null && uri.getHost().equals("play.google.com")) {
					String id = uri.getQueryParameter("id");

					if (id != null) {
						// On QNX the page keeps loading, and elsewhere the activity finishes. A
						// link with an id returns here in both cases, while one without an id
						// falls through to the video check.
						if (Util.isQnxOs()) {
							// Don't redirect to Google Play App Store
						} else {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
							} catch (ActivityNotFoundException e) {
								// Market App not supported. Simply ignore this exception.
							}
							finish();
						}
						return;
					}
				}
				
				// The suffix test ignores case, so "CLIP.MP4" also plays in the VideoView. The
				// navigation buttons are disabled while the web view is hidden.
				if (url.toLowerCase().endsWith(".mp4") || url.toLowerCase().endsWith(".3gp")) {
					Uri videoUrl = Uri.parse(url);
					videoView.setVideoURI(videoUrl);
					videoLayout.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					videoView.start();

					backButton.setEnabled(false);
					forwardButton.setEnabled(false);
					refreshButton.setEnabled(false);
				}
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("telprompt:")) {
				url = url.replace("telprompt:", "tel:");
			}

			Uri uri = Uri.parse(url);
			// Returning true keeps the WebView from loading the link. If no app takes the intent,
			// false lets the WebView try the link itself.
			if ((uri.getScheme() != null && uri.getScheme().equals("mailto")) || (uri.getScheme() != null && uri.getScheme().equals("sms"))) {
				final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

				try {
					startActivity(intent);
					finish();
					urlHandled = true;
					return true;
				} catch (ActivityNotFoundException e) {
					// SMS app not supported. Simply ignore this exception.
				}

				return false;
			}

			if (uri.getScheme() != null && uri.getScheme().equals("tel")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				try {
					startActivity(intent);
					finish();
					return true;
				} catch (ActivityNotFoundException e) {
					// Call app not supported. Simply ignore this exception.
				}

				// Return false means that this method doesn't handle the url
				// and it should be handled by WebView.
				return false;
			}

			if (uri.getHost() != null && uri.getHost().equals("play.google.com")) {
				String id = uri.getQueryParameter("id");

				if (id != null) {
					if (Util.isQnxOs()) {
						// Don't redirect to Google Play App Store
						return super.shouldOverrideUrlLoading(view, url);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
							finish();
							urlHandled = true;
							return true;
						} catch (ActivityNotFoundException e) {
							// Market App not supported. Simply ignore this exception.
							e.printStackTrace();
							return false;
						}
					}
				}
			}
			
			if (url.toLowerCase().endsWith(".mp4") || url.toLowerCase().endsWith(".3gp")) {
				Uri videoUrl = Uri.parse(url);
				videoView.setVideoURI(videoUrl);
				videoLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				videoView.start();

				backButton.setEnabled(false);
				forwardButton.setEnabled(false);
				refreshButton.setEnabled(false);
				
				// Returns true because the VideoView, not the WebView, now shows the link.
				return true;
			}

			// Any other URL loads in the WebView itself.
			return false;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = AppSettingsStore.loadAppSettings(this);
		Util.setAppLanguage(getBaseContext(), intent.getIntExtra("language", 2));

		if (getIntent() != null) {
			Bundle bundle = getIntent().getBundleExtra("bundle");
			if (bundle != null) {
				url = bundle.getString("message");
				external = bundle.getBoolean("source");
				Util.logMessage("LandingActivity", "mUrl: " + url);
				// Defaults to true, so rotation follows the sensor when the extra is absent.
				landscapeEnabled = bundle.getBoolean("landscape_enabled", true);
			}
		}

		if (landscapeEnabled) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.fragment_landing);
		containerLayout = findViewById(R.ViewIds.layout_landing_container);
		refreshButton = (Button) findViewById(R.ViewIds.button_refresh);
		backButton = (Button) findViewById(R.ViewIds.button_back);
		forwardButton = (Button) findViewById(R.ViewIds.button_forward);
		webView = (WebView) findViewById(R.ViewIds.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		Util.removeJsInterfaces(webView);
		if (external) {
			if (getString(R.string.is_tablet).equals("true")) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// On tablets the initial scale is the shared AppUrls value.
				webView.setInitialScale(AppUrls.initialScale);
			// Enable zooming of external links.
			} else if (Util.isQnxOs()) {
				// Enabling build-in zooming
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setBuiltInZoomControls(true);
				
				// Forcing the full width that the page will be loaded
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// setInitialScale takes a percentage, so density 2.0 gives 100 and density 1.5
				// gives 75.
				webView.setInitialScale((int) (50 * dm.density));
			}
		} else {
			// Enabling build-in zooming
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			
			// Forcing the full width that the page will be loaded
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}
		
		webView.setWebChromeClient(new WebChromeClient());
		videoLayout = findViewById(R.ViewIds.layout_video);
		videoView = (VideoView) findViewById(R.ViewIds.video_view);
		// Passing false leaves the fast-forward and rewind buttons out of the controller.
		mediaController = new MediaController(this, false);

		// Avoid form auto fill
		webView.getSettings().setSavePassword(false);

		// The client is set here, but no URL loads until onStart.
		webView.setWebViewClient(webViewClient);
		webView.requestFocus(View.FOCUS_DOWN);

		// Footer clicks reach onClick but match no case, so they are consumed with no effect.
		findViewById(R.ViewIds.layout_landing_footer).setOnClickListener(this);
		findViewById(R.ViewIds.button_close).setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);

		videoView.setMediaController(mediaController);
		mediaController.setAnchorView(videoView);
		mediaController.setMediaPlayer(videoView);
		
		
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.ViewIds.button_close:
			finish();
			break;
		case R.ViewIds.button_refresh:
			webView.reload();
			break;
		case R.ViewIds.button_back:
			webView.goBack();
			break;
		case R.ViewIds.button_forward:
			webView.goForward();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A null url with loaded false means no URL came in the bundle, so there is nothing to
		// show.
		if (url == null) {
			if (!loaded) {
				finish();
			}
		} else {
			if (url.toLowerCase().endsWith(".mp4") || url.toLowerCase().endsWith(".3gp")) {
				Uri videoUrl = Uri.parse(url);
				videoView.setVideoURI(videoUrl);
				videoLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				videoView.start();
				
				backButton.setEnabled(false);
				forwardButton.setEnabled(false);
				refreshButton.setEnabled(false);
			} else {
				webView.loadUrl(url);
			}
			// Clearing url makes the load happen only once, so coming back from the background
			// keeps the current page.
			url = null;
			loaded = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = AppSettingsStore.loadAppSettings(this);
		// The language is applied again each time the activity resumes, with 2 when no value is
		// stored.
		Util.setAppLanguage(getBaseContext(), intent.getIntExtra("language", 2));
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides and destroys the view and drops the reference after the activity is destroyed.
		if (webView != null) {
			webView.setVisibility(View.GONE);
			webView.destroy();
			webView = null;
		}
	}

}
