/*
 * Passes the listener and initial date straight to DatePickerDialog, where the month is
 * zero-based, and replaces its date-change handling with an empty body, so picker changes run no
 * code here.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class CustomDatePickerDialog extends DatePickerDialog implements DatePicker.OnDateChangedListener {

    public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
    }
}
