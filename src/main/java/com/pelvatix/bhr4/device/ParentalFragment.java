/*
 * Edits the single blocking schedule for one device. A loader fetches the device, the rule that
 * lists its MAC (or a new empty rule) and the router, and updateUI copies the rule's first
 * schedule segment into the shared range, daysOfTheWeek and selectedDays fields. The day toggles,
 * the time pickers and the clear button then change that shared state, and the done button
 * rebuilds a one-segment schedule from it. Depending on isNew and isDelete, done inserts the rule,
 * updates it or asks to delete it, then notifies RuleInfo and Device observers, requests the rules
 * sync task and finishes the activity with RESULT_OK. Pickers default to the current time in the
 * router's zone, rounded to a quarter hour.
 */
package com.pelvatix.bhr4.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.common.TimePickDialog;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Range;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.bhr4.models.Segment;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.linea.ui.ModelLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The screen's editing state lives in instance fields rather than in the ViewModel, so updateUI
 * must have run before done or clear is pressed, because both dereference selectedRule, which is
 * only assigned there.
 */
public class ParentalFragment extends BaseFragment<ParentalFragment.ViewModel> {
    public static final String EXTRA_SEGMENT = "com.pelvatix.bhr4.extras.segment";

    private static final int PICK_START_TIME_REQUEST = 1;
    private static final int PICK_END_TIME_REQUEST = 2;

    /**
     * Both prefixes are 7 characters long, so the labels line up. A field whose text equals the
     * bare prefix is treated as "no time chosen" by the segment getters and by onActivityResult.
     */
    private static final String START_TIME_PREFIX = "Start: ";
    private static final String END_TIME_PREFIX = "End:   ";

    /**
     * Day indices run from Monday 0 to Sunday 6. They are both the keys and the values of
     * selectedDays and the numbers stored in a segment's daysOfTheWeek, so Sunday is 6 even though
     * its view is wired first in setupUI.
     */
    private static final int DAYS_OF_THE_WEEK_MONDAY = 0;
    private static final int DAYS_OF_THE_WEEK_TUESDAY = 1;
    private static final int DAYS_OF_THE_WEEK_WEDNESDAY = 2;
    private static final int DAYS_OF_THE_WEEK_THURSDAY = 3;
    private static final int DAYS_OF_THE_WEEK_FRIDAY = 4;
    private static final int DAYS_OF_THE_WEEK_SATURDAY = 5;
    private static final int DAYS_OF_THE_WEEK_SUNDAY = 6;

    /**
     * The _id of the Device row that the loader reads.
     */
    private long deviceId;
    private Device selectedDevice;
    private RuleInfo selectedRule;
    /**
     * After updateUI loads an enabled rule, range refers to that rule's first hour range, so the
     * pickers and clear write into the rule's own object.
     */
    private Range range = new Range();
    /**
     * daysOfTheWeek is rebuilt from selectedDays on done. selectedDays works as a set of chosen
     * day indices, which gives daysClick its toggle behaviour.
     */
    private ArrayList<Integer> daysOfTheWeek = new ArrayList<>();
    private HashMap<Integer, Integer> selectedDays = new HashMap<>();
    /**
     * isNew is set by the loader when no rule lists the device. isDelete is set by clear and reset
     * by any day toggle or time pick, so only a clear followed directly by done reaches the delete
     * confirmation.
     */
    private boolean isNew = false;
    private boolean isDelete = false;
    /**
     * Starts empty so that getCalendarHour and getCalendarMinute use the device's default zone
     * until updateUI copies the router's value.
     */
    private String routerTimeZone = "";

    @Override
    protected int getLayoutResourceId() {
        return R.layout.bhr4_parental_control_schedule;
    }

    @Override
    protected String getTitle() {
        return "Blocked Schedule";
    }

    @Override
    protected void setupUI() {
        Bundle args = getArguments();
        // The device id is read under a literal key; getArguments must be non-null here.
        deviceId = args.getLong("com.pelvatix.bhr4.extra.device_id");

        // All seven day views share daysClick, which tells them apart by view id.
        holder.getView(R.id.startTime).setOnClickListener(startTimeClick);
        holder.getView(R.id.endTime).setOnClickListener(endTimeClick);
        holder.getButton(R.id.done).setOnClickListener(doneClick);
        holder.getButton(R.id.clear).setOnClickListener(clearClick);

        holder.getTextView(R.id.sunday).setOnClickListener(daysClick);
        holder.getTextView(R.id.monday).setOnClickListener(daysClick);
        holder.getTextView(R.id.tuesday).setOnClickListener(daysClick);
        holder.getTextView(R.id.wednesday).setOnClickListener(daysClick);
        holder.getTextView(R.id.thursday).setOnClickListener(daysClick);
        holder.getTextView(R.id.friday).setOnClickListener(daysClick);
        holder.getTextView(R.id.saturday).setOnClickListener(daysClick);
    }

    /**
     * Turns the form state into the rule's schedule and then saves, inserts, updates or confirms
     * deletion, in that order of checks.
     */
    View.OnClickListener doneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Collects the chosen days in the HashMap's iteration order, not in click order;
            // toggling Friday and then Monday yields the values 4 and 0.
            daysOfTheWeek.clear();
            for (Map.Entry<Integer, Integer> day : selectedDays.entrySet()) {
                daysOfTheWeek.add(day.getValue());
            }

            // Validation is skipped while deleting. Otherwise it rejects no days, start and end
            // both showing 12:00 AM (the zeroed state left by clear), or either time field empty.
            // For example, clear on a rule with no devices leaves isDelete false and empty fields,
            // so this message appears.
            if (!isDelete && (daysOfTheWeek.size() == 0 ||
                    (range.getStartTime().toString().equalsIgnoreCase("12:00 AM") &&
                    range.getEndTime().toString().equalsIgnoreCase("12:00 AM")) ||
                    holder.getTextView(R.id.startTime).getText().toString().isEmpty() ||
                    holder.getTextView(R.id.endTime).getText().toString().isEmpty())) {

                showValidationMessage(getString(R.string.parental_control_validation_msg));
            } else {
                Bhr4Metrics.trackEvent("Bhr4_ParentalControl_Save_Click");

                // The rule's schedule is replaced by exactly one segment holding the chosen days
                // and one hour range; any other segments are dropped.
                Segment schedule = new Segment();
                schedule.daysOfTheWeek = daysOfTheWeek;
                schedule.hourRanges.clear();
                schedule.hourRanges.add(range);
                selectedRule.rule.schedule.segments.clear();
                selectedRule.rule.schedule.segments.add(schedule);

                // The new-rule check comes before the delete check, so a rule created by the
                // loader never reaches the delete confirmation.
                if (isNew) {
                    // One random UUID string is used as the info name, the inner rule name and the
                    // path id, so all three stay equal.
                    UUID uuid = UUID.randomUUID();
                    String randomUUIDString = uuid.toString();
                    selectedRule.name = randomUUIDString;
                    selectedRule.rule.accessType = Rule.ACCESS_TYPE_BLOCK_ALL;
                    selectedRule.rule.name = randomUUIDString;
                    selectedRule.description = "";
                    selectedRule.pathID = randomUUIDString;
                    selectedRule.rule.enabled = true;
                    selectedRule.rule.schedule.activeDuring = true;

                    selectedRule.rule.description = "";
                    // The device's MAC is added only when the rule does not already list it, so
                    // repeated saves don't add duplicates.
                    if (selectedDevice != null) {
                        if (!selectedRule.hasDevice(selectedDevice.mac)) {
                            selectedRule.rule.devices.add(selectedDevice.mac);
                        }
                    }

                    // When validation fails, the validator's message is shown and the screen stays
                    // open, with nothing saved or synced.
                    if (!selectedRule.validate().isValid) {
                        Toast.makeText(getActivity(), selectedRule.validate().message, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The rule is stored locally first and then queued as an insert for sync.
                        selectedRule.save();
                        SyncManager.doInsert(selectedRule);
                    }
                } else {
                    // Deletion waits for the user's answer; this handler returns without
                    // finishing, and the dialog's OK path finishes the activity instead.
                    if (isDelete) {
                        showDeleteConfirmation();
                        return;
                    } else {
                        // An existing rule is stored locally and queued as an update.
                        selectedRule.save();
                        SyncManager.doUpdate(selectedRule);
                    }
                }

                // Both URIs are notified because a rule change also affects device views;
                // observers registered on either one are told to refresh.
                getActivity().getContentResolver().notifyChange(ContentProvider.createUri(RuleInfo.class), null);
                getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Device.class), null);
                // Request the sync task execution.
                TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_RULES);
                // The caller receives RESULT_OK and this screen closes.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    };

    /**
     * Resets the form to the empty state. It marks the rule for deletion only when the rule
     * already lists devices, so clearing a rule without devices and pressing done ends in the
     * validation message.
     */
    View.OnClickListener clearClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bhr4Metrics.trackEvent("Bhr4_ParentalControl_Clear_Schedule_Click");

            if (selectedRule.rule.devices.size() > 0) {
                isDelete = true;
            }
            ((EditText) holder.getView(R.id.startTime)).setText("");
            ((EditText) holder.getView(R.id.endTime)).setText("");
            // With the fields emptied and these values zeroed, the segment getters fall through to
            // range, so the next picker opens at 0:00.
            range.startTimeHour = 0;
            range.startTimeMinute = 0;
            range.endTimeHour = 0;
            range.endTimeMinute = 0;

            // Both day collections are emptied and the block icon is removed from every day view.
            daysOfTheWeek.clear();
            selectedDays.clear();
            holder.getTextView(R.id.sunday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.getTextView(R.id.monday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.getTextView(R.id.tuesday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.getTextView(R.id.wednesday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.getTextView(R.id.thursday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.getTextView(R.id.friday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.getTextView(R.id.saturday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    };

    /**
     * Opens the time picker seeded with the current start, or the rounded router time when no
     * start is chosen; the request code routes the result to onActivityResult.
     */
    View.OnClickListener startTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogFragment frag = new TimePickDialog();
            Bundle extras = new Bundle();
            extras.putInt("com.pelvatix.datepicker.extra.hour_segment", getStartHourSegment());
            extras.putInt("com.pelvatix.datepicker.extra.minute_segment", getStartMinuteSegment());

            frag.setArguments(extras);
            frag.setTargetFragment(ParentalFragment.this, ParentalFragment.PICK_START_TIME_REQUEST);

            // Both pickers use the same "picktime" tag; the request code set on the target
            // fragment, not the tag, tells the results apart.
            frag.show(getFragmentManager(), "picktime");
        }
    };

    /**
     * Same pattern as the start picker, seeded with the end-time defaults.
     */
    View.OnClickListener endTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogFragment frag = new TimePickDialog();
            Bundle extras = new Bundle();
            extras.putInt("com.pelvatix.datepicker.extra.hour_segment", getEndHourSegment());
            extras.putInt("com.pelvatix.datepicker.extra.minute_segment", getEndMinuteSegment());

            frag.setArguments(extras);
            frag.setTargetFragment(ParentalFragment.this, ParentalFragment.PICK_END_TIME_REQUEST);

            frag.show(getFragmentManager(), "picktime");
        }
    };

    /**
     * Each press toggles one day: a chosen day is removed and loses its icon, and an unchosen day
     * is added and shows the block icon.
     */
    View.OnClickListener daysClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any day change cancels a pending delete from clear.
            isDelete = false;
            if (v.getId() == R.id.sunday) {
                if (selectedDays.containsKey(DAYS_OF_THE_WEEK_SUNDAY)) {
                    selectedDays.remove(DAYS_OF_THE_WEEK_SUNDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    selectedDays.put(DAYS_OF_THE_WEEK_SUNDAY, DAYS_OF_THE_WEEK_SUNDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
                }
            }
            else if (v.getId() == R.id.monday) {
                if (selectedDays.containsKey(DAYS_OF_THE_WEEK_MONDAY)) {
                    selectedDays.remove(DAYS_OF_THE_WEEK_MONDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    selectedDays.put(DAYS_OF_THE_WEEK_MONDAY, DAYS_OF_THE_WEEK_MONDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
                }
            }
            else if (v.getId() == R.id.tuesday) {
                if (selectedDays.containsKey(DAYS_OF_THE_WEEK_TUESDAY)) {
                    selectedDays.remove(DAYS_OF_THE_WEEK_TUESDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    selectedDays.put(DAYS_OF_THE_WEEK_TUESDAY, DAYS_OF_THE_WEEK_TUESDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
                }
            }
            else if (v.getId() == R.id.wednesday) {
                if (selectedDays.containsKey(DAYS_OF_THE_WEEK_WEDNESDAY)) {
                    selectedDays.remove(DAYS_OF_THE_WEEK_WEDNESDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    selectedDays.put(DAYS_OF_THE_WEEK_WEDNESDAY, DAYS_OF_THE_WEEK_WEDNESDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
                }
            }
            else if (v.getId() == R.id.thursday) {
                if (selectedDays.containsKey(DAYS_OF_THE_WEEK_THURSDAY)) {
                    selectedDays.remove(DAYS_OF_THE_WEEK_THURSDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    selectedDays.put(DAYS_OF_THE_WEEK_THURSDAY, DAYS_OF_THE_WEEK_THURSDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
                }
            }
            else if (v.getId() == R.id.friday) {
                if (selectedDays.containsKey(DAYS_OF_THE_WEEK_FRIDAY)) {
                    selectedDays.remove(DAYS_OF_THE_WEEK_FRIDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    selectedDays.put(DAYS_OF_THE_WEEK_FRIDAY, DAYS_OF_THE_WEEK_FRIDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
                }
            }
            else if (v.getId() == R.id.saturday) {
                if (selectedDays.containsKey(DAYS_OF_THE_WEEK_SATURDAY)) {
                    selectedDays.remove(DAYS_OF_THE_WEEK_SATURDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    selectedDays.put(DAYS_OF_THE_WEEK_SATURDAY, DAYS_OF_THE_WEEK_SATURDAY);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
                }
            }
        }
    };

    @Override
    protected Uri getTaskUri() {
        // Returns the devices task URI, while the save and delete paths request the rules task
        // instead.
        return Bhr4Contracts.TASK_DEVICES;
    }

    @Override
    protected Loader<ViewModel> getLoader(final int i, final Bundle bundle) {
        return new ModelLoader<ViewModel>(getActivity(), ContentProvider.createUri(Device.class)) {
            @Override
            public ViewModel getResult() {
                ViewModel vm = new ViewModel();
                // Looks up the single device row whose _id matches the id from the arguments.
                vm.device = new Select()
                        .from(Device.class)
                        .where("_id=?", deviceId)
                        .executeSingle();
                // Rules are read in name order, and the loop overwrites vm.info on each match, so
                // when several rules list the device's MAC the last one by name is used. Null
                // entries are skipped.
                List<RuleInfo> rules = new Select()
                        .from(RuleInfo.class)
                        .orderBy("name")
                        .execute();
                for (RuleInfo r : rules) {
                    if (r != null) {
                        if (r.hasDevice(vm.device.mac)) {
                            vm.info = r;
                        }
                    }
                }
                // When no rule matches, an empty rule is supplied and isNew is set, so done
                // inserts rather than updates.
                if (vm.info == null) {
                    vm.info = RuleInfo.createEmptyRule();
                    isNew = true;
                }
                // The first Router row supplies the time zone used for picker defaults.
                vm.router =
                        new Select().from(Router.class).executeSingle();
                return vm;
            }
        };
    }

    @Override
    protected int getLoaderId() {
        // The loader id comes from the class's hash code, so every instance of this fragment uses
        // the same id.
        return ParentalFragment.class.hashCode();
    }

    @Override
    protected Class getDataClass() {
        return Device.class;
    }

    @Override
    protected String getDataQuery() {
        return null;
    }

    /**
     * Carries the three loaded records from the loader to updateUI.
     */
    public static class ViewModel {
        public Device device;
        public RuleInfo info;
        public Router router;
    }

    @Override
    protected void updateUI(ViewModel data) {
        // Copies the loaded records into the editing fields and, for an enabled rule, fills in the
        // time fields and day icons.
        selectedDevice = data.device;
        selectedRule = data.info;
        // data.router must be non-null here, since its zone is read directly.
        routerTimeZone = data.router.userProfileTimeZone;

        // Only an enabled rule fills in the form; an empty or disabled rule leaves the fields at
        // their defaults.
        if (selectedRule.rule.enabled) {
            // This assumes the rule has at least one segment with at least one hour range, and the
            // cast requires the stored day list to be an ArrayList.
            daysOfTheWeek = (ArrayList<Integer>) selectedRule.rule.schedule.segments.get(0).daysOfTheWeek;
            range = selectedRule.rule.schedule.segments.get(0).hourRanges.get(0);
            ((EditText) holder.getView(R.id.startTime)).setText(START_TIME_PREFIX + range.getStartTime());
            ((EditText) holder.getView(R.id.endTime)).setText(END_TIME_PREFIX + range.getEndTime());
            // Each day present in the rule is added to selectedDays and gets the block icon, and
            // the others have their icon cleared; this method only adds to selectedDays and never
            // removes from it.
            if (daysOfTheWeek.contains(DAYS_OF_THE_WEEK_SUNDAY)) {
                selectedDays.put(DAYS_OF_THE_WEEK_SUNDAY, DAYS_OF_THE_WEEK_SUNDAY);
                holder.getTextView(R.id.sunday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
            } else {
                holder.getTextView(R.id.sunday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (daysOfTheWeek.contains(DAYS_OF_THE_WEEK_MONDAY)) {
                selectedDays.put(DAYS_OF_THE_WEEK_MONDAY, DAYS_OF_THE_WEEK_MONDAY);
                holder.getTextView(R.id.monday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
            } else {
                holder.getTextView(R.id.monday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (daysOfTheWeek.contains(DAYS_OF_THE_WEEK_TUESDAY)) {
                selectedDays.put(DAYS_OF_THE_WEEK_TUESDAY, DAYS_OF_THE_WEEK_TUESDAY);
                holder.getTextView(R.id.tuesday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
            } else {
                holder.getTextView(R.id.tuesday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (daysOfTheWeek.contains(DAYS_OF_THE_WEEK_WEDNESDAY)) {
                selectedDays.put(DAYS_OF_THE_WEEK_WEDNESDAY, DAYS_OF_THE_WEEK_WEDNESDAY);
                holder.getTextView(R.id.wednesday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
            } else {
                holder.getTextView(R.id.wednesday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (daysOfTheWeek.contains(DAYS_OF_THE_WEEK_THURSDAY)) {
                selectedDays.put(DAYS_OF_THE_WEEK_THURSDAY, DAYS_OF_THE_WEEK_THURSDAY);
                holder.getTextView(R.id.thursday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
            } else {
                holder.getTextView(R.id.thursday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (daysOfTheWeek.contains(DAYS_OF_THE_WEEK_FRIDAY)) {
                selectedDays.put(DAYS_OF_THE_WEEK_FRIDAY, DAYS_OF_THE_WEEK_FRIDAY);
                holder.getTextView(R.id.friday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
            } else {
                holder.getTextView(R.id.friday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (daysOfTheWeek.contains(DAYS_OF_THE_WEEK_SATURDAY)) {
                selectedDays.put(DAYS_OF_THE_WEEK_SATURDAY, DAYS_OF_THE_WEEK_SATURDAY);
                holder.getTextView(R.id.saturday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_bhr4_block_small);
            } else {
                holder.getTextView(R.id.saturday).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    private boolean compareStartEndTime() {
        if ((range.endTimeHour > range.startTimeHour) ||
                (range.endTimeMinute > range.startTimeMinute)) {
            return true;
        }
        return false;
    }

    /**
     * Shows a one-button alert; both OK and cancel only dismiss it, leaving the form unchanged.
     */
    private void showValidationMessage(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_schedule)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_menu_help)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        alertDialog.show();
    }

    private void showDeleteConfirmation() {
        // Returns before getActivity is used when the fragment is no longer attached.
        if (!isAttached()) return;
        AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_schedule)
                .setMessage(getString(R.string.parental_control_del_confirm_msg))
                .setIcon(android.R.drawable.ic_menu_help)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK, the delete is queued, the local row is removed, observers are
                        // notified, the rules task is requested and the activity finishes, the
                        // same ending as done.
                        SyncManager.doDelete(selectedRule);
                        selectedRule.delete();
                        getActivity().getContentResolver().notifyChange(ContentProvider.createUri(RuleInfo.class), null);
                        getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Device.class), null);
                        // Request the sync task execution.
                        TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_RULES);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        confirmDialog.show();
    }

    /**
     * Text equal to the bare prefix means no start has been chosen, so the current router hour is
     * used; otherwise the stored start hour is used, which is 0 right after clear.
     */
    private int getStartHourSegment() {
        if (((EditText) holder.getView(R.id.startTime)).getText().toString().equalsIgnoreCase(START_TIME_PREFIX)) {
            return getCalendarHour();
        } else {
            return (range != null ? range.startTimeHour : getCalendarHour());
        }
    }

    /**
     * The default end is one hour after the current hour, wrapping past midnight: at hour 23 the
     * picker opens at hour 0.
     */
    private int getEndHourSegment() {
        if (((EditText) holder.getView(R.id.endTime)).getText().toString().equalsIgnoreCase(END_TIME_PREFIX)) {
            return (getCalendarHour() + 1) % 24;
        } else {
            return (range != null ? range.endTimeHour : getCalendarHour() + 1);
        }
    }

    /**
     * Pairs with getStartHourSegment; at 10:07 the start picker opens at 10:15, and through
     * getEndHourSegment the end picker opens at 11:15.
     */
    private int getStartMinuteSegment() {
        if (((EditText) holder.getView(R.id.startTime)).getText().toString().equalsIgnoreCase(START_TIME_PREFIX)) {
            return getCalendarMinute();
        } else {
            return (range != null ? range.startTimeMinute : getCalendarMinute());
        }
    }

    /**
     * Same rule as getStartMinuteSegment, applied to the end field and range's end minute.
     */
    private int getEndMinuteSegment() {
        if (((EditText) holder.getView(R.id.endTime)).getText().toString().equalsIgnoreCase(END_TIME_PREFIX)) {
            return getCalendarMinute();
        } else {
            return (range != null ? range.endTimeMinute : getCalendarMinute());
        }
    }

    /**
     * Maps three abbreviations, ignoring case, to region-based zone ids; any other value yields an
     * empty string.
     */
    private String getRouterTimeZoneString() {
        String routerTimeZoneString = "";

        if (routerTimeZone.equalsIgnoreCase("EST")) {
            routerTimeZoneString = "America/New_York";
        } else if (routerTimeZone.equalsIgnoreCase("CST")) {
            routerTimeZoneString = "America/Chicago";
        } else if (routerTimeZone.equalsIgnoreCase("PST")){
            routerTimeZoneString = "America/Los_Angeles";
        }

        return routerTimeZoneString;
    }

    /**
     * Hour of the day, 0 to 23, in the router's zone when routerTimeZone is non-empty, else in the
     * device's default zone.
     */
    private int getCalendarHour() {
        Calendar calendar = Calendar.getInstance();
        if (routerTimeZone != null && !routerTimeZone.equalsIgnoreCase("")) {
            calendar.setTimeZone(TimeZone.getTimeZone(getRouterTimeZoneString()));
        }

        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    // Rounds the current minute up to the next quarter hour (wrapping to 0).
    private int getCalendarMinute() {
        // The hour comes separately from getCalendarHour and is not advanced by this rounding.
        Calendar calendar = Calendar.getInstance();
        int minute = 0;
        if (routerTimeZone != null && !routerTimeZone.equalsIgnoreCase("")) {
            calendar.setTimeZone(TimeZone.getTimeZone(getRouterTimeZoneString()));
        }

        // Worked values: minute 0 gives 0, 7 gives 15, 30 gives 30, 44 gives 45, and 52 falls
        // through every branch and gives 0.
        if ((calendar.get(Calendar.MINUTE) > 0) && (calendar.get(Calendar.MINUTE) <= 15)) {
            minute = 15;
        } else if ((calendar.get(Calendar.MINUTE) > 15) && (calendar.get(Calendar.MINUTE) <= 30)) {
            minute = 30;
        } else if ((calendar.get(Calendar.MINUTE) > 30) && (calendar.get(Calendar.MINUTE) <= 45)) {
            minute = 45;
        }

        return minute;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_START_TIME_REQUEST:
                isDelete = false;
                range.startTimeHour = data.getIntExtra("com.pelvatix.datepicker.extra.hour", 5);
                range.startTimeMinute = data.getIntExtra("com.pelvatix.datepicker.extra.minute", 0);
                ((EditText) holder.getView(R.id.startTime)).setText(START_TIME_PREFIX + range.getStartTime());
                String endTimeValue = ((EditText) holder.getView(R.id.endTime)).getText().toString();
                // When no end has been chosen yet, the end becomes one hour after the start with
                // the same minute; a start of 23:30 gives an end of 0:30.
                if (endTimeValue.isEmpty() || endTimeValue.equalsIgnoreCase(END_TIME_PREFIX)) {
                    range.endTimeHour = (range.startTimeHour + 1) % 24;
                    range.endTimeMinute = range.startTimeMinute;
                    ((EditText) holder.getView(R.id.endTime)).setText(END_TIME_PREFIX + range.getEndTime());
                }
                break;
            case PICK_END_TIME_REQUEST:
                isDelete = false;
                range.endTimeHour = data.getIntExtra("com.pelvatix.datepicker.extra.hour", 5);
                range.endTimeMinute = data.getIntExtra("com.pelvatix.datepicker.extra.minute", 0);
                ((EditText) holder.getView(R.id.endTime)).setText(END_TIME_PREFIX + range.getEndTime());
                String startTimeValue = ((EditText) holder.getView(R.id.startTime)).getText().toString();

                // When no start has been chosen yet, the start hour becomes one less than the end
                // hour when the end hour is above 1; an end of 5:15 gives a start of 4:15. At end
                // hour 0 or 1 the start hour keeps its value and only the minute is copied.
                if (startTimeValue.isEmpty() || startTimeValue.equalsIgnoreCase(START_TIME_PREFIX)) {
                    range.startTimeHour = (range.endTimeHour > 1 ? range.endTimeHour - 1 : range.startTimeHour);
                    range.startTimeMinute = range.endTimeMinute;
                    ((EditText) holder.getView(R.id.startTime)).setText(START_TIME_PREFIX + range.getStartTime());
                }
                break;
        }
    }
}
