/*
 * Shows event records as rows with a name and a date and sends the adapter position of a tapped
 * row to an OnClickListener. Rows use the content_events layout, and each bind copies two strings
 * from the item into the holder's text views.
 */
package com.priribex.cherla_hr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.EventItem;

import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {

    private OnClickListener listener;
    private List<EventItem> itemList;


    public EventsAdapter(OnClickListener listener, List<EventItem> itemList) {
        this.listener = listener;
        this.itemList = itemList;
    }


    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_events, parent, false);
        return new EventViewHolder(view);
    }


    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        EventItem item = itemList.get(position);
        // Unlike the attendance and leave adapters, the date string is shown as stored, with no
        // parsing or reformatting through DateTimeFormat.
        holder.tvDetails.setText(item.getDate());
        holder.tvName.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


    class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvName;
        TextView tvDetails;


        EventViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            // The details field is bound to the tv_date view, which is why the event date ends up
            // in tvDetails.
            tvDetails = itemView.findViewById(R.id.tv_date);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            listener.onClick(getAdapterPosition());
        }
    }
}
