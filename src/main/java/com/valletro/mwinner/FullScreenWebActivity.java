/*
 * Shows a chart page for the URL in the intent's "bundle" extra, with a main title, a sub title
 * and back, quote and refresh buttons. onCreate applies the stored language and theme, reads
 * source, symbol, message and titles, and wires the view and buttons. The view later calls
 * loadChart with its size: source 24 loads the message as given, source 22 loads it rewritten by
 * applyScreenSize, and any other source loads nothing. The quote button stores the symbol in the
 * saved search and chart settings before finishing.
 */
package com.valletro.mwinner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.view.ChartWebView;

import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;

import app.theme.ResourceIdSets;

/**
 * Full-screen page that shows the "message" URL in a ChartWebView. Nothing is loaded here; the
 * page loads in loadChart(width, height), because source 22 needs the view's width and height written into its
 * URL first.
 */
public class FullScreenWebActivity extends Activity implements View.OnClickListener, ChartWebView.ChartWebViewListener {

	private ChartWebView webView;
	private TextView mainTitleView;
	private TextView subTitleView;
	private Button backButton, hkQuoteButton, refreshButton;

	private String message;
	private String mainTitle;
	private String subTitle;
	/**
	 * Picks the load path in loadChart, and 22 also hides the quote and refresh buttons. It stays
	 * 0 when no bundle arrives, so nothing is loaded.
	 */
	private int source;
	private int symbol;
	/**
	 * Set by loadChart before applyScreenSize reads them; both are 0 until then.
	 */
	private int screenHeight;
	private int screenWidth;
	/**
	 * Loaded once in onCreate and written back when the quote button is pressed.
	 */
	private SearchHistoryIntent settings;
	private TeletextIntent chartSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = AppSettingsStore.loadAppSettings(this);
		chartSettings = AppSettingsStore.loadChartSettings(this);
		Util.setAppLanguage(getBaseContext(), settings.getIntExtra("language", 2));
		Util.applyTheme(this, settings.getIntExtra("theme", 2));

		// Without a bundle every field keeps its default, so message stays null and onStart
		// finishes the activity.
		if (getIntent() != null) {
			Bundle bundle = getIntent().getBundleExtra("bundle");
			if (bundle != null) {
				source = bundle.getInt("source");
				symbol = bundle.getInt("symbol");
				message = bundle.getString("message");
				mainTitle = bundle.getString("main_title");
				subTitle = bundle.getString("sub_title");
			}
		}

		setContentView(R.layout.activity_full_screen_web);
		webView = (ChartWebView) findViewById(R.ViewIds.chart_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setChartWebViewEventListener(this);
		webView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));

		if (getString(R.string.is_tablet).equals("true")) {
			webView.setInitialScale(AppUrls.initialScale);
		}

		mainTitleView = (TextView) findViewById(R.ViewIds.text_view_main_title);
		mainTitleView.setText(mainTitle);

		subTitleView = (TextView) findViewById(R.ViewIds.text_view_sub_title);
		subTitleView.setText(subTitle);

		backButton = (Button) findViewById(R.ViewIds.button_back);
		backButton.setOnClickListener(this);

		hkQuoteButton = (Button) findViewById(R.ViewIds.button_hk_quote);
		hkQuoteButton.setOnClickListener(this);

		refreshButton = (Button) findViewById(R.ViewIds.button_refresh);
		refreshButton.setOnClickListener(this);

		if (source == 22) {
			hkQuoteButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = AppSettingsStore.loadAppSettings(this);
		Util.setAppLanguage(getBaseContext(), intent.getIntExtra("language", 2));
		refreshState();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreate, so a null message closes the page before anything is shown.
		if (message == null) {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.ViewIds.button_back:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.ViewIds.button_hk_quote:
			// The symbol goes back in the result intent even though the result code is
			// RESULT_CANCELED. It is also saved as the latest search and as the chart's stock_id
			// string, e.g. symbol 5 becomes "5".
			Intent intent = new Intent();
			intent.putExtra("symbol", symbol);
			settings.addLatestSearch(symbol);
			settings.putExtra("last_quote", symbol);
			AppSettingsStore.saveLatestSearch(this, settings);
			chartSettings.putExtra("from_page", 0);
			chartSettings.putExtra("stock_id", symbol + "");
			AppSettingsStore.saveStockIds(this, chartSettings);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			break;
		case R.ViewIds.button_refresh:
			refreshState();
			webView.reload();
			break;
		default:
			break;
		}
	}

	private void refreshState() {
		// Intentionally empty.
	}

	/**
	 * Apply parameter "width" and "height" to the original url.
	 * @return new url with width and height, or an empty string if the scheme is not "mwinner"
	 */
	private String applyScreenSize(String oldUrl) {
		Uri uri = Uri.parse(oldUrl);
		String url = "";
		String newUrl = "";
		if (uri.getScheme() != null && uri.getScheme().equals("mwinner")) {
			url = uri.getQueryParameter("url");
			newUrl = url.replaceAll("width=[0-9]+", "width=" + screenWidth).replaceAll("height=[0-9]+", "height=" + screenHeight);
		}
		return newUrl;
	}

	@Override
	public void loadChart(int screenWidth, int screenHeight) {
		// The size is stored before the switch because applyScreenSize reads these fields, not the
		// arguments.
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;

		switch(source) {
		case 24:
			webView.loadUrl(message);
			break;
		case 22:
			webView.loadUrl(applyScreenSize(message));
			break;
		default:
			break;
		}
	}

}
