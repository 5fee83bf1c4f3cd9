/*
 * Shows one news article in a WebView and lets the user resize its text, follow in-page links and
 * share it. onPreCreateView reads the article ids from the shared settings and starts the
 * photo-cache reset, bindListeners installs the page client and the JavaScript bridge, and
 * onResume loads the URL that buildNewsUrl assembles. When a page finishes, onPageFinished asks
 * the page for its photo list and five text parts, which come back through WebAppInterface into
 * fields that sharing later reads. Links with the "mwinner" scheme are caught in
 * shouldOverrideUrlLoading and turned into activity navigation, a new article load, a history step
 * or the photo viewer.
 */
package com.valletro.mwinner.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import app.config.FileUtils;
import app.config.NetUtil;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.fragment.BaseFragment;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.theme.ResourceIdSets;

import com.facebook.android.Facebook;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.NewsContentPhotosActivity;
import com.valletro.mwinner.Util;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsContentFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnTouchListener {
	
	/**
	 * Registered under the name "AndroidFunction" in bindListeners; the page calls these methods
	 * back with the results of the scripts run in onPageFinished.
	 */
	public class WebAppInterface {
		
		WebAppInterface() {
		}
		
		// Values arrive in the order they are requested in onPageFinished.
		@JavascriptInterface
        public void getHTMLbyID(String value) {
            Util.logMessage(NewsContentFragment.this.className, "getHTMLbyID:"+value);
            // Each value fills the first field that is still null, so after a reset the five
            // requests land in header, content, timestamp, source and link order; once all five
            // are set, further values are dropped. If a value arrives as null, its field stays
            // null and the next value lands there as well.
            if (titleText == null)
            	titleText = value;
            else if (bodyText == null)
            	bodyText = value;
            else if (timestampText == null)
            	timestampText = value;
            else if (sourceText == null)
            	sourceText = value;
            else if (mainSiteLink == null)
            	mainSiteLink = value;
        }
		
		@JavascriptInterface
        public void getPhotoJson(String json) {
			Util.logMessage(NewsContentFragment.this.className, "getPhotoJson:"+json);
            try {
            	// Expects an array of objects with an "image" key; a missing key gives an empty
            	// string. On a parse error the exception comes before the assignment, so photoUrls
            	// keeps its earlier list.
            	JSONArray array = new JSONArray(json);
            	photoUrls = new String[array.length()];
        		for (int i = 0; i < array.length(); i++) {
        			JSONObject object = array.optJSONObject(i);
        			photoUrls[i] = object.optString("image");
        		}
			} catch (JSONException e) {
				Util.logException(e);
			}
        }
    }
	
	/**
	 * The activity's settings object, read and written throughout; it is assigned in
	 * onPreCreateView and must be set before the page client, events or touch handling use it.
	 */
	private SearchHistoryIntent settings;
	
	private static final int[] fontSizesLarge = { 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38 };
	private static final int[] fontSizesSmall = { 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34 };
	
	/**
	 * Cleared just before the photo viewer starts, so returning from it skips the reload in
	 * onResume, which then sets it back to true.
	 */
	private boolean resumeReload = true;
	/**
	 * Makes the first onResume load the built URL; later resumes call reload instead.
	 */
	private boolean needsInitialLoad = false;

	private WebView webView;
	
	private String sourceId;
	private String newsId;
	private String categoryId;	
	private String marketId;
	
	/**
	 * Adds "&isfirstreq=1" to the URL only for the article taken from settings; it is cleared when
	 * an in-page link opens another article.
	 */
	private boolean firstRequest = true;
	
	/**
	 * Null means "not yet received"; the five fields are cleared before each load so getHTMLbyID
	 * can refill them in order.
	 */
	private String titleText = null;
	private String bodyText = null;
	private String timestampText = null;
	private String sourceText = null;
	private String mainSiteLink = null;
	
	/**
	 * Read from settings in onPreCreateView and written back in onPause; nothing else in this
	 * class changes it.
	 */
	private int pageNo;
	
	private WebViewClient webViewClient = new WebViewClient() {
		
		@Override
    	public void onPageFinished(WebView view, String url) {
			Util.logMessage(className, "onPageFinished:"+url);
			
			// Syncs cookies before the scripts run against the finished page.
			CookieSyncManager.getInstance().sync();
			// Stored levels run from 1 to 11 with a default of 3; the page takes a zero-based
			// level, so the default becomes 2.
			int fontSizeLevel = settings.getIntExtra("news_font_size", 3) - 1;
			webView.loadUrl("javascript:updateFontSizeLevel(" + fontSizeLevel + ")");
			
			// The five getHTMLbyID requests must keep this order, because the bridge assigns
			// results by arrival rather than by id.
			webView.loadUrl("javascript:getPhotoJson()");
			webView.loadUrl("javascript:getHTMLbyID(\"news_header\")");
        	webView.loadUrl("javascript:getHTMLbyID(\"news_content\")");
        	webView.loadUrl("javascript:getHTMLbyID(\"news_timestamp\")");
        	webView.loadUrl("javascript:getHTMLbyID(\"news_source\")");
        	webView.loadUrl("javascript:getHTMLbyID(\"news_mainsitelnk\")");
        }    	
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Util.logMessage(className, "url:"+url);
			
			Uri uri = Uri.parse(url);			
			
			if(uri.getScheme()!=null && uri.getScheme().equals("mwinner")){
				
				String target = uri.getQueryParameter("target");
				
				if ("quote".equals(target)) {
					MainActivity activity = (MainActivity) getActivity();
					
					// Each target acts only while the activity is attached and its bottom bar is
					// shown; cancelling the pending tap callback keeps the link tap from also
					// counting as a plain tap.
					if (activity != null && !activity.isBottomBarHidden()) {
						tapHandler.removeCallbacks(delayedTapReset);
						Util.logMessage(className, "stock code:" + uri.getQueryParameter("stockcode"));
						try {
							// A missing or non-numeric stockcode throws here; the exception is
							// swallowed and nothing is saved or opened.
							int stockCode = Integer.parseInt(uri.getQueryParameter("stockcode"));
							settings.addLatestSearch(stockCode);
							settings.putExtra("last_quote", stockCode);
							AppSettingsStore.saveLatestSearch(activity, settings);
							
							// The default is 2 (page 0). Type 0 picks by the last quote page used,
							// so last_access_quote 1 opens page 84 and any other value opens page
							// 0.
							int defaultQuoteType = settings.getIntExtra("default_quote_type", 2);
							switch (defaultQuoteType) {
							case 0:
								if (settings.getIntExtra("last_access_quote", 2) == 1)
									activity.openPage(84);
								else
									activity.openPage(0);
								break;
							case 1:
								activity.openPage(84);
								break;
							case 2:
								activity.openPage(0);
								break;
							default:
								break;
							}
						} catch (Exception e) {
						}
					}
				} else if ("stockchart".equals(target)) {
					MainActivity activity = (MainActivity) getActivity();
					
					if (activity != null && !activity.isBottomBarHidden()) {
						tapHandler.removeCallbacks(delayedTapReset);
						// Only market "HK" is handled. index takes precedence over symbol, and
						// page 8 is opened even when neither parameter is present.
						if("HK".equals(uri.getQueryParameter("market"))){
							Util.logMessage(className, "symbol:" + uri.getQueryParameter("symbol"));
							Util.logMessage(className, "index:" + uri.getQueryParameter("index"));
							//call chart page
							try {
								if(uri.getQueryParameter("index")!=null){
									TeletextIntent chartSettings = activity.getChartSettings();
									chartSettings.putExtra("from_page", 33);
									chartSettings.putExtra("stock_id", uri.getQueryParameter("index"));
									AppSettingsStore.saveStockIds(activity, chartSettings);
								}else if(uri.getQueryParameter("symbol")!=null){
									TeletextIntent chartSettings = activity.getChartSettings();
									chartSettings.putExtra("from_page", 33);
									chartSettings.putExtra("stock_id", uri.getQueryParameter("symbol"));
									AppSettingsStore.saveStockIds(activity, chartSettings);
								}
								
								activity.openPage(8);
							} catch (Exception e) {
							}
						}
					}
				} else if ("newscontent".equals(target)) {
					MainActivity activity = (MainActivity) getActivity();
					
					if (activity != null && !activity.isBottomBarHidden()) {
						tapHandler.removeCallbacks(delayedTapReset);
						sourceId = uri.getQueryParameter("sourceID");
						newsId = uri.getQueryParameter("newsID");
						
						categoryId = uri.getQueryParameter("categoryid");
						marketId = uri.getQueryParameter("market_id");
						
						// Clears the text parts so the new page's onPageFinished refills them from
						// the start.
						titleText = null;
						bodyText = null;
						timestampText = null;
						sourceText = null;
						mainSiteLink = null;
						
						// Drops "isfirstreq" from the URL for articles reached by in-page links.
						firstRequest = false;
						
						webView.loadUrl(buildNewsUrl());
						
						// Reports the analytics tag for the newly opened article.
						onRequestPrepared(null);
					}
				} else if ("preventexpandtrigger".equals(target)) {
					MainActivity activity = (MainActivity) getActivity();
					
					if (activity != null && !activity.isBottomBarHidden())
						tapHandler.removeCallbacks(delayedTapReset);
					
					// A non-blank redirect_action runs as script and takes priority over
					// redirect_url; this happens whatever the bottom-bar state, which only gates
					// the tap cancel.
					String redirectAction = uri.getQueryParameter("redirect_action");
					if (redirectAction != null && !redirectAction.trim().equals(""))
						webView.loadUrl("javascript:" + redirectAction);
					else {
						String redirectUrl = uri.getQueryParameter("redirect_url");
						if (redirectUrl != null && !redirectUrl.trim().equals(""))
							webView.loadUrl(redirectUrl);
					}
				} else if ("historyback".equals(target)) {
					MainActivity activity = (MainActivity) getActivity();
					
					if (activity != null && !activity.isBottomBarHidden()) {
						tapHandler.removeCallbacks(delayedTapReset);
						// Fields are cleared only when there is a page to go back to, so they
						// refill from that page's onPageFinished.
						if (webView.canGoBack()) {
							titleText = null;
							bodyText = null;
							timestampText = null;
							sourceText = null;
							mainSiteLink = null;
						}
						webView.goBack();
					}
				}
				
				// Checked for every mwinner URL whatever its target. It needs a photo list from
				// getPhotoJson and a numeric index, for example index=2 with five photos opens the
				// viewer at position 2 of 5; otherwise the link is consumed quietly.
				if(uri.getPath().contains("Tap")){
					tapHandler.removeCallbacks(delayedTapReset);
					Util.logMessage(className, "news content tag:"+uri.getPath()+"|index:"+uri.getQueryParameter("index"));
					if (photoUrls == null)
						return true;
					int photoPosition;
					try {
						photoPosition = Integer.parseInt(uri.getQueryParameter("index"));
					} catch (NumberFormatException e) {
						return true;
					}
					Intent intent = new Intent(getActivity(), NewsContentPhotosActivity.class);
					intent.putExtra("news_content_news_id", newsId);
					intent.putExtra("photo_count", photoUrls.length);
					intent.putExtra("photo_position", photoPosition);
					intent.putExtra("photo_url", photoUrls);					
					// Keeps onResume from reloading the article when the viewer closes.
					resumeReload = false;
					startActivity(intent);
				}else if(uri.getHost().contains("PhotoSlider")){
					tapHandler.removeCallbacks(delayedTapReset);
				}
				
			}
			return true;
	    }

	};
	
	private String[] photoUrls;
	
	/**
	 * Touch state used by onTouch to tell a tap from a drag.
	 */
	private boolean touchMoved;
	private int touchDownY, touchDownX;
	
	/**
	 * Compared with the activity's bottom-bar state in onResume; a mismatch replays an ACTION_UP
	 * through onTouch.
	 */
	private boolean lastLocked = false;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment.
	 */
	private Handler tapHandler = new Handler();
	/**
	 * Posted 500 ms after a tap, and cancelled by link handling, onPause and each new tap.
	 */
	private Runnable delayedTapReset = new Runnable() {

		@Override
		public void run() {
		}

	};
	
	private class CleanUpOldDirTask extends AsyncTask<File, Void, Void> {
		
		/**
		 * Deletes children before their directory, since File.delete does not remove a non-empty
		 * directory.
		 */
		private void deleteRecursively(File dir) {
			if (dir.isDirectory())
				for (File child : dir.listFiles()) {
					Util.logMessage(className, "delete file:" + child.getAbsolutePath());
					deleteRecursively(child);
				}
			dir.delete();
		}

		@Override
		protected Void doInBackground(File... params) {
			Util.logMessage(className, "CleanUpOldDirTask start");
			deleteRecursively(params[0]);
			return null;
		}

	}
	
	/**
	 * Guards the cache reset; notifyAll wakes waiting threads after every run, whether or not the
	 * reset was needed.
	 */
	private final Object diskCacheLock = new Object();
	
	private class DiskCacheInitTask extends AsyncTask<File, Void, Void> {

		@Override
		protected Void doInBackground(File... params) {
			synchronized (diskCacheLock) {
				// The flag defaults to true and is set false after the reset, so the cache is
				// rebuilt only until the settings record that it was done.
				if (settings.getBooleanExtra("init_disk_cache", true)) {
					String newsPhotoCacheDir = Util.getNewsPhotoCacheDir(getActivity());
					Util.logMessage(className, "news photos cache path:" + newsPhotoCacheDir);
					File newsPhotoDir = new File(newsPhotoCacheDir);
					if (newsPhotoDir.exists()) {
						// Move the old cache aside and delete it in the background
						File oldDir = new File(newsPhotoCacheDir + "_tmp");
						// Renaming the old directory aside lets a fresh, empty one be created at
						// once while the slow delete runs in a separate task.
						newsPhotoDir.renameTo(oldDir);
						FileUtils.execute(new CleanUpOldDirTask(), new File[] { oldDir });
						// The File again names the original path, now free for mkdir.
						newsPhotoDir = new File(newsPhotoCacheDir);
					}
					newsPhotoDir.mkdir();
					settings.putExtra("init_disk_cache", false);
				}
				diskCacheLock.notifyAll();
				return null;
			}
		}
		
	}
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_content,
				container, false);
		
		webView = (WebView) view.findViewById(R.id.web_view);
		
		return view;
		
	}

	@Override
	protected PairedFlagIntent createRequest(int pageId) {
		// Returns null: the article comes through the WebView, not through a request built here.
		return null;
	}

	@Override
	protected void initViews(View view) {
	}
	
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		settings = ((MainActivity) getActivity()).getAppSettings();
		setPageIndex(settings.getIntExtra("page_type", 1));
		marketId = settings.getStringExtra("temp_news_market_id");
		newsId = settings.getStringExtra("news_content_news_id");
		if (settings.hasExtra("news_headline_category_id")) {
			categoryId = settings.getStringExtra("news_headline_category_id");
			sourceId = settings.getStringExtra("news_content_source_id");
		} else {
			categoryId = "";
			sourceId = settings.getStringExtra("news_content_source_id");
		}
		firstRequest = true;
		needsInitialLoad = true;
		pageNo = settings.getIntExtra("news_content_page_no", 1);
		new DiskCacheInitTask().execute(new File[0]);
	}
	
	@Override
	protected void bindListeners(View view) {
		
		// JavaScript must be enabled for both the bridge and the javascript: URLs used throughout.
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setOnTouchListener(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.setWebViewClient(webViewClient);
		webView.setBackgroundColor(
				getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
	        public boolean onConsoleMessage(ConsoleMessage cm) {
	        	return super.onConsoleMessage(cm);
	        }
	    });
		// Runs before the bridge is registered.
		Util.removeJsInterfaces(webView);
		webView.addJavascriptInterface(new WebAppInterface(), "AndroidFunction");
		
	}
	
	/**
	 * Also marks the article read and saves that list, so each call has that side effect.
	 * up_down_color 0 maps to chgstyle 1 and 1 to 2, with any other value keeping 1; themes 0 to 3
	 * map to styles 3, 4, 6 and 5, and others keep 3. datatype is 1 only with full access.
	 */
	public String buildNewsUrl() {
		MainActivity activity = (MainActivity) getActivity();
		settings.markNewsRead(sourceId + newsId);
		AppSettingsStore.saveReadNews(getActivity(), settings);
		int upDownColor = settings.getIntExtra("up_down_color", 0);
		int changeStyleColor = 1;
		switch (upDownColor) {
		case 0:
			changeStyleColor = 1;
			break;
		case 1:
			changeStyleColor = 2;
			break;
		default:
			break;
		}
		
		int themeStyle = 3;
		switch (Util.themeIndex) {
		case 0:
			themeStyle = 3;
			break;
		case 1:
			themeStyle = 4;
			break;
		case 2:
			themeStyle = 6;
			break;
		case 3:
			themeStyle = 5;
			break;
		default:
			break;
		}
		
        int dataType = 0;
        if (activity != null && activity.hasFullAccess()){
    	   dataType = 1;
        }
		String firstRequestString = "";
		if (firstRequest) {
			firstRequestString = "&isfirstreq=1";
		}
		
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width in density-independent pixels, for example 1080 px at density 3.0 gives 360.
        int width = (int) (metrics.widthPixels / metrics.density);
        
        String url = AppUrls.newsContentUrl 
        + firstRequestString + "&sourceid=" + sourceId + "&categoryid=" + categoryId + "&market_id=" + marketId + "&newsid=" + newsId + "&datatype=" + dataType
        + "&width=" + width + "&language=" + AppUrls.languageCodes[settings.getIntExtra("language", 0)]
        + "&chgstyle=" + changeStyleColor + "&style=" + themeStyle;
        
        // Tablet builds add enableviewport=0; the finished URL then goes through NetUtil.localUrl.
        if (getString(R.string.is_tablet).equalsIgnoreCase("true"))
        	url += "&enableviewport=0";
        
        Util.logMessage(className, url);
        return NetUtil.localUrl(url);
	}
	
	@Override
	public void onRequestPrepared(PairedFlagIntent dto) {
		String googleAnalysisTag = null;
		if("SH".equals(marketId)){
			googleAnalysisTag = "Ashare_news_content";
		}else if (sourceId.equals("AAFN"))
			googleAnalysisTag = "aafn0";
		else if (sourceId.equals("AAMM"))
			googleAnalysisTag = "aamm0";
		else
			googleAnalysisTag = "aafn0";
			
		MainActivity activity = (MainActivity) getActivity(); 
		int language = activity.getAppSettings().getIntExtra("language", 0);
		
		String prefix = activity.getPlaceholderText(activity.hasFullAccess(), language);
		googleAnalysisTag = prefix + googleAnalysisTag;
		activity.onPopupDismissed(googleAnalysisTag);
	}

	@Override
	public void onResponse(Response response) {
		
	}

	@Override
	public void onReceiveEvent(int message) {
		int fontSizeLevel = settings.getIntExtra("news_font_size", 3);
		
		switch (message) {
		case 6:
			if (++fontSizeLevel <= 11) {
				settings.putExtra("news_font_size", fontSizeLevel);
				AppSettingsStore.saveNewsFontSize(getActivity(), settings);
				webView.loadUrl("javascript:updateFontSizeLevel(" + (fontSizeLevel - 1) + ")");
			}
			break;
		case 7:
			if (--fontSizeLevel >= 1) {
				settings.putExtra("news_font_size", fontSizeLevel);
				AppSettingsStore.saveNewsFontSize(getActivity(), settings);
				webView.loadUrl("javascript:updateFontSizeLevel(" + (fontSizeLevel - 1) + ")");
			}
			break;
		default:
			super.onReceiveEvent(message);
			break;
		}
	}

	@Override
	public void onEventClick(int eventType, View view) {
		switch (eventType) {
		case 8:
			if (Util.isQnxOs())
				shareNews();
			else
				((MainActivity) getActivity()).showListPopupByResId(
						view,
						R.string.popup_window_share,
						Arrays.asList(getResources().getStringArray(R.array.share_type)), this, -1);
			break;
		default:
			onReceiveEvent(eventType);
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> view, View accessory, int index, long id) {
		MainActivity activity = (MainActivity) getActivity();
		activity.dismissListDialog();
		activity.dismissPopup();
		String url = mainSiteLink;
		
		switch (index) {
			case 0:
				if (titleText == null || bodyText == null)
					break;
				activity.setShareLink(url);
				String title = Html.fromHtml(titleText).toString();
        		// Turns <br> tags into newlines before stripping HTML, so line breaks survive as
        		// text.
        		String content = Html.fromHtml(bodyText.replaceAll("<[Bb][Rr]>", "\n")).toString();
        		activity.setShareName(title);
    			activity.setShareDescription(content);
    			Facebook facebook = activity.getSocialLoginHelper();
				String authToken = AppSettingsStore.loadAuthToken(activity);
				long timestamp = AppSettingsStore.loadTimestamp(activity);
				// Restores the saved token and expiry; an invalid session starts authorization,
				// and a valid one publishes at once.
				if (authToken != null)
					facebook.setAccessToken(authToken);
				if (timestamp != 0)
					facebook.setAccessExpires(timestamp);
				
				if (!facebook.isSessionValid()) 
					facebook.authorize(activity, activity);
				else
					activity.publishShare();
				break;
			case 1:
				boolean twitterInstalled = false;
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
				for (ResolveInfo info : matches) {
					if (info.activityInfo.name.equals("com.twitter.applib.PostActivity") || info.activityInfo.name.equals("com.twitter.android.PostActivity")) {
						twitterInstalled = true;
						
						ActivityInfo mActInfo = info.activityInfo;
						ComponentName mAppComp = new ComponentName(mActInfo.applicationInfo.packageName, mActInfo.name);
						 
						Intent mActInt = new Intent(Intent.ACTION_SEND);
						mActInt.addCategory(Intent.CATEGORY_LAUNCHER);
						mActInt.setClassName(mActInfo.applicationInfo.packageName, "PostActivity");
						mActInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						mActInt.setComponent(mAppComp);
						mActInt.putExtra(Intent.EXTRA_TEXT, titleText + "\n" +url);
						
						startActivity(mActInt);
						 
						break;
					}
				}
				
				if (!twitterInstalled) {
					// Kept in a field so onPause can dismiss it.
					dialog = Util.buildOneButtonDialog(activity, getString(R.string.dialog_require_twitter), getString(R.string.ok), null);
					dialog.show();
				}
				
				break;
			case 2:
				shareNews();
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		tapHandler.removeCallbacks(delayedTapReset);
		settings.putExtra("news_content_page_no", pageNo);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (resumeReload) {
			titleText = null;
			bodyText = null;
			timestampText = null;
			sourceText = null;
			mainSiteLink = null;
			if (needsInitialLoad) {
				webView.loadUrl(buildNewsUrl());
				needsInitialLoad = false;
			} else
				webView.reload();
			onRequestPrepared(null);
		}
		resumeReload = true;
		// The replayed ACTION_UP runs the tap logic, restarting the tap callback when no drag is
		// in progress.
		if (lastLocked != ((MainActivity) getActivity()).isBottomBarHidden())
			onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
	
	private void shareNews() {
		// Sharing needs the body. The text is capped at 3500 characters, halved for languages 1
		// and 2, so a 2000-character body in language 1 keeps its first 1750 characters plus
		// "...".
		if (bodyText == null) {
			return;
		}
		String title = Html.fromHtml(titleText).toString();
		String body = bodyText.replaceAll("<[Bb][Rr]>", "\n");
		body = Html.fromHtml(body).toString();
		int maxContentLength = 3500;
		if (settings.getIntExtra("language", 0) == 1
				|| settings.getIntExtra("language", 0) == 2)
			maxContentLength /= 2;
		if (body.length() > maxContentLength)
			body = body.substring(0, maxContentLength) + "...";
		body = "\n" + "\n" + body + "\n" + timestampText;
		
		// share intent initialization
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setType("text/plain");
		// Failures to start the chooser are swallowed.
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.popup_window_share)));
		} catch (Exception e) {

		}
	}

	// A tap (release without moving more than 10 px) restarts the delayed tap callback
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so the WebView still receives every event for scrolling and clicks.
		// Movement is measured per axis from the ACTION_DOWN point, so a press at (100,200) moving
		// to (105,212) counts as a drag because dy is 12, and its release posts nothing.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!touchMoved) {
				tapHandler.removeCallbacks(delayedTapReset);
				tapHandler.postDelayed(delayedTapReset, 500);
			}
			touchMoved = false;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownY = (int) event.getY();
			touchDownX = (int) event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (Math.abs(touchDownY - event.getY()) > 10
					|| Math.abs(touchDownX - event.getX()) > 10)
				touchMoved = true;
		}
		return false;
	}
}
