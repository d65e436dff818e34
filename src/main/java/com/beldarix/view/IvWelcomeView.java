/*
 * Adds nothing to ImageView: each constructor passes its arguments straight to the matching
 * superclass one, so a layout can name this class and get plain ImageView behavior.
 */
package com.beldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class IvWelcomeView extends ImageView {
    public IvWelcomeView(Context context) {
        super(context);
    }

    public IvWelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IvWelcomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
