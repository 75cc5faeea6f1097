/*
 * Opens book 6 (John) in BookReader under Robolectric and checks how it reads. The book is laid
 * out in ViewPager pages, swiped, and tracked by a "page⁄total" indicator. Other tests cover the
 * go-to-page dialog, the chapters and bookmarks lists of the right panel, progress written to the
 * Books row, and the daily reminder alarm. Static helpers open the reader and wait until the pages
 * view is visible. They find the page on screen by matching a pager child's left edge to the
 * scroll position, and replay touches. Waits go through Screen.waitFor and Screen.settle. Results
 * are checked both on screen and by querying the provider through the ContentResolver.
 * BookSearchActivityTest reuses open's helpers waitForPages and shownPage.
 */
package pure.developer.jamau.bible;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pure.developer.jamau.bible.Data.BibleContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book reader: pages, swiping, the page indicator and dialog, the chapters and bookmarks panel, progress, reminder. */
@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {
    /**
     * The reader is given the verses/# URI, which lists all verses of book #. Here # is 6.
     */
    private static final Uri JOHN = ContentUris.withAppendedId(BibleContract.VersesTable.CONTENT_URI, 6);
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Opens John with the intent BooksFragment and RecentFragment build, and waits for its pages. */
    static BookReader open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReader.class).setData(JOHN);
        // setup() runs create, start and resume and the first layout. The pages are then built
        // afterwards, which is why the wait follows.
        BookReader reader = Robolectric.buildActivity(BookReader.class, intent).setup().get();
        waitForPages(reader);
        return reader;
    }

    static void waitForPages(BookReader reader) {
        View pages = reader.findViewById(R.id.pages);
        // The pages view turning visible is taken as the end of layout. assertTrue fails the test
        // on timeout instead of going on with an empty pager.
        assertTrue(Screen.waitFor(() -> pages.getVisibility() == View.VISIBLE));
        Screen.settle();
    }

    /** The text of the page on screen: the pager's child where the pager is scrolled to. */
    static CharSequence shownPage(BookReader reader) {
        // ViewPager keeps neighbour pages as children, so child order is not page order. The pager
        // scrolls by whole pages, so the child starting exactly at scrollX is the current one.
        ViewPager pager = reader.findViewById(R.id.pages);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) return ((TextView) page.findViewById(R.id.book_text)).getText();
        }
        // Thrown when no child lines up with scrollX, for instance while a scroll has not settled.
        throw new AssertionError("no page shown");
    }

    private static String indicator(BookReader reader) {
        // The indicator reads page, U+2044 fraction slash, total, e.g. "2⁄17" on the second of 17
        // pages.
        return ((TextView) reader.findViewById(R.id.number_page)).getText().toString();
    }

    /** A finger drawn across the page from one x to another. */
    private static void swipe(View pager, int fromX, int toX) {
        // A drag from right to left moves forward one page, and left to right moves back.
        Screen.drag(pager, fromX, toX, pager.getHeight() / 2);
        // The page settles as frames are drawn: time passes and the window draws.
        View window = pager.getRootView();
        // Drawing the window into an offscreen bitmap makes the views' draw pass run, which lets
        // the pager's settling scroll advance as it would on screen.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        Screen.settle();
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same centre point 50 ms apart count as a tap, not a drag or a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        Screen.settle();
    }

    private static MenuItem menuItem(BookReader reader, int id) {
        return ((Toolbar) reader.findViewById(R.id.reader_toolbar)).getMenu().findItem(id);
    }

    /** Selects a shown item of the reader's toolbar menu. */
    private static void clickMenu(BookReader reader, int id) {
        // Checking visibility first keeps a hidden item from being fired. The bookmark menu shows
        // only one of its marked and unmarked items at a time. performIdentifierAction then runs
        // the item's handler as if it were selected.
        assertTrue(menuItem(reader, id).isVisible());
        ((Toolbar) reader.findViewById(R.id.reader_toolbar)).getMenu().performIdentifierAction(id, 0);
        Screen.settle();
    }

    private List<Integer> bookmarkPages(long bookId) {
        List<Integer> pages = new ArrayList<>();
        // This lists every bookmark of the book in any language. try-with-resources closes the
        // cursor.
        try (Cursor cursor = resolver.query(BibleContract.BookmarksTable.CONTENT_URI, null, "bookId=?",
                new String[]{String.valueOf(bookId)}, null)) {
            while (cursor.moveToNext()) pages.add(cursor.getInt(cursor.getColumnIndex("pageNumber")));
        }
        return pages;
    }

    /** The book reminders among the alarms set. */
    private static List<ShadowAlarmManager.ScheduledAlarm> reminders() {
        List<ShadowAlarmManager.ScheduledAlarm> reminders = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Only alarms whose pending intent carries the "Book_Notification" action count, so
            // other alarms the app schedules do not affect the counts.
            if ("Book_Notification".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) reminders.add(alarm);
        }
        return reminders;
    }

    @Test
    public void bookLaidOutInPagesSwipedWithIndicatorAndReminder() {
        // Read before opening, so the reminder's time can be checked against it.
        long now = System.currentTimeMillis();
        BookReader reader = open();
        ViewPager pager = reader.findViewById(R.id.pages);
        int pages = pager.getAdapter().getCount();
        assertTrue(pages > 1);
        String first = shownPage(reader).toString();
        // A page starts with a newline and the chapter heading, and each verse number runs
        // straight into its text, as in "1There".
        assertTrue(first, first.startsWith("\nChapter 1\n1There is a light older than the sun"));
        assertTrue(first, first.contains("\nChapter 2\n1At noon"));
        int verseNumber = first.indexOf("1There");
        // Exactly one SuperscriptSpan covers the verse number's first character.
        assertEquals(1, ((Spanned) shownPage(reader)).getSpans(verseNumber, verseNumber + 1, SuperscriptSpan.class).length);
        assertEquals("1\u2044" + pages, indicator(reader));

        swipe(pager, pager.getWidth() - 10, 10);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2\u2044" + pages, indicator(reader));
        assertTrue(shownPage(reader).toString().startsWith("2A woman came to draw water"));

        // The daily reminder: the same time tomorrow, for this book.
        ShadowAlarmManager.ScheduledAlarm alarm = reminders().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Expected one day later, INTERVAL_DAY or 86,400,000 ms, within one minute of slack for
        // the time spent opening.
        assertEquals(now + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime, 60_000);
        // The alarm intent carries John's verses URI, the same data the reader was opened with.
        assertEquals(JOHN, shadowOf(alarm.operation).getSavedIntent().getData());
    }

    /** Reading to the last page and going back: the Books row and the Recent tab keep it, and the reminder stops. */
    @Test
    public void progressKeptForBooksRowAndRecentTab() {
        // The reader opens over the main screen, which stops, and back from the reader starts it again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen is set up and settled before being stopped, as it is when the reader
        // covers it.
        Screen.settle();
        main.pause().stop();
        BookReader reader = open();
        ViewPager pager = reader.findViewById(R.id.pages);
        int pages = pager.getAdapter().getCount();
        // Reaching the last page takes pages minus 1 swipes. With 5 pages, 4 swipes land on item 4
        // and the indicator reads "5⁄5".
        for (int i = 1; i < pages; i++) swipe(pager, pager.getWidth() - 10, 10);
        assertEquals(pages + "\u2044" + pages, indicator(reader));
        // The reminder is still set while on the last page. It is gone only when the book is
        // reopened after being finished.
        assertEquals(1, reminders().size());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());

        // Restarting the main screen makes it reload its list, and the Recent content now includes
        // John.
        main.restart().resume();
        View recent = main.get().findViewById(R.id.fragment_container);
        assertTrue(Screen.waitFor(() -> Screen.texts(recent).contains("John")));
        // Joining with '|' requires "John" and "Finished\n100%" to be adjacent texts, so the
        // status belongs to John's entry.
        assertTrue(String.join("|", Screen.texts(recent)).contains("John|Finished\n100%"));
        try (Cursor row = resolver.query(ContentUris.withAppendedId(BibleContract.BooksTable.CONTENT_URI, 6), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // PageOn holds the 1-based page, here equal to the page count. State reads 2 after the
            // last page.
            assertEquals(pages, row.getInt(row.getColumnIndex("PageOn")));
            assertEquals(2, row.getInt(row.getColumnIndex("State")));
        }

        // Opened again: on the last page, and a finished book has no reminder.
        reader = open();
        // PageOn equal to the page count opens on pager item pages minus 1, because items count
        // from 0.
        assertEquals(pages - 1, ((ViewPager) reader.findViewById(R.id.pages)).getCurrentItem());
        assertTrue(reminders().isEmpty());
    }

    @Test
    public void goToPageDialogAndChaptersPanel() {
        BookReader reader = open();
        ViewPager pager = reader.findViewById(R.id.pages);
        int pages = pager.getAdapter().getCount();
        TextView indicator = reader.findViewById(R.id.number_page);
        // The indicator starts hidden, and a single tap on the page brings it up.
        assertFalse(indicator.isShown());
        tap(pager);
        assertTrue(indicator.isShown());
        // The tap brings up the ad too: the ads stand-in's native ad.
        assertTrue(Screen.texts(reader.findViewById(R.id.reader_ad_container)).toString().contains("Ad of"));

        indicator.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        // The picker spans pages 1 to the page count and starts on the current page, 1.
        assertEquals(Arrays.asList(1, pages, 1), Arrays.asList(picker.getMinValue(), picker.getMaxValue(), picker.getValue()));
        picker.setValue(3);
        dialog.findViewById(R.id.button_go).performClick();
        assertFalse(dialog.isShowing());
        // Page 3 in the picker is pager item 2, and the dialog closes once Go is clicked.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3\u2044" + pages, indicator(reader));

        // The right panel is opened from the menu, and its chapters section is expanded before the
        // list fills.
        clickMenu(reader, R.id.action_right_panel);
        reader.findViewById(R.id.expandable_chapters).performClick();
        RecyclerView chapters = reader.findViewById(R.id.chapters_recycler_view);
        assertTrue(Screen.waitFor(() -> chapters.getChildCount() == 4));
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3", "Chapter 4"), Screen.texts(chapters));
        // Chapter 2 begins on the first page, so tapping it lands on item 0.
        chapters.getChildAt(1).performClick();
        Screen.settle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shownPage(reader).toString().contains("\nChapter 2\n"));
    }

    /** Turning the phone lays the pages out again for the new screen and keeps the text being read on screen. */
    @Test
    public void rotationLaysOutAgainKeepingTheTextRead() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReader.class).setData(JOHN);
        ActivityController<BookReader> controller = Robolectric.buildActivity(BookReader.class, intent).setup();
        BookReader reader = controller.get();
        waitForPages(reader);
        ViewPager pager = reader.findViewById(R.id.pages);
        int portraitPages = pager.getAdapter().getCount();
        swipe(pager, pager.getWidth() - 10, 10);
        swipe(pager, pager.getWidth() - 10, 10);
        // The first 40 characters of the third page mark the text being read.
        String top = shownPage(reader).toString().substring(0, 40);

        // Switching the qualifiers to landscape and passing the new configuration recreates the
        // layout for a wider, shorter screen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        waitForPages(reader);
        // The shorter landscape pages hold less text, so there are more of them.
        assertTrue(pager.getAdapter().getCount() > portraitPages);
        assertTrue(top, shownPage(reader).toString().contains(top));
        // The indicator follows the new layout's current item and page count.
        assertEquals((pager.getCurrentItem() + 1) + "\u2044" + pager.getAdapter().getCount(), indicator(reader));
    }

    /** A screen that is landscape at rotation 0, as a tablet's, stays landscape while the book is laid out. */
    @Test
    @Config(qualifiers = "w800dp-h500dp-land")
    public void landscapeAtRotationZeroIsNotTurnedToPortrait() {
        // A landscape configuration at rotation 0 is the case checked here. The reader must not
        // request portrait for it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReader.class).setData(JOHN);
        BookReader reader = Robolectric.buildActivity(BookReader.class, intent).setup().get();
        assertEquals(Surface.ROTATION_0, reader.getWindowManager().getDefaultDisplay().getRotation());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, reader.getResources().getConfiguration().orientation);
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        waitForPages(reader);
    }

    /** A bookmark of Genesis on the same page number belongs to Genesis only: it neither marks John's page nor goes with John's. */
    @Test
    public void bookmarksAddedListedJumpedToAndRemovedPerBook() {
        // A Genesis bookmark on page 2 shares John's page number, so it tests that bookmarks are
        // kept per book.
        ContentValues genesis = new ContentValues();
        genesis.put("bookId", 1);
        genesis.put("bookName", "Genesis");
        genesis.put("language", "English");
        genesis.put("pageNumber", 2);
        genesis.put("totalPages", 4);
        resolver.insert(BibleContract.BookmarksTable.CONTENT_URI, genesis);
        ContentValues progress = new ContentValues();
        // PageOn 2 opens John on pager item 1, the same page number as the Genesis bookmark.
        progress.put("PageOn", 2);
        resolver.update(ContentUris.withAppendedId(BibleContract.BooksTable.CONTENT_URI, 6), progress, null, null);

        BookReader reader = open();
        ViewPager pager = reader.findViewById(R.id.pages);
        assertEquals(1, pager.getCurrentItem());
        // The Genesis bookmark on page 2 does not show John's page 2 as marked.
        assertFalse(menuItem(reader, R.id.action_bookmark_marked).isVisible());

        // Adding a bookmark stores one row for book 6, page 2, and swaps the menu to its marked
        // item.
        clickMenu(reader, R.id.action_bookmark_unmarked);
        assertEquals(Arrays.asList(2), bookmarkPages(6));
        assertTrue(menuItem(reader, R.id.action_bookmark_marked).isVisible());
        assertFalse(menuItem(reader, R.id.action_bookmark_unmarked).isVisible());

        swipe(pager, 10, pager.getWidth() - 10);
        assertEquals(0, pager.getCurrentItem());
        clickMenu(reader, R.id.action_right_panel);
        reader.findViewById(R.id.expandable_bookmarks).performClick();
        RecyclerView bookmarks = reader.findViewById(R.id.bookmarks_recycler_view);
        // Only John's bookmark is listed, labelled by its page. Tapping it then returns from item
        // 0 to item 1.
        assertTrue(Screen.waitFor(() -> bookmarks.getChildCount() == 1));
        assertEquals(Arrays.asList("Page 2"), Screen.texts(bookmarks));
        bookmarks.getChildAt(0).performClick();
        Screen.settle();
        assertEquals(1, pager.getCurrentItem());

        // Removing John's page 2 bookmark leaves the Genesis one untouched, and the empty list
        // shows its placeholder text.
        clickMenu(reader, R.id.action_bookmark_marked);
        assertEquals(Arrays.asList(), bookmarkPages(6));
        assertEquals(Arrays.asList(2), bookmarkPages(1));
        assertTrue(menuItem(reader, R.id.action_bookmark_unmarked).isVisible());
        TextView none = reader.findViewById(R.id.no_bookmarks);
        assertTrue(Screen.waitFor(() -> bookmarks.getChildCount() == 0 && none.getVisibility() == View.VISIBLE));
        assertEquals("No bookmarks yet", none.getText().toString());
    }

    /** On a screen too short for a single page the book cannot be laid out; once the window is taller, Try again shows it. */
    @Test
    @Config(qualifiers = "w320dp-h100dp")
    public void failedLoadShowsRetryView() {
        // At 100dp of height not even one page fits, so loading ends in the error views instead of
        // the pages.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReader.class).setData(JOHN);
        BookReader reader = Robolectric.buildActivity(BookReader.class, intent).setup().get();
        View error = reader.findViewById(R.id.book_error_views);
        assertTrue(Screen.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(Arrays.asList("The book could not be loaded.", "Try again"), Screen.texts(error));
        assertFalse(reader.findViewById(R.id.pages).isShown());

        // Once the screen is 470dp tall, the second child of the error views, the Try again
        // button, lays the book out.
        RuntimeEnvironment.setQualifiers("+h470dp");
        ((ViewGroup) error).getChildAt(1).performClick();
        waitForPages(reader);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(shownPage(reader).toString().startsWith("\nChapter 1\n1There is a light"));
    }

    /** On a narrow screen verses wrap and are split across pages: every verse still reads whole, in order, with its number. */
    @Test
    @Config(qualifiers = "w80dp-h470dp")
    public void pagesSplitVersesWithoutLosingWords() {
        BookReader reader = open();
        StringBuilder book = new StringBuilder();
        boolean split = false;
        // The reader's pageTexts holds the text of every laid-out page.
        for (CharSequence page : reader.pageTexts) {
            book.append(page).append(' ');
            // Pages otherwise open with a newline or a verse number. A page starting with a letter
            // therefore continues a verse cut at the end of the previous page.
            split |= Character.isLetter(page.charAt(0));
        }
        assertTrue(split);
        // Newlines and runs of spaces collapse to one space, so a verse split between words across
        // two pages reads back whole.
        String text = book.toString().replace('\n', ' ').replaceAll(" +", " ");
        int at = 0;
        try (Cursor verses = resolver.query(JOHN, null, null, null, "_id")) {
            // More than 30 verses, so the narrow layout must split many of them.
            assertTrue(verses.getCount() > 30);
            while (verses.moveToNext()) {
                // Each verse is looked for as its number followed directly by its text, the way
                // pages print it.
                String verse = verses.getInt(verses.getColumnIndex("VerseNo")) + verses.getString(verses.getColumnIndex("Text"));
                // Each search starts at the previous match, so verses must appear in order. A
                // missing or reordered verse gives -1.
                at = text.indexOf(verse, at);
                assertTrue(verse, at >= 0);
            }
        }
    }
}
