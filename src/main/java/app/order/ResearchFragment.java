/*
 * Shows a research web page in a WebView and saves files the page offers as downloads through the
 * system download manager. onPreCreateView reads the settings intent from MainActivity before
 * bindListeners uses it. bindListeners reads "category" and "title" from the arguments, sets the
 * header title and configures the WebView in setupWebView. It then loads a URL chosen from the
 * category and the "language" setting, each URL passed through NetUtil.localUrl. The back key
 * steps back through the WebView history before falling through to the base behaviour.
 */
package app.order;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.config.NetUtil;
import app.config.NetUtil;
import app.core2.AppConfig;
import app.data.SearchHistoryIntent;
import app.fragment.BaseFragment;
import app.model.PairedFlagIntent;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.io.File;

public class ResearchFragment extends BaseFragment {

    /**
     * The category number is appended to each of the first three URLs; the last one takes no
     * category.
     */
    public static String researchUrl = "http://" + AppConfig.webHost + "/mobileapp/Research.aspx?catg=";
    public static String researchUrlGb = "http://" + AppConfig.webHost + "/gb/mobileapp/Research.aspx?catg=";
    public static String researchUrlEn = "http://" + AppConfig.webHost + "/en/mobileapp/Research.aspx?catg=";
    public static String researchUrlSecure = "https://" + AppConfig.secureWebHost + "/research";

    private WebView webView;
    /**
     * Falls back to 1 when the arguments have no "category".
     */
    private int category = 1;
    private SearchHistoryIntent intentData;

    private String title = "";

    @Override
    protected PairedFlagIntent createRequest(int accordionId) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_research, container, false);
        webView = (WebView) view.findViewById(R.id.web_view_research);
        return view;
    }

    @Override
    protected void initViews(View view) {

    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // The back key is consumed only when the WebView has a page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyEvent(keyCode, event);
    }

    @Override
    public void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        intentData = ((MainActivity) getActivity()).getAppSettings();
    }

    @Override
    protected void bindListeners(View view) {
        // getArguments must not be null here; "title" may be missing, giving a null title.
        category = getArguments().getInt("category", 1);
        title = getArguments().getString("title");
        ((MainActivity) getActivity()).setHeaderTitle(title);


        setupWebView();

        int language = intentData.getIntExtra("language", 0);
        // Categories below 7 open the language-specific page, the rest the secure research page
        if(category<7){
            // Example: category 3 with language 1 loads researchUrlGb + "3". A language other than
            // 0, 1 or 2 matches no case, so no URL is loaded.
            switch (language) {
                case 0: {
                    Util.logMessage("CMS Research Url", researchUrlEn + category);
                    webView.loadUrl(NetUtil.localUrl(researchUrlEn + category));
                    break;
                }
                case 1: {
                    Util.logMessage("CMS Research Url", researchUrlGb + category);
                    webView.loadUrl(NetUtil.localUrl(researchUrlGb + category));
                    break;
                }
                case 2: {
                    Util.logMessage("CMS Research Url", researchUrl + category);
                    webView.loadUrl(NetUtil.localUrl(researchUrl + category));
                    break;
                }
            }
        }else{
            // Category 7 and above load this URL whatever the language setting.
            Util.logMessage("CMS Research Url", researchUrlSecure);
            webView.loadUrl(NetUtil.localUrl(researchUrlSecure));
        }


    }

    public void setupWebView() {
        webView.getSettings().setSavePassword(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        Util.removeJsInterfaces(webView);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    Uri uri = Uri.parse(url);
                    String domain = uri.getHost();
                    // The WebView cookies for the URL's host are attached to the download request
                    // below, so the download manager sends the same cookies the page uses.
                    String cookies = CookieManager.getInstance().getCookie(domain);

                    // Inside the app's external files folder: the download manager refuses a
                    // destination outside it for apps targeting Android 10 and later.
                    File researchFolder = new File(getContext().getExternalFilesDir(null), "CMS/Research/");
                    if (researchFolder.exists() == false) {
                        // mkdirs also creates the missing parent folder "CMS".
                        researchFolder.mkdirs();
                    }

                    Util.logMessage(className, "onDownloadStart url:" + url);
                    Util.logMessage(className, "onDownloadStart userAgent:" + userAgent);
                    Util.logMessage(className, "onDownloadStart contentDisposition:" + contentDisposition);
                    Util.logMessage(className, "onDownloadStart mimetype:" + mimetype);
                    Util.logMessage(className, "onDownloadStart contentLength:" + contentLength);


                    DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // The stored MIME type is always application/pdf, whatever mimetype the page
                    // reported.
                    request.setMimeType("application/pdf");
                    // The file name is guessed from the URL, content disposition and MIME type,
                    // and the file is placed in the research folder.
                    request.setDestinationUri(Uri.fromFile(new File(researchFolder, URLUtil.guessFileName(url, contentDisposition, mimetype))));
                    request.addRequestHeader("Cookie", cookies);

                    request.allowScanningByMediaScanner();
                    // The notification stays visible after the download completes.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);
                } catch (Exception e) {
                    Util.logMessage(className, "onDownloadStart failed: " + e);
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Download failed", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        WebSettings webSettings = webView.getSettings();
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webSettings.setSavePassword(false);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(true);

        // A wide viewport with overview mode fits the page width to the screen, and the zoom
        // settings let the user zoom in from there.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setPluginState(WebSettings.PluginState.ON);


        // Pages cannot open new windows, so links meant for one stay in this WebView.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAllowFileAccess(true);

        webView.setBackgroundColor(Color.WHITE);
    }


}
