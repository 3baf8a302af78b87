/*
 * Lists the devices known to the router in two groups, rows with status equal to 1 and all others,
 * and marks devices that fall under an enabled scheduled rule. setupUI reads the mode argument,
 * wires the click handlers and starts the loader. The ModelLoader from getLoader runs the Device,
 * RuleInfo and Router queries into a ViewModel. updateUI then binds both lists through adapters,
 * and each row calls isActiveRule. isActiveRule shifts the phone clock toward the router's zone
 * using routerTimeZone, which updateUI sets first, and compares the result with the rule's first
 * schedule range. A SharedPreferences flag set to "N" keeps the info panel hidden across launches.
 */
package com.pelvatix.bhr4.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.common.ModelAdapter;
import com.pelvatix.bhr4.guest.GuestMainActivity;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Range;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;
import com.pelvatix.unity.Repeater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class DeviceListFragment extends BaseFragment<DeviceListFragment.ViewModel> {

    /**
     * Name of the private preference file; the key below holds "N" once the info panel has been
     * dismissed.
     */
    private final static String PREFKEY = "com.pelvatix.bhr4.device.DeviceListFragment.PREFKEY";
    private final static String SHARED_PREFERENCE_KEY_DONT_SHOWAGAIN = "com.pelvatix.bhr4.device.DeviceListFragment.SHARED_PREFERENCE_KEY_DONT_SHOWAGAIN";
    private Repeater repeaterEnabledDevices;
    private Repeater repeaterDisabledDevices;
    /**
     * Scratch result for isActiveRule, reset to false at the start of every call, so it carries
     * nothing from one row to the next.
     */
    private boolean active;
    /**
     * Copied from the Router row at the top of updateUI; getTimeZoneOffset and
     * getUnivTimeZoneOffsetHour read it, so they only give meaningful results after a load has
     * been delivered.
     */
    private String routerTimeZone;
    private static final String TIMEZONE_EST = "EST";
    private static final String TIMEZONE_CST = "CST";
    private static final String TIMEZONE_MST = "MST";
    private static final String TIMEZONE_PST = "PST";
    private static final String TIMEZONE_AST = "AKST";
    private static final String TIMEZONE_HST = "HST";
    /**
     * Replaced from the fragment arguments in setupUI. A value of 1 shows the info panel and WPS
     * layout and loads devices whose connectionType is not 6. Any other value loads only
     * connectionType 6, and the value 2 also lets the guest layout appear when both lists are
     * empty.
     */
    private int mode = DeviceActivity.MODE_PRIVATE;

    SwipeRefreshLayout.OnRefreshListener refeshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Asks TaskManager to run the devices task for the hosting activity.
            TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_DEVICES);
        }
    };

    View.OnClickListener wpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bhr4Metrics.trackEvent("Bhr4_Devices_AddDevice_Via_WPS");
            ((Bhr4Contracts.WpsSelectedListener) getActivity()).onWpsSelected();
        }
    };

    View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bhr4Metrics.trackEvent("Bhr4_Devices_Detail_Click");
            Intent pIntent = new Intent(getActivity(), DeviceDetailActivity.class);
            // Reads back the row id that both adapters store with holder.putLong("id", ...) and
            // passes it on as the device_id extra.
            pIntent.putExtra("com.pelvatix.bhr4.extra.device_id", ViewHolder.getHolder(view).getLong("id"));
            getActivity().startActivity(pIntent);
        }
    };

    View.OnClickListener infoCloseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the close icon and the "don't show again" view use this listener, so either one
            // stores "N" for good, not just for this screen.
            updateAlertStatus(getActivity(), "N");
            holder.getView(R.id.layout_info).setVisibility(View.GONE);
        }
    };
    View.OnClickListener guestClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent guestIntent = new Intent();
            guestIntent.setClass(getActivity(), GuestMainActivity.class);
            startActivity(guestIntent);
        }
    };

    @Override
    public void onLoaderReset(Loader<ViewModel> viewModel) {
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.bhr4_fragment_device_list;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_bhr4_devices);
    }

    @Override
    protected void setupUI() {
        repeaterEnabledDevices = (Repeater) holder.getView(R.id.repeater_enabled_devices);
        repeaterEnabledDevices.setDividerResource(R.layout.divider_layout);
        repeaterEnabledDevices.setEmptyView(holder.getView(android.R.id.empty));
        repeaterDisabledDevices = (Repeater) holder.getView(R.id.repeater_disabled_devices);
        repeaterDisabledDevices.setDividerResource(R.layout.divider_layout);
        holder.getButton(R.id.wpsbutton).setOnClickListener(wpsClick);
        // Bundle.getInt returns 0 when the extra is absent, and every mode check treats that the
        // same as any value other than 1.
        mode = getArguments().getInt("com.pelvatix.bhr4.extra.device_mode");
        // Visibility is first set by mode and then forced to GONE below when the stored flag is
        // "N", so a dismissal overrides mode 1.
        holder.getView(R.id.layout_info).setVisibility(mode == DeviceActivity.MODE_PRIVATE ? View.VISIBLE : View.GONE);
        holder.getView(R.id.image_close).setOnClickListener(infoCloseClick);
        holder.getView(R.id.dont_show_again).setOnClickListener(infoCloseClick);
        holder.getView(R.id.goto_guest_wifi).setOnClickListener(guestClick);
        holder.getTextView(android.R.id.empty).setText(mode == DeviceActivity.MODE_PRIVATE ? R.string.bhr4_empty_private_devices : R.string.bhr4_empty_guest_devices);
        if (getAlertStatus(getActivity()).equalsIgnoreCase("N")) {
            holder.getView(R.id.layout_info).setVisibility(View.GONE);
        }
        // Started last because getResult reads mode, which must already hold the argument value
        // when the loader runs.
        getLoaderManager().initLoader(0, new Bundle(), this);
    }

    /**
     * Returns the stored flag, or "" when it was never written or the read throws, so callers can
     * call equalsIgnoreCase without a null check.
     */
    private static String getAlertStatus(Context context) {
        final SharedPreferences sharedPreferences = context
                .getSharedPreferences(PREFKEY, Context.MODE_PRIVATE);
        String data = "";
        try {
            data = sharedPreferences.getString(SHARED_PREFERENCE_KEY_DONT_SHOWAGAIN,
                    "");
        } catch (Exception e) {
        }
        return data;
    }

    private static void updateAlertStatus(Context context, String data) {
        final SharedPreferences sharedPreferences = context
                .getSharedPreferences(PREFKEY,
                        Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            editor.putString(SHARED_PREFERENCE_KEY_DONT_SHOWAGAIN, data);
            // commit() writes synchronously; any exception is swallowed, so a failed write simply
            // leaves the panel showing on the next launch.
            editor.commit();
        } catch (Exception e) {
        }
    }

    @Override
    protected String getDataQuery() {
        return null;
    }

    @Override
    protected Uri getTaskUri() {
        return Bhr4Contracts.TASK_DEVICES;
    }

    @Override
    protected int getLoaderId() {
        return DeviceListFragment.class.hashCode();
    }

    @Override
    protected Class getDataClass() {
        return null;
    }

    @Override
    protected Loader<ViewModel> getLoader(int id, Bundle args) {
        // The loader is built on the Device content URI. Its getResult runs every query on each
        // load and reads mode at that time.
        return new ModelLoader<ViewModel>(getActivity(),
                ContentProvider.createUri(Device.class)) {
            @Override
            public ViewModel getResult() {
                ViewModel viewModel = new ViewModel();
                if (mode == DeviceActivity.MODE_PRIVATE) {
                    // Example in mode 1: a device with connectionType 2 and status 1 goes to
                    // enabledDevices; with status 0 it goes to disabledDevices. Ordering by
                    // connectionType keeps rows of the same type together.
                    viewModel.enabledDevices = new Select().from(Device.class).where("connectionType<>? AND status=?", Device.CONNECTION_TYPE_GUESTWIFI, Device.STATUS_ACTIVE).orderBy("connectionType").execute();
                    viewModel.disabledDevices = new Select().from(Device.class).where("connectionType<>? AND status<>?", Device.CONNECTION_TYPE_GUESTWIFI, Device.STATUS_ACTIVE).orderBy("connectionType").execute();
                } else {
                    // Same split by status, but restricted to devices whose connectionType is
                    // exactly 6.
                    viewModel.enabledDevices = new Select().from(Device.class).where("connectionType=? AND status=?", Device.CONNECTION_TYPE_GUESTWIFI, Device.STATUS_ACTIVE).orderBy("connectionType").execute();
                    viewModel.disabledDevices = new Select().from(Device.class).where("connectionType=? AND status<>?", Device.CONNECTION_TYPE_GUESTWIFI, Device.STATUS_ACTIVE).orderBy("connectionType").execute();
                }
                // Sorted by name, because the adapters stop at the first enabled rule listing a
                // device; when several rules list one device, the alphabetically first one decides
                // its label.
                viewModel.rules = new Select().from(RuleInfo.class).orderBy("name").execute();
                // This single Router row supplies the time zone that updateUI copies out.
                viewModel.router = new Select().from(Router.class).executeSingle();
                return viewModel;
            }
        };
    }

    @Override
    protected void updateUI(final ViewModel viewModel) {
        // Must come before the adapters bind rows, since isActiveRule reaches the helpers that
        // read routerTimeZone.
        routerTimeZone = viewModel.router.userProfileTimeZone;
        holder.getView(R.id.wpslayout).setVisibility(mode == DeviceActivity.MODE_PRIVATE ? View.VISIBLE : View.GONE);
        ModelAdapter<Device> adapter = new ModelAdapter<Device>(viewModel.enabledDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent, final Device item) {
                if (convertView == null) {
                    convertView = getActivity().
                            getLayoutInflater()
                            .inflate(R.layout.bhr4_listitem_device, parent, false);
                }
                ViewHolder holder = ViewHolder.getHolder(convertView);
                convertView.setOnClickListener(itemClick);
                holder.putLong("id", item.getId());

                holder.getTextView(R.id.text1).setText(item.name);
                boolean activeRule = false;
                // The first enabled rule that lists this MAC always adds the schedule icon,
                // whether or not its time window is open now. Only that rule's isActiveRule result
                // counts.
                for (RuleInfo rule : viewModel.rules) {
                    if (rule.hasDevice(item.mac) && rule.rule.enabled) {
                        activeRule = isActiveRule(rule);
                        int resourceid = R.drawable.bhr4_schedule_selector;
                        holder.getTextView(R.id.text2).setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceid, 0);
                        break;
                    }
                }

                // When the rule's window is open, item.status picks the "Active" or "Inactive"
                // text. Otherwise the device's own connectivity label is shown, with two trailing
                // spaces.
                if (activeRule && item.status) {
                    holder.getTextView(R.id.text2).setText("Active (Internet Access Disabled) ");
                } else if (activeRule && !item.status) {
                    holder.getTextView(R.id.text2).setText("Inactive (Internet Access Disabled) ");
                } else {
                    holder.getTextView(R.id.text2).setText(item.getStatusConnectivityLabel() + "  ");
                }
                // The text's enabled state follows item.isActive(), independent of which label was
                // chosen.
                holder.getTextView(R.id.text2).setEnabled(item.isActive());

                return convertView;
            }

        };
        repeaterEnabledDevices.setAdapter(adapter);

        // Same binding for the rows whose status is not 1. The label set first is overwritten by
        // the same three-way choice after the rule loop.
        ModelAdapter<Device> disabledAdapter = new ModelAdapter<Device>(viewModel.disabledDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent, final Device item) {
                if (convertView == null) {
                    convertView = getActivity().
                            getLayoutInflater()
                            .inflate(R.layout.bhr4_listitem_device, parent, false);
                }
                ViewHolder holder = ViewHolder.getHolder(convertView);
                convertView.setOnClickListener(itemClick);
                holder.putLong("id", item.getId());

                holder.getTextView(R.id.text1).setText(item.name);
                holder.getTextView(R.id.text2).setText(item.getStatusConnectivityLabel() + "  ");
                boolean activeRule = false;
                for (RuleInfo rule : viewModel.rules) {
                    if (rule.hasDevice(item.mac) && rule.rule.enabled) {
                        activeRule = isActiveRule(rule);
                        int resourceid = R.drawable.bhr4_schedule_selector;
                        holder.getTextView(R.id.text2).setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceid, 0);
                        break;
                    }

                }

                if (activeRule && item.status) {
                    holder.getTextView(R.id.text2).setText("Active (Internet Access Disabled) ");
                } else if (activeRule && !item.status) {
                    holder.getTextView(R.id.text2).setText("Inactive (Internet Access Disabled) ");
                } else {
                    holder.getTextView(R.id.text2).setText(item.getStatusConnectivityLabel() + "  ");
                }
                holder.getTextView(R.id.text2).setEnabled(item.isActive());
                return convertView;
            }


        };
        repeaterDisabledDevices.setAdapter(disabledAdapter);

        // When both lists are empty, the info panel and both section titles are hidden, and
        // guestLayout appears only in mode 2. Any non-empty result hides guestLayout.
        if (viewModel.enabledDevices.isEmpty() && viewModel.disabledDevices.isEmpty()) {
            holder.getView(R.id.layout_info).setVisibility(View.GONE);
            holder.getView(R.id.title_enabled_devices).setVisibility(View.GONE);
            holder.getView(R.id.title_disabled_devices).setVisibility(View.GONE);
            if (mode == DeviceActivity.MODE_GUEST) {
                holder.getView(R.id.guestLayout).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.guestLayout).setVisibility(View.GONE);
            }
        } else {
            holder.getView(R.id.guestLayout).setVisibility(View.GONE);
        }

    }

    /**
     * Returns true only when the rule is enabled, has accessType 2 with schedule.activeDuring set,
     * lists today's weekday (by the shifted clock) in its first segment, and the shifted time lies
     * inside that segment's first hour range. In every other case it returns false.
     */
    private boolean isActiveRule(RuleInfo ruleInfo) {

        active = false;

        if (ruleInfo != null && ruleInfo.rule != null && ruleInfo.rule.enabled) {
            if (ruleInfo.rule.accessType == Rule.ACCESS_TYPE_BLOCK_ALL && ruleInfo.rule.schedule.activeDuring) {
                Calendar now = Calendar.getInstance();
                // Phones with an abbreviated zone are shifted by whole hours. For example, with
                // the router on EST and the phone on PST the offset is +3, so 09:00 on the phone
                // reads as 12:00. Phones with a GMT-style zone name are shifted by both the hour
                // and the minute helpers instead.
                if (!isInternationalTimeZone()) {
                    now.add(Calendar.HOUR, +(getTimeZoneOffset()));
                } else {
                    now.add(Calendar.HOUR, getUnivTimeZoneOffsetHour());
                    now.add(Calendar.MINUTE, getTimezoneMinuteOffset());
                }

                Date date = now.getTime();
                // Taken from the shifted clock and reused later to move the end of a range that
                // crosses midnight onto the following day.
                int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
                int currentDay = now.get(Calendar.DAY_OF_WEEK);
                int hour = now.get(Calendar.HOUR_OF_DAY);
                int min = now.get(Calendar.MINUTE);
                // Map rule days (0 = Monday ... 6 = Sunday) to Calendar.DAY_OF_WEEK values
                ArrayList<Integer> daysofWeek = new ArrayList<Integer>();
                // Only the first segment, and later only its first hour range, is consulted; any
                // further segments or ranges are ignored.
                ArrayList<Integer> list = (ArrayList<Integer>) ruleInfo.rule.schedule.segments.get(0).daysOfTheWeek;
                // Example: rule days [0, 4] become [2, 6], Calendar's Monday and Friday. Values
                // outside 0..6 are silently dropped.
                for (int index = 0; index < list.size(); index++) {
                    if (list.get(index) == 6) {
                        daysofWeek.add(1);
                    } else if (list.get(index) == 0) {
                        daysofWeek.add(2);
                    } else if (list.get(index) == 1) {
                        daysofWeek.add(3);
                    } else if (list.get(index) == 2) {
                        daysofWeek.add(4);
                    } else if (list.get(index) == 3) {
                        daysofWeek.add(5);
                    } else if (list.get(index) == 4) {
                        daysofWeek.add(6);
                    } else if (list.get(index) == 5) {
                        daysofWeek.add(7);
                    }
                }

                if (daysofWeek.contains(currentDay)) {

                    Range range = ruleInfo.rule.schedule.segments.get(0).hourRanges.get(0);
                    int startHr = range.startTimeHour;
                    int endHr = range.endTimeHour;
                    int startMin = range.startTimeMinute;
                    int endMin = range.endTimeMinute;
                    // The start comes from the current clock, shifted the same way as now,
                    // with hour and minute replaced by the range start and seconds zeroed. For
                    // example, a range start of 22:30 gives today at 22:30:00.
                    Calendar cal = Calendar.getInstance();
                    if (isInternationalTimeZone()) {
                        cal.add(Calendar.HOUR, getUnivTimeZoneOffsetHour());
                        cal.add(Calendar.MINUTE, getTimezoneMinuteOffset());
                    } else {
                        cal.add(Calendar.HOUR, +(getTimeZoneOffset()));
                    }
                    cal.set(Calendar.HOUR_OF_DAY, startHr);
                    cal.set(Calendar.MINUTE, startMin);
                    cal.set(Calendar.SECOND, 0);
                    Date start = cal.getTime();

                    Calendar endCal = Calendar.getInstance();
                    if (isInternationalTimeZone()) {
                        endCal.add(Calendar.HOUR, getUnivTimeZoneOffsetHour());
                        endCal.add(Calendar.MINUTE, getTimezoneMinuteOffset());
                    } else {
                        endCal.add(Calendar.HOUR, +(getTimeZoneOffset()));
                    }
                    // Range crosses midnight: before its end it began the previous day,
                    // otherwise it ends on the next day
                    if (startHr > endHr) {
                        if (hour < endHr || (hour == endHr && min < endMin)) {
                            cal.add(Calendar.DAY_OF_MONTH, -1);
                            start = cal.getTime();
                        } else {
                            // Example: for a range of 22:00–06:00, the end becomes dayOfMonth + 1 at
                            // 06:00. Calendar is lenient by default, so day 32 rolls into the next
                            // month.
                            endCal.set(Calendar.DAY_OF_MONTH, dayOfMonth + 1);
                        }
                    }
                    endCal.set(Calendar.HOUR_OF_DAY, endHr);
                    endCal.set(Calendar.MINUTE, endMin);
                    endCal.set(Calendar.SECOND, 0);
                    Date end = endCal.getTime();

                    // Both comparisons are strict, so a time exactly equal to the start or end
                    // instant counts as outside the window.
                    if (date.after(start) && date.before(end)) {
                        active = true;
                    }
                } else {
                    active = false;
                }
            } else {
                active = false;
            }
        }
        return active;
    }


    /**
     * Plain holder that getResult fills on each load and that updateUI and its adapters only read.
     */
    public static class ViewModel {
        public List<Device> enabledDevices;
        public List<Device> disabledDevices;
        public List<RuleInfo> rules;
        public Router router;
    }

    /**
     * Returns the whole hours to add to the phone clock to reach the router's clock. It compares
     * standard-time abbreviations, since the daylight flag is false. Only EST, CST and PST router
     * zones are matched; any other router zone or phone abbreviation returns 0. Example: router
     * CST, phone HST gives 4.
     */
    private int getTimeZoneOffset() {
        int offset = 0;
        TimeZone timezone = TimeZone.getDefault();
        String mobileTimeZone = timezone.getDisplayName(false, TimeZone.SHORT);
        if (routerTimeZone.equalsIgnoreCase(TIMEZONE_EST)) {
            if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_EST)) {
                offset = 0;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_CST)) {
                offset = 1;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_MST)) {
                offset = 2;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_PST)) {
                offset = 3;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_AST)) {
                offset = 4;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_HST)) {
                offset = 5;
            }
        } else if (routerTimeZone.equalsIgnoreCase(TIMEZONE_CST)) {
            if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_EST)) {
                offset = -1;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_CST)) {
                offset = 0;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_MST)) {
                offset = 1;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_PST)) {
                offset = 2;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_AST)) {
                offset = 3;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_HST)) {
                offset = 4;
            }
        } else if (routerTimeZone.equalsIgnoreCase(TIMEZONE_PST)) {
            if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_EST)) {
                offset = -3;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_CST)) {
                offset = -2;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_MST)) {
                offset = -1;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_PST)) {
                offset = 0;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_AST)) {
                offset = 1;
            } else if (mobileTimeZone.equalsIgnoreCase(TIMEZONE_HST)) {
                offset = 2;
            }
        }
        return offset;
    }

    /**
     * Whole hours of the phone's current UTC offset, daylight saving included, truncated toward
     * zero. For example, -18000000 ms gives -5 and +19800000 ms (5:30) gives 5.
     */
    public int getTimezoneHourOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        if (offsetInMillis >= 0) {
            return Math.abs(offsetInMillis / 3600000);
        } else {
            return Math.abs(offsetInMillis / 3600000) * -1;
        }
    }

    /**
     * The leftover minutes with the sign opposite to the offset. For example, +5:30 gives 330 % 60
     * = 30, returned as -30, while -3:30 gives +30.
     */
    public int getTimezoneMinuteOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        if (offsetInMillis >= 0) {
            return Math.abs(offsetInMillis / 60000 % 60) * -1;
        } else {
            return Math.abs(offsetInMillis / 60000 % 60);
        }
    }

    /**
     * Combines the phone's hour offset with a constant chosen by the router zone, plus one hour
     * outside US daylight saving time, then negates the
     * sum. Example: a phone at +5:30 with a CST router gives 5 + 5 = 10, returned as -10; together
     * with the minute helper's -30, the clock moves back 10:30. Router zones other than EST, CST
     * and PST give 0.
     */
    private int getUnivTimeZoneOffsetHour() {
        int timezoneOffset = 0;
        int timeOffset = getTimezoneHourOffset();
        int standardHour = TimeZone.getTimeZone("America/New_York").inDaylightTime(new Date()) ? 0 : 1;
        if (routerTimeZone.equalsIgnoreCase(TIMEZONE_EST)) {
            timezoneOffset = timeOffset + 4 + standardHour;
        } else if (routerTimeZone.equalsIgnoreCase(TIMEZONE_CST)) {
            timezoneOffset = timeOffset + 5 + standardHour;
        } else if (routerTimeZone.equalsIgnoreCase(TIMEZONE_PST)) {
            timezoneOffset = timeOffset + 7 + standardHour;
        }

        return timezoneOffset * -1;
    }

    /**
     * Returns true when the phone's short standard-time name contains "GMT", such as "GMT+05:30"
     * for zones without an abbreviation. isActiveRule then uses the hour-and-minute helpers
     * instead of getTimeZoneOffset.
     */
    private boolean isInternationalTimeZone() {
        boolean notInternationalTime = false;
        TimeZone timezone = TimeZone.getDefault();
        String mobileTimeZone = timezone.getDisplayName(false, TimeZone.SHORT);
        if (mobileTimeZone.contains("GMT")) {
            notInternationalTime = true;
        }
        return notInternationalTime;
    }

}
