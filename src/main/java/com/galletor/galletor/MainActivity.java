/*
 * Hosts a digital-signage player and sets it up from a semicolon-separated parameter string passed
 * in the launch intent. onCreate resets shared state, copies each parameter into the singleton
 * models and SharedPreferences, lays out and rotates the main layout, starts the background
 * service and binds the SignalRService, and then runs one of several modes; the default mode goes
 * through Start, which starts the recurring timers and async loaders. The activity also runs a
 * camera preview and capture flow (StartCameraPreview, bindPreview, ShowCameraPreview,
 * TakePicture, AcceptPicture) and takes NFC input from a broadcast receiver and from a key-typing
 * reader device. Other classes reach the context, the current instance and the page layouts
 * through static fields. After onStop, a delayed check finishes the activity unless one of the
 * static pause flags says the move to the background was intended.
 */
package com.galletor.galletor;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android_serialport_api.LampsUtil;
import android_serialport_api.SerialPort;
import android_serialport_api.UartSend;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.galletor.galletor.incidents.GetIncidentLists;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.MeetingDisplay;
import com.galletor.galletor.models.MeetingRoomSolution;
import com.galletor.galletor.models.Player;
import com.galletor.galletor.models.RoomsStatus;
import com.galletor.galletor.models.Videowall;
import com.galletor.galletor.products.ProductList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * Implements OnTouchListener so that touches on MainLayout arrive in onTouch. Most of its state is
 * static so that timers, loaders and page builders can reach the layouts and the live instance
 * without being handed a reference.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener{
    /**
     * True only during the first 5000 ms after onCreate, and while it is true ExitAppIfNotNfc
     * never finishes the activity.
     */
    public static boolean justLaunched;
    /**
     * One of the flags that stop ExitAppIfNotNfc from finishing the activity after onStop;
     * onResume sets it back to false.
     */
    public static boolean IsPausedByMeetingEndAlert;
    public static Object lock;
    /**
     * Set true in onCreate and onResume and false in onStop, so it follows whether the activity is
     * visible.
     */
    public static boolean isInForeground = true;
    /**
     * Request code sent with the overlay-permission settings screen opened by
     * checkOverlayPermission.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 2323;
    /**
     * Assigned in onCreate only after setContentView, so GetCtx called earlier in onCreate returns
     * whatever an earlier instance stored, or null on the first launch.
     */
    private static Context ctx;
    /**
     * Read by the suspend-processing timer task. Once that task has seen it true, changing it back
     * to false makes the task rerun Start.
     */
    public static boolean suspendProcessing = false;
    /**
     * Weak so that static holders do not keep a finished activity in memory, which means get() can
     * return null once the instance has been collected.
     */
    public static WeakReference<MainActivity> activityRef;
    public static RelativeLayout MainLayout;
    public static LinearLayout MainMessageLayout;
    public static TextView MainMessageBox;
    public static FileDescriptor f1;
    /**
     * With IsPausedBySettings and the other pause flags, lets the activity go to the background
     * without ExitAppIfNotNfc finishing it.
     */
    public static boolean IsPausedByNfc = false;
    /**
     * Set by the back-key handler just before the settings screen opens.
     */
    public static boolean IsPausedBySettings = false;
    int s = 100;
    int time = 10;
    /**
     * The task's own record that it has seen suspendProcessing true, so that Start reruns only on
     * a change from true to false and not on every tick where the flag is false.
     */
    private boolean processingSuspended = false;
    private Timer suspendProcessingTimer;
    /**
     * Created on the thread that builds the activity, so runnables posted from the Timer thread
     * run on the main thread.
     */
    private Handler suspendProcessingHandler = new Handler();
    private TimerTask timerTaskSuspendProcessing;
    /**
     * Used to post the NFC progress-bar updates and Start's delayed startup block onto the main
     * thread.
     */
    public Handler handler = new Handler();
    public NfcReceiver nfcReceiver;
    private BackgroundService mBackgroundService;
    Intent mServiceIntent;
    public PageCreator pageCreator;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ImageCapture imageCapture;
    private boolean signalRBound = false;
    /**
     * Base64 JPEG of the most recent capture, or empty until the first picture is taken;
     * ResetPicture does not clear it.
     */
    private String currentPictureBase64 = "";
    /**
     * Characters typed by the external reader build up here until Enter or R1 ends the ID.
     */
    private String nfcHexString = "";
    /**
     * CurrentPage and NextPage are the two layers that ResetVariables gives to PageCreator as the
     * shown layer and the hidden layer.
     */
    public static FrameLayout CurrentPage;
    public static FrameLayout NextPage;
    public static FrameLayout MasterpageBackground;
    public static FrameLayout MasterpageForeground;
    /**
     * Key code of the last key from the reader device, used to skip a second Enter that follows
     * straight after one.
     */
    int previousKeyPressed = 0;
    public static int x;

    /**
     * Returns the context stored in onCreate, which holds the latest MainActivity instance to run
     * onCreate.
     */
    public static Context GetCtx() {
        return ctx;
    }

    /**
     * Cancels any pending return to the meeting room so that only one return is ever scheduled.
     */
    private static void RemoveCallBacksFromReservationHandler(){
        if(GetBackToMeetingroomHandler != null && GetBackToMeetingroomRunnable != null){
            GetBackToMeetingroomHandler.removeCallbacks(GetBackToMeetingroomRunnable);
        }
    }
    /**
     * Schedules, after time milliseconds, a restart of datasource refreshing and a refresh of the
     * next meeting-room page. The earlier pending return is cancelled first, so every call pushes
     * the deadline out again; onTouch calls it with 60000 to give an idle timeout that restarts on
     * each touch.
     */
    public static void ReturnToMeetingroomFromReservation(long time){
        RemoveCallBacksFromReservationHandler();
        // A Handler built with no arguments binds to the calling thread's Looper, so this method
        // must be called from a thread that has one, such as the main thread.
        GetBackToMeetingroomHandler = new Handler();
        GetBackToMeetingroomRunnable = new Runnable() {
            @Override
            public void run() {
                Timers.StartRefreshDatasources(GetCtx(), 1);
                new Meetings.RefreshNextMeetingroomPage(activityRef.get(), MeetingRoomSolution.get().MeetingRoomDatasourceId1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        GetBackToMeetingroomHandler.postDelayed(GetBackToMeetingroomRunnable, time);
    }
    /**
     * Both stay null until the first ReturnToMeetingroomFromReservation call, and onTouch treats
     * them being non-null as a sign that a return is armed.
     */
    private static Handler GetBackToMeetingroomHandler;
    private static Runnable GetBackToMeetingroomRunnable;

    /**
     * Walks the running processes and returns true only for a foreground process whose name is
     * exactly the given package, so a process whose name carries a suffix is not matched. A null
     * process list returns false.
     */
    public static boolean isAppOnForeground(Context context, String appPackageName)
    {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
        {
            return false;
        }
        for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(appPackageName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Safe to call from any thread because the work is posted to handler. A progress of 0 hides
     * the bar and any other value shows it with that progress.
     */
    public void updateNfcTimeLeftBar(final int progress){
        handler.post(() -> {
            ProgressBar nfcTimeLeftBar = findViewById(R.id.nfcTimeLeftBar);
            // A very large Z keeps the bar drawn above the page layers and the camera preview.
            nfcTimeLeftBar.setZ(1000000);
            if(progress == 0){
                nfcTimeLeftBar.setVisibility(ProgressBar.INVISIBLE);
            }
            else{
                nfcTimeLeftBar.setVisibility(ProgressBar.VISIBLE);
                nfcTimeLeftBar.setProgress(progress);
            }
        });
    }

    /**
     * Listens for the custom "action.TAG_DISCOVERED" broadcast; the receiver is kept in a field
     * and gets this activity so that it can call back into it.
     */
    private void registerNfcReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.TAG_DISCOVERED");
        this.nfcReceiver = new NfcReceiver(this);
        this.registerReceiver(this.nfcReceiver, filter);
    }

    /**
     * Places the preview layout two pixels larger than the requested rectangle, with right and
     * bottom margins taking up the rest of the window. For example, with a 1920x1080 window and
     * x=100, y=50, width=640, height=480, the layout is 642x482 with a right margin of 1178 and a
     * bottom margin of 548. Without camera permission it only asks for it with request code 100
     * and shows nothing, so the caller has to call again once permission is granted.
     */
    public void StartCameraPreview(int xPos, int yPos, int width, int height) {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout cameraPreviewLayout = findViewById(R.id.CameraPreviewLayout);
                    RelativeLayout.LayoutParams cameraPreviewParams = new RelativeLayout.LayoutParams(width + 2, height + 2);
                    cameraPreviewParams.setMargins(xPos, yPos, Presentation.get().WindowWidth - xPos - width-2, Presentation.get().WindowHeight - yPos - height - 2);
                    cameraPreviewLayout.setLayoutParams(cameraPreviewParams);
                }
            });
            // Getting the provider is asynchronous; the listener runs on the main executor once
            // the future completes and binds the use cases there.
            cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            cameraProviderFuture.addListener(() -> {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindPreview(cameraProviderFuture.get());
                } catch (ExecutionException | InterruptedException e) {}
            }, ContextCompat.getMainExecutor(this));

        }else{
            // Runtime permission prompts exist only from API 23; on older versions the permission
            // is granted at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
            }
        }
    }

    /**
     * Makes both the layout and the PreviewView visible, because TakePicture hides the live
     * PreviewView while a captured still is on show. The translation Z lifts the preview above the
     * page layers.
     */
    public void ShowCameraPreview(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout cameraPreviewLayout = findViewById(R.id.CameraPreviewLayout);
                cameraPreviewLayout.setVisibility(RelativeLayout.VISIBLE);
                PreviewView cameraPreviewView = findViewById(R.id.PreviewView);
                cameraPreviewView.setVisibility(PreviewView.VISIBLE);
                cameraPreviewLayout.setTranslationZ(900);
            }
        });
    }

    /**
     * Clears any captured still before hiding the layout, so the next ShowCameraPreview starts
     * with the live view and no leftover picture.
     */
    public void HideCameraPreview(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ResetPicture();
                RelativeLayout cameraPreviewLayout = findViewById(R.id.CameraPreviewLayout);
                cameraPreviewLayout.setVisibility(RelativeLayout.INVISIBLE);
            }
        });
    }

    /**
     * Returns the Base64 JPEG from the last capture. ResetPicture and HideCameraPreview only post
     * UI work, so the string comes back before the preview is hidden, and because the field is
     * never cleared, a second call returns the same picture.
     */
    public String AcceptPicture(){
        ResetPicture();
        HideCameraPreview();
        return this.currentPictureBase64;
    }

    /**
     * Posted to the UI thread because it may be called from threads other than the main thread,
     * such as AcceptPicture's caller.
     */
    public void ResetPicture(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //get preview layout, set picture invisible and empty
                ImageView preview = findViewById(R.id.CameraPreviewPicture);
                preview.setImageBitmap(null);
                preview.setVisibility(ImageView.INVISIBLE);
            }
        });
    }

    /**
     * Needs bindPreview to have run first, because imageCapture is created there. The capture
     * callback runs on the main executor, turns the frame into a Bitmap, stores it as a Base64
     * JPEG, and swaps the live preview for the still.
     */
    public void TakePicture(){
        Log.i("TEOSLOGGING", "Start taking camera picture");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView preview = findViewById(R.id.CameraPreviewPicture);
                imageCapture.takePicture(ContextCompat.getMainExecutor(MainActivity.GetCtx()), new ImageCapture.OnImageCapturedCallback() {
                    @Override
                    public void onCaptureSuccess(@NonNull ImageProxy image) {
                        Log.i("TEOSLOGGING", "Camera picture succes taken");
                        // For CameraX in-memory captures in the default JPEG format, plane 0 holds
                        // the whole encoded JPEG, so decoding these bytes gives the full picture.
                        ByteBuffer buffer = image.getImage().getPlanes()[0].getBuffer();
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.get(bytes);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
                        // An angle of 0 keeps the orientation, so the result is just the decoded
                        // image passed through createBitmap.
                        bitmap = RotateBitmap(bitmap, 0);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 100 is the highest JPEG quality, so the Base64 string can be
                        // several times the size of the original capture.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        currentPictureBase64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                        preview.setImageBitmap(bitmap);
                        preview.setVisibility(ImageView.VISIBLE);
                        PreviewView cameraPreviewView = findViewById(R.id.PreviewView);
                        cameraPreviewView.setVisibility(PreviewView.INVISIBLE);
                        // Closing the ImageProxy frees the frame for the camera pipeline; without
                        // it, later captures can stall.
                        image.close();
                    }
                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        Log.i("TEOSLOGGING", "Error getting camera picture: " + exception.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Rotates about the origin with filtering and returns a bitmap sized to the rotated bounds, so
     * 90 degrees turns a 640x480 source into 480x640.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Builds fresh capture and preview use cases for the back camera and binds them to this
     * activity's lifecycle, so the camera stops and starts with the activity. Any failure, such as
     * no back camera, shows a toast and hides the preview.
     */
    void bindPreview(ProcessCameraProvider cameraProvider) {
        try {
            this.imageCapture = new ImageCapture.Builder().build();
            Preview preview = new Preview.Builder().build();
            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
            PreviewView cameraPreviewView = findViewById(R.id.PreviewView);
            preview.setSurfaceProvider(cameraPreviewView.getSurfaceProvider());
            // Unbinding first lets StartCameraPreview be called more than once without the
            // provider rejecting use cases that are already bound.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, preview);
            cameraPreviewView.invalidate();
        }
        catch (Exception e){
            CustomToast.ShowToast(MainActivity.activityRef.get(), "Unable to init camera");
            this.HideCameraPreview();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("TEOSLOGGING", "MainActivity onCreate " + this.toString());
        super.onCreate(savedInstanceState);
        MainActivity.isInForeground = true;
        Player.get().LastRecordedMainActivityState = ActivityLifeCycleState.CREATED;
        MainActivity.justLaunched = true;
        // Startup steps, such as the overlay permission screen opened just below, can stop this
        // activity; the 5-second window keeps ExitAppIfNotNfc from finishing it during that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.justLaunched = false;
            }
        }, 5000);
        // Clears the IPTV loading flags so this instance loads IPTV again rather than trusting
        // state left in static fields by an earlier instance.
        Iptv.StartedLoadingIPTV = false;
        GlobalVars.get().IptvLoaded = false;
        checkOverlayPermission();
        Log.i("TEOSLOGGING", "oncreate");
        // Set early because the code that runs next and the runnables posted later reach the
        // activity through activityRef.
        activityRef = new WeakReference<>(this);
        //Read variables stored by the presentation
        GlobalVars.ReadGlobalVarsFromSharedPreferences(this);
        // On this hardware type, opens the serial device at 115200 baud, sends the all-off command
        // and closes the port; onDestroy does the same, so the lamps are off at both start and
        // end.
        if (Player.get().IsAppc10SLB) {
            try {
                new LampsUtil();
                SerialPort serialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
                UartSend.UartAllOff(serialPort, "ttyS1").run();
                serialPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //clear lists
        Masterpage.currentPlacedBGMasterpageElements = new ArrayList<>();
        Masterpage.currentPlacedFGMasterpageElements = new ArrayList<>();
        // PageCreator is a singleton that outlives the activity, so a player started by an earlier
        // instance is muted and stopped here.
        StopAnyRunningExoplayer();
        // The singleton can still point to the previous instance's page layer, whose views are
        // removed before the new layout is built.
        if(PageCreator.get().CurrentShownPage != null){
            PageCreator.get().CurrentShownPage.removeAllViews();
        }
        Bundle extras = getIntent().getExtras();
        //Reset to default
        Player.get().playingIPTV = false;
        Player.get().iptvChannel = "";
        if (extras != null) {
            try {
                // A "stopapp" extra closes every activity in the task and ends the process, so
                // nothing after this point runs.
                if(extras.getBoolean("stopapp")){
                    Log.w("TEOSLOGGING", "Received stopapp intent, stopping");
                    finishAffinity();
                    System.exit(0);
                    return;
                }
            } catch (Exception e) {}
            // Any exception thrown in this block goes to the catch below. Since commit happens
            // only at the end, a partial parse changes the in-memory models but saves nothing to
            // preferences, and the loading flags set after the parse are not reset either.
            try {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                String signageParams = "";
                // If both extras are present, "signageparams" wins because it is read second. The
                // PostBody bytes are decoded with the platform's default charset.
                if (extras.containsKey("PostBody") || extras.containsKey("signageparams")) {
                    if (extras.containsKey("PostBody")) {
                        signageParams = new String(extras.getByteArray("PostBody"));
                    }
                    if (extras.containsKey("signageparams")) {
                        signageParams = extras.getString("signageparams");
                    }
                    Log.w("TEOSLOGGING", "From TEOS Manage: received parameters");
                    // Java's split drops trailing empty strings, so values.length stops at the
                    // last non-empty field; "host;v;c;p;;" gives 4 values. Fewer than four values
                    // throws an index exception, which ends in the catch below.
                    String[] values = signageParams.split(";");
                    Player.get().DomainName = values[0];
                    Player.get().StartupUrl = "http://" + Player.get().DomainName + "/device/update";
                    edit.putString("prefStartupUrl", Player.get().StartupUrl);
                    Player.get().PlatformVersion = values[1];
                    Player.get().CustomerId = values[2];
                    Player.get().PresentationId = values[3];
                    // Each optional field is read only when the string reaches it, so a shorter
                    // string leaves the later settings at their current values.
                    if (values.length > 4) {
                        Player.get().ScreenOrientation = Integer.valueOf(values[4]);
                        edit.putString("prefScreenOrientation", values[4]);
                    }
                    if (values.length > 5) {
                        // The comparison ignores case and accepts "true" or "1"; any other value
                        // turns the setting off.
                        if (values[5].toLowerCase().equals("true") || values[5].toLowerCase().equals("1")) {
                            // Always in front
                            edit.putBoolean("prefAllwaysInFront", true);
                        } else {
                            edit.putBoolean("prefAllwaysInFront", false);
                        }
                    }
                    // An empty field is skipped, so the current meeting-room setting stays as it
                    // is.
                    if (values.length > 6 && !values[6].isEmpty()) {
                        //meetingroom
                        Presentation.get().IsMeetingRoom = (values[6].equals("1"));//Is meetingroom
                        edit.putString("IsMeetingRoom", values[6]);
                    }
                    // Number parse errors for fields 7 and 8 are caught here, so a bad datasource
                    // or device ID does not stop the remaining fields from being parsed.
                    if (values.length > 7 && !values[7].isEmpty()) {
                        //datasources
                        try {
                            MeetingRoomSolution.get().MeetingRoomDatasourceId1 = Integer.parseInt(values[7]);
                            edit.putString("MeetingRoomDatasourceId1", values[7]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (values.length > 8 && !values[8].isEmpty()) {
                        //id device
                        try {
                            Player.get().TeosDeviceId = Integer.parseInt(values[8]);
                            edit.putString("TeosDeviceId", values[8]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (values.length > 9 && !values[9].isEmpty()) {
                        //protocol
                        try {
                            Player.get().UrlProtocol = values[9];
                            edit.putString("UrlProtocol", values[9]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Player.get().FromTeosManage = true;
                    Player.get().Uid = "";
                    // The videowall block needs every field from 10 to 22. An Id of -1 turns the
                    // wall off, and a parse error here goes to the outer catch, so nothing is
                    // saved.
                    if (values.length > 22) {
                        //videowall
                        Videowall.get().Id = Integer.parseInt(values[10]);
                        Videowall.get().Enabled = Videowall.get().Id != -1;
                        Videowall.get().TotalWidth = Integer.parseInt(values[11]);
                        Videowall.get().TotalHeight = Integer.parseInt(values[12]);
                        Videowall.get().ScreenOffsetX = Integer.parseInt(values[13]);
                        Videowall.get().ScreenOffsetY = Integer.parseInt(values[14]);
                        Videowall.get().IsMasterScreen = Boolean.parseBoolean(values[15]);
                        Videowall.get().NrOfScreens = Integer.parseInt(values[16]);
                        Videowall.get().CutContentPerDisplay = Boolean.parseBoolean(values[17]);
                        // RotationAngle is later passed, negated, to View.setRotation, which takes
                        // degrees.
                        Videowall.get().RotationAngle = Float.parseFloat(values[18]);
                        Videowall.get().BezelTopFraction = Float.parseFloat(values[19]);
                        Videowall.get().BezelRightFraction = Float.parseFloat(values[20]);
                        Videowall.get().BezelBottomFraction = Float.parseFloat(values[21]);
                        Videowall.get().BezelLeftFraction = Float.parseFloat(values[22]);
                        edit.putInt("TEOSVideowallId", Videowall.get().Id);
                        edit.putBoolean("TEOSVideowallEnabled", Videowall.get().Enabled);
                        edit.putInt("TEOSVideowallTotalWidth", (int) Videowall.get().TotalWidth);
                        edit.putInt("TEOSVideowallTotalHeight", (int) Videowall.get().TotalHeight);
                        edit.putInt("TEOSVideowallScreenOffsetX", Videowall.get().ScreenOffsetX);
                        edit.putInt("TEOSVideowallScreenOffsetY", Videowall.get().ScreenOffsetY);
                        edit.putBoolean("TEOSVideowallIsMasterScreen", Videowall.get().IsMasterScreen);
                        edit.putInt("TEOSVideowallNrOfScreens", Videowall.get().NrOfScreens);
                        edit.putBoolean("TEOSVideowallCutContentPerDisplay", Videowall.get().CutContentPerDisplay);
                        edit.putFloat("TEOSVideowallRotationAngle", Videowall.get().RotationAngle);
                        edit.putFloat("TEOSVideowallBezelTopFraction", Videowall.get().BezelTopFraction);
                        edit.putFloat("TEOSVideowallBezelRightFraction", Videowall.get().BezelRightFraction);
                        edit.putFloat("TEOSVideowallBezelBottomFraction", Videowall.get().BezelBottomFraction);
                        edit.putFloat("TEOSVideowallBezelLeftFraction", Videowall.get().BezelLeftFraction);
                    }
                    if(values.length > 23){
                        //wayfinding
                        Presentation.get().WayfindingId = Integer.parseInt(values[23]);
                        Log.i("TEOSLOGGING", "Wayfinding id is " + Presentation.get().WayfindingId);
                        edit.putInt("TEOSWayFindingId", Presentation.get().WayfindingId);
                    }
                    // Template code 1 maps to "fullscreen", 2 to "sidebyside", 3 to
                    // "pictureinpicture" and anything else to empty. Missing channel URLs become
                    // empty strings, while a missing mute field keeps MuteIptv as it was.
                    if(values.length > 24) {
                        //iptv
                        Presentation.get().IptvTemplate = values[24].equals("1") ? "fullscreen" : values[24].equals("2") ? "sidebyside" : (values[24].equals("3") ? "pictureinpicture" : "");
                        if(values.length > 25)
                            Presentation.get().IptvChannel1Url = values[25];
                        else
                            Presentation.get().IptvChannel1Url = "";
                        if(values.length > 26)
                            Presentation.get().IptvChannel2Url = values[26];
                        else
                            Presentation.get().IptvChannel2Url = "";
                        if(values.length > 27)
                            Presentation.get().MuteIptv = values[27].equals("1");
                        // TvSolutionId is saved as it is in memory; nothing in this string sets
                        // it.
                        edit.putInt("TEOSTvSolutionId", Presentation.get().TvSolutionId);
                        edit.putString("TEOSIPTVTemplate", Presentation.get().IptvTemplate);
                        edit.putString("TEOSIptvChannel1Url", Presentation.get().IptvChannel1Url);
                        edit.putString("TEOSIptvChannel2Url", Presentation.get().IptvChannel2Url);
                        edit.putBoolean("TEOSMuteIptv", Presentation.get().MuteIptv);
                    }
                    // All seven screensaver fields, indices 28 to 34, must be present, which is
                    // why the check is ">= 35" rather than a check on a single index.
                    if(values.length >= 35){
                        //screensaver
                        Screensaver.get().enabled = values[28].equals("1");
                        Screensaver.get().secondsIdleBeforeScreensaver = Integer.parseInt(values[29]);
                        Screensaver.get().interruptedByTouch = values[30].equals("1");
                        Screensaver.get().presentationId = Integer.parseInt(values[31]);
                        Screensaver.get().isSurvey = values[32].equals("1");
                        Screensaver.get().secondsMarginBeforeMeetings = Integer.parseInt(values[33]);
                        Screensaver.get().secondsMarginAfterMeetings = Integer.parseInt(values[34]);
                        edit.putBoolean("TEOSScreensaverEnabled", Screensaver.get().enabled);
                        edit.putInt("TEOSScreensaverSecondsIdle", Screensaver.get().secondsIdleBeforeScreensaver);
                        edit.putBoolean("TEOSScreensaverInterruptedByTouch", Screensaver.get().interruptedByTouch);
                        edit.putInt("TEOSScreensaverPresentationId", Screensaver.get().presentationId);
                        edit.putBoolean("TEOSScreensaverIsSurvey", Screensaver.get().isSurvey);
                        edit.putInt("TEOSScreensaverSecondsMarginBeforeMeeting", Screensaver.get().secondsMarginBeforeMeetings);
                        edit.putInt("TEOSScreensaverSecondsMarginAfterMeeting", Screensaver.get().secondsMarginAfterMeetings);
                    }
                    // The template ID is at index 35. The three meeting-end fields need at least
                    // 39 values, yet active is recomputed either way from whatever alertTime1
                    // holds, and is true whenever it is non-zero.
                    if(values.length >= 36){
                        //template id
                        Player.get().TemplateId = Integer.parseInt(values[35]);
                        if (values.length > 38) {
                            //meeting end info from meeting solution
                            MeetingDisplay.get().alertTime1BeforeMeetingEnd = Integer.parseInt(values[36]);
                            MeetingDisplay.get().alertTime2BeforeMeetingEnd = Integer.parseInt(values[37]);
                            MeetingDisplay.get().meetingEndBehavior = Integer.parseInt(values[38]);
                        }
                        MeetingDisplay.get().active = MeetingDisplay.get().alertTime1BeforeMeetingEnd != 0;
                        edit.putInt("TEOSTemplateId", Player.get().TemplateId);
                        edit.putInt("TEOSMeetingDisplayAlertTime1", MeetingDisplay.get().alertTime1BeforeMeetingEnd);
                        edit.putInt("TEOSMeetingDisplayAlertTime2", MeetingDisplay.get().alertTime2BeforeMeetingEnd);
                        edit.putInt("TEOSMeetingDisplayMeetingEndBehavior", MeetingDisplay.get().meetingEndBehavior);
                        edit.putBoolean("TEOSMeetingDisplayActive", MeetingDisplay.get().active);
                        Log.i("TEOSLOGGING", "Template id is " + Player.get().TemplateId);
                    }
                    // Indices 39 to 45 are each read on their own, with a parse error in 42 or 43
                    // caught locally so that later fields are still read.
                    if(values.length > 39){
                        //extra roomstatus info (device group id and orange alert time)
                        RoomsStatus.get().DeviceGroupId = Integer.parseInt(values[39]);
                        edit.putInt("RoomsStatusDeviceGroupId", RoomsStatus.get().DeviceGroupId);
                    }
                    if (values.length > 40) {
                        RoomsStatus.get().MinutesBeforeOrange = Integer.parseInt(values[40]);
                        edit.putInt("RoomsStatusMinutesBeforeOrange", RoomsStatus.get().MinutesBeforeOrange);
                    }
                    if (values.length > 41) {
                        MeetingDisplay.get().showTeosConnectInformation = Integer.parseInt(values[41]) == 1;
                        edit.putBoolean("MeetingDisplayShowTeosConnectInformation", MeetingDisplay.get().showTeosConnectInformation);
                    }
                    if (values.length > 42) {
                        try {
                            Player.get().TeosManageVersion = Integer.parseInt(values[42]);
                            edit.putInt("TeosManageVersion", Player.get().TeosManageVersion);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (values.length > 43) {
                        try {
                            Presentation.get().IsAlarm = Integer.parseInt(values[43]) == 1;
                            edit.putBoolean("PresentationIsAlarm", Presentation.get().IsAlarm);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (values.length > 44) {
                        //screensaver turn device off
                        Screensaver.get().turnDeviceOff = values[44].equals("1");
                        edit.putBoolean("TEOSScreensaverTurnDeviceOff", Screensaver.get().turnDeviceOff);
                    }
                    if (values.length > 45) {
                        // ip control password
                        Player.get().ipControlPassword = values[45];
                        edit.putString("TEOSIPControlPassword", Player.get().ipControlPassword);
                    }
                    // The reservation flag and the Tdm5 fields below are kept only in memory and
                    // are never written to preferences.
                    if (values.length > 46) {
                        // teos reservation
                        Presentation.get().IsTeosReservation = values[46].equals("1");
                    }
                    if (values.length > 47) {
                        //extra tdm5 info
                        Presentation.get().Tdm5ContentId = values[47];
                        if (values.length > 48)
                            Presentation.get().Tdm5ContentType = values[48];
                        if (values.length > 49)
                            Player.get().Tdm5BaseUrl = values[49];
                        if (values.length > 50)
                            Presentation.get().Tdm5AuthCode = values[50];
                    }
                    // The four base fields are saved last, and commit writes synchronously, so the
                    // preferences are on disk before onCreate goes on.
                    edit.putString("TEOSDomainName", Player.get().DomainName);
                    edit.putString("TEOSPlatformVersion", Player.get().PlatformVersion);
                    edit.putString("TEOSCustomerId", Player.get().CustomerId);
                    edit.putString("TEOSPresentationId", Player.get().PresentationId);
                    Log.i("TEOSLOGGING", "Presentation ID = " + Player.get().PresentationId);
                    edit.commit();
                }
                // Read on every launch from extras, defaulting to false, so it never carries over
                // from an earlier launch.
                Screensaver.get().enableImmediateStart = extras.getBoolean("enableImmediateScreensaverStart", false);
                // Clearing the loaded flags makes the timers started later load the presentation,
                // page data, files and fonts again from scratch.
                GlobalVars.get().PresentationLoaded = false;
                GlobalVars.get().PageDataLoaded = false;
                GlobalVars.get().FirstTimeStarted = true;
                GlobalVars.get().FilesLoaded = false;
                GlobalVars.get().FontsLoaded = false;
                GlobalVars.get().StartedDownloadingFiles = false;
            }catch(Exception ex){
                // When parsing fails and a startup URL is already known, from this launch or an
                // earlier one, the StartupUrl task runs with it instead.
                Log.e("TEOSLOGGING","Error from TEOS Manage: "+ex.getMessage());
                //check if there is a startupUrl
                if (!Player.get().StartupUrl.isEmpty()) {
                    new StartupUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Player.get().StartupUrl);
                }
            }
            // A channel extra switches the player to IPTV playback and sets the presentation ID to
            // "0".
            if(extras.containsKey("iptvChannel")){
                Player.get().iptvChannel = extras.getString("iptvChannel");
                Player.get().playingIPTV = true;
                Player.get().PresentationId = "0";
            }
        } else {
            Player.get().StartupUrl.isEmpty();
        }
        // requestWindowFeature has to be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        MainLayout = findViewById(R.id.MainLayout);
        //set the timer to check the time left for a successfull nfc check
        Timers.startCheckNfcUnlockTimer();
        registerNfcReceiver();
        // When the device orientation differs from the configured one, either the layout is
        // rotated by hand or the system is asked for the orientation. The manual path rotates
        // about the top-left corner and then translates the layout back on screen: ROTATION_90 (1)
        // moves it down by the screen height only, ROTATION_180 (2) moves it by both width and
        // height, and ROTATION_270 (3) moves it right by the width only.
        int correctOrientation = Player.get().ScreenOrientation;
        if(Helper.GetScreenOrientation(getWindowManager()) != correctOrientation) {
            if(Helper.useManualRotation()) {
                int manualRotationValue = OrientationHelper.GetSystemOrientation(correctOrientation);
                Point p = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(p);
                MainLayout.setPivotX(0);
                MainLayout.setPivotY(0);
                MainLayout.setRotation((float)(manualRotationValue*90));
                MainLayout.setTranslationX(p.x * (correctOrientation > Surface.ROTATION_90 ? 1 : 0));
                MainLayout.setTranslationY(p.y * (correctOrientation == Surface.ROTATION_90 || correctOrientation == Surface.ROTATION_180 ? 1 : 0));
                //for 90 and 270 degrees, we swap width and height
                if((manualRotationValue & 1) == 1) {
                    MainLayout.setLayoutParams(new FrameLayout.LayoutParams(p.y, p.x));
                } else {
                    MainLayout.setLayoutParams(new FrameLayout.LayoutParams(p.x, p.y));
                }
            }
            else {
                setRequestedOrientation(OrientationHelper.GetScreenOrientation(correctOrientation));
            }
        }
        // Applied here and again on every touch in onTouch.
        Helper.SetActivityFullscreen(this);
        MainActivity.ctx = MainActivity.this;

        //start service
        mBackgroundService = new BackgroundService(GetCtx());
        mServiceIntent = new Intent(GetCtx(), mBackgroundService.getClass());

        if (!isMyServiceRunning(mBackgroundService.getClass())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this,mServiceIntent);
            } else {
                MainActivity.this.startService(mServiceIntent);
            }
        }
        Helper.GetScreenWidthAndHeight(MainActivity.this);

        new WebServer(6541).start();

        // Translations use the device's default language.
        Translator.setTargetLanguage(Locale.getDefault().getLanguage(), true);

        // Without parameters from the intent, the license screen opens. onCreate still goes on to
        // the memory logging at the end, because this branch does not return.
        if(!Player.get().FromTeosManage){

            Intent redirect = new Intent(this, InsertLicense.class);
            finish();
            startActivity(redirect);
        }
        else {
            MainMessageLayout = findViewById(R.id.MainMessageLayout);
            MainMessageBox = findViewById(R.id.MainMessageBox);
            //set RelativeLayout size to real size of app
            FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(Presentation.get().WindowWidth, Presentation.get().WindowHeight);
            MainLayout.setLayoutParams(mainParams);

            MainLayout.setOnTouchListener(this);
            MasterpageBackground = findViewById(R.id.MasterpageBackground);
            MasterpageForeground = findViewById(R.id.MasterpageForeground);
            // The foreground masterpage layer is given a higher Z than the background layer so
            // that it is drawn on top.
            MasterpageBackground.setTranslationZ(0);
            MasterpageForeground.setTranslationZ(3);

            CurrentPage = findViewById(R.id.CurrentPage);
            NextPage = findViewById(R.id.NextPage);

            // A "quicklaunch" extra sets every retrieveLocal flag and a black video background
            // before any loader starts.
            if(extras != null && extras.getBoolean("quicklaunch", false)){
                Player.get().retrieveLocalPresentation = true;
                Player.get().retrieveLocalFonts = true;
                Player.get().retrieveLocalCheckInTemplates = true;
                Player.get().retrieveLocalEventDrivenContent = true;
                Player.get().retrieveLocalRemoteControlTemplates = true;
                Player.get().retrieveLocalIPTVTemplates = true;
                Player.get().retrieveLocalSurveyTemplates = true;
                Player.get().retrieveLocalRoomInfo = true;
                Player.get().retrieveLocalPageData = true;
                Player.get().retrieveLocalLinkedPages = true;
                Player.get().hasBlackBackgroundForVideo = true;
                MasterpageBackground.setBackgroundColor(Color.BLACK);
                Log.e("IMPORTANT MESSAGE", "Starting presentation locally");
            }

            // Bound before the mode is chosen, so every mode below runs with the SignalRService
            // connection.
            StartSignalRService();

            // Modes are checked in order: a positive wayfinding ID, then reservation, then a
            // non-empty Tdm5 content ID, and otherwise Start. Each of the first three stops all
            // timers, starts only the screensaver timers and returns early, which skips the memory
            // logging below.
            if(Presentation.get().WayfindingId > 0){
                Timers.StopAllTimers();
                final Activity mainActivity = this;
                activityRef.get().runOnUiThread(new Runnable() {
                    public void run() {
                        Wayfinding.CreateWayfinding();
                        Timers.StartLoadScreensaverTimer(mainActivity, 180);
                        Timers.StartScreensaverTimer(mainActivity, 1);
                        Helper.HideMessageBox();
                    }
                });
                return;
            }
            else if(Presentation.get().IsTeosReservation){
                Timers.StopAllTimers();
                final Activity mainActivity = this;
                activityRef.get().runOnUiThread(() -> {
                    TeosReservation.CreateTeosReservation(false);
                    Timers.StartLoadScreensaverTimer(mainActivity, 180);
                    Timers.StartScreensaverTimer(mainActivity, 1);
                    Helper.HideMessageBox();
                    GlobalVars.get().PageDataLoaded = true;
                });
                // Switches to the reservation theme for this mode only.
                this.setTheme(R.style.ReservationTheme);
                return;
            }
            else if(!Presentation.get().Tdm5ContentId.isEmpty()){
                Timers.StopAllTimers();
                final Activity mainActivity = this;
                activityRef.get().runOnUiThread(() -> {
                    TdmPlayer.CreateTdmPlayer();
                    Timers.StartLoadScreensaverTimer(mainActivity, 180);
                    Timers.StartScreensaverTimer(mainActivity, 1);
                    Helper.HideMessageBox();
                    GlobalVars.get().PageDataLoaded = true;
                });
                return;
            }
            else {
                Start();
            }
        }
        // Logs memory figures in MiB by dividing bytes by 1048576, so 268435456 bytes shows as
        // 256.
        ActivityManager actManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        int memClass = actManager.getMemoryClass();
        actManager.getMemoryInfo(memInfo);
        String mainLabel = "\n------------ RAM -------------";
        String memClassLabel = "mem class: ";
        String memAvailLabel = "mem avail: ";
        String memLowLabel = "low mem:   ";
        String thresholdLabel = "threshold: ";
        long mem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        String usedMem = "Used Memory:  " + mem / 1048576L;
        String freeMem = "Free Memory:  " + Runtime.getRuntime().freeMemory() / 1048576L;
        String totalMem = "Total Memory: " + Runtime.getRuntime().totalMemory() / 1048576L;
        String maxMem = "Max Memory:   " + Runtime.getRuntime().maxMemory() / 1048576L;
        Log.i("TEOSLOGGING", mainLabel);
        Log.i("TEOSLOGGING", memClassLabel + memClass);
        Log.i("TEOSLOGGING", memAvailLabel + memInfo.availMem);
        Log.i("TEOSLOGGING", memLowLabel + memInfo.lowMemory);
        Log.i("TEOSLOGGING", thresholdLabel + memInfo.threshold);
        Log.i("TEOSLOGGING", usedMem);
        Log.i("TEOSLOGGING", freeMem);
        Log.i("TEOSLOGGING", totalMem);
        Log.i("TEOSLOGGING", maxMem);
    }

    /**
     * Only on API 29 and above, and only when overlay permission is missing, does it open the
     * system screen for this package.
     */
    public void checkOverlayPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(this)) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Resets the idle counter before any view sees the touch, so when touch interruption is on,
     * screensaver idle time counts from the last touch anywhere on screen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(Screensaver.get().interruptedByTouch){
            Screensaver.get().secondsIdle = 0;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Does nothing unless content is cut per display. w and h count screens across and down,
     * taking 1920x1080 per screen, so a 3840x2160 wall gives 2x2. With a 1920-wide window and
     * bezel fractions of 0.01 on each side, every bezel is 19.2 px, the display width is 3840 +
     * 1*38.4 = 3878.4, and the second column (ScreenOffsetX 1) has a bezel offset of 38.4.
     */
    public static void SetupVideowall(){
        if(!Videowall.get().CutContentPerDisplay) return;
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(Presentation.get().Width, Presentation.get().Height);
        MainLayout.setLayoutParams(mainParams);
        int w = (int)Math.round(((double)Videowall.get().TotalWidth / (double)1920));
        int h = (int)Math.round(((double)Videowall.get().TotalHeight / (double)1080));

        float bezelLeftWidth = Videowall.get().BezelLeftFraction * Presentation.get().WindowWidth;
        float bezelRightWidth = Videowall.get().BezelRightFraction * Presentation.get().WindowWidth;
        float bezelTopHeight = Videowall.get().BezelTopFraction * Presentation.get().WindowHeight;
        float bezelBottomHeight = Videowall.get().BezelBottomFraction * Presentation.get().WindowHeight;
        float displayWidth = Videowall.get().TotalWidth + (w - 1) * (bezelLeftWidth + bezelRightWidth);
        float displayHeight = Videowall.get().TotalHeight + (h - 1) * (bezelTopHeight + bezelBottomHeight);
        float bezelOffsetX = Videowall.get().ScreenOffsetX * (bezelLeftWidth + bezelRightWidth);
        float bezelOffsetY = Videowall.get().ScreenOffsetY * (bezelTopHeight + bezelBottomHeight);

        //determine new logical width and height by checking where corners of rotated plane can go
        float translateX = displayWidth / 2f;
        float translateY = displayHeight / 2f;
        double newWidth = Math.abs(Math2DHelpers.RotatePoint(-translateX, -translateY, Videowall.get().RotationAngle).x * 2);
        double w2 = Math.abs(Math2DHelpers.RotatePoint(-translateX, translateY, Videowall.get().RotationAngle).x * 2);
        newWidth = newWidth > w2 ? newWidth : w2;
        double newHeight = Math.abs(Math2DHelpers.RotatePoint(-translateX, -translateY, Videowall.get().RotationAngle).y * 2);
        double h2 = Math.abs(Math2DHelpers.RotatePoint(-translateX, translateY, Videowall.get().RotationAngle).y * 2);
        newHeight = newHeight > h2 ? newHeight : h2;

        // Taking the larger ratio makes the scaled layout cover the whole rotated bounding box in
        // both directions.
        double scale = Math.max(newWidth / Presentation.get().Width, newHeight / Presentation.get().Height);
        MainLayout.setRotation(-Videowall.get().RotationAngle);
        MainLayout.setScaleX((float)scale);
        MainLayout.setScaleY((float)scale);

        // Moves this screen's slice of the wall to the centre. For the example above with a
        // 1920-wide presentation and ScreenOffsetX 1, translationX = 1939.2 - (38.4 + 1920 + 960)
        // = -979.2.
        float translationX = displayWidth / 2f - (bezelOffsetX + Videowall.get().ScreenOffsetX * Presentation.get().WindowWidth + Presentation.get().Width / 2);
        float translationY = displayHeight / 2f - (bezelOffsetY + Videowall.get().ScreenOffsetY * Presentation.get().WindowHeight + Presentation.get().Height / 2);

        MainLayout.setTranslationX(translationX);
        MainLayout.setTranslationY(translationY);
    }
    private class PortView extends View {
        public PortView(Context context) {
            super(context);
            setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.translate(translateX, translateY);
            canvas.restore();
        }
    }
    int translateX = 960;
    int translateY = 540;

    private static double RoundAwayFromZero(double value)
    {
        value = (int)(-Math.signum(value) * Math.ceil(-Math.abs(value * 1e3) - 500.0)) / 1e3;
        return value;
    }

    /**
     * Restarts the timer that checks whether resources have finished loading.
     */
    public void reloadResources(){
        Timers.StartCheckResourcesLoadedTimer(this, this, 1);
    }

    /**
     * On the videowall's master screen, the start is held for 3000 ms behind a waiting message so
     * the other screens can synchronize. After that, on the main thread, it starts the datasource
     * workers, every recurring timer and the one-off loaders; NFC parameters and meeting-room data
     * are fetched once more after 60000 ms, and the auto-cancel time is fetched only for meeting
     * rooms.
     */
    void Start(){
        // Runs first so the page layers and lists are fresh before any timer starts building
        // pages.
        ResetVariables();
        int delay = 0;
        if (Videowall.get().IsMasterScreen) {
            Helper.ShowMessageBox("Waiting for children to synchronize");
            delay = 3000;
        }
        final Activity thisActivity = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run () {
                Helper.HideMessageBox();
                DatasourceQueuedLoader.getInstance().startWorkers();
                Timers.StartCheckResourcesLoadedTimer(thisActivity, thisActivity, 1);
                Timers.StartLoadPresentationTimer(thisActivity, Player.get().LoadPresentationIntervalSeconds);
                //Start timer to load screensaver (if need be)
                Timers.StartLoadScreensaverTimer(thisActivity, 180);
                Timers.StartScreensaverTimer(thisActivity, 1);
                Timers.StartLoadPageDataTimer(thisActivity, 60);
                Timers.StartLoadEventDrivenDataTimer(thisActivity, 600);//10 min
                Timers.StartRefreshDatasources(thisActivity, 1);
                if (Player.get().IsBravia){
                    Timers.StartCheckSonyPowerState();
                }
                //get Alarm presentations
                new Alarms.GetAlarmPresentations(thisActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new NFCHandler.CheckOptionalNfcParams().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new Meetings.GetMeetingRoomData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new ProductList.GetProductLists().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new GetIncidentLists.GetIncidentsList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new Translator.TEOSManageTranslationsLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new NFCHandler.CheckOptionalNfcParams().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new Meetings.GetMeetingRoomData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 60000);
                if(Presentation.get().IsMeetingRoom){
                    new Meetings.GetAutoCancelTime().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }, delay);
    }

    /**
     * Any existing timer is cancelled before a new one ticks with no initial delay every interval
     * seconds, so 30 gives a tick every 30000 ms.
     */
    public void StartCheckSuspendProcessingTimer(int loadPresentationInterval){
        if(this.suspendProcessingTimer != null) {
            this.suspendProcessingTimer.cancel();
            this.suspendProcessingTimer.purge();
            this.suspendProcessingTimer = null;
        }
        this.suspendProcessingTimer = new Timer();
        this.initializeTimerTaskSuspendProcessing();
        this.suspendProcessingTimer.schedule(this.timerTaskSuspendProcessing, 0, loadPresentationInterval *1000);
    }

    /**
     * The task runs on the Timer thread but posts its work to the main thread. The first tick that
     * sees suspendProcessing true records the suspension; a later tick that sees it false cancels
     * the timer and reruns Start. If suspendProcessing is never set, the ticks change nothing.
     */
    public void initializeTimerTaskSuspendProcessing() {
        if(this.timerTaskSuspendProcessing != null){
            this.timerTaskSuspendProcessing.cancel();
            this.timerTaskSuspendProcessing = null;
        }
        this.timerTaskSuspendProcessing = new TimerTask() {
            public void run() {
                suspendProcessingHandler.post(new Runnable() {
                    public void run() {
                        if (processingSuspended && !suspendProcessing){
                            processingSuspended = false;
                            // The timer cancels itself when processing resumes, so
                            // StartCheckSuspendProcessingTimer has to be called again to watch for
                            // the next suspension.
                            suspendProcessingTimer.cancel();
                            suspendProcessingTimer.purge();
                            suspendProcessingTimer = null;
                            Start();
                        }
                        else if(!processingSuspended && suspendProcessing){
                            processingSuspended = true;
                        }
                    }
                });
            }
        };
    }

    /**
     * Matches on class name among running services. From API 26, getRunningServices lists only the
     * caller's own services, which still covers this check.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", "false");
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item 0 opens AppSettings in a new, cleared task and finishes this activity.
        if(item.getItemId() == 0)
        {
            Intent appsettings = new Intent(this, AppSettings.class);
            appsettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(appsettings);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //called when pressing a key on an external device
        if (event.getDevice().getName().equals("smartfid")) {
            Log.i("NFCLOGGING", "Keycode = " + keyCode);
            if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_R1){
                if(this.previousKeyPressed != KeyEvent.KEYCODE_ENTER) {
                    NFCHandler nfcHandler = new NFCHandler();
                    nfcHandler.ProcessId(this, NFCHandler.hexToByteArray(this.nfcHexString));
                }
                // Both pieces of reader state are reset after the ID ends, though
                // previousKeyPressed is then set to the current key code below.
                this.previousKeyPressed = 0;
                this.nfcHexString = "";
            }
            else{
                this.nfcHexString += (char) event.getUnicodeChar();
                Log.i("NFCLOGGING", "NfcHexString = " + this.nfcHexString);
            }
            this.previousKeyPressed = keyCode;
            return true;
        }
        //handle pressing the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            IsPausedBySettings = true;
            Intent appsettings = new Intent(this, AppSettings.class);
            appsettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(appsettings);
            finish();
            return true;
        }

        //if we need a barcode scanner
        if(Presentation.get().IsReception){
            Reception.BarcodeListener.getInstance().Write(event.getUnicodeChar());
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause(){
        Log.i("TEOSLOGGING","MainActivity onPause");
        Player.get().LastRecordedMainActivityState = ActivityLifeCycleState.PAUSED;
        super.onPause();
    }

    /**
     * The exit check runs 500 ms after stopping, which gives code that sets a pause flag just
     * after opening another screen time to do so.
     */
    @Override
    protected void onStop() {
        MainActivity.isInForeground = false;
        Log.i("TEOSLOGGING","MainActivity onStop " + this.toString());
        Player.get().LastRecordedMainActivityState = ActivityLifeCycleState.STOPPED;
        super.onStop();
        new Handler().postDelayed(ExitAppIfNotNfc, 500);
    }

    /**
     * Finishes the current instance through activityRef only when no pause flag is set and the
     * startup window is over, so NFC, settings, meeting-end alerts and the screensaver can send
     * the activity to the background without closing it.
     */
    public Runnable ExitAppIfNotNfc = new Runnable() {
        public void run() {
            Log.i("TEOSLOGGING", "ExitAppNotNfc check");
            if(!MainActivity.justLaunched && !MainActivity.IsPausedByNfc && !MainActivity.IsPausedBySettings && !MainActivity.IsPausedByMeetingEndAlert && !Screensaver.pausedByScreensaver){
                Log.i("TEOSLOGGING", "ExitAppNotNfc");
                StopAnyRunningExoplayer();
                StopAnyRunningExoplayer();
                MainActivity.activityRef.get().finish();
            }
        }
    };

    /**
     * Acts on the PageCreator singleton's player, muting it before stopping it, and does nothing
     * when there is none; onResume restores the volume.
     */
    private void StopAnyRunningExoplayer(){
        Log.e("TEOSLOGGING", "StopAnyRunningExoplayer1");
        if(PageCreator.get().ExoPlayer != null) {
            Log.e("TEOSLOGGING", "StopAnyRunningExoplayer2");
            PageCreator.get().ExoPlayer.setVolume(0);
            PageCreator.get().ExoPlayer.stop();
        }
    }

    /**
     * Writes a JPEG of the whole window under the screenshots folder of FileManager's path, named
     * from the date, and returns the file, or null on any error. GetCtx must hold an Activity for
     * the cast to work.
     */
    public static File TakeScreenshot() {
        File screenshot = null;
        Date date = new Date();
        CharSequence now = DateFormat.format("yyyy-MM-dd_hh:mm:ss", date);
        try {
            String file = "/screenshots/" + date + ".jpg";
            FileManager.createSubDirectories(file);
            File mainDir = new File(FileManager.getFilePath());

            screenshot = new File(mainDir, file);

            View rootView = ((Activity)GetCtx()).getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            // The drawing cache is copied before caching is turned off, because turning caching
            // off releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());

            rootView.setDrawingCacheEnabled(false);

            FileOutputStream outputStream = new FileOutputStream(screenshot);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Throwable e) {
            // Several errors may come out with file handling
            e.printStackTrace();
            return null;
        }
        return screenshot;
    }

    /**
     * A touch pushes back an armed return to the meeting room by 60000 ms and applies fullscreen
     * again; whether the touch is consumed is decided by Helper.CheckOnTouch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(GetBackToMeetingroomHandler != null && GetBackToMeetingroomRunnable != null){
            ReturnToMeetingroomFromReservation(60000);
        }
        Helper.SetActivityFullscreen(this);
        return Helper.CheckOnTouch(view, event, this);
    }

    @Override
    protected void onResume() {
        Log.i("TEOSLOGGING","MainActivity onResume");
        Player.get().LastRecordedMainActivityState = ActivityLifeCycleState.RESUMED;
        MainActivity.isInForeground = true;

        Log.i("TEOSLOGGING","onPauseResume1!");
        if(PageCreator.get().ExoPlayer != null && !Presentation.get().MuteIptv) {
            PageCreator.get().ExoPlayer.setVolume(1);
        }
        if(ElementCreator.loopingVideoPlaced){
            ElementCreator.loopingVideoPlaced = false;
        }
        super.onResume();
        DatasourceQueuedLoader.getInstance().startWorkers();
        MainActivity.IsPausedByMeetingEndAlert = false;
        Log.i("TEOSLOGGING","onPauseResume2!");
    }

    /**
     * Stops the player, unbinds the SignalRService if this instance bound it, and turns the lamps
     * off on the serial-port hardware.
     */
    @Override
    protected void onDestroy() {
        Player.get().LastRecordedMainActivityState = ActivityLifeCycleState.DESTROYED;
        StopAnyRunningExoplayer();
        super.onDestroy();
        Log.i("TEOSLOGGING","MainActivity onDestroy");
        if(signalrServiceIsBound) {
            Log.i("TEOSLOGGING","MainActivity onDestroy: unbind signalR connection");
            this.unbindService(mConnection);
            // Cleared so that the connection is never unbound twice.
            signalrServiceIsBound = false;
        }
        if (Player.get().IsAppc10SLB) {
            try {
                new LampsUtil();
                SerialPort serialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
                UartSend.UartAllOff(serialPort, "ttyS1").run();
                serialPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Gives the PageCreator singleton fresh lists and indexes and points its shown and hidden
     * layers at this instance's CurrentPage and NextPage, so it must run after those are found in
     * onCreate. It also clears the survey and remote-control flags so that they load again.
     */
    public void ResetVariables(){
        //Reset some variables
        PageCreator.get().CurrentPageIndex = 0;//Reset index of pages
        PageCreator.get().CurrentPlacedElements = new ArrayList<>();// Reset the list with current placed elements
        PageCreator.get().NextPlacedElements = new ArrayList<>();
        PageCreator.get().CurrentPlacedDateTimeObjects = new ArrayList<>();// Reset the list with current placed date objects
        PageCreator.get().CurrentPageTransitionEffect = "";//Reset transition effect
        PageCreator.get().CurrentShownPage = CurrentPage;// Which is the current layer that is shown to the user
        PageCreator.get().NextPageToShow = NextPage;// Which layer is currently hidden
        PageCreator.get().CurrentElementHandlers = new ArrayList<>();
        PageCreator.get().NextElementHandlers = new ArrayList<>();
        PageCreator.get().CurrentlyPlayingInteractive = false;
        PageCreator.get().OriginalPages = new ArrayList<>();
        PageCreator.get().OriginalPageIndex = 0;
        PageCreator.get().AllowInteractiveInteruption = true;
        Presentation.get().Pages.clear();
        Presentation.get().IsSurvey = false;
        Survey.StartedLoadingSurvey = false;
        Presentation.get().IsRemoteControl = false;
        RemoteControl.StartedLoadingRoomControl = false;
    }

    // handle bind to service, for 1 time
    private boolean signalrServiceIsBound = false;
    /**
     * Binds on a new thread with BIND_AUTO_CREATE, which creates the service if it is not running.
     * The binding belongs to this activity, and onDestroy unbinds it.
     */
    public void StartSignalRService() {
        try {
            Thread t = new Thread() {
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(ApplicationExt.getAppContext(), SignalRService.class);
                    MainActivity.this.bindService(intent, mConnection, BIND_AUTO_CREATE);
                    signalrServiceIsBound = true;
                }
            };
            t.start();
        }
        catch (Exception ex){
            Log.e("TDMLOGGING", "Error creating thread for binding signalR service: " + ex.getMessage());
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            signalRBound = false;
        }
    };
}
