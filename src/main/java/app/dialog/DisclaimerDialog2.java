/*
 * Shows a disclaimer web page in a frameless dialog and asks the user to agree or disagree.
 * onPreCreateView reads the language setting from the MainActivity's app settings into a field.
 * bindData uses that field to load the matching HTML page from the address held in
 * AppConfig.activeConfig. Agreeing sends event 509 through the activity and dismisses the dialog.
 * Disagreeing or pressing back only dismisses it, and the arrow image scrolls the agreement
 * container to its bottom.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import app.core2.AppConfig;
import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

public class DisclaimerDialog2 extends BaseDialogFragment
        implements View.OnClickListener {

    private WebView        webView;
    private Button         disagreeButton, agreeButton;
    private ImageView      scrollDownButton;
    private ScrollView     scrollView;
    /**
     * Language code read from app settings: 0, 1 and 2 choose the EN, SC and TC pages.
     */
    private int            language;
    /**
     * App settings object from MainActivity, kept so the language value can be read from it.
     */
    private SearchHistoryIntent intent;

    @Override protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cms_dialog_disclaimer, container, false);

        webView = (WebView) view.findViewById(R.id.web_view);
        disagreeButton = (Button) view.findViewById(R.id.button_disagree);
        agreeButton = (Button) view.findViewById(R.id.button_agree);
        scrollDownButton = (ImageView) view.findViewById(R.id.image_view_scroll_down_button);
        scrollView = (ScrollView) view.findViewById(R.id.container_agreement);

        return view;
    }

    @Override protected void bindListeners(View view) {
        // The back key closes the dialog
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-down event acts, so one back press dismisses once; the matching
                // key-up falls through and returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            dismissAllowingStateLoss();
                            return true;
                        default:
                            return false;
                    }
                }
                return false;

            }
        });
    }

    @Override protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        MainActivity mainActivity = (MainActivity) getActivity();
        intent = mainActivity.getAppSettings();
        // Defaults to 0, the EN page, when the settings hold no language value.
        language = intent.getIntExtra("language", 0);
    }

    @Override protected void bindData(View view) {
        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);
        scrollDownButton.setOnClickListener(this);


        // Turns off password saving in the WebView before any page loads.
        webView.getSettings().setSavePassword(false);
        WebSettings webSettings = webView.getSettings();
        // The disclaimer page is loaded with JavaScript enabled and fitted to the view width by
        // overview mode.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        // A language value other than 0, 1 or 2 matches no case, so no page is loaded and the
        // WebView stays empty.
        switch (language) {
            case 0:
                webView.loadUrl(AppConfig.activeConfig + "/eIPO_Disclaimer_EN.html");
                break;
            case 1:
                webView.loadUrl(AppConfig.activeConfig + "/eIPO_Disclaimer_SC.html");
                break;
            case 2:
                webView.loadUrl(AppConfig.activeConfig + "/eIPO_Disclaimer_TC.html");
                break;
        }
    }

    @Override public void onClick(View v) {
        // The host must be a MainActivity; only the agree branch uses it.
        MainActivity mainActivity = (MainActivity) getActivity();

        switch (v.getId()) {
            case R.id.button_disagree:
                dismissAllowingStateLoss();
                break;
            case R.id.button_agree:
                // Event 509 is sent before dismissal, while the activity is still attached.
                mainActivity.dispatchEvent(509);
                dismissAllowingStateLoss();
                break;
            case R.id.image_view_scroll_down_button:
                // Jumps the agreement ScrollView straight to its end.
                scrollView.fullScroll(View.FOCUS_DOWN);
                break;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
