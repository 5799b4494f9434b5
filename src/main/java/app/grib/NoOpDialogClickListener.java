/*
 * Dialog button listener whose click does nothing; the MainActivity passed in is ignored.
 */
package app.grib;

import android.content.DialogInterface;

import com.renrerix.MainActivity;

public class NoOpDialogClickListener implements DialogInterface.OnClickListener {

	  public NoOpDialogClickListener(MainActivity mainActivity) {
	  }

	public void onClick(DialogInterface dialog, int which) {
	}

}
