package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import c.a.a.a.e0;
import c.a.a.a.f0;
import c.a.a.a.g_2;
import c.a.a.a.h_2;
import c.a.a.a.i_2;
import c.a.a.a.j_2;
import c.a.a.a.k_2;
import c.a.a.a.r;
import c.a.a.a.v;
import c.a.a.a.w;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.renrerix.SailGribApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements h_2 {
    public static final String TAG = BillingManager.class.getSimpleName();

    public final c.a.a.a.c_2 billingClient;
    public final Activity activity;

    public BillingManager(Activity act, final BillingCallback callback) {
        activity = act;
        this.callback = callback;
        billingClient = new c.a.a.a.d_2(null, act, this);

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                callback.onBillingManagerSetupFinished();
                Log.d(TAG, "Billing - Setup successful. Querying inventory.");
                runWhenConnected(new BoatState(BillingManager.this));
                ArrayList<String> skusList = new ArrayList<>();
                skusList.add("premium_3m");
                final ArrayList<String> skusListParameter = new ArrayList<>(skusList);
                i_2 skuDetailsParams = new i_2();
                skuDetailsParams.a = "subs";
                skuDetailsParams.b = skusListParameter;
                billingClient.d(skuDetailsParams, new j_2() {
                    @Override
                    public void a(g_2 billingResult, List<SkuDetails> skuDetailsList) {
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

    public static final HashMap<String, List<String>> skusByType = new HashMap<>();

    static {
        skusByType.put("subs", Arrays.asList(SailGribApp.premiumSkus));
    }

    public final BillingCallback callback;

    // Purchases received so far
    public final List<Purchase> purchases = new ArrayList<>();

    /* BEGIN interface h_2 */

    // This is called when the purchase flow has completed (successfully or not)
    @Override
    public void a(g_2 billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.a;
        Log.i(TAG, "Billing - onPurchasesUpdated() response: " + responseCode);

        switch (responseCode) {
            case 0: // OK
                // Conditions good, so handle the purchase
                for (Purchase purchase : purchases) {

                    // Acknowledge purchased (not pending) purchases that are not acknowledged yet
                    AcknowledgeCallback callback = new AcknowledgeCallback(this);
                    int mPurchaseState = 1; // purchased
                    if (purchase.c.optInt("purchaseState", 1) == 4)
                        mPurchaseState = 2; // pending
                    if (mPurchaseState == 1 && !purchase.c()) {
                        String token = purchase.a();
                        if (token == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                        c.a.a.a.a_2 acknowledgeParams = new c.a.a.a.a_2();
                        acknowledgeParams.a = token;
                        billingClient.a(acknowledgeParams, callback);
                    }

                    Log.d(TAG, "Billing - Got a purchase: " + purchase);
                    this.purchases.add(purchase);

                    // Store state in preferences
                    if (mPurchaseState == 1) {
                        final Context context = SailGribApp.context;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (!prefs.getBoolean("isPremium", false)) {
                            editor.putBoolean("force_grib_download_after_purchase", true);
                            editor.commit();
                            Log.d(TAG, "force_grib_download_after_purchase set too true");
                        }
                        editor.putBoolean("isPremium", true);
                        editor.commit();
                    }
                }

                callback.onPurchasesUpdated(this.purchases);
                break;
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

    /* END interface h_2 */


    // This launches the billing flow for the given SKU
    public void launchBillingFlow(final SkuDetails skuDetails) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // Build the flow parameters for the single SKU
                ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
                skuDetailsList.add(skuDetails);
                if (skuDetailsList.isEmpty()) {
                    throw new IllegalArgumentException("SkuDetails must be provided.");
                }
                int size = skuDetailsList.size();
                for (int i = 0; i < size; i++) {
                    if (skuDetailsList.get(i) == null) {
                        throw new IllegalArgumentException("SKU cannot be null.");
                    }
                }
                if (skuDetailsList.size() > 1) {
                    SkuDetails firstSku = skuDetailsList.get(0);
                    String firstType = firstSku.d();
                    int typeCount = skuDetailsList.size();
                    for (int i = 0; i < typeCount; i++) {
                        if (!firstType.equals(skuDetailsList.get(i).d())) {
                            throw new IllegalArgumentException("SKUs should have the same type.");
                        }
                    }
                    String firstPackageName = firstSku.e();
                    int packageCount = skuDetailsList.size();
                    for (int i = 0; i < packageCount; i++) {
                        if (!firstPackageName.equals(skuDetailsList.get(i).e())) {
                            throw new IllegalArgumentException("All SKUs must have the same package name.");
                        }
                    }
                }
                c.a.a.a.f_2 flowParams = new c.a.a.a.f_2();
                flowParams.a = !skuDetailsList.get(0).e().isEmpty();
                flowParams.b = null;
                flowParams.e = null;
                flowParams.c = null;
                flowParams.d = null;
                flowParams.f = 0;
                flowParams.g = skuDetailsList;
                flowParams.h = false;

                c.a.a.a.d_2 clientImpl = (c.a.a.a.d_2) billingClient;
                g_2 result;
                if (!clientImpl.b()) {
                    result = c.a.a.a.s.l;
                } else {
                    ArrayList<SkuDetails> flowSkuDetails = new ArrayList<>();
                    flowSkuDetails.addAll(flowParams.g);
                    SkuDetails firstSkuDetails = flowSkuDetails.get(0);
                    String skuType = firstSkuDetails.d();
                    if (skuType.equals("subs") && !clientImpl.i) {
                        c.d.a.b.e.d.a_2.b("BillingClient", "Current client doesn't support subscriptions.");
                        result = c.a.a.a.s.n;
                    } else {
                        String oldSku = flowParams.c;
                        if (oldSku != null && !clientImpl.j) {
                            c.d.a.b.e.d.a_2.b("BillingClient", "Current client doesn't support subscriptions update.");
                            result = c.a.a.a.s.o;
                        } else if ((flowParams.h || flowParams.b != null || flowParams.e != null || flowParams.f != 0 || flowParams.a)
                                && !clientImpl.l) {
                            c.d.a.b.e.d.a_2.b("BillingClient",
                                    "Current client doesn't support extra params for buy intent.");
                            result = c.a.a.a.s.g;
                        } else {
                            if (flowSkuDetails.size() <= 1 || clientImpl.q) {
                                String skusDescription = "";
                                for (int i = 0; i < flowSkuDetails.size(); i++) {
                                    skusDescription = skusDescription + flowSkuDetails.get(i);
                                    if (i < flowSkuDetails.size() - 1) {
                                        skusDescription = skusDescription + ", ";
                                    }
                                }
                                c.d.a.b.e.d.a_2.a("BillingClient",
                                        "Constructing buy intent for " + skusDescription + ", item type: " + skuType);
                                Callable callable;
                                if (clientImpl.l) {
                                    boolean pendingPurchasesSupported = clientImpl.n;
                                    boolean pendingPurchasesEnabled = clientImpl.s_2;
                                    String libraryVersion = clientImpl.b;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("playBillingLibraryVersion", libraryVersion);
                                    int prorationMode = flowParams.f;
                                    if (prorationMode != 0) {
                                        bundle.putInt("prorationMode", prorationMode);
                                    }
                                    if (!TextUtils.isEmpty(flowParams.b)) {
                                        bundle.putString("accountId", flowParams.b);
                                    }
                                    if (!TextUtils.isEmpty(flowParams.e)) {
                                        bundle.putString("obfuscatedProfileId", flowParams.e);
                                    }
                                    if (flowParams.h) {
                                        bundle.putBoolean("vr", true);
                                    }
                                    if (!TextUtils.isEmpty(flowParams.c)) {
                                        bundle.putStringArrayList("skusToReplace",
                                                new ArrayList<>(Arrays.asList(new String[]{flowParams.c})));
                                    }
                                    if (!TextUtils.isEmpty(flowParams.d)) {
                                        bundle.putString("oldSkuPurchaseToken", flowParams.d);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("oldSkuPurchaseId", null);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("paymentsSessionData", null);
                                    }
                                    if (pendingPurchasesSupported && pendingPurchasesEnabled) {
                                        bundle.putBoolean("enablePendingPurchases", true);
                                    }
                                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                    ArrayList<String> offerIdTokens = new ArrayList<>();
                                    ArrayList<String> offerIds = new ArrayList<>();
                                    ArrayList<Integer> offerTypes = new ArrayList<>();
                                    int skuCount = flowSkuDetails.size();
                                    boolean hasOfferIdTokens = false;
                                    boolean hasOfferIds = false;
                                    boolean hasOfferTypes = false;
                                    for (int i = 0; i < skuCount; i++) {
                                        SkuDetails details = flowSkuDetails.get(i);
                                        if (!details.b.optString("skuDetailsToken").isEmpty()) {
                                            skuDetailsTokens.add(details.b.optString("skuDetailsToken"));
                                        }
                                        String originalJson = details.a;
                                        String offerIdToken = "";
                                        try {
                                            offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
                                        } catch (JSONException e) {}
                                        String offerId = details.b.optString("offer_id");
                                        int offerType = details.b.optInt("offer_type");
                                        offerIdTokens.add(offerIdToken);
                                        hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
                                        offerIds.add(offerId);
                                        hasOfferIds |= !TextUtils.isEmpty(offerId);
                                        offerTypes.add(Integer.valueOf(offerType));
                                        hasOfferTypes |= offerType != 0;
                                    }
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    if (hasOfferIdTokens) {
                                        if (!clientImpl.q) {
                                            ((BillingManager) clientImpl.d.b.a).a(c.a.a.a.s.h, null);
                                            return;
                                        }
                                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                    }
                                    if (hasOfferIds) {
                                        bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                    }
                                    if (hasOfferTypes) {
                                        bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                    }
                                    boolean hasSkuPackageName;
                                    if (!TextUtils.isEmpty(firstSkuDetails.e())) {
                                        bundle.putString("skuPackageName", firstSkuDetails.e());
                                        hasSkuPackageName = true;
                                    } else {
                                        hasSkuPackageName = false;
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("accountName", null);
                                    }
                                    if (flowSkuDetails.size() > 1) {
                                        ArrayList<String> additionalSkus = new ArrayList<>(flowSkuDetails.size() - 1);
                                        for (int i = 1; i < flowSkuDetails.size(); i++) {
                                            additionalSkus.add(flowSkuDetails.get(i).b());
                                        }
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                    }
                                    if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                        String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                        bundle.putString("proxyPackage", proxyPackage);
                                        try {
                                            bundle.putString("proxyPackageVersion",
                                                    clientImpl.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            bundle.putString("proxyPackageVersion", "package not found");
                                        }
                                    }
                                    int apiVersion = clientImpl.r && hasSkuPackageName ? 15 : clientImpl.n ? 9 : flowParams.h ? 7 : 6;
                                    callable = new e0(clientImpl, apiVersion, firstSkuDetails, skuType, flowParams, bundle);
                                } else {
                                    callable = oldSku != null ? new f0(clientImpl, flowParams, firstSkuDetails)
                                            : new k_2(clientImpl, firstSkuDetails, skuType);
                                }
                                // Request a buy intent from the billing service and start it
                                Future future = clientImpl.h(callable, 5000L, null);
                                try {
                                    Bundle responseBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                    int buyResponseCode = c.d.a.b.e.d.a_2.d(responseBundle, "BillingClient");
                                    c.d.a.b.e.d.a_2.e(responseBundle, "BillingClient");
                                    if (buyResponseCode != 0) {
                                        c.d.a.b.e.d.a_2.b("BillingClient",
                                                "Unable to buy item, Error response code: " + buyResponseCode);
                                        g_2 errorResult = new g_2();
                                        errorResult.a = buyResponseCode;
                                        clientImpl.g(errorResult);
                                        return;
                                    }
                                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                    intent.putExtra("BUY_INTENT",
                                            (PendingIntent) responseBundle.getParcelable("BUY_INTENT"));
                                    activity.startActivity(intent);
                                } catch (TimeoutException | CancellationException e) {
                                    c.d.a.b.e.d.a_2.b("BillingClient",
                                            "Time out while launching billing flow: ; for sku: " + skusDescription
                                            + "; try to reconnect");
                                    ((BillingManager) clientImpl.d.b.a).a(c.a.a.a.s.m, null);
                                    return;
                                } catch (Exception e) {
                                    c.d.a.b.e.d.a_2.b("BillingClient",
                                            "Exception while launching billing flow: ; for sku: " + skusDescription
                                            + "; try to reconnect");
                                    ((BillingManager) clientImpl.d.b.a).a(c.a.a.a.s.l, null);
                                    return;
                                }
                                return;
                            }
                            c.d.a.b.e.d.a_2.b("BillingClient", "Current client doesn't support multi-item purchases.");
                            result = c.a.a.a.s.p;
                        }
                    }
                }
                ((BillingManager) clientImpl.d.b.a).a(result, null);
            }
        });

    }

    // Connect to the BillingClient, executing the given callback if successful
    public final void runWhenConnected(final Runnable action) {
        if (billingClient.b()) {
            if (action != null) {
                action.run();
            }
        } else {
            // If billing service was disconnected, we try to reconnect.
            c.a.a.a.e_2 setupListener = new c.a.a.a.e_2() {
                @Override
                public void a(g_2 billingResult) {
                    int responseCode = billingResult.a;
                    if (responseCode == 0) {
                        Log.i(TAG, "Billing - onBillingSetupFinished() response: " + billingResult.a);
                        if (action != null) {
                            action.run();
                        }
                    } else {
                        Log.w(TAG, "Billing - onBillingSetupFinished() error code: " + billingResult.a);
                    }
                }
            };

            c.a.a.a.d_2 clientImpl = (c.a.a.a.d_2) billingClient;
            g_2 setupResult;
            if (clientImpl.b()) {
                c.d.a.b.e.d.a_2.a("BillingClient", "Service connection is valid. No need to re-initialize.");
                setupResult = c.a.a.a.s.k;
            } else {
                int connectionState = clientImpl.a;
                if (connectionState == 1) {
                    c.d.a.b.e.d.a_2.b("BillingClient",
                            "Client is already in the process of connecting to billing service.");
                    setupResult = c.a.a.a.s.d;
                } else if (connectionState == 3) {
                    c.d.a.b.e.d.a_2.b("BillingClient",
                            "Client was already closed and can't be reused. Please create another instance.");
                    setupResult = c.a.a.a.s.l;
                } else {
                    clientImpl.a = 1;
                    w broadcastManager = clientImpl.d;
                    v purchasesReceiver = broadcastManager.b;
                    Context receiverContext = broadcastManager.a;
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    if (!purchasesReceiver.b) {
                        receiverContext.registerReceiver(purchasesReceiver.c_4.b, filter);
                        purchasesReceiver.b = true;
                    }
                    c.d.a.b.e.d.a_2.a("BillingClient", "Starting in-app billing setup.");
                    clientImpl.h = new r(clientImpl, setupListener);
                    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    intent.setPackage("com.android.vending");
                    List<ResolveInfo> services = clientImpl.f.getPackageManager().queryIntentServices(intent, 0);
                    if (services != null && !services.isEmpty()) {
                        ServiceInfo serviceInfo = services.get(0).serviceInfo;
                        if (serviceInfo != null) {
                            String packageName = serviceInfo.packageName;
                            String className = serviceInfo.name;
                            String message;
                            if ("com.android.vending".equals(packageName) && className != null) {
                                ComponentName component = new ComponentName(packageName, className);
                                Intent explicitIntent = new Intent(intent);
                                explicitIntent.setComponent(component);
                                explicitIntent.putExtra("playBillingLibraryVersion", clientImpl.b);
                                if (clientImpl.f.bindService(explicitIntent, clientImpl.h, 1)) {
                                    c.d.a.b.e.d.a_2.a("BillingClient", "Service was bonded successfully.");
                                    return;
                                }
                                message = "Connection to Billing service is blocked.";
                            } else {
                                message = "The device doesn't have valid Play Store.";
                            }
                            c.d.a.b.e.d.a_2.b("BillingClient", message);
                        }
                    }
                    clientImpl.a = 0;
                    c.d.a.b.e.d.a_2.a("BillingClient", "Billing service unavailable on device.");
                    setupResult = c.a.a.a.s.c;
                }
            }
            setupListener.a(setupResult);
        }
    }

}
