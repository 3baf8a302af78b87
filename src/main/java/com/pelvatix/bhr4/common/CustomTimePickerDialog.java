package com.pelvatix.bhr4.common;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * Time picker dialog whose minutes go in quarter hours (00, 15, 30, 45), the steps the schedules
 * use. With the spinner picker the minute wheel shows only those four values; any other picker
 * style has its minute rounded down to the quarter hour when the time is set.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    /**
     * Minutes between two choices.
     */
    private static final int TIME_PICKER_INTERVAL = 15;

    private final OnTimeSetListener callback;
    private final int initialMinute;
    private TimePicker timePicker;

    /**
     * The minute wheel, once it has been switched to quarter-hour steps; it then holds the step
     * index and not the minute.
     */
    private NumberPicker minuteSpinner;

    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
            boolean is24HourView) {
        // The listener is not handed to the superclass: onClick reports the time itself, in
        // minutes.
        super(context, null, hourOfDay, minute, is24HourView);
        this.callback = callBack;
        this.initialMinute = minute;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timePicker != null) return;
        final Resources system = Resources.getSystem();
        timePicker = (TimePicker) findViewById(system.getIdentifier("timePicker", "id", "android"));
        if (timePicker == null) return;
        final View minuteView = timePicker.findViewById(system.getIdentifier("minute", "id", "android"));
        if (!(minuteView instanceof NumberPicker)) return;
        final NumberPicker minutes = (NumberPicker) minuteView;

        String[] values = new String[60 / TIME_PICKER_INTERVAL];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i * TIME_PICKER_INTERVAL);
        }
        minutes.setMinValue(0);
        minutes.setMaxValue(values.length - 1);
        minutes.setDisplayedValues(values);
        minutes.setValue(initialMinute / TIME_PICKER_INTERVAL);
        minuteSpinner = minutes;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            if (callback != null && timePicker != null) {
                int minute;
                if (minuteSpinner != null) {
                    // Commits a value still being typed into a wheel.
                    timePicker.clearFocus();
                    minute = minuteSpinner.getValue() * TIME_PICKER_INTERVAL;
                } else {
                    minute = (timePicker.getCurrentMinute() / TIME_PICKER_INTERVAL) * TIME_PICKER_INTERVAL;
                }
                callback.onTimeSet(timePicker, timePicker.getCurrentHour(), minute);
            }
        } else {
            super.onClick(dialog, which);
        }
    }
}
