/*
 * A plain View subclass that adds no drawing or behavior of its own.
 */
package com.galletor.galletor;

import android.content.Context;
import android.view.View;

public class FindOtherRoomsBg extends View {

    public FindOtherRoomsBg(Context context) {
        super(context);
    }
}
