/*
 * Shows attendance records as RecyclerView rows, turning each record's date string into day and
 * month labels and picking a row style from its status code. onCreateViewHolder inflates the row
 * and also stores the parent's context, which onBindViewHolder then reads for colors and strings,
 * so binding relies on a holder having been created first. A tap on a row sends the holder's
 * adapter position to the listener given to the constructor.
 */
package com.priribex.cherla_hr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.AttendanceItem;
import com.priribex.cherla_hr.utils.DateTimeFormat;

import java.util.Date;
import java.util.List;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.AttendanceViewHolder> {

    /**
     * Set only in onCreateViewHolder and read in onBindViewHolder to resolve colors and strings.
     */
    private Context context;
    private OnClickListener listener;
    private List<AttendanceItem> itemList;


    /**
     * The list is kept by reference, not copied, so the row count and bound data follow the
     * caller's list, and the caller has to notify the adapter after changing it.
     */
    public AttendanceAdapter(OnClickListener listener, List<AttendanceItem> itemList) {
        this.listener = listener;
        this.itemList = itemList;
    }


    @Override
    public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.screen_attendance, parent, false);
        return new AttendanceViewHolder(view);
    }


    @Override
    public void onBindViewHolder(AttendanceViewHolder holder, int position) {
        AttendanceItem item = itemList.get(position);
        // The date is parsed once and reused for both the day label and the month label.
        Date date = DateTimeFormat.getDateType(item.getDate());
        holder.tvDate.setText(DateTimeFormat.getDay(date));
        holder.tvMonth.setText(DateTimeFormat.getMonth(date));
        String status = item.getStatus();
        // A switch on a String throws NullPointerException when status is null. "A", "WO" and "H"
        // become the absent, week off and holiday labels. Any other code is shown as it stands,
        // together with the times block; for example, "P" shows "P" on a white background with the
        // in, out and duration times.
        switch (status) {
            case "A":
                // Every branch sets visibility and background itself because holders are recycled;
                // without that, a row last bound as present would keep its times block showing.
                holder.llPresent.setVisibility(View.GONE);
                holder.llContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTileDay));
                holder.tvStatus.setText(context.getString(R.string.absent));
                break;
            case "WO":
                holder.llPresent.setVisibility(View.GONE);
                holder.llContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground));
                holder.tvStatus.setText(context.getString(R.string.week_off));
                break;
            case "H":
                holder.llPresent.setVisibility(View.GONE);
                holder.llContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGlassTransparent));
                holder.tvStatus.setText(context.getString(R.string.holiday));
                break;
            default:
                // Only this branch fills the in, out and duration fields, so the hidden times
                // block in the other branches may still hold old text.
                holder.tvStatus.setText(status);
                holder.llPresent.setVisibility(View.VISIBLE);
                holder.llContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
                holder.tvInTime.setText(item.getInTime());
                holder.tvOutTime.setText(item.getOutTime());
                holder.tvDuration.setText(item.getDuration());
                break;

        }
    }


    @Override
    public int getItemCount() {
        return itemList.size();
    }


    class AttendanceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout llContainer;

        TextView tvDate;
        TextView tvMonth;
        TextView tvStatus;
        LinearLayout llPresent;
        TextView tvInTime;
        TextView tvOutTime;
        TextView tvDuration;


        AttendanceViewHolder(View itemView) {
            super(itemView);

            tvDate = itemView.findViewById(R.id.tv_date);
            tvMonth = itemView.findViewById(R.id.tv_month);
            tvStatus = itemView.findViewById(R.id.tv_status);

            llPresent = itemView.findViewById(R.id.ll_present);
            tvInTime = itemView.findViewById(R.id.tv_in_time);
            tvOutTime = itemView.findViewById(R.id.tv_out_time);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            // The container is found under the id rl_container even though it is held as a
            // LinearLayout.
            llContainer = itemView.findViewById(R.id.rl_container);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and that value is passed on unchanged.
            listener.onClick(getAdapterPosition());
        }
    }
}
