/*
 * Shows one page of book text inside a pager and toggles an immersive reading mode when that text
 * is tapped. onCreateView inflates the page, applies the text passed to newInstance and loads the
 * font chosen in the "SettingsGeneral" preferences. onActivityCreated then finds the page number,
 * ad container, drawer and app bar in the activity, applies the stored text size and sends touches
 * to a gesture detector. A single tap hides or restores the system bars, bottom views and app bar,
 * choosing by the hide-navigation flag on the decor view. prefs is set in onCreateView and read
 * later, so that method must run first.
 */
package app.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import pure.developer.jamau.bible.R;

public class ReaderFragment extends Fragment {
    private TextView pageNumberView;
    private LinearLayout adContainer;
    private TextView bookText;
    private DrawerLayout drawerLayout;
    private AppBarLayout appBar;
    private View decorView;
    /**
     * Set in onCreateView only when an activity is attached; onActivityCreated and showSystemUi
     * read it.
     */
    private SharedPreferences prefs;
    /**
     * Created in onActivityCreated; every touch on bookText passes through it to TapListener.
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * Stores the page text under "PAGE_TEXT" in the arguments. onCreateView reads it back, and
     * arguments are restored when the fragment is recreated.
     */
    public static ReaderFragment newInstance(CharSequence pageText) {
        ReaderFragment fragment = new ReaderFragment();
        Bundle args = new Bundle();
        args.putCharSequence("PAGE_TEXT", pageText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With getActivity() null this returns early, leaving decorView, gestureDetector and the bar views
        // unset.
        if (getActivity() == null) return;
        //get decor view
        decorView = getActivity().getWindow().getDecorView();
        // These ids are looked up in the hosting activity's layout, not the fragment's view.
        pageNumberView = getActivity().findViewById(R.id.number_page);
        adContainer = getActivity().findViewById(R.id.reader_ad_container);
        drawerLayout = getActivity().findViewById(R.id.reader_drawer_layout);
        appBar = getActivity().findViewById(R.id.reader_appbar);
        // The stored index picks an entry from text_size_values, and the default 2 selects the
        // third one. An index past the array's end throws.
        int[] srcTextSizes = getResources().getIntArray(R.array.text_size_values);
        int textSizeIndex = prefs.getInt("contentTextSize", 2);
        bookText.setTextSize(TypedValue.COMPLEX_UNIT_SP, srcTextSizes[textSizeIndex]);
        //set touch listener
        this.gestureDetector = new GestureDetectorCompat(getContext(), new TapListener());
        // Both branches return true, so bookText consumes every touch after the detector has seen
        // it.
        bookText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!ReaderFragment.this.gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Below API 29 this always returns false. From API 29 on, it returns true only when the night
     * bits equal UI_MODE_NIGHT_YES, so an undefined night mode also gives false.
     */
    private boolean isNightMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
                return false;
            } else return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.pager_view, container, false);
        bookText = view.findViewById(R.id.book_text);
        if (getActivity() != null) {
            prefs = getActivity().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        }
        // Reads the text that newInstance stored and shows it on the page.
        CharSequence bookPageString = getArguments().getCharSequence("PAGE_TEXT");
        bookText.setText(bookPageString);
        //setup the fonts
        int fontIndex = prefs.getInt("contentFont", 6);
        String[] fontsPaths = getResources().getStringArray(R.array.fonts_path_array);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),fontsPaths[fontIndex]);
        bookText.setTypeface(typeface);
        return view;
    }

    /**
     * Sets HIDE_NAVIGATION among its flags, which TapListener reads as "bars hidden" so that the
     * next tap restores them.
     */
    private void hideSystemUi() {
        //hiding the system bars
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // lay out behind the navigation bar
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // lay out behind the status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE // keep the bars hidden while the user interacts
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE // prevents layout changes
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
        );
    }

    /**
     * Drops the fullscreen and hide-navigation flags but keeps the layout-behind and stable flags,
     * so content keeps its place when the bars return.
     */
    private void showSystemUi() {
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // The stored IsInDarkMode value wins; the system night mode is used only when that key is
        // absent.
        boolean isInDarkMode = prefs.getBoolean("IsInDarkMode", isNightMode());
        // In light mode, dark status-bar icons are requested from API 23 and dark navigation-bar
        // icons from API 26. Older versions and dark mode get only the layout flags.
        if (!isInDarkMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | layoutFlags);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | layoutFlags);
            } else {
                decorView.setSystemUiVisibility(layoutFlags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        } else {
            decorView.setSystemUiVisibility(layoutFlags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Slides the bar up by its own height while fading it out, then sets it GONE at the end so it
     * takes no layout space.
     */
    private void hideAppBar() {
        appBar.animate().translationY(-appBar.getHeight()).alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        appBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Makes the bar visible at alpha 0 so the fade starts from transparent, then slides it back to
     * translation 0. The new listener replaces the hide listener, which would otherwise set the
     * bar GONE again when this animation ends.
     */
    private void showAppBar() {
        appBar.setVisibility(View.VISIBLE);
        appBar.setAlpha(0.0f);
        appBar.animate().translationY(0).alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
    }

    /**
     * Slides the page number and ad container down by their own heights while fading them, and
     * sets each GONE when its animation ends.
     */
    private void hideBottomViews() {
        pageNumberView.animate().translationY(pageNumberView.getHeight()).alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        pageNumberView.setVisibility(View.GONE);
                    }
                });
        adContainer.animate().translationY(adContainer.getHeight()).alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        adContainer.setVisibility(View.GONE);
                    }
                });
    }

    private void showBottomViews() {
        pageNumberView.setVisibility(View.VISIBLE);
        pageNumberView.setAlpha(0.0f);
        // setListener(null) removes the hide listener, so the end of this fade-in does not set the
        // view GONE.
        pageNumberView.animate().translationY(0).alpha(1.0f)
                .setListener(null);

        // The ad container returns only when ShowAds, which defaults to true, is set; otherwise it
        // stays GONE from the last hide.
        if(getActivity().getSharedPreferences("SettingsGeneral",Context.MODE_PRIVATE)
                .getBoolean("ShowAds",true)) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.setAlpha(0.0f);
            adContainer.animate().translationY(0).alpha(1.0f)
                    .setListener(null);
        }
    }

    /**
     * Handles only single taps, using decorView, drawerLayout and appBar as set in
     * onActivityCreated.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // When drawerLayout.isDrawerOpen(GravityCompat.END) is true, the tap is consumed with no change.
            if(!drawerLayout.isDrawerOpen(GravityCompat.END)) {
                // A clear HIDE_NAVIGATION bit means the bars are showing, so this tap hides
                // everything; a set bit means the tap restores them.
                if ((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    hideSystemUi();
                    hideBottomViews();
                    // The app bar hide animation runs only while isShown() reports the bar
                    // visible.
                    if (appBar.isShown()) {
                        Log.v("ACTIONBAR", "It is shown");
                        hideAppBar();
                    }
                } else {
                    showSystemUi();
                    showBottomViews();
                    showAppBar();
                }
            }
            // Returning true marks the tap as handled whichever branch ran.
            return true;
        }
    }
}
