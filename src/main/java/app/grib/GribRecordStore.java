/*
 * Keeps a SQLite table named records with one row per accepted GRIB record: its id, type, a
 * display time, the forecast time in milliseconds (datetimenr), unit, a divisor and the grid's nx
 * and ny. Every instance shares one static helper and database, and the last constructor to run
 * sets them. The Context constructor, and the boolean one when passed true, compile the insert
 * statement and empty the table, so one of them must run before insertRecord. insertRecord keeps
 * only types named in GribParameter and derives an apcp divisor from the file name. The query
 * methods then find ids and times by datetimenr and type.
 */
package app.grib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.renrerix.SailGribApp;

import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.GribRecordGDS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GribRecordStore {

	public static GribDatabaseHelper helper;
	public Context context;
	/**
	 * Set only by the Context constructor or by the boolean constructor with true; insertRecord
	 * binds into it, so it needs one of those.
	 */
	public SQLiteStatement insertStatement;
	public static SQLiteDatabase database;

	public static final String TAG = "d";

	/**
	 * insertRecord compares getType() to these names with case-sensitive equals; a record matching
	 * none is logged and not stored.
	 */
	public enum GribParameter {
		ugrd,
		vgrd,
		prmsl,
		tcdc,
		apcp,
		tmp,
		htsgw,
		wvdir,
		wvper,
		cape,
		hgt,
		uogrd,
		vogrd,
		wind,
		wdir,
		swdir,
		var180,
		dswrf
	}

	public GribRecordStore(Context context) {
		this.context = context;
		if (GribRecordStore.GribDatabaseHelper.instance == null)  {
			// Created once, from the application context, and reused by every later instance.
			GribRecordStore.GribDatabaseHelper.instance = new GribRecordStore.GribDatabaseHelper(context.getApplicationContext());
		}
		GribRecordStore.helper = GribRecordStore.GribDatabaseHelper.instance;
		database = helper.getWritableDatabase();
		// Compiled once per instance; each insertRecord call overwrites all eight bindings before
		// executing.
		this.insertStatement = database.compileStatement("insert into records (id, type, datetime, datetimenr, unit,divisor, nx, ny) values (?,?,?,?,?,?,?,?);");
		this.insertStatement.clearBindings();
		// Each new store starts with an empty table, which also drops rows inserted through
		// earlier instances.
		database.execSQL("delete from records");
	}

	/** Insert grib record into datatable records */
	public void	 insertRecord(int id, GribRecord grib_record, String gribFileName, String timestamp) {
		GribRecordGDS grid = grib_record.getGDS();
		// The time range appears only in the log lines for skipped records; null is replaced by
		// "time".
		String time = grib_record.getPDS().getTimeRange();

		if  (time == null) {
			time = "time";
		}

		// datetimenr is the key that every time query and getDistinctTimes work on.
		Long datetimenr = grib_record.getPDS().getForecastTime().getTimeInMillis();
		org.joda.time.DateTime dt = new org.joda.time.DateTime(datetimenr);
		org.joda.time.format.DateTimeFormatter fmt = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
		String localtime = fmt.withZoneUTC().print(dt);

		org.joda.time.DateTimeZone zoneGMT  = org.joda.time.DateTimeZone.UTC;
		if (timestamp.length()>0) {
			org.joda.time.DateTime dt_tz = new org.joda.time.DateTime(timestamp,zoneGMT);
		}

		String parameter = grib_record.getType();
		boolean currentParameter = false;
		GribParameter gribParameter[] = GribParameter.values();
		for (int i=0;i<gribParameter.length;i++) {
			if (gribParameter[i].name().equals(parameter)){
				currentParameter = true;
				break;
			}
		}

		if (!currentParameter) {
			Log.v("@@@","----------- new grib record -----------");
			Log.v("@@@","Record not inserted - unknown parameter "+grib_record.getType());
			Log.v("@@@",Long.toString(id));
			Log.v("@@@",grib_record.getType());
			Log.v("@@@",time);
			Log.v("@@@",localtime);
			Log.v("@@@",String.format("%.2f", 1.00));
			Log.v("@@@",Long.toString(datetimenr));
		} else {
			// The rules below run in order and later ones overwrite divisor. contains is
			// case-sensitive, so a name holding both "sg" and "GFS" ends with the GFS value.
			double divisor = 1.00;
			// For "sg" files, apcp is divided by the length of its accumulation period in whole
			// hours. For example, begin 06:00 and end 12:00 gives (21600000 ms) / 3600000 = 6.
			// A period under one hour gives a divisor of 1.
			if (gribFileName.contains("sg")) {
				if  (grib_record.getType().equals("apcp")) {
					Long lendTimeNr = grib_record.getPDS().getPeriodEndTime().getTimeInMillis();
					Long lBeginTimeNr = grib_record.getPDS().getForecastTime().getTimeInMillis();
					Long diff = (lendTimeNr - lBeginTimeNr)/(1000*60*60);
					divisor =  Math.max(diff, 1);
				}
			}

			if (gribFileName.contains("GFS") ) {
				if (grib_record.getType().equals("apcp")) {
					Log.v("@@@","----------- new grib record  - SailDocs apcp -----------");
					// dt was built without a zone, so the hour is read in the default time zone. A
					// forecast hour of 06 gives 6 and 09 gives 3.
					if (dt.hourOfDay().get() == 0 || dt.hourOfDay().get() == 6 || dt.hourOfDay().get() == 12 || dt.hourOfDay().get() == 18) {
						divisor = 6 ;
					} else {
						divisor = 3 ;
					}
				}
			}

			if (gribFileName.contains("gc") && gribFileName.contains("gfs") ) {
				if  (grib_record.getType().equals("apcp")) {
					// Here the apcp time, and the stored datetimenr with it, is shifted by one hour
					// before the hour is tested. Other parameters keep the original time.
					dt=dt.plusHours(1);
					datetimenr=dt.getMillis();
					if (dt.hourOfDay().get() == 0 || dt.hourOfDay().get() == 6 || dt.hourOfDay().get() == 12 || dt.hourOfDay().get() == 18) {
						divisor = 6 ;
					} else {
						divisor = 3 ;
					}
				}
			}


			// dt is printed in its own zone, not UTC, and for the "gc"/"gfs" apcp case it already
			// carries the one-hour shift.
			org.joda.time.format.DateTimeFormatter format_time = org.joda.time.format.DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm Z");
			Locale locale = Locale.getDefault();
			String lang = locale.getISO3Language();

			// getISO3Language gives three-letter codes, so French may appear as "fre" or "fra" and
			// German as "ger" or "deu". Any other language, for example "ita", falls back to US
			// English names.
			List<String> allowedLangs = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
			if (allowedLangs.contains(lang)) {
				format_time = format_time.withLocale(locale);
			} else {
				format_time = format_time.withLocale(Locale.US);
			}

			String localtimeAlt = format_time.print(dt);

			try {
				// Binding indexes follow the column order in the compiled insert statement.
				insertStatement.bindLong(1, id);
				insertStatement.bindString(2, grib_record.getType());
				insertStatement.bindString(3, localtimeAlt);
				insertStatement.bindLong(4,datetimenr);
				insertStatement.bindString(5, grib_record.getPDS().getParameter().getUnit());
				insertStatement.bindDouble(6,divisor );
				insertStatement.bindLong(7, grid.getGridNX());
				insertStatement.bindLong(8,grid.getGridNY());
				insertStatement.executeInsert();
			} catch (SQLiteConstraintException e) {
				Log.e(TAG,"Failed to insert record with RecId: "+id);
			}
		}
	}

	/**
	 * Returns 1.0 when no row has recId, the same value an unscaled record stores.
	 */
	public double getDivisor(int recId) {
		double result = 1.00;

		String sql = "SELECT divisor FROM records WHERE id ="+recId;

		Cursor cursor;
		cursor = database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			result = cursor.getDouble(cursor.getColumnIndex("divisor"));
		}
		cursor.close();
		return result;
	}

	public ArrayList<org.joda.time.DateTime> getDistinctTimes() {
		ArrayList<org.joda.time.DateTime>  result = new ArrayList<org.joda.time.DateTime> ();
		Cursor cursor =
				database.rawQuery(
						"SELECT DISTINCT datetimenr FROM records order by datetimenr asc", null);
		// On an empty table the cursor starts after the last row, so the loop does not run and the
		// list is empty.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Long loclong = cursor.getLong(0);
			// Times are rebuilt in UTC, which insertRecord also uses as zoneGMT.
			result.add(new org.joda.time.DateTime(loclong, org.joda.time.DateTimeZone.UTC));
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns one row even when the table is empty, with a null minimum; the caller must close the
	 * cursor.
	 */
	public Cursor queryFirstTime() {
		return database.rawQuery(
				"SELECT min(datetimenr) as firstfdatetimenr FROM records", null);
	}

	/**
	 * Gives the smallest datetimenr strictly greater than currenttime, or null when there is none.
	 * The caller must close the cursor.
	 */
	public Cursor queryNextTime(String currenttime) {
		String query;
		query = "SELECT min(datetimenr) as nextfdatetimer FROM records WHERE datetimenr>?";
		return database.rawQuery(query, new String[]{String.valueOf(currenttime)});
	}

	public int  findIdAtOrAfter(long currenttime,String parameter) {
		String query;
		int currentId = 0;
		// Lets the type match either as given or upper-cased, for example "ugrd" matches both
		// "ugrd" and "UGRD".
		String sCondition = parameter.toUpperCase();

		// SQLite fills the bare id column from the row holding min(datetimenr), so this yields the
		// first record at or after currenttime.
		query = "SELECT min(datetimenr) as mindatetimenr, datetime,id, nx, ny FROM records WHERE datetimenr>="+currenttime+" AND type IN (?,?)" ;

		Cursor cursor = database.rawQuery(query, new String[]{parameter, sCondition});
		if (cursor.moveToFirst()) {
			// With no matching row, min() still returns one row with null columns and the id read
			// here is 0, so 0 means nothing found.
			currentId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		return currentId;
	}

	public ArrayList<String> getTypes() {
		ArrayList<String>  result = new ArrayList<String> ();
		// Gives each stored type once, in ascending text order.
		Cursor cursor = database.rawQuery("SELECT DISTINCT type FROM records order by type asc", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/** Get id of record at or before currenttime for the parameter "type" */
	public int  findIdAtOrBefore(long currenttime,String parameter) {
		String query;
		int currentId = 0;
		String sCondition = parameter.toUpperCase();

		// Mirror of findIdAtOrAfter: max() picks the latest time not after currenttime, and 0
		// means no match.
		query = "SELECT max(datetimenr) as maxdatetimenr,datetime, id, nx, ny FROM records WHERE datetimenr<="+currenttime+" AND type IN (?,?)" ;

		Cursor cursor = database.rawQuery(query, new String[]{parameter, sCondition});
		if (cursor.moveToFirst()) {
			currentId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		return currentId;
	}

	public Cursor queryPreviousTime(long currenttime,String parameter) {
		String query;
		// Unlike the id lookups, this matches only the exact type and excludes currenttime itself.
		// The caller must close the cursor.
		query = "SELECT max(datetimenr) as prevgribtime FROM records WHERE datetimenr<"+currenttime+" AND type=?";
		return database.rawQuery(query, new String[]{String.valueOf(parameter)});
	}

	/**
	 * Returns 0 when no row has recId.
	 */
	public long getTimeById(int recId) {
		long result = 0;

		String sql = "SELECT datetimenr FROM records WHERE id="+recId;

		Cursor cursor;
		cursor = database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			result = cursor.getLong(cursor.getColumnIndex("datetimenr"));
		}
		cursor.close();
		return result;
	}

	public GribRecordStore(boolean dbReset) {
		// Takes the application-wide context instead of a passed one, so that static must be set
		// first.
		Context context = SailGribApp.context;
		if (GribRecordStore.GribDatabaseHelper.instance == null)  {
			GribRecordStore.GribDatabaseHelper.instance = new GribRecordStore.GribDatabaseHelper(context.getApplicationContext());
		}
		GribRecordStore.helper = GribRecordStore.GribDatabaseHelper.instance;
		database = helper.getWritableDatabase();

		// Optionally wipe out all data
		if (dbReset) {
			this.insertStatement = database.compileStatement("insert into records (id, type, datetime, datetimenr, unit,divisor, nx, ny) values (?,?,?,?,?,?,?,?);");
			this.insertStatement.clearBindings();
			database.execSQL("delete from records");
		}
	}

	/**
	 * Reports the state of the shared static database, which every instance uses.
	 */
	public boolean isOpen() {
		if (database.isOpen())
			return true;
		return false;
	}

	/**
	 * Needs a transaction already begun on the shared database. It marks the transaction
	 * successful before ending it, so its changes are committed.
	 */
	public void commitTransaction() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Opens the database at schema version 3. onUpgrade drops records and valuesdata and recreates
	 * only records, so any version change discards the stored rows.
	 */
	public static class GribDatabaseHelper  extends SQLiteOpenHelper {

		public static GribDatabaseHelper instance = null;

		public GribDatabaseHelper(Context context) {
			super(context, "sailgrib.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY, type TEXT, datetime TEXT, datetimenr INTEGER, unit TEXT, divisor DOUBLE,nx INTEGER, ny TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS records;");
			db.execSQL("DROP TABLE IF EXISTS valuesdata;");
			db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY, type TEXT, datetime TEXT, datetimenr INTEGER, unit TEXT, divisor DOUBLE,nx INTEGER, ny TEXT);");
		}

	}

}
