/*
 * The dashboard's email tile, as the dashboard places it: it shows the INBOX unread count and
 * the newest mail from the email stand-in, and a tap on a mail opens the email list through the
 * tile's app_internal action.
 */
package com.pelvatix.persona.ui.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelvatix.email.EmailDevice;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.ui.EmailListActivity;
import com.pelvatix.persona.model.DashBoard;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailTileTest {
    private final EmailDevice device = new EmailDevice();

    /** A dashboard cell holding the tile the dashboard server describes as widget type "email". */
    public static class Dashboard extends SherlockFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light);
            super.onCreate(savedInstanceState);
            LinearLayout row = new LinearLayout(this);
            LinearLayout cell = new LinearLayout(this);
            cell.setId(0x7e000001);
            row.addView(cell);
            setContentView(row);
            DashBoard.TileInfo info = new DashBoard.TileInfo();
            info.widgetId = "2";
            info.widgetType = "email";
            info.title = "Email";
            info.action = "app_internal://com.pelvatix.thebe/email";
            BaseTile tile = new EmailTile();
            tile.setTileInfo(info);
            tile.setContainers(row, cell);
            getSupportFragmentManager().beginTransaction().add(cell.getId(), tile).commit();
        }
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void theTileShowsTheUnreadCountAndTheNewestMailAndOpensTheList() throws Exception {
        device.signIn();
        EmailDevice.Runs count = device.watch(EmailTaskContract.TASK_TILE_GET_EMAIL_FOLDERS);
        device.open(EmailTaskContract.TASK_TILE_GET_EMAILS_IN_FOLDER, new Intent(device.phone.app, Dashboard.class));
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
