/*
 * Wraps a Play Billing client so that billing calls run only once a connection succeeds,
 * reconnecting when needed. The constructor builds the client with this object as its purchase
 * listener. Once connected, it reports setup to the callback, runs a QueryPurchasesTask and logs
 * details for one subscription SKU. Purchase results arrive in onPurchasesUpdated, which
 * acknowledges completed purchases, records every purchase in a shared list, writes premium flags
 * to default preferences and passes the whole list to the callback. launchBillingFlow and the
 * setup work both go through runWhenConnected.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renrerix.SailGribApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    public static final String TAG = BillingManager.class.getSimpleName();

    public final BillingClient billingClient;
    public final Activity activity;

    public BillingManager(Activity act, final BillingCallback callback) {
        activity = act;
        // The callback field is set before the client exists, because onPurchasesUpdated reads
        // this field once the client can deliver results.
        this.callback = callback;
        // With enablePendingPurchases, pending purchases reach onPurchasesUpdated. There they get
        // state 2, so they skip acknowledgement and the preference writes.
        billingClient = BillingClient.newBuilder(act).setListener(this).enablePendingPurchases().build();

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                callback.onBillingManagerSetupFinished();
                Log.d(TAG, "Billing - Setup successful. Querying inventory.");
                // This runs inside a connected callback, so runWhenConnected normally finds the
                // client ready and runs the task at once instead of reconnecting.
                runWhenConnected(new QueryPurchasesTask(BillingManager.this));
                ArrayList<String> skusList = new ArrayList<>();
                skusList.add("premium_3m");
                final ArrayList<String> skusListParameter = new ArrayList<>(skusList);
                SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setType(BillingClient.SkuType.SUBS).setSkusList(skusListParameter).build();
                // The returned details are only logged and not stored, so callers of
                // launchBillingFlow must get their own SkuDetails.
                billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult != null && skuDetailsList != null) {
                            for (final SkuDetails skuDetails : skuDetailsList) {
                                Log.d(TAG, "Billing - skuDetails: " + skuDetails.toString());
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * The static block fills this map once, mapping the type string "subs" to the app's premium
     * SKUs. Arrays.asList gives a fixed-size list, so adding to or removing from it throws.
     */
    public static final HashMap<String, List<String>> skusByType = new HashMap<>();

    static {
        skusByType.put("subs", Arrays.asList(SailGribApp.premiumSkus));
    }

    public final BillingCallback callback;

    // Purchases received so far
    public final List<Purchase> purchases = new ArrayList<>();

    /* BEGIN interface PurchasesUpdatedListener */

    // This is called when the purchase flow has completed (successfully or not)
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Codes are compared as raw ints: 0 means OK and 1 means the user cancelled.
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "Billing - onPurchasesUpdated() response: " + responseCode);

        switch (responseCode) {
            case 0: // OK
                // Conditions good, so handle the purchase
                for (Purchase purchase : purchases) {

                    // Acknowledge purchased (not pending) purchases that are not acknowledged yet
                    AcknowledgeCallback callback = new AcknowledgeCallback(this);
                    // Any state other than PENDING is treated as purchased (1).
                    int mPurchaseState = 1; // purchased
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                        mPurchaseState = 2; // pending
                    // Acknowledgement is asynchronous and its result goes to AcknowledgeCallback.
                    // Purchases that are already acknowledged are not sent again.
                    if (mPurchaseState == 1 && !purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build();
                        billingClient.acknowledgePurchase(acknowledgeParams, callback);
                    }

                    Log.d(TAG, "Billing - Got a purchase: " + purchase);
                    // The list is never cleared, so each OK update appends to it. The callback
                    // then gets every purchase seen since construction, including pending ones.
                    this.purchases.add(purchase);

                    // Store state in preferences
                    if (mPurchaseState == 1) {
                        final Context context = SailGribApp.context;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Example: on a first purchase, isPremium is still false, so
                        // force_grib_download_after_purchase is set to true before isPremium
                        // becomes true. On later purchases isPremium is already true, so the force
                        // flag is left untouched.
                        if (!prefs.getBoolean("isPremium", false)) {
                            editor.putBoolean("force_grib_download_after_purchase", true);
                            editor.commit();
                            Log.d(TAG, "force_grib_download_after_purchase set too true");
                        }
                        editor.putBoolean("isPremium", true);
                        editor.commit();
                    }
                }

                // The callback is reached only on the OK path.
                callback.onPurchasesUpdated(this.purchases);
                break;
            // A cancel is only logged. The callback is not told about a cancel or any other non-OK
            // code.
            case 1: // user cancelled
                Log.i(TAG, "Billing - onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                break;

            default:
                Log.w(TAG, "Billing - onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    }

    public interface BillingCallback {
        void onBillingManagerSetupFinished();
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /* END interface PurchasesUpdatedListener */


    // This launches the billing flow for the given SKU
    public void launchBillingFlow(final SkuDetails skuDetails) {
        // The flow waits for a connection. If the connection fails, the flow never starts and only
        // a warning is logged.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // Errors reach onPurchasesUpdated through the library.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        });

    }

    // Connect to the BillingClient, executing the given callback if successful
    public final void runWhenConnected(final Runnable action) {
        // If the client is ready, the action runs synchronously on the calling thread. Otherwise
        // it runs from onBillingSetupFinished, and only when the code is 0; on any other code it
        // is dropped.
        if (billingClient.isReady()) {
            if (action != null) {
                action.run();
            }
        } else {
            // If billing service was disconnected, we try to reconnect.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == 0) {
                        Log.i(TAG, "Billing - onBillingSetupFinished() response: " + responseCode);
                        if (action != null) {
                            action.run();
                        }
                    } else {
                        Log.w(TAG, "Billing - onBillingSetupFinished() error code: " + responseCode);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

}
