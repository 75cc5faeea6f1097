/*
 * Keeps the parent's schema and line-by-line loading, changing only the database file and the
 * asset script.
 */
package helpers;

import android.content.Context;

/**
 * Owns books_es.db, the Spanish Books and Verses, filled from books_es.sql as the default one is.
 */
public class SpanishBibleDatabaseHelper extends DefaultBibleDatabaseHelper {

    public SpanishBibleDatabaseHelper(Context context) {
        super(context, "books_es.db", "books_es.sql");
    }
}
