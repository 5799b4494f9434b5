/*
 * Receives the billing library's answer to a purchase acknowledgement and writes only its response
 * code to the debug log, under BillingManager's tag; the callback changes no state.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/**
 * Logs the answer to a purchase's acknowledgement.
 */
public class AcknowledgeCallback implements AcknowledgePurchaseResponseListener {

    public final BillingManager manager;

    public AcknowledgeCallback(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.d(BillingManager.TAG, "Billing - acknowledged, response: " + billingResult.getResponseCode());
    }
}
