/*
 * Stores the app's local SQLite data: four timestamped block-log tables, plus browser tables for
 * tab state, per-tab back lists, history, bookmarks and typed-address suggestions. Each database
 * access locks on the shared static dbManager, opens the database through it, runs its statement
 * or query, and closes the cursor and database in finally. SetDBManager must therefore run before
 * any other call. Log and history rows carry "yyyy-MM-dd HH:mm:ss" text dates, so range filters
 * and three-month purges work by plain string comparison. Several deletes also call xkSafeFileMan
 * with the same id or name. Check-then-write pairs such as hasBookMark followed by an insert take
 * the lock twice, not once.
 */
package com.zenrarex.xkguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenrarex.xkbrowser.xkSafeFileMan;
import com.zenrarex.xkbrowser.xkStruct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class xkDBMan {
	/**
	 * Serves as both the open-helper and the monitor that every database block synchronizes on. It
	 * stays null until SetDBManager runs, and synchronizing on null throws NullPointerException.
	 */
	public static DBManager dbManager;

	/**
	 * Builds a new helper each time it is called. Calling it again also replaces the lock object,
	 * so a thread still inside a block on the old instance does not exclude callers that lock the
	 * new one.
	 */
	public static void SetDBManager(Context context) {
		dbManager = new DBManager(context);
	}

	/**
	 * Clears all nine tables one after another, with each call taking and releasing the lock on
	 * its own. The whole wipe is not atomic: a failure in one table is printed inside that call,
	 * and the following tables are still cleared.
	 */
	public static void DeleteAllDB() {
		DeleteBlockAppDB();
		DeleteBlockMovieDB();
		DeleteBlockSiteDB();
		DeleteBlockUccDB();
		DeleteAllState();
		DeleteAllBackList();
		DeleteAllHistory();
		DeleteAllBookMark();
		DeleteAllAutoUrl();
	}

	/**
	 * Passed to Calendar.add on the MONTH field, so every cutoff and default query window reaches
	 * back three calendar months from now.
	 */
	static private int retentionMonthOffset = -3;

	/**
	 * Deletes BlockAppLog rows dated before midnight at the start of the day three months ago. It
	 * returns false only when execSQL throws.
	 */
	public static Boolean DeleteAppLogThreeMonthAgo() {
		String strTableName = "BlockAppLog";
		String dbColumnName = "Date";

		SimpleDateFormat dauTime = new SimpleDateFormat("yyyy-MM-dd");

		Calendar mon3 = Calendar.getInstance();
		// Calendar.add keeps the day of the month where it can. From any day in May, the cutoff
		// falls on the same day in February, and the year drops by one when the move crosses
		// January.
		mon3.add(Calendar.MONTH, retentionMonthOffset);
		String startDay = dauTime.format(mon3.getTime());

		// Stored dates are zero-padded "yyyy-MM-dd HH:mm:ss" text, so the SQL "<" below compares
		// them as strings in chronological order. Adding midnight keeps every row from the cutoff
		// day itself.
		startDay += " 00:00:00";

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				// The only values put into the SQL text are the fixed table and column names and
				// the date built above.
				databaseLocal.execSQL(String.format("DELETE FROM %s WHERE %s < '%s'", strTableName, dbColumnName, startDay));
			} catch (SQLException e) {
				e.printStackTrace();
				// This return runs the finally block first, so the database is still closed on
				// failure.
				return false;
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
		return true;
	}

	/**
	 * Works like the app-log purge, but on BlockMovieLog. It returns false only if the DELETE
	 * throws.
	 */
	public static Boolean DeleteMovieLogThreeMonthAgo() {
		String strTableName = "BlockMovieLog";
		String dbColumnName = "Date";

		SimpleDateFormat dauTime = new SimpleDateFormat("yyyy-MM-dd");

		Calendar mon3 = Calendar.getInstance();
		mon3.add(Calendar.MONTH, retentionMonthOffset);
		String startDay = dauTime.format(mon3.getTime());

		startDay += " 00:00:00";

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM %s WHERE %s < '%s'", strTableName, dbColumnName, startDay));
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
		return true;
	}

	/**
	 * Works like the app-log purge, but on BlockSiteLog, with the same three-month midnight
	 * cutoff.
	 */
	public static Boolean DeleteSiteLogThreeMonthAgo() {
		String strTableName = "BlockSiteLog";
		String dbColumnName = "Date";

		SimpleDateFormat dauTime = new SimpleDateFormat("yyyy-MM-dd");

		Calendar mon3 = Calendar.getInstance();
		mon3.add(Calendar.MONTH, retentionMonthOffset);
		String startDay = dauTime.format(mon3.getTime());

		startDay += " 00:00:00";

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM %s WHERE %s < '%s'", strTableName, dbColumnName, startDay));
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
		return true;
	}

	/**
	 * Works like the app-log purge, but on BlockUccLog.
	 */
	public static Boolean DeleteUccLogThreeMonthAgo() {
		String strTableName = "BlockUccLog";
		String dbColumnName = "Date";

		SimpleDateFormat dauTime = new SimpleDateFormat("yyyy-MM-dd");

		Calendar mon3 = Calendar.getInstance();
		mon3.add(Calendar.MONTH, retentionMonthOffset);
		String startDay = dauTime.format(mon3.getTime());

		startDay += " 00:00:00";

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM %s WHERE %s < '%s'", strTableName, dbColumnName, startDay));
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
		return true;
	}

	/**
	 * Adds one BlockSiteLog row stamped with the current local time. fileHash goes to Hash and
	 * fileStatus to Url. Insert failures are logged and printed, and the caller is not told.
	 */
	public static void InsertXSiteInfo(String fileHash, String fileStatus) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				// Uses the same fixed-width format that the range queries and purges compare
				// against as text.
				String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				ContentValues values = new ContentValues();
				values.put("Hash", fileHash);
				values.put("Url", fileStatus);
				values.put("Date", dateTime); // 시간
				databaseLocal.insertOrThrow("BlockSiteLog", null, values);
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Sets the number of rows in one page for all four log readers. It is also the amount
	 * subtracted from the caller's offset to get the SQL skip count.
	 */
	private static int pageSize = 20;

	/**
	 * Reads one page of site logs from the default window: three months ago through today, both as
	 * whole days.
	 */
	public static ArrayList<Common.XSiteLogData> GetBlockSiteLogData(int offset) {
		// 기본 : 3개월 로그보관
		SimpleDateFormat dauTime = new SimpleDateFormat("yyyy-MM-dd");
		Date month = new Date();
		String endDay = dauTime.format(month);

		Calendar mon3 = Calendar.getInstance();
		mon3.add(Calendar.MONTH, retentionMonthOffset);
		String startDay = dauTime.format(mon3.getTime());

		return GetBlockSiteLogData(startDay, endDay, offset);
	}

	/**
	 * Returns site-log rows dated within startDay..endDay, newest first. It returns an empty list
	 * when nothing matches or when the query throws. startDay and endDay must be "yyyy-MM-dd".
	 */
	public static ArrayList<Common.XSiteLogData> GetBlockSiteLogData(String startDay, String endDay, int offset) {
		ArrayList<Common.XSiteLogData> logList = new ArrayList<Common.XSiteLogData>();

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				// Widens the date bounds to full days so that both end days match. For example,
				// "…-01" to "…-07" becomes 00:00:00 on the 1st through 23:59:59 on the 7th.
				startDay = startDay + " 00:00:00";
				endDay = endDay + " 23:59:59";

				databaseLocal = dbManager.getReadableDatabase();
				// The offset is taken as the end of the wanted page. With pageSize 20, offset 20
				// gives LIMIT 0,20 (the newest 20 rows) and offset 40 gives LIMIT 20,20.
				c = databaseLocal.rawQuery(
						String.format(
								"SELECT Hash, Url, Date FROM BlockSiteLog WHERE Date >= ? AND Date <= ? ORDER BY Date DESC LIMIT %d,%d",
								offset - pageSize, pageSize), new String[] { startDay, endDay });

				if (c != null) {
					// Returning here still runs finally, which closes the cursor and the database.
					if (c.getCount() == 0)
						return logList;

					while (c.moveToNext()) {
						Common.XSiteLogData xSiteLogData = new Common.XSiteLogData();

						// Copies Url into siteLogUrl and Hash into siteLogTitle. Insert stores
						// fileStatus in Url and fileHash in Hash.
						xSiteLogData.siteLogUrl = c.getString(c.getColumnIndex("Url"));
						xSiteLogData.siteLogTitle = c.getString(c.getColumnIndex("Hash"));
						xSiteLogData.siteLogTime = c.getString(c.getColumnIndex("Date"));
						logList.add(xSiteLogData);
					}
				}
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return logList;
	}

	/**
	 * Empties BlockSiteLog completely. It is called by DeleteAllDB.
	 */
	public static void DeleteBlockSiteDB() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL("DELETE FROM 'BlockSiteLog'");
				// VACUUM rebuilds the database file, so the space freed by the bulk delete is
				// returned to the file system.
				databaseLocal.execSQL("VACUUM");
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Adds one BlockMovieLog row with the current local timestamp. fileStatus goes to Path, and
	 * the other arguments go to their matching columns.
	 */
	public static void InsertXMovieInfo(String fileHash, String fileStatus, String filePackage, String fileLabel) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				ContentValues values = new ContentValues();
				values.put("Hash", fileHash);
				values.put("PackageName", filePackage);
				values.put("LabelName", fileLabel);
				values.put("Date", dateTime); // 날짜
				values.put("Path", fileStatus);
				databaseLocal.insertOrThrow("BlockMovieLog", null, values);
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Reads one page of movie logs for the default three-month window, using the same day bounds
	 * as the site-log reader.
	 */
	public static ArrayList<Common.XMovieLogData> GetBlockMovieLogData(int offset) {
		// 기본 : 3개월 로그보관
		SimpleDateFormat dauTime = new SimpleDateFormat("yyyy-MM-dd");
		Date month = new Date();
		String endDay = dauTime.format(month);

		Calendar mon3 = Calendar.getInstance();
		mon3.add(Calendar.MONTH, retentionMonthOffset);
		String startDay = dauTime.format(mon3.getTime());

		return GetBlockMovieLogData(startDay, endDay, offset);
	}

	/**
	 * Returns movie-log rows within the given day range, newest first, one page at a time. The
	 * result is empty when there are no rows or the query fails.
	 */
	public static ArrayList<Common.XMovieLogData> GetBlockMovieLogData(String startDay, String endDay, int offset) {
		ArrayList<Common.XMovieLogData> logList = new ArrayList<Common.XMovieLogData>();

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				startDay = startDay + " 00:00:00";
				endDay = endDay + " 23:59:59";

				databaseLocal = dbManager.getReadableDatabase();
				// Uses the same paging arithmetic as the site-log query. For example, offset 60
				// skips 40 rows and returns the next 20.
				c = databaseLocal.rawQuery(
						String.format(
								"SELECT Hash, Path, PackageName,LabelName, Date FROM BlockMovieLog WHERE Date >= ? AND Date <= ? ORDER BY Date DESC LIMIT %d,%d",
								offset - pageSize, pageSize), new String[] { startDay, endDay });

				if (c != null) {
					if (c.getCount() == 0)
						return logList;

					while (c.moveToNext()) {
						Common.XMovieLogData xMovieLogData = new Common.XMovieLogData();

						// Maps the columns onto fields with different names: LabelName to
						// movieLogUrl, PackageName to movieLogTitle, Hash to movieLogCategory, and
						// Path (the fileStatus argument of insert) to movieLogReason.
						xMovieLogData.movieLogUrl = c.getString(c.getColumnIndex("LabelName"));
						xMovieLogData.movieLogTitle = c.getString(c.getColumnIndex("PackageName"));
						xMovieLogData.movieLogTime = c.getString(c.getColumnIndex("Date"));
						xMovieLogData.movieLogCategory = c.getString(c.getColumnIndex("Hash"));
						xMovieLogData.movieLogReason = c.getString(c.getColumnIndex("Path"));

						logList.add(xMovieLogData);
					}
				}
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return logList;
	}

	/**
	 * Removes every BlockMovieLog row, then compacts the file with VACUUM.
	 */
	public static void DeleteBlockMovieDB() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL("DELETE FROM 'BlockMovieLog'");
				databaseLocal.execSQL("VACUUM");
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Adds a BlockUccLog row. fileHash is stored in OriUrl and fileStatus in LabelName, with the
	 * current local time as Date.
	 */
	public static void InsertXUccInfo(String fileHash, String fileStatus) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				ContentValues values = new ContentValues();
				values.put("OriUrl", fileHash);
				values.put("LabelName", fileStatus);
				values.put("Date", dateTime); // 시간
				databaseLocal.insertOrThrow("BlockUccLog", null, values);
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Reads one page of UCC logs from three months ago through the end of today.
	 */
	public static ArrayList<Common.XUccLogData> GetBlockUccLogData(int offset) {
		// 기본 : 3개월 로그보관
		SimpleDateFormat dauTime = new SimpleDateFormat("yyyy-MM-dd");
		Date month = new Date();
		String endDay = dauTime.format(month);

		Calendar mon3 = Calendar.getInstance();
		mon3.add(Calendar.MONTH, retentionMonthOffset);
		String startDay = dauTime.format(mon3.getTime());

		return GetBlockUccLogData(startDay, endDay, offset);
	}

	/**
	 * Returns BlockUccLog rows in the day range, newest first. On failure it returns whatever has
	 * been collected so far, which is usually an empty list.
	 */
	public static ArrayList<Common.XUccLogData> GetBlockUccLogData(String startDay, String endDay, int offset) {
		ArrayList<Common.XUccLogData> logList = new ArrayList<Common.XUccLogData>();

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				startDay = startDay + " 00:00:00";
				endDay = endDay + " 23:59:59";

				databaseLocal = dbManager.getReadableDatabase();
				// Applies LIMIT (offset - 20), 20, as in the other log readers.
				c = databaseLocal.rawQuery(
						String.format(
								"SELECT OriUrl, LabelName, Date FROM BlockUccLog WHERE Date >= ? AND Date <= ? ORDER BY Date DESC LIMIT %d,%d",
								offset - pageSize, pageSize), new String[] { startDay, endDay });

				if (c != null) {
					if (c.getCount() == 0)
						return logList;

					while (c.moveToNext()) {
						Common.XUccLogData xUccLogData = new Common.XUccLogData();

						// Maps LabelName to uccLogTitle and OriUrl to uccLogUrl.
						xUccLogData.uccLogTitle = c.getString(c.getColumnIndex("LabelName"));
						xUccLogData.uccLogUrl = c.getString(c.getColumnIndex("OriUrl"));
						xUccLogData.uccLogTime = c.getString(c.getColumnIndex("Date"));
						logList.add(xUccLogData);
					}
				}
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return logList;
	}

	/**
	 * Deletes every UCC log row and then runs VACUUM on the file.
	 */
	public static void DeleteBlockUccDB() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL("DELETE FROM 'BlockUccLog'");
				databaseLocal.execSQL("VACUUM");
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Adds a BlockAppLog row for a package, stamped with the current local time. Failures are only
	 * logged.
	 */
	public static void InsertXAppInfo(String fileHash, String filePackage, String fileLabel) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				ContentValues values = new ContentValues();
				values.put("Hash", fileHash);
				values.put("PackageName", filePackage);
				values.put("LabelName", fileLabel);
				values.put("Date", dateTime); // 시간
				databaseLocal.insertOrThrow("BlockAppLog", null, values);
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Reads one page of app logs for the default three-month window.
	 */
	public static ArrayList<Common.XAppLogData> GetBlockAppLogData(int offset) {
		// 기본 : 3개월 로그보관
		SimpleDateFormat dauTime = new SimpleDateFormat("yyyy-MM-dd");
		Date month = new Date();
		String endDay = dauTime.format(month);

		Calendar mon3 = Calendar.getInstance();
		mon3.add(Calendar.MONTH, retentionMonthOffset);
		String startDay = dauTime.format(mon3.getTime());

		return GetBlockAppLogData(startDay, endDay, offset);
	}

	/**
	 * Returns app-log rows in the inclusive day range, newest first. Hash is stored in this table
	 * but is not read here.
	 */
	public static ArrayList<Common.XAppLogData> GetBlockAppLogData(String startDay, String endDay, int offset) {
		ArrayList<Common.XAppLogData> logList = new ArrayList<Common.XAppLogData>();

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				startDay = startDay + " 00:00:00";
				endDay = endDay + " 23:59:59";

				databaseLocal = dbManager.getReadableDatabase();
				// Uses the same LIMIT (offset - pageSize), pageSize paging as the other three log
				// readers.
				c = databaseLocal.rawQuery(
						String.format(
								"SELECT PackageName, LabelName, Date FROM BlockAppLog WHERE Date >= ? AND Date <= ? ORDER BY Date DESC LIMIT %d,%d",
								offset - pageSize, pageSize), new String[] { startDay, endDay });

				if (c != null) {
					if (c.getCount() == 0)
						return logList;

					while (c.moveToNext()) {
						Common.XAppLogData xAppLogData = new Common.XAppLogData();

						// Fills the package name, the label and the timestamp string exactly as
						// stored.
						xAppLogData.appLogPackage = c.getString(c.getColumnIndex("PackageName"));
						xAppLogData.appLogName = c.getString(c.getColumnIndex("LabelName"));
						xAppLogData.appLogTime = c.getString(c.getColumnIndex("Date"));

						logList.add(xAppLogData);
					}
				}
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return logList;
	}

	/**
	 * Clears BlockAppLog and compacts the database file.
	 */
	public static void DeleteBlockAppDB() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL("DELETE FROM 'BlockAppLog'");
				databaseLocal.execSQL("VACUUM");
			} catch (SQLiteException sql) {
				Log.e("xkSafe", sql.getMessage());
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Adds a tab-state row. Id is assigned by AUTOINCREMENT, so data.index is neither read nor
	 * updated here. SelectRecentState can find the new row's id afterwards.
	 */
	public static void InsertState(xkStruct.StateTabListData data) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;

			try {
				databaseLocal = dbManager.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("Title", data.title);
				values.put("URL", data.url);
				// The Desktop column holds data.state as an integer.
				values.put("Desktop", data.state);

				databaseLocal.insertOrThrow("xkState", null, values);
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Loads one tab-state row by Id. It returns null when the row is absent or the query throws.
	 */
	public static xkStruct.StateTabListData SelectStateData(int id) {
		xkStruct.StateTabListData data = null;

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				// Since id is an int formatted with %d, only digits can enter the SQL text.
				c = databaseLocal.rawQuery(
						String.format("SELECT Id, URL, Title, Desktop FROM xkState WHERE  Id=%d", id), null);

				if (c != null) {
					if (c.getCount() == 0)
						return null;

					if (c.moveToFirst()) {
						data = new xkStruct.StateTabListData();

						data.index = c.getInt(c.getColumnIndex("Id"));

						data.url = c.getString(c.getColumnIndex("URL"));
						data.title = c.getString(c.getColumnIndex("Title"));
						data.state = c.getInt(c.getColumnIndex("Desktop"));
					}
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return data;
	}

	/**
	 * Returns all tab-state rows in ascending Id order, which is insertion order under
	 * AUTOINCREMENT. The list is empty on no rows or on error.
	 */
	public static ArrayList<xkStruct.StateTabListData> SelectAllState() {
		ArrayList<xkStruct.StateTabListData> list = new ArrayList<xkStruct.StateTabListData>();
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery(String.format("SELECT Id, URL, Title, Desktop FROM xkState ORDER BY Id ASC"),
						null);

				if (c != null) {
					if (c.getCount() == 0)
						return list;

					while (c.moveToNext()) {
						xkStruct.StateTabListData data = new xkStruct.StateTabListData();
						data.index = c.getInt(c.getColumnIndex("Id"));

						data.url = c.getString(c.getColumnIndex("URL"));
						data.title = c.getString(c.getColumnIndex("Title"));
						data.state = c.getInt(c.getColumnIndex("Desktop"));

						list.add(data);
					}
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return list;
	}

	/**
	 * AUTOINCREMENT never reuses an Id, so the first row in descending order is the most recently
	 * inserted state. The result is -1 when the table is empty or the query fails.
	 */
	public static int SelectRecentState() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery(String.format("SELECT Id FROM xkState ORDER BY Id DESC"), null);

				if (c != null) {
					if (c.getCount() == 0)
						return -1;

					if (c.moveToFirst()) {
						return c.getInt(c.getColumnIndex("Id"));
					}
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return -1;
	}

	/**
	 * Reports whether a tab-state row with this Id exists. Unlike hasBookMark and hasAutoUrl, an
	 * error here yields false.
	 */
	public static boolean HasState(int id) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery(String.format("SELECT Id FROM xkState WHERE Id=%d", id), null);

				if (c != null) {
					int count = c.getCount();
					if (count == 0)
						return false;

					return true;
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return false;
	}

	/**
	 * Rewrites the title, URL and Desktop value of the row whose Id is data.index. It returns true
	 * even when no row has that Id, and false only if SQLite throws.
	 */
	public static boolean UpdateState(xkStruct.StateTabListData data) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				int id = data.index;

				//sql 문 삽입 방지
				if(data.title != null && data.title.contains("'")){
					// Strips single quotes from the caller's own object, so data.title is changed
					// after the call. For example, "it's" becomes "its".
					data.title = data.title.replaceAll("'","");
				}
				
				// Only the two integers are formatted into the SQL text. Title and URL go in as
				// bound parameters.
				String sql = String.format(
						"UPDATE 'xkState' SET Title=?, URL=?, Desktop='%d'  WHERE Id=%d",
						data.state, id);
				databaseLocal = dbManager.getWritableDatabase();
				// String.valueOf turns a null title or url into the four-character text "null", so
				// a NULL value is never stored.
				databaseLocal.execSQL(sql, new Object[] { String.valueOf(data.title), String.valueOf(data.url) });
				// VACUUM runs after every state update, and a failure here also makes the method
				// return false.
				databaseLocal.execSQL("VACUUM");
			} catch (SQLiteException sql) {
				sql.printStackTrace();
				return false;
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return true;
	}

	/**
	 * Deletes one tab-state row and then the matching file-side item for the same id. If the SQL
	 * delete throws, the file call is skipped.
	 */
	public static void DeleteState(int id) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM 'xkState' where Id=%d", id));
				xkSafeFileMan.DeleteTabItem(id);
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Empties xkState and then calls the file-side bulk delete, both while holding the lock.
	 */
	public static void DeleteAllState() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM 'xkState'"));
				// DeleteAllAutoUrl makes this same file-side call.
				xkSafeFileMan.DeleteAllTabItem();
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Writes the back-list entries of one or more tabs. Each entry is its own insert with no
	 * transaction, so an exception partway through keeps the earlier rows and skips the rest. An
	 * empty list opens and closes the database without writing.
	 */
	public static void InsertBackList(ArrayList<xkStruct.BackListData> backList) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;

			try {
				databaseLocal = dbManager.getWritableDatabase();

				for (int i = 0; i < backList.size(); i++) {
					xkStruct.BackListData data = backList.get(i);
					// Current is stored as 1 for the current entry and 0 otherwise. selectBackList
					// converts it back.
					int current = 0;

					if (data.isCurrent)
						current = 1;

					ContentValues values = new ContentValues();
					// Id here is the grouping key data.index, not a row key. The table's own key
					// is the autoincrementing No column.
					values.put("Id", data.index);
					values.put("URL", data.url);
					values.put("Current", current);
					databaseLocal.insertOrThrow("xkBackList", null, values);
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Reads a tab's back list and then deletes it, so a second call for the same index returns an
	 * empty list. The read and the delete lock separately.
	 */
	public static ArrayList<xkStruct.BackListData> SelectBackListRefresh(int index) {
		ArrayList<xkStruct.BackListData> list = selectBackList(index);
		DeleteBackList(index);
		return list;
	}

	/**
	 * Returns every back-list row whose Id equals index. Each result gets data.index set to the
	 * requested index, not a value read from the row.
	 */
	private static ArrayList<xkStruct.BackListData> selectBackList(int index) {
		ArrayList<xkStruct.BackListData> list = new ArrayList<xkStruct.BackListData>();
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery(
						String.format("SELECT URL, Current FROM xkBackList WHERE Id=%d ORDER BY Id ASC", index), null);

				if (c != null) {
					if (c.getCount() == 0)
						return list;

					while (c.moveToNext()) {
						xkStruct.BackListData data = new xkStruct.BackListData();

						data.index = index;

						data.url = c.getString(c.getColumnIndex("URL"));
						int current = c.getInt(c.getColumnIndex("Current"));
						// Only a stored 1 becomes true, and any other value becomes false.
						data.isCurrent = current == 1 ? true : false;
						list.add(data);
					}
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
		return list;
	}

	/**
	 * Removes all back-list rows grouped under this Id.
	 */
	public static void DeleteBackList(int index) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM 'xkBackList' where Id=%d", index));
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Clears the back lists of all tabs. There is no VACUUM and no file-side call.
	 */
	public static void DeleteAllBackList() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM 'xkBackList'"));
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	public static void InsertHistory(xkStruct.HistoryData data) {
		// data.url is the value stored in the URL column, so entries whose address contains this
		// host are never recorded. A null data.url throws NullPointerException here, before any
		// lock is taken.
		if(data.url.contains("block.filterservice.example"))
			return;

		// Title, URL and the current local time are written. Since Id is AUTOINCREMENT, repeat
		// visits to one URL create separate rows.
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;

			try {
				databaseLocal = dbManager.getWritableDatabase();
				String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

				ContentValues values = new ContentValues();
				values.put("Title", data.title);
				values.put("URL", data.url);
				values.put("Date", currentDate);

				databaseLocal.insertOrThrow("xkHistory", null, values);
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Returns the Id of the newest history row whose URL matches exactly, or -1 when there is none
	 * or the query fails.
	 */
	public static int SelectHistoryId(String url) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				int id = -1;

				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery("SELECT Id FROM xkHistory WHERE URL = ? ORDER BY Id DESC",
						new String[] { String.valueOf(url) });

				if (c != null) {
					// Descending order puts the highest, most recent Id first. Only that row is
					// read.
					if (c.moveToFirst())
						id = c.getInt(c.getColumnIndex("Id"));
				}
				return id;
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return -1;
	}

	/**
	 * Returns all history rows, newest first. The list is empty on no rows or on error.
	 */
	public static ArrayList<xkStruct.HistoryData> SelectAllHistory() {
		ArrayList<xkStruct.HistoryData> list = new ArrayList<xkStruct.HistoryData>();
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery(
						String.format("SELECT Id, URL, Title, Date FROM xkHistory ORDER BY Id DESC"), null);

				if (c != null) {
					if (c.getCount() == 0)
						return list;

					while (c.moveToNext()) {
						xkStruct.HistoryData data = new xkStruct.HistoryData();

						// Builds the item name by prefixing the Id. For example, Id 7 becomes
						// "His7".
						data.name = "His" + c.getString(c.getColumnIndex("Id"));
						data.url = c.getString(c.getColumnIndex("URL"));
						data.title = c.getString(c.getColumnIndex("Title"));
						data.date = c.getString(c.getColumnIndex("Date"));

						list.add(data);
					}
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return list;
	}

	/**
	 * Deletes one history row by Id, then the file-side history item with the same Id.
	 */
	public static void DeleteHistory(int index) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM 'xkHistory' where Id=%d", index));
				xkSafeFileMan.DeleteHistoryItem(index);
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Looks up the newest history row for the URL and deletes only that one. Older rows with the
	 * same URL stay. The lookup and the delete take the lock separately.
	 */
	public static void DeleteHistory(String url) {
		int id = SelectHistoryId(url);
		if (id == -1)
			return;

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM 'xkHistory' where Id=%d", id));
				xkSafeFileMan.DeleteHistoryItem(id);
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Empties xkHistory, compacts the file, and then clears the file-side history items.
	 */
	public static void DeleteAllHistory() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL("DELETE FROM 'xkHistory'");
				databaseLocal.execSQL("VACUUM");
				// Runs only if both SQL statements succeeded. An SQLiteException skips it.
				xkSafeFileMan.DeleteAllHistoryItem();
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Returns true only when a new row was written. It returns false when the URL is already
	 * present, when the presence check itself failed (hasBookMark counts errors as present), or
	 * when the insert throws.
	 */
	public static boolean InsertBookMark(String title, String url) {
		if (hasBookMark(url))
			return false;

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;

			try {
				databaseLocal = dbManager.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("Name", title);
				values.put("URL", url);

				// URL is UNIQUE in the schema, so a row inserted by another thread between the
				// check and this call throws a constraint exception. That exception is a subclass
				// of SQLiteException, so it ends in a false return.
				databaseLocal.insertOrThrow("xkBookMark", null, values);
			} catch (SQLiteException sql) {
				sql.printStackTrace();
				return false;
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return true;
	}

	// Errors count as "present" so that callers do not insert a duplicate
	public static boolean hasBookMark(String url) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery("SELECT Id FROM xkBookMark WHERE URL=?",
						new String[] { String.valueOf(url) });

				if (c != null) {
					// Any positive count means present. Because of the UNIQUE constraint, the
					// count can only be 0 or 1.
					int count = c.getCount();
					if (count == 0)
						return false;

					return true;
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return true;
	}

	/**
	 * Fetches the bookmark stored under an exact URL. It returns null when there is none or the
	 * query fails.
	 */
	public static xkStruct.BookMarkData SelectBookMark(String url) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery("SELECT Id, Name, URL FROM xkBookMark WHERE URL=?",
						new String[] { String.valueOf(url) });
				// Allocated before the count check, but it is returned only when a row exists.
				xkStruct.BookMarkData data = new xkStruct.BookMarkData();

				if (c != null) {
					if (c.getCount() == 0)
						return null;

					if (c.moveToFirst()) {
						data.name = "Book" + c.getInt(c.getColumnIndex("Id"));
						data.title = c.getString(c.getColumnIndex("Name"));
						data.url = c.getString(c.getColumnIndex("URL"));
					}

					return data;
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return null;
	}

	/**
	 * Accepts the "Book"+Id names produced by the other bookmark readers. For example, "Book12"
	 * becomes Id 12 after dropping the four-letter prefix.
	 */
	public static xkStruct.BookMarkData SelectBookMarkForId(String bookId) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {

				// A bookId that is not "Book" followed by digits throws NumberFormatException, and
				// a null bookId throws NullPointerException. Neither is caught here, so both reach
				// the caller after finally closes the database.
				int id = Integer.parseInt(bookId.substring("Book".length()));
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery(String.format("SELECT Id, Name, URL FROM xkBookMark WHERE Id=%d", id),
						null);
				xkStruct.BookMarkData data = new xkStruct.BookMarkData();

				if (c != null) {
					if (c.getCount() == 0)
						return null;

					if (c.moveToFirst()) {
						data.name = "Book" + c.getInt(c.getColumnIndex("Id"));
						data.title = c.getString(c.getColumnIndex("Name"));
						data.url = c.getString(c.getColumnIndex("URL"));
					}

					return data;
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return null;
	}

	/**
	 * Returns the bookmark with the highest Id, which is the last one added. It returns null when
	 * there are none or on error.
	 */
	public static xkStruct.BookMarkData SelectRecentBookMark() {
		xkStruct.BookMarkData data = new xkStruct.BookMarkData();

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery(String.format("SELECT Id, URL, Name FROM xkBookMark ORDER BY Id DESC"),
						null);

				if (c != null) {
					// An empty table returns null, not the pre-built empty object.
					if (c.getCount() == 0)
						return null;

					if (c.moveToFirst()) {
						data.name = "Book" + c.getString(c.getColumnIndex("Id"));
						data.url = c.getString(c.getColumnIndex("URL"));
						data.title = c.getString(c.getColumnIndex("Name"));
					}

					return data;
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return null;
	}

	/**
	 * Lists all bookmarks, newest first. Each name is built as "Book" followed by the Id, such as
	 * "Book3".
	 */
	public static ArrayList<xkStruct.BookMarkData> SelectAllBookMark() {
		ArrayList<xkStruct.BookMarkData> list = new ArrayList<xkStruct.BookMarkData>();
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery(String.format("SELECT Id, URL, Name FROM xkBookMark ORDER BY Id DESC"),
						null);

				if (c != null) {
					if (c.getCount() == 0)
						return list;

					while (c.moveToNext()) {
						xkStruct.BookMarkData data = new xkStruct.BookMarkData();
						data.name = "Book" + c.getString(c.getColumnIndex("Id"));
						data.url = c.getString(c.getColumnIndex("URL"));
						data.title = c.getString(c.getColumnIndex("Name"));

						list.add(data);
					}
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return list;
	}

	/**
	 * Renames the bookmark whose Id is parsed from bookId. It returns true even when no row has
	 * that Id.
	 */
	public static boolean UpdateBookMarkTitle(String bookId, String name) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				// This parsing runs inside the try, but only SQLiteException is caught, so a
				// malformed bookId propagates as NumberFormatException.
				String sql = String.format("UPDATE 'xkBookMark' SET Name=? WHERE Id=%d",
						Integer.parseInt(bookId.substring("Book".length())));
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(sql, new Object[] { String.valueOf(name) });
				// VACUUM runs after a rename as well, and a failure there returns false.
				databaseLocal.execSQL("VACUUM");
			} catch (SQLiteException sql) {
				sql.printStackTrace();
				return false;
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return true;
	}

	/**
	 * Changes a bookmark's URL. It returns false when the new URL already belongs to a bookmark or
	 * the check fails, which preserves the UNIQUE URL rule before the update runs.
	 */
	public static boolean UpdateBookMarkURL(String bookId, String url) {
		if (hasBookMark(url))
			return false;

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				String sql = String.format("UPDATE 'xkBookMark' SET URL=? WHERE Id=%d",
						Integer.parseInt(bookId.substring("Book".length())));
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(sql, new Object[] { String.valueOf(url) });
			} catch (SQLiteException sql) {
				sql.printStackTrace();
				return false;
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return true;
	}

	public static void DeleteBookMark(xkStruct.BookMarkData data) {
		// data.url holds the URL column value set by the Select methods. The method returns
		// early only when hasBookMark reports that URL as absent; a failed lookup counts as
		// present, so the delete goes ahead.
		if (!hasBookMark(data.url))
			return;

		// The file-side item is removed before the SQL delete and outside the lock. If the SQL
		// delete then throws, the file-side item is already gone.
		xkSafeFileMan.DeleteBookMarkItem(data.name);

		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				String sql = "DELETE FROM 'xkBookMark' WHERE URL=?";
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(sql, new Object[] { String.valueOf(data.url) });
				databaseLocal.execSQL("VACUUM");
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Removes every bookmark row and runs VACUUM. It makes no file-side call.
	 */
	public static void DeleteAllBookMark() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				String sql = String.format("DELETE FROM 'xkBookMark'");
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(sql);
				databaseLocal.execSQL("VACUUM");
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	public static void InsertAutoUrl(xkStruct.AutoUrlData data) {
		// data.url is the address and is stored in the URL column. File URLs and about:blank are
		// never recorded. A null url throws NullPointerException.
		if (data.url.startsWith("file") || data.url.equalsIgnoreCase("about:blank"))
			return;

		// A known URL has its hit count raised and its title refreshed. An unknown URL becomes a
		// new row. hasAutoUrl treats errors as present, so a failed check leads to the update
		// path.
		if (hasAutoUrl(data.url)) {
			updateAutoUrl(data);
		} else {
			synchronized (dbManager) {
				SQLiteDatabase databaseLocal = null;

				try {
					databaseLocal = dbManager.getWritableDatabase();

					ContentValues values = new ContentValues();
					values.put("Title", data.title);
					values.put("URL", data.url);

					// Cnt is not set on insert. Only updateAutoUrl writes it. URL is UNIQUE, so a
					// concurrent duplicate insert throws, and the exception is printed and
					// ignored.
					databaseLocal.insertOrThrow("xkAutoUrl", null, values);
				} catch (SQLiteException sql) {
					sql.printStackTrace();
				} finally {
					if (databaseLocal != null)
						databaseLocal.close();
				}
			}
		}
	}

	/**
	 * Matches the given text anywhere inside the stored URL, not the title, and puts the most-used
	 * entries first. Because the text goes into a LIKE pattern, any "%" or "_" in it acts as a
	 * wildcard. A null value becomes the pattern "%null%".
	 */
	public static ArrayList<xkStruct.AutoUrlData> SelectAutoURL(String title) {
		ArrayList<xkStruct.AutoUrlData> list = new ArrayList<xkStruct.AutoUrlData>();
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal
						.rawQuery("SELECT URL, Title FROM xkAutoUrl WHERE URL LIKE ? ORDER BY Cnt DESC",
								new String[] { "%" + title + "%" });

				if (c != null) {
					if (c.getCount() == 0)
						return list;

					while (c.moveToNext()) {
						xkStruct.AutoUrlData data = new xkStruct.AutoUrlData();
						data.url = c.getString(c.getColumnIndex("URL"));
						data.title = c.getString(c.getColumnIndex("Title"));
						list.add(data);
					}
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		return list;
	}

	/**
	 * Differs from SelectAutoURL only in the case of its name. It does an exact URL lookup that
	 * fills only id and hitCount, and it returns null when there is no row or on error.
	 */
	public static xkStruct.AutoUrlData SelectAutoUrl(String url) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;
			xkStruct.AutoUrlData data = null;

			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery("SELECT Id, Cnt FROM xkAutoUrl WHERE URL=?",
						new String[] { String.valueOf(url) });

				if (c != null) {
					if (c.moveToFirst()) {
						data = new xkStruct.AutoUrlData();
						data.id = c.getInt(c.getColumnIndex("Id"));
						data.hitCount = c.getInt(c.getColumnIndex("Cnt"));
					}
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}

			// This return is inside the synchronized block but after finally, so the cursor and
			// the database are already closed.
			return data;
		}
	}

	private static void updateAutoUrl(xkStruct.AutoUrlData data) {
		xkStruct.AutoUrlData autoUrlData = SelectAutoUrl(data.url);
		// If the row disappeared between hasAutoUrl and this lookup, nothing is written.
		if (autoUrlData != null) {
			synchronized (dbManager) {
				SQLiteDatabase databaseLocal = null;
				try {
					// Cnt becomes the count read just before plus one, so 4 becomes 5. That read
					// and this write each take the lock separately. Title is replaced with the
					// latest data.title.
					String sql = String.format("UPDATE 'xkAutoUrl' SET Cnt=%d, Title=? WHERE Id=%d",
							(autoUrlData.hitCount + 1), autoUrlData.id);
					databaseLocal = dbManager.getWritableDatabase();
					databaseLocal.execSQL(sql, new Object[] { String.valueOf(data.title) });
				} catch (SQLiteException sql) {
					sql.printStackTrace();
				} finally {
					if (databaseLocal != null)
						databaseLocal.close();
				}
			}
		}
	}

	// Errors count as "present" so that callers do not insert a duplicate
	public static boolean hasAutoUrl(String url) {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			Cursor c = null;

			try {
				databaseLocal = dbManager.getReadableDatabase();
				c = databaseLocal.rawQuery("SELECT Id FROM xkAutoUrl WHERE URL=?",
						new String[] { String.valueOf(url) });

				if (c != null) {
					int count = c.getCount();
					if (count == 0)
						return false;

					return true;
				}
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (c != null)
					c.close();
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}

		// Also reached if the cursor is null, which again counts as present.
		return true;
	}

	/**
	 * Empties xkAutoUrl without VACUUM, then calls the same file-side bulk delete used for tab
	 * state.
	 */
	public static void DeleteAllAutoUrl() {
		synchronized (dbManager) {
			SQLiteDatabase databaseLocal = null;
			try {
				databaseLocal = dbManager.getWritableDatabase();
				databaseLocal.execSQL(String.format("DELETE FROM 'xkAutoUrl'"));
				xkSafeFileMan.DeleteAllTabItem();
			} catch (SQLiteException sql) {
				sql.printStackTrace();
			} finally {
				if (databaseLocal != null)
					databaseLocal.close();
			}
		}
	}

	/**
	 * Opens or creates xkSafeDB.db through SQLiteOpenHelper. Schema version 2 triggers onCreate
	 * for a new file and onUpgrade for a file at version 1.
	 */
	public static class DBManager extends SQLiteOpenHelper {
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file the next
		 * time a database is opened.
		 */
		static int databaseVersion = 2;
		static String databaseName = "xkSafeDB.db";

		public String hashColumn = "Hash";
		public String statusColumn = "Status";

		public DBManager(Context context) {
			super(context, databaseName, null, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			try {
				// All nine tables are created inside one try. If one statement throws, the
				// remaining tables are not created, and the error is only printed.
				database.execSQL("CREATE TABLE BlockSiteLog("
						+ "_Log INTEGER PRIMARY KEY AUTOINCREMENT, Hash TEXT, Url TEXT, Date TEXT"
						+ ");");
				database.execSQL("CREATE TABLE BlockAppLog("
						+ "_Log INTEGER PRIMARY KEY AUTOINCREMENT, Hash TEXT, PackageName TEXT, LabelName TEXT, Date TEXT"
						+ ");");
				database.execSQL("CREATE TABLE BlockMovieLog("
						+ "_Log INTEGER PRIMARY KEY AUTOINCREMENT, Hash TEXT, Path TEXT, PackageName TEXT, LabelName TEXT, Date TEXT"
						+ ");");
				database.execSQL("CREATE TABLE BlockUccLog("
						+ "_Log INTEGER PRIMARY KEY AUTOINCREMENT, OriUrl TEXT,LabelName TEXT, Date TEXT"
						+ ");");
				database.execSQL("CREATE TABLE xkState("
						+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT, Title TEXT, Desktop INTEGER"
						+ ");");
				// The UNIQUE constraints on URL here and in xkAutoUrl back up the has-checks done
				// before inserts.
				database.execSQL("CREATE TABLE xkBookMark("
						+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT UNIQUE, Name TEXT" + ");");
				database.execSQL("CREATE TABLE xkHistory("
						+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT, Title TEXT, Date TEXT" + ");");
				database.execSQL("CREATE TABLE xkAutoUrl("
						+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT UNIQUE, Title TEXT, Cnt INTEGER" + ");");
				// No is the row key, while Id is the per-tab grouping value that the back-list
				// methods filter on.
				database.execSQL("CREATE TABLE xkBackList("
						+ "No INTEGER PRIMARY KEY AUTOINCREMENT, Id INTEGER, URL TEXT, Current INTEGER" + ");");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs for any older version regardless of newVersion. It only tries to add BlockUccLog,
		 * the one table this code lists as new, and leaves the others as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// 새로 바뀐테이블만 여기서 추가해야 함
			ArrayList<String> ADD_COLUMNS = new ArrayList<String>();
			ADD_COLUMNS.add("CREATE TABLE BlockUccLog("
					+ "_Log INTEGER PRIMARY KEY AUTOINCREMENT, OriUrl TEXT,LabelName TEXT, Date TEXT" + ");");

			// Each statement has its own try, so a table that already exists fails alone and the
			// loop goes on.
			for (int vResult = 0; vResult < ADD_COLUMNS.size(); vResult++) {
				try {
					database.execSQL(ADD_COLUMNS.get(vResult));
				} catch (Exception sql) {
					// 에러가 나면 스킵
				}
			}
		}
	}
}
