package app.acquire;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.billing.ui.SkuItem;
import app.billing.BillingManager;
import app.billing.BillingProvider;
import app.billing.SkuDetailsQuery;
import app.settings.FixedDurationScroller;
import app.settings.PurchasePageTransformer;
import app.settings.PurchasePagerAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.SkuDetailsResponseListener;

import com.renrerix.R;
import com.renrerix.SailGribApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AcquireFragment extends DialogFragment {

    //Debugging tag
    public static final String TAG = "AcquireFragment";

    //controls the pager which defines behaviour for scroll through padges
    public static ViewPager pager;
    //index of the next page the auto-scroll moves to
    public static int pageIndex = 0;
    //resource ids of the drawables shown in the carousel
    public static final Integer[] pageIcons = {
            R.drawable.progs,
            R.drawable.grib,
            R.drawable.routing,
            R.drawable.expert,
            R.drawable.route_followed,
            R.drawable.pivot
    };
    //autoscroll timer and timertask
    public Timer timer;
    public TimerTask pageTask;
    public Handler handler;
    //this runnable is triggered at every iteration from timertask
    public Runnable pageUpdater;
    public boolean autoScroll = true; //cleared when the view is destroyed to stop the auto-scroll

    //ids of the skus that are listed
    public String[] skus = SailGribApp.premiumSkus;

    public RecyclerView skuList;
    public View waitScreen;
    public TextView errorText;
    public SkuAdapter skuAdapter;
    public BillingProvider billingProvider;

    public View rootView;

// This array stores the images of the carousel switcher
    public ArrayList<Integer> pageIconList = new ArrayList<>();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme);


    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         // The lookups below and setLoading rely on this layout providing error_textview, list and
         // screen_wait; setLoading dereferences skuList and waitScreen without a null check.
         rootView = inflater.inflate(R.layout.acquire_fragment_ll, container, false);
        errorText = rootView.findViewById(R.id.error_textview);
        skuList = rootView.findViewById(R.id.list);
        waitScreen = rootView.findViewById(R.id.screen_wait);

        Log.d(TAG, "FragmentA.onCreateView() has been called.");

        //toolbar with an up arrow that closes the dialog
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toolbar.setTitle(R.string.button_purchase);

        setLoading(true);
        // Runs after skuList is assigned, so onBillingReady goes straight on to query the SKUs;
        // the host activity must be a BillingProvider or the cast throws.
        onBillingReady((BillingProvider) getActivity());

        // Appends to the list on every view creation, so a recreated view would show the icons
        // more than once.
        for (int i = 0; i < pageIcons.length; i++)
            pageIconList.add(pageIcons[i]);
        pager = rootView.findViewById(R.id.pager);
//  SETUP THE ADAPTER TO SCROLL THROUGH THE PAGES
        PurchasePagerAdapter pagerAdapter = new PurchasePagerAdapter(getActivity(), pageIconList);
        pager.setAdapter(pagerAdapter);
        //  custom transition effect between the pages
        pager.setPageTransformer(true, new PurchasePageTransformer());
        //replace the pager's scroller through reflection
        try {
            // The ViewPager's scroller is reached by field name; if the field is absent or not
            // settable, the failure is swallowed and the default scroll speed stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
            FixedDurationScroller fdscroller = new FixedDurationScroller(pager.getContext(), sInterpolator);
            scroller.set(pager, fdscroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        handler = new Handler();
        pageUpdater = new PageAdvancer(this);

        timer = new Timer();
        pageTask = new AutoScrollTask(this);
        //this iterates at 3000ms any time having an initial delay of 1000ms
        timer.schedule(pageTask, 1000, 3000);


        return rootView;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // AutoScrollTask checks this flag before touching handler, so clearing it first keeps
        // later ticks away from the nulled handler.
        autoScroll = false;
        // the timer's thread ends with the view
        if (timer != null) timer.cancel();
        handler = null;
        pageUpdater = null;
        Log.d(TAG, "FragmentA.onDestroyView() has been called.");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Non-short-circuit &, so both operands are always evaluated; each is only read here.
        if ((handler != null) & (pageUpdater != null)) handler.removeCallbacks(pageUpdater);
        // The task is cancelled but the Timer is not, so its thread stays alive with no work.
        if (pageTask != null) pageTask.cancel();

        // get the FragmentManager and start a transaction
        FragmentManager fm = getFragmentManager();

        // Get the Fragment in the memory
        AcquireFragment chosen = (AcquireFragment)(fm.findFragmentById(R.id.nav_premium_subscribe));
        if (chosen != null) {
            // remove it from the fragment manager
            fm.beginTransaction().remove(fm.findFragmentById(R.id.nav_premium_subscribe)).commit();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-enables the ticks, but only while pageTask is still scheduled; after onPause() cancelled
        // it, nothing resumes scrolling.
        autoScroll = true;

        Log.d(TAG, "FragmentA.onStart() has been called.");

    }


    public void onBillingReady(BillingProvider provider) {
        Log.d(TAG, "Billing - onManagerReady");
        billingProvider = provider;
        // Both billing and views must be present; an early call before onCreateView() only stores the
        // manager.
        if (skuList != null) {
            handleManagerAndUiReady();
        }
    }

    /**
     * Enabled and populate in-app sku if the billing service is connected and we can get the list
     * of SKU's to buy.
     */
    private void handleManagerAndUiReady() {
        // A new adapter is built on each call, but only the first is attached; later calls update
        // an adapter the list never shows.
        skuAdapter = new SkuAdapter(billingProvider);
        if (skuList.getAdapter() == null) {
            skuList.setAdapter(skuAdapter);
            skuList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        }
        Log.d(TAG, "Billing - handleManagerAndUiReady");

        // One list and one callback are shared by the subs and inapp queries, so both responses
        // accumulate into the same list.
        final List<SkuItem> skuList = new ArrayList<>();
        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsCallback(this, skuList);
        List<String> skuSubsList = billingProvider.getBillingManager().skusByType.get("subs");
        BillingManager subsManager = billingProvider.getBillingManager();
        Log.i(BillingManager.TAG, "Billing - querySkuDetailsAsync called");
        subsManager.runWhenConnected(new SkuDetailsQuery(
                subsManager,
                skuSubsList,
                "subs",
                skuDetailsResponseListener));


        List<String> skuInAppList = billingProvider.getBillingManager().skusByType.get("inapp");
        // The inapp query is skipped when that list is null or empty; the subs query is sent
        // unconditionally.
        if (skuInAppList != null && skuInAppList.size() > 0) {
            BillingManager inAppManager = billingProvider.getBillingManager();
            Log.i(BillingManager.TAG, "Billing - querySkuDetailsAsync called");
            inAppManager.runWhenConnected(new SkuDetailsQuery(
                    inAppManager,
                    skuInAppList,
                    "inapp",
                    skuDetailsResponseListener));
        }

    }

    public final void setLoading(boolean loading) {
        skuList.setVisibility(loading ? View.GONE : View.VISIBLE);
        waitScreen.setVisibility(loading ? View.VISIBLE : View.GONE);
    }



    public class SkuComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            SkuItem sku0 = (SkuItem)arg0;
            SkuItem sku1 = (SkuItem)arg1;
            // Orders ascending by price, returning 0 for equal values.
            return (sku0.details.getPriceAmountMicros() < sku1.details.getPriceAmountMicros()) ? -1
                    : ((sku0.details.getPriceAmountMicros() > sku1.details.getPriceAmountMicros()) ? 1 : 0);
        }
    }

}
