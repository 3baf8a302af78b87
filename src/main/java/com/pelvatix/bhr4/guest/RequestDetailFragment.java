/*
 * Shows a single guest request, loaded by the id in its arguments, and lets the user approve or
 * decline it. Declining removes the request locally, queues the deletion for sync and closes the
 * activity. Approving does the same and also saves and queues a one-device guest pass built from
 * the request's contact details. Each change notifies its model's content URI so that loaders
 * observing it reload.
 */
package com.pelvatix.bhr4.guest;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.jibe.TaskManager;

/**
 * Fragment for the details of a guest request.
 */
public class RequestDetailFragment extends BaseFragment<Request> {
    @Override
    protected int getLayoutResourceId() {
        return R.layout.bhr4_fragment_request_detail;
    }

    @Override
    protected String getTitle() {
        return "Guest Request";
    }

    @Override
    protected void setupUI() {
        holder.getButton(R.id.approve).setOnClickListener(approveClick);
        holder.getButton(R.id.decline).setOnClickListener(declineClick);
    }

    @Override
    protected Class getDataClass() {
        return Request.class;
    }

    @Override
    protected String getDataQuery() {
        // Bundle.getLong returns 0 when the key is absent, which gives the query _id=0. A request
        // id of 42 gives _id=42.
        Long reqId = getArguments().getLong("com.pelvatix.bhr4.extra.request_id");
        return "_id=" + reqId;
    }

    @Override
    protected void updateUI(Request mData) {
        holder.getTextView(R.id.name).setText(mData.name);
        holder.getTextView(R.id.contact).setText(mData.getContactLabel());
        holder.getTextView(R.id.device).setText(mData.device);
    }
    
    @Override
    protected Uri getTaskUri() {
        return Bhr4Contracts.TASK_ROUTER;
    }
    @Override
    protected int getLoaderId() {
        // Derived from the class, so every instance of this fragment uses the same loader id.
        return RequestDetailFragment.class.hashCode();
    }
    View.OnClickListener approveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Queues the server-side deletion of the request, then asks the task manager to run
            // the request sync task.
            SyncManager.doDelete(modelData);
            TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_REQUESTS);
            
            modelData.delete();
            getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Request.class),
                    null);
            
            // create a guest pass for the requester
            Pass pass = new Pass();
            pass.allowed_device_count = 1;
            // Takes the entry at index 1 of the duration list.
            pass.duration = Pass.DURATION_VALUES.get(1);
            // For example, a request named Lobby yields a pass named Lobby Guest Pass.
            pass.name = modelData.name + " Guest Pass";
            pass.type = 0;
            pass.status = 0;
            pass.password = "";
            pass.phone = modelData.phone;
            pass.email = modelData.email;
            // The pass admits the device the request came from.
            pass.devices = new String[] { modelData.device };
            
            // The pass is saved locally first, then its insert is queued and the pass sync task is
            // requested, mirroring the request deletion steps above.
            pass.save();
            SyncManager.doInsert(pass);
            TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_PASSES);
            
            // Notifying the Pass URI lets loaders watching that URI reload with the new pass.
            getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Pass.class), null);
            
            Toast.makeText(getActivity(), "Guest Pass Created", Toast.LENGTH_SHORT).show();
            
            // Closes the activity and returns the user to the screen that launched it.
            getActivity().finish();
        }
    };
    View.OnClickListener declineClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No pass is created here. The request is only removed locally and its deletion queued
            // for sync.
            modelData.delete();
            SyncManager.doDelete(modelData);
            TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_REQUESTS);
            
            modelData.delete();
            // RequestListFragment's loader watches this URI, so the notification makes it rebuild
            // its request list.
            getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Request.class),
                    null);
            
            getActivity().finish();
        }
    };
}
