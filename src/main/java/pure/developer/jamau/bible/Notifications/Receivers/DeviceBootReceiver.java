/*
 * Books the app's alarms again after the device boots, reading the schedule from shared
 * preferences, since AlarmManager alarms do not survive a restart. It books the daily readings
 * alarm if enabled, a "Time_To_Show_Ads" alarm at a saved end time while ads are off, and one
 * alarm per enabled prayer. Every alarm targets AlarmReceiver with the action strings it
 * dispatches on, and the readings and prayer alarms use the same request codes AlarmReceiver uses,
 * so later bookings replace them. Unlike AlarmReceiver, the readings and prayer times fall on
 * today when they have not passed yet.
 */
package pure.developer.jamau.bible.Notifications.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import pure.developer.jamau.bible.R;

public class DeviceBootReceiver extends BroadcastReceiver {
    /**
     * One try surrounds all three blocks, so an exception in an earlier block skips the later
     * ones.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        // Any broadcast other than boot completed is ignored.
        if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            return;
        }
        try {
            //Open the preferences to set again the alarm
            SharedPreferences readingsPrefs = context.getSharedPreferences("SettingsReadings", Context.MODE_PRIVATE);
            boolean isNotificationOn = readingsPrefs.getBoolean("IsReadingsNotificationOn", true);
            // Readings default to on, as in AlarmReceiver, so a fresh install gets the 08:00
            // alarm.
            if (isNotificationOn) {
                int hour = readingsPrefs.getInt("ReadingsNotificationHour", 8);
                int minute = readingsPrefs.getInt("ReadingsNotificationMinute", 0);

                //Schedule the next alarm to show the daily readings
                //Next alarm will be tomorrow(if the hour has passed for this day)
                Calendar calendar = Calendar.getInstance();
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                int minuteOfHour = calendar.get(Calendar.MINUTE);
                // A time already reached moves to tomorrow: at 09:15 with 08:00 saved the alarm is
                // tomorrow at 08:00, at 07:50 it is today at 08:00, and at exactly 08:00 it is
                // tomorrow.
                if (hourOfDay > hour || hourOfDay == hour && minuteOfHour > minute || hourOfDay == hour && minuteOfHour == minute){
                    day = day + 1;
                }
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());
                c.set(Calendar.DAY_OF_MONTH, day);
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);

                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent.setAction("Readings_Notification");
                // Request code 0 with AlarmReceiver and "Readings_Notification" matches the
                // PendingIntent AlarmReceiver reschedules with.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (manager != null) {
                    manager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
                }
            }

            //Open the preferences to show the ads again
            SharedPreferences prefs = context.getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
            boolean showAds = prefs.getBoolean("ShowAds", true);
            // Runs only while ads are off and an end day has been saved (a nonzero day).
            if (!showAds && prefs.getInt("NoAdsEndDay", 0) != 0) {
                int year = prefs.getInt("NoAdsEndYear", 0);
                int month = prefs.getInt("NoAdsEndMonth", 0);
                int day = prefs.getInt("NoAdsEndDay", 0);
                int hour = prefs.getInt("NoAdsEndHour", 0);
                int minute = prefs.getInt("NoAdsEndMinute", 0);

                //Current time
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTimeInMillis(System.currentTimeMillis());
                // With no saved year, the current year and month are kept and only the day and
                // time are set; the month goes straight into Calendar.MONTH, so it is counted from
                // 0 as Calendar does.
                if (year != 0) {
                    currentCalendar.set(Calendar.YEAR, year);
                    currentCalendar.set(Calendar.MONTH, month);
                }
                currentCalendar.set(Calendar.DAY_OF_MONTH, day);
                currentCalendar.set(Calendar.HOUR_OF_DAY, hour);
                currentCalendar.set(Calendar.MINUTE, minute);
                currentCalendar.set(Calendar.SECOND, 0);
                Intent alarmIntent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
                alarmIntent.setClass(context, AlarmReceiver.class);
                alarmIntent.setAction("Time_To_Show_Ads");
                // The request code comes from the current time cut to int, so it will usually
                // differ from the one of any ads alarm booked before.
                int requestCode = (int) System.currentTimeMillis();
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, currentCalendar.getTimeInMillis(), pendingIntent);
                }
            }

            //Setting of prayer notifications
            String prayers[] = context.getResources().getStringArray(R.array.prayers_name);
            SharedPreferences prayersPrefs = context.getSharedPreferences("PrayerNotification", Context.MODE_PRIVATE);
            for (int i = 0; i < prayers.length; i++) {
                if (prayersPrefs.getBoolean("IsPrayerNotificationOn" + i, false)) {
                    schedulePrayerAlarm(context, i);
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Books the alarm for one prayer at its saved time (midnight when none is saved), today if
     * that time is still ahead, else tomorrow.
     */
    private void schedulePrayerAlarm(Context context, int position) {
        SharedPreferences prefs = context.getSharedPreferences("PrayerNotification", Context.MODE_PRIVATE);

        //position is also the id of the prayer notification
        int hour = prefs.getInt("PrayerTimeHour" + position, 0);
        int minutes = prefs.getInt("PrayerTimeMinute" + position, 0);

        //Schedule the alarm
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);

        int currentHourOfDay = c.get(Calendar.HOUR_OF_DAY);
        int currentMinuteOfHour = c.get(Calendar.MINUTE);

        //If this hour has passed, schedule it for the next day(day + 1)
        if (currentHourOfDay > hour || currentHourOfDay == hour && currentMinuteOfHour > minutes || currentHourOfDay == hour && currentMinuteOfHour == minutes){
            day = day + 1;
        }
        //Current time
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        currentCalendar.set(Calendar.DAY_OF_MONTH, day);
        currentCalendar.set(Calendar.HOUR_OF_DAY, hour);
        currentCalendar.set(Calendar.MINUTE, minutes);
        currentCalendar.set(Calendar.SECOND, 0);

        //Schedule notification to be shown at the time selected by the user
        Intent alarmIntent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
        alarmIntent.setClass(context, AlarmReceiver.class);
        alarmIntent.setAction("Prayer_Notification");
        alarmIntent.putExtra("PrayerPosition", position);

        // Position + 1000 is the request code AlarmReceiver uses for the same prayer, so each
        // prayer keeps one pending alarm.
        int requestCodeOfPendingIntent = position + 1000;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCodeOfPendingIntent, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null){
            manager.setExact(AlarmManager.RTC_WAKEUP, currentCalendar.getTimeInMillis(), pendingIntent);
        }
    }
}
