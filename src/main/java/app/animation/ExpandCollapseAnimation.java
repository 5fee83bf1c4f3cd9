/*
 * Slides a view inside a LinearLayout in or out by animating its bottom margin between minus its
 * layout height and zero, and requests a layout on each frame. The constructor captures the height
 * and the layout params, sets the starting margin and makes the view visible. applyTransformation
 * then moves the margin each frame. On the last frame it leaves the margin at zero, and when
 * collapsing it marks the view GONE.
 */
package app.animation;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandCollapseAnimation extends Animation
{
    private View view;

    // 0 expands the view, any other value collapses it
    private int expandMode;
    private int fullHeight;
    private LinearLayout.LayoutParams layoutParams;

    public ExpandCollapseAnimation(View view, long duration, int mode)
    {
        setDuration(duration);
        this.view = view;
        fullHeight = view.getLayoutParams().height;
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        expandMode = mode;
        if (expandMode == 0)
        {
            layoutParams.bottomMargin = -fullHeight;
        }
        else
        {
            layoutParams.bottomMargin = 0;
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f)
        {
            if (expandMode == 0)
            {
                // Expand moves the margin from -fullHeight up to 0; with fullHeight 200 and time
                // 0.25 the margin is -200 + 50 = -150.
                layoutParams.bottomMargin = -fullHeight + (int) (fullHeight * interpolatedTime);
            }
            else
            {
                // Collapse moves the margin from 0 down toward -fullHeight; with fullHeight 200
                // and time 0.25 the margin is -50.
                layoutParams.bottomMargin = -(int) (fullHeight * interpolatedTime);
            }
            Log.d("ExpandCollapseAnimation", "anim height " + layoutParams.bottomMargin);
            view.requestLayout();
        }
        else
        {
            if (expandMode == 0)
            {
                layoutParams.bottomMargin = 0;
                Log.d("ExpandCollapseAnimation", "anim height " + layoutParams.bottomMargin);
                view.requestLayout();
            }
            else
            {
                // The view is already hidden with GONE, so resetting the margin to zero leaves its
                // params ready for a later expand.
                layoutParams.bottomMargin = 0;
                view.setVisibility(View.GONE);
                view.requestLayout();
            }
        }
    }

}
