/*
 * Drives in-app billing through a BillingHelper. The helper is built with the app's public key in
 * onCreate, and its setup is started with a listener that receives this activity. The inventory
 * and purchase listeners are likewise bound to this activity. Activity results go to the helper
 * first, and the helper is disposed and cleared in onDestroy.
 */
package com.valvania.lan.scanner.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valvania.lan.billing.BillingHelper;
import com.valvania.lan.billing.InventoryListener;
import com.valvania.lan.billing.PurchaseInfo;
import com.valvania.lan.billing.PurchaseListener;

public class InBillingSample extends Activity {

	private static final String TAG = "InBillingSample";

	BillingHelper billingHelper;
	boolean setupComplete = false;
	boolean purchasePending = false;
	
	InventoryListener inventoryListener = new BillingInventoryListener(this);
	
	PurchaseListener purchaseListener = new BillingPurchaseListener(this);

	public InBillingSample() {
		// Created and discarded right away
		new BillingSetupTask(this);
	}

	static void doNothing() {
	}

	static boolean consumeResult(PurchaseInfo purchaseInfo) {
		// The payload is read and discarded, so any non-null purchase yields true; a null argument
		// throws NullPointerException here.
		purchaseInfo.getDeveloperPayload();
		return true;
	}

	final void showAlert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// The null listener means the OK button only dismisses the dialog.
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		billingHelper = new BillingHelper(this, base64EncodedPublicKey);
		billingHelper.enableDebugLogging(false);
		billingHelper.startSetup(new BillingSetupFinishedListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no helper, either before onCreate or after onDestroy, the result is dropped without
		// reaching super.
		if (billingHelper == null)
			return;
		// super only sees results that the helper reports it did not handle.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Destroying helper.");
		if (billingHelper != null) {
			billingHelper.dispose();
			// Clearing the reference makes later results return early and prevents a second
			// dispose.
			billingHelper = null;
		}
	}
}
