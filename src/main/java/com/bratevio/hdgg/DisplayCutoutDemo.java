/*
 * Sets up an activity to draw full screen into the display cutout, reads the cutout back from the
 * root insets, and looks up the status bar height from the framework's resources.
 * openFullScreenModel changes window attributes and system UI flags. controlView only logs and
 * defers its read to the decor view's message queue. The methods share nothing but the activity
 * given at construction.
 */
package com.bratevio.hdgg;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 刘海屏适配 (API 28+): full screen into the cutout, and whether the screen has one.
 */
public class DisplayCutoutDemo {
    private final Activity activity;

    public DisplayCutoutDemo(Activity activity) {
        this.activity = activity;
    }

    /**
     * Full screen, drawn into the cutout at the short edges. Called before setContentView.
     */
    public void openFullScreenModel() {
        Window window = activity.getWindow();
        // Both arguments are the same flag, so the mask changes only FLAG_FULLSCREEN and leaves
        // the window's other flags as they are.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = window.getAttributes();
        // SHORT_EDGES lets content extend into a cutout on the screen's short edges. The changed
        // params take effect only once they are written back with setAttributes below.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        // LAYOUT_FULLSCREEN lays content out as if the status bar were absent, and FULLSCREEN
        // hides it, so the content covers the whole screen.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Reports, once the view is attached and has its insets, whether the screen has a cutout.
     */
    public void controlView() {
        final View decorView = activity.getWindow().getDecorView();
        // Posting defers the read until the view is attached; before that, getRootWindowInsets
        // gives null, which the null check still covers.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decorView.getRootWindowInsets();
                DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
                if (cutout == null) {
                    Log.d("DisplayCutoutDemo", "no cutout");
                } else {
                    Log.d("DisplayCutoutDemo", "cutout: " + cutout.getBoundingRects());
                }
            }
        });
    }

    /**
     * The system status bar height in pixels, 0 where the system gives none.
     */
    public int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the framework has no such dimension, hence the > 0 test
        // instead of a lookup that would throw.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
