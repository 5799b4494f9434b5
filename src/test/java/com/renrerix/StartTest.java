/*
 * Walks the app's launch under Robolectric: a click on the splash screen first requests write
 * access to external storage. Once that access is granted, a second click shows the OK button and,
 * after a second of looper time, starts MainActivity and finishes the splash. The map screen built
 * from that intent must expose its MapView and action bar.
 */
package com.renrerix;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashAsksForStorageThenOpensTheMapScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View root = splash.findViewById(R.id.splash_root);

        root.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The permission request is recorded as a started activity with this action; the next read
        // is null, so nothing else was started before access was granted.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PERMISSION_GRANTED, matching the grant made on the application just
        // before.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        root.performClick();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.fab_ok).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent so the map screen starts as it would after the
        // splash.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        MapView map = main.findViewById(R.id.mapView);
        assertNotNull(map);
        assertEquals(map, main.mapView);
        assertNotNull(main.getSupportActionBar());
    }
}
