package com.priribex.cherla_hr.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter for tabbed screens. Fragments and titles are paired by index, so both lists
 * must have the same order and length.
 */
public class ContentTabPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList;
    private List<String> titleList;

    public ContentTabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragmentList,
                                  List<String> titleList) {
        // Only the page on screen is resumed; its neighbours are kept started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragmentList = fragmentList;
        this.titleList = titleList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    /**
     * The tab layout reads the tab titles from here.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
