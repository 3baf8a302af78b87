/*
 * Shows missed calls for the selected telephone number as a communication tile, built on
 * CommBaseTile's count and list loaders. When Constants.selectedTN is unset, both loaders first
 * set it to the first billing number from Telephone.getTelephoneList. Both then query the Call
 * table for callType "M", newest first. The count loader also requires callRetrieved "0" and reads
 * the user's last call-log visit time. The anonymous list adapter turns each cursor row into
 * title, subtitle and date text using column indexes cached in setupViewData.
 */
package com.pelvatix.persona.ui.tiles;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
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
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.ThebeApplication;

import java.util.List;

public class CallsTile extends CommBaseTile
{

    private SharedPreferences prefs;
	private Long lastVisitTime;

	@Override
	protected void init(){
        // Fixed ids for this tile's count and list loaders, assigned to the inherited fields.
        LOADER_ID_ITEM_COUNT = 513;
        LOADER_ID_ITEM_LIST = 514;
	}

	@Override
    protected boolean isCpniTile()
    {
        // This is not a CPNI tile, so isBlockedByCPNI never blocks it.
        return false;
    }

    @Override
	protected String getCountText() {
		return "missed";
	}

	@Override
    protected int getTileIcon()
    {
        return R.drawable.icon_dashboard_missed_calls;
    }

    @Override
	protected String getProgressMsg() {
		return String.format(getString(R.string.default_progress_msg), "call logs");
	}

	@Override
	protected String getErrorMsg(Exception e) {
		// A non-empty exception message is shown as it is; otherwise the default error text names
		// call logs. e must be non-null.
		return !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : String.format(getString(R.string.default_err_msg), "call logs");
	}

	@Override
	protected String getEmptyMsg() {
		return String.format(getString(R.string.default_empty_msg), "call logs");
	}

	@Override
	protected Loader<Cursor> getCountLoader() {
		List<Telephone> telephoneList = Telephone.getTelephoneList();
		// This writes the shared Constants.selectedTN, making the first phone the selection for
		// every other reader; an empty telephone list leaves it null.
		if(Constants.selectedTN == null && telephoneList.size() > 0)
			Constants.selectedTN = telephoneList.get(0).BillingNumber;
		prefs = PreferenceManager.getDefaultSharedPreferences(ThebeApplication.getContext());
		if(prefs != null){
			// The key is per user, and 0 is used when no visit time has been stored.
			lastVisitTime = prefs.getLong("calllogs_last_visit_time_" + getUserId(), 0);
		}
        // A null selection queries with an empty calledTN, which matches only rows stored with an
        // empty number.
        return new CursorLoader(getActivity(), ContentProvider.createUri(Call.class, null), null, "calledTN=? AND callType=? AND callRetrieved=?", new String[]{Constants.selectedTN != null ? Constants.selectedTN : "", "M", "0"}, "callDateTime desc");
	}

	@Override
	protected Loader<Cursor> getListLoader() {
		List<Telephone> telephoneList = Telephone.getTelephoneList();
		if(Constants.selectedTN == null && telephoneList.size() > 0)
			Constants.selectedTN = telephoneList.get(0).BillingNumber;
        // Uses the same number and call type as the count loader but drops the callRetrieved
        // filter, so the list also includes rows whose flag is not "0".
        return new CursorLoader(getActivity(), ContentProvider.createUri(Call.class, null), null, "calledTN=? AND callType=?", new String[]{Constants.selectedTN != null ? Constants.selectedTN : "", "M"}, "callDateTime desc");
	}

	@Override
	protected int getCount(Cursor cursor) 
	{
		// The count is simply the number of rows in the count loader's cursor.
		return cursor.getCount();
	}

	@Override
	protected CursorAdapter getListAdapter()
	{
		return new CommListCursorAdapter(getActivity(), null, false)
		{
			private int IDX_CallDateTime;
			private int IDX_CallerName;
			private int IDX_CallerTN;
			private int IDX_DeviceTNType;
			private int IDX_DeviceContactName;
			
			private static final String Column_CallDateTime = "callDateTime";
			private static final String Column_CallerName = "callerName";
			private static final String Column_CallerTN = "callerTN";
			private static final String Column_DeviceTNType = "deviceTNType";
			private static final String Column_DeviceContactName = "deviceContactName";
			
			@Override
			protected String getTitle(Cursor cursor)
			{
			    String tn = cursor.getString(IDX_CallerTN);
			    String name = cursor.getString(IDX_CallerName);
			    String devicename = cursor.getString(IDX_DeviceContactName);
			    
				String title = "";

                // A non-empty device contact name replaces the caller name for the title only;
                // getSubTitle still reads callerName.
                if ((devicename != null) && (!devicename.isEmpty()))
                {
                    name = devicename;
                }
			    
				// callerTN must be non-null here. A private number always shows the private-caller
				// label.
				if ((tn.equalsIgnoreCase(getString(R.string.tn_private) )) )
				{
					title = getString(R.string.private_caller);
				}
				else if( (tn.length() == 4) || FDVUtils.hasAlphabets(tn) )
				{
					if(!getString(R.string.caller_unknown).equalsIgnoreCase(name))
					{
						if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(getString(R.string.tn_unknown)) || name.equalsIgnoreCase(getString(R.string.tn_unavailable)))
						{
							title = tn;
						}
						else
						{
							title = name;
						}						
					}
					else
					{
						title = tn;
					}
				}
				else
				{
					// For an ordinary number, a usable name wins; an empty, unknown or unavailable
					// name makes the title FormatDisplayTN(tn).
					if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(getString(R.string.tn_unknown)) || name.equalsIgnoreCase(getString(R.string.tn_unavailable)))
					{
						title = FDVUtils.FormatDisplayTN(tn);
					}
					else
					{
						title = name;
					}
				}

				return title;
			}

			@Override
			protected String getSubTitle(Cursor cursor)
			{
                String tn = cursor.getString(IDX_CallerTN);
                String name = cursor.getString(IDX_CallerName);
                String phonetype = FDVUtils.getPhoneTypeLabel(cursor.getInt(IDX_DeviceTNType));
				String subTitle = null;
				
				// The branches match getTitle but test only callerName. So a row with a device
				// contact name and no caller name shows that name as the title and the
				// unknown-caller label here.
				if (tn.equalsIgnoreCase(getString(R.string.tn_private) ))
				{
					subTitle = getString(R.string.private_caller);
				}
				else if( (tn.length() == 4) || FDVUtils.hasAlphabets(tn) )
				{
					if(!getString(R.string.caller_unknown).equalsIgnoreCase(name))
					{
						if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(getString(R.string.tn_unknown)) || name.equalsIgnoreCase(getString(R.string.tn_unavailable)))
						{
							subTitle = getString(R.string.unknown_caller);
						}
						else
						{
							// Short or alphabetic numbers are appended unformatted, followed by
							// the phone-type label.
							subTitle = tn + " " + phonetype;
						}						
					}
					else
					{
						subTitle = getString(R.string.unknown_caller);
					}
				}
				else
				{	// caller ID was provided
					if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(getString(R.string.tn_unknown)) || name.equalsIgnoreCase(getString(R.string.tn_unavailable)))
					{	// we only got a TN
						subTitle = getString(R.string.unknown_caller);
					}
					else
					{	// we got a name
						subTitle = FDVUtils.FormatDisplayTN(tn) + " " + phonetype;
					}
				}
							
				return subTitle;
			}

			@Override
			protected String getDate(Cursor cursor)
			{
				// The stored timestamp is passed to Util as a decimal string; calls from today
				// show only the time, and older calls show a date.
				final String callDateTime = String.valueOf(cursor.getLong(IDX_CallDateTime));
				String formattedDate;
				if(Util.isToday(callDateTime))
					formattedDate = Util.getTimeString(callDateTime);
				else
					formattedDate = Util.getFormatedDate(callDateTime);
				return formattedDate;
			}

			@Override
			protected String[] getIds(Cursor cursor)
			{
				return null;
			}

			@Override
			protected void setupViewData(Cursor cursor, View... views)
			{
				// The getters read row values through these indexes, so this must run for a cursor
				// before getTitle, getSubTitle or getDate read from it.
				IDX_CallerName = cursor.getColumnIndex(Column_CallerName);
				IDX_CallerTN = cursor.getColumnIndex(Column_CallerTN);
				IDX_DeviceTNType = cursor.getColumnIndex(Column_DeviceTNType);
				IDX_CallDateTime = cursor.getColumnIndex(Column_CallDateTime);
				IDX_DeviceContactName = cursor.getColumnIndex(Column_DeviceContactName);
				// The second view passed in is always hidden for call rows, so at least two views
				// must be supplied.
				views[1].setVisibility(View.GONE);
			}
		};
	}

	@Override
	protected android.net.Uri getCountTaskUri() {
		// There is no task URI for the count; only the list has a sync task.
		return null;
	}

	@Override
	protected android.net.Uri getListTaskUri() {
		// Refreshing the list runs FDVService's call sync task.
		return FDVService.TASK_TILE_SYNC_CALLS;
	}
}
