/*
 * Checks the two voice tiles on the dashboard against the voice account data in Voice: the
 * missed-call and new-voicemail counts, the caller names, and the counts after the calls are
 * viewed. It also checks the message a limited account gets. signIn places the tiles in one row,
 * and dashboardTiles opens a new PersonaActivity for each reading. dashboardTiles flattens the
 * tile container's texts with Voice.texts, whose output joins them with " | ", as the expected
 * strings show.
 */
package com.pelvatix.persona.ui;

import static com.pelvatix.fios.voice.Voice.account;
import static com.pelvatix.fios.voice.Voice.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pelvatix.fios.voice.FDVSolver;
import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceTilesTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void closeScreens() {
        phone.closeAll();
    }

    /** Signs the user in behind the gate, with the persona stand-in's voice tiles in a row: Missed Call, Voice Mail. */
    private void signIn(String user) throws Exception {
        // Tiles "6" then "5" in one row; this order is the order their texts come out in.
        BehindTheGates.signIn(phone, user).portrait = new String[][] { { "6", "5" } };
    }

    /** Opens the dashboard; returns what its tiles show. */
    private String dashboardTiles() throws Exception {
        // Opens a new dashboard on each call, so a second reading shows counts stored after the
        // calls were viewed.
        Activity dash = phone.open(new Intent(phone.app, PersonaActivity.class).putExtra("nav_root", true));
        phone.settle();
        return texts(dash.findViewById(R.id.tile_container));
    }

    @Test
    public void theVoiceTilesCountMissedCallsAndNewVoicemailsAndSeenCallsLeaveTheCount() throws Exception {
        signIn("v19tiles");
        String tiles = dashboardTiles();
        // The pinned order is: the missed-calls title, 2, "missed", two caller names, then the
        // voice-mail title, 2, "new". The .* gaps absorb the texts not pinned here.
        assertTrue(tiles, tiles.matches("MISSED CALLS \\| 2 \\| missed \\| .* \\| ROSA DIAZ \\| .* \\| J SMITH \\| VOICE MAILS \\| 2 \\| new \\| .*"));

        assertTrue(phone.tap("MISSED CALLS"));
        phone.settle().finish();                     // the calls were seen
        phone.settle();
        tiles = dashboardTiles();
        // After the call screen was viewed and closed, the missed count reads 0.
        assertTrue(tiles, tiles.startsWith("MISSED CALLS | 0 | missed | "));
    }

    @Test
    public void aLimitedAccountsTilesSayWhyInsteadOfAskingForThePin() throws Exception {
        // The account is marked limited before sign-in, so the tile's first load already sees it.
        account("v19limited").limited = true;
        signIn("v19limited");
        String tiles = dashboardTiles();
        assertTrue(tiles, tiles.startsWith("MISSED CALLS | Limited access."));
        // phone.opened records the activities started. No FDVSolver among them means the tile
        // never asked for the PIN.
        assertFalse(phone.opened.contains(FDVSolver.class));
    }
}
