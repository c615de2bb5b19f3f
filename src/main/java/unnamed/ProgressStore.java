/*
 * Stores the playback position of each file path in a local SQLite table. Each call opens the
 * database through the helper and closes it afterwards. saveProgress deletes the path's rows
 * before inserting one, so the table holds one row per path written here. getProgress returns 0
 * when no row is found.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavia.cast.xcast.MyApplication;

public class ProgressStore {

    private ProgressDbHelper dbHelper;

    public ProgressStore(){
        // The database file is created with the application context and version 1.
        this.dbHelper = new ProgressDbHelper(MyApplication.getAppContext(),"progress_info_db.db",null,1);
    }

    public long getProgress(String path){
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        long result = 0;
        Cursor cursor = null;
        if(database.isOpen()){
            // Reads only the progress column, with the path bound to the placeholder rather than
            // pasted into the query.
            cursor = database.query("progress_info",new String[]{"progress"},"file_path=?",
                    new String[]{path},null,null,null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    // Only the first matching row is read.
                    result = cursor.getLong(cursor.getColumnIndex("progress"));
                    cursor.close();
                    return result;
                }
                cursor.close();
            }
        }
        try {
            database.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reached for an unknown path or a database that is not open. A stored progress of 0 looks
        // the same to the caller.
        return 0;
    }

    public void saveProgress(String path,long progress){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if(database.isOpen()){
            ContentValues values = new ContentValues();
            values.put("file_path",path);
            values.put("progress",progress);
            // Deleting first means a repeated save replaces the value instead of adding a second
            // row for the same path.
            database.delete("progress_info","file_path=?",new String[]{path});
            database.insert("progress_info",null,values);
        }
        try {
            // A failure while closing is printed and not passed to the caller.
            database.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static class ProgressDbHelper extends SQLiteOpenHelper {

        public ProgressDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // file_path has no unique constraint. One row per path comes only from saveProgress
            // deleting before it inserts.
            sqLiteDatabase.execSQL("create table if not exists progress_info(_id integer primary key autoincrement,file_path varchar(255),progress integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }
    }
}
