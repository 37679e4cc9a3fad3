/*
 * Builds date strings that cover the whole of today or yesterday, and keeps three independent
 * pairs of date and time picker dialogs (history, reports, task) on one shared instance. The
 * string helpers are static and read the device clock on each call. Each picker pair must first be
 * built by its init method, which stores the caller's listeners and seeds both dialogs with the
 * current date and time. Until then the matching show methods display nothing. Every date picker
 * show call also resets the selectable years so that they start at the current year.
 */
package com.valvivel.appUtils;

import android.support.v4.app.FragmentActivity;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;

public class DateUtil {
    /**
     * All three time pickers use this fragment tag, and all three date pickers share
     * DATE_PICKER_TAG, so dialogs of one kind appear under a single tag in the fragment manager.
     */
    private static final String TIME_PICKER_TAG = "timepicker";
    private static final String DATE_PICKER_TAG = "datepicker";

    private static DateUtil instance = null;
    /**
     * Upper bound passed to setYearRange each time a date picker is shown; the lower bound is the
     * current year at that moment.
     */
    private static int END_YEAR = 2028;

    private TimePickerDialog historyTimePickerDialog;
    private DatePickerDialog historyDatePickerDialog;

    private TimePickerDialog reportsTimePickerDialog;
    private DatePickerDialog reportsDatePickerDialog;

    private TimePickerDialog taskTimePickerDialog;
    private DatePickerDialog taskDatePickerDialog;

    private DateUtil() {
    }

    /**
     * Creates the single instance on the first call; dialogs built by an init call stay in its
     * fields for later show calls.
     */
    public static DateUtil getInstance() {
        if (instance == null) {
            instance = new DateUtil();
        }
        return instance;
    }

    /**
     * Builds a year-month-day string for today with a fixed time: 00:00:01 when isStart is true,
     * 23:59:58 otherwise. Calendar counts months from 0, so one is added before padding: for
     * March, MONTH is 2, becomes 3 and is written 03, while the day of month is written as
     * Calendar returns it.
     */
    public static String getTodayDate(boolean isStart) {

        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;


        String startDate = calendar.get(Calendar.YEAR) + "-" + getNumberFormat(month) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " 00:00:01";
        String endDate = calendar.get(Calendar.YEAR) + "-" + getNumberFormat(month) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " 23:59:58";

        if (!isStart) {
            startDate = endDate;
        }


        return startDate;
    }

    /**
     * Same format as getTodayDate but for the previous day; adding -1 to DAY_OF_MONTH lets
     * Calendar roll back across month and year ends, so the day before the first of a month gives
     * the previous month's last day.
     */
    public static String getYesterdayDate(boolean isStart) {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int month = calendar.get(Calendar.MONTH) + 1;


        String startDate = calendar.get(Calendar.YEAR) + "-" + getNumberFormat(month) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " 00:00:01";
        String endDate = calendar.get(Calendar.YEAR) + "-" + getNumberFormat(month) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " 23:59:58";

        if (!isStart) {
            startDate = endDate;
        }

        return startDate;
    }

    /**
     * Pads values up to 9 to two digits: 7 gives 07, 12 gives 12. In this class it formats only
     * the month.
     */
    public static String getNumberFormat(int number) {
        if (number <= 9)
            return "0" + number;
        else
            return number + "";
    }

    /*		Show History DateTime Picker Start		*/

    public void initHistoryDateTimePickerDialog(DatePickerDialog.OnDateSetListener historyDateSetListener, TimePickerDialog.OnTimeSetListener historyTimeSetListener) {
        // Reads the clock once so both dialogs open on the same instant; calling init again
        // replaces both dialogs and their listeners.
        Calendar calendar = Calendar.getInstance();
        historyDatePickerDialog = DatePickerDialog.newInstance(historyDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        historyTimePickerDialog = TimePickerDialog.newInstance(historyTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) , false, false);
    }

    /**
     * Does nothing until initHistoryDateTimePickerDialog has run. The year range is recomputed on
     * every show, so its start moves with the current year.
     */
    public void showHistoryDatePicker(FragmentActivity fragmentActivity) {
        Calendar calendar = Calendar.getInstance();
        if (historyDatePickerDialog != null) {
            historyDatePickerDialog.setYearRange(calendar.get(Calendar.YEAR), END_YEAR);
            historyDatePickerDialog.show(fragmentActivity.getSupportFragmentManager(), DATE_PICKER_TAG);
        }
    }

    /**
     * Shows the time picker built by the init call, or nothing if init has not run; a time picker
     * has no year range to update.
     */
    public void showHistoryTimePicker(FragmentActivity fragmentActivity) {
        if (historyTimePickerDialog != null) {
            historyTimePickerDialog.show(fragmentActivity.getSupportFragmentManager(), TIME_PICKER_TAG);
        }
    }
    /*		Show History DateTime Picker Finish		*/


     /*		Show Reports DateTime Picker Start		*/

    public void initReportsDateTimePickerDialog(DatePickerDialog.OnDateSetListener reportsDateSetListener, TimePickerDialog.OnTimeSetListener reportsTimeSetListener) {
        // Same steps as the history pair, but stored in separate fields so the reports listeners
        // stay independent of the other two pairs.
        Calendar calendar = Calendar.getInstance();
        reportsDatePickerDialog = DatePickerDialog.newInstance(reportsDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        reportsTimePickerDialog = TimePickerDialog.newInstance(reportsTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) , false, false);
    }

    public void showReportsDatePicker(FragmentActivity fragmentActivity) {
        Calendar calendar = Calendar.getInstance();
        if (reportsDatePickerDialog != null) {
            reportsDatePickerDialog.setYearRange(calendar.get(Calendar.YEAR), END_YEAR);
            reportsDatePickerDialog.show(fragmentActivity.getSupportFragmentManager(), DATE_PICKER_TAG);
        }
    }

    public void showReportsTimePicker(FragmentActivity fragmentActivity) {
        if (reportsTimePickerDialog != null) {
            reportsTimePickerDialog.show(fragmentActivity.getSupportFragmentManager(), TIME_PICKER_TAG);
        }
    }
    /*		Show Reports DateTime Picker Finish		*/

    /*		Add Task TimePicker Dialog Start		*/
    public void initTaskTimePickerDialog(DatePickerDialog.OnDateSetListener taskDateSetListener, TimePickerDialog.OnTimeSetListener taskTimeSetListener) {
        Calendar calendar = Calendar.getInstance();
        // Same steps as the history and reports pairs, kept in the task fields with the task
        // listeners.
        taskDatePickerDialog = DatePickerDialog.newInstance(taskDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        taskTimePickerDialog = TimePickerDialog.newInstance(taskTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) , false, false);
    }

    public void showTaskDatePicker(FragmentActivity fragmentActivity) {
        Calendar calendar = Calendar.getInstance();
        if (taskDatePickerDialog != null) {
            taskDatePickerDialog.setYearRange(calendar.get(Calendar.YEAR), END_YEAR);
            taskDatePickerDialog.show(fragmentActivity.getSupportFragmentManager(), DATE_PICKER_TAG);
        }
    }

    public void showTaskTimePicker(FragmentActivity fragmentActivity) {
        if (taskTimePickerDialog != null) {
            taskTimePickerDialog.show(fragmentActivity.getSupportFragmentManager(), TIME_PICKER_TAG);
        }
    }
    /*		Add Task TimePicker Dialog Finish		*/

}
