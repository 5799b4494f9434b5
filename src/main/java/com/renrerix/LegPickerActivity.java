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

import b.b.c.g_2;
import b.r.b.l;

import c.d.c.i_2;

import app.LegInfo;
import app.race.Leg;
import app.race.Legs;

import java.util.ArrayList;

public class LegPickerActivity extends g_2 implements LegInfo.Listener
    {
    public static final String TAG = LegPickerActivity.class.getSimpleName();
    public LegInfo adapter;
    public RecyclerView recyclerView;
    public Legs legs;
    public Legs selectedLegs;
    public ArrayList<Leg> filteredLegs;
    public android.content.SharedPreferences prefs;
    public android.content.SharedPreferences.Editor prefsEditor;

    @Override
    public void onBackPressed()
        {
        prefsEditor.putBoolean("LegPickerActivityRunning", false);
        prefsEditor.commit();
        f.a();
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leg_picker);
        Log.d(TAG, "EvtaBex - entering LegPickerActivity onCreate");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        s().p(prefs.getString("boatName", ""));

        legs = new i_2().b(prefs.getString("legsJsonString", ""), Legs.class);

        selectedLegs = new Legs();

        // Fill-in the filtered legs list, the one that is passed to the adapter / recyclerview
        // The leg state is other than "none".
        filteredLegs = new ArrayList<Leg>();
        for (Leg leg : legs.legs)
            {
            if (!leg.state.equalsIgnoreCase("none"))
                {
                filteredLegs.add(leg);
                }
            }
        selectedLegs.legs = filteredLegs;

        if (selectedLegs.legs.size() == 0)
            {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.leg_picker_no_race_title));
            builder.setMessage(getString(R.string.leg_picker_no_race_message));
            builder.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
            AlertDialog alert = builder.create();
            if (!this.isFinishing())
                {
                alert.show();
                }
            }

        recyclerView = findViewById(R.id.leg_picker_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                RecyclerView.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);

        l itemDecoration = new l(recyclerView.getContext(), layoutManager.q);
        Drawable mDivider = SailGribApp.getContext().getDrawable(R.drawable.divider);
        if (mDivider == null)
            {
            throw new IllegalArgumentException("Drawable cannot be null.");
            }
        itemDecoration.a = mDivider;
        recyclerView.h(itemDecoration);
        adapter = new LegInfo(this, selectedLegs);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);
        }


    }
