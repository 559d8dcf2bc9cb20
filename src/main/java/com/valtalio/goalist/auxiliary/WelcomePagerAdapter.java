package com.valtalio.goalist.auxiliary;

import androidx.fragment.app.k;

import java.util.List;

/**
 * Keeps the caller's list itself, not a copy, so later changes to that list change the pages. m
 * throws for a position outside 0..size-1.
 */
class WelcomePagerAdapter extends k {
    private List<androidx.fragment.app.c> pages;

    public WelcomePagerAdapter(androidx.fragment.app.h fm, List<androidx.fragment.app.c> pages) {
        super(fm);

        this.pages = pages;
    }

    // Returns the number of pages
    @Override
    public int c() {
        return pages.size();
    }

    // Returns the fragment to display for that page
    @Override
    public androidx.fragment.app.c m(int position) {
        return pages.get(position);
    }

}
