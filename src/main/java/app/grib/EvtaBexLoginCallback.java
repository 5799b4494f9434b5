/*
 * Handles the EvtaBex SDK authentication response for a MainActivity login consumer, changing the
 * activity reached through owner throughout. A response with an "error" key or no userId shows a
 * non-cancelable dialog whose OK button, through LoginRedirectListener, sends the user back to
 * LoginActivity. A successful response stores userId and display name in preferences, requests the
 * leg list and account details, and adjusts the compass and routing UI depending on whether the
 * username changed. It then starts boat-state polling unless it is already running.
 */
package app.grib;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.race.AccountDetailsListener;
import app.race.RaceRequests;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.android.GSAndroidPlatform;
import com.evtabex.sdk.api.GSData;
import com.evtabex.sdk.api.autogen.GSRequestBuilder;
import com.evtabex.sdk.api.autogen.GSResponseBuilder;
import com.renrerix.MainActivity;
import com.renrerix.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EvtaBexLoginCallback implements GSEventConsumer {

    /**
     * Gives access to the activity and to the username that was submitted for this login.
     */
    public final MainActivity.LoginToVrConsumer owner;

    @Override
    public void onEvent(Object response) {

        // The cast assumes an AuthenticationResponse; any other response type throws
        // ClassCastException here.
        final GSData loginRs = (GSResponseBuilder.AuthenticationResponse) response;

        // Stop the loading animation

        if (owner.activity.progressBar != null) {
            owner.activity.progressBar.setVisibility(View.GONE);
        }


        if(loginRs.data.containsKey("error") || loginRs.getString("userId") == null){

            // Stays empty if the error details cannot be read, which then selects the
            // locked-account message.
            String resultString = "";
            JSONObject jsonObject = new JSONObject(loginRs.data);

            try{

                // A missing "error" or "DETAILS" key throws JSONException, which is logged,
                // leaving resultString empty.
                JSONObject errorObj = (JSONObject) jsonObject.get("error");
                resultString = (String) errorObj.get("DETAILS");

                Log.d(MainActivity.TAG, "EvtaBex - Failed authentication: " + resultString + " for username: " + owner.username);
            }
            catch (JSONException e){
                Log.e(MainActivity.TAG, " " + e.getMessage());
            }

            String title;
            String message;

            // Only the detail "UNRECOGNISED" (any case) gives the no-username text; every other
            // detail, including empty, gives the account-locked text.
            if (resultString.equalsIgnoreCase("UNRECOGNISED")) {
                title = owner.activity.getString(R.string.login_no_username_title);
                message = owner.activity.getString(R.string.login_no_username_message);
            } else{
                title = owner.activity.getString(R.string.login_account_locked_title);
                message = owner.activity.getString(R.string.login_account_locked_message);
            }

            Log.d(MainActivity.TAG, "EvtaBex - loginToVr -  Authentication failed " + loginRs.toString());

            AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
            builder.setTitle(title);
            builder.setMessage(message)
                    .setCancelable(false);
        builder.setNeutralButton(owner.activity.getString(android.R.string.ok), new LoginRedirectListener(this));
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
            // Skips showing the dialog on an activity that is already finishing, whose window may
            // be gone.
            if(!owner.activity.isFinishing())
            {
                alert.show();
            }

    }else{

            owner.activity.isLoggedInToVr = true;

        Log.d(MainActivity.TAG, "EvtaBex - loginToVr - "
                + loginRs.getString("displayName") + " logged in successfully ");


        owner.activity.boatName = loginRs.getString("displayName");

        // apply writes userId and boatName asynchronously; the in-memory prefs see them at once.
        owner.activity.prefsEditor.putString("userId", loginRs.getString("userId"));
        owner.activity.prefsEditor.putString("boatName", owner.activity.boatName);

        owner.activity.prefsEditor.apply();

        owner.activity.getSupportActionBar().setTitle(owner.activity.boatName);

        // The leg list and account details results come back through the activity's callback.
        RaceRequests.getLegList(owner.activity.activityCallback, false);

       // Request the account details from EvtaBex

        GSRequestBuilder requestBuilder = GSAndroidPlatform.gs().requestBuilder;
        requestBuilder.createAccountDetailsRequest().send(new AccountDetailsListener(owner.activity.activityCallback));

        owner.activity.onLoggedIn();

            /*
            Set compass to false for new players
             */
        if(!this.owner.username.equalsIgnoreCase(owner.activity.prefs.getString("previous_username", ""))){


            // A username different from the last one stored resets the compass preference
            // (committed synchronously), clears ruler overlays, disables the bearing overlay,
            // greys the compass button and hides the send-routing button.
            owner.activity.prefsEditor.putBoolean("bCompass", false);

            owner.activity.prefsEditor.commit();

            owner.activity.rulerOverlay.clearOverlays();

            owner.activity.bearingOverlay.enabled = false;

            owner.activity.compassButton.setColorFilter(owner.activity.getResources()
                    .getColor(R.color.colorBlackLight), PorterDuff.Mode.MULTIPLY);

            owner.activity.findViewById(R.id.sendRoutingButton).setVisibility(View.GONE);


        }else{
            // For the same user, the send-routing button reappears only when an isochrone session
            // path has at least two points.
            if(owner.activity.isochroneSession != null && owner.activity.isochroneSession.getPath().size() > 1)
            {
                Button button = owner.activity.findViewById(R.id.sendRoutingButton);
                button.setVisibility(View.VISIBLE);
            }
        }

        owner.activity.loginButton.setVisibility(View.GONE);
        owner.activity.loginHint.setVisibility(View.GONE);


            /*
            Update the previous_username
             */

        owner.activity.prefsEditor.putString("previous_username", this.owner.username);
        // previous_username is saved so the next login compares against this user; the loginToVr
        // flag is cleared in the same apply.
        owner.activity.prefsEditor.putBoolean("loginToVr", false);
        owner.activity.prefsEditor.apply();

        MainActivity.updateAfterLogin(owner.activity);

            /*
            Start the repeating boat state task unless it is already running
             */

        if(!owner.activity.boatStateTaskRunning){

            // Work queued on the old handler is removed before a new handler and runnable replace
            // it.
            if(owner.activity.boatStateHandler != null && owner.activity.boatStateRunnable != null){
                    /*
                    Remove RepeatingTask
                     */
                owner.activity.boatStateHandler.removeCallbacksAndMessages(owner.activity.boatStateRunnable);

            }

            owner.activity.boatStateHandler = new Handler(Looper.getMainLooper());
            owner.activity.boatStateRunnable = new BoatStatePoller(this);
            // The first poll runs at once on the calling thread; setting the flag afterwards stops
            // a later login from starting a second poller.
            owner.activity.boatStateRunnable.run();
            owner.activity.boatStateTaskRunning = true;

            Log.d(MainActivity.TAG, "EvtaBex - starting repeating task gsGame_GetBoatState from boatStateHandler");

        }

        }
    }

    public EvtaBexLoginCallback(MainActivity.LoginToVrConsumer owner) {
        this.owner = owner;
    }


}
