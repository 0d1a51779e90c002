/*
 * Clears translucent status and lets the window draw system bar backgrounds, so that
 * setStatusBarColor takes effect, then applies the colour.
 */
package com.valvania.lan.scanner.main;

import android.view.Window;
import android.view.WindowManager;

/**
 * Colours a window's status bar.
 */
public class StatusBarTinter {
    public void setStatusBarColor(Window window, int color) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
