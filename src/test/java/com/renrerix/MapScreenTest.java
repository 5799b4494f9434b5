/*
 * Drives MainActivity under Robolectric and checks the fixed map overlays, the graticule and
 * coordinate labels, the shoreline, the ruler and compass target, zoom, the feature prompts, the
 * action panel and the contact screen. start builds the activity, centres the map and calls frame.
 * frame advances the main looper by a second and draws the window into a TextCanvas, so the
 * overlay code runs and the drawn strings can be checked. Touches are dispatched as synthetic
 * MotionEvents. The activities the screen starts are read back from Robolectric and built from
 * their intents by hand.
 */
package com.renrerix;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.grib.BearingOverlay;
import app.grib.CoordinateOverlay;
import app.grib.GraticuleOverlay;
import app.grib.GribActionFragment;
import app.grib.RulerOverlay;
import app.grib.ShorelineOverlay;
import app.grib.TapOverlay;
import app.renlefen.CompassTargets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    private SharedPreferences prefs;

    /** Records the text an overlay draws. */
    static class TextCanvas extends Canvas {
        /**
         * Only calls to the drawText overload overridden below are recorded, in call order.
         */
        final List<String> texts = new ArrayList<>();

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // Still draws, so the bitmap gets the same pixels as a normal draw.
            super.drawText(text, x, y, paint);
        }
    }

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Keeps the feature prompts away unless a test clears this flag.
        prefs.edit().putBoolean("fab_prompts_shown", true).commit();
    }

    private MainActivity start(double lat, double lon) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.mapView.getController().setCenter(new GeoPoint(lat, lon));
        // Draws once, so the overlays settle on the new centre before the test reads them.
        frame(main);
        return main;
    }

    /** Lets time pass and draws a frame, as the screen would. */
    private static TextCanvas frame(MainActivity main) {
        // A second of looper time lets the posted and delayed tasks that fall due in it run before
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = main.getWindow().getDecorView();
        // The decor view must already be laid out with a non-zero size, since Bitmap.createBitmap
        // rejects a zero width or height.
        TextCanvas canvas = new TextCanvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        root.draw(canvas);
        return canvas;
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        // All four events share the down time t and are 50 ms apart, and the middle move is
        // halfway between the two ends.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void theMapHas17FixedOverlaysWithTheCoordinatesAtIndex4() {
        List<Overlay> overlays = start(47, -4).mapView.getOverlays();
        // Indexes 3, 5 to 13 and 16 are not checked here.
        assertEquals(17, overlays.size());
        assertTrue(overlays.get(0) instanceof TapOverlay);
        assertTrue(overlays.get(1) instanceof GraticuleOverlay);
        assertTrue(overlays.get(2) instanceof ShorelineOverlay);
        assertTrue(overlays.get(4) instanceof CoordinateOverlay);
        assertTrue(overlays.get(14) instanceof BearingOverlay);
        assertTrue(overlays.get(15) instanceof RulerOverlay);
    }

    @Test
    public void graticuleLabelsTheLinesInView() {
        MainActivity main = start(47, -4);
        // Index 1 is the graticule, as checked in the test above.
        GraticuleOverlay graticule = (GraticuleOverlay) main.mapView.getOverlays().get(1);
        List<String> labels = new ArrayList<>();
        for (Overlay item : graticule.currentGrid.getItems()) {
            if (item instanceof Marker) {
                labels.add(((Marker) item).getTitle());
            }
        }
        // Labels give degrees and minutes with the hemisphere, and longitudes take three degree
        // digits.
        assertTrue(labels.toString(), labels.contains("48°00'N"));
        assertTrue(labels.toString(), labels.contains("003°00'W"));

        // at zoom 13 the lines are 0.75' apart: 47°09.75' rounds to 47°10'
        main.mapView.getController().setZoom(13);
        // 0.16° is 9.6', and the nearest multiple of 0.75' is 9.75'.
        main.mapView.getController().setCenter(new GeoPoint(47.16, -4));
        frame(main);
        labels.clear();
        for (Overlay item : graticule.currentGrid.getItems()) {
            if (item instanceof Marker) {
                labels.add(((Marker) item).getTitle());
            }
        }
        assertTrue(labels.toString(), labels.contains("47°10'N"));
    }

    @Test
    public void coordinatesAndScaleFollowThePreferredUnits() {
        prefs.edit().putString("unit_coordinates", "dd").putBoolean("map_scale", true).commit();
        MainActivity main = start(47.5, -4.25);
        TextCanvas canvas = new TextCanvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        // Draws the coordinate overlay alone on its own 360 × 640 canvas, outside any window draw.
        main.coordinateOverlay.draw(canvas, main.mapView, false);
        // the boxes stay see-through
        assertEquals(200, main.coordinateOverlay.boxFillPaint.getAlpha());
        // The pattern allows one or more spaces after the colon and needs exactly three decimals,
        // as in "Lat : 47.500°N" for this centre.
        assertTrue(canvas.texts.toString(), canvas.texts.stream().anyMatch(t -> t.matches("Lat : +47\\.\\d{3}°N")));
        // The scale label ends in nautical miles.
        assertTrue(canvas.texts.toString(), canvas.texts.stream().anyMatch(t -> t.endsWith(" NM")));
    }

    @Test
    public void theShorelineOfThePreferredShapefileIsLoaded() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "sailgrib/shapefile");
        dir.mkdirs();
        // A closed ring of four points, the last repeating the first.
        ShapefileWriter.polygon(new File(dir, "island.shp"),
                new double[][] {{-4.5, 47.0}, {-4.0, 47.5}, {-3.5, 47.0}, {-4.5, 47.0}});
        prefs.edit().putBoolean("draw_shoreline", true)
                .putString("shoreline_filename", "sailgrib/shapefile/island_clipped.shp").commit();
        ShorelineOverlay shoreline = (ShorelineOverlay) start(47, -4).mapView.getOverlays().get(2);
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls for up to 10 s of real time, idling the main looper each round so the results
        // posted back are applied.
        while ((shoreline.lines == null || shoreline.lines.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, shoreline.lines.size());
        // The four written points come back as one line of three points.
        assertEquals(3, shoreline.lines.get(0).points.size());
    }

    @Test
    public void theRulerSetsAndStoresTheLegTargetAndTheCompassButtonClearsIt() {
        // A picked leg with race 7 and leg 2, and the compass off, so the first click turns it on.
        prefs.edit().putString("pickedLegJson", "{\"raceId\":7,\"legNum\":2}").putBoolean("bCompass", false).commit();
        MainActivity main = start(47, -4);
        main.compassButton.performClick();
        frame(main);
        assertTrue(main.bearingOverlay.enabled);
        // Turning the compass on places one ruler waypoint.
        assertEquals(1, main.rulerOverlay.waypoints.size());

        // The pin's screen position; the touches below start 5 px above it.
        android.graphics.Point pin = main.mapView.getProjection().toPixels(main.rulerOverlay.waypoints.get(0).getPoint(), null);
        // a drag that the system cancels puts the pin back
        long t = SystemClock.uptimeMillis();
        main.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
        // A cancel instead of an up: the waypoint stays and the drag view is hidden.
        main.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, pin.x, pin.y - 5, 0));
        assertEquals(1, main.rulerOverlay.waypoints.size());
        assertEquals(View.GONE, main.findViewById(R.id.drag_waypoint).getVisibility());
        // Drags 80 px right and 95 px up, so the dropped point lies east of 4°W, as checked below.
        drag(main.mapView, pin.x, pin.y - 5, pin.x + 80, pin.y - 100);
        frame(main);
        // The drop stores the target as JSON, tagged with the race and leg numbers of the picked
        // leg.
        CompassTargets targets = main.gson.fromJson(prefs.getString("targetCoordinatesJson", ""), CompassTargets.class);
        assertEquals(1, targets.targets.size());
        assertEquals(7, targets.targets.get(0).raceId);
        assertEquals(2, targets.targets.get(0).legNum);
        GeoPoint dropped = (GeoPoint) main.rulerOverlay.waypoints.get(0).getPoint();
        assertEquals(dropped.getLatitude(), targets.targets.get(0).lat, 1e-4);
        assertTrue(dropped.getLongitude() > -4);

        // A second click turns the compass off, removes the waypoint and leaves the 17 fixed
        // overlays.
        main.compassButton.performClick();
        assertFalse(main.bearingOverlay.enabled);
        assertTrue(main.rulerOverlay.waypoints.isEmpty());
        assertEquals(17, main.mapView.getOverlays().size());

        // set up again after those touches, the ruler's bubble closes by itself
        main.compassButton.performClick();
        frame(main);
        assertTrue(main.rulerOverlay.rulerMarker.isInfoWindowShown());
        // The bubble closes within five seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(main.rulerOverlay.rulerMarker.isInfoWindowShown());
    }

    @Test
    public void zoomButtonsChangeTheZoomByOneLevel() {
        MainActivity main = start(47, -4);
        int zoom = main.mapView.getZoomLevel(false);
        main.findViewById(R.id.imageButtonZoomIn).performClick();
        // Each click is followed by a frame, so the level is read after a second of looper time.
        frame(main);
        assertEquals(zoom + 1, main.mapView.getZoomLevel(false));
        main.findViewById(R.id.imageButtonZoomOut).performClick();
        frame(main);
        main.findViewById(R.id.imageButtonZoomOut).performClick();
        frame(main);
        // Zooming out twice from zoom + 1 ends one level below the start: zoom + 1 − 2.
        assertEquals(zoom - 1, main.mapView.getZoomLevel(false));
    }

    @Test
    public void theFeaturePromptsChainFromTheActionButtonToTheMenu() {
        prefs.edit().putBoolean("fab_prompts_shown", false).commit();
        MainActivity main = start(47, -4);
        // Starting the activity has already stored the flag as true.
        assertTrue(prefs.getBoolean("fab_prompts_shown", false));
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        // Prompts come in this order: each tap at the current target's centre moves on to the next
        // prompt, and after the fourth tap none is left.
        for (View target : new View[] {main.findViewById(R.id.fab_action), main.findViewById(R.id.fab_compass),
                main.findViewById(R.id.fab_mylocation), toolbar.getChildAt(1)}) {
            assertNotNull(decor.findViewById(R.id.material_target_prompt_view));
            int[] at = new int[2];
            target.getLocationInWindow(at);
            // The centre of the target in window coordinates, the space that the decor view's
            // touch events use.
            float x = at[0] + target.getWidth() / 2f;
            float y = at[1] + target.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            frame(main);
        }
        assertNull(decor.findViewById(R.id.material_target_prompt_view));
    }

    @Test
    public void theActionPanelOpensWithTheMapCentreAndClosesBackToTheButton() {
        MainActivity main = start(47, -4);
        main.findViewById(R.id.fab_action).performClick();
        frame(main);
        // The panel is a platform Fragment, so it is looked up in the platform fragment manager.
        Fragment panel = main.getFragmentManager().findFragmentById(R.id.grib_fragment_container);
        assertTrue(panel instanceof GribActionFragment);
        // The panel receives the latitude of the map centre, 47° within 0.05.
        assertEquals(47, panel.getArguments().getDouble("currentLatitude"), 0.05);
        assertEquals(View.GONE, main.findViewById(R.id.fab_action).getVisibility());

        main.findViewById(R.id.button_run_routing).performClick();
        // Both routing buttons open the same activity; each getNextStartedActivity call takes one
        // recorded intent, so the second check sees the second start.
        assertEquals(SetWeatherRoutingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.button_send_routing_to_vr).performClick();
        assertEquals(SetWeatherRoutingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.imageView_close).performClick();
        frame(main);
        // Closing removes the panel and brings the action button back.
        assertNull(main.getFragmentManager().findFragmentById(R.id.grib_fragment_container));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_action).getVisibility());
    }

    @Test
    public void contactSavesAScreenshotAndMailsIt() throws Exception {
        MainActivity main = start(47, -4);
        // no app folder yet: the screenshot makes its folders
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(new File(Environment.getExternalStorageDirectory(), "sailgrib").toPath())) {
            // Reverse order visits children before their folders, so each folder is already empty
            // when it is deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        shadowOf(main).clickMenuItem(R.id.action_contact);
        Intent contact = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());
        String screenshot = contact.getStringExtra("screenshotPath");
        // The screenshot file exists and is not empty.
        assertTrue(new File(screenshot).length() > 0);

        ContactUsActivity contactUs = Robolectric.buildActivity(ContactUsActivity.class, contact).setup().get();
        // The contact screen starts a chooser at once, and the mail intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(contactUs).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        // The actual subject is passed as the failure message.
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT), email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Renrerix 1.0 vc1 - "));
        ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The screenshot is attached as a file Uri.
        assertTrue(attached.contains(Uri.fromFile(new File(screenshot))));
        // The contact screen finishes once it has handed the mail off.
        assertTrue(contactUs.isFinishing());
    }
}
