/* Stand-in for the billing client's inventory callback; owned is null when nothing is owned. */
package com.valvania.lan.billing;

public interface InventoryListener {
    void onQueryInventoryFinished(boolean success, PurchaseInfo owned);
}
