/*
 * Creates and migrates the SQLite file "bible.db", which stores bookmarks, daily readings and
 * notified book ids; Books and Verses are not created here. Android calls onCreate for a new file
 * and onUpgrade when the stored version is below 3.
 */
package pure.developer.jamau.bible.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BibleDatabaseHelper extends SQLiteOpenHelper {


    public BibleDatabaseHelper(Context context) {
        // Any schema change needs this version raised together with a matching step in onUpgrade.
        super(context, "bible.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // A fresh install gets CharsNumber directly from this statement, so onUpgrade never runs
        // for it.
        String SQL_CREATE_BOOKMARKS_TABLE = "CREATE TABLE bookmarks (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "bookId INTEGER NOT NULL," +
                "bookName TEXT NOT NULL," +
                "language TEXT NOT NULL," +
                "pageNumber INTEGER NOT NULL," +
                "CharsNumber INTEGER," +
                "totalPages REAL NOT NULL);";
        db.execSQL(SQL_CREATE_BOOKMARKS_TABLE);

        String SQL_CREATE_READINGS_TABLE = "CREATE TABLE readingsOfTheDay (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "date TEXT NOT NULL," +
                "language TEXT NOT NULL," +
                "readings TEXT NOT NULL);";
        db.execSQL(SQL_CREATE_READINGS_TABLE);

        String SQL_CREATE_NOTIFICATION_ITEMS_TABLE = "CREATE TABLE notifiedItems (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "bookId INTEGER NOT NULL);";
        db.execSQL(SQL_CREATE_NOTIFICATION_ITEMS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up rather than exclude each other: a device on version 1 runs both blocks,
        // first creating notifiedItems, then adding CharsNumber to bookmarks.
        if (oldVersion < 2) {
            String SQL_CREATE_NOTIFICATION_ITEMS_TABLE = "CREATE TABLE notifiedItems (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "bookId INTEGER NOT NULL);";
            db.execSQL(SQL_CREATE_NOTIFICATION_ITEMS_TABLE);
        }
        if (oldVersion < 3) {
            String SQL_ADD_CHARS_NUMBER_COLUMN = "ALTER TABLE bookmarks ADD COLUMN " +
                    "CharsNumber INTEGER;";
            db.execSQL(SQL_ADD_CHARS_NUMBER_COLUMN);
        }
    }
}
