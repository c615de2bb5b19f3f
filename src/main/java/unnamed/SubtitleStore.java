/*
 * Stores one subtitle path and an integer _on flag per video path, in the SQLite table
 * subtitle_info. getSubtitle reads the first matching row. saveSubtitle uses that lookup to decide
 * between updating the rows for the video path and inserting a new row, so a video normally keeps
 * a single row.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.torsavia.cast.xcast.MyApplication;

public class SubtitleStore {
	private SubtitleDbHelper dbHelper;

	public SubtitleStore() {
		dbHelper = new SubtitleDbHelper(MyApplication.getAppContext(), "subtitle_db.db", null, 1);
	}

	/**
	 * Returns null when the database is not open, when no row matches, or when the stored subtitle
	 * path is null; otherwise it returns the first matching row's path and flag.
	 */
	public Pair<String, Integer> getSubtitle(String videoPath) {
		Pair<String, Integer> pair = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor c = db.query("subtitle_info", new String[]{"subtitle_path", "_on"}, "video_path=?", new String[]{videoPath}, null, null, null);
			if (c != null && c.moveToFirst()) {
				String path = c.getString(c.getColumnIndex("subtitle_path"));
				int on = c.getInt(c.getColumnIndex("_on"));
				if (!c.isClosed()) {
					c.close();
				}
				if (path != null) {
					pair = Pair.create(path, on);
				}
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (pair != null) {
				return pair;
			}
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pair;
	}

	/**
	 * param.first is the video path and param.second is the subtitle path. The lookup runs before
	 * the writable handle is opened, so an existing row is updated in place rather than
	 * duplicated.
	 */
	public void saveSubtitle(Pair<String, String> param, int on) {
		Pair<String, Integer> pair = getSubtitle(param.first);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues cv = new ContentValues();
			cv.put("video_path", param.first);
			cv.put("subtitle_path", param.second);
			cv.put("_on", on);
			if (pair != null) {
				db.update("subtitle_info", cv, "video_path=?", new String[]{param.first});
			} else {
				db.insert("subtitle_info", null, cv);
			}
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class SubtitleDbHelper extends SQLiteOpenHelper {

		public SubtitleDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created; onUpgrade is empty, so raising
			// the version passed in the constructor leaves this schema as it is.
			db.execSQL("create table if not exists subtitle_info(_id integer primary key autoincrement,video_path varchar(255)," +
					"subtitle_path varchar(255),_on integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
