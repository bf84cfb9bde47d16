/*
 * Shows quotations as rows with customer name, customer address and a formatted time, using the
 * screen_quotation layout. Each bind reads one QuotationItem from the ArrayList given to the
 * constructor, which is kept by reference, so later changes to it show up after the adapter is
 * notified. A tap anywhere on a row sends that row's adapter position to the OnClickListener.
 */
package com.priribex.cherla_hr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.QuotationItem;
import com.priribex.cherla_hr.utils.DateTimeFormat;

import java.util.ArrayList;
import java.util.Date;

public class QuotationAdapter extends RecyclerView.Adapter<QuotationAdapter.QuotationViewHolder> {

    private OnClickListener listener;
    /**
     * Kept by reference from the constructor and read by both getItemCount and onBindViewHolder.
     */
    private ArrayList<QuotationItem> arrayList;


    public QuotationAdapter(OnClickListener listener, ArrayList<QuotationItem> arrayList) {
        this.listener = listener;
        this.arrayList = arrayList;
    }

    @Override
    public QuotationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screen_quotation, parent, false);
        return new QuotationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QuotationViewHolder holder, int position) {
        QuotationItem item = arrayList.get(position);
        // Name and address strings are copied straight into their views with no formatting.
        holder.tvCustomerName.setText(item.getCustomerName());
        holder.tvCustomerAddress.setText(item.getCustomerAddress());
        // The time is read with parseRequestDateTime, not getDateType as in the other adapters, and
        // is then formatted with getDate.
        Date date = DateTimeFormat.parseRequestDateTime(item.getTime());
        // Only the date part from getDate is shown, even though the source value holds a date and
        // time.
        holder.tvTime.setText(DateTimeFormat.getDate(date));
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }


    class QuotationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvCustomerName;
        private TextView tvCustomerAddress;
        private TextView tvTime;


        QuotationViewHolder(View itemView) {
            super(itemView);
            tvCustomerName = itemView.findViewById(R.id.tv_customer_name);
            tvCustomerAddress = itemView.findViewById(R.id.tv_customer_address);
            tvTime = itemView.findViewById(R.id.tv_time);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The position is sent on as is and may be NO_POSITION (-1) if the row is being
            // removed.
            listener.onClick(getAdapterPosition());
        }
    }
}
