package app.reader;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Keeps the caller's list by reference, so later changes to it show up in both the page count and
 * the page content.
 */
public class ReaderPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<CharSequence> pages;

    public ReaderPagerAdapter(FragmentManager fm,
                              ArrayList<CharSequence> pages) {
        super(fm);
        this.pages = pages;
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return pages.size();
    }

    // Always reports the page as changed so the pager recreates it
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // position must lie within pages. Each call builds a new fragment for that page.
        return ReaderFragment.newInstance(pages.get(position));
    }
}
