/*
 * A plain FrameLayout subclass with no added behaviour. Its three constructors forward to
 * FrameLayout, and the two-argument one is the one layout inflation calls.
 */
package com.talrobex.dualspacepro.dualspace.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root frame of the main screen (frame_root in activity_main).
 */
public class AnimFrameLayout extends FrameLayout {

    public AnimFrameLayout(Context context) {
        super(context);
    }

    public AnimFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
