/*
 * Shows one book's verses as swipeable pages sized to the screen, and keeps the reading position
 * and bookmarks valid when the layout changes. onCreate applies language, theme and window bars,
 * then starts a loader for the book row and one for its bookmarks. The book-row result sets the
 * name, saved page and characters read, then starts the verse loader, whose cursor goes to
 * PageBuilderTask. That task wraps verses into pages from estimated characters per line and lines
 * per page. Its onPostExecute hands the pages to the ViewPager through setupPager, lays out the
 * views, remaps bookmarks and schedules a reminder. Configuration changes and returns from search
 * call reloadBook, which runs the same chain again.
 */
package pure.developer.jamau.bible;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.lists.PageListAdapter;
import app.lists.StringAdapter;
import pure.developer.jamau.bible.Data.BibleContract;
import pure.developer.jamau.bible.Notifications.Receivers.AlarmReceiver;
import app.reader.ReaderPagerAdapter;
import org.apache.commons.text.WordUtils;

/**
 * All three loaders report to this one callback object and are told apart by the IDs below. Fields
 * are shared between the UI thread and PageBuilderTask's background thread, which rewrites the
 * chapter and verse lists on every build.
 */
public class BookReader extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader IDs. The book-row loader runs first, and its result starts BOOK_LOADER. Because of
     * this, verses are only paginated once bookName and the saved position are known.
     */
    private static final int PROGRESS_LOADER = 0;
    private static final int BOOK_LOADER = 1;
    private static final int BOOKMARK_LOADER = 2;
    /**
     * Page count saved with the book row from an earlier layout. recalculatePage compares it with
     * the fresh totalPages to move currentPage. Zero means no earlier count, so no remapping
     * happens.
     */
    double lastTotalPages = 0;
    /**
     * Mirrors whether the bookmark panel is expanded. onLoadFinished only touches the "no
     * bookmarks" message while this is true.
     */
    boolean bookmarksShown = false;
    RecyclerView bookmarksList, chaptersList;
    /**
     * One title per chapter from buildChapterTitles. Index i is chapter i+1 and lines up with
     * chapterStartPages, so a click in the chapter panel can look up the start page by the same
     * position.
     */
    ArrayList<String> chapterTitles;
    /**
     * Built pages in reading order, with index 0 as page 1. Assigned only in onPostExecute, so the
     * field is null until the first build finishes.
     */
    ArrayList<CharSequence> pageTexts;
    TextView pageNumberView, bookNameView, bookIconView, chaptersToggle, bookmarksToggle, noBookmarksView;
    String bookName, language;
    LinearLayout adContainer, errorViews;
    /**
     * 1-based page of each verse in cursor order. startActivity passes it to search, together with
     * firstVerseId.
     */
    ArrayList<Integer> versePages;
    /**
     * 1-based page where each chapter's title was placed. An entry is added whenever a verse
     * numbered 1 is laid out.
     */
    ArrayList<Integer> chapterStartPages;
    /**
     * Chapter number for each page, at the same index as pageTexts. setupPager and onPageSelected
     * read it to title the toolbar.
     */
    ArrayList<Integer> chapterNumbers;
    PageListAdapter bookmarkAdapter;
    SharedPreferences bookPrefs, generalPrefs;
    ViewPager pager;
    PagerAdapter pageAdapter;
    /**
     * charsRead is the total length of all pages before currentPage, which survives re-pagination
     * better than a page number. searchedPage is a 1-based page requested by search, with 0
     * meaning none. currentPage is 1-based, and 0 means not yet known.
     */
    int charsRead, searchedPage = 0, bookId, currentPage;
    /**
     * Kept as a double so the ratio arithmetic in recalculatePage and updateBookmark divides
     * without integer truncation.
     */
    double totalPages;
    /**
     * The most recently started build. Its status tells onConfigurationChanged and onStart whether
     * pages already exist, and reloadBook cancels it.
     */
    PageBuilderTask pageTask;
    Uri progressUri, bookUri, bookmarksUri;
    String searchedQuery = null;
    View readerDrawerView;
    DrawerLayout drawerLayout;
    /**
     * Latest bookmark cursor delivered by the loader. toggleBookmarksPanel reads its count to
     * decide whether to show the empty-list message.
     */
    Cursor bookmarkCursor;
    ProgressBar loadingBar;
    AppBarLayout appBar;
    /**
     * _id of the first verse row in the book cursor. It is set during each build and sent with
     * versePages to the search activity.
     */
    long firstVerseId;
    private Menu optionsMenu;
    /**
     * Set by reloadBook. It makes the next book-row result restart the verse loader, because
     * initLoader would return the already loaded verses without building again.
     */
    boolean reloading = false;


    private void applyStatusBarPadding() {
        // xxX------------>Set correct paddings to the app bar Xxxx<--------------XXxxx
        int orientation = getResources().getConfiguration().orientation;
        int navBarSize = 0;
        int appBarRightPadding = 0;
        int appBarTopPadding = 0;
        int statusBarHeight = 0;
        Log.v("Orientation", " "+ orientation);

        navBarSize = getNavigationBarHeight(orientation);

        Log.v("Navigation Bar Size", navBarSize+"");
        // Only phones in landscape get side padding. Tablets and portrait leave the navigation bar
        // out of the app bar padding, and layoutDrawer and layoutFloatingButtons use the same
        // split.
        if( orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(!isTablet(this)){
                if(navBarSize>0) {
                    appBarRightPadding += navBarSize;
                }
            }
        }

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        appBarTopPadding = statusBarHeight;
        Log.v("Status Bar height", statusBarHeight+"");

        // From API 25 the inset is applied to the left and right edges alike. On older versions
        // only the right edge is padded, and the left stays at 0.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            appBar.setPadding(appBarRightPadding,appBarTopPadding,appBarRightPadding,0);
        } else {
            appBar.setPadding(0,appBarTopPadding,appBarRightPadding,0);
        }
        // xxX------------>End of appbar padding Xxxx<--------------XXxxx
    }



    private void updateBookmarkPages(){
        // if the pages are not computed yet, return.
        if(totalPages == 0){
            return;
        }
        //Get all the bookmarks
        ArrayList<Integer> bookmarkPages = new ArrayList<>();
        ArrayList<Long> bookmarksIds = new ArrayList<>();
        ArrayList<Double> bookmarkTotalPages = new ArrayList<>();
        ArrayList<Integer> bookmarkCharsNum = new ArrayList<>();

        String[] projection = {"_id", "bookId", "language", "pageNumber", "CharsNumber", "totalPages"};

        Cursor cursor = getContentResolver().query(bookmarksUri, projection, null, null, null);
        // A null cursor or one with no rows means there is nothing to remap, and the later
        // forceLoad is skipped too.
        if(cursor == null || cursor.getCount() == 0){
            if(cursor != null) cursor.close();
            return;
        }

        int idColumnIndex = cursor.getColumnIndex("_id");
        int pageNumberIndex = cursor.getColumnIndex("pageNumber");
        int charsNumberIndex = cursor.getColumnIndex("CharsNumber");
        int totalPagesIndex = cursor.getColumnIndex("totalPages");

        while(cursor.moveToNext()){
            long bookmarkId = cursor.getLong(idColumnIndex);
            int pageNo = cursor.getInt(pageNumberIndex);
            int charsNo = cursor.getInt(charsNumberIndex);
            double totalPagesNo = cursor.getDouble(totalPagesIndex);
            bookmarksIds.add(bookmarkId);
            bookmarkPages.add(pageNo);
            bookmarkCharsNum.add(charsNo);
            bookmarkTotalPages.add(totalPagesNo);
        }
        cursor.close();
        Log.v("Bookmark size", " "+bookmarksIds.size());
        //For each bookmark do the following
        for(int i=0; i<bookmarksIds.size();i++){
            updateBookmark(bookmarksIds.get(i),bookmarkPages.get(i), bookmarkTotalPages.get(i), bookmarkCharsNum.get(i));
        }
        // Forces a fresh query even though the loader already has a result, so the adapter sees
        // the rewritten pageNumber values.
        getLoaderManager().getLoader(BOOKMARK_LOADER).forceLoad();
    }


    private void setupBookmarksList(){
        // The adapter starts without a cursor. The bookmark loader supplies one later through
        // swapCursor in onLoadFinished, and onLoaderReset clears it again.
        bookmarksList.setHasFixedSize(true);
        bookmarksList.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        bookmarksList.setLayoutManager(linearLayoutManager);
        bookmarkAdapter = new PageListAdapter(this, null);
        bookmarksList.setAdapter(bookmarkAdapter);

        // goToPage treats the third value as a 1-based page number. A value of 0 throws there.
        bookmarkAdapter.setClickListener((cursor, id, position) -> {
            goToPage(cursor, id, position);
        });
        bookmarksToggle.setOnClickListener(v -> {
            toggleBookmarksPanel(v);
        });
    }

    private void setupChaptersList() {
        // Books named "Salmos" or "Psalms" use the psalm strings. The same name test recurs in
        // setupPager, buildChapterTitles and PageBuilderTask, so renaming the book or adding a
        // language needs each of them changed.
        String panelTitle = getResources().getString(R.string.panel_chapters);
        if(bookName.equals("Salmos")| bookName.equals("Psalms")){
            panelTitle = getResources().getString(R.string.panel_psalms);
        }
        chaptersToggle.setText(panelTitle);

        chaptersList.setHasFixedSize(true);
        chaptersList.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        chaptersList.setLayoutManager(linearLayoutManager);
        StringAdapter stringAdapter = new StringAdapter(this, chapterTitles);
        chaptersList.setAdapter(stringAdapter);

        // The click position indexes chapterStartPages directly, so the title list and the
        // start-page list must keep the same order and length.
        stringAdapter.setClickListener(position -> {
            goToChapter(position);
        });
        chaptersToggle.setOnClickListener(v -> {
            toggleChaptersPanel(v);
        });
    }


    private void hideAppBarInitially() {
        // Called at the end of onCreate, before any layout pass. The bar has not been measured
        // yet, so getHeight() is usually 0 and mainly the GONE state takes effect.
        appBar.setVisibility(View.GONE);
        appBar.animate().translationY(-appBar.getHeight());
    }

    // xxX------------>Layout the sliding drawer Xxxx<--------------XXxxx
    private void layoutDrawer(){
        // Fits the side drawer between the system bars. The top margin is the status bar height,
        // and the bottom margin is the navigation bar in portrait or on tablets in landscape. On
        // phones in landscape the drawer is widened by the navigation bar and padded on the right
        // by the same amount, so its content keeps the resource width. For example, a 300 px
        // drawer with a 48 px bar becomes 348 px wide with 48 px of right padding.
        int orientation = getResources().getConfiguration().orientation;
        int navBarSize;
        int drawerWidth;
        int drawerRightPadding = 0;
        int drawerBottomMargin = 0;
        int statusBarHeight = 0;

        navBarSize = getNavigationBarHeight(orientation);

        Log.v("Navigation Bar Size", navBarSize+"");

        // Same status-bar lookup as applyStatusBarPadding. A missing resource leaves the top
        // margin at 0, and the drawer then starts right under the window top.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        drawerWidth = getResources().getDimensionPixelSize(R.dimen.drawer_layout_width);

        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            drawerBottomMargin += navBarSize;
            Log.v("Bottom margin", drawerBottomMargin+"");
        }else if( orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(!isTablet(this)){
                if(navBarSize>0) {
                    drawerRightPadding += navBarSize;
                    drawerWidth += navBarSize;
                }
            }else{
                drawerBottomMargin += navBarSize;
            }
        }



        //Assign margins to the layout
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) readerDrawerView.getLayoutParams();
        params.setMargins(0,statusBarHeight,0,drawerBottomMargin);
        readerDrawerView.setLayoutParams(params);

        //Assign paddings
        readerDrawerView.setPadding(0,0,drawerRightPadding,0);
        readerDrawerView.requestLayout();

        //Assign static width
        ViewGroup.LayoutParams viewParams = readerDrawerView.getLayoutParams();
        viewParams.width = drawerWidth;

    }

    // xxX------------>Layout Floating Buttons Xxxx<--------------XXxxx

    private void layoutFloatingButtons() {
        // Places the page-number badge and the ad container above the navigation bar. Every margin
        // starts at fab_margin. In portrait and on tablets in landscape the bottom grows by the
        // bar height, and on phones in landscape the right margin grows instead.
        int orientation = getResources().getConfiguration().orientation;
        int marginLeft, marginRight, marginBottom, marginTop;
        int navBarSize;

        int defaultMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        marginBottom = defaultMargin;
        marginLeft = defaultMargin;
        marginRight = defaultMargin;
        marginTop = defaultMargin;
        int adMarginLeft = defaultMargin;

        navBarSize = getNavigationBarHeight(orientation);

        Log.v("Navigation Bar Size", navBarSize+"");

        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            marginBottom += navBarSize;
            Log.v("Bottom margin", marginBottom+"");
        }else if( orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(!isTablet(this)){
                // On API 25 and later the ad's left margin also grows by the bar height, matching
                // the symmetric app bar padding that applyStatusBarPadding uses from that version.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1 ) {
                    adMarginLeft += navBarSize;
                }
                marginRight += navBarSize;

            }else{
                // Reassigns the default explicitly for tablets, so only the bottom margin carries
                // the navigation bar there.
                marginRight = defaultMargin;
                marginBottom += navBarSize;
            }
        }


        //Layout the only floating button to the new margins
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) pageNumberView.getLayoutParams();
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        pageNumberView.setLayoutParams(params);
        // Tapping the badge opens the go-to-page dialog.
        pageNumberView.setOnClickListener(this::onPageNumberClicked);

        // xxX------------>End layout Floating Buttons Xxxx<--------------XXxxx

        //Layout google ad based on the location of the FloatingActionButton (nav settings)
        int adMarginBottom = marginBottom;
        int adMarginTop = marginTop;
        int adMarginRight = marginRight;
        adMarginRight += getResources().getDimensionPixelSize(R.dimen.page_number_dimens);
        adMarginRight += defaultMargin;
        CoordinatorLayout.LayoutParams google_ad_params = (CoordinatorLayout.LayoutParams) adContainer.getLayoutParams();
        google_ad_params.setMargins(adMarginLeft, adMarginTop, adMarginRight, adMarginBottom);
        adContainer.setLayoutParams(google_ad_params);
    }


    // xxX------------>Load Advertisement Xxxx<--------------XXxxx
    private void loadAds() {
        // Requests one native ad for the unit id in the string resources. A loaded ad goes to
        // showAdSafely. A failure is only logged, and the container keeps whatever it held.
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.native_ad_unit));
        builder.forNativeAd(nativeAd -> showAdSafely(nativeAd))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                        Log.v("Ads", "Error Loading google Ads, number "+error);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build()
                .loadAd(new AdRequest.Builder().build());

    }

    private void showPageDialog() {
        // Have an object of Dialog
        Dialog pageDialog = new Dialog(this);

        //Hide default dialog title
        pageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Set the dialogue conatent view
        pageDialog.setContentView(R.layout.number_picker_dialogue);

        //Get views we are going to need to interact with
        Button goButton = pageDialog.findViewById(R.id.button_go);
        Button cancelButton = pageDialog.findViewById(R.id.button_cancel);

        NumberPicker numberPicker = pageDialog.findViewById(R.id.numberPicker);
        // The picker works in 1-based page numbers. onGoClicked converts its value back to the
        // pager's 0-based index.
        numberPicker.setMaxValue((int)totalPages);
        numberPicker.setMinValue(1);
        numberPicker.setValue(currentPage);
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) ->{
            onPickerValueChanged(picker, oldVal, newVal);
        });

        goButton.setOnClickListener((v) -> {
            onGoClicked(numberPicker, pageDialog, v);
        });

        cancelButton.setOnClickListener((v) -> {
            dismissDialog(pageDialog, v);
        });


        pageDialog.show();
    }

    private void showAdSafely(NativeAd nativeAd) {
        // Any exception while filling the ad views is caught and logged. The reader keeps working,
        // and the container stays as it was.
        try {
            inflateAdView(nativeAd);
        }catch (Exception e){
            e.printStackTrace();
            Log.v("Ads", "Google Native ad failed to inflate the views");
        }
    }

    /**
     * Call to action and body are always hidden. The advertiser line shows the first non-null of
     * getAdvertiser() and getBody(). When both are null, price, rating and store are shown only if
     * getPrice() is non-empty.
     * Views are filled before setNativeAd.
     */
    private void inflateAdView(NativeAd nativeAd) {
        // Inflated without a parent, so the view gets its layout params only when added to
        // adContainer at the end of this method.
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.google_native_ad, null);
        int adPadding = getResources().getDimensionPixelSize(R.dimen.book_reader_ad_padding);
        adView.setPadding(adPadding, adPadding, adPadding, adPadding);

        LinearLayout iconBackground = adView.findViewById(R.id.icon_background);
        ImageView adIcon = adView.findViewById(R.id.native_ad_icon);

        //Register the views of the ad
        adView.setHeadlineView(adView.findViewById(R.id.native_ad_title));
        adView.setAdvertiserView(adView.findViewById(R.id.native_ad_social_context));
        adView.setBodyView(adView.findViewById(R.id.native_ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.native_ad_icon));
        adView.setPriceView(adView.findViewById(R.id.native_ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.native_ad_stars));
        adView.setStoreView(adView.findViewById(R.id.native_ad_store));

        // Placeholder background and icon, shown whenever the ad carries no icon of its own.
        iconBackground.setBackgroundResource(R.drawable.facebook_ads_shape);
        adIcon.setImageResource(R.drawable.ic_google_ads);

        // Every optional field starts hidden. The branches below then only switch on what they
        // fill.
        adView.getCallToActionView().setVisibility(View.GONE);
        adView.getBodyView().setVisibility(View.GONE);
        adView.getStarRatingView().setVisibility(View.GONE);
        adView.getPriceView().setVisibility(View.GONE);
        adView.getStoreView().setVisibility(View.GONE);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getAdvertiser() != null) {
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        } else if (nativeAd.getBody() != null) {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getBody());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        } else {
            String price = nativeAd.getPrice();
            // When neither an advertiser nor a body exists, a non-empty price turns the line into
            // a price, rating and store row. Each of the three is shown only if the ad supplies
            // it.
            if (price != null && price.length() > 0) {
                //Show the price, rating and store instead of the advertiser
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
                } else {
                    adView.getStoreView().setVisibility(View.GONE);
                }
            } else {
                adView.getPriceView().setVisibility(View.GONE);
                adView.getStarRatingView().setVisibility(View.GONE);
                adView.getStoreView().setVisibility(View.GONE);
            }
        }

        // Without getIcon() the icon keeps the placeholder image set above.
        if (nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
        // The old ad view is cleared first, so a later load replaces it instead of stacking a
        // second one.
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }

    private void onPageNumberClicked(View v) {
        showPageDialog();
    }

    private static void onPickerValueChanged(NumberPicker picker, int oldVal, int newVal){
        Log.v("Number picker", ""+newVal);
    }

    private void onGoClicked(NumberPicker picker, Dialog dialog, View v) {
        // Values above the built page count go to the last page. For example, choosing 120 in a
        // 100-page book selects index 99, which is page 100.
        if(picker.getValue()>pageTexts.size()){
            pager.setCurrentItem(pageTexts.size()-1);
        }else{
            pager.setCurrentItem(picker.getValue()-1);
        }
        dialog.dismiss();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void registerUiVisibilityListener(){
        // Keeps the bookmark icons and the drawer in step with the system bars. onPostExecute
        // registers it only after the first build, once the menu and pages exist.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A cleared FULLSCREEN flag means the bars are visible again. The bookmark state
                // of the current page is then re-queried, because the page may have changed while
                // they were hidden.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    int bookmarkCount = getBookmarkCount();
                    if(bookmarkCount>0){
                        if(optionsMenu != null) {
                            // Menu item 1 is shown when the page has no bookmark and item 2 when
                            // it has one. saveBookmark, deleteBookmark and onPostExecute use the
                            // same index pair.
                            optionsMenu.getItem(1).setVisible(false);
                            optionsMenu.getItem(2).setVisible(true);
                        }
                    }else{
                        if(optionsMenu != null) {
                            optionsMenu.getItem(1).setVisible(true);
                            optionsMenu.getItem(2).setVisible(false);
                        }
                    }
                }else{
                    //The system ui is no longer shown, close the drawer
                    if (drawerLayout.isDrawerOpen(Gravity.END)) {
                        drawerLayout.closeDrawer(Gravity.END);
                    }
                }

            }
        });
    }


    private int computeCharsPerLine() {
        // Calculate screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //Calculate device available width
        float screenWidth = displayMetrics.widthPixels;
        screenWidth = screenWidth-(getResources().getDimensionPixelSize(R.dimen.padding_text)*2); //left and right padding

        String sampleText = getResources().getString(R.string.english_testing_string);
        float textSize = getTextSizePx();

        // The font index defaults to 6 and selects an asset path from fonts_path_array.
        // getLineSpacingRatio reads the same preference, so both measurements follow one font
        // choice.
        int fontId = generalPrefs.getInt("contentFont", 6);
        String[] fontAssetArray = getResources().getStringArray(R.array.fonts_path_array);
        String currentFontPath = fontAssetArray[fontId];

        Typeface currentFont = Typeface.createFromAsset(this.getAssets(), currentFontPath);
        Paint textPaint = new Paint();
        textPaint.setTypeface(currentFont);
        textPaint.setTextSize(textSize);

        //Find of how many characters can fit within the device screen with the correct textSize
        int charLimit;
        int startPos = 0;

        for (charLimit = 1; charLimit <= sampleText.length(); charLimit++) {
            if (textPaint.measureText(sampleText,startPos,charLimit) > screenWidth) {
                //No more characters can fit
                break;
            }
        }

        // Keeps one character of slack because the sample's glyph widths differ from real verse
        // text.
        charLimit--; //always break off one char before is to add to allow for variation of this and the actual char size
        return charLimit;
    }

    private int countCharsRead() {
        // Sums the lengths of all pages before the current one, so page 1 gives 0. For pages of
        // 500 and 480 characters and currentPage 3, the result is 980.
        int charsRead = 0;
        for(int i = 0; i<currentPage-1; i++){
            charsRead += pageTexts.get(i).length();
        }
        Log.v("CharsRead", "you've read: "+charsRead);
        return charsRead;
    }

    private int computeLinesPerPage() {
        // Calculate screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //Calculate device available height
        float screenHeight = displayMetrics.heightPixels;
        screenHeight = screenHeight - (getResources().getDimensionPixelSize(R.dimen.padding_top_and_bottom)*2);

        //Calculate extra space between the text
        float extra_spacing = getResources().getDimensionPixelSize(R.dimen.extra_spacing_lines);
        float textSize = getTextSizePx();
        float line_spacing = getLineSpacingRatio()*textSize;

        //************** Lines of text per page ********************
        float linesWithSpacing = textSize + extra_spacing + line_spacing;

        return (int) (screenHeight/linesWithSpacing);
    }


    private void setupPager() {

        // setupPager runs after every rebuild, so old listeners are removed first to stop page
        // changes from being handled twice.
        pager.clearOnPageChangeListeners();
        pageAdapter = new ReaderPagerAdapter(getSupportFragmentManager(), pageTexts);
        pager.setAdapter(pageAdapter);
        if(pager.getAdapter() == null){
            return;
        }
        totalPages = pager.getAdapter().getCount();
        recalculatePage(); //after resizing the screen, configuration changed, or font size
        // A page chosen in search wins over the restored position. It is reset to 0 so it applies
        // to one build only.
        if(searchedPage != 0){
            currentPage = searchedPage;
            searchedPage = 0;
        }

        int pageCount = pager.getAdapter().getCount(); //The last page number
        // Clamps a saved page beyond the new count. For example, page 310 with 300 pages selects
        // index 299.
        if(currentPage >pageCount){
            pager.setCurrentItem(pageCount-1);
        }
        else{
            pager.setCurrentItem(currentPage -1);
        }

        if(currentPage != 0) {
            //Update the current page number display
            pageNumberView.setText(Html.fromHtml("<sup>" + currentPage + "</sup>&frasl;<sub>" + (int) totalPages + "</sub>"));
        }

        //Update the title bar with the first page;
        int pageId = currentPage -1;
        // pageId is -1 only when currentPage is 0, which would be out of range for chapterNumbers.
        if(pageId>-1){
            if(bookName.equals("Salmos")|bookName.equals("Psalms")) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(String.format(getResources().getString(R.string.psalm_list), chapterNumbers.get(pageId)));
                }
            }else{
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(String.format(getResources().getString(R.string.chapter_list), chapterNumbers.get(pageId)));
                }
            }
        }

        //Get the current date and time
        Calendar c = Calendar.getInstance();

        // Both formatters come from getDateInstance and have their pattern replaced. The date is
        // packed as a yyyyMMdd integer, and the time as HHmmss, so 14:05:09 becomes 140509.
        SimpleDateFormat sf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        SimpleDateFormat sfTime = (SimpleDateFormat) SimpleDateFormat.getDateInstance();

        sf.applyPattern("yyyyMMdd");
        sfTime.applyPattern("HHmmss");

        int date = Integer.parseInt(sf.format(c.getTime()));
        int time = Integer.parseInt(sfTime.format(c.getTime()));
        //Submit current page to the book prefs
        if (currentPage != 0 && totalPages != 0) {
            SharedPreferences.Editor editor = bookPrefs.edit();
            editor.putInt("CurrentPage", currentPage);
            editor.putInt("CurrentCharsRead", charsRead);
            editor.putInt("NumberOfPages", (int)totalPages);
            editor.putInt("DateOfPage", date);
            editor.putInt("TimeOfPage", time);
            editor.putString("BookURI", progressUri.toString());
            editor.apply();
        }

        // *********************Page seeking and displaying as you slide the screens********************
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any swipe movement hides the system bars, the page badge and the ad container.
                hideSystemUi();
                pageNumberView.setVisibility(View.GONE);
                adContainer.setVisibility(View.GONE);
                Log.v("On page scrolled", "you are moving on "+position);

            }

            @Override
            public void onPageScrollStateChanged(int scrollState) {
                Log.v("On page scroll change", "you moved to "+scrollState);
            }

            @Override
            public void onPageSelected(int position) {
                // Track the current page you're on
                currentPage = position + 1;

                // Recomputed on each selection so a later re-pagination can find this spot by
                // character offset.
                charsRead = countCharsRead();

                // ****************************************************
                // Save the current page number in Shared Preferences
                // ****************************************************
                if (currentPage != 0) {
                    SharedPreferences.Editor editor = bookPrefs.edit();
                    editor.putInt("CurrentPage", currentPage);
                    editor.putInt("CurrentCharsRead", charsRead);
                    editor.apply();
                }

                //Update the current page number display
                pageNumberView.setText(Html.fromHtml("<sup>" + currentPage + "</sup>&frasl;<sub>" + (int) totalPages + "</sub>"));

                //update the title bar with the current chapter
                if (bookName.equals("Salmos") | bookName.equals("Psalms")) {
                    if (getSupportActionBar() != null) {
                        // chapterNumbers has one entry per page, so currentPage - 1 picks the
                        // chapter of the page now shown.
                        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.psalm_list), chapterNumbers.get(currentPage -1)));
                    }
                } else {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.chapter_list), chapterNumbers.get(currentPage -1)));
                    }
                }
                Log.v("OnPageSelected", "you are on "+currentPage);
            }
        });

    }

    private void recalculatePage() {
        //To recalculate the page when the orientation is rotated, font size changed,
        // or  screen resized and keep reading from where your left off by page or character
        // Position
        if(lastTotalPages != 0 && totalPages != lastTotalPages) {
            if(charsRead == 0){
                double pageRatio = (totalPages / lastTotalPages);
                //rounding up or down to an integer value
                double rounder = 0.5;
                currentPage = (int) (currentPage * pageRatio + rounder);
            }else {
                currentPage = pageForCharCount(charsRead);
            }
            // The scaled page can round past the end, so it is clamped to the last page.
            if(currentPage > totalPages) {
                currentPage = (int) totalPages;
            }
            Log.v("Seeking", "page end: " +currentPage);
        }
    }

    private int pageForCharCount(int charsRead) {
        // Returns the 1-based page holding the character after charsRead. It adds page lengths
        // until the running sum exceeds charsRead, then returns how many pages were added. With
        // pages of 100 characters and charsRead 250, the sums go 100, 200, 300, and the method
        // returns 3. When the sum never exceeds charsRead, it returns totalPages. pageTexts must
        // hold totalPages entries.
        int charsNumber = 0;
        int page = 0;

        for(int i=0; i<=totalPages; i++){
            if (charsNumber > charsRead || i == totalPages){
                page = i;
                break;
            }else {
                CharSequence text = pageTexts.get(i);
                charsNumber += text.length();
            }
        }

        Log.v("CharsRead", "you're page: " + page + ". For: "+charsRead+" chars.");
        return page;
    }

    private void saveReadingProgress(){
        // Copies the progress saved in "SettingsBooks" into the book row at progressUri. State 2
        // marks the last page reached, so page 300 of 300 stores 2, and any other page stores 1.
        // Nothing is written while the saved page is 0.
        SharedPreferences studyPrefs = getSharedPreferences("SettingsBooks", MODE_PRIVATE);
        int pageOn = studyPrefs.getInt("CurrentPage", 0);
        int charsRead = studyPrefs.getInt("CurrentCharsRead", 0);
        if(pageOn != 0) {
            double totalPages = studyPrefs.getInt("NumberOfPages", 0);
            int date = studyPrefs.getInt("DateOfPage", 0);
            int time = studyPrefs.getInt("TimeOfPage", 0);
            int state;
            if(totalPages == pageOn){
                state = 2;
            }else{
                state = 1;
            }

            ContentValues values = new ContentValues();
            values.put("PageOn", pageOn);
            values.put("CharsRead", charsRead);
            values.put("TotalPages", totalPages);
            values.put("Date", date);
            values.put("Time", time);
            values.put("State", state);

            // ****************************************************
            //Save the progress - if it fails log it.
            // ****************************************************
            int rowsUpdated = getContentResolver().update(progressUri, values, null, null);
            if(rowsUpdated == 0){
                Log.e("Save page number", "failed saving the page");
            }else{
                Log.v("Save page number", "page saved successfully");
            }
        }
    }

    private void saveBookmark(){
        // Stores the page together with the page count and character offset of the current layout.
        // That lets updateBookmark later move the bookmark by character position when the layout
        // changes.
        ContentValues values = new ContentValues();
        values.put("pageNumber", currentPage);
        values.put("totalPages", totalPages);
        values.put("CharsNumber", charsRead);
        values.put("bookId", bookId);
        values.put("bookName", bookName);
        values.put("language", language);
        // ****************************************************
        //Save the bookmark - if it fails log it.
        // ****************************************************
        Uri newUri = getContentResolver().insert(BibleContract.BookmarksTable.CONTENT_URI, values);
        if(newUri == null){
            Log.e("Save bookmark", "failed saving the bookmark");
        }else{
            Log.v("Save bookmark", "bookmark saved successfully");
            // On success the list is reloaded and the icons swap to the bookmarked state.
            getLoaderManager().getLoader(BOOKMARK_LOADER).forceLoad();
            if(optionsMenu != null) {
                optionsMenu.getItem(1).setVisible(false);
                optionsMenu.getItem(2).setVisible(true);
            }

        }
    }
    /**
     * Matches by book, page number and language. On success the icon swaps back to the add-bookmark
     * state.
     */
    private void deleteBookmark(){
        String selection = "bookId=? AND pageNumber=? AND language=?";
        // The book id comes from the intent URI rather than the bookId field. currentPage has to
        // equal the stored pageNumber, so bookmarks only match once updateBookmarkPages has
        // remapped them to this layout.
        String[] selectionArgs = {String.valueOf(ContentUris.parseId(bookUri)), String.valueOf(currentPage), language};
        // ****************************************************
        //Delete the bookmark - if it fails log it.
        // ****************************************************
        int rowsDeleted = getContentResolver().delete(BibleContract.BookmarksTable.CONTENT_URI, selection, selectionArgs);
        if(rowsDeleted == 0){
            Log.e("Delete bookmark", "failed deleting the bookmark");
        }else{
            Log.v("Delete bookmark", "bookmark delete successfully");
            getLoaderManager().getLoader(BOOKMARK_LOADER).forceLoad();
            if(optionsMenu != null) {
                optionsMenu.getItem(1).setVisible(true);
                optionsMenu.getItem(2).setVisible(false);
            }
        }

    }

    /**
     * Pins the current rotation, whatever the screen's natural orientation. At ROTATION_180 the
     * requested orientation stays as it was.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void lockOrientationToRotation(){
        if(getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_180){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    private void unlockOrientationLater() {
        // After one second the requested orientation goes back to unspecified, letting rotation
        // follow the device again. The Handler is created on the thread that calls this method,
        // which is the main thread from onPostExecute and onStart.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }, 1000);
    }

    private void scheduleDailyReminder() {
        // Sets one daily reminder per book while the preference is on, which it is by default. The
        // trigger time is the current time of day on the next calendar day. Calendar is lenient by
        // default, so the last day of a month plus one rolls into the next month.
        if (bookPrefs.getBoolean("IsBooksNotificationOn", true)) {
            Calendar fireCalendar = Calendar.getInstance();

            int date = fireCalendar.get(Calendar.DATE);
            int hour = fireCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = fireCalendar.get(Calendar.MINUTE);
            int second = fireCalendar.get(Calendar.SECOND);

            Calendar updateTime = Calendar.getInstance();

            updateTime.setTimeInMillis(System.currentTimeMillis());
            updateTime.set(Calendar.DATE, date + 1);
            updateTime.set(Calendar.HOUR_OF_DAY, hour);
            updateTime.set(Calendar.MINUTE, minute);
            updateTime.set(Calendar.SECOND, second);


            // The action passed to the constructor is replaced two lines later, so the receiver
            // sees "Book_Notification".
            Intent alarmIntent = new Intent("com.example.bible.alarm.action.trigger");
            alarmIntent.setClass(BookReader.this, AlarmReceiver.class);
            alarmIntent.setAction("Book_Notification");
            alarmIntent.putExtra("BookLanguage", language);
            alarmIntent.setData(bookUri);


            // bookId is the request code and bookUri the data, so each book gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one instead
            // of creating a duplicate.
            PendingIntent dailyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), bookId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            if(alarmManager == null){
                return;
            }else{
                // On the last page the same PendingIntent is cancelled, which stops reminders for
                // a finished book.
                if(currentPage != (int)totalPages) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), dailyPendingIntent);
                }else{
                    //Cancel the daily reminder since we finished the book
                    alarmManager.cancel(dailyPendingIntent);
                }
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("tag", "config changed");
        super.onConfigurationChanged(newConfig);
        //Basically save the current reading progress.
        if(pageTask != null && pageTask.getStatus() == AsyncTask.Status.FINISHED) {
            saveReadingProgress();
            pageAdapter.notifyDataSetChanged();
        }

        // Reload the book on every configuration change
        reloadBook();
    }


    @Override
    public void onBackPressed() {
        // Close the drawer if it's open, otherwise triggers the system call for back button
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up window, theme and views, then starts loading. Language, theme and bar flags are
        // applied before setContentView so the inflated layout picks them up.
        super.onCreate(savedInstanceState);
        //*******************************************************************************
        //************************* Configure app preferences********************
        //*********************************************************************************
        generalPrefs = getSharedPreferences("SettingsGeneral", MODE_PRIVATE);


        // ****************************************************
        //Change application language
        // ****************************************************
        int sdk = Build.VERSION.SDK_INT;
        // The stored language is applied only from API 26 on, by updating the base context's
        // resources to that locale.
        if (sdk >= Build.VERSION_CODES.O) {
            String languageToLoad = generalPrefs.getString("LanguageToLoad", null);
            if (languageToLoad != null) {
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }

        }

        // The preference wins when set. Otherwise the system night mode decides, which
        // isSystemDarkMode reports only from API 29.
        boolean isDarkModeOn = generalPrefs.getBoolean("IsInDarkMode", isSystemDarkMode());
        if(isDarkModeOn){
            setTheme(R.style.ReaderThemeDark);
            // ****************************************************
            //Manage drawing under statusBar and navigationBar
            // ****************************************************
            if(sdk >= Build.VERSION_CODES.O){
                //Clear status bar and navigation bar light flags
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkTranslucent));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.darkerTranslucent));
                // Clears the light status-bar and navigation-bar flags so the bar icons turn light
                // on the dark theme. Other visibility flags are kept by masking the current value.
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (~ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) & (~ View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
            }
            else if(sdk >= Build.VERSION_CODES.M){
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkTranslucent));
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (~ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }

        }
        else{
            // ****************************************************
            //Manage drawing under statusBar and navigationBar
            // ****************************************************
            if(sdk >= Build.VERSION_CODES.O){
                //Set the status and navigation icons to dark
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                getWindow().setNavigationBarColor(getResources().getColor(R.color.lightTranslucent));
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightTranslucent));
            } else if(sdk >= Build.VERSION_CODES.M){
                //Set the status icons to dark
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightTranslucent));
            }
        }


        // Load book font preference
        //******************************Load Font Preference******************************
        int currentFontId = generalPrefs.getInt("contentFont", 6);
        String[] fontAssetArray = getResources().getStringArray(R.array.fonts_path_array);
        String fontPath = fontAssetArray[currentFontId];

        setContentView(R.layout.activity_reader);

        //******************************Load Toolbar******************************
        Toolbar toolbar = findViewById(R.id.reader_toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's overflow popup follows the same dark or light choice as the activity
        // theme.
        int popThemeOverlay = isDarkModeOn ?
                R.style.ReaderThemeDark_PopupOverlay :
                R.style.ReaderThemeLight_PopupOverlay;
        toolbar.setPopupTheme(popThemeOverlay);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Find the number indicator of the current page
        pageNumberView = findViewById(R.id.number_page);

        // Find the view pager that will allow the user to swipe between fragments
        pager = findViewById(R.id.pages);
        readerDrawerView = findViewById(R.id.drawer_reader);
        bookNameView = findViewById(R.id.icon_name);
        bookIconView = findViewById(R.id.book_icon);
        appBar = findViewById(R.id.reader_appbar);
        chaptersList = findViewById(R.id.chapters_recycler_view);
        bookmarksList = findViewById(R.id.bookmarks_recycler_view);
        chaptersToggle = findViewById(R.id.expandable_chapters);
        bookmarksToggle = findViewById(R.id.expandable_bookmarks);
        adContainer = findViewById(R.id.reader_ad_container);
        noBookmarksView = findViewById(R.id.no_bookmarks);
        errorViews = findViewById(R.id.book_error_views);

        loadingBar = findViewById(R.id.progress_bar);
        drawerLayout = findViewById(R.id.reader_drawer_layout);

        // Prevent scrolling or accessing the drawer layout
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        //******************************Find preferences and current book URI******************************
        generalPrefs = getSharedPreferences("SettingsGeneral", MODE_PRIVATE);
        bookPrefs = getSharedPreferences("SettingsBooks", MODE_PRIVATE);
        // If no language was chosen, the default locale's display name is used. This string
        // filters the bookmark queries.
        String defaultLanguage = Locale.getDefault().getDisplayLanguage();
        language = generalPrefs.getString("LanguageSelected", defaultLanguage);
        Log.v("IDIOMA", language);
        Intent bookIntent = getIntent();
        bookUri = bookIntent.getData();

        // Without a data URI no loader starts, and the reader shows no book.
        if(bookUri != null){
            long bookId = ContentUris.parseId(bookUri);
            // Both URIs append the book id parsed from the intent URI. One addresses the book's
            // progress row, the other this book's bookmarks.
            progressUri = ContentUris.withAppendedId(BibleContract.BooksTable.CONTENT_URI, bookId);
            bookmarksUri = ContentUris.withAppendedId(BibleContract.BookmarksTable.CONTENT_URI, bookId);

            //Hide the contents and show the progress bar
            pager.setVisibility(View.GONE);
            pageNumberView.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);

            loadingBar.setVisibility(View.VISIBLE);

                // ****************************************************
                //  STEP 1: Launch the book information loader for the first time
                // ****************************************************
                getLoaderManager().initLoader(PROGRESS_LOADER, null, this);
                // ****************************************************
                //  Call the second loader so it can be ready to run later
                // ****************************************************
                getLoaderManager().initLoader(BOOKMARK_LOADER, null, this);

            //Setup the bookmarks list
            setupBookmarksList();

        }

        // ****************************************************
        //  START: Advertisements
        // ****************************************************
        if (generalPrefs.getBoolean("ShowAds", true)) {
            loadAds();
        }

        hideAppBarInitially();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // ****************************************************
        // Lock the screen to the current orientation
        // ****************************************************
        lockOrientationToRotation();

        if (id == PROGRESS_LOADER) {
            String[] projection = {
                    "_id",
                    "Name",
                    "Chapters",
                    "PageOn",
                    "CharsRead",
                    "TotalPages",
            };

            return new CursorLoader(this,
                    progressUri,   // Query the content URI for the current book
                    projection,             // Columns to include in the resulting Cursor
                    null,                   // No selection clause
                    null,               // No selection arguments
                    null);

        }else if(id == BOOK_LOADER){
            // To have access to the verses and it's additional info, eg, chapter's number, verse's number.
            String[] projection = {
                    "_id",
                    "BookId",
                    "ChapterNo",
                    "VerseNo",
                    "Text"
            };

            return new CursorLoader(this,
                    bookUri,   // Query the content URI for the current book
                    projection,             // Columns to include in the resulting Cursor
                    null,                   // No selection clause
                    null,  // No selection arguments
                    null);

        }else if(id == BOOKMARK_LOADER){
            // To have access to the bookmarks of this book in the selected language.
            String[] projection = {
                    "_id",
                    "bookId",
                    "bookName",
                    "language",
                    "pageNumber",
                    "CharsNumber",
                    "totalPages",
            };

            // Only the language filter is applied here, because bookmarksUri already narrows the
            // rows to this book.
            String selection = "language= ?";
            String[] selectionArgs={ language };
            String sortOrder = "pageNumber ASC";
            return new CursorLoader(this,
                    bookmarksUri,   // Query the content URI for the current book
                    projection,             // Columns to include in the resulting Cursor
                    selection,
                    selectionArgs,
                    sortOrder);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id){
            case PROGRESS_LOADER:
                if (data != null && data.getCount() >= 1) {
                    if (data.moveToFirst()) {
                        int idColumnIndex = data.getColumnIndex("_id");
                        int nameColumnIndex = data.getColumnIndex("Name");
                        int chaptersColumnIndex = data.getColumnIndex("Chapters");
                        int progressColumnIndex = data.getColumnIndex("PageOn");
                        int charsReadColumnIndex = data.getColumnIndex("CharsRead");
                        int totalPagesColumnIndex = data.getColumnIndex("TotalPages");

                        // Extract out the value from the Cursor for the given column index
                        bookId = data.getInt(idColumnIndex);
                        // Concatenating with "" turns a null name into the text "null" instead of
                        // a null reference, so the later equals checks do not throw.
                        bookName = "" + data.getString(nameColumnIndex);
                        int chapters = data.getInt(chaptersColumnIndex);
                        currentPage = data.getInt(progressColumnIndex);
                        charsRead = data.getInt(charsReadColumnIndex);
                        lastTotalPages = data.getDouble(totalPagesColumnIndex);

                        chapterTitles = buildChapterTitles(chapters);

                        // Page 0 means the book was never opened, so reading starts at page 1.
                        if (currentPage == 0) {
                            currentPage = 1;
                        } else {
                            Log.i("First Value", "currentPage" + currentPage);
                        }
                        //Update the UI with the book extracted values
                        setTitle(bookName);
                        bookIconView.setText(bookName);
                        bookNameView.setText(bookName);

                    }

                    // Launch the second loader after every thing is set up
                    if(reloading){
                        getLoaderManager().restartLoader(BOOK_LOADER, null, BookReader.this);
                        reloading = false;
                    }else {
                        // ****************************************************
                        //Launch the verses info loader
                        // ****************************************************
                        getLoaderManager().initLoader(BOOK_LOADER, null, BookReader.this);
                    }
                }
                break;
            case BOOK_LOADER:
                // An empty verse cursor stops here, and no build starts.
                if (data == null || data.getCount() < 1) {
                    return;
                }
                // A closed cursor cannot be read, so the verses are queried again and this result
                // is dropped.
                if (data.isClosed()) {
                    getLoaderManager().restartLoader(BOOK_LOADER, null, this);
                    break;
                }
                // ****************************************************
                //Build the book's texts asynchronously and display it.
                // ****************************************************
                pageTask = new PageBuilderTask();
                pageTask.execute(data);
                break;
            case BOOKMARK_LOADER:
                bookmarkCursor = data;
                bookmarkAdapter.swapCursor(data);
                Log.v("Bookmark Cursor", " before, is Shown"+bookmarksList.isShown());
                if(bookmarksShown){
                    Log.v("Bookmark Cursor", " in");
                    noBookmarksView.setVisibility(View.GONE);
                    // The empty message is shown only while the panel is open and the new cursor
                    // has no rows.
                    if(bookmarkCursor.getCount() == 0){
                        noBookmarksView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the title and releases the bookmark cursor, since the loader's data can no longer
        // be used.
        setTitle("");
        bookmarkAdapter.swapCursor(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void reloadBook() {
        // Hides the reader and restarts the loader chain so pages are rebuilt for the current
        // size, font and search state. Setting reloading first makes the book-row result restart
        // the verse loader.
        reloading = true;
        // A page build still running belongs to the old layout and cursor.
        if(pageTask != null) pageTask.cancel(false);
        //Hide contents
        pager.setVisibility(View.GONE);
        pageNumberView.setVisibility(View.GONE);
        adContainer.setVisibility(View.GONE);
        //Hide icons
        if(optionsMenu != null) {
            // All four menu items are hidden while rebuilding. onPostExecute shows them again once
            // pages exist.
            optionsMenu.getItem(0).setVisible(false);
            optionsMenu.getItem(1).setVisible(false);
            optionsMenu.getItem(2).setVisible(false);
            optionsMenu.getItem(3).setVisible(false);
        }

        hideAppBarAnimated();
        loadingBar.setVisibility(View.VISIBLE);
        //restart the loaders
        getLoaderManager().restartLoader(PROGRESS_LOADER, null, this);
        getLoaderManager().restartLoader(BOOKMARK_LOADER, null, this);


        Log.d("Orientation", "Reloading book");
    }

    private void hideAppBarAnimated() {
        // Slides the bar up by its height while fading it out. It is set to GONE only when the
        // animation ends, so it stays visible while moving.
        appBar.animate()
                .translationY(-appBar.getHeight()) // animate to - its height value
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        appBar.setVisibility(View.GONE);
                    }
                });
    }

    private void hideSystemUi() {
        // Sets immersive full-screen flags. registerUiVisibilityListener tests the FULLSCREEN bit
        // to tell when the bars come back.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
        if(appBar.isShown()){
            hideAppBarAnimated();
        }
    }

    public void tryAgainToLoadBookButton(View v){
        // Hides the error views and runs the full load chain again.
        errorViews.setVisibility(View.GONE);
        reloadBook();
    }

    private String[] splitWords(String[] finalLines, int startLine, int endLine, boolean isFirstLineBlank) {
        // Number of lines that still fit in the current page
        int lines = endLine - startLine;

        //If the firs line is blank take out the two from the overall lines.
        if(isFirstLineBlank){
            lines = lines-2;
        }

        String[] splitLines = {"", ""};
        for(int j=0; j<finalLines.length; j++){
            int half;
            if(j <= lines-1){
                half = 0;
            }else{
                half = 1;
            }
            if(j == 0 || j==lines){
                splitLines[half] += finalLines[j];
            }else{
                splitLines[half] += " "+finalLines[j];
            }
        }
        return splitLines;
    }

    private float getLineSpacingRatio() {
        // Extra line height as a fraction of the text size for fonts 0, 2, 4, 6 and 8. Any other
        // font id gets 0, which makes computeLinesPerPage fit more lines.
        int currentFontId = generalPrefs.getInt("contentFont", 6);
        float fontSpacingRatio = 0;
        switch (currentFontId){
            case 0:
                 fontSpacingRatio = 0.15f;
                break;
            case 2:
                 fontSpacingRatio = 0.1f;
                break;
            case 4:
                 fontSpacingRatio = 0.5f;
                break;
            case 6:
                 fontSpacingRatio = 0.3f;
                break;
            case 8:
                 fontSpacingRatio = 0.35f;
                break;
            default:
        }
        return fontSpacingRatio;
    }

    private int countLines(String paragraphText, int charsPerLine) {
        // Counts lines after wrapping at word boundaries to charsPerLine characters.
        // WordUtils.wrap does not break single words longer than the limit, so such words make a
        // line longer than estimated. A result made only of newlines splits into no pieces and is
        // counted as one line.
        int numberOfLines = 0;
        String wrappedText = WordUtils.wrap(paragraphText,charsPerLine);
        String[] paragraphLines = wrappedText.split("\n");
        if(paragraphLines.length == 0){
            numberOfLines = 1;
        }else{
            numberOfLines = paragraphLines.length;
        }
        return numberOfLines;
    }

    private float getTextSizePx() {
        // Text size ids 0, 1, 3 and 4 map to their dimens. Id 2, the default, and any unknown id
        // use the normal size.
        int textSizeId = generalPrefs.getInt("contentTextSize", 2);
        int textSizePx = 0;
        switch (textSizeId){
            case 0:
                textSizePx = getResources().getDimensionPixelSize(R.dimen.extra_small);
                break;
            case 1:
                textSizePx = getResources().getDimensionPixelSize(R.dimen.small);
                break;
            case 3:
                textSizePx = getResources().getDimensionPixelSize(R.dimen.large);
                break;
            case 4:
                textSizePx = getResources().getDimensionPixelSize(R.dimen.extra_large);
                break;
            default:
                textSizePx = getResources().getDimensionPixelSize(R.dimen.normal);
        }
        return textSizePx;
    }

    private String[] splitLinesForWidth(String txt, int linesCharLimit) {
        // Uses the same wrap as countLines, so the pieces handed to splitWords match the line
        // count the page budget was based on.
        String wrappedText = WordUtils.wrap(txt,linesCharLimit);
        return wrappedText.split("\n");
    }

    private CharSequence highlightQuery(String paragraph, String searchedQuery) {
        // ****************************************************
        // when you search for a string in the paragraph, it doesn't automatically highlight, so
        // we are going to create a span string to carry the string as it is then we later add some
        // styling to the parts we want to be emphasized.
        // *************************************************
        SpannableString spannableString = new SpannableString(paragraph);
        Log.v("Search query" , "is null?"+ (searchedQuery == null) );
        //Since a bible verse has uppercase letter at the sentence's start, we have to manually check
        // for the query and see if you can find anything.
        if(searchedQuery == null || paragraph == null){
            return spannableString;
        }

        // Find the query's start position from the start of the string
        int queryFrom = paragraph.indexOf(searchedQuery);
        // If you couldn't find it, then if might be that the query is capitalized
        if(queryFrom == -1){
            // Change the query to be capitalized and try again
            StringBuilder capitalizedQuery = new StringBuilder(searchedQuery);
            capitalizedQuery.setCharAt(0, searchedQuery.toUpperCase().charAt(0));
            queryFrom = paragraph.indexOf(capitalizedQuery.toString());
        }
        //Assuming you can find the query, so its length added to its starting position, will give its end position.
        int queryTo = queryFrom+searchedQuery.length();

        if(queryFrom != -1){
            Log.v("Applied span?", "yes");
            int color = getResources().getColor(R.color.colorPrimary);
            ColorStateList myColorList = new ColorStateList(
                    new int[][] { new int[] {} },
                    new int[] { color }
            );
            spannableString.setSpan(new TextAppearanceSpan(null, Typeface.BOLD,-1,myColorList , null),queryFrom,queryTo,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    private String trimVerseNumberPrefix(String reformattedLine, int verseNoLength) {
        // In the split path the wrapped text starts with the verse number, because the number was
        // counted in the line width. That prefix is cut off here since a styled copy of the number
        // is added separately. For example, "12In the..." with length 2 becomes "In the...". With
        // numbers off, the text is returned unchanged.
        if (bookPrefs.getBoolean("IsVerseNumberOn", true)) {
            if(reformattedLine != null && reformattedLine.length() != 0) {
                return reformattedLine.substring(verseNoLength, reformattedLine.length());
            }else{
                return "";
            }
        }
        return reformattedLine;
    }

    private ArrayList<String> buildChapterTitles(int chapters) {

        ArrayList<String> chapterTitles = new ArrayList<>();
        String chapterListName = getResources().getString(R.string.chapter_list);

        if(bookName.equals("Salmos")| bookName.equals("Psalms")){
            chapterListName = getResources().getString(R.string.psalm_list);
        }

        for(int chapterNumber=1; chapterNumber <=chapters; chapterNumber++) {
            chapterTitles.add(String.format(chapterListName, chapterNumber));
        }
        return chapterTitles;
    }

    private void toggleBookmarksPanel(View v) {
        // Toggles the bookmark list and swaps the arrow icon. Opening reads bookmarkCursor's
        // count, so the bookmark loader must already have delivered a cursor.
        if(bookmarksList.isShown()){
            bookmarksShown = false;
            bookmarksList.setVisibility(View.GONE);
            noBookmarksView.setVisibility(View.GONE);
            bookmarksToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow, 0);

        }else{
            bookmarksShown = true;
            bookmarksList.setVisibility(View.VISIBLE);
            if(bookmarkCursor.getCount() == 0){
                noBookmarksView.setVisibility(View.VISIBLE);
            }else{
                noBookmarksView.setVisibility(View.GONE);
            }
            bookmarksToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_up_arrow, 0);
        }
    }

    private void toggleChaptersPanel(View v) {
        // Toggles the chapter list and swaps its arrow icon. No data is reloaded.
        if(chaptersList.isShown()){
            chaptersList.setVisibility(View.GONE);
            chaptersToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow, 0);
        }else{
            chaptersList.setVisibility(View.VISIBLE);
            chaptersToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_up_arrow, 0);

        }
    }

    private void updateBookmark(Long bookmarkId, int bookmarkPage, double bookmarkTotalPages, int charsNum){
        //If the total pages has not changed
        if(bookmarkTotalPages == totalPages){
            return;
        }
        if(bookmarkPage == 0){
            return;
        }

        //Calculate the new position of the bookmark
        int newPage = 0;
        // Without a character offset the page is scaled by the page-count ratio and rounded. Page
        // 10 of 100 in a 150-page layout becomes 10 × 1.5 + 0.5 = 15.5, which truncates to 15.
        if(charsNum == 0) {  //old bookmarks have charNum 0, so we recalculate based on pages
            double pageRatio = (totalPages / bookmarkTotalPages);
            //rounding up or down to an integer value
            double rounder = 0.5;
            newPage = (int)(bookmarkPage * pageRatio + rounder);
        }else{ // cool! new bookmarks have exact numbers of chars read.
            newPage = pageForCharCount(charsNum);
        }


        //Update the bookmark's database to the new position
        ContentValues values = new ContentValues();
        values.put("pageNumber", newPage);
        values.put("totalPages", totalPages);

        Uri singleBookmarkUri = ContentUris.withAppendedId(BibleContract.BookmarksTable.CONTENT_URI, bookmarkId);

        // ****************************************************
        //Update the bookmark - if it fails log it.
        // ****************************************************
        int rowsUpdated = getContentResolver().update(singleBookmarkUri, values, null, null);
        if(rowsUpdated == 0){
            Log.e("Update bookmark", "failed updating the bookmark");
        }else{
            Log.v("Update bookmark", "bookmark updated successfully");
        }
    }

    private void goToPage(Cursor cursor, long id, int position) {
        // Closes the drawer and jumps to the page. Pages beyond the built count go to the last
        // page.
        drawerLayout.closeDrawer(GravityCompat.END);
        //Scroll to this position
        if(position == 0){
            throw new IllegalArgumentException("The page number cannot be 0");
        }
        if(position>pageTexts.size()){
            pager.setCurrentItem(pageTexts.size()-1);
        }else{
            pager.setCurrentItem(position-1);
        }
    }

    private void goToChapter(int position) {
        // Looks up the chapter's 1-based start page and converts it to a pager index, clamping to
        // the last page. The drawer is closed after the jump.
        int goTo = chapterStartPages.get(position);
        if(goTo>pageTexts.size()){
            pager.setCurrentItem(pageTexts.size()-1);
        }else{
            pager.setCurrentItem(goTo-1);
        }
        drawerLayout.closeDrawer(GravityCompat.END);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_reader, menu);
        optionsMenu = menu;
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search view uses this activity's searchable configuration. Its search intent passes
        // through the startActivity override, which adds the page data.
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_book_search).getActionView();
        if (searchManager != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }
        searchView.setIconifiedByDefault(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case R.id.action_bookmark_marked:
                deleteBookmark();
                return true;
            case R.id.action_bookmark_unmarked:
                //Add a bookmark for this page
                saveBookmark();
                return true;
            case R.id.action_right_panel:
                //Open pinned panels
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                } else {
                    drawerLayout.openDrawer(GravityCompat.END);
                }
                return true;
            case android.R.id.home: //Up button pressed
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // *****************************************************************
        // Get the searched_page number and searched query from sharedPreferences
        //******************************************************************************
        SharedPreferences searchedPrefs = getSharedPreferences("SearchPreferences", MODE_PRIVATE);
        searchedPage = searchedPrefs.getInt("SearchedPage", 0);
        searchedQuery = searchedPrefs.getString("SearchedQuery", null);
        //If this is coming from the search result activity
        if(searchedPage != 0){
            reloadBook();
            //Get back to the initial value, so next time the book is loaded the searched query doesn't appear.
            SharedPreferences.Editor editor = searchedPrefs.edit();
            editor.putInt("SearchedPage", 0);
            editor.putString("SearchedQuery", null);
            editor.apply();
        }else {
            if(pageTask != null && pageTask.getStatus() == AsyncTask.Status.FINISHED) {
                unlockOrientationLater();
            }
        }
    }


    @Override
    public void startActivity(Intent intent) {
        // check if search intent
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            lockOrientationToRotation();
            Log.v("Is Null?" , versePages == null ? "Yes" : "No, Size: "+versePages.size());
            intent.putIntegerArrayListExtra("VersePageNumberExtra", versePages);
            intent.putExtra("FirstVerseIdExtra", firstVerseId);
            intent.putExtra("BookIdExtra", bookId);
        }
        super.startActivity(intent);
    }

    private int getBookmarkCount() {
        // Counts bookmarks for this book, the chosen language and the current page. The book id
        // comes from the intent URI. A null cursor or no match gives 0.
        String[] projection = {
                "_id",
                "bookId",
                "language",
                "pageNumber"
        };
        String selection =  "bookId =? AND language =? AND pageNumber =?";
        String[] selectionArgs = {String.valueOf(ContentUris.parseId(bookUri)), language, String.valueOf(currentPage)};

        Cursor cursor = getContentResolver().query(BibleContract.BookmarksTable.CONTENT_URI, projection, selection, selectionArgs, null);
        if(cursor == null || cursor.getCount()<1){
            if(cursor != null) cursor.close();
            return 0;
        }else{
            cursor.close();
            return cursor.getCount();
        }
    }

    private boolean isSystemDarkMode() {
        //Check API level
        int API = Build.VERSION.SDK_INT;
        if(API >= Build.VERSION_CODES.Q)
        {
            int nightMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    //Night mode is off, return false
                    return false;
                case Configuration.UI_MODE_NIGHT_YES:
                    //Night mode is active, we're using dark theme
                    return true;
            }
        }
        return false;
    }

    private static boolean isTablet(Context context) {
        // Large and extra-large screen layouts count as tablets. That decides whether the
        // navigation bar is treated as a side bar in landscape.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Point getAppUsableScreenSize(Context context) {
        // Display.getSize reports the size available to the app, without the system decorations.
        // It returns null without a window manager.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager == null){
            return null;
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static Point getNavigationBarSize(Context context) {
        // Derives the navigation bar from the gap between the real and the usable screen. A side
        // bar yields its width in x, and a bottom bar yields its height in y, with the full width
        // in x. For example, real 1080x2400 and usable 1080x2274 give (1080, 126). No gap gives
        // (0, 0).
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);
        if(appUsableSize == null || realScreenSize == null){
            return null;
        }
        // navigation bar on the side
        if(appUsableSize.x < realScreenSize.x){
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }
        // navigation bar at the bottom
        if(appUsableSize.y < realScreenSize.y){
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }
        // navigation bar is not present
        return new Point();
    }

    public static Point getRealScreenSize(Context context) {
        // getRealSize includes the system bars. getNavigationBarSize subtracts the usable size
        // from it.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager == null){
            return null;
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    private int getNavigationBarHeight(int orientation) {
        // navBarSize.x is non-zero for both side and bottom bars, so only the no-bar case (0, 0)
        // returns 0. The returned height then comes from the platform dimen for the orientation,
        // not from the measured gap.
        Point navBarSize = getNavigationBarSize(this);
        Log.v("NavigationBar?", ""+navBarSize);
        if(navBarSize != null && navBarSize.x != 0){
            int resourceId = getResources().getIdentifier(
                    orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                    "dimen", "android");
            if(resourceId > 0){
                return getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    // xxX------------>START Background page filler Xxxx<--------------XXxxx
    private class PageBuilderTask extends AsyncTask<Cursor, Void, ArrayList<CharSequence>> {
        /**
         * Set when the build throws or yields no pages. onPostExecute then shows the error views
         * instead of the pager.
         */
        boolean failed = false;

        /**
         * Turns the verse cursor into pages with a line budget. Each verse costs its wrapped line
         * count, plus two lines when a chapter title precedes it. Verse numbers add fractional
         * blank lines, which reserve whole lines once they reach one. A verse that does not fit
         * either moves whole to a new page or is split by wrapped lines. The position lists are
         * rebuilt alongside.
         */
        @Override
        protected ArrayList<CharSequence> doInBackground(Cursor... params) {
            // ****************************************************
            //Making use of AsyncTask for background processing
            // ****************************************************
            //Get result argument
            Cursor data = params[0];
            // ****************************************************
            //  STEP 1: Group verses into a paragraph, and format the page before adding it to our page list
            // ****************************************************

            // Start by computing the number of characters that can fit in a line
            int lineCharLimit = computeCharsPerLine();
            int linesPerPage = computeLinesPerPage();

            ArrayList<CharSequence> pages = new ArrayList<>();

            int startPage;
            // The position lists are replaced at the start of every build, on the background
            // thread. The UI reads them after onPostExecute.
            chapterStartPages = new ArrayList<>();
            versePages = new ArrayList<>();
            chapterNumbers = new ArrayList<>();

            SpannableStringBuilder finalPage = new SpannableStringBuilder();
            boolean isFirstLineBlank;
            int currentChapter = 0;
            double blankLines = 0;
            int extraBlankSpace = 0;

            int linesInCurrentPage = 0;

            try {
                // Find the columns of verse's attributes that we're interested in
                int verseIdColumnIndex = data.getColumnIndex("_id");
                int verseChapterColumnIndex = data.getColumnIndex("ChapterNo");
                int verseNumberColumnIndex = data.getColumnIndex("VerseNo");
                int verseTextColumnIndex = data.getColumnIndex("Text");

                // isCancelled lets reloadBook's cancel(false) stop the loop between verses. A
                // cancelled task runs onCancelled instead of onPostExecute, so its pages are never
                // shown.
                while (!isCancelled() && data.moveToNext()) {
                    //Save the first verseId so later we can jump for its page directly
                    if(data.isFirst()){
                        firstVerseId = data.getLong(verseIdColumnIndex);
                    }
                    // Extract out the values
                    int chapterNumber = data.getInt(verseChapterColumnIndex);
                    int verseNumber = data.getInt(verseNumberColumnIndex);
                    String verse = data.getString(verseTextColumnIndex);

                    isFirstLineBlank = false;
                    // The integer form of the title flag adds the two lines that a chapter title
                    // costs to the verse's line count.
                    int isFirstLineBlankInt = 0; //True =2, False =0.
                    // If verse number = 1, then this is the beginning of a chapter
                    SpannableString chapterTitle = new SpannableString("");
                    if(verseNumber == 1)
                    {
                        String chapterHeading = String.format(getResources().getString(R.string.chapter_list), chapterNumber);
                        if(bookName.equals("Salmos")|bookName.equals("Psalms")){
                            chapterHeading = String.format(getResources().getString(R.string.psalm_list), chapterNumber);
                        }
                        isFirstLineBlank = true;
                        isFirstLineBlankInt = 2;
                        //Bold and center the chapter title
                        String chapterBody = "\n"+chapterHeading+"\n";
                        chapterTitle = new SpannableString(chapterBody);
                        chapterTitle.setSpan(new StyleSpan(Typeface.BOLD), 0,chapterBody.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        chapterTitle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0,
                                chapterBody.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }

                    //Prepare the verseNumber
                    String number = "";
                    SpannableString spannableNumber = new SpannableString("");
                    if (bookPrefs.getBoolean("IsVerseNumberOn", true)) {
                        number = verseNumber + "";
                        spannableNumber = new SpannableString(number);
                        spannableNumber.setSpan(new SuperscriptSpan(), 0,
                                number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableNumber.setSpan(new RelativeSizeSpan(0.7f), 0, number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableNumber.setSpan(new StyleSpan(Typeface.BOLD), 0, number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        TypedValue typedValue = new TypedValue();
                        Resources.Theme theme = getTheme();
                        // The number color comes from the current theme's verseNumberTextColor
                        // attribute, so it follows the dark or light theme set in onCreate.
                        theme.resolveAttribute(R.attr.verseNumberTextColor, typedValue, true);
                        @ColorInt int color = typedValue.data;
                        spannableNumber.setSpan(new ForegroundColorSpan(color), 0, number.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // Count the extra space taken by the verse number.
                        double blankSpaceForNumber = 0.1;
                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            blankSpaceForNumber = 0.15;
                        }
                        blankLines += blankSpaceForNumber;

                    }


                    // Number of lines in this particular paragraph
                    // If there was a chapter title, add 2 lines to the count.
                    int paragraphLineNumber = countLines((number + verse), lineCharLimit) + isFirstLineBlankInt;

                    // Now that we know the number of line of this paragraph, let's find our position in this page
                    int lineEnd = linesInCurrentPage + paragraphLineNumber;

                    //If this verse went beyond the end of the page, then pack this verse into this page, and save the next one
                    if(blankLines >= 1){
                        extraBlankSpace = (int) blankLines;
                    }else{
                        extraBlankSpace = 0;
                    }
                    // Overflow example: 25 lines per page, one reserved line, 22 lines used and a
                    // 4-line verse. lineEnd is 26, which exceeds 24, so 2 lines of room remain.
                    if(lineEnd > (linesPerPage-extraBlankSpace)){
                        int paragraphSplitWordsIndex = (linesPerPage-extraBlankSpace)-linesInCurrentPage;
                        // Room no larger than the title's cost, or no room at all for a plain
                        // verse, moves the whole verse to a new page. A title is therefore never
                        // separated from its first lines.
                        if(paragraphSplitWordsIndex <= isFirstLineBlankInt){
                            //Just wrap the verse to a new page and do not split words
                            finalPage.delete(finalPage.length() - 1, finalPage.length());
                            //Add the last page to the pages
                            pages.add(finalPage);
                            //Add the last chapter number to this array list
                            if(currentChapter == 0) { //first chapter
                                chapterNumbers.add(chapterNumber);
                            }else {
                                chapterNumbers.add(currentChapter);
                            }
                            //Start a new page
                            finalPage = new SpannableStringBuilder();
                            finalPage.append(TextUtils.concat(chapterTitle, spannableNumber,
                                    highlightQuery(verse + "\n", searchedQuery)));
                            //add verse's page number to verse's pages
                            startPage = pages.size() + 1;
                            versePages.add(startPage);
                            //put the chapter's starting page to that list
                            if(isFirstLineBlank) {
                                startPage = pages.size() + 1;
                                chapterStartPages.add(startPage);
                            }
                        }else{
                            /**Split the lines of this paragraph between the current page and the next one.*/

                            String reformattedLine = number + verse;

                            // In the split path the wrapped number and verse are divided at the
                            // page's remaining room, with the title counted by splitWords.
                            String[] finalLines = splitLinesForWidth(reformattedLine, lineCharLimit);
                            String[] splitLines = splitWords(finalLines, linesInCurrentPage, linesPerPage-extraBlankSpace, isFirstLineBlank);

                            //Add the new reformatted text to the final page and add it to the page
                            finalPage.append(TextUtils.concat(chapterTitle, spannableNumber,
                                    highlightQuery(trimVerseNumberPrefix(splitLines[0], number.length()), searchedQuery)));

                            //add verse's page number to verse's pages
                            startPage = pages.size()+1;
                            versePages.add(startPage);
                            //Add the formatted page to the ArrayList of pages
                            pages.add(finalPage);

                            //Add last chapter number to a new arrayList
                            chapterNumbers.add(chapterNumber);

                            //put the chapter's starting page to that list
                            if(isFirstLineBlank) {
                                // The page just closed holds the title, so its number is the
                                // current page count rather than count + 1.
                                startPage = pages.size();
                                chapterStartPages.add(startPage);
                            }

                            //Create a new page with the second line of that paragraph
                             finalPage = new SpannableStringBuilder();
                             //The new text is the remaining text that was not added to the last page, in case it was splitted.
                             finalPage.append(highlightQuery(splitLines[1]+"\n", searchedQuery));

                            //Only the remaining lines go to the new page
                            paragraphLineNumber -= paragraphSplitWordsIndex;
                        }
                        // If this is the last verse in the book, then save the remaining text as the last page.
                        if(data.isLast()){
                            pages.add(finalPage);
                            chapterNumbers.add(chapterNumber);
                        }
                        // reset extra blank space
                        blankLines = 0;
                        // The new page starts with this paragraph's remaining lines
                        linesInCurrentPage = paragraphLineNumber;
                    }else {
                        // If the cursor has not yet reached the end of the page, then keep adding paragraphs to the page.
                        finalPage.append(TextUtils.concat(chapterTitle, spannableNumber,
                                highlightQuery(verse+'\n', searchedQuery)));
                        //add verse's page number to verse's pages
                        startPage = pages.size()+1;
                        versePages.add(startPage);
                        if(isFirstLineBlank) {
                            startPage = pages.size() + 1;
                            chapterStartPages.add(startPage);
                        }

                        // If this is the last verse in the book, then pack it into a page and save it.
                        if(data.isLast()){
                            pages.add(finalPage);
                            chapterNumbers.add(chapterNumber);
                        }
                        linesInCurrentPage = lineEnd;
                    }


                    // Remembers the chapter so the next closed page is tagged with it.
                    currentChapter = chapterNumber;
                }

            }
            catch (Exception e){
                e.printStackTrace();
                failed = true;
            }

            // An empty result counts as a failure even without an exception.
            if(pages.size() == 0){failed = true;}
            return pages;
        }

        @Override
        protected void onPostExecute(ArrayList<CharSequence> pages) {
            pageTexts = pages;
            loadingBar.setVisibility(View.GONE);
            if(failed){
                errorViews.setVisibility(View.VISIBLE);
            }else{
                hideSystemUi(); //This is to hide the status+navigation bar incase it's shown,
                                // because the system ui visibility listenr is not set yet.
                pager.setVisibility(View.VISIBLE);
                // Shows the matching bookmark icon, plus items 0 and 3, all of which reloadBook
                // hid.
                if (optionsMenu != null) {
                    int bookmarkCount = getBookmarkCount();
                    if (bookmarkCount > 0) {
                        optionsMenu.getItem(2).setVisible(true);
                    } else {
                        optionsMenu.getItem(1).setVisible(true);
                    }
                    optionsMenu.getItem(0).setVisible(true);
                    optionsMenu.getItem(3).setVisible(true);
                }


                // ****************************************************
                // assign adapter to views/viewPager containing the pages
                // ****************************************************
                setupPager();

                //cancel notification if there is
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    // Cancels any notification posted under this book's id, because the book is
                    // now open.
                    notificationManager.cancel(bookId);
                }

                //layout the floating action buttons and ads
                layoutFloatingButtons();

                applyStatusBarPadding();

                layoutDrawer();

                setupChaptersList();

                updateBookmarkPages();

                scheduleDailyReminder();

                registerUiVisibilityListener();

                // Pagination is done, so the orientation lock set when the loaders were created is
                // released.
                unlockOrientationLater();

            }
        }
    }
    // xxX------------>END of Asynctask Background page filler Xxxx<--------------XXxxx
}
