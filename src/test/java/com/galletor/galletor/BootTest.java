/*
 * Provisions the player through one launch and drains the activity starts this records. It then
 * sends the boot-completed broadcast and checks that it starts MainActivity as a new task. The
 * started activity must become the registered main activity, keep running and never open the
 * license screen.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: boot start. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedStartsThePlayer() {
        Host.launch(Host.PARAMS).pause().stop().destroy(); // provisioned before the reboot
        while (shadowOf(Host.app()).getNextStartedActivity() != null) ;

        // The drain loop above leaves only starts caused by this broadcast; idling the main looper
        // delivers it.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // The new-task flag is needed to start an activity from a receiver's context, which is
        // outside any task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        MainActivity main = Host.launch(start).get();
        assertSame(main, MainActivity.activityRef.get());
        assertFalse(main.isFinishing());
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).endsWith(".InsertLicense}"));
        }
    }
}
