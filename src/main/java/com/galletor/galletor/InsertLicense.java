/*
 * Shows a full-screen information screen with version text and the device's IPv4 address, sized to
 * the window dimensions held in Presentation. Before creation it forces the screen orientation
 * when the player setting differs from what the display reports. Each exit from the screen,
 * whether the options menu, the back key or the long-press corner gesture in Helper.CheckOnTouch,
 * opens AppSettings in a fresh task.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galletor.galletor.models.Player;

public class InsertLicense extends Activity implements View.OnTouchListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int ScreenOrientation = Player.get().ScreenOrientation;
        int WindowManagerOrientation = Helper.GetScreenOrientation(getWindowManager());
        // Only player values 1 and 3 lead to a request. Other mismatched values leave the
        // orientation to the system.
        if (WindowManagerOrientation != ScreenOrientation)
        {
            if (ScreenOrientation == 1) { // Portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (ScreenOrientation == 3)  { // Reverse Portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        }

        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.insert_license);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.insertLicenseActivity);
        // The root layout takes the dimensions stored in Presentation, which may be swapped for
        // manually rotated screens, instead of filling its parent.
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(Presentation.get().WindowWidth, Presentation.get().WindowHeight);
        layout.setLayoutParams(llp);
        layout.setOnTouchListener(this);

        TextView versionNumberText = (TextView) findViewById(R.id.ShowVersionNumber);
        versionNumberText.setText(String.format("version : %s", "5.372"));

        TextView IpAddressText = (TextView) findViewById(R.id.IpAddressShow);
        // Shows the first non-loopback IPv4 address, or an empty value when none is found.
        IpAddressText.setText(String.format("IP address : %s", InternetHelper.getIPAddress(true)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onOptionsItemSelected handles.
        menu.add(0, 0, 0, "Settings");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent intent = new Intent(this, AppSettings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens settings instead of leaving, and CLEAR_TASK with NEW_TASK drops the current
        // task so this screen is not returned to.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, AppSettings.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reapplies the full-screen flags on every touch, then lets the shared gesture check
        // decide whether to open settings. Its true result consumes the event.
        Helper.SetActivityFullscreen(this);
        return Helper.CheckOnTouch(v, event, this);
    }
}
