/*
 * Binds each ticket to a row showing its number, problem, address and a two-line timestamp. Row
 * clicks go to the OnItemClickListener with the clicked view and the adapter position. The list is
 * stored by reference, not copied, so the caller changes what is shown by changing that list and
 * notifying the adapter.
 */
package com.priribex.cherla_hr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.TicketItem;

import java.util.List;

/**
 * Adapter class displaying the list of the tickets
 * Each item in the list is represented by the class {@link TicketItem}
 */

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    private OnItemClickListener listener;
    private List<TicketItem> itemList;

    /**
     * Constructor for handling the data objects for the adapter
     * @param listener {@link OnItemClickListener}
     * @param itemList list of {@link TicketItem}
     */
    public TicketAdapter(OnItemClickListener listener, List<TicketItem> itemList) {
        this.listener = listener;
        this.itemList = itemList;
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with the parent's context and attachToRoot false, because RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screen_ticket, parent, false);
        return new TicketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TicketViewHolder holder, int position) {

        TicketItem item = itemList.get(position);

        holder.tvTicketNo.setText(item.getTicketNo());
        holder.tvProblem.setText(item.getProblem());
        holder.tvAddress.setText(item.getAddress());

        // The raw time is parsed with the same pattern the other adapters use. The calendar date
        // and the time are joined by a newline, so the view shows the date above the time.
        AppDate appDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", item.getTime());
        String time = appDate.getCalenderDate() + "\n" + appDate.getTime();
        holder.tvTime.setText(time);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    class TicketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvTicketNo;
        TextView tvProblem;
        TextView tvTime;
        TextView tvAddress;

        TicketViewHolder(View itemView) {
            super(itemView);

            tvTicketNo = itemView.findViewById(R.id.tv_ticket_no);
            tvProblem = itemView.findViewById(R.id.tv_problem);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvAddress = itemView.findViewById(R.id.tv_address);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION while the adapter's data is changing.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
