/*
 * Binds a list of Meeting records to rows inflated from the screen_meeting layout, each row
 * showing the meeting's name, address and scheduled time. The adapter keeps the caller's list
 * reference rather than a copy, so the caller must notify the adapter after changing that list. A
 * tap on a row goes to the OnItemClickListener along with the row's current adapter position.
 */
package com.priribex.cherla_hr.ui.marketing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.ui.marketing.model.Meeting;

import java.util.ArrayList;

public class MeetingAdapter extends RecyclerView.Adapter<MeetingAdapter.MeetingViewHolder> {

    private OnItemClickListener listener;
    /**
     * Same list object the caller passed in; changes the caller makes show up after the adapter is
     * notified.
     */
    private ArrayList<Meeting> meetings;

    public MeetingAdapter(
            OnItemClickListener listener,
            ArrayList<Meeting> meetings) {
        this.listener = listener;
        this.meetings = meetings;
    }

    @NonNull
    @Override
    public MeetingViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
            int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.screen_meeting, parent, false);
        return new MeetingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MeetingViewHolder holder,
            int position) {
        Meeting meeting = meetings.get(position);
        // The schedule string is read with the pattern yyyy-MM-dd'T'HH:mm:ss, so the server value
        // is expected in that form.
        AppDate appDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", meeting.getScheduleOn());
        // The date and the time go on separate lines of one TextView.
        String date = appDate.getCalenderDate() + "\n" + appDate.getTime();
        holder.tvName.setText(meeting.getName());
        holder.tvAddress.setText(meeting.getAddress());
        holder.tvTime.setText(date);
    }

    @Override
    public int getItemCount() {
        return meetings.size();
    }

    class MeetingViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView tvName;
        TextView tvAddress;
        TextView tvTime;

        MeetingViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            tvAddress = itemView.findViewById(R.id.tv_address);
            tvTime = itemView.findViewById(R.id.tv_time);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reports where the row is at tap time, not where it was when
            // bound, so it stays right after items are inserted or removed above it.
            listener.onItemClick(view, getAdapterPosition());
        }
    }
}
