/*
 * Runs a single email lookup off the main thread and hands the result back on the main thread. The
 * caller supplies an EmailReference and a callback, then calls execute with a folder id and a mail
 * id. doInBackground asks the reference for that message, and onPostExecute passes whatever came
 * back, possibly null, to the callback.
 */
package com.pelvatix.email.util;

import android.os.AsyncTask;

public class EmailQueryTask<T extends EmailReference<T>> extends AsyncTask<String, Void, T> {

    public interface EmailResultCallback<T> {
        public void onResult(T email) throws Exception;
    }

    private T eRef;

    private EmailResultCallback<T> cb;

    public EmailQueryTask(T email, EmailResultCallback<T> cb) {
        this.eRef = email;
        this.cb = cb;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected T doInBackground(String... params) {

        T email = null;

        // Callers must pass at least two strings; these reads sit outside the try, so a shorter
        // array fails before any lookup.
        String folderId = params[0];
        String mailId = params[1];

        try {
            email = eRef.getEmail(folderId, mailId);
        } catch (Exception e) {
            // A failed lookup is swallowed and null is returned, so the callback cannot tell
            // failure from a missing message.
            if (e.getMessage() != null) {
                e.printStackTrace();
            }
        }
        return email;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(Result)
     */
    @Override
    protected void onPostExecute(T email) {

        try {
            // Callback exceptions are caught here so they do not escape onPostExecute.
            cb.onResult(email);
        } catch (Exception e) {            
            e.printStackTrace();
        }
    }
}
