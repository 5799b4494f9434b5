package com.renrerix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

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
 * saves a PNG of it (-Dstart.png, default target/start.png).
 *
 * Steps, separated by ';': "click ID" (a view by its id name), "wait MS", "show", "shot FILE".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private Activity current;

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
        copyUserFiles(System.getProperty("start.files", ""), Environment.getExternalStorageDirectory());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(launcher, launch).setup().get();
        say("launched " + launcher.getSimpleName());

        tapSplash();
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
        current.findViewById(R.id.splash_root).performClick();
        idle(500);
    }

    /** Opens the activity that the current one started, as Android would. */
    private void follow() {
        Intent next = shadowOf(current).getNextStartedActivity();
        while (next != null) {
            if (next.getComponent() == null) {
                next.setComponent(next.resolveActivity(current.getPackageManager()));
            }
            if (next.getComponent() == null) {
                say("started " + next + ", which no activity here handles");
                next = shadowOf(current).getNextStartedActivity();
                continue;
            }
            try {
                Class<? extends Activity> cls =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
                say("opened " + cls.getSimpleName());
            } catch (ClassNotFoundException e) {
                say("started " + next);
                return;
            }
            idle(200);
            next = shadowOf(current).getNextStartedActivity();
        }
    }

    private void run(String step) throws IOException {
        say("step: " + step);
        String[] words = step.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "click":
                view(arg).performClick();
                idle(200);
                follow();
                break;
            case "wait":
                idle(Long.parseLong(arg));
                break;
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

    private View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View view = id == 0 ? null : current.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + current.getClass().getSimpleName());
        }
        return view;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void show() {
        say("screen: " + current.getClass().getSimpleName() + " \"" + current.getTitle() + "\"");
        print(current.getWindow().getDecorView(), "  ");
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
        View root = current.getWindow().getDecorView();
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
        System.out.println("[start] " + line);
    }
}
