/*
 * Builds a full-screen ad page entirely in code: a medium-rectangle banner centred in a
 * RelativeLayout, a title strip at the top and a Close button at the bottom. Ad loading starts in
 * onCreate together with a 40-second timeout task, and the loading and close listeners are handed
 * this activity so they can act on it. The package-visible fields such as adView, handler and
 * paused are reachable from those same-package helper classes. onDestroy cancels the pending
 * timeout and destroys the ad before the activity goes away.
 */
package com.valvania.lan.scanner.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvania.lan.scanner.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdActivity extends Activity {
	private TextView titleView;
	private Button closeButton;
	AdView adView;
	private RelativeLayout layout;
	AdRequest adRequest;
	Handler handler = new Handler();
	TelephonyManager telephonyManager;
	boolean paused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title window feature has to be requested before setContentView, which is why this
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setTitleColor(Color.rgb(0x11, 0x11, 0x11));
		setTitle(getResources().getString(R.string.app_name));

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;

		layout = new RelativeLayout(this);

		// Create Ad.
		this.adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Create an ad request.
		adRequest = new AdRequest.Builder().addTestDevice("4F993AFF9619F9353395F20178F81E2C")
				.addTestDevice("D3346BDAA4DA9533348AE46DD0836E9C").addTestDevice("F9B3939981C21E386FE709D7080839B3")
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);
		// 40 * 1000 = 40000 ms, so the timeout task runs 40 seconds later on the thread that
		// created the handler, unless onDestroy removes it first.
		handler.postDelayed(adTimeoutTask, 40 * 1000);

		// The ad is added before the title, so where they overlap the title is drawn on top.
		layout.addView(adView, adParams);
		adView.setAdListener(new AdLoadListener(this));

		titleView = new TextView(this);
		titleView.setText(getResources().getString(R.string.str_ad_title));
		titleView.setTextSize(26);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(Color.WHITE);
		titleView.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// There is no vertical rule, so the title sits at the top edge, 10 px down, and spans the
		// full width.
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParams.setMargins(0, 10, 0, 0);
		layout.addView(titleView, titleParams);

		closeButton = new Button(this);
		closeButton.setText("Close");
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Pinned to the bottom and centred, 10 px above the edge.
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		closeParams.setMargins(0, 0, 0, 10);
		layout.addView(closeButton, closeParams);

		closeButton.setOnClickListener(new CloseAdClickListener(this));
		setContentView(layout);
		layout.setBackgroundResource(R.drawable.back);
	}

	@Override
	public void onDestroy() {
		layout.removeAllViews();
		// Cancelling here stops the timeout task from running against an activity that is already
		// destroyed.
		handler.removeCallbacks(adTimeoutTask);
		if (adView != null) {
			adView.setVisibility(View.INVISIBLE);
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Field initialisers run during construction, so this is already set when onCreate posts it.
	 */
	private final Runnable adTimeoutTask = new AdTimeoutTask(this);

	@Override
	public void onPause() {
		// Set before super and cleared after super in onResume, so it reads true across the whole
		// paused span.
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}
}
