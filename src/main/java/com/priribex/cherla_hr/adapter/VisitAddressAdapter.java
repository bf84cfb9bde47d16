/*
 * Lists visited client sites with the visit time, client name, description and a coloured status
 * label. onCreateViewHolder stores the parent's context and loads the status strings from
 * resources. onBindViewHolder then indexes those strings by each visit's status code and chooses a
 * colour, so holders must exist before binding, which RecyclerView ensures. Row clicks reach the
 * OnItemClickListener with the view and the adapter position.
 */
package com.priribex.cherla_hr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.VisitedAddress;

import java.util.ArrayList;

/**
 * Adapter class displaying the list of the sites,
 * each site is represented by the class {@link VisitedAddress}
 */

public class VisitAddressAdapter extends RecyclerView.Adapter<VisitAddressAdapter.VisitedAddressViewHolder> {

    private ArrayList<VisitedAddress> arrayList;
    private OnItemClickListener listener;
    private Context context;
    /**
     * Labels from R.array.status, reloaded each time a holder is created and read during binding.
     */
    private String[] status;

    /**
     * Constructor for handling the data objects for the adapter
     * @param listener The reference to the {@link OnItemClickListener} interface
     * @param arrayList List of the visited addresses by the user
     */
    public VisitAddressAdapter(OnItemClickListener listener, ArrayList<VisitedAddress> arrayList) {
        this.listener = listener;
        this.arrayList = arrayList;
    }

    @Override
    public VisitedAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        status = context.getResources().getStringArray(R.array.status);
        View view = LayoutInflater.from(context).inflate(R.layout.screen_address, parent, false);
        return new VisitedAddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VisitedAddressViewHolder holder, int position) {

        VisitedAddress visitedAddress = arrayList.get(position);
        // Only the time part of the parsed visit time is shown in this row.
        AppDate appDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", visitedAddress.getTime());
        int vStatus = visitedAddress.getStatus();
        holder.tvTime.setText(appDate.getTime());
        holder.tvTitle.setText(visitedAddress.getClientName());
        holder.tvDescription.setText(visitedAddress.getDescription());
        // Status codes are 1-based indices into the status string array
        holder.tvStatus.setText(status[vStatus - 1]);

        // The colour follows the same code: 1 is orange, 2 teal, and any other code red. For
        // example, status 2 shows status[1] in teal. Every branch sets a colour, so a recycled row
        // never keeps the previous visit's colour.
        if (vStatus == 1) {
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
        } else if (vStatus == 2) {
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTeal));
        } else {
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class VisitedAddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvTitle;
        TextView tvDescription;
        TextView tvTime;
        TextView tvStatus;

        VisitedAddressViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvStatus = itemView.findViewById(R.id.tv_status);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The position can be RecyclerView.NO_POSITION while the adapter's data is changing.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
