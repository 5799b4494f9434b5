/*
 * Passes a long click on a view to MainActivity's shared radio button handler as button 1, logs
 * it, and reports the event handled.
 */
package app.grib;

import android.util.Log;
import android.view.View;

import com.renrerix.MainActivity;

public class Rb1LongClickListener implements View.OnLongClickListener{
	
		public final MainActivity activity;
		
		public Rb1LongClickListener(MainActivity callingActivity){
			activity = callingActivity;
		}
		
        @Override
        public boolean onLongClick(View v) {
        	
        	MainActivity.handleRadioButtonLongClick(activity, 1);
        

    		Log.v(MainActivity.TAG, "rb1 got long clicked");
			// Returning true consumes the long click, so no ordinary click follows it.
			return true;

        
        }
}
