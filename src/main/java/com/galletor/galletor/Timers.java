/*
 * Runs the player's recurring work on java.util.Timer schedules whose tasks mostly post onto
 * static Handlers, so loaders, page switches and view updates run on each Handler's looper thread
 * rather than on the timer threads. Start-up goes through the resources check, which polls load
 * flags on every tick and starts loaders and file sync as needed. When nothing is pending it stops
 * itself and either shows the first page or, on a videowall slave, waits for the master. Videowall
 * screens exchange colon-separated UDP multicast messages carrying page index, latency and video
 * position. Timer fields, page-switch flags, latency and the stored context are static and shared
 * across threads.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer2.PlaybackParameters;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.MeetingRoomSolution;
import com.galletor.galletor.models.Player;
import com.galletor.galletor.models.Videowall;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All members are static, so the process has one set of these timers. Each Start method below
 * cancels and replaces its own Timer before it schedules. Repeated calls to one of those methods
 * therefore leave a single schedule running for that feature.
 */
public class Timers {

    /**
     * Set by the resources check on a slave and by StartShowPageTimer, because the listener thread
     * has no Context of its own when it calls SetupPage. It stays null until one of those has run.
     */
    private static Context storedContext;
    /**
     * Handler() binds to the looper of the thread that creates it, and here that is the thread
     * that first loads this class. The page-switch task posts through this queue, and every other
     * Handler field here is bound the same way.
     */
    public static Handler showPageHandler = new Handler();

    // ********* //
    // Variables //
    // ********* //
    private static final String videowallTimeSyncHeader = "TEOS Videowall time sync";
    /**
     * The listener compares the first colon-separated field with equals, so no header may contain
     * a colon. Video sync messages are header:wallId:viewId:position:sendTime. Time sync uses
     * three forms: a request header:wallId:deviceId, a reply header:wallId:deviceId:masterTime,
     * and a latency broadcast header:wallId:-deviceId:latency.
     */
    private static final String videowallVideoSyncHeader = "TEOS Videowall video sync";
    /**
     * Page sync messages have exactly three fields: header:wallId:pageIndex.
     */
    private static final String videowallPageSyncHeader = "TEOS Videowall page sync";
    /**
     * Besides the resources check, this queue runs the master's video position reads, the slave's
     * video adjustments and the listener's SetupPage calls. All of these are therefore serialized
     * with one another.
     */
    private static final Handler checkResourcesLoadedHandler = new Handler();
    private static final Handler checkLicenseHandler = new Handler();
    private static final Handler loadPresentationHandler = new Handler();
    private static final Handler loadScreensaverHandler = new Handler();
    private static final Handler idleCounterHandler = new Handler();
    private static final Handler loadPageDataHandler = new Handler();
    private static final Handler loadEventDrivenDataHandler = new Handler();
    /**
     * Both values are SystemClock.elapsedRealtime readings, which do not jump when the wall clock
     * is changed. -1 means not recorded, and ResumeShowPageTimer acts only when both are set.
     */
    private static long timeShowPageTimerStarted = -1;
    private static long timeShowPageTimerStopped = -1;
    private static final Handler updateMasterpageHandler = new Handler();
    private static final Handler updateDateTimeObjectsHandler = new Handler();
    private static final Handler refreshDatasourcesHandler = new Handler();
    private static final Handler getSchedulesHandler = new Handler();
    private static final Handler processSchedulesHandler = new Handler();
    private static final Handler getCheckinCalendarHandler = new Handler();
    private static final Handler processCheckinCalendarHandler = new Handler();
    private static final Handler checkSonyPowerStateHandler = new Handler();
    private static Timer checkResourcesLoadedTimer;
    private static Timer checkLicenseTimer;
    private static Timer loadPresentationTimer;
    private static Timer loadScreensaverTimer;
    private static Timer idleCounterTimer;
    private static Timer loadPageDataTimer;
    private static Timer loadEventDrivenDataTimer;
    private static Timer showPageTimer;
    /**
     * Becomes true only when the delayed runnable in UpdateDateTimeObjects first runs. From then
     * on the per-second ticks start no further restart watchers.
     */
    private static boolean startRestartWhenActiveInternetConnection = false;
    private static Timer updateMasterpageTimer;
    private static Timer updateDateTimeObjectsTimer;
    private static Timer refreshDatasourcesTimer;
    private static Timer getSchedulesTimer;
    private static Timer processSchedulesTimer;
    private static Timer getCheckinCalendarTimer;
    private static Timer processCheckinCalendarTimer;
    private static TimerTask timerTaskCheckResourcesLoaded;
    private static TimerTask timerTaskCheckLicense;
    private static TimerTask timerTaskLoadPresentation;
    private static TimerTask timerTaskLoadPageData;
    private static TimerTask timerTaskLoadEventDrivenData;
    private static TimerTask timerTaskIdleCounter;
    private static TimerTask timerTaskShowPage;
    private static TimerTask timerTaskUpdateMasterpage;
    private static TimerTask timerTaskUpdateDateTimeObjects;
    private static TimerTask timerTaskRefreshDatasources;
    private static TimerTask timerTaskGetSchedules;
    private static TimerTask timerTaskProcessSchedules;
    private static TimerTask timerTaskGetCheckinCalendar;
    private static TimerTask timerTaskProcessCheckinCalendar;
    /**
     * A shared one-shot reset timer: each page switch accepted from the listener schedules a 3 s
     * task here that clears pageSwitchHandledByPageSync.
     */
    private static final Timer timerResetPageSwitchedByPageSync = new Timer();
    private static TimerTask timerTaskResetPageSwitchedByTimer;
    /**
     * The counterpart for the page timer: a slave's timer-driven switch schedules a 3 s task here
     * that clears pageSwitchHandledByTimer.
     */
    private static final Timer timerResetPageSwitchedByTimer = new Timer();
    /**
     * Not final because a cancelled Timer rejects new tasks with IllegalStateException.
     * StartShowPageTimer therefore cancels this Timer and the backup one and builds fresh ones for
     * every page on the master.
     */
    private static Timer timerSendPageSyncSignal = new Timer();
    private static Timer backupTimerSendPageSyncSignal = new Timer();
    private static TimerTask timerTaskSendTimeSyncSignal;
    /**
     * Carries the slave's repeating time sync request, scheduled once when loading finishes on a
     * slave screen.
     */
    private static final Timer timerSendTimeSyncSignal = new Timer();
    /**
     * Replaced on every call of initTimerTaskSendVideoPositions, so the master runs only one
     * five-second video position broadcast at a time.
     */
    private static Timer timerSendVideoPositions = new Timer();
    /**
     * Stays null until startCheckNfcUnlockTimer runs; the null test there makes the lock tick
     * start only once per process.
     */
    private static Timer timerCheckNfcUnlock = null;
    // Currently shown page duration in ms
    public static int CurrentPageDuration = 10000;
    /**
     * Turns true only on a slave whose resources are loaded. Until then the listener drops page
     * sync messages, so a slave never switches to a page it has not prepared.
     */
    private static boolean readyToProcessPageSyncSignal = false;
    /**
     * Wall-clock ms stamped just before each time sync request is sent; the reply handler
     * subtracts it to get the round trip.
     */
    private static long timeTimeSyncReqSent = -1;
    /**
     * Estimated one-way delay in ms, starting at 100. A slave averages it from its own round
     * trips, and any screen adopts a value broadcast by another slave. The master subtracts it
     * from its page sync send times.
     */
    private static long networkLatency = 100;
    /**
     * Local clock minus master clock in ms after removing the latency; a positive value means this
     * screen's clock is ahead.
     */
    private static long clockOffsetFromMaster = 0;
    /**
     * False until the first accepted round trip. That first sample skips the half-to-double range
     * test, and later samples must pass it.
     */
    private static boolean networkLatencyMeasured = false;
    /**
     * A slave page switch sets one of these two flags for 3 s, and the other path skips its own
     * switch while either is set. The flags are written from the listener thread, the Handler
     * thread and the reset timers.
     */
    static boolean pageSwitchHandledByPageSync = false;
    static boolean pageSwitchHandledByTimer = false;

    // ********* //
    // Functions //
    // ********* //
    public static void StartCheckResourcesLoadedTimer(final Context _context, final Activity _activity, int _checkFrequencySeconds)  // Params: context, Activity, check every x seconds
    {
        // On a videowall the multicast listener thread is started before the first check. It keeps
        // receiving until its socket fails.
        if(Videowall.get().Enabled)
            new Thread(new Timers.VideowallSignalsListenerThread()).start();

        // Cancelling a previous timer keeps repeated calls from running two resource checks side
        // by side.
        if (checkResourcesLoadedTimer != null) {
            checkResourcesLoadedTimer.cancel();
            checkResourcesLoadedTimer.purge();
            checkResourcesLoadedTimer = null;
        }

        checkResourcesLoadedTimer = new Timer();
        // Initialize a new TimerTask object
        initializeTimerTaskCheckResourcesLoaded(_context, _activity);
        // The period is seconds times 1000, so 2 checks every 2000 ms starting at once. A value of
        // 0 or less makes Timer.schedule throw IllegalArgumentException.
        checkResourcesLoadedTimer.schedule(timerTaskCheckResourcesLoaded, 0, _checkFrequencySeconds * 1000); // Start after x milliseconds, and repeat every x milliseconds;
    }

    /**
     * Called from the posted check once all resources are in, which ends the polling. Timer.cancel
     * does not remove a tick already posted to the Handler, so such a tick still runs.
     */
    public static void StopCheckResourcesLoadedTimer() {
        if (timerTaskCheckResourcesLoaded != null) {
            timerTaskCheckResourcesLoaded.cancel();
            timerTaskCheckResourcesLoaded = null;
        }
        
        if (checkResourcesLoadedTimer != null) {
            checkResourcesLoadedTimer.cancel();
            checkResourcesLoadedTimer.purge();
            checkResourcesLoadedTimer = null;
        }
    }

    /**
     * A TimerTask cannot be scheduled twice, so the previous one is cancelled and a fresh one is
     * built on every call.
     */
    public static void initializeTimerTaskCheckResourcesLoaded(final Context _context, final Activity _activity) {
        if (timerTaskCheckResourcesLoaded != null) {
            timerTaskCheckResourcesLoaded.cancel();
            timerTaskCheckResourcesLoaded = null;
        }

        timerTaskCheckResourcesLoaded = new TimerTask() {
            public void run() {
                // The timer thread only posts. Every flag read, loader start and view change below
                // runs on the Handler's thread.
                checkResourcesLoadedHandler.post(new Runnable() {
                    public void run() {
                        Log.w("TEOSLOGGING", "Checking if presentation and pages are loaded");

                        // Start loading IPTV if we have an iptv template and have not yet started loading
                        if (!Presentation.get().IptvTemplate.equals("") && !Iptv.StartedLoadingIPTV) {
                            // A loader is started on every tick for as long as the Started flag
                            // reads false; an empty IptvTemplate means no IPTV is loaded at all.
                            Iptv.TemplatesLoader iptvTemplatesLoader = new Iptv.TemplatesLoader(_context);
                            iptvTemplatesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // Start loading Room Control if we are in room control mode and have not yet started loading
                        if (Presentation.get().IsRemoteControl && !RemoteControl.StartedLoadingRoomControl) {
                            // Room control templates load only in remote control mode, and this
                            // uses the same Started-flag gate as IPTV.
                            RemoteControl.TemplatesLoader remoteControlTemplatesLoader = new RemoteControl.TemplatesLoader(_context);
                            remoteControlTemplatesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // Start loading Survey if we are in survey mode and have not yet started loading
                        if (Presentation.get().IsSurvey && !Survey.StartedLoadingSurvey) {
                            // Survey templates load only in survey mode, with the same
                            // Started-flag gate.
                            Survey.TemplatesLoader surveyTemplatesLoader = new Survey.TemplatesLoader(_context);
                            surveyTemplatesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // The else-if chain waits for one stage at a time, in this order:
                        // presentation, page data, fonts, files, room control, then IPTV. The
                        // final branch runs only when none is pending. The loading messages are
                        // suppressed while a black background for video is shown.
                        if (!GlobalVars.get().PresentationLoaded && !Player.get().hasBlackBackgroundForVideo) {
                            Helper.ShowMessageBox(Translator.GetTranslation("Loading presentation, please wait") + "...");
                        }
                        else if (!GlobalVars.get().PageDataLoaded && !Player.get().hasBlackBackgroundForVideo)
                            Helper.ShowMessageBox(Translator.GetTranslation("Loading pages, please wait") + "...");
                        else if (!GlobalVars.get().FontsLoaded && !Player.get().hasBlackBackgroundForVideo)
                            Helper.ShowMessageBox(Translator.GetTranslation("Loading fonts, please wait") + "...");
                        else if (GlobalVars.get().FilesLoaded == false) {
                            // File sync is started again on every tick until FilesLoaded turns
                            // true. The message appears only before downloading has started.
                            if (GlobalVars.get().StartedDownloadingFiles == false && !Player.get().hasBlackBackgroundForVideo)
                                Helper.ShowMessageBox(Translator.GetTranslation("Loading files, please wait") + "...");

                            // When the thread pool is full, executeOnExecutor throws
                            // RejectedExecutionException. It is logged here and the next tick
                            // tries again.
                            try {
                                FileSync.SynchronizeFiles synchronizeFilesTask = new FileSync.SynchronizeFiles();
                                synchronizeFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _activity);
                            } catch (java.util.concurrent.RejectedExecutionException ex) {
                                Log.e("TEOSLOGGING", "FileSync: could not execute task to synchronize files: " + ex.getMessage());
                            }
                        }
                        else if (Presentation.get().IsRemoteControl && !GlobalVars.get().RoomControlLoaded) {
                            // In remote control mode, pages wait until room control data reports
                            // loaded.
                            Helper.ShowMessageBox("Loading room control data, please wait...");
                        }
                        else if (!Presentation.get().IptvTemplate.equals("") && !GlobalVars.get().IptvLoaded)
                            Helper.HideMessageBox();
                        else {
                            // Polling stops first, so no later tick can run this start-up branch a
                            // second time.
                            StopCheckResourcesLoadedTimer();

                            // If we have a videowall and are no master screen, wait for page sync signal
                            if(Videowall.get().Enabled){
                                // Every screen of a videowall sets up its layout here before
                                // deciding whether it waits for the master.
                                MainActivity.SetupVideowall();

                                // Slaves do not show a page themselves; they wait for the master's
                                // page index.
                                if(!Videowall.get().IsMasterScreen){
                                    Helper.ShowMessageBox("Waiting for synchronization, please wait...");
                                    // Saved for the listener, which calls SetupPage(storedContext)
                                    // when the master's page index arrives.
                                    storedContext = _context;
                                    // From here on the listener accepts page sync messages.
                                    readyToProcessPageSyncSignal = true;

                                    // Each run sends header:wallId:deviceId with logging off. The
                                    // device id lets only this screen use the master's reply.
                                    timerTaskSendTimeSyncSignal = new java.util.TimerTask() {
                                        @Override
                                        public void run()
                                        {
                                            // The stamp is taken before the sender thread starts,
                                            // so thread start-up counts toward the measured round
                                            // trip.
                                            timeTimeSyncReqSent = new Date().getTime();

                                            Thread thrSend = new Thread(new Timers.VideowallSignalSender(videowallTimeSyncHeader + ":" +
                                                    Videowall.get().Id + ":" +
                                                    Player.get().TeosDeviceId, false));
                                            thrSend.start();
                                        }
                                    };

                                    // Slaves start at random points in one period to spread their
                                    // requests. With NrOfScreens 4 the period is 15000 ms and the
                                    // first request comes after 0 to 14999 ms. NrOfScreens must be
                                    // at least 2, because both Random.nextInt(0) and a zero period
                                    // throw IllegalArgumentException.
                                    Random rand = new Random();
                                    int randomStartDelay = rand.nextInt(5000 * (Videowall.get().NrOfScreens - 1));
                                    timerSendTimeSyncSignal.schedule(timerTaskSendTimeSyncSignal, randomStartDelay, 5000 * (Videowall.get().NrOfScreens - 1));

                                    // Returning skips SetupPage, so a slave shows its first page
                                    // only when the listener receives the master's index.
                                    return;
                                }
                            }

                            // Master screens and players without a videowall show the first page
                            // straight away.
                            SetupPage(_context);

                            // Remove black background if it was added before showing the next page
                            if (Player.get().hasBlackBackgroundForVideo) {
                                // The screensaver shown behind the video is stopped first. Then
                                // the flag that suppressed the loading messages is cleared and the
                                // page background goes back to white.
                                Screensaver.stopPlayingScreensaver(_context);
                                Player.get().hasBlackBackgroundForVideo = false;

                                // Remove black background
                                MainActivity.MasterpageBackground.setBackgroundColor(Color.WHITE);
                            }
                        }

                    }
                });
            }


        };
    }

    /**
     * Builds header:wallId:pageIndex with the index taken modulo the page count, so
     * CurrentPageIndex 7 with 5 pages sends 2. Pages must not be empty, or the modulo throws
     * ArithmeticException. Sending runs on a new thread with logging on.
     */
    private static void SendVideowallPageSyncSignal() {
        String pageSyncMsg = videowallPageSyncHeader + ":" + Videowall.get().Id + ":" +
                PageCreator.get().CurrentPageIndex % Presentation.get().Pages.size();
        new Thread(new Timers.VideowallSignalSender(pageSyncMsg)).start();
    }

    /**
     * Shows a page and runs the first-page set-up. It is called after loading finishes on a master
     * or single screen, and from the listener on slaves.
     */
    private static void SetupPage(final Context _context) {
        // Captured before the flag is cleared, so the steps after ShowPage still know this was the
        // first page.
        boolean firstTimeStarted = GlobalVars.get().FirstTimeStarted;

        // If this is the first time we showing a page, setup master page & start meeting room stuff
        if (GlobalVars.get().FirstTimeStarted) {
            // Cleared at once, so the master page timer and the other first-page steps start only
            // once.
            GlobalVars.get().FirstTimeStarted = false;

            // If a presentation consists of a single video, play it endlessly
            if (Presentation.get().Pages.size() == 1 || (Presentation.get().MasterPage != null && Presentation.get().MasterPage.getNumberOfMediaElements() == 1)) {
                // Counts media elements in the first page's template whose source has a dot after
                // the first character. For example clip.mp4 counts, while a null source, an empty
                // source or one without a dot does not.
                int numberOfMediaElements = 0;
                String templateName = Presentation.get().Pages.get(0).TemplateName;
                for (Template t : Presentation.get().Templates) {
                    if (t.getName().equals(templateName)) {
                        for (Element e : t.getElements()) {
                            if (e.Type == Element.ElementType.MEDIAELEMENT) {
                                if (e.Source != null && e.Source.indexOf(".") > 0) {
                                    numberOfMediaElements++;
                                }
                            }
                        }
                    }
                }
                // Looping is switched on when the master page holds exactly one media element. It
                // is also switched on when the first page's template holds exactly one, no
                // videowall is enabled and the page has no survey type.
                if ((Presentation.get().MasterPage != null && Presentation.get().MasterPage.getNumberOfMediaElements() == 1) || (numberOfMediaElements == 1 && !Videowall.get().Enabled && Presentation.get().Pages.get(0).SurveyType.isEmpty()))
                    ElementCreator.loopVideoEndlessly = true;
            }

            // Update/setup master page
            Masterpage.updateMasterPage(_context);
            StartUpdateMasterpageTimer(_context, 60);  // Update master page once per minute
        }

        // Setup next page, draw page, play video if exists,
        // update images and other data if necessary
        PageCreator.ShowPage(_context);

        // The master announces the index right after showing a page and restarts the video
        // position broadcasts, so slaves waiting after loading receive an index without waiting
        // for the page timer.
        if(Videowall.get().IsMasterScreen){
            SendVideowallPageSyncSignal();
            initTimerTaskSendVideoPositions();
        }

        if (firstTimeStarted) {
            Timers.StartUpdateDateTimeObjects(_context, 1); // Update datetime objects once per second

            // The loading message is hidden only after the first page is drawn.
            Helper.HideMessageBox();

            // The check-in template loader starts only with the first page, and only for check-in
            // presentations.
            if (Presentation.get().IsCheckin) {
                CheckIn.TemplatesLoader checkinTemplatesLoader = new CheckIn.TemplatesLoader(_context);
                checkinTemplatesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Starts once per process. The first tick comes after 10 s and then one every second, calling
     * Meetings.lockTimerTick directly on the Timer thread rather than through a Handler.
     */
    public static void startCheckNfcUnlockTimer() {
        if (timerCheckNfcUnlock == null) {
            timerCheckNfcUnlock = new Timer();

            timerCheckNfcUnlock.schedule(new TimerTask() {
                @Override
                public void run() {
                    Meetings.lockTimerTick();
                }
            }, 10000, 1000);
        }
    }

    /**
     * Cancels any earlier idle counter, then ticks every interval seconds starting after 5 s. Each
     * tick runs on the Timer thread and reads and writes the Screensaver singleton's counters.
     */
    public static void StartScreensaverTimer(final Context _context, final int intervalInSeconds)
    {
        if (idleCounterTimer != null) {
            idleCounterTimer.cancel();
            idleCounterTimer.purge();
            idleCounterTimer = null;
        }

        idleCounterTimer = new Timer();
        idleCounterTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Immediate start sets the idle count to the threshold, so this same tick counts
                // as screensaver time. It also restarts the after-meeting counter at zero, and the
                // flag is cleared so the override acts once.
                if(Screensaver.get().enableImmediateStart) {
                    Screensaver.get().secondsSinceLastMeeting = 0;
                    Screensaver.get().secondsIdle = Screensaver.get().secondsIdleBeforeScreensaver;
                    Screensaver.get().enableImmediateStart = false;
                }
                else {
                    // The idle count grows by the interval. The log below fires only when the
                    // total is a multiple of 30, so an interval of 7 logs at 210, 420 and so on.
                    Screensaver.get().secondsIdle += intervalInSeconds;
                }

                // Log the screensaver idle counter every 30 seconds
                if(Screensaver.get().secondsIdle % 30 == 0)
                    Log.d("TEOSLOGGING", "SCREENSAVER no user input for " + Integer.toString(Screensaver.get().secondsIdle) + " seconds");

                boolean isScreenSaverTime = Screensaver.get().enabled && (Screensaver.get().secondsIdle >= Screensaver.get().secondsIdleBeforeScreensaver);     // Screensaver enabled and enough time since last user input?
                // A null result means no meeting time is known, and it disables both the counter
                // reset and the margin test below.
                Double startTimeInSeconds = Meetings.TimeToMeetingInSeconds("starttime");   // Minus = start of meeting, Plus = end of meeting

                // While the result is zero or less, the after-meeting counter is held at 0 on
                // every tick. Otherwise it grows by the interval, measuring time since the last
                // such tick.
                if (startTimeInSeconds != null && startTimeInSeconds <= 0) {
                    Screensaver.get().secondsSinceLastMeeting = 0;
                } else {
                    Screensaver.get().secondsSinceLastMeeting += intervalInSeconds;
                }

                // Suppression needs both margins above zero. With 600 before and 300 after, the
                // screensaver is held back when the next start is 500 s away, or when the counter
                // reads 200. A zero margin on either side turns the whole test off.
                boolean dontShowScreensaverBecauseMeeting = startTimeInSeconds != null && Screensaver.get().secondsMarginBeforeMeetings > 0 && Screensaver.get().secondsMarginAfterMeetings > 0 && (startTimeInSeconds <= Screensaver.get().secondsMarginBeforeMeetings || Screensaver.get().secondsSinceLastMeeting <= Screensaver.get().secondsMarginAfterMeetings);

                // For single-room meeting setups, the LED status follows the last availability
                // status on every tick, whatever the screensaver decision.
                if (Presentation.get().IsMeetingRoom && MeetingRoomSolution.get().IsSingleRoom && !MeetingRoomSolution.get().MeetingRoomAvailableLastStatus1.isEmpty()) {
                    int statusColor = Meetings.DetermineStatusColor(MeetingRoomSolution.get().MeetingRoomAvailableLastStatus1, true);
                    if (Meetings.UseLEDs)
                        LEDController.ShowStatus(statusColor);
                }

                // Play screensaver
                if ((MainActivity.isInForeground || Screensaver.get().turnDeviceOff)) {
                    // Outside the foreground nothing is played or stopped unless turnDeviceOff is
                    // set.
                    if (isScreenSaverTime && !dontShowScreensaverBecauseMeeting)
                        Screensaver.playScreensaver(_context);
                    else
                        Screensaver.stopPlayingScreensaver(_context);
                }
            }
        }, 5000, intervalInSeconds * 1000); // Start after 5 seconds, and repeat every x milliseconds
    }

    /**
     * Fetches the screensaver presentation at once and then every interval seconds, rounded to ms,
     * so 0.5 gives 500. Like the other float-interval Start methods, an interval that rounds to 0
     * makes schedule throw IllegalArgumentException.
     */
    public static void StartLoadScreensaverTimer(final Context _context, float interval) {
        if (loadScreensaverTimer != null) {
            loadScreensaverTimer.cancel();
            loadScreensaverTimer.purge();
            loadScreensaverTimer = null;
        }

        loadScreensaverTimer = new Timer();
        loadScreensaverTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadScreensaverHandler.post(new Runnable() {
                    public void run() {
                        Screensaver.getScreensaverPresentation(_context);
                    }
                });
            }
        }, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    /**
     * The task is rebuilt by initializeTimerTaskLoadPresentation before it is scheduled, because a
     * TimerTask can be scheduled only once.
     */
    public static void StartLoadPresentationTimer(final Context _context, float interval) {
        if (loadPresentationTimer != null) {
            loadPresentationTimer.cancel();
            loadPresentationTimer.purge();
            loadPresentationTimer = null;
        }

        loadPresentationTimer = new Timer();
        initializeTimerTaskLoadPresentation(_context);
        loadPresentationTimer.schedule(timerTaskLoadPresentation, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    /**
     * Cancels only the Timer. The task field keeps its cancelled task until the next initialize
     * call replaces it.
     */
    public static void StopLoadPresentationTimer() {
        if (loadPresentationTimer != null) {
            loadPresentationTimer.cancel();
            loadPresentationTimer.purge();
            loadPresentationTimer = null;
        }
    }

    public static void initializeTimerTaskLoadPresentation(final Context _context) {
        // Each tick starts a presentation loader and a fonts loader side by side on the thread
        // pool without waiting for either, so a slow load can overlap the next tick's.
        timerTaskLoadPresentation = new TimerTask() {
            @Override
            public void run() {
                loadPresentationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the presentation loader is rejected, the fonts loader and the
                            // translation refresh are skipped for this tick as well.
                            Presentation.PresentationLoader presentationLoader = new Presentation.PresentationLoader(_context, "");
                            presentationLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            Fonts.FontsLoader fontsLoader = new Fonts.FontsLoader(_context);
                            fontsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            // Update meeting room translations, no need to wait for reply
                            if(Presentation.get().IsMeetingRoom)
                                Translator.loadTranslations(Translator.SolutionType.RoomsBooking, Integer.parseInt(Player.get().PresentationId));
                        } catch (java.util.concurrent.RejectedExecutionException ex) {
                            Log.e("TEOSLOGGING", "Presentation: could not execute task to load presentation");
                        }
                    }
                });
            }
        };
    }

    public static void StartLoadPageDataTimer(final Context _context, float interval) {
        if (loadPageDataTimer != null) {
            loadPageDataTimer.cancel();
            loadPageDataTimer.purge();
            loadPageDataTimer = null;
        }

        loadPageDataTimer = new Timer();
        initializeTimerTaskLoadPageData(_context);
        loadPageDataTimer.schedule(timerTaskLoadPageData, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    public static void initializeTimerTaskLoadPageData(final Context _context) {
        timerTaskLoadPageData = new TimerTask() {
            @Override
            public void run() {
                loadPageDataHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // One page data loader per tick; a rejected start is logged and
                            // retried on the next tick.
                            PageData.PageDataLoader pageDataLoader = new PageData.PageDataLoader(_context, "");
                            pageDataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (java.util.concurrent.RejectedExecutionException ex) {
                            Log.e("TEOSLOGGING", "PageDataLoader: could not execute task to load pages");
                        }
                    }
                });
            }
        };
    }

    public static void StartLoadEventDrivenDataTimer(final Context _context, float interval) {
        if (loadEventDrivenDataTimer != null) {
            loadEventDrivenDataTimer.cancel();
            loadEventDrivenDataTimer.purge();
            loadEventDrivenDataTimer = null;
        }

        loadEventDrivenDataTimer = new Timer();
        initializeTimerTaskLoadEventDrivenData(_context);
        loadEventDrivenDataTimer.schedule(timerTaskLoadEventDrivenData, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    public static void initializeTimerTaskLoadEventDrivenData(final Context _context) {
        timerTaskLoadEventDrivenData = new TimerTask() {
            @Override
            public void run() {
                loadEventDrivenDataHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Linked pages and event-driven content load as separate tasks. If the
                            // first start is rejected, the second is not attempted on this tick.
                            LinkedPages.LinkedPagesLoader linkedPagesLoader = new LinkedPages.LinkedPagesLoader(_context);
                            linkedPagesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            EventDrivenContent.EventDrivenContentLoader eventDrivenContentLoader = new EventDrivenContent.EventDrivenContentLoader(_context);
                            eventDrivenContentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (java.util.concurrent.RejectedExecutionException ex) {
                            Log.e("TEOSLOGGING", "EventDrivenDataLoader: could not execute task to load pages");
                        }
                    }
                });
            }
        };
    }

    /**
     * Arms a one-shot switch to the next page after duration seconds. Each call discards the
     * pending switch, so calling it again restarts the page time from zero.
     */
    public static void StartShowPageTimer(final Context _context, float duration) {
        if (showPageTimer != null) {
            showPageTimer.cancel();
            showPageTimer.purge();
            showPageTimer = null;
        }

        showPageTimer = new Timer();
        initializeTimerTaskShowPage(_context);

        // A duration of 7.5 gives 7500 ms, the value ResumeShowPageTimer later works from.
        CurrentPageDuration =  Math.round(duration * 1000);

        // The stop time is cleared, so a resume is possible only after a new StopShowPageTimer.
        timeShowPageTimerStarted = SystemClock.elapsedRealtime();
        timeShowPageTimerStopped = -1;
        
        // A slave's own switch is 1000 ms later than the page time, which leaves the master's page
        // sync a window to switch first.
        int delayShowNextPage = 0;

        // Slave screens of a videowall wait a bit longer, so the page sync signal of the master can take over
        if (Videowall.get().Enabled && !Videowall.get().IsMasterScreen)
            delayShowNextPage = 1000;

        // Timer rejects a negative delay with IllegalArgumentException. A negative total therefore
        // fires at once, as with a resumed duration of -2000 ms plus a slave's 1000.
        if(CurrentPageDuration + delayShowNextPage < 0)
            showPageTimer.schedule(timerTaskShowPage, 0); // Start after x milliseconds
        else
            showPageTimer.schedule(timerTaskShowPage, CurrentPageDuration + delayShowNextPage); // Start after x milliseconds

        // The master sends its page index twice ahead of its own switch. A 10000 ms page with
        // latency 100 gives sends at 9880 ms and, using (100 + 20) / 2 = 60, at 9940 ms.
        if(Videowall.get().IsMasterScreen){
            TimerTask task = new TimerTask(){
                public void run() {
                    SendVideowallPageSyncSignal();
                }
            };

            // Cancelling first drops the previous page's unsent signal, and the cancelled Timer is
            // replaced because it cannot take new tasks.
            timerSendPageSyncSignal.cancel();
            timerSendPageSyncSignal.purge();
            timerSendPageSyncSignal = new Timer();
            timerSendPageSyncSignal.schedule(task, Math.max(0, CurrentPageDuration - (networkLatency + 20)));

            TimerTask task2 = new TimerTask(){
                public void run() {
                    SendVideowallPageSyncSignal();
                }
            };

            backupTimerSendPageSyncSignal.cancel();
            backupTimerSendPageSyncSignal.purge();
            backupTimerSendPageSyncSignal = new Timer();
            // The second send uses half the margin, so it goes out closer to the master's own
            // switch than the first.
            backupTimerSendPageSyncSignal.schedule(task2, Math.max(0, CurrentPageDuration - ((networkLatency + 20) / 2)));
        }

        // Refreshed on every page so the listener's SetupPage uses the latest Context passed in.
        storedContext = _context;
    }

    /**
     * Does nothing unless a Start was followed by a Stop.
     */
    public static void ResumeShowPageTimer(final Context _context) {
        if(timeShowPageTimerStarted != -1 && timeShowPageTimerStopped != -1) {
            // With 2600 ms shown of a 10000 ms page, 7400 ms remain. Long division passes 7, so
            // the page resumes for 7000 ms, and that becomes the new CurrentPageDuration.
            long pageTimeShown = timeShowPageTimerStopped - timeShowPageTimerStarted;
            StartShowPageTimer(_context, (CurrentPageDuration - pageTimeShown)/1000);
        }
    }

    /**
     * timeAdjustment is the target position minus the current position, in ms. Both the start and
     * the undo of an adjustment run on the given Handler, which is where ExoPlayer is expected to
     * be called.
     */
    private static void performVideoSync(Handler _handler, long timeAdjustment) {
        if(timeAdjustment < 0)
        {
            // A negative value means this screen is ahead, so playback pauses for that many ms and
            // then resumes; -120 pauses for 120 ms.
            PageCreator.get().ExoPlayer.setPlayWhenReady(false);
            Log.d("TEOSLOGGING", "(" + System.currentTimeMillis() + ") Videowall: start pausing for " + timeAdjustment + "ms");

            _handler.postDelayed(new Runnable() {
                public void run() {
                    Log.d("TEOSLOGGING", "(" + System.currentTimeMillis() + ") Videowall: done pausing for " + timeAdjustment + "ms");
                    PageCreator.get().ExoPlayer.setPlayWhenReady(true);
                }
            }, -timeAdjustment);
        }
        else
        {
            // Behind: playing at 3x for adj/2 ms gains adj, because 3t of media passes in t of
            // real time. Being 400 ms behind plays fast for 200 ms and covers 600 ms of media.
            PageCreator.get().ExoPlayer.setPlaybackParameters(new PlaybackParameters(3));
            Log.d("TEOSLOGGING", "(" + System.currentTimeMillis() + ") Videowall: start pacing ahead by " + timeAdjustment + "ms");

            _handler.postDelayed(new Runnable() {
                public void run() {
                    Log.d("TEOSLOGGING", "(" + System.currentTimeMillis() + ") Videowall: done pacing ahead by " + timeAdjustment + "ms");
                    // Speed returns to normal once the catch-up time has passed.
                    PageCreator.get().ExoPlayer.setPlaybackParameters(new PlaybackParameters(1));
                }
            }, timeAdjustment / 2);
        }
    }

    /**
     * Master only. Replaces any earlier schedule so a single broadcast runs, first after 5 s and
     * then every 5 s.
     */
    public static void initTimerTaskSendVideoPositions(){
        java.util.TimerTask timerTaskSendVideoPositions = new java.util.TimerTask() {
            @Override
            public void run()
            {
                // The player is read on the main thread, as ExoPlayer requires
                checkResourcesLoadedHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every SurfaceView or TextureView child of the shown page gets its own
                        // five-field message, matched on the slave by view id. All of them carry
                        // the position of the single ExoPlayer.
                        for(int i=0; i<PageCreator.get().CurrentShownPage.getChildCount(); i++)
                        {
                            View childView = PageCreator.get().CurrentShownPage.getChildAt(i);
                            if(childView instanceof SurfaceView || childView instanceof TextureView)
                            {
                                int elementId = childView.getId();
                                long currentPlayerPosition = PageCreator.get().ExoPlayer.getCurrentPosition();
                                long currentMasterTime = new Date().getTime();

                                Thread thrSend = new Thread(new Timers.VideowallSignalSender(videowallVideoSyncHeader + ":" +
                                        Videowall.get().Id + ":" +
                                        elementId + ":" +
                                        currentPlayerPosition + ":" +
                                        currentMasterTime));
                                thrSend.start();
                            }
                        }
                    }
                });
            }
        };

        // The old Timer is cancelled before it is replaced, so no earlier broadcast keeps running
        // alongside the new one.
        timerSendVideoPositions.cancel();
        timerSendVideoPositions.purge();
        timerSendVideoPositions = new java.util.Timer();
        timerSendVideoPositions.schedule(timerTaskSendVideoPositions, 5000, 5000);
    }

    /**
     * Builds the one-shot page switch. On a slave it first negotiates with the listener through
     * the two flags; on the master it restarts the video position broadcasts.
     */
    public static void initializeTimerTaskShowPage(final Context _context) {
        timerTaskShowPage = new TimerTask() {
            @Override
            public void run() {
                showPageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(Videowall.get().Enabled) {
                            if(!Videowall.get().IsMasterScreen) {
                                // If the master's page index already switched this slave within
                                // the last 3 s, this timer switch is dropped.
                                if (pageSwitchHandledByPageSync) return;

                                // Claims the switch for 3 s, so a page sync arriving late for this
                                // page is skipped by the listener.
                                pageSwitchHandledByTimer = true;
                                timerTaskResetPageSwitchedByTimer = new TimerTask() {
                                    public void run() {
                                        pageSwitchHandledByTimer = false;
                                    }
                                };
                                timerResetPageSwitchedByTimer.schedule(timerTaskResetPageSwitchedByTimer, 3000);
                                Log.d("TEOSLOGGING", "Videowall: Page switch handled by timer.");
                            }
                            else {
                                // On the master, each page switch restarts the video position
                                // broadcasts with a fresh 5 s phase.
                                initTimerTaskSendVideoPositions();
                            }
                        }

                        // Activity.RunOnUiThread does not work from within a TimerTask object, so we need our own handler to make sure we are being run on the UI thread
                        PageCreator.ShowPage(_context);
                    }
                });
            }
        };
    }

    /**
     * Refreshes the master page at once and then every interval seconds; SetupPage starts it with
     * 60.
     */
    public static void StartUpdateMasterpageTimer(final Context _context, float interval) {
        if (updateMasterpageTimer != null) {
            updateMasterpageTimer.cancel();
            updateMasterpageTimer.purge();
            updateMasterpageTimer = null;
        }

        updateMasterpageTimer = new Timer();
        initializeTimerTaskUpdateMasterpage(_context);
        updateMasterpageTimer.schedule(timerTaskUpdateMasterpage, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    public static void initializeTimerTaskUpdateMasterpage(final Context _context) {
        timerTaskUpdateMasterpage = new TimerTask() {
            @Override
            public void run() {
                // Activity.RunOnUiThread does not work from within a TimerTask object, so we need our own handler to make sure we are being run on the UI thread
                updateMasterpageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Masterpage.updateMasterPage(_context);
                    }
                });
            }
        };
    }

    /**
     * Started by SetupPage with 1, which gives one UpdateDateTimeObjects call per second on the
     * Handler.
     */
    public static void StartUpdateDateTimeObjects(final Context _context, float interval) {
        if (updateDateTimeObjectsTimer != null) {
            updateDateTimeObjectsTimer.cancel();
            updateDateTimeObjectsTimer.purge();
            updateDateTimeObjectsTimer = null;
        }

        updateDateTimeObjectsTimer = new Timer();
        initializeTimerTaskUpdateDateTimeObjects(_context);
        updateDateTimeObjectsTimer.schedule(timerTaskUpdateDateTimeObjects, 0, Math.round(interval * 1000)); // Start immediately, and every x milliseconds
    }

    public static void initializeTimerTaskUpdateDateTimeObjects(final Context _context) {
        timerTaskUpdateDateTimeObjects = new TimerTask() {
            @Override
            public void run() {
                updateDateTimeObjectsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateDateTimeObjects(_context);
                    }
                });
            }
        };
    }

    public static void StartRefreshDatasources(final Context _context, float interval) {
        if (refreshDatasourcesTimer != null) {
            refreshDatasourcesTimer.cancel();
            refreshDatasourcesTimer.purge();
            refreshDatasourcesTimer = null;
        }

        refreshDatasourcesTimer = new Timer();
        initializeTimerTaskRefreshDatasources(_context);
        refreshDatasourcesTimer.schedule(timerTaskRefreshDatasources, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    public static void initializeTimerTaskRefreshDatasources(final Context _context) {
        timerTaskRefreshDatasources = new TimerTask() {
            @Override
            public void run() {
                refreshDatasourcesHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Datasource refreshes run directly on the Handler's thread, without a
                        // pool task of their own here.
                        Datasource.RefreshDatasources(_context);
                    }
                });
            }
        };
    }

    public static void StartGetSchedules(final Context _context, float interval) {
        if (getSchedulesTimer != null) {
            getSchedulesTimer.cancel();
            getSchedulesTimer.purge();
            getSchedulesTimer = null;
        }

        getSchedulesTimer = new Timer();
        initializeTimerTaskGetSchedules(_context);
        getSchedulesTimer.schedule(timerTaskGetSchedules, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    public static void initializeTimerTaskGetSchedules(final Context _context) {
        timerTaskGetSchedules = new TimerTask() {
            @Override
            public void run() {
                getSchedulesHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Schedules.GetSchedulesFromWebservice schedulesTask = new Schedules.GetSchedulesFromWebservice();
                            // The schedules task is started with one empty-string parameter; a
                            // rejected start is retried on the next tick.
                            schedulesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                        } catch (java.util.concurrent.RejectedExecutionException ex) {
                            Log.e("TEOSLOGGING", "GetSchedules: could not execute task to get schedules");
                        }
                    }
                });
            }
        };
    }

    public static void StartProcessSchedules(final Context _context, float interval) {
        if (processSchedulesTimer != null) {
            processSchedulesTimer.cancel();
            processSchedulesTimer.purge();
            processSchedulesTimer = null;
        }

        processSchedulesTimer = new Timer();
        initializeTimerTaskProcessSchedules(_context);
        processSchedulesTimer.schedule(timerTaskProcessSchedules, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    public static void initializeTimerTaskProcessSchedules(final Context _context) {
        timerTaskProcessSchedules = new TimerTask() {
            @Override
            public void run() {
                processSchedulesHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Schedule processing runs directly on the Handler's thread, separate from
                        // fetching, so it keeps working on whatever data was last fetched.
                        Schedules.ProcessSchedules();
                    }
                });
            }
        };
    }

    /**
     * Records the stop time even when no page timer is running, and ResumeShowPageTimer uses it to
     * work out the time left.
     */
    public static void StopShowPageTimer() {
        timeShowPageTimerStopped = SystemClock.elapsedRealtime();

        if (timerTaskShowPage != null) {
            timerTaskShowPage.cancel();
            timerTaskShowPage = null;
        }

        if (showPageTimer != null) {
            showPageTimer.cancel();
            showPageTimer.purge();
            showPageTimer = null;
        }
    }

    /**
     * Each call does three things. It ends a timeline pause after 10 s without a touch, and on
     * IsBravia devices it starts a restart watcher while the clock reads a year before 2017. Then
     * it rewrites every DateTimeView in four containers.
     */
    public static void UpdateDateTimeObjects(Context _context)  // Runs once per second (see timer)
    {
        // Check if timeline was touched, if not switch back to normal pages after 10 seconds
        long touchDelta = new Date().getTime() - PageCreator.get().LastTimeLineTouch.getTime();
        // A last touch 10.5 s ago gives 10500 > 10000, so the pause ends and the page is redrawn;
        // exactly 10 s does not.
        if (touchDelta > 10 * 1000 && PageCreator.get().TimeLinePausedShowingPage) {
            PageCreator.get().TimeLinePausedShowingPage = false;

            // Redraw page (draw elements based on new setting and play video)
            PageCreator.ShowPage(_context);
        }

        // Check if date is earlier than 2017
        Calendar now = Calendar.getInstance();
        // The flag that stops further watchers is set only when the delayed runnable first runs,
        // 10 s later.
        if (now.get(Calendar.YEAR) < 2017 && !startRestartWhenActiveInternetConnection && Player.get().IsBravia) {
            // Start check restart timer
            Handler h = new Handler();
            // Handler() binds to the looper of the calling thread. The runnable reposts itself
            // every 10 s and starts the restart task each time.
            h.postDelayed(new Runnable() {
                public void run() {
                    startRestartWhenActiveInternetConnection = true;

                    try {
                        Helper.DoRestartWhenActiveInternetConnection doRestartWhenActiveInternetConnection = new Helper.DoRestartWhenActiveInternetConnection();
                        doRestartWhenActiveInternetConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    } catch (java.util.concurrent.RejectedExecutionException ex) {
                        Log.e("TEOSLOGGING", "UpdateDateTimeObjects: could not execute task to do restart when active internet connection");
                    }

                    h.postDelayed(this, 10000);
                }
            }, 10000);
        }


        // Update datetime objects
        for (int i = 0; i < MainActivity.MasterpageBackground.getChildCount(); i++) {
            // The pattern comes from each view. The locale is the translator's target language
            // when it is active, and the device default otherwise.
            View childView = MainActivity.MasterpageBackground.getChildAt(i);

            if (childView != null && childView instanceof DateTimeView) {
                DateTimeView dateTimeView = (DateTimeView) childView;

                // Update text of date/time object with current date and time
                SimpleDateFormat format = Translator.isActive ? new SimpleDateFormat(dateTimeView.Format, Translator.targetLanguageLocale()) : new SimpleDateFormat(dateTimeView.Format, Locale.getDefault());
                // Every view formats the one Calendar read near the top of the method, so the
                // clocks in all containers show the same instant.
                String dateTime = format.format(now.getTime());
                dateTimeView.setText(dateTime);
            }
        }

        // Foreground views get the same update as the background ones.
        for (int i = 0; i < MainActivity.MasterpageForeground.getChildCount(); i++) {
            View childView = MainActivity.MasterpageForeground.getChildAt(i);

            if (childView != null && childView instanceof DateTimeView) {
                DateTimeView dateTimeView = (DateTimeView) childView;

                // Update text of date/time object with current date and time
                SimpleDateFormat format = Translator.isActive ? new SimpleDateFormat(dateTimeView.Format, Translator.targetLanguageLocale()) : new SimpleDateFormat(dateTimeView.Format, Locale.getDefault());
                String dateTime = format.format(now.getTime());
                dateTimeView.setText(dateTime);
            }
        }

        // Date/time views on the current page are updated here.
        for (int i = 0; i < MainActivity.CurrentPage.getChildCount(); i++) {
            View childView = MainActivity.CurrentPage.getChildAt(i);

            if (childView != null && childView instanceof DateTimeView) {
                DateTimeView dateTimeView = (DateTimeView) childView;

                // Update text of date/time object with current date and time
                SimpleDateFormat format = Translator.isActive ? new SimpleDateFormat(dateTimeView.Format, Translator.targetLanguageLocale()) : new SimpleDateFormat(dateTimeView.Format, Locale.getDefault());
                String dateTime = format.format(now.getTime());
                dateTimeView.setText(dateTime);
            }
        }

        // The next page is updated too, so it already holds the current time before it is shown.
        for (int i = 0; i < MainActivity.NextPage.getChildCount(); i++) {
            View childView = MainActivity.NextPage.getChildAt(i);

            if (childView != null && childView instanceof DateTimeView) {
                DateTimeView dateTimeView = (DateTimeView) childView;

                // Update text of date/time object with current date and time
                SimpleDateFormat format = Translator.isActive ? new SimpleDateFormat(dateTimeView.Format, Translator.targetLanguageLocale()) : new SimpleDateFormat(dateTimeView.Format, Locale.getDefault());
                String dateTime = format.format(now.getTime());
                dateTimeView.setText(dateTime);
            }
        }
    }

    /**
     * Loads the check-in calendar at once and then every interval seconds.
     */
    public static void StartGetCheckinCalendar(final Context _context, float interval) {
        if (getCheckinCalendarTimer != null) {
            getCheckinCalendarTimer.cancel();
            getCheckinCalendarTimer.purge();
            getCheckinCalendarTimer = null;
        }

        getCheckinCalendarTimer = new Timer();
        initializeTimerTaskGetCheckinCalendar(_context);
        getCheckinCalendarTimer.schedule(timerTaskGetCheckinCalendar, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    public static void initializeTimerTaskGetCheckinCalendar(final Context _context) {
        timerTaskGetCheckinCalendar = new TimerTask() {
            @Override
            public void run() {
                getCheckinCalendarHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("TEOSLOGGING", "Start loading checkin calendar");
                            // The calendar loads on the thread pool; a rejected start is logged
                            // and retried on the next tick.
                            CheckIn.LoadCalendar loadCalendar = new CheckIn.LoadCalendar(_context);
                            loadCalendar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (java.util.concurrent.RejectedExecutionException ex) {
                            Log.e("TEOSLOGGING", "Get checkin calendar: could not execute task to get checkin calendar");
                        }
                    }
                });
            }
        };
    }

    /**
     * Processes the appointment list at once and then every interval seconds, independent of the
     * calendar loading timer.
     */
    public static void StartProcessCheckinCalendar(final Context _context, float interval) {
        if (processCheckinCalendarTimer != null) {
            processCheckinCalendarTimer.cancel();
            processCheckinCalendarTimer.purge();
            processCheckinCalendarTimer = null;
        }

        processCheckinCalendarTimer = new Timer();
        initializeTimerTaskProcessCheckinCalendar(_context);
        processCheckinCalendarTimer.schedule(timerTaskProcessCheckinCalendar, 0, Math.round(interval * 1000)); // Start immediately, and repeat every x milliseconds
    }

    public static void initializeTimerTaskProcessCheckinCalendar(final Context _context) {
        timerTaskProcessCheckinCalendar = new TimerTask() {
            @Override
            public void run() {
                processCheckinCalendarHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // ProcessAppointmentList runs directly on the Handler's thread rather
                            // than on the pool.
                            CheckIn.ProcessAppointmentList(_context);
                        } catch (java.util.concurrent.RejectedExecutionException ex) {
                            Log.e("TEOSLOGGING", "Process checkin calendar: could not execute task to process checkin calendar");
                        }
                    }
                });
            }
        };
    }

    /**
     * removeCallbacks first keeps repeated calls from running two 60 s chains. The first check
     * comes after 1 s.
     */
    public static void StartCheckSonyPowerState() {
        checkSonyPowerStateHandler.removeCallbacks(checkSonyPowerStateRunnable);
        checkSonyPowerStateHandler.postDelayed(checkSonyPowerStateRunnable, 1000);
    }

    /**
     * For each pair it handles, cancels the task before its Timer and nulls both fields, so the
     * Start methods rebuild from scratch. Timer.cancel does not remove runnables already posted to
     * Handlers. Timers not handled here, such as the screensaver, date/time, check-in and
     * videowall ones, keep running.
     */
    public static void StopAllTimers() {
        if (timerTaskCheckLicense != null) {
            timerTaskCheckLicense.cancel();
            timerTaskCheckLicense = null;
        }
        if (checkLicenseTimer != null) {
            checkLicenseTimer.cancel();
            checkLicenseTimer.purge();
            checkLicenseTimer = null;
        }

        if (timerTaskCheckResourcesLoaded != null) {
            timerTaskCheckResourcesLoaded.cancel();
            timerTaskCheckResourcesLoaded = null;
        }
        if (checkResourcesLoadedTimer != null) {
            checkResourcesLoadedTimer.cancel();
            checkResourcesLoadedTimer.purge();
            checkResourcesLoadedTimer = null;
        }

        if (timerTaskGetSchedules != null) {
            timerTaskGetSchedules.cancel();
            timerTaskGetSchedules = null;
        }
        if (getSchedulesTimer != null) {
            getSchedulesTimer.cancel();
            getSchedulesTimer.purge();
            getSchedulesTimer = null;
        }

        if (timerTaskLoadPageData != null) {
            timerTaskLoadPageData.cancel();
            timerTaskLoadPageData = null;
        }
        if (loadPageDataTimer != null) {
            loadPageDataTimer.cancel();
            loadPageDataTimer.purge();
            loadPageDataTimer = null;
        }

        if (timerTaskLoadPresentation != null) {
            timerTaskLoadPresentation.cancel();
            timerTaskLoadPresentation = null;
        }
        if (loadPresentationTimer != null) {
            loadPresentationTimer.cancel();
            loadPresentationTimer.purge();
            loadPresentationTimer = null;
        }

        if (timerTaskProcessSchedules != null) {
            timerTaskProcessSchedules.cancel();
            timerTaskProcessSchedules = null;
        }
        if (processSchedulesTimer != null) {
            processSchedulesTimer.cancel();
            processSchedulesTimer.purge();
            processSchedulesTimer = null;
        }

        if (timerTaskRefreshDatasources != null) {
            timerTaskRefreshDatasources.cancel();
            timerTaskRefreshDatasources = null;
        }
        if (refreshDatasourcesTimer != null) {
            refreshDatasourcesTimer.cancel();
            refreshDatasourcesTimer.purge();
            refreshDatasourcesTimer = null;
        }

        if (timerTaskShowPage != null) {
            timerTaskShowPage.cancel();
            timerTaskShowPage = null;
        }
        if (showPageTimer != null) {
            showPageTimer.cancel();
            showPageTimer.purge();
            showPageTimer = null;
        }

        if (timerTaskUpdateMasterpage != null) {
            timerTaskUpdateMasterpage.cancel();
            timerTaskUpdateMasterpage = null;
        }
        if (updateMasterpageTimer != null) {
            updateMasterpageTimer.cancel();
            updateMasterpageTimer.purge();
            updateMasterpageTimer = null;
        }

        if (timerTaskCheckLicense != null) {
            timerTaskCheckLicense.cancel();
            timerTaskCheckLicense = null;
        }

        if (checkLicenseTimer != null) {
            checkLicenseTimer.cancel();
            checkLicenseTimer.purge();
            checkLicenseTimer = null;
        }
    }

    /**
     * Stops only the page data loading, with the same task-then-timer teardown as StopAllTimers.
     */
    public static void StopLoadPageDataTimer() {
        if (timerTaskLoadPageData != null) {
            timerTaskLoadPageData.cancel();
            timerTaskLoadPageData = null;
        }
        if (loadPageDataTimer != null) {
            loadPageDataTimer.cancel();
            loadPageDataTimer.purge();
            loadPageDataTimer = null;
        }
    }

    /**
     * Sends one datagram per run to the group and port 8889 that the listener joins. The message
     * bytes use the platform default charset, as does the listener's decoding.
     */
    static class VideowallSignalSender implements Runnable {
        private String _msg;
        /**
         * Defaults to logging. The time sync messages pass false, because they repeat on every
         * round.
         */
        private boolean _log = true;

        public VideowallSignalSender(String msg) {
            _msg = msg;
        }

        public VideowallSignalSender(String msg, boolean log) {
            _msg = msg;
            _log = log;
        }

        public void run() {
            InetAddress addr = null;
            try {
                addr = InetAddress.getByName("224.0.0.3");
            } catch (UnknownHostException e) {}

            if(_log) Log.d("TEOSLOGGING", "Videowall: Sending msg: " + _msg);

            // Open a random port to send the package
            try (DatagramSocket socket = new DatagramSocket()) {
                // A new DatagramSocket per message binds an ephemeral port and is closed by
                // try-with-resources; a send failure is only printed.
                socket.send(new DatagramPacket(_msg.getBytes(), _msg.getBytes().length, addr, 8889));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on its own thread, receiving until an IOException. Each message is split on colons and
     * dispatched by field count, header and wall id; messages for other walls match no branch and
     * are dropped.
     */
    static class VideowallSignalsListenerThread implements Runnable {

        public void run() {
            final int PORT = 8889;

            InetAddress inetAddress = null;
            try {
                inetAddress = InetAddress.getByName("224.0.0.3");
            } catch (UnknownHostException e) {}

            Log.d("TEOSLOGGING", "Videowall: Start listening for sync signals");

            // Keep a socket open to listen to all the UDP trafic that is destined for this port
            try (MulticastSocket clientSocket = new MulticastSocket(PORT)) {
                // The socket must join the group before it receives the datagrams sent to it.
                clientSocket.joinGroup(inetAddress);

                while (true) {
                    // A fresh 256-byte buffer per packet: a longer datagram is cut to 256 bytes
                    // and would then split into the wrong fields.
                    byte[] buf = new byte[256];
                    DatagramPacket msgPacket = new DatagramPacket(buf, buf.length);
                    clientSocket.receive(msgPacket);
                    String msg = new String(msgPacket.getData(), 0, msgPacket.getLength());

                    String[] msgArray = msg.split(":");
                    try {
                        // Page sync. The master ignores it, and so does a slave that has not
                        // finished loading.
                        if(msgArray.length == 3 && msgArray[0].equals(videowallPageSyncHeader) && Integer.parseInt(msgArray[1]) == Videowall.get().Id){
                            // Check if we want to reset the page or are already resetting it
                            if (Videowall.get().IsMasterScreen || !readyToProcessPageSyncSignal) continue;

                            int newPageIndex = Integer.parseInt(msgArray[2]);
                            // Before its first page a slave holds its pages in NewPages only
                            int pagesHeld = Presentation.get().Pages.isEmpty() ? Presentation.get().NewPages.size() : Presentation.get().Pages.size();
                            // An out-of-range index is dropped rather than stored, as with index 5
                            // when 5 pages are held.
                            if (newPageIndex < 0 || newPageIndex >= pagesHeld) {
                                Log.w("TEOSLOGGING", "Videowall: Page sync signal ignored, page index out of range: " + newPageIndex);
                                continue;
                            }
                            Log.d("TEOSLOGGING", "Videowall: Page sync signal received. Pageidx: " + newPageIndex + ((pageSwitchHandledByTimer | pageSwitchHandledByPageSync) ? ", but skipped because already handled." : ""));

                            // Either flag means this page switch already happened within the last
                            // 3 s.
                            if(pageSwitchHandledByTimer | pageSwitchHandledByPageSync) continue;

                            pageSwitchHandledByPageSync = true;
                            TimerTask task = new TimerTask(){
                                public void run() {
                                    pageSwitchHandledByPageSync = false;
                                }
                            };
                            // Cleared after 3 s, so the next page's signal is accepted.
                            timerResetPageSwitchedByPageSync.schedule(task,3000);
                            // The index is set on this thread. SetupPage then runs on the Handler
                            // with the Context saved when loading finished or when the last page
                            // timer started.
                            PageCreator.get().CurrentPageIndex = newPageIndex;
                            checkResourcesLoadedHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SetupPage(storedContext);
                                }
                            });
                        }
                        else if(msgArray.length == 3 && msgArray[0].equals(videowallTimeSyncHeader) && Integer.parseInt(msgArray[1]) == Videowall.get().Id){
                            // Time sync request: only the master answers, echoing the device id
                            // with its own wall-clock time in a four-field reply.
                            if(!Videowall.get().IsMasterScreen) continue;

                            int senderId = Integer.parseInt(msgArray[2]);
                            Log.d("TEOSLOGGING", "Videowall: Time sync req signal received from device: " + senderId);

                            long masterTime = new Date().getTime();

                            Thread thrSend = new Thread(new Timers.VideowallSignalSender(videowallTimeSyncHeader + ":" +
                                    Videowall.get().Id + ":" +
                                    senderId + ":" +
                                    masterTime, false));
                            thrSend.start();
                        }
                        else if(msgArray.length == 4 && msgArray[0].equals(videowallTimeSyncHeader) && Integer.parseInt(msgArray[1]) == Videowall.get().Id){
                            // Four fields with a negative third field is a latency broadcast sent
                            // as -deviceId, and this screen skips its own echo. Any screen, the
                            // master included, adopts the value.
                            if(Integer.parseInt(msgArray[2]) < 0 && Integer.parseInt(msgArray[2]) != -Player.get().TeosDeviceId) {
                                // Broadcasted network latency msg
                                networkLatency = Long.parseLong(msgArray[3]);

                                Log.d("TEOSLOGGING", "Videowall: Time sync resp signal received. Calculated network latency: " + networkLatency + "ms");
                            }
                            else if (Integer.parseInt(msgArray[2]) == Player.get().TeosDeviceId){
                                long timeTimeSyncRespRcvd = new Date().getTime();

                                // The round trip is halved: a request stamped at 1000 and a reply
                                // read at 1060 give 30 ms.
                                long calculatedNetworkLatency = (timeTimeSyncRespRcvd - timeTimeSyncReqSent) / 2;

                                // If this is not the first time we calculate the network latency, we accept it only if the value is within a multiple of the average
                                if(networkLatencyMeasured && (calculatedNetworkLatency < networkLatency / 2 || calculatedNetworkLatency > networkLatency * 2)) {
                                    // With latency 100 only samples from 50 to 200 ms are
                                    // accepted, so a 30 ms sample leaves the estimate unchanged.
                                    Log.d("TEOSLOGGING", "Videowall: Time sync resp signal received. Calculated network latency: " + calculatedNetworkLatency + "ms rejected");
                                    continue;
                                }

                                // Use average over time of the network latency
                                networkLatency = (networkLatency + calculatedNetworkLatency) / 2;
                                // 100 and a sample of 80 average to 90. Even the first accepted
                                // sample is averaged with the starting value of 100.
                                networkLatencyMeasured = true;

                                // Calculate clock offset from master, this is a signed int
                                clockOffsetFromMaster = (timeTimeSyncRespRcvd - Long.parseLong(msgArray[3])) - networkLatency;

                                // A reply read at 5000 with a master stamp of 4800 and latency 90
                                // gives 110, so this clock runs 110 ms ahead.
                                Log.d("TEOSLOGGING", "Videowall: Time sync resp signal received. Calculated network latency: " + networkLatency + "ms, My clock offset from master: " + clockOffsetFromMaster + "ms");

                                // Inform master about the number we have calculated
                                Thread thrSend = new Thread(new Timers.VideowallSignalSender(videowallTimeSyncHeader + ":" +
                                        Videowall.get().Id + ":-" +
                                        Player.get().TeosDeviceId + ":" +
                                        networkLatency, false));
                                // The ':-' before the device id turns the message into a latency
                                // broadcast for the master and the other slaves.
                                thrSend.start();
                            }
                        }
                        else if(msgArray.length == 5 && msgArray[0].equals(videowallVideoSyncHeader) && Integer.parseInt(msgArray[1]) == Videowall.get().Id){
                            // Check if were are not the master screen
                            if(Videowall.get().IsMasterScreen) continue;

                            // Video sync: a slave adjusts only the view whose id matches the one
                            // sent.
                            final int elementId = Integer.parseInt(msgArray[2]);
                            // The position is parsed as int, so a malformed or too-large value
                            // goes to the NumberFormatException handler.
                            final int videoPosition = Integer.parseInt(msgArray[3]);
                            long masterTimeSent = Long.parseLong(msgArray[4]);

                            for(int i=0; i<PageCreator.get().CurrentShownPage.getChildCount(); i++)
                            {
                                View childView = PageCreator.get().CurrentShownPage.getChildAt(i);
                                if((childView instanceof SurfaceView || childView instanceof TextureView) && childView.getId() == elementId)
                                {
                                    // Adjust for network latency
                                    final int finalVideoPosition = videoPosition + (int) networkLatency;
                                    // The target adds one latency to the master's position, 12000
                                    // + 90 = 12090. Against a local 11950, the 140 ms gap gives 70
                                    // ms at 3x.
                                    checkResourcesLoadedHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            long currentPosition = PageCreator.get().ExoPlayer.getCurrentPosition();
                                            // Gaps of 50 ms or less are only logged and leave
                                            // playback untouched.
                                            if(Math.abs(finalVideoPosition - currentPosition) > 50) { // Only adjust when difference is greater than X ms
                                                performVideoSync(checkResourcesLoadedHandler, finalVideoPosition - currentPosition);
                                            }
                                            else {
                                                Log.d("TEOSLOGGING","Videowall: videoelement " + elementId + " position not adjusted from " + currentPosition + " to " + finalVideoPosition + " (" + (finalVideoPosition - currentPosition) + ")");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        // A bad message is skipped and the receive loop continues.
                        Log.w("TEOSLOGGING", "Videowall: Ignoring malformed sync signal");
                    }
                }
            } catch (IOException e) {
                // An IOException, from the socket or from joining the group, ends listening for
                // good.
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain holder; Id starts at 0 and DateTimeFormat at an empty string.
     */
    public static class DateTimeObject {
        public int Id = 0;
        public String DateTimeFormat = "";

        public DateTimeObject() {
        }
    }

    /**
     * Runs on the power-state Handler: it starts one status task, then reposts itself for 60 s
     * later, repeating until its callbacks are removed.
     */
    private static Runnable checkSonyPowerStateRunnable = new Runnable( ) {
        public void run( ) {

            //Create an asynctask to check Status
            CheckSonyStatus checkSonyStatus = new CheckSonyStatus();
            try {
                checkSonyStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } catch (java.util.concurrent.RejectedExecutionException ex) {
                Log.e("TEOSLOGGING", "CheckSonyStatus: could not execute task to check the sony status");
            }

            //Check every 60 seconds
            checkSonyPowerStateHandler.postDelayed(this, 60000);
        }
    };

    /**
     * Finds the weekly schedule that was due most recently and asks the display's local HTTP
     * endpoint for its power status. It stores the result in Player.ScreenIsOn and sends power-on
     * when the screen is off but that latest command was 1.
     */
    public static class CheckSonyStatus extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // With no schedules, nothing is queried and ScreenIsOn is left as it was.
            if (Player.get().Schedules != null && Player.get().Schedules.size() > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setFirstDayOfWeek(Calendar.SUNDAY);
                Date lastExecutedSchedule = cal.getTime();
                // setDate(-100) moves the date back more than three months, so any schedule time
                // from this week is later than it.
                lastExecutedSchedule.setDate(-100);
                Integer lastCommand = -1;

                //Determine which schedule should've ran most recently
                int curWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1; //Sunday = 0,  Monday = 1;
                List<Schedules.PlayerSchedules> updatedSchedules = new ArrayList<>();
                for (Schedules.PlayerSchedules sch : Player.get().Schedules) {
                    Date scheduleTime = cal.getTime();
                    // Shifts today by the weekday difference. On a Wednesday (curWeekDay 3),
                    // WeekDay 1 goes two days back to Monday, and WeekDay 5 goes two days ahead to
                    // Friday, which is in the future and so is skipped.
                    scheduleTime.setDate(scheduleTime.getDate() - (curWeekDay - sch.WeekDay));
                    scheduleTime.setHours(sch.Time.getHours());
                    scheduleTime.setMinutes(sch.Time.getMinutes());
                    // Seconds -1 puts the time one second before the scheduled minute, so 07:30
                    // becomes 07:29:59 and the schedule counts as past once its minute begins.
                    scheduleTime.setSeconds(-1);

                    // Compared as this week's time; the shared schedule keeps its own time
                    if (scheduleTime.compareTo(cal.getTime()) < 0 && scheduleTime.compareTo(lastExecutedSchedule) > 0) {
                        // Keeps the latest schedule that is already past. On Monday at 09:00 with
                        // only a Friday schedule, none qualify and lastCommand stays -1.
                        lastExecutedSchedule = scheduleTime;
                        lastCommand = sch.Command;
                    }
                }

                HttpURLConnection httpcon;
                try {
                    // The status endpoint is on this device itself.
                    String url = "http://localhost/sony/system";

                // Issue the POST request
                httpcon = (HttpURLConnection) new URL(url).openConnection();
                // Only the connect wait is capped at 1000 ms; a timeout there lands in the
                // SocketTimeoutException handler.
                httpcon.setConnectTimeout(1000);
                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpcon.setRequestProperty("Accept", "application/json");

                // Send the JSON we created
                httpcon.setDoOutput(true);
                httpcon.setDoInput(true);
                DataOutputStream outputStream = new DataOutputStream(httpcon.getOutputStream());
                // A fixed JSON request for getPowerStatus with no parameters.
                outputStream.writeBytes("{\"id\": 50, \"method\": \"getPowerStatus\", \"params\": [], \"version\": \"1.0\"}");
                outputStream.flush();
                outputStream.close();

                // Get the response
                java.io.InputStream is;
                // An HTTP error status makes getInputStream throw, so the error body is read
                // instead.
                try {
                    is = httpcon.getInputStream();
                } catch (Exception ex) {
                    is = httpcon.getErrorStream();
                }

                StringBuilder response = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));

                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }

                // Any response containing active counts as on. Everything else, an error body
                // included, counts as off.
                if (response.toString().contains("active")) {
                    Log.i("TEOSLOGGING", "Screen is on");
                    Player.get().ScreenIsOn = true;
                    // Command 2 with the screen on is only logged; no power-off is sent.
                    if (lastCommand == 2) {
                        //Screen is on, but should be off
                        Log.i("TEOSLOGGING", "Screen is on, but should be off");
                    }
                } else {
                    Player.get().ScreenIsOn = false;
                    Log.i("TEOSLOGGING", "Screen is off");
                    if (lastCommand == 1) {
                        // Screen is off, but should be turned on
                        Log.i("TEOSLOGGING", "Screen is off, but should be on, sending power on command");
                        // Only a screen found off with command 1 triggers a power-on.
                        Schedules.SonyPowerIntent(true);
                    }
                }

                httpcon.disconnect();
            } catch (SocketTimeoutException ex) {
                    // A connect timeout is logged, and ScreenIsOn keeps its previous value.
                    Log.e("TEOSLOGGING","Could net get status of screen due to timeout exception: " + ex.getMessage());
            } catch (Exception ex) {
                    ex.printStackTrace();
            }
            }

            // The result is unused and always an empty string.
            return "";
        }
    }
}
