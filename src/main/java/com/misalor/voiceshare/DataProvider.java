/*
 * Persists the app's recordings, gift usage times, a single row of account values and a few
 * preferences, behind one shared instance. Recording and gift data live in a SQLite database
 * opened once through the inner helper; simple settings (active recording id, post count, payment
 * method, Facebook token) live in a private preferences file. Recordings are read from the
 * database once into an id-keyed cache, and create and delete keep that cache in step with the
 * table. The active recording and post count are also held in fields and loaded lazily from
 * preferences on first read.
 */
package com.misalor.voiceshare;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.b2a.billing.BillingService;
import com.misalor.voiceshare.domain.Gift;
import com.misalor.voiceshare.domain.Recording;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Single shared store; obtain it through getInstance, and after close a later getInstance builds a
 * fresh one.
 */
public class DataProvider {

	public static interface OnActiveRecordingChangeListener {
		void onActiveRecordingChange(Recording rec);
	}

	/**
	 * Sentinel stored in preferences when no recording is active; SQLite row ids start above it,
	 * so it never matches a real recording.
	 */
	public static final long ACTIVE_RECORD_NOT_FOUND = -1;

	private static final String TAG = DataProvider.class.getSimpleName();

	private static DataProvider instance;

	/**
	 * preference settings file name
	 */
	private static final String PREFS_FILE_NAME = "com.misalor.voiceshare.DataProvider";

	/**
	 * name of the preference holding the active recording
	 */
	private static final String PREF_ACTIVE_RECORDING_ID = "active_recording_id";

	/**
	 * name of the preference holding the number of posts
	 */
	private static final String PREF_NUMBER_OF_POSTS = "number_of_posts";

	/**
	 * name of the preference holding the facebook access key
	 */
	private static final String PREF_FACEBOOK_ACCESS_KEY = "facebook_key";

	private static final String PREF_FACEBOOK_ACCESS_EXPIRES = "facebook_expires";

	private static final String PREF_PAYMENT_METHOD = "payment_method";

	private static final BillingService.BillingServiceType DEFAULT_PAYMENT_TYPE = BillingService.BillingServiceType.GOOGLE;

	/**
	 * The database name
	 */
	private static final String DATABASE_NAME = "com.misalor.voiceshare.db";

	/**
	 * The database version
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * the b2s data table name
	 */
	private static final String B2S_DATA = "b2sdata";

	/**
	 * the recording table name
	 */
	private static final String RECORDING_TABLE_NAME = "recording";

	/**
	 * recording TITLE column name
	 */
	private static final String RECORDING_TITLE_COL = "title";

	/**
	 * recording FILENAME column name
	 */
	private static final String RECORDING_FILENAME_COL = "filename";

	/**
	 * recording DATETIME column name
	 */
	private static final String RECORDING_DATETIME_COL = "datetime";

	/**
	 * recording GIFTID column name
	 */
	private static final String RECORDING_GIFTID_COL = "giftid";

	/**
	 * recording ISPOSTEDTOFB column name
	 */
	private static final String RECORDING_ISPOSTEDTOFB_COL = "ispostedtofb";

	/**
	 * recording PUBLICURL column name
	 */
	private static final String RECORDING_PUBLICURL_COL = "publicurl";

	/**
	 * recording SHORTENEDURL column name
	 */
	private static final String RECORDING_SHORTENEDURL_COL = "shortenedurl";

	/**
	 * recording AMPLITUDE_DATA column name
	 */
	private static final String RECORDING_AMPLITUDE_DATA_COL = "amplitude_data";

	/**
	 * recording columns
	 */
	private static final String[] RECORDING_COLUMNS = new String[] { "_id", RECORDING_TITLE_COL,
			RECORDING_FILENAME_COL, RECORDING_DATETIME_COL, RECORDING_GIFTID_COL, RECORDING_ISPOSTEDTOFB_COL,
			RECORDING_PUBLICURL_COL, RECORDING_SHORTENEDURL_COL, RECORDING_AMPLITUDE_DATA_COL };

	/**
	 * the id column
	 */
	private static final String ID_COL = "_id";

	/**
	 * the gift table name
	 */
	private static final String GIFT_TABLE_NAME = "gift";

	/**
	 * the gift DATETIME column name
	 */
	private static final String GIFT_LAST_USED_COL = "datetime";

	/**
	 * the gift columns
	 */
	private static final String[] GIFT_COLUMNS = new String[] { "_id", GIFT_LAST_USED_COL };

	/**
	 * Opened once in the constructor and reused by every query; set back to null by close.
	 */
	private SQLiteDatabase db;

	private DatabaseHelper databaseHelper;

	private Context ctx;

	/**
	 * In-memory copy of the active recording; null means either none is active or it has not yet
	 * been loaded from preferences.
	 */
	private Recording activeRecording = null;

	/**
	 * -1 marks the count as not yet read from preferences, so the first getNumberOfPosts loads it.
	 */
	private int numberOfPosts = -1;

	private OnActiveRecordingChangeListener activeRecListener;

	/**
	 * Lazily built map from row id to recording; filled by getRecordingsHt on first use and then
	 * kept current by createRecording and deleteRecording.
	 */
	private Hashtable<Long, Recording> recordingCache;

	private DataProvider(Context ctx) {
		this.ctx = ctx;
		// The database is opened eagerly, so constructing the provider may create the tables on
		// first run.
		this.db = getDatabase();
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// create recordings table
			Log.i(TAG, "CREATE TABLE " + RECORDING_TABLE_NAME);
			// The amplitude column holds a Java-serialized list of record elements, written by
			// createRecording and read back by getRecording.
			db.execSQL("CREATE TABLE " + RECORDING_TABLE_NAME + "(" + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ RECORDING_TITLE_COL + " TEXT, " + RECORDING_FILENAME_COL + " TEXT, " + RECORDING_DATETIME_COL
					+ " INTEGER, " + RECORDING_GIFTID_COL + " INTEGER," + RECORDING_ISPOSTEDTOFB_COL + " INTEGER,"
					+ RECORDING_PUBLICURL_COL + " TEXT," + RECORDING_SHORTENEDURL_COL + " TEXT,"
					+ RECORDING_AMPLITUDE_DATA_COL + " BLOB);");

			Log.i(TAG, "CREATE TABLE " + B2S_DATA);
			// This table is used as a single-row store: setB2SValue writes row _id 1 and
			// getB2SValue reads one row.
			db.execSQL("CREATE TABLE " + B2S_DATA + "(" + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, " + UUID
					+ " TEXT," + PASSWORD + " TEXT," + USERID + " TEXT," + TOKEN + " TEXT," + DEVICEID + " TEXT);");

			Log.i(TAG, "CREATE TABLE " + GIFT_TABLE_NAME);
			// No AUTOINCREMENT here: the gift's own id is written as the key by setGiftUsedNow.
			db.execSQL("CREATE TABLE " + GIFT_TABLE_NAME + "(" + ID_COL + " INTEGER PRIMARY KEY, " + GIFT_LAST_USED_COL
					+ " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static synchronized DataProvider getInstance(Context ctx) {
		if (instance == null) {
			// The application context is kept so the singleton does not hold on to a short-lived
			// Activity.
			instance = new DataProvider(ctx.getApplicationContext());
		}

		return instance;
	}

	/**
	 * Get the Sqlite database
	 * 
	 * @return the writable database
	 */
	private synchronized SQLiteDatabase getDatabase() {
		// Both fields are created on demand, so repeated calls return the same open database.
		if (this.databaseHelper == null) {
			this.databaseHelper = new DatabaseHelper(ctx);
		}

		if (this.db == null) {
			this.db = databaseHelper.getWritableDatabase();
		}
		return this.db;
	}

	public void close() {
		// Closing the helper closes the database it handed out; db is also closed and cleared so
		// no stale handle remains.
		if (databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}
		if (db != null) {
			db.close();
			db = null;
		}
		// Clearing the static reference makes the next getInstance reopen the database.
		instance = null;
	}

	/**
	 * Updates memory and preferences together, storing the sentinel when rec is null, and then
	 * notifies the listener with the new value.
	 */
	public void setActiveRecording(Recording rec) {
		this.activeRecording = rec;
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		if (rec != null) {
			editor.putLong(PREF_ACTIVE_RECORDING_ID, rec.getId());
		} else {
			editor.putLong(PREF_ACTIVE_RECORDING_ID, ACTIVE_RECORD_NOT_FOUND);
		}
		// commit writes synchronously, so the saved id is on disk before listeners run.
		editor.commit();

		// notify data listener
		if (activeRecListener != null) {
			activeRecListener.onActiveRecordingChange(rec);
		}
	}

	public Recording getActiveRecording() {
		// When a stored id refers to a recording no longer in the cache, the lookup yields null
		// and the preference is read again on the next call.
		if (activeRecording == null) {
			// recording not found, load it from preferences
			long id = getSharedPreferences().getLong(PREF_ACTIVE_RECORDING_ID, ACTIVE_RECORD_NOT_FOUND);
			Log.i(TAG, "getActiveRecording: " + id);
			if (id != ACTIVE_RECORD_NOT_FOUND) {
				activeRecording = getRecordingsHt().get(id);
			}
		}
		return activeRecording;
	}

	public int getNumberOfPosts() {
		if (numberOfPosts < 0) {
			// numberOfPosts not loaded, load it from preferences
			numberOfPosts = getSharedPreferences().getInt(PREF_NUMBER_OF_POSTS, 0);
		}
		return numberOfPosts;
	}

	public int incrementNumberOfPosts() {
		// Goes through getNumberOfPosts so the stored count is loaded before incrementing; for
		// example a stored 4 becomes 5 in both the field and preferences.
		numberOfPosts = getNumberOfPosts() + 1;
		SharedPreferences.Editor edit = getSharedPreferencesEditor();
		edit.putInt(PREF_NUMBER_OF_POSTS, numberOfPosts);
		edit.commit();
		return numberOfPosts;
	}

	public BillingService.BillingServiceType getPreferredPaymentMethod() {
		BillingService.BillingServiceType ret;
		// The two matched release builds each get a fixed billing type and ignore the stored
		// choice; only other builds read preferences.
		if (Config.RELEASE == Config.Release.AMAZON) {
			ret = BillingService.BillingServiceType.PAYPAL;
		} else if (Config.RELEASE == Config.Release.GOOGLE_MARKET) {
			ret = BillingService.BillingServiceType.GOOGLE;
		} else {
			BillingService.BillingServiceType defType = DEFAULT_PAYMENT_TYPE;
			SharedPreferences prefs = getSharedPreferences();
			String type = prefs.getString(PREF_PAYMENT_METHOD, defType.toString());
			// The stored text is upper-cased before the enum lookup, and a value that names no
			// constant makes valueOf throw IllegalArgumentException.
			ret = BillingService.BillingServiceType.valueOf(type.toUpperCase());
		}
		return ret;
	}

	public void setPreferredPaymentMethod(BillingService.BillingServiceType type) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_PAYMENT_METHOD, type.toString());
		edit.commit();
	}

	public String getFacebookAccessKey() {
		return getSharedPreferences().getString(PREF_FACEBOOK_ACCESS_KEY, null);
	}

	/**
	 * Passing a null key with 0 expiry, as logout does, clears the stored session.
	 */
	public void setFacebookAccessKey(String key, long expires) {
		SharedPreferences.Editor edit = getSharedPreferencesEditor();
		edit.putString(PREF_FACEBOOK_ACCESS_KEY, key);
		edit.putLong(PREF_FACEBOOK_ACCESS_EXPIRES, expires);
		edit.commit();
	}

	public long getFacebookAccessExpires() {
		// Returns 0 when no expiry has been saved.
		return getSharedPreferences().getLong(PREF_FACEBOOK_ACCESS_EXPIRES, 0);
	}

	private SharedPreferences getSharedPreferences() {
		return ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getSharedPreferencesEditor() {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		return editor;
	}

	public void setOnActiveRecordingChangeListener(OnActiveRecordingChangeListener l) {
		activeRecListener = l;
	}

	/**
	 * Get the column indexes for the cursor
	 * 
	 * @param c
	 *            the cursor
	 * @return hashtable containing the indexes
	 */
	private Hashtable<String, Integer> getColumnIndexes(Cursor c) {
		// Maps each column name of the cursor to its index so row readers can look columns up by
		// name.
		Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();
		for (String colName : c.getColumnNames()) {
			columnIndexes.put(colName, c.getColumnIndex(colName));
		}
		return columnIndexes;
	}

	public Hashtable<Long, Recording> getRecordingsHt() {
		// The table is read only once; later calls return the same mutable map, which other
		// methods then edit directly.
		if (recordingCache == null) {
			recordingCache = new Hashtable<Long, Recording>();
			Cursor c = null;
			try {
				c = db.query(RECORDING_TABLE_NAME, RECORDING_COLUMNS, null, null, null, null, null);
				Hashtable<String, Integer> columnIndexes = getColumnIndexes(c);
				while (c.moveToNext()) {
					Recording rec = getRecording(c, columnIndexes);
					recordingCache.put(rec.getId(), rec);
				}
			} finally {
				// The cursor is closed even if reading a row throws.
				if (c != null) {
					c.close();
				}
			}
		}

		return recordingCache;
	}

	public List<Recording> getRecordings() {
		// Copies the cached values into a new list and sorts it by the ordering Recording defines,
		// leaving the cache itself untouched.
		List<Recording> recs = new ArrayList<Recording>(getRecordingsHt().values());
		Collections.sort(recs);
		return recs;
	}

	private Recording getRecording(Cursor c, Hashtable<String, Integer> columnIndexes) {
		List<Recording.RecordElement> ampList;
		// Any failure while deserializing the amplitude blob, including a null blob, is logged and
		// replaced by an empty list so the row still loads.
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(c.getBlob(columnIndexes.get(RECORDING_AMPLITUDE_DATA_COL)));
			ObjectInputStream ois = new ObjectInputStream(bais);
			@SuppressWarnings("unchecked")
			List<Recording.RecordElement> tmpList = (List<Recording.RecordElement>) ois.readObject();
			ampList = tmpList;
		} catch (Exception exp) {
			Log.e(TAG, exp.getMessage(), exp);
			ampList = new ArrayList<Recording.RecordElement>();
		}
		Recording r = new Recording(c.getLong(columnIndexes.get(ID_COL)), c.getString(columnIndexes
				.get(RECORDING_FILENAME_COL)), new Date(c.getLong(columnIndexes.get(RECORDING_DATETIME_COL))), ampList);
		r.setGiftid(c.getLong(columnIndexes.get(RECORDING_GIFTID_COL)));
		// The flag is stored as an integer, so only the value 1 reads as posted.
		r.setPostedToFb(c.getInt(columnIndexes.get(RECORDING_ISPOSTEDTOFB_COL)) == 1);
		r.setPublicURL(c.getString(columnIndexes.get(RECORDING_PUBLICURL_COL)));
		r.setShortenedURL(c.getString(columnIndexes.get(RECORDING_SHORTENEDURL_COL)));
		r.setTitle(c.getString(columnIndexes.get(RECORDING_TITLE_COL)));
		return r;
	}

	public void deleteRecording(Recording rec) {
		// Removes the row, then the cache entry; the audio file itself is left in place.
		db.delete(RECORDING_TABLE_NAME, ID_COL + "=?", new String[] { rec.getId() + "" });
		getRecordingsHt().remove(rec.getId());
		// Clearing the active recording through setActiveRecording also resets the stored
		// preference and notifies the listener.
		if (activeRecording != null && rec.getId() == activeRecording.getId()) {
			setActiveRecording(null);
		}
	}

	public Recording createRecording(String title, File f, List<Recording.RecordElement> amplitudeList) {
		// The same timestamp is stored in the row and used for the returned object, so the cache
		// and the table agree.
		long time = System.currentTimeMillis();
		byte[] data = null;
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(amplitudeList);

			// The bytes are taken after writeObject; if serialization throws, data stays null and
			// a null blob is stored.
			data = baos.toByteArray();
			oos.close();
			Log.w(TAG, "Amplitude data size: " + data.length);
		} catch (Exception exp) {
			Log.e(TAG, exp.getMessage(), exp);
		}
		ContentValues values = new ContentValues();
		values.put(RECORDING_TITLE_COL, title);
		values.put(RECORDING_FILENAME_COL, f.getName());
		values.put(RECORDING_DATETIME_COL, time);
		values.put(RECORDING_AMPLITUDE_DATA_COL, data);

		// The returned row id becomes both the recording's id and its cache key; gift, posted flag
		// and URLs are left unset on insert.
		long id = db.insert(RECORDING_TABLE_NAME, null, values);
		Recording rec = new Recording(id, f.getName(), new Date(time), amplitudeList);
		rec.setTitle(title);
		getRecordingsHt().put(id, rec);
		return rec;
	}

	/**
	 * Writes only the mutable fields; filename, datetime and amplitude data are fixed at creation
	 * and not rewritten.
	 */
	public void updateRecording(Recording rec) {
		ContentValues values = new ContentValues();
		values.put(RECORDING_TITLE_COL, rec.getTitle());
		values.put(RECORDING_GIFTID_COL, rec.getGiftid());
		if (rec.isPostedToFb()) {
			values.put(RECORDING_ISPOSTEDTOFB_COL, 1);
		} else {
			values.put(RECORDING_ISPOSTEDTOFB_COL, 0);
		}
		values.put(RECORDING_PUBLICURL_COL, rec.getPublicURL());
		values.put(RECORDING_SHORTENEDURL_COL, rec.getShortenedURL());
		db.update(RECORDING_TABLE_NAME, values, ID_COL + "=?", new String[] { rec.getId() + "" });
	}

	/**
	 * Column names of the single-row table, passed as the column argument of getB2SValue and
	 * setB2SValue.
	 */
	public static final String UUID = "uuid";
	public static final String PASSWORD = "password";
	public static final String USERID = "userid";
	public static final String TOKEN = "token";
	public static final String DEVICEID = "deviceid";

	public String getB2SValue(String column) {
		String s = null;

		// Reads one row with no ordering; returns null when the table is empty or the column value
		// is null.
		Cursor c = db.query(false, B2S_DATA, new String[] { column }, null, null, null, null, null, "1");
		try {
			if (c.moveToNext()) {
				s = c.getString(0);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return s;
	}

	public void setB2SValue(String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		// Updates row 1 only; if that row does not exist, a new row holding just this column is
		// inserted, and on a table that has never held rows SQLite gives it _id 1.
		int nrows = db.update(B2S_DATA, cv, ID_COL + "=1", null);
		Log.i(TAG, "B2S_DATA set " + column + " rows " + nrows);
		if (nrows == 0) {
			if (db.insert(B2S_DATA, null, cv) == -1) {
				Log.i(TAG, "B2S_DATA error on insert");
			} else {
				Log.i(TAG, "B2S_DATA row inserted");
			}
		}
	}

	/**
	 * Stamps the gift in memory and then upserts its row: update first, and insert with the gift's
	 * id only when no row matched.
	 */
	public void setGiftUsedNow(Gift gift) {
		Date d = new Date();
		gift.setDateTimeLastUsed(d);
		ContentValues values = new ContentValues();
		values.put(GIFT_LAST_USED_COL, d.getTime());
		int count = db.update(GIFT_TABLE_NAME, values, ID_COL + "=?", new String[] { gift.getId() + "" });
		if (count == 0) {
			// gift is not found in the database => insert
			values.put(ID_COL, gift.getId());
			db.insert(GIFT_TABLE_NAME, null, values);
		}
	}

	/**
	 * Returns every stored gift id with its last-used time; gifts never used are absent.
	 */
	public Hashtable<Long, Date> getGiftUsedDates() {
		Hashtable<Long, Date> res;
		Cursor c = null;
		try {
			res = new Hashtable<Long, Date>();
			c = db.query(GIFT_TABLE_NAME, GIFT_COLUMNS, null, null, null, null, null);
			Hashtable<String, Integer> columnIndexes = getColumnIndexes(c);
			while (c.moveToNext()) {
				res.put(c.getLong(columnIndexes.get(ID_COL)), new Date(c.getLong(columnIndexes.get(GIFT_LAST_USED_COL))));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return res;
	}

	/**
	 * Reads the whole table on each call and returns the epoch time (0 ms) for a gift that has
	 * never been used.
	 */
	public Date getGiftUsedDate(long giftId) {
		Hashtable<Long, Date> dates = getGiftUsedDates();
		return dates.containsKey(giftId) ? dates.get(giftId) : new Date(0);
	}
}
