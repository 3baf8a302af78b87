/*
 * Reuses EmailListAdapter unchanged and only exposes both of its constructors; the Outbox-specific
 * binding and opening already live in the parent's folderId checks.
 */
package com.pelvatix.email.ui.adapter;

import android.content.Context;

import com.pelvatix.email.ui.mp.MultipaneFragment;

public class OutboxListAdapter extends EmailListAdapter {

    public OutboxListAdapter(MultipaneFragment.Callbacks callbacks, CheckboxSelectionListener listener) {
        super(callbacks, listener);
    }

    public OutboxListAdapter(Context context, CheckboxSelectionListener listener) {
        super(context, listener);
    }

}
