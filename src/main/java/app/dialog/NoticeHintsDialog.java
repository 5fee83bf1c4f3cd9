/*
 * Shows caller-supplied HTML in a WebView, with a don't-show-today checkbox and a close button.
 * The message type picks the layout: normal hints get no title, while a grey market message gets a
 * title, a scroll bar and a font size from resources. On close with the box checked, the type also
 * decides which dont-show-today key receives the current time. setHtml or setHtmlAndType must be
 * called before the view is created, because bindListeners loads the content as soon as the view
 * exists.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;

import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

import java.util.Calendar;

public class NoticeHintsDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * These are the values that setHtmlAndType expects. Any other type is laid out like normal
     * hints but saves nothing on close.
     */
    private static final int MESSAGE_TYPE_NORMAL_HINTS = 0;
    private static final int MESSAGE_TYPE_GREY_MARKET_MESSAGE = 1;

    private WebView webView;
    private CheckBox rememberCheckBox;
    private Button cancelButton;
    private TextView titleView;
    private TextView notShowHintsView;
    private SearchHistoryIntent intent;
    private String htmlContent;

    private int messageType = MESSAGE_TYPE_NORMAL_HINTS;

    @Override
    protected PairedFlagIntent createRequest(int event) {
        return null;
    }

    @Override
    protected View createContentView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cms_popup_notice_hints_dialog, container, false);
        webView = view.findViewById(R.id.web_view);
        rememberCheckBox = view.findViewById(R.id.check_box_remember_dont_show_today);
        titleView = view.findViewById(R.id.text_view_dialog_title);
        notShowHintsView = view.findViewById(R.id.text_view_not_show_hints);
        cancelButton = view.findViewById(R.id.button_cancel);
        return view;
    }

    @Override
    protected void bindListeners(View createdContentView) {
        // The settings must be fetched here, because onClick writes to them when the checkbox is
        // ticked.
        intent = ((MainActivity) getActivity()).getAppSettings();
        loadContent();
    }

    @Override
    protected void bindData(View createdContentView) {
        // Starts unchecked each time the view is built, so an earlier choice never carries over.
        rememberCheckBox.setChecked(false);
        cancelButton.setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        switch (messageType) {
            case MESSAGE_TYPE_GREY_MARKET_MESSAGE:
                webView.setVerticalScrollBarEnabled(true);
                // getDimension returns the resource in pixels as a float; the cast truncates it to
                // an int.
                webView.getSettings().setDefaultFontSize((int) getResources().getDimension(R.dimen.cms_grey_market_dialog_font_size));
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.cms_grey_market_title));
                break;
            default:
                titleView.setVisibility(View.GONE);
                break;
        }

        notShowHintsView.setText(getString(R.string.cms_dialog_2fa_login_hints_dont_show_today));
    }

    public void setHtml(String html) {
        htmlContent = html;
    }

    public void setHtmlAndType(String html, int type) {
        htmlContent = html;
        messageType = type;
    }

    public void loadContent() {
        // No base URL or history URL is given, so relative links in the HTML have nothing to
        // resolve against.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.button_cancel) {
            // If the box is unchecked, the dialog closes without saving anything. Otherwise each
            // type writes the current time in milliseconds to its own key and persists it.
            if (rememberCheckBox.isChecked()) {
                switch (messageType) {
                    case MESSAGE_TYPE_GREY_MARKET_MESSAGE:
                        // Save Grey Market dont shown today
                        Calendar cal = Calendar.getInstance();
                        intent.putExtra(
                                "cms_grey_market_message_dont_show_today",
                                cal.getTimeInMillis());
                        AppSettingsStore.saveCmsGreyMarketDontShowToday(getActivity(), intent);
                        break;
                    case MESSAGE_TYPE_NORMAL_HINTS:
                        // Save CMS popup hints dont show today
                        Calendar cal2 = Calendar.getInstance();
                        intent.putExtra(
                                "cms_popup_hints_dont_show_today",
                                cal2.getTimeInMillis());
                        AppSettingsStore.saveCmsPopupHintsDontShowToday(getActivity(), intent);
                        break;
                }
            }
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
