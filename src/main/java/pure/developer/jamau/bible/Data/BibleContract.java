/*
 * Defines the content URIs that clients pass to the app's provider, one per table, all under a
 * single authority. Each nested class implements BaseColumns, so it also carries the standard _id
 * column name used by the provider's single-row lookups.
 */
package pure.developer.jamau.bible.Data;

import android.net.Uri;
import android.provider.BaseColumns;

public final class BibleContract {

    /**
     * This authority must match the literal string registered in the provider's URI matcher, or
     * none of these URIs will resolve.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://pure.developer.example.bible");

    public static final class ReadingsTable implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "readingsOfTheDay");
    }

    public static final class BooksTable implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "Books");
    }

    public static final class VersesTable implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "Verses");
    }

    public static final class BookmarksTable implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "Bookmarks");
    }

    public static final class NotifiedItemsTable implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "NotifiedItems");
    }

}
