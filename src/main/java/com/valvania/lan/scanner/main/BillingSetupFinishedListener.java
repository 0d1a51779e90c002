package com.valvania.lan.scanner.main;

import com.valvania.lan.billing.BillingHelper;

/**
 * Once billing is set up, asks for what the user owns; a failed setup is shown to the user.
 */
class BillingSetupFinishedListener implements BillingHelper.SetupFinishedListener {
	private final InBillingSample activity;

	BillingSetupFinishedListener(InBillingSample activity) {
		this.activity = activity;
	}

	@Override
	public void onSetupFinished(boolean success, String message) {
		if (!success) {
			activity.showAlert("Problem setting up in-app billing: " + message);
			return;
		}
		// The helper is gone when the screen was destroyed meanwhile.
		if (activity.billingHelper == null) return;
		activity.setupComplete = true;
		new BillingSetupTask(activity).run();
	}
}
