/*
 * Shows a three-column grid of feature tiles and opens the matching screen when a tile is tapped.
 * onCreateView first reads the department id and head flag from stored account data, then builds
 * the grid; setViewData adds a fixed set of tiles and appends more depending on those two values.
 * onClick routes by the tapped tile's numeric id rather than its position, so tiles can be
 * reordered without changing where each one leads. Pull-to-refresh is turned off because the tile
 * set does not change while the screen is open.
 */
package com.priribex.cherla_hr.ui.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.TilesAdapter;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.TilesItem;
import com.priribex.cherla_hr.ui.common.AchievementActivity;
import com.priribex.cherla_hr.ui.common.AdvanceActivity;
import com.priribex.cherla_hr.ui.common.AppraisalActivity;
import com.priribex.cherla_hr.ui.common.AttendanceRequestActivity;
import com.priribex.cherla_hr.ui.common.ContactsActivity;
import com.priribex.cherla_hr.ui.common.EarnActivity;
import com.priribex.cherla_hr.ui.common.EventsActivity;
import com.priribex.cherla_hr.ui.common.LeaveActivity;
import com.priribex.cherla_hr.ui.common.PayrollActivity;
import com.priribex.cherla_hr.ui.common.ProfileActivity;
import com.priribex.cherla_hr.ui.common.ReportsActivity;
import com.priribex.cherla_hr.ui.common.SuggestionActivity;
import com.priribex.cherla_hr.ui.hr.HRActivity;
import com.priribex.cherla_hr.ui.hr.TmLeadReequest;
import com.priribex.cherla_hr.ui.marketing.VisitsActivity;
import com.priribex.cherla_hr.ui.sales.NewQuotationActivity;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives tile taps from TilesAdapter through OnClickListener.
 */
public class HomeFragment extends Fragment implements OnClickListener {

    /**
     * Host activity kept from onAttach; its window gets the exit transition and it is the context
     * for the account lookups.
     */
    private Activity activity;
    private RecyclerView rvHomeTiles;
    private TilesAdapter tilesAdapter;
    /**
     * The same list instance the adapter holds; setViewData changes it in place.
     */
    private List<TilesItem> itemList;
    /**
     * Filled by getPreferenceData and read only by setViewData.
     */
    private int departmentID;
    private String departmentHead;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context is not an Activity.
        activity = (Activity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_recyclerview, container, false);
        // Window transitions exist only on API 21 and above; there, Explode becomes the exit
        // animation when this activity starts another one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Explode transition = new Explode();
            activity.getWindow().setExitTransition(transition);
        }
        // Must run before initializeViews, because setViewData reads departmentID and departmentHead to
        // decide which tiles are added.
        getPreferenceData();
        initializeViews(rootView);
        return rootView;
    }

    private void initializeViews(View rootView) {

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // The shared layout includes a SwipeRefreshLayout; disabling it makes the pull gesture do
        // nothing on this screen.
        swipeRefreshLayout.setEnabled(false);

        rvHomeTiles = rootView.findViewById(R.id.rv_list);
        rvHomeTiles.setHasFixedSize(true);

        // Three tiles per row: the eight base tiles fill rows of 3, 3 and 2, and with both extra
        // tiles added the ten tiles take four rows.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        rvHomeTiles.setLayoutManager(layoutManager);

        itemList = new ArrayList<>();
        tilesAdapter = new TilesAdapter(this, itemList);
        rvHomeTiles.setAdapter(tilesAdapter);

        // Called last because it fills itemList and notifies tilesAdapter, both created just
        // above.
        setViewData();
    }


    private void setViewData() {

        // Clearing first keeps a repeated call from adding every tile twice.
        itemList.clear();

        // The first argument is the tile id that onClick switches on; the base tiles have ids 1,
        // 2, 5, 6, 7, 9, 10 and 15, in this order.
        itemList.add(new TilesItem(1, getString(R.string.attendance), R.drawable.ic_attendance));
        itemList.add(new TilesItem(2, getString(R.string.leave), R.drawable.ic_leave));
        itemList.add(new TilesItem(5, getString(R.string.holidays), R.drawable.ic_events));
        itemList.add(new TilesItem(6, getString(R.string.payroll), R.drawable.ic_payroll));
        itemList.add(new TilesItem(7, getString(R.string.profile), R.drawable.ic_profile));
        itemList.add(new TilesItem(9, getString(R.string.contacts), R.drawable.ic_contacts));
        itemList.add(new TilesItem(10, getString(R.string.reports), R.drawable.ic_report));
        itemList.add(new TilesItem(15, getString(R.string.marketing), R.drawable.ic_department_home));

        // String.equals is case-sensitive, so only the exact lowercase value "yes" adds the
        // approvals tile.
        if(departmentHead.equals("yes")){
            itemList.add(new TilesItem(16, getString(R.string.approvals), R.drawable.ic_department_home));
        }

        // Department 4 gets the HR tile
        if (departmentID == 4)
            itemList.add(new TilesItem(13, getString(R.string.hr_home), R.drawable.ic_department_home));

        // The adapter draws nothing new until it is notified.
        tilesAdapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(int position) {
        // Routing uses the tile's id, not its position; for example, position 5 holds id 9 and
        // opens ContactsActivity.
        int tileId = itemList.get(position).getId();
        Intent intent;
        // Each case starts one activity, with the host activity as the intent's context.
        switch (tileId) {

            case 1:
                intent = new Intent(getActivity(), AttendanceRequestActivity.class);
                startActivity(intent);
                break;

            case 2:
                intent = new Intent(getActivity(), LeaveActivity.class);
                startActivity(intent);
                break;

            case 3:
                intent = new Intent(getActivity(), AdvanceActivity.class);
                startActivity(intent);
                break;

            case 4:
                intent = new Intent(getActivity(), EarnActivity.class);
                startActivity(intent);
                break;

            case 5:
                intent = new Intent(getActivity(), EventsActivity.class);
                startActivity(intent);
                break;

            case 6:
                intent = new Intent(getActivity(), PayrollActivity.class);
                startActivity(intent);
                break;

            case 7:
                intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);
                break;

            case 8:
                intent = new Intent(getActivity(), AchievementActivity.class);
                startActivity(intent);
                break;

            case 9:
                intent = new Intent(getActivity(), ContactsActivity.class);
                startActivity(intent);
                break;

            case 10:
                intent = new Intent(getActivity(), ReportsActivity.class);
                startActivity(intent);
                break;

            case 11:
                intent = new Intent(getActivity(), AppraisalActivity.class);
                startActivity(intent);
                break;

            case 12:
                intent = new Intent(getActivity(), SuggestionActivity.class);
                startActivity(intent);
                break;

            case 13:
                intent = new Intent(getActivity(), HRActivity.class);
                startActivity(intent);
                break;

            case 14:
                intent = new Intent(getActivity(), NewQuotationActivity.class);
                startActivity(intent);
                break;

            case 15:
                intent = new Intent(getActivity(), VisitsActivity.class);
                startActivity(intent);
                break;

            case 16:
                intent = new Intent(getActivity(), TmLeadReequest.class);
                startActivity(intent);
                break;

            // Any id without a case shows the tile's name in a long Snackbar anchored to the grid.
            default:
                Snackbar.make(rvHomeTiles, itemList.get(position).getName(), Snackbar.LENGTH_LONG).show();

        }
    }

    private void getPreferenceData() {
        // Read once per view creation, so the tile set reflects the stored values at that moment.
        departmentID = AccountUtils.getDepartmentId(activity);
        departmentHead =AccountUtils.getPrefHead(activity);
    }
}
