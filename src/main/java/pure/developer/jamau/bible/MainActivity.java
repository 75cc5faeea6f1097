/*
 * Hosts the app's main screen: a toolbar, a bottom navigation bar and one fragment container whose
 * content is swapped between recent, books, daily readings and prayers tabs. Before inflating the
 * layout, onCreate applies a saved language and picks a light or dark theme from the
 * "SettingsGeneral" preferences. On the first launch only, a background task creates notification
 * channels and schedules readings, prayer and ad-expiry alarms through AlarmManager broadcasts to
 * AlarmReceiver. Each onStart pushes any pending reading progress from the "SettingsBooks"
 * preferences into a content provider, then clears those preferences.
 */
package pure.developer.jamau.bible;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.BooksFragment;
import app.fragments.PrayersFragment;
import app.fragments.ReadingsOfTheDayFragment;
import app.fragments.RecentFragment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Calendar;
import java.util.Locale;
import java.util.Stack;

import pure.developer.jamau.bible.Notifications.Receivers.AlarmReceiver;
import pure.developer.jamau.bible.Notifications.Receivers.DeviceBootReceiver;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this activity; onCreate pushes this class on
     * every creation, including each recreate() after a dark mode toggle, and nothing in this
     * class pops it.
     */
    public static Stack<Class<?>> activityStack = new Stack<>();

    public static final String TAG = "MainActivity";
    /**
     * The "SettingsGeneral" file: holds the language, the dark mode flag and the no-ads expiry
     * fields, and is read before any layout is inflated.
     */
    SharedPreferences settingsPreferences;
    /**
     * Only assigned in onCreate after the saved-state early return, and read again by
     * SetupTask.onPostExecute to clear the first-use flag.
     */
    SharedPreferences firstTimeUsePreferences;

    /**
     * Reassigned on every call to showRecentFragment, so it always refers to the most recently
     * created recent tab, whether or not its commit ran.
     */
    RecentFragment recentFragment;

    /**
     * Kept as a field so onBackPressed can read and change the selected tab.
     */
    BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every step below that changes the theme, window colours or locale runs before
        // setContentView, because a theme set after inflation does not restyle views already
        // created.
        super.onCreate(savedInstanceState);

        settingsPreferences = getSharedPreferences("SettingsGeneral", MODE_PRIVATE);

        // The saved language is only applied on API 26 and up; on older versions the device locale
        // is kept. A null value means no language was chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String langToLoad = settingsPreferences.getString("LanguageToLoad", null);
            if (langToLoad != null) {
                Locale locale = new Locale(langToLoad);
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                // Updating the base context's resources before inflation makes the layout and
                // getString calls resolve against the chosen locale, e.g. a stored "fr" loads the
                // French string resources if they exist.
                getBaseContext().getResources().updateConfiguration(configuration,
                                                                    getBaseContext().getResources().getDisplayMetrics());
            }
        }

        // When the user never toggled dark mode, the default comes from isSystemInDarkMode, so the
        // app follows the system setting until the menu writes an explicit value.
        if (settingsPreferences.getBoolean("IsInDarkMode", isSystemInDarkMode())) {

            setTheme(R.style.AppThemeDark);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Change the navigation bar color
                getWindow().setNavigationBarColor(getResources().getColor(R.color.darkBottomNavigationBar));

                //clear the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR to get light icons in the status bar
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkBackground));
                // Clears both light flags with a bitwise AND of their complements, keeping any
                // other visibility flags already on the decor view.
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //clear the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR to get light icons in the status bar
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkBackground));
                // API 23 to 25 only have the light status bar flag, so only that one is cleared
                // and the navigation bar keeps its default colour.
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

        }
        else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Assigns the flags outright rather than OR-ing them in, so any other system UI
                // flags on the decor view are dropped.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                // Change the navigation bar color
                getWindow().setNavigationBarColor(getResources().getColor(R.color.lightBackground));


                //set the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR to create dark icons in status bar
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightBackground));

            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //set the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR to create dark icons in status bar
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                // On API 23 to 25 the navigation bar colour is left untouched because the light
                // navigation bar flag needs API 26.
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightBackground));
            }

        }

        // Inflation happens here, after the theme and locale are set and before any findViewById
        // below.
        setContentView(R.layout.activity_main);

        // Resources must exist before the ads SDK and views are used; if they are null the process
        // is ended.
        verifyResources();

        // The initialization status is passed to doNothing and ignored, so a failed ads
        // initialization is not reported.
        MobileAds.initialize(this, initializationStatus -> doNothing(initializationStatus));

        // Pushed before the saved-state check below, so recreations are recorded too.
        activityStack.push(this.getClass());

        // set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The same check as the theme choice above, so the toolbar's overflow popup matches the
        // dark theme.
        if (settingsPreferences.getBoolean("IsInDarkMode", isSystemInDarkMode())) {
            toolbar.setPopupTheme(R.style.DarkActionBarPopupTheme);
        }

        //initialize the bottom navigation bar
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);

        // The listener is attached before the first fragment is shown and stays active for later
        // calls to setSelectedItemId in onBackPressed.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Items with none of these four ids are ignored, but the listener still returns
                // true, which marks them as selected.
                if (item.getItemId() == R.id.bottom_nav_recent) {
                    //display the recent frag
                    showRecentFragment();
                }
                else if (item.getItemId() == R.id.bottom_nav_books) {
                    //display the books fragment
                    showBooksFragment();
                }
                else if (item.getItemId() == R.id.bottom_nav_reading_of_the_day) {
                    //going to daily readings fragment
                    showDailyReadingsFragment();
                }
                else if (item.getItemId() == R.id.bottom_nav_prayers) {
                    //going to prayers fragments
                    showPrayersFragment();
                }

                // Returning true tells the bar to highlight the tapped item.
                return true;
            }
        });

        // if we're recommended by the OS to recreate the fragment, just return it
        // don't make a new version
        if (findViewById(R.id.fragment_container) != null && savedInstanceState != null) {
            // This return also skips the first-use check below, so the setup task never starts
            // during a restore.
            return;
        }
        // The recent tab is the default content on a fresh start; the bottom bar's own default
        // selection comes from the layout.
        showRecentFragment();

        // find out if its the first time using the app and execute a background thread
        firstTimeUsePreferences = getSharedPreferences("firstTimeUseFile", MODE_PRIVATE);
        // A missing key counts as a first launch; the flag only becomes false once SetupTask
        // finishes.
        boolean isFirstTime = firstTimeUsePreferences.getBoolean("firstTimeKey", true);
        if (isFirstTime) {
            // The setup runs off the main thread; if the process ends before onPostExecute, the
            // flag stays true and the whole setup runs again on the next fresh start.
            new MainActivity.SetupTask().execute();
        }

    }

    @Override
    protected void onStart() {
        // Progress is flushed on every start, including a return from another activity, so a book
        // left open elsewhere is saved when this screen comes back.
        super.onStart();

        //save the page we stopped reading
        savePageProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == R.id.action_settings) {
            // Settings is opened on top; this activity stays on the back stack.
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        else if (id == R.id.action_dark_mode_on) {
            // apply() writes asynchronously, but the in-memory preferences already hold the new
            // value, so the recreated activity reads it in onCreate.
            SharedPreferences.Editor editor = this.settingsPreferences.edit();
            editor.putBoolean("IsInDarkMode", true);
            editor.apply();
            // recreate() runs onCreate again, which chooses the dark theme; savedInstanceState is
            // non-null then, so the current fragment is restored rather than replaced.
            recreate();
            return true;
        }
        else if (id == R.id.action_dark_mode_off) {
            SharedPreferences.Editor editor = this.settingsPreferences.edit();
            editor.putBoolean("IsInDarkMode", false);
            editor.apply();
            recreate();
            return true;
        }
        else if (id == R.id.action_send_feedback) {

            // Opens an external mail app; failures end in a toast inside sendFeedbackEmail.
            sendFeedbackEmail();
            return true;
        }

        // Ids not handled above, such as the home button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Only one of the two items is set visible here, the one that switches to the other mode;
        // nothing here hides either item, so their starting visibility must come from the menu
        // resource.
        MenuItem darkModeOn = menu.findItem(R.id.action_dark_mode_on);
        MenuItem darkModeOff = menu.findItem(R.id.action_dark_mode_off);

        // Uses the same default as onCreate, so the offered option always matches the theme
        // actually shown.
        if (settingsPreferences.getBoolean("IsInDarkMode", isSystemInDarkMode())) {
            darkModeOff.setVisible(true);
        }
        else {
            darkModeOn.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each tap builds a new fragment instance under a fixed tag. The commit is skipped when
     * getSupportFragmentManager().isStateSaved() is true, and any exception is only printed.
     */
    private void showBooksFragment() {
        try {

            // The tag "booksFragment" is passed with the replace, so the fragment can be found by
            // that tag in the fragment manager.
            BooksFragment booksFragment = new BooksFragment();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, booksFragment, "booksFragment");

            // Committing after the state is saved throws IllegalStateException, so in that case
            // the tap is silently dropped and the old fragment stays.
            if (!getSupportFragmentManager().isStateSaved()) {
                fragmentTransaction.commit();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like showBooksFragment: a fresh instance each time, a fixed tag, no commit once state
     * is saved, and any exception only printed.
     */
    private void showDailyReadingsFragment() {
        try {
            ReadingsOfTheDayFragment dailyReadingFragment = new ReadingsOfTheDayFragment();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace removes whatever fragment the container holds and adds this one; no back
            // stack entry is added, which is why onBackPressed handles tab returns itself.
            fragmentTransaction.replace(R.id.fragment_container, dailyReadingFragment, "dailyReadingsFragment");

            if (!getSupportFragmentManager().isStateSaved()) {
                fragmentTransaction.commit();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the other tabs, under the "prayersFragment" tag.
     */
    private void showPrayersFragment() {
        try {
            PrayersFragment prayersFragment = new PrayersFragment();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, prayersFragment, "prayersFragment");

            // Skipped after onSaveInstanceState, as in the other tab methods.
            if (!getSupportFragmentManager().isStateSaved()) {
                fragmentTransaction.commit();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The recent tab is the only one that receives data: the launching intent's extras become its
     * arguments.
     */
    private void showRecentFragment() {
        try {
            recentFragment = new RecentFragment();

            // If the activity was started without extras, getExtras() returns null and the
            // fragment gets no arguments.
            recentFragment.setArguments(this.getIntent().getExtras());

            // Unlike the other tabs, the transaction is built only after the isStateSaved() check passes.
            if (!getSupportFragmentManager().isStateSaved()) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, recentFragment, "recentFragment");
                fragmentTransaction.commit();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the whole process when resources are missing rather than letting later getResources
     * calls fail one by one.
     */
    private void verifyResources() {
        if (this.getResources() == null) {
            //something went wrong
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Takes the reading position stored in "SettingsBooks", writes it to the row at the stored
     * book URI, and clears the position once the write succeeds.
     */
    private void savePageProgress() {
        final SharedPreferences preferences = getSharedPreferences("SettingsBooks", MODE_PRIVATE);

        // A missing key reads as 0, which below means no book is being read.
        int pageNum = preferences.getInt("CurrentPage", 0);
        int charsRead = preferences.getInt("CurrentCharsRead", 0);
        int totalPages = preferences.getInt("NumberOfPages", 0);

        //return early if we find we're not reading a book currently
        if (pageNum == 0 || totalPages == 0) return;

        int pageDate = preferences.getInt("DateOfPage", 0);
        int pageTime = preferences.getInt("TimeOfPage", 0);
        Uri uri = Uri.parse(preferences.getString("BookURI", ""));
        int state;

        // State 2 marks the book finished, state 1 marks it in progress. Example: page 120 of 120
        // gives 2; page 45 of 120 gives 1.
        if (totalPages == pageNum) {
            state = 2; //done
        }
        else {
            state = 1; //reading
        }

        //store the new progress of the book
        ContentValues values = new ContentValues();
        values.put("PageOn", pageNum);
        values.put("CharsRead", charsRead);
        // TotalPages is the only value stored as a double; the others go in as integers.
        values.put("TotalPages", (double) totalPages);
        values.put("Date", pageDate);
        values.put("Time", pageTime);
        values.put("State", state);

        // The update returns how many rows matched the URI; the selection is null, so the URI
        // alone picks the row.
        int numberRowsUpdated = getContentResolver().update(uri, values, null, null);

        // On failure the preferences are left as they are, so the same progress is tried again on
        // the next onStart.
        if (numberRowsUpdated == 0) {
            Log.e(TAG, "failed saving the page number");
        }
        else {
            Log.v(TAG, "page saved successfully");

            //reset these values to default to know that we are NOT reading any book now
            SharedPreferences.Editor editor = preferences.edit();
            // Zeroing the page and page count makes the next call return at the early check; the
            // date, time and URI keys are left in place.
            editor.putInt("CurrentPage", 0);
            editor.putInt("NumberOfPages", 0);
            editor.putInt("CurrentCharsRead", 0);
            editor.apply();
        }

    }

    /**
     * Below API 29 this always returns false, so older devices default to the light theme.
     */
    private boolean isSystemInDarkMode() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Masking uiMode keeps only the night bits. Example: a night-mode configuration yields
            // UI_MODE_NIGHT_YES and returns true.
            final int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    result = true;
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    result = false;
                    break;
                // An undefined night mode is treated as light.
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    result = false;
                    break;
            }
        }
        return result;
    }

    private void sendFeedbackEmail() {
        String[] TO = {"feedback@app.example"};
        // ACTION_SENDTO with a bare mailto: URI limits the choice to apps that handle email; the
        // recipient and subject come from the extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_app));

        try {
            // The chooser is shown even when only one mail app exists.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_with)));
        }
        catch (ActivityNotFoundException ex) {
            // Shown when no activity can handle the intent.
            Toast.makeText(MainActivity.this, getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }

    //private inner class
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a worker thread; it only reads preferences and resources and talks to system
         * services, and touches no views.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Channels exist only on API 26 and up, so older versions skip straight to scheduling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannels();

            //set up the notifications
            scheduleReadingsNotification();

            //set up prayers notifications
            String[] prayerNames;
            // The number of entries in this array decides how many prayer indexes are checked.
            prayerNames = getResources().getStringArray(R.array.prayers_name);
            SharedPreferences preferences;
            preferences = getSharedPreferences("PrayerNotification", MODE_PRIVATE);
            for (int i = 0; i < prayerNames.length; i++) {
                // Each prayer has its own key made from its index, e.g. index 2 reads
                // "IsPrayerNotificationOn2"; a missing key means the alarm is off.
                boolean isNotificationOn = preferences.getBoolean("IsPrayerNotificationOn" + i, false);
                if (isNotificationOn) {
                    schedulePrayerNotification(i);
                }
            }

            //schedule expiry of no ads
            scheduleNoAdsExpiry();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, so the first-use flag is only cleared
            // once every scheduling step has returned.
            super.onPostExecute(aVoid);

            //set first time to false
            SharedPreferences.Editor editor = firstTimeUsePreferences.edit();
            // From now on onCreate skips the setup; later changes to alarms must be scheduled
            // elsewhere.
            editor.putBoolean("firstTimeKey", false);
            editor.apply();
        }
    }

    /**
     * Sets a one-shot alarm at the stored end of the ad-free period; nothing happens unless
     * "HasOneYearNoAds" is true.
     */
    private void scheduleNoAdsExpiry() {
        SharedPreferences preferences;
        preferences = getSharedPreferences("SettingsGeneral", MODE_PRIVATE);

        //just returns from this if there is no entry
        if (preferences.getBoolean("HasOneYearNoAds", false)) {
            int endYear = preferences.getInt("NoAdsEndYear", 0);
            int endMonth = preferences.getInt("NoAdsEndMonth", 0);
            int endDay = preferences.getInt("NoAdsEndDay", 0);
            int endHour = preferences.getInt("NoAdsEndHour", 0);
            int endMinute = preferences.getInt("NoAdsEndMinute", 0);

            // A year or day of 0 means the end date was never stored; month 0 and hour 0 are valid
            // values, so they are not checked.
            if (endYear == 0 || endDay == 0) return;

            //Create an instance of the Calendar class
            Calendar calendar = Calendar.getInstance();
            // Milliseconds keep the current value because only the fields down to SECOND are
            // overwritten.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.YEAR, endYear);
            // Calendar months run from 0 to 11; the stored month is used exactly as saved.
            calendar.set(Calendar.MONTH, endMonth);
            calendar.set(Calendar.DATE, endDay);
            calendar.set(Calendar.HOUR_OF_DAY, endHour);
            calendar.set(Calendar.MINUTE, endMinute);
            calendar.set(Calendar.SECOND, 0);
            Intent intent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
            intent.setClass(this, AlarmReceiver.class);

            // setAction replaces the action given to the constructor, so the broadcast carries
            // only "Time_To_Show_Ads".
            intent.setAction("Time_To_Show_Ads");

            // The request code is the current time in milliseconds cast to int, i.e. its low 32
            // bits, so it differs from the fixed codes used for the readings and prayer alarms.
            PendingIntent broadcast = PendingIntent.getBroadcast(this.getApplicationContext(),
                                                                 (int) System.currentTimeMillis(),
                                                                 intent,
                                                                 PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // With RTC_WAKEUP the alarm wakes the device at that wall-clock time; an end time
                // already in the past makes AlarmManager deliver the broadcast at once.
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
            }
        }
    }

    /**
     * Schedules the next daily readings alarm at the stored hour and minute, 08:00 by default, and
     * arranges for it to be set again after a reboot.
     */
    private void scheduleReadingsNotification() {
        //see if we should turn on the notifications for the day of readings
        // Create an instance of the Calendar class
        Calendar calendar = Calendar.getInstance();
        SharedPreferences preferences;
        preferences = getSharedPreferences("SettingsReadings", MODE_PRIVATE);
        // A missing key means on, so first-time users get the reading alarm unless they turned it
        // off.
        boolean readingsNotificationOn = preferences.getBoolean("IsReadingsNotificationOn", true);

        if (readingsNotificationOn) {

            int alarmHour = preferences.getInt("ReadingsNotificationHour", 8);
            int alarmMinute = preferences.getInt("ReadingsNotificationMinute", 0);

            int currentDay = calendar.get(Calendar.DATE);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);

            boolean enableNextDay = false;
            // The three clauses together mean the current time is at or after the alarm time.
            // Example: alarm 08:00, now 09:15 gives tomorrow; now 08:00 exactly also gives
            // tomorrow; now 07:59 gives today.
            if ((currentHour > alarmHour) || ((currentHour == alarmHour) && (currentMinute > alarmMinute)) || ((currentHour == alarmHour) && (currentMinute == alarmMinute))) {
                enableNextDay = true;
            }

            if (enableNextDay) {
                // Adding one past the end of a month is fine because Calendar is lenient by
                // default: day 31 + 1 = 32 rolls into day 1 of the next month when set below.
                currentDay += 1;
            }

            // A fresh Calendar is used so the alarm date is built from the current moment with
            // only the date, hour, minute and second replaced.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.DATE, currentDay);
            calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
            calendar.set(Calendar.MINUTE, alarmMinute);
            calendar.set(Calendar.SECOND, 0);
            Intent intent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
            intent.setClass(this, AlarmReceiver.class);

            // Overrides the constructor's action; AlarmReceiver gets "Readings_Notification".
            intent.setAction("Readings_Notification");

            // Request code 0 with FLAG_UPDATE_CURRENT means calling this again reuses the same
            // PendingIntent, so the new setExact replaces the earlier readings alarm instead of
            // adding a second one.
            PendingIntent broadcast = PendingIntent.getBroadcast(this.getApplicationContext(),
                                                                 0,
                                                                 intent,
                                                                 PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
            }

            //edit the SharedPrefs to be able to schedule the next notification upon device boot using the DeviceBootReceiver
            SharedPreferences.Editor editor = preferences.edit();
            // Per the note above, this key is meant for DeviceBootReceiver when it reschedules
            // after a reboot.
            editor.putBoolean("FirstTime", true);
            editor.apply();

            //enable the device boot receiver to receive boot completed action
            final ComponentName receiver = new ComponentName(this, DeviceBootReceiver.class);

            PackageManager packageManager = this.getPackageManager();
            // Turns the boot receiver component on at runtime; DONT_KILL_APP keeps the running
            // process alive while the setting changes.
            packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Schedules the next alarm for one prayer, using the prayer's index both in the preference
     * keys and in the broadcast.
     */
    private void schedulePrayerNotification(int prayerPosition) {
        //see if we should turn on the notification for this prayer
        // Create an instance of the Calendar class
        SharedPreferences preferences;
        preferences = getSharedPreferences("PrayerNotification", MODE_PRIVATE);

        // Missing times default to 00:00, so an enabled prayer with no stored time fires at
        // midnight.
        int prayerHour = preferences.getInt("PrayerTimeHour" + prayerPosition, 0);
        int prayerMinute = preferences.getInt("PrayerTimeMinute" + prayerPosition, 0);

        Calendar calendar = Calendar.getInstance();

        int currentDay = calendar.get(Calendar.DATE);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        boolean enableNextDay = false;
        // Same rule as the readings alarm: a prayer time equal to or earlier than now moves to the
        // next day. Example: prayer at 06:30, now 06:30 gives tomorrow 06:30.
        if ((currentHour > prayerHour) || ((currentHour == prayerHour) && (currentMinute > prayerMinute)) || ((currentHour == prayerHour) && (currentMinute == prayerMinute))) {
            enableNextDay = true;
        }

        if (enableNextDay) {
            currentDay += 1;
        }

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DATE, currentDay);
        calendar.set(Calendar.HOUR_OF_DAY, prayerHour);
        calendar.set(Calendar.MINUTE, prayerMinute);
        calendar.set(Calendar.SECOND, 0);
        Intent intent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
        intent.setClass(this, AlarmReceiver.class);

        intent.setAction("Prayer_Notification");
        // The index travels as an extra so AlarmReceiver can tell which prayer fired.
        intent.putExtra("PrayerPosition", prayerPosition);

        // Extras do not take part in PendingIntent matching, so the request code is what keeps
        // each prayer's alarm separate: index 3 uses 1003, which also cannot equal the readings
        // alarm's 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(),
                                                                 prayerPosition + 1000,
                                                                 intent,
                                                                 PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Only called from doInBackground behind an API 26 check, which the annotation records for
     * lint.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        //create the notification channels
        final String READINGS_CHANNEL_NAME = getResources().getString(R.string.readings_channel_name);
        final String BOOKS_CHANNEL_NAME = getResources().getString(R.string.books_channel_name);
        final String BACKGROUND_CHANNEL_NAME = getResources().getString(R.string.background_tasks_channel_name);
        final String PRAYERS_CHANNEL_NAME = getResources().getString(R.string.prayers_channel_name);

        final String READINGS_CHANNEL_DESCRIPTION = getResources().getString(R.string.readings_channel_description);
        final String BOOKS_CHANNEL_DESCRIPTION = getResources().getString(R.string.books_channel_description);
        final String BACKGROUND_CHANNEL_DESCRIPTION = getResources().getString(R.string.background_tasks_channel_description);
        final String PRAYERS_CHANNEL_DESCRIPTION = getResources().getString(R.string.prayers_channel_description);

        // Fetched before the channel ids are declared but only checked for null after them; on
        // null no channel is created and the method returns.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        String readingsChannelId = "pure.developer.jamau.bible.ReadingsNotification";
        String booksChannelId = "pure.developer.jamau.bible.BooksNotification";
        String prayersChannelId = "pure.developer.jamau.bible.PrayersNotification";
        String backgroundTasksChannelId = "pure.developer.jamau.bible.BackgroundNotification";

        //return if the notification manager is unavailable
        if (notificationManager == null) return;

        //delete the existing readings and books channels before creating them again
        if (notificationManager.getNotificationChannel("pure.developer.jamau.bible.ReadingsNotification") != null) {
            notificationManager.deleteNotificationChannel("pure.developer.jamau.bible.ReadingsNotification");
        }
        if (notificationManager.getNotificationChannel("pure.developer.jamau.bible.BooksNotification") != null) {
            notificationManager.deleteNotificationChannel("pure.developer.jamau.bible.BooksNotification");
        }

        // Create channel for the readings notification
        NotificationChannel readingsNotificationChannel = new NotificationChannel(readingsChannelId, READINGS_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        readingsNotificationChannel.setDescription(READINGS_CHANNEL_DESCRIPTION);
        readingsNotificationChannel.enableLights(true);
        readingsNotificationChannel.setLightColor(Color.RED);
        readingsNotificationChannel.setShowBadge(true);
        readingsNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Creating a channel whose id already exists only updates its name and description, which
        // is what happens to the background and prayers channels here because they are not deleted
        // first.
        notificationManager.createNotificationChannel(readingsNotificationChannel);

        //create the channel for the books notifications
        NotificationChannel bookNotificationChannel = new NotificationChannel(booksChannelId, BOOKS_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        bookNotificationChannel.setDescription(BOOKS_CHANNEL_DESCRIPTION);
        bookNotificationChannel.enableLights(true);
        bookNotificationChannel.enableVibration(true);
        bookNotificationChannel.setLightColor(Color.BLUE);
        bookNotificationChannel.setShowBadge(true);
        bookNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(bookNotificationChannel);

        //create the channel for the background tasks notifications
        NotificationChannel backgroundTasksNotificationChannel = new NotificationChannel(backgroundTasksChannelId, BACKGROUND_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);

        backgroundTasksNotificationChannel.setDescription(BACKGROUND_CHANNEL_DESCRIPTION);
        backgroundTasksNotificationChannel.enableLights(false);
        backgroundTasksNotificationChannel.enableVibration(false);
        backgroundTasksNotificationChannel.setShowBadge(false);
        backgroundTasksNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        notificationManager.createNotificationChannel(backgroundTasksNotificationChannel);

        //create the channel for the prayers notifications
        NotificationChannel prayersNotificationChannel = new NotificationChannel(prayersChannelId, PRAYERS_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        prayersNotificationChannel.setDescription(PRAYERS_CHANNEL_DESCRIPTION);
        prayersNotificationChannel.enableLights(true);
        prayersNotificationChannel.enableVibration(true);
        prayersNotificationChannel.setLightColor(Color.BLUE);
        prayersNotificationChannel.setShowBadge(true);
        prayersNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(prayersNotificationChannel);
    }

    /**
     * Back from any other tab goes to the recent tab; only back on the recent tab leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {
        //override the back pressed button so we go back to the recent fragment instead of back
        // to the previous fragment

        if (bottomNavigationView != null) {
            // setSelectedItemId fires the listener set in onCreate, which already shows the recent
            // fragment, and the explicit call below then replaces it once more with another new
            // instance.
            if (bottomNavigationView.getSelectedItemId() != R.id.bottom_nav_recent) {
                //we are not in the recent fragment,
                // so change the bottom nav to be recent
                bottomNavigationView.setSelectedItemId(R.id.bottom_nav_recent);
                //go to recent frag
                showRecentFragment();
            }
            else {
                //we are already in the recent fragment,
                // so work as usual
                super.onBackPressed();
            }
        }
        else {
            // Without a bottom bar there is no tab to return to, so back works as usual.
            super.onBackPressed();
        }
    }

    /**
     * Matches the OnInitializationCompleteListener signature so the ads initialization has a
     * callback; the status is ignored.
     */
    private static void doNothing(InitializationStatus initializationStatus) {
        //dont do anything
    }
}
