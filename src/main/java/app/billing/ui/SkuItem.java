package app.billing.ui;

import com.android.billingclient.api.SkuDetails;

// One row of the SKU list, holding the SKU details from the billing library.
public class SkuItem {
    public final SkuDetails details;

    /**
     * Holds the given details unchanged; the row's click handler reads its type and SKU.
     */
    public SkuItem(SkuDetails details) {
        this.details = details;
    }
}
