/*
 * Shows a login disclaimer page in a WebView, with agree and disagree buttons and a button that
 * scrolls to the end of the agreement. onPreCreateView reads the user info, the shared app
 * settings and the language code from MainActivity before the view is built, and bindData then
 * loads the page for that language. Agreeing stores skip_login_disclaimer in the settings, saves
 * them and starts HKID registration. Disagreeing or pressing back logs out and redirects. The host
 * must be a MainActivity, since it is cast without checks.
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
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.core2.AppConfig;
import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class DisclaimerDialog extends BaseDialogFragment implements View.OnClickListener {

    private ImageView scrollDownButton;
    private ScrollView contentScroll;
    private WebView webView;
    private Button disagreeButton;
    private Button agreeButton;
    /**
     * The settings object obtained from MainActivity; agreeing writes a flag into it and then
     * saves it.
     */
    private SearchHistoryIntent intent;
    /**
     * Per the switch in bindData: 0 English, 1 Simplified Chinese, 2 Traditional Chinese. It
     * defaults to 0 when the settings hold no value.
     */
    private int language;
    private String userInfo = "";

    @Override
    protected PairedFlagIntent createRequest(int eventId) {
        return null;
    }

    @Override
    protected View createContentView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.cms_dialog_disclaimer, container, false);
        webView = v.findViewById(R.id.web_view);
        disagreeButton = v.findViewById(R.id.button_disagree);
        agreeButton = v.findViewById(R.id.button_agree);
        scrollDownButton = v.findViewById(R.id.image_view_scroll_down_button);
        contentScroll = v.findViewById(R.id.container_agreement);

        return v;
    }

    @Override
    protected void bindListeners(View createdContentView) {
        // A back press on key down logs out, redirects and closes, exactly like disagree, so
        // leaving by back counts as declining. Key-up and other keys fall through.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ((MainActivity) getActivity()).logoutAndRedirect(true, true);
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        userInfo = mainActivity.getUserInfo();
        intent = mainActivity.getAppSettings();
        language = intent.getIntExtra("language", 0);
    }

    @Override
    protected void bindData(View createdContentView) {
        disagreeButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        scrollDownButton.setOnClickListener(this);

        // webview
        webView.getSettings().setSavePassword(false);
        // Any link followed inside the page is loaded into this same WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        // The URL is the active configuration value with a fixed per-language file name appended.
        // A language value other than 0, 1 or 2 loads nothing and leaves the WebView blank.
        switch (language) {
            // English
            case 0:
                webView.loadUrl(AppConfig.activeConfig
                        + "/CMSHK_Disclaimer_EN.html");
                break;

            // Simplified Chinese
            case 1:
                webView.loadUrl(AppConfig.activeConfig
                        + "/CMSHK_Disclaimer_SC.html");
                break;

            // Traditional Chinese
            case 2:
                webView.loadUrl(AppConfig.activeConfig
                        + "/CMSHK_Disclaimer_TC.html");
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        MainActivity mainActivity = (MainActivity) getActivity();

        // If putting or saving the flag throws, the error is only logged and the user still goes
        // on to registration, so the skip flag may not be stored.
        if (viewId == R.id.button_agree) {
            try {
                intent.putExtra("skip_login_disclaimer", true);
                AppSettingsStore.saveSkipLoginDisclaimer(getContext(), intent);
            } catch (Exception ex) {
                Util.logExceptionWithMessage("DisclaimerAgreementDialog", ex);
            }

            mainActivity.startHkidRegistration();
            dismiss();

        } else if (viewId == R.id.button_disagree) {
            mainActivity.logoutAndRedirect(true, true);
            dismiss();

        } else if (viewId == R.id.image_view_scroll_down_button) {
            // Scrolls the container that holds the agreement down to its bottom.
            contentScroll.fullScroll(View.FOCUS_DOWN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
