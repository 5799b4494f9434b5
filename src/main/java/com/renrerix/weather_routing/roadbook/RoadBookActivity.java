/*
 * Shows the step-by-step detail of a computed weather route. onCreate rebuilds the routing session
 * and boat state from JSON strings kept in the default shared preferences. Each onResume rebuilds
 * the screen from them: a collapsible header with arrival time and duration, polar name and
 * distance statistics, then two tables built side by side. The left table holds dates and times
 * and the right one holds one row of wind, angle, speed, course, distance and sail values per
 * route node. Header rows repeat when the day changes or after a set number of rows. At the end,
 * onResume clears the "preparing_roadbook" flag.
 */
package com.renrerix.weather_routing.roadbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.grib.WindUnits;
import app.grib.GeoMath;
import app.grib.MathUtil;
import app.race.BoatState;
import app.renlefen.IsochroneNode;
import app.renlefen.IsochroneSession;

import com.google.gson.Gson;
import com.renrerix.R;
import com.renrerix.SailGribApp;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Activité qui permet d'afficher le détail des différents waypoints du routage
 * sous forme de TableLayout
 */
public class RoadBookActivity extends AppCompatActivity {

	/**
	 * Set in onResume before any cell is built, because createTextCell and createCell both size
	 * their text from it.
	 */
	public int fontSize;
	public IsochroneSession routingRun = null;
	public ImageButton expandButton;
	public LinearLayout routingHeader;
	/**
	 * Tracks the header's toggle state. It starts true because the header is shown by default.
	 */
	public boolean headerExpanded = true;
	public TableLayout WaypointsTable;

	public Context context;

	public SharedPreferences preferences;
	public DateTimeZone timeZone;
	public Locale locale;

	public BoatState boatState;
	/**
	 * Overwritten by every call to createTextCell or createCell, so it only ever holds the most
	 * recently built cell.
	 */
	public TextView cellView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roadbook);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		context = SailGribApp.context;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		Gson jsonMapper = new Gson();

		// Both objects come from JSON stored under these keys. onResume reads routingRun and
		// boatState without further checks.
		this.routingRun = jsonMapper.fromJson(preferences.getString("selectedRoutingRunJson", ""), IsochroneSession.class);
		this.boatState = jsonMapper.fromJson(preferences.getString("boatStateWithLegInfos", ""), BoatState.class);

	}

	@Override
	public void onResume() {
		super.onResume();

		boolean is_vr = preferences.getBoolean("is_vr", true);

		fontSize = preferences.getInt("roadbook_raw_font_size", 12);

		// Pixel density, used to turn the 52-unit row height into pixels.
		float scale = this.context.getResources().getDisplayMetrics().density;

		final long startTime = this.routingRun.startTime;
		double duration_h = 0;

		List<Long> timeList = new ArrayList<>();

		// Each node's hours offset becomes an absolute time in milliseconds. For example, 1.5 h
		// adds 5,400,000 ms to startTime.
		for (IsochroneNode node : this.routingRun.getPath()) {
			duration_h = node.hours;
			timeList.add(startTime + (long) (duration_h * 60 * 60 * 1000));
		}

		// Only French, English, Spanish and German keep the device locale; any other language,
		// such as "ita", falls back to Locale.US for day and month names.
		String language = Locale.getDefault().getISO3Language();
		List<String> codes = Arrays.asList("fre", "fra",
			"eng",
			"spa",
			"ger", "deu");
		DateTimeZone localTimeZone = DateTimeZone.getDefault();
		boolean print_gmt_time = preferences.getBoolean("use_gmt", false);

		if (codes.contains(language)) {
			locale = Locale.getDefault();
		} else {
			locale = Locale.US;
		}

		// The use_gmt preference switches every printed time to UTC; otherwise the device's
		// default zone is used.
		if (print_gmt_time) {
			timeZone = DateTimeZone.UTC;
		} else {
			timeZone = localTimeZone;
		}

		DateTimeFormatter dtf = DateTimeFormat
			.forPattern("EEE dd MMM yyy - HH:mm"); // = SUN 25 MAR 2018 - 13:45 (long)
		DateTimeFormatter dtf2 = DateTimeFormat.forPattern("HH:mm"); // = 13:45 (short)
		DateTimeFormatter dtf3 = DateTimeFormat.forPattern("EEE dd"); // = SUN 25
		DateTimeFormatter dtf4 = DateTimeFormat.forPattern("MMM"); // = MAR
		DateTimeFormatter dtf5 = DateTimeFormat.forPattern("Z"); // = +0100


		// Setup expandButton
		routingHeader = findViewById(R.id.LinearLayoutRoutingHeader);
		expandButton = findViewById(R.id.imageButtonExpand);
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Collapsing hides the header and shows the expand icon; expanding does the
				// reverse. The flag is flipped after either branch.
				if (headerExpanded) {
					routingHeader.setVisibility(View.GONE);
					expandButton.setImageResource(R.drawable.ic_expand_more_24px);
				} else {
					routingHeader.setVisibility(View.VISIBLE);
					expandButton.setImageResource(R.drawable.ic_expand_less_24px);

				}
				headerExpanded = !headerExpanded;
			}
		});

		// Setup 3 informations on the header (arrival, polar, statistics)
		TextView textViewArrivalTime = findViewById(R.id.textViewArrivalTimeDuration);

		String durationS = dtf.withLocale(locale)
				.withZone(timeZone)
				.print(this.routingRun.getEndTime()) + " - ";

		// The duration is split into days, hours and rounded minutes. For 90,000,000 ms: d = 1, h
		// = 25 − 24 = 1, and m = 90,029,999 / 60,000 = 1500, minus 60 and 1440, which is 0. That
		// gives 1 day 1 hour.
		long durationMSeconds = this.routingRun.getEndTime() - this.routingRun.startTime;
		long d = durationMSeconds / 24 / 3600 / 1000;
		long h = durationMSeconds / 3600 / 1000 - (24 * d);
		// Adding 29,999 ms rounds to the nearest minute instead of truncating, which is why m can
		// reach 60.
		long m = (durationMSeconds + 29999) / 60 / 1000 - 60 * h - 1440 * d;

		// For 3,599,700 ms, h is 0 and m rounds to 60, so it carries into h = 1 and m = 0. The
		// hour check below can then carry on into days.
		if ( m == 60 ) {
			h += 1;
			m = 0;
		}

		if ( h == 24 ) {
			d+=1;
			h = 0;
		}


		// Exactly 1 takes the singular string and more than 1 the plural. A part that is zero is
		// left out, so the text may end with just " - ".
		if ( d > 0 && d < 2 )
			durationS += d + getString(R.string.weatherrouting_show_route_day);
		else if ( d > 0 && d > 1 )
			durationS += d + getString(R.string.weatherrouting_show_route_days);

		if ( h > 0 && h < 2 )
			durationS += h + getString(R.string.weatherrouting_show_route_hour);
		else if ( h > 0 && h > 1 )
			durationS += h + getString(R.string.weatherrouting_show_route_hours);

		if ( m > 0 && m < 2 )
			durationS += m + getString(R.string.weatherrouting_show_route_minute);
		else if ( m > 0 && m > 1 )
			durationS += m + getString(R.string.weatherrouting_show_route_minutes);

		//set textViewArrivalTime;
		textViewArrivalTime.setText(durationS);

		TextView textViewPolar = findViewById(R.id.textViewPolar);
		textViewPolar.setText(boatState.boat.polarName);

		// compute route length (nm)
		double routeLength = 0;

		// Route length is the sum of every node's leg distance in nautical miles.
		for (IsochroneNode node : this.routingRun.getPath()) {
			routeLength += node.distance;
		}

		this.routingRun.getEndTime();

		// This compares the sailed length with the direct origin-to-target distance. With 100 nm
		// direct and 112 nm sailed, difference is 0.12 and the prefix is "+12.0%". When the route
		// is no longer than the direct distance, the prefix stays empty.
		double distance = GeoMath.distanceNm(routingRun.origin, routingRun.target);
		double difference = (routeLength / distance) - 1;

		String prefix = "";
		if (difference > 0 ) {
			prefix = "+" + String.format("%1$,.1f%%", Math.abs(difference * 100) );
		}

		// The string resource carries the placeholders $1, $2 and $3, which are filled with the
		// direct distance, the route length and the percentage prefix.
		String statistics = getString(R.string.weatherrouting_roadbook_statistics);
		statistics = statistics.replace("$1", String.format("%1$,.1f", distance ));
		statistics = statistics.replace("$2", String.format("%1$,.1f", routeLength ));
		statistics = statistics.replace("$3", prefix);

		TextView stats = findViewById(R.id.textViewStatistics);
		stats.setText(statistics);

		TableRow.LayoutParams waypointCellLayoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		// Widths are percentages of the screen width. Index 3 (15%) is used for the left date and
		// time column, and index 2 (10%) for each data cell.
		final int[] COL_WIDTH = {0, 5, 10, 15, 20, 25}; // percentage per column
		int ROW_HEIGHT = (int) (scale * 52);

		final TableLayout TitleTable = findViewById(R.id.tableLayoutTitle);
		WaypointsTable = findViewById(R.id.tableLayoutWaypoints);

		TitleTable.setBackgroundResource(android.R.color.transparent);
		WaypointsTable.setBackgroundResource(android.R.color.transparent);
		// onResume runs every time the activity returns to the foreground, so both tables are
		// emptied first to keep rows from piling up.
		TitleTable.removeAllViews();
		WaypointsTable.removeAllViews();

		// A repeated header row is forced after this many data rows, 15 by default.
		int line_between_subtitle = preferences.getInt("roadbook_lines_between_subtitle", 15);
		int subtitle_line_number = 0;
		boolean line_is_even = false;
		String string_old_day_date = "";
		ArrayList<IsochroneNode> pathList = this.routingRun.getPath();

		// Index 0, the starting node, gets no row. Each row is timed from its parent node's hours,
		// so it shows when the boat left the previous point.
		for (int i = 1; i < pathList.size(); i++) {

			IsochroneNode isochroneNode = pathList.get(i);
			subtitle_line_number++;

			long newTimeDate = this.routingRun.startTime + ((long) (isochroneNode.parent.hours * 60 * 60 * 1000));

			final String time = dtf2.withZone(timeZone).withLocale(locale).print((newTimeDate));
			final String day = dtf3.withZone(timeZone).withLocale(locale).print(newTimeDate);
			final String month = dtf4.withZone(timeZone).withLocale(locale).print(newTimeDate);

			// When the row limit forces a header row but the day is unchanged, the header's date
			// cell is blank and the row is light gray. A change of day gives the day and month on
			// the darker color instead. The first row always gets a header, because the stored day
			// starts empty.
			if ((subtitle_line_number > line_between_subtitle) && string_old_day_date.equals(day)) {
				line_is_even = true;
			}
			if (!string_old_day_date.equals(day) || (subtitle_line_number > line_between_subtitle)) {
				//need new subtitle
				final TextView date;
				if (!line_is_even) {
					date = createTextCell(day + "\n" + month, COL_WIDTH[3], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				} else {
					date = createTextCell("", COL_WIDTH[3], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				}

				string_old_day_date = day;

				// Each header row and each data row adds exactly one cell here, both ROW_HEIGHT
				// tall, so the left table stays aligned row for row with WaypointsTable.
				TitleTable.addView(date);

				TableRow subtitleRow = new TableRow(this);
				subtitleRow.setLayoutParams(waypointCellLayoutParams);
				subtitleRow.setGravity(Gravity.CENTER);
				if (!line_is_even) {
					subtitleRow.setBackgroundColor(Color.rgb(105, 105, 79));
				} else {
					subtitleRow.setBackgroundColor(Color.LTGRAY);
				}
				final TextView text_wind = createTextCell(getString(R.string.weatherrouting_roadbook_wind), COL_WIDTH[2], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				subtitleRow.addView(text_wind);

				final TextView boat_wind_speed = createTextCell(getString(R.string.weatherrouting_roadbook_tws), COL_WIDTH[2], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				subtitleRow.addView(boat_wind_speed);

				final TextView wind_direction = createTextCell(getString(R.string.weatherrouting_roadbook_twd), COL_WIDTH[2], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				subtitleRow.addView(wind_direction);

				final TextView angle_boat_wind = createTextCell(getString(R.string.weatherrouting_roadbook_twa), COL_WIDTH[2], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				subtitleRow.addView(angle_boat_wind);

				final TextView speed_over_ground = createTextCell(getString(R.string.weatherrouting_roadbook_sog), COL_WIDTH[2], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				subtitleRow.addView(speed_over_ground);

				final TextView course_over_ground = createTextCell(getString(R.string.weatherrouting_roadbook_cog), COL_WIDTH[2], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				subtitleRow.addView(course_over_ground);

				final TextView distance_to_finish = createTextCell(getString(R.string.weatherrouting_roadbook_dtf), COL_WIDTH[2], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				subtitleRow.addView(distance_to_finish);

				final TextView sail = createTextCell(getString(R.string.weatherrouting_roadbook_sail2), COL_WIDTH[2], ROW_HEIGHT, Gravity.CENTER, line_is_even);
				subtitleRow.addView(sail);


				WaypointsTable.addView(subtitleRow);
				// Both reset after each header row. With the default limit of 15, fifteen data
				// rows then pass before the counter forces another header.
				subtitle_line_number = 0;
				line_is_even = false;
			}

			final TextView time_offset_created = createCell("" + time, Color.BLACK, COL_WIDTH[3], ROW_HEIGHT, null, false);
			TitleTable.addView(time_offset_created);

			TableRow row = new TableRow(this);
			row.setLayoutParams(waypointCellLayoutParams);
			row.setGravity(Gravity.CENTER);
			row.setBackgroundColor(Color.WHITE);

			// Wind icon depending on the true wind direction
			ImageView windAWAImageView = new ImageView(this);
			// TWD is truncated to an int and mapped to a compass point, and the drawable is looked
			// up by the name "wind_" plus that point in lower case. An id of 0 means no such
			// drawable exists, so the empty icon and a text description are used.
			int windDirection = (int) isochroneNode.twd;
			String s = "" + WindUnits.compassPoint(windDirection);
			String sLower = s.toLowerCase();
			String drawableName = "wind_" + sLower;
			int drawableId = getResources().getIdentifier(drawableName, "drawable", getPackageName() );

			String drawableText = null;

			if (drawableId != 0) {
				windAWAImageView.setImageResource(drawableId);
				//only valid icon names
				WindIcon drawType = WindIcon.valueOf("wind_" + sLower);
			} else {
				windAWAImageView.setImageResource(R.drawable.wind_empty);
				drawableText = "unknown wind icon";
			}
			windAWAImageView.setContentDescription(drawableText);

			//background color from the wind speed converted to m/s:
			int speedBeaufort = WindUnits.windSpeedColor((int) ((isochroneNode.tws / 3600) * 1852));

			// The icon's background fades from the wind-speed color on the left to white on the
			// right.
			GradientDrawable colorGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{speedBeaufort, getResources().getColor(R.color.white)});
			colorGradient.setAlpha(255);
			windAWAImageView.setBackground(colorGradient);

			row.addView(windAWAImageView);

			// True wind speed
			final TextView cog = createCell(String.format("%.1f", isochroneNode.tws), Color.BLACK, COL_WIDTH[2], ROW_HEIGHT, null, false);
			row.addView(cog);

			// True wind direction
			final TextView sog = createCell(String.format("%3d°", (int) isochroneNode.twd), Color.BLACK, COL_WIDTH[2], ROW_HEIGHT, null, false);
			row.addView(sog);

			// Boats angle to the wind
			final int tack = MathUtil.computeTack(isochroneNode.cog, isochroneNode.twd);
			if (tack == 1) {
				// Tack port
				final TextView tws = createCell(String.format(">%3d°", (int) isochroneNode.twa), Color.RED, COL_WIDTH[2], ROW_HEIGHT, null, false);
				row.addView(tws);
			} else {
				// Tack starboard
				final TextView tws = createCell(String.format("%3d°<", (int) isochroneNode.twa), Color.GREEN, COL_WIDTH[2], ROW_HEIGHT, null, false);
				row.addView(tws);
			}

			// Speed over ground
			final TextView twd = createCell(String.format("%.1f", isochroneNode.sog), Color.BLACK, COL_WIDTH[2], ROW_HEIGHT, null, false);
			row.addView(twd);

			// Course over ground
			final TextView twa = createCell(String.format("%3d°", (int) isochroneNode.cog), Color.BLACK, COL_WIDTH[2], ROW_HEIGHT, null, false);
			row.addView(twa);

			// Distance to finish
			final TextView distanceToFinish = createCell(String.format("%.1f", isochroneNode.distanceToEnd), Color.BLACK, COL_WIDTH[2], ROW_HEIGHT, null, false);
			row.addView(distanceToFinish);

			// Sail
			if (isochroneNode.sail > 0) {
				final int sailIndex = isochroneNode.sail - 1;
				final TextView sail = createCell(context.getResources().getStringArray(R.array.sail_name)[sailIndex], Color.BLACK, COL_WIDTH[2], ROW_HEIGHT, null, false);
				row.addView(sail);
			}

			WaypointsTable.addView(row);
		}

		// roadbook is ready
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("preparing_roadbook", false);
		editor.commit();
	}

	/**
	 * Builds a header-row cell. Its width is a percentage of the screen's pixel width, so 15 on a
	 * 1080 px screen gives 162 px. Text size is fontSize in sp. The background is slate gray, or
	 * light gray when alternate is set.
	 */
	public final TextView createTextCell(String text, int width, int height, int gravity, boolean alternate) {
		int deviceWidth = getResources().getDisplayMetrics().widthPixels;

		cellView = new TextView(this);
		cellView.setText(text);
		cellView.setTextColor(Color.BLACK);
		cellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
		cellView.setWidth(width * deviceWidth / 100);
		cellView.setHeight(height);
		cellView.setGravity(gravity | Gravity.CENTER);
		if (!alternate) {
			cellView.setBackgroundColor(Color.rgb(119, 136, 153));
		} else {
			cellView.setBackgroundColor(Color.LTGRAY);
		}

		return cellView;
	}

	/**
	 * Builds a data cell in the given text color, sized like createTextCell. It has no background
	 * unless alternate is set, which makes it yellow.
	 */
	public final TextView createCell(String text, int color, int width, int height, GradientDrawable colorGradient, boolean alternate) {
		int deviceWidth = getResources().getDisplayMetrics().widthPixels;

		cellView = new TextView(this);
		cellView.setText(text);
		cellView.setTextColor(color);
		if (alternate) {
			cellView.setBackgroundColor(Color.YELLOW);
		}
		cellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
		cellView.setWidth(width * deviceWidth / 100);
		cellView.setHeight(height);
		cellView.setGravity(Gravity.CENTER);

		return cellView;
	}

	/**
	 * The sixteen compass-point names, spelled the same as the wind drawables. Here they are only
	 * used to check a drawable name through valueOf.
	 */
	public enum WindIcon {
		wind_n, wind_nne, wind_ne, wind_ene, wind_e, wind_ese, wind_se, wind_sse,
		wind_s, wind_ssw, wind_sw, wind_wsw, wind_w, wind_wnw, wind_nw, wind_nnw
	}

}
