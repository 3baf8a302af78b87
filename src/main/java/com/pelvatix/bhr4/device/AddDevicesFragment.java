/*
 * Shows the home Wi-Fi networks with their passwords and offers WPS pairing. A ModelLoader given
 * the Device, Request and Wifi content URIs produces a ViewModel holding Wifi.getHomeWifi(), and
 * updateUI feeds that list to a Repeater through WifiAdapter. The WPS button hands off to the host
 * activity through WpsSelectedListener, and the info view opens WpsInfoActivity.
 */
package com.pelvatix.bhr4.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;
import com.pelvatix.unity.Repeater;

import java.util.List;

public class AddDevicesFragment extends BaseFragment<AddDevicesFragment.ViewModel> {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.bhr4_fragment_add_devices;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_bhr4_add_devices);
    }

    @Override
    protected void setupUI() {
    }

    @Override
    protected Uri getTaskUri() {
        return Bhr4Contracts.TASK_ROUTER;
    }

    @Override
    protected int getLoaderId() {
        return AddDevicesFragment.class.hashCode();
    }

    /**
     * Replaces the default loader so that the result is a ViewModel. getResult ignores the three
     * URIs it is given and always reads the home Wi-Fi list.
     */
    @Override
    protected Loader<ViewModel> getLoader(int loaderId, Bundle bundle) {
        return new ModelLoader<ViewModel>(getActivity(),
                ContentProvider.createUri(Device.class),
                ContentProvider.createUri(Request.class),
                ContentProvider.createUri(Wifi.class))
        {
            @Override
            public ViewModel getResult()
            {
                ViewModel viewModel = new ViewModel();
                viewModel.wifis = Wifi.getHomeWifi();
                return viewModel;
            }

        };
    }

    @Override
    protected Class getDataClass() {
        return Wifi.class;
    }

    @Override
    protected String getDataQuery() {
        return null;
    }

    @Override
    protected void updateUI(ViewModel mData) {

        // Runs on every load result, so the listeners and a fresh adapter are set again each time
        // the data changes.
        holder.getButton(R.id.wpsbutton).setOnClickListener(wpsClick);
        holder.getView(R.id.wpsInfo).setOnClickListener(infoSelectedListener);

        ((Repeater)holder.getView(R.id.repeaterHomeWifi)).setDividerResource(R.layout.bhr4_listitem_divider);
        ((Repeater)holder.getView(R.id.repeaterHomeWifi)).setAdapter(new WifiAdapter(getActivity(), mData.wifis));


    }

    View.OnClickListener wpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bhr4Metrics.trackEvent("Bhr4_AddDevices_AddDevice_Via_WPS");
            ((Bhr4Contracts.WpsSelectedListener)getActivity()).onWpsSelected();
        }
    };

    View.OnClickListener infoSelectedListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Bhr4Metrics.trackEvent("Bhr4_AddDevices_WPS_Info");
            getActivity().startActivity(new Intent(getActivity(), WpsInfoActivity.class));

        }

    };

    public class WifiAdapter extends ArrayAdapter<Wifi> {

        List<Wifi> wifis;

        public WifiAdapter(Context context, List<Wifi> wifis) {
            // Both resource ids are 0 because getView inflates its own layouts and never relies on
            // the ArrayAdapter defaults.
            super(context, 0, 0, wifis);
            this.wifis = wifis;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new view on every call, picking the layout from the network's enabled
            // flag.
            final Wifi wifi = wifis.get(position);
            View view;
            if (wifi.enabled) {
                view = inflater.inflate(R.layout.bhr4_listitem_home_wifi, parent, false);
                ViewHolder holder = ViewHolder.getHolder(view);
                holder.getTextView(R.id.network_name).setText(wifi.ssid);
                holder.getTextView(R.id.network_password).setText(wifi.getPassword());

                // The frequency label only tells networks apart when more than one is listed; with
                // a single network it is hidden.
                if (wifis.size() > 1) {
                    holder.getTextView(R.id.network_frequency).setText(wifi.getTypeLabel());
                } else {
                    holder.getTextView(R.id.network_frequency).setVisibility(View.GONE);
                }
            } else {
                view = inflater.inflate(R.layout.bhr4_listitem_home_wifi_disabled, parent, false);
                ViewHolder holder = ViewHolder.getHolder(view);

                // With more than one network, each disabled entry names its own band. A single
                // disabled entry instead joins RADIO_FREQ_LABEL[0] and [1] with " & " and reports
                // both as disabled.
                if (wifis.size() > 1) {
                    holder.getTextView(R.id.network_disabled_info).setText(wifi.getTypeLabel() + " Private Wireless Network is Disabled");
                } else {
                    holder.getTextView(R.id.network_disabled_info).setText(Wifi.RADIO_FREQ_LABEL[0] + " & " + Wifi.RADIO_FREQ_LABEL[1] + " Private Wireless Networks are Disabled");
                }
            }
            return view;

        }

    }

    /**
     * Loader result holding only the Wi-Fi list. Being static, it keeps no reference to the
     * fragment.
     */
    static class ViewModel {

        public List<Wifi> wifis;

    }



}
