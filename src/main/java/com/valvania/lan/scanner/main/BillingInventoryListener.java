package com.valvania.lan.scanner.main;

import com.valvania.lan.billing.InventoryListener;
import com.valvania.lan.billing.PurchaseInfo;

/**
 * Removes the ads when the inventory holds a verified purchase; with none, ads stay on.
 */
class BillingInventoryListener implements InventoryListener {
	private final InBillingSample activity;

	BillingInventoryListener(InBillingSample activity) {
		this.activity = activity;
	}

	@Override
	public void onQueryInventoryFinished(boolean success, PurchaseInfo owned) {
		if (activity.billingHelper == null) return;
		if (!success) {
			activity.showAlert("Failed to query inventory.");
			return;
		}
		if (owned == null) {
			InBillingSample.doNothing();
			return;
		}
		ActivityDiscovery.adRemoved = InBillingSample.consumeResult(owned);
	}
}
