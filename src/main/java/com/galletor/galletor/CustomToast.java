/*
 * Shows the given text in the custom_toast layout at the bottom of the screen. The long and short
 * public wrappers both hand off to the private overload. The Activity is used only to inflate the
 * layout, while the Toast itself is created on the application context.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {

    public static void ShowToast(Activity ctx, String txt) {
        ShowToast(ctx, txt, Toast.LENGTH_LONG);
    }

    public static void ShowShortToast(Activity ctx, String txt) {
        ShowToast(ctx, txt, Toast.LENGTH_SHORT);
    }

    private static void ShowToast(Activity ctx, String txt, int length) {
        // Create layout inflater object to inflate the custom_toast layout
        LayoutInflater inflater = ctx.getLayoutInflater();

        //  Use the custom_toast layout for the toast
        View toastRoot = inflater.inflate(R.layout.custom_toast, (ViewGroup) ctx.findViewById(R.id.custom_toast_container));

        // The layout must contain a TextView with id text, or setText fails with a
        // NullPointerException.
        TextView toastText = toastRoot.findViewById(R.id.text);
        toastText.setText(txt);

        Toast toast = new Toast(ApplicationExt.getAppContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(length);
        toast.setView(toastRoot);

        toast.show();
    }

}
