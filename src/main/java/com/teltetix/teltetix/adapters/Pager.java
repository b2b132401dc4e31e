/*
 * Gives the dashboard's ViewPager three fragment pages, one per entry in titles. getItem passes
 * the position straight to MediaPage.newInstance, so the order of titles decides which page type
 * each tab shows.
 */
package com.teltetix.teltetix.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.teltetix.teltetix.fragments.MediaPage;

/**
 * The dashboard's three pages; a page's position is also its MediaPage type.
 */
public class Pager extends FragmentPagerAdapter {
    /**
     * Its length sets the page count, so each added title adds a position that MediaPage must
     * handle as a type.
     */
    private static final String[] titles = {"Facebook", "Instagram", "WhatsApp"};

    public Pager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return MediaPage.newInstance(position);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
