/*
 * An empty RelativeLayout whose constructor only passes the context to its superclass.
 */
package com.galletor.galletor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class UsePlayListDuration extends RelativeLayout {

    public UsePlayListDuration(Context context) {
        super(context);
    }
}
