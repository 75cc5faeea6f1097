/*
 * Lists the verses of one book whose text contains a search query. onCreate applies the saved
 * language and a light or dark theme before setContentView. For a search intent it then builds the
 * RecyclerView and adapter and starts loader 0. onCreateLoader queries the verses content
 * provider, and onLoadFinished hands the resulting cursor to the adapter. Clicking a result stores
 * its page and the query under SearchPreferences and closes the activity. For any other intent
 * action, the views, adapter and loader are never set up.
 */
package pure.developer.jamau.bible;

import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lists.VerseSearchAdapter;
import pure.developer.jamau.bible.Data.BibleContract;

import java.util.ArrayList;
import java.util.Locale;

public class BookSearchActivity
        extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Lower-cased search text. It feeds the LIKE pattern in onCreateLoader and is saved when a
     * result is clicked.
     */
    String query;
    RecyclerView resultsView;
    ProgressBar progressBar;
    //Containing the page number of the verses
    ArrayList<Integer> versePageNumbers;
    //Containing the first Verse Id
    long firstVerseId;
    /**
     * Book the search is limited to, read from BookIdExtra; it is 0 when the extra is missing.
     */
    int bookId;
    VerseSearchAdapter adapter;

    /**
     * Locks the requested orientation to the one matching the current display rotation, so turning
     * the device no longer changes it. ROTATION_180 matches no branch and leaves the request
     * unchanged.
     */
    private void updateOrientation(){
        if ((this.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if ((this.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if ((this.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    /**
     * Reads the night bits of uiMode. Below Android Q, or when the mode is undefined, it returns
     * false.
     */
    private boolean isSystemInDarkMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switch (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) {
                case android.content.res.Configuration.UI_MODE_NIGHT_YES:
                    return true;
                case android.content.res.Configuration.UI_MODE_NIGHT_NO:
                    return false;
            }
        }
        return false;
    }

    /**
     * Hides the spinner and hands the cursor to the adapter. Nothing in this class hides the
     * no-results view again once an empty cursor has shown it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        progressBar.setVisibility(View.GONE);
        adapter.swapCursor(data);

        if (data.getCount() == 0) {
            findViewById(R.id.no_results_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The locale and the theme are set before setContentView so that the inflated layout picks
     * them up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check background theme
        SharedPreferences generalPreferences = getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);

        //Check translation preferences
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A saved language is applied only on Android O and above. It replaces the default
            // locale and updates the base context's resources.
            String languageToLoad = generalPreferences.getString("LanguageToLoad", null);

            if (languageToLoad != null) {
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        }

        //Night mode
        if (generalPreferences.getBoolean("IsInDarkMode", isSystemInDarkMode())) {
            setTheme(R.style.BookSearchActivityDark);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkBottomNavigationBar));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.darkBackground));
                // Clears both light-bar flags so the bar icons draw light on the dark colours. The
                // navigation-bar flag needs O, which is why the M branch clears only the
                // status-bar flag.
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.darkBottomNavigationBar));
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Unlike the dark branch, which masks the existing flags, this replaces all system
                // UI flags with only the light-bar ones.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setNavigationBarColor(getResources().getColor(R.color.lightNavigationBarSearchBook));
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightBackground));
            }else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.lightBackground));
            }
        }

        setContentView(R.layout.activity_book_search);
        // Runs after setContentView and locks the orientation to the current rotation.
        updateOrientation();

        //Getting a reference to action bar of this activity
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //Set a new back icon
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            //Search query string
            query = intent.getStringExtra(SearchManager.QUERY);
            //Change the activity title to the query
            setTitle(query);
            //Make search query lower case
            query = query.toLowerCase();

            //ProgressBar
            progressBar = findViewById(R.id.search_progress_bar);

            //Pages to open if the verse was clicked on
            versePageNumbers = intent.getIntegerArrayListExtra("VersePageNumberExtra");

            Log.v("Verse Pages ", versePageNumbers + "");

            // finish() does not return from onCreate, so the setup below still runs with a null
            // page list.
            if (versePageNumbers == null) {
                finish();
            }

            // When these extras are absent they default to 0, and that bookId then goes into the
            // query selection.
            firstVerseId = intent.getLongExtra("FirstVerseIdExtra", 0);
            bookId = intent.getIntExtra("BookIdExtra", 0);


            // The spinner stays visible until onLoadFinished hides it.
            progressBar.setVisibility(View.VISIBLE);

            //Setting up a recycler view for the search result
            resultsView = findViewById(R.id.search_result_recycler_view);
            // Improve performance if you know that changes in content do not
            // change the layout size of the RecyclerView
            resultsView.setHasFixedSize(true);
            //Set nested scrolling to false
            resultsView.setNestedScrollingEnabled(false);

            //Use a layout manager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            resultsView.setLayoutManager(linearLayoutManager);

            //Set adapter
            adapter = new VerseSearchAdapter(this, null, query, firstVerseId, versePageNumbers);
            // The adapter starts with no cursor, and rows appear once onLoadFinished swaps one in.
            resultsView.setAdapter(adapter);

            //Set Click Listener to give feedback after a verse has been clicked
            adapter.setClickListener(new VerseSearchAdapter.VerseClickListener() {
                // Saves the clicked page and the current query, then closes. apply() writes
                // asynchronously, so finish() does not wait for the disk write.
                @Override
                public void onVerseClick(Cursor data, int bookId, int page) {
                    //Saving the page number of this Search Result in the preferences
                    SharedPreferences.Editor editor = getSharedPreferences("SearchPreferences", MODE_PRIVATE).edit();
                    editor.putInt("SearchedPage", page);
                    editor.putString("SearchedQuery", query);
                    editor.apply();

                    //Finish this activity
                    finish();
                }
            });
            // onCreateLoader reads query and bookId from fields, so both must be set before this
            // call. onDestroy destroys this same loader id, 0.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * Builds a provider query for the verses of bookId whose Text contains the query anywhere. A
     * null sort order leaves the row order to the provider.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "BookId",
                "ChapterNo",
                "VerseNo",
                "Text"
        };

        // Only search for verses of this book containing the query
        String selection = "Text LIKE ? AND BookId = ?";
        // For example, the query "light" with bookId 3 gives the arguments "%light%" and "3". Any
        // % or _ the user types still acts as a LIKE wildcard.
        String[] selectionArgs = {"%" + query + "%", "" + bookId};

        return new CursorLoader(this,
                BibleContract.VersesTable.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
    }

    @Override
    protected void onDestroy() {
        // Loader 0 is torn down before the superclass finishes destroying the activity.
        getLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Runs when the loader's data is about to become unavailable, so the adapter lets go of
        // the cursor it was given.
        adapter.swapCursor(null);
    }

    //Closing the activity when the back arrow is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up button is handled here. It requests finish(), and the return value
        // still comes from the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
