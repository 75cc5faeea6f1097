package app.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

import app.lists.ReadingHistoryAdapter;

import pure.developer.jamau.bible.Data.BibleContract.ReadingsTable;
import pure.developer.jamau.bible.R;
import pure.developer.jamau.bible.ReadingsReader;

/**
 * Shows the readings of the day and the list of saved readings
 */
public class ReadingsOfTheDayFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = ReadingsOfTheDayFragment.class.getSimpleName();
    private ReadingHistoryAdapter adapter;
    private LinearLayout nativeAdContainer;
    private NativeAd shownNativeAd;
    private View startToSaveCard;
    private View savedReadingsHeader;

    //The SharedPreferences object
    private SharedPreferences prefs;
    //Set when the delete dialog's delete button is clicked
    private boolean readingDeleted;


    //Formats today's date
    private String formatToday(boolean useOnlyNumbers) {
        Calendar calendar = Calendar.getInstance();
        DateFormat formatter = DateFormat.getDateInstance();
        ((SimpleDateFormat) formatter).applyPattern(useOnlyNumbers ? "yyyyMMdd" : "yyyy/MM/dd");
        return formatter.format(calendar.getTime());
    }

    //Checks whether the current user interface is in dark mode or not
    private boolean isDarkModeEnabled() {
        // Only API 29 and above report a night mode here. Older devices always get false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            //This methods checks whether the current user interface mode is the dark theme or the light theme
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    return false;
                case Configuration.UI_MODE_NIGHT_YES:
                    return true;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                default:
                    return false;
            }
        }
        return false;
    }

    //Displays the date picker
    private void showDatePicker(View view) {
        if (getActivity() == null) {
            return;
        }
        // This uses the platform fragment manager, so DatePickerFragment has to be an android.app
        // fragment, not an androidx one.
        new DatePickerFragment().show(getActivity().getFragmentManager(), "datePicker");
    }

    //Opens the readings activity
    private void openReadingsForDate(TextView date, View view) {
        final String dateForUsersEyes = date.getText().toString();
        final String[] formattedDateParts = dateForUsersEyes.split("/");
        StringBuilder stringBuilder = new StringBuilder();
        // The date text must stay in yyyy/MM/dd form, with exactly three slash-separated parts.
        // Fewer parts throw ArrayIndexOutOfBoundsException. For example, "yyyy/MM/dd" is joined
        // into "yyyyMMdd" for loading, and the slash form is passed on for display.
        stringBuilder.append(formattedDateParts[0]).append(formattedDateParts[1]).append(formattedDateParts[2]);
        final String formattedDate = stringBuilder.toString();//Map from yyyy/MM/dd to yyyyMMdd

        //Pass the selected date to the reading reader activity
        Intent intent = new Intent(getActivity(), ReadingsReader.class);
        intent.setAction("Readings");
        intent.putExtra("DateForLoadingTheReadings", formattedDate);
        intent.putExtra("DateToShowToTheUser", dateForUsersEyes);
        startActivity(intent);
    }

    //This method hides the readings info card
    private void hideReadingsInfoCard(View view) {
        // The header is hidden too, because with the card gone and no saved readings it would head
        // an empty list.
        startToSaveCard.setVisibility(View.GONE);
        savedReadingsHeader.setVisibility(View.GONE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowReadingsInfoCard", false);
        editor.apply();
    }

    //Called when any item is clicked from the more options dialog
    private void onMoreOptionClicked(final long readingId, DialogInterface dialogInterface, int which) {
        // These indexes follow the order of R.array.more_options_readings. 0 is delete and 1 is
        // feedback, and reordering the array changes which action runs.
        switch (which) {
            case 0: {
                //Delete reading
                showDeleteDialog(readingId, 0, false);
                break;
            }
            case 1: {
                //Send feedback
                sendFeedbackEmail();
            }
        }

    }

    //Displays the ad, hides its container when the views fail to inflate
    private void showNativeAd(NativeAd loadedNativeAd) {
        if (getActivity() == null) {
            return;
        }
        // The ad shown before is replaced by this one, so it is destroyed.
        if (shownNativeAd != null) {
            shownNativeAd.destroy();
        }
        shownNativeAd = loadedNativeAd;
        try {
            // Any exception from inflating or casting the ad views hides the container, so a
            // half-built ad is never shown.
            inflateNativeAd(loadedNativeAd);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "Google Native ad failed to inflate the views");
            nativeAdContainer.setVisibility(View.GONE);
        }

    }

    //Called when the delete dialog button is clicked
    private void confirmDelete(final long toDeleteId, DialogInterface dialogInterface, int i) {
        readingDeleted = true;
        deleteReading(toDeleteId);
    }

    //Dismisses the dialog when cancel is clicked
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
    }

    //Called when the delete dialog is dismissed
    private void onDeleteDialogDismissed(boolean needToRemove, int position, DialogInterface dialogInterface) {
        // needToRemove is true only when the dialog was opened by a swipe. The menu path passes
        // false. A cancelled swipe brings the row back.
        if (needToRemove && readingDeleted) {
            adapter.removeItem(position);
        } else if (needToRemove) {
            adapter.notifyItemChanged(position);
        }
    }

    //The inflates the various views of the ad
    private void inflateNativeAd(NativeAd loadedNativeAd) {
        if (getActivity() == null) {
            return;
        }
        // Inflate the Google Native Ad View
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.google_native_ad, null);
        // Locate the icon background and the fallback icon of the ad view
        LinearLayout iconBackground = adView.findViewById(R.id.icon_background);
        ImageView fallbackIconImage = adView.findViewById(R.id.native_ad_icon);
        // Register the views of the native ad
        adView.setHeadlineView(adView.findViewById(R.id.native_ad_title));
        adView.setAdvertiserView(adView.findViewById(R.id.native_ad_social_context));
        adView.setBodyView(adView.findViewById(R.id.native_ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.native_ad_icon));
        adView.setPriceView(adView.findViewById(R.id.native_ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.native_ad_stars));
        adView.setStoreView(adView.findViewById(R.id.native_ad_store));
        iconBackground.setBackgroundResource(R.drawable.readings_shape);
        fallbackIconImage.setImageResource(R.drawable.ic_ads_readings);
        // Populate the Native Ad View
        ((TextView) adView.getHeadlineView()).setText(loadedNativeAd.getHeadline());
        if (loadedNativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(loadedNativeAd.getBody());
        }
        if (loadedNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((TextView) adView.getCallToActionView()).setText(capitalizeWords(loadedNativeAd.getCallToAction().toLowerCase()));
        }
        // With no ad icon, the view keeps the fallback drawable set above, because both refer to
        // native_ad_icon.
        if (loadedNativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(loadedNativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // A priced ad shows price, rating and store, and hides the advertiser line. An unpriced ad
        // hides those three instead.
        if (loadedNativeAd.getPrice() != null && loadedNativeAd.getPrice().length() > 0) {
            adView.getAdvertiserView().setVisibility(View.GONE);
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(loadedNativeAd.getPrice());
            if (loadedNativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                adView.getStarRatingView().setVisibility(View.VISIBLE);
                ((RatingBar) adView.getStarRatingView()).setRating(loadedNativeAd.getStarRating().floatValue());
            }
            if (loadedNativeAd.getStore() != null) {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(loadedNativeAd.getStore());
            } else {
                adView.getStoreView().setVisibility(View.GONE);
            }
        } else {
            adView.getPriceView().setVisibility(View.GONE);
            adView.getStarRatingView().setVisibility(View.GONE);
            adView.getStoreView().setVisibility(View.GONE);
            if (loadedNativeAd.getAdvertiser() != null) {
                ((TextView) adView.getAdvertiserView()).setText(loadedNativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(loadedNativeAd.getBody());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
                adView.getBodyView().setVisibility(View.GONE);
            }
        }
        // Assign native ad object to the native view.
        adView.setNativeAd(loadedNativeAd);
        // Removes any previously added ad view before adding the new one
        nativeAdContainer.removeAllViews();
        nativeAdContainer.setVisibility(View.VISIBLE);
        nativeAdContainer.addView(adView);
    }

    //Deletes a saved reading
    private void deleteReading(long id) {
        //The delete uri has the same item id that was clicked
        Uri uri = ContentUris.withAppendedId(ReadingsTable.CONTENT_URI, id);
        //deletes the resource specified in the uri
        int rowsDeleted = Objects.requireNonNull(getActivity()).getContentResolver().delete(uri, null, null);
        //Determines what type of toast to show depending on the result of the delete operation
        if (rowsDeleted == 0) {
            Toast.makeText(getActivity(), getString(R.string.readings_delete_failed),
                    Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(getActivity(), getString(R.string.readings_delete_successfully),
                    Toast.LENGTH_SHORT).show();

        }
    }

    //Sends an email to the app's Developer. This can be anything, like a bug report, a compliment, weird error, etc..
    private void sendFeedbackEmail() {
        //Build the content of the email first
        String[] email = new String[]{"feedback@mail.example"};
        // ACTION_SENDTO with a bare "mailto:" limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        //Adds a subject
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_readings));

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.send_with)));
        } catch (ActivityNotFoundException ex) {
            //Shows nothing but an error toast message if no email app is installed in the device
            Toast.makeText(getActivity(), getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }

    //Shows the more options dialog when list of readings are long clicked
    private void showReadingOptions(final long readingId) {
        // Create an {@link androidx.appcompat.app.AlertDialog.Builder} with the list of options
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setItems(getActivity().getResources().getStringArray(R.array.more_options_readings), (dialogInterface, which) -> onMoreOptionClicked(readingId, dialogInterface, which));
        // Create and show the AlertDialog
        builder.show();
    }

    private void loadNativeAd() {
        try {
            if (getActivity() == null) {
                return;
            }
            //Load the google native ad
            AdLoader.Builder builder = new AdLoader.Builder(getActivity(),
                    getActivity().getString(R.string.native_ad_unit));
            // These callbacks arrive asynchronously. nativeAdContainer must already be set, which
            // onActivityCreated does before calling this method.
            builder.forNativeAd(nativeAd -> {

                        // Show the ad.
                        showNativeAd(nativeAd);
                    }
            );
            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    Log.v(TAG, "Error Loading google Ads, number " + loadAdError);
                    nativeAdContainer.setVisibility(View.GONE);
                }
            });
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .build();
            builder.withNativeAdOptions(adOptions);
            AdLoader adLoader = builder.build();
            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Google ad error trying to load it");
            nativeAdContainer.setVisibility(View.GONE);
        }
    }

    //Displays the delete dialog
    private void showDeleteDialog(final long toDeleteId, final int positionOfTheItem, final boolean needsToRemoveItem) {
        if (getActivity() == null) {
            return;
        }
        //Is the current user interface in dark mode
        final SharedPreferences generalPrefs = getActivity().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        //Picks the dialog theme from the saved setting, falling back to the system mode
        AlertDialog.Builder builder;
        // The saved "IsInDarkMode" setting wins whenever it exists. The system night mode is used
        // only when the key has never been written.
        if (generalPrefs.getBoolean("IsInDarkMode", isDarkModeEnabled())) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogThemeDark));
        } else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogThemeLight));
        }
        readingDeleted = false;
        builder.setMessage(R.string.delete_dialog_msg);
        builder.setPositiveButton(R.string.delete, (dialogInterface, i) -> confirmDelete(toDeleteId, dialogInterface, i));
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dismissDialog(dialogInterface, i));

        // Will be executed when the dialog is dismissed
        builder.setOnDismissListener(dialogInterface -> onDeleteDialogDismissed(needsToRemoveItem, positionOfTheItem, dialogInterface));

        // Create and show the AlertDialog
        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();
    }

    //Capitalizes a string
    public static String capitalizeWords(String string) {
        // Any space character re-arms capitalization, and the first character is always
        // title-cased. For example, "get the app" becomes "Get The App". An empty string returns
        // empty, and null throws.
        StringBuilder capsBuffer = new StringBuilder(string.length());
        boolean capitalizeNext = true;
        for (char c : string.toCharArray()) {
            if (Character.isSpaceChar(c)) capitalizeNext = true;
            else if (capitalizeNext) {
                c = Character.toTitleCase(c);
                capitalizeNext = false;
            }
            capsBuffer.append(c);
        }
        return capsBuffer.toString();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) {
            return;
        }
        //Hides the device keyboard if it's visible
        RecentFragment.hideKeyboard(getActivity());
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
        String[] projection = {
                "_id",
                "date",
                "readings"

        };
        // Sort order: Descending order by id
        String sortOrder = "_id DESC";
        return new CursorLoader(
                Objects.requireNonNull(getContext()), // Context of the fragment
                ReadingsTable.CONTENT_URI,   // CONTENT_URI table to query
                projection,                  // Columns to return for each row
                null,
                null,
                sortOrder// Sort order
        );
    }

    /**
     * This function is called when items for the loader has been completed
     *
     * @param loader : the loader thats finishing
     * @param cursor : the cursor loaded from the database
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // With no saved readings, the header appears only together with the intro card, and only
        // while the card has not been turned off.
        if (cursor.getCount() == 0) {
            savedReadingsHeader.setVisibility(View.GONE);
            if (prefs.getBoolean("ShowReadingsInfoCard", true)) {
                savedReadingsHeader.setVisibility(View.VISIBLE);
                startToSaveCard.setVisibility(View.VISIBLE);
            }
        } else {
            startToSaveCard.setVisibility(View.GONE);
            savedReadingsHeader.setVisibility(View.VISIBLE);
            // Once any reading exists, the intro card is switched off for good. It stays hidden
            // even if every reading is later deleted.
            if (prefs.getBoolean("ShowReadingsInfoCard", true)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ShowReadingsInfoCard", false);
                editor.apply();
            }
        }
        //Update the adapter with this new cursor containing the saved readings
        adapter.swapCursor(cursor);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        //Cards
        startToSaveCard = getActivity().findViewById(R.id.start_to_save_card);
        savedReadingsHeader = getActivity().findViewById(R.id.saved_readings_header);

        nativeAdContainer = getActivity().findViewById(R.id.readings_native_ad_container);
        //Sets the saved settings and preferences
        prefs = getActivity().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        //Loads google ad when this method is created
        if (prefs.getBoolean("ShowAds", true)) {
            loadNativeAd();
        }
        //Connect the Reading loader to the cursor adapter
        LoaderManager.getInstance(this).initLoader(0, null, this);
        RecyclerView recyclerView = getActivity().findViewById(R.id.readings_of_the_day_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        //Use the new cursor adapter
        adapter = new ReadingHistoryAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ReadingHistoryAdapter.HistoryListener() {
            @Override
            public void onItemLongClick(Cursor cursor, long id) {
                showReadingOptions(id);
                //This launches the mobile vibrator, providing haptic feedback to let the user know the card has been long clicked
                if (getActivity() != null) {
                    // FLAG_IGNORE_GLOBAL_SETTING vibrates even when the user has turned off system
                    // haptic feedback.
                    getActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            }

            @Override
            public void onItemClick(Cursor cursor, int position, Long id) {
                //Pass the uri of the clicked item to the reading reader activity
                Intent intent = new Intent(getActivity(), ReadingsReader.class);
                // Form the content URI that represents the specific reading that was clicked on,
                // by appending the "id" (passed as input to this method) onto the
                // {@link CONTENT_URI}.
                Uri uri = ContentUris.withAppendedId(ReadingsTable.CONTENT_URI, id);
                // Set the URI on the data field of the intent
                intent.setData(uri);
                // Launch the {@link ReadingsReader} to load the current reading.
                startActivity(intent);
            }

            @Override
            public void onMoreOptionsClick(Cursor cursor, long id) {
                showReadingOptions(id);
            }
        });


        //Item Touch Helper
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Reordering is not supported.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                long idOfItem = adapter.getItemId(position);
                showDeleteDialog(idOfItem, position, true);
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);


        //Gets the date of today
        TextView dateSelected = getActivity().findViewById(R.id.date_selected);
        // The visible date starts as today in slash form, because the "Go" action parses this same
        // text view.
        dateSelected.setText(formatToday(false));

        dateSelected.setOnClickListener(this::showDatePicker);
        TextView goToReading = getActivity().findViewById(R.id.card_action);
        // The text is read at click time, so a date written later by the picker is the one that
        // gets opened.
        goToReading.setOnClickListener(view -> openReadingsForDate(dateSelected, view));

        // The intro card's texts and close action are wired up only while it can still be shown.
        if (prefs.getBoolean("ShowReadingsInfoCard", true)){
            TextView introductionName = getActivity().findViewById(R.id.introduction_name);
            introductionName.setText(R.string.intro_readings_name);

            TextView introductionDesc = getActivity().findViewById(R.id.introduction_description);
            introductionDesc.setText(R.string.intro_readings);

            getActivity().findViewById(R.id.introduction_action).setOnClickListener(this::hideReadingsInfoCard);
        }

    }

    //Resets the UI elements when the loader is reset
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from reading a closed cursor after the loader
        // resets.
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Set the up navigation title of this fragment
        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.nav_reading_of_the_day));
        }
        return inflater.inflate(R.layout.readings_of_the_day_fragment, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shown ad goes with the view that shows it.
        if (shownNativeAd != null) {
            shownNativeAd.destroy();
            shownNativeAd = null;
        }
    }
}
