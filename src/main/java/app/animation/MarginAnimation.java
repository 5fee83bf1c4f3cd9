/*
 * Animates one margin of a view, chosen by edge, from its value at construction to a target value,
 * and requests a layout each frame. The start value is read once in the constructor.
 * applyTransformation interpolates linearly on the interpolated time and writes the exact target
 * once on the final frame, guarded by a flag. No duration is set here, so the caller supplies it.
 */
package app.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MarginAnimation extends Animation
{
    private final String tag = getClass().getCanonicalName();

    private View view;
    private ViewGroup.MarginLayoutParams layoutParams;
    private int startMargin;
    private int endMargin;
    private int marginDelta;

    // 0 = left, 1 = top, 2 = right, 3 = bottom
    private int edge;

    private boolean finished;

    public MarginAnimation(View view, int edge, int endMargin)
    {
        this.view = view;
        this.edge = edge;
        layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // An edge outside 0 to 3 leaves startMargin at 0, and later frames then change no margin.
        switch (this.edge)
        {
            case 0:
                startMargin = layoutParams.leftMargin;
                break;
            case 1:
                startMargin = layoutParams.topMargin;
                break;
            case 2:
                startMargin = layoutParams.rightMargin;
                break;
            case 3:
                startMargin = layoutParams.bottomMargin;
                break;
        }

        this.endMargin = endMargin;
        marginDelta = this.endMargin - this.startMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        super.applyTransformation(interpolatedTime, t);
        // Once the animation has ended, further calls change nothing and request no layout.
        if (hasEnded())
            return;
        if (interpolatedTime < 1)
        {
            // Rounds rather than truncates; for example start 10, end 50 and time 0.33 give 10 +
            // round(13.2) = 23.
            int margin = this.startMargin + Math.round(marginDelta * interpolatedTime);
            switch (edge)
            {
                case 0:
                    layoutParams.leftMargin = margin;
                    break;
                case 1:
                    layoutParams.topMargin = margin;
                    break;
                case 2:
                    layoutParams.rightMargin = margin;
                    break;
                case 3:
                    layoutParams.bottomMargin = margin;
                    break;
            }
        }
        else
        {
            // Only the first final frame writes endMargin and requests a layout; later final
            // frames return early.
            if (finished)
                return;
            finished = true;

            switch (edge)
            {
                case 0:
                    layoutParams.leftMargin = endMargin;
                    break;
                case 1:
                    layoutParams.topMargin = endMargin;
                    break;
                case 2:
                    layoutParams.rightMargin = endMargin;
                    break;
                case 3:
                    layoutParams.bottomMargin = endMargin;
                    break;
            }
        }
        view.requestLayout();
    }
}
