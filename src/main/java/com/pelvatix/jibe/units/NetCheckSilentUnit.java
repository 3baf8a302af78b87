/*
 * The network check of the dashboard tiles' chains: with no connected network the chain is
 * cancelled without any solver screen, so a tile keeps showing what it has.
 */
package com.pelvatix.jibe.units;

import android.os.Bundle;

import com.pelvatix.jibe.TaskManager;

public class NetCheckSilentUnit extends NetCheckUnit {

    @Override
    protected void onNoConnection(Bundle extras) {
        extras.putBoolean(TaskManager.EXTRA_CANCEL_FLAG, true);
    }
}
