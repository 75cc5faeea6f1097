/*
 * Sends the boot-completed broadcast to the app and checks which alarms the boot receiver sets
 * again from the saved preferences. now, hour and minute are read once when the test object is
 * built. Every expected trigger is derived from them through the AlarmReceiverTest helpers, which
 * compare times in seconds. One test arms readings and two prayers with ads removed for good. The
 * other arms only the end of a temporary no-ads period, then fires it to see ads come back on the
 * prayer screen.
 */
package pure.developer.jamau.bible;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pure.developer.jamau.bible.AlarmReceiverTest.alarm;
import static pure.developer.jamau.bible.AlarmReceiverTest.alarms;
import static pure.developer.jamau.bible.AlarmReceiverTest.at;
import static pure.developer.jamau.bible.AlarmReceiverTest.seconds;

/** DeviceBootReceiver, reached by the system's boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBootReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Calendar now = Calendar.getInstance();
    /**
     * hour and minute are taken from the same now, so they name one instant even if the clock
     * moves on during the test.
     */
    private final int hour = now.get(Calendar.HOUR_OF_DAY);
    private final int minute = now.get(Calendar.MINUTE);

    @Test
    public void bootAfterAdsWereBoughtAwayReArmsReadingsAndPrayers() {
        // What a remove-ads purchase leaves: ads off for good, no end day.
        context.getSharedPreferences("SettingsGeneral", 0).edit()
                .putBoolean("ShowAds", false).putBoolean("AreAdsRemovedForever", true).commit();
        // Prayer 1 at this very minute (passed: tomorrow), prayer 3 an hour ahead (today, unless past midnight).
        context.getSharedPreferences("PrayerNotification", 0).edit()
                .putBoolean("IsPrayerNotificationOn1", true).putInt("PrayerTimeHour1", hour).putInt("PrayerTimeMinute1", minute)
                .putBoolean("IsPrayerNotificationOn3", true).putInt("PrayerTimeHour3", (hour + 1) % 24).putInt("PrayerTimeMinute3", minute)
                .commit();
        boot();

        // Request code 0 is the readings alarm. No readings preference is written, yet it is armed
        // at 8:00, and it falls on tomorrow once the hour is 8 or later, including 8:00 itself.
        ScheduledAlarm readings = alarm(context, 0);
        assertEquals("Readings_Notification", shadowOf(readings.operation).getSavedIntent().getAction());
        assertEquals(at(hour >= 8 ? 1 : 0, 8, 0), seconds(readings));
        // Prayer alarms use 1000 plus the prayer's position as their request code and carry that
        // position as PrayerPosition; for example, prayer 1 gets 1001 and 1.
        ScheduledAlarm first = alarm(context, 1001);
        assertEquals("Prayer_Notification", shadowOf(first.operation).getSavedIntent().getAction());
        assertEquals(1, shadowOf(first.operation).getSavedIntent().getIntExtra("PrayerPosition", -1));
        assertEquals(at(1, hour, minute), seconds(first));
        // At 23:xx the next hour wraps to 0 and falls on the next day, which is why the day offset
        // is 1 only when hour is 23.
        assertEquals(at(hour == 23 ? 1 : 0, (hour + 1) % 24, minute), seconds(alarm(context, 1003)));
        // There are exactly three alarms: the forever flag with no end day leaves no ads alarm,
        // and prayer 2 was never turned on.
        assertEquals(3, alarms(context).size());
    }

    @Test
    public void bootReArmsTheEndOfNoAdsWhichTurnsAdsBackOn() throws Exception {
        // The rewarded video's state: ads off until a day and time of this month, no year.
        int day = now.get(Calendar.DAY_OF_MONTH);
        context.getSharedPreferences("SettingsGeneral", 0).edit().putBoolean("ShowAds", false)
                .putInt("NoAdsEndDay", day).putInt("NoAdsEndHour", 23).putInt("NoAdsEndMinute", 59).commit();
        context.getSharedPreferences("SettingsReadings", 0).edit().putBoolean("IsReadingsNotificationOn", false).commit();
        // Before boot, the stored end already keeps the prayer screen free of ads.
        assertFalse(showsAd(openPrayer()));
        boot();

        List<ScheduledAlarm> alarms = alarms(context);
        // With readings off and no prayer on, the end of no-ads is the only alarm.
        assertEquals(1, alarms.size());
        assertEquals("Time_To_Show_Ads", shadowOf(alarms.get(0).operation).getSavedIntent().getAction());
        // No month or year is stored, so the end is read as today at 23:59 and the day offset is
        // 0.
        assertEquals(at(0, 23, 59), seconds(alarms.get(0)));

        // The alarm goes off: ads are back, and the prayer screen shows the stand-in's native ad.
        alarms.get(0).operation.send();
        // The receiver reached by the sent PendingIntent runs on the main looper, so the looper is
        // idled before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getSharedPreferences("SettingsGeneral", 0).getBoolean("ShowAds", false));
        assertTrue(showsAd(openPrayer()));
    }

    private void boot() {
        // The broadcast is delivered through the main looper, so the idle that follows is what
        // runs the receiver before the alarms are read.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A prayer opened as the prayers list opens it. */
    private ReadingsReader openPrayer() {
        Intent intent = new Intent(context, ReadingsReader.class).setAction("Prayer")
                .putExtra("PrayerTitle", "Morning Prayer").putExtra("PrayerText", "Amen.").putExtra("PrayerPosition", 0);
        ReadingsReader reader = Robolectric.buildActivity(ReadingsReader.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    private static boolean showsAd(ReadingsReader reader) {
        View container = reader.findViewById(R.id.readings_native_ad_container);
        // Returns true only when the container's texts include the line naming the native ad unit
        // string.
        return Screen.texts(container).contains("Ad of " + reader.getString(R.string.native_ad_unit));
    }
}
