package pure.developer.jamau.bible;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.lists.FontSpinnerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pure.developer.jamau.bible.Notifications.Receivers.AlarmReceiver;
import pure.developer.jamau.bible.Notifications.Receivers.DeviceBootReceiver;

/**
 * Settings screen. It applies the stored language and theme before inflating the layout, ties each
 * spinner and switch to the SettingsGeneral, SettingsBooks or SettingsReadings preferences,
 * schedules or cancels the daily readings alarm, and offers the remove-ads and support purchases.
 */
public class Settings extends AppCompatActivity
{
    public static final String TAG = "Settings";

    private Spinner languageSpinner;
    private Spinner textSizeSpinner;
    private Spinner fontSpinner;

    private SwitchMaterial booksNotificationSwitch;
    private SwitchMaterial verseNumberSwitch;

    private SwitchMaterial darkModeSwitch;

    private SwitchMaterial readingsNotificationSwitch;

    private TextView configureTimeView;
    private TextView cancelSubscriptionView;
    LinearLayout supportDeveloperLayout;
    TextView removeAdsView;

    private BillingClient billingClient;
    /**
     * Both lists stay null until their query returns a non-empty result. They are assigned nowhere
     * else.
     */
    private List<SkuDetails> noAdsSkuDetails;
    private List<SkuDetails> subscriptionSkuDetails;

    /**
     * This variables store the preferences values
     */
    SharedPreferences booksPrefs;
    SharedPreferences readingsPrefs;
    /**
     * Holds language, theme, font, text size and purchase flags. Purchase handlers write to it
     * after acknowledgement.
     */
    SharedPreferences generalPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Getting shared preferences
        generalPrefs = getSharedPreferences("SettingsGeneral", MODE_PRIVATE);

        // The locale has to be applied before setContentView so the layout inflates with the
        // chosen language's strings. It is applied only on API 26+. Below that the choice is still
        // saved, and the language description explains this instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Load the language defined by the user
            String languageToLoad = generalPrefs.getString("LanguageToLoad", null);

            if (languageToLoad != null) {
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
            }
        }

        // Theme related configurations do this before setContentView

        // Set the theme of the activity according to the user preferences
        boolean isInDarkTheme = generalPrefs.getBoolean("IsInDarkMode", isSystemDarkMode());

        if (isInDarkTheme)
        {
            // Setting the dark theme
            this.setTheme(R.style.SettingsThemeDark);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkBackground));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.darkBackground));
                // Clearing the LIGHT flags gives light icons on the dark bars, while other
                // visibility flags are kept. The navigation bar flag exists only from API 26 and
                // the status bar flag from API 23.
                getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkBackground));
                getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Both light flags are assigned directly, which replaces any other visibility
                // flags on the decor view.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                getWindow().setNavigationBarColor(getResources().getColor(R.color.lightBackground));
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightBackground));
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightBackground));
            }
        }

        setContentView(R.layout.activity_settings);

        setTitle(R.string.settings);

        // Activating the toolbar
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Getting the views references
        booksNotificationSwitch = findViewById(R.id.books_notification_switch);
        verseNumberSwitch = findViewById(R.id.verse_number_switch);
        
        darkModeSwitch = findViewById(R.id.dark_mode_switch);

        readingsNotificationSwitch = findViewById(R.id.readings_notification_switch);
        
        languageSpinner = findViewById(R.id.language_spinner);
        textSizeSpinner = findViewById(R.id.text_size_spinner);
        fontSpinner = findViewById(R.id.font_spinner);

        configureTimeView = findViewById(R.id.configure_time);
        cancelSubscriptionView = findViewById(R.id.cancel_subscription);
        supportDeveloperLayout = findViewById(R.id.support_developer_layout);
        removeAdsView = findViewById(R.id.remove_ads);

        // Getting shared preferences
        booksPrefs = getSharedPreferences("SettingsBooks", MODE_PRIVATE);
        readingsPrefs = getSharedPreferences("SettingsReadings", MODE_PRIVATE);

        // Setting language spinner
        setupLanguageSpinner();

        // Sets up the text size spinner
        setupTextSizeSpinner();

        // Sets up the font spinner
        setupFontSpinner();

        // Setting up DarkMode switch
        setupDarkModeSwitch();

        // Setting up notification switch
        setupBooksNotificationSwitch();

        // Setting up verse number switch
        setupVerseNumberSwitch();

        // Setting up readings notification switch
        setupReadingsNotificationSwitch();

        // Setting up the configure time TextView
        setupConfigureTimeView();

        // Enables sending email when sending feedback
        setupSendEmailButton();

        // Sets up the billing client to start making in-app purchases
        setupBillingClient();

        // Enables making the remove ads purchase
        setupRemoveAdsButton();

        // Enables the use making a support purchase
        setupSupportButton();

        // Setting up the cancel subscription TextView
        setupCancelSubscriptionView();
    }

    /**
     * Configures the font spinner
     */
    private void setupFontSpinner() {
        String[] fontsPath = getResources().getStringArray(R.array.fonts_path_array);
        String[] fontsName = getResources().getStringArray(R.array.fonts_name_array);

        FontSpinnerAdapter spinnerAdapter = new FontSpinnerAdapter(this, fontsName, fontsPath);
        fontSpinner.setAdapter(spinnerAdapter);

        // Default index 6 assumes the font arrays have at least seven entries, with paths and
        // names in the same order.
        final int savedFontIndex = generalPrefs.getInt("contentFont", 6);

        // Sets the font spinner to the saved value
        fontSpinner.setSelection(savedFontIndex);

        // Responds to font file changes.
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A Spinner also reports its initial selection once it is laid out. Comparing with
                // the stored value keeps that event from writing the preference again.
                if (position != generalPrefs.getInt("contentFont", savedFontIndex)) // Only save the value when it is changed
                {
                    SharedPreferences.Editor generalPrefsEditor = generalPrefs.edit();
                    generalPrefsEditor.putInt("contentFont", position);
                    generalPrefsEditor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // This is empty because the implementation of this listener need it.
                // This method has to remain empty.
            }
        });
    }

    /**
     * Configures the spinner to select the language.
     */
    private void setupLanguageSpinner() {
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> spinnerAdapterLanguage = ArrayAdapter.createFromResource(this,
                R.array.languages_spinner, R.layout.spinner_layout);

        // Apply the adapter to the spinner
        languageSpinner.setAdapter(spinnerAdapterLanguage);

        // Getting the language preference saved by the user
        final String savedLanguage = generalPrefs.getString("LanguageSelected", Locale.getDefault().getDisplayLanguage());

        Log.i("SettingsGeneral", savedLanguage);

        // Selecting the saved item in the drop down list
        if (savedLanguage.equals("English"))
            languageSpinner.setSelection(0);
        else if (savedLanguage.equals("español"))
            languageSpinner.setSelection(1);
        else
            languageSpinner.setSelection(0);

        // Respond to spinner changes after this is set
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Returns the string value selected by the user
                String item = (String) parent.getItemAtPosition(position);

                String languageToDisplay = Locale.getDefault().getDisplayLanguage();
                String languageToLoad = "En"; // Default language: English

                if (!TextUtils.isEmpty(item))
                {
                    if (item.equals(getString(R.string.english)))
                    {
                        languageToDisplay = getString(R.string.english);
                    }
                    else if (item.equals("Español"))
                    {
                        languageToDisplay = getString(R.string.spanish);
                    }
                }

                // Now defining the language to load
                if (languageToDisplay.equals("español"))
                    languageToLoad = "Es"; // Spanish

                // The comparison is against the value captured when the spinner was set up, not
                // the current preference. A recreate builds a new listener with a fresh value.
                if (!savedLanguage.equals(languageToDisplay))
                {
                    SharedPreferences.Editor generalPrefsEditor = generalPrefs.edit();
                    generalPrefsEditor.putString("LanguageSelected", languageToDisplay);
                    generalPrefsEditor.putString("LanguageToLoad", languageToLoad);
                    generalPrefsEditor.apply();

                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        recreate();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // This is empty because the implementation of this listener need it.
                // This method has to remain empty.
            }
        });

        // Special treatment for devices, which run versions of android under 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            TextView languageDescription = findViewById(R.id.language_description);

            // Below API 26 onCreate does not apply the locale, so this text replaces the language
            // description.
            languageDescription.setText(R.string.lollipop_language_info);
        }
    }

    /**
     * Configures the text size spinner
     */
    private void setupTextSizeSpinner() {
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> spinnerAdapterTextSize = ArrayAdapter.createFromResource(this,
                R.array.text_size_spinner, R.layout.spinner_layout);

        // Apply the adapter to the spinner
        textSizeSpinner.setAdapter(spinnerAdapterTextSize);

        final int savedIndex = generalPrefs.getInt("contentTextSize", 2);

        // Sets the text size spinner to the saved value
        textSizeSpinner.setSelection(savedIndex);

        // Responds to spinner changes
        textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Default index 2 must stay within the text size array. As with the font spinner,
                // the initial selection event is ignored when it matches the stored value.
                if (position != generalPrefs.getInt("contentTextSize", savedIndex)) // Only save the value when it is changed
                {
                    SharedPreferences.Editor generalPrefsEditor = generalPrefs.edit();
                    generalPrefsEditor.putInt("contentTextSize", position);
                    generalPrefsEditor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // This is empty because the implementation of this listener need it.
                // This method has to remain empty.
            }
        });
    }

    /**
     * Configures the verse number switch.
     */
    private void setupVerseNumberSwitch() {
        // Setting verse number switch
        boolean isVerseNumberOn = booksPrefs.getBoolean("IsVerseNumberOn", true);

        // Setting this value to the verse number switch
        verseNumberSwitch.setChecked(isVerseNumberOn);

        // Responds to new switching value
        verseNumberSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onVerseNumberChanged(buttonView, isChecked));
    }

    private void queryPurchases() {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products are queried only when the connection result is 0.
                if (billingResult.getResponseCode() == 0) {
                    Settings.this.queryInAppProducts();
                }
            }

            // Calling queryPurchases again reconnects with a new listener, so a successful
            // reconnect queries the products again.
            @Override
            public void onBillingServiceDisconnected() {
                // Retry the connection when the service disconnects
                Settings.this.queryPurchases();
            }
        });
    }

    private void onRemoveAdsPurchased() {
        Log.d(TAG, "Purchase successful.");

        Toast.makeText(this, R.string.successful_purchase, Toast.LENGTH_LONG).show();

        Log.d(TAG, "Activating user benefits");

        // Saving preference
        SharedPreferences.Editor generalPrefsEditor = generalPrefs.edit();
        generalPrefsEditor.putBoolean("AreAdsRemovedForever", true);
        generalPrefsEditor.putBoolean("ShowAds", false);
        generalPrefsEditor.apply();

        removeAdsView.setVisibility(View.GONE);
    }

    private void onSupportPurchased() {
        Log.d(TAG, "Purchase successful.");
        Toast.makeText(this, R.string.successful_purchase, Toast.LENGTH_LONG).show();

        // This will remove ads from the app
        SharedPreferences.Editor generalPrefsEditor = generalPrefs.edit();
        // AreAdsRemovedForever is not set here. The remove-ads option is kept hidden through
        // IsSupportingDeveloper instead.
        generalPrefsEditor.putBoolean("ShowAds", false);
        generalPrefsEditor.putBoolean("IsSupportingDeveloper", true);
        generalPrefsEditor.apply();

        supportDeveloperLayout.setVisibility(View.GONE);
        removeAdsView.setVisibility(View.GONE);
        cancelSubscriptionView.setVisibility(View.VISIBLE);
    }

    private void cancelReadingsNotification() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("Readings_Notification");

        // FLAG_UPDATE_CURRENT makes this call return the existing matching PendingIntent, which is
        // then passed to cancel.
        PendingIntent toTrigger = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(toTrigger);
    }

    private void setupCancelSubscriptionView() {
        boolean isSupportingDeveloper = generalPrefs.getBoolean("IsSupportingDeveloper", false);

        if (isSupportingDeveloper)
        {
            cancelSubscriptionView.setVisibility(View.VISIBLE);

            cancelSubscriptionView.setOnClickListener(v -> openStoreListing(v));
        }
    }

    private void setupConfigureTimeView() {
        // Reading whether the readings notification is on
        boolean isReadingsNotificationOn = readingsPrefs.getBoolean("IsReadingsNotificationOn", true);

        if (isReadingsNotificationOn)
        {
            // Showing this option to the user
            configureTimeView.setVisibility(View.VISIBLE);

            // Alpha and translation are reset so that a view hidden by the switch's slide-up
            // animation returns to place. setListener(null) removes that hide listener; otherwise
            // its onAnimationEnd would set the view to GONE again when this show animation ends.
            configureTimeView.setAlpha(0);
            configureTimeView.animate()
                    .translationY(0)
                    .alpha(1)
                    .setListener(null);

            configureTimeView.setOnClickListener(v -> showTimePicker(v));
        }
    }

    private void setupSendEmailButton() {
        TextView sendEmailView = findViewById(R.id.send_email);

        sendEmailView.setOnClickListener(v -> sendEmail(v));
    }

    /**
     * Verifies if the system is in dark mode.
     *
     * @return The system state.
     */
    private boolean isSystemDarkMode() {
        boolean isDarkMode = false;

        // Below API 29, and for an undefined night mode, this always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Configuration configuration = getResources().getConfiguration();
            int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    isDarkMode = true;
                    break;
            }
        }

        return isDarkMode;
    }

    private void openStoreListing(View v) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=pure.developer.jamau.bible"));
        startActivity(goToMarket);
    }

    private void onReadingsTimeSet(TimePicker view, int hourOfDay, int minute) {
        SharedPreferences.Editor readingsPrefsEditor = readingsPrefs.edit();
        readingsPrefsEditor.putInt("ReadingsNotificationHour", hourOfDay);
        readingsPrefsEditor.putInt("ReadingsNotificationMinute", minute);
        readingsPrefsEditor.apply();

        scheduleReadingsNotification();
    }

    private void showTimePicker(View v) {
        int hour = readingsPrefs.getInt("ReadingsNotificationHour", 8);
        int min = readingsPrefs.getInt("ReadingsNotificationMinute", 0);

        // Choosing the style and theme (device default light dialog theme)
        int style = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

        // Setting theme to be use according the user and system settings
        boolean isInDarkTheme = generalPrefs.getBoolean("IsInDarkMode", isSystemDarkMode());

        // The dialog theme follows the same preference and system fallback that onCreate uses for
        // the activity theme.
        if (isInDarkTheme)
        {
            // Device default dark dialog theme
            style = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        }

        // Show the time picker to the user
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, style,
                (view, hourOfDay, minute) -> onReadingsTimeSet(view, hourOfDay, minute), hour, min, false);
        timePickerDialog.show();
    }

    private void sendEmail(View v) {
        String developerEmail = "feedback@mail.example";
        String[] emailAddresses = new String[]{developerEmail};

        Intent sendEmail = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a "mailto:" URI limits the chooser to apps that handle email.
        sendEmail.setData(Uri.parse("mailto:")); // only email apps should handle this
        sendEmail.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_app));

        try {
            startActivity(Intent.createChooser(sendEmail, getString(R.string.send_with)));

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void launchRemoveAdsPurchase(View v) {
        Log.d(TAG, "Launching purchase flow for no ads forever.");
        // On an empty list nothing is launched and no message is shown.
        if (noAdsSkuDetails.size() > 0)
            launchPurchaseFlow(noAdsSkuDetails.get(0));
    }

    private void launchSupportPurchase(View v) {
        Log.d(TAG, "Launching purchase flow for subscription.");

        if (subscriptionSkuDetails.size() > 0)
            launchPurchaseFlow(subscriptionSkuDetails.get(0));
    }

    private void onRemoveAdsSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            // The whole returned list is kept, and launchRemoveAdsPurchase always launches element
            // 0.
            noAdsSkuDetails = skuDetailsList;

            // Supporters also get ads removed, so remove ads stays hidden for them even when
            // AreAdsRemovedForever was never set.
            if (!generalPrefs.getBoolean("IsSupportingDeveloper", false)
                    && !generalPrefs.getBoolean("AreAdsRemovedForever", false))
            {
                // Only shows the remove ads option to users who have not removed ads yet
                removeAdsView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onSupportSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            subscriptionSkuDetails = skuDetailsList;

            if (!generalPrefs.getBoolean("IsSupportingDeveloper", false))
            {
                // Only shows the support option to users who do not support the developer yet
                supportDeveloperLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onBooksNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        // Saving the books notification preference
        SharedPreferences.Editor booksPrefsEditor = booksPrefs.edit();
        booksPrefsEditor.putBoolean("IsBooksNotificationOn", isChecked);
        booksPrefsEditor.apply();
    }

    private void onDarkModeChanged(CompoundButton buttonView, boolean isChecked) {
        // Saving the dark mode preference
        SharedPreferences.Editor generalPrefsEditor = generalPrefs.edit();
        generalPrefsEditor.putBoolean("IsInDarkMode", isChecked);
        generalPrefsEditor.apply();

        // Refreshing the application
        recreate();
    }

    private void onVerseNumberChanged(CompoundButton buttonView, boolean isChecked) {
        // Saving the verse number preference
        SharedPreferences.Editor booksPrefsEditor = booksPrefs.edit();
        booksPrefsEditor.putBoolean("IsVerseNumberOn", isChecked);
        booksPrefsEditor.apply();
    }

    private void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        billingClient.launchBillingFlow(this, flowParams).getResponseCode();
    }

    private void setupRemoveAdsButton() {
        removeAdsView.setOnClickListener(v -> launchRemoveAdsPurchase(v));
    }

    private void setupSupportButton() {
        supportDeveloperLayout.setOnClickListener(v -> launchSupportPurchase(v));
    }

    private void queryInAppProducts() {
        List<String> inAppItemSkuList = new ArrayList<>();
        inAppItemSkuList.add("remove_ads_pure_bible");
        inAppItemSkuList.add("support_pure_developer");

        // One builder and one SKU list serve both queries. Only the "inapp" or "subs" string
        // changes, and each result goes to its own handler.
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();

        // Retrieving in-app product information
        builder.setSkusList(inAppItemSkuList).setType("inapp");
        billingClient.querySkuDetailsAsync(builder.build(), (billingResult, skuDetailsList) -> onRemoveAdsSkuDetails(billingResult, skuDetailsList));

        // in-app subscriptions
        builder.setSkusList(inAppItemSkuList).setType("subs");
        billingClient.querySkuDetailsAsync(builder.build(), (billingResult, skuDetailsList) -> onSupportSkuDetails(billingResult, skuDetailsList));

    }

    private void setupBillingClient() {
        // Creates a BillingClient instance
        billingClient = BillingClient.newBuilder(this)
                .setListener((PurchasesUpdatedListener) (billingResult, purchases) -> {
                    // Only result 0 with a non-null list reaches handlePurchase. Code 1 is merely
                    // logged differently, and every other result also shows the error toast.
                    if (billingResult.getResponseCode() == 0
                            && purchases != null) {
                        for (Purchase purchase : purchases) {
                            Log.v(TAG, "Purchase was successful: " + purchase);
                            handlePurchase(purchase);
                        }
                    } else {
                        if (billingResult.getResponseCode() == 1) {
                            Log.v(TAG, "User canceled purchase.");
                        } else {
                            Log.v(TAG, "There was an unknown error try to make a purchase.");
                        }

                        Toast.makeText(this, R.string.error_purchase_flow, Toast.LENGTH_LONG).show();
                    }
                })
                .enablePendingPurchases()
                .build();

        queryPurchases();
    }

    private void scheduleReadingsNotification() {
        // These defaults of 8:00 must stay equal to the ones in showTimePicker, so the picker
        // shows the time that is actually scheduled.
        int hour = readingsPrefs.getInt("ReadingsNotificationHour", 8);
        int minute = readingsPrefs.getInt("ReadingsNotificationMinute", 0);
        int day; // used to determine when to set the alarm

        // Remember current date and time
        Calendar now = Calendar.getInstance();

        // Keep temporal information of the current time
        int currentDay = now.get(Calendar.DATE);
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);

        // When the chosen time has already come today, schedule it for tomorrow
        if (currentHour > hour || (currentHour == hour && currentMinute > minute)
                || (currentHour == hour && currentMinute == minute))
            day = currentDay + 1;
        else
            day = currentDay;

        // Remember the time of when an the notification will be sent
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());
        // A chosen time equal to the current minute counts as already passed. At 08:00 with 08:00
        // chosen, the alarm is set for tomorrow; at 07:59 it is set for today. Calendar is lenient
        // by default, so a day past the month's end, such as 31 + 1, rolls into the next month.
        alarmTime.set(Calendar.DATE, day);
        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);

        Intent intent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
        intent.setClass(this, AlarmReceiver.class);
        intent.setAction("Readings_Notification");

        // This PendingIntent must match the one in cancelReadingsNotification, or the cancel does
        // nothing. The constructor's action string is replaced by setAction, so both use
        // AlarmReceiver, "Readings_Notification" and request code 0.
        PendingIntent toTrigger = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), toTrigger);

        // Enable receiver to receive boot event
        ComponentName receiver = new ComponentName(this, DeviceBootReceiver.class);
        PackageManager pm = getPackageManager();

        // The boot receiver is enabled here, and DONT_KILL_APP keeps the running process alive
        // while the component state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private void setupReadingsNotificationSwitch() {
        // Setting readings notification switch
        boolean isReadingsNotificationOn = readingsPrefs.getBoolean("IsReadingsNotificationOn", true);

        // Setting this value to the readings notification switch
        readingsNotificationSwitch.setChecked(isReadingsNotificationOn);

        // Responds to new switching value
        readingsNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Saving the readings notification preference
                SharedPreferences.Editor readingsPrefsEditor = readingsPrefs.edit();
                readingsPrefsEditor.putBoolean("IsReadingsNotificationOn", isChecked);
                readingsPrefsEditor.apply();

                if (isChecked)
                {
                    // The time view is shown first, then the alarm is scheduled from the stored
                    // hour and minute.
                    setupConfigureTimeView();
                    scheduleReadingsNotification();
                }
                else {
                    // Turning the switch off cancels the pending alarm. The stored hour and minute
                    // are kept for when it is turned on again.
                    cancelReadingsNotification();

                    // Begin moving the notifications out of screen
                    float yValue = -configureTimeView.getHeight() / 2;

                    // The view slides up by half its height: a height of 121 gives -60, because
                    // the int division truncates before conversion to float.
                    configureTimeView.animate()
                            .translationY(yValue)
                            .alpha(0f)
                            .setListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    // Now hide the view
                                    configureTimeView.setVisibility(View.GONE);
                                }
                            });
                }
            }
        });
    }

    private void setupBooksNotificationSwitch() {
        // Setting books notification switch
        boolean isBooksNotificationOn = booksPrefs.getBoolean("IsBooksNotificationOn", true);

        // Setting this value to the books notification switch
        booksNotificationSwitch.setChecked(isBooksNotificationOn);

        // Responds to new switching value
        booksNotificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onBooksNotificationChanged(buttonView, isChecked));
    }

    private void setupDarkModeSwitch() {
        // Setting the dark mode switch
        boolean isInDarkMode = generalPrefs.getBoolean("IsInDarkMode", isSystemDarkMode());

        // Setting this value to the dark mode switch
        darkModeSwitch.setChecked(isInDarkMode);

        // Responds to new switching value
        darkModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkModeChanged(buttonView, isChecked));
    }

    /**
     * Responds to any changes in purchases.
     *
     * @param purchase The purchase to treat.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1
                && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // Benefits are granted and saved only after acknowledgement returns 0. Any other
            // result leaves the preferences unchanged.
            billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    if (billingResult.getResponseCode() != 0) {
                        Log.v(TAG, "Purchase could not be acknowledged.");
                        return;
                    }

                    // when the purchase finishes make user benefits active
                    if (purchase.getSku().equals("remove_ads_pure_bible")) {
                        onRemoveAdsPurchased();
                    }
                    else if (purchase.getSku().equals("support_pure_developer")) {
                        onSupportPurchased();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // pop removes the entry from MainActivity.activityStack. CLEAR_TOP brings an existing
            // instance of that class to the front and closes the activities above it.
            Intent mainActivityIntent = new Intent(this, MainActivity.activityStack.pop());
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivityIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }
}
