/*
 * Shows one financial article in a WebView with its headline, and lets the user switch to another
 * article from the same list or zoom the text. The news id, list and position arrive as arguments.
 * loadArticle sends the id, and onResponse loads the URL from the reply and refreshes the headline
 * for the current position. Zoom events store the resulting scale in the app settings, and
 * initViews applies a stored scale on the next visit. onResume reloads the current article each
 * time the page resumes.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.adapter.PopupListAdapter;
import app.config.NetUtil;
import app.config.NetUtil;
import app.data.SearchHistoryIntent;
import app.model.HeadlineIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;

public class FinancialArticleContentFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private String newsId;
    private ArrayList<HeadlineIntent> newsList;

    private WebView webView;
    private TextView headlineView;
    private LinearLayout contentLayout;

    /**
     * Headline strings copied from newsList in initViews in the same order, so a popup position is
     * also a newsList index.
     */
    private String[] headlines;
    private Bundle arguments;

    /**
     * Index of the shown article in newsList; onResponse uses it to pick the headline.
     */
    private int position;
    private SearchHistoryIntent preferences;

    public FinancialArticleContentFragment() {
    }

    private void loadArticle() {
        PairedFlagIntent request = getFirstRequest();
        request.putExtra("news_id", newsId);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    @Override
    public void onResponse(Response response) {
        if (response.getIntExtra("status", 5) != 0) {
            return;
        }
        String url = response.getStringExtra("body");
        // The body is a URL that goes through NetUtil.localUrl before loading.
        webView.loadUrl(NetUtil.localUrl(url));
        headlineView.setText(newsList.get(position).getStringExtra("headline"));
    }

    /**
     * Type 0 gets high part 96 and the saved language, default 2; any other type carries only the
     * action name.
     */
    @Override
    protected PairedFlagIntent createRequest(int type) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);
        switch (type) {
        case 0:
            request.setHighPart(96);
            request.putExtra("language", ((MainActivity) getActivity())
                    .getAppSettings().getIntExtra("language", 2));
            break;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(
                R.layout.fragment_financial_article_content, container, false);

        webView = (WebView) root
                .findViewById(R.id.web_view_financial_content);
        contentLayout = (LinearLayout) root
                .findViewById(R.id.linear_layout_financial_content_list);
        headlineView = (TextView) root
                .findViewById(R.id.text_view_financial_content);
        return root;
    }

    @Override
    protected void initViews(View root) {
        Util.logMessage(className, "text size:"+preferences.getIntExtra("financial_article_scale", 0));
        // -1 means no scale was saved; a saved value is the whole percentage written by the zoom
        // events.
        if (preferences.getIntExtra("financial_article_scale", -1) != -1) {
            Util.logMessage(className, "text size:"+preferences.getIntExtra("financial_article_scale", 0));
            webView.setInitialScale(preferences.getIntExtra("financial_article_scale", 0));
        }
        headlines = new String[newsList.size()];
        for (int i = 0; i < newsList.size(); i++) {
            headlines[i] = newsList.get(i).getStringExtra("headline");
        }
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        preferences = ((MainActivity) getActivity()).getAppSettings();
        arguments = getArguments();

        // These are the keys that FinancialArticleFragment.onItemClick puts in its bundle; the
        // position defaults to 0.
        newsId = arguments.getString("news_id");
        newsList = arguments.getParcelableArrayList("news_list");
        position = arguments.getInt("news_position", 0);
    }

    @Override
    public void onReceiveEvent(int eventCode) {
        switch (eventCode) {
        case 6:
            // The scale is stored as a whole percentage, the unit setInitialScale takes in
            // initViews; for example, a WebView scale of 1.5 is saved as 150.
            webView.zoomIn();
            preferences.putExtra("financial_article_scale", (int)(webView.getScale() * 100));
            AppSettingsStore.saveFinancialArticleScale(getActivity(), preferences);
            break;
        case 7:
            webView.zoomOut();
            preferences.putExtra("financial_article_scale", (int)(webView.getScale() * 100));
            AppSettingsStore.saveFinancialArticleScale(getActivity(), preferences);
            break;
        case 8:
            // ignored here and not passed on
            break;
        default:
            super.onReceiveEvent(eventCode);
        }
    }

    @Override
    protected void bindListeners(View root) {
        webView.setOnTouchListener(((MainActivity) getActivity()).getTouchListener());
        // Util.removeJsInterfaces is applied to this WebView once, here, as its listeners are
        // bound.
        Util.removeJsInterfaces(webView);

        headlineView.setText(newsList.get(position).getStringExtra("headline"));
        contentLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        switch (view.getId()) {
        case R.id.linear_layout_financial_content_list:
            // Builds the popup from the cached headlines; item clicks in the popup come back to
            // onItemClick.
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < headlines.length; i++) {
                list.add(headlines[i]);
            }
            activity.showListPopupByRes(
                    R.string.popup_window_desp, list,
                    this, -1);
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position,
            long id) {
        MainActivity activity = (MainActivity) getActivity();
        // Only clicks from a PopupListAdapter list are handled. The chosen position becomes the
        // current article and its news_id is loaded.
        if (listView.getAdapter() instanceof PopupListAdapter) {
            activity.dismissPopup();
            this.position = position;
            newsId = newsList.get(position).getStringExtra("news_id");
            loadArticle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadArticle();
    }

}
