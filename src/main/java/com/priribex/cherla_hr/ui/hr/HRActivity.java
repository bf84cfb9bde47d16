/*
 * Builds a fixed list of five tiles in initializeViews and hands it to TilesAdapter, which shows
 * it in a three-column grid and reports taps back through onClick with the adapter position.
 * onClick takes the tile at that position from the same itemList and switches on its id to choose
 * the HR screen to start. An id with no case opens nothing. The up arrow behaves like back.
 */
package com.priribex.cherla_hr.ui.hr;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.TilesAdapter;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.TilesItem;

import java.util.ArrayList;
import java.util.List;

/**
 * HR console: a grid of tiles opening the HR screens. The screen a tile opens is chosen by the
 * tile's id, not its position.
 */
public class HRActivity extends AppCompatActivity implements OnClickListener {

    private static final String TAG = HRActivity.class.getSimpleName();

    /**
     * Filled by initializeViews and read by onClick, which looks tiles up by adapter position. It
     * must stay the same list the adapter was given, or positions would no longer match tiles.
     */
    private List<TilesItem> itemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_list_with_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.hr_home);
        }

        initializeViews();
    }

    private void initializeViews() {
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The tile set is built locally and never fetched, so pull-to-refresh is turned off.
        swipeRefreshLayout.setEnabled(false);

        RecyclerView rvTiles = findViewById(R.id.rv_list);
        rvTiles.setHasFixedSize(true);
        // With three columns, five tiles lay out as one full row of three and a second row of two.
        rvTiles.setLayoutManager(new GridLayoutManager(this, 3));

        itemList = new ArrayList<>();
        // Each tile id must match a case in onClick.
        itemList.add(new TilesItem(1, getString(R.string.hr_attendance_requests), R.drawable.ic_attendance));
        itemList.add(new TilesItem(2, getString(R.string.hr_leave_requests), R.drawable.ic_leave));
        itemList.add(new TilesItem(3, getString(R.string.hr_salesmen), R.drawable.ic_contacts));
        itemList.add(new TilesItem(4, getString(R.string.hr_technicians), R.drawable.ic_profile));
        itemList.add(new TilesItem(5, getString(R.string.broadcast_message), R.drawable.ic_info));

        rvTiles.setAdapter(new TilesAdapter(this, itemList));
    }

    @Override
    public void onClick(int position) {
        // Position can be -1 while a row is being laid out again.
        if (position < 0 || position >= itemList.size())
            return;

        Intent intent;
        // The target depends on the id, so reordering the add calls moves tiles in the grid
        // without changing what each one opens. For example, the tile built with id 3 opens
        // SalesmanListActivity wherever it sits.
        switch (itemList.get(position).getId()) {
            case 1:
                intent = new Intent(this, AttendanceRequestListActivity.class);
                break;
            case 2:
                intent = new Intent(this, LeaveRequestListActivity.class);
                break;
            case 3:
                intent = new Intent(this, SalesmanListActivity.class);
                break;
            case 4:
                intent = new Intent(this, TechnicianListActivity.class);
                break;
            case 5:
                intent = new Intent(this, BroadcastNewsActivity.class);
                break;
            default:
                // An id with no case leaves intent unset, so the method returns here and the tap
                // is ignored.
                return;
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is treated as back, so it returns to whatever screen opened this console rather
            // than to a fixed parent.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
