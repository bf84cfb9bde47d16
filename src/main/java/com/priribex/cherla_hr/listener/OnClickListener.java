package com.priribex.cherla_hr.listener;

/**
 * Receives a tap on a list row. Adapters pass the row's adapter position, which can be
 * RecyclerView.NO_POSITION (-1) while the row is being removed.
 */
public interface OnClickListener {

    void onClick(int position);
}
