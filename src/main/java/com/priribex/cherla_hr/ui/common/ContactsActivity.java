/*
 * Shows a two-tab screen whose tabs, titled from the organization and client strings, each host a
 * separate ClientsContactsFragment inside a ViewPager. onCreate sets up the toolbar with an up
 * arrow and builds the tabs. A back press navigates up to the parent activity.
 */
package com.priribex.cherla_hr.ui.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.ContentTabPagerAdapter;
import com.priribex.cherla_hr.ui.common.fragment.ClientsContactsFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ContactsActivity extends AppCompatActivity {

    /*********************************************************************************************************************
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in {@link #onSaveInstanceState}.
     * <b><i>Note: Otherwise it is null.</i></b>
     *
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_tab_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initializeTabs();
    }

    /*********************************************************************************************************************
     * Set up tabs and pager for organization and client contacts.
     *
     */
    private void initializeTabs() {
        ViewPager viewPager = findViewById(R.id.vp_content);
        // Titles and fragments are matched by list position, so both lists must keep the same
        // order and length.
        List<String> tabTitleList = new ArrayList<>();
        tabTitleList.add(getString(R.string.organization));
        tabTitleList.add(getString(R.string.client));

        List<Fragment> fragmentList = new ArrayList<>();

        // Both tabs get a new instance of the same fragment class, created without arguments.
        Fragment frag1 = new ClientsContactsFragment();
        Fragment frag2 = new ClientsContactsFragment();

        fragmentList.add(frag1);
        fragmentList.add(frag2);

        ContentTabPagerAdapter pagerAdapter = new ContentTabPagerAdapter(getSupportFragmentManager(),fragmentList,  tabTitleList);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs_content);
        // setupWithViewPager creates the tabs from the adapter's page titles and keeps tab
        // selection and swiping in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        // Navigates up to the parent activity and finishes this one before the default back
        // handling runs.
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }
}
