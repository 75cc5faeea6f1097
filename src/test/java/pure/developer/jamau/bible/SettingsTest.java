/*
 * Robolectric tests of the Settings activity. Each test builds a fresh activity through create,
 * start and resume, clicks its controls, and then checks the SettingsGeneral, SettingsBooks and
 * SettingsReadings preference files, scheduled alarms, notifications, started intents and toasts.
 * Alarm helpers come from AlarmReceiverTest, and Screen lets looper and background work finish
 * before the asserts. When a change recreates the activity, the new instance is reached through
 * the controller, whose get() then returns it. tearDown resets static state, the default locale
 * and the billing test purchases, which would otherwise leak into later tests.
 */
package pure.developer.jamau.bible;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import feed.ReadingsFeedServer;
import pure.developer.jamau.bible.Data.BibleContract.BooksTable;
import pure.developer.jamau.bible.Notifications.Receivers.DeviceBootReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pure.developer.jamau.bible.AlarmReceiverTest.alarm;
import static pure.developer.jamau.bible.AlarmReceiverTest.alarmIntent;
import static pure.developer.jamau.bible.AlarmReceiverTest.alarms;
import static pure.developer.jamau.bible.AlarmReceiverTest.at;
import static pure.developer.jamau.bible.AlarmReceiverTest.seconds;

/** The Settings screen, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same application context the activity writes through, so the preference files read here
     * see its saves.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; the file name must match the one Settings writes.
     */
    private final SharedPreferences general = context.getSharedPreferences("SettingsGeneral", 0);
    /**
     * Captured when JUnit creates the test instance, before any test body changes the default.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * JUnit makes a new instance per test, so each test gets its own activity, already resumed by
     * setup().
     */
    private final ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();

    @After
    public void tearDown() {
        // The language choice sets the JVM's default locale, which outlives the test.
        Locale.setDefault(locale);
        // Purchases added with addTestPurchase are dropped so that the next test starts unpaid.
        BillingClient.clearTestPurchases();
    }

    @Test
    public void choicesAreSavedAndDarkModeRecreatesTheScreenDark() {
        // The first instance is kept to prove later that dark mode replaced it.
        Settings settings = controller.get();
        ((Spinner) settings.findViewById(R.id.text_size_spinner)).setSelection(4);
        // The font list shows every font; the user picks the first.
        Spinner font = settings.findViewById(R.id.font_spinner);
        // A closed spinner shows only its selected item, and Sans is the default before any pick.
        assertEquals(Collections.singletonList("Sans"), Screen.texts(font));
        font.performClick();
        // Clicking the spinner opens a dropdown popup whose content view is the ListView of
        // choices.
        ListView fonts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The list must lay out its rows before texts and getChildAt can see them.
        Screen.settle();
        // Every name from fonts_name_array is listed, in array order.
        assertEquals(Arrays.asList(settings.getResources().getStringArray(R.array.fonts_name_array)), Screen.texts(fonts));
        fonts.performItemClick(fonts.getChildAt(0), 0, 0);
        settings.findViewById(R.id.verse_number_switch).performClick();
        settings.findViewById(R.id.books_notification_switch).performClick();
        Screen.settle();
        // Values are stored as spinner positions: the text size at position 4, and the font at 0,
        // whose label is Serif, so the default Sans sits at another position.
        assertEquals(4, general.getInt("contentTextSize", -1));
        assertEquals(0, general.getInt("contentFont", -1));
        assertEquals(Collections.singletonList("Serif"), Screen.texts(font));
        SharedPreferences books = context.getSharedPreferences("SettingsBooks", 0);
        // Passing true as the default means false can only come from a stored value.
        assertFalse(books.getBoolean("IsVerseNumberOn", true));
        assertFalse(books.getBoolean("IsBooksNotificationOn", true));

        // The email entry starts a chooser wrapping a SENDTO intent with bare mailto: data, so the
        // user picks a mail app.
        settings.findViewById(R.id.send_email).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());

        // The switch saves the flag and recreates the activity.
        settings.findViewById(R.id.dark_mode_switch).performClick();
        Screen.settle();
        assertTrue(general.getBoolean("IsInDarkMode", false));
        // After the recreation, controller.get() returns the new instance.
        Settings dark = controller.get();
        assertNotSame(settings, dark);
        assertTrue(((Checkable) dark.findViewById(R.id.dark_mode_switch)).isChecked());
        // The recreated screen paints its status bar with darkBackground.
        assertEquals(dark.getColor(R.color.darkBackground), dark.getWindow().getStatusBarColor());
    }

    @Test
    public void spanishReachesTheBooksThePrayersAndTheReadingsFeed() throws Exception {
        Settings settings = controller.get();
        ((Spinner) settings.findViewById(R.id.language_spinner)).setSelection(1);
        Screen.settle();
        assertEquals("español", general.getString("LanguageSelected", null));
        // The choice also changes the JVM default locale, which tearDown restores.
        assertEquals("es", Locale.getDefault().getLanguage());
        // The language change recreates the screen, and the new one restores position 1 from the
        // saved value.
        assertNotSame(settings, controller.get());
        assertEquals(1, ((Spinner) controller.get().findViewById(R.id.language_spinner)).getSelectedItemPosition());

        // The books provider follows the language: the first book by _id comes back as Génesis.
        try (Cursor books = context.getContentResolver().query(BooksTable.CONTENT_URI, new String[]{"Name"}, null, null, "_id")) {
            books.moveToFirst();
            assertEquals("Génesis", books.getString(0));
        }
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // alarmIntent builds the receiver broadcast that an alarm would send; PrayerPosition 2
        // picks the prayer shown.
        context.sendBroadcast(alarmIntent(context, "Prayer_Notification").putExtra("PrayerPosition", 2));
        context.sendBroadcast(alarmIntent(context, "Readings_Notification"));
        // Broadcast receivers run on the main looper, so it is idled before the notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oración por la paz",
                notifications.getNotification(1002).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping the readings notification opens today's readings from the Spanish feed.
        ReadingsFeedServer feed = ReadingsFeedServer.start(0);
        // The readings.feed property points the app at the local feed; the old value is kept so
        // that finally can restore it, because system properties outlive the test.
        String before = System.setProperty("readings.feed", "http://127.0.0.1:" + feed.port());
        try {
            // Of the intents saved in the notification's PendingIntent, the last is the activity
            // to open.
            Intent[] stack = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntents();
            ReadingsReader reader = Robolectric.buildActivity(ReadingsReader.class, stack[stack.length - 1]).setup().get();
            TextView text = reader.findViewById(R.id.readings_text);
            // The feed is fetched off the main thread, so this polls for up to 5 s.
            assertTrue(Screen.waitFor(() -> text.getText().toString().contains("Primera lectura")));
            // Opening the reader cancels the readings notification.
            assertNull(notifications.getNotification(0));
        } finally {
            feed.stop();
            if (before == null) System.clearProperty("readings.feed");
            else System.setProperty("readings.feed", before);
        }
    }

    @Test
    public void readingsNotificationIsArmedTodayOrTomorrowAndTheSwitchCancelsIt() {
        Settings settings = controller.get();
        View time = settings.findViewById(R.id.configure_time);
        View notificationSwitch = settings.findViewById(R.id.readings_notification_switch);
        // The time row shows before any change.
        assertEquals(View.VISIBLE, time.getVisibility());
        Calendar now = Calendar.getInstance();
        // Expected days are computed from the real clock, as the app also schedules from it.
        int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);

        // Off and on again: the default 08:00, with the boot receiver enabled to re-arm it.
        notificationSwitch.performClick();
        // The first click turns the notification off and the second back on, re-arming it at the
        // default 08:00.
        notificationSwitch.performClick();
        // at(days, hour, minute) comes from AlarmReceiverTest. If the hour is already 8 or later,
        // 08:00 counts as passed: at 09:15 the alarm is one day ahead.
        assertEquals(at(hour >= 8 ? 1 : 0, 8, 0), seconds(alarm(context, 0)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, DeviceBootReceiver.class)));
        // The current minute counts as passed: tomorrow. An hour ahead: today, unless past midnight.
        pickTime(settings, hour, minute);
        // Picking the current time, say 14:30, schedules tomorrow at 14:30.
        assertEquals(at(1, hour, minute), seconds(alarm(context, 0)));
        pickTime(settings, (hour + 1) % 24, minute);
        // At 23:40 the next hour wraps to 0:40, which is tomorrow; at any other hour it is today.
        assertEquals(at(hour == 23 ? 1 : 0, (hour + 1) % 24, minute), seconds(alarm(context, 0)));
        // Each pick replaces the alarm rather than adding one.
        assertEquals(1, alarms(context).size());

        // A third click turns the notification off.
        notificationSwitch.performClick();
        // A second of looper time lets the cancellation and the saves run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(context.getSharedPreferences("SettingsReadings", 0).getBoolean("IsReadingsNotificationOn", true));
        assertTrue(alarms(context).isEmpty());
        // With the notification off, the time row is hidden.
        assertEquals(View.GONE, time.getVisibility());
    }

    @Test
    public void buyingRemoveAdsOrSupportEndsCancelledAndLeavesTheAppUnpaid() {
        Settings settings = controller.get();
        // Work queued at start-up runs before the entries are read.
        Screen.settle();
        View removeAds = settings.findViewById(R.id.remove_ads);
        View support = settings.findViewById(R.id.support_developer_layout);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertEquals(View.VISIBLE, support.getVisibility());
        // The cancel entry stays hidden while nothing is bought.
        assertEquals(View.GONE, settings.findViewById(R.id.cancel_subscription).getVisibility());

        removeAds.performClick();
        Screen.settle();
        support.performClick();
        Screen.settle();
        // Each cancelled attempt shows one toast, two in all.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast());
        // Neither purchase flag is written, and ads stay on.
        assertTrue(general.getBoolean("ShowAds", true));
        assertFalse(general.contains("AreAdsRemovedForever"));
        assertFalse(general.contains("IsSupportingDeveloper"));
        assertEquals(View.VISIBLE, removeAds.getVisibility());
    }

    @Test
    public void acknowledgedPurchasesTurnAdsOffAndOfferTheCancelEntry() {
        Settings settings = controller.get();
        Screen.settle();
        // What the purchases listener hands on when billing reports a purchase.
        settings.handlePurchase(BillingClient.addTestPurchase("remove_ads_pure_bible"));
        Screen.settle();
        assertEquals("Thank you for your purchase!", ShadowToast.getTextOfLatestToast());
        assertFalse(general.getBoolean("ShowAds", true));
        // The remove-ads product turns ads off and also records the permanent flag.
        assertTrue(general.getBoolean("AreAdsRemovedForever", false));
        assertEquals(View.GONE, settings.findViewById(R.id.remove_ads).getVisibility());

        settings.handlePurchase(BillingClient.addTestPurchase("support_pure_developer"));
        Screen.settle();
        assertTrue(general.getBoolean("IsSupportingDeveloper", false));
        assertEquals(View.GONE, settings.findViewById(R.id.support_developer_layout).getVisibility());

        // Opened again, the screen offers only the cancel entry, which opens the store listing.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        Screen.settle();
        assertEquals(View.GONE, again.findViewById(R.id.remove_ads).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.support_developer_layout).getVisibility());
        again.findViewById(R.id.cancel_subscription).performClick();
        // The cancel entry opens the store page of the app's own package through a market: URI.
        assertEquals("market://details?id=pure.developer.jamau.bible", shadowOf(again).getNextStartedActivity().getDataString());
    }

    /**
     * Opens the picker from the time row, sets the time and confirms it, which runs the app's
     * time-set handling; it relies on the latest dialog being the one just opened.
     */
    private static void pickTime(Settings settings, int hour, int minute) {
        settings.findViewById(R.id.configure_time).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
