package com.valvania.lan.scanner.main;

import android.view.View;

/**
 * The ad screen's Close button: ends the screen.
 */
class CloseAdClickListener implements View.OnClickListener {
	private final AdActivity activity;

	CloseAdClickListener(AdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
