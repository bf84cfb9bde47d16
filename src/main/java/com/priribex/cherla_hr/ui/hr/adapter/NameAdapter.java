/*
 * Adapter that shows each Technician's name in an R.layout.screen_name row and reports taps on a
 * row to the OnItemClickListener with the row's view and adapter position.
 */
package com.priribex.cherla_hr.ui.hr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.ui.hr.model.Technician;

import java.util.ArrayList;

public class NameAdapter extends RecyclerView.Adapter<NameAdapter.NameViewHolder> {

   /**
    * The caller's list is stored without copying, so a caller that changes it must notify the
    * adapter before the next layout.
    */
   private ArrayList<Technician> arrayList;
    private OnItemClickListener listener;

    public NameAdapter(OnItemClickListener listener, ArrayList<Technician> arrayList) {
        this.listener = listener;
        this.arrayList = arrayList;
    }

    @Override
    public NameViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {

                View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.screen_name, parent, false);
        return new NameViewHolder(view);
    }

    @Override
    public void onBindViewHolder( NameViewHolder holder, int position) {

        Technician technician = arrayList.get(position);
        holder.tvName.setText(technician.getName());
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * The view holder is an inner class so that its click handler can reach the adapter's
     * listener.
     */
    class NameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvName;

        NameViewHolder( View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the row's data
            // changed before the next layout, so the listener receives that value as given.
            listener.onItemClick(view, getAdapterPosition());
        }
    }
}
