/*
 * Runs shell commands over an ADB connection to a host on port 5555, one at a time, and uses them
 * to find a directory that both the shell and the app can write and read. Callers enqueue an
 * AdbCommand, which schedules a background drain. The drain polls the shared priority queue,
 * executes each command on a fresh connection and records its id in a shared finished set, which
 * waitForAdbCommand polls. createStream handles connection setup and the key pair, and
 * writeableCacheDir probes candidate directories by writing a random marker through the shell and
 * reading it back through the app.
 */
package com.galletor.galletor.adb;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tananaev.adblib.AdbAuthenticationFailedException;
import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;
import com.galletor.galletor.TaskRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AdbUtil {

    /**
     * Priority used for the write probes; because compareTo orders by ascending priority, a
     * smaller number is polled earlier.
     */
    public static final int PRIORITY_CHECK_CASTING = 1;

    /**
     * Ids of commands the drain loop has processed, whether they succeeded or not; entries are
     * never removed, so a completion check stays true for the life of the process.
     */
    private static final HashSet<UUID> finishedCommands = new HashSet<>();
    /**
     * Pending commands, polled lowest priority value first; PriorityBlockingQueue does not define
     * the order among equal priorities.
     */
    private static final PriorityBlockingQueue<AdbCommand> queue = new PriorityBlockingQueue<>();
    private static final TaskRunner taskRunner = new TaskRunner();

    /**
     * Guards the draining flag so that only one thread runs the drain loop at a time; other drain
     * calls return at once and rely on the running loop to pick up their command.
     */
    private static final Object lock = new Object();
    private static volatile boolean draining = false;

    /**
     * Queues the command and schedules a drain on the task runner, then returns at once. Callers
     * pass the returned command's id to waitForAdbCommand or commandCompleted, and read getOutput
     * only after completion.
     */
    public static AdbCommand enqueueCommand(String command, int priority, Context context) {
        AdbCommand c = new AdbCommand(command, priority);
        queue.add(c);
        Log.d("", "Adding adb command to queue (" + c.getId() + "): " + c.command);
        taskRunner.executeAsync(() -> {
            drainQueue(context);
            return null;
        }, null);

        return c;
    }
    
    /**
     * Opens a new connection for each command, runs it through the shell service and collects
     * every chunk read until the stream closes. Any exception, including a failed connection, is
     * printed and leaves output unset, yet the caller still marks the command finished.
     */
    private static void executeCommand(AdbCommand c, Context context) {

        try (AdbConnection adbConnection = createStream("", context);) {

            Log.d("", "Executing adb command (" + c.getId().toString().substring(0, 4) + "): " + c.command);
            AdbStream stream = adbConnection.open("shell:" + c.command);

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // Read errors are swallowed, so the loop ends only when the stream reports closed; the
            // 100 ms sleep paces polling between reads.
            while(!stream.isClosed()) {
                try {
                    output.write(stream.read());
                } catch (Exception e) {

                }
                Thread.sleep(100);
            }

            c.output = output.toByteArray();

            Log.d("", "Finished Executing adb command (" + c.getId().toString().substring(0, 4) + "): " + c.command);

            if (c.output.length > 0) {
                Log.d("", "Command output(" + c.getId().toString().substring(0, 4) + "): " + new String(c.output, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drainQueue(Context context) {
        synchronized (lock) {
            if (draining) return; // already someone in the loop
            draining = true;
        }

        // Polls until the queue is empty, so commands added while a drain is running are handled
        // by the same loop; poll does not block, and the id is recorded only after executeCommand
        // returns.
        while (!queue.isEmpty()) {
            AdbCommand cmd = queue.poll();   // non-blocking
            executeCommand(cmd, context);
            finishedCommands.add(cmd.id);
        }

        synchronized (lock) {
            draining = false;
        }
    }

    /**
     * Polls every 200 ms and counts the sleeps rather than wall time, so a 5000 ms timeout allows
     * at most 25 sleeps; an interrupted sleep is printed and still counted. The final check
     * returns false if the command is still unfinished at the timeout.
     */
    public static boolean waitForAdbCommand(UUID commandId, long timeout) {
        long t = 0;
        while (t < timeout && !commandCompleted(commandId)) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            t += 200;
        }
        return commandCompleted(commandId);
    }

    public static boolean commandCompleted(UUID commandId){
        return finishedCommands.contains(commandId);
    }

    /**
     * Connects to port 5555 of the given host and performs the ADB handshake with a key pair kept
     * under the app files directory. Returns null if the key pair cannot be loaded or generated;
     * for other handshake failures the connection is returned as is, after logging.
     */
    public static AdbConnection createStream(String hostname, Context context) throws IOException, InterruptedException {
        // Connect the socket to the remote host
        Socket socket = new Socket(hostname, 5555);

        // Construct the AdbCrypto object
        // try to load existing keys, otherwise create and save new keys

        AdbBase64 base64 = (data -> Base64.encodeToString(data, Base64.NO_WRAP));
        File priv = new File(context.getFilesDir() + "");
        File pub = new File(context.getFilesDir() + "");
        AdbCrypto crypto = null;
        try {
            // Reuses the saved key pair only when both files exist; otherwise it generates and
            // saves a new pair, so the host sees a new key.
            if (priv.exists() && pub.exists()) {
                crypto = AdbCrypto.loadAdbKeyPair(base64, priv, pub);
            } else {
                crypto = AdbCrypto.generateAdbKeyPair(base64);
                crypto.saveAdbKeyPair(priv, pub);
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }

        AdbConnection connection = AdbConnection.create(socket, crypto);

// Start the application layer connection process
        try {
            // Waits up to 2 s and, with the last argument true, throws
            // AdbAuthenticationFailedException when the key is not accepted, which leads to the
            // retry below.
            connection.connect(2000, TimeUnit.MILLISECONDS, true);
        } catch (AdbAuthenticationFailedException e) {
            Log.e("TEOSLOGGING", "ADB Authentication failed");
            connection.close();
            // Retries on a new socket with a 1 s wait and without throwing on an unauthorised key,
            // then sends four payloads to port 20060, spaced by sleeps. Errors in that exchange
            // are ignored, and the retried connection is returned.
            connection = AdbConnection.create(new Socket(hostname, 5555), crypto);
            connection.connect(1000, TimeUnit.MILLISECONDS, false);

            try {

                Thread.sleep(1500);
                Socket sock = new Socket("", 20060);
                OutputStream out;
                out = sock.getOutputStream();
                out.write(("").getBytes());
                Thread.sleep(500);

                out.write(("").getBytes());
                Thread.sleep(500);
                out.write(("").getBytes());
                Thread.sleep(500);
                out.write(("").getBytes());

                out.close();
                sock.close();
            }catch(Exception ignored){}

        } catch (Exception e) {
            Log.e("TEOSLOGGING", "ADB connection failed: " + e.getMessage());
        }

        return connection;
    }

    /**
     * Cached result of writeableCacheDir; it stays null when no candidate passed, so the next call
     * probes every candidate again.
     */
    public static String _writeableCacheDir = null;
    /**
     * Tries the external cache dir, the fixed cache and media paths and the external media dirs in
     * list order, and keeps the first one the write probe accepts. Each probe enqueues a shell
     * command and waits up to 5 s, so a call can block for several seconds per candidate.
     */
    public static String writeableCacheDir(Context context){
        if (_writeableCacheDir == null) {
            List<String> dirsToTry = new ArrayList<>();
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null){
                dirsToTry.add(cacheDir.getAbsolutePath());
            }
            dirsToTry.add("/sdcard/Android/data/com.teos.lite.player/cache");
            for (File f : context.getExternalMediaDirs()){
                dirsToTry.add(f.getAbsolutePath());
            }
            dirsToTry.add("/storage/emulated/legacy/Android/data/com.teos.lite.player/cache");
            dirsToTry.add("/storage/emulated/0/Android/data/com.teos.lite.player/cache");
            dirsToTry.add("/sdcard/Android/media/com.teos.lite.player");
            dirsToTry.add("/storage/emulated/legacy/Android/media/com.teos.lite.player");
            
            for (String dir : dirsToTry) {
                if (pathIsWriteableInShell(dir, context)) {
                    _writeableCacheDir = dir;
                    Log.d("", "Will access files via " + dir);
                    break;
                } else {
                    Log.d("", "Can not access files via " + dir);
                }
            }
        }
        return _writeableCacheDir;
    }
    
    /**
     * Checks that a file written by the shell in dir can be read back by the app. A stale testfile
     * is deleted first so that old content cannot pass the check, and a random integer serves as
     * the marker.
     */
    private static boolean pathIsWriteableInShell(String dir, Context context){
        File f = new File(dir + "/testfile");
        if (f.exists()){
            try {
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        String magicString = String.valueOf(new Random().nextInt());
        
        AdbCommand c = AdbUtil.enqueueCommand(String.format("echo '" + magicString + "' > %s/testfile", dir), PRIORITY_CHECK_CASTING, context);
        AdbUtil.waitForAdbCommand(c.getId(), 5000);
        
        f = new File(dir + "/testfile");
        String fileOutput = "";
        // If the shell wrote no file, opening it throws FileNotFoundException, an IOException, and
        // the method returns false.
        try {
            try (FileInputStream fis = new FileInputStream(f)) {
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                fileOutput = new BufferedReader(new InputStreamReader(fis)).readLine();
                inputStreamReader.close();
                bufferedReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Only the first line is compared; a null line from an empty file, or a line without the
        // marker, means the shell write did not reach this directory.
        if (fileOutput != null && fileOutput.contains(magicString)){
            return true;
        }
        return false;
    }

    /**
     * A queued shell command with its ordering priority, a random id used for completion tracking,
     * and its output once it has run.
     */
    public static class AdbCommand implements Comparable<AdbCommand> {

        private final String command;
        private final int priority;
        private final UUID id;
        /**
         * Raw bytes read from the shell stream; null until the command runs, and left null if
         * execution fails before the read loop ends.
         */
        private byte[] output;

        public AdbCommand(String command, int priority){
            this.command = command;
            this.priority = priority;
            this.id = UUID.randomUUID();
        }

        public UUID getId() {
            return id;
        }

        public byte[] getOutput() {
            return output;
        }

        /**
         * Orders by ascending priority, so the queue hands out priority 1 before priority 2;
         * commands of equal priority compare as 0.
         */
        @Override
        public int compareTo(AdbCommand o) {
            return Integer.compare(this.priority, o.priority);
        }
    }

}
