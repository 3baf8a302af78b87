package com.pelvatix.persona.ui;

import static com.pelvatix.fios.voice.Voice.account;
import static com.pelvatix.fios.voice.Voice.idle;
import static com.pelvatix.fios.voice.Voice.signedIn;
import static com.pelvatix.fios.voice.Voice.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvatix.fios.voice.FDVSolver;
import com.pelvatix.fios.voice.ui.CallActivity;
import com.pelvatix.fios.voice.Voice;
import com.pelvatix.host.Phone;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.persona.ui.tiles.BaseTile;
import com.pelvatix.thebe.activity.AppBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoiceTilesTest {

    private ActivityController<AppBaseActivity> dashboard;

    @After
    public void closeScreens() {
        Voice.closeAll();
        dashboard.pause().stop().destroy();
    }

    /** Puts the dashboard tile of this type on a screen, as the dashboard's TileLayout does. */
    private static BaseTile tile(AppBaseActivity dashboard, String type, String title, String key) {
        DashBoard.TileInfo info = new DashBoard.TileInfo();
        info.widgetType = type;
        info.title = title;
        info.action = "app_internal://com.pelvatix.thebe/" + key;
        BaseTile tile = TileTypes.getTile(info);
        LinearLayout row = new LinearLayout(dashboard);
        FrameLayout cell = new FrameLayout(dashboard);
        cell.setId(android.view.View.generateViewId());
        row.addView(cell);
        ((FrameLayout) dashboard.findViewById(android.R.id.content)).addView(row);
        dashboard.getSupportFragmentManager().beginTransaction().replace(cell.getId(), tile).commit();
        tile.setContainers(row, cell);
        return tile;
    }

    @Test
    public void theVoiceTilesCountMissedCallsAndNewVoicemailsAndOpenTheirScreens() throws Exception {
        Phone phone = signedIn("v19tiles");
        dashboard = Robolectric.buildActivity(AppBaseActivity.class).setup();
        BaseTile calls = tile(dashboard.get(), "calllogs", "Missed Call", "calllogs");
        BaseTile voicemail = tile(dashboard.get(), "voicemail", "Voicemail", "voicemail");
        idle(phone);
        assertTrue(texts(calls.getView()), texts(calls.getView()).matches("MISSED CALLS \\| 2 \\| missed \\| .* \\| ROSA DIAZ \\| .* \\| J SMITH \\|"));
        assertTrue(texts(voicemail.getView()), texts(voicemail.getView()).startsWith("VOICEMAILS | 2 | new | "));

        calls.getView().performClick();
        dashboard.pause().stop();
        assertEquals(CallActivity.class, idle(phone).getClass());
        phone.current().finish();                  // back to the dashboard: the calls were seen
        idle(phone);
        dashboard.restart().start().resume();
        idle(phone);
        assertTrue(texts(calls.getView()), texts(calls.getView()).startsWith("MISSED CALLS | 0 | missed | "));
    }

    @Test
    public void aLimitedAccountsTilesSayWhyInsteadOfAskingForThePin() throws Exception {
        Phone phone = signedIn("v19limited");
        account("v19limited").limited = true;
        dashboard = Robolectric.buildActivity(AppBaseActivity.class).setup();
        BaseTile calls = tile(dashboard.get(), "calllogs", "Missed Call", "calllogs");
        idle(phone);
        assertTrue(texts(calls.getView()), texts(calls.getView()).startsWith("MISSED CALLS | Limited access."));
        assertFalse(phone.opened.contains(FDVSolver.class));
    }
}
