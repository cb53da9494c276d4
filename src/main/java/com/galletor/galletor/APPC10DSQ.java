/*
 * Runs shell commands through a su process and uses them to test for root before rebooting. isRoot
 * probes by remounting /system read-write, creating a directory there, checking from this process
 * that it exists, then deleting it; Reboot sends its command only when that probe finds the
 * directory.
 */
package com.galletor.galletor;

import java.io.DataOutputStream;
import java.io.File;

public class APPC10DSQ {

    public static void Reboot() {
        if (isRoot()) {
            runRootCommand("reboot");
        }
    }


    public static boolean isRoot() {
        // The result depends only on whether the directory is visible afterwards; the return
        // values of these three commands are not checked.
        runRootCommand("mount -t ext4 -o rw,remount /dev/block/system /system");
        runRootCommand("mkdir /system/111");
        File file = new File("/system/111");
        boolean exists = file.exists();
        runRootCommand("rm -r /system/111");
        return exists;
    }

    /**
     * Writes the command and then "exit" into the shell's stdin and waits for it to end. Returns
     * true once it ends, whatever the command's own exit status, and false if starting, writing or
     * waiting throws.
     */
    public static boolean runRootCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if(os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }


}
