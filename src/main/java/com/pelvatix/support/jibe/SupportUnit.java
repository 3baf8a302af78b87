/*
 * Refreshes the stored support data. When shouldForceLoad(input) or SupportResponse.hasExpired()
 * is true, it fetches a SupportResponse from the dashboard tile named "Support", calls validate,
 * then truncateAndSave, then deepNotify; otherwise doWork does nothing.
 */
package com.pelvatix.support.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.incubate.jibe.ProtectedNetworkUnit;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.support.model.SupportResponse;

public class SupportUnit extends ProtectedNetworkUnit {

    @Override
    public void doWork(Context ctx, Uri input, Bundle args) throws Exception {

        if (shouldForceLoad(input)
                || SupportResponse.hasExpired()) {
            // The address is not a fixed setting: it is read from the "Support" tile's dataUrl
            // each time a refresh runs.
            DashBoard.TileInfo tSupport = DashBoard.TileInfo.getTile("Support");
            SupportResponse support = get(tSupport.dataUrl, SupportResponse.class);
            support.validate();
            support.truncateAndSave();

            deepNotify(SupportResponse.class);
        }
    }

}
