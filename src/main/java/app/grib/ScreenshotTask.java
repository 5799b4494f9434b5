/*
 * A Runnable that captures the whole activity window to a JPEG under external storage, then opens
 * ContactUsActivity with the file path in the screenshotPath extra. Files are named by UTC time to
 * the second, as yyyyMMdd_HHmmss.jpg, inside a screenshot folder that is created if absent.
 */
package app.grib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import com.renrerix.ContactUsActivity;
import com.renrerix.MainActivity;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenshotTask implements Runnable {
    public final MainActivity activity;

    public ScreenshotTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DateTime now = new DateTime();
        String timestamp = DateTimeFormat.forPattern("yyyyMMdd_HHmmss").withZoneUTC().print(now);
        String directory = "";
        try {
            directory = Environment.getExternalStorageDirectory().toString() + "/sailgrib/screenshot/";
            File folder = new File(directory);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Capture the whole window as a bitmap
            View rootView = activity.getWindow().getDecorView().getRootView();
            // The drawing cache is enabled only long enough to copy it into a new bitmap, and that
            // copy outlives the cache once it is disabled.
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            File imageFile = new File(directory + timestamp + ".jpg");
            FileOutputStream stream = new FileOutputStream(imageFile);
            // Compresses to JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
            stream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String imgLocation = directory + timestamp + ".jpg";
        Intent contactUs = new Intent(activity, ContactUsActivity.class);
        contactUs.putExtra("screenshotPath", imgLocation);
        activity.startActivity(contactUs);
    }

}
