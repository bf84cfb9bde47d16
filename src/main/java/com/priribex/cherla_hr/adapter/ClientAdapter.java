/*
 * Shows client records as rows with name and address, using the same row layout as
 * ContactsAdapter. Unlike the other adapters, a tap passes both the tapped view and its adapter
 * position to an OnItemClickListener. The ArrayList is kept as passed, so the row count and
 * content follow whatever the caller's list holds.
 */
package com.priribex.cherla_hr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.ClientItem;

import java.util.ArrayList;

public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.ClientViewHolder> {

    private OnItemClickListener listener;
    private ArrayList<ClientItem> arrayList;


    public ClientAdapter(OnItemClickListener listener, ArrayList<ClientItem> arrayList) {
        this.listener = listener;
        this.arrayList = arrayList;
    }

    @Override
    public ClientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screen_contact, parent, false);
        return new ClientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClientViewHolder holder, int position) {
        ClientItem item = arrayList.get(position);
        holder.tvName.setText(item.getName());
        // The address goes into the details slot, which ContactsAdapter fills with an email.
        holder.tvDetails.setText(item.getAddress());
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }


    class ClientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvName;
        TextView tvDetails;


        ClientViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDetails = itemView.findViewById(R.id.tv_details);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The tapped view goes along with the position so the listener can tell where the tap
            // came from; the position may be NO_POSITION during removal.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
