/*
 * Drives the readings flow end to end under Robolectric, against a local HTTP feed that starts
 * before each test and is named by the "readings.feed" system property. Tests either open
 * MainActivity's readings tab or start ReadingsReader directly through readingsIntent. They
 * compare the shown text with the same feed data read from disk by part(), so the expectations
 * follow the data files rather than fixed strings. Saved readings are checked through the
 * ReadingsTable content provider, and dialogs and toasts through Robolectric shadows. Asynchronous
 * loads are awaited with Screen.waitFor and Screen.settle before each assertion.
 */
package pure.developer.jamau.bible;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feed.ReadingsFeedServer;
import pure.developer.jamau.bible.Data.BibleContract.ReadingsTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Readings of the day: the tab, the date picker, ReadingsReader fetching from the feed replacement, saving, sharing, errors. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {

    /**
     * Replaced inside shareRefreshAndTheErrorViewsWithRetry by a server restarted on the same
     * port, so it always holds the server that is currently running.
     */
    private ReadingsFeedServer feed;

    @Before
    public void startFeed() throws Exception {
        // Started with port 0, and the port actually bound is read back through port() rather than
        // assumed.
        feed = ReadingsFeedServer.start(0);
        // Set before any activity is built, so every fetch made during the test goes to this
        // loopback server and its port.
        System.setProperty("readings.feed", "http://127.0.0.1:" + feed.port());
    }

    @After
    public void stopFeed() {
        // Stops whichever server the field holds at the end, including one restarted during the
        // test.
        feed.stop();
    }

    /**
     * Covers the intro card, the picker's range, picking a day and opening it. The date shown, the
     * extra passed on and the text loaded must all belong to the picked day and not to today.
     */
    @Test
    public void pickADateAndOpenItsReadings() throws Exception {
        MainActivity main = readingsTab();
        assertEquals(Arrays.asList("Readings of the day", "Pick a date and open its readings. Readings you save appear here.", "Got it"),
                Screen.texts(main.findViewById(R.id.start_to_save_card)));
        main.findViewById(R.id.introduction_action).performClick();
        // Dismissing the intro card with nothing saved hides both the card and the saved list's
        // header.
        assertEquals(View.GONE, main.findViewById(R.id.start_to_save_card).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.saved_readings_header).getVisibility());
        main.findViewById(R.id.date_selected).performClick();
        Screen.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker datePicker = picker.getDatePicker();
        // The picker allows 29 days either side of today; the limits are epoch millis, turned into
        // local dates by date().
        assertEquals(LocalDate.now().plusDays(29), date(datePicker.getMaxDate()));
        assertEquals(LocalDate.now().minusDays(29), date(datePicker.getMinDate()));
        // A day with a second reading whose data file differs from today's, so a reader that fell
        // back to today would fail the checks below.
        LocalDate day = day(true);
        // DatePicker months are zero-based, so May (month value 5) is passed as 4.
        datePicker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals(slashed(day), ((TextView) main.findViewById(R.id.date_selected)).getText().toString());
        main.findViewById(R.id.card_action).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // BASIC_ISO_DATE gives yyyyMMdd, so 1 May 2024 travels as "20240501", while the label
        // above uses the slashed form "2024/05/01".
        assertEquals(day.format(DateTimeFormatter.BASIC_ISO_DATE), intent.getStringExtra("DateForLoadingTheReadings"));
        Activity reader = open(intent);
        String text = shown(reader);
        assertTrue(text, text.startsWith(part("AM", day, "liturgic_t").get(0) + "\n"));
        // Shows that the chosen day's title really differs from today's, so the startsWith check
        // above tells the two days apart.
        assertNotEquals(part("AM", LocalDate.now(), "liturgic_t"), part("AM", day, "liturgic_t"));
        assertParts(text, "AM", day, "First Reading", "Psalm", "Second Reading", "Gospel", "Commentary",
                "The word of the Lord.", "The Gospel of the Lord.");
    }

    /**
     * Saving and unsaving from the reader's menu, then opening and deleting the saved copy from
     * the readings tab. The deletion must reach the provider, close the reader and empty the list.
     */
    @Test
    public void saveTheReadingsThenOpenAndDeleteTheSavedOnes() throws Exception {
        // A day without a second reading, so the saved text can also be checked for its absence.
        LocalDate day = day(false);
        Activity reader = open(readingsIntent(day));
        String text = shown(reader);
        assertFalse(text, text.contains("Second Reading"));
        // menu() asserts visibility first: action_unsaved is only shown while the day is not
        // saved, and after saving, action_saved takes its place.
        menu(reader, R.id.action_unsaved);
        assertEquals("Readings saved", ShadowToast.getTextOfLatestToast());
        menu(reader, R.id.action_saved);
        assertEquals("Readings deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedDates().size());
        // Saved again so that the main screen built next has exactly one row to show.
        menu(reader, R.id.action_unsaved);
        assertEquals(Arrays.asList(slashed(day)), savedDates());

        MainActivity main = readingsTab();
        assertEquals(View.GONE, main.findViewById(R.id.start_to_save_card).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.saved_readings_header).getVisibility());
        RecyclerView list = main.findViewById(R.id.readings_of_the_day_recycler_view);
        // Each row shows the slashed date and then the same plain text the reader displayed.
        assertRows(list, slashed(day), text);
        list.getChildAt(0).findViewById(R.id.card_view_content).performClick();
        // The intent started by the row's click is used to build a second reader showing the saved
        // copy.
        Activity saved = Robolectric.buildActivity(ReadingsReader.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView savedText = saved.findViewById(R.id.readings_text);
        // Polled because the saved text loads asynchronously after setup.
        assertTrue(Screen.waitFor(() -> savedText.getText().toString().equals(text)));
        // Share is hidden while a saved copy is shown.
        assertFalse(menuItem(saved, R.id.action_share).isVisible());
        menu(saved, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals(0, savedDates().size());
        // Confirming the delete dialog also finishes this reader.
        assertTrue(saved.isFinishing());
        assertRows(list);
        // Emptying the list by deletion does not bring the intro card back.
        assertEquals(View.GONE, main.findViewById(R.id.start_to_save_card).getVisibility());
    }

    /**
     * Rows inserted straight into the provider appear with the later date first and with their
     * markup rendered away, e.g. "<b>Second saved</b>" shows as "Second saved". Deleting through
     * the options dialog or a swipe asks for confirmation first.
     */
    @Test
    public void deleteSavedReadingsByTheirMenuOrASwipe() throws Exception {
        save("2024/05/01", "<b>First saved</b>");
        save("2024/05/02", "<b>Second saved</b>");
        MainActivity main = readingsTab();
        RecyclerView list = main.findViewById(R.id.readings_of_the_day_recycler_view);
        assertRows(list, "2024/05/02", "Second saved", "2024/05/01", "First saved");
        // A long press shows only the options; feedback goes to a mail app.
        Screen.longPress(list.getChildAt(0).findViewById(R.id.card_view_content));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Option 1 is "Send feedback"; it starts a chooser whose wrapped intent is the mail SENDTO
        // intent checked next.
        option(1);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Feedback on the readings", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The more_options button opens the same dialog as the long press; option 0 is "Delete".
        list.getChildAt(0).findViewById(R.id.more_options).performClick();
        Screen.settle();
        option(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals("Readings deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("2024/05/01"), savedDates());
        assertRows(list, "2024/05/01", "First saved");
        // A swipe whose dialog is cancelled keeps the reading, in the list too.
        swipe(list, list.getChildAt(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.settle();
        assertEquals(Arrays.asList("2024/05/01"), savedDates());
        assertRows(list, "2024/05/01", "First saved");
        swipe(list, list.getChildAt(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals(0, savedDates().size());
        assertRows(list);
    }

    /**
     * Covers a rejected day, sharing the Gospel, offline reopening, the no-connection error, and
     * recovery through "Try again".
     */
    @Test
    public void shareRefreshAndTheErrorViewsWithRetry() throws Exception {
        // Forty days ahead is outside the picker's 29-day range, and the reader shows only the
        // load error with its retry button.
        Activity rejected = open(readingsIntent(LocalDate.now().plusDays(40)));
        assertEquals(View.GONE, rejected.findViewById(R.id.readings_shower).getVisibility());
        assertEquals(Arrays.asList("The readings could not be loaded.", "Try again"), Screen.texts(rejected.findViewById(R.id.error_views)));

        LocalDate today = LocalDate.now();
        Activity reader = open(readingsIntent(today));
        menu(reader, R.id.action_share);
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String gospel = share.getStringExtra(Intent.EXTRA_TEXT);
        List<String> text = part("AM", today, "reading GSP");
        // The shared text begins with the Gospel's title line, a blank line, then the first Gospel
        // line from the data.
        assertTrue(gospel, gospel.startsWith(part("AM", today, "reading_lt GSP").get(0) + "\n\n" + text.get(0)));
        // The Gospel's last line is followed by its closing phrase on its own line.
        assertTrue(gospel, gospel.contains(text.get(text.size() - 1) + "\nThe Gospel of the Lord.\n"));
        assertTrue(gospel, gospel.endsWith("\nGet the full readings on https://play.google.com/store/apps/details?id=pure.developer.jamau.bible"));

        // Kept so the server can come back on the same port, since the system property still names
        // it.
        int port = feed.port();
        feed.stop();
        // The day last fetched opens again from the kept copy; Refresh asks the feed.
        assertEquals(shown(reader), shown(open(readingsIntent(today))));
        menu(reader, R.id.action_refresh);
        assertTrue(Screen.waitFor(() -> reader.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        View errorViews = reader.findViewById(R.id.error_views);
        assertEquals(Arrays.asList("No connection. Check the internet and try again.", "Try again"), Screen.texts(errorViews));
        // Same port as before, so the URL set in startFeed reaches the new server without changing
        // the property.
        feed = ReadingsFeedServer.start(port);
        ((ViewGroup) errorViews).getChildAt(1).performClick();
        assertTrue(Screen.waitFor(() -> reader.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        assertTrue(shown(reader).startsWith(part("AM", today, "liturgic_t").get(0)));
        assertEquals(View.GONE, errorViews.getVisibility());
    }

    /**
     * The stored language choice switches both the data file prefix, from "AM" to "SP", and the
     * section headers and closing phrases.
     */
    @Test
    public void spanishReadingsWithSpanishHeaders() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE).edit()
                .putString("LanguageSelected", "español").putString("LanguageToLoad", "Es").commit();
        LocalDate day = day(true);
        String text = shown(open(readingsIntent(day)));
        assertTrue(text, text.startsWith(part("SP", day, "liturgic_t").get(0) + "\n"));
        assertParts(text, "SP", day, "Primera lectura", "Salmo", "Segunda lectura", "Evangelio", "Comentario",
                "Palabra de Dios.", "Palabra del Señor.");
    }

    // ReadingsReader opened by the Readings tab's intent for this day; its readings loaded.
    private static Activity open(Intent intent) {
        // setup() runs the lifecycle through resume. The loader is then waited on until the
        // progress bar is gone, and settle runs what it posted, so callers see the final state,
        // whether text or error.
        Activity reader = Robolectric.buildActivity(ReadingsReader.class, intent).setup().get();
        assertTrue(Screen.waitFor(() -> reader.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        Screen.settle();
        return reader;
    }

    // The intent the Readings tab's "open" action starts for this day.
    private static Intent readingsIntent(LocalDate day) {
        // Built the same way the tab builds it, with the yyyyMMdd date used for loading and the
        // slashed date shown as the title.
        return new Intent(RuntimeEnvironment.getApplication(), ReadingsReader.class).setAction("Readings")
                .putExtra("DateForLoadingTheReadings", day.format(DateTimeFormatter.BASIC_ISO_DATE))
                .putExtra("DateToShowToTheUser", slashed(day));
    }

    private static String slashed(LocalDate day) {
        // e.g. 1 May 2024 gives "2024/05/01", the form the date label, the saved rows and the
        // provider's date column use.
        return day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    private static MainActivity readingsTab() {
        // A fresh MainActivity each call; the readings tab is then chosen through the bottom
        // navigation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_nav_reading_of_the_day).performClick();
        // The intro card or the saved list's header shows once the saved readings are loaded.
        assertTrue(Screen.waitFor(() -> main.findViewById(R.id.saved_readings_header).getVisibility() == View.VISIBLE));
        return main;
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // Items are looked up in the reader's toolbar menu, not the options menu.
        return ((Toolbar) activity.findViewById(R.id.readings_toolbar)).getMenu().findItem(id);
    }

    // Picks a shown item of the reader's menu.
    private static void menu(Activity activity, int id) {
        // Asserted first so that invoking an item the reader is hiding fails the test instead of
        // running anyway.
        assertTrue(menuItem(activity, id).isVisible());
        ((Toolbar) activity.findViewById(R.id.readings_toolbar)).getMenu().performIdentifierAction(id, 0);
        Screen.settle();
    }

    // Picks an item of the options dialog shown last.
    private static void option(int index) {
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks that the dialog offers exactly Delete then Send feedback, so option indexes 0 and
        // 1 mean those actions.
        assertEquals(Arrays.asList("Delete", "Send feedback"), Arrays.asList(items.getAdapter().getItem(0), items.getAdapter().getItem(1)));
        shadowOf(items).performItemClick(index);
        Screen.settle();
    }

    // A finger swiping the row to the right.
    private static void swipe(RecyclerView list, View row) {
        // Drags across the list from x 10 to its full width at the row's vertical centre; a row
        // with top 0 and height 100 is dragged at y 50.
        Screen.drag(list, 10, list.getWidth(), row.getTop() + row.getHeight() / 2f);
        Screen.settle();
    }

    // Saves readings the way ReadingsReader does.
    private static void save(String date, String readings) {
        // Column names and the "English" language value follow what the reader stores, so the tab
        // lists these rows like its own.
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("language", "English");
        values.put("readings", readings);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ReadingsTable.CONTENT_URI, values);
    }

    // The saved list shows these texts once its loader has finished.
    private static void assertRows(RecyclerView list, String... texts) {
        // The wait's result is ignored; the assertEquals after it reports the difference if the
        // loader never matched. With no texts given, it asserts an empty list.
        Screen.waitFor(() -> Screen.texts(list).equals(Arrays.asList(texts)));
        assertEquals(Arrays.asList(texts), Screen.texts(list));
    }

    private static List<String> savedDates() {
        List<String> dates = new ArrayList<>();
        // All rows, in the provider's default order, because no selection or sort is given.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ReadingsTable.CONTENT_URI, new String[]{"date"}, null, null, null)) {
            while (cursor.moveToNext()) dates.add(cursor.getString(0));
        }
        return dates;
    }

    private static String shown(Activity reader) {
        // Asserted so that an activity showing the error views fails here rather than returning
        // empty text.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readings_shower).getVisibility());
        return ((TextView) reader.findViewById(R.id.readings_text)).getText().toString();
    }

    // Every part of the day is shown whole under its header, its closing phrase on the next line, with no feed tail.
    private static void assertParts(String text, String lang, LocalDate day, String... headers) throws Exception {
        List<String> lines = Arrays.asList(text.split("\n"));
        for (String header : headers) assertTrue(header, lines.contains(header));
        // Psalm and commentary have no closing phrase, so their second entry is null and only
        // their last line is checked.
        String[][] parts = {{"reading FR", headers[5]}, {"reading PS", null}, {"reading SR", headers[5]}, {"reading GSP", headers[6]}, {"comment", null}};
        for (String[] part : parts) {
            List<String> expected = part(lang, day, part[0]);
            String last = expected.get(expected.size() - 1);
            assertTrue(last + "\n" + text, lines.contains(last));
            // The line right after a part's last line must be its closing phrase.
            if (part[1] != null) assertEquals(part[1], lines.get(lines.indexOf(last) + 1));
        }
        // Neither the marker text from the feed data nor any angle bracket of unrendered markup
        // may reach the screen.
        assertFalse(text, text.contains("Stand-in") || text.contains("<"));
    }

    // The lines of one part of the feed replacement's data for this day.
    private static List<String> part(String lang, LocalDate day, String key) throws Exception {
        List<String> lines = new ArrayList<>();
        boolean inPart = false;
        // The file name is lang, then day of year modulo 4, then ".txt"; day 122 in English gives
        // "AM2.txt", so four files cycle over the year.
        for (String line : Files.readAllLines(Paths.get("stubs/feed/data", lang + day.getDayOfYear() % 4 + ".txt"))) {
            // A "[key]" line opens a section and any other bracketed line closes it; only
            // non-blank lines inside the chosen section are kept, stripped.
            if (line.startsWith("[")) inPart = line.equals("[" + key + "]");
            else if (inPart && !line.isBlank()) lines.add(line.strip());
        }
        return lines;
    }

    // The first day after today whose feed day differs from today's and has (or lacks) a second reading.
    private static LocalDate day(boolean withSecondReading) throws Exception {
        // Starts tomorrow and steps a day at a time.
        LocalDate day = LocalDate.now().plusDays(1);
        // Skips days that share today's data file, or whose second reading's presence differs from
        // what was asked. With today at day 100 (file 0), day 101 (file 1) is taken if it matches.
        while (day.getDayOfYear() % 4 == LocalDate.now().getDayOfYear() % 4
                || part("AM", day, "reading SR").isEmpty() == withSecondReading) day = day.plusDays(1);
        return day;
    }

    private static LocalDate date(long millis) {
        // Converts in the system zone, the same zone as LocalDate.now(), so the picker's limits
        // compare to whole days.
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
