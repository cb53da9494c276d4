/*
 * Whenever a broadcast arrives, logs it and starts MainActivity. NEW_TASK is needed to start an
 * activity from a receiver's context, and CLEAR_TASK drops any activities already in that task.
 */
package com.galletor.galletor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TEOSLOGGING", "Boot completed");

        Intent startServiceIntent = new Intent(context, MainActivity.class);
        startServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startServiceIntent);

    }
}
