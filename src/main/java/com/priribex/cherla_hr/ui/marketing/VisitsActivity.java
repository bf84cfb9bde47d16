package com.priribex.cherla_hr.ui.marketing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.ContentTabPagerAdapter;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.ui.sales.QuotationActivity;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Marketing home of one employee: the visits of one day and the employee's clients, as two tabs.
 * The employee and the day come from the extras (SalesmanListActivity); without them it is the
 * signed-in employee and today. The menu opens the quotations.
 */
public class VisitsActivity extends AppCompatActivity {

    private String employeeID;
    private String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_tab_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            employeeID = extras.getString(getString(R.string.param_employee_id));
            date = extras.getString(getString(R.string.param_date));
        }
        // The home tile sends no extras: the signed-in employee's visits of today.
        if (employeeID == null) {
            employeeID = AccountUtils.getEmployeeId(this);
        }
        if (date == null) {
            date = new AppDate(new Date()).getRequestDate();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initializeTabs();
    }

    /**
     * Visits of the day first, then the clients. Both fragments get the employee id as argument.
     */
    private void initializeTabs() {
        ViewPager viewPager = findViewById(R.id.vp_content);

        List<String> tabTitleList = new ArrayList<>();
        tabTitleList.add(getString(R.string.tab_visits));
        tabTitleList.add(getString(R.string.tab_clients));

        Bundle visitsArguments = new Bundle();
        visitsArguments.putString(getString(R.string.param_employee_id), employeeID);
        visitsArguments.putString(getString(R.string.param_date), date);
        Fragment visitsFragment = new VisitsFragment();
        visitsFragment.setArguments(visitsArguments);

        Bundle clientsArguments = new Bundle();
        clientsArguments.putString(getString(R.string.param_employee_id), employeeID);
        Fragment clientsFragment = new ClientsFragment();
        clientsFragment.setArguments(clientsArguments);

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(visitsFragment);
        fragmentList.add(clientsFragment);

        ContentTabPagerAdapter pagerAdapter = new ContentTabPagerAdapter(getSupportFragmentManager(),
                fragmentList, tabTitleList);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs_content);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.visits_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_quotations) {
            startActivity(new Intent(this, QuotationActivity.class));
            return true;
        }
        // Other items (ClientsFragment's new-client item) go on to the fragments.
        return super.onOptionsItemSelected(item);
    }
}
