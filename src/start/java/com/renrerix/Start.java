/*
 * Drives the app under Robolectric as a scripted session. start() prepares storage, saved settings
 * and a local file server, launches the launcher activity, gets past the splash screen, then hands
 * each step to run(). The fields current, controller and below model Android's back stack:
 * follow() moves to an activity that the current one started, keeping the old controller, and
 * returns to it when the current one finishes. Input steps other than type are followed by idle(),
 * which advances the main looper and draws a frame, so posted work is done before the next step.
 * view() and top() look in the current activity's topmost showing dialog before the activity
 * itself.
 */
package com.renrerix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.evtabex.sdk.android.GSAndroidPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric plays the device. It copies the user's folder
 * (-Dstart.files) to the device's external storage, launches the app's launcher activity as
 * Android does, taps the splash screen, grants the storage permission as a user would, taps again
 * to reach the map screen, then runs the steps of -Dstart.steps, prints what the screen shows and
 * saves a PNG of it (-Dstart.png, default target/start.png). -Dstart.log=true prints the app's log.
 * -Dstart.server=DIR starts the file-serving stand-in server on DIR and points the app at it.
 *
 * Steps, separated by ';': "click ID" (a view by its id name), "menu ID" (an options-menu item),
 * "nav ID" (an item of the navigation drawer),
 * "drag X1,Y1 X2,Y2" (a finger on the map, in pixels), "touch ID" (a finger on the screen at the
 * view's centre, through whatever covers it), "tap X,Y" (a finger on the screen), "wait MS",
 * "center LAT,LON" (the user pans the map there), "type ID TEXT" (text typed into a field),
 * "push NAME" (the game server stand-in pushes the message file NAME.json of its folder),
 * "back" (the back key), "show", "shot FILE". A screen that finishes gives way to the one below
 * it, which resumes.
 * -Dstart.replies=DIR is the game server stand-in's folder of reply files.
 * -Dstart.prefs sets the user's saved settings before the launch: "key=value" (a string),
 * "key:boolean=value" or "key:int=value", separated by ';'.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The activity on screen and its controller, which are always replaced together.
     */
    private Activity current;
    private ActivityController<? extends Activity> controller;
    /**
     * Stopped activities under the current one, most recent on top; follow() resumes them as
     * screens above them finish.
     */
    private final java.util.ArrayDeque<ActivityController<? extends Activity>> below = new java.util.ArrayDeque<>();

    /**
     * The exit code is 0 only when the test passed, so a script can check it; failures print their
     * traces first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // the device's standard download folder; its storage ignores case, so download is the same
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        // The link is made before the user's folder is copied, so files under a download folder
        // there end up in Download. It throws if a download entry already exists in external
        // storage.
        Files.createSymbolicLink(new File(downloads.getParentFile(), "download").toPath(), downloads.toPath());
        copyUserFiles(System.getProperty("start.files", ""), Environment.getExternalStorageDirectory());
        // the app's download and settings addresses always go to the stand-in server, with an
        // empty folder when none is given
        String served = System.getProperty("start.server", "");
        File folder = served.isEmpty() ? Files.createTempDirectory("served").toFile() : new File(served);
        fileserver.FileServer server = new fileserver.FileServer(folder);
        say("serving " + folder + " at " + server.baseUrl());
        // The user's own prefs are applied after this, so a server_base_url given in -Dstart.prefs
        // replaces the local server's address.
        setPrefs(app, "server_base_url=" + server.baseUrl());
        setPrefs(app, System.getProperty("start.prefs", ""));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, as a launch from the home
        // screen would.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        current = controller.get();
        say("launched " + launcher.getSimpleName());

        tapSplash();
        // When the permission is already held, no request is recorded and the second tap is
        // skipped. Otherwise the grant is recorded on the application and the answer is delivered
        // by hand, as the system would deliver it, before the splash screen is tapped again.
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request != null) {
            say("asked for " + String.join(", ", request.requestedPermissions) + "; the user grants it");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            tapSplash();
        }
        follow();

        String steps = System.getProperty("start.steps", "");
        // Empty pieces are skipped, so an unset property or a trailing ';' runs no step.
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                run(step);
            }
        }
        show();
        shot(System.getProperty("start.png", "target/start.png"));
    }

    private void tapSplash() {
        say("tap on the splash screen");
        // The 500 ms idle lets the click's posted work run, including any activity start that
        // follow() then picks up.
        current.findViewById(R.id.splash_root).performClick();
        idle(500);
    }

    /** Opens the activity that the current one started, as Android would. */
    private void follow() {
        Intent next = shadowOf(current).getNextStartedActivity();
        while (next != null) {
            // An implicit intent is resolved against the package manager, and one that matches
            // nothing is reported with its extras and skipped, and the loop reads the next started
            // intent.
            if (next.getComponent() == null) {
                next.setComponent(next.resolveActivity(current.getPackageManager()));
            }
            if (next.getComponent() == null) {
                say("started " + describe(next, "  ") + "\n  which no activity here handles");
                next = shadowOf(current).getNextStartedActivity();
                continue;
            }
            try {
                Class<? extends Activity> cls =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The old screen pauses before the new one is set up and stops after it, the order
                // Android uses. An activity that finished while starting the next one is destroyed
                // rather than kept below.
                ActivityController<? extends Activity> previous = controller;
                previous.pause();
                controller = Robolectric.buildActivity(cls, next).setup();
                current = controller.get();
                if (previous.get().isFinishing()) {
                    previous.stop().destroy();
                } else {
                    previous.stop();
                    below.push(previous);
                }
                say("opened " + cls.getSimpleName());
            } catch (ClassNotFoundException e) {
                say("started " + next);
                return;
            }
            idle(200);
            next = shadowOf(current).getNextStartedActivity();
        }
        // Returns through the stack while the top screen is finishing. With nothing below, a
        // finishing screen stays current.
        while (current.isFinishing() && !below.isEmpty()) {
            say(current.getClass().getSimpleName() + " finished");
            ActivityController<? extends Activity> finished = controller.pause();
            // The screen below gets restart and resume, the callbacks of an activity coming back
            // from stopped.
            controller = below.pop().restart().resume();
            current = controller.get();
            finished.stop().destroy();
            idle(200);
        }
    }

    /** An intent with its extras, those of an intent it carries (a chooser's) included. */
    private static String describe(Intent intent, String indent) {
        StringBuilder text = new StringBuilder(intent.toString());
        android.os.Bundle extras = intent.getExtras();
        for (String key : extras == null ? java.util.Collections.<String>emptySet() : extras.keySet()) {
            Object value = extras.get(key);
            text.append('\n').append(indent).append(key).append(" = ")
                    .append(value instanceof Intent ? describe((Intent) value, indent + "  ")
                            : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        }
        return text.toString();
    }

    private void run(String step) throws IOException {
        say("step: " + step);
        // The verb is split from the rest at the first whitespace run, so "type search hello
        // world" gives verb type and argument "search hello world". Steps that can open or finish
        // a screen call follow() afterward; type, center, drag and push do not. press gives a long
        // click.
        String[] words = step.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "click":
                view(arg).performClick();
                idle(200);
                follow();
                break;
            case "press":
                view(arg).performLongClick();
                idle(200);
                follow();
                break;
            case "menu":
                shadowOf(current).clickMenuItem(current.getResources().getIdentifier(arg, "id", current.getPackageName()));
                idle(200);
                follow();
                break;
            case "touch": {
                int[] at = new int[2];
                View target = view(arg);
                target.getLocationInWindow(at);
                // Aims at the view's centre in window coordinates: a view at (100,40) of size
                // 200x60 gives tap(200,70). The tap goes to the activity's window, so a view
                // covering that point receives it.
                tap(at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
                break;
            }
            case "tap": {
                String[] xy = arg.split(",");
                tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            }
            case "nav": {
                com.google.android.material.navigation.NavigationView nav =
                        (com.google.android.material.navigation.NavigationView) view("nav_view");
                nav.getMenu().performIdentifierAction(
                        current.getResources().getIdentifier(arg, "id", current.getPackageName()), 0);
                idle(500);
                follow();
                break;
            }
            case "drag":
                drag(arg.split("\\s+"));
                break;
            case "type": {
                String[] idText = arg.split("\\s+", 2);
                ((TextView) view(idText[0])).setText(idText.length > 1 ? idText[1] : "");
                break;
            }
            case "push":
                GSAndroidPlatform.gs().push(arg);
                idle(200);
                break;
            case "center": {
                String[] latLon = arg.split(",");
                org.osmdroid.views.MapView map = (org.osmdroid.views.MapView) view("mapView");
                map.getController().setCenter(new org.osmdroid.util.GeoPoint(
                        Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])));
                idle(200);
                break;
            }
            case "wait":
                // real time passes too, for the app's own timers and threads
                for (long left = Long.parseLong(arg); left > 0; left -= 50) {
                    try {
                        Thread.sleep(Math.min(50, left));
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    idle(Math.min(50, left));
                }
                break;
            case "back": {
                // The key goes to the top window, so an open dialog of this screen receives it
                // before the activity.
                View window = top();
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                idle(200);
                follow();
                break;
            }
            case "show":
                show();
                break;
            case "shot":
                shot(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private void tap(float x, float y) {
        // Down and up at the same point 50 ms apart. The 1000 ms idle gives the click's effects
        // time before follow() looks for a started activity.
        View window = current.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
        follow();
    }

    /** A finger pressed at the first point of the map, moved to the second and lifted. */
    private void drag(String[] points) {
        View map = view("mapView");
        String[] from = points[0].split(",");
        String[] to = points[1].split(",");
        float x1 = Float.parseFloat(from[0]), y1 = Float.parseFloat(from[1]);
        float x2 = Float.parseFloat(to[0]), y2 = Float.parseFloat(to[1]);
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Five moves at equal fifths of the way, 20 ms apart. From 0,0 to 100,50 they are (20,10),
        // (40,20) … (100,50), and the finger lifts at 200 ms. The coordinates are relative to the
        // map view, since events go straight to it.
        for (int i = 1; i <= 5; i++) {
            map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
        idle(200);
    }

    /**
     * Each entry splits at its first '=', so values may contain '='. "zoom:int=12" gives key zoom,
     * type int and 12. Types other than boolean and int are stored as strings. An entry without
     * '=' fails with an index error. commit() writes synchronously, so the values are saved before
     * the launch.
     */
    private static void setPrefs(Application app, String prefs) {
        android.content.SharedPreferences.Editor editor =
                android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String entry : prefs.split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            String[] keyValue = entry.trim().split("=", 2);
            String[] keyType = keyValue[0].split(":", 2);
            String type = keyType.length > 1 ? keyType[1] : "string";
            if (type.equals("boolean")) {
                editor.putBoolean(keyType[0], Boolean.parseBoolean(keyValue[1]));
            } else if (type.equals("int")) {
                editor.putInt(keyType[0], Integer.parseInt(keyValue[1]));
            } else {
                editor.putString(keyType[0], keyValue[1]);
            }
            say("setting " + keyType[0] + " = " + keyValue[1]);
        }
        editor.commit();
    }

    private View view(String idName) {
        // The android: prefix (8 characters) selects the platform's ids. An unknown name gives id
        // 0 and an exception. A known id is looked up in the top window first, then in the
        // activity.
        int id = idName.startsWith("android:") ? current.getResources().getIdentifier(idName.substring(8), "id", "android")
                : current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View view = id == 0 ? null : top().findViewById(id);
        view = view == null && id != 0 ? current.findViewById(id) : view;
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + current.getClass().getSimpleName());
        }
        return view;
    }

    /** Lets time pass on the main thread, then draws a frame, as a device's screen would. */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Drawing is skipped until layout has given the window a size. The bitmap is thrown away;
        // drawing only makes views do their frame work.
        View root = current.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The window on top: the current screen's latest showing dialog's, else the screen's. */
    private View top() {
        java.util.List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Newest dialogs are checked first, and those belonging to other activities are ignored.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            android.app.Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && ownerOf(dialog.getContext()) == current) {
                return dialog.getWindow().getDecorView();
            }
        }
        return current.getWindow().getDecorView();
    }

    private static Activity ownerOf(Context context) {
        // Dialogs and themed views carry wrapped contexts, so the chain of base contexts is
        // followed down to the activity. null is returned if the chain ends elsewhere.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private void show() {
        say("screen: " + current.getClass().getSimpleName() + " \"" + current.getTitle() + "\"");
        print(top(), "  ");
    }

    private void print(View view, String indent) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's own package (top byte 0x7f) are named, so framework and generated
        // ids print no name. A view prints only with a name or text, and children are indented
        // further only under a named view.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (id != null || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text.isEmpty() ? "" : " \"" + text + "\"") + " " + view.getWidth() + "x" + view.getHeight());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (id != null ? "  " : ""));
            }
        }
    }

    private void shot(String file) throws IOException {
        // Only the top window is drawn, so an open dialog is saved without the screen behind it. A
        // window of zero size makes createBitmap throw, and the file's folder must already exist.
        // PNG is lossless, so the quality of 100 has no effect.
        View root = top();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + new File(file).getAbsolutePath());
    }

    private static void copyUserFiles(String from, File to) throws IOException {
        if (from.isEmpty()) {
            return;
        }
        Path source = new File(from).toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk visits a folder before its contents, so each directory exists before its
            // files are copied. The source folder itself relativizes to an empty path and maps
            // onto the storage root. Existing files are replaced.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        say("copied " + source + " to the device's external storage " + to);
    }

    private static void say(String line) {
        // The prefix separates this runner's lines from the app's own output and log.
        System.out.println("[start] " + line);
    }
}
