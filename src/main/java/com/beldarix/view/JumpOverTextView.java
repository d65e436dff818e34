/*
 * A TextView whose touch handling can be switched off with setCanGetEvent; it starts switched on.
 */
package com.beldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class JumpOverTextView extends TextView {
    private boolean canGetEvent = true;

    public JumpOverTextView(Context context) {
        super(context);
    }

    public JumpOverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JumpOverTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCanGetEvent(boolean canGetEvent) {
        this.canGetEvent = canGetEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When switched off, the short-circuit skips super entirely and returns false, so the view
        // does not react and does not consume the touch.
        return canGetEvent && super.onTouchEvent(event);
    }
}
