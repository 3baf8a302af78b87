/*
 * Wraps a time picker in a DialogFragment and sends the picked hour and minute back to whichever
 * fragment set itself as target, by calling that fragment's onActivityResult with the target
 * request code. The caller passes the starting time in the arguments.
 */
package com.pelvatix.bhr4.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

/**
 * Time picker dialog.
 * <p>Integrates a Time Picker with a DialogFragment.</p>
 */
public class TimePickDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * The selected hour of the day.
     */
    public static final String EXTRA_HOUR = "com.pelvatix.datepicker.extra.hour";

    /**
     * Hour segment.
     */
    public static final String HOUR_SEGMENT = "com.pelvatix.datepicker.extra.hour_segment";

    /**
     * Minute segment.
     */
    public static final String MINUTE_SEGMENT = "com.pelvatix.datepicker.extra.minute_segment";

    /**
     * The minute of the hour.
     */
    public static final String EXTRA_MINUTE = "com.pelvatix.datepicker.extra.minute";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before showing; ScheduleDialog passes the current hour and minute.
        int hour = getArguments().getInt(HOUR_SEGMENT, 1);
        int minute = getArguments().getInt(MINUTE_SEGMENT, 0);

        CustomTimePickerDialog dialog = new CustomTimePickerDialog(getActivity(), this, hour, minute, false);
        dialog.setTitle("Select Time");

        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The intent only carries the extras; ScheduleDialog.onActivityResult reads EXTRA_HOUR and
        // EXTRA_MINUTE and never looks at the action.
        Intent intent = new Intent(Intent.ACTION_DATE_CHANGED);
        intent.putExtra(TimePickDialog.EXTRA_HOUR, hourOfDay);
        intent.putExtra(TimePickDialog.EXTRA_MINUTE, minute);
        // RESULT_OK is sent on every time set, and the target tells start from end by the request
        // code it registered.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
