/*
 * Shows one of three kinds of content on a single screen, chosen by the launching intent: a day's
 * readings, a prayer passed in intent extras, or a saved reading loaded from a content URI by a
 * cursor loader. The readings come either from the cached copy in the TodayReadings preferences or
 * from ReadingsFetchTask, which fetches from a remote feed. After a fetch, onPostExecute writes
 * the result with saveToPreferences, and showSavedReadings then reads it back, so those
 * preferences are the single source for the shown text, the share text and what gets saved to the
 * database. The options menu is built from isPrayer, dataUri and the database's saved state; its
 * handlers save or delete rows, share text, or set and cancel a prayer alarm whose state is kept
 * per prayer in the PrayerNotification preferences. Each of the three paths also loads a native ad
 * into a container when the ShowAds setting allows it.
 */
package pure.developer.jamau.bible;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import pure.developer.jamau.bible.Data.BibleContract;
import pure.developer.jamau.bible.Notifications.Receivers.AlarmReceiver;

/**
 * Implements the framework loader callbacks only for the saved-reading path; onCreate starts the
 * loader just when the intent has no action and does carry a data URI.
 */
public class ReadingsReader extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Log tag used by the ad callbacks.
     */
    public static final String TAG = ReadingsReader.class.getSimpleName();

    //Ad
    LinearLayout nativeAdContainer;
    //Views
    TextView errorText, readingsText;
    ProgressBar progressBar;
    LinearLayout errorViews;
    NestedScrollView readingsScroll;
    //Data
    String language;
    /**
     * Date string passed unchanged into every feed request; its format is whatever the launching
     * intent supplies.
     */
    String loadDate;
    /**
     * Key that ties the cache and the saved rows to a day: loadReadings compares it with the
     * cached Date, and saveToPreferences stores it as that Date.
     */
    String displayDate;
    /**
     * Set only by a successful fetch, just before saveToPreferences writes it to the cache.
     */
    String readingsContent, prayerTitle, prayerText;
    /**
     * Gospel part of the last fetch, set on the background thread and stored by saveToPreferences;
     * shareReadings reads its own copy from preferences, not this field.
     */
    String shareText;
    /**
     * Chooses the prayer menu layout in onPrepareOptionsMenu and the prayer share handler in
     * onOptionsItemSelected.
     */
    boolean isPrayer = false;
    /**
     * Position of the prayer. Plus 1000 it gives the notification ID and the alarm request code,
     * and appended to preference keys it keeps each prayer's alarm state apart; for example,
     * position 3 uses ID 1003 and the key IsPrayerNotificationOn3.
     */
    int prayerPosition;
    /**
     * Read from every intent, but it drives loading only when the intent has no action; when it is
     * non-null, onPrepareOptionsMenu changes no item on a non-prayer screen.
     */
    Uri dataUri;
    //Preferences
    SharedPreferences settingsPrefs, todayPrefs, prayerPrefs;
    //Menu
    private Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the locale and the theme are both applied before setContentView, so
        // that the inflated layout and the resource lookups pick them up.
        super.onCreate(savedInstanceState);
        settingsPrefs = getSharedPreferences("SettingsGeneral", MODE_PRIVATE);
        // On API 26 and up, a stored LanguageToLoad code replaces the default locale and updates
        // this context's resources, so later getString calls, including those in the fetch task,
        // resolve in that language; with no stored value the system locale stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String languageToLoad = settingsPrefs.getString("LanguageToLoad", null);
            if (languageToLoad != null) {
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
            }
        }
        //Set the theme, activity should be started after setting theme or else, the theme won't be apply to it
        if (settingsPrefs.getBoolean("IsInDarkMode", isDarkMode())){
            // The stored IsInDarkMode flag decides the theme, and isDarkMode() only supplies the
            // default when the flag was never written. The dark branch masks the light-bar flags
            // off the current flags so the bar icons draw light on the dark background; the
            // navigation bar is recoloured only on API 26 and up.
            setTheme(R.style.ReadingsThemeDark);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkBackground));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.darkBackground));
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) & (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkBackground));
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }
        }
        else{
            // The light branch replaces all system UI visibility flags with the light-bar flags,
            // while the dark branch only clears bits from the current value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                getWindow().setNavigationBarColor(getResources().getColor(R.color.lightBackground));
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightBackground));
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightBackground));
            }
        }
        setContentView(R.layout.activity_readings_reader);

        //Toolbar and Back Navigation
        setTitle("");
        Toolbar toolbar = findViewById(R.id.readings_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The up arrow comes back as android.R.id.home, which onOptionsItemSelected turns into
            // onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        //Preferences
        getSharedPreferences("SettingsReadings", MODE_PRIVATE);
        // Holds the single cached fetch: Date, Language, readings and ShareReadings, all written
        // together by saveToPreferences.
        todayPrefs = getSharedPreferences("TodayReadings", MODE_PRIVATE);
        // Holds the per-prayer keys, each ending with the prayer position.
        prayerPrefs = getSharedPreferences("PrayerNotification", MODE_PRIVATE);

        progressBar = findViewById(R.id.progress_bar);

        //Layouts
        errorViews = findViewById(R.id.error_views);
        errorText = findViewById(R.id.error_text);
        readingsScroll = findViewById(R.id.readings_shower);
        // The single text view that the readings, prayer and saved-reading paths all render into.
        readingsText = findViewById(R.id.readings_text);

        //TextSize
        applyTextSize(); //Apply selected textSize

        //AD
        nativeAdContainer = findViewById(R.id.readings_native_ad_container);

        //Get others views and data
        String systemLanguage = Locale.getDefault().getDisplayLanguage();
        // language is a display name, not a locale code. The fetch task and shareReadings only
        // test it against the exact value español, so any other value, including the system
        // language's display name, takes the English feed code and English texts. It is also half
        // of the cache key and of the saved-row key.
        language = settingsPrefs.getString("LanguageSelected", systemLanguage);
        Log.v("IDIOMA", language);

        //Get intent
        Intent intent = getIntent();
        // The data URI is read before the action check, but it selects the saved-reading path only
        // when no action is present.
        dataUri = intent.getData();
        String intentAction = intent.getAction();

        //Works for Readings Actions
        if (intentAction != null){ //If there is an action
            // Readings path: loadDate goes into the feed requests, while displayDate keys the
            // cache and the saved rows.
            if (intentAction.equals("Readings")){ //If the action is Readings
                loadDate = intent.getStringExtra("DateForLoadingTheReadings");
                displayDate = intent.getStringExtra("DateToShowToTheUser");
                loadReadings();
                if (settingsPrefs.getBoolean("ShowAds", true)) loadAd();
            }
            else if (intentAction.equals("Prayer")){
                // Prayer path: it renders only from the intent extras, with no network or loader
                // involved; the flag has to be set here so the first onPrepareOptionsMenu sees it.
                isPrayer = true;
                prayerTitle = intent.getStringExtra("PrayerTitle");
                prayerText = intent.getStringExtra("PrayerText");
                prayerPosition = intent.getIntExtra("PrayerPosition", 0);
                String fullPrayerText = "<h1><b>" + prayerTitle + "</b></h1>" + prayerText;
                readingsText.setText(Html.fromHtml(fullPrayerText));
                //Set font
                final int fontIndex = settingsPrefs.getInt("contentFont", 6);
                String[] fontPaths = getResources().getStringArray(R.array.fonts_path_array);
                String path = fontPaths[fontIndex];
                Typeface typeface = Typeface.createFromAsset(getAssets(), path);
                readingsText.setTypeface(typeface);
                //Remove the notification and db row for this prayer if there was any, otherwise do nothing
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // The notification ID uses the same position plus 1000 as the alarm request
                    // code in schedulePrayerNotification; for example, position 2 cancels ID 1002.
                    int notificationID = prayerPosition + 1000;
                    notificationManager.cancel(notificationID);
                    //Update the db deleting it
                    String bookId = prayerPosition + ""; //This ref will allow to cancel notification for the correct book
                    String whereClause = "bookId = ?";
                    String[] selectionArgs = {bookId};
                    getContentResolver().delete(BibleContract.NotifiedItemsTable.CONTENT_URI, whereClause, selectionArgs);
                }
                if (settingsPrefs.getBoolean("ShowAds", true)) loadAd();
            }
        }
        else if (dataUri != null){ //Work for the actions when showing saved
            //Set the loader
            int loaderId = 0;
            // Loader ID 0 is the only loader. initLoader reuses an existing loader with that ID,
            // for example after a configuration change, and otherwise calls onCreateLoader and
            // then onLoadFinished.
            LoaderManager loaderManager = getLoaderManager();
            loaderManager.initLoader(loaderId, null, this);
            if (settingsPrefs.getBoolean("ShowAds", true)) loadAd();
        }
    }

    // -------------------------------------------- Load and created a menu ------------------------------------------------------- //

    @SuppressLint("NewApi")
    private boolean isDarkMode() {
        // Only API 29 and up reads the system night mode, so older versions always default to
        // light. The switch has no default case, so any other flag value falls through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    return true;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    return false;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same menu resource serves every path; onPrepareOptionsMenu decides which items show.
        getMenuInflater().inflate(R.menu.activity_readings_of_the_day, menu); //Reuse it for the both
        // Kept so that later handlers can toggle items by index with getItem, which ties them to
        // the item order in the menu resource.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prayer layout: share is shown, delete is hidden, and one of the two notification items
        // is switched on from the stored per-prayer flag. The other notification item keeps
        // whatever visibility the menu resource gives it.
        if (isPrayer){
            MenuItem share = menu.findItem(R.id.action_share);
            share.setVisible(true);
            MenuItem delete = menu.findItem(R.id.action_delete);
            delete.setVisible(false);
            MenuItem menuNotificationOn = menu.findItem(R.id.action_notification_on);
            MenuItem menuNotificationOff = menu.findItem(R.id.action_notification_off);
            boolean isNotificationOn = prayerPrefs.getBoolean("IsPrayerNotificationOn" + prayerPosition, false);
            if (isNotificationOn) {
                menuNotificationOn.setVisible(true);
            }
            else {
                menuNotificationOff.setVisible(true);
            }
        }
        else{
            // Only a fetched or cached readings screen gets save or unsave, refresh and share.
            if (dataUri == null){
                MenuItem menuSave = menu.findItem(R.id.action_unsaved);
                MenuItem menuRemove = menu.findItem(R.id.action_saved);
                // With no displayDate there is no database lookup, and save is offered.
                if (displayDate != null) {
                    // Checks the database by the display date and the language field, the same
                    // pair that saveToPreferences writes and toggleSavedReadings stores.
                    boolean isSaved = isReadingSaved(displayDate, language);
                    if (isSaved) menuRemove.setVisible(true);
                    else menuSave.setVisible(true);
                }
                else{
                    menuSave.setVisible(true);
                }
                MenuItem refresh = menu.findItem(R.id.action_refresh);
                refresh.setVisible(true);
                MenuItem share = menu.findItem(R.id.action_share);
                share.setVisible(true);
                MenuItem delete = menu.findItem(R.id.action_delete);
                delete.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each handled item returns true to consume the tap; anything else, such as unknown IDs,
        // goes to the superclass.
        int id = menuItem.getItemId();
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }
        else if (id == R.id.action_unsaved) {
            toggleSavedReadings();
            return true;
        }
        else if (id == R.id.action_saved) {
            toggleSavedReadings();
            return true;
        }
        else if (id == R.id.action_refresh) {
            // Refresh always goes to the network and skips the cache check in loadReadings.
            loadReadingsFromNetwork();
            return true;
        }
        else if (id == R.id.action_delete) {
            confirmDelete();
            return true;
        }
        else if (id == R.id.action_share) {
            if (isPrayer) sharePrayer();
            else shareReadings();
            return true;
        }
        else if (id == R.id.action_notification_on) {
            // The on item is the one showing while an alarm is set, so tapping it cancels the
            // alarm; the off item opens the time picker to set one.
            cancelPrayerNotification();
            return true;
        }
        else if (id == R.id.action_notification_off) {
            showPrayerTimePicker();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // -------------------------------------------- Load and handle readings ------------------------------------------------------- //

    private void loadReadings(){
        // A cache hit needs both the date and the language to match the single cached entry; for
        // example, a matching date with a different language fetches again and overwrites the
        // cache.
        String dateSaved = todayPrefs.getString("Date", "no date");
        String languageSaved = todayPrefs.getString("Language", "no language");
        if (dateSaved.equals(displayDate) && languageSaved.equals(language)){
            showSavedReadings();
        }
        else {
            loadReadingsFromNetwork();
        }
    }

    /**
     * Hides the action bar, the content and the error views so only the progress bar shows until
     * onPostExecute swaps the views back. It is public so tryAgainButton and the refresh item can
     * reuse it.
     */
    public void loadReadingsFromNetwork(){
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        readingsScroll.setVisibility(View.GONE);
        errorViews.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        new ReadingsFetchTask().execute();
    }

    /**
     * Reads the text back from preferences rather than from readingsContent, so one method serves
     * both a cache hit and a fresh fetch after saveToPreferences. It then clears the readings
     * notification, ID 0, and its NotifiedItems row, bookId 100.
     */
    private void showSavedReadings(){
        String contentToShow = todayPrefs.getString("readings", null);

        //Set text
        readingsText.setText(Html.fromHtml(contentToShow));

        //Set font
        final int fontIndex = settingsPrefs.getInt("contentFont", 6);
        String[] fontPaths = getResources().getStringArray(R.array.fonts_path_array);
        String path = fontPaths[fontIndex];
        Typeface typeface = Typeface.createFromAsset(getAssets(), path);
        readingsText.setTypeface(typeface);

        //Remove the notification if there was any, otherwise do nothing
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            int notificationID = 0; //Notification ID is hard coded for readings
            notificationManager.cancel(notificationID);
            //Update the db deleting it
            String bookId = "100"; //This ref will allow to cancel notification for the correct book
            String whereClause = "bookId = ?";
            String[] selectionArgs = {bookId};
            //Ignore the returned value
            getContentResolver().delete(BibleContract.NotifiedItemsTable.CONTENT_URI, whereClause, selectionArgs);
        }
    }

    /**
     * Fetches thirteen feed fragments in sequence off the main thread, strips a fixed-length tail
     * from each reading text, and joins the parts into one HTML string. The two flags tell
     * onPostExecute whether the returned string is readings or an error message.
     */
    @SuppressWarnings("deprecation")
    private class ReadingsFetchTask extends AsyncTask<Void, Void, String> {

        /**
         * Set on the background thread and read in onPostExecute, which runs after doInBackground
         * returns.
         */
        boolean hasError = false;
        boolean hasConnectionError = false;

        @Override
        protected String doInBackground(Void... voids) {

            // Only the exact value español selects SP; every other language sends AM.
            String evangelizoLang;
            if (language.equals("español")) evangelizoLang = "SP";
            else evangelizoLang = "AM";

            String date = loadDate;
            // All URLs share the date and language parameters and differ only in type and content.
            // Titles use reading_lt and texts use reading, with one pair for each of FR, PS, SR
            // and GSP.
            String dateUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=liturgic_t&lang=" + evangelizoLang;
            String firstReadingTitleUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=reading_lt&lang=" + evangelizoLang + "&content=FR";
            String firstReadingContentUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=reading&lang=" + evangelizoLang + "&content=FR";
            String psalmTitleUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=reading_lt&lang=" + evangelizoLang + "&content=PS";
            String psalmContentUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=reading&lang=" + evangelizoLang + "&content=PS";
            String secondReadingTitleUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=reading_lt&lang=" + evangelizoLang + "&content=SR";
            String secondReadingContentUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=reading&lang=" + evangelizoLang + "&content=SR";
            String gospelTitleUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=reading_lt&lang=" + evangelizoLang + "&content=GSP";
            String gospelContentUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=reading&lang=" + evangelizoLang + "&content=GSP";
            String commentTitleUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=comment_t&lang=" + evangelizoLang;
            String commentAuthorUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=comment_a&lang=" + evangelizoLang;
            String commentSourceUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=comment_s&lang=" + evangelizoLang;
            String commentContentUrl = "https://feed.evangelizo.org/v2/reader.php?date=" + date + "&type=comment&lang=" + evangelizoLang;

            // Any IOException, including the no-network check and request timeouts, becomes a
            // connection error; every other exception becomes a general load error.
            try {
                //First check for network connection
                if (!isNetworkAvailable()) throw new IOException("There is no internet connection");

                //Get the liturgy title; a too long response means the date was rejected
                // readUrl joins lines with no separator, so the feed's line breaks are lost and
                // only HTML tags break the text.
                String dateContent = readUrl(dateUrl);
                if (dateContent.length() > 18000) throw new Exception("Wrong param DATE, it must be less than 30 days from today");

                //Get the data
                String firstReadingTitle = readUrl(firstReadingTitleUrl);
                // Each readUrl is a separate blocking request made in order. The first one that
                // throws skips the rest, and the whole fetch fails with no partial result.
                String firstReadingContent = readUrl(firstReadingContentUrl);
                String psalmTitle = readUrl(psalmTitleUrl);
                String psalmContent = readUrl(psalmContentUrl);
                String secondReadingTitle = readUrl(secondReadingTitleUrl);
                String secondReadingContent = readUrl(secondReadingContentUrl);
                String gospelTitle = readUrl(gospelTitleUrl);
                String gospelContent = readUrl(gospelContentUrl);
                String commentTitle = readUrl(commentTitleUrl);
                String commentAuthor = readUrl(commentAuthorUrl);
                String commentSource = readUrl(commentSourceUrl);
                String commentContent = readUrl(commentContentUrl);

                Log.v("Liturgy title length", " " + dateContent.length());
                Log.v("Second reading", "Length: " + secondReadingContent.length());

                // Strip the fixed-length tail of each text
                int cutLength = 218;
                // cutLength is reused and changed along the way. Spanish strips 218 from the first
                // reading and the psalm, 206 from the second reading, and 206+12=218 from the
                // gospel. English starts from 218-76=142 for the first reading, the psalm and the
                // gospel, and uses 142-12=130 for the second reading.
                String wordOfTheLord, gospelOfTheLord;
                String firstReadingHeader, psalmHeader, secondReadingHeader, gospelHeader, commentaryHeader;
                // The language test picks the closing phrases, the section headers and the cut
                // lengths together, so both branches must be kept in step.
                if (language.equals("español")){
                    wordOfTheLord = getResources().getString(R.string.palabra_de_dios);
                    gospelOfTheLord = getResources().getString(R.string.palabra_del_señor);
                    firstReadingHeader = getResources().getString(R.string.primera_lectura);
                    psalmHeader = getResources().getString(R.string.salmo);
                    secondReadingHeader = getResources().getString(R.string.segunda_lectura);
                    gospelHeader = getResources().getString(R.string.evangelio);
                    commentaryHeader = getResources().getString(R.string.comentario);
                    //Strip the tails
                    if (firstReadingContent.length() != 0) {
                        Log.v("First Reading", "Not null");
                        firstReadingContent = stripTail(firstReadingContent, cutLength);
                        firstReadingContent = firstReadingContent + "<br>" + wordOfTheLord;
                    }
                    if (psalmContent.length() != 0) {
                        psalmContent = stripTail(psalmContent, cutLength);
                    }
                    cutLength = 206; // The second reading has a shorter tail
                    if (secondReadingContent.length() != 0) {
                        secondReadingContent = stripTail(secondReadingContent, cutLength);
                    }
                    if (gospelContent.length() != 0) {
                        // 206+12 gives the same 218 as the first reading.
                        gospelContent = stripTail(gospelContent, cutLength + 12);
                        gospelContent = gospelContent + "<br>" + gospelOfTheLord;
                    }
                }
                else {
                    wordOfTheLord = getResources().getString(R.string.the_word_of_the_lord);
                    gospelOfTheLord = getResources().getString(R.string.the_gospel_of_the_lord);
                    firstReadingHeader = getResources().getString(R.string.first_reading);
                    psalmHeader = getResources().getString(R.string.psalm);
                    secondReadingHeader = getResources().getString(R.string.second_reading);
                    gospelHeader = getResources().getString(R.string.gospel);
                    commentaryHeader = getResources().getString(R.string.commentary);
                    // Strip the tails
                    cutLength = cutLength - 76;
                    if (firstReadingContent.length() != 0) {
                        firstReadingContent = stripTail(firstReadingContent, cutLength);
                        firstReadingContent = firstReadingContent + "<br>" + wordOfTheLord;
                    }
                    if (psalmContent.length() != 0) {
                        psalmContent = stripTail(psalmContent, cutLength);
                    }
                    if (secondReadingContent.length() != 0) {
                        // 142-12=130 for the second reading.
                        secondReadingContent = stripTail(secondReadingContent, cutLength - 12);
                    }
                    if (gospelContent.length() != 0) {
                        gospelContent = stripTail(gospelContent, cutLength);
                        gospelContent = gospelContent + "<br>" + gospelOfTheLord;
                    }
                }

                //Trim and organize
                String secondReadingTitleToShow = Html.fromHtml(secondReadingTitle).toString().trim();
                // The title is turned into plain text and trimmed, which tests whether it is
                // empty. An empty title drops the second-reading header completely; otherwise the
                // plain-text title, not the fetched HTML, is shown under the header.
                if (secondReadingTitleToShow.length() != 0) {
                    secondReadingTitleToShow = "<b>" + secondReadingHeader + "</b>" + "<br>"
                            + secondReadingTitleToShow + "<br>";
                }
                // The second reading loses 6 more characters after its language cut, so at least
                // 212 in Spanish and 136 in English. Its closing phrase and trailing breaks are
                // added here because the joined string below puts no spacing after
                // secondReadingContent.
                if (secondReadingContent.length() != 0){
                    secondReadingContent = stripTail(secondReadingContent, 6);
                    secondReadingContent = secondReadingContent + "<br>" + wordOfTheLord + "<br><br>";
                }
                // The commentary text is cut by 105, and the commentary block below is added only
                // when more than 50 characters are left; for example, a 140-character response
                // leaves at most 35, so no commentary shows.
                if (commentContent.length() != 0) {
                    commentContent = stripTail(commentContent, 105);
                }

                //Organize the full readings
                String readings = "<h1><b>" + dateContent + "</b></h1>"
                        + "<b>" + firstReadingHeader + "</b>" + "<br>"
                        + "<b>" + firstReadingTitle + "</b>" + "<br><br>"
                        + firstReadingContent + "<br><br>"
                        + "<b>" + psalmHeader + "</b>" + "<br>"
                        + "<b>" + psalmTitle + "</b>" + "<br><br>"
                        + psalmContent + "<br><br>"
                        + "<b>" + secondReadingTitleToShow + "</b>" + "<br>"
                        + secondReadingContent
                        + "<b>" + gospelHeader + "</b>" + "<br>"
                        + "<b>" + gospelTitle + "</b>" + "<br><br>"
                        + gospelContent
                        + (commentContent.length() > 50 ?
                            "<br><br>" + "<b>" + commentaryHeader + "</b>" + "<br>" +
                                    "<i>" + commentTitle + "</i>" + "<br>" +
                                    "<i>" + commentAuthor + "." + "</i>" + "<br>" +
                                    "<i>" + commentSource + "." + "</i>" + "<br><br>" +
                                    commentContent :
                            "");

                // The share text is only the gospel title and text, with the closing phrase
                // already appended; onPostExecute saves it to preferences.
                shareText = "<b>" + gospelTitle + "</b>" + "<br><br>"
                        + gospelContent + "<br><br>";

                return readings;
            }
            catch (IOException e) {
                hasConnectionError = true;
                return getResources().getString(R.string.connection_error);
            }
            catch (Exception e){
                e.printStackTrace();
                hasError = true;
                return getResources().getString(R.string.error_loading_readings);
            }
        }

        @Override
        protected void onPostExecute(String result){
            // Runs on the main thread. On error the action bar stays hidden and the readings stay
            // gone, and only the error views and message show until tryAgainButton starts a new
            // fetch.
            if (hasConnectionError || hasError) {
                progressBar.setVisibility(View.GONE);
                errorViews.setVisibility(View.VISIBLE);
                errorText.setText(result);
            }
            else {
                readingsContent = result;
                // Must run before showSavedReadings, which reads the text from preferences and not
                // from readingsContent. apply updates the in-memory values at once, so the read
                // right after sees them.
                saveToPreferences();
                showSavedReadings();
                if (getSupportActionBar() != null) { // Show the action bar again
                    getSupportActionBar().show();
                }
                progressBar.setVisibility(View.GONE);
                readingsScroll.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Reads the whole body into one string. No charset is passed to InputStreamReader, so the
     * platform default is used.
     */
    private String readUrl(String urlString) throws IOException {
        StringBuilder string = new StringBuilder();
        InputStream stream = openUrlStream(urlString);
        // Closing the reader closes the stream and frees the connection, also after an IO error.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) string.append(inputLine);
        }
        return string.toString();
    }

    /**
     * Opens a GET with a 15-second connect timeout and a 10-second read timeout. getInputStream
     * throws an IOException for error statuses of 400 and up, so a bad status fails the fetch the
     * same way a dropped connection does.
     */
    private InputStream openUrlStream(String urlString) throws IOException {
        // The system property readings.feed (e.g. http://127.0.0.1:8089) names a server to ask instead.
        URL url = new URL(urlString.replace("https://feed.evangelizo.org", System.getProperty("readings.feed", "https://feed.evangelizo.org")));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET"); // HTTP GET method
        conn.setDoInput(true);
        conn.connect();
        return conn.getInputStream();
    }

    /**
     * Removes the last cutLength characters, then trims whitespace from both ends. For example, a
     * 300-character text with cutLength 218 keeps the first 82. A text shorter than cutLength
     * becomes empty, with no exception.
     */
    private String stripTail(String source, int cutLength){
        int endIndex = source.length() - cutLength;
        if (endIndex < 0) { endIndex = 0; }
        source = source.substring(0, endIndex);
        return source.trim();
    }

    /**
     * Only tells whether some network reports itself connected; the feed can still be unreachable,
     * which then surfaces later as an IOException from readUrl.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Takes a View so it can act as a click handler; it only restarts the network fetch.
     */
    public void tryAgainButton(View view){
        loadReadingsFromNetwork();
    }

    // ------------------------------------------------ Menu Actions -------------------------------------------------- //

    private void showPrayerTimePicker(){
        // The picker opens at this prayer's stored time, or at the current time if none is stored,
        // and shows a 12-hour clock because the last argument is false.
        Calendar calendar = Calendar.getInstance();
        final int today = calendar.get(Calendar.DAY_OF_MONTH);
        final int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        final int minuteNow = calendar.get(Calendar.MINUTE);
        int hour = prayerPrefs.getInt("PrayerTimeHour" + prayerPosition, hourNow);
        int minute = prayerPrefs.getInt("PrayerTimeMinute" + prayerPosition, minuteNow);

        int style;
        // Follows the same dark-mode rule as the activity theme in onCreate.
        if (settingsPrefs.getBoolean("IsInDarkMode", isDarkMode())) style = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        else style = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, style,
                (view, hourOfDay, minuteOfHour) -> {
                    //When the user accepts the alarm
                    optionsMenu.getItem(1).setVisible(true);
                    // Items are toggled by index, so positions 1 and 2 in the menu resource must
                    // be the on and off notification items; cancelPrayerNotification depends on
                    // the same order.
                    optionsMenu.getItem(2).setVisible(false);
                    //Save the clicked time to be used if the user close and open again
                    SharedPreferences.Editor editor = prayerPrefs.edit();
                    editor.putBoolean("IsPrayerNotificationOn" + prayerPosition, true);
                    editor.putInt("PrayerTimeHour" + prayerPosition, hourOfDay);
                    editor.putInt("PrayerTimeMinute" + prayerPosition, minuteOfHour);
                    editor.apply();

                    // A chosen time at or before now moves the alarm to tomorrow. With the time
                    // now 14:30, picking 14:30 or 09:00 gives today+1, while picking 14:31 keeps
                    // today. A day past the end of the month is passed to Calendar as is.
                    int alarmDay = today;
                    if (hourNow > hourOfDay || (hourNow == hourOfDay && minuteNow > minuteOfHour)
                            || (hourNow == hourOfDay && minuteNow == minuteOfHour)){
                        alarmDay = today + 1;
                    }
                    schedulePrayerNotification(alarmDay, hourOfDay, minuteOfHour);
                }, hour, minute, false);

        timePickerDialog.show();
    }

    /**
     * Builds the trigger time from the current month and year with the given day, hour and minute
     * and zero seconds; the milliseconds stay from the current time. Calendar is lenient by
     * default, so day 32 rolls into the next month.
     */
    private void schedulePrayerNotification(int day, int hour, int minute){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
        intent.setClass(this, AlarmReceiver.class);
        // The action, the target class and the request code must match cancelPrayerNotification
        // exactly, or its cancel would not find this alarm; the extras play no part in that match.
        intent.setAction("Prayer_Notification");
        intent.putExtra("PrayerPosition", prayerPosition);
        // Request code position+1000 with FLAG_UPDATE_CURRENT means choosing a new time for the
        // same prayer replaces its pending alarm rather than adding a second one.
        int alarmId = prayerPosition + 1000;
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(getApplicationContext(), alarmId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // setExact schedules a single trigger at that wall-clock time and can wake the device; it
        // does not repeat.
        if (alarmManager != null) alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), pendingIntent);

        // Converts 24-hour time to 12-hour time for the toast: 0 shows as 12 am, 12 as 12 pm and
        // 15 as 3 pm. Minutes below 10 get a leading zero, so 15:07 shows as 3:07 pm.
        String pmAm;
        if (hour >= 12) pmAm = " pm";
        else pmAm = " am";
        if (hour > 12) hour = hour - 12;
        else if (hour == 0) hour = 12;
        String minuteText = "";
        if (minute < 10) minuteText = "0"; // For example show 01 instead of 1

        Toast.makeText(this, getString(R.string.prayer_notification_on)
                + " " + hour + ":" + minuteText + minute + pmAm, Toast.LENGTH_LONG).show();
    }

    private void cancelPrayerNotification(){
        // Cancel the current alarm with this ID, because there could be an alarm scheduled
        Intent intent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
        intent.setClass(this, AlarmReceiver.class);
        intent.setAction("Prayer_Notification");
        // Same action, class and request code as schedulePrayerNotification, so this PendingIntent
        // matches the scheduled one; cancelling when no alarm is set has no effect.
        int alarmId = prayerPosition + 1000;
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(getApplicationContext(), alarmId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(pendingIntent);

        // Same index order as in showPrayerTimePicker: 1 is the on item and 2 is the off item.
        optionsMenu.getItem(1).setVisible(false);
        optionsMenu.getItem(2).setVisible(true);

        SharedPreferences.Editor editor = prayerPrefs.edit();
        // Only the flag is cleared; the stored hour and minute stay, so the next picker opens at
        // the last chosen time.
        editor.putBoolean("IsPrayerNotificationOn" + prayerPosition, false);
        editor.apply();
        Toast.makeText(this, getString(R.string.prayer_notification_off), Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike the displayed copy, the prayer text is not passed through Html.fromHtml, so it is
     * sent exactly as received in the intent extra, followed by an app link.
     */
    private void sharePrayer(){
        String shareBodyText = prayerTitle
                + "\n\n" + prayerText + "\n"
                + "https://play.google.com/store/apps/details?id=pure.developer.jamau.bible";
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBodyText);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_prayer_with)));
    }

    /**
     * Reads the share text from preferences, not from the field, so sharing also works after a
     * cache hit when no fetch ran this session; it is null only until a fetch has been saved. The
     * HTML is turned into plain text before sending.
     */
    private void shareReadings(){
        String shareText = todayPrefs.getString("ShareReadings", null);
        String getFullReadings;
        if (shareText != null){
            if (language.equals("español"))
                getFullReadings = "Recibe las lecturas del día completas en https://play.google.com/store/apps/details?id=pure.developer.jamau.bible";
            else
                getFullReadings = "Get the full readings on https://play.google.com/store/apps/details?id=pure.developer.jamau.bible";
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            String gospelWithLink = shareText + "<br><br>" + getFullReadings;
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    Html.fromHtml(gospelWithLink).toString());
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_with)));
        }
        else{
            String errorNotShared = getResources().getString(R.string.share_error);
            Toast.makeText(this, errorNotShared, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The positive button deletes the single row addressed by dataUri, with no selection, and then
     * closes the screen whether or not the delete worked; deleteRows reports the outcome in a
     * toast.
     */
    private void confirmDelete(){
        AlertDialog.Builder builder;
        if (settingsPrefs.getBoolean("IsInDarkMode", isDarkMode()))
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogThemeDark));
        else builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogThemeLight));
        builder.setMessage(R.string.delete_dialog_msg);
        builder.setPositiveButton(R.string.delete, (dialog, id) -> {
            deleteRows(dataUri, null, null);
            finish();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            // Close the dialog
            if (dialog != null) dialog.dismiss();
        });
        // Create and show the dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // -------------------------------------------- Shared Preferences ------------------------------------------------------- //

    private void saveToPreferences(){
        // Writes all four keys in one apply, so the cached date, language, text and share text
        // always come from the same fetch.
        SharedPreferences.Editor editor = todayPrefs.edit();
        editor.putString("Date", displayDate);
        editor.putString("Language", language);
        editor.putString("readings", readingsContent);
        editor.putString("ShareReadings", shareText);
        editor.apply();
    }

    // -------------------------------------------- Google Ads ------------------------------------------------------- //

    private void loadAd(){
        // The ad unit comes from resources. On success showNativeAd fills the container, and on
        // failure the listener hides it.
        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.native_ad_unit))
                .forNativeAd(this::showNativeAd)
                .withAdListener(new AdListener(){
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.v(TAG, "Error Loading google Ads, number " + loadAdError);
                        nativeAdContainer.setVisibility(View.GONE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Any exception from inflateNativeAd hides the ad container instead of being passed on.
     */
    private void showNativeAd(NativeAd nativeAd){
        try {
            inflateNativeAd(nativeAd);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "Google Native ad failed to inflate the views");
            nativeAdContainer.setVisibility(View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    private void inflateNativeAd(NativeAd nativeAd) {
        // Inflated with a null parent; it is attached to the container only at the end, after
        // every field is filled.
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.google_native_ad, null);

        //Views
        LinearLayout iconBackground = adView.findViewById(R.id.icon_background);
        ImageView appIcon = adView.findViewById(R.id.native_ad_icon);

        // Each child is registered with its setter before setNativeAd at the end, so the ad object
        // is bound to those views.
        adView.setHeadlineView(adView.findViewById(R.id.native_ad_title));
        adView.setAdvertiserView(adView.findViewById(R.id.native_ad_social_context));
        adView.setBodyView(adView.findViewById(R.id.native_ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.native_ad_icon));
        adView.setPriceView(adView.findViewById(R.id.native_ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.native_ad_stars));
        adView.setStoreView(adView.findViewById(R.id.native_ad_store));

        // A fixed background and a placeholder icon are set first, and the icon is replaced below
        // when the ad supplies one.
        iconBackground.setBackgroundResource(R.drawable.facebook_ads_shape);
        appIcon.setImageResource(R.drawable.ic_google_ads);

        // The call-to-action view is always hidden, whatever the ad provides.
        adView.getCallToActionView().setVisibility(View.GONE);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        // A null body hides the body view; this may change again in the advertiser branch below.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        //For the download app ads
        if (nativeAd.getPrice() != null && nativeAd.getPrice().length() > 0) {
            adView.getAdvertiserView().setVisibility(View.GONE);
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                adView.getStarRatingView().setVisibility(View.VISIBLE);
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            }
            if (nativeAd.getStore() != null) {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
            else adView.getStoreView().setVisibility(View.GONE);
        }
        else {
            adView.getPriceView().setVisibility(View.GONE);
            adView.getStarRatingView().setVisibility(View.GONE);
            adView.getStoreView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() != null) {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
            else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getBody());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
                adView.getBodyView().setVisibility(View.GONE);
            }
        }

        // Binds the ad to the populated view only after every field has been set.
        adView.setNativeAd(nativeAd);

        // Clears the container first, so a later ad replaces the current one instead of stacking
        // under it.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.setVisibility(View.VISIBLE);
        nativeAdContainer.addView(adView);

    }

    // ------------------------------------------------ Life Cycle Handlers ---------------------------------------------------- //

    @Override
    public void onResume() {
        // These lifecycle overrides only call through to the superclass.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ------------------------------------------------ Shared Methods ---------------------------------------------------- //

    private void applyTextSize(){
        // The stored index defaults to 2 and selects from text_size_values; the value is applied
        // in sp, so it also scales with the system font size.
        int defaultSizeIndex = 2;
        int textSizeIndex = settingsPrefs.getInt("contentTextSize", defaultSizeIndex);
        int[] textSizeValues = getResources().getIntArray(R.array.text_size_values);
        readingsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeValues[textSizeIndex]);
    }

    /**
     * Returns true only when exactly one row matches both the date and the language; zero rows,
     * more than one row or a null cursor all give false. The cursor is closed before returning.
     */
    private boolean isReadingSaved(String date, String language){
        String[] projection = {"_id", "date", "language"};
        String whereClause = "date = ? AND language = ?";
        String[] selectionArgs = {date, language};
        Cursor cursor = getContentResolver().query(
                BibleContract.ReadingsTable.CONTENT_URI,
                projection,
                whereClause,
                selectionArgs,
                null);
        if (cursor != null){
            int count = cursor.getCount();
            cursor.close();
            if (count == 1){
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------- Loader ---------------------------------------------------------- //

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // No selection or sort order is given, so the URI alone picks the row or rows returned.
        String[] projection = {"_id", "date", "readings"};
        return new CursorLoader(this,
                dataUri,
                projection,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Proceed with moving to the first row of the cursor and reading data from it
        if (data == null || data.getCount() < 1) {
            return;
        }
        // A null or empty cursor returns early and leaves the text as it was; otherwise only the
        // first row is shown, with the same font lookup used by the other paths.
        if (data.moveToFirst()) {
            int textIndex = data.getColumnIndex("readings");
            String readings = data.getString(textIndex);
            readingsText.setText(Html.fromHtml(readings));
            final int fontIndex = settingsPrefs.getInt("contentFont", 6);
            String[] fontPaths = getResources().getStringArray(R.array.fonts_path_array);
            String path = fontPaths[fontIndex];
            Typeface typeface = Typeface.createFromAsset(getAssets(), path);
            readingsText.setTypeface(typeface);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // If the loader is invalidated, clean existing data
        readingsText.setText("");
    }

    // -------------------------------------------------- DB Methods ------------------------------------------------------ //

    private void toggleSavedReadings(){
        // Save the data
        String date = todayPrefs.getString("Date", null);
        // The row is built from the cached TodayReadings entry, so what gets saved is the last
        // readings fetched or found in the cache, under their cached date and language.
        String language = todayPrefs.getString("Language", null);
        String text = todayPrefs.getString("readings", null);
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", date);
        contentValues.put("language", language);
        contentValues.put("readings", text);

        // The database is checked again here, so the tapped item does not matter; an existing row
        // is deleted, and otherwise a new one is inserted.
        if (isReadingSaved(date, language)) {
            // Already saved, so remove it
            String whereClause = "date = ? AND language = ?";
            String[] selectionArgs = {date, language};
            deleteRows(BibleContract.ReadingsTable.CONTENT_URI, whereClause, selectionArgs);
            // Index 3 must be the save item and index 4 the unsave item in the menu resource.
            optionsMenu.getItem(3).setVisible(true);
            optionsMenu.getItem(4).setVisible(false);
        }
        else {
            // insert returns null on failure; the menu items are then left unchanged and only a
            // failure toast shows.
            Uri newUri = getContentResolver().insert(BibleContract.ReadingsTable.CONTENT_URI, contentValues);
            // Show a toast message if there is an error inserting, and another message if there is no error inserting
            if (newUri == null) Toast.makeText(this, getString(R.string.readings_save_failed), Toast.LENGTH_SHORT).show();
            else { // it is not null
                Toast.makeText(this, getString(R.string.readings_save_successfully), Toast.LENGTH_SHORT).show();
                optionsMenu.getItem(3).setVisible(false);
                optionsMenu.getItem(4).setVisible(true);
            }
        }
    }

    /**
     * Used by both unsave and confirmDelete. A count of zero counts as failure, and any positive
     * count as success.
     */
    private void deleteRows(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = getContentResolver().delete(uri, selection, selectionArgs);
        // Show a toast message depending on whether or not the delete was successful.
        if (rowsDeleted == 0) Toast.makeText(this, getString(R.string.readings_delete_failed),Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(this, getString(R.string.readings_delete_successfully), Toast.LENGTH_SHORT).show();
        }
    }

}
