/*
 * Builds one schedule segment from a start and end time and sends it to the target fragment as
 * Gson JSON. Tapping either time view opens a TimePickDialog, whose result comes back through
 * onActivityResult and is written into the shared range field. Done wraps that range and the day
 * list in a new Segment, serialises it and calls the target's onActivityResult with EXTRA_SEGMENT
 * set, which RuleEditFragment reads back.
 */
package com.pelvatix.bhr4.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.TimePickDialog;
import com.pelvatix.bhr4.models.Range;
import com.pelvatix.bhr4.models.Segment;
import com.pelvatix.linea.ui.ViewHolder;

import java.util.ArrayList;

/**
 * Builds a schedule segment from a picked time range and hands it to the
 * target fragment as JSON.
 */
public class RuleSimpleFragment extends Fragment {
    /**
     * Key shared with RuleEditFragment.onActivityResult, which parses the JSON stored under it.
     */
    public static final String EXTRA_SEGMENT = "com.pelvatix.bhr4.extras.segment";
    /**
     * Request codes that onActivityResult uses to tell which end of the range the picked time
     * belongs to.
     */
    private static final int PICK_START_TIME_REQUEST = 1;
    private static final int PICK_END_TIME_REQUEST = 2;
    /**
     * Holds the picked times between dialog results until Done. Before any pick, it has Range's
     * own defaults.
     */
    private Range range = new Range();
    private ViewHolder holder;
    private ArrayList<Integer> daysOfTheWeek = new ArrayList<Integer>();

    /** Done -- set the result and return */
    View.OnClickListener doneClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final Segment segment = new Segment();
            // The segment holds this fragment's list and range objects, but toJson below takes a
            // snapshot, so later picks do not change a segment that was already sent.
            segment.daysOfTheWeek = daysOfTheWeek;
            // Cleared first so the segment carries exactly one hour range, this one.
            segment.hourRanges.clear();
            segment.hourRanges.add(range);
            
            final Gson gson = new Gson();
            final String value = gson.toJson(segment);
            
            // The action only labels the Intent; the receiver reads just the EXTRA_SEGMENT extra.
            final Intent i = new Intent(Intent.ACTION_DATE_CHANGED);
            i.putExtra(EXTRA_SEGMENT, value);
            // A target fragment must have been set by whoever shows this fragment. That target
            // receives RESULT_OK together with the target request code.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        }

    };

    /** Pick the start time */
    View.OnClickListener startTimeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final DialogFragment frag = new TimePickDialog();
            frag.setArguments(new Bundle());
            frag.setTargetFragment(RuleSimpleFragment.this, PICK_START_TIME_REQUEST);
            frag.show(getFragmentManager(), "picktime");
        }

    };

    /** Pick the end time */
    View.OnClickListener endTimeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final DialogFragment frag = new TimePickDialog();
            frag.setArguments(new Bundle());
            frag.setTargetFragment(RuleSimpleFragment.this, PICK_END_TIME_REQUEST);
            frag.show(getFragmentManager(), "picktime");
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.bhr4_dialog_schedule, null);

        holder = ViewHolder.getHolder(layout);
        holder.getButton(R.id.done).setOnClickListener(doneClick);
        holder.getTextView(R.id.startTime).setOnClickListener(startTimeClick);
        holder.getTextView(R.id.endTime).setOnClickListener(endTimeClick);

        return layout;
    }

    /** Updated time. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any result with these request codes updates the range.
        switch (requestCode) {
        case PICK_START_TIME_REQUEST:
            // The picked hour is kept as the picker gives it (0-23). A missing extra defaults to 5;
            // the minute defaults to 0.
            range.startTimeHour = data.getIntExtra("com.pelvatix.datepicker.extra.hour", 5);
            range.startTimeMinute = data.getIntExtra("com.pelvatix.datepicker.extra.minute", 0);
            holder.getTextView(R.id.startTime).setText(range.getStartTime());
            break;
        case PICK_END_TIME_REQUEST:
            // Uses the same defaults as the start time: 5 for a missing hour and 0 for a missing
            // minute.
            range.endTimeHour = data.getIntExtra("com.pelvatix.datepicker.extra.hour", 5);
            range.endTimeMinute = data.getIntExtra("com.pelvatix.datepicker.extra.minute", 0);
            holder.getTextView(R.id.endTime).setText(range.getEndTime());
            break;
        }
    }

}
