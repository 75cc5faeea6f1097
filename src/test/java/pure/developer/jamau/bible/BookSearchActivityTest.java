/*
 * Runs book search end to end. John is opened in BookReader and the search intent its SearchView
 * would send is started. BookSearchActivity is then built from the intent the reader actually
 * started. The results list is checked with its chapter and page labels, including the bold match
 * in each verse, and the empty-result view is checked too. After a result is tapped, the reader is
 * resumed and must land on that verse's page with the match highlighted. The reader is paused and
 * stopped while the search screen covers it, and restarted afterwards.
 */
package pure.developer.jamau.bible;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import pure.developer.jamau.bible.Data.BibleContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search in a book: the reader's search lists the matching verses, and a tap returns to the reader on that page. */
@RunWith(RobolectricTestRunner.class)
public class BookSearchActivityTest {

    /**
     * Opens John in the reader and searches it as the reader's SearchView does on submit (Robolectric's SearchManager
     * has no searchable info for the view to send it itself); returns the reader's controller.
     */
    private static ActivityController<BookReader> search(String query) {
        Intent book = new Intent(RuntimeEnvironment.getApplication(), BookReader.class)
                .setData(ContentUris.withAppendedId(BibleContract.VersesTable.CONTENT_URI, 6));
        ActivityController<BookReader> reader = Robolectric.buildActivity(BookReader.class, book).setup();
        BookReaderTest.waitForPages(reader.get());
        // The reader must show its search item before a search is started from it.
        assertTrue(((Toolbar) reader.get().findViewById(R.id.reader_toolbar)).getMenu().findItem(R.id.action_book_search).isVisible());
        reader.get().startActivity(new Intent(Intent.ACTION_SEARCH).setClass(reader.get(), BookSearchActivity.class)
                .putExtra(SearchManager.QUERY, query));
        // The search screen covers the reader, so the reader is paused and stopped until the test
        // brings it back.
        reader.pause().stop();
        return reader;
    }

    private static boolean boldAt(CharSequence text, int at) {
        // True when a TextAppearanceSpan with the bold style covers the character at the given
        // index.
        for (TextAppearanceSpan span : ((Spanned) text).getSpans(at, at + 1, TextAppearanceSpan.class)) {
            if (span.getTextStyle() == Typeface.BOLD) return true;
        }
        return false;
    }

    @Test
    public void versesListedWithChapterAndPageAndTapReturnsToReaderOnThatPage() {
        ActivityController<BookReader> reader = search("Water");
        // The intent the reader sent is taken back from its shadow and used to build the search
        // screen.
        Intent sent = shadowOf(reader.get()).getNextStartedActivity();
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class, sent).setup().get();
        RecyclerView results = activity.findViewById(R.id.search_result_recycler_view);
        assertTrue(Screen.waitFor(() -> results.getChildCount() == 4));
        // The capitalized query "Water" still matches lowercase "water" in the verses, and becomes
        // the screen's title.
        assertEquals("Water", activity.getTitle().toString());
        // A chapter shows on the first verse of its run, a page on the last verse of its run.
        assertEquals(Arrays.asList("Chapter 2", "2", "A woman came to draw water, and he asked her for a drink, though people of his"
                        + " kind did not speak to people of hers.", "9", "When he left, the village was not the same, and people who had"
                        + " not greeted each other in years began to share their water.", "Page 2", "Chapter 3", "8", "They did not"
                        + " understand all he said, but they remembered the warmth of the water and the gentleness of his hands.",
                "Chapter 4", "3", "Someone stood on the beach beside a small fire, and the smell of bread and fish drifted over the"
                        + " water.", "Page 3"), Screen.texts(results));
        CharSequence verse = ((TextView) results.getChildAt(0).findViewById(R.id.verse_text)).getText();
        // The first "water" of the first verse is bold.
        assertTrue(boldAt(verse, verse.toString().indexOf("water")));
        assertFalse(activity.findViewById(R.id.no_results_view).isShown());

        // The third result is chapter 3, verse 8. Its run ends on the Page 3 label, so the reader
        // should open on pager item 2.
        results.getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
        reader.restart().resume();
        BookReaderTest.waitForPages(reader.get());
        assertEquals(2, ((ViewPager) reader.get().findViewById(R.id.pages)).getCurrentItem());
        String page = BookReaderTest.shownPage(reader.get()).toString();
        int found = page.indexOf("8They did not understand");
        assertTrue(page, found >= 0);
        // The reader also bolds the match, checked at the first "water" after the verse's start.
        assertTrue(boldAt(BookReaderTest.shownPage(reader.get()), page.indexOf("water", found)));
    }

    @Test
    public void noMatchShowsNoResultsView() {
        Intent sent = shadowOf(search("zebra").get()).getNextStartedActivity();
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class, sent).setup().get();
        TextView none = activity.findViewById(R.id.no_results_view);
        assertTrue(Screen.waitFor(() -> none.isShown()));
        assertEquals("No verses found", none.getText().toString());
        // When no verse matches, the progress bar is hidden and the adapter holds no items.
        assertFalse(activity.findViewById(R.id.search_progress_bar).isShown());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.search_result_recycler_view)).getAdapter().getItemCount());
    }
}
