/*
 * Shows the launching intent's "text" extra in a message box and closes itself after ten seconds.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class AlertOverlayActivity extends Activity {

    private Timer endTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_overlay);

        TextView alertBox = (TextView)findViewById(R.id.AlertMessageBox);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            alertBox.setText(bundle.getString("text"));
        }

        endTimer = new Timer();
        // The Timer calls finish on its own background thread. Without extras, the box keeps
        // whatever text the layout gives it.
        endTimer.schedule(new TimerTask(){ public void run() { finish(); } }, 10*1000);
    }
}
