/*
 * Lists notifications stored in the app's local database and opens the screen tied to a
 * notification's code when one is tapped. onStart and pull-to-refresh each start a BackgroundTask,
 * which reads every notification on a worker thread and then, on the main thread, replaces the
 * contents of itemList and calls updateViews. The inner NotificationAdapter reads that same list,
 * and its view holders send row taps back to the fragment through OnItemClickListener. Because the
 * reload runs on every onStart, the list is fetched again when the user comes back from an opened
 * screen.
 */
package com.priribex.cherla_hr.ui.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.data.db.AppDatabase;
import com.priribex.cherla_hr.data.db.DatabaseInitializer;
import com.priribex.cherla_hr.data.db.model.Notification;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationFragment extends Fragment
        implements OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateView and used as the Context for colors, the layout manager, the database and
     * intents.
     */
    private Activity activity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmptyMessage;
    private ImageView ivEmptyImage;
    private LinearLayout llEmptyState;
    private NotificationAdapter adapter;
    /**
     * The list instance the adapter reads; BackgroundTask only clears and refills it.
     */
    private List<Notification> itemList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_recyclerview, container, false);
        // Must be set before initializeViews, which passes activity to ContextCompat and the
        // layout manager.
        activity = getActivity();
        initializeViews(rootView);
        return rootView;
    }

    private void initializeViews(View rootView) {

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // The refresh spinner cycles through these three colors.
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.colorPrimary),
                ContextCompat.getColor(activity, R.color.colorAccent),
                ContextCompat.getColor(activity, R.color.colorGrey));

        swipeRefreshLayout.setOnRefreshListener(this);

        llEmptyState = rootView.findViewById(R.id.ll_empty_state);
        ivEmptyImage = rootView.findViewById(R.id.iv_empty_image);
        tvEmptyMessage = rootView.findViewById(R.id.tv_empty_message);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

        itemList = new ArrayList<>();
        // The fragment is the click listener, and the adapter keeps this exact list.
        adapter = new NotificationAdapter(this, itemList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new task is created on each start because an AsyncTask instance can be executed only
        // once.
        BackgroundTask task = new BackgroundTask();
        task.execute();
    }


    private void updateViews() {

        // Stops the spinner whether the load came from a pull or from onStart.
        swipeRefreshLayout.setRefreshing(false);
        // Notifying before the empty check lets the rows reflect the new contents in both
        // branches.
        adapter.notifyDataSetChanged();

        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(getString(R.string.empty_notifications_msg));
            ivEmptyImage.setImageResource(R.drawable.ic_empty_list);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }

    }


    @Override
    public void onItemClick(View view, int position) {

        // NotificationUtils maps the stored notification code to the activity that is started.
        Class activityClass = NotificationUtils.getActivityClass(itemList.get(position).getCode());
        Intent intent = new Intent(activity, activityClass);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // A fresh task is needed for every refresh, since an executed AsyncTask cannot run again.
        BackgroundTask task = new BackgroundTask();
        task.execute();
    }


    /**
     * Reloads all stored notifications from the database off the main thread.
     */
    class BackgroundTask extends AsyncTask<Void, Void, List<Notification>> {

        @Override
        protected List<Notification> doInBackground(Void... voids) {

            // Runs on a worker thread, so the database read stays off the main thread. The list the
            // adapter reads is left to onPostExecute.
            AppDatabase database = AppDatabase.getAppDatabase(activity);
            // The returned list goes to onPostExecute.
            return DatabaseInitializer.getAllNotifications(database);
        }

        @Override
        protected void onPostExecute(List<Notification> list) {
            super.onPostExecute(list);
            // onPostExecute runs on the main thread, where views and the adapter's list may be
            // updated.
            itemList.clear();
            itemList.addAll(list);
            updateViews();
        }
    }


    /**
     * Inner adapter that binds each Notification's title, body and relative time into a row of
     * screen_notification.
     */
    class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

        private OnItemClickListener listener;
        private List<Notification> list;

        NotificationAdapter(OnItemClickListener listener, List<Notification> list) {
            this.listener = listener;
            this.list = list;
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.screen_notification, parent, false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {

            // Reads from the shared list, so it sees whatever BackgroundTask last loaded.
            Notification notification = list.get(position);

            holder.tvTitle.setText(notification.getTitle());
            holder.tvBody.setText(notification.getBody());

            // The stored time is passed to Date as milliseconds since the epoch, and AppDate turns
            // it into the text shown in tvTime.
            AppDate appDate = new AppDate(new Date(notification.getTime()));
            String time = appDate.getTimeSpan();
            holder.tvTime.setText(time);


        }

        @Override
        public int getItemCount() {
            // The row count follows the shared list's size.
            return list.size();
        }

        /**
         * Looks up the three text views once per holder so binding does not search the layout
         * again.
         */
        class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView tvTitle;
            TextView tvTime;
            TextView tvBody;

            NotificationViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tv_title);
                tvTime = itemView.findViewById(R.id.tv_time);
                tvBody = itemView.findViewById(R.id.tv_body);

                // Makes the whole row clickable, not just one of its text views.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION (-1) while the item's layout is pending; such a
                // tap is ignored.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
