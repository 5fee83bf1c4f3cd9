/*
 * Shows a place-order reminder page in a WebView with an agree button and a scroll-down control.
 * onPreCreateView reads the user info and the settings intent from MainActivity. The language
 * extra chooses which localised reminder page under AppConfig.activeConfig bindData loads.
 * Agreeing sends event 518 with the button view to MainActivity's fragments and then dismisses.
 * Back does not simply close the dialog: it logs out and redirects through MainActivity first.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import app.core2.AppConfig;
import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class ReminderDialog extends BaseDialogFragment implements View.OnClickListener {
    private String agreementId = "";
    private int language;


    private Button agreeButton;
    private WebView webView;
    private ImageView scrollDownButton;
    private ScrollView scrollView;
    private SearchHistoryIntent intent;

    @Override
    protected PairedFlagIntent createRequest(int id) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cms_dialog_place_order_reminder, container, false);
        webView = (WebView) v.findViewById(R.id.web_view);
        agreeButton = (Button) v.findViewById(R.id.button_agree);
        scrollDownButton = (ImageView) v.findViewById(R.id.image_view_scroll_down_button);
        scrollView = (ScrollView) v.findViewById(R.id.container_agreement);
        return v;
    }

    @Override
    protected void bindListeners(View rootView) {
        // Only the key-down of Back is acted on; returning true there keeps the dialog's default
        // Back handling from closing it on its own.
        getDialog().setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            ((MainActivity) getActivity()).logoutAndRedirect(true, true);
                            ReminderDialog.this.dismissAllowingStateLoss();
                            return true;
                        default:
                            break;
                    }
                }

                return false;
            }
        });
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();
        this.agreementId = activity.getUserInfo();
        this.intent = activity.getAppSettings();
        // Defaults to 0 when the extra is missing, which loads the English page.
        this.language = this.intent.getIntExtra("language", 0);
    }

    @Override
    protected void bindData(View rootView) {
        agreeButton.setOnClickListener(this);
        scrollDownButton.setOnClickListener(this);
        // The scroll-down control gets a click listener yet starts hidden, and this class never
        // shows it.
        scrollDownButton.setVisibility(View.GONE);

        webView.getSettings().setSavePassword(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link followed inside the page loads in this WebView, and returning true
                // stops it from being handed to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

        // A language outside 0 to 2 matches no case and leaves the WebView empty.
        switch (this.language) {
            case 0: // English
                webView.loadUrl(AppConfig.activeConfig + "/CMSHK_Content_Reminder_ENG.html");
                break;
            case 1: // Simplified Chinese
                webView.loadUrl(AppConfig.activeConfig + "/CMSHK_Content_Reminder_SC.html");
                break;
            case 2: // Traditional Chinese
                webView.loadUrl(AppConfig.activeConfig + "/CMSHK_Content_Reminder_TC.html");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_agree:
                ((MainActivity) getActivity()).dispatchToFragments(518, v);
                this.dismissAllowingStateLoss();
                break;
            case R.id.image_view_scroll_down_button:
                // Scrolls the outer ScrollView to its bottom rather than the page inside the
                // WebView.
                scrollView.fullScroll(View.FOCUS_DOWN);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }


}
