/*
 * Screen for naming a device that has just paired over WPS. The MAC id from the arguments becomes
 * a case-insensitive query, and BaseFragment uses it to load one Device, which updateUI shows in
 * an editable name field with the keyboard forced open. Save writes the validated name, hands the
 * model to SyncManager and asks TaskManager to run the devices task. Save, skip and a missing
 * device all pop the back stack to the entry tagged "wps".
 */
package com.pelvatix.bhr4.device;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.jibe.TaskManager;

public class AddDeviceFragment extends BaseFragment<Device> {

    public static final String EXTRA_MAC_ID = "com.pelvatix.bhr4.device.AddDeviceDialogFragment.EXTRA_MAC_ID";

    /**
     * Starts empty and is replaced in setupUI by the EXTRA_MAC_ID argument, which getDataQuery
     * turns into the lookup.
     */
    private String macId = "";

    @Override
    protected int getLayoutResourceId() {
        return R.layout.bhr4_add_device_dialog;
    }

    @Override
    protected String getTitle() {
        return "Add Device";
    }

    @Override
    protected void setupUI() {
        macId = getArguments().getString(EXTRA_MAC_ID);
        holder.getButton(R.id.save).setOnClickListener(doneClick);
        holder.getButton(R.id.skip).setOnClickListener(skipClick);
    }

    @Override
    protected Uri getTaskUri() {
        return Bhr4Contracts.TASK_DEVICES;
    }

    @Override
    public void onLoaderReset(Loader<Device> deviceLoader) {

    }

    @Override
    protected int getLoaderId() {
        // The hash of the class gives every instance of this fragment the same loader id, apart
        // from fragments that hash their own classes.
        return AddDeviceFragment.class.hashCode();
    }

    @Override
    protected Class getDataClass() {
        return Device.class;
    }

    /**
     * Lowercasing both the column and the id makes the match case-insensitive, so an id of
     * AA:BB:CC:DD:EE:FF yields lower(mac)='aa:bb:cc:dd:ee:ff'.
     */
    @Override
    protected String getDataQuery() {
        // Quotes are doubled so the MAC id cannot break out of the SQL literal
        return "lower(mac)='" + macId.toLowerCase().replace("'", "''") + "'";
    }

    @Override
    protected void updateUI(Device mData) {
        holder.getTextView(R.id.device_name).setText(mData.name);
        holder.getTextView(R.id.device_name).requestFocus();

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the focused name field can be typed into at once;
        // doneClick hides it again after a save.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    View.OnClickListener doneClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A null model means no Device row matched the MAC, so there is nothing to rename and
            // the user is sent back.
            if (modelData == null) {

                Toast.makeText(getActivity(), R.string.bhr4_unable_to_rename_device, Toast.LENGTH_LONG).show();
                // Flag 0 pops every entry above the one tagged "wps" but keeps that entry, so the
                // screen returns to the state that transaction produced.
                getActivity().getSupportFragmentManager().popBackStackImmediate("wps", 0);

            } else {

                ((Device)modelData).name = holder.getTextView(R.id.device_name).getText().toString();

                // The name is assigned before validating so that validate checks the new text. On
                // failure nothing is saved and the screen stays open.
                if (!((Device)modelData).validate().isValid) {

                    Toast.makeText(getActivity(), ((Device)modelData).validate().message, Toast.LENGTH_LONG).show();

                } else {

                    Bhr4Metrics.trackEvent("Bhr4_WPS_Rename_Device_Save");

                    ((Device)modelData).save();

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard that updateUI forced open before the fragment is popped.
                    imm.hideSoftInputFromWindow (v.getWindowToken(), 0);

                    // Runs after the local save, so SyncManager and the devices task get the
                    // renamed model.
                    SyncManager.doUpdate(modelData);
                    TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_DEVICES);

                    getActivity().getSupportFragmentManager().popBackStackImmediate("wps", 0);
                }
            }
        }
    };

    View.OnClickListener skipClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Guards the getActivity calls below against a click that arrives after the fragment
            // has detached.
            if (isAttached()) {
                Bhr4Metrics.trackEvent("Bhr4_WPS_Rename_Device_Skip");
                getActivity().getSupportFragmentManager().popBackStackImmediate("wps", 0);
            }
        }
    };
}
