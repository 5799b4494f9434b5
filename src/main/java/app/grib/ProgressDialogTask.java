/*
 * A Runnable that creates a horizontal progress dialog, titled from resources and using the
 * activity's static open-file message, and stores it in activity.progressDialog. It does not show
 * the dialog, so the caller must.
 */
package app.grib;

import android.app.ProgressDialog;

import com.renrerix.MainActivity;
import com.renrerix.R;

public class ProgressDialogTask implements Runnable {
    public final MainActivity activity;

    public ProgressDialogTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setTitle(activity.resources.getString(R.string.openfile_progressdialog_title));
        activity.progressDialog.setMessage(MainActivity.openFileMessage);

    }
}
