package com.valvania.lan.scanner.main;

/**
 * Ends the ad screen when its time is up.
 */
class AdTimeoutTask implements Runnable {
	private final AdActivity activity;

	AdTimeoutTask(AdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
