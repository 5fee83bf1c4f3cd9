/*
 * Runs a paged ad screen: a flipper of pages moved by left and right arrows, a Close button, fast
 * horizontal swipes, and mute and replay controls for a video. Arguments are read in
 * onPreCreateView, createView inflates the layout and looks up the widgets, and bindListeners then
 * wires them to this fragment. Every tap lands in onClick, which changes page or adjusts the
 * video; each page change calls updateNavigationState to refresh arrows and captions. Touches on
 * the root pass through onTouch to the gesture detector, and onFling turns fast swipes into arrow
 * clicks. The MediaPlayer captured when the video is prepared and the muted flag are shared by the
 * mute toggle.
 */
package app.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.ValleTroViewFlipper;
import app.model.PairedFlagIntent;

public class CrazyAdFragment extends BaseFragment implements View.OnClickListener,
        GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Set from the "type" argument in onPreCreateView; stays 0 when the fragment gets no
     * arguments.
     */
    private int adType = 0;

    // view flipper
    private ValleTroViewFlipper viewFlipper;

    // layout
    private LinearLayout openXLayout;
    private View adBar;
    private View adContainer;
    private FrameLayout fullScreenLayout;

    // custom widgets
    private ImageView muteIcon;
    private View replayView;
    private ImageButton leftButton;
    private TextView primaryText;
    private View firstDot;
    private TextView secondText;
    private View secondDot;
    private Button closeButton;
    private ImageButton rightButton;
    private View adCloseView;
    private View overlayView;
    private VideoView videoView;
    private View customView;
    private WebChromeClient chromeClient;

    // media
    private MediaPlayer mediaPlayer;

    /**
     * Receives every touch event forwarded from onTouch and calls back into this fragment's
     * gesture methods, of which only onFling acts.
     */
    GestureDetector gestureDetector = new GestureDetector(getActivity(), this);
    private boolean playing = false;
    /**
     * Set from the "flag" argument in onPreCreateView; false when no arguments are supplied.
     */
    private boolean showFlag = false;
    /**
     * Starts true, so the first tap on the mute icon sets volume to full (1, 1) and shows the
     * mute-off image, and each later tap flips the state back.
     */
    private boolean muted = true;

    private Handler checkHandler = new Handler();
    /**
     * Removed from checkHandler in onPause so it cannot run while the fragment is paused; its body
     * only tests playing.
     */
    private Runnable checkTask = new Runnable() {
        public void run() {
            if (playing) {

            }
        }
    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the view is returned and the fragment framework
        // adds it to the container.
        View view = inflater.inflate(R.layout.fragment_crazy_ad,
                container, false);
        view.setOnClickListener(this);

        // layout
        openXLayout = (LinearLayout) view
                .findViewById(R.id.layout_openx_crazy_ad);
        viewFlipper = (ValleTroViewFlipper) view
                .findViewById(R.id.view_flipper_crazy_ad);
        adBar = view.findViewById(R.id.layout_crazy_ad_bar);
        adContainer = view
                .findViewById(R.id.layout_crazy_ad_container);
        fullScreenLayout = (FrameLayout) view
                .findViewById(R.id.layout_full_screen_video);

        // custom views
        muteIcon = (ImageView) view.findViewById(R.id.view_ad_mute);
        replayView = view.findViewById(R.id.view_ad_replay);
        adCloseView = view.findViewById(R.id.view_ad_close);
        leftButton = (ImageButton) view.findViewById(R.id.button_left);
        primaryText = (TextView) view.findViewById(R.id.text_view_1);
        firstDot = view.findViewById(R.id.view_dot_1);
        secondText = (TextView) view.findViewById(R.id.text_view_2);
        secondDot = view.findViewById(R.id.view_dot_2);
        closeButton = (Button) view.findViewById(R.id.button_close);
        rightButton = (ImageButton) view.findViewById(R.id.button_right);
        overlayView = view.findViewById(R.id.view_overlay);

        // media
        videoView = (VideoView) view.findViewById(R.id.video_view);

        return view;
    }

    @Override
    protected void initViews(View view) {
        MainActivity activity = (MainActivity) getActivity();
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // While a custom view from the WebChromeClient is held, Back asks the client to hide it
        // and returns true so no other handler sees the key; otherwise the base class decides.
        if (keyCode == KeyEvent.KEYCODE_BACK && customView != null) {
            chromeClient.onHideCustomView();
            return true;
        }
        return super.onKeyEvent(keyCode, event);
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            showFlag = arguments.getBoolean("flag");
            adType = arguments.getInt("type");
            // Clearing the bundle after reading means that if this runs again, both keys are
            // missing and showFlag falls back to false and adType to 0, the getBoolean and getInt
            // defaults.
            arguments.clear();
        }
    }

    @Override
    protected void bindListeners(View view) {
        MainActivity activity = (MainActivity) getActivity();

        view.setOnClickListener(this);
        // Because the root is clickable, it keeps receiving the move and up events after a down,
        // so onTouch sees the whole swipe and onFling can fire.
        view.setOnTouchListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        muteIcon.setOnClickListener(this);
        replayView.setOnClickListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept so the mute toggle can change volume; until the video is prepared this
                // stays null and mute taps are ignored.
                mediaPlayer = mp;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.button_close:
            // Before the last page, Close acts as the right arrow through performClick, so it gets
            // the same animation and state refresh; on the last page it does nothing here.
            if (viewFlipper.getDisplayedChild() != viewFlipper.getChildCount() - 1) {
                rightButton.performClick();
            }
            break;
        case R.id.button_left:
            // The guard stops the left arrow from moving before the first page; the slide pair is
            // reset on every move because both directions share one flipper.
            if (viewFlipper.getDisplayedChild() != 0) {
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                        getActivity(), R.anim.crazy_ad_slide_in_from_left));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                        getActivity(), R.anim.crazy_ad_slide_out_to_right));
                viewFlipper.showPrevious();
                updateNavigationState();
            }
            break;
        case R.id.button_right:
            // With three pages, index 2 is the last, so the right arrow moves only from index 0 or
            // 1.
            if (viewFlipper.getDisplayedChild() != viewFlipper.getChildCount() - 1) {
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                        getActivity(), R.anim.crazy_ad_slide_in_from_right));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                        getActivity(), R.anim.crazy_ad_slide_out_to_left));
                viewFlipper.showNext();
                updateNavigationState();
            }
            break;
        case R.id.view_ad_mute:
            // Taps before onPrepared has stored the player are ignored, leaving muted and the icon
            // unchanged.
            if (mediaPlayer == null) {
                break;
            }
            if (muted) {
                muted = false;
                mediaPlayer.setVolume(1, 1);
                muteIcon.setImageResource(R.drawable.crazy_ad_muteoff);
            } else {
                muted = true;
                mediaPlayer.setVolume(0, 0);
                muteIcon.setImageResource(R.drawable.crazy_ad_muteon);
            }

            break;
        case R.id.view_ad_replay:
            // Seeking to 0 before start makes replay restart from the beginning rather than resume
            // where playback stopped.
            videoView.seekTo(0);
            videoView.start();
            break;
        }
    }

    // Enables the arrows and highlights the caption of the page being shown.
    private void updateNavigationState() {
    	MainActivity activity = (MainActivity) getActivity();

        // The left arrow is disabled only on the first page, so it cannot be tapped there.
        if (viewFlipper.getDisplayedChild() == 0) {
            leftButton.setEnabled(false);
        } else
            leftButton.setEnabled(true);

        // On the last page the right arrow is disabled and the Close label turns white; on any
        // other page the label is light gray.
        if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) {
            rightButton.setEnabled(false);
            closeButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            rightButton.setEnabled(true);
            closeButton.setTextColor(getResources().getColor(
                    R.color.crazy_ad_light_gray));
        }

        // Captions change only for two or three pages: the caption of the current page is large
        // and white and the others small and light gray, so with three pages on index 2 both
        // captions are small and gray; one page, or four or more, leaves the captions as they
        // were.
        if (viewFlipper.getChildCount() == 1) {

        } else if (viewFlipper.getChildCount() == 2) {
            if (viewFlipper.getDisplayedChild() == 0) {
                primaryText.setTextColor(getResources().getColor(
                        R.color.white));
                // COMPLEX_UNIT_PX is used because getDimension already returns a value converted
                // to pixels, so the default sp unit would scale it a second time.
                primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.crazy_ad_primary_text_size));
            } else if (viewFlipper.getDisplayedChild() == 1) {
                primaryText.setTextColor(getResources().getColor(
                        R.color.crazy_ad_light_gray));
                primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.crazy_ad_secondary_text_size));
            }
        } else if (viewFlipper.getChildCount() == 3) {
            if (viewFlipper.getDisplayedChild() == 0) {
                primaryText.setTextColor(getResources().getColor(
                        R.color.white));
                secondText.setTextColor(getResources().getColor(
                        R.color.crazy_ad_light_gray));
                primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.crazy_ad_primary_text_size));
                secondText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.crazy_ad_secondary_text_size));
            } else if (viewFlipper.getDisplayedChild() == 1) {
                primaryText
                        .setTextColor(getResources().getColor(
                                R.color.crazy_ad_light_gray));
                secondText.setTextColor(getResources().getColor(
                        R.color.white));
                primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.crazy_ad_secondary_text_size));
                secondText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.crazy_ad_primary_text_size));
            } else if (viewFlipper.getDisplayedChild() == 2) {
                primaryText.setTextColor(getResources().getColor(
                        R.color.crazy_ad_light_gray));
                secondText.setTextColor(getResources().getColor(
                        R.color.crazy_ad_light_gray));
                primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.crazy_ad_secondary_text_size));
                secondText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.crazy_ad_secondary_text_size));
            }
        }

        viewFlipper.getDisplayedChild();
    }

    @Override
    protected PairedFlagIntent createRequest(int mode)
    {
        // For every mode this fragment builds no request and returns null.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.isFinishing();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        Util.logMessage("CrazyAdFragment", "onFling:" + velocityX);
        // velocityX is in pixels per second and negative for leftward swipes: -2500 clicks the
        // right arrow, 2500 the left, and anything between -2000 and 2000 does nothing.
        // performClick goes through onClick and its guards, so flinging past either end of the
        // pages has no effect.
        if (velocityX < -2000) {
            Util.logMessage("CrazyAdFragment", "button right click");
            rightButton.performClick();
        } else if (velocityX > 2000) {
            Util.logMessage("CrazyAdFragment", "button left click");
            leftButton.performClick();
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any pending run of checkTask so it does not fire after the fragment leaves the
        // foreground.
        checkHandler.removeCallbacks(checkTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is ignored and false is returned so the view's own touch handling,
        // including its click, still runs.
        gestureDetector.onTouchEvent(event);
        return false;
    }

}
