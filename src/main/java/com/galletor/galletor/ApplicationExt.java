/*
 * Runs once at process start and stores the application Context and this instance in static
 * fields, so classes without a context of their own can reach them. It also installs a
 * process-wide uncaught exception handler and finds or creates an app cache folder on external
 * storage. The CameraX configuration comes from here as well. getAppContext and getInstance return
 * null until onCreate has run.
 */
package com.galletor.galletor;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;

import java.io.File;

public class ApplicationExt extends Application implements CameraXConfig.Provider {
    private static Context context;
    /**
     * Evaluated once when the class loads: true on API 28 (P) and above.
     */
    public static boolean orientationBroken = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    protected File extStorageAppBasePath;

    protected File extStorageAppCachePath;

    public static Context getAppContext() {
        return ApplicationExt.context;
    }

    public void onCreate() {
        super.onCreate();

        StrictMode.VmPolicy.Builder VmPolicyBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(VmPolicyBuilder.build());

        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());

        ApplicationExt.context = getApplicationContext();
        instance = this;

        // Building File cache path
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Builds <external storage>/Android/data/<package name>, and the cache folder below
            // it.
            File externalCacheDir = Environment.getExternalStorageDirectory();
            if(externalCacheDir != null) {
                extStorageAppBasePath = new File(externalCacheDir.getAbsolutePath() +
                    File.separator + "Android" + File.separator + "data" +
                    File.separator + getPackageName());
            }
            if(extStorageAppBasePath != null) {
                File cacheDir = new File(extStorageAppBasePath.getAbsolutePath() +
                    File.separator + "cache");
                // exists() is checked first so an existing folder counts. If mkdirs fails,
                // extStorageAppCachePath stays null, as it also does when storage is not mounted.
                if(cacheDir.exists() || cacheDir.mkdirs()) {
                    extStorageAppCachePath = cacheDir;
                }
            }
        }
    }

    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    public static ApplicationExt getInstance() {
        return instance;
    }
    public static ApplicationExt instance;

    @Override
    public CameraXConfig getCameraXConfig() {
        // Tells CameraX to use its Camera2-based default configuration.
        return Camera2Config.defaultConfig();
    }
}
