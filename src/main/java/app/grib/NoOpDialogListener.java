/*
 * A dialog button listener that does nothing, so the dialog's own dismissal is its only effect;
 * the activity argument is ignored.
 */
package app.grib;

import android.content.DialogInterface;

import com.renrerix.MainActivity;

public class NoOpDialogListener implements DialogInterface.OnClickListener {
    public NoOpDialogListener(MainActivity activity) {
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        // this is meant to do nothing!
    }
}
