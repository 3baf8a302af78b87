/*
 * The dashboard's email tile, as the persona stand-in serves it: behind the gate, the tile shows
 * the INBOX unread count and the newest mail from the email stand-in, and a tap on a mail opens
 * the email list through the tile's app_internal action.
 */
package com.pelvatix.persona.ui.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvatix.email.EmailDevice;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.ui.EmailListActivity;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.persona.ui.PersonaActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailTileTest {
    private final EmailDevice device = new EmailDevice();

    @After
    public void close() {
        device.close();
    }

    @Test
    public void theTileShowsTheUnreadCountAndTheNewestMailAndOpensTheList() throws Exception {
        BehindTheGates.signIn(device.phone, device.signIn().user).portrait = new String[][] { { "4" } };
        EmailDevice.Runs count = device.watch(EmailTaskContract.TASK_TILE_GET_EMAIL_FOLDERS);
        device.open(EmailTaskContract.TASK_TILE_GET_EMAILS_IN_FOLDER,
                new Intent(device.phone.app, PersonaActivity.class).putExtra("nav_root", true));
        device.await(count, 1);
        List<String> shown = device.screen();
        assertEquals("2", ((android.widget.TextView) device.phone.current().findViewById(com.pelvatix.oxygen.R.id.tile_data_count)).getText().toString());
        assertTrue(shown.toString(), shown.contains("Welcome, " + device.user));

        device.tap("Welcome, " + device.user);
        EmailDevice.Runs list = device.watch(EmailTaskContract.TASK_GET_EMAILS_IN_FOLDER);
        device.await(list, 1);
        assertEquals(EmailListActivity.class, device.phone.current().getClass());
        assertTrue(device.screen().contains("Trip photos"));
    }
}
