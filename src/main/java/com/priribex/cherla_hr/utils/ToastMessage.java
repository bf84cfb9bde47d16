/*
 * Shows a long toast with a custom layout pinned across the top of the screen, with its icon and
 * background colour chosen by a level constant. The message text is set the same way for every
 * level.
 */
package com.priribex.cherla_hr.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priribex.cherla_hr.R;

/**
 * A Custom Toast Message for all types.
 */

public class ToastMessage {

    /**
     * Levels are plain ints compared with ==, and 5 has no constant. A level that matches none
     * keeps the icon and background from the layout file.
     */
    public static int SUCCESS = 1;
    public static int WARNING = 2;
    public static int ERROR = 3;
    public static int INFO = 4;
    public static int STOCK = 6;
    public static int THEME = 7;

    public static void onToast(Context context, String message, int level) {
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout parameters on the root element in the XML are not
        // applied.
        View view = inflater.inflate(R.layout.content_custom_toast, null, false);

        toast.setView(view);

        TextView messageText = view.findViewById(R.id.toast_message);
        ImageView messageIcon = view.findViewById(R.id.toast_icon);
        LinearLayout layout = view.findViewById(R.id.toast_layout);

        // TOP with FILL_HORIZONTAL stretches the toast to the full width at the top edge, and the
        // zero offsets and margins keep it flush.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setMargin(0, 0);


        if (level == SUCCESS) {

            messageIcon.setImageResource(R.drawable.ic_check);
            layout.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));

        } else if (level == WARNING) {

            messageIcon.setImageResource(R.drawable.ic_pan_tool);
            layout.setBackgroundColor(context.getResources().getColor(R.color.colorOrange));

        } else if (level == ERROR) {

            messageIcon.setImageResource(R.drawable.ic_clear);
            layout.setBackgroundColor(context.getResources().getColor(R.color.colorRed));

        } else if (level == INFO) {

            messageIcon.setImageResource(R.drawable.ic_info);
            layout.setBackgroundColor(context.getResources().getColor(R.color.colorIndigo));

        } else if (level == STOCK) {

            messageIcon.setImageResource(R.drawable.ic_info);
            layout.setBackgroundColor(context.getResources().getColor(R.color.colorBlueGrey));

        } else if (level == THEME) {

            messageIcon.setImageResource(R.drawable.ic_stat_ic_notification);
            layout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));

        }

        messageText.setText(message);

        toast.show();

    }
}
