/*
 * Dashboard fragment that requests a full sync whenever its view is built and shows the count of
 * active devices and whether guest Wi-Fi is on. Its loader reads the Device, Request and Wifi
 * models and packs the two values into a ViewModel, which updateUI writes into two text views. The
 * base initLoader is replaced by an empty one, so loading starts from the restartLoader call in
 * onResume. After that, the base task listener reloads the data each time the sync finishes.
 */
package com.pelvatix.bhr4;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.wifi.WifiStateManager;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.linea.ui.ModelLoader;

public class MainFragment extends BaseFragment<MainFragment.ViewModel> {
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        // A sync is requested each time the view is recreated, including on return from the back
        // stack, not only on first creation.
        TaskManager.requestTaskExecution(getActivity(), getTaskUri());
        return view;
    }

    @Override
    protected Loader <ViewModel> getLoader(int id, Bundle args) {
        // The loader is given the content URIs of all three models that getResult reads, rather
        // than the single data class the base loader uses.
        return new ModelLoader<ViewModel>(getActivity(), ContentProvider.createUri(Device.class), ContentProvider.createUri(Request.class), ContentProvider.createUri(Wifi.class)) {
            @Override
            public ViewModel getResult() {
                ViewModel model = new ViewModel();
                model.enabledDeviceCount = Device.getActiveDevices();
                // The guest network is found by its pathID "guest1"; WifiStateManager then decides
                // from that row whether guest basic mode is enabled.
                Wifi guestBasic = new Select().from(Wifi.class).where("pathID=?", "guest1").executeSingle(true);
                WifiStateManager sMgr = new WifiStateManager(guestBasic);
                model.guestNetworkEnabled = sMgr.isGuestBasicModeWifiEnabled();
                return model;
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated, so this is the loader's first start and it reloads
        // the data on every later return to the screen; restart discards any earlier loader with
        // the same id.
        restartLoader();
    }

    /**
     * Left empty so that the base onViewCreated does not start the loader; loading is started by
     * restartLoader in onResume instead.
     */
    @Override
    protected void initLoader() {

    }

    @Override
    public void onLoaderReset(Loader<ViewModel> loader) {

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.bhr4_fragment_main;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_bhr4_home);
    }

    @Override
    protected void setupUI() {
        holder.getView(R.id.bhr4Intro).setOnClickListener(introClick);
    }

    @Override
    protected Uri getTaskUri() {
        // The same URI that MainActivity listens on. The base fragment also registers for it on
        // attach and requests it on swipe-to-refresh.
        return Bhr4Contracts.FULL_SYNC;
    }

    View.OnClickListener introClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bhr4Metrics.trackEvent("Bhr4_Fios_Quantum_Introduction_Info");
            startActivity(new Intent(getActivity(), Bhr4InfoActivity.class));
        }
    };

    @Override
    protected int getLoaderId() {
        // Derived from the class object, so every MainFragment instance in a process shares one
        // loader id.
        return MainFragment.class.hashCode();
    }

    /**
     * The base getLoader is the only reader of this and getDataQuery, and it is overridden above.
     */
    @Override
    protected Class getDataClass() {
        //don't really need since this is using a custom model
        return null;
    }

    @Override
    protected String getDataQuery() {
        //don't really need since this is using a custom model
        return null;
    }

    @Override
    protected void updateUI(ViewModel mData) {
        // The count is prefixed to fixed text, so a value of 3 reads "3 Enabled Devices".
        holder.getTextView(R.id.deviceCount).setText(mData.enabledDeviceCount + " Enabled Devices");
        holder.getTextView(R.id.guestNetworkStatus).setText(mData.guestNetworkEnabled ? "Guest Wi-Fi Enabled" : "Guest Wi-Fi Disabled");
        // The enabled state follows the guest status, so the label also looks disabled when guest
        // Wi-Fi is off.
        holder.getTextView(R.id.guestNetworkStatus).setEnabled(mData.guestNetworkEnabled);
    }

    /**
     * Carries the loader result to updateUI; both fields are filled in getResult.
     */
    static class ViewModel {
        public int enabledDeviceCount;
        public boolean guestNetworkEnabled;
    }

}
