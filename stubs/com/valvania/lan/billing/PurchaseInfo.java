/* Stand-in for the billing client's record of one purchase. */
package com.valvania.lan.billing;

public class PurchaseInfo {
    private final String developerPayload;

    public PurchaseInfo(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
