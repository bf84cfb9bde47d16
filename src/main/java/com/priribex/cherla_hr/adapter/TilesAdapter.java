/*
 * Fills a list of tiles, each with a label and an image taken from a resource id. Clicks go to an
 * OnClickListener with only the tile's adapter position. The caller maps that position back to its
 * own list of TilesItem to find out which tile was chosen.
 */
package com.priribex.cherla_hr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.TilesItem;

import java.util.List;

/**
 * Adapter class displaying the list of the Tiles, each tile has Image and text
 */
public class TilesAdapter extends RecyclerView.Adapter<TilesAdapter.TilesViewHolder> {

    private List<TilesItem> itemList;
    private OnClickListener listener;

    /**
     *
     * @param listener notified with the position when a tile is clicked
     * @param itemList List of the Tiles, each tile has {@link TilesItem}
     */
    public TilesAdapter(OnClickListener listener, List<TilesItem> itemList) {
        this.listener = listener;
        this.itemList = itemList;
    }

    @Override
    public TilesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screen_tiles, parent, false);
        return new TilesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TilesViewHolder holder, int position) {

        TilesItem item = itemList.get(position);

        holder.tvTilesName.setText(item.getName());
        // getDrawable supplies a resource id, as setImageResource requires, not a Drawable object.
        holder.ivTilesImage.setImageResource(item.getDrawable());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    class TilesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvTilesName;
        ImageView ivTilesImage;

        TilesViewHolder(View itemView) {
            super(itemView);

            tvTilesName = itemView.findViewById(R.id.tv_tiles_text);
            ivTilesImage = itemView.findViewById(R.id.iv_tiles_image);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // No view is passed along, so the listener cannot tell which part of the tile was
            // clicked. The position can be NO_POSITION while the data is changing.
            listener.onClick(getAdapterPosition());
        }
    }

}
