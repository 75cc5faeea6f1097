/*
 * Lists the books table from the content provider through a CursorLoader and lets the action-bar
 * search narrow it by name. Typing in the SearchView rebuilds searchSelection and searchArgs
 * together and then restarts loader 0, so onCreateLoader builds its query from the new pair.
 * onLoadFinished hands the cursor and the same args to BookListAdapter and switches the progress
 * bar and the empty view. onActivityCreated must run first, because it creates the adapter and
 * progress bar that the loader callbacks use. Clicking a book opens BookReader on a verses URI
 * that carries that book's id.
 */
package app.fragments;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.lists.BookListAdapter;

import pure.developer.jamau.bible.BookReader;
import pure.developer.jamau.bible.Data.BibleContract;
import pure.developer.jamau.bible.R;

public class BooksFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Shown when the fragment is set up and hidden after each finished load.
     */
    ProgressBar progressBar;
    BookListAdapter adapter;
    /**
     * SQL selection paired with searchArgs: it holds one Name LIKE ? per argument, so the two must
     * be replaced together, as buildSearchArgs does.
     */
    private String searchSelection;
    /**
     * Null means no filter; onCreateLoader then passes no selection and every book is loaded.
     */
    private String[] searchArgs;

    /**
     * Returns the LIKE patterns and, as a side effect, writes the matching selection into
     * searchSelection. Besides the query itself, each of the five vowels that appears adds one
     * variant in which only its first occurrence is swapped for a fixed replacement character. For
     * "jose", e at index 3 and o at index 1 give three patterns (the query, the e variant, the o
     * variant) and a selection with three Name LIKE ? terms.
     */
    private String[] buildSearchArgs(String originalQuery) {
        // Build an array of possible valid queries and their selections
        int aPosition = originalQuery.indexOf("a");
        int ePosition = originalQuery.indexOf("e");
        int iPosition = originalQuery.indexOf("i");
        int oPosition = originalQuery.indexOf("o");
        int uPosition = originalQuery.indexOf("u");
        List<String> queries = new ArrayList<>();
        // The surrounding % signs let the text match anywhere in the name.
        queries.add('%' + originalQuery + '%');
        searchSelection = "Name LIKE ?";
        if (aPosition >= 0) {
            StringBuilder newQuery = new StringBuilder(originalQuery);
            newQuery.setCharAt(aPosition, (char) 225);
            queries.add('%' + newQuery.toString() + '%');
            searchSelection = searchSelection + " OR Name LIKE ?";
        }
        if (ePosition >= 0) {
            StringBuilder newQuery = new StringBuilder(originalQuery);
            newQuery.setCharAt(ePosition, (char) 233);
            queries.add('%' + newQuery.toString() + '%');
            searchSelection = searchSelection + " OR Name LIKE ?";
        }
        if (iPosition >= 0) {
            StringBuilder newQuery = new StringBuilder(originalQuery);
            newQuery.setCharAt(iPosition, (char) 237);
            queries.add('%' + newQuery.toString() + '%');
            searchSelection = searchSelection + " OR Name LIKE ?";
        }
        if (oPosition >= 0) {
            StringBuilder newQuery = new StringBuilder(originalQuery);
            newQuery.setCharAt(oPosition, (char) 243);
            queries.add('%' + newQuery.toString() + '%');
            searchSelection = searchSelection + " OR Name LIKE ?";
        }
        if (uPosition >= 0) {
            StringBuilder newQuery = new StringBuilder(originalQuery);
            newQuery.setCharAt(uPosition, (char) 250);
            queries.add('%' + newQuery.toString() + '%');
            searchSelection = searchSelection + " OR Name LIKE ?";
        }
        // The array keeps the order in which the ? placeholders were appended, and that order is
        // how the arguments bind to them.
        return queries.toArray(new String[queries.size()]);
    }

    /**
     * Only bookId is used. It is appended to the verses table URI, so a book with id 5 opens
     * BookReader with that URI ending in /5 as the intent data.
     */
    private void openBook(Cursor cursor, int position, long bookId) {
        Intent bookIntent = new Intent(getActivity(), BookReader.class);
        Uri currentBookUri = ContentUris.withAppendedId(BibleContract.VersesTable.CONTENT_URI, bookId);
        bookIntent.setData(currentBookUri);
        startActivity(bookIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Without getActivity(), the finished cursor is never given to the adapter.
        if (getActivity() == null) {
            return;
        }
        // The adapter receives the current search arguments together with the cursor; both are
        // null once the search box is cleared.
        adapter.swapCursorWithQuery(data, searchArgs);
        progressBar.setVisibility(View.GONE);
        TextView emptyView = getActivity().findViewById(R.id.books_no_results);
        // A search with no matching name returns zero rows and shows the no-results text instead
        // of a blank list.
        if (data.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        progressBar = getActivity().findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        getActivity().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        // Loader id 0. onQueryTextChange calls restartLoader with the same id after updating searchArgs, so
        // onCreateLoader sees each new search.
        getLoaderManager().initLoader(0, null, this);
        RecyclerView bibleBooksRecyclerView = getActivity().findViewById(R.id.bible_books_recycler_view);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        bibleBooksRecyclerView.setHasFixedSize(true);
        bibleBooksRecyclerView.setNestedScrollingEnabled(false);
        // Use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        bibleBooksRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
        adapter = new BookListAdapter(getContext(), null, null);
        bibleBooksRecyclerView.setAdapter(adapter);
        // openBook matches the click listener's parameters, so it is passed as a method reference.
        adapter.setClickListener(this::openBook);
        bibleBooksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change hides the keyboard. requireNonNull throws if getActivity() is null
                // at that moment.
                RecentFragment.hideKeyboard(Objects.requireNonNull(BooksFragment.this.getActivity()));
            }
        });
        // Without this call, onCreateOptionsMenu is not invoked and no search item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here keeps the adapter from holding one that the loader is
        // releasing.
        adapter.swapCursorWithQuery(null, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.search_in_the_activity, menu);
        // The menu is inflated before this check, so the search item exists even when getActivity() is null.
        if (getActivity() == null) {
            return;
        }

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The SearchView is the action view of the search item in the menu inflated above.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        if (searchManager != null) {
            // The searchable configuration is attached only when the system search service is
            // available.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        String hint = getActivity().getResources().getString(R.string.search_hint);
        searchView.setQueryHint(hint);
        // The keyboard's action key shows Done; filtering happens as the text changes, not on
        // submit.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box removes the filter, so the restart below reloads every book.
                if (TextUtils.isEmpty(newText)) {
                    searchArgs = null;
                } else {
                    // The text is lowercased before the variants are built, so the vowel checks
                    // only need to find lowercase letters.
                    searchArgs = buildSearchArgs(newText.toLowerCase());
                    Log.v("New Query: ", newText);
                }
                // Reusing id 0 discards the previous query and calls onCreateLoader again with the
                // fresh selection and args.
                getLoaderManager().restartLoader(0, null, BooksFragment.this);
                // Returning false leaves the SearchView to its default handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.v("Query: ", query);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.nav_books));
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bible_books_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Obtain a cursor to make a query
        // Projection contains the columns we want to fill in my card view
        String[] projection = {
                "_id",
                "Name",
                "Chapters",
                "Testament",
                "PageOn",
                "TotalPages",
                "State"
        };
        // Both stay null without a search, which queries every row of the books table.
        String selection = null;
        String[] args = null;
        if (searchArgs != null) {
            selection = searchSelection;
            args = searchArgs;
        }
        // requireNonNull throws if getContext() is null when the loader is created.
        return new CursorLoader(Objects.requireNonNull(getContext()),   // fragment context
                BibleContract.BooksTable.CONTENT_URI,   // query the books table
                projection,             // columns to return
                selection,                  // columns for the "where" clause
                args,                  // values for the "where" clause
                null);                 // sort order
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
