/*
 * Drives the app's content provider through the application's ContentResolver under Robolectric,
 * covering every table. The tests cover reads and writes, the calls that throw
 * IllegalArgumentException, the calls refused without an exception, how item URIs choose their
 * column, per-call language, and database upgrades. Small helpers build ContentValues and flatten
 * one cursor column into a list of strings, which each test compares with an expected list. The
 * count of URIs recorded by Robolectric's shadow resolver shows which writes announced a change.
 * The language is set by writing "LanguageSelected" in the "SettingsGeneral" preferences before a
 * call, and the provider picks it up on the next call.
 */
package pure.developer.jamau.bible;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import pure.developer.jamau.bible.Data.BibleContract.BookmarksTable;
import pure.developer.jamau.bible.Data.BibleContract.BooksTable;
import pure.developer.jamau.bible.Data.BibleContract.NotifiedItemsTable;
import pure.developer.jamau.bible.Data.BibleContract.ReadingsTable;
import pure.developer.jamau.bible.Data.BibleContract.VersesTable;
import pure.developer.jamau.bible.Data.BibleDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** BibleProvider through a ContentResolver, the way the app's screens and receivers call it. */
@RunWith(RobolectricTestRunner.class)
public class BibleProviderTest {

    /**
     * JUnit builds a new instance for every test, so each test takes these two fields afresh from
     * the Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private void setLanguage(String language) {
        // commit() writes synchronously, so the new language is already stored when the very next
        // resolver call reads the preferences.
        context.getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE).edit().putString("LanguageSelected", language).commit();
    }

    /** The values of one column, in row order; closes the cursor. */
    private static List<String> column(Cursor cursor, String name) {
        // getColumnIndexOrThrow makes a misspelled column fail the test instead of reading index
        // -1. Integer columns come back in string form, so PageOn 3 reads as "3". An empty cursor
        // gives an empty list, and the cursor is closed here, so callers never reuse it.
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        cursor.close();
        return values;
    }

    private List<String> query(Uri uri, String name, String selection, String... args) {
        // An empty varargs array is passed as null selection args. The "_id" order makes the list
        // follow row order, so expected lists can be written in insertion order.
        return column(resolver.query(uri, null, selection, args.length == 0 ? null : args, "_id"), name);
    }

    /**
     * A complete bookmark row. Only bookId, page and language vary between tests, and the
     * rejection test passes 0 or null in them to reach the provider's checks.
     */
    private static ContentValues bookmark(int bookId, int page, String language) {
        ContentValues values = new ContentValues();
        values.put("bookId", bookId);
        values.put("bookName", "John");
        values.put("language", language);
        values.put("pageNumber", page);
        values.put("totalPages", 20.0);
        values.put("CharsNumber", 400);
        return values;
    }

    /**
     * Anything that is not an Integer goes to the String overload, so a null value is stored as an
     * explicit null, which the readings rejection below relies on.
     */
    private static ContentValues values(String key, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Integer) values.put(key, (Integer) value);
        else values.put(key, (String) value);
        return values;
    }

    @Test
    public void eachTableIsReadAndWritten() {
        // The URI returned by insert addresses just that reading, and is then used for the update
        // and the delete. The final empty list shows the table is back to no rows.
        setLanguage("English");
        ContentValues reading = new ContentValues();
        reading.put("date", "20240105");
        reading.put("language", "English");
        reading.put("readings", "First reading");
        Uri readingUri = resolver.insert(ReadingsTable.CONTENT_URI, reading);
        assertEquals(List.of("First reading"), query(ReadingsTable.CONTENT_URI, "readings", "date=?", "20240105"));
        assertEquals(1, resolver.update(readingUri, values("readings", "Changed"), null, null));
        assertEquals(List.of("Changed"), query(readingUri, "readings", null));
        assertEquals(1, resolver.delete(readingUri, null, null));
        assertEquals(List.of(), query(ReadingsTable.CONTENT_URI, "readings", null));

        // Book 6 comes from the prepared database with English name "John". Its PageOn is written
        // through the item URI and read back through a Name selection, proving both paths reach
        // the same row.
        assertEquals(List.of("John"), query(ContentUris.withAppendedId(BooksTable.CONTENT_URI, 6), "Name", null));
        assertEquals(1, resolver.update(ContentUris.withAppendedId(BooksTable.CONTENT_URI, 6), values("PageOn", 3), null, null));
        assertEquals(List.of("3"), query(BooksTable.CONTENT_URI, "PageOn", "Name=?", "John"));
        // Verse _id 1 is the first verse of book 1, chapter 1, so the text updated by id is the
        // one found by book, chapter and verse numbers.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(VersesTable.CONTENT_URI, 1), values("Text", "New"), null, null));
        assertEquals("New", query(VersesTable.CONTENT_URI, "Text", "BookId=1 AND ChapterNo=1 AND VerseNo=1").get(0));

        Uri markUri = resolver.insert(BookmarksTable.CONTENT_URI, bookmark(6, 12, "English"));
        assertEquals(List.of("12"), query(BookmarksTable.CONTENT_URI, "pageNumber", "bookId=6"));
        assertEquals(1, resolver.update(markUri, values("pageNumber", 14), null, null));
        // Bookmarks/# reads by bookId, not by row id, so the bookmark inserted for book 6 is found
        // at .../6.
        assertEquals(List.of("14"), query(ContentUris.withAppendedId(BookmarksTable.CONTENT_URI, 6), "pageNumber", null));
        assertEquals(1, resolver.delete(BookmarksTable.CONTENT_URI, "bookId=? AND pageNumber=?", new String[]{"6", "14"}));

        Uri itemUri = resolver.insert(NotifiedItemsTable.CONTENT_URI, values("bookId", 101));
        assertEquals(List.of("101"), query(NotifiedItemsTable.CONTENT_URI, "bookId", null));
        assertEquals(1, resolver.delete(itemUri, null, null));
        assertEquals(List.of(), query(NotifiedItemsTable.CONTENT_URI, "bookId", null));
        // Ten notifications, one per successful write: readings insert, update and delete (3), the
        // book update (1), the verse update (1), bookmark insert, update and delete (3), and
        // notified item insert and delete (2). Queries add none.
        assertEquals(10, shadowOf(resolver).getNotifiedUris().size());
    }

    /**
     * Only IllegalArgumentException counts as a rejection. Any other exception propagates and
     * fails the test, and a normal return fails it with "accepted".
     */
    private void assertRejected(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void wrongValuesAndUrisAreRejected() {
        Uri book = ContentUris.withAppendedId(BooksTable.CONTENT_URI, 1);
        Uri mark = ContentUris.withAppendedId(BookmarksTable.CONTENT_URI, 1);
        // A bookmark with bookId 0, with page 0, or with a null language must each throw at
        // insert.
        assertRejected(() -> resolver.insert(BookmarksTable.CONTENT_URI, bookmark(0, 3, "English")));
        assertRejected(() -> resolver.insert(BookmarksTable.CONTENT_URI, bookmark(1, 0, "English")));
        assertRejected(() -> resolver.insert(BookmarksTable.CONTENT_URI, bookmark(1, 3, null)));
        ContentValues noText = values("date", "20240105");
        noText.put("language", "English");
        assertRejected(() -> resolver.insert(ReadingsTable.CONTENT_URI, noText));
        // The books table takes no inserts, and an item URI takes no insert for any table.
        assertRejected(() -> resolver.insert(BooksTable.CONTENT_URI, values("Name", "Tobit")));
        assertRejected(() -> resolver.insert(mark, bookmark(1, 3, "English")));
        // Zero is refused for a book's PageOn and TotalPages and for a bookmark's pageNumber, and
        // a null readings text is refused on update.
        assertRejected(() -> resolver.update(book, values("PageOn", 0), null, null));
        assertRejected(() -> resolver.update(book, values("TotalPages", 0), null, null));
        assertRejected(() -> resolver.update(mark, values("pageNumber", 0), null, null));
        assertRejected(() -> resolver.update(ReadingsTable.CONTENT_URI, values("readings", null), null, null));
        assertRejected(() -> resolver.delete(book, null, null));
        // A content URI under another authority must also throw rather than return a cursor.
        assertRejected(() -> resolver.query(Uri.parse("content://pure.developer.example.bible/books/1"), null, null, null, null));

        // Refused quietly: a bookmark without totalPages, a notified item's book, empty values.
        ContentValues noTotal = bookmark(1, 3, "English");
        noTotal.remove("totalPages");
        // A null return, not an exception, shows the insert was refused.
        assertNull(resolver.insert(BookmarksTable.CONTENT_URI, noTotal));
        Uri item = resolver.insert(NotifiedItemsTable.CONTENT_URI, values("bookId", 5));
        // Zero rows are changed and the next query still reads 5, so a notified item's bookId
        // cannot be rewritten.
        assertEquals(0, resolver.update(item, values("bookId", 6), null, null));
        assertEquals(List.of("5"), query(NotifiedItemsTable.CONTENT_URI, "bookId", null));
        assertEquals(0, resolver.update(book, new ContentValues(), null, null));
        // Book 1 still shows its starting PageOn of 0 after the empty update.
        assertEquals(List.of("0"), query(book, "PageOn", null));
        // Only the notified item insert announced a change. None of the rejected calls or quiet
        // refusals notified.
        assertEquals(1, shadowOf(resolver).getNotifiedUris().size());
    }

    @Test
    public void itemUrisAddressTheirOwnColumn() {
        // English is set because reading bookmarks/# filters by the current language.
        setLanguage("English");
        // Bookmarks/# reads by book in the current language, but updates and deletes by row _id.
        Uri first = resolver.insert(BookmarksTable.CONTENT_URI, bookmark(7, 2, "English"));
        resolver.insert(BookmarksTable.CONTENT_URI, bookmark(7, 5, "español"));
        resolver.insert(BookmarksTable.CONTENT_URI, bookmark(8, 9, "English"));
        // Book 7 has an English bookmark on page 2 and a Spanish one on page 5, and only page 2 is
        // returned.
        assertEquals(List.of("2"), query(ContentUris.withAppendedId(BookmarksTable.CONTENT_URI, 7), "pageNumber", null));
        long id = ContentUris.parseId(first);
        // The row removed is the one with the URI's _id, the page 2 bookmark. The bookId 8 row
        // named in the selection is still there afterwards, as the next line shows.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(BookmarksTable.CONTENT_URI, id), "bookId=?", new String[]{"8"}));
        assertEquals(List.of("5", "9"), query(BookmarksTable.CONTENT_URI, "pageNumber", null));
        // Verses/# lists the verses of book #, while an update there changes verse _id #.
        List<String> books = query(ContentUris.withAppendedId(VersesTable.CONTENT_URI, 2), "BookId", null);
        // Verses/2 returns many rows, all of book 2, so here # is matched against BookId.
        assertTrue(books.size() > 1 && books.stream().allMatch("2"::equals));
        assertEquals(1, resolver.update(ContentUris.withAppendedId(VersesTable.CONTENT_URI, 2), values("Text", "Moved"), "BookId=?", new String[]{"9"}));
        // Verse _id 2 belongs to book 1, so finding the text "Moved" under BookId 1 proves the
        // update went by _id and not by the BookId=9 selection.
        assertEquals(List.of("1"), query(VersesTable.CONTENT_URI, "BookId", "Text=?", "Moved"));
    }

    @Test
    public void booksAndVersesComeFromTheLanguageOfEachCall() {
        Uri genesis = ContentUris.withAppendedId(BooksTable.CONTENT_URI, 1);
        setLanguage("español");
        assertEquals(List.of("Génesis"), query(genesis, "Name", null));
        // PageOn 4 is stored only on the Spanish row of book 1, so the English query just after
        // still reads 0.
        resolver.update(genesis, values("PageOn", 4), null, null);
        setLanguage("English");
        assertEquals(List.of("Genesis"), query(genesis, "Name", null));
        assertEquals(List.of("0"), query(genesis, "PageOn", null));
        // Clearing the preferences removes LanguageSelected. With the device locale set to es-ES,
        // the provider then serves the Spanish row, whose PageOn is 4.
        context.getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE).edit().clear().commit();
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        try {
            assertEquals(List.of("4"), query(genesis, "PageOn", null));
        } finally {
            // The default locale is JVM-wide, so it is restored even when the assertion fails, to
            // keep later tests unaffected.
            Locale.setDefault(device);
        }
    }

    /** Each table's columns (name, type, not null, default, key), by table and column name. */
    private static TreeMap<String, String> schema(SQLiteDatabase db) {
        TreeMap<String, String> schema = new TreeMap<>();
        // SQLite's internal tables, such as the sqlite_sequence that AUTOINCREMENT creates, and
        // Android's android_metadata are left out, so only the helper's own tables are compared.
        for (String table : column(db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null), "name")) {
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) schema.put(table + "." + c.getString(1), c.getString(2) + " " + c.getInt(3) + " " + c.getString(4) + " " + c.getInt(5));
            c.close();
        }
        return schema;
    }

    @Test
    public void upgradesFromVersionsOneAndTwoEndInTheFreshSchema() {
        // onCreate runs on an in-memory database, which gives the expected schema without touching
        // the database file.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        new BibleDatabaseHelper(context).onCreate(fresh);
        TreeMap<String, String> expected = schema(fresh);
        for (int version = 1; version <= 2; version++) {
            // Deleting the file first makes each round start from nothing.
            context.deleteDatabase("bible.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("bible.db"), null);
            // In both older versions, bookmarks has no CharsNumber column and readingsOfTheDay
            // already exists. Only version 2 has notifiedItems.
            old.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT,bookId INTEGER NOT NULL,bookName TEXT NOT NULL,"
                    + "language TEXT NOT NULL,pageNumber INTEGER NOT NULL,totalPages REAL NOT NULL);");
            old.execSQL("CREATE TABLE readingsOfTheDay (_id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT NOT NULL,language TEXT NOT NULL,readings TEXT NOT NULL);");
            if (version == 2) old.execSQL("CREATE TABLE notifiedItems (_id INTEGER PRIMARY KEY AUTOINCREMENT,bookId INTEGER NOT NULL);");
            old.execSQL("INSERT INTO bookmarks (bookId,bookName,language,pageNumber,totalPages) VALUES (4,'Isaiah','English',6,30)");
            // The lower user_version makes getWritableDatabase run the helper's upgrade path on
            // the file.
            old.setVersion(version);
            old.close();
            BibleDatabaseHelper helper = new BibleDatabaseHelper(context);
            SQLiteDatabase upgraded = helper.getWritableDatabase();
            assertEquals("from version " + version, expected, schema(upgraded));
            // The old Isaiah bookmark survives with page 6 and a null CharsNumber in the added
            // column.
            assertEquals(List.of("6"), column(upgraded.rawQuery("SELECT pageNumber FROM bookmarks WHERE CharsNumber IS NULL", null), "pageNumber"));
            // The helper is closed so the next round can delete the file.
            helper.close();
        }
    }
}
