package app.acquire;

import android.util.Log;
import android.view.View;


import app.billing.ui.SkuItem;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renrerix.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SkuDetailsCallback implements SkuDetailsResponseListener {

    public final AcquireFragment fragment;
    public final List skures;

    public SkuDetailsCallback(AcquireFragment frag ,List skures) {
        fragment = frag ;
        this.skures = skures;
    }

    // Collects the returned sku details and shows them in the list
    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
        // Only a response code of 0 with a non-null list is handled; any other result leaves the
        // wait screen showing.
        if (result.getResponseCode() == 0 && skuDetails != null) {
            for (SkuDetails details : skuDetails) {
                String sku = details.getSku();
                // Subscriptions must be listed in fragment.skus; every inapp item is kept
                // regardless.
                if (!Arrays.asList(fragment.skus).contains(sku) && !details.getType().equals("inapp")) {
                    continue;
                }

                Log.i(fragment.TAG, "Found sku: " + details);
                skures.add(new SkuItem(details));
            }


            // Did we get anything from the Play Store?
            if (skures.size() == 0) {
                // Don't show an error, if the activity/p,ther context is already finishing. Otherwise the error will be
                // thrown in our error view.
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                    Log.i(fragment.TAG, "Billing - No need to show an error - activity is finishing already");
                    return;
                }
                else {
                    fragment.waitScreen.setVisibility(View.GONE);
                    fragment.errorText.setVisibility(View.VISIBLE);
                    fragment.errorText.setText(fragment.requireContext().getResources().getText(R.string.error_no_sku_found));

                    return;
                }
            }

            // Now put the billing data into the UI.
            Collections.sort(skures, fragment.new SkuComparator());
            fragment.skuAdapter.setSkus(skures);
            fragment.setLoading(false);
        }
    }
}
