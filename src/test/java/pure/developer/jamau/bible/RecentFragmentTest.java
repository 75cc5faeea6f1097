/*
 * Exercises the Recent tab of MainActivity through its three lists: books in progress, items
 * recorded when a notification fires, and info and ad cards. Each list is set up through the state
 * it reads: BooksTable updates and "SettingsBooks" preferences, AlarmReceiver broadcasts that post
 * notifications and fill NotifiedItemsTable, and "SettingsGeneral" flags plus billing test
 * purchases. start() builds a new activity that every helper then reads, and waitForRows or
 * Screen.waitFor must run before rows() so the view holders are bound. Menu dialogs are driven by
 * choose(), and undo() takes the snackbar's action.
 */
package pure.developer.jamau.bible;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pure.developer.jamau.bible.Data.BibleContract.BooksTable;
import pure.developer.jamau.bible.Data.BibleContract.NotifiedItemsTable;
import pure.developer.jamau.bible.Data.BibleContract.VersesTable;
import pure.developer.jamau.bible.Notifications.Receivers.AlarmReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Recent tab: books in progress, notified items, the cards and the empty view. */
@RunWith(RobolectricTestRunner.class)
public class RecentFragmentTest {

    private static final int BOOKS = R.id.current_reads_recycler_view;
    private static final int ITEMS = R.id.recent_now_recycler_view;
    private static final int CARDS = R.id.recent_items_recycler_view;
    /**
     * The four info cards in display order; when ads are on, the cards "Ad", "Watch a video" and
     * "Remove ads" follow them.
     */
    private static final List<String> INFO_CARDS = Arrays.asList("Your recent activity", "Readings of the day", "Enjoying the app?", "Share the app");

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @After
    public void clearPurchases() {
        // Test purchases are set through static BillingClient methods, so they are cleared after
        // each test and a purchase from one test can't reach the next.
        BillingClient.clearTestPurchases();
    }

    private void start() {
        // Replaces the activity every helper reads; tests that call it twice check the state seen
        // on a new start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences general() {
        return context.getSharedPreferences("SettingsGeneral", 0);
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    /** The first text of each row, in the list's order. */
    private List<String> rows(int listId) {
        List<String> rows = new ArrayList<>();
        // Reads each position's bound holder, so every row must be laid out; the first text of the
        // row is taken, e.g. a book's title.
        for (int i = 0; i < list(listId).getAdapter().getItemCount(); i++) {
            rows.add(Screen.texts(list(listId).findViewHolderForAdapterPosition(i).itemView).get(0));
        }
        return rows;
    }

    private void waitForRows(int listId, int count) {
        // Waits for the count, then settles so the holders rows() reads are bound.
        assertTrue(Screen.waitFor(() -> list(listId).getAdapter().getItemCount() == count));
        Screen.settle();
    }

    private View row(int listId, int position, int viewId) {
        return list(listId).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    private View card(String title, int viewId) {
        // Finds the card by its title's current position, since hiding cards shifts the positions.
        return row(CARDS, rows(CARDS).indexOf(title), viewId);
    }

    private static void click(View view) {
        view.performClick();
        Screen.settle();
    }

    /** Picks an option of the menu dialog shown last and returns the options it offered. */
    private static List<String> choose(int option) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView options = dialog.getListView();
        List<String> texts = new ArrayList<>();
        // The offered texts are collected before the click, because picking an option may dismiss
        // the dialog.
        for (int i = 0; i < options.getAdapter().getCount(); i++) texts.add(options.getAdapter().getItem(i).toString());
        // Clicking through the list's listener with the option's own view runs the same path as a
        // tap on that row.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        Screen.settle();
        return texts;
    }

    /** Checks the snackbar's message and takes its undo. */
    private void undo(String message) {
        // The snackbar is looked up by its text under recent_fragment before its action is taken.
        assertTrue(Screen.texts(activity.findViewById(R.id.recent_fragment)).contains(message));
        click(activity.findViewById(com.google.android.material.R.id.snackbar_action));
    }

    private String sharedText() {
        // Sharing goes through a chooser, and the text sits on the wrapped intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** An alarm going off: AlarmReceiver posts the notification and records the item. */
    private void alarm(String action, int prayer) {
        // An explicit broadcast to AlarmReceiver; PrayerPosition picks the prayer, and it is
        // ignored for the readings action in these tests.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).setAction(action).putExtra("PrayerPosition", prayer));
        Screen.settle();
    }

    private Cursor query(Uri uri, String column) {
        // Sorted by _id, so rows come back in insertion order.
        return context.getContentResolver().query(uri, new String[]{"_id", column}, null, null, "_id");
    }

    private int bookState(long bookId) {
        try (Cursor book = query(ContentUris.withAppendedId(BooksTable.CONTENT_URI, bookId), "State")) {
            assertTrue(book.moveToFirst());
            // State as stored: hiding sets 0 and undo sets 1, while the finished book was written
            // with 2.
            return book.getInt(1);
        }
    }

    /** The notified items as "_id:bookId". */
    private List<String> notifiedItems() {
        List<String> items = new ArrayList<>();
        try (Cursor cursor = query(NotifiedItemsTable.CONTENT_URI, "bookId")) {
            while (cursor.moveToNext()) items.add(cursor.getLong(0) + ":" + cursor.getInt(1));
        }
        return items;
    }

    @Test
    public void booksInProgressOpenShareAndHideWithUndo() {
        // Exodus read to the end (the reader's own update), Genesis left on page 30 of 120 (saved when the main screen starts).
        ContentValues values = new ContentValues();
        // Page 50 of 50 pages makes Exodus (book 2) finished, shown as 100%.
        values.put("PageOn", 50);
        values.put("CharsRead", 10);
        values.put("TotalPages", 50.0);
        values.put("Date", 20240101);
        values.put("Time", 120000);
        values.put("State", 2);
        assertEquals(1, context.getContentResolver().update(ContentUris.withAppendedId(BooksTable.CONTENT_URI, 2), values, null, null));
        // The main screen stops under the reader and starts again when the reader is left.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.settle();
        // Stopped before the preferences are written, so the restart below is what picks them up.
        main.pause().stop();
        SharedPreferences reader = context.getSharedPreferences("SettingsBooks", 0);
        // What the reader leaves behind for book 1: page 30 of 120, i.e. 30 / 120 = 25%.
        reader.edit().putInt("CurrentPage", 30).putInt("NumberOfPages", 120).putInt("DateOfPage", 20240102).putInt("TimeOfPage", 90000)
                .putString("BookURI", ContentUris.withAppendedId(BooksTable.CONTENT_URI, 1).toString()).commit();
        // On restart the main screen writes the page into the book's row and resets CurrentPage to
        // 0, as checked next.
        activity = main.restart().resume().get();
        waitForRows(BOOKS, 2);
        assertEquals(0, reader.getInt("CurrentPage", -1));
        // Genesis, whose page date is the later one, comes first.
        assertEquals(Arrays.asList("Genesis", "Exodus"), rows(BOOKS));
        assertEquals("Continue on page 30 of 120\n25% completed", Screen.texts(row(BOOKS, 0, R.id.description)).get(0));
        assertEquals("Finished\n100% completed", Screen.texts(row(BOOKS, 1, R.id.description)).get(0));
        assertTrue(activity.findViewById(R.id.recent_books_header).isShown());
        // A book in progress retires the recent info card.
        assertFalse(rows(CARDS).contains("Your recent activity"));
        assertFalse(general().getBoolean("ShowRecentInfoCard", true));

        click(row(BOOKS, 0, R.id.card_view_content));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookReader.class.getName(), open.getComponent().getClassName());
        // Opening a book passes the VersesTable URI with the book's id, 1 for Genesis.
        assertEquals(ContentUris.withAppendedId(VersesTable.CONTENT_URI, 1), open.getData());

        // A long press shows only the menu.
        Screen.longPress(row(BOOKS, 0, R.id.card_view_content));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Option 1 of the long-press menu is "Share progress"; the share text carries the 25%.
        assertEquals(Arrays.asList("Hide Genesis", "Share progress", "Send feedback"), choose(1));
        assertEquals("Hey!, I am reading the book of Genesis on my device and I have already read a 25%."
                + " https://play.google.com/store/apps/details?id=pure.developer.jamau.bible", sharedText());
        click(row(BOOKS, 1, R.id.more_options));
        choose(1);
        // The same option on a finished book uses the finished wording instead of a percentage.
        assertTrue(sharedText().startsWith("Hey!, I have finished reading the book of Exodus on my device."));

        click(row(BOOKS, 0, R.id.more_options));
        choose(0);
        // Hiding sets the book's State to 0 at once, before the list reloads.
        assertEquals(0, bookState(1));
        waitForRows(BOOKS, 1);
        assertEquals(Arrays.asList("Exodus"), rows(BOOKS));
        undo("Book hidden");
        assertEquals(1, bookState(1));
        waitForRows(BOOKS, 2);
        assertEquals(Arrays.asList("Genesis", "Exodus"), rows(BOOKS));
    }

    @Test
    public void notifiedItemsOpenTheReadingsOrThePrayerAndHideWithUndo() {
        alarm("Prayer_Notification", 3);
        alarm("Readings_Notification", 0);
        alarm("Prayer_Notification", 1);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // One notification per alarm; the ids checked below are 1000 plus the prayer position, and
        // 0 for the readings.
        assertEquals(3, shadowOf(notifications).size());
        start();
        waitForRows(ITEMS, 3);
        assertTrue(activity.findViewById(R.id.recent_now_header).isShown());
        assertEquals(Arrays.asList("Prayer Before Meals", "Readings of the day", "Evening Prayer"), rows(ITEMS));

        SharedPreferences readings = context.getSharedPreferences("SettingsReadings", 0);
        click(row(ITEMS, 1, R.id.card_view_content));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("Readings", open.getAction());
        // The readings item reopens the dates that the readings notification stored in
        // "SettingsReadings".
        assertEquals(readings.getString("readingsNotificationDateToLoad", null), open.getStringExtra("DateForLoadingTheReadings"));
        assertEquals(readings.getString("readingsNotificationDateToShow", null), open.getStringExtra("DateToShowToTheUser"));
        click(row(ITEMS, 0, R.id.card_view_content));
        open = shadowOf(activity).getNextStartedActivity();
        assertEquals("Prayer", open.getAction());
        assertEquals("Prayer Before Meals", open.getStringExtra("PrayerTitle"));
        // Prayer 1's text is entry 1 of prayers_text.
        assertEquals(context.getResources().getStringArray(R.array.prayers_text)[1], open.getStringExtra("PrayerText"));
        assertEquals(1, open.getIntExtra("PrayerPosition", -1));

        // Hiding Evening Prayer (item 1, prayer 3) by its menu removes that item and its notification only.
        assertEquals(Arrays.asList("1:3", "2:100", "3:1"), notifiedItems());
        click(row(ITEMS, 2, R.id.more_options));
        // Option 0 of the item's menu is "Hide <title>".
        assertEquals(Arrays.asList("Hide Evening Prayer", "Send feedback"), choose(0));
        waitForRows(ITEMS, 2);
        assertEquals(Arrays.asList("2:100", "3:1"), notifiedItems());
        // Only prayer 3's notification (1003) is cancelled; 1001 and 0 remain.
        assertNull(shadowOf(notifications).getNotification(1003));
        assertNotNull(shadowOf(notifications).getNotification(1001));
        assertNotNull(shadowOf(notifications).getNotification(0));
        undo("Item hidden");
        waitForRows(ITEMS, 3);
        // Undo brings the row back with its former _id 1, not as a new row.
        assertEquals(Arrays.asList("1:3", "2:100", "3:1"), notifiedItems());
        assertEquals(Arrays.asList("Prayer Before Meals", "Readings of the day", "Evening Prayer"), rows(ITEMS));

        // A long press shows only the menu; hiding from it takes Prayer Before Meals (prayer 1) away.
        Screen.longPress(row(ITEMS, 0, R.id.card_view_content));
        assertNull(shadowOf(activity).getNextStartedActivity());
        choose(0);
        waitForRows(ITEMS, 2);
        // Only the item for prayer 1 goes, together with its notification 1001; the readings
        // notification 0 stays.
        assertEquals(Arrays.asList("1:3", "2:100"), notifiedItems());
        assertNull(shadowOf(notifications).getNotification(1001));
        assertNotNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void infoCardsDismissOpenSettingsRateAndShareTheApp() {
        start();
        // "Remove ads" is the last card to appear, so waiting for it means the whole list is
        // loaded.
        assertTrue(Screen.waitFor(() -> rows(CARDS).contains("Remove ads")));
        Screen.settle();
        List<String> cards = new ArrayList<>(INFO_CARDS);
        cards.addAll(Arrays.asList("Ad", "Watch a video", "Remove ads"));
        assertEquals(cards, rows(CARDS));

        // A long press shows only the menu (no store page); hiding the card can be undone.
        Screen.longPress(card("Enjoying the app?", R.id.card_view_content));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("Hide Enjoying the app?", "Send feedback"), choose(0));
        assertFalse(rows(CARDS).contains("Enjoying the app?"));
        // Hiding the card clears its "Show" flag; undo sets it back to true.
        assertFalse(general().getBoolean("ShowRateUsCard", true));
        undo("Item hidden");
        assertEquals(cards, rows(CARDS));
        assertTrue(general().getBoolean("ShowRateUsCard", false));

        click(card("Your recent activity", R.id.card_action));
        // The card's action retires it for good by clearing its flag.
        assertFalse(general().getBoolean("ShowRecentInfoCard", true));
        click(card("Readings of the day", R.id.card_action));
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(general().getBoolean("ShowReadingsNotificationInfoCard", true));
        // Both retired cards are gone, leaving the list from its third entry on.
        assertEquals(cards.subList(2, cards.size()), rows(CARDS));

        // Rate us: without a store, a toast and the card stays; with one, the store page and the card goes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(card("Enjoying the app?", R.id.card_action));
        assertEquals("The Play Store is not available on this device.", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(CARDS).contains("Enjoying the app?"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(card("Enjoying the app?", R.id.card_action));
        assertEquals("market://details?id=pure.developer.jamau.bible", shadowOf(activity).getNextStartedActivity().getDataString());
        // Once the store page opens, the rate card is retired and its flag is cleared.
        assertFalse(rows(CARDS).contains("Enjoying the app?"));
        assertFalse(general().getBoolean("ShowRateUsCard", true));

        click(card("Share the app", R.id.card_action));
        assertEquals(context.getString(R.string.share_app), sharedText());
        // Sharing the app leaves its card in place.
        assertTrue(rows(CARDS).contains("Share the app"));
    }

    @Test
    public void emptyViewShowsUntilAnItemIsNotified() {
        SharedPreferences.Editor editor = general().edit().putBoolean("ShowAds", false);
        // Each card's flag is "Show" plus its name; all set false, together with ShowAds, so no
        // card is left.
        for (String card : new String[]{"RecentInfoCard", "ReadingsNotificationInfoCard", "RateUsCard", "ShareAppCard", "RemoveAds", "WatchVideo"}) {
            editor.putBoolean("Show" + card, false);
        }
        editor.commit();
        start();
        View empty = activity.findViewById(R.id.nothing_to_show);
        // The empty view is polled until shown, then checked again after settling so that a later
        // load can't hide it.
        assertTrue(Screen.waitFor(empty::isShown));
        Screen.settle();
        assertTrue(empty.isShown());
        assertEquals(0, list(CARDS).getAdapter().getItemCount());

        alarm("Prayer_Notification", 0);
        // A single alarm, prayer 0, is enough to show a row and hide the empty view.
        waitForRows(ITEMS, 1);
        assertFalse(empty.isShown());
        assertEquals(Arrays.asList("Morning Prayer"), rows(ITEMS));
    }

    @Test
    public void removeAdsCardStartsBillingAndOnlyAPurchaseRemovesTheAds() {
        start();
        assertTrue(Screen.waitFor(() -> rows(CARDS).contains("Remove ads")));
        Screen.settle();
        click(card("Remove ads", R.id.card_action));
        // With no test purchase, the flow fails with a toast and leaves every ad flag and card as
        // it was.
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast());
        assertTrue(general().getBoolean("ShowAds", true));
        assertFalse(general().getBoolean("AreAdsRemovedForever", false));
        assertTrue(rows(CARDS).containsAll(Arrays.asList("Ad", "Watch a video", "Remove ads")));

        // With the product on the account, the next start takes every ad card away.
        BillingClient.addTestPurchase("remove_ads_pure_bible");
        start();
        assertTrue(Screen.waitFor(() -> general().getBoolean("AreAdsRemovedForever", false)));
        Screen.settle();
        assertFalse(general().getBoolean("ShowAds", true));
        // Only the four info cards remain.
        assertEquals(INFO_CARDS, rows(CARDS));

        // Once the purchase is gone, ads and the remove-ads card come back.
        BillingClient.clearTestPurchases();
        start();
        // With no purchase left, start turns ShowAds back on, and the remove-ads card returns.
        assertTrue(Screen.waitFor(() -> general().getBoolean("ShowAds", false)));
        Screen.settle();
        assertTrue(rows(CARDS).contains("Remove ads"));
    }

    @Test
    public void aSupporterWhoseSubscriptionIsGoneGetsAdsBack() {
        // A supporter flag with no matching purchase on the account.
        general().edit().putBoolean("IsSupportingDeveloper", true).putBoolean("ShowAds", false).commit();
        start();
        // Start clears IsSupportingDeveloper and turns ads back on.
        assertTrue(Screen.waitFor(() -> general().getBoolean("ShowAds", false)));
        Screen.settle();
        assertFalse(general().getBoolean("IsSupportingDeveloper", true));
        assertTrue(rows(CARDS).contains("Remove ads"));
    }

    @Test
    public void watchingTheVideoRemovesAdsUntilTheAlarmBringsThemBack() throws Exception {
        start();
        assertTrue(Screen.waitFor(() -> rows(CARDS).contains("Watch a video")));
        Screen.settle();
        // Taken before the click, so the scheduled alarm is measured from no later than the watch.
        long watched = System.currentTimeMillis();
        click(card("Watch a video", R.id.card_action));
        assertEquals("Thank you! No ads for the next 1 hours.", ShadowToast.getTextOfLatestToast());
        assertFalse(general().getBoolean("ShowAds", true));
        assertEquals(INFO_CARDS, rows(CARDS));

        // Another tab and back to Recent, then a new start: ads stay off until the alarm.
        activity.findViewById(R.id.bottom_nav_books).performClick();
        Screen.settle();
        activity.findViewById(R.id.bottom_nav_recent).performClick();
        Screen.settle();
        // A tab switch and a new activity both keep the ad cards away while ShowAds is false.
        assertEquals(INFO_CARDS, rows(CARDS));
        start();
        Screen.settle();
        assertFalse(general().getBoolean("ShowAds", true));
        assertEquals(INFO_CARDS, rows(CARDS));

        ScheduledAlarm adsBack = null;
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The alarm whose saved intent has the action "Time_To_Show_Ads" is the one that turns
            // ads back on.
            if ("Time_To_Show_Ads".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) adsBack = alarm;
        }
        // An hour on, at the start of the minute.
        long delay = adsBack.getTriggerAtMs() - watched;
        // 3540000 ms is 59 minutes and 3660000 ms is 61, so an hour rounded to a minute's start,
        // plus the test's own run time, fits the window.
        assertTrue(String.valueOf(delay), delay > 3540_000 && delay <= 3660_000);

        // Firing the pending intent by hand stands for the alarm going off, and sets ShowAds back
        // to true.
        adsBack.operation.send();
        Screen.settle();
        assertTrue(general().getBoolean("ShowAds", false));
    }
}
