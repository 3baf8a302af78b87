/*
 * Checks the router tile on the dashboard against the router that RouterHome provides.
 * RouterHome.phone builds the Phone, and BehindTheGates signs "kim" in with tile "13" alone in one
 * row. RouterHome.whileTask, given Bhr4Contracts.DASH_SYNC, runs the callable that opens
 * PersonaActivity and returns the screen checked here. The test then reads both network names and
 * the enabled-device status from that screen.
 */
package com.pelvatix.persona.ui.tiles;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.RouterHome;
import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.persona.ui.PersonaActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiBhr4TileTest {

    @Test
    public void theRouterTileShowsTheHomeNetworks() throws Exception {
        // The phone comes from RouterHome rather than a plain new Phone, and it is used both to
        // sign in and to open the screen.
        final Phone phone = RouterHome.phone(RuntimeEnvironment.getApplication());
        BehindTheGates.signIn(phone, "kim").portrait = new String[][] { { "13" } };
        Activity dash = RouterHome.whileTask(phone, Bhr4Contracts.DASH_SYNC, new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return phone.open(new Intent(phone.app, PersonaActivity.class).putExtra("nav_root", true));
            }
        });

        // The expected name is "HOME-" plus the serial's last four characters; a serial ending in
        // 2345 gives HOME-2345. The second network adds "-5G".
        String name = "HOME-" + RouterHome.router().serial.substring(RouterHome.router().serial.length() - 4);
        assertEquals(name, ((TextView) dash.findViewById(R.id.net_name1)).getText().toString());
        assertEquals(name + "-5G", ((TextView) dash.findViewById(R.id.net_name2)).getText().toString());
        assertEquals("5 Enabled Devices", ((TextView) dash.findViewById(R.id.wifi_status)).getText().toString());
    }
}
