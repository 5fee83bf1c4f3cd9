/*
 * Loads a futures demo page into a WebView. The page URL carries a style derived from the current
 * theme index and a language code from settings. On tablets the view gets a fixed initial scale
 * and the URL turns the viewport off. JavaScript interfaces are removed from the WebView before
 * the URL loads.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;

public class RtFutureDemoFragment extends BaseFragment {
	
	private SearchHistoryIntent settings;
	
	private WebView webView;
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView =
                inflater.inflate(R.layout.fragment_rt_future_demo, container, false);
        
        webView = (WebView) rootView.findViewById(R.id.web_view);

        return rootView;
	}
    
    @Override
	protected void initViews(View view) {
    	String isTablet = getString(R.string.is_tablet);
		// The "is_tablet" resource string is compared exactly here but without regard to case in
		// buildUrl.
		if (isTablet.equals("true")) {
			webView.setInitialScale(AppUrls.initialScale);
			
		}
	}
	
	@Override
    protected PairedFlagIntent createRequest(int index) {
    	
    	return null;
    }
    
    @Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);

		MainActivity activity = ((MainActivity) getActivity());
		settings = activity.getAppSettings();
	}
    
    @Override
	protected void bindListeners(View view) {
    	
    	// Clears the WebView's JavaScript interfaces before any page content runs.
    	Util.removeJsInterfaces(webView);
    	
    	webView.loadUrl(buildUrl());
	}
    
    public String buildUrl() {
    	
    	StringBuilder sb = new StringBuilder();
    	String url = "";
    	
    	int style = 0;
    	// Map the current theme to the page style
    	switch (Util.themeIndex) {
		case 0:
			style = 3;
			break;
		case 1:
			style = 4;
			break;
		case 2:
			style = 6;
			break;
		case 3:
			style = 5;
			break;
		default:
			style = 3;
			break;
		}
    	url = AppUrls.productFuturesDemoUrl + "&style=" + String.valueOf(style);
    	
    	sb.append(url);
		sb.append("&language=");
		// The language setting, default 2, indexes AppUrls.languageCodes, so a value outside that
		// array throws.
		sb.append(AppUrls.languageCodes[settings.getIntExtra("language", 2)]);
		
		String isTablet = getString(R.string.is_tablet);
		if (isTablet.equalsIgnoreCase("true")) {
			sb.append("&enableviewport=0");
		}
		
		url = sb.toString();
		
		return url;
    }
}
