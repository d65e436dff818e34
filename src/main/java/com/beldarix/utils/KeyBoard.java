/*
 * Hides the soft keyboard for an Activity's window, but only while some view has focus; ctx must
 * be an Activity or the cast throws.
 */
package com.beldarix.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class KeyBoard {

    public static void hideKeyboard(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && ((Activity) ctx).getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(((Activity) ctx).getWindow()
                    .getDecorView().getWindowToken(), 0);
        }
    }

}
