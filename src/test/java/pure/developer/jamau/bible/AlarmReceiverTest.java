/*
 * Robolectric tests that broadcast AlarmReceiver's alarm intents the way the app sets them and
 * check what follows: the notification and the intent a tap on it starts, the row written to
 * NotifiedItems through the content provider, and the alarm armed for the next day. send idles the
 * main looper so the receiver has finished before any assert. The alarm helpers work in whole
 * seconds.
 */
package pure.developer.jamau.bible;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pure.developer.jamau.bible.Data.BibleContract.BooksTable;
import pure.developer.jamau.bible.Data.BibleContract.NotifiedItemsTable;
import pure.developer.jamau.bible.Notifications.Receivers.AlarmReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AlarmReceiver's alarms, sent as the alarms the app sets deliver them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void readingsNotificationIsPostedRecordedAndArmedForTomorrow() {
        // commit writes synchronously, so the receiver sees 21:30 at once.
        context.getSharedPreferences("SettingsReadings", 0).edit()
                .putInt("ReadingsNotificationHour", 21).putInt("ReadingsNotificationMinute", 30).commit();
        send(alarmIntent(context, "Readings_Notification"));
        // Sent twice to show a repeat firing adds neither a row nor a second alarm.
        send(alarmIntent(context, "Readings_Notification"));

        Notification notification = notifications.getNotification(0);
        assertEquals("Readings of the day", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = tapped(notification);
        assertEquals(ReadingsReader.class.getName(), open.getComponent().getClassName());
        assertEquals("Readings", open.getAction());
        // The date extra is today's in yyyyMMdd; readings rows are counted under bookId 100 just
        // below.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), open.getStringExtra("DateForLoadingTheReadings"));
        // Recorded once, however often it fires.
        assertEquals(1, notifiedRows(100));
        List<ScheduledAlarm> alarms = alarms(context);
        // One alarm with request code 0, so the second firing's alarm replaced the first's rather
        // than adding to it.
        assertEquals(1, alarms.size());
        assertEquals(0, shadowOf(alarms.get(0).operation).getRequestCode());
        assertEquals("Readings_Notification", shadowOf(alarms.get(0).operation).getSavedIntent().getAction());
        // Tomorrow at the stored 21:30:00, compared to the second.
        assertEquals(at(1, 21, 30), seconds(alarms.get(0)));

        // Switched off: nothing is posted and the daily chain ends.
        manager.cancelAll();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.get(0).operation);
        // With the switch off, and the earlier alarm and notification cleared, anything seen next
        // would be new.
        context.getSharedPreferences("SettingsReadings", 0).edit().putBoolean("IsReadingsNotificationOn", false).commit();
        send(alarmIntent(context, "Readings_Notification"));
        assertEquals(0, notifications.size());
        // No alarm is armed, so the daily chain stops until something sets one again.
        assertTrue(alarms(context).isEmpty());
    }

    @Test
    public void bookReminderShowsOnlyABookInProgressInTheChosenLanguage() {
        Uri psalms = ContentUris.withAppendedId(BooksTable.CONTENT_URI, 3);
        ContentValues progress = new ContentValues();
        progress.put("PageOn", 5);
        progress.put("TotalPages", 20);
        progress.put("State", 1);
        // The provider updates exactly Psalms' row; PageOn 5 and TotalPages 20 feed the text
        // checked below.
        assertEquals(1, context.getContentResolver().update(psalms, progress, null, null));
        // As BookReader sets it: the book's uri and the language it was read in.
        Intent reminder = alarmIntent(context, "Book_Notification").setData(psalms).putExtra("BookLanguage", "English");

        // The same reminder marked español posts nothing, while the English one below does.
        send(new Intent(reminder).putExtra("BookLanguage", "español"));
        assertEquals(0, notifications.size());
        SharedPreferences books = context.getSharedPreferences("SettingsBooks", 0);
        books.edit().putBoolean("IsBooksNotificationOn", false).commit();
        // With the books switch off even the matching language posts nothing.
        send(reminder);
        assertEquals(0, notifications.size());
        books.edit().putBoolean("IsBooksNotificationOn", true).commit();
        send(reminder);
        // Posted under id 3, the same number as the book's row id.
        Notification notification = notifications.getNotification(3);
        assertEquals("Psalms", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Continue on page 5 of 20", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BookReader.class.getName(), tapped(notification).getComponent().getClassName());
        assertEquals(psalms, tapped(notification).getData());

        // A finished book is not reminded of.
        manager.cancelAll();
        progress.put("State", 2);
        context.getContentResolver().update(psalms, progress, null, null);
        send(reminder);
        assertEquals(0, notifications.size());
    }

    @Test
    public void prayerNotificationIsPostedRecordedAndArmedForTomorrow() {
        // Prayer times are stored per position, so position 2 reads PrayerTimeHour2 and
        // PrayerTimeMinute2, here 6:45.
        context.getSharedPreferences("PrayerNotification", 0).edit()
                .putInt("PrayerTimeHour2", 6).putInt("PrayerTimeMinute2", 45).commit();
        send(alarmIntent(context, "Prayer_Notification").putExtra("PrayerPosition", 2));

        // Position 2 posts as 1002, the same request code its re-armed alarm carries below.
        Notification notification = notifications.getNotification(1002);
        assertEquals("Time to pray", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Prayer for Peace", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = tapped(notification);
        assertEquals(ReadingsReader.class.getName(), open.getComponent().getClassName());
        assertEquals("Prayer", open.getAction());
        assertEquals("Prayer for Peace", open.getStringExtra("PrayerTitle"));
        // Prayer rows are recorded under a bookId equal to the position, 2 here.
        assertEquals(1, notifiedRows(2));
        ScheduledAlarm alarm = alarm(context, 1002);
        assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra("PrayerPosition", -1));
        // The new alarm keeps position 2 and fires tomorrow at 6:45:00.
        assertEquals(at(1, 6, 45), seconds(alarm));

        // A position past the prayers posts nothing and arms nothing more.
        send(alarmIntent(context, "Prayer_Notification").putExtra("PrayerPosition", context.getResources().getStringArray(R.array.prayers_name).length));
        // That position equals prayers_name's length, one past the last, so the counts stay at the
        // first send's one notification and one alarm.
        assertEquals(1, notifications.size());
        assertEquals(1, alarms(context).size());
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Idling runs the queued broadcast, so the receiver has finished when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int notifiedRows(int bookId) {
        // Counts rows in NotifiedItems with the given bookId, so repeats show as more than one.
        try (Cursor cursor = context.getContentResolver().query(NotifiedItemsTable.CONTENT_URI, null,
                "bookId = ?", new String[]{"" + bookId}, null)) {
            return cursor.getCount();
        }
    }

    /** The intent a tap on the notification starts, the last of its task stack. */
    private static Intent tapped(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The content intent carries a task stack; the activity a tap lands on is its last intent.
        return intents[intents.length - 1];
    }

    /** An alarm's intent as the app builds it. */
    static Intent alarmIntent(Context context, String action) {
        // setAction replaces the action given to the constructor, so the receiver sees the one
        // passed in; setClass aims it at AlarmReceiver alone.
        return new Intent("pure.developer.jamau.bible.alarm.action.trigger").setClass(context, AlarmReceiver.class).setAction(action);
    }

    static List<ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarm set with this request code, or null. */
    static ScheduledAlarm alarm(Context context, int requestCode) {
        for (ScheduledAlarm alarm : alarms(context)) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    static long seconds(ScheduledAlarm alarm) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Asserts the alarm wakes on wall-clock time, then drops milliseconds to match at.
        return alarm.triggerAtTime / 1000;
    }

    /** Today plus the days, at hour:minute:00, in seconds. */
    static long at(int days, int hour, int minute) {
        // Starts from now, adds the days, then sets the clock fields; the milliseconds of now
        // remain but the division by 1000 drops them, so at(1, 21, 30) is tomorrow 21:30:00 in
        // seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }
}
