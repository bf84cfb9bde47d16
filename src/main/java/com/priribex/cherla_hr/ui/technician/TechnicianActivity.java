package com.priribex.cherla_hr.ui.technician;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.ContentTabPagerAdapter;
import com.priribex.cherla_hr.ui.technician.fragment.ClosedTicketFragment;
import com.priribex.cherla_hr.ui.technician.fragment.PendingTicketFragment;
import com.priribex.cherla_hr.ui.technician.fragment.TechnicianHomeFragment;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A technician's dashboard, pending tickets and closed tickets as three tabs. Opened from
 * TechnicianListActivity with {@code param_employee_id} and {@code param_name} (HR viewing one
 * technician), or without extras for the signed-in technician (notification "ticket assigned").
 */
public class TechnicianActivity extends AppCompatActivity {

    private static final String TAG = TechnicianActivity.class.getSimpleName();

    /**
     * Null for the signed-in technician; the fragments then read the stored account themselves.
     */
    private String employeeID;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_tab_activity);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            employeeID = bundle.getString(getString(R.string.param_employee_id));
            name = bundle.getString(getString(R.string.param_name));
        }
        if (name == null || name.isEmpty())
            name = AccountUtils.getName(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(name);
        }

        initializeTabs();
    }

    /**
     * Set up tabs and pager for the dashboard, pending and closed tickets.
     */
    private void initializeTabs() {
        ViewPager viewPager = findViewById(R.id.vp_content);

        List<String> tabTitleList = new ArrayList<>();
        tabTitleList.add(getString(R.string.technician_dashboard));
        tabTitleList.add(getString(R.string.technician_pending));
        tabTitleList.add(getString(R.string.technician_closed));

        // The adapter pairs fragments with titles by index, so both lists keep the same order.
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(withEmployee(new TechnicianHomeFragment()));
        fragmentList.add(withEmployee(new PendingTicketFragment()));
        fragmentList.add(withEmployee(new ClosedTicketFragment()));

        ContentTabPagerAdapter pagerAdapter = new ContentTabPagerAdapter(getSupportFragmentManager(), fragmentList, tabTitleList);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs_content);
        // Tab titles come from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The fragments take any arguments Bundle as the technician to show, so one is given only
     * when an employee id was passed in; without it they use the signed-in account.
     */
    private Fragment withEmployee(Fragment fragment) {
        if (employeeID != null && !employeeID.isEmpty()) {
            Bundle args = new Bundle();
            args.putString(getString(R.string.param_employee_id), employeeID);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
