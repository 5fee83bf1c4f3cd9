/*
 * Moves a view by translation or to an absolute x position. It goes through AnimatorProxy when
 * AnimatorProxy.NEEDS_PROXY is true, and otherwise calls the View's own setters via the nested
 * LegacyTranslator.
 */
package app.view;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

public final class ViewTranslator {

    public static void translateX(View view, float distance) {
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(view).setTranslationX(distance);
        } else {
            LegacyTranslator.translateX(view, distance);
        }
    }

    public static void translateY(View view, float distance) {
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(view).setTranslationY(distance);
        } else {
            LegacyTranslator.translateY(view, distance);
        }
    }

    /**
     * Sets an absolute x position, unlike translateX, which sets an offset from the laid-out
     * position.
     */
    public static void setXPosition(View view, float x) {
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(view).setX(x);
        } else {
            LegacyTranslator.setXPosition(view, x);
        }
    }

    /**
     * Used only when no proxy is needed; each method passes its argument unchanged to the matching
     * View setter.
     */
    private static final class LegacyTranslator {

        static void translateX(View view, float distance) {
            view.setTranslationX(distance);
        }

        static void translateY(View view, float distance) {
            view.setTranslationY(distance);
        }

        static void setXPosition(View view, float x) {
            view.setX(x);
        }
    }
}
