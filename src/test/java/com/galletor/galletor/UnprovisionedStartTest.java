/*
 * Launches the player without provisioning parameters and checks that it hands over to the license
 * screen. That screen must show the version and an IP address label, and its menu item with id 0
 * must open the settings.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** J2: unprovisioned start. */
@RunWith(RobolectricTestRunner.class)
public class UnprovisionedStartTest {

    @Test
    public void withoutProvisioningOpensInsertLicenseAndItsSettings() {
        MainActivity main = Host.launch((String) null).get();
        // The launch only queues InsertLicense; the activity is built here from that same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InsertLicense.class.getName(), next.getComponent().getClassName());

        InsertLicense license = Robolectric.buildActivity(InsertLicense.class, next).setup().get();
        assertEquals("version : 5.372", ((TextView) license.findViewById(R.id.ShowVersionNumber)).getText().toString());
        String ip = ((TextView) license.findViewById(R.id.IpAddressShow)).getText().toString();
        assertTrue(ip, ip.startsWith("IP address : "));

        // A menu item with id 0 is the one expected to start AppSettings.
        license.onOptionsItemSelected(new RoboMenuItem(0));
        Intent settings = shadowOf(license).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(AppSettings.class.getName(), settings.getComponent().getClassName());
    }
}
