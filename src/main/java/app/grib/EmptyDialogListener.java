/*
 * A dialog button handler that keeps no state: its constructor ignores the activity passed in, and
 * onClick does nothing.
 */
package app.grib;

import android.content.DialogInterface;

import com.renrerix.MainActivity;

public class EmptyDialogListener implements DialogInterface.OnClickListener {
    public EmptyDialogListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface d, int whichButton){

    }
}
