/*
 * Shows a date picker dialog that opens on today and is limited to 29 days either side of it, then
 * writes the chosen date into the date_selected TextView of the host activity as year/MM/dd. The
 * dialog's theme follows the stored IsInDarkMode setting and falls back to the system night mode
 * when that key is absent.
 */
package app.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import pure.developer.jamau.bible.R;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Below Android 10 this returns false, so older devices default to the light theme.
     */
    private boolean isDarkMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, dayOfMonth);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        // A stored value wins; the system night mode supplies the value only when the key is
        // missing.
        boolean isDark = sharedPreferences.getBoolean("IsInDarkMode", isDarkMode());
        if (isDark) {
            datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, this, year, month, dayOfMonth);
        }
        // Allow dates up to 29 days after today
        calendar.add(Calendar.DAY_OF_MONTH, 29);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMaxDate(calendar.getTimeInMillis());

        // Allow dates down to 29 days before today
        calendar.add(Calendar.DAY_OF_MONTH, -58);
        datePicker.setMinDate(calendar.getTimeInMillis());
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the date chosen by the user
        month += 1; //getMonth return 0 for january... 11 for december
        // Month and day are zero-padded to two digits, so month index 2 and day 7 give /03/07
        // after the year.
        String monthString = month + "";
        if (month < 10) {
            monthString = "0" + month;
        }
        String dayString = day + "";
        if (day < 10) {
            dayString = "0" + day;
        }
        String date = year + "/" + monthString + "/" + dayString;
        TextView tv = getActivity().findViewById(R.id.date_selected);
        tv.setText(date);
    }
}
