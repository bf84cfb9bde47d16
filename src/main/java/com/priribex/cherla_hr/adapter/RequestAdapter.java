package com.priribex.cherla_hr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.data.network.model.AttendanceRequest;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.utils.DateTimeFormat;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

/**
 * Adapter class displaying a list of requests.
 * Each item in the list is represented by the class AttendanceRequest
 * and is passed as the instance object.
 */
public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.RequestViewHolder> {

    private List<AttendanceRequest> itemList;
    private OnClickListener listener;
    private Context context;

    /**
     * Constructor to handle data objects for the adapter.
     * @param listener The reference for the interface {@link OnClickListener}
     * @param itemList The list of objects with each item in the list represented by
     *                 the class {@link AttendanceRequest}
     */
    public RequestAdapter(OnClickListener listener, List<AttendanceRequest> itemList) {
        this.listener = listener;
        this.itemList = itemList;
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is captured when the first holder is created, which always happens before
        // any bind, so onBindViewHolder can use it for colour lookups.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.screen_attendance_notification, parent, false);
        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RequestViewHolder holder, int position) {

        AttendanceRequest item = itemList.get(position);

        holder.tvName.setText(item.getName());
        holder.tvDepartment.setText(item.getDepartment());
        holder.tvReason.setText(item.getReason());
        // parseRequestDateTime turns the raw request time into a Date, and only its time of day is
        // shown in the row.
        Date date = DateTimeFormat.parseRequestDateTime(item.getTime());
        holder.tvTime.setText(DateTimeFormat.getTime(date));
        Picasso.get().load(item.getImage()).into(holder.ivImage);

        // Status 0 gets a white background and every other status shares the background colour.
        // Both branches set a colour because a recycled row would otherwise keep the previous
        // item's colour.
        if (item.getStatus() == 0) {
            holder.rlContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
        } else {
            holder.rlContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground));
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    class RequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

        TextView tvName;
        TextView tvDepartment;
        TextView tvReason;
        TextView tvTime;
        ImageView ivImage;
        RelativeLayout rlContainer;

        RequestViewHolder(View itemView) {
            super(itemView);

            rlContainer = itemView.findViewById(R.id.rl_container);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDepartment = itemView.findViewById(R.id.tv_department);
            tvReason = itemView.findViewById(R.id.tv_reason);
            tvTime = itemView.findViewById(R.id.tv_time);
            ivImage = itemView.findViewById(R.id.iv_image);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the data is changing,
            // so the listener has to handle -1 before indexing the list.
            listener.onClick(getAdapterPosition());
        }

    }

}
