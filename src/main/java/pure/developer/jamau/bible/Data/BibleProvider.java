/*
 * Exposes the app's data as a content provider: each URI is matched to a numeric code, then routed
 * to per-table insert, update, delete and query logic. Daily readings, bookmarks and notified
 * items live in the BibleDatabaseHelper database, while Books and Verses come from one of two
 * other helpers, chosen on every call by the "LanguageSelected" preference. Each successful write
 * calls notifyChange on the request URI, and query binds its cursor to that same URI, so open
 * cursors learn of changes. onCreate must run before any other method, since it builds the three
 * helpers.
 */
package pure.developer.jamau.bible.Data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

import helpers.DefaultBibleDatabaseHelper;
import helpers.SpanishBibleDatabaseHelper;

public class BibleProvider extends ContentProvider {

    public static final String TAG = BibleProvider.class.getSimpleName();
    /**
     * Holds the bookmarks, readingsOfTheDay and notifiedItems tables and serves every URI except
     * Books and Verses.
     */
    private BibleDatabaseHelper databaseHelper;
    /**
     * Either this helper or the next serves Books and Verses, picked per call; only the exact
     * preference value "español" selects this one.
     */
    private SpanishBibleDatabaseHelper spanishHelper;
    private DefaultBibleDatabaseHelper defaultHelper;


    /**
     * Unmatched URIs yield NO_MATCH (-1), which falls to the throwing default branch of every
     * dispatch method. The authority literal below must equal the one in BibleContract.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Match codes: 1xx readings, 2xx books, 3xx verses, 4xx bookmarks, 5xx notified items;
    // codes ending in 1 address a single row by the id at the end of the URI.
    static {
        uriMatcher.addURI("pure.developer.example.bible", "readingsOfTheDay", 100);
        uriMatcher.addURI("pure.developer.example.bible", "readingsOfTheDay/#", 101);
        uriMatcher.addURI("pure.developer.example.bible", "Books", 200);
        uriMatcher.addURI("pure.developer.example.bible", "Books/#", 201);
        uriMatcher.addURI("pure.developer.example.bible", "Verses", 300);
        uriMatcher.addURI("pure.developer.example.bible", "Verses/#", 301);
        uriMatcher.addURI("pure.developer.example.bible", "Bookmarks", 400);
        uriMatcher.addURI("pure.developer.example.bible", "Bookmarks/#", 401);
        uriMatcher.addURI("pure.developer.example.bible", "NotifiedItems", 500);
        uriMatcher.addURI("pure.developer.example.bible", "NotifiedItems/#", 501);
    }

    // insert a new bookmark
    private Uri insertBookmark(Uri uri, ContentValues values) {
        // bookId and pageNumber are rejected when missing or 0, while bookName and language only
        // need to be present and non-null. totalPages is not checked here; without it the NOT NULL
        // column makes insert return -1, and the method then returns null instead of throwing.
        if (values.getAsInteger("bookId") == null || values.getAsInteger("bookId") == 0)
            throw new IllegalArgumentException("A bookmark requires the book id");
        if (values.getAsString("bookName") == null)
            throw new IllegalArgumentException("A bookmark requires a book name");
        if (values.getAsString("language") == null)
            throw new IllegalArgumentException("A bookmark requires the book language");
        if (values.getAsInteger("pageNumber") == null || values.getAsInteger("pageNumber") == 0)
            throw new IllegalArgumentException("A bookmark requires a page");

        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        long id = database.insert("bookmarks", null, values);
        if (id == -1) {
            Log.e(TAG, "Failed to insert row for " + uri);
            return null;
        }
        // notify all listeners
        getContext().getContentResolver().notifyChange(uri, null);
        // Builds the new row's URI; for example, id 7 on .../Bookmarks gives .../Bookmarks/7.
        return ContentUris.withAppendedId(uri, id);
    }


    // insert a new notified item.
    private Uri insertNotifiedItem(Uri uri, ContentValues values) {
        // No fields are checked here; a row without bookId fails the NOT NULL column, so insert
        // returns -1 and the caller receives null.
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        long id = database.insert("notifiedItems", null, values);
        if (id == -1) {
            Log.e(TAG, "Failed to insert row for " + uri);
            return null;
        }
        // notify all listeners
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    // insert a new reading
    private Uri insertReading(Uri uri, ContentValues values) {
        // All three columns are NOT NULL in the schema, so checking them first turns a silent -1
        // from insert into an IllegalArgumentException.
        if (values.getAsString("date") == null) {
            throw new IllegalArgumentException("Readings require a date");
        }
        if (values.getAsString("language") == null) {
            throw new IllegalArgumentException("Readings require a language");
        }
        if (values.getAsString("readings") == null) {
            throw new IllegalArgumentException("Readings require the text");
        }
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        long id = database.insert("readingsOfTheDay", null, values);
        if (id == -1) {
            Log.e(TAG, "Failed to insert row for " + uri);
            return null;
        }
        // notify all listeners
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }


    // update bookmark
    private int updateBookmark(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A key is checked only when it is present, so a partial update may set any subset of
        // columns; a bookId or pageNumber of 0 is refused.
        if (values.containsKey("bookId")) {
            if (values.getAsInteger("bookId") == 0)
                throw new IllegalArgumentException("The book id cannot be 0");
        }
        if (values.containsKey("bookName")) {
            if (values.getAsString("bookName") == null)
                throw new IllegalArgumentException("The book name cannot be null");
        }
        if (values.containsKey("language")) {
            if (values.getAsString("language") == null)
                throw new IllegalArgumentException("The language cannot be null");
        }
        if (values.containsKey("pageNumber")) {
            if (values.getAsInteger("pageNumber") == 0)
                throw new IllegalArgumentException("The page number cannot be 0");
        }

        // An empty ContentValues returns 0 before the database is opened, because
        // SQLiteDatabase.update throws on empty values.
        if (values.size() == 0) return 0;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int updatedRows = database.update("bookmarks", values, selection, selectionArgs);
        // Listeners are notified only when at least one row actually changed.
        if (updatedRows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updatedRows;
    }


    // update a notified item
    private int updateNotifiedItem(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Any request carrying bookId is refused as a whole by returning 0, even if other columns
        // were sent too, so a notified item's book id never changes after insert.
        if (values.containsKey("bookId")) {
            return 0;
        }
        if (values.size() == 0) return 0;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int updatedRows = database.update("notifiedItems", values, selection, selectionArgs);
        if (updatedRows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updatedRows;
    }


    // update book
    private int updateBook(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // PageOn, TotalPages, Date and Time are read as integers and a value of 0 is refused;
        // absent keys are not checked.
        if (values.containsKey("PageOn")) {
            if (values.getAsInteger("PageOn") == 0) {
                throw new IllegalArgumentException("Page number must be greater than 0");
            }
        }
        if (values.containsKey("TotalPages")) {
            if (values.getAsInteger("TotalPages") == 0) {
                throw new IllegalArgumentException("Total pages must be greater than 0");
            }
        }
        if (values.containsKey("Date")) {
            if (values.getAsInteger("Date") == 0) {
                throw new IllegalArgumentException("The date must be greater than 0");
            }
        }
        if (values.containsKey("Time")) {
            if (values.getAsInteger("Time") == 0) {
                throw new IllegalArgumentException("The time must be greater than 0");
            }
        }
        if (values.size() == 0) return 0;

        // The same language lookup as query uses: the saved preference from "SettingsGeneral" if
        // there is one, otherwise the device's display language name. A device whose language
        // displays as "español" therefore uses the Spanish database until a preference is saved.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        SQLiteDatabase database;
        String language = sharedPreferences.getString("LanguageSelected", Locale.getDefault().getDisplayLanguage());
        if (language.equals("español")) {
            database = spanishHelper.getWritableDatabase();
        } else {
            database = defaultHelper.getWritableDatabase();
        }

        // Only the selected language's Books table is written; the other language database is left
        // unchanged.
        int updatedRows = database.update("Books", values, selection, selectionArgs);
        if (updatedRows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updatedRows;
    }


    // update a reading
    private int updateReading(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike insertReading, keys are checked only when present, so an update may change just
        // one of date, language or readings.
        if (values.containsKey("date")) {
            if (values.getAsString("date") == null) {
                throw new IllegalArgumentException("Readings required a date");
            }
        }
        if (values.containsKey("language")) {
            if (values.getAsString("language") == null) {
                throw new IllegalArgumentException("Readings required a language");
            }
        }
        if (values.containsKey("readings")) {
            if (values.getAsString("readings") == null) {
                throw new IllegalArgumentException("Readings required the text");
            }
        }
        if (values.size() == 0) return 0;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        int updatedRows = database.update("readingsOfTheDay", values, selection, selectionArgs);
        if (updatedRows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updatedRows;
    }


    // update verse
    private int updateVerse(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Verses are written without any field checks, to the same language database updateBook
        // would pick.
        if (values.size() == 0) return 0;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        SQLiteDatabase database;
        String language = sharedPreferences.getString("LanguageSelected", Locale.getDefault().getDisplayLanguage());
        if (language.equals("español")) {
            database = spanishHelper.getWritableDatabase();
        } else {
            database = defaultHelper.getWritableDatabase();
        }

        int updatedRows = database.update("Verses", values, selection, selectionArgs);
        if (updatedRows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updatedRows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the user database is opened, since only its three tables accept deletes; Books and
        // Verses URIs reach the default branch and throw.
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        long id;
        int erasedRows;
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                erasedRows = database.delete("readingsOfTheDay", selection, selectionArgs);
                if (erasedRows != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return erasedRows;

            case 101:
                // For an item URI the caller's selection is ignored and replaced by the _id from
                // the path; for example, .../readingsOfTheDay/4 deletes only the row with _id 4.
                id = ContentUris.parseId(uri);
                String selectionSQL = "_id=?";
                String[] selectionArgsSQL = {String.valueOf(id)};
                erasedRows = database.delete("readingsOfTheDay", selectionSQL, selectionArgsSQL);
                if (erasedRows != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return erasedRows;

            // Collection deletes pass the caller's selection through unchanged, and a null
            // selection deletes every row of the table.
            case 400:
                erasedRows = database.delete("bookmarks", selection, selectionArgs);
                if (erasedRows != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return erasedRows;

            case 401:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                erasedRows = database.delete("bookmarks", selection, selectionArgs);
                if (erasedRows != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return erasedRows;

            case 500:
                erasedRows = database.delete("notifiedItems", selection, selectionArgs);
                if (erasedRows != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return erasedRows;

            case 501:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                erasedRows = database.delete("notifiedItems", selection, selectionArgs);
                if (erasedRows != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return erasedRows;

            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Collection codes get a dir MIME type and codes ending in 1 get an item type; an unknown
        // URI throws IllegalStateException rather than the IllegalArgumentException the other
        // methods use.
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                return "vnd.android.cursor.dir/pure.developer.example.bible/readingsOfTheDay";
            case 101:
                return "vnd.android.cursor.item/pure.developer.example.bible/readingsOfTheDay";
            case 200:
                return "vnd.android.cursor.dir/pure.developer.example.bible/Books";
            case 201:
                return "vnd.android.cursor.item/pure.developer.example.bible/Books";
            case 300:
                return "vnd.android.cursor.dir/pure.developer.example.bible/Verses";
            case 301:
                return "vnd.android.cursor.item/pure.developer.example.bible/Verses";
            case 400:
                return "vnd.android.cursor.dir/pure.developer.example.bible/Bookmarks";
            case 401:
                return "vnd.android.cursor.item/pure.developer.example.bible/Bookmarks";
            case 500:
                return "vnd.android.cursor.dir/pure.developer.example.bible/NotifiedItems";
            case 501:
                return "vnd.android.cursor.item/pure.developer.example.bible/NotifiedItems";
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the three collection URIs of the user database accept inserts; item URIs and Books
        // or Verses URIs throw.
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                return insertReading(uri, values);
            case 400:
                return insertBookmark(uri, values);
            case 500:
                return insertNotifiedItem(uri, values);
            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // The helpers are only constructed here, because SQLiteOpenHelper opens or creates its
        // file on the first getReadableDatabase or getWritableDatabase call. Returning true
        // therefore does not prove that the databases can be opened.
        databaseHelper = new BibleDatabaseHelper(getContext());
        spanishHelper = new SpanishBibleDatabaseHelper(getContext());
        defaultHelper = new DefaultBibleDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Both databases are opened before matching, so every query, even one on the user tables,
        // opens the current language's Bible database through getWritableDatabase. The language
        // read here is also reused by the Bookmarks/# case.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        SQLiteDatabase booksDatabase;
        String language = sharedPreferences.getString("LanguageSelected", Locale.getDefault().getDisplayLanguage());
        SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
        if (language.equals("español")) {
            booksDatabase = spanishHelper.getWritableDatabase();
        } else {
            booksDatabase = defaultHelper.getWritableDatabase();
        }
        Cursor cursor;
        long id;
        String selectionSQL;
        String[] selArgsSQL;
        final int match = uriMatcher.match(uri);

        switch (match) {
            case 100:
                cursor = readableDatabase.query("readingsOfTheDay", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 101:
                id = ContentUris.parseId(uri);
                selectionSQL = "_id=?";
                selArgsSQL = new String[]{String.valueOf(id)};
                cursor = readableDatabase.query("readingsOfTheDay", projection, selectionSQL, selArgsSQL, null, null, sortOrder);
                break;
            case 200:
                cursor = booksDatabase.query("Books", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 201:
                id = ContentUris.parseId(uri);
                selectionSQL = "_id=?";
                selArgsSQL = new String[]{String.valueOf(id)};
                cursor = booksDatabase.query("Books", projection, selectionSQL, selArgsSQL, null, null, sortOrder);
                break;
            case 300:
                cursor = booksDatabase.query("Verses", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 301:
                id = ContentUris.parseId(uri);
                // Here the path number is matched against BookId, not _id, so .../Verses/3 returns
                // every verse of book 3; update treats the same URI shape as a verse _id.
                selectionSQL = "BookId=?";
                selArgsSQL = new String[]{String.valueOf(id)};
                cursor = booksDatabase.query("Verses", projection, selectionSQL, selArgsSQL, null, null, sortOrder);
                break;
            case 400:
                cursor = readableDatabase.query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 401:
                id = ContentUris.parseId(uri);
                // The path number is a book id paired with the current language; for example,
                // .../Bookmarks/5 with "español" returns the bookmarks for book 5 saved with
                // language "español". Update and delete treat the same URI shape as a bookmark
                // _id.
                selectionSQL = "bookId=? AND language =?";
                selArgsSQL = new String[]{String.valueOf(id), language};
                cursor = readableDatabase.query("bookmarks", projection, selectionSQL, selArgsSQL, null, null, sortOrder);
                break;
            case 500:
                cursor = readableDatabase.query("notifiedItems", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 501:
                id = ContentUris.parseId(uri);
                selectionSQL = "_id=?";
                selArgsSQL = new String[]{String.valueOf(id)};
                cursor = readableDatabase.query("notifiedItems", projection, selectionSQL, selArgsSQL, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
        // Register the URI listeners
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor is bound to the request URI before it is returned, so the notifyChange calls
        // made by insert, update and delete tell this cursor's observers that its data changed.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                return updateReading(uri, values, selection, selectionArgs);
            case 101:
                // An item URI replaces any caller selection with the _id from its path before
                // delegating, so the helper methods only ever receive a WHERE clause and its
                // arguments.
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateReading(uri, values, selection, selectionArgs);
            case 200:
                // Books and Verses updates go to the language database, and all other codes go to
                // the user database.
                return updateBook(uri, values, selection, selectionArgs);
            case 201:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateBook(uri, values, selection, selectionArgs);
            case 300:
                return updateVerse(uri, values, selection, selectionArgs);
            case 301:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateVerse(uri, values, selection, selectionArgs);
            case 400:
                return updateBookmark(uri, values, selection, selectionArgs);
            case 401:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateBookmark(uri, values, selection, selectionArgs);
            case 500:
                return updateNotifiedItem(uri, values, selection, selectionArgs);
            case 501:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateNotifiedItem(uri, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
    }
}
