package com.priribex.cherla_hr.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.ContentTabPagerAdapter;
import com.priribex.cherla_hr.ui.common.fragment.HomeFragment;
import com.priribex.cherla_hr.ui.common.fragment.NotificationFragment;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.FcmUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher. Without a stored account it hands over to LoginActivity; with one it shows the Home
 * tiles and the stored notifications as two tabs.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No employee id stored means nobody has signed in yet. LoginActivity comes back here on
        // success, so this screen is finished instead of kept under it.
        if (!AccountUtils.hasActiveAccount(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.content_tab_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initializeTabs();

        FcmUtils.subscribeTopics();
    }

    /*********************************************************************************************************************
     * Set up tabs and pager for home tiles and notifications.
     *
     */
    private void initializeTabs() {
        ViewPager viewPager = findViewById(R.id.vp_content);
        List<String> tabTitleList = new ArrayList<>();
        tabTitleList.add(getString(R.string.tab_home));
        tabTitleList.add(getString(R.string.tab_notifications));

        // The adapter pairs fragments with titles by index, so both lists keep the same order.
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new HomeFragment());
        fragmentList.add(new NotificationFragment());

        ContentTabPagerAdapter pagerAdapter = new ContentTabPagerAdapter(getSupportFragmentManager(), fragmentList, tabTitleList);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs_content);
        // Tab titles come from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_sign_out) {
            AccountUtils.clearActiveUserDetails(this);
            AccountUtils.resetSettings(this);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
