package com.valletro.mwinner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The flipper of the title bar's ticker and of the ad banner; its callers use only what
 * ViewFlipper offers.
 */
public class ValleTroViewFlipper extends ViewFlipper {

    public ValleTroViewFlipper(Context context) {
        super(context);
    }

    public ValleTroViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
