/*
 * Shows technical details for one device. getDataClass and getDataQuery name the Device class and
 * an "_id=" filter built from the device_id argument, and updateUI copies the loaded device's
 * name, IPv4 and IPv6 addresses, connection type label and MAC into text views. setupUI and
 * onLoaderReset do nothing.
 */
package com.pelvatix.bhr4.device;

import android.net.Uri;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Device;

public class DeviceTechFragment extends BaseFragment<Device> {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.bhr4_fragment_device_tech;
    }

    @Override
    protected String getTitle() {
        return "Device Technical Info";
    }

    @Override
    protected void setupUI() {
    }

    @Override
    protected Uri getTaskUri() {
        return Bhr4Contracts.TASK_DEVICES;
    }

    @Override
    protected int getLoaderId() {
        return DeviceTechFragment.class.hashCode();
    }

    @Override
    protected Class getDataClass() {
        return Device.class;
    }

    @Override
    protected String getDataQuery() {
        // Bundle.getLong returns 0 when the extra is absent. An id of 42 yields the filter
        // "_id=42".
        long deviceId = getArguments().getLong("com.pelvatix.bhr4.extra.device_id");
        return "_id=" + deviceId;
    }

    @Override
    protected void updateUI(Device mData) {
        Device device = mData;
        holder.getTextView(R.id.name).setText(device.name);
        holder.getTextView(R.id.ipv4).setText(device.ipAddress);

        // A null or empty IPv6 address is shown as "n/a" rather than left blank.
        if (!TextUtils.isEmpty(device.ipv6Address)) {
            holder.getTextView(R.id.ipv6).setText(device.ipv6Address);
        } else {
            holder.getTextView(R.id.ipv6).setText("n/a");
        }

        holder.getTextView(R.id.connectionType).setText(device.getConnectionTypeLabel());
        holder.getTextView(R.id.mac).setText(device.mac);
    }

    @Override
    public void onLoaderReset(Loader<Device> arg0) {

    }


}
