/*
 * Shows voicemail messages for the currently selected telephone number as a dashboard tile, built
 * on the shared communication tile base. The count loader counts unheard messages for that number,
 * and the list loader returns all of its messages, newest first. Both loaders read and may set the
 * global Constants.selectedTN, so whichever runs first picks the default number for the other. The
 * list is backed by the voicemail sync task. Its adapter turns each cursor row into a title, a
 * subtitle and a date, using column indexes cached in setupViewData.
 */
package com.pelvatix.persona.ui.tiles;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.email.util.Util;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.fios.voice.FDVUtils;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.oxygen.R;

import java.util.List;

public class MessageTile extends CommBaseTile {
    private static final String Column_CallerName = "callerName";
    private static final String Column_CallerTN = "callerTN";
    private static final String Column_Timestamp = "timeStamp";
    private static final String Column_DeviceTNType = "deviceTNType";
    private static final String Column_DeviceContactName = "deviceContactName";

    @Override
    protected void init() {
        // Two different IDs, so the count loader and the list loader are kept apart by ID.
        LOADER_ID_ITEM_COUNT = 769;
        LOADER_ID_ITEM_LIST = 770;
    }

    @Override
    protected boolean isCpniTile() {
        return false;
    }

    @Override
    protected String getCountText() {
        return "new";
    }

    @Override
    protected int getTileIcon() {
        return R.drawable.icon_dashboard_voicemail;
    }

    @Override
    protected String getProgressMsg() {
        return String.format(getString(R.string.default_progress_msg), "voicemails");
    }

    @Override
    protected String getErrorMsg(Exception ex) {
        // Prefers the exception's own message; only a null or empty message falls back to the
        // generic text with "voicemails" filled into the resource's format.
        return !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : String.format(getString(R.string.default_err_msg), "voicemails");
    }

    @Override
    protected String getEmptyMsg() {
        return String.format(getString(R.string.default_empty_msg), "voicemails");
    }

    @Override
    protected Loader<Cursor> getCountLoader() {
        List<Telephone> telephones = Telephone.getTelephoneList();
        // Defaults the global selection to the first telephone's billing number only when nothing
        // is selected yet; an existing choice is never overwritten here.
        if (Constants.selectedTN == null && telephones.size() > 0) {
            Constants.selectedTN = telephones.get(0).BillingNumber;
        }
        String selection = "calledTN = ? AND isHeard = ?";
        // With no telephones and no selection, an empty string is bound, so the query matches only
        // rows whose calledTN is empty. isHeard = "0" restricts the count to unheard messages.
        String[] selectionArgs = new String[]{Constants.selectedTN != null ? Constants.selectedTN : "", "0"};
        return new CursorLoader(getActivity(), ContentProvider.createUri(Message.class, null), null, selection, selectionArgs, "timestamp desc");
    }

    @Override
    protected Loader<Cursor> getListLoader() {
        List<Telephone> telephones = Telephone.getTelephoneList();
        if (Constants.selectedTN == null && telephones.size() > 0) {
            Constants.selectedTN = telephones.get(0).BillingNumber;
        }
        // Unlike the count query, there is no isHeard filter here, so heard and unheard messages
        // are both listed.
        String selection = "calledTN=?";
        String[] selectionArgs = new String[]{Constants.selectedTN != null ? Constants.selectedTN : ""};
        return new CursorLoader(getActivity(), ContentProvider.createUri(Message.class, null), null, selection, selectionArgs, "timestamp desc");
    }

    @Override
    protected int getCount(Cursor cursor) {
        // The count is the row count of the count loader's cursor, so it is the number of unheard
        // messages.
        return cursor.getCount();
    }

    @Override
    protected Uri getCountTaskUri() {
        return null;
    }

    @Override
    protected Uri getListTaskUri() {
        // Refreshing the list starts the voicemail sync, while the count gets no task URI of its
        // own (null above).
        return FDVService.TASK_TILE_SYNC_VOICEMAIL;
    }

    @Override
    protected CursorAdapter getListAdapter() {
        // Every getter below reads the IDX_ fields, which keep their default of 0 until
        // setupViewData has run on a cursor that has these columns.
        return new CommListCursorAdapter(getActivity(), null, false) {
            private int IDX_CallerName;
            private int IDX_CallerTN;
            private int IDX_DeviceTNType;
            private int IDX_Timestamp;
            private int IDX_DeviceContactName;

            @Override
            protected String getTitle(Cursor cursor) {
                String number = cursor.getString(IDX_CallerTN);
                String name = cursor.getString(IDX_CallerName);
                String contactName = cursor.getString(IDX_DeviceContactName);
                // A non-empty device contact name replaces the caller name the message carries.
                if (contactName != null && !contactName.isEmpty()) {
                    name = contactName;
                }
                // Private callers get the fixed private label, whatever name is stored.
                if (number.equalsIgnoreCase(getString(R.string.tn_private))) {
                    name = getString(R.string.private_caller);
                } else if (number.length() == 4 || FDVUtils.hasAlphabets(number)) {
                    if (!getString(R.string.caller_unknown).equalsIgnoreCase(name)) {
                        if (TextUtils.isEmpty(name)
                                || name.equalsIgnoreCase(getString(R.string.tn_unknown))
                                || name.equalsIgnoreCase(getString(R.string.tn_unavailable))) {
                            name = number;
                        }
                    } else {
                        name = number;
                    }
                } else if (TextUtils.isEmpty(name)
                        || name.equalsIgnoreCase(getString(R.string.tn_unknown))
                        || name.equalsIgnoreCase(getString(R.string.tn_unavailable))) {
                    // For a regular number with no usable name, the formatted number becomes the
                    // title.
                    name = FDVUtils.FormatDisplayTN(number);
                }
                return name;
            }

            @Override
            protected String getSubTitle(Cursor cursor) {
                String number = cursor.getString(IDX_CallerTN);
                String name = cursor.getString(IDX_CallerName);
                String contactName = cursor.getString(IDX_DeviceContactName);
                if (contactName != null && !contactName.isEmpty()) {
                    name = contactName;
                }
                String type = FDVUtils.getPhoneTypeLabel(cursor.getInt(IDX_DeviceTNType));
                // Mirrors getTitle's cases. When the title had to fall back to the number, the
                // subtitle shows the unknown_caller text instead of repeating it. When the title
                // is a real name, the subtitle is the number (formatted for regular numbers) plus
                // the phone type label.
                return number.equalsIgnoreCase(getString(R.string.tn_private)) ? getString(R.string.private_caller)
                        : (number.length() == 4 || FDVUtils.hasAlphabets(number)) ? (getString(R.string.caller_unknown).equalsIgnoreCase(name) ? getString(R.string.unknown_caller)
                        : (TextUtils.isEmpty(name)
                            || name.equalsIgnoreCase(getString(R.string.tn_unknown))
                            || name.equalsIgnoreCase(getString(R.string.tn_unavailable)) ? getString(R.string.unknown_caller)
                            : number + " " + type)) : (TextUtils.isEmpty(name)
                            || name.equalsIgnoreCase(getString(R.string.tn_unknown))
                            || name.equalsIgnoreCase(getString(R.string.tn_unavailable)) ? getString(R.string.unknown_caller)
                            : FDVUtils.FormatDisplayTN(number) + " " + type);
            }

            @Override
            protected String getDate(Cursor cursor) {
                String timeStamp = String.valueOf(cursor.getLong(IDX_Timestamp));
                // The timestamp is read as a long and passed on as its decimal string. Today's
                // messages show only a time, and older ones show a date.
                return Util.isToday(timeStamp) ? Util.getTimeString(timeStamp) : Util.getFormatedDate(timeStamp);
            }

            @Override
            protected String[] getIds(Cursor cursor) {
                return null;
            }

            @Override
            protected void setupViewData(Cursor cursor, View... args) {
                // Indexes are looked up by name once per cursor; Cursor.getColumnIndex returns -1
                // for a missing column.
                IDX_CallerName = cursor.getColumnIndex("callerName");
                IDX_CallerTN = cursor.getColumnIndex("callerTN");
                IDX_DeviceTNType = cursor.getColumnIndex("deviceTNType");
                IDX_Timestamp = cursor.getColumnIndex("timeStamp");
                IDX_DeviceContactName = cursor.getColumnIndex("deviceContactName");
                // The second view passed in is hidden for every voicemail row.
                args[1].setVisibility(View.GONE);
            }
        };
    }
}
