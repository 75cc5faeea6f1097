/*
 * Drives the Books tab of MainActivity under Robolectric and checks what its list shows and does.
 * Book progress is written through the app's content provider before the activity is built, so the
 * list reads it on its first load. openBooksTab then switches to the tab and waits for rows, and
 * search types into the toolbar's SearchView and waits until the filtered list is laid out. The
 * tests cover the testament headings and status lines, the reader intent that a tap starts,
 * matching that ignores case and accents along with the empty-result message, and statuses that
 * stay correct when rows are recycled.
 */
package pure.developer.jamau.bible;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import pure.developer.jamau.bible.Data.BibleContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Books tab: the books by testament with their status, the search by name, opening a book. */
@RunWith(RobolectricTestRunner.class)
public class BooksFragmentTest {

    /** Marks a book as being read (state 1) or finished (state 2) through the provider, as the reader's progress does. */
    private static void setState(long bookId, int pageOn, int state) {
        ContentValues values = new ContentValues();
        values.put("PageOn", pageOn);
        // TotalPages is fixed at 4 for every book, and only PageOn and State vary per call; for
        // example, setState(2, 4, 2) stores page 4 of 4 with the finished state.
        values.put("TotalPages", 4);
        values.put("State", state);
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(ContentUris.withAppendedId(BibleContract.BooksTable.CONTENT_URI, bookId), values, null, null);
    }

    /** Starts the app and taps the Books tab; returns the loaded list. */
    private static RecyclerView openBooksTab(MainActivity main) {
        main.findViewById(R.id.bottom_nav_books).performClick();
        // The wait's result is asserted, so a list that never gets a laid-out row fails here
        // rather than at a later lookup. The recycler is looked up inside the condition because it
        // may not exist until the tab's fragment is attached.
        assertTrue(Screen.waitFor(() -> main.findViewById(R.id.bible_books_recycler_view) != null
                && ((RecyclerView) main.findViewById(R.id.bible_books_recycler_view)).getChildCount() > 0));
        return main.findViewById(R.id.bible_books_recycler_view);
    }

    private static void search(MainActivity main, String text, int rows) {
        SearchView searchView = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Passing false changes the text without submitting it, so the list must filter on text
        // changes alone.
        searchView.setQuery(text, false);
        RecyclerView list = main.findViewById(R.id.bible_books_recycler_view);
        // The wait checks both the adapter count and the laid-out children. With more than two
        // expected rows a short screen may not fit them all, so any three children are enough.
        // With two or fewer, exactly that many must be laid out; for example, rows 0 means no
        // child at all.
        assertTrue(text, Screen.waitFor(() -> list.getAdapter().getItemCount() == rows
                && (rows > 2 ? list.getChildCount() > 2 : list.getChildCount() == rows)));
    }

    @Test
    public void booksListedByTestamentWithStatusAndTapOpensReader() {
        // Book 1 is set to reading and book 2 to finished before the activity exists, so the first
        // load already carries these states.
        setState(1, 2, 1);
        setState(2, 4, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openBooksTab(main);
        assertEquals("Books", main.getTitle().toString());
        assertEquals(8, list.getAdapter().getItemCount());
        // Each row holds its own heading, name, chapter count and status. Only the first row of a
        // testament shows the heading, and a book with no stored state shows no status line, as
        // with Psalms here.
        assertEquals(Arrays.asList("Old Testament", "Genesis", "4 chapters", "Reading", "Exodus", "4 chapters", "Finished",
                "Psalms", "10 chapters"), Screen.texts(list).subList(0, 9));

        list.getChildAt(0).findViewById(R.id.bible_books_list).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BookReader.class.getName(), started.getComponent().getClassName());
        // The reader is opened with the verses URI carrying the book id, not with the books-table
        // URI.
        assertEquals(ContentUris.withAppendedId(BibleContract.VersesTable.CONTENT_URI, 1), started.getData());
    }

    @Test
    public void searchByNameMatchesAccentedVowelsAndShowsNoResults() {
        // Spanish book names come from this preference, while headings and chapter counts stay
        // English in the expected texts.
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE).edit()
                .putString("LanguageSelected", "español").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openBooksTab(main);
        TextView noResults = main.findViewById(R.id.books_no_results);

        // GENESIS finds Génesis, so matching ignores both case and the accent.
        search(main, "GENESIS", 1);
        assertEquals(Arrays.asList("Old Testament", "Génesis", "4 chapters"), Screen.texts(list));
        // "ma" matches Romanos as well as Mateo, so the text may match anywhere in the name. The
        // testament heading moves to the first row that survives the filter.
        search(main, "ma", 2);
        assertEquals(Arrays.asList("New Testament", "Mateo", "4 chapters", "Romanos", "3 chapters"), Screen.texts(list));
        assertFalse(noResults.isShown());

        search(main, "xyz", 0);
        assertTrue(noResults.isShown());
        assertEquals("No books found", noResults.getText().toString());
        // Clearing the query restores all 8 books and hides the message again.
        search(main, "", 8);
        assertFalse(noResults.isShown());
    }

    /** A short screen, so scrolling recycles the rows of the books being read for the unread ones below. */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void scrolledRowsShowEachBooksOwnStatus() {
        // Three books are set to reading, so the first screen shows Reading before any scroll.
        setState(1, 2, 1);
        setState(2, 2, 1);
        setState(3, 2, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openBooksTab(main);
        assertTrue(Screen.texts(list).contains("Reading"));
        // The list scrolls eight times by 100 pixels. A settle follows each scroll so the list
        // lays out and rebinds recycled rows before the next one.
        for (int i = 0; i < 8; i++) {
            list.scrollBy(0, 100);
            Screen.settle();
        }
        List<String> shown = Screen.texts(list);
        assertTrue(shown.toString(), shown.contains("James") && !shown.contains("Genesis"));
        // Rows that showed Reading are reused for unread books, so a bind that did not clear the
        // status would leave Reading on screen.
        assertFalse(shown.toString(), shown.contains("Reading"));
    }
}
