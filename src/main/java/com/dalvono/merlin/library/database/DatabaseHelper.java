/*
 * Stores recorded trend sessions in SQLite, each as a begin and end time in seconds plus a
 * parameter bitmask, alongside per-parameter binary record files in the app files directory that
 * are keyed by the session's begin time. One shared instance inserts sessions and answers range,
 * total-length and oldest-time queries. When the total recorded length passes a limit, it removes
 * the oldest sessions together with their files. A separate pair of tables holds per-device
 * session summaries and their per-parameter min, average, max and last values. Registered
 * listeners hear about inserts, trims and full clears, and generateCSV joins session rows with
 * their record files into one exportable CSV file.
 */
package com.dalvono.merlin.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.SparseArray;

import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.trend.FileParameter;
import com.dalvono.merlin.library.trend.ParameterSummary;
import com.dalvono.merlin.library.trend.SessionSummary;
import com.dalvono.merlin.library.trend.TrendProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String	TAG							= "DatabaseHelper";

	static final String			DATABASE_NAME				= "merlin.db";
	static final int			DATABASE_VERSION			= 6;

	public static final String	TREND_TABLE_NAME			= "trend";
	public static final String	SESSION_ID					= "sessionId";
	public static final String	TS_BEGIN					= "tsBegin";
	public static final String	TS_END						= "tsEnd";
	public static final String	PARAM_TYPE_MASK				= "paramType";

	public static final int		INDEX_SESSION_ID			= 0;
	public static final int		INDEX_TS_BEGIN				= 1;
	public static final int		INDEX_TS_END				= 2;
	public static final int		INDEX_PARAM_TYPE_MASK		= 3;

	/**
	 * Number of projected columns, used to size sProjection.
	 */
	public static final int		INDEX_MAX					= INDEX_PARAM_TYPE_MASK + 1;

	/**
	 * Column order matches the INDEX_ constants, so cursors queried with this projection are read
	 * by those indexes, e.g. getLong(INDEX_TS_END) reads tsEnd.
	 */
	public static String[]		sProjection;
	static {
		sProjection = new String[INDEX_MAX];
		sProjection[INDEX_SESSION_ID] = SESSION_ID;
		sProjection[INDEX_TS_BEGIN] = TS_BEGIN;
		sProjection[INDEX_TS_END] = TS_END;
		sProjection[INDEX_PARAM_TYPE_MASK] = PARAM_TYPE_MASK;
	}

	/**
	 * One row per device session summary; paramsummary rows point back to this table's primary key
	 * through fkSessionSummaryId.
	 */
	private static final String	TABLE_SESSION_SUMMARY				= "sessionsummary";
	private static final String	COLUMN_SESSION_SUMMARY_ID			= "sessionsummaryId";
	private static final String	COLUMN_SERIAL_NO					= "deviceSerialNo";
	private static final String	COLUMN_SESSION_ID					= "deviceSessionId";
	private static final String	COLUMN_DURATION						= "duration";
	
	private static final String	TABLE_PARAM_SUMMARY					= "paramsummary";
	private static final String	COLUMN_PARAM_SUMMARY_ID				= "paramsummaryId";
	private static final String	FK_COLUMN_SESSION_SUMMARY_ID			= "fkSessionSummaryId";
	private static final String	COLUMN_PARAM_TYPE					= "paramType";
	/**
	 * Min, avg, max and last are stored as TEXT columns and read back with getString.
	 */
	private static final String	COLUMN_MIN							= "min";
	private static final String	COLUMN_AVG							= "avg";
	private static final String	COLUMN_MAX							= "max";
	private static final String	COLUMN_LAST							= "last";
	
	public static final boolean	INSERT_DUMMY_DATA	= false;
	public static final int		DUMMY_DATA_COUNT	= 10;
	public static final int		DUMMY_DATA_LENGTH	= 60 * 60;					// Seconds
	public static final int		DUMMY_DATA_GAP		= 150;						// Seconds

	private static DatabaseHelper sInstance;
	/**
	 * Each statement is compiled on first use and reused on every later call.
	 */
	SQLiteStatement mSqlLength;
	SQLiteStatement mSqlOldestTs;
	SQLiteStatement mSqlClearAll;

	/**
	 * Private so callers go through getInstance; the context supplies the files directory and
	 * string resources.
	 */
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	@Override
	public void onCreate(final SQLiteDatabase sqLiteDatabase) {
		createTrendTable(sqLiteDatabase);
		createSessionSummaryTable(sqLiteDatabase);
		createParamSummaryTable(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
		// A version 5 database loses its session summary table, which is then recreated below with
		// the current columns; the trend table is never touched on upgrade.
		if (oldVersion == 5){
			String dropTableCommand = "DROP TABLE IF EXISTS " + TABLE_SESSION_SUMMARY;
			sqLiteDatabase.execSQL(dropTableCommand);
		}
		// Example: from version 4 both summary tables are created; from 5 sessionsummary is
		// recreated while an existing paramsummary survives, because creation uses IF NOT EXISTS.
		if (oldVersion < 6) {
			// Adding sessionsummary and paramsummary tables after version 5 of database
			createSessionSummaryTable(sqLiteDatabase);
			createParamSummaryTable(sqLiteDatabase);
		}
	}

	private void createTrendTable(SQLiteDatabase sqLiteDatabase){
		// sessionId is an autoincrement key, but record files and trimming are keyed by tsBegin
		// instead.
		String createTableSql = "CREATE TABLE IF NOT EXISTS " +
				TREND_TABLE_NAME +
				" (" + SESSION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				TS_BEGIN + " INTEGER NOT NULL," +
				TS_END + " INTEGER NOT NULL," +
				PARAM_TYPE_MASK + " INTEGER NOT NULL)";

		sqLiteDatabase.execSQL(createTableSql);
	}

	public void createSessionSummaryTable(SQLiteDatabase sqLiteDatabase){
		String createTableSql = "CREATE TABLE IF NOT EXISTS " +
				TABLE_SESSION_SUMMARY +
				" (" + COLUMN_SESSION_SUMMARY_ID + " INTEGER PRIMARY KEY," +
				COLUMN_SERIAL_NO + " INTEGER," +
				COLUMN_SESSION_ID + " INTEGER," +
				COLUMN_DURATION + " INTEGER)";

		sqLiteDatabase.execSQL(createTableSql);
	}

	public void createParamSummaryTable(SQLiteDatabase sqLiteDatabase){
		String createTableSql = "CREATE TABLE IF NOT EXISTS " +
				TABLE_PARAM_SUMMARY +
				" (" + COLUMN_PARAM_SUMMARY_ID + " INTEGER PRIMARY KEY," +
				FK_COLUMN_SESSION_SUMMARY_ID + " INTEGER," +
				COLUMN_PARAM_TYPE + " INTEGER," +
				COLUMN_MIN + " TEXT," +
				COLUMN_AVG + " TEXT," +
				COLUMN_MAX + " TEXT," +
				COLUMN_LAST + " TEXT)";

		sqLiteDatabase.execSQL(createTableSql);
	}

	/**
	 * Lazily creates the single shared helper under the class lock; the context from the first
	 * call is kept and later ones are ignored.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {

		if (sInstance == null) {
			sInstance = new DatabaseHelper(context);
		}
		return sInstance;
	}

	/**
	 * Removes sessions oldest first until the summed duration drops below maxLength, then deletes
	 * their record files and notifies listeners once per removed session. Example: a total of 100
	 * with sessions of 30, 20 and 50 and maxLength 60 leaves 70 after the first removal and 50
	 * after the second, so two sessions go. Nothing happens when the total is at or below
	 * maxLength.
	 */
	public void trimTrend(long maxLength) {
		ArrayList<Long> sessionIds = new ArrayList<Long>();
		long length = getLength();
		if (length > maxLength) {
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(TREND_TABLE_NAME);
			SQLiteDatabase db = getReadableDatabase();

			Cursor cursor = queryBuilder.query(db, sProjection, null, null, null, null, TS_BEGIN);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// The begin time serves as the session key here, matching how record files and the
				// DELETE below are keyed.
				long sessionId = cursor.getLong(INDEX_TS_BEGIN);
				long sessionDuration = cursor.getLong(INDEX_TS_END) - sessionId;
				sessionIds.add(sessionId);
				length -= sessionDuration;
				// The comparison is strict: if removing a session leaves exactly maxLength, the
				// next oldest session is removed too.
				if (length < maxLength) {
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();

			//  Trim database
			if (!sessionIds.isEmpty()) {
				// Builds one DELETE with an OR term per begin time, e.g. tsBegin=100 OR
				// tsBegin=400.
				StringBuilder deleteSessionsWhereClause = new StringBuilder();
				deleteSessionsWhereClause.append("DELETE FROM ");
				deleteSessionsWhereClause.append(TREND_TABLE_NAME);
				deleteSessionsWhereClause.append(" WHERE ");
				deleteSessionsWhereClause.append(TS_BEGIN);
				deleteSessionsWhereClause.append("=");
				deleteSessionsWhereClause.append(sessionIds.get(0));
				for (int i = 1; i < sessionIds.size(); i++) {
					deleteSessionsWhereClause.append(" OR ");
					deleteSessionsWhereClause.append(TS_BEGIN);
					deleteSessionsWhereClause.append("=");
					deleteSessionsWhereClause.append(sessionIds.get(i));
				}
				String sql = deleteSessionsWhereClause.toString();
				SQLiteDatabase dbw = getWritableDatabase();
				dbw.execSQL(sql);
			}

			// Trim Files
			if (!sessionIds.isEmpty()) {
				for (long sessionId : sessionIds) {
					// Doubles the mask from PARAM_FIRST up to PARAM_LAST and deletes whichever
					// parameter files exist for this session.
					for (int mask = ParameterConst.PARAM_FIRST; mask <= ParameterConst.PARAM_LAST; mask = (mask << 1)) {
						File file = getFile(sessionId, mask);
						if (file.exists()) {
							file.delete();
						}
					}
					for (DatabaseListener databaseListener : mDatabaseListeners) {
						databaseListener.onTrimSession();
					}
				}
			}
		}
	}

	/**
	 * Listeners are told only when the insert succeeded, since Android's insert returns -1 on
	 * failure.
	 */
	public void insertSession(long tsBegin, long tsEnd, int paramTypeMask) {
		ContentValues values = new ContentValues();
		values.put(TS_BEGIN, tsBegin);
		values.put(TS_END, tsEnd);
		values.put(PARAM_TYPE_MASK, paramTypeMask);
		long id = getWritableDatabase().insert(TREND_TABLE_NAME, null, values);
		if (-1L != id) {
			for (DatabaseListener databaseListener : mDatabaseListeners) {
				databaseListener.onUpdateSession();
			}
		}
	}

	/**
	 * Selects every session overlapping [begin, end] with boundaries included: a row is dropped
	 * only when it ends before begin or starts after end. Example: for 100..200, a session 50..100
	 * matches and one 201..300 does not. Rows come back ordered by begin time, in sProjection
	 * column order.
	 */
	public synchronized Cursor getTrendBetween(long begin, long end) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TREND_TABLE_NAME);
		String selection = "NOT (" + TS_END + " < " + begin + " OR " + TS_BEGIN + " > " + end + ")";
		return queryBuilder.query(getReadableDatabase(), sProjection, selection, null, null, null, TS_BEGIN);
	}

	/**
	 * Total recorded duration, the sum of tsEnd - tsBegin over all rows; trimTrend compares it
	 * with its limit.
	 */
	public synchronized long getLength() {
		if (null == mSqlLength) {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT sum(");
			sql.append(TS_END);
			sql.append(" - ");
			sql.append(TS_BEGIN);
			sql.append(") FROM ");
			sql.append(TREND_TABLE_NAME);
			mSqlLength = getReadableDatabase().compileStatement(sql.toString());
		}
		return mSqlLength.simpleQueryForLong();
	}

	/**
	 * Earliest begin time over all stored sessions.
	 */
	public synchronized long getOldestTs() {
		if (null == mSqlOldestTs) {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT min(");
			sql.append(TS_BEGIN);
			sql.append(") FROM ");
			sql.append(TREND_TABLE_NAME);
			mSqlOldestTs = getReadableDatabase().compileStatement(sql.toString());
		}
		return mSqlOldestTs.simpleQueryForLong();
	}

	/**
	 * Within this class the key passed is a session's begin time, so the file name comes from the
	 * mask and that time and sits in the files directory.
	 */
	public File getFile(long sessionId, int paramTypeMask) {
		File filesDir = mContext.getFilesDir();
		String path = ParameterConst.buildFileName(paramTypeMask, sessionId);
		return new File(filesDir, path);
	}

	protected final Context					mContext;
	/**
	 * Set semantics keep a listener from being registered twice; adding also ignores null.
	 */
	protected HashSet<DatabaseListener>		mDatabaseListeners	= new HashSet<>();

	public interface DatabaseListener {
		void onUpdateSession();

		void onTrimSession();

		void onClearAll();
	}

	public void addDatabaseListener(DatabaseListener databaseListener) {
		if (null != databaseListener) {
			if (!mDatabaseListeners.contains(databaseListener)) {
				mDatabaseListeners.add(databaseListener);
			}
		}
	}

	public void removeDatabaseListener(DatabaseListener databaseListener) {
		if (mDatabaseListeners.contains(databaseListener)) {
			mDatabaseListeners.remove(databaseListener);
		}
	}

	/**
	 * Empties the trend table and deletes every file in the files directory, including record
	 * files and earlier CSV exports. It then empties both summary tables and notifies listeners
	 * last.
	 */
	public void clearAll() {
		if (null == mSqlClearAll) {
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM ");
			sql.append(TREND_TABLE_NAME);

			mSqlClearAll = getWritableDatabase().compileStatement(sql.toString());
		}
		mSqlClearAll.execute();

		// Delete all files in the app's files directory
		File files[] = mContext.getFilesDir().listFiles();
		for (File file : files) {
			file.delete();
		}

		//Delete summary data
		deleteAllSessionSummaries();

		for (DatabaseListener databaseListener : mDatabaseListeners) {
			databaseListener.onClearAll();
		}
	}

	/**
	 * Writes every stored session, oldest first, and then the current live session into a new
	 * world-readable CSV in the files directory, and returns that file. It returns null if a read
	 * or write fails, after deleting the partial file. Each session gets a header row naming the
	 * fixed columns and the parameters whose files exist, followed by one row per fixed-size
	 * record read in step from those files.
	 */
	public File generateCSV() {
		File csvFile = null;

		Resources resources = mContext.getResources();
		Configuration configuration = resources.getConfiguration();
		// The configured locale drives the short date and medium time formats in each row.
		Locale locale = configuration.locale;

		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, locale);
		DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, locale);

		OutputStreamWriter outputStreamWriter = null;
		Cursor cursor = null;
		SparseArray<InputStream> inputStreams = new SparseArray<InputStream>();

		SparseArray<ByteBuffer> byteBuffers = new SparseArray<ByteBuffer>();

		try {
			// Prepare a stream slot and a record buffer for each parameter saved to file
			for (int index = 0; index < ParameterConst.PARAM_PROPERTIES.size(); index++) {
				int key = ParameterConst.PARAM_PROPERTIES.keyAt(index);
				if (ParameterConst.PARAM_PROPERTIES.valueAt(index).shouldSaveToFile()) {
					inputStreams.put(key, null);
					byteBuffers.put(key, ByteBuffer.allocate(FileParameter.PARAM_SIZE));
				}
			}

			csvFile = File.createTempFile(mContext.getResources().getString(R.string.csv_file_name), ".csv", mContext.getFilesDir());
			csvFile.setReadable(true, false);
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(csvFile));
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(TREND_TABLE_NAME);
			SQLiteDatabase db = getReadableDatabase();
			cursor = queryBuilder.query(db, DatabaseHelper.sProjection, null, null, null, null, DatabaseHelper.TS_BEGIN);
			// Holds the 4-byte header at the start of each record file.
			ByteBuffer buffer = ByteBuffer.allocate(4);
			// Declared outside the loop so the last session's id is still known when the live
			// session is appended.
			long sessionId = 0, tsBegin = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				sessionId = cursor.getLong(DatabaseHelper.INDEX_SESSION_ID);
				tsBegin = cursor.getLong(DatabaseHelper.INDEX_TS_BEGIN);
				String sessionIdString = String.valueOf(sessionId);
				outputStreamWriter.write(resources.getString(R.string.csv_session_heading));
				outputStreamWriter.write(',');
				outputStreamWriter.write(resources.getString(R.string.csv_index_heading));
				outputStreamWriter.write(',');
				outputStreamWriter.write(resources.getString(R.string.csv_timestamp_heading));
				outputStreamWriter.write(',');
				outputStreamWriter.write(resources.getString(R.string.csv_date_heading));
				outputStreamWriter.write(',');
				outputStreamWriter.write(resources.getString(R.string.csv_time_heading));
				outputStreamWriter.write(',');
				SparseArray<File> files = new SparseArray<File>();
				SparseArray<Integer> fileIndexes = new SparseArray<Integer>();
				SparseArray<Integer> bytesRead = new SparseArray<Integer>();
				for (int index = 0; index < ParameterConst.PARAM_PROPERTIES.size(); index++) {
					int key = ParameterConst.PARAM_PROPERTIES.keyAt(index);
					if (ParameterConst.PARAM_PROPERTIES.valueAt(index).shouldSaveToFile()) {
						// Files are looked up by begin time, the same key trimTrend uses.
						files.put(key, getFile(tsBegin, key));
						if (files.get(key).exists()) {
							outputStreamWriter.write(ParameterConst.PARAM_PROPERTIES.get(key).getLabel());
							outputStreamWriter.write(',');
							fileIndexes.put(key, 0);
							inputStreams.put(key, new BufferedInputStream(new FileInputStream(files.get(key))));
							// Reads the 4-byte header as an int in ByteBuffer's default big-endian
							// order, then preloads the first record; bytesRead holds the byte
							// count, or -1 at end of file.
							inputStreams.get(key).read(buffer.array());
							buffer.rewind();
							fileIndexes.put(key, buffer.getInt());
							bytesRead.put(key, inputStreams.get(key).read(byteBuffers.get(key).array()));
						}
					}
				}
				outputStreamWriter.write('\n');
				int sessionIndex = 0;

				// Rows continue while at least one parameter still has a record; within a row,
				// parameters with no file or at end of file are skipped.
				while (shouldCreateRow(bytesRead)) {
					// tsBegin is in seconds, while Calendar needs milliseconds.
					calendar.setTimeInMillis(tsBegin * 1000);
					outputStreamWriter.write(sessionIdString);
					outputStreamWriter.write(',');
					outputStreamWriter.write(String.valueOf(++sessionIndex));
					outputStreamWriter.write(',');
					outputStreamWriter.write(String.valueOf(tsBegin));
					outputStreamWriter.write(',');
					outputStreamWriter.write(dateFormat.format(calendar.getTime()));
					outputStreamWriter.write(',');
					outputStreamWriter.write(timeFormat.format(calendar.getTime()));
					outputStreamWriter.write(',');
					for (int index = 0; index < ParameterConst.PARAM_PROPERTIES.size(); index++) {
						int key = ParameterConst.PARAM_PROPERTIES.keyAt(index);
						if (ParameterConst.PARAM_PROPERTIES.valueAt(index).shouldSaveToFile()) {
							if (null == bytesRead.get(key) || -1 == bytesRead.get(key)) {
								continue;
							}
							byteBuffers.get(key).rewind();
							// Each record's last two bytes hold a flag read as an unsigned short;
							// with the INVALID bit set, the dash string is written instead of a
							// number.
							byteBuffers.get(key).position(byteBuffers.get(key).capacity() - 2);
							int flag = byteBuffers.get(key).getShort() & 0xFFFF;
							if (ParameterConst.CommonExceptions.INVALID == (flag & ParameterConst.CommonExceptions.INVALID)) {
								outputStreamWriter.write(resources.getString(R.string.dash_dash));
							} else {
								byteBuffers.get(key).rewind();
								// The value is the record's first four bytes as a float; PARAM_PI
								// keeps its fraction while the others are truncated toward zero,
								// e.g. 72.9 becomes 72.
								float f = byteBuffers.get(key).getFloat();
								outputStreamWriter.write((ParameterConst.PARAM_PI == key) ? String.valueOf(f) : String.valueOf((int) f));
							}
							outputStreamWriter.write(',');
						}
					}
					outputStreamWriter.write('\n');

					for (int index = 0; index < ParameterConst.PARAM_PROPERTIES.size(); index++) {
						int key = ParameterConst.PARAM_PROPERTIES.keyAt(index);
						if (ParameterConst.PARAM_PROPERTIES.valueAt(index).shouldSaveToFile()) {
							if (null == bytesRead.get(key) || null == inputStreams.get(key)) {
								continue;
							}
							// Advances every open stream by one record so all parameters stay on
							// the same row.
							bytesRead.put(key, inputStreams.get(key).read(byteBuffers.get(key).array()));
						}
					}
					// Records are two seconds apart: a session starting at 1000 gets rows stamped
					// 1000, 1002, 1004 and so on.
					tsBegin += 2;
				}
				for (int index = 0; index < ParameterConst.PARAM_PROPERTIES.size(); index++) {
					int key = ParameterConst.PARAM_PROPERTIES.keyAt(index);
					if (ParameterConst.PARAM_PROPERTIES.valueAt(index).shouldSaveToFile()) {
						if (null != inputStreams.get(key)) {
							inputStreams.get(key).close();
							// Clearing the slot keeps the finally block from closing the stream a
							// second time.
							inputStreams.put(key, null);
						}
					}
				}
				// Two blank lines separate one session's block from the next.
				outputStreamWriter.write('\n');
				outputStreamWriter.write('\n');
				cursor.moveToNext();
			}
			// The live session is numbered one past the last stored session id, or 1 when the
			// table is empty.
			TrendProvider.getInstance().getCurrentSession().writeToCsv(sessionId + 1, outputStreamWriter);
			outputStreamWriter.flush();
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			// The partial file is dropped, so no truncated CSV is handed out.
			if (null != csvFile) {
				csvFile.delete();
				csvFile = null;
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to generate CSV file", e);
			if (null != csvFile) {
				csvFile.delete();
				csvFile = null;
			}
		} finally {
			// Releases the cursor, the writer and any record streams an exception left open.
			if (null != cursor) {
				cursor.close();
			}
			if (null != outputStreamWriter) {
				try {
					outputStreamWriter.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			for (int index = 0; index < ParameterConst.PARAM_PROPERTIES.size(); index++) {
				int key = ParameterConst.PARAM_PROPERTIES.keyAt(index);
				if (ParameterConst.PARAM_PROPERTIES.valueAt(index).shouldSaveToFile()) {
					if (null != inputStreams.get(key)) {
						try {
							inputStreams.get(key).close();
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
			}
		}

		return csvFile;
	}

	/**
	 * True when any entry is not -1, so a short final read still yields a row; an empty array
	 * yields false.
	 */
	public boolean shouldCreateRow(SparseArray<Integer> bytesRead) {
		boolean hasRecords = false;
		for (int index = 0; index < bytesRead.size(); index++) {
			if (-1 != bytesRead.valueAt(index)) {
				hasRecords = true;
				break;
			}
		}
		return hasRecords;
	}
	
	/**
	 * Inserts the session row, then one paramsummary row per parameter that points at the new
	 * primary key. If the session insert returns -1, no parameter rows are written. Each insert is
	 * a separate statement.
	 */
	public void addSessionSummary(SessionSummary sessionSummary){
		SQLiteDatabase sqLiteDatabase = getWritableDatabase ();
	        
		//Put Session summary details
		ContentValues sessionSummaryValues = new ContentValues();
		sessionSummaryValues.put(COLUMN_SERIAL_NO,sessionSummary.getSerialNumber());
		sessionSummaryValues.put(COLUMN_SESSION_ID, sessionSummary.getSessionId());
		sessionSummaryValues.put(COLUMN_DURATION, sessionSummary.getDuration());

		long primaryKey = sqLiteDatabase.insert(TABLE_SESSION_SUMMARY, null, sessionSummaryValues);
		
		// If session record was inserted then insert individual parameter values of the session
		if(primaryKey!=-1){
			for (ParameterSummary paramSummary : sessionSummary.getParamSummaryList()) {
				ContentValues paramSummaryValues = new ContentValues();
				paramSummaryValues.put(FK_COLUMN_SESSION_SUMMARY_ID, primaryKey);
				paramSummaryValues.put(COLUMN_PARAM_TYPE, paramSummary.getParamType());
				paramSummaryValues.put(COLUMN_MIN, paramSummary.getMin());
				paramSummaryValues.put(COLUMN_AVG, paramSummary.getAvg());
				paramSummaryValues.put(COLUMN_MAX, paramSummary.getMax());
				paramSummaryValues.put(COLUMN_LAST, paramSummary.getLast());
				sqLiteDatabase.insert (TABLE_PARAM_SUMMARY, null, paramSummaryValues);
			}
		}
	}
	
	public ArrayList<SessionSummary> getAllSessionSummariesFor(long serialNumber){
		// The serial number is embedded as a quoted literal; the matching summaries come back with
		// their parameter lists filled in.
		String sql = "SELECT * FROM " + TABLE_SESSION_SUMMARY + " WHERE " + COLUMN_SERIAL_NO + " = \"" + serialNumber + "\"";
		return getSessionSummaries(sql);
	}
	
	/**
	 * Returns the highest device session id among this serial number's summaries, not the row key,
	 * or -1 when there are none. Example: ids 3, 7 and 5 give 7.
	 */
	public int getMostRecentSessionSummaryId(long serialNumber){
		int mostRecentSessionSummaryId = -1;
		ArrayList<SessionSummary> sessionSummaryList = getAllSessionSummariesFor(serialNumber);
		if(sessionSummaryList.size() > 0 ){
			SessionSummary mostRecentSessionSummary = Collections.max(sessionSummaryList, new Comparator<SessionSummary>() {
				@Override
				public int compare(SessionSummary lhs, SessionSummary rhs) {
					return Integer.valueOf(lhs.getSessionId()).compareTo(rhs.getSessionId()) ;
				}
			});
			mostRecentSessionSummaryId = mostRecentSessionSummary.getSessionId();
		}
		return mostRecentSessionSummaryId;
	}
	
	/**
	 * Runs the given SQL, then for each row queries the paramsummary rows whose foreign key equals
	 * that row's primary key. The SQL must therefore return the summary id, serial, session id and
	 * duration columns.
	 */
	public ArrayList<SessionSummary> getSessionSummaries(String sql){
		ArrayList<SessionSummary> sessionSummaryList = new ArrayList<>();
		SQLiteDatabase sqLiteDatabase = getWritableDatabase ();
		Cursor sessionSummaryRow = sqLiteDatabase.rawQuery(sql, null);
	    try{
		    if (sessionSummaryRow.moveToFirst()) {
		    	do {
		    		ArrayList<ParameterSummary> paramSummaryList = new ArrayList<>();
		    		Cursor paramSummaryRow = sqLiteDatabase.rawQuery ("SELECT * FROM " + TABLE_PARAM_SUMMARY + " WHERE " + FK_COLUMN_SESSION_SUMMARY_ID + " = \"" +
		    				sessionSummaryRow.getLong (sessionSummaryRow.getColumnIndex (COLUMN_SESSION_SUMMARY_ID)) + "\"", null);

		    		try{
			    		if (paramSummaryRow.moveToFirst()) {
					    	do {
					    		// Columns are read by name, so their position in the table does
					    		// not matter.
					    		paramSummaryList.add (new ParameterSummary(paramSummaryRow.getInt(paramSummaryRow.getColumnIndex(COLUMN_PARAM_TYPE)),
								    			paramSummaryRow.getString(paramSummaryRow.getColumnIndex(COLUMN_MIN)), paramSummaryRow.getString(paramSummaryRow.getColumnIndex(COLUMN_MAX)),
								    			paramSummaryRow.getString(paramSummaryRow.getColumnIndex(COLUMN_AVG)), paramSummaryRow.getString(paramSummaryRow.getColumnIndex(COLUMN_LAST))));
					    			} 
					    	while (paramSummaryRow.moveToNext());
					    }
			    	}
			    	finally {
			    		if(paramSummaryRow != null) {
			    			paramSummaryRow.close();
			    		}
			    	}
					    	
			    	sessionSummaryList.add(new SessionSummary(sessionSummaryRow.getLong(sessionSummaryRow.getColumnIndex (COLUMN_SERIAL_NO)),
			    			sessionSummaryRow.getInt(sessionSummaryRow.getColumnIndex(COLUMN_SESSION_ID)), sessionSummaryRow.getInt (sessionSummaryRow.getColumnIndex (COLUMN_DURATION)),
			    			paramSummaryList));
			    	
		    		} 
		    	while (sessionSummaryRow.moveToNext());
		    }
	    
	    }
	    finally {
	    	if(sessionSummaryRow != null) {
	    		sessionSummaryRow.close();
	    	}
	    }
		
		return sessionSummaryList;
	}
	
	/**
	 * Empties both summary tables but keeps them; trend rows and record files are left alone.
	 */
	public void deleteAllSessionSummaries(){
		SQLiteDatabase db = this.getWritableDatabase(); 
		db.execSQL("DELETE FROM " + TABLE_SESSION_SUMMARY);
		db.execSQL("DELETE FROM " + TABLE_PARAM_SUMMARY);
	}

}
