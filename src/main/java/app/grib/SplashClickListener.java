/*
 * Handles a tap on the splash screen: it vibrates briefly, then either opens MainActivity or asks
 * for storage permission, depending on splashActivity.permissionGranted.
 */
package app.grib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;

import com.renrerix.MainActivity;
import com.renrerix.R;
import com.renrerix.SplashActivity;

public class SplashClickListener implements View.OnClickListener {

    public final SplashActivity splashActivity;

    public SplashClickListener(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void onClick(View v) {
        // The vibrator service is looked up through splashActivity.activity, and the pulse lasts
        // 50 ms.
        Vibrator vibrator = (Vibrator) splashActivity.activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        if(splashActivity.permissionGranted) {

            splashActivity.findViewById(R.id.fab_ok).setVisibility(View.VISIBLE);
            // The no-argument Handler posts to the calling thread's looper, so MainActivity starts
            // on the UI thread 100 ms after the OK button appears, and finish removes the splash
            // from the back stack.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(splashActivity, MainActivity.class);
                    splashActivity.startActivity(intent);
                    splashActivity.finish();
                }
            }, 100L);
        }
        else
        {
            splashActivity.checkPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }
}
