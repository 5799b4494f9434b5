/*
 * Click handler that accepts a MainActivity, keeps no reference to it, and does nothing when
 * clicked.
 */
package app.grib;

import android.view.View;

import com.renrerix.MainActivity;

public class EmptyClickListener implements View.OnClickListener {
    public EmptyClickListener(MainActivity activity) {
    }

    @Override
    public void onClick(View v) {

    }
}
