/*
 * Shows contact records as rows of name and email in the shared contact row layout and sends the
 * adapter position of a tapped row to an OnClickListener. The list is kept by reference, so the
 * row count and bound data reflect the caller's list at bind time.
 */
package com.priribex.cherla_hr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.ContactItem;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    private OnClickListener listener;
    private List<ContactItem> itemList;


    public ContactsAdapter(OnClickListener listener, List<ContactItem> itemList) {
        this.listener = listener;
        this.itemList = itemList;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screen_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        ContactItem item = itemList.get(position);
        holder.tvName.setText(item.getName());
        // The email fills the generic details view; ClientAdapter puts an address in the same
        // slot.
        holder.tvDetails.setText(item.getEmail());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvName;
        TextView tvDetails;


        ContactViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDetails = itemView.findViewById(R.id.tv_details);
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
