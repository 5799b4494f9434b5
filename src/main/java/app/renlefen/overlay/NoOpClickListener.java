/*
 * A dialog button listener whose click does nothing; the overlay passed to its constructor is
 * ignored.
 */
package app.renlefen.overlay;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {

    public NoOpClickListener(IsochroneMapOverlay isochroneMainMapOverlay) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
