/*
 * Shows each scheduled visit with its meeting and scheduled times. For visits with a result it
 * also shows the met time, status label, description, and an address looked up from coordinates.
 * Binding reads the context and status labels stored in onCreateViewHolder. For each non-zero
 * status it starts an AddressBackgroundTask for the row, and the holder keeps that task so a later
 * bind can cancel it. Clicks on the update text and on the address text reach the
 * OnItemClickListener with the clicked view, which lets the receiver tell them apart.
 */
package com.priribex.cherla_hr.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.VisitStatusItem;
import com.priribex.cherla_hr.utils.LocationAddress;

import java.util.ArrayList;

/**
 * Adapter class displaying the list of the Status of each scheduled visit, by the user.
 * Each visit is denoted by the class {@link VisitStatusItem} and is used
 * to update the view according to the scheduled visit
 */
public class VisitStatusAdapter extends RecyclerView.Adapter<VisitStatusAdapter.VisitStatusViewHolder> {

    private ArrayList<VisitStatusItem> arrayList;
    private OnItemClickListener listener;
    private Context context;
    /**
     * Status labels from R.array.status, loaded when a holder is created and indexed by status
     * code minus one.
     */
    private String[] status;

    public VisitStatusAdapter(OnItemClickListener listener, ArrayList<VisitStatusItem> arrayList) {

        this.listener = listener;
        this.arrayList = arrayList;
    }

    @Override
    public VisitStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        status = context.getResources().getStringArray(R.array.status);
        View view = LayoutInflater.from(context).inflate(R.layout.screen_visit_status, parent, false);
        return new VisitStatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VisitStatusViewHolder holder, int position) {

        VisitStatusItem visitStatusItem = arrayList.get(position);

        // Both the meeting time and the scheduled time are shown as the calendar date and the
        // time, separated by a space.
        AppDate normalDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", visitStatusItem.getNormalDate());
        AppDate meetingDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", visitStatusItem.getMeetingTime());
        String meetingTime = meetingDate.getCalenderDate() + " " + meetingDate.getTime();
        holder.tvMeetingOnTime.setText(meetingTime);
        String scheduledTime = normalDate.getCalenderDate() + " " + normalDate.getTime();
        holder.tvScheduledAtTime.setText(scheduledTime);

        int vStatus = visitStatusItem.getStatus();
        // Status 0 means the visit is only scheduled: the met section is hidden and the update
        // action is shown, labelled with the schedule text in indigo. Any other status reverses
        // this visibility, so a recycled row always shows the right section.
        if (vStatus == 0) {
            holder.rlMet.setVisibility(View.GONE);
            holder.tvUpdate.setVisibility(View.VISIBLE);
            holder.tvStatus.setText(context.getString(R.string.schedule));
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorIndigo));
        } else {

            // The met time comes from the visit's own date, which is separate from the normal date
            // used for the scheduled time above.
            AppDate appDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", visitStatusItem.getDate());
            String metAtTime = appDate.getCalenderDate() + " " + appDate.getTime();
            holder.tvMetAtTime.setText(metAtTime);
            holder.tvUpdate.setVisibility(View.GONE);
            holder.rlMet.setVisibility(View.VISIBLE);
            // Status codes are 1-based indices into the status string array
            holder.tvStatus.setText(status[vStatus - 1]);
            holder.tvDescription.setText(visitStatusItem.getDescription());
            // The address is resolved in doInBackground so the lookup stays off the main thread
            // during bind. The result is set in onPostExecute, which runs on the main thread. A
            // lookup still running for the visit this row showed before is cancelled, so its
            // address cannot land in the row after this visit's.
            if (holder.addressTask != null) {
                // cancel(false) does not interrupt a lookup that is already running, but AsyncTask
                // then calls onCancelled instead of onPostExecute, so the stale address is never
                // set.
                holder.addressTask.cancel(false);
            }
            holder.addressTask = new AddressBackgroundTask(holder.tvAddress);
            // Argument order matters: doInBackground reads latitude from index 0 and longitude
            // from index 1.
            holder.addressTask.execute(visitStatusItem.getLatitude(), visitStatusItem.getLongitude());

            // Colours: 1 is orange, 2 teal, 4 blue, and any other non-zero code, such as 3, red.
            if (vStatus == 1) {
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
            } else if (vStatus == 2) {
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTeal));
            } else if (vStatus == 4) {
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorBlue));
            } else {
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
            }
        }

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Resolves the address for a latitude/longitude pair off the main thread
     * and shows it in the given view.
     */
    class AddressBackgroundTask extends AsyncTask<Double, Void, String> {

        /**
         * The address view of the row that started the lookup, captured when the task is created;
         * the result is written there.
         */
        private TextView tvAddress;

        AddressBackgroundTask(TextView tvAddress) {
            this.tvAddress = tvAddress;
        }

        @Override
        protected String doInBackground(Double... params) {

            double latitude = params[0];
            double longitude = params[1];

            // Runs on a worker thread and uses the adapter's context field, which is set once any
            // holder has been created.
            return LocationAddress.getAddress(context, latitude, longitude);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            tvAddress.setText(result);
        }
    }

    class VisitStatusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvStatus;
        TextView tvScheduledAtTime;
        TextView tvMeetingOnTime;
        TextView tvMetAtTime;
        TextView tvDescription;
        TextView tvAddress;
        TextView tvUpdate;
        RelativeLayout rlMet;
        /**
         * The lookup last started for this row, checked and cancelled on each bind with a non-zero
         * status.
         */
        AddressBackgroundTask addressTask;

        VisitStatusViewHolder(View itemView) {
            super(itemView);

            tvStatus = itemView.findViewById(R.id.tv_status);
            tvScheduledAtTime = itemView.findViewById(R.id.tv_scheduled_at_time);
            tvMeetingOnTime = itemView.findViewById(R.id.tv_meeting_on_time);
            tvMetAtTime = itemView.findViewById(R.id.tv_met_at_time);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvAddress = itemView.findViewById(R.id.tv_address);
            tvUpdate = itemView.findViewById(R.id.tv_update);
            rlMet = itemView.findViewById(R.id.rl_met);

            // Only the update and address texts are clickable here, not the whole row.
            tvUpdate.setOnClickListener(this);
            tvAddress.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The position can be RecyclerView.NO_POSITION while the adapter's data is changing.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
