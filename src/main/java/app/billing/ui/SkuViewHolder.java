/*
 * Binds one row of the SKU list to its title, price and button views, and starts a purchase when
 * the row's button is tapped. The click handler casts the host to SkuAdapter and reads the tapped
 * row from the adapter's skus list by adapter position. For a subscription it first gathers the
 * SKUs of the user's other auto-renewing purchases that also appear in the adapter's skuIds. It
 * then passes the row's SkuDetails to the billing manager's launchBillingFlow.
 */
package app.billing.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.acquire.SkuAdapter;

import com.android.billingclient.api.Purchase;
import com.renrerix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SkuViewHolder extends RecyclerView.ViewHolder {

    // Host of the rows; the click handler expects it to be a SkuAdapter
    public interface SkuSelectionHost {
    }
    public LinearLayout skuLayout;
    public TextView titleView;
    public TextView priceView;
    public Button stateButton;

    /**
     * The layout may lack the state button; in that case the row gets no click handler.
     */
    public SkuViewHolder(View view, SkuSelectionHost selectionHost) {
        super(view);
        skuLayout   = view.findViewById(R.id.ll_sku);
        titleView   = view.findViewById(R.id.title);
        priceView   = view.findViewById(R.id.price);
        stateButton = view.findViewById(R.id.state_button);
        if (stateButton != null) {
            stateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SkuAdapter adapter = (SkuAdapter) selectionHost;
                    // The position is read at click time, so it matches the row's current place in
                    // the adapter, not where it was first bound.
                    int position = getAdapterPosition();
                    List<SkuItem> skuItems = adapter.skus;
                    SkuItem item;
                    if (skuItems == null) {
                        item = null;
                    } else {
                        item = skuItems.get(position);
                    }
                    // other auto-renewing subscriptions the user already owns
                    ArrayList<String> oldSkus = new ArrayList<>();
                    // "subs" is the billing library's type string for subscriptions, so in-app
                    // items skip this scan.
                    if (item.details.getType().equals("subs")) {
                        for (Purchase purchase : adapter.billingProvider.getBillingManager().purchases) {
                            // Each purchase is matched on its first SKU only; the row's own SKU is
                            // left out.
                            if (!purchase.getSkus().get(0).equals(item.details.getSku()) & purchase.isAutoRenewing()
                                    & Arrays.asList(adapter.skuIds).contains(purchase.getSkus().get(0))) {
                                oldSkus.add(purchase.getSkus().get(0));
                            }
                        }
                    }
                    // launchBillingFlow receives only the row's SkuDetails.
                    adapter.billingProvider.getBillingManager().launchBillingFlow(item.details);
                }

            });
        }
    }
}
