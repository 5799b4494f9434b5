/*
 * Fills a RecyclerView with one row per entry of legs.legs, showing the leg name, a preview image
 * loaded with Glide, a status line and, when in range, a rank. Binding, counting and clicks all
 * index that list directly by adapter position. Once listener is set, a row click stores the
 * picked leg as JSON in the picker activity's shared preferences and then finishes that activity.
 */
package app.grib;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.race.Leg;
import app.race.Legs;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.renrerix.LegPickerActivity;
import com.renrerix.R;
import com.renrerix.SailGribApp;

public class LegAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * onClick casts this to LegPickerActivity, so any other LegPickerListener throws
     * ClassCastException; while it is null, clicks do nothing.
     */
    public LegPickerListener listener;
    public LayoutInflater inflater;
    public Legs legs;


    // data is passed into the constructor
    public LegAdapter(Context context, Legs legs) {
        this.inflater = LayoutInflater.from(context);
        this.legs = legs;
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	View view = inflater.inflate(R.layout.recyclerview_row, parent, false);
        LegViewHolder viewHolder = new LegViewHolder(view);
        return viewHolder;
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    	LegViewHolder holder = (LegViewHolder) viewHolder;
    	String legName = legs.legs.get(position).legName;
        // The image address is built from the leg's raceId and legNum joined by an underscore and
        // passed through ServerAddress.of.
        String legImageUrl = app.grib2.ServerAddress.of("https://static.virtualregatta.com/offshore/leg/"+legs.legs.get(position).raceId+"_"+legs.legs.get(position).legNum+".jpg");

        holder.titleView.setText(legName);

        // Use Glide to load the leg preview image
        Glide.with(holder.imageView.getContext())
        .load(legImageUrl)
        .override(600,600)
        .into(holder.imageView);
        // Status is compared ignoring case: started, opened with a countdown, and anything else
        // left blank.
        if (legs.legs.get(position).status.equalsIgnoreCase("started")) {
        	holder.statusView.setText(SailGribApp.context.getString(R.string.leg_status_started));
        } else {
        	if (legs.legs.get(position).status.equalsIgnoreCase("opened")) {
                  long startMilli = System.currentTimeMillis();
                  long endMilli = legs.legs.get(position).updatedAt;
                  // Time left until updatedAt; a time already past yields parts that are zero or
                  // negative, which are all skipped below, leaving an empty countdown.
                  long durationMilli = endMilli - startMilli;
                  long day = durationMilli / 24 / 3600 / 1000;
                  long hours = durationMilli / 3600 / 1000 - (day * 24);
                  // Adding 29,999 ms rounds to the nearest minute. Example: 1 d 2 h 59 min 40 s is
                  // 97,180,000 ms, giving day 1, hours 2 and minutes 1620 − 1440 − 120 = 60, which
                  // the next step carries to 3 h 0 min.
                  long minutes = (durationMilli + 29999)/ 60 / 1000 - (day * 24 * 60) - (hours * 60); 
                  
                  if (minutes == 60) { 
                  	hours = hours + 1;
                  	minutes = 0;
                  }
                  
                  // The minute carry can reach 24 hours, which then carries into a day.
                  if (hours == 24) {
                  	day = day + 1;
                  	hours = 0;
                  }   
                  
                  String timeRemaining = "";
                  Context context = SailGribApp.context;

                           
                  // Each unit is appended only when positive, using the singular string for
                  // exactly 1 and the plural above that.
                  if (day > 0 && day < 2) { 
                  	timeRemaining = timeRemaining + day + context.getString(R.string.weatherrouting_show_route_day);
                  } else if (day > 0 && day > 1) {
                  	timeRemaining = timeRemaining + day + context.getString(R.string.weatherrouting_show_route_days);
                  }

                  if (hours > 0 && hours < 2) { 
                  	timeRemaining = timeRemaining + hours + context.getString(R.string.weatherrouting_show_route_hour);
                  } else if (hours > 0 && hours > 1) {
                  	timeRemaining = timeRemaining + hours + context.getString(R.string.weatherrouting_show_route_hours);
                  }

                  if (minutes > 0 && minutes < 2) { 
                  	timeRemaining = timeRemaining + minutes + context.getString(R.string.weatherrouting_show_route_minute);
                  } else if (minutes > 0 && minutes > 1) {
                  	timeRemaining = timeRemaining + minutes + context.getString(R.string.weatherrouting_show_route_minutes);
                  }
        		
        		holder.statusView.setText(SailGribApp.context.getString(R.string.leg_status_opened).replace("$1", timeRemaining));        		
        	} else {
        		holder.statusView.setText("");
        	}
        }
        
        int rank = legs.legs.get(position).rank;
        // The rank shows only from 1 to 99,999,998 and never at 999,999; %,d groups digits by the
        // default locale, so 12345 can read 12,345.
        if (rank < 99999999 && rank > 0 && rank != 999999) {
        	holder.rankView.setVisibility(View.VISIBLE);
        	holder.rankView.setText(SailGribApp.context.getString(R.string.leg_status_ranking).replace("$1", String.format("%,d", rank)));        	
        } else {
        	holder.rankView.setVisibility(View.GONE);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return legs.legs.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class LegViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public ImageView imageView; 
        public TextView statusView;
        public TextView rankView;
        
        public LegViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.leg_picker_item_title);
            imageView = itemView.findViewById(R.id.leg_picker_item_imageView);
            statusView = itemView.findViewById(R.id.leg_picker_item_status);
            rankView = itemView.findViewById(R.id.leg_picker_item_rank);
            
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            LegPickerListener legPickerListener = LegAdapter.this.listener;
            if (legPickerListener != null) {
            	int position = getAdapterPosition();
            	LegPickerActivity activity = (LegPickerActivity) legPickerListener;
            	// The row's leg, from the list this adapter shows.
            	Leg leg = legs.legs.get(position);
            	String tag = LegPickerActivity.TAG;
            	Log.d(tag, "EvtaBex - Leg " + leg.legName + " on row number " + position + " was picked");
            	// pickedLegJson is first committed as none_yet, then overwritten with the leg's
            	// Gson JSON in a later commit, and only after that is the activity finished.
            	activity.prefsEditor.putString("pickedLegJson", "none_yet");
            	activity.prefsEditor.commit();
            	// The two decimal strings are joined with no separator: raceId 440 and legNum 2
            	// give 4402.
            	String raceIdLegNum = Integer.toString(leg.raceId) + Integer.toString(leg.legNum);
            	activity.prefsEditor.putString("previous_picked_raceId_LegNum", raceIdLegNum);
            	activity.prefsEditor.putBoolean("LegPickerActivityRunning", false);
            	activity.prefsEditor.commit();
            	Gson gson = new Gson();
            	activity.prefsEditor.putString("pickedLegJson", gson.toJson(leg));
            	activity.prefsEditor.commit();
            	Log.d(tag, "EvtaBex - pickedLegJson; " + activity.prefs.getString("pickedLegJson", ""));
            	activity.finish();
            }
        }
    }

    // implemented by the activity that handles picked legs
    public interface LegPickerListener {
    }
    
    
}
