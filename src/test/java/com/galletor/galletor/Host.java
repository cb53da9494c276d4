package com.galletor.galletor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import teos.TeosServer;

/**
 * The host's part, done here as Android and TEOS Manage do it on a device: starting the stand-in
 * server, launching MainActivity with its extras, creating the services it starts or binds, and
 * running the main looper in step with real time.
 */
public final class Host {
    /** Provisioning: domain localhost, platform 1, customer 1, presentation 1, TEOS Manage 226. */
    public static final String PARAMS = params(new String[0]);

    public static TeosServer server;
    public static final List<Service> services = new ArrayList<>();
    private static int boundSeen = 0;
    private static Application boundApp;

    private Host() {}

    /** The default provisioning string with some fields replaced: index, value, index, value... */
    public static String params(Object... changes) {
        String[] f = "localhost;1;1;1;0;0;0;0;0;http;-1;0;0;0;0;false;1;false;0;0;0;0;0;0;0;;;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;226".split(";", -1);
        List<String> fields = new ArrayList<>(List.of(f));
        for (int i = 0; i + 1 < changes.length; i += 2) {
            int index = (Integer) changes[i];
            while (fields.size() <= index) fields.add("");
            fields.set(index, String.valueOf(changes[i + 1]));
        }
        return String.join(";", fields);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on port 80 over a content folder. */
    public static TeosServer serve(File content) throws IOException {
        if (server != null) server.stop();
        server = TeosServer.start(content);
        return server;
    }

    /** Writes a file of a content folder. */
    public static File write(File dir, String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Launches MainActivity as TEOS Manage does, with the provisioning string (null: none). */
    public static ActivityController<MainActivity> launch(String signageparams) {
        Intent intent = new Intent(app(), MainActivity.class);
        if (signageparams != null) intent.putExtra("signageparams", signageparams);
        return launch(intent);
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        startServices();
        return c;
    }

    /** Creates and starts the services the app asked for, as Android would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void startServices() {
        ShadowApplication shadow = shadowOf(app());
        Intent started;
        while ((started = shadow.getNextStartedService()) != null) {
            // Robolectric lists a bound intent as started too; SignalRService is only bound (below).
            if (started.getComponent().getClassName().equals(SignalRService.class.getName())) continue;
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                ServiceController<? extends Service> c = Robolectric.buildService((Class) cls, started).create().startCommand(0, 1);
                services.add(c.get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        List<ServiceConnection> bound = shadow.getBoundServiceConnections();
        // Each test has its own application, whose bindings count from its first.
        if (boundApp != app()) {
            boundApp = app();
            boundSeen = 0;
        }
        while (boundSeen < bound.size()) {
            ServiceConnection connection = bound.get(boundSeen++);
            ServiceController<SignalRService> c = Robolectric.buildService(SignalRService.class).create();
            IBinder binder = c.get().onBind(new Intent(app(), SignalRService.class));
            services.add(c.get());
            connection.onServiceConnected(new ComponentName(app(), SignalRService.class), binder);
        }
    }

    /** Runs the main looper in step with real time for the given milliseconds. */
    public static void run(long millis) {
        runUntil(millis, () -> false);
    }

    /** Runs the main looper in step with real time until the condition holds; false on timeout. */
    public static boolean runUntil(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startServices();
        }
        return done.getAsBoolean();
    }

    /** Sets the device clock to the given local time of day, through the default time zone. */
    public static void clock(String time) {
        long offset = Math.floorMod(LocalTime.parse(time).toSecondOfDay() * 1000L - System.currentTimeMillis() % 86400000L, 86400000L);
        ZoneOffset zone = ZoneOffset.ofTotalSeconds((int) ((offset > 43200000L ? offset - 86400000L : offset) / 1000));
        TimeZone.setDefault(new SimpleTimeZone(zone.getTotalSeconds() * 1000, "GMT" + (zone.getTotalSeconds() == 0 ? "" : zone.getId())));
    }

    /** Every view under root, depth first. */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) all.addAll(views(g.getChildAt(i)));
        }
        return all;
    }

    /** The first shown TextView under root whose text contains the given text, or null. */
    public static TextView text(View root, String text) {
        for (View v : views(root)) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        }
        return null;
    }

    /** The screen as text: class, id, position, size, visibility and text of each view. */
    public static String dump(View root) {
        StringBuilder b = new StringBuilder();
        dump(root, 0, b);
        return b.toString();
    }

    private static void dump(View v, int depth, StringBuilder b) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        b.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if ((v.getId() >>> 24) == 0x7f || (v.getId() >>> 24) == 0x01) {
            b.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        } else if (v.getId() > 0) {
            b.append(" #").append(v.getId());
        }
        b.append(' ').append(at[0]).append(',').append(at[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        b.append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.INVISIBLE ? " invisible" : " gone");
        if (v instanceof TextView) b.append(" \"").append(((TextView) v).getText()).append('"');
        b.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, b);
        }
    }
}
