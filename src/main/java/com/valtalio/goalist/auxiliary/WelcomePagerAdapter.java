package com.valtalio.goalist.auxiliary;

import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Keeps the caller's list itself, not a copy, so later changes to that list change the pages. getItem
 * throws for a position outside 0..size-1.
 */
class WelcomePagerAdapter extends FragmentStatePagerAdapter {
    private List<androidx.fragment.app.Fragment> pages;

    public WelcomePagerAdapter(androidx.fragment.app.FragmentManager fm, List<androidx.fragment.app.Fragment> pages) {
        super(fm);

        this.pages = pages;
    }

    // Returns the number of pages
    @Override
    public int getCount() {
        return pages.size();
    }

    // Returns the fragment to display for that page
    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        return pages.get(position);
    }

}
