/*
 * Supplies one CategoryFragment per tab, created from that tab's title, which also serves as the
 * page title.
 */
package com.selneria.admin.myapplication.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.selneria.admin.myapplication.fragments.CategoryFragment;

import java.util.ArrayList;

public class SlidingFragmentPagerAdapter extends SmartFragmentStatePagerAdapter {
    private int tabCount;
    private ArrayList<String> tabTitles = new ArrayList<>();
    public SlidingFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * tabCount is kept apart from the list size and must not exceed it, or getItem and
     * getPageTitle go past the list's end.
     */
    public void setTabTitles(ArrayList<String> tabTitles, int tabCount) {
        this.tabCount = tabCount;
        this.tabTitles = tabTitles;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a fresh fragment on each call, passing the title at this position.
        return CategoryFragment.newInstance(tabTitles.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }

}
