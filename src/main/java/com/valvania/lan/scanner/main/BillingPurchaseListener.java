package com.valvania.lan.scanner.main;

import com.valvania.lan.billing.PurchaseInfo;
import com.valvania.lan.billing.PurchaseListener;

/**
 * Removes the ads after a verified purchase; a failed one is shown to the user.
 */
class BillingPurchaseListener implements PurchaseListener {
	private final InBillingSample activity;

	BillingPurchaseListener(InBillingSample activity) {
		this.activity = activity;
	}

	@Override
	public void onPurchaseFinished(boolean success, PurchaseInfo purchase) {
		activity.purchasePending = false;
		if (activity.billingHelper == null) return;
		if (!success || purchase == null || !InBillingSample.consumeResult(purchase)) {
			activity.showAlert("Error purchasing.");
			return;
		}
		ActivityDiscovery.adRemoved = true;
	}
}
