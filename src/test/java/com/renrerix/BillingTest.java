/*
 * Drives MainActivity's billing flow and purchase screen under Robolectric with no store present,
 * so the billing client never becomes ready and its setup logs error code 3. Store answers are fed
 * straight into BillingManager.onPurchasesUpdated and SkuDetailsCallback. Results are read from
 * MainActivity's fields, the default preferences and the AcquireFragment's views. setUp writes a
 * preference, builds the activity and then lets the main looper run before any test starts.
 */
package com.renrerix;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.acquire.AcquireFragment;
import app.acquire.SkuDetailsCallback;
import app.billing.ui.SkuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {

    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Written before the activity is built, so the value is already there when MainActivity
        // starts.
        prefs.edit().putBoolean("fab_prompts_shown", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Runs main-looper work due within the next 500 ms, which covers the posted and delayed UI
        // steps these tests wait on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static Purchase purchase(int state, boolean acknowledged) throws Exception {
        // Builds a Purchase from store-style JSON. Here state is purchaseState, where 0 means
        // purchased and 4 means pending.
        return new Purchase("{\"orderId\":\"o1\",\"packageName\":\"com.renrerix\",\"productId\":\"premium_3m\","
                + "\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"token\","
                + "\"acknowledged\":" + acknowledged + ",\"autoRenewing\":true}", "signature");
    }

    static BillingResult result(int code) {
        // Billing response codes used here: 0 is OK, 1 is user cancelled, 3 is billing unavailable
        // and 6 is error.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static SkuDetails sku(String id, String type) throws Exception {
        // Builds a SkuDetails with the given id and type ("subs" or "inapp"), a title carrying an
        // app-name suffix, and a price of 4,99 €.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"title\":\"Premium (Renrerix)\","
                + "\"price\":\"4,99 €\",\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\","
                + "\"description\":\"Three months\"}");
    }

    @Test
    public void withNoStoreTheClientSetupFailsAndTheAppStaysUnpaid() {
        // With no store, setup finishes with code 3 and the client is left not ready.
        assertFalse(main.getBillingManager().billingClient.isReady());
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream()
                .anyMatch(l -> l.msg.equals("Billing - onBillingSetupFinished() error code: 3")));
        assertFalse(main.isPremium);
        assertFalse(prefs.getBoolean("isPremium", false));
    }

    @Test
    public void aPurchaseMakesTheAppPremiumAndAsksForTheGribDownload() throws Exception {
        // Code 0 with purchaseState 0 and no acknowledgement is a completed purchase that has not
        // yet been confirmed.
        main.getBillingManager().onPurchasesUpdated(result(0), Collections.singletonList(purchase(0, false)));
        idle();
        assertTrue(prefs.getBoolean("isPremium", false));
        assertTrue(main.isPremium);
        assertTrue(main.fullVersion);
        // MainActivity took the request and reset it
        assertFalse(prefs.getBoolean("force_grib_download_after_purchase", true));
        // forceDownload holds the request that MainActivity read from the preference before
        // resetting it.
        assertTrue(main.forceDownload);
        assertEquals(1, main.getBillingManager().purchases.size());
    }

    @Test
    public void pendingCancelledAndFailedPurchasesLeaveTheAppUnpaid() throws Exception {
        // State 4 is a pending purchase; codes 1 and 6 arrive with no purchase list at all.
        main.getBillingManager().onPurchasesUpdated(result(0), Collections.singletonList(purchase(4, false)));
        main.getBillingManager().onPurchasesUpdated(result(1), null);
        main.getBillingManager().onPurchasesUpdated(result(6), null);
        idle();
        assertFalse(prefs.getBoolean("isPremium", false));
        assertFalse(main.isPremium);

        // an owned, acknowledged subscription still counts
        main.getBillingManager().onPurchasesUpdated(result(0), Collections.singletonList(purchase(0, true)));
        // No looper run is needed here, because the preference changes during the listener call
        // itself.
        assertTrue(prefs.getBoolean("isPremium", false));
    }

    private AcquireFragment showPurchaseScreen() {
        main.showSubscription();
        idle();
        // The screen is added under the tag nav_premium_subscribe, the same tag the drawer item
        // uses.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("nav_premium_subscribe");
        return (AcquireFragment) fragment;
    }

    @Test
    public void theDrawerOpensThePurchaseScreenWhosePagesTurnAndWhoseToolbarClosesIt() throws Exception {
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.nav_premium_subscribe, 0);
        idle();
        AcquireFragment screen = (AcquireFragment) main.getSupportFragmentManager().findFragmentByTag("nav_premium_subscribe");
        ViewPager pager = screen.rootView.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        // pageIndex is static, so it is reset here to keep the page reached from depending on
        // earlier tests.
        AcquireFragment.pageIndex = 0;
        screen.pageUpdater.run();
        screen.pageUpdater.run();
        assertEquals(1, pager.getCurrentItem());
        // The wait screen stays shown because no SKU list has arrived yet.
        assertEquals(View.VISIBLE, screen.waitScreen.getVisibility());

        Toolbar toolbar = screen.rootView.findViewById(R.id.toolbar);
        View up = null;
        // The up button has no id to look it up by, so it is found as the toolbar's ImageButton
        // child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        up.performClick();
        idle();
        // Clicking up removes the purchase screen from the fragment manager.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("nav_premium_subscribe"));
        // the pages' timer ends with the screen
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, which
            // shows that closing the screen cancelled it.
            screen.timer.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 1000);
            org.junit.Assert.fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void skuRowsShowTitlePriceAndAButtonByType() throws Exception {
        AcquireFragment screen = showPurchaseScreen();
        // Three SKUs go in and two rows come out: one subscription and one in-app item.
        new SkuDetailsCallback(screen, new ArrayList<SkuItem>())
                .onSkuDetailsResponse(result(0), Arrays.asList(sku("premium_3m", "subs"), sku("other", "subs"), sku("gas", "inapp")));
        idle();
        RecyclerView list = screen.rootView.findViewById(R.id.list);
        // Measuring and laying out by hand gives the list a 360 by 600 size, so it binds its rows
        // and findViewByPosition can return them.
        list.measure(0, 0);
        list.layout(0, 0, 360, 600);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // sorted by price, both 4.99: the subscription first as listed
        View first = list.getLayoutManager().findViewByPosition(0);
        // The title drops the store's parenthesized app-name suffix and is followed by two spaces
        // and the price.
        assertEquals("Premium  4,99 €", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Subscribe", ((Button) first.findViewById(R.id.state_button)).getText().toString());
        View second = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Buy", ((Button) second.findViewById(R.id.state_button)).getText().toString());

        // a row's button asks the billing client for the purchase flow, which needs the store
        ShadowLog.clear();
        first.findViewById(R.id.state_button).performClick();
        // The same setup error as at startup is logged again once the click reaches the billing
        // client.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream()
                .anyMatch(l -> l.msg.equals("Billing - onBillingSetupFinished() error code: 3")));
    }

    @Test
    public void noSkuFromTheStoreShowsTheErrorText() {
        AcquireFragment screen = showPurchaseScreen();
        // An OK response with an empty list counts as no SKU found.
        new SkuDetailsCallback(screen, new ArrayList<SkuItem>()).onSkuDetailsResponse(result(0), new ArrayList<>());
        assertEquals(View.VISIBLE, screen.errorText.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_sku_found), screen.errorText.getText().toString());
        // The wait screen is hidden once the store's answer arrives, even when there is nothing to
        // list.
        assertEquals(View.GONE, screen.waitScreen.getVisibility());
    }
}
