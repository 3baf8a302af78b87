/*
 * Downloads one email attachment and opens it in an outside viewer. onCreate reads the folder,
 * message, file and part values from the intent, registers a listener for the attachment task,
 * then requests that task. On success, the listener receives a file path and MIME type, starts an
 * ACTION_VIEW intent and finishes this activity. The listener is unregistered in onDestroy.
 */
package com.pelvatix.email.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

import java.io.File;

public class EmailFileViewerActivity extends AppBaseActivity
{
    private static final String CLASSTAG = EmailFileViewerActivity.class
            .getSimpleName();
    private String folderId = null;
    private String messageId = null;
    private String fileName = null;
    private int fileSize = 0;
    private int partIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_file_viewer);
        Intent intent = getIntent();
        folderId = intent.getStringExtra("FolderId");
        fileName = intent.getStringExtra("FileName");
        messageId = intent.getStringExtra("MessageId");
        // getIntExtra returns 0 when the extra is missing, so FileSize and PartIndex default to 0.
        fileSize = intent.getIntExtra("FileSize", 0);
        partIndex = intent.getIntExtra("PartIndex", 0);
        // The listener is registered before downloadAttachment sends the request, so it is already
        // in place when the task runs.
        TaskManager.registerListener(
                EmailTaskContract.TASK_GET_EMAIL_ATTACHMENT,
                attachmentTaskListener);
        downloadAttachment();

    }

    @Override
    protected void onDestroy()
    {
        TaskManager.unregisterListener(attachmentTaskListener);
        super.onDestroy();
    }

    private void downloadAttachment()
    {
        Track.event("EMAIL", "Email_Detail_View", "Native_Email_Download_Attachment","Download attachments in email detail");
        // Each value read in onCreate becomes a query parameter on the attachment task URI. The
        // two ints are sent as decimal strings; for example, a PartIndex of 2 becomes "2".
        Uri.Builder reqBuilder = EmailTaskContract.TASK_GET_EMAIL_ATTACHMENT
                .buildUpon();
        reqBuilder.appendQueryParameter("FolderId", folderId);
        reqBuilder.appendQueryParameter("MessageId", messageId);
        reqBuilder.appendQueryParameter("FileName", fileName);
        reqBuilder
                .appendQueryParameter("FileSize", String.valueOf(fileSize));
        reqBuilder.appendQueryParameter("PartIndex",
                String.valueOf(partIndex));
        TaskManager.requestTaskExecution(this, reqBuilder.build());
        
    }

    private TaskStatusListener attachmentTaskListener = new TaskStatusListener()
    {

        @Override
        public void onSuccess(Bundle data)
        {
            String mimeType = data.getString("mimeType");
            String filePath = data.getString("FilePath");
            launchViewer(filePath, mimeType);
            // The activity finishes right after it starts the viewer, so only the viewer stays on
            // screen.
            finish();
        }

        @Override
        public void onError(Bundle data, Exception ex)
        {
            Toast.makeText(getApplicationContext(),
                    "Unable to download attachment", Toast.LENGTH_LONG).show();
            finish();
        }

    };

    private void launchViewer(String filePath, String mimeType)
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // The path is wrapped as a file URI with the given MIME type. Any exception is caught
            // and shown as a toast instead of crashing, such as a null path making new File throw
            // or no activity handling the intent.
            intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
            startActivity(intent);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    "Unable to open attachment", Toast.LENGTH_LONG).show();
        }
    }
}
