package com.norsavio.aerovisionrentacar.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

/**
 * The tag passed to show() carries the minimum selectable date as epoch milliseconds in decimal
 * text.
 */
public class MyDatePickerFragment extends DialogFragment {

    private String tag;

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);

        // onCreateDialog runs only after the transaction started by super.show executes, so the
        // tag is already set by then.
        this.tag = tag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR); // current year
        int month = c.get(Calendar.MONTH); // current month
        int day = c.get(Calendar.DAY_OF_MONTH); // current day
        // The fragment's own tag is the one given to show(), also when the fragment is created
        // again with its activity. Throws NumberFormatException if the tag is not a plain long.
        long minDate = Long.parseLong(getTag());

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getContext(), ((DatePickerDialog.OnDateSetListener) this.getActivity()), year, month, day);
        // This sets the lower bound one second before the given instant, e.g. 1700000000000
        // becomes 1699999999000.
        dialog.getDatePicker().setMinDate(minDate - 1000);
        return dialog;
    }
}
