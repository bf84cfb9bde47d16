/*
 * Shows one row per salesman with name, site-visit count, check-in time and either a check-out
 * time or a not-checked-out notice. onCreateViewHolder stores the parent's context, and
 * onBindViewHolder reads it for colours and strings. Binding therefore relies on a holder being
 * created first, which RecyclerView always does. Clicks on the whole row and on the more icon go
 * to the same OnItemClickListener along with the clicked view, so the receiver tells the two apart
 * by that view.
 */
package com.priribex.cherla_hr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.SalesmanItem;

import java.util.ArrayList;

/**
 * Adapter class displaying the list of the Salesmen
 * with their check-in and check-out times and site visit counts.
 * Each item in the list is represented by the class {@link SalesmanItem}
 */
public class SalesmanAdapter extends RecyclerView.Adapter<SalesmanAdapter.SalesmanViewHolder> {

    private ArrayList<SalesmanItem> arrayList;
    private OnItemClickListener listener;
    /**
     * Set in onCreateViewHolder and read during binding; it stays null until the first holder is
     * created.
     */
    private Context context;

    /**
     * Constructor for handling the data objects for the adapter
     * @param listener {@link OnItemClickListener}
     * @param arrayList {@link SalesmanItem}
     */
    public SalesmanAdapter(OnItemClickListener listener, ArrayList<SalesmanItem> arrayList) {
        this.listener = listener;
        this.arrayList = arrayList;
    }

    @Override
    public SalesmanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.screen_salesman, parent, false);
        return new SalesmanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SalesmanViewHolder holder, int position) {

        SalesmanItem item = arrayList.get(position);
        int status = item.getStatus();

        holder.tvName.setText(item.getName());

        // Both colour branches set a value because rows are recycled: without that, a row once
        // shown in red would stay red for a salesman with 5 or more visits. For example, a count
        // of 4 turns the name red, while 5 uses the dark primary text colour.
        int count = item.getCount();
        holder.tvSiteVisitsCount.setText(String.valueOf(count));
        // Highlight salesmen with fewer than 5 site visits
        if (count < 5) {
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        } else {
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.colorDarkPrimaryText));
        }

        AppDate checkInDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", item.getInTime());
        holder.tvInTime.setText(checkInDate.getTime());

        // Status 1 means still checked in: no out time is parsed, and the out-time view shows the
        // not-checked-out text and is disabled. Any other value labels the row as checked out,
        // enables the view again and shows the parsed out time. Re-enabling matters because a
        // recycled row may still be disabled from an earlier bind.
        if (status == 1) {
            holder.tvStatus.setText(context.getString(R.string.check_in));
            holder.tvOutTime.setText(context.getString(R.string.salesman_not_checkout));
            holder.tvOutTime.setEnabled(false);
        } else {
            holder.tvStatus.setText(context.getString(R.string.check_out));
            holder.tvOutTime.setEnabled(true);
            AppDate checkOutDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", item.getOutTime());
            holder.tvOutTime.setText(checkOutDate.getTime());
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class SalesmanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvName;
        TextView tvStatus;
        TextView tvInTime;
        TextView tvOutTime;
        TextView tvSiteVisitsCount;
        ImageView ivMore;

        SalesmanViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvInTime = itemView.findViewById(R.id.tv_check_in_time);
            tvOutTime = itemView.findViewById(R.id.tv_check_out_time);
            tvSiteVisitsCount = itemView.findViewById(R.id.tv_site_visits_count);

            ivMore = itemView.findViewById(R.id.iv_more);

            itemView.setOnClickListener(this);
            ivMore.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION if the click arrives while the
            // adapter's data is being changed.
            listener.onItemClick(v, getAdapterPosition());
        }
    }

}
