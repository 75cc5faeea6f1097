/*
 * Handles the app's alarm broadcasts and turns each one into a notification or a settings change,
 * choosing the path by the intent action. The readings and prayer paths post a notification,
 * record the shown item through the NotifiedItemsTable provider, then book the same alarm again
 * for the next day, so each daily alarm keeps itself going. The book path looks the book up
 * through the books provider and posts a notification only if its language and state match. The
 * ads action only flips flags in the "SettingsGeneral" preferences, and any exception in a path is
 * caught and logged.
 */
package pure.developer.jamau.bible.Notifications.Receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pure.developer.jamau.bible.BookReader;
import pure.developer.jamau.bible.Data.BibleContract.BooksTable;
import pure.developer.jamau.bible.Data.BibleContract.NotifiedItemsTable;
import pure.developer.jamau.bible.R;
import pure.developer.jamau.bible.ReadingsReader;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String TAG = AlarmReceiver.class.getSimpleName();
    /**
     * Dispatches on the exact action string set by the schedulers in this file and in
     * DeviceBootReceiver; an action that matches none of the four cases is ignored.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Checked first so that the equals calls below never run on a null action.
        if (intent.getAction() == null){
            return;
        }
        if (intent.getAction().equals("Readings_Notification")){
            showReadingsNotification(context);
        } else if (intent.getAction().equals("Book_Notification")){
            showBookNotification(context, intent);
        } else if (intent.getAction().equals("Time_To_Show_Ads")){
            // The end of an ad-free period: ads are turned back on and the "HasOneYearNoAds" flag
            // is cleared, both written in one apply.
            try {
                SharedPreferences prefs = context.getSharedPreferences("SettingsGeneral", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ShowAds", true);
                boolean hasOneYearNoAds = prefs.getBoolean("HasOneYearNoAds", false);
                if (hasOneYearNoAds){
                    editor.putBoolean("HasOneYearNoAds", false);
                }
                editor.apply();
            } catch (Exception e){
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("Prayer_Notification")){
            showPrayerNotification(context, intent);
        }
    }

    /**
     * Posts the daily readings notification, stores the dates it points to, and books tomorrow's
     * readings alarm.
     */
    private void showReadingsNotification(Context context){
        try {
            final SharedPreferences readingsPrefs = context.getSharedPreferences("SettingsReadings", Context.MODE_PRIVATE);
            boolean isNotificationOn = readingsPrefs.getBoolean("IsReadingsNotificationOn", true);
            // Returning here also skips scheduleReadingsAlarm, so turning the setting off stops
            // the daily chain after the next firing.
            if (!isNotificationOn) {
                return;
            }
            // The date shown in the notification text uses the same "yyyy/MM/dd" pattern as
            // formatDate(false).
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
            sdf.applyPattern("yyyy/MM/dd");
            String date = sdf.format(calendar.getTime());
            //build the notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "pure.developer.jamau.bible.ReadingsNotification")
                    .setSmallIcon(R.drawable.ic_reading_of_the_day)
                    .setContentTitle(context.getResources().getString(R.string.today))
                    .setContentText(date)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{1000, 1000})
                    .setLights(Color.RED, 500, 2000)
                    .setColor(context.getResources().getColor(R.color.backgroundReadingsColor));
            // ReadingsReader gets the compact date (e.g. 20240305) to load the readings and the
            // slashed date (2024/03/05) to display.
            Intent resultIntent = new Intent(context, ReadingsReader.class);
            resultIntent.setAction("Readings");
            resultIntent.putExtra("DateForLoadingTheReadings", formatDate(true));
            resultIntent.putExtra("DateToShowToTheUser", formatDate(false));
            // The parent stack from the manifest is placed under ReadingsReader so that Back from
            // the opened activity goes to its parent and not out of the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(ReadingsReader.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // date extras each day instead of creating a new one.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.notify(0, mBuilder.build());
                // The readings notification is recorded under the fixed id 100, apart from the
                // prayer records, which use the prayer position.
                insertNotifiedItem(context, 100);
                // The same two dates go into "SettingsReadings" only after the notification was
                // posted, so they match the last notification shown.
                SharedPreferences.Editor editor = readingsPrefs.edit();
                editor.putString("readingsNotificationDateToLoad", formatDate(true));
                editor.putString("readingsNotificationDateToShow", formatDate(false));
                editor.apply();
            }
            // Runs even when NotificationManager is null, but not when an exception was thrown
            // above, since it is inside the same try.
            scheduleReadingsAlarm(context);
        } catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "readings notification error");
        }
    }

    /**
     * Posts a reminder for the book whose content URI is in the intent data, only when book
     * notifications are on, the book's language is the selected one and its State column is 1.
     */
    private void showBookNotification(Context context, Intent intent){
        try {
            //the uri of the book in the database
            Uri uri = intent.getData();
            //the language of the book selected by the user
            String bookLanguage = intent.getStringExtra("BookLanguage");
            // The selected language falls back to the device's display language, so a book whose
            // "BookLanguage" extra is missing (null) never matches.
            SharedPreferences prefs = context.getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
            final SharedPreferences prefsBooks = context.getSharedPreferences("SettingsBooks", Context.MODE_PRIVATE);
            String languageSelected = prefs.getString("LanguageSelected", Locale.getDefault().getDisplayLanguage());
            boolean isBooksNotificationOn = prefsBooks.getBoolean("IsBooksNotificationOn", true);
            if (!isBooksNotificationOn){
                return;
            }
            //it's not the selected language, return
            if (!languageSelected.equals(bookLanguage)){
                return;
            }
            // The row id at the end of the URI is reused with BooksTable.CONTENT_URI, so the
            // lookup always goes to the books table whatever the incoming URI's base.
            long id = ContentUris.parseId(uri);

            //To show the book name and the page that the user is reading
            Uri uriToShowInformation = ContentUris.withAppendedId(BooksTable.CONTENT_URI, id);
            // A null, closed or empty cursor ends the method without a notification; the cursor is
            // closed on every path after the query.
            Cursor cursor = queryBook(context, uriToShowInformation);
            //nothing to show if the book wasn't found
            if (cursor == null || cursor.isClosed() || cursor.getCount() == 0){
                if (cursor != null) cursor.close();
                return;
            }
            String bookName;
            int pageOn;
            int totalPages;
            int bookState;
            // Only the first row is read; the columns are looked up by name from the projection in
            // queryBook.
            cursor.moveToFirst();
            int indexName = cursor.getColumnIndex("Name");
            int indexPageOn = cursor.getColumnIndex("PageOn");
            int indexTotalPages = cursor.getColumnIndex("TotalPages");
            int indexBookState = cursor.getColumnIndex("State");

            bookName = cursor.getString(indexName);
            pageOn = cursor.getInt(indexPageOn);
            totalPages = cursor.getInt(indexTotalPages);
            bookState = cursor.getInt(indexBookState);
            cursor.close();
            //go ahead only if the book state is 1
            if (!(bookState == 1)){
                return;
            }

            //build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pure.developer.jamau.bible.BooksNotification")
                    .setSmallIcon(R.drawable.ic_books)
                    .setContentTitle(bookName)
                    .setContentText(String.format(context.getResources().getString(R.string.continue_on_page), pageOn, totalPages))
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{1000, 1000})
                    .setLights(Color.BLUE, 500, 1000)
                    .setColor(context.getResources().getColor(R.color.backgroundBooksColor));
            Intent resultIntent = new Intent(context, BookReader.class);
            resultIntent.setData(uri);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(BookReader.class);
            stackBuilder.addNextIntent(resultIntent);
            // The book row id, cast to int, serves as both the request code and the notification
            // id, so each book has its own PendingIntent and a repeat for the same book replaces
            // its earlier notification.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent((int) id, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.notify((int) id, builder.build());
            }

        } catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "Book notification error");
        }
    }

    /**
     * Posts the notification for the prayer at "PrayerPosition", records it, and books the same
     * prayer again for tomorrow.
     */
    private void showPrayerNotification(final Context context, Intent intent) {
        try {
            String prayerNames[];
            String prayers[];

            SharedPreferences prefs = context.getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
            // Locale.getDefault().getDisplayLanguage() names the language in the default locale,
            // so a Spanish device yields "español" and gets the Spanish arrays when no language
            // was saved.
            String language = prefs.getString("LanguageSelected", Locale.getDefault().getDisplayLanguage());

            //Check selected language to show the correct prayers
            if (language.equals("español")) {
                prayerNames = context.getResources().getStringArray(R.array.nombre_de_las_oraciones);
                prayers = context.getResources().getStringArray(R.array.texto_de_las_oraciones);
            } else {
                prayerNames = context.getResources().getStringArray(R.array.prayers_name);
                prayers = context.getResources().getStringArray(R.array.prayers_text);
            }
            // The position indexes both arrays; one outside their range throws, is caught below,
            // and no notification or new alarm follows.
            int position = intent.getIntExtra("PrayerPosition", 0);

            //Build notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "pure.developer.jamau.bible.PrayersNotification")
                    .setSmallIcon(R.drawable.ic_action_prayers)
                    .setContentTitle(context.getString(R.string.prayer_notification_title))
                    .setContentText(prayerNames[position])
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{1000, 1000})
                    .setLights(Color.BLUE, 500, 1000)
                    .setColor(context.getResources().getColor(R.color.backgroundPrayersColor));

            //open activity readings reader to show the prayer
            Intent resultIntent = new Intent(context, ReadingsReader.class);
            resultIntent.setAction("Prayer");
            resultIntent.putExtra("PrayerTitle", prayerNames[position]);
            resultIntent.putExtra("PrayerText", prayers[position]);
            resultIntent.putExtra("PrayerPosition", position);
            // Offsetting by 1000 keeps prayer notification ids and request codes apart from the
            // readings id 0; position 3 gives 1003.
            int notificationPosition = position + 1000;

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(ReadingsReader.class);
            stackBuilder.addNextIntent(resultIntent);
            //each prayer uses a request code of its own
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(notificationPosition, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.notify(notificationPosition, mBuilder.build());
                // The record stores the plain position (3, not 1003).
                insertNotifiedItem(context, position);
            }
            // Rebooks this prayer even if NotificationManager was null; the posted time is read
            // fresh from preferences.
            schedulePrayerAlarm(context, position);
        } catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "prayer notification error");
        }
    }

    /**
     * Books the readings alarm for tomorrow at the saved time, 08:00 when nothing is saved.
     */
    private void scheduleReadingsAlarm(Context context){
        //Time to show notification
        SharedPreferences readingsSharedPreferences = context.getSharedPreferences("SettingsReadings", Context.MODE_PRIVATE);
        int hour = readingsSharedPreferences.getInt("ReadingsNotificationHour", 8);
        int minute = readingsSharedPreferences.getInt("ReadingsNotificationMinute", 0);

        //Next alarm will be tomorrow
        Calendar c = Calendar.getInstance();
        // Today's day of month, which becomes the base of tomorrow's date below.
        int day = c.get(Calendar.DAY_OF_MONTH);

        //Current time
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar is lenient by default, so day 32 rolls over: on 31 January the alarm lands on 1
        // February at the set time.
        currentCalendar.set(Calendar.DAY_OF_MONTH, (day + 1));
        currentCalendar.set(Calendar.HOUR_OF_DAY, hour);
        currentCalendar.set(Calendar.MINUTE, minute);
        currentCalendar.set(Calendar.SECOND, 0);
        Intent intent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
        intent.setClass(context, AlarmReceiver.class);
        // setAction replaces the action given to the constructor, so onReceive sees
        // "Readings_Notification".
        intent.setAction("Readings_Notification");

        // Request code 0 and the same receiver and action give the PendingIntent that
        // DeviceBootReceiver builds, so booking again replaces the pending readings alarm rather
        // than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device at that moment.
            manager.setExact(AlarmManager.RTC_WAKEUP, currentCalendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * true gives yyyyMMdd and false gives yyyy/MM/dd, both for the current moment.
     * applyPattern reads the pattern letters the same way in every locale.
     */
    private String formatDate(boolean loading){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        String pattern;
        if (loading){
            pattern = "yyyyMMdd";
        } else {
            pattern = "yyyy/MM/dd";
        }
        sdf.applyPattern(pattern);
        return sdf.format(c.getTime());
    }

    /**
     * Returns true only when the provider holds exactly one row whose bookId equals the id.
     */
    private boolean isNotifiedItem(Context context, int id){
        //checks whether the id is already in the database
        final String[] projection = {
                BaseColumns._ID,
                "bookId"
        };
        final String selection = "bookId = ?";
        final String[] selectionArgs = {"" + id};
        Cursor cursor = context.getContentResolver().query(NotifiedItemsTable.CONTENT_URI, projection, selection, selectionArgs, null);
        //If the item is already in the database return true
        boolean isNotified = cursor != null && cursor.getCount() == 1;
        if (cursor != null) cursor.close();
        return isNotified;
    }

    /**
     * Removes every row whose bookId equals the id.
     */
    private void deleteNotifiedItem(Context context, int id){
        //Used to prepare the record to be updated
        final String selection = "bookId = ?";
        final String[] selectionArgs = {"" + id};
        context.getContentResolver().delete(NotifiedItemsTable.CONTENT_URI, selection, selectionArgs);
    }
    /**
     * Deletes an existing record before inserting, so an id that was found once is left with one
     * fresh row.
     */
    private void insertNotifiedItem(Context context, int id){
        if (isNotifiedItem(context, id)){
            deleteNotifiedItem(context, id);
        }
        final ContentValues values = new ContentValues();
        values.put("bookId", id);

        context.getContentResolver().insert(NotifiedItemsTable.CONTENT_URI, values);
    }
    /**
     * Reads only the columns that showBookNotification uses; the result may be null, and the
     * caller must close it.
     */
    private Cursor queryBook(Context context, Uri uri){
        String[] projection = {
                BaseColumns._ID,
                "Name",
                "TotalPages",
                "PageOn",
                "State"
        };
        return context.getContentResolver().query(uri, projection, null, null, null);
    }

    /**
     * Books tomorrow's alarm for one prayer at the time saved under its position, carrying that
     * position as an extra.
     */
    private void schedulePrayerAlarm(Context context, int position) {
        //Next alarm will be tomorrow
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);

        //position is also the id
        SharedPreferences prefs = context.getSharedPreferences("PrayerNotification", Context.MODE_PRIVATE);
        // With no saved time both values default to 0, so the alarm fires at midnight.
        int hour = prefs.getInt("PrayerTimeHour" + position, 0);
        int minute = prefs.getInt("PrayerTimeMinute" + position, 0);

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        currentCalendar.set(Calendar.DAY_OF_MONTH, (day + 1));
        currentCalendar.set(Calendar.HOUR_OF_DAY, hour);
        currentCalendar.set(Calendar.MINUTE, minute);
        currentCalendar.set(Calendar.SECOND, 0);

        // The extras do not set PendingIntents apart, so each prayer needs its own request code;
        // position + 1000 matches the one used by DeviceBootReceiver, so a new booking replaces
        // that prayer's pending alarm.
        int notificationPosition = position + 1000;
        Intent intent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
        intent.setClass(context, AlarmReceiver.class);
        intent.setAction("Prayer_Notification");
        intent.putExtra("PrayerPosition", position);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationPosition, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null){
            manager.setExact(AlarmManager.RTC_WAKEUP, currentCalendar.getTimeInMillis(), pendingIntent);
        }
    }
}
