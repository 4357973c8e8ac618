/*
 * Runs a full-screen date picker built from three NumberPickers and returns the chosen date to the
 * caller as "yyyy-MM-dd", or as "MM-dd" when no year is chosen. Year value 1909 is a "no year"
 * entry shown as "----"; when the intent sets fromTimeCapsule that entry is left out and years
 * start at 1910. One listener, shared by all three pickers, fits the day range to the selected
 * month through the shared Calendar. It then calls isToday to stop months and days after today.
 * The start value comes from the "dob" extra, or today's date if that is missing or cannot be
 * parsed.
 */
package com.cyreren.tmark.widget;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;

import com.cyreren.tmark.AbstractFullscreenActivity;
import com.cyreren.tmark.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CustomDatePicker extends AbstractFullscreenActivity {

    private NumberPicker date;
    private NumberPicker month;
    private NumberPicker year;
    /**
     * Shared with the listener and isToday: the listener sets it to the first of the selected
     * month, and isToday reads its day count, so it is only valid after the listener has run.
     */
    private Calendar cal = Calendar.getInstance();
    private int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * One-based, to match the month picker's 1..12 values rather than Calendar's 0..11.
     */
    private int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
    private int currentDate = Calendar.getInstance().get(Calendar.DATE);
    private String[] months;
    private String[] years;
    private NumberPicker.OnValueChangeListener listener;
    private String dob;

    public static final int REQUEST_CODE = 10;

    /**
     * On screens denser than 500 dpi, each picker is enlarged by 15% and given 25px of bottom
     * padding; other screens are left unchanged.
     */
    private void setNumberPickerScale(List<NumberPicker> listOfPickers) {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d("TEST1234", "Screen DPI: " + metrics.densityDpi);

        if(metrics.densityDpi > 500) {
            for(NumberPicker np : listOfPickers) {
                np.setScaleX((float) 1.15);
                np.setScaleY((float) 1.15);
                np.setPadding(0,0,0,25);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.date_picker);

        boolean fromTimeCapsule = getIntent()
                .getBooleanExtra("fromTimeCapsule", false);

        date = (NumberPicker) findViewById(R.id.date);
        month = (NumberPicker) findViewById(R.id.month);
        year = (NumberPicker) findViewById(R.id.year);

        List<NumberPicker> pickerList = new ArrayList<NumberPicker>();
        pickerList.add(year);
        pickerList.add(date);
        pickerList.add(month);

        setNumberPickerScale(pickerList);
        pickerList.clear();

        // Reads all three pickers whatever changed, e.g. year 2023 and month 2 give a calendar of
        // 2023-02-01 and a day maximum of 28, while the "----" year maps to 1904 and gives 29.
        listener = new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // the "no year" entry uses a leap year so that Feb 29 stays selectable
                if (year.getValue() == 1909) {
                    cal.set(Calendar.YEAR, 1904);
                } else {
                    cal.set(Calendar.YEAR, year.getValue());
                }

                cal.set(Calendar.MONTH, month.getValue() - 1);
                // Resetting the day to 1 keeps a lenient rollover away: a held day of 31 combined
                // with February would otherwise normalize into March.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // If the current day is above the new maximum, the picker lowers it to fit.
                date.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                isToday();
            }
        };

        months = new String[12];

        for (int i = 0; i < months.length; i++) {

            Calendar month = Calendar.getInstance();

            month.set(Calendar.MONTH, i);
            // Day 1 keeps short months from rolling over, e.g. setting month 1 (February) on the
            // 31st would give March's name.
            month.set(Calendar.DAY_OF_MONTH, 1);

            months[i] = month.getDisplayName(Calendar.MONTH,
                    Calendar.LONG, getResources().getConfiguration().locale);
        }

        if(fromTimeCapsule) {
            year.setMinValue(1910);
            // One entry per year from 1910 to the current year, e.g. 115 entries when the current
            // year is 2024.
            years = new String[currentYear - 1910 + 1];

            for (int i = 0; i < years.length; i++) {
                years[i] = String.valueOf(year.getMinValue() + i);
            }
        } else {
            year.setMinValue(1909);
            // One slot more than the years 1910..current so that index 0 holds the "----" entry
            // for value 1909, and index i holds 1909 + i.
            years = new String[currentYear - 1909 + 1];
            years[0] = "----";

            for (int i = 1; i < years.length; i++) {
                years[i] = String.valueOf(year.getMinValue() + i);
            }
        }

        date.setMinValue(1);
        date.setMaxValue(31);
        // Blocking descendant focus keeps the inline text field from taking focus, so values
        // change only by scrolling.
        date.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        date.setOnValueChangedListener(listener);

        month.setMinValue(1);
        month.setMaxValue(12);
        month.setDisplayedValues(months);
        month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        month.setOnValueChangedListener(listener);

        year.setMaxValue(currentYear);
        year.setDisplayedValues(years);
        year.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        year.setOnValueChangedListener(listener);

        try {

            // A missing extra leaves dob null, and the length check then throws; that exception,
            // like a parse error, drops into the today fallback below.
            dob = getIntent().getStringExtra("dob");

            // Shorter than 9 characters means the "MM-dd" form, e.g. "02-29" gives month 2, day 29
            // and the no-year entry; otherwise "yyyy-MM-dd", e.g. "1985-07-04".
            if (dob.length() < 9) {
                // date without year ("MM-dd")
                year.setValue(1909);
                this.month.setValue(Integer.parseInt(dob.substring(0, 2)));
                this.date.setValue(Integer.parseInt(dob.substring(3, 5)));

            } else {
                year.setValue(Integer.parseInt(dob.substring(0, 4)));
                month.setValue(Integer.parseInt(dob.substring(5, 7)));
                date.setValue(Integer.parseInt(dob.substring(8, 10)));
            }
        } catch (Exception e) {
            // This local shadows the field and only supplies today's values.
            Calendar cal = Calendar.getInstance();
            date.setValue(cal.get(Calendar.DATE));
            month.setValue((cal.get(Calendar.MONTH) + 1));
            year.setValue(cal.get(Calendar.YEAR));
        }

        // Calling setValue in code does not notify the listener, so it is run once by hand to
        // apply the day maximum and today's limits to the starting values.
        listener.onValueChange(year, year.getValue(), year.getValue());

    }

    /**
     * For example, if today is 2024-05-10, choosing 2024 allows months 1..5, and choosing May then
     * allows days 1..10; any other year restores 12 months and the calendar's day count.
     */
    private void isToday() {
        if (year.getValue() == currentYear) {
            month.setMaxValue(currentMonth);
            if (month.getValue() == currentMonth) {
                date.setMaxValue(currentDate);
            } else {
                date.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        } else {
            month.setMaxValue(12);
            date.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Builds the same format that onCreate parses from "dob", with a zero-padded month and day:
     * year 1990, March 7 gives "1990-03-07", and the no-year entry gives "03-07".
     */
    public void ok(View view) {

        String selectedYear = String.valueOf(year.getValue()) + "-";

        if (selectedYear.equals("1909-"))
            selectedYear = "";

        Intent intent = new Intent();
        intent.putExtra("date", selectedYear + String.format("%02d", month.getValue()) + "-"
                + String.format("%02d", date.getValue()));

        setResult(RESULT_OK, intent);
        finish();
    }

    public void cancel(View view) {
        setResult(RESULT_CANCELED);
        onBackPressed();
    }
}
