package app.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.CommentaryItem;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.facebook.android.Facebook;
import app.theme.ResourceIdSets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own touch, click and list-item listener. Touches on the WebView are sorted into
 * taps and scrolls. Clicks come from the previous and next headline views and the PDF button. List
 * items come from the share popup opened in onEventClick.
 */
public class CommentaryContentFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String[] LANGUAGE_CODES = {"en", "zh-CN", "zh-TW"};

    private WebView mWebView;

    private TextView mPrevHeadlineView;

    private TextView mNextHeadlineView;

    private View mHeadlineLayout;

    private View mHeadlineSpace;

    private View mPdfDownloadLayout;

    private View mDisclaimerView;

    /**
     * Activity-wide settings object taken in onPreCreateView. It holds the headline list,
     * position, page counters, font size level, language and read marks, and some changes are
     * persisted through AppSettingsStore.
     */
    private SearchHistoryIntent mSettings;

    /**
     * Set only when a content reply arrives in onResponse. The share, PDF and link handlers read
     * whichever item was rendered last.
     */
    private CommentaryItem mCommentary;

    /**
     * Stays null when settings carry no headline list. In that case the headline bar is hidden and
     * both template headline labels show dashes.
     */
    private List<CommentaryItem> mHeadlines;

    /**
     * Filled by the load methods in the same order as their local codeList, so index i of both
     * refers to one code. onPageFinished reads it to build the quote request.
     */
    private ArrayList<Integer> mStockCodes = new ArrayList<Integer>();

    private String mCommentaryId;

    /**
     * mPageNo is the 1-based next page to load, as the list saves it, and a mTotalPageCount of 0
     * means no further pages are loaded.
     */
    private int mPageNo;
    private int mTotalPageCount;
    /**
     * Position of the shown commentary in mHeadlines. Each move is checked against 0 and size - 1
     * before the index changes.
     */
    private int mHeadlineIndex;
    /**
     * Blocks a second next-page request while one is outstanding. It is cleared when the reply
     * arrives and again in onResume.
     */
    private boolean mLoadingNextPage;

    /**
     * Both strings are read once in onPreCreateView with their lines joined without newlines. Each
     * stays empty or partial if its asset cannot be read.
     */
    private String mTemplateHtml;
    private String mStyleHtml;

    /**
     * Used only to delay mTouchUpRunnable by 500 ms and to cancel it when a link is tapped.
     */
    private Handler mHandler = new Handler();

    /**
     * Set once a move passes 10 px from the touch-down point, so the following ACTION_UP is
     * treated as a scroll and not as a tap.
     */
    private boolean mScrolling;
    /**
     * Bottom bar hidden state recorded after the last synthetic tap; onResume compares it with the
     * current state.
     */
    private boolean mWasActive;
    private int mTouchStartY;

    /**
     * Forwards a synthetic ACTION_UP to the activity's touch listener, then records the bottom bar
     * state. It runs 500 ms after a tap so that a link handler in shouldOverrideUrlLoading can
     * cancel it first.
     */
    private Runnable mTouchUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null)
            {
                MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
                ((MainActivity) getActivity()).getTouchListener().onTouch(null, event);
                mWasActive = ((MainActivity) getActivity()).isBottomBarHidden();
            }
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            Util.logMessage(className, "onPageFinished:" + url);
            // The template's headline functions exist only once the page has loaded, so the labels
            // are refreshed here rather than in the load methods.
            updateHeadlineButtons();
            CookieSyncManager.getInstance().sync();

            // Quotes are requested only for codes found in the page just built. Without codes, no
            // request is sent.
            if (mStockCodes.size() > 0) {
                Util.logMessage(className, "mStockList.size():" + mStockCodes.size());
                PairedFlagIntent request = getRequest(3);
                request.putIntegerArrayListExtra("code_list", mStockCodes);
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.sendRequest(request, CommentaryContentFragment.this);
                }
            }
        }

        // Returning true keeps the WebView from navigating. Only the final PDF branch returns
        // false and lets the WebView load the URL itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Util.logMessage(className, "url:" + url);
            Uri uri = Uri.parse(url);

            if (uri.getScheme() != null && uri.getScheme().equals("stock")) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null && !activity.isBottomBarHidden()) {
                    mHandler.removeCallbacks(mTouchUpRunnable);

                    Util.logMessage(className, "stock code:" + uri.getHost());
                    // A host that is not a number throws here, and the tap is then ignored.
                    try {
                        int code = Integer.parseInt(uri.getHost());

                        mSettings.addLatestSearch(code);
                        mSettings.putExtra("last_quote", code);
                        AppSettingsStore.saveLatestSearch(activity, mSettings);

                        // Chooses the quote page from default_quote_type. A value of 2 or a
                        // missing value opens 0, and 1 opens 84. A value of 0 uses
                        // last_access_quote, where 1 opens 84 and anything else opens 0. Any other
                        // value opens nothing, but the search is still saved.
                        switch(mSettings.getIntExtra("default_quote_type", 2)) {
                        case 2:
                            activity.openPage(0);
                            break;
                        case 1:
                            activity.openPage(84);
                            break;
                        case 0:
                            int page = mSettings.getIntExtra("last_access_quote", 2);

                            if (page == 1) {
                                activity.openPage(84);
                            } else {
                                activity.openPage(0);
                            }
                            break;
                        }
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
            } else if (uri.getScheme() != null && uri.getScheme().equals("mwinner")) {
                // Headline navigation links from the template. The path is matched with contains,
                // and the bounds checks are the same as in onClick.
                if (mHeadlines != null) {
                    if (uri.getPath().contains("previous")) {
                        mHandler.removeCallbacks(mTouchUpRunnable);

                        if (mHeadlineIndex != 0) {
                            mCommentaryId = mHeadlines.get(--mHeadlineIndex).getStringExtra("commentary_id");
                            loadCurrentCommentary();
                        }
                    } else if (uri.getPath().contains("next")) {
                        mHandler.removeCallbacks(mTouchUpRunnable);

                        if (mHeadlineIndex != mHeadlines.size() - 1) {
                            mCommentaryId = mHeadlines.get(++mHeadlineIndex).getStringExtra("commentary_id");
                            loadCurrentCommentary();
                        }
                    }
                }
            } else if (mCommentary.hasExtra("pdf_link") && mCommentary.getStringExtra("pdf_link").length() > 0) {
                return false;
            }
            return true;
        }
    };

    /**
     * Downloads are not handled in the WebView; the URL is handed to any activity that can view
     * it.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength) {
            Uri uri = Uri.parse(url);
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    };

    /**
     * Builds the article page by successive String.replace calls, each of which replaces every
     * occurrence of its placeholder. It then links the stock codes and loads the result. The
     * JavaScript follow-ups happen later in onPageFinished.
     */
    private void loadNewsContent() {
        MainActivity activity = (MainActivity) getActivity();
        activity.setZoomVisibility(View.VISIBLE);
        activity.setZoomVisibility(View.VISIBLE);
        activity.setDescVisibility(View.GONE);
        mPdfDownloadLayout.setVisibility(View.GONE);

        String htmlSource = mTemplateHtml;

        htmlSource = htmlSource.replace("[news_html_style]", mStyleHtml);

        // With a commentator name, the title line is the post, followed by ", " and the
        // institution if one is present. For example, post "Analyst" with institution "Example
        // Ltd" gives "Analyst, Example Ltd". Without a name, the institution becomes the title and
        // the name is blank.
        if (mCommentary.getStringExtra("commentator_name").trim().length() > 0) {
            String commentorTitle = TextUtils.htmlEncode(mCommentary.getStringExtra("commentator_post").trim());
            if (mCommentary.hasExtra("institution_name") && mCommentary.getStringExtra("institution_name").length() > 0) {
                commentorTitle += ", " + TextUtils.htmlEncode(mCommentary.getStringExtra("institution_name").trim());
            }
            htmlSource = htmlSource.replace("[commentor_title]", commentorTitle).replace("[commentor_name]", TextUtils.htmlEncode(mCommentary.getStringExtra("commentator_name")));
        } else {
            htmlSource = htmlSource.replace("[commentor_title]", TextUtils.htmlEncode(mCommentary.getStringExtra("institution_name"))).replace("[commentor_name]", "");
        }

        // date_time is in epoch milliseconds. A missing value gives 0, which formats as the epoch.
        htmlSource = htmlSource.replace("[news_header]", TextUtils.htmlEncode(mCommentary.getStringExtra("title"))).replace(
                "[news_timestamp]", DateFormats.newsTimestampFormat.format(new Date(mCommentary.getLongExtra("date_time", 0))));

        // The body is parsed into spans, stripped of colour and clickable spans, and serialized
        // again. Source colours and links therefore drop out, and the theme style governs the
        // text.
        SpannableString newsContent = new SpannableString(Html.fromHtml(mCommentary.getStringExtra("content")));
        ForegroundColorSpan[] foregroundColorSpans = newsContent.getSpans(0, newsContent.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span: foregroundColorSpans) newsContent.removeSpan(span);

        ClickableSpan[] clickableSpans = newsContent.getSpans(0, newsContent.length(), ClickableSpan.class);
        for (ClickableSpan span: clickableSpans) newsContent.removeSpan(span);

        htmlSource = htmlSource.replace("[news_content]", Html.toHtml(newsContent));
        // Each double newline in the disclaimer resource becomes two HTML line breaks.
        htmlSource = htmlSource.replace("[commentary_disclaimer]", getString(R.string.commentary_disclaimer).replaceAll("\\n\\n", "<br/><br/>"));

        // news_font_size is a 1-based level kept between 1 and 11 by onReceiveEvent. The default 3
        // gives index 2, which selects title 18, name 20, header 22, content 18 and disclaimer 16.
        int fontSize = mSettings.getIntExtra("news_font_size", 3) - 1;
        htmlSource = htmlSource.replace("[commentor_title_font_size]", TITLE_FONT_SIZES[fontSize] + "");
        htmlSource = htmlSource.replace("[commentor_name_font_size]", NAME_FONT_SIZES[fontSize] + "");
        htmlSource = htmlSource.replace("[news_header_font_size]", HEADER_FONT_SIZES[fontSize] + "");
        htmlSource = htmlSource.replace("[news_content_font_size]", CONTENT_FONT_SIZES[fontSize] + "");
        htmlSource = htmlSource.replace("[commentary_disclaimer_font_size]", DISCLAIMER_FONT_SIZES[fontSize] + "");

        // Theme index 0 to 3 picks the arrow icon assets. Any other index leaves the icon
        // placeholders unreplaced.
        switch (Util.themeIndex) {
        case 1:
            htmlSource = htmlSource.replace("[news_headline_prev_icon]", "file:///android_asset/NewsHeadlinePrevDark.png");
            htmlSource = htmlSource.replace("[news_headline_next_icon]", "file:///android_asset/NewsHeadlineNextDark.png");
            break;
        case 2:
            htmlSource = htmlSource.replace("[news_headline_prev_icon]", "file:///android_asset/NewsHeadlinePrevFemale.png");
            htmlSource = htmlSource.replace("[news_headline_next_icon]", "file:///android_asset/NewsHeadlineNextFemale.png");
            break;
        case 3:
            htmlSource = htmlSource.replace("[news_headline_prev_icon]", "file:///android_asset/NewsHeadlinePrevMale.png");
            htmlSource = htmlSource.replace("[news_headline_next_icon]", "file:///android_asset/NewsHeadlineNextMale.png");
            break;
        case 0:
            htmlSource = htmlSource.replace("[news_headline_prev_icon]", "file:///android_asset/NewsHeadlinePrev.png");
            htmlSource = htmlSource.replace("[news_headline_next_icon]", "file:///android_asset/NewsHeadlineNext.png");
            break;
        }

        // The article page adds no extra headline margin; loadPdfContent sets one.
        htmlSource = htmlSource.replace("[news_headline_display]", "");
        htmlSource = htmlSource.replace("[news_headline_image_size]", getString(R.string.news_headline_box_image_size));
        htmlSource = htmlSource.replace("[news_headline_text_size]", getString(R.string.news_headline_box_text_size));

        // Cleared first so codes from the previously shown commentary are not sent in the next
        // quote request.
        mStockCodes.clear();

        List<String> codeList = new Vector<String>();

        // Matches a literal parenthesised five-digit code followed by ".HK)", for example
        // "(00005.HK)". The pattern has no groups, so the inner loop only sees group 0, the whole
        // match. Each distinct text is kept once, and its digits are parsed, so "(00005.HK)" gives
        // 5.
        Pattern pattern = Pattern.compile("[(][0-9]{5}[.][H][K][)]");
        Matcher matcher = pattern.matcher(htmlSource);
        boolean flag = matcher.find();
        while (flag) {
            Util.logMessage(className, matcher.start() + "-" + matcher.end());
            for (int i = 0; i <= matcher.groupCount(); i++) {
                String tmp = matcher.group(i);
                Util.logMessage(className, i + ":" + tmp);
                if (!codeList.contains(tmp)) {
                    codeList.add(tmp);
                    mStockCodes.add(Integer.parseInt((tmp.replaceAll("[^0-9]", ""))));
                }
            }
            // Stops when the match ends at the last character, because find(int) resets the
            // matcher and searches on from the given index.
            if (matcher.end() + 1 > htmlSource.length()) break;

            flag = matcher.find(matcher.end());
        }

        for (int i = 0; i < codeList.size(); i++) {
            htmlSource = htmlSource.replace(codeList.get(i), "<a href=\"stock://" + mStockCodes.get(i) + "\" " +
                    "style=\"text-decoration:none;color:inherit\">" + codeList.get(i) + "<span name=\"__news_symbol_" +
                    mStockCodes.get(i) + "__\"></span></a>");
        }

        Util.logMessage(className, htmlSource);
        mWebView.loadDataWithBaseURL(null, htmlSource, "text/html", "utf-8", null);
    }

    /**
     * Calls the template's JavaScript to label the neighbouring headlines, or sets dashes at the
     * ends. At the last loaded item, if more pages exist, it requests the next page instead of
     * setting the next label. onResponse calls this method again after appending that page. For
     * example, with 20 items, index 19, mPageNo 2 and 5 pages in total, loadNextPage runs.
     */
    private void updateHeadlineButtons() {
        if (mHeadlines != null) {
            if (mHeadlineIndex != 0) {
                mWebView.loadUrl("javascript:updateNewsHeadlinePrev(\"" + escapeJsString(mHeadlines.get(mHeadlineIndex - 1).getStringExtra("title")) + "\")");
            } else {
                mWebView.loadUrl("javascript:updateNewsHeadlinePrev(\" - - - - \")");
            }
            if (mHeadlineIndex != mHeadlines.size() - 1) {
                mWebView.loadUrl("javascript:updateNewsHeadlineNext(\"" + escapeJsString(mHeadlines.get(mHeadlineIndex + 1).getStringExtra("title")) + "\")");
            } else if (mTotalPageCount != 0 && mPageNo <= mTotalPageCount) {
                if (!mLoadingNextPage) {
                    loadNextPage();
                }
            } else {
                mWebView.loadUrl("javascript:updateNewsHeadlineNext(\" - - - - \")");
            }
        } else {
            mWebView.loadUrl("javascript:updateNewsHeadlinePrev(\" - - - - \")");
            mWebView.loadUrl("javascript:updateNewsHeadlineNext(\" - - - - \")");
        }
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. A null title is returned as null and concatenates as the text "null".
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Sends the content request for mCommentaryId, then runs onRequestPrepared. The rendering
     * happens later in onResponse.
     */
    private void loadCurrentCommentary() {
        PairedFlagIntent request = getRequest(1);
        request.putExtra("commentary_id", mCommentaryId);
        ((MainActivity) getActivity()).sendRequest(request, this);

        onRequestPrepared(request);
    }

    /**
     * The next page is requested, then the page number is advanced and stored in settings before
     * sending, so the next page is not requested twice.
     */
    private void loadNextPage() {
        // Set before sending so that a page-finished refresh during the request cannot start a
        // second one.
        mLoadingNextPage = true;

        PairedFlagIntent request = getRequest(2);
        // Post-increment sends the current page and then advances. For example, mPageNo 2 sends
        // page_no 2 and stores 3 in settings; the value is only put into settings here, not
        // persisted.
        request.putExtra("page_no", mPageNo++);
        mSettings.putExtra("commentary_page_no", mPageNo);

        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Each table has 11 entries, indexed by font size level minus 1, so levels 1 to 11 map to
     * indexes 0 to 10.
     */
    private static final int[] TITLE_FONT_SIZES = {14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34};
    private static final int[] NAME_FONT_SIZES = {16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36};
    private static final int[] HEADER_FONT_SIZES = {18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38};
    private static final int[] CONTENT_FONT_SIZES = {14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34};
    private static final int[] DISCLAIMER_FONT_SIZES = {12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32};

    /**
     * Dispatches on the high part of the request echoed in the reply. Any status other than 0,
     * including a missing one that defaults to 5, goes to the base class.
     */
    @Override
    public void onResponse(Response response) {
        ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

        if (response.getIntExtra("status", 5) != 0) {
            super.onResponse(response);
        } else {
            PairedFlagIntent request = response.getParcelableExtra("request");

            switch (request.getHighPart()) {
            case 292:
            case 296:
                ArrayList<CommentaryItem> contentList = response.getParcelableArrayListExtra("body");

                switch (request.getHighPart()) {
                case 292:
                    // Headline page reply: the items are appended to the shared list and further
                    // page requests are allowed again.
                    mLoadingNextPage = false;
                    mHeadlines.addAll(contentList);
                    break;
                case 296:
                    // Content reply: the first body item becomes the current commentary. Its id is
                    // marked read and persisted before the page is built.
                    mCommentary = contentList.get(0);

                    mCommentaryId = mCommentary.getStringExtra("commentary_id");

                    mSettings.markCommentaryRead(mCommentaryId);
                    AppSettingsStore.saveReadCommentary(getActivity(), mSettings);

                    // A pdf_link that is non-blank after trimming selects the PDF layout;
                    // otherwise the article body is rendered.
                    if (mCommentary.hasExtra("pdf_link") && mCommentary.getStringExtra("pdf_link").trim().length() > 0) {
                        loadPdfContent();
                    } else {
                        loadNewsContent();
                    }
                    break;
                }
                // After an append, the next label can now show the following title instead of
                // triggering another page request.
                updateHeadlineButtons();
                break;
            case 136:
                ArrayList<MarketStatusIntent> body = response.getParcelableArrayListExtra("body");
                ResponseHeader header = response.getParcelableExtra("header");

                // quality 2, which is also the default, selects the delayed-quote label, and any
                // other value selects the real-time label. createRequest sets 1 for full access
                // and 2 otherwise.
                if (request.getIntExtra("quality", 2) == 2) {
                    mWebView.loadUrl("javascript:updateLastUpdate(\"" + getString(R.string.news_content_quote_delay) + "\",\"" +
                            DateFormats.quoteUpdateFormat.format(new Date(header.getLongExtra("last_update", 0)))+ "\")");
                } else {
                    mWebView.loadUrl("javascript:updateLastUpdate(\"" + getString(R.string.news_content_quote_real_time) + "\",\"" +
                            DateFormats.quoteUpdateFormat.format(new Date(header.getLongExtra("last_update", 0))) + "\")");
                }

                // Sends one updateQuote call per returned code. A plus sign is added only for a
                // positive change. The arrow follows the sign when Util.signMultiplier is 1 and is
                // reversed otherwise; for example, a change of 0.25 gives arrow_up with multiplier
                // 1 and arrow_down with any other multiplier.
                for (int i = 0; i < body.size(); i++) {
                    MarketStatusIntent status = body.get(i);
                    int code = status.getIntExtra("code", 5);
                    float change = status.getFloatExtra("change", 0.0F);
                    float percentChange = status.getFloatExtra("pct_change", 0.0F);
                    String signChar = "";
                    String directionIcon = "arrow_no_change";
                    if (change > 0) {
                        signChar = "+";
                        directionIcon = Util.signMultiplier == 1 ? "arrow_up" : "arrow_down";
                    } else if (change < 0) {
                        directionIcon = Util.signMultiplier == 1 ? "arrow_down" : "arrow_up";
                    }
                    Util.logMessage(className, code + ":" + change + "(" + percentChange + "%)");

                    mWebView.loadUrl("javascript:updateQuote(" + code + ",\"" + signChar + Util.formatNumberFixed(change, 3) + "\",\"" +
                            signChar + Util.formatNumberFixed(percentChange, 3) +
                            "%\",\"" + directionIcon + "\")");
                }
                break;
            }
        }
    }

    /**
     * Restores navigation state from settings with defaults of position 0, page 1 and total 0,
     * where a total of 0 disables paging. It then reads the template and style assets; an
     * IOException is logged and leaves the string as far as it was read.
     */
    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        mSettings = activity.getAppSettings();

        mCommentaryId = mSettings.getStringExtra("commentary_id");
        mHeadlines = mSettings.getParcelableArrayListExtra("commentary_headline_list");
        mHeadlineIndex = mSettings.getIntExtra("commentary_position", 0);
        mPageNo = mSettings.getIntExtra("commentary_page_no", 1);
        mTotalPageCount = mSettings.getIntExtra("commentary_total_page_count", 0);

        mTemplateHtml = "";
        try {
            BufferedReader ioStream = new BufferedReader(new InputStreamReader(
                    getActivity().getAssets().open("CommentaryContentTemplate.html")));
            String tmp;
            while ((tmp = ioStream.readLine()) != null) {
                mTemplateHtml = mTemplateHtml + tmp;
            }
            ioStream.close();
        } catch (IOException ex) {
            Util.logException(ex);
        }

        mStyleHtml = "";

        try {
            String fileName = "NewsContentDefaultStyle.html";

            // Theme index 0, or any index other than 1 to 3, keeps the default style file.
            switch (Util.themeIndex) {
            case 1:
                fileName = "NewsContentDarkStyle.html";
                break;
            case 2:
                fileName = "NewsContentFemaleStyle.html";
                break;
            case 3:
                fileName = "NewsContentMaleStyle.html";
                break;
            }

            BufferedReader ioStream = new BufferedReader(new InputStreamReader(
                    getActivity().getAssets().open(fileName)));
            String tmp;
            while ((tmp = ioStream.readLine()) != null) {
                mStyleHtml = mStyleHtml + tmp;
            }
            ioStream.close();
        } catch (IOException ex) {
            Util.logException(ex);
        }
    }

    /**
     * The disclaimer view is inflated without a parent here and shown later as a popup for event
     * 43.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_commentary_content, parent, false);

        mWebView = (WebView) view.findViewById(R.id.web_view);

        mPrevHeadlineView = (TextView) view.findViewById(R.id.text_view_headline_prev);
        mNextHeadlineView = (TextView) view.findViewById(R.id.text_view_headline_next);

        mHeadlineLayout = view.findViewById(R.id.layout_headline);
        mHeadlineSpace = view.findViewById(R.id.view_headline_space);
        mPdfDownloadLayout = view.findViewById(R.id.layout_pdf_download);

        mDisclaimerView = inflater.inflate(R.layout.popup_content_commentary_disclaimer, null);

        return view;
    }

    @Override
    protected void initViews(View view) {
    }

    /**
     * Event 6 raises the font size level by one up to 11, and event 7 lowers it by one down to 1.
     * The new level is saved and passed to the page as a 0-based index, so the page is not
     * rebuilt. At level 11, event 6 gives 12, which fails the check and changes nothing. Other
     * events go to the base class.
     */
    @Override
    public void onReceiveEvent(int event) {
        int fontSize = mSettings.getIntExtra("news_font_size", 3);
        switch (event) {
        case 6:
            if (++fontSize <= 11) {
                mSettings.putExtra("news_font_size", fontSize);
                AppSettingsStore.saveNewsFontSize(getActivity(), mSettings);
                mWebView.loadUrl("javascript:updateFontSizeLevel(" + (fontSize - 1) + ")");
            }
            break;
        case 7:
            if (--fontSize >= 1) {
                mSettings.putExtra("news_font_size", fontSize);
                AppSettingsStore.saveNewsFontSize(getActivity(), mSettings);
                mWebView.loadUrl("javascript:updateFontSizeLevel(" + (fontSize - 1) + ")");
            }
            break;
        default:
            super.onReceiveEvent(event);
            break;
        }
    }

    /**
     * Event 8 shares the item: on QNX it opens the system chooser directly, and elsewhere it shows
     * a list popup whose choice arrives in onItemClick. Event 43 shows the disclaimer popup. Other
     * ids fall through to onReceiveEvent.
     */
    @Override
    public void onEventClick(int eventId, View v) {
        Util.logMessage(className, "onReceiveEvent::::: " + eventId);
        switch(eventId) {
        case 8:
            if (Util.isQnxOs()) {
                shareCommentary(mCommentary);
            } else {
                ((MainActivity) getActivity()).showListPopupByResId(v, R.string.popup_window_share, Arrays.asList(
                        getResources().getStringArray(R.array.share_type)), this, -1);
            }
            break;
        case 43:
            ((MainActivity) getActivity()).showWithoutText(v, mDisclaimerView);
            break;
        default:
            onReceiveEvent(eventId);
            break;
        }
    }

    /**
     * JavaScript must be enabled because every label, quote and font update is a javascript: URL.
     * The touch listener returns false, so the WebView still scrolls.
     */
    @Override
    protected void bindListeners(View view) {
        Util.removeJsInterfaces(mWebView);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setOnTouchListener(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setBackgroundColor(getResources().getColor(ResourceIdSets.backgroundColorIds[Util.themeIndex]));
        mWebView.setDownloadListener(mDownloadListener);

        view.findViewById(R.id.button_pdf_download).setOnClickListener(this);

        if (mHeadlines == null) {
            mHeadlineLayout.setVisibility(View.GONE);
            mHeadlineSpace.setVisibility(View.GONE);
        }

        mPrevHeadlineView.setOnClickListener(this);
        mNextHeadlineView.setOnClickListener(this);
    }

    /**
     * Passes the activity a key made from its placeholder text for the current access level and
     * language, followed by "commentary_0".
     */
    @Override
    public void onRequestPrepared(PairedFlagIntent request) {
        MainActivity activity = (MainActivity) getActivity();
        int language = activity.getAppSettings().getIntExtra("language", 0);
        activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + "commentary_0");
    }

    /**
     * Every request carries the language setting. Types 1, 2 and 3 map to content, headline page
     * and quote requests, and any other type returns null.
     */
    @Override
    protected PairedFlagIntent createRequest(int requestType) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);
        request.putExtra("language", mSettings.getIntExtra("language", 0));

        switch (requestType) {
        case 1: // load commentary content
            request.setHighPart(296);
            break;
        case 2: // load commentary headline
            request.setHighPart(292);
            break;
        case 3: // load quote update
            request.setHighPart(136);
            MainActivity activity = (MainActivity) getActivity();
            // Without a logged-in user or an attached activity, member_id is the literal text
            // "null". quality is set only when the activity is present.
            request.putExtra("member_id", activity != null && activity.isLoggedIn() ? activity.getUserSession().getStringExtra("member_id") : "null");
            request.putExtra("is_update", false);
            request.putExtra("type_id", 1);
            if (activity != null) {
                request.putExtra("quality", activity.hasFullAccess() ? 1 : 2);
            }
            return request;
        default:
            return null;
        }

        return request;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both popups are dismissed before any share path runs.
        MainActivity activity = (MainActivity) getActivity();
        activity.dismissListDialog();
        activity.dismissPopup();

        String content = mCommentary.getStringExtra("content");
        String websiteUrl = mCommentary.getStringExtra("web_site_url");
        // Position 0 shares through Facebook and authorizes first if its session is
        // invalid. Position 1 looks for a specific posting activity. Position 2 uses the system
        // share sheet.
        if (position == 0) {
            activity.setShareLink(websiteUrl);
            activity.setShareName(mCommentary.getStringExtra("title"));
            activity.setShareDescription(content);

            // The stored token and expiry are applied only when present (non-null and non-zero).
            // An invalid session starts authorization with the activity as listener; a valid one
            // publishes at once.
            Facebook manager = activity.getSocialLoginHelper();
            String token = AppSettingsStore.loadAuthToken(activity);
            long timestamp = AppSettingsStore.loadTimestamp(activity);
            if (token != null) {
                manager.setAccessToken(token);
            }
            if (timestamp != 0) {
                manager.setAccessExpires(timestamp);
            }

            if (!manager.isSessionValid()) {
                manager.authorize(activity, activity);
            } else {
                activity.publishShare();
            }
        } else if (position == 1) {
            // Searches the plain-text send handlers for one of two named posting activities and
            // launches the first match explicitly with the title, a newline and the web site URL.
            // If none matches, a one-button dialog is shown.
            boolean isFound = false;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo info : matches) {
                if (info.activityInfo.name.equals("com.twitter.applib.PostActivity")
                        || info.activityInfo.name.equals("com.twitter.android.PostActivity")) {
                    isFound = true;
                    ActivityInfo activityInfo = info.activityInfo;
                    ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(name);
                    intent.putExtra(Intent.EXTRA_TEXT, mCommentary.getStringExtra("title") + "\n" + websiteUrl);
                    startActivity(intent);
                    break;
                }
            }
            if (!isFound) {
                dialog = Util.buildOneButtonDialog(
                        activity, getString(R.string.dialog_require_twitter), getString(R.string.ok), null);
                dialog.show();
            }
        } else if (position == 2) {
            shareCommentary(mCommentary);
        }
    }

    /**
     * The headline buttons repeat the bounds checks of the mwinner link handler. The PDF button
     * opens pdf_link with ACTION_VIEW.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.text_view_headline_prev:
            if (mHeadlineIndex != 0) {
                mCommentaryId = mHeadlines.get(--mHeadlineIndex).getStringExtra("commentary_id");
                loadCurrentCommentary();
            }
            break;
        case R.id.text_view_headline_next:
            if (mHeadlineIndex != mHeadlines.size() - 1) {
                mCommentaryId = mHeadlines.get(++mHeadlineIndex).getStringExtra("commentary_id");
                loadCurrentCommentary();
            }
            break;
        case R.id.button_pdf_download:
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mCommentary.getStringExtra("pdf_link")));
            startActivity(intent);
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A next page reply that came while paused was dropped, so it may be asked for again.
        mLoadingNextPage = false;
        ((MainActivity) getActivity()).showRightAndLeftButtons();
        // The current commentary is requested again on every resume, so the page is rebuilt from a
        // fresh reply.
        loadCurrentCommentary();

        // If the bottom bar state differs from the one recorded after the last synthetic tap, a
        // tap is replayed through onTouch, which schedules mTouchUpRunnable after 500 ms.
        if (mWasActive != ((MainActivity) getActivity()).isBottomBarHidden()) {
            onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    /**
     * Sorts gestures into taps and scrolls. For example, a touch-down at y 100 followed by a move
     * to 105 stays a tap, while a move to 115 marks a scroll. Only a tap's ACTION_UP reschedules
     * the runnable. Returning false leaves the event to the WebView.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!mScrolling) {
                mHandler.removeCallbacks(mTouchUpRunnable);
                mHandler.postDelayed(mTouchUpRunnable, 500);
            }
            mScrolling = false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchStartY = (int) event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(mTouchStartY - event.getY()) > 10) {
                mScrolling = true;
            }
        }
        return false;
    }

    /**
     * Fills the share template with the title and URL and caps it at 3500 characters, or 1750 when
     * language is 1 or 2. A 4000-character text at language 0 becomes its first 3500 characters
     * plus "...", 3503 in all. Exceptions from the chooser are ignored.
     */
    private void shareCommentary(CommentaryItem item) {
        String shareString = String.format(getString(R.string.commentary_share_template), item.getStringExtra("title"),
                item.getStringExtra("web_site_url"));

        int limit = 3500;
        if (mSettings.getIntExtra("language", 0) == 1 || mSettings.getIntExtra("language", 0) == 2) {
            limit = 1750;
        }

        if (shareString.length() > limit) {
            shareString = shareString.substring(0, limit) + "...";
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareString);
        intent.setType("text/plain");
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.popup_window_share)));
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the page the same way as loadNewsContent, but with an empty body and disclaimer and a
     * top margin on the headline box. It hides zoom, shows the description and the download
     * layout, and refreshes the headline labels right away as well as after the page loads.
     */
    private void loadPdfContent() {
        MainActivity activity = (MainActivity) getActivity();
        activity.setZoomVisibility(View.GONE);
        activity.setZoomVisibility(View.GONE);
        activity.setDescVisibility(View.VISIBLE);

        String htmlSource = mTemplateHtml;

        htmlSource = htmlSource.replace("[news_html_style]", mStyleHtml);

        if (mCommentary.getStringExtra("commentator_name").trim().length() > 0) {
            String commentorTitle = TextUtils.htmlEncode(mCommentary.getStringExtra("commentator_post").trim());
            if (mCommentary.hasExtra("institution_name") && mCommentary.getStringExtra("institution_name").length() > 0) {
                commentorTitle += ", " + TextUtils.htmlEncode(mCommentary.getStringExtra("institution_name").trim());
            }
            htmlSource = htmlSource.replace("[commentor_title]", commentorTitle).replace("[commentor_name]", TextUtils.htmlEncode(mCommentary.getStringExtra("commentator_name")));
        } else {
            htmlSource = htmlSource.replace("[commentor_title]", TextUtils.htmlEncode(mCommentary.getStringExtra("institution_name"))).replace("[commentor_name]", "");
        }

        htmlSource = htmlSource.replace("[news_header]", TextUtils.htmlEncode(mCommentary.getStringExtra("title"))).replace(
                "[news_timestamp]", DateFormats.newsTimestampFormat.format(new Date(mCommentary.getLongExtra("date_time", 0)))).
                replace("[news_content]", "");
        htmlSource = htmlSource.replace("[commentary_disclaimer]", "");

        int fontSize = mSettings.getIntExtra("news_font_size", 3) - 1;
        htmlSource = htmlSource.replace("[commentor_title_font_size]", TITLE_FONT_SIZES[fontSize] + "");
        htmlSource = htmlSource.replace("[commentor_name_font_size]", NAME_FONT_SIZES[fontSize] + "");
        htmlSource = htmlSource.replace("[news_header_font_size]", HEADER_FONT_SIZES[fontSize] + "");
        htmlSource = htmlSource.replace("[news_content_font_size]", CONTENT_FONT_SIZES[fontSize] + "");
        htmlSource = htmlSource.replace("[commentary_disclaimer_font_size]", DISCLAIMER_FONT_SIZES[fontSize] + "");

        switch (Util.themeIndex) {
        case 1:
            htmlSource = htmlSource.replace("[news_headline_prev_icon]", "file:///android_asset/NewsHeadlinePrevDark.png");
            htmlSource = htmlSource.replace("[news_headline_next_icon]", "file:///android_asset/NewsHeadlineNextDark.png");
            break;
        case 2:
            htmlSource = htmlSource.replace("[news_headline_prev_icon]", "file:///android_asset/NewsHeadlinePrevFemale.png");
            htmlSource = htmlSource.replace("[news_headline_next_icon]", "file:///android_asset/NewsHeadlineNextFemale.png");
            break;
        case 3:
            htmlSource = htmlSource.replace("[news_headline_prev_icon]", "file:///android_asset/NewsHeadlinePrevMale.png");
            htmlSource = htmlSource.replace("[news_headline_next_icon]", "file:///android_asset/NewsHeadlineNextMale.png");
            break;
        case 0:
            htmlSource = htmlSource.replace("[news_headline_prev_icon]", "file:///android_asset/NewsHeadlinePrev.png");
            htmlSource = htmlSource.replace("[news_headline_next_icon]", "file:///android_asset/NewsHeadlineNext.png");
            break;
        }

        // The is_tablet string resource selects a 400px margin when it reads "true" in any case,
        // and 150px otherwise.
        if (getString(R.string.is_tablet).equalsIgnoreCase("true")) {
            htmlSource = htmlSource.replace("[news_headline_display]", "margin-top:400px");
        } else {
            htmlSource = htmlSource.replace("[news_headline_display]", "margin-top:150px");
        }
        htmlSource = htmlSource.replace("[news_headline_image_size]", getString(R.string.news_headline_box_image_size));
        htmlSource = htmlSource.replace("[news_headline_text_size]", getString(R.string.news_headline_box_text_size));

        // With the body left empty, codes can only come from the template, style and header
        // fields.
        mStockCodes.clear();

        List<String> codeList = new Vector<String>();

        Pattern pattern = Pattern.compile("[(][0-9]{5}[.][H][K][)]");
        Matcher matcher = pattern.matcher(htmlSource);
        boolean flag = matcher.find();
        while (flag) {
            Util.logMessage(className, matcher.start() + "-" + matcher.end());
            for (int i = 0; i <= matcher.groupCount(); i++) {
                String tmp = matcher.group(i);
                Util.logMessage(className, i + ":" + tmp);
                if (!codeList.contains(tmp)) {
                    codeList.add(tmp);
                    mStockCodes.add(Integer.parseInt((tmp.replaceAll("[^0-9]", ""))));
                }
            }
            if (matcher.end() + 1 > htmlSource.length()) break;

            flag = matcher.find(matcher.end());
        }

        for (int i = 0; i < codeList.size(); i++) {
            htmlSource = htmlSource.replace(codeList.get(i), "<a href=\"stock://" + mStockCodes.get(i) + "\" " +
                    "style=\"text-decoration:none;color:inherit\">" + codeList.get(i) + "<span name=\"__news_symbol_" +
                    mStockCodes.get(i) + "__\"></span></a>");
        }

        Util.logMessage(className, htmlSource);
        mWebView.loadDataWithBaseURL(null, htmlSource, "text/html", "utf-8", null);

        // The download button below the page opens pdf_link through onClick.
        mPdfDownloadLayout.setVisibility(View.VISIBLE);
        updateHeadlineButtons();
    }
}
