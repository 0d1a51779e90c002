/*
 * Stand-in for the app store's billing client. No store can be reached here: setup succeeds and
 * nothing is ever owned, so the app stays unpaid.
 */
package com.valvania.lan.billing;

import android.content.Context;
import android.content.Intent;

public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(boolean success, String message);
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(true, "Setup successful.");
    }

    /** The inventory holds no purchase. */
    public void queryInventoryAsync(InventoryListener listener) {
        listener.onQueryInventoryFinished(true, null);
    }

    /** No purchase flow runs here, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
