/*
 * Settings screen built from an XML preference resource plus a custom layout. The layout shows the
 * app version, IP address and server domain. Both buttons change background on focus, and on TV
 * devices Back restarts the app instead of leaving the screen.
 */
package com.galletor.galletor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galletor.galletor.models.Player;

import java.util.Date;

public class AppSettings extends PreferenceActivity
{

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Preferences are added before setContentView. The layout supplies the info text and buttons
    // looked up below.
    addPreferencesFromResource(R.xml.settings);

    setContentView(R.layout.settings);

    // If reading the package info or building the text fails, the exception is ignored and the
    // info view keeps its layout text.
    try {
      TextView appTV = (TextView) findViewById(R.id.AppInfo);
      String VersionName = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
      appTV.setText("TEOS Signage App v" + VersionName
              + "\nIP Address: " + InternetHelper.getIPAddress()
              + "\nTEOS Manage Domain: " + Player.get().DomainName);
    } catch(Exception ex) {
      //do nothing
    }

    // One listener is shared by both buttons: dark grey while focused, black otherwise.
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          v.setBackgroundColor(Color.parseColor("#383838"));
        } else {
          v.setBackgroundColor(Color.parseColor("#000000"));
        }
      }
    };

    Button exitAppButton = (Button) findViewById(R.id.exitAppButton);
    exitAppButton.setOnFocusChangeListener(focusChangeListener);
    Button doneButton = (Button) findViewById(R.id.saveSettingsButton);
    doneButton.setOnFocusChangeListener(focusChangeListener);
  }

  public void reloadMainActivity(View view) {
    Log.w("TEOSLOGGING", "Reloading main activity");
    // The restart is left entirely to Helper.DoRestart.
    Helper.DoRestart(this);
  }

  public void exitApp(View view) {
    android.content.SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(ApplicationExt.getAppContext()).edit();
    // Stores the exit time in milliseconds since the epoch. commit writes synchronously, so the
    // value is saved before System.exit ends the process.
    prefEditor.putLong("LastExitAppDate", (new Date()).getTime());
    prefEditor.commit();
    System.exit(2);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only TV devices restart on Back. Other keys, and every key on other devices, get default
    // handling, which for Back closes the activity.
    if (Helper.IsTvDevice()) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        Log.w("TEOSLOGGING", "Restarting from app settings menu");
        Helper.DoRestart(this);
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }
}
