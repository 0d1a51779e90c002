package com.valvania.lan.scanner.main;

/**
 * Queries the inventory, once setup is complete and while the helper is alive.
 */
class BillingSetupTask implements Runnable {
	private final InBillingSample activity;

	BillingSetupTask(InBillingSample activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!activity.setupComplete || activity.billingHelper == null) return;
		activity.billingHelper.queryInventoryAsync(activity.inventoryListener);
	}
}
