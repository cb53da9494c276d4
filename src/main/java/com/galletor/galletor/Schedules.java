/*
 * Fetches the player's weekly power schedules from a SOAP service and arms one timer for the next
 * command due later today. GetSchedulesFromWebservice runs in the background, replaces
 * Player.get().Schedules with the parsed list sorted by weekday, and then calls ProcessSchedules
 * whether or not the fetch worked. ProcessSchedules keeps only today's entries, orders them by
 * time, and schedules the first one still ahead of the current minute, storing its command in
 * nextCommandToExecute. When the timer fires, the work is posted to the main looper, where
 * executeSchedule switches the screen off for command 2 or on for command 1 and records the result
 * in Player.get().ScreenIsOn.
 */
package com.galletor.galletor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.galletor.galletor.models.Player;

import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Schedules {

    // Objects class
    public static class PlayerSchedules{
        /**
         * Day index from 0 (Sunday) to 6 (Saturday), compared with Calendar.DAY_OF_WEEK minus 1 in
         * ProcessSchedules.
         */
        public int WeekDay;
        /**
         * Sorting uses the full Date, but the decision whether an entry is still to come uses only
         * its hour and minute.
         */
        public Date Time;
        /**
         * executeSchedule acts only on 1 (power on) and 2 (power off); any other value is stored
         * but triggers neither branch.
         */
        public int Command;
        public int SeqNr;
    }
    /**
     * The returned string is a fixed marker; the real effects are the replaced
     * Player.get().Schedules list and the timer armed by ProcessSchedules.
     */
    public static class GetSchedulesFromWebservice extends AsyncTask<String, Void, String>{

        // Web service
        public final String SOAP_ADDRESS = Player.get().UrlProtocol +"://powerservice.signage.example/GetSchedules.asmx";
        public final String OPERATION_NAME = "GetSonyTvSchedules";
        public final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        public final String SOAP_ACTION = "http://tempuri.org/GetSonyTvSchedules";

        @Override
        protected String doInBackground(String... strings){

            // Without DNS the fetch is skipped, and the schedules already held are processed again
            // below.
            if (Helper.TestDNS()) {
                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
                PropertyInfo pi = new PropertyInfo();
                pi.setName("playerId");
                pi.setValue(Player.get().Uid);
                pi.setType(String.class);

                request.addProperty(pi);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Switches ksoap2 to the conventions of .NET services, which the asmx endpoint
                // uses.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                // 3000 ms timeout; a slow server ends in the SocketTimeoutException branch, and
                // the old schedules stay in place.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS, 3000);

                try {
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    SoapObject result = (SoapObject) envelope.getResponse();

                    // Web Service returned data to process
                    if (result != null) {
                        // Set the new schedules list
                        ArrayList<PlayerSchedules> newScheduleResult = new ArrayList();

                        // Iterate through the Web Service result and create new List of schedules
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            // Each child is one schedule record read by position: 0 is the
                            // command, 3 the weekday, 4 the time and 5 the sequence number.
                            SoapObject profile = (SoapObject) result.getProperty(i);
                            PlayerSchedules schedule = new PlayerSchedules();
                            schedule.Command = Integer.valueOf(profile.getProperty(0).toString());
                            schedule.WeekDay = Integer.valueOf(profile.getProperty(3).toString());
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            // The service separates date and time with 'T'; replacing it with a
                            // space lets the pattern match. parse ignores the trailing seconds, so
                            // a value ending in T07:30:00 becomes 07:30 on that date.
                            schedule.Time = formatter.parse(String.valueOf(profile.getProperty(4).toString().replace("T"," ")));
                            schedule.SeqNr = Integer.valueOf(profile.getProperty(5).toString());
                            newScheduleResult.add(schedule);
                        }

                        // Clear schedule list and add web service newly created list
                        // Then sort the list by weekday using a comparator
                        Player.get().Schedules.clear();
                        // The list is swapped only after every record has parsed, so an exception
                        // inside the loop leaves the previous schedules in use.
                        Player.get().Schedules = newScheduleResult;
                        // Collections.sort is stable, so entries on the same weekday keep the
                        // order the service sent.
                        Collections.sort(Player.get().Schedules, new WeekdayComparator());
                        Log.i("TEOSLOGGING", "Found " + Player.get().Schedules.size() + " schedules");
                    }
                }
                catch (SocketTimeoutException e) { Log.e("TEOSLOGGING", "Error getting schedules (timeout): " + e.getMessage()); }
                catch (Exception e) { Log.e("TEOSLOGGING", "Error getting schedules: " + e.getMessage()); }
            }

            // Runs even when the DNS test or the call failed, so a timer is armed from whatever
            // schedules are held.
            Schedules.ProcessSchedules();

            return "Executed";
        }
    }

    /**
     * Reused between calls; it is cleared and refilled with today's entries each time
     * ProcessSchedules runs.
     */
    private static ArrayList<PlayerSchedules> sortSchedulesList = new ArrayList();
    /**
     * Written when a timer is armed and read later by executeSchedule on the main thread; holds
     * the Command as text.
     */
    private static String nextCommandToExecute = "";
    /**
     * Bound to the main looper, so timer callbacks arriving on the Timer's thread run
     * executeSchedule on the main thread.
     */
    private static Handler processSchedulesHandler;
    private static Timer processSchedulesTimer;
    private static TimerTask timerTaskProcessSchedules;

    /**
     * Does nothing when the list is null or empty. Otherwise it arms at most one timer and
     * returns. If no entry for today lies after the current minute, no new timer is created and
     * any earlier one stays as it is.
     */
    public static void ProcessSchedules(){

        if (Player.get().Schedules != null) {
            if (Player.get().Schedules.size() > 0) {

                // Get today's weekday number depending on the current week. The week starts on Sunday.
                Calendar thisCalendar = Calendar.getInstance();
                // DAY_OF_WEEK does not depend on the first day of the week: Sunday is 1 and
                // Saturday is 7. Subtracting 1 gives 0 to 6, so Wednesday (4) becomes 3.
                thisCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
                // Weekday Sunday to Saturday is 0-6
                int today = thisCalendar.get(Calendar.DAY_OF_WEEK) - 1;

                // Clear the list that will hold the sorted list of schedules
                sortSchedulesList.clear();
                // Loop through schedulelist and fill a new list with schedules to run today
                for (int x = 0; x < Player.get().Schedules.size(); x++) {
                    PlayerSchedules sch = Player.get().Schedules.get(x);
                    if (sch.WeekDay == today) {
                        sortSchedulesList.add(sch);
                    }
                }


                // Sort the schedulessList by time
                Collections.sort(sortSchedulesList, new Comparator<PlayerSchedules>() {
                    @Override
                    public int compare(PlayerSchedules o1, PlayerSchedules o2) {
                        return o1.Time.compareTo(o2.Time);
                    }
                });


                // Loop through the list. If the schedule is later today, set it as the command to execute
                for (PlayerSchedules sch : sortSchedulesList){
                    // Create both date objects without date, so they can be used to compare each other
                    DateFormat df = new SimpleDateFormat("HH:mm");
                    Date listDate = null;
                    try {
                        // Formatting to HH:mm and parsing back drops the date and puts both values
                        // on the same day, so compareTo compares only the time of day. For
                        // example, an entry at 07:30 is earlier than a current time of 07:45 and
                        // is skipped.
                        listDate = df.parse(df.format(sch.Time));
                        Date currentTimeDate = df.parse(df.format(new Date()));

                        // The test is strictly greater, so an entry for the current minute counts
                        // as past. Because the list is ordered by time, the first match is the
                        // next command due.
                        if (listDate.compareTo(currentTimeDate) > 0){
                            // Schedule the first command that is still to come today
                            nextCommandToExecute = String.valueOf(sch.Command);
                            // Cancelling the old timer keeps a single pending command; otherwise a
                            // command armed earlier could still fire.
                            if (processSchedulesTimer != null)
                            {
                                processSchedulesTimer.cancel();
                                processSchedulesTimer.purge();
                                processSchedulesTimer = null;
                            }

                            processSchedulesHandler = new Handler(Looper.getMainLooper());
                            processSchedulesTimer = new Timer();

                            timerTaskProcessSchedules = new TimerTask() {
                                @Override
                                public void run() {
                                    // Timer runs its tasks on a background thread; posting to the
                                    // handler moves executeSchedule onto the main thread.
                                    processSchedulesHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            executeSchedule();
                                        }
                                    });
                                }
                            };

                            // Fill the time calendar with today's hour/minute/seconds because it is needed for setting
                            // the timer.
                            Date runAt = thisCalendar.getTime();
                            // thisCalendar still holds the moment this method started, so runAt is
                            // today's date with the entry's hour and minute and keeps the current
                            // milliseconds.
                            runAt.setHours(listDate.getHours());
                            runAt.setMinutes(listDate.getMinutes());
                            // Date is lenient: seconds set to -1 roll back to second 59 of the
                            // previous minute. An entry at 07:30 therefore fires at about
                            // 07:29:59.
                            runAt.setSeconds(-1);
                            // One-shot schedule: the task runs once at runAt.
                            processSchedulesTimer.schedule(timerTaskProcessSchedules, runAt);
                            Log.i("TEOSLOGGING", "Next schedule set to execute today at " + runAt.getHours() + ":" + runAt.getMinutes() + ":" + runAt.getSeconds());
                            // Returning at the first match stops later entries from replacing this
                            // timer.
                            return;
                        }
                    } catch (ParseException e){
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Acts on the shared nextCommandToExecute. The ScreenIsOn checks make a repeated command do
     * nothing; for example, a second "2" while the screen is already off has no effect.
     */
    private static void executeSchedule(){

        Log.i("TEOSLOGGING", "Executing schedule");

        // Power OFF
        if (nextCommandToExecute.equals("2") && Player.get().ScreenIsOn){
            // IsBravia and IsNec are checked separately, so both paths run when both flags are
            // set.
            if (Player.get().IsBravia) {
                SonyPowerIntent(false);
            }
            if (Player.get().IsNec){
                try{
                    Intent necSchedulerServiceIntent = new Intent();
                    // The service in the other package receives the same command string, "2" in
                    // this branch.
                    necSchedulerServiceIntent.putExtra("command", nextCommandToExecute);
                    necSchedulerServiceIntent.setComponent(new ComponentName("com.galletor.tdmnecscheduler", "com.galletor.tdmnecscheduler.NecSchedulingService"));
                    ApplicationExt.getAppContext().startService(necSchedulerServiceIntent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }


            // Set even when neither device flag is set or starting the service failed, because
            // those exceptions are caught above.
            Player.get().ScreenIsOn = false;
        }

        // Power ON
        if (nextCommandToExecute.equals("1") && !Player.get().ScreenIsOn){
            if (Player.get().IsBravia) {
                SonyPowerIntent(true);
            }
            if (Player.get().IsNec){
                try{
                    Intent necSchedulerServiceIntent = new Intent();
                    necSchedulerServiceIntent.putExtra("command", nextCommandToExecute);
                    necSchedulerServiceIntent.setComponent(new ComponentName("com.galletor.tdmnecscheduler", "com.galletor.tdmnecscheduler.NecSchedulingService"));
                    ApplicationExt.getAppContext().startService(necSchedulerServiceIntent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            Player.get().ScreenIsOn = true;
        }

    }

    private static PowerManager mPowerMgr;
    private static PowerManager.WakeLock mWakeLock;
    /**
     * true broadcasts the power-on action and then the reboot action; false broadcasts only the
     * power-off action. A partial wake lock is acquired first, which keeps the CPU running while
     * the broadcasts go out.
     */
    public static void SonyPowerIntent(boolean power){

        mPowerMgr = (PowerManager) ApplicationExt.getAppContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PowerCtrl");

        mWakeLock.acquire();

        if (power){
            Intent powerOnIntent = new Intent("com.sony.dtv.b2b.intent.action.POWER_ON");
            ApplicationExt.getAppContext().sendBroadcast(powerOnIntent);
            RebootSonyDisplay();
        } else {
            Intent powerOffIntent = new Intent("com.sony.dtv.b2b.intent.action.POWER_OFF");
            ApplicationExt.getAppContext().sendBroadcast(powerOffIntent);
        }
    }
    public static void RebootSonyDisplay(){
        Intent rebootIntent = new Intent("com.sony.dtv.b2b.intent.action.REBOOT");
        ApplicationExt.getAppContext().sendBroadcast(rebootIntent);
    }

    // Comparator
    public static class WeekdayComparator implements Comparator<PlayerSchedules> {
        @Override
        public int compare(PlayerSchedules o1, PlayerSchedules o2) {
            // Subtraction cannot overflow for weekdays from 0 to 6, and the ascending result puts
            // Sunday (0) first.
            return (o1.WeekDay - o2.WeekDay);
        }
    }
}
