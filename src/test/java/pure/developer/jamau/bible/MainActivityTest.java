/*
 * Starts MainActivity under Robolectric and checks the first-run set-up, the tab navigation and
 * the toolbar menu. The first test seeds reading, prayer and no-ads preferences and waits for the
 * first-run flag that background work clears. It then checks the channels, the alarms and the boot
 * receiver, and drains the serial AsyncTask queue after a second start to show that set-up runs
 * only once. The navigation test walks each tab and back. The menu test keeps one
 * ActivityController across the recreations that dark mode causes, so controller.get() returns the
 * activity currently shown.
 */
package pure.developer.jamau.bible;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.fragments.BooksFragment;
import app.fragments.PrayersFragment;
import app.fragments.ReadingsOfTheDayFragment;
import app.fragments.RecentFragment;
import pure.developer.jamau.bible.Notifications.Receivers.DeviceBootReceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the bottom navigation and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Channel ids are this prefix followed by the channel name, as in the prefix plus
     * ReadingsNotification.
     */
    private static final String CHANNEL = "pure.developer.jamau.bible.";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Formats to the minute in a fixed locale, so comparisons ignore seconds and milliseconds; two
     * instants in the same minute give the same string.
     */
    private static String minute(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(millis);
    }

    /**
     * Returns the first scheduled alarm whose saved intent has this action, or null when none
     * does. When two alarms share an action, only the first is seen.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    @Test
    public void firstRunShowsRecentTabCreatesChannelsAndSchedulesAlarms() {
        // Readings two minutes ahead (still today), prayer 2 at this very minute (so tomorrow), a no-ads end date.
        Calendar now = Calendar.getInstance();
        Calendar soon = (Calendar) now.clone();
        // Two minutes ahead keeps the readings alarm on today. Prayer 2, whose minute is the
        // current one, counts as passed instead.
        soon.add(Calendar.MINUTE, 2);
        context.getSharedPreferences("SettingsReadings", 0).edit().putInt("ReadingsNotificationHour", soon.get(Calendar.HOUR_OF_DAY))
                .putInt("ReadingsNotificationMinute", soon.get(Calendar.MINUTE)).commit();
        context.getSharedPreferences("PrayerNotification", 0).edit().putBoolean("IsPrayerNotificationOn2", true)
                .putInt("PrayerTimeHour2", now.get(Calendar.HOUR_OF_DAY)).putInt("PrayerTimeMinute2", now.get(Calendar.MINUTE)).commit();
        // No NoAdsEndMinute is written, so the expected ads alarm falls at minute 00 of hour 10.
        context.getSharedPreferences("SettingsGeneral", 0).edit().putBoolean("HasOneYearNoAds", true).putInt("NoAdsEndYear", 2031)
                .putInt("NoAdsEndMonth", 0).putInt("NoAdsEndDay", 15).putInt("NoAdsEndHour", 10).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first-run work runs off the main thread. Waiting for the flag it clears keeps the
        // checks below from running before it is done, and settle lets the UI catch up.
        assertTrue(Screen.waitFor(() -> !context.getSharedPreferences("firstTimeUseFile", 0).getBoolean("firstTimeKey", true)));
        Screen.settle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertEquals("Recent", toolbar.getTitle().toString());
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation_view);
        // The bottom bar shows its texts in this order, with Recent selected and the Recent
        // fragment in the container.
        assertEquals(Arrays.asList("Recent", "Books", "Readings", "Prayers"), Screen.texts(navigation));
        assertEquals(R.id.bottom_nav_recent, navigation.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecentFragment);
        assertTrue(Screen.texts(activity.findViewById(R.id.fragment_container)).contains("Your recent activity"));

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        for (String channel : new String[]{"ReadingsNotification", "BooksNotification", "PrayersNotification", "BackgroundNotification"}) {
            // All four channels must exist after the first run; each is looked up as the prefix
            // plus its name.
            assertNotNull(channel, notifications.getNotificationChannel(CHANNEL + channel));
        }

        // One readings alarm (code 0), one for prayer 2 only (code 1002), the no-ads end (month counted from 0).
        assertEquals(3, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        ScheduledAlarm readings = alarm("Readings_Notification");
        assertEquals(0, shadowOf(readings.operation).getRequestCode());
        // The readings time is stored as soon's hour and minute, so at minute precision the
        // trigger reproduces soon.
        assertEquals(minute(soon.getTimeInMillis()), minute(readings.getTriggerAtMs()));
        ScheduledAlarm prayer = alarm("Prayer_Notification");
        assertEquals(1002, shadowOf(prayer.operation).getRequestCode());
        assertEquals(2, shadowOf(prayer.operation).getSavedIntent().getIntExtra("PrayerPosition", -1));
        now.add(Calendar.DATE, 1);
        // now has moved one day ahead: prayer 2, set at the current minute, is scheduled for
        // tomorrow at the same hour and minute.
        assertEquals(minute(now.getTimeInMillis()), minute(prayer.getTriggerAtMs()));
        assertEquals("2031-01-15 10:00", minute(alarm("Time_To_Show_Ads").getTriggerAtMs()));
        // The first run enables the boot receiver, so a device restart can arm these alarms again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, DeviceBootReceiver.class)));

        // A later start does not set up again: a deleted channel stays deleted once the serial background queue is done.
        notifications.deleteNotificationChannel(CHANNEL + "ReadingsNotification");
        Robolectric.buildActivity(MainActivity.class).setup();
        AtomicBoolean queueDone = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after any
        // task the second start queued there. Once the marker has run, a recreated channel would
        // already be visible.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queueDone.set(true));
        assertTrue(Screen.waitFor(queueDone::get));
        // The channel is still absent, so the second start did not run the channel set-up again.
        assertNull(notifications.getNotificationChannel(CHANNEL + "ReadingsNotification"));
    }

    @Test
    public void bottomNavigationShowsEachTabAndBackReturnsToRecent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation_view);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int[] items = {R.id.bottom_nav_books, R.id.bottom_nav_reading_of_the_day, R.id.bottom_nav_prayers};
        List<Class<?>> fragments = Arrays.asList(BooksFragment.class, ReadingsOfTheDayFragment.class, PrayersFragment.class);
        String[] titles = {"Books", "Readings", "Prayers"};
        // For each tab the test taps, settles so the fragment transaction commits, then checks the
        // fragment class, the selected item and the toolbar title.
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            Screen.settle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(fragments.get(i), shown.getClass());
            assertEquals(items[i], navigation.getSelectedItemId());
            assertEquals(titles[i], toolbar.getTitle().toString());

            // Back from any other tab returns straight to Recent and keeps the activity alive,
            // without stepping through the tabs opened earlier.
            activity.onBackPressed();
            Screen.settle();
            assertEquals(R.id.bottom_nav_recent, navigation.getSelectedItemId());
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecentFragment);
            assertEquals("Recent", toolbar.getTitle().toString());
            assertFalse(activity.isFinishing());
        }
        // Back on the Recent tab leaves the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static int background(MainActivity activity) {
        // resolveAttribute with resolveRefs true follows references, so data holds the final color
        // value, such as 0xFFFFFFFF in light mode.
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    /**
     * onShown true is the light-mode state, with the turn-on item visible and the turn-off item
     * hidden; false is the reverse.
     */
    private static void assertDarkModeItem(MainActivity activity, boolean onShown) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(onShown, menu.findItem(R.id.action_dark_mode_on).isVisible());
        assertEquals(!onShown, menu.findItem(R.id.action_dark_mode_off).isVisible());
    }

    @Test
    public void menuOpensSettingsSwitchesDarkModeAndSendsFeedback() {
        // The controller is kept because switching dark mode recreates the activity, and
        // controller.get() then returns the new instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity light = controller.get();
        Screen.settle();
        assertDarkModeItem(light, true);
        assertEquals(0xFFFFFFFF, background(light));

        shadowOf(light).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity removes the intent it returns, so later checks of started
        // activities begin from an empty queue.
        assertEquals(Settings.class.getName(), shadowOf(light).getNextStartedActivity().getComponent().getClassName());

        shadowOf(light).clickMenuItem(R.id.action_dark_mode_on);
        Screen.settle();
        // The dark-mode item recreated the activity, hence a different instance with the dark
        // background 0xFF121212.
        MainActivity dark = controller.get();
        assertNotSame(light, dark);
        assertEquals(0xFF121212, background(dark));
        assertDarkModeItem(dark, false);

        shadowOf(dark).clickMenuItem(R.id.action_dark_mode_off);
        Screen.settle();
        // Turning dark mode off restores white and the turn-on item, checked on whichever instance
        // the controller now holds.
        assertEquals(0xFFFFFFFF, background(controller.get()));
        assertDarkModeItem(controller.get(), true);

        // Feedback is sent from the latest instance, because the earlier ones have been replaced.
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_send_feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT. That intent is a SENDTO to a bare
        // mailto: URI, with the single recipient in EXTRA_EMAIL.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // No app to send it with: a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_send_feedback);
        assertEquals("No email app was found.", ShadowToast.getTextOfLatestToast());
    }
}
