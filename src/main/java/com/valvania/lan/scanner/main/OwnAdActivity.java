/*
 * Shows a brief full-screen "exiting" message and then closes itself. The view tree is built in
 * code: a large indeterminate spinner in the center with the text placed below it. The background
 * and status bar colors follow ActivityDiscovery.themeMode, which ActivityStartup sets. A Handler
 * finishes the activity 600 ms after onCreate.
 */
package com.valvania.lan.scanner.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvania.lan.scanner.R;

public class OwnAdActivity extends Activity {

    private Handler handler;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        handler  = new Handler();
        display.getMetrics(metrics);
        RelativeLayout.LayoutParams param;
        // Assigned before any use. The field is declared further down, and onDestroy depends on it
        // being set here.
        root = new RelativeLayout(this);
        //  Create Progress bar
        ProgressBar progress = new ProgressBar(this,
                null,
                android.R.attr.progressBarStyleLarge);
        progress.setIndeterminate(true);
        progress.setVisibility(ProgressBar.VISIBLE);
        // The text's BELOW rule refers to the spinner by id, so the spinner needs a real id.
        // View.generateViewId is only available from API 17.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            progress.setId(View.generateViewId());
        } else {
            progress.setId(progress.getId());
        }
        // These sizes are raw pixels, so the spinner looks smaller on higher-density screens.
        param = new RelativeLayout.LayoutParams(250,
                250);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(progress, param);
        //  Create TextView

        TextView tv = new TextView(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setId(View.generateViewId());
        } else {
            tv.setId(tv.getId());
        }
        String msg = getResources().getString(R.string.str_exiting_app) + " " + getResources().getString(R.string.app_name) + "...";
        tv.setText(msg);
        // With no unit given, setTextSize treats 20 as scaled pixels (sp).
        tv.setTextSize(20);
        tv.setGravity(Gravity.CENTER);
        StatusBarTinter stb = new StatusBarTinter();
        // Uses the same mapping as ActivityStartup: 2 is dark, and every other value is light.
        switch (ActivityDiscovery.themeMode){
            case 1:
                root.setBackgroundColor(getResources().getColor(R.color.half_panel_bg_color));
                stb.setStatusBarColor(OwnAdActivity.this.getWindow(),getResources().getColor(R.color.status_bar_color));
                break;
            case 2:
                root.setBackgroundColor(getResources().getColor(R.color.half_panel_bg_color_dark));
                stb.setStatusBarColor(OwnAdActivity.this.getWindow(),getResources().getColor(R.color.status_bar_color_dark));
                break;

            default:
                root.setBackgroundColor(getResources().getColor(R.color.half_panel_bg_color));
                stb.setStatusBarColor(OwnAdActivity.this.getWindow(),getResources().getColor(R.color.status_bar_color));
        }

        // The text is opaque white in both themes.
        tv.setTextColor(0xFFFFFFFF);
        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.BELOW, progress.getId());
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The 10 px top margin separates the text from the spinner above it.
        param.setMargins(0, 10, 0, 0);
        root.addView(tv, param);
        setContentView(root);
        // finishRunnable runs on the main thread 600 ms from now.
        handler.postDelayed(finishRunnable,600);
    }

    private RelativeLayout root;

    @Override
    public void onDestroy() {
        // Detaches the views that were built in code before the activity is torn down.
        root.removeAllViews();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }


    private final Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            OwnAdActivity.this.finish();
        }
    };
}
