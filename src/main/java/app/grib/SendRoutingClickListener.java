/*
 * Handles a click on the send-routing button. Non-premium users get a dialog offering the
 * subscription screen. For premium users it takes the first running session from the activity's
 * routingSessions and stores it in the activity's shared isochroneSession field. It sends that
 * session through MainActivity.sendRouting only if the path has at least two points and the
 * sessionId matches the stored boat name. A session older than 30 minutes needs confirmation
 * first, and another boat's session only gets a dialog that hides the button.
 */
package app.grib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.renlefen.IsochroneSession;

import com.renrerix.MainActivity;
import com.renrerix.R;

public class SendRoutingClickListener implements View.OnClickListener {

    /**
     * Shared with the dialog callbacks below, which read and write this activity's fields when
     * their buttons are tapped.
     */
    public final MainActivity activity;

    public SendRoutingClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only premium users may send a routing
        if (activity.isPremium) {
            if (activity.routingSessions != null){
                if (activity.routingSessions.size() > 0){
                    // Overwrites the activity's shared isochroneSession; if no session is running,
                    // this fresh object stays there and is what the path check below sees.
                    activity.isochroneSession = new IsochroneSession();
                    // The first running session wins; later running ones are ignored.
                    for (IsochroneSession session : activity.routingSessions){
                        if (session.running){
                            activity.isochroneSession = session;
                            break;
                        }
                    }
                    // With zero or one path point the click does nothing and shows nothing.
                    if (activity.isochroneSession.getPath().size() > 1){
                        // Check if current active routing session is from current boat or not. If not from current boat, don't allow sending it
                        if (activity.isochroneSession.sessionId.equalsIgnoreCase(activity.prefs.getString("boatName",""))){
                            // 30*60*1000 = 1,800,000 ms; a session started 10 minutes ago gives
                            // 600,000 and is sent at once, while one started 45 minutes ago gives
                            // 2,700,000 and triggers the warning dialog.
                            if (System.currentTimeMillis() - activity.isochroneSession.startTime < 30*60*1000) {
                                MainActivity.sendRouting(activity, activity.isochroneSession);
                            } else {
                                // > 30 min, don't send it without a warning
                                new AlertDialog.Builder(activity)
                                        .setTitle(activity.getString(R.string.send_routing_too_old_dialog_title))
                                        .setMessage(activity.getString(R.string.send_routing_too_old_dialog_message))
                                        .setPositiveButton(activity.getString(R.string.send_routing_too_old_dialog_ok), new DialogInterface.OnClickListener() {
                                            // Reads activity.isochroneSession when tapped, not
                                            // when the dialog was built, so it sends whatever
                                            // session the field holds at that moment.
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Send it anyway
                                                MainActivity.sendRouting(activity, activity.isochroneSession);
                                            }
                                        }
                                        )
                                        .setNegativeButton(activity.getString(R.string.send_routing_too_old_dialog_no), new DialogInterface.OnClickListener() {
                                            // Declining hides the send button as well as closing
                                            // the dialog.
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Hide button
                                                activity.findViewById(R.id.sendRoutingButton).setVisibility(View.GONE);
                                            }
                                        })
                                        .show();
                            }
                        } else {
                            // dialog to tell that the correct boat is not in use
                            new AlertDialog.Builder(activity)
                                    .setTitle(activity.getString(R.string.send_routing_not_my_boat_dialog_title))
                                    .setMessage(activity.getString(R.string.send_routing_not_my_boat_dialog_message))
                                    .setNeutralButton(activity.getString(R.string.send_routing_not_my_boat_dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Hide button
                                            activity.findViewById(R.id.sendRoutingButton).setVisibility(View.GONE);
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.subscribe_premium_send_routing_title))
                    .setMessage(activity.getString(R.string.subscribe_premium_send_routing_message))
                    .setPositiveButton(activity.getString(R.string.routing_radiogroup_remove_button_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the subscription screen; the two button labels reuse the
                            // routing remove dialog's positive and negative strings.
                            activity.showSubscription();
                        }
                    }
                    )
                    .setNegativeButton(activity.getString(R.string.routing_radiogroup_remove_button_negative), new DialogInterface.OnClickListener() {
                        // Only dismisses the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel dialog
                        }
                    })
                    .show();
        }
    }
}
