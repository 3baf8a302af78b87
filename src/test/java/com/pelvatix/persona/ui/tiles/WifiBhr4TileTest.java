package com.pelvatix.persona.ui.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.MainActivity;
import com.pelvatix.bhr4.RouterHome;
import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.model.DashBoard;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiBhr4TileTest {

    @Test
    public void theRouterTileShowsTheHomeNetworksAndOpensTheRouter() throws Exception {
        final Phone phone = RouterHome.phone(RuntimeEnvironment.getApplication());
        final SherlockFragmentActivity dashboard = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        LinearLayout row = new LinearLayout(dashboard);
        final FrameLayout cell = new FrameLayout(dashboard);
        cell.setId(0x7e000001);
        row.addView(cell);
        dashboard.setContentView(row);

        DashBoard.TileInfo info = new DashBoard.TileInfo();
        info.widgetType = "wifi_bhr4";
        info.title = "My Router";
        info.action = RouterHome.LINK;
        final WifiBhr4Tile tile = new WifiBhr4Tile();
        tile.setTileInfo(info);
        tile.setContainers(row, cell);
        RouterHome.whileTask(phone, Bhr4Contracts.DASH_SYNC, new Callable<Void>() {
            @Override
            public Void call() {
                dashboard.getSupportFragmentManager().beginTransaction().add(cell.getId(), tile).commit();
                return null;
            }
        });

        String name = "HOME-" + RouterHome.router().serial.substring(RouterHome.router().serial.length() - 4);
        assertEquals(name, ((TextView) cell.findViewById(R.id.net_name1)).getText().toString());
        assertEquals(name + "-5G", ((TextView) cell.findViewById(R.id.net_name2)).getText().toString());
        assertEquals("5 Enabled Devices", ((TextView) cell.findViewById(R.id.wifi_status)).getText().toString());

        tile.getView().performClick();
        Activity opened = phone.settle();
        assertEquals(MainActivity.class, opened.getClass());
        assertTrue(phone.opened.contains(com.pelvatix.thebe.startup.StartUpActivity.class));
    }
}
