package com.priribex.cherla_hr.listener;

import android.view.View;

/**
 * Receives a tap on a list row together with the tapped view, so a row with several clickable
 * views can tell them apart. The position can be RecyclerView.NO_POSITION (-1).
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
