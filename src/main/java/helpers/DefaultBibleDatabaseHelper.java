/*
 * SQLiteOpenHelper calls onCreate only when the database does not exist yet; it builds Books and
 * Verses, then runs the asset script one line at a time inside that call. The package-private
 * constructor lets a subclass swap the file and script while keeping the schema and the loading.
 * Any read failure surfaces as an SQLException, so creation fails as a whole.
 */
package helpers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Owns books_en.db with the English Books and Verses, filled on creation from the assets script
 * books_en.sql, which holds one INSERT statement per line.
 */
public class DefaultBibleDatabaseHelper extends SQLiteOpenHelper {

    private final Context context;
    private final String script;

    public DefaultBibleDatabaseHelper(Context context) {
        this(context, "books_en.db", "books_en.sql");
    }

    DefaultBibleDatabaseHelper(Context context, String name, String script) {
        // Version 1 with no cursor factory; raising the version would call onUpgrade, which
        // changes nothing.
        super(context, name, null, 1);
        this.context = context;
        this.script = script;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Progress columns start at 0: not opened, no pages counted yet.
        String SQL_CREATE_BOOKS_TABLE = "CREATE TABLE Books (" +
                "_id INTEGER PRIMARY KEY," +
                "Name TEXT NOT NULL," +
                "Chapters INTEGER NOT NULL," +
                "Testament INTEGER NOT NULL," +
                "PageOn INTEGER NOT NULL DEFAULT 0," +
                "CharsRead INTEGER NOT NULL DEFAULT 0," +
                "TotalPages INTEGER NOT NULL DEFAULT 0," +
                "Date INTEGER NOT NULL DEFAULT 0," +
                "Time INTEGER NOT NULL DEFAULT 0," +
                "State INTEGER NOT NULL DEFAULT 0);";
        db.execSQL(SQL_CREATE_BOOKS_TABLE);

        String SQL_CREATE_VERSES_TABLE = "CREATE TABLE Verses (" +
                "_id INTEGER PRIMARY KEY," +
                "BookId INTEGER NOT NULL," +
                "ChapterNo INTEGER NOT NULL," +
                "VerseNo INTEGER NOT NULL," +
                "Text TEXT NOT NULL);";
        db.execSQL(SQL_CREATE_VERSES_TABLE);

        // onCreate runs inside a transaction, so a failed line leaves no half-filled file.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(script), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank or whitespace-only lines are skipped; every other line must hold one whole
                // statement, because execSQL runs one statement and a statement split over lines
                // would not parse.
                if (!line.trim().isEmpty()) db.execSQL(line);
            }
        } catch (IOException e) {
            // onCreate may not throw IOException, so it is wrapped in the unchecked SQLException,
            // which ends the open with an error.
            throw new SQLException("Cannot read " + script, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
