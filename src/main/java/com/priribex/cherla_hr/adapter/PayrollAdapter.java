/*
 * Shows monthly payroll records as rows with month, year, days worked against total days, and
 * salary paid against total salary. onCreateViewHolder stores the parent context, which
 * onBindViewHolder needs for the currency label string, so a holder must be created before any
 * bind. A tap sends the adapter position to the OnClickListener.
 */
package com.priribex.cherla_hr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.PayrollItem;

import java.util.List;

public class PayrollAdapter extends RecyclerView.Adapter<PayrollAdapter.PayrollViewHolder> {

    private Context context;
    private OnClickListener listener;
    private List<PayrollItem> itemList;


    public PayrollAdapter(OnClickListener listener, List<PayrollItem> itemList) {
        this.listener = listener;
        this.itemList = itemList;
    }


    @Override
    public PayrollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored here because onBindViewHolder uses it through getString and has no other access
        // to resources.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.screen_payroll, parent, false);
        return new PayrollViewHolder(view);
    }


    @Override
    public void onBindViewHolder(PayrollViewHolder holder, int position) {
        PayrollItem item = itemList.get(position);
        holder.tvMonth.setText(item.getMonth());
        holder.tvYear.setText(item.getYear());
        // The two values are joined with " / "; for example, 22 days out of 30 shows as "22 / 30".
        String days = item.getDays() + " / " + item.getTotalDays();
        holder.tvDays.setText(days);
        // Each amount gets the rs string as a prefix and two decimals, so 15000.5 out of 20000
        // shows as "<rs> 15000.50 / <rs> 20000.00". %.2f uses the default locale, so the decimal
        // separator can differ by device, and the getters must return a floating-point or decimal
        // type or format throws IllegalFormatConversionException.
        String salary = context.getString(R.string.rs) + " " + String.format("%.2f", item.getSalary())
                + " / " + context.getString(R.string.rs) + " " + String.format("%.2f", item.getTotalSalary());
        holder.tvSalary.setText(salary);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


    class PayrollViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvMonth;
        TextView tvYear;
        TextView tvDays;
        TextView tvSalary;


        PayrollViewHolder(View itemView) {
            super(itemView);
            tvMonth = itemView.findViewById(R.id.tv_month);
            tvYear = itemView.findViewById(R.id.tv_year);
            tvDays = itemView.findViewById(R.id.tv_days);
            tvSalary = itemView.findViewById(R.id.tv_salary);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The position may be NO_POSITION (-1) when the tapped row is being removed.
            listener.onClick(getAdapterPosition());
        }
    }
}
