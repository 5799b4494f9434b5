/*
 * Converts between epoch milliseconds and display labels, and fills a time spinner. The spinner
 * list is the sorted, de-duplicated union of times from the stored GRIB records, past weather
 * routing sessions and optional extra steps from now. The three methods choose the formatter in
 * the same way. The use_gmt preference picks the UTC pattern or the local-zone pattern. The device
 * locale is used only when its ISO3 language is in a fixed list, and US English is used otherwise.
 * populateTimeSpinner reads the static GribRecordStore.database whenever grs is non-null.
 */
package app.grib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.renlefen.IsochroneNode;
import app.renlefen.IsochroneSession;
import com.renrerix.R;
import com.renrerix.SailGribApp;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GribTimeHelper {
	
	public static final String TAG = "e";
	/**
	 * Local-time label pattern; parseTime only accepts strings in the shape these patterns print,
	 * so a change to either pattern affects both directions.
	 */
	public static DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm");
	public static DateTimeFormatter UTC_DATE_FORMAT = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm 'UTC");
	
	/**
	 * Parses a label back to epoch milliseconds, using the same zone and locale choice as
	 * formatTime; any parse failure is logged and yields 0, so 0 doubles as the failure value.
	 */
	public static long parseTime(String hour) {
		
		long formatTime = 0;
		
		Context context = SailGribApp.context;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bGmt = sharedPref.getBoolean("use_gmt", false);
		DateTimeZone timeZone = DateTimeZone.getDefault();
		
		String iso3 = Locale.getDefault().getISO3Language();
		// Languages whose own day and month names are used; any other device language falls back
		// to US English so that printing and parsing agree.
		List<String> asList = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
		
		try {
			
			if (bGmt) {
				
				if (asList.contains(iso3)) {
					
					formatTime = UTC_DATE_FORMAT.withZone(DateTimeZone.UTC).withLocale(Locale.getDefault()).parseDateTime(hour).getMillis();
				} else {
					
					formatTime = UTC_DATE_FORMAT.withZone(DateTimeZone.UTC).withLocale(Locale.US).parseDateTime(hour).getMillis();
				}
			} else {
				
				if (asList.contains(iso3)) {
					
					formatTime = DATE_FORMAT.withZone(timeZone).withLocale(Locale.getDefault()).parseDateTime(hour).getMillis();
				} else {
					
					formatTime = DATE_FORMAT.withZone(timeZone).withLocale(Locale.US).parseDateTime(hour).getMillis();
				}
			}
		}
		catch (Exception e) {
			
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			formatTime = 0;
		}
		return formatTime;
	}
	
	/**
	 * Prints epoch milliseconds as a label; any exception thrown while printing is logged and
	 * turned into an empty string.
	 */
	public static String formatTime(Long time) {
		
		String formatTime = "";
		Context context = SailGribApp.context;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bGmt = sharedPref.getBoolean("use_gmt", false);
		
		DateTimeZone timeZone = DateTimeZone.getDefault();
		String iso3 = Locale.getDefault().getISO3Language();
		List<String> asList = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
		
		try {
			
			if (bGmt) {
				
				if (asList.contains(iso3)) {
					
					formatTime = UTC_DATE_FORMAT.withZone(DateTimeZone.UTC).withLocale(Locale.getDefault()).print(time);
				} else {
					
					formatTime = UTC_DATE_FORMAT.withZone(DateTimeZone.UTC).withLocale(Locale.US).print(time);
				}
			} else {
				
				if (asList.contains(iso3)) {
					
					formatTime = DATE_FORMAT.withZone(timeZone).withLocale(Locale.getDefault()).print(time);
				} else {
					
					formatTime = DATE_FORMAT.withZone(timeZone).withLocale(Locale.US).print(time);
				}
			}
		}
		catch (Exception e) {
			
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			formatTime = "";
		}
		
		return formatTime;
	}
	
	/**
	 * Populate the time spinner with available grib information. Returns the
	 * index of initialTime in the list, or -1 if it is not present.
	 */
	public static int populateTimeSpinner(Spinner target, GribRecordStore grs, Long initialTime, ArrayList<IsochroneSession> pastSessions) {
		
		Context context = SailGribApp.context;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
/*		 ######### information from GRIB record #############*/
		long[] timesGribs = null;
		
		ArrayList<Long> gribMidnightTimes = null;
		
		if (grs != null) {
			
			//Iterate through GribRecordStore to fetch the timestamps of the gribs
			SQLiteDatabase database = GribRecordStore.database;
			
			// GROUP BY datetime yields one row per distinct forecast time, and the numeric
			// datetimenr column orders them ascending; the array is sized from the row count
			// before it is read.
			Cursor cursor = database.rawQuery("SELECT datetime,datetimenr FROM records GROUP BY datetime order by " + "datetimenr asc", null);
			int timeCol = cursor.getColumnIndex("datetimenr");
			
			timesGribs = new long[cursor.getCount()];
			int timeInd = 0;
			if (cursor.moveToFirst()) {
				do {
					long time = cursor.getLong(timeCol);
					
					timesGribs[timeInd++] = time;
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			// When enabled, adds 24 hourly times starting at the first GRIB time: a first time of
			// 00:00 UTC gives 00:00 through 23:00, the first of which duplicates the GRIB time and
			// is removed later.
			if (sharedPref.getBoolean("show_every_hour_first_day", false) && (timesGribs.length > 0)) {
				gribMidnightTimes = new ArrayList<Long>();
				DateTime firstDay = new DateTime(timesGribs[0], DateTimeZone.UTC);
				
				for (int ii = 0; ii < 24; ++ii) {
					
					DateTime day = new DateTime(firstDay.plusHours(ii));
					gribMidnightTimes.add(day.getMillis());
				}
			}
		}
		
/*		 ######### information from Weather routing sessions #############*/
		ArrayList<Long> pastSessionTimes = new ArrayList<Long>();
		
		if (pastSessions != null) {
			for (IsochroneSession session : pastSessions) {
				
				// Sessions without a positive start time are skipped. Otherwise each path node's
				// hour offset becomes an absolute time, so 1.5 h adds 5,400,000 ms to startTime.
				// The start time itself is added as well.
				if (session.startTime > 0) {
					ArrayList<IsochroneNode> sessionNodes = session.getPath();
					long sessionBeginTime = session.startTime;
					
					for (int ii = 0; ii < sessionNodes.size(); ++ii) {
						double millis = sessionNodes.get(ii).hours * 3600.0 * 1000.0;
						long newTime = sessionBeginTime + (long) millis;
						pastSessionTimes.add(newTime);
					}
					
					pastSessionTimes.add(session.startTime);
				}
			}
		}
		
/*		 ######### Extra times based on current #########*/
		boolean currentAtlasLoaded = sharedPref.getBoolean("current_atlas_loaded", false);
		boolean withCurrentAtlasesShown = sharedPref.getBoolean("show_current_atlases", true);
		boolean showExtraTimes = sharedPref.getBoolean("show_extra_times", false);
		// The increment is floored at 10 minutes and the horizon capped at 240 hours; with the
		// defaults of 60 minutes and 24 hours this gives 24 steps.
		int extraTimeIncrementsInMinutes = Math.max(10, sharedPref.getInt("show_extra_times_increment_minutes", 60));
		int extraTimeIncrementsInHours = Math.min(240, sharedPref.getInt("show_extra_times_max_hours", 24));
		int actualExtraTimesCount = (extraTimeIncrementsInHours * 60) / extraTimeIncrementsInMinutes;
		
		ArrayList<Long> extraTimeSteps = null;
		
		
		// Extra steps appear only when the feature is on, current atlases are shown and one is
		// loaded; with 24 steps, 25 times run from now to now plus 24 hours.
		if (showExtraTimes && withCurrentAtlasesShown && currentAtlasLoaded) {
			
			extraTimeSteps = new ArrayList<Long>();
			// both ends of the range are included
			int addTimeCount = actualExtraTimesCount + 1;
			
			DateTime now = new DateTime(DateTimeZone.UTC);
			for (int ii = 0; ii < addTimeCount; ++ii) {
				
				long skipMinutes = ii * extraTimeIncrementsInMinutes;
				DateTime newTime = (skipMinutes == 0) ? now : now.plusMinutes((int) skipMinutes);
				
				Long time = newTime.getMillis();
				extraTimeSteps.add(time);
			}
		}
		
/*		 ########### MERGE #############*/
		
/*		 ##### required size determined here on */
		//required date size
		int reqSize = 0;
		
		//if we have grib times, add them to required size
		if (timesGribs != null) {
			reqSize += timesGribs.length;
		}
		
		//if initialTime different from 0
		if (initialTime > 0) {
			reqSize++;
		}
		
		//if we show every hour of the first grib day
		if (gribMidnightTimes != null) {
			reqSize += gribMidnightTimes.size();
		}
		
		//if we have selected previous session
		if (pastSessions != null) {
			reqSize += pastSessionTimes.size();
		}
		
		//if we have selected extra times based on current
		if (extraTimeSteps != null) {
			reqSize += extraTimeSteps.size();
		}
		
/*		 ######### Read & merge all different list of times*/
		ArrayList<Long> tempTimes = new ArrayList<Long>();
		
		if (timesGribs != null) {
			for (int ii = 0; ii < timesGribs.length; ++ii) {
				tempTimes.add(timesGribs[ii]);
			}
		}
		
		if (initialTime > 0) {
			tempTimes.add(initialTime);
		}
		
		if (gribMidnightTimes != null) {
			for (int ii = 0; ii < gribMidnightTimes.size(); ++ii) {
				tempTimes.add(gribMidnightTimes.get(ii));
			}
		}
		
		if (pastSessions != null) {
			for (int ii = 0; ii < pastSessionTimes.size(); ++ii) {
				tempTimes.add(pastSessionTimes.get(ii));
			}
		}
		
		if (extraTimeSteps != null) {
			for (int ii = 0; ii < extraTimeSteps.size(); ++ii) {
				tempTimes.add(extraTimeSteps.get(ii));
			}
		}
		
/*		 ######### Sort the time Vector*/
		int tInd = 0;
		// reqSize matches the size of tempTimes because each count above mirrors exactly one
		// append, so every slot of sortTimes is filled.
		long[] sortTimes = new long[reqSize];
		for (Long temp : tempTimes) {
			sortTimes[tInd++] = temp;
		}
		Arrays.sort(sortTimes);
		
/*		 ########## Pass to long[], removing duplicates*/
		long[] validTimes = new long[reqSize];
		
		if (reqSize > 0) {
			int validTimeInd = 0;
			// Sorting puts equal times next to each other, so keeping only values that differ from
			// their predecessor drops duplicates: sorted [10, 10, 20] becomes validTimes [10, 20,
			// 0], with unused zero slots left at the end.
			validTimes[validTimeInd++] = sortTimes[0];
			
			for (int ii = 0; ii < reqSize - 1; ++ii) {
				//remove duplicate timestamps
				long current = sortTimes[ii + 1];
				long previous = sortTimes[ii];
				
				if (current != previous) {
					validTimes[validTimeInd++] = current;
				}
				
			}
		}
		
/*		 ######### create the list of labels for the times*/
		//count how many times are greater than 0
		int timeFound = 0;
		// Only positive entries get labels, which excludes the trailing zero slots left by
		// de-duplication; in the example above timeFound is 2.
		for (int ii = 0; ii < reqSize; ++ii) {
			
			if (validTimes[ii] > 0) {
				timeFound++;
			}
		}
		
		// Labels share their indexes with validTimes, which lets the selection loop below map a
		// matching time straight to a spinner position.
		String[] timeString = new String[timeFound];
		
		String iso3 = Locale.getDefault().getISO3Language();
		List<String> asList = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
		
		DateTimeZone timeZone = DateTimeZone.getDefault();
		boolean bGmt = sharedPref.getBoolean("use_gmt", false);
		
		try {
			
/*			Init strings*/
			for (int ii = 0; ii < timeFound; ++ii) {
				
				if (validTimes[ii] > 0) {
					
					if (bGmt) {
						
						if (asList.contains(iso3)) {
							timeString[ii] = UTC_DATE_FORMAT.withZone(DateTimeZone.UTC).withLocale(Locale.getDefault()).print(validTimes[ii]);
						} else {
							timeString[ii] = UTC_DATE_FORMAT.withZone(DateTimeZone.UTC).withLocale(Locale.US).print(validTimes[ii]);
						}
					} else {
						
						if (asList.contains(iso3)) {
							timeString[ii] = DATE_FORMAT.withZone(timeZone).withLocale(Locale.getDefault()).print(validTimes[ii]);
						} else {
							timeString[ii] = DATE_FORMAT.withZone(timeZone).withLocale(Locale.US).print(validTimes[ii]);
						}
					}
				}
			}
		}
		catch (IllegalArgumentException e) {
			
			Log.e("com.sailgrib.Grib", "IllegalArgumentException: " + e.getMessage(), e);
			return 0;
		}
		
		// Adapt the layout to the user Font Size preference
		int Layout = Integer.parseInt(sharedPref.getString("font_size_int", "1"));

		int sizeLayout;
		switch (Layout) {
			case 0:
				sizeLayout = R.layout.msimple_spinner_item_red_small;
				break;
			case 2:
				sizeLayout = R.layout.msimple_spinner_item_red_large;
				break;
			case 1:
			default:
				sizeLayout = R.layout.msimple_spinner_item_red;
				break;
		}
		// Load layout
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(context, sizeLayout , timeString);
		timeAdapter.setDropDownViewResource(R.layout.msimple_spinner_dropdown_item);
		target.setAdapter(timeAdapter);
		
		
/*		 ######## Selection */
		
		int initialIndex = -1;
		// Scans only the labelled positions and stops at the first time equal to initialTime, so
		// the result stays -1 when nothing matches.
		if (reqSize > 0) {
			
			//Check if we have a given time
			for (int ii = 0; (ii < timeFound) && (initialIndex == -1); ++ii) {
				if (validTimes[ii] == initialTime) {
					initialIndex = ii;
				}
			}
		}
		
		return initialIndex;
	}
}
