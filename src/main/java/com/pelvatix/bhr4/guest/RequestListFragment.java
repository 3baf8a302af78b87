/*
 * Lists pending guest requests and nearby limbo devices in two repeaters on one screen. A model
 * loader that watches the Request and Device content URIs builds a ViewModel holding every stored
 * request and the devices LimboManager returns, and updateUI rebinds both repeaters from it. Each
 * row carries its model's id as its tag. Tapping a row passes that id to the hosting activity
 * through the request or limbo-device listener, so the host must implement both interfaces.
 */
package com.pelvatix.bhr4.guest;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.common.ModelAdapter;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;
import com.pelvatix.unity.Repeater;

import java.util.List;

/**
 * Fragment for displaying pending requests and limbo devices.
 */
public class RequestListFragment extends BaseFragment<RequestListFragment.ViewModel> {
    @Override
    protected int getLayoutResourceId() {
        return R.layout.bhr4_fragment_request_list;
    }

    @Override
    protected String getTitle() {
        return "Guest Requests";
    }

    /**
     * Each repeater gets its own empty view: a dedicated one for requests and the platform empty
     * id for devices.
     */
    @Override
    protected void setupUI() {
        ((Repeater) holder.getView(R.id.requests)).setEmptyView(holder.getView(R.id.emptyrequests));
        ((Repeater) holder.getView(R.id.devices)).setEmptyView(holder.getView(android.R.id.empty));
    }
    
    @Override
    protected int getLoaderId() {
        // Derived from the class, so every instance shares one loader id.
        return RequestListFragment.class.hashCode();
    }

    @Override
    protected Uri getTaskUri() {
        return Bhr4Contracts.TASK_REQUESTS;
    }

    @Override
    protected Loader<ViewModel> getLoader(int i, Bundle bundle) {
        // Replaces the base class's data-class query with a loader given both URIs, so a
        // notification on either one rebuilds the whole model.
        return new ModelLoader<ViewModel>(getActivity(),
                ContentProvider.createUri(Request.class),
                ContentProvider.createUri(Device.class)) {
            @Override
            public ViewModel getResult() {
                ViewModel model = new ViewModel();
                
                // Selects every Request row, with no filter or ordering clause.
                model.requests = new Select().from(Request.class).execute();
                model.devices = LimboManager.getDevices();
                
                return model;
            }
        };
    }

    // these don't apply
    @Override
    protected Class getDataClass() {
        return ViewHolder.class;
    }

    @Override
    protected String getDataQuery() {
        return null;
    }

    @Override
    protected void updateUI(ViewModel mData) {
        Repeater lv = (Repeater) holder.getView(R.id.requests);
        // A fresh adapter is built on each load, so the rows reflect the newest ViewModel.
        ModelAdapter<Request> reqAdapter = new ModelAdapter<Request>(mData.requests) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent, Request item) {
                // A recycled row is reused as is. Only a missing view is inflated, and it is
                // inflated without a parent.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(
                            R.layout.list_item_2_text, null);
                }
                
                ViewHolder holder = ViewHolder.getHolder(convertView);
                
                holder.getTextView(R.id.text1).setText(item.name);
                holder.getTextView(R.id.text2).setText(item.getContactLabel());
                holder.getCheckBox(R.id.checkBox).setVisibility(View.VISIBLE);
                holder.getCheckBox(R.id.checkBox).setButtonDrawable(R.drawable.bhr4_request_person);
                // The tag is the request's Long id, which requestClick unboxes. A null id would
                // throw when it is unboxed.
                convertView.setTag(item.getId());
                convertView.setOnClickListener(requestClick);
                
                return convertView;
            }
        };
        
        lv.setAdapter(reqAdapter).setDividerResource(R.layout.bhr4_listitem_divider);
        
        // surrounding devices
        lv = (Repeater) holder.getView(R.id.devices);
        ModelAdapter<Device> devAdapter = new ModelAdapter<Device>(mData.devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent, Device item) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(
                            R.layout.list_item_2_text, null);
                }
                
                ViewHolder holder = ViewHolder.getHolder(convertView);
                
                holder.getTextView(R.id.text1).setText(item.name);
                // Devices show their MAC address on the second line, where requests show a contact
                // label.
                holder.getTextView(R.id.text2).setText(item.mac);
                holder.getCheckBox(R.id.checkBox).setVisibility(View.VISIBLE);
                holder.getCheckBox(R.id.checkBox).setButtonDrawable(R.drawable.bhr4_request_device);
                convertView.setTag(item.getId());
                convertView.setOnClickListener(deviceClick);
                
                return convertView;
            }
        };
        
        lv.setAdapter(devAdapter).setDividerResource(R.layout.bhr4_listitem_divider);
    }
    
    View.OnClickListener requestClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads back the id set as the row tag in updateUI. The hosting activity must
            // implement RequestSelectedListener, or the cast fails with a ClassCastException.
            long requestId = (Long) v.getTag();
            ((Bhr4Contracts.RequestSelectedListener) getActivity()).onRequestSelected(requestId);
        }
    };
    
    View.OnClickListener deviceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads back the device row's tag. The hosting activity must implement
            // LimboDeviceSelectedListener, or the cast fails.
            long deviceId = (Long) v.getTag();
            ((Bhr4Contracts.LimboDeviceSelectedListener) getActivity()).onLimboSelected(deviceId);
        }
    };
    
    /** Overall data for the views */
    public static class ViewModel {
        /**
         * Every stored request, as selected by the loader.
         */
        public List<Request> requests;
        /**
         * The devices returned by LimboManager.getDevices.
         */
        public List<Device> devices;
    }
}
