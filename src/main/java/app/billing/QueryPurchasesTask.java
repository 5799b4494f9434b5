package app.billing;

import com.android.billingclient.api.BillingClient;

/**
 * The inventory step after setup: the subscriptions the user already owns are handed to the
 * manager as if just bought, which keeps the premium state of an owner.
 */
public class QueryPurchasesTask implements Runnable {

    public final BillingManager manager;

    public QueryPurchasesTask(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Only subscriptions are queried, and owned ones go through the same onPurchasesUpdated
        // path as a fresh purchase.
        manager.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, manager::onPurchasesUpdated);
    }
}
