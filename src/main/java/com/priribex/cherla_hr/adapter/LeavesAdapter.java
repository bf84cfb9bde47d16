/*
 * Shows an employee's own leave applications as rows with reason, duration, status and applied
 * date, using the screen_leave layout. Each bind reads one LeaveItem from the list passed to the
 * constructor, which is kept by reference. The applied date is parsed and reformatted through
 * DateTimeFormat. A tap sends the row's adapter position to the OnClickListener.
 */
package com.priribex.cherla_hr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.LeaveItem;
import com.priribex.cherla_hr.utils.DateTimeFormat;

import java.util.Date;
import java.util.List;

public class LeavesAdapter extends RecyclerView.Adapter<LeavesAdapter.LeaveViewHolder> {

    private OnClickListener listener;
    private List<LeaveItem> itemList;


    public LeavesAdapter(OnClickListener listener, List<LeaveItem> itemList) {
        this.listener = listener;
        this.itemList = itemList;
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screen_leave, parent, false);
        return new LeaveViewHolder(view);
    }


    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int position) {
        LeaveItem item = itemList.get(position);
        holder.tvLeaveReason.setText(item.getReasonToApply());
        // String.valueOf turns the duration into text; if a numeric value went straight to
        // setText(int), it would be taken as a string resource id and fail to resolve. For
        // example, a duration of 3 shows as "3".
        holder.tvDays.setText(String.valueOf(item.getDuration()));
        holder.tvStatus.setText(item.getStatus());
        // Parsing with getDateType and formatting with getDate turns the stored date string into
        // the display form shared with LeaveRequestAdapter.
        Date date = DateTimeFormat.getDateType(item.getAppliedDate());
        holder.tvAppliedDate.setText(DateTimeFormat.getDate(date));
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


    class LeaveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvLeaveReason;
        private TextView tvDays;
        private TextView tvAppliedDate;
        private TextView tvStatus;


        LeaveViewHolder(View itemView) {
            super(itemView);
            tvLeaveReason = itemView.findViewById(R.id.tv_leave_reason);
            tvDays = itemView.findViewById(R.id.tv_days);
            tvAppliedDate = itemView.findViewById(R.id.tv_applied_date);
            tvStatus = itemView.findViewById(R.id.tv_status);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // A tap on the whole row sends the position on, which may be NO_POSITION (-1) during
            // removal.
            listener.onClick(getAdapterPosition());
        }
    }
}
