/*
 * Stores photometer sample lists and their samples in a two-table SQLite database, and turns raw
 * readings into display strings. Each list row holds a test type, a test kit and a GPS flag. Each
 * sample row points at its list through sample_list_id, and the create, get, update and delete
 * methods map rows to and from Sample and SampleList objects. generateCSV and convertReading join
 * the two tables, because a list's type and kit pick the formula applied to every reading in that
 * list. The constructor stores its Context in a static field that the static conversion and
 * rounding methods use to read preferences, so a helper must be constructed before those static
 * methods run.
 */
package com.drabevex.photometer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.drabevex.photometer.debug.EZDebug;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One SQLiteOpenHelper for the samplesManager database. getReadableDatabase and
 * getWritableDatabase open it lazily and call onCreate the first time the file is created.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "samplesManager";

    // Table Names
    private static final String TABLE_SAMPLES = "samples";
    private static final String TABLE_SAMPLE_LISTS = "sample_lists";

    // Common column names
    private static final String KEY_ID = "id";
    private static final String KEY_SAMPLE_NAME = "sample_name";
    private static final String KEY_SAMPLE_LIST_NAME = "sample_list_name";
    private static final String KEY_CREATED_AT = "created_at";

    // Samples Table - column names
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_READING = "reading";
    private static final String KEY_TIME_STAMP = "time_stamp";
    
    // SampleList Table - column names
    private static final String KEY_TEST_TYPE = "test_type";
    private static final String KEY_GPS_ENABLED = "gpsEnabled";
    private static final String KEY_TEST_KIT = "test_kit";
    
    // Samples Table - reference to the owning sample list
    private static final String KEY_SAMPLE_LIST_ID = "sample_list_id";
        
    // Table Create Statements
    // Samples table create statement
    private static final String CREATE_TABLE_SAMPLES = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SAMPLES + "(" + KEY_ID + " INTEGER PRIMARY KEY, " 
    		+ KEY_SAMPLE_LIST_ID + " INTEGER, " + KEY_SAMPLE_NAME + " TEXT," + KEY_READING + " TEXT, "
            + KEY_TEST_KIT + " TEXT, " + KEY_LATITUDE + " REAL, " + KEY_LONGITUDE + " REAL, " + KEY_TIME_STAMP + " DATETIME, FOREIGN KEY(" 
            + KEY_SAMPLE_LIST_ID + ") REFERENCES " + TABLE_SAMPLE_LISTS + "(" + KEY_ID + "))";

    // Sample lists table create statement
    private static final String CREATE_TABLE_SAMPLE_LISTS = "CREATE TABLE IF NOT EXISTS " 
    		+ TABLE_SAMPLE_LISTS + "(" + KEY_ID + " INTEGER PRIMARY KEY, " 
    		+ KEY_SAMPLE_LIST_NAME + " TEXT UNIQUE, " + KEY_TEST_TYPE + " TEXT, " + KEY_TEST_KIT + " TEXT, " + KEY_GPS_ENABLED + " INTEGER, " + KEY_CREATED_AT + " DATETIME)";

    /**
     * Because this field is static, the Context of the most recently constructed helper is the one
     * that convertReading and roundTwoDecimals use to read preferences.
     */
    private static Context context;
    
    /**
     * convertReading compares these values against a list's test type while ignoring case.
     */
    public static final String NITRATE = "nitrate";
	public static final String PHOSPHATE = "phosphate";
   
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Assigns through this to the static field, so every new helper replaces the Context that
        // the static methods see.
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_SAMPLES);
        // SQLite accepts the foreign key to sample_lists before that table exists, and it does not
        // enforce foreign keys unless they are switched on, so this creation order works.
        db.execSQL(CREATE_TABLE_SAMPLE_LISTS);
    }

    /**
     * SQLiteOpenHelper calls this when DATABASE_VERSION is higher than the stored version. Both
     * tables are dropped and recreated empty, so every list and sample is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAMPLES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAMPLE_LISTS);
        
        // create new tables
        onCreate(db);
    }
    
    
    /* ***** MISC ***** */
    
    public void closeDB() {
        // The helper returns its cached database object, so closing it closes the connection the
        // other methods share. The next get call opens it again.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
    
    
    /* ***** SAMPLE ***** */
    
    /**
     * Creating a sample
     */
    public long createSample(Sample sample, int sample_list_id) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        // The owning list comes from the argument, not from sample.getSampleListId(). The double
        // reading goes into a TEXT column.
        values.put(KEY_SAMPLE_LIST_ID, sample_list_id);
        values.put(KEY_SAMPLE_NAME, sample.getSampleName());
        values.put(KEY_READING, sample.getReading());
        values.put(KEY_LATITUDE, sample.getLatitude());
        values.put(KEY_LONGITUDE, sample.getLongitude());
        values.put(KEY_TIME_STAMP, sample.getTimeStamp());
 
        // insert row
        long sample_id = db.insert(TABLE_SAMPLES, null, values);
 
        // Row id of the new sample, or -1 if SQLiteDatabase.insert failed.
        return sample_id;
    }
    
    /**
     * Getting sample
     */
    public Sample getSample(long sample_id) {
        // Looks up one row by primary key. The reading column is TEXT, so this overload parses it
        // instead of calling getDouble.
        SQLiteDatabase db = this.getReadableDatabase();
         
        String selectQuery = "SELECT * FROM " + TABLE_SAMPLES + " WHERE "
                + KEY_ID + " = " + sample_id;
 
        Log.e(LOG, selectQuery);
 
        Cursor c = db.rawQuery(selectQuery, null);
        
        if (c != null) {
        	c.moveToFirst();
        }
        
        Sample sample = new Sample(); 
        sample.setId(c.getInt(c.getColumnIndex(KEY_ID)));    
        sample.setSampleListId(c.getInt(c.getColumnIndex(KEY_SAMPLE_LIST_ID)));
        sample.setSampleName(c.getString(c.getColumnIndex(KEY_SAMPLE_NAME)));
        
        try {
        	String reading_text = c.getString(c.getColumnIndex(KEY_READING));
        	// A null reading is turned into an exception so it takes the same path as unparseable
        	// text. Both cases end with a reading of 0.
        	if (reading_text == null)
        		throw new Exception();
        	sample.setReading(Double.parseDouble(reading_text));
        } catch (Exception e1) {
		    EZDebug.d("Empty sample value found in database");
		    sample.setReading(0);
        }
        
        sample.setLatitude(c.getDouble(c.getColumnIndex(KEY_LATITUDE)));
        sample.setLongitude(c.getDouble(c.getColumnIndex(KEY_LONGITUDE)));
        sample.setTimeStamp(c.getString(c.getColumnIndex(KEY_TIME_STAMP)));
         
        return sample;
    }
    
    /**
     * Matches the name across every list, so if two lists hold the same name, the first row SQLite
     * returns is used. The name is passed as a bind argument.
     */
    public Sample getSample(String sample_name) {
        SQLiteDatabase db = this.getReadableDatabase();
         
        String selectQuery = "SELECT * FROM " + TABLE_SAMPLES + " WHERE " + KEY_SAMPLE_NAME + " = ?";
 
        Log.e(LOG, selectQuery);
 
        Cursor c = db.rawQuery(selectQuery, new String[] { sample_name });
        
        if (c != null) {
        	c.moveToFirst();
        }
        
        Sample sample = new Sample(); 
        sample.setId(c.getInt(c.getColumnIndex(KEY_ID)));    
        sample.setSampleListId(c.getInt(c.getColumnIndex(KEY_SAMPLE_LIST_ID)));
        sample.setSampleName(c.getString(c.getColumnIndex(DatabaseHelper.KEY_SAMPLE_NAME)));
        sample.setReading(c.getDouble(c.getColumnIndex(DatabaseHelper.KEY_READING)));
        sample.setLatitude(c.getDouble(c.getColumnIndex(DatabaseHelper.KEY_LATITUDE)));
        sample.setLongitude(c.getDouble(c.getColumnIndex(DatabaseHelper.KEY_LONGITUDE)));
        sample.setTimeStamp(c.getString(c.getColumnIndex(DatabaseHelper.KEY_TIME_STAMP)));
         
        return sample;
    }
    
    /**
     * Getting sample based on name and sample list id
     */
    public Sample getSample(String sample_name, int sample_list_id) {
    	// Stays null when no row matches both the name and the list id. Otherwise the first
    	// matching row fills it.
    	Sample sample = null;
    	
        SQLiteDatabase db = this.getReadableDatabase();
         
        // The name is bound through ?, but the int list id is written as quoted text. SQLite
        // converts '3' to a number when comparing it with the INTEGER column, so it matches 3.
        String selectQuery = "SELECT * FROM " + TABLE_SAMPLES + " WHERE " + KEY_SAMPLE_NAME + " = ? AND "
        		+ KEY_SAMPLE_LIST_ID + " = '" + sample_list_id + "'";
 
        Log.e(LOG, selectQuery);
 
        Cursor c = db.rawQuery(selectQuery, new String[] { sample_name });

        if (c != null && c.moveToFirst()) {
            sample = new Sample(); 
            sample.setId(c.getInt(c.getColumnIndex(DatabaseHelper.KEY_ID)));    
            sample.setSampleListId(c.getInt(c.getColumnIndex(DatabaseHelper.KEY_SAMPLE_LIST_ID)));
            sample.setSampleName(c.getString(c.getColumnIndex(DatabaseHelper.KEY_SAMPLE_NAME)));
            sample.setReading(c.getDouble(c.getColumnIndex(DatabaseHelper.KEY_READING)));
            sample.setLatitude(c.getDouble(c.getColumnIndex(DatabaseHelper.KEY_LATITUDE)));
            sample.setLongitude(c.getDouble(c.getColumnIndex(DatabaseHelper.KEY_LONGITUDE)));
            sample.setTimeStamp(c.getString(c.getColumnIndex(DatabaseHelper.KEY_TIME_STAMP)));
        }
        
        return sample;
    }
    
    /**
     * Reads every sample of every list. An empty table gives an empty ArrayList, not null.
     */
    public List<Sample> getAllSamples() {
        List<Sample> samples = new ArrayList<Sample>();
        String selectQuery = "SELECT * FROM " + TABLE_SAMPLES;
 
        Log.e(LOG, selectQuery);
 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Sample sample = new Sample();
                sample.setId(c.getInt(c.getColumnIndex(KEY_ID)));    
                sample.setSampleListId(c.getInt(c.getColumnIndex(KEY_SAMPLE_LIST_ID)));
                sample.setSampleName(c.getString(c.getColumnIndex(KEY_SAMPLE_NAME)));
                sample.setReading(c.getDouble(c.getColumnIndex(KEY_READING)));
                sample.setLatitude(c.getDouble(c.getColumnIndex(KEY_LATITUDE)));
                sample.setLongitude(c.getDouble(c.getColumnIndex(KEY_LONGITUDE)));
                sample.setTimeStamp(c.getString(c.getColumnIndex(KEY_TIME_STAMP)));
 
                // Sample object created from db, add to list
                samples.add(sample);
            } while (c.moveToNext());
        }
 
        return samples;
    }
 
    /**
     * Same row mapping as getAllSamples, limited to one list. The quoted id matches in the same
     * way as in getSample(String, int).
     */
    public List<Sample> getAllSamplesByListId(int sample_list_id) {
        List<Sample> samples = new ArrayList<Sample>();
        String selectQuery = "SELECT * FROM " + TABLE_SAMPLES + " ts WHERE ts." + KEY_SAMPLE_LIST_ID + " = '" + sample_list_id + "'";
 
        Log.e(LOG, selectQuery);
   
        Cursor c = getReadableDatabase().rawQuery(selectQuery, null);
        
        if (c.moveToFirst()) {
            do {
                Sample sample = new Sample();
                sample.setId(c.getInt(c.getColumnIndex(KEY_ID)));    
                sample.setSampleListId(c.getInt(c.getColumnIndex(KEY_SAMPLE_LIST_ID)));
                sample.setSampleName(c.getString(c.getColumnIndex(KEY_SAMPLE_NAME)));
                sample.setReading(c.getDouble(c.getColumnIndex(KEY_READING)));
                sample.setLatitude(c.getDouble(c.getColumnIndex(KEY_LATITUDE)));
                sample.setLongitude(c.getDouble(c.getColumnIndex(KEY_LONGITUDE)));
                sample.setTimeStamp(c.getString(c.getColumnIndex(KEY_TIME_STAMP)));
 
                // Sample object created from db, add to list
                samples.add(sample);
            } while (c.moveToNext());
        }
 
        return samples;
    }
    
    /**
     * Builds the export text for one list: a header line, then one line per sample with fields
     * separated by a comma and a space. Each reading is converted using the list's type and kit.
     */
    public String generateCSV(int sample_list_id) {
    	List<Sample> samples = getAllSamplesByListId(sample_list_id);
    	
    	// getSampleList returns an empty SampleList rather than null when the id has no row.
    	SampleList sampleList = getSampleList(sample_list_id);
    	String testKit = sampleList.getTestKit();
    	String testType = sampleList.getTestType();
    	// Only the value 1 adds the latitude and longitude columns. Any other value leaves them
    	// out of both the header and the rows.
    	int gpsEnabled = sampleList.getGpsEnabled();

        StringBuffer buffer = new StringBuffer();
        if (gpsEnabled == 1) {
        	buffer.append("sample_name, reading, latitude, longitude, time_stamp\n");	
        } else {
        	buffer.append("sample_name, reading, time_stamp\n");
        }
        
        for (Sample sample : samples) {
        	if (!sample.validate(gpsEnabled))   // a single invalid sample aborts the whole export
        		return "Error";
        	
        	// With GPS on and simplify off, a Water nitrate sample named Sample 1 with reading 0.5
        	// gives a line starting Sample 1, 3.24ppm Nitrate-N (Nitrate: Water), followed by
        	// latitude, longitude and the time stamp.
        	buffer.append(sample.getSampleName() + ", ");
        	buffer.append(convertReading(sample.getReading(), testType, testKit) + ", ");
        	if (gpsEnabled == 1) {
	        	buffer.append(sample.getLatitude() + ", ");
	            buffer.append(sample.getLongitude() + ", ");
        	}
            buffer.append(sample.getTimeStamp() + "\n");
        }
        
        return buffer.toString();
    }
    
    /**
     * Updating a sample
     */
    public int updateSample(Sample sample) throws Exception {
        // Rewrites every column except test_kit on the row whose id equals sample.getId(), and can
        // move the sample to another list. Returns the number of rows changed, which is 0 when the
        // id is absent.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_SAMPLE_LIST_ID, sample.getSampleListId());
        values.put(KEY_SAMPLE_NAME, sample.getSampleName());
        values.put(KEY_READING, sample.getReading());
        values.put(KEY_LATITUDE, sample.getLatitude());
        values.put(KEY_LONGITUDE, sample.getLongitude());
        values.put(KEY_TIME_STAMP, sample.getTimeStamp());
        
        // updating row
        return db.update(TABLE_SAMPLES, values, KEY_ID + " = ?", new String[] { String.valueOf(sample.getId()) });
    }
 
    /**
     * Deleting a sample
     */
    public void deleteSample(long sample_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by primary key. An unknown id deletes nothing and raises no error.
        db.delete(TABLE_SAMPLES, KEY_ID + " = ?", new String[] { String.valueOf(sample_id) });
    }
    
    
    /* ***** SAMPLE LIST ***** */
    
    /**
     * Creating sample list
     */
    public long createSampleList(SampleList sampleList) throws Exception {
        // created_at is stamped here from the device clock through getDateTime, not taken from the
        // SampleList.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_SAMPLE_LIST_NAME, sampleList.getSampleListName());
        values.put(KEY_TEST_TYPE, sampleList.getTestType());
        values.put(KEY_TEST_KIT, sampleList.getTestKit());
        values.put(KEY_GPS_ENABLED, sampleList.getGpsEnabled());
        values.put(KEY_CREATED_AT, getDateTime());
 
        // insert row
        long sample_list_id = db.insert(TABLE_SAMPLE_LISTS, null, values);
 
        // The name column is UNIQUE, so a second list with an existing name is not inserted and
        // this returns -1.
        return sample_list_id;
    }
    
    /**
     * get all sample lists
     */
    public List<SampleList> getAllSampleLists() {
    	// Unlike the single-list getters, this method also copies created_at into the date field.
    	List<SampleList> sampleLists = new ArrayList<SampleList>();
    	String selectQuery = "SELECT * FROM " + TABLE_SAMPLE_LISTS;
    	
    	Log.e(LOG, selectQuery);
    	
    	Cursor c = getReadableDatabase().rawQuery(selectQuery, null);
    	
    	// looping through all rows and adding to list
    	if (c.moveToFirst()) {
    		do {
	    		SampleList sL = new SampleList();
	    		sL.setId(c.getInt(c.getColumnIndex(KEY_ID)));
	    		sL.setSampleListName(c.getString(c.getColumnIndex(KEY_SAMPLE_LIST_NAME)));
	    		sL.setTestType(c.getString(c.getColumnIndex(KEY_TEST_TYPE)));
	    		sL.setTestKit(c.getString(c.getColumnIndex(KEY_TEST_KIT)));
	    		sL.setGpsEnabled(c.getInt(c.getColumnIndex(KEY_GPS_ENABLED)));
	    		sL.setDateCreated(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
	    		sampleLists.add(sL);	
    		} while (c.moveToNext());
    	}
    	
    	return sampleLists;
    }

    /**
     * Both type and kit must match exactly. SQLite's = on text is case-sensitive here, unlike
     * convertReading's equalsIgnoreCase.
     */
    public List<SampleList> getSampleLists(String testType, String testKit) {
    	List<SampleList> sampleLists = new ArrayList<SampleList>();
    	String selectQuery = "SELECT * FROM " + TABLE_SAMPLE_LISTS + " tsl WHERE tsl." 
    						+ KEY_TEST_TYPE + " = ? AND tsl." + KEY_TEST_KIT + " = ?";
    	
    	Log.e(LOG, selectQuery);
    	
    	Cursor c = getReadableDatabase().rawQuery(selectQuery, new String[] { testType, testKit });
    	if (c.moveToFirst()) {
    		do {
	    		SampleList sL = new SampleList();
	    		sL.setId(c.getInt(c.getColumnIndex(KEY_ID)));
	    		sL.setSampleListName(c.getString(c.getColumnIndex(KEY_SAMPLE_LIST_NAME)));
	    		sL.setTestType(c.getString(c.getColumnIndex(KEY_TEST_TYPE)));
	    		sL.setTestKit(c.getString(c.getColumnIndex(KEY_TEST_KIT)));
	    		sL.setGpsEnabled(c.getInt(c.getColumnIndex(KEY_GPS_ENABLED)));
	    		sL.setDateCreated(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
	    		sampleLists.add(sL);	
    		} while (c.moveToNext());
    	}
    	
    	return sampleLists;
    }

    /**
     * Get Sample list by name
     */
    public SampleList getSampleListByName(String sampleListName){
    	String selectQuery = "SELECT * FROM " + TABLE_SAMPLE_LISTS + " tsl WHERE tsl." + KEY_SAMPLE_LIST_NAME + " = ?";
    	
    	Log.e(LOG, selectQuery);
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor c = db.rawQuery(selectQuery, new String[] { sampleListName });
    	
    	// Returned even when no row matches, so a miss gives a SampleList with no fields set by
    	// this method rather than null. created_at is not copied here.
    	SampleList sL = new SampleList();
    	if (c.moveToFirst()) {
    		sL.setId(c.getInt(c.getColumnIndex(KEY_ID)));
    		sL.setSampleListName(c.getString(c.getColumnIndex(KEY_SAMPLE_LIST_NAME)));
    		sL.setTestType(c.getString(c.getColumnIndex(KEY_TEST_TYPE)));
    		sL.setGpsEnabled(c.getInt(c.getColumnIndex(KEY_GPS_ENABLED)));
    		sL.setTestKit(c.getString(c.getColumnIndex(KEY_TEST_KIT)));
    		
    	}
    	
    	return sL;
    }
   /***
    * Get sample lists by ID
    */
	public SampleList getSampleList(long sampleListId) {
    	// The long id is quoted text and matches the INTEGER key through SQLite's numeric
    	// conversion.
    	String selectQuery = "SELECT * FROM " + TABLE_SAMPLE_LISTS + " tsl WHERE tsl." + KEY_ID + " = '" + sampleListId + "'";
    	Log.e(LOG, selectQuery);
    	
    	Cursor c = getReadableDatabase().rawQuery(selectQuery, null);
    	// Follows the same miss rule as getSampleListByName: an empty object, never null.
    	SampleList sL = new SampleList();
    	if (c.moveToFirst()) {
    		sL.setId(c.getInt(c.getColumnIndex(KEY_ID)));
    		sL.setSampleListName(c.getString(c.getColumnIndex(KEY_SAMPLE_LIST_NAME)));
    		sL.setTestType(c.getString(c.getColumnIndex(KEY_TEST_TYPE)));
    		sL.setGpsEnabled(c.getInt(c.getColumnIndex(KEY_GPS_ENABLED)));
    		sL.setTestKit(c.getString(c.getColumnIndex(KEY_TEST_KIT)));
    		
    	}
    	
    	return sL;
	}
   /**
    * Updating a sample list
    */
    public int updateSampleList(SampleList sampleList) throws Exception {
        // Updates the row whose id matches and returns the number of rows changed. Renaming to a
        // name another list already uses violates UNIQUE, and update then throws a constraint
        // exception.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_SAMPLE_LIST_NAME, sampleList.getSampleListName());
        values.put(KEY_TEST_TYPE, sampleList.getTestType());
        values.put(KEY_TEST_KIT, sampleList.getTestKit());
        values.put(KEY_GPS_ENABLED, sampleList.getGpsEnabled());
        values.put(KEY_CREATED_AT, sampleList.getDateCreated());
 
        // updating row
        return db.update(TABLE_SAMPLE_LISTS, values, KEY_ID + " = ?", new String[] { String.valueOf(sampleList.getId()) });
    }
 
    /**
     * Deleting a sample list
     * check - if this is set to true, we will ALSO delete the samples in the sample list
     */
    public void deleteSampleList(SampleList sampleList, boolean check) {
        // Samples are deleted first, one row at a time by id, and then the list row is deleted.
        // With check set to false, the samples remain and keep a sample_list_id that no longer has
        // a list.
        SQLiteDatabase db = this.getWritableDatabase();
 
        // check if sample under this sample list needs to be deleted as well
        if (check) {
            // get all samples belong so that we can delete it
            List<Sample> samples = getAllSamplesByListId(sampleList.getId());
 
            // delete all samples
            for (Sample sample : samples) {
                // delete sample
                deleteSample(sample.getId());
            }
        }
 
        // now delete the sample list
        db.delete(TABLE_SAMPLE_LISTS, KEY_ID + " = ?",
                new String[] { String.valueOf(sampleList.getId()) });
    }
    
    /**
     * Creates a unique Title for a Sample in a list
     */
    public String uniqueNameForSampleInList(int sampleListId) {
    	// LIKE ignores ASCII case in SQLite, so Sample, SAMPLE and sample rows are all fetched.
    	// Each name is then lowercased before the regex test.
    	String name = "Sample ";
    	
    	String selectQuery = "SELECT * FROM " + TABLE_SAMPLES + " ts WHERE ts." + KEY_SAMPLE_LIST_ID + " = '" + sampleListId + "'"+ " AND " + KEY_SAMPLE_NAME + " LIKE 'sample%'";
    			
    	Log.e(LOG, selectQuery);
    	
    	Cursor c = getReadableDatabase().rawQuery(selectQuery, null);
    	int global_max = 1; // keep track of the MAX sample name
    	
    	String curr_name = null;
    	if (c.moveToFirst()) {
    		do {
    			curr_name = c.getString(c.getColumnIndex(KEY_SAMPLE_NAME));
    			curr_name = curr_name.toLowerCase();
    			Log.d(LOG, curr_name);
    			// Accepts sample, optional whitespace, then only digits. Sample 12 and sample12
    			// count, but Sample 3b does not.
    			boolean match = curr_name.matches("^sample\\s*\\d+$");
    			if (match) {
    				// Splitting on the anchored prefix leaves an empty first token and the digits
    				// second: sample 4 becomes "" and "4", so tokenized[1] holds the number.
    				String[] tokenized = curr_name.split("^sample\\s*");
    				Log.d(LOG, "" + tokenized.length);
    				// Takes one more than the found number. A digit run beyond int range makes
    				// parseInt throw NumberFormatException.
    				int curr_max = Integer.parseInt(tokenized[1]) + 1;
    				if (curr_max > global_max) {
            			global_max = curr_max;
            		}	
    			}
    		} while (c.moveToNext());
    		// Names "Sample 1" and "Sample 4" give "Sample 5". If rows exist but none match the
    		// pattern, global_max stays 1 and the name is "Sample 1".
    		name += "" + global_max;
    	} else {
            Log.d(LOG, "No entries found");
            // Reached when the list has no name starting with sample, including when the list has
            // no samples at all.
            name += "1";
        }
    	
    	return name;
    }
    
    /* ***** OTHER METHODS ***** */
     
    /**
     * get datetime
     * */
    private String getDateTime() {
        // Uses the device's local time zone. The text is what createSampleList stores in the
        // DATETIME column.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
    
	/**
	 * Picks a formula by test type, then by kit, and returns the value with its unit as text. Type
	 * and kit are compared ignoring case. The rounding helpers return doubles, so the number
	 * appears in Double.toString form.
	 */
	public static String convertReading(double reading, String testType, String testKit)
	{
		String s;
		
		// -1 marks a sample without reading data
		if(reading == -1)
			return "n/a";
		
		
		if (testType.equalsIgnoreCase(NITRATE))
			{
				// Values above 1 are inverted first, so 2 and 0.5 give the same result. For both,
				// -log10(0.5) is about 0.30103.
				if(reading > 1)
					reading = 1.0 / reading;
	
				if (reading != 0)
				{
					reading = -1 * Math.log10(reading); // log(1/%R) == -log(%R)
					
					if (testKit.equalsIgnoreCase("Absorbance"))
						return roundThreeDecimals(reading) + " AU";
					
					// Worked example: 0.30103 gives 0.0672 + 8.9007*0.30103 +
					// 5.4139*0.30103*0.30103, about 3.2372. With simplify off, the Water kit
					// prints this as 3.24ppm Nitrate-N (Nitrate: Water).
					reading = ( 0.0672 + (8.9007*reading) + (5.4139*reading*reading) );
					
				}
				else
					reading = 0;
				
				// Each kit scales the same base value. From 3.2372 above, Soil gives 16.19, Forage
				// gives 647.44 and Low Range Water gives 0.65.
				if (testKit.equalsIgnoreCase("Water"))
					return roundTwoDecimals(reading) + "ppm Nitrate-N (Nitrate: Water)";
				else if (testKit.equalsIgnoreCase("Soil"))
					return roundTwoDecimals(reading * 5) + "ppm Nitrate-N (Nitrate: Soil)";
				else if (testKit.equalsIgnoreCase("Plant"))
					return roundTwoDecimals(reading * 100) + "ppm Nitrate-N (Nitrate: Plant)";
				else if (testKit.equalsIgnoreCase("Forage"))
					return roundTwoDecimals(reading * 900 / 4.5) + "ppm Nitrate-N (Nitrate: Forage)";
				else if (testKit.equalsIgnoreCase("Low Range Water"))
					return roundTwoDecimals(reading / 5) + "ppm Nitrate-N (Nitrate: Low Range)";
				else if (testKit.equalsIgnoreCase("High Soil"))
					return roundTwoDecimals(reading * 20) + "ppm Nitrate-N (Nitrate: High Soil)";
				else if (testKit.equalsIgnoreCase("Custom"))
				{
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					// nCustomMax defaults to 10, which gives a factor of 1. A stored 25 would give
					// a factor of 2.5.
					reading = reading * (preferences.getFloat("nCustomMax", 10) / 10);
					return roundTwoDecimals(reading) + "ppm Nitrate-N";	
				}

				// A nitrate kit name that matches none of the branches above ends with this
				// string.
				s = "Error";
	
			} // end nitrate
			else if (testType.equalsIgnoreCase(PHOSPHATE))
			{
				// A reading of exactly 0 converts to 0 ppm without taking a log.
				if (reading == 0)
					reading = 0;
				else
				{
					// Worked example for Standard: 0.5 gives 0.30103, and (0.0011 + 0.30103) /
					// 0.0113 is about 26.737. With simplify off this prints as 26.74ppm Phosphate.
					reading = -1 * Math.log10(reading);
					
					if (testKit.equalsIgnoreCase("Absorbance"))
						return roundThreeDecimals(reading) + " AU";
					else if (testKit.equalsIgnoreCase("Low Range"))
						reading = ((0.0005 + reading) / 0.0489);					
					else if (testKit.equalsIgnoreCase("Standard"))
						reading = ((0.0011 + reading) / 0.0113);	
					else if (testKit.equalsIgnoreCase("Custom"))
					{
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
						// pCustomMax defaults to 10, which gives 0.5, so by default the Standard
						// formula result is halved. A stored 20 leaves it unchanged.
						float max = (preferences.getFloat("pCustomMax", 10) / 20); 
						reading = ((0.0011 + reading) / 0.0113) * max;
					}
				}
				// Reached for a zero reading, for the Low Range, Standard and Custom kits, and for
				// any unrecognised kit, which gets the bare -log10 value.
				return roundTwoDecimals(reading) + "ppm Phosphate";
			} // end phosphate
			else
				s = "Error";
			// Only an unknown test type or an unrecognised nitrate kit reaches here, with Error.
			return s;
	}
	
	public static String convertReading(String data, String testType, String testKit){
		// parseDouble throws NumberFormatException for non-numeric text and NullPointerException
		// for null, before any conversion happens.
		double reading = Double.parseDouble(data);
		return convertReading(reading, testType, testKit);
	}
	
	public static String convertReading(Sample sample, DatabaseHelper db) {
		// Makes one database query per call to fetch the owning list's type and kit.
		SampleList sampleList = db.getSampleList(sample.getSampleListId());
		return convertReading(sample.getReading(), sampleList.getTestType(), sampleList.getTestKit());
	}
	
    /**
     * Reads preferences through the static Context on every call, so a change to the simplify
     * setting affects the next conversion.
     */
    private static double roundTwoDecimals(double d) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean simplify = sharedPref.getBoolean("pref_format_simplify", false);
    	
    	if(simplify)
    	{
    		if (d < 0)
    			d = 0;
    		// Two significant digits: 3.237 becomes 3.2, 26.737 becomes 27 and 0.01234 becomes
    		// 0.012. Values below zero are clamped to 0 first. BigDecimal rounds the same way on
    		// every Java, where a "@@" DecimalFormat pattern is only understood by Android's.
            // The result is a double again, so callers that concatenate it print Double.toString
            // form, e.g. 27.0.
            return BigDecimal.valueOf(d).round(new MathContext(2, RoundingMode.HALF_EVEN)).doubleValue();
    	}
    	else
    	{
	    	// Locale.US symbols keep the decimal separator a dot, so Double.valueOf can parse the
	    	// text back. #.## rounds half-even to at most two decimals: 3.23718 gives 3.24, and
	    	// 2.5 stays 2.5.
	    	DecimalFormat twoDForm = new DecimalFormat("#.##",  new DecimalFormatSymbols(Locale.US));
	    	return Double.valueOf(twoDForm.format(d));
    	}
    }
    
    private static double roundThreeDecimals(double d) {
    	// Same format-and-parse approach with three decimals: 0.30103 becomes 0.301, which prints
    	// as 0.301 AU.
    	DecimalFormat threeDForm = new DecimalFormat("#.###",  new DecimalFormatSymbols(Locale.US));
    	return Double.valueOf(threeDForm.format(d));
    }
}
