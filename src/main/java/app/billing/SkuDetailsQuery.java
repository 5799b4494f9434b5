package app.billing;

import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the store for the details of the given SKUs of one type; the answer goes to the listener.
 */
public class SkuDetailsQuery implements Runnable {

    public final BillingManager manager;
    public final List<String> skus;
    public final String type;
    public final SkuDetailsResponseListener listener;

    public SkuDetailsQuery(BillingManager manager, List<String> skus, String type, SkuDetailsResponseListener listener) {
        this.manager = manager;
        this.skus = skus;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The SKU list is copied into a new ArrayList when the task runs, so later changes to skus
        // don't alter a request already sent.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(type).setSkusList(new ArrayList<>(skus)).build();
        // The answer comes later through the listener; run returns without waiting for it.
        manager.billingClient.querySkuDetailsAsync(params, listener);
    }
}
