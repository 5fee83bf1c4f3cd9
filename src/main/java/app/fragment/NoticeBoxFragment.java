/*
 * Shows the latest notice-box message in a WebView and records it as read. onPreCreateView copies
 * the activity's latest notice id into the app settings and saves them. createView and
 * bindListeners set up the WebView differently for phones, tablets and QNX. Each onResume reloads
 * the page from a URL built from theme, language, platform and that id. The close button and
 * onDestroy hand control back to MainActivity: the button through a simulated back key, and
 * onDestroy by restoring the default orientation.
 */
package app.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

/**
 * 通知版
 * 
 *
 */
public class NoticeBoxFragment extends BaseFragment implements
										OnClickListener {

	/**
	 * App settings object from MainActivity, filled in onPreCreateView; buildNoticeUrl reads its
	 * language index, so it has to be set before onResume loads the page.
	 */
	private SearchHistoryIntent intent;
	private WebView webView;
	private Button closeButton;
	
	/**
     * 建構URL
     */
    private String buildNoticeUrl() {
    	String url;
    	
    	// Maps Util.themeIndex to the page's style parameter: 0 gives 3, 1 gives 4, 2 gives 6 and
    	// 3 gives 5; any other index keeps the default 3.
    	int style = 3;
    	switch (Util.themeIndex) {
		case 0 :
			style = 3;
			break;
		case 1 :
			style = 4;
			break;
		case 2 :
			style = 6;
			break;
		case 3 :
			style = 5;
			break;
		}
    	
    	// The language index defaults to 2 when the settings lack one. Example: theme 2 with
    	// language index 0 gives
    	// noticeBoxUrl?language=<languageCodes[0]>&style=6&platform=android, and the message id is
    	// appended next.
    	url = AppUrls.noticeBoxUrl + "?language=" + AppUrls.languageCodes[intent.getIntExtra("language", 2)] + "&style=" + style + "&platform=android";
    	
    	url += "&id=" + ((MainActivity) getActivity()).getAppInfo().getStringExtra("latest_notice_box_msg_id");
    	
    	// Tablets and QNX get enableviewport=0; these are the same devices for which createView
    	// skips the wide-viewport setup.
    	if ( getString(R.string.is_tablet).equalsIgnoreCase("true") || Util.isQnxOs() ) {
    		url += "&enableviewport=0";
    	}
    	
    	Util.logMessage("NoticeBoxFragment", "url: " + url);
        return url;
    }
	
	
	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#createRequest(int)
	 */
	@Override
	protected PairedFlagIntent createRequest(int index) {
		return null;
	}

	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#createView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notice_box, container, false);

		webView = (WebView) view.findViewById(ViewIds.web_view);
		// On phones, wide viewport with overview mode fits the page to the screen width; tablets
		// and QNX instead get a fixed initial scale in bindListeners.
		if(!getString(R.string.is_tablet).equals("true") && !Util.isQnxOs()){			
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);  
			webView.setScrollbarFadingEnabled(false);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		Util.removeJsInterfaces(webView);
		
		closeButton = (Button) view.findViewById(ViewIds.button_notice_box_close);
		
		return view;
	}

	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#initViews(android.view.View)
	 */
	@Override
	protected void initViews(View view) {
		/*
		 * Do nothing
		 */
	}

	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#onPreCreateView(android.os.Bundle)
	 */
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		MainActivity mainActivity = (MainActivity) getActivity();
		// The same settings object is changed and saved here, so the shown message id is stored as
		// the latest read one before the page appears.
		intent = ((MainActivity) getActivity()).getAppSettings();
		intent.putExtra("latest_read_notice_box_id", mainActivity.getAppInfo().getStringExtra("latest_notice_box_msg_id"));
		AppSettingsStore.saveLatestReadNoticeBoxId( mainActivity, intent );
	}

	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#bindListeners(android.view.View)
	 */
	@Override
	protected void bindListeners(View view) {
		
		// setInitialScale takes a percentage, scaled here by screen density: at density 2.0 a
		// tablet gets 200 and a QNX device gets 100.
		if ( getString(R.string.is_tablet).equals("true") ) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			webView.setInitialScale( (int) (100f * metrics.density) );
		} else if ( Util.isQnxOs() ) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			webView.setInitialScale( (int) (50f * metrics.density) );
		}
		webView.getSettings().setSavePassword(false);
		// Navigations started by the page are loaded in this same WebView, and returning true
		// marks each one as handled.
		webView.setWebViewClient( new WebViewClient() {
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url);
	            return true;
	        }
		});
		// The background colour comes from idSet1 at the current theme index, so the area behind
		// the page matches the app theme.
		webView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
		
		closeButton.setOnClickListener(this);
		
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case ViewIds.button_notice_box_close :
			((MainActivity) getActivity()).onKeyDown(KeyEvent.KEYCODE_BACK, null);
			break;
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The WebView is stopped, its client detached and the view destroyed before the fragment
		// goes; setting the field to null keeps this block from running a second time.
		if ( webView != null ) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
		MainActivity a = (MainActivity) getActivity();
		// Restores the activity's default orientation when the notice page is torn down.
		a.setRequestedOrientation(getDefaultOrientation());
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		
		// The page reloads on every resume, so it reflects the current theme, language and latest
		// message id.
		webView.loadUrl(buildNoticeUrl());
		
		super.onResume();
	}
	
}
