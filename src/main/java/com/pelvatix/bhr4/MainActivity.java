/*
 * Dashboard activity that hosts MainFragment and turns the app's navigation callbacks into screen
 * changes. Taps on dashboard tiles arrive through itemClick, which opens the device, guest, Wi-Fi
 * or add-device activity only once router and home Wi-Fi data are available. Until then it shows a
 * toast, chosen by whether the full sync that taskSyncListener tracks is still running. Fragment
 * selection callbacks pass an id, which is put into the arguments of a detail, edit or rule
 * fragment that is pushed on the back stack. A shared-preference flag opens the intro activity
 * until the flag has been stored.
 */
package com.pelvatix.bhr4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.bhr4.device.AddDevicesActivity;
import com.pelvatix.bhr4.device.DeviceActivity;
import com.pelvatix.bhr4.device.DeviceDetailFragment;
import com.pelvatix.bhr4.device.DeviceEditFragment;
import com.pelvatix.bhr4.device.DeviceTechFragment;
import com.pelvatix.bhr4.device.ParentalFragment;
import com.pelvatix.bhr4.device.RuleDetailFragment;
import com.pelvatix.bhr4.device.RuleEditFragment;
import com.pelvatix.bhr4.device.RuleListFragment;
import com.pelvatix.bhr4.device.WpsPairingFragment;
import com.pelvatix.bhr4.guest.GuestMainActivity;
import com.pelvatix.bhr4.guest.LimboDetailFragment;
import com.pelvatix.bhr4.guest.RequestDetailFragment;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.wifi.WifiDetailActivity;
import com.pelvatix.bhr4.wifi.WifiMainActivity;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;

/**
 * Acts as the single receiver for the listener contracts its fragments call, so each fragment
 * reports a selection here instead of navigating by itself.
 */
public class MainActivity extends BaseActivity implements
        Bhr4Contracts.DeviceSelectedListener,
        Bhr4Contracts.DeviceEditListener,
        Bhr4Contracts.RequestSelectedListener,
        Bhr4Contracts.WifiSelectedListener,
        Bhr4Contracts.RuleSelectedListener, Bhr4Contracts.RuleEditListener, Bhr4Contracts.RuleCreateListener,
        Bhr4Contracts.LimboDeviceSelectedListener, Bhr4Contracts.WpsSelectedListener, Bhr4Contracts.ParentalClickListener,
        Bhr4Contracts.DeviceTechListener, Bhr4Contracts.ManageGuestListener{
    /**
     * Name of the private preferences file that holds the intro flag; both the read and the write
     * open this same file.
     */
    private static final String PREFKEY = "com.pelvatix.bhr4.PREFKEY";
    private static final String SHARED_PREFERENCE_KEY_INTRO_SHOWN = "com.pelvatix.bhr4.INTRO_SHOWN";
    /**
     * Written only by taskSyncListener and read only by itemClick, where it selects between the
     * "still retrieving" and the "API error" toast.
     */
    private boolean isSyncInProgress = false;

    /**
     * Follows the FULL_SYNC task. onStarted raises the flag and onFinished clears it before
     * calling the base listener's onFinished.
     */
    protected TaskStatusListener taskSyncListener = new TaskStatusListener() {
        @Override
        public void onStarted(Bundle data) {
            isSyncInProgress = true;
        }

        @Override
        public void onFinished(Bundle data) {
            isSyncInProgress = false;
            super.onFinished(data);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bhr4_activity_main);
        // Registered before MainFragment is committed, so the sync that the fragment requests from
        // onCreateView is already tracked when it starts.
        TaskManager.registerListener(Bhr4Contracts.FULL_SYNC, taskSyncListener);
        loadIntro();

        MainFragment main = new MainFragment();
        // The dashboard fragment is not added to the back stack, so it stays at the bottom:
        // BaseActivity's home button pops entries above it and finishes the activity once none are
        // left.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragholder, main).commit();
        Bhr4Metrics.trackEvent("Bhr4_View_Dashboard");
    }

    /**
     * The flag is set to true after every check, whether or not the intro was just shown. From the
     * second launch on the intro is skipped, unless reading the flag fails.
     */
    private void loadIntro() {
        if (getIntroShown(this) == false) {
            startActivity(new Intent(this, Bhr4InfoActivity.class));
        }
        updateIntroShown(this, true);
    }
    /**
     * Returns false when the key is missing or when reading throws, because the exception is
     * swallowed; either case makes loadIntro open the intro again.
     */
    private static boolean getIntroShown(Context context) {
        boolean result = false;
        SharedPreferences preferences = context.getSharedPreferences(PREFKEY, Context.MODE_PRIVATE);
        try {
            result =  preferences.getBoolean(SHARED_PREFERENCE_KEY_INTRO_SHOWN, false);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Uses commit, which writes synchronously, so the flag is on disk before onCreate continues.
     * Any exception is ignored and the flag then stays unset.
     */
    private static void updateIntroShown(Context context, boolean shown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFKEY, Context.MODE_PRIVATE).edit();
        try {
            editor.putBoolean(SHARED_PREFERENCE_KEY_INTRO_SHOWN, shown);
            editor.commit();

        } catch (Exception e) {

        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Called from layout click handlers; the tapped view's tag string selects the destination, for
     * example tag "Guest" logs the guest metric and starts GuestMainActivity.
     */
    public void itemClick(View view) {
        String clicked = (String) view.getTag();
        Fragment frag = null;
        // Both the router info and the home Wi-Fi data must be loaded; the screens started below
        // are not opened before that.
        if (Router.isRouterInfoAvaialble() && Wifi.getHomeWifiDataAvailable()) {
            if (clicked.equals("Devices")) {
                Bhr4Metrics.trackEvent("Bhr4_Dashboard_Devices_Parental_Control");
                launchDevices();
            } else if (clicked.equals("Guest")){
                Bhr4Metrics.trackEvent("Bhr4_Dashboard_Manage_GuestWIFI");
                launchGuest();
            } else if (clicked.equals("Wifi")){
                Bhr4Metrics.trackEvent("Bhr4_Dashboard_Gateway_Settings");
                launchWifi();
            } else if (clicked.equals("AddDevices")){
                Bhr4Metrics.trackEvent("Bhr4_Dashboard_Add_Devices");
                launchAddDevices();
            } else {
                // The "Rules" tag is not an activity: RuleListFragment replaces the dashboard in
                // fragholder, and the tag becomes the back-stack entry name.
                if (clicked.equals("Rules")) frag = new RuleListFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragholder, frag).addToBackStack(clicked).commit();
            }
        } else {
            // The same gate shows different messages: while a full sync is running the user is
            // told data is being retrieved, otherwise that the router services call failed.
            if (isSyncInProgress) {
                Toast.makeText(this, getResources().getString(R.string.bhr4_router_info_retrieving), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.bhr4_router_services_api_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onManageGuest() {
        launchGuest();
    }

    @Override
    public void onWpsSelected() {
        // Uses R.id.fragholder like itemClick, while the id-based callbacks below go through
        // loadFragment, which replaces android.R.id.content instead.
        Fragment frag = new WpsPairingFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragholder, frag).addToBackStack("wps").commit();
    }

    @Override
    public void onWpsConnectionSuccess(String macId) {

    }

    @Override
    public void onWpsCancel() {

    }

    /**
     * Opens the same RuleEditFragment class as onRuleEdit, but passes a device id under the device
     * key instead of a rule id under the ruleinfo key.
     */
    @Override
    public void onRuleCreate(long deviceId) {
        Bundle args = new Bundle();
        args.putLong("com.pelvatix.bhr4.extra.device_id", deviceId);
        Fragment frag = new RuleEditFragment();
        frag.setArguments(args);
        // The back-stack entry is named by the fragment's simple class name, the same naming that
        // loadFragment uses.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragholder, frag).addToBackStack(frag.getClass().getSimpleName()).commit();
    }

    /**
     * This callback and the device, limbo and parental callbacks below all pass their id under the
     * shared device_id key; onRequestSelected and the rule callbacks use their own keys.
     */
    @Override
    public void onDeviceSelected(long deviceId) {
        loadFragment(new DeviceDetailFragment(), "com.pelvatix.bhr4.extra.device_id", deviceId);
    }
    @Override
    public void onDeviceTech(long deviceId) {
        loadFragment(new DeviceTechFragment(), "com.pelvatix.bhr4.extra.device_id", deviceId);
    }

    @Override
    public void onDeviceEdit(long deviceId) {
        loadFragment(new DeviceEditFragment(), "com.pelvatix.bhr4.extra.device_id", deviceId);
    }

    @Override
    public void onLimboSelected(long deviceId) {
        loadFragment(new LimboDetailFragment(), "com.pelvatix.bhr4.extra.device_id", deviceId);
    }
    @Override
    public void onRequestSelected(long requestId) {
        loadFragment(new RequestDetailFragment(), "com.pelvatix.bhr4.extra.request_id", requestId);
    }

    /**
     * Started for a result under REQUEST_CODE_WIFI_DETAIL_SCREEN, so the detail screen's reply
     * comes back to this activity under that code.
     */
    @Override
    public void onWifiSelected() {
        Intent wifiDetailIntent = new Intent();
        wifiDetailIntent.setClass(this, WifiDetailActivity.class);
        startActivityForResult(wifiDetailIntent, Bhr4Contracts.REQUEST_CODE_WIFI_DETAIL_SCREEN);
    }

    private void launchAddDevices() {
        startActivity(new Intent(this, AddDevicesActivity.class));
    }

    private void launchDevices() {
        startActivity(new Intent(this, DeviceActivity.class));
    }

    private void launchGuest() {
        startActivity(new Intent(this, GuestMainActivity.class));
    }

    private void launchWifi() {
        startActivity(new Intent(this, WifiMainActivity.class));
    }
    @Override
    public void onRuleSelected(long ruleInfoId) {
        loadFragment(new RuleDetailFragment(), "com.pelvatix.bhr4.extra.ruleinfo_id", ruleInfoId);
    }


    @Override
    public void onRuleEdit(long ruleInfoId) {
        loadFragment(new RuleEditFragment(), "com.pelvatix.bhr4.extra.ruleinfo_id", ruleInfoId);
    }

    @Override
    public void onParentalClick(long deviceId) {
        loadFragment(new ParentalFragment(), "com.pelvatix.bhr4.extra.device_id", deviceId);
    }
}
