package app.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.lists.BookProgressAdapter;
import app.lists.CardAdapter;
import app.lists.ReadingsCursorAdapter;
import pure.developer.jamau.bible.BookReader;
import pure.developer.jamau.bible.Data.BibleContract;
import pure.developer.jamau.bible.Notifications.Receivers.AlarmReceiver;
import pure.developer.jamau.bible.Notifications.Receivers.DeviceBootReceiver;
import pure.developer.jamau.bible.R;
import pure.developer.jamau.bible.ReadingsReader;
import pure.developer.jamau.bible.Settings;

/**
 * Shows reading progress for books with State > 0, notified readings and prayers, and a list of
 * info and ad cards. It also drives billing and ad loading, which add and remove cards.
 */
public class RecentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = RecentFragment.class.getSimpleName();

    /**
     * Both loader ids must stay distinct. They select the branches in onCreateLoader, onLoadFinished and onLoaderReset.
     */
    private static final int CURRENT_READS_LOADER = 0;

    private static final int NOTIFIED_ITEMS_LOADER = 1;
    /**
     * Google Play Billing App Billing Objects.
     */
    private BillingClient billingClient;

    /**
     * Null until the first non-empty product details result arrives.
     */
    private List<SkuDetails> skuDetails;

    private Snackbar snackbar;

    View booksHeader;

    View nowHeader;

    View itemsHeader;

    View emptyView;

    ProgressBar progressBar;

    /**
     * RecyclerView and Adapters.
     */
    private BookProgressAdapter bookAdapter;

    private ReadingsCursorAdapter prayerAdapter;

    private CardAdapter cardAdapter;

    SharedPreferences preferences;

    /**
     * Google Ads Objects
     */
    private AdLoader nativeAdLoader;

    private final List<NativeAd> nativeAds = new ArrayList<>();

    /**
     * Null whenever no rewarded ad is loaded and ready to show.
     */
    private RewardedAd rewardedAd;

    /**
     * Required empty constructor
     */
    public RecentFragment(){

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped when getActivity() returns null, because hideKeyboard casts its argument to Activity.
        if (getActivity() != null) hideKeyboard(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() == null) return;

        progressBar = getActivity().findViewById(R.id.progress_bar);
        booksHeader = getActivity().findViewById(R.id.recent_books_header);
        nowHeader = getActivity().findViewById(R.id.recent_now_header);
        itemsHeader = getActivity().findViewById(R.id.recent_items_header);
        emptyView = getActivity().findViewById(R.id.nothing_to_show);

        // The same "SettingsGeneral" file is read in onCreateView and shareProgress.
        preferences = getActivity().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        // Order matters. setupBooks uses progressBar, which is assigned above. The billing and ad
        // callbacks started below use cardAdapter, prayerAdapter and bookAdapter, so all three
        // setup methods must run first.
        setupBooks();
        setupPrayers();
        setupItems();
        setHasOptionsMenu(true);
        setupBilling();
        // Ads are only requested while ShowAds is true. The billing callbacks can later change
        // this flag.
        if(preferences.getBoolean("ShowAds", true)){
            loadNativeAd();
            loadRewardedAd();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        //Set title for the action bar
        if(getActivity() != null) getActivity().setTitle(getResources()
                .getString(R.string.nav_recent));

        //Prepare information for loading string resources
        SharedPreferences preferences = requireContext()
                .getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        //Only for Android Oreo and higher
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Change String resources based on the app's language.
            String languageToLoad = preferences.getString("LanguageToLoad",
                    null);
            // A missing LanguageToLoad leaves the locale as it is. Otherwise both the JVM default
            // locale and the base context's resources are switched before the layout is inflated
            // below.
            if(languageToLoad != null) {
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getActivity().getBaseContext().getResources().updateConfiguration(
                    config, getActivity().getBaseContext().getResources().getDisplayMetrics());
            }
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.recent_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        if(snackbar != null) snackbar.dismiss();
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case CURRENT_READS_LOADER:
                //Chosen columns for the projection
                String[] BOOKS_BROWSER_PROJECTION = {
                    "_id",
                    "Name",
                    "PageOn",
                    "TotalPages",
                    "Date",
                    "Time",
                    "State"
                };

                // Hidden books have State 0 (updateItemState writes 0 to hide and 1 to undo), so
                // only rows above 0 are listed. The sort order below puts the most recent date and
                // time first.
                String booksSelection = "State> ?";

                String[] booksSelectionArgs = new String[]{"0"};

                cursorLoader = new CursorLoader(
                    Objects.requireNonNull(getContext())
                    , BibleContract.BooksTable.CONTENT_URI
                    , BOOKS_BROWSER_PROJECTION
                    , booksSelection
                    , booksSelectionArgs
                    , "Date DESC, Time DESC");

                break;

            case NOTIFIED_ITEMS_LOADER:
                //Chosen columns for the projection
                String[] NOTIFIED_ITEMS_PROJECTION = {
                    "_id",
                    "bookId"
                };

                cursorLoader = new CursorLoader(
                    Objects.requireNonNull(getContext())
                    , BibleContract.NotifiedItemsTable.CONTENT_URI
                    , NOTIFIED_ITEMS_PROJECTION
                    , null
                    , null
                    , "_id DESC");
                break;
        }
        // Any id other than the two loader constants leaves cursorLoader null, so this throws
        // NullPointerException.
        return Objects.requireNonNull(cursorLoader);
    }

    @Override
    public void onPause() {
        if(snackbar != null) snackbar.dismiss();
        super.onPause();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case CURRENT_READS_LOADER:
                bookAdapter.swapCursor(data);
                progressBar.setVisibility(View.GONE);
                // The progress bar is hidden on every books result, including an empty one.
                if(data.getCount() == 0) {
                    booksHeader.setVisibility(View.GONE);
                } else {
                    booksHeader.setVisibility(View.VISIBLE);
                    //Let us dismiss the card if one or more books progress registers are added to storage
                    if(preferences.getBoolean("ShowRecentInfoCard", true)){
                        // The first time any book row is loaded, the recent info card (id 0) is
                        // removed for good. The preference is cleared so setupItems will not add
                        // it back.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("ShowRecentInfoCard", false);
                        editor.apply();
                        int position = cardAdapter.indexOf(0L);
                        cardAdapter.removeItem(position);
                        if(cardAdapter.getItemCount() == 0) {
                            itemsHeader.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case NOTIFIED_ITEMS_LOADER:
                prayerAdapter.swapCursor(data);
                if(data.getCount() != 0) {
                    nowHeader.setVisibility(View.VISIBLE);
                } else {
                    nowHeader.setVisibility(View.GONE);
                }
                break;
            // Unknown loader ids return before updateEmptyView runs.
            default:
                return;
        }

        updateEmptyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case CURRENT_READS_LOADER:
                // Both adapters are given null so they stop holding the cursor of the loader being
                // reset.
                bookAdapter.swapCursor(null);
                break;
            case NOTIFIED_ITEMS_LOADER:
                prayerAdapter.swapCursor(null);
                break;
        }
    }

    /***
     * Show delete (hide) items confirmation dialog when user long click or
     * click on more options button.
     * @param itemId the item id
     * @param position the position of the item on RecyclerView
     * @param title the title of the item
     */
    private void showItemMenu(final long itemId, final int position, String title){
        if(getActivity() == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] options = {getActivity().getResources().getString(R.string.hide, title),
            getActivity().getResources().getString(R.string.send_feedback)};
        builder.setItems(options
                , (dialog, which) -> onItemMenuClick(itemId, position, dialog, which))
                .show();
    }

    /**
     * Depending on what user clicked, we either hide the card or we send feedback
     * @param itemId the item id
     * @param position the position of the item on RecyclerView
     * @param dialog interface used to interact with the dialog which
     *               is displayed to user
     * @param which the button that has been clicked
     */
    private void onItemMenuClick(long itemId, int position, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                //Delete (hide) item
                dismissCard(itemId, position);
                break;
            case 1:
                //Send feedback to the developer.
                sendFeedbackEmail();
                break;
        }
    }

    /***
     * Show delete (hide) notified item confirmation dialog, when user long clicks or clicks on
     * more options button.
     * @param itemId the item id
     * @param position the position of the item on RecyclerView
     * @param bookId the book id of the book if is existing one
     * @param title the title of the item
     */
    private void showPrayerMenu(final long itemId, final int position, final int bookId, String title){
        if(getActivity() == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] options = {getActivity().getResources().getString(R.string.hide, title),
            getActivity().getResources().getString(R.string.send_feedback)};
        builder.setItems(options
                , (dialog, which) -> onPrayerMenuClick(itemId, position, bookId
                , dialog, which))
                .show();
    }

    /**
     * Depending on what user clicked, we either hide the item or we send feedback
     * @param itemId the item id
     * @param position the position of the item on RecyclerView
     * @param bookId the book id of the book if is existing one
     * @param dialog interface used to interact with the dialog which
     *               is displayed to user
     * @param which the button that has been clicked
     */
    private void onPrayerMenuClick(long itemId, int position, int bookId
            , DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                //Delete (hide) item
                deleteItem(itemId, position, bookId);
                break;
            case 1:
                //Send feedback to the developer.
                sendFeedbackEmail();
                break;
        }
    }

    /**
     * Hide keyboard when fragment is destroyed or minimize and the activity is not
     * destroyed or minimize.
     * @param context the activity whose keyboard is hidden.
     */
    public static void hideKeyboard(Context context) {
        // The context must be an Activity: it is cast below, and any other Context throws
        // ClassCastException.
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        //check if no view has focus
        View currentFocusedView = ((Activity) context).getCurrentFocus();
        // When no view has focus there is no window token, and therefore no keyboard to hide.
        if (currentFocusedView == null) return;
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken()
                , 0);
    }

    /* Open the default email app to what the user can send a feedback */
    private void sendFeedbackEmail() {
        //Setup the the information that go into the email intent
        final String destination = "feedback@example.com";
        final String subject = getString(R.string.subject_recent);
        final String[] addresses = new String[]{destination};
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to apps that handle email.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // If no activity can handle the intent, a short error toast is shown instead.
        try {
            Log.v("SendFeedBack" , "Sending email");
            //Open the email app and move into compose state.
            startActivity(Intent.createChooser(intent, getString(R.string.send_with)));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getActivity(),
                getString(R.string.email_error)
                    , Toast.LENGTH_SHORT).show();
        }
    }

    /***
     * Show hide or share read progress confirmation dialog when user long click or
     * click on more options button.
     * @param bookId the ID of the selected book on the RecyclerView
     * @param position the position on the cursor
     * @param cursor the data passed by the adapter
     */
    private void showBookMenu(final long bookId, final int position, final Cursor cursor, final String bookName){
        if(getActivity() == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] options = {getActivity().getResources().getString(R.string.hide, bookName),
            getActivity().getResources().getString(R.string.share_progress),
            getActivity().getResources().getString(R.string.send_feedback)};
        builder.setItems(options
                , (dialog, which) -> onBookMenuClick(bookId, position, cursor, dialog, which))
                .show();
    }

    /**
     * Depending on what user clicked, we either hide book progress or we
     * share it, or we send feedback to the developer.
     * @param bookId the ID of the selected book on the RecyclerView
     * @param position the position on the cursor
     * @param cursor the data passed by the adapter
     * @param dialog interface used to interact with the dialog which
     *               is displayed to user.
     * @param which the button that has been clicked.
     */
    private void onBookMenuClick(long bookId, int position, Cursor cursor, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                //Hide book progress
                updateItemState(bookId, position, 0);
                break;
            case 1:
                //Share book progress
                shareProgress(bookId, position, cursor);
                break;
            case 2:
                //Send feedback to the developer.
                sendFeedbackEmail();
                break;
        }
    }

    /**
     * Setup the current readings RecyclerView
     */
    private void setupBooks() {
        if(getActivity() == null) return;
        //Establish the RecyclerView
        RecyclerView recyclerView = getActivity()
                .findViewById(R.id.current_reads_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        //Initialize the cursor adapter without data
        bookAdapter = new BookProgressAdapter(getActivity()
                , null);
        recyclerView.setAdapter(bookAdapter);

        //Setup the book adapter click listener
        bookAdapter.setListener(new BookProgressAdapter.BookListener() {
            @Override
            public void onItemClick(Cursor cursor, long bookId) {
                Intent intent = new Intent(getActivity()
                        , BookReader.class);
                intent.setData(ContentUris.withAppendedId(BibleContract.VersesTable.CONTENT_URI, bookId));
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(Cursor cursor, long bookId, int position, String bookName) {
                showBookMenu(bookId, position, cursor, bookName);
            }

            @Override
            public void onMoreOptionsClick(Cursor cursor, long bookId, int position, String bookName) {
                showBookMenu(bookId, position, cursor, bookName);
                if (getActivity() != null) getActivity().getWindow().getDecorView()
                        .performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        });

        //Add a swipe gesture to hide book progress
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0
                , ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                // Always false, so rows cannot be reordered by dragging. Only swipes act.
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // swipeDir is not read, so a left swipe and a right swipe both hide the book.
                int position = viewHolder.getAdapterPosition();
                long bookId = bookAdapter.getItemId(position);
                //Hide book progress
                updateItemState(bookId, position, 0);
            }
        };
        //Attach ItemTouchHandler to the RecyclerView
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        //Initialize the loader
        getLoaderManager().initLoader(CURRENT_READS_LOADER, null, this);
        //Display progress bar meanwhile data is being loaded
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Setup the notification items RecyclerView
     */
    private void setupItems() {
        if(getActivity() == null) return;
        //Establish the RecyclerView
        RecyclerView recyclerView = getActivity()
                .findViewById(R.id.recent_items_recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        //Get all the necessary information to feed the adapter
        String[] names = getActivity().getResources().getStringArray(R.array.recent_items_name);

        String[] descriptions = getActivity().getResources()
                .getStringArray(R.array.recent_items_description);

        String[] actions = getActivity().getResources().getStringArray(R.array.recent_items_action);

        // Six icons, as many as the card ids 0 to 5 handled in onCardClick.
        int[] icons = {R.drawable.ic_help
                , R.drawable.ic_help
                , R.drawable.ic_action_rate_us
                , R.drawable.ic_action_share_app
                , R.drawable.ic_help
                , R.drawable.ic_watch_video};

        //Create adapter
        ArrayList<Object> items = new ArrayList<>();
        // Cards 0 to 3 are added in this order, each only while its Show preference is true. Card
        // 4 (remove ads), card 5 (watch video) and native ads are inserted later by the billing
        // and ad callbacks.
        if(preferences.getBoolean("ShowRecentInfoCard", true))
            items.add(0L);
        if(preferences.getBoolean("ShowReadingsNotificationInfoCard", true))
            items.add(1L);
        if(preferences.getBoolean("ShowRateUsCard", true))
            items.add(2L);
        if(preferences.getBoolean("ShowShareAppCard", true))
            items.add(3L);
        cardAdapter = new CardAdapter(getActivity(), items,
                names, descriptions, actions, icons);

        //Configure the adapter with the recyclerView
        recyclerView.setAdapter(cardAdapter);

        //Add a swipe gesture to dismiss card views
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0
                , ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder
                    , RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                long itemId = cardAdapter.getItemId(viewHolder.getAdapterPosition());
                int position = viewHolder.getAdapterPosition();
                dismissCard(itemId, position);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        //Attach ItemTouchHandler to the RecyclerView
        itemTouchHelper.attachToRecyclerView(recyclerView);

        cardAdapter.setListener(new CardAdapter.OnCardClickListener() {
            @Override
            public void onCardLongClick(final long itemId, final int position, String title) {
                showItemMenu(itemId, position, title);
                if (getActivity() != null) getActivity().getWindow().getDecorView()
                        .performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }

            @Override
            public void onCardClick(final long itemId, final int position) {
                // The branches are separate ifs, but each id matches at most one of them. Only
                // cards 0, 1 and 2 remove themselves when clicked. Card 3 stays after sharing.
                if(itemId == 0L) {
                    //Let us handle the click on the recent info card
                    //Hide recent info card
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ShowRecentInfoCard", false);
                    editor.apply();
                    //Remove recent info card from the list of items to show
                    cardAdapter.removeItem(position);
                    if(cardAdapter.getItemCount() == 0) {
                        //Hide items header
                        itemsHeader.setVisibility(View.GONE);
                        updateEmptyView();
                    }
                } if(itemId == 1L) {
                    //Let us handle the click on the readings notification info card
                    //Hide card info
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ShowReadingsNotificationInfoCard"
                            , false);
                    editor.apply();
                    //Remove card from the list of items to show
                    cardAdapter.removeItem(position);
                    //Open the settings
                    startActivity(new Intent(getActivity(), Settings.class));
                    if(cardAdapter.getItemCount() == 0) {
                        //Hide items header
                        itemsHeader.setVisibility(View.GONE);
                        updateEmptyView();
                    }
                } if(itemId == 2L) {
                    //Let us handle rate us card info
                    try {
                        //Take user to the google play
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market:"
                                +"//details?id=pure.developer.jamau.bible"));
                        // If this launch throws ActivityNotFoundException, the catch skips the
                        // lines below, so the rate card and its preference stay.
                        startActivity(intent);
                        //Hide card info
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("ShowRateUsCard", false);
                        editor.apply();
                        //Remove card from the list of items to show
                        cardAdapter.removeItem(position);
                        if(cardAdapter.getItemCount() == 0) {
                            //Hide items header
                            itemsHeader.setVisibility(View.GONE);
                            updateEmptyView();
                        }
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.no_play_store, Toast.LENGTH_LONG)
                                    .show();
                    }
                } if(itemId == 3L) {
                    //Let us handle share app card info
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app));
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent
                            , getResources().getText(R.string.share_app_with)));
                } if(itemId == 4L) {
                    // Let us handle remove ads card info
                    if(skuDetails != null && skuDetails.size() > 0) {
                        // The purchase can only start after onSkuDetails has stored a non-empty
                        // list. Before that, clicking card 4 does nothing.
                        launchPurchaseFlow(skuDetails.get(0));
                    }
                } if(itemId == 5L) {
                    showRewardedVideo();
                }
            }

            @Override
            public void onMoreOptionsClick(long itemId, int position, String title) {
                showItemMenu(itemId, position, title);
            }
        });

        if(cardAdapter.getItemCount() != 0) {
            itemsHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setup the prayers RecyclerView
     */
    private void setupPrayers() {
        if(getActivity() == null) return;

        //Establish the RecyclerView
        RecyclerView recyclerView = getActivity()
                .findViewById(R.id.recent_now_recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.stopScroll();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        //Get all the necessary information to feed the adapter
        final String[] prayersToSet;
        final String[] prayersTextToSet;

        String languageSelected = preferences.getString("LanguageSelected"
                , Locale.getDefault().getDisplayLanguage());

        // The fallback is the default locale's language name written in that locale, for example
        // "español" when the device default is Spanish. Any other value selects the English
        // arrays.
        if(languageSelected.equals("español")){
            prayersToSet = getActivity().getResources()
                    .getStringArray(R.array.nombre_de_las_oraciones);
            prayersTextToSet = getActivity().getResources()
                    .getStringArray(R.array.texto_de_las_oraciones);
        } else {
            prayersToSet = getActivity().getResources().getStringArray(R.array.prayers_name);
            prayersTextToSet = getActivity().getResources().getStringArray(R.array.prayers_text);
        }
                
        //Initialize the cursor adapter without data
        prayerAdapter = new ReadingsCursorAdapter(getContext(),
                null, prayersToSet);

        //Configure the adapter with the recyclerView
        recyclerView.setAdapter(prayerAdapter);

        prayerAdapter.setListener(new ReadingsCursorAdapter.OnReadingClickListener() {
            @Override
            public void onContentClick(Cursor cursor, long itemId, int position, final int bookId) {
                // Book id 100 takes the readings branch. Any other book id indexes the prayer
                // arrays directly, so it must be below their length.
                if(bookId == 100) {
                    SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity())
                            .getSharedPreferences("SettingsReadings"
                                 , Context.MODE_PRIVATE);
                    sharedPreferences.getString("readingsNotificationDateToShow"
                             , "");

                    // When nothing is stored, the date falls back to today: a digits-only form for
                    // loading and a slash-separated form for display.
                    String dateToLoad = sharedPreferences.getString("readingsNotificationDateToLoad"
                            , formatReadingsDate(true));

                    String dateToShowToUser = sharedPreferences.getString("readingsNotificationDateToShow"
                            , formatReadingsDate(false));

                    final Intent intent = new Intent(getActivity(), ReadingsReader.class);
                    intent.setAction("Readings");
                    intent.putExtra("DateForLoadingTheReadings", dateToLoad);
                    intent.putExtra("DateToShowToTheUser", dateToShowToUser);
                    startActivity(intent);
                } else{
                    //Open the reader to display the prayer
                    final Intent intent = new Intent(getActivity(), ReadingsReader.class);
                    intent.setAction("Prayer");
                    intent.putExtra("PrayerTitle", prayersToSet[bookId]);
                    intent.putExtra("PrayerText", prayersTextToSet[bookId]);
                    intent.putExtra("PrayerPosition", bookId);
                    startActivity(intent);
                }
            }

            @Override
            public void onMoreOptionsClick(Cursor cursor, long itemId, int position, int bookId, String title) {
                showPrayerMenu(itemId, position, bookId, title);
            }

            @Override
            public void onContentLongClick(Cursor cursor, long itemId, final int position, int bookId, String title) {
                showPrayerMenu(itemId, position, bookId, title);
                if (getActivity() != null) getActivity().getWindow().getDecorView()
                        .performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        });

        //Add a swipe gesture to hide readings
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0
                , ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                final int position = viewHolder.getAdapterPosition();
                final long itemId = prayerAdapter.getItemId(position);
                int bookIdToDelete = prayerAdapter.getBookId(position);
                //Delete notified item on database
                deleteItem(itemId, position, bookIdToDelete);
            }
        };
        //Attach ItemTouchHandler to the RecyclerView
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        //Initialize the loader
        getLoaderManager().initLoader(NOTIFIED_ITEMS_LOADER, null, this);
    }

    /***
     * Share your reading progress to social networks and such
     * @param bookId the ID of the selected book on the RecyclerView.
     * @param position the position on the cursor.
     * @param cursor the data passed by the adapter.
     */
    private void shareProgress(Long bookId, int position, Cursor cursor){
        if(getActivity() == null) return;
        // The adapter's cursor is used directly while it is open. Once it is closed, the single
        // book row is queried again by id.
        Cursor data = cursor;
        //Query the book again when the adapter's cursor has already been closed
        if(data.isClosed()) {
            //Chosen columns for the projection
            String[] BOOKS_BROWSER_PROJECTION = {
                "_id",
                "Name",
                "PageOn",
                "TotalPages",
                "Date",
                "Time",
                "State"
            };

            //Recover the book record selected by the user
            final Uri currentBook = ContentUris.withAppendedId
                    (BibleContract.BooksTable.CONTENT_URI, bookId);

            data = getActivity().getContentResolver().query(currentBook, BOOKS_BROWSER_PROJECTION
                    , null, null, null);
        }

        // The query above can return null. In that case nothing is shared and no toast is shown.
        if(data != null) {
            try{
                data.moveToFirst();
                // The move is relative to the first row, so position 2 lands on row index 2. A
                // re-queried single-row cursor keeps its first row because its count is 1.
                if(data.getCount() > 1) data.move(position);
                Log.v("ShareProgress", "Position" + position);
                int indexBookName = data.getColumnIndex("Name");
                int indexBookPage = data.getColumnIndex("PageOn");
                int indexTotalPages = data.getColumnIndex("TotalPages");
                int indexState = data.getColumnIndex("State");

                String bookName = data.getString(indexBookName);
                double pageOn = data.getInt(indexBookPage);
                double totalPages = data.getInt(indexTotalPages);
                int state = data.getInt(indexState);
                // PageOn and TotalPages are read as doubles so the division is not integer
                // division. For example, 45/180 gives 25.0 and the cast gives 25, while 199/200
                // gives 99.5, truncated to 99. A TotalPages of 0 gives 0.
                double progressDouble = totalPages > 0 ? (pageOn/totalPages) * 100 : 0;
                int actualPercentajeProgress = (int) progressDouble;

                String languageSelected = getActivity().getSharedPreferences(
                    "SettingsGeneral", Context.MODE_PRIVATE)
                    .getString("LanguageSelected",
                        Locale.getDefault().getDisplayLanguage());

                String output;
                // State 1 gets the in-progress message. Every other value gets the finished
                // message. The loader only returns rows with State > 0.
                if(state == 1) {
                    if (languageSelected.equals("español")) {
                        output = "Hola!, estoy leyendo el libro de " + bookName
                            + " en mi dispositivo, y ya he leído un " + actualPercentajeProgress
                            + "%." + " https://play.google.com/store/apps/details?id="
                            + "pure.developer.jamau.bible";
                    } else {
                        output = "Hey!, I am reading the book of " + bookName
                            + " on my device and I have already read a " + actualPercentajeProgress
                            + "%." + " https://play.google.com/store/apps/details?id="
                            + "pure.developer.jamau.bible";
                    }
                } else {
                    if (languageSelected.equals("español")) {
                        output = "Hola!, he finalizado leyendo el libro de " +
                            bookName + " en mi dispositivo. Tu también puedes!" + " https://play.google.com/store/apps/details?id="
                            + "pure.developer.jamau.bible";
                    } else {
                        output = "Hey!, I have finished reading the book of " +
                            bookName + " on my device. You can, too!" + " https://play.google.com/store/apps/details?id="
                            + "pure.developer.jamau.bible";
                    }
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,output);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent
                        , getResources().getText(R.string.share_progress_with)));
            }catch (Exception e) {
                // Any failure while reading the row lands here and shows the error toast. This
                // includes a missing column, where getColumnIndex returns -1.
                e.printStackTrace();
                Toast.makeText(getActivity()
                        , getResources().getString(R.string.share_book_progress_error), Toast.LENGTH_SHORT)
                        .show();
            } finally {
                // Only the cursor queried here is closed; the adapter's stays its own.
                if(data != cursor) data.close();
            }
        }
    }

    /**
     * Setup the Google billing services
     */
    private void setupBilling() {
        billingClient = BillingClient.newBuilder(Objects.requireNonNull(getActivity()))
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Each purchase in an OK result goes through handlePurchase and gets its
                        // own toast, so two purchases show two toasts.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            for (Purchase purchase : purchases) {
                                Log.v(TAG, "Purchase was successful: " + purchase.getSku());
                                handlePurchase(purchase);
                                if(getActivity() != null) {
                                    Toast.makeText(getActivity()
                                        , R.string.successful_purchase, Toast.LENGTH_LONG)
                                        .show();
                                }
                            }
                        } else if (billingResult.getResponseCode() ==
                                BillingClient.BillingResponseCode.USER_CANCELED) {
                            // Handle an error caused by a user cancelling the purchase flow.
                            Log.v(TAG, "User canceled purchase.");
                            if(getActivity() != null) {
                                Toast.makeText(getActivity()
                                    , R.string.error_purchase_flow, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            // Handle any other error codes.
                            Log.v(TAG, "There was an unknown error try to make a purchase.");
                            if(getActivity() != null) {
                                Toast.makeText(getActivity()
                                    , R.string.error_purchase_flow, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }).enablePendingPurchases().build();

        // Connection starts only after the client is built. Product and purchase queries wait for
        // a successful setup result.
        connectBilling();
    }

    /*Update the item state and notify the user about the change*/
    private void updateItemState(long itemId, final int position, final int state){
        Log.v("Item Id", " " + itemId);
        ContentValues values = new ContentValues();
        // State 0 hides the book and State 1 restores it. The undo listener is the caller that
        // passes 1.
        values.put("State", state);

        Uri uri = ContentUris.withAppendedId(BibleContract.BooksTable.CONTENT_URI, itemId);

        int rowsUpdated = Objects.requireNonNull(getContext()).getApplicationContext()
                .getContentResolver().update(uri, values,
                null, null);
        // Log whether or not the update was successful
        if (rowsUpdated == 0) {
            // When no row was updated, no snackbar is shown and the adapter is left untouched.
            Log.e("Change state", "failed changing state");
        } else {
            Log.v("Change state", "state changed successfully");
            // Only hiding (state 0) offers an undo. Undoing (state 1) does not start another
            // snackbar.
            if(state == 0) {
                showUndoSnackbar(getActivity(), position, itemId, 0, 0);
                bookAdapter.notifyItemRemoved(position);
            }
        }
    }

    /**
     * Check for in app purchases.
     */
    private void queryPurchases() {
        // Two independent history queries, one for one-time products and one for subscriptions.
        // Their callbacks can arrive in either order.
        this.billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
            new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchases) {
                    // restoreAds runs in three cases: when the history is empty, when no current
                    // purchases come back, and for each current purchase with another product id.
                    if (purchases != null && purchases.size() > 0) {
                        Log.d(TAG, "Product history list size: " + purchases.size());
                        List<Purchase> inAppPurchases = billingClient
                            .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                        if (inAppPurchases != null && inAppPurchases.size() > 0) {
                            for (Purchase purchase : inAppPurchases){
                                if(purchase.getSku().equals("remove_ads_pure_bible")) {
                                    //Remove Ads for the actual product period
                                    Log.d(TAG, "User has a product.");
                                    grantAdsRemovedForever();
                                } else {
                                    Log.d(TAG, "User does not have a product.");
                                    //Rollback user benefits
                                    restoreAds();
                                }
                            }
                            // Returns after the loop so the fallback restoreAds below does not run
                            // again.
                            return;
                        }
                        Log.d(TAG, "User does not have a product.");
                    } else {
                        Log.d(TAG, "User does not have a product.");
                    }
                    //Rollback user benefits
                    restoreAds();
                }
            });

        this.billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
            new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchases) {
                    // This mirrors the product check. revokeSupporterBenefits runs when the
                    // history is empty, when no current subscriptions come back, or for each
                    // subscription other than support_pure_developer.
                    if (purchases != null && purchases.size() > 0) {
                    Log.d(TAG, "Subscription history list size: " + purchases.size());
                    List<Purchase> Subscriptions = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                    if (Subscriptions != null && Subscriptions.size() > 0) {
                        for (Purchase purchase : Subscriptions) {
                            if (purchase.getSku().equals("support_pure_developer")) {
                                Log.d(TAG, "User has a Subscription.");
                                grantSupporterBenefits();
                            } else {
                                Log.d(TAG, "User does not have a subscription.");
                                //Rollback user benefits
                                revokeSupporterBenefits();
                            }
                        }
                        return;
                    }
                    Log.d(TAG, "User does not have a subscription.");
                } else {
                    Log.d(TAG, "User does not have a subscription.");
                }
                //Rollback user benefits
                revokeSupporterBenefits();
            }
        });
    }

    /**
     * Handles one time purchases of the app
     *
     * @param purchase the purchase to acknowledge
     */
    void handlePurchase(Purchase purchase) {
        // Only purchases in the PURCHASED state are handled. Any other state is ignored here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Purchases that are already acknowledged are skipped, so calling this twice for the
            // same purchase sends one acknowledgement.
            if (!purchase.isAcknowledged()) {
                // Acknowledge the purchase if it hasn't already been acknowledged.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Ad removal is granted only in the acknowledgement callback, and only
                        // when purchase.getSku() equals remove_ads_pure_bible.
                        if(purchase.getSku().equals("remove_ads_pure_bible")) {
                            //Remove Ads for the actual product period
                            grantAdsRemovedForever();
                        }
                    }
                });
            }
        }
    }

    /** Connect to the Google Play Store and retrieve the user´s active purchases */
    private void connectBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK setup result does nothing further. Only the other callback below
                // connects again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    queryProductDetails();
                    queryPurchases();
                }

            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to connect again.
                connectBilling();
            }
        });
    }

    /*Query for in app product details*/
    private void queryProductDetails(){
        List<String> skuList = new ArrayList<>();
        // Only one product is queried, which is why launchPurchaseFlow always gets
        // skuDetails.get(0).
        skuList.add("remove_ads_pure_bible");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(
            params.build(),
            (BillingResult billingResult, List<SkuDetails> skuDetailsList)
                    -> onSkuDetails(billingResult, skuDetailsList));
    }

    /**
     * The Ads should be restored when all in app and subscription purchases are cleared
     * up on the user's Google Play account
     */
    private void restoreAds() {
        // Acts only when AreAdsRemovedForever is true. It sets ShowAds back to true and offers the
        // remove-ads card, and leaves AreAdsRemovedForever as it is.
        if (preferences
            .getBoolean("AreAdsRemovedForever", false)) {
            //Restore product benefits
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ShowAds", true);
            editor.apply();

            showRemoveAdsCard();
        }
    }

    /**
     * Revoke the supporter benefits, and show ads again if they have not been removed forever
     */
    private void revokeSupporterBenefits() {
        // The supporter flag is cleared only if it was set.
        if (preferences
                .getBoolean("IsSupportingDeveloper", false)) {
            //Restore user benefits
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IsSupportingDeveloper", false);
            editor.apply();
            // Ads come back only for a former supporter, and not when they were removed forever.
            if (!preferences
                    .getBoolean("AreAdsRemovedForever", false)) {
                //Restore product benefits
                editor.putBoolean("ShowAds", true);
                editor.apply();

                showRemoveAdsCard();
            }
        }
    }

    /**
     * Ads should not be shown when the user is supporting the developer
     */
    private void grantSupporterBenefits() {
        // Guarded by the flag, so repeated subscription callbacks change preferences and cards
        // only once.
        if (!preferences
                .getBoolean("IsSupportingDeveloper", false)) {
            //Activate user benefits
            Log.d(TAG, "Activating user benefits");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IsSupportingDeveloper", true);
            editor.putBoolean("ShowAds", false);
            editor.apply();
            removeAdCards();

            updateEmptyView();
        }
    }

    /**
     * Ads should not be shown only when the ad has been removed permanently
     */
    private void grantAdsRemovedForever() {
        // Guarded by the flag, so a purchase seen both in the purchase listener and in
        // queryPurchases is applied once.
        if (!preferences
                .getBoolean("AreAdsRemovedForever", false)) {
            //Activate user benefits
            Log.d(TAG, "Activating user benefits");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("AreAdsRemovedForever", true);
            editor.putBoolean("ShowAds", false);
            editor.apply();
            removeAdCards();
            updateEmptyView();
        }
    }

    /*Launch the purchase flow*/
    private void launchPurchaseFlow(SkuDetails skuDetails) {
        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
        BillingFlowParams purchaseParams =
            BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
        this.billingClient.launchBillingFlow(Objects.requireNonNull(getActivity()), purchaseParams).getResponseCode();
    }

    /**
     * A null or empty list keeps any earlier skuDetails and does not show the remove-ads card.
     * billingResult is not read.
     */
    private void onSkuDetails(
            BillingResult billingResult,
            List<SkuDetails> skuDetailsList) {
        // Process the result and set it to the instance of skuDetails.
        if (skuDetailsList == null || skuDetailsList.size() <= 0) {
            // Query did not return any items.
            return;
        } else {
            skuDetails = skuDetailsList;
            //show remove ads card
            showRemoveAdsCard();
        }
    }

    private void showRemoveAdsCard() {
        // The card is offered only while ads are shown and the user has not dismissed it
        // (ShowRemoveAds).
        if(preferences
            .getBoolean("ShowAds", true)) {
            if(preferences
                .getBoolean("ShowRemoveAds", true)) {
                int position = cardAdapter.indexOf(4L);
                // A negative index means card 4 is absent, which keeps it from being inserted
                // twice. The header is made visible either way.
                if (position < 0) {
                    cardAdapter.insertItem(-1, 4L);
                }
                //Show items header
                itemsHeader.setVisibility(View.VISIBLE);

                updateEmptyView();
            }
        }
    }

    private void loadNativeAd() {
        if (getActivity() == null) return;
        AdLoader.Builder builder = new AdLoader.Builder(Objects.requireNonNull(getActivity())
                , getString(R.string.native_ad_unit))
                .forNativeAd(this::onNativeAdLoaded);

        nativeAdLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                Log.v(TAG, "Error Loading google Ads, number " + adError);
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        // One native ad is requested per call.
        nativeAdLoader.loadAds(new AdRequest.Builder().build(), 1);
    }

    private void onNativeAdLoaded(NativeAd
                                          nativeAd) {
        // When getActivity() is null the ad is dropped and not stored.
        if(getActivity() == null) return;
        // Every loaded ad is kept, but only nativeAds.get(0) is ever shown, removed or restored by
        // undo.
        nativeAds.add(nativeAd);
        if (!nativeAdLoader.isLoading()) showNativeAdCard();
    }

    private void showNativeAdCard() {
        // Nothing to show until at least one native ad has loaded.
        if (nativeAds.size() == 0) return;
        // Verify if user wants to load ads
        if(preferences.getBoolean("ShowAds", true)) {
            //Show every four items
            int visibleItems = 4;
            // The native ad's slot comes from how many rows are already shown above the cards.
            // With 1 prayer and 2 books, 4 - 1 - 2 = 1, so the ad goes at card position 1. With no
            // prayers or books the value is 4.
            int itemsInGroup = visibleItems
                    - prayerAdapter.getItemCount() - bookAdapter.getItemCount();
            //Check if we already have shown ad for the previous group of items
            if(itemsInGroup < 0) {
                //Let us prepare for showing an ad for the actual group of items
                cardAdapter.insertItem(0, nativeAds.get(0));
                //Show items header
                itemsHeader.setVisibility(View.VISIBLE);

                updateEmptyView();
                return;
            }
            //Show item
            if(itemsInGroup >= cardAdapter.getItemCount()) {
                // This branch runs when the computed slot is at or past the current card count.
                // For example, a slot of 4 with only 2 cards uses the -1 position form instead of
                // an index.
                cardAdapter.insertItem(-1, nativeAds.get(0));
            } else {
                cardAdapter.insertItem(itemsInGroup, nativeAds.get(0));
            }
            //Show items header
            itemsHeader.setVisibility(View.VISIBLE);

            updateEmptyView();
        }
    }

    private void removeAdCards() {
        // indexOf returns a negative value for an absent card, so each removal below is skipped
        // when the card is not shown.
        int position = cardAdapter.indexOf(4L);
        //Remove the card
        if(position >= 0) {
            cardAdapter.removeItem(position);
        }
        //Remove the card if present
        if(nativeAds.size() > 0) {
            // Only the first native ad is looked up, matching the one showNativeAdCard inserts.
            position = cardAdapter.indexOf(nativeAds.get(0));
        } else {
            position = -1;
        }
        //Remove the card
        if(position >= 0) {
            cardAdapter.removeItem(position);
        }
        position = cardAdapter.indexOf(5L);
        if(position >= 0) {
            cardAdapter.removeItem(position);
        }
        //Update visibility of header
        if(cardAdapter.getItemCount() == 0) {
            //Hide items header
            itemsHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Turns ads off, stores the end time in preferences, and sets an exact wake-up alarm at that
     * time. Hour is 0 to 23, and day goes into DAY_OF_MONTH.
     */
    private void scheduleAdsReturn(int informationYear, int informationMonth,
                                   int informationDay, int informationHour, int informationMinute) {
        SharedPreferences.Editor editor = preferences.edit();
        // ShowAds is turned off before the alarm is set, so the ad cards removed at the end of
        // this method are not re-added by later checks in the meantime.
        editor.putBoolean("ShowAds", false);
        // Only a non-zero year records a yearly end date. Day, hour and minute are always stored.
        if(informationYear != 0) {
            editor.putBoolean("HasOneYearNoAds", true);
            editor.putInt("NoAdsEndYear", informationYear);
            editor.putInt("NoAdsEndMonth", informationMonth);
        }
        editor.putInt("NoAdsEndDay", informationDay);
        editor.putInt("NoAdsEndHour", informationHour);
        editor.putInt("NoAdsEndMinute", informationMinute);
        editor.apply();

        Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.setTimeInMillis(System.currentTimeMillis());
        if(informationYear != 0) {
            alarmStartTime.set(Calendar.YEAR, informationYear);
            // The month goes straight into Calendar.MONTH, so callers must pass it 0-based (0 =
            // January).
            alarmStartTime.set(Calendar.MONTH, informationMonth);
        }
        alarmStartTime.set(Calendar.DAY_OF_MONTH, informationDay);
        alarmStartTime.set(Calendar.HOUR_OF_DAY, informationHour);
        alarmStartTime.set(Calendar.MINUTE, informationMinute);
        // Seconds are zeroed so the alarm fires at the start of the minute. Milliseconds keep
        // their current value.
        alarmStartTime.set(Calendar.SECOND, 0);

        Intent intent = new Intent("pure.developer.jamau.bible.alarm.action.trigger");
        if(getActivity() != null) intent.setClass(getActivity(), AlarmReceiver.class);
        // This replaces the action given to the constructor above, so the broadcast carries only
        // "Time_To_Show_Ads".
        intent.setAction("Time_To_Show_Ads");
        // The request code is the low 32 bits of the current time. Each call therefore gets its
        // own PendingIntent, and FLAG_UPDATE_CURRENT does not overwrite an alarm set by an earlier
        // call.
        PendingIntent pi = PendingIntent.getBroadcast(getActivity().getApplicationContext()
                , (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(android.content.Context.ALARM_SERVICE);
        if (mgr != null) mgr.setExact(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), pi);

        // Alarms set through AlarmManager are cleared on reboot. Enabling the boot receiver lets
        // it run after a restart. DONT_KILL_APP keeps the process alive while the component state
        // changes.
        ComponentName bootReceiver = new ComponentName(getActivity()
                , DeviceBootReceiver.class);
        getActivity().getPackageManager().setComponentEnabledSetting(bootReceiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);

        //Remove ad cards.
        removeAdCards();
        updateEmptyView();
    }

    private void loadRewardedAd() {
        // Dismissing the watch-video card sets ShowWatchVideo to false, which stops further
        // rewarded ad loads.
        if(preferences.getBoolean("ShowWatchVideo", true)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(
                getActivity(),
                "ca-app-pub-3940256099942544/5224354917",
                adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d(TAG, "onAdFailedToLoad");
                        Log.d(TAG, loadAdError.getMessage());
                        // Cleared on failure so showRewardedVideo does nothing until another ad
                        // loads.
                        rewardedAd = null;
                    }
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        super.onAdLoaded(ad);
                        Log.d(TAG, "onAdLoaded");
                        rewardedAd = ad;
                        // The card appears only while ads are on, but the ad is kept either way.
                        if(preferences.getBoolean("ShowAds", true)) {
                            setWatchVideoCardVisible(true);
                        }
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                super.onAdDismissedFullScreenContent();
                                Log.d(TAG, "Ad was dismissed.");
                                // Load a new one if ads are still enabled
                                if(preferences.getBoolean("ShowAds", true)) {
                                    // The reload is started before the current card is removed
                                    // below.
                                    loadRewardedAd();
                                }
                                setWatchVideoCardVisible(false);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad failed to show.
                                super.onAdFailedToShowFullScreenContent(adError);
                                Log.d(TAG, "Ad failed to show.");
                                // Load a new one if ads are still enabled
                                if(preferences.getBoolean("ShowAds", true)) {
                                    loadRewardedAd();
                                }
                                setWatchVideoCardVisible(false);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad showed the full screen content.
                                super.onAdShowedFullScreenContent();
                                Log.d(TAG, "Ad was shown.");
                                // Cleared once shown so the same ad cannot be shown twice. A new
                                // one is loaded when the ad is dismissed or fails to show.
                                rewardedAd = null;
                            }
                        });
                    }
                });
        }
    }

    private void showRewardedVideo(){
        // Does nothing when no rewarded ad is ready.
        if(rewardedAd != null){
            rewardedAd.show(getActivity(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    Toast.makeText(getActivity(),
                        String.format(Objects.requireNonNull(getActivity())
                                .getResources().getString(R.string.rewarded_video_finish),
                            rewardItem.getAmount())
                        , Toast.LENGTH_LONG).show();
                    Calendar mCurrentTime = Calendar.getInstance();
                    int day = mCurrentTime.get(Calendar.DATE);
                    int hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mCurrentTime.get(Calendar.MINUTE);
                    // The reward amount is added straight onto the current hour. For example,
                    // 22:30 with a reward of 3 gives hour 25, which the check below turns into
                    // 01:30 on the next day.
                    hour += rewardItem.getAmount();
                    if(hour > 23) {
                        day += 1;
                        hour -= 24;
                    }
                    // A year of 0 tells scheduleAdsReturn to keep the current year and month and
                    // to set only the day, hour and minute.
                    scheduleAdsReturn(0, 0, day, hour, minute);
                }
            });
        }
    }

    private void setWatchVideoCardVisible(boolean visible){
        if(visible){
            cardAdapter.insertItem(-1, 5L);
            //Show items header
            itemsHeader.setVisibility(View.VISIBLE);
        }else{
            int index = cardAdapter.indexOf(5L);
            cardAdapter.removeItem(index);
        }
        updateEmptyView();
    }

    /** Show dismiss card undo snackbar*/
    private void showUndoSnackbar(Activity activity, int position
            , long id, int actionType, int prayerBookId) {
        //Set the title for the snackbar
        String snackbarTitle;
        // actionType 0 is a hidden book, 1 a deleted notified item, and anything else a dismissed
        // card. UndoClickListener uses the same codes.
        if(actionType == 0) {
            snackbarTitle = activity.getResources().getString(R.string.book_removed);
        } else {
            snackbarTitle = activity.getResources().getString(R.string.item_removed);
        }
        //Show snackbar
        // Create the Snackbar
        snackbar = Snackbar.make(activity
                .findViewById(R.id.recent_fragment), snackbarTitle
                , Snackbar.LENGTH_LONG);

        // Set the action button to undo the deletion
        snackbar.setAction(activity.getResources()
                .getString(R.string.undo)
                , new UndoClickListener(id, position, actionType, prayerBookId));

        // Resolve the Snackbar colors from the theme
        TypedValue tvTitleColor = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.titleTextColor, tvTitleColor, true);

        TypedValue tvBottomNBColor = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.bottomNavigationBarColor, tvBottomNBColor, true);

        // The resolved data is used as a packed ARGB color, so both theme attributes must resolve
        // to plain color values.
        snackbar.setActionTextColor(tvTitleColor.data);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(tvBottomNBColor.data);
        // setElevation takes pixels, so 21 is raw pixels, not dp.
        snackbarView.setElevation(21);
        snackbar.setAnchorView(activity.findViewById(R.id.bottom_navigation_view));

        snackbar.show();
    }

    /*Class that handle undo callback*/
    public class UndoClickListener implements View.OnClickListener {

        /**
         * This holds what the matching snackbar needs to undo one action. action uses the same
         * codes as showUndoSnackbar's actionType.
         */
        long itemId;
        int position, action;
        int bookId;

        /*Default constructor provide information for restoring the removed data*/
        public UndoClickListener(long itemId, int position, int action
                , int bookId) {
            this.itemId = itemId;
            this.position = position;
            this.action = action;
            this.bookId = bookId;
        }

        @Override
        public void onClick(View view) {
            // Action 0 writes State 1 back through updateItemState.
            if(action == 0) {
                updateItemState(itemId, position, 1);
            } else if(action == 1) {
                ContentValues values = new ContentValues();
                // The row is re-inserted with its original _id and bookId, so the restored item
                // keeps the same id.
                values.put("_id", itemId);
                values.put("bookId", bookId);
                // Insert the notified item back into the database
                if(getActivity() != null) {
                    getActivity().getContentResolver()
                            .insert(BibleContract.NotifiedItemsTable.CONTENT_URI, values);
                }
            } else if(action == 2) {
                // An itemId of -1 stands for the native ad card and restores nativeAds.get(0).
                // Every other id is put back as the Long id itself, at its old position.
                cardAdapter.insertItem(position, (itemId == -1L) ? nativeAds.get(0) : itemId);
                if(itemId == 0L) {
                    // Show recent info card
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ShowRecentInfoCard", true);
                    editor.apply();
                }
                if(itemId == 1L) {
                    // Show readings notification card info
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ShowReadingsNotificationInfoCard", true);
                    editor.apply();
                }
                if(itemId == 2L) {
                    // Show rate us card info
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ShowRateUsCard", true);
                    editor.apply();
                }
                if(itemId == 3L) {
                    // Show share app card info
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ShowShareAppCard", true);
                    editor.apply();
                }
                if(itemId == 4L) {
                    // Show remove ads card info
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ShowRemoveAds", true);
                    editor.apply();
                }
                if(itemId == 5L) {
                    // Show watch video card info
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ShowWatchVideo", true);
                    editor.apply();
                }
                //Show items header
                if(cardAdapter.getItemCount() != 0) {
                    // The header is only shown again here. It is hidden elsewhere.
                    itemsHeader.setVisibility(View.VISIBLE);
                }
            }
            updateEmptyView();
        }
    }

    /***
     * Delete (hide) the notified items from the view
     * @param itemId the id of the item on the database
     * @param position the position of the item on RecyclerView
     * @param bookId the book id of the book if is existing one
     */
    private void deleteItem(long itemId, int position, int bookId) {
        // database
        Uri currentItem = ContentUris.withAppendedId(BibleContract.NotifiedItemsTable.CONTENT_URI, itemId);
        // Throws NullPointerException when getActivity() is null.
        int rowsDeleted = Objects.requireNonNull(getActivity()).getContentResolver()
                .delete(currentItem, null, null);
        //Only update the view when the deletion was successful
        if (rowsDeleted != 0) {
            // The adapter and notification change only after the database row is actually deleted.
            // A failed delete leaves everything as it is and offers no undo.
            prayerAdapter.notifyItemRemoved(position);
            //Cancel notification
            NotificationManager notificationManager
                = (NotificationManager) getActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // Make sure we remove the notification from the notification tray
            int mNotificationId = (bookId == 100) ? 0 : bookId + 1000;
            notificationManager.cancel(mNotificationId);
            showUndoSnackbar(getActivity(), position, itemId, 1, bookId);
        }
    }

    /***
     * Delete (hide) an information card from the view
     * @param itemId the id of the item on the database
     * @param position the position of the item on RecyclerView
     */
    private void dismissCard(long itemId, int position) {
        // Ids 0 to 5 each clear their own Show preference so the card is not added again. Any
        // other id changes no preference, but its card is still removed and undo is still offered.
        if(itemId == 0) {
            //Let us handle recent info card
            //Set that recent info card has been dismiss
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ShowRecentInfoCard", false);
            editor.apply();
        }
        if(itemId == 1) {
            //Let us handle readings notification card info
            //Set that readings notification info card has been dismiss
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ShowReadingsNotificationInfoCard", false);
            editor.apply();
        }
        if(itemId == 2) {
            //Let us handle rate us card info
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ShowRateUsCard", false);
            editor.apply();
        }
        if(itemId == 3) {
            //Let us handle share app card info
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ShowShareAppCard", false);
            editor.apply();
        }
        if(itemId == 4) {
            //Let us handle remove ads card info
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ShowRemoveAds", false);
            editor.apply();
        }
        if(itemId == 5) {
            //Let us handle watch video card info
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ShowWatchVideo", false);
            editor.apply();
        }
        //Remove items card from the list of items to show
        cardAdapter.removeItem(position);
        // The empty view is rechecked here only when the last card went away.
        if(cardAdapter.getItemCount() == 0) {
            //Hide items header
            itemsHeader.setVisibility(View.GONE);
            updateEmptyView();
        }
        //Show undo snackbar
        showUndoSnackbar(getActivity(), position, itemId, 2, 0);
    }

    private String formatReadingsDate(boolean dateToLoad) {
        Calendar mCurrentTime = Calendar.getInstance();
        // The yyyyMMdd form is passed as the readings load date. The yyyy/MM/dd form is the one
        // shown to the user.
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance();
        if(dateToLoad) {
            dateFormat.applyPattern("yyyyMMdd");
        } else {
            dateFormat.applyPattern("yyyy/MM/dd");
        }
        return dateFormat.format(mCurrentTime.getTime());
    }

    /*Update visibility of emptyView*/
    private void updateEmptyView() {
        // The empty view appears only when cardAdapter.getItemCount(), prayerAdapter.getItemCount() and bookAdapter.getItemCount()
        // are all 0.
        if(cardAdapter.getItemCount() == 0 && prayerAdapter.getItemCount() == 0 &&
                bookAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
