/* Stand-in for the billing client's purchase callback. */
package com.valvania.lan.billing;

public interface PurchaseListener {
    void onPurchaseFinished(boolean success, PurchaseInfo purchase);
}
