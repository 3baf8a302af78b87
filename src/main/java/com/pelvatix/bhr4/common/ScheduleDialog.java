/*
 * Lets the user pick days of the week and one start and end time, and returns them as a Segment in
 * JSON. Each day row's checkbox adds or removes its position in daysOfTheWeek. The start and end
 * labels open a TimePickDialog whose result comes back through onActivityResult into the single
 * Range. Done wraps the days and that range in a Segment, turns it into JSON with Gson and passes
 * it straight to the target fragment's onActivityResult. The caller must therefore set a target
 * fragment and request code before showing the dialog.
 */
package com.pelvatix.bhr4.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.gson.Gson;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.models.Range;
import com.pelvatix.bhr4.models.Segment;
import com.pelvatix.linea.ui.ViewHolder;
import com.pelvatix.unity.Repeater;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The schedule dialog.
 */
public class ScheduleDialog extends DialogFragment {

    /**
     * The Constant EXTRA_SEGMENT.
     */
    public static final String EXTRA_SEGMENT = "com.pelvatix.bhr4.extras.segment";

    /**
     * The activity request code PICK_START_TIME_REQUEST.
     */
    private static final int PICK_START_TIME_REQUEST = 1;

    /**
     * The activity request code PICK_END_TIME_REQUEST.
     */
    private static final int PICK_END_TIME_REQUEST = 2;

    /**
     * The layout inflater.
     */
    private LayoutInflater inflater;

    /**
     * The view holder.
     */
    private ViewHolder holder;

    /**
     * The selected days list.
     */
    private ArrayList<Integer> daysOfTheWeek;

    /**
     * The time range.
     */
    private Range range;

    /**
     * The array adapter.
     */
    private ArrayAdapter<String> adapter;

    /**
     * The Constructor.
     */
    public ScheduleDialog() {
        // The days list and range are created once per dialog instance, and the checkbox and
        // picker callbacks fill them in until Done.
        super();
        range = new Range();
        daysOfTheWeek = new ArrayList<Integer>();
    }

    /**
     * The box check change listener.
     */
    CompoundButton.OnCheckedChangeListener boxCheckChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the row position set in MyAdapter.getView, which is also the day value
            // stored.
            int position = (Integer) buttonView.getTag();
            if (isChecked) {
                daysOfTheWeek.add(position);
            } else {
                // The Integer cast selects remove(Object), not remove(int): with days [0, 3],
                // unchecking row 3 removes the value 3 rather than trying index 3, which is past
                // the end.
                daysOfTheWeek.remove((Integer) position);
            }
        }

    };

    /**
     * The done click listener.
     * <p>
     * Sends the selected days and time range to the target fragment as JSON and closes the dialog.
     */
    View.OnClickListener doneClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Segment segment = new Segment();
            // The segment takes this list object itself, so the days checked at the moment of Done
            // are what gets serialized.
            segment.daysOfTheWeek = daysOfTheWeek;
            // Clearing first leaves exactly one hour range, the one built from the two pickers.
            segment.hourRanges.clear();
            segment.hourRanges.add(range);
            Gson gson = new Gson();
            String value = gson.toJson(segment);
            Intent intent = new Intent(Intent.ACTION_DATE_CHANGED);
            intent.putExtra(EXTRA_SEGMENT, value);
            // The result is handed over by a direct call rather than through the activity, with
            // the request code the caller gave in setTargetFragment.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            dismiss();
        }
    };

    /**
     * The Start Time click listener.
     * <p>
     * Opens a time picker for the start time.
     */
    View.OnClickListener startTimeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogFragment frag = new TimePickDialog();
            Bundle args = new Bundle();
            // The picker opens at the current time of day each time, not at the time already
            // chosen for the range.
            args.putInt(TimePickDialog.HOUR_SEGMENT, getCalendarHour());
            args.putInt(TimePickDialog.MINUTE_SEGMENT, getCalendarMinute());
            frag.setArguments(args);
            // Targeting this dialog with code 1 lets onActivityResult tell the start time from the
            // end time, which uses code 2.
            frag.setTargetFragment(ScheduleDialog.this, PICK_START_TIME_REQUEST);
            frag.show(getFragmentManager(), "picktime");
        }
    };

    /**
     * The End Time click listener.
     * <p>
     * Opens a time picker for the end time.
     */
    View.OnClickListener endTimeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogFragment frag = new TimePickDialog();
            Bundle args = new Bundle();
            args.putInt(TimePickDialog.HOUR_SEGMENT, getCalendarHour());
            args.putInt(TimePickDialog.MINUTE_SEGMENT, getCalendarMinute());
            frag.setArguments(args);
            frag.setTargetFragment(ScheduleDialog.this, PICK_END_TIME_REQUEST);
            frag.show(getFragmentManager(), "picktime");
        }
    };

    /**
     * Gets the current hour.
     *
     * @return the current hour
     */
    private int getCalendarHour() {
        // 0–23, as the picker takes it.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Gets the current minute.
     *
     * @return the current minute
     */
    private int getCalendarMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for MyAdapter.getView, which inflates rows with it; the adapter is built only after
        // this assignment.
        this.inflater = inflater;

        View layout = inflater.inflate(R.layout.bhr4_dialog_schedule, null);
        holder = ViewHolder.getHolder(layout);
        // Rows come from Segment.DAY_NAMES, so a row's index in that array is the day number added
        // to daysOfTheWeek.
        adapter = new MyAdapter(getActivity(), R.layout.list_item_1_text, R.id.text1, Segment.DAY_NAMES);

        ((Repeater) holder.getView(R.id.days)).setAdapter(adapter).setDividerResource(R.layout.bhr4_listitem_divider);

        holder.getButton(R.id.done).setOnClickListener(doneClick);
        holder.getTextView(R.id.startTime).setOnClickListener(startTimeClick);
        holder.getTextView(R.id.endTime).setOnClickListener(endTimeClick);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getDialog().setTitle("Create Schedule");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, since TimePickDialog only ever sends RESULT_OK; request codes
        // other than 1 and 2 are ignored.
        switch (requestCode) {
            case PICK_START_TIME_REQUEST:
                // The picker reports the hour as 0–23, the range's own scale.
                range.startTimeHour = data.getIntExtra(TimePickDialog.EXTRA_HOUR, 5);
                range.startTimeMinute = data.getIntExtra(TimePickDialog.EXTRA_MINUTE, 0);
                // The label shows what range.getStartTime() makes of the new hour and minute, not
                // the raw picker values.
                holder.getTextView(R.id.startTime).setText(range.getStartTime());
                break;
            case PICK_END_TIME_REQUEST:
                range.endTimeHour = data.getIntExtra(TimePickDialog.EXTRA_HOUR, 5);
                range.endTimeMinute = data.getIntExtra(TimePickDialog.EXTRA_MINUTE, 0);
                holder.getTextView(R.id.endTime).setText(range.getEndTime());
                break;
        }
    }

    public class MyAdapter extends ArrayAdapter<String> {

        public MyAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, and a new row is inflated on every call, each with a fresh
            // checkbox wired to boxCheckChange.
            View layout = inflater.inflate(R.layout.list_item_1_text, null);
            ViewHolder holder = ViewHolder.getHolder(layout);
            holder.getTextView(R.id.text1).setText(Segment.DAY_NAMES[position]);
            CheckBox box = holder.getCheckBox(R.id.checkBox);
            box.setTag(position);
            box.setOnCheckedChangeListener(boxCheckChange);
            box.setVisibility(View.VISIBLE);
            return layout;
        }
    }
}
