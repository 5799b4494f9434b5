/*
 * OK-button handler for the failed-login dialog: it clears the activity's isLoggedInToVr flag and
 * starts LoginActivity for a result under loginRequestCode, reaching the activity through the
 * callback's owner.
 */
package app.grib;

import android.content.DialogInterface;
import android.content.Intent;

import com.renrerix.LoginActivity;

public class LoginRedirectListener implements DialogInterface.OnClickListener {

    public final EvtaBexLoginCallback owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.owner.activity.isLoggedInToVr = false;
        Intent loginToVrIntent = new Intent(owner.owner.activity, LoginActivity.class);
        owner.owner.activity.startActivityForResult(loginToVrIntent, owner.owner.activity.loginRequestCode);
    }

    public LoginRedirectListener(EvtaBexLoginCallback owner) {
        this.owner = owner;
    }

}
