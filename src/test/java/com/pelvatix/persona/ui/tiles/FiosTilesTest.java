/*
 * Exercises the cards tile (Messages) and the Wi-Fi tile on the dashboard. setup signs in a user
 * per run and opens PersonaActivity with one tile per row. Each test finds the tile's view by its
 * title text and pumps until its asynchronous content appears. It then checks the shown texts and
 * that a click opens the tile's own screen. find, texts and collect walk the view tree depth
 * first.
 */
package com.pelvatix.persona.ui.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.fios.lifeonfios.ui.CardsActivity;
import com.pelvatix.fios.wifi.WifiActivity;
import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.standin.StandIns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FiosTilesTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    /**
     * The name varies with the clock, so each run usually gets its own user and its own router
     * from StandIns.wifi.
     */
    private final String user = "tiles-" + System.nanoTime() % 1000000;
    private Activity dash;

    @After
    public void close() {
        phone.closeAll();
    }

    @Before
    public void openTheDashboard() throws Exception {
        // behind the gate, the persona stand-in's cards tile (Messages) and Wi-Fi tile, one a row
        BehindTheGates.signIn(phone, user).portrait = new String[][] { { "31" }, { "12" } };
        dash = phone.open(new Intent(phone.app, PersonaActivity.class).putExtra("nav_root", true));
        phone.settle();
        // tileTitled searches dash, so sign-in and opening must leave the dashboard on top.
        assertEquals(dash, phone.current());
    }

    @Test
    public void theCardsTileSummarisesTheFirstUnexpiredCardAndOpensTheCards() throws Exception {
        final View tile = tileTitled("Messages");
        // The tile fills after loading. runUntil pumps until "4 unread" is among the visible
        // texts, or fails after the 20000 limit.
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(tile).contains("4 unread");
            }
        }, 20000));
        List<String> texts = texts(tile);
        assertTrue(texts.contains("Your bill is ready"));
        assertTrue(texts.contains("Pay my bill"));

        // performClick returns true only when a click listener was set and called.
        assertTrue(tile.performClick());
        assertEquals(CardsActivity.class, phone.settle().getClass());
    }

    @Test
    public void theWifiTileShowsTheNetworkItsPasswordAndAnAlertForWep() throws Exception {
        final Map<String, String> router = StandIns.wifi.routerOf(user);
        final View tile = tileTitled("Home Wi-Fi");
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the shown network name equals the router's "SSID". The password is
                // then compared with its "WebKey".
                return router.get("SSID").equals(((TextView) tile.findViewById(R.id.net_name)).getText().toString());
            }
        }, 20000));
        assertEquals(router.get("WebKey"), ((TextView) tile.findViewById(R.id.net_password)).getText().toString());
        // isShown also requires every ancestor to be visible, so a hidden enclosing view fails
        // this.
        assertTrue(tile.findViewById(R.id.wifi_alert).isShown());

        assertTrue(tile.performClick());
        assertEquals(WifiActivity.class, phone.settle().getClass());
    }

    /** The tile's own view: the fragment's, in a cell of a row of the tile grid. */
    private View tileTitled(String title) {
        View grid = dash.findViewById(R.id.tile_container);
        View tile = find(grid, title);
        assertNotNull(title, tile);
        while (tile.getParent().getParent().getParent().getParent() != grid)
            tile = (View) tile.getParent();
        return tile;
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text matches
     * ignoring case, or null. For example, "Messages" also matches "MESSAGES".
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    /**
     * Skips any view that is not VISIBLE together with its whole subtree, so the texts of a child
     * inside a GONE container are left out.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
