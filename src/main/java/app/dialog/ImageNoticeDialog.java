/*
 * Pops up the first image notice, decoded from Base64, with an optional countdown that closes it
 * automatically. setNotices and setListener must be called before the dialog is shown.
 * bindListeners fetches the app settings that saveAndDismiss later writes to. Closing by the
 * button or by the countdown stores the current time under the notice dont-show-today key,
 * dismisses, and calls the listener's hide. Tapping the image opens the notice's link,
 * URL-decoded, with an ACTION_VIEW intent.
 */
package app.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentH;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

public class ImageNoticeDialog extends BaseDialogFragment implements View.OnClickListener {

    public interface Listener {
        public void hide();
    }

    private Listener listener;

    private ImageView imageView;
    private ImageView closeButton;
    private TextView countDownView;
    private ArrayList<PlainIntentH> notices;
    private PlainIntentH currentNotice;
    /**
     * In milliseconds. -1 means no countdown, and any value of 1000 or less also starts no timer,
     * so the notice then closes only through the button.
     */
    private int countDownMillis = -1;

    /**
     * Cleared by saveAndDismiss, which lets onFinish tell whether it still belongs to the live
     * timer.
     */
    private CountDownTimer countDownTimer;

    private SearchHistoryIntent intent;

    @Override
    protected PairedFlagIntent createRequest(int event) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cms_popup_image_notice_dialog, container, false);
        imageView = view.findViewById(R.id.image_view_image_notice);
        closeButton = view.findViewById(R.id.button_image_notice_close);
        countDownView = view.findViewById(R.id.text_view_count_down_hints);
        return view;
    }

    @Override
    protected void bindListeners(View createdContentView) {
        intent = ((MainActivity) getActivity()).getAppSettings();
    }

    @Override
    protected void bindData(View createdContentView) {
        closeButton.setOnClickListener(this);
        imageView.setOnClickListener(this);
        // The close button is hidden here and never made visible again in this class.
        closeButton.setVisibility(View.GONE);

        // A copy the system recreates (e.g. after a rotation) has lost its notices and listener,
        // so it closes at once. Only the first notice is ever displayed.
        if (notices == null) {
            dismiss();
            return;
        }
        if (notices.size() > 0) {
            currentNotice = notices.get(0);
            getActivity().runOnUiThread(() -> showImage());
        }

        if (countDownMillis != -1 && countDownMillis > 1000) {
            // The timer runs one second longer than countDownMillis. The dialog is closed from
            // onTick once less than a second remains, or from onFinish if no such tick came. The label
            // truncates, e.g. 4999 ms left shows (4).
            countDownTimer = new CountDownTimer(countDownMillis + 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        if (millisUntilFinished >= 1000) {
                            countDownView.setText(
                                    getString(R.string.cms_dialog_count_down)
                                            + "("
                                            + millisUntilFinished / 1000
                                            + ")");
                        } else {
                            saveAndDismiss();
                        }
                    } catch (Exception ex) {
                        // Any failure while ticking, such as getString after the fragment has
                        // detached, closes the dialog without saving or calling hide.
                        Util.logException(ex);
                        dismiss();
                    }
                }

                @Override
                public void onFinish() {
                    // saveAndDismiss cancels the timer and sets this field to null. This check
                    // stops a late finish from saving and calling hide a second time.
                    if (countDownTimer == this) {
                        saveAndDismiss();
                    }
                }
            }.start();
        }
    }

    /**
     * Cancels the timer first so that no later tick can repeat the save. It stores the current
     * time in milliseconds and persists it. It needs intent from bindListeners and a listener,
     * since hide is called without a null check.
     */
    private void saveAndDismiss() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Save image notice dont shown today
        Calendar cal = Calendar.getInstance();
        intent.putExtra(
                "cms_image_notice_dont_show_today",
                cal.getTimeInMillis());
        AppSettingsStore.saveCmsImageNoticeDontShowToday(getActivity(), intent);
        dismiss();
        listener.hide();
    }

    /**
     * Reads the Base64 image from the notice's aa1 extra. Decode errors are logged. Bytes that are
     * not an image give a null bitmap, which leaves the view empty.
     */
    private void showImage() {
        try {
            byte[] imageBytes = Base64.decode(currentNotice.getStringExtra("aa1"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imageView.setImageBitmap(bitmap);
        } catch (Exception ex) {
            Util.logException(ex);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only the first entry of the list is ever shown. countDown is in milliseconds, and both
     * values are read by bindData, so they must be set before showing.
     */
    public void setNotices(ArrayList<PlainIntentH> noticeList, int countDown) {
        notices = noticeList;
        countDownMillis = countDown;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.button_image_notice_close) {
            saveAndDismiss();

        } else if (id == R.id.image_view_image_notice) {
            if (currentNotice != null) {
                // This local Intent shadows the settings field. The aa2 extra is URL-decoded as
                // UTF-8 before parsing, so %2F becomes /. A missing extra, or no app able to open
                // the link, is logged and the dialog stays open.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    intent.setData(
                            Uri.parse(
                                    URLDecoder.decode(currentNotice.getStringExtra("aa2"),
                                            StandardCharsets.UTF_8.name())));
                    startActivity(intent);

                } catch (Exception ex) {
                    Util.logException(ex);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
