package com.pelvatix.persona.ui.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.fios.lifeonfios.ui.CardsActivity;
import com.pelvatix.fios.wifi.WifiActivity;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.Task;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.jibe.DashBoardUnit;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.sso.SsoUnit;
import com.pelvatix.standin.CardsServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.WifiServer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FiosTilesTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    private final String user = "tiles-" + System.nanoTime() % 1000000;
    private Activity dash;

    @Before
    public void openTheDashboard() throws Exception {
        SignedIn.as(phone.app, user, "pw");
        // what the dashboard server answers for this user: the cards tile and the Wi-Fi tile
        String persona = "{'statusCode':0,'status':'OK','widgets':{'refreshInterval':60,"
                + "'layout':{'potrait':{'grid':[['31'],['12']]},'landscape':{'grid':[['31','12']]}},'widget':["
                + "{'id':'31','widgetType':'VerizonMessages','title':'Life on FiOS','refreshInterval':'30',"
                + "'dataUrl':'" + CardsServer.BASE + "/cards','action':'app_internal://com.pelvatix.thebe/lifeonfios'},"
                + "{'id':'12','widgetType':'wifi','title':'Home Wi-Fi','refreshInterval':'60',"
                + "'dataUrl':'" + WifiServer.BASE + "/wifi?user=" + user + "','action':'app_internal://com.pelvatix.thebe/wifi'}]}}";
        Persona.save(Persona.parse(new InputStreamReader(new ByteArrayInputStream(persona.replace('\'', '"').getBytes("UTF-8")))));

        dash = phone.open(new Intent(phone.app, PersonaActivity.class));
        // behind the upgrade gate: the dashboard task's units after UpgradeCheckUnit, with the
        // persona DashBoardUnit would store already stored above
        List<Intent> others = new ArrayList<Intent>();
        Intent started;
        while ((started = shadowOf(phone.app).getNextStartedService()) != null) {
            if (DashBoardUnit.getDashboardTaskUri(true, true).equals(started.getData()))
                new Task(new SsoUnit()).execute(phone.app, started);
            else
                others.add(started);
        }
        for (Intent other : others)
            phone.app.startService(other);
        phone.settle();
        assertEquals(dash, phone.current());
    }

    @Test
    public void theCardsTileSummarisesTheFirstUnexpiredCardAndOpensTheCards() throws Exception {
        final View tile = tileTitled("Life on FiOS");
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(tile).contains("4 unread");
            }
        }, 20000));
        List<String> texts = texts(tile);
        assertTrue(texts.contains("Your bill is ready"));
        assertTrue(texts.contains("Pay my bill"));

        assertTrue(tile.performClick());
        assertEquals(CardsActivity.class, phone.settle().getClass());
    }

    @Test
    public void theWifiTileShowsTheNetworkItsPasswordAndAnAlertForWep() throws Exception {
        final Map<String, String> router = StandIns.wifi.routerOf(user);
        final View tile = tileTitled("Home Wi-Fi");
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return router.get("SSID").equals(((TextView) tile.findViewById(R.id.net_name)).getText().toString());
            }
        }, 20000));
        assertEquals(router.get("WebKey"), ((TextView) tile.findViewById(R.id.net_password)).getText().toString());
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
