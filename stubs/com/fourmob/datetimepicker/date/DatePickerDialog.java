/*
 * Stand-in for the date-time-picker library's DatePickerDialog: a support DialogFragment showing
 * the framework's date picker. OK hands the date to onDateSet; backing out, or Clear where it is
 * enabled, calls onBackPressed.
 */
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);

        void onBackPressed();
    }

    private OnDateSetListener listener;
    private Date initDate;
    private Date minDate;
    private boolean clearButtonEnabled;

    public static DatePickerDialog newInstance(OnDateSetListener listener, Date initDate) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.initDate = initDate;
        return dialog;
    }

    public void setInitDate(Date initDate) {
        this.initDate = initDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setClearButtonEnabled(boolean clearButtonEnabled) {
        this.clearButtonEnabled = clearButtonEnabled;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar init = Calendar.getInstance();
        init.setTime(initDate);
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        listener.onDateSet(DatePickerDialog.this, year, month, day);
                    }
                }, init.get(Calendar.YEAR), init.get(Calendar.MONTH), init.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            // the picker's minimum is the start of that day
            Calendar min = Calendar.getInstance();
            min.setTime(minDate);
            dialog.getDatePicker().setMinDate(new GregorianCalendar(min.get(Calendar.YEAR), min.get(Calendar.MONTH),
                    min.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());
        }
        if (clearButtonEnabled) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    listener.onBackPressed();
                }
            });
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onBackPressed();
    }
}
