package com.pelvatix.bhr4.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog.
 * <p>Integrates a Date Picker with a DialogFragment. It opens on today and hands the picked day
 * back to the target fragment as milliseconds, at the current time of day.</p>
 */
public class DatePickDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * The selected date, in milliseconds.
     */
    public static final String EXTRA_DATE = "com.pelvatix.datepicker.extra.date";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("Select Date");

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);

        Intent intent = new Intent(Intent.ACTION_DATE_CHANGED);
        intent.putExtra(EXTRA_DATE, calendar.getTimeInMillis());
        // A target fragment must be set; the result is delivered to it directly.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
