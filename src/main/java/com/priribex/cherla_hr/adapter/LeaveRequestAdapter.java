/*
 * Shows leave requests as rows with the requester's name, a reformatted applied date and the
 * reason. onCreateViewHolder stores the parent context and inflates the leave notification row.
 * onBindViewHolder parses each item's applied date string and formats it for display. A tap sends
 * the holder's adapter position to the OnClickListener given at construction.
 */
package com.priribex.cherla_hr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.LeaveRequest;
import com.priribex.cherla_hr.utils.DateTimeFormat;

import java.util.List;

public class LeaveRequestAdapter extends RecyclerView.Adapter<LeaveRequestAdapter.RequestViewHolder> {

    /**
     * Overwritten on every bind, so it only ever holds the applied date of the most recently bound
     * row, not of any particular position.
     */
    private String appliedDate;
    private Context context;
    private OnClickListener listener;
    private List<LeaveRequest> itemList;


    public LeaveRequestAdapter(OnClickListener listener, List<LeaveRequest> itemList) {
        this.listener = listener;
        this.itemList = itemList;
    }


    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.screen_leave_notification, parent, false);
        return new RequestViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RequestViewHolder holder, int position) {
        // The item is looked up by the position handed in, from a list kept by reference from the
        // constructor.
        LeaveRequest item = itemList.get(position);
        holder.tvName.setText(item.getName());
        appliedDate = item.getApplieddate();
        // The stored string is first parsed into a Date with getDateType and then formatted with
        // getDate, so the row shows the formatted date rather than the raw text.
        holder.tvDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(appliedDate)));
        holder.tvReason.setText(item.getReason());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


    class RequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RelativeLayout rlContainer;

        TextView tvName;
        TextView tvReason, tvDate;


        RequestViewHolder(View itemView) {
            super(itemView);
            rlContainer = itemView.findViewById(R.id.rl_container);

            tvName = itemView.findViewById(R.id.tv_name);
            tvReason = itemView.findViewById(R.id.tv_reason);
            tvDate = itemView.findViewById(R.id.tv_date);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The position may be NO_POSITION (-1) if the row is being removed when the tap
            // arrives.
            listener.onClick(getAdapterPosition());
        }
    }
}
