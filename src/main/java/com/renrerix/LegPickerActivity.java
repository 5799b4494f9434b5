/*
 * Lists the race legs saved as JSON in the default preferences, showing only those whose state is
 * not "none", with the boat name as the screen title. The parsed legs are filtered into
 * selectedLegs, which backs a vertical RecyclerView through LegAdapter, with this activity as the
 * adapter's listener. When no leg remains, a dialog says so over the empty list.
 */
package com.renrerix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.gson.Gson;

import app.grib.LegAdapter;
import app.race.Leg;
import app.race.Legs;

import java.util.ArrayList;

public class LegPickerActivity extends AppCompatActivity implements LegAdapter.LegPickerListener
    {
    public static final String TAG = LegPickerActivity.class.getSimpleName();
    public LegAdapter adapter;
    public RecyclerView recyclerView;
    public Legs legs;
    public Legs selectedLegs;
    public ArrayList<Leg> filteredLegs;
    public android.content.SharedPreferences prefs;
    public android.content.SharedPreferences.Editor prefsEditor;

    @Override
    public void onBackPressed()
        {
        // Clears the running flag and writes it synchronously before the activity finishes, so the
        // stored value is up to date when the screen closes.
        prefsEditor.putBoolean("LegPickerActivityRunning", false);
        prefsEditor.commit();
        super.onBackPressed();
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leg_picker);
        Log.d(TAG, "EvtaBex - entering LegPickerActivity onCreate");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        getSupportActionBar().setTitle(prefs.getString("boatName", ""));

        legs = new Gson().fromJson(prefs.getString("legsJsonString", ""), Legs.class);

        selectedLegs = new Legs();

        // Fill-in the filtered legs list, the one that is passed to the adapter / recyclerview
        // The leg state is other than "none".
        filteredLegs = new ArrayList<Leg>();
        for (Leg leg : legs.legs)
            {
            // The comparison ignores case, so legs marked "None" or "NONE" are dropped too.
            if (!leg.state.equalsIgnoreCase("none"))
                {
                filteredLegs.add(leg);
                }
            }
        // The adapter receives selectedLegs, not legs, so no leg with state "none" reaches the
        // list.
        selectedLegs.legs = filteredLegs;

        if (selectedLegs.legs.size() == 0)
            {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.leg_picker_no_race_title));
            builder.setMessage(getString(R.string.leg_picker_no_race_message));
            // The button has no action of its own; tapping it only dismisses the dialog and leaves
            // the empty list on screen.
            builder.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
            AlertDialog alert = builder.create();
            // Avoids showing a dialog on an activity that is already finishing.
            if (!this.isFinishing())
                {
                alert.show();
                }
            }

        recyclerView = findViewById(R.id.leg_picker_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                this, RecyclerView.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        // This drawable replaces the default divider that DividerItemDecoration draws between
        // rows.
        Drawable mDivider = SailGribApp.getContext().getDrawable(R.drawable.divider);
        itemDecoration.setDrawable(mDivider);
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new LegAdapter(this, selectedLegs);
        // Set before setAdapter, so the adapter has its callback target from the first bind.
        adapter.listener = this;
        recyclerView.setAdapter(adapter);
        }


    }
