package com.galletor.galletor;

import android.content.Context;
import android.widget.TextView;

/**
 * A text element that shows the current date and time; Timers sets its text every second from Format.
 */
public class DateTimeView extends TextView {
    /** A SimpleDateFormat pattern, e.g. "HH:mm" or "EEEE d MMMM". */
    public String Format = "";

    public DateTimeView(Context context) {
        super(context);
    }
}
