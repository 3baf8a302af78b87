/*
 * Mirrors the Request list from Bhr4Facade into local rows and sends queued deletes to the server.
 * Queued inserts or updates reach SyncUnit's empty defaults and are marked complete without a
 * remote call.
 */
package com.pelvatix.bhr4.tasks;

import android.content.Context;

import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.services.Bhr4Facade;

import java.util.List;

public class RequestUnit extends SyncUnit<Request> {

    public RequestUnit() {
        super(Request.class);
    }

    @Override
    protected List<Request> getRemoteItems(Context context) throws Exception {
        return Bhr4Facade.get().getRequests();
    }

    @Override
    protected void doRemoteDelete(Request request) throws Exception {
        Bhr4Facade.get().deleteRequest(request);
    }
}
