/*
 * Binds SkuItem entries into SKU list rows: setSkus replaces the list and refreshes, getItemCount
 * reports zero until then, and each bound row shows a trimmed title with price, the description,
 * and blue subscription or orange one-time styling.
 */
package app.acquire;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.ui.SkuItem;
import app.billing.ui.SkuViewHolder;
import app.billing.BillingProvider;

import com.renrerix.R;
import com.renrerix.SailGribApp;

import java.util.List;

public class SkuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SkuViewHolder.SkuSelectionHost {

    public static final String TAG = "e";
    public List<SkuItem> skus;
    public String[] skuIds = SailGribApp.premiumSkus;
    public BillingProvider billingProvider;

    public SkuAdapter(BillingProvider billingProvider) {
        this.billingProvider = billingProvider;
    }

    @Override
    public int getItemCount() {
        // Zero rows until setSkus supplies a list, so binding is not requested before a list
        // exists.
        return (skus == null) ? 0 : skus.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        SkuViewHolder skuHolder = ((SkuViewHolder) holder);
        final SkuItem skuItem= (skus == null) ? null : skus.get(position);
        if (skuItem != null) {
            String myTitle;
            try {
                // Keeps the title text before the first "(", e.g. "Pro (App)" becomes "Pro "; with
                // no "(", indexOf gives -1, substring throws, and the catch falls back to the full
                // title.
                myTitle = skuItem.details.getTitle().substring(0, skuItem.details.getTitle().indexOf("("));
            }
            catch (Exception e) { Log.e(TAG, " " + e.getMessage()); myTitle=skuItem.details.getTitle();}
            String title = myTitle + " " + skuItem.details.getPrice();

            skuHolder.titleView.setText(title);
            skuHolder.priceView.setText(skuItem.details.getDescription());
            skuHolder.stateButton.setEnabled(true);

            // Only the exact type "subs" gets subscription styling; any other type, such as
            // "inapp", is shown as a one-time purchase.
            if (skuItem.details.getType().equals("subs")) {
                skuHolder.stateButton.setText(SailGribApp.context.getString(R.string.button_subscribe));
                skuHolder.stateButton.setBackgroundResource(R.drawable.rounded_corner_sku_button_blue);
                skuHolder.skuLayout.setBackgroundResource(R.drawable.rounded_corner_sku_row_blue);
            } else {
                skuHolder.stateButton.setText(SailGribApp.context.getString(R.string.button_buy));
                skuHolder.stateButton.setBackgroundResource(R.drawable.rounded_corner_sku_button_orange);
                skuHolder.skuLayout.setBackgroundResource(R.drawable.rounded_corner_sku_row_orange);
            }

        }
        switch (skuItem.details.getSku()) {
            case "gas":
                break;
            case "premium":
                break;
            case "gold_monthly":
                break;
            case "gold_yearly":
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.sku_details_row_sg, parent, false);
        // Passes this adapter to the holder as its selection host.
        return new SkuViewHolder(view, this);
    }


    /**
     * Stores the caller's list by reference and redraws every row.
     */
    public void setSkus(List<SkuItem> skus) {
        this.skus = skus;
        notifyDataSetChanged();
    }

}
