/*
 * Syncs Pass rows against the pass list from Bhr4Facade and forwards queued insert, update and
 * delete operations to the matching Bhr4Facade calls.
 */
package com.pelvatix.bhr4.tasks;

import android.content.Context;

import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.services.Bhr4Facade;

import java.util.List;

public class GuestPassUnit extends SyncUnit<Pass> {

    public GuestPassUnit() {
        super(Pass.class);
    }

    @Override
    protected List<Pass> getRemoteItems(Context context) throws Exception {
        return Bhr4Facade.get().getPasses();
    }

    @Override
    protected void doRemoteDelete(Pass pass) throws Exception {
        Bhr4Facade.get().deletePass(pass);
    }

    @Override
    protected void doRemoteUpdate(Pass pass) throws Exception {
        Bhr4Facade.get().updatePass(pass);
    }

    @Override
    protected void doRemoteInsert(Pass pass) throws Exception {
        // After this returns, SyncUnit saves the decoded Pass locally, so the new pass is in the
        // table before the pull that follows.
        Bhr4Facade.get().createPass(pass);
    }
}
