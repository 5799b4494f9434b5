/*
 * Builds a meteogram screen for one point of a GRIB file: the file path and coordinates arrive as
 * intent extras, and each resume opens the file, takes the distinct times from a record store,
 * builds one interpolator per time and fills two parallel tables. The list of times may be padded
 * with every hour of the first day and with the current instant, each inserted in time order. The
 * title table gets a day header and one time cell per time, while the weather table gets a
 * column-header row per day and one data row per time, so both tables keep the same row count. Two
 * helpers create the cells, sizing widths as a percentage of the display width and using the font
 * size read from preferences.
 */
package com.renrerix.meteogram;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.grib.GeoMath;
import app.grib.GribLoader;
import app.grib.GribRecordStore;
import app.grib3.GribInterpolator;
import app.grib.WindUnits;

import com.renrerix.R;
import com.renrerix.SailGribApp;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MeteogramActivity extends AppCompatActivity {

    /**
     * Log tag shared by every log call in this class.
     */
    public static final String TAG = MeteogramActivity.class.getSimpleName();


    /**
     * Path of the GRIB file, taken from the "mGribFileName" extra; only the part after the last
     * slash is shown on screen.
     */
    public String gribFileName = "";
    /**
     * Point for the meteogram, taken from the "mLatitude" and "mLongitude" extras and passed
     * unchanged to the grid check and to every interpolator.
     */
    public double latitude, longitude;
    /**
     * Holds the cell most recently built by either helper; each call replaces it, so it never
     * refers to more than one view.
     */
    public TextView cellView;
    public Context context;
    public SharedPreferences preferences;
    public TableLayout weatherTable;
    public GribRecordStore gribData;
    /**
     * Text size in sp for every cell, read in onResume before any cell is built, so the helpers
     * depend on that order.
     */
    public int fontSize;
    /**
     * Times shown in the tables, in ascending order; the insertions below rely on that order to
     * find their slot.
     */
    public ArrayList<DateTime> dateTimes;
    /**
     * Hours added to fill the first day; the list is only created when that preference is on and
     * the store has at least one time.
     */
    public ArrayList<DateTime> addedDateTimes;
    /**
     * Current instant, set only when the "show_now" preference is on; used to decide which time
     * cell gets the highlight.
     */
    public DateTime now;
    public Locale locale;
    public DateTimeZone timeZone;

    @Override
    public void attachBaseContext(Context base) {
        // Device language, used as the default when no language has been saved yet.
        String language = Locale.getDefault().getLanguage();
        String selectedLanguage = PreferenceManager.getDefaultSharedPreferences(base).getString("Locale.Helper.Selected.Language", language);

        // Writes the chosen language back, so later reads find a value even on first start.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(base).edit();
        editor.putString("Locale.Helper.Selected.Language", selectedLanguage);
        editor.apply();

        Locale locale = new Locale(selectedLanguage);
        // Setting the JVM default locale as well makes later calls to Locale.getDefault(), such as
        // the one in onResume, see the saved language.
        Locale.setDefault(locale);
        Configuration configuration = base.getResources().getConfiguration();

        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // The activity is attached to a context built from the modified configuration, so
        // resources load in the saved language.
        Context context = base.createConfigurationContext(configuration);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meteogram);
        Toolbar actionBar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);
        context = SailGribApp.context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Without extras there is no file or point to show, so the activity closes itself.
        if (getIntent().getExtras() != null) {
            gribFileName = getIntent().getExtras().getString("mGribFileName");
            latitude = getIntent().getExtras().getDouble("mLatitude");
            longitude = getIntent().getExtras().getDouble("mLongitude");
        }
        else {
            this.finish();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // ISO 639-2 codes; French and German appear in both their bibliographic and terminological
        // forms, because getISO3Language may return either.
        List<String> supportedLanguages = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
        GribLoader gribReader = new GribLoader(gribFileName);

        // Times only the file open, for the debug log that follows.
        long l1 = System.currentTimeMillis();
        gribReader.openGribFile();
        long l2 = System.currentTimeMillis() - l1;
        Log.d(TAG, "Time to read grib file " + gribFileName + ": " + l2);

        // Points outside the grid of the file cannot be interpolated, so the user is told and the
        // activity is asked to finish.
        if (!gribReader.isInsideGrid(latitude, longitude)) {
            Log.v(TAG, "point outside grib file " + latitude + " / " + longitude);
            Toast.makeText(context,getString(R.string.meteogram_message_point_outside_grib), Toast.LENGTH_LONG).show();
            finish();
        }
        // The store is created only once per activity instance, so later resumes reuse it.
        if (gribData == null) {
            gribData = new GribRecordStore(false);
        }

        fontSize = preferences.getInt("raw_font_size", 12);
        // Density turns dp into pixels; with a density of 2.0 the 52 dp row height below becomes
        // 104 px.
        float scale = this.context.getResources().getDisplayMetrics().density;

        // Kept apart from dateTimes so cells can later be marked as times taken from the file
        // rather than times added here.
        ArrayList<DateTime> gribDateTimes = gribData.getDistinctTimes();

        dateTimes = gribData.getDistinctTimes();

        // Hourly padding: for each of the 24 hours after the first time, an hour not already
        // listed is inserted before the first later entry. With times 00:00, 03:00 and 06:00, hour
        // 0 is skipped as equal, 01:00 goes in at index 1 and 02:00 at index 2. An hour later than
        // every listed time finds no later entry and is not inserted.
        if (dateTimes.size() > 0 && preferences.getBoolean("show_every_hour_first_day", false)==true) {
            // define an initial date time based on grib records
            addedDateTimes = new ArrayList<DateTime>();

            DateTime initialDateTime = dateTimes.get(0);
            for (int hour = 0; hour < 24; hour++) {
                DateTime currentHourDateTime = new DateTime(initialDateTime.plusHours(hour));

                boolean isAlreadyInList = false;
                // check if this hour is already in the list
                for (int i = 0; i < dateTimes.size(); i++) {
                    // Equality is by instant, so the same moment in another zone still counts as a
                    // match.
                    if (dateTimes.get(i).isEqual(currentHourDateTime))
                        isAlreadyInList = true;
                }

                if (!isAlreadyInList) {
                    // add the date in the right position
                    for (int i = 0; i < dateTimes.size(); i++) {
                        if (dateTimes.get(i).getMillis() > currentHourDateTime.getMillis()) {
                            // Inserting before the first later time keeps the list in ascending
                            // order; the break stops the now longer list from being scanned again.
                            dateTimes.add(i, currentHourDateTime);
                            addedDateTimes.add(currentHourDateTime);
                            break;
                        }
                    }
                }
            }
        }

        if (preferences.getBoolean("show_now", true)) {
            now = new DateTime();

            boolean isAlreadyInList = false;
            // check if the current time is already in the list (within a minute)
            for (int i = 0; i < dateTimes.size(); i++) {
                // The minute count uses integer division before the comparison, so any gap under
                // two minutes passes: 90 s gives 1 and 119 s gives 1, while 120 s gives 2.
                if (Math.abs(new Duration(now, dateTimes.get(i)).getMillis() / 60000L) <= 1L)
                    isAlreadyInList = true;
            }

            // Same ordered insertion as for the hourly padding; if the current time is after every
            // listed time it is not added.
            if (!isAlreadyInList) {
                // add the date in the right position
                for (int i = 0; i < dateTimes.size(); i++) {
                    if (dateTimes.get(i).getMillis() > now.getMillis()) {
                        dateTimes.add(i, now);
                        break;
                    }
                }
            }
        }

        // nothing to display without any date/time
        if (dateTimes.size() == 0) {
            return;
        }

        // The names in this list decide which columns are drawn; each check below is made once for
        // the header row and once for every data row.
        ArrayList<String> typeList = gribData.getTypes();

        String iso3Lang = Locale.getDefault().getISO3Language();
        DateTimeZone localDateTimeZone =  DateTimeZone.getDefault();

        boolean useGMT = preferences.getBoolean("use_gmt", false);
        // use the device language if it is supported, otherwise US
        if (supportedLanguages.contains(iso3Lang)) {
            locale = Locale.getDefault();
        } else {
            locale = Locale.US;
        }

        if (useGMT) {
            timeZone = DateTimeZone.UTC;
        } else {
            timeZone = localDateTimeZone;
        }

        // Patterns give, for example, "14:30", a short weekday with day of month such as "Tue 05",
        // a short month name, and an offset such as "+0100".
        DateTimeFormatter hmFormat = DateTimeFormat.forPattern("HH:mm");
        DateTimeFormatter dFormat = DateTimeFormat.forPattern("EEE dd");
        DateTimeFormatter monthFormat = DateTimeFormat.forPattern("MMM");
        DateTimeFormatter zoneFormat = DateTimeFormat.forPattern("Z");

        // "dd" gives decimal degrees and "dms" gives degrees, minutes and seconds; any other
        // stored value keeps the degrees and minutes format set first.
        String coordinateFormat = preferences.getString("unit_coordinates", "dms");

        // Both unit preferences are stored as strings and parsed here; a value that is not an
        // integer makes Integer.valueOf throw NumberFormatException.
        int windSpeedUnit = Integer.valueOf(preferences.getString("unit_wind_speed", "1"));
        int windDirectionUnit = Integer.valueOf(preferences.getString("unit_wind_direction", "1"));
        String temperatureUnit = preferences.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));


        // one GribInterpolator per date/time, shared by all the cells of its row
        ArrayList<GribInterpolator> gribInterpolators = new ArrayList<GribInterpolator>();
        // The list index matches dateTimes, so row i reads gribInterpolators.get(i), including the
        // rows for added hours and for the current time.
        for (int i = 0; i < dateTimes.size(); i++) {
            gribInterpolators.add(new GribInterpolator(gribReader, dateTimes.get(i), latitude, longitude, false));
        }


        // set the geographical location and date/time information
        TextView textViewLocation = findViewById(R.id.textViewLocation);
        String displayLatValue = GeoMath.formatLatitudeDegMin(latitude);
        if (coordinateFormat.equals("dd")) { // decimal degrees
            displayLatValue = GeoMath.formatLatitudeDecimal(latitude);
        } else if (coordinateFormat.equals("dms")) { // DMS
            displayLatValue = GeoMath.formatLatitudeDms(latitude);
        }
        String displayLonValue = GeoMath.formatLongitudeDegMin(longitude);
        if (coordinateFormat.equals("dd")) { // decimal degrees
            displayLonValue = GeoMath.formatLongitudeDecimal(longitude);
        } else if (coordinateFormat.equals("dms")) { // DMS
            displayLonValue = GeoMath.formatLongitudeDms(longitude);
        }
        textViewLocation.setText(displayLatValue + " / " + displayLonValue);

        TextView textViewGrib = findViewById(R.id.textViewGrib);
        // When the path has no slash, lastIndexOf returns -1, so the substring starts at 0 and the
        // whole name is shown.
        textViewGrib.setText(gribFileName.substring(gribFileName.lastIndexOf("/")+1));

        TextView textViewHarbor = findViewById(R.id.textViewHarbor);
        TextView textViewHarborLocation = findViewById(R.id.textViewHarborLocation);
        // The harbor fields are never filled on this screen, so they are hidden.
        textViewHarbor.setVisibility(View.GONE);
        textViewHarborLocation.setVisibility(View.GONE);

        TextView textViewTimeZone = findViewById(R.id.textViewTimeZone);
        // The offset is printed for the present instant, so it reflects daylight saving now, not
        // at each forecast time.
        String timeZoneOffset = zoneFormat.withZone(timeZone).withLocale(locale).print(new DateTime());

        // time zone offset and time zone name
        textViewTimeZone.setText(getString(R.string.meteogram_timezone) + timeZoneOffset + " - " + timeZone.getID());
        // end of set the geographical location and date/time information


        TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        //width of each column, in percent of the display width
        int[] columnWidth = new int[]{0, 5, 10, 15, 20, 25};
        // Row height is a fixed 52 dp turned into pixels, shared by header and data cells so both
        // tables line up row for row.
        int rowHeight = (int)(52 * scale);

        TableLayout titleTable = findViewById(R.id.tableLayoutTitle);
        weatherTable = findViewById(R.id.tableLayoutWeather);
        titleTable.setBackgroundResource(android.R.color.transparent);
        weatherTable.setBackgroundResource(android.R.color.transparent);
        // Clearing both tables lets each resume rebuild them instead of adding a second copy of
        // the rows.
        titleTable.removeAllViews();
        weatherTable.removeAllViews();

        String header = "";
        String previousDate = "";
        // Each time adds one time cell to the title table and one data row to the weather table,
        // and each new day adds one header to each, which keeps the two tables aligned.
        for (int i = 0; i < dateTimes.size(); i++) {
            // Date and time information
            String time = hmFormat.withZone(timeZone).withLocale(locale).print(dateTimes.get(i));
            // The day string is built in the chosen zone, so with UTC a new day begins at midnight
            // UTC, not at local midnight.
            String date = dFormat.withZone(timeZone).withLocale(locale).print(dateTimes.get(i));
            String month = monthFormat.withZone(timeZone).withLocale(locale).print(dateTimes.get(i));
            // a new day starts with a header row
            if (!previousDate.equals(date)) {
                header = date + "\n" + month;
                titleTable.addView(createHeaderView(header, columnWidth[3], rowHeight, Gravity.CENTER));

                TableRow tableRowData = new TableRow(this);
                tableRowData.setLayoutParams(params1);
                tableRowData.setGravity(Gravity.CENTER);
                tableRowData.setBackgroundColor(Color.rgb(105, 105, 79));

                if (typeList.contains("ugrd")) {
                    // Wind uses two header cells because each data row draws wind as two views, an
                    // icon and a text cell; every other type uses one header and one data cell, so
                    // the columns stay aligned.
                    tableRowData.addView(createHeaderView(getString(R.string.meteogram_wind), columnWidth[3], rowHeight, Gravity.RIGHT));
                    tableRowData.addView(createHeaderView("", columnWidth[3], rowHeight, Gravity.LEFT));
                }
                if (typeList.contains("var180")) {
                    header = getString(R.string.meteogram_gust);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("prmsl")) {
                    header = getString(R.string.meteogram_pressure);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("tcdc")) {
                    header = getString(R.string.meteogram_clouds);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("apcp")) {
                    header = getString(R.string.meteogram_precipitation);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("tmp")) {
                    header = getString(R.string.meteogram_air_temp);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("htsgw")) {
                    header = getString(R.string.meteogram_sea_state);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("wvdir")) {
                    header = getString(R.string.meteogram_wind_wave);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("swdir")) {
                    header = getString(R.string.meteogram_swell);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("cape")) {
                    header = getString(R.string.meteogram_cape);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("hgt")) {
                    header = getString(R.string.meteogram_hgt500);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("dswrf")) {
                    header = getString(R.string.meteogram_solar_radiation);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }
                if (typeList.contains("uogrd")) {
                    header = getString(R.string.meteogram_current);
                    tableRowData.addView(createHeaderView(header, columnWidth[2], rowHeight, Gravity.CENTER));
                }

                // add a row for the table
                weatherTable.addView(tableRowData);
            }

            // Time from now to this entry, used below to pick the highlight of the current time
            // cell.
            Duration dateTimeInterval = new Duration(now, dateTimes.get(i));

            // add time in the file table
            TextView tv = createCellView(time, Color.BLACK, columnWidth[3], rowHeight, null);

            // The order of the checks sets priority: a time from the file stays grey even when it
            // falls within two minutes of now, and a time that matches none of the three is logged
            // as a warning.
            if (gribDateTimes.contains(dateTimes.get(i))) {
                tv.setBackgroundColor(Color.rgb(192, 192, 192));
            } else if (Math.abs(dateTimeInterval.getMillis() / 60000L) <= 1L) {
                tv.setBackgroundColor(Color.rgb(255, 255, 102));
            } else if (addedDateTimes.contains(dateTimes.get(i))) {
                tv.setBackgroundColor(Color.rgb(220, 220, 220));
            } else {
                tv.setBackgroundColor(Color.rgb(192, 192, 192));
                Log.w(TAG, "Unclassified dateTime " + dateTimes.get(i).toString());
            }
            titleTable.addView(tv);

            // data row for this date/time
            TableRow tableRowData1 = new TableRow(this);
            tableRowData1.setLayoutParams(params1);
            tableRowData1.setGravity(Gravity.CENTER);
            tableRowData1.setBackgroundColor(Color.WHITE);

            if (typeList.contains("ugrd")) {
                // wind and wind unit
                ImageView imageViewWindDir = new ImageView(this);
                // handle wind icon
                if (gribInterpolators.get(i).windDirection != 0.0 | gribInterpolators.get(i).windSpeed > 0.0) {
                    // The name is "wind_" plus the lowercase compass point, so it matches both the
                    // drawable names and the WindIcon constants.
                    String windIconName = "wind_" + WindUnits.compassPoint((int) gribInterpolators.get(i).windDirection).toLowerCase();
                    // getIdentifier returns 0 when no drawable has that name, which leads to the
                    // empty icon.
                    int windIconId = getResources().getIdentifier(windIconName, "drawable", getPackageName());
                    if (windIconId != 0) {
                        imageViewWindDir.setImageResource(windIconId);
                        // the icon name must be a known direction
                        WindIcon.valueOf(windIconName);
                        imageViewWindDir.setContentDescription(null);
                    } else {
                        imageViewWindDir.setImageResource(R.drawable.wind_empty);
                        imageViewWindDir.setContentDescription("unknown wind icon");
                    }
                    // The speed is scaled by 1852/3600 and cut to an int before the color lookup;
                    // a speed of 36 gives 18.52, passed as 18. The gradient fades from that color
                    // to white.
                    int arrowCellColor = WindUnits.windSpeedColor((int) ((gribInterpolators.get(i).windSpeed / 3600) * 1852));
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{arrowCellColor, getResources().getColor(R.color.White)});
                    gd.setAlpha(255);
                    imageViewWindDir.setBackground(gd);
                } else {
                    imageViewWindDir.setImageResource(R.drawable.wind_empty);
                    imageViewWindDir.setContentDescription("unknown wind icon");
                }

                tableRowData1.addView(imageViewWindDir);

                String windString = "";
                if (gribInterpolators.get(i).windDirection != 0.0 | gribInterpolators.get(i).windSpeed > 0.0) {
                    int windSpeed = WindUnits.convertWindSpeed((int) (gribInterpolators.get(i).windSpeed), windSpeedUnit);
                    String windSpeedUnitName = WindUnits.windSpeedUnitName(windSpeedUnit);
                    String windDirectionString = WindUnits.formatWindDirection((int) gribInterpolators.get(i).windDirection, windDirectionUnit);

                    // Unit 0 shows the text direction from WindUnits and unit 1 shows whole
                    // degrees; any other unit leaves the wind text empty.
                    if (windDirectionUnit == 0) {
                        // "%3d" pads to three characters, so a speed of 7 prints as two spaces
                        // then 7, keeping numbers right-aligned in the cell.
                        windString = String.format("%3d", windSpeed) + windSpeedUnitName + "\n" + windDirectionString;
                    } else if (windDirectionUnit == 1) { // direction in degrees
                        windString = String.format("%3d", windSpeed) + windSpeedUnitName + "\n" + String.format("%3d", (int) gribInterpolators.get(i).windDirection) + "°";
                    }
                }
                tableRowData1.addView(createCellView(windString, Color.BLACK, columnWidth[3], rowHeight, null));
            }

            // gust
            if (typeList.contains("var180")) {
                String gustString = "";
                // Gusts of zero or less leave the cell empty, but the cell is still added so the
                // column stays in place.
                if (gribInterpolators.get(i).gustSpeed > 0.0) {
                    int gustSpeed = WindUnits.convertWindSpeed((int) (gribInterpolators.get(i).gustSpeed), windSpeedUnit);
                    String gustSpeedUnitName = WindUnits.windSpeedUnitName(windSpeedUnit);
                    gustString = String.format("%3d", gustSpeed) + "\n" + gustSpeedUnitName;
                }
                tableRowData1.addView(createCellView(gustString, Color.BLACK, columnWidth[2], rowHeight, null));
            }

            // pressure
            if (typeList.contains("prmsl")) {
                String pressureString = "";
                // The "%4d" width fits four-digit values such as 1020; values of zero or less
                // leave the text empty.
                if (gribInterpolators.get(i).pressure > 0) {
                    pressureString = String.format("%4d", (int) gribInterpolators.get(i).pressure) + "\nhPa";
                }
                // Above 1013 hPa the text is red, below it blue, and exactly 1013 black; with the
                // integer cast, 1013.4 prints as 1013 yet is colored red.
                int pressureColor = Color.BLACK;
                if (gribInterpolators.get(i).pressure > 1013)
                    pressureColor = Color.RED;
                else if (gribInterpolators.get(i).pressure < 1013)
                    pressureColor = Color.BLUE;
                tableRowData1.addView(createCellView(pressureString, pressureColor, columnWidth[2], rowHeight, null));
            }

            // clouds
            if (typeList.contains("tcdc")) {
                // populate the cell
                String cloudString = "";
                int totalCloudCover = 0;
                int cloudColor = WindUnits.cloudColor(totalCloudCover);
                // Alpha is the cover value capped at 255, so a value of 300 gives 255.
                int transparency = Math.min(255, totalCloudCover);

                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {cloudColor,cloudColor});
                gd.setAlpha(transparency);
                gd.setCornerRadius(8);

                tableRowData1.addView(createCellView(cloudString, Color.BLACK, columnWidth[2], rowHeight, gd));
            }

            // precipitation
            if (typeList.contains("apcp")) {
                String precipString = "";
                int precipColor;
                GradientDrawable gd;
                int totalPrecipitation = 0;
                // Only a positive amount gets text and a colored background; with a null gradient,
                // createCellView leaves the white row background.
                if (totalPrecipitation > 0) {
                    precipColor = WindUnits.precipitationColor(totalPrecipitation);
                    precipString = String.format("%2d", totalPrecipitation) + "\nmm/h";
                    gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {precipColor,precipColor});
                    gd.setCornerRadius(8);
                    gd.setAlpha(150);
                } else {
                    gd = null;
                }
                tableRowData1.addView(createCellView(precipString, Color.BLACK, columnWidth[2], rowHeight, gd));
            }

            // temperature
            if (typeList.contains("tmp")) {
                String temperatureString = "";
                double temperature = 0.0;
                int temperatureCellColor;
                temperatureCellColor = WindUnits.temperatureColor((int) temperature);
                // The unit string is compared exactly, so any value other than "Fahrenheit" is
                // shown in Celsius.
                if (temperatureUnit.equals("Fahrenheit")) {
                    // Celsius times 9/5 plus 32, truncated to an int.
                    temperatureString = String.format("%3d", (int) (temperature * 9 / 5 + 32)) + "\n°F";
                } else {
                    temperatureString = String.format("%3d", (int) (temperature + (temperatureUnit.equals("Fahrenheit") ? 32 : 0))) + "\n°C";
                }
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {temperatureCellColor,temperatureCellColor});
                gd.setCornerRadius(8);
                gd.setAlpha(150);
                tableRowData1.addView(createCellView(temperatureString, Color.BLACK, columnWidth[2], rowHeight, gd));
            }

            // sea state
            if (typeList.contains("htsgw")) {
                // The sea state, wind-wave, swell, cape, hgt, solar and current cells are added
                // even with empty text, so each column under its header keeps its place.
                String seaStateString = "";
                tableRowData1.addView(createCellView(seaStateString, Color.BLACK, columnWidth[2], rowHeight, null));
            }

            // wind-wave
            if (typeList.contains("wvdir")) {
                String windWaveString = "";
                tableRowData1.addView(createCellView(windWaveString, Color.BLACK, columnWidth[2], rowHeight, null));
            }

            // swell
            if (typeList.contains("swdir")) {
                String swellString = "";
                tableRowData1.addView(createCellView(swellString, Color.BLACK, columnWidth[2], rowHeight, null));
            }

            // cape
            if (typeList.contains("cape")) {
                String capeString = "";
                tableRowData1.addView(createCellView(capeString, Color.BLACK, columnWidth[2], rowHeight, null));
            }

            // hgt500
            if (typeList.contains("hgt")) {
                String hgtString = "";
                tableRowData1.addView(createCellView(hgtString, Color.BLACK, columnWidth[2], rowHeight, null));
            }

            // solar radiation
            if (typeList.contains("dswrf")) {
                String solarString = "";
                tableRowData1.addView(createCellView(solarString, Color.BLACK, columnWidth[2], rowHeight, null));
            }

            // current
            if (typeList.contains("uogrd")) {
                String currentString = "";
                tableRowData1.addView(createCellView(currentString, Color.BLACK, columnWidth[2], rowHeight, null));
            }

            // add a row for the table
            weatherTable.addView(tableRowData1);
            // Remembered so the next time opens a new header only when its day string differs.
            previousDate = date;
        }

        // commit writes synchronously, so the flag is stored before the log line below.
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean("preparing_meteogram", false);
        prefEditor.commit();
        Log.d(TAG, "Finished preparing the meteogram");
    }

    /**
     * Width is a percentage of the display width in pixels: 15 percent of 1080 px gives 162 px.
     * Text size unit 2 is TypedValue.COMPLEX_UNIT_SP, so fontSize is read as sp. The gravity
     * passed in is combined with CENTER.
     */
    public final TextView createHeaderView(String text, int widthPercent, int height, int gravity) {
        int displayWidth = getResources().getDisplayMetrics().widthPixels;

        cellView = new TextView(this);
        cellView.setText(text);
        cellView.setTextColor(Color.BLACK);
        cellView.setTextSize(2, fontSize);
        cellView.setWidth((widthPercent * displayWidth) / 100);
        cellView.setHeight(height);
        cellView.setGravity(Gravity.CENTER|gravity);
        cellView.setBackgroundColor(Color.rgb(119, 136, 153));
        return cellView;
    }

    /**
     * Builds a centered data cell the same way as the header helper, with the given text color; a
     * null gradient leaves the default background, so the row or a later setBackgroundColor
     * decides the look.
     */
    public final TextView createCellView(String text, int color, int widthPercent, int height, GradientDrawable gradient) {
        int displayWidth = getResources().getDisplayMetrics().widthPixels;

        cellView = new TextView(this);
        cellView.setText(text);
        cellView.setTextColor(color);
        cellView.setTextSize(2, fontSize);
        // Same percentage width as the header cells, so a data cell and its header have equal
        // width when given the same percentage.
        cellView.setWidth((widthPercent * displayWidth) / 100);
        cellView.setHeight(height);
        cellView.setGravity(Gravity.CENTER);
        if (gradient!=null) {
            cellView.setBackground(gradient);
        }
        return cellView;
    }


    /**
     * Lists the 16 compass-point icon names; the wind cell calls valueOf on the drawable name, so
     * a compass point missing here makes that call throw.
     */
    public enum WindIcon {


        wind_n,
        wind_nne,
        wind_ne,
        wind_ene,
        wind_e,
        wind_ese,
        wind_se,
        wind_sse,
        wind_s,
        wind_ssw,
        wind_sw,
        wind_wsw,
        wind_w,
        wind_wnw,
        wind_nw,
        wind_nnw;
    }
}
