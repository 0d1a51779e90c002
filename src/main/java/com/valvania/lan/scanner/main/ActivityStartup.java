/*
 * Shows a short themed splash screen, then opens ActivityDiscovery and closes itself. The
 * night_mode preference is turned into the static ActivityDiscovery.themeMode (1 for light, 2 for
 * dark), which this screen and later ones such as OwnAdActivity read to choose their colors.
 * Mobile Ads SDK initialization is also started here, with an empty completion callback, so the
 * splash does not wait for it.
 */
package com.valvania.lan.scanner.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.RelativeLayout;

import com.valvania.lan.scanner.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class ActivityStartup extends Activity {
    SharedPreferences prefs;

    /**
     * Posted from onCreate with a 400 ms delay. It finishes this activity after starting the next
     * one, so Back from ActivityDiscovery does not land on the splash again.
     */
    private Runnable openMainRunnable = new Runnable() {
        
        @Override
        public void run() {
            startActivity(new Intent(ActivityStartup.this, ActivityDiscovery.class));
            ActivityStartup.this.finish();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // 初始化完成之后会回调这里，表示SDK已经初始化完成
            }
        });
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference reads as false, so a fresh install gets themeMode 1.
        if (prefs.getBoolean("night_mode", false)) {
            ActivityDiscovery.themeMode = 2;
        } else {
            ActivityDiscovery.themeMode = 1;
        }
        setContentView(R.layout.startup);
        RelativeLayout root = findViewById(R.id.startupLayout);
        StatusBarTinter stb = new StatusBarTinter();
        // The default branch repeats the light colors, so any value other than 2 shows the light
        // theme.
        switch (ActivityDiscovery.themeMode) {
            case 1:
                root.setBackgroundColor(getResources().getColor(R.color.half_panel_bg_color));
                stb.setStatusBarColor(ActivityStartup.this.getWindow(), getResources().getColor(R.color.status_bar_color));
                break;
            case 2:
                root.setBackgroundColor(getResources().getColor(R.color.half_panel_bg_color_dark));
                stb.setStatusBarColor(ActivityStartup.this.getWindow(), getResources().getColor(R.color.status_bar_color_dark));
                break;

            default:
                root.setBackgroundColor(getResources().getColor(R.color.half_panel_bg_color));
                stb.setStatusBarColor(ActivityStartup.this.getWindow(), getResources().getColor(R.color.status_bar_color));
        }
        // A Handler created here is bound to the main thread's looper, so openMainRunnable runs on
        // the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(openMainRunnable,400);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
