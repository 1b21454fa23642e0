/*
 * Shows two buttons with the stored start and end times of a sleep time frame, and lets the user
 * change each one through a time-picker dialog. On creation the view inflates its layout, reads
 * both times from SleepContextEventUtils into two Calendars and formats them into the button
 * labels. Tapping a button opens a dialog seeded from the matching Calendar. Confirming writes the
 * chosen time back through SleepContextEventUtils, then updates that Calendar and label, so the
 * next dialog opens at the new value.
 */
package com.motorola.assist.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.motorola.assist.engine.mode.activity.sleep.SleepContextEventUtils;
import com.motorola.assist.engine.mode.activity.sleep.SleepContextEventUtils.TimeFrame;
import com.motorola.hanashi.R;

import java.util.Calendar;
import java.util.HashMap;

public class TimePickerView extends LinearLayout {

    private Button mStartTimeButton;
    /**
     * Only the hour and minute are set from storage; the date part is the day the Calendar was
     * created, which the time-only format never shows.
     */
    private Calendar mStartTime;
    private Button mEndTimeButton;
    private Calendar mEndTime;

    /**
     * Last dialog opened from each button, kept so that a later tap can cancel it before opening a
     * new one; null until the first tap.
     */
    AlertDialog mStartTimePickerDialog;
    AlertDialog mEndTimePickerDialog;

    public TimePickerView(Context context) {
        super(context);
        initView();
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Called by both constructors; it fills the button and Calendar fields that the click
     * listeners and updateButtonText rely on.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this LinearLayout (third argument true) is what lets
        // findViewById below find the two buttons.
        inflater.inflate(R.layout.time_picker_view, this, true);

        mStartTimeButton = (Button) findViewById(R.id.start_time);
        mEndTimeButton = (Button) findViewById(R.id.end_time);

        // getTime returns a map keyed by the frame's hour and minute keys; both keys must be
        // present, since a missing one unboxes null into int and throws.
        HashMap<String, Integer> times = SleepContextEventUtils.getTime(getContext(),
                TimeFrame.START);
        final int startHour = times.get(TimeFrame.START.getHourKey());
        final int startMin = times.get(TimeFrame.START.getMinuteKey());

        HashMap<String, Integer> endTimes = SleepContextEventUtils.getTime(getContext(),
                TimeFrame.END);
        final int endHour = endTimes.get(TimeFrame.END.getHourKey());
        final int endMin = endTimes.get(TimeFrame.END.getMinuteKey());

        mStartTime = Calendar.getInstance();
        mStartTime.set(Calendar.HOUR_OF_DAY, startHour);
        mStartTime.set(Calendar.MINUTE, startMin);

        mEndTime = Calendar.getInstance();
        mEndTime.set(Calendar.HOUR_OF_DAY, endHour);
        mEndTime.set(Calendar.MINUTE, endMin);

        String startTimeText = getTimeAsString(mStartTime);
        String endTimeText = getTimeAsString(mEndTime);

        mStartTimeButton.setText(startTimeText);
        mEndTimeButton.setText(endTimeText);

        // The 24-hour setting is read once here and captured by both listeners, so a change to the
        // system setting only shows after the view is created again.
        final boolean is24Hour = DateFormat.is24HourFormat(getContext());
        mStartTimeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final TimePicker startTimePicker = new TimePicker(getContext());
                startTimePicker.setIs24HourView(is24Hour);
                startTimePicker.setCurrentHour(mStartTime.get(Calendar.HOUR_OF_DAY));
                startTimePicker.setCurrentMinute(mStartTime.get(Calendar.MINUTE));
                // Cancels the dialog from an earlier tap of this button, if any, so only one start
                // picker is tracked at a time; the end picker has its own field.
                dismissTimePicker(mStartTimePickerDialog); //dismiss any existing timepickers

                // Only a positive button is set, so closing the dialog any other way leaves both
                // storage and the label unchanged.
                mStartTimePickerDialog = new AlertDialog.Builder(getContext())
                        .setView(startTimePicker)
                        .setTitle(getContext().getString(R.string.card_view_time_picker_title))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing focus lets the picker commit a value still being typed
                                // before getCurrentHour and getCurrentMinute read it.
                                startTimePicker.clearFocus();
                                int hour = startTimePicker.getCurrentHour();
                                int minute = startTimePicker.getCurrentMinute();
                                // Storage is written first, and updateButtonText then changes only
                                // the in-memory Calendar and label; for example, picking 22:30
                                // stores 22 and 30 for START and shows the label in the locale's
                                // format, such as 10:30 PM in 12-hour mode.
                                SleepContextEventUtils.setTime(getContext(), hour, minute,
                                        TimeFrame.START);
                                updateButtonText(hour, minute, TimeFrame.START);
                            }
                        }).create();
                mStartTimePickerDialog.show();
            }
        });

        mEndTimeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final TimePicker endTimePicker = new TimePicker(getContext());
                endTimePicker.setIs24HourView(is24Hour);
                endTimePicker.setCurrentHour(mEndTime.get(Calendar.HOUR_OF_DAY));
                endTimePicker.setCurrentMinute(mEndTime.get(Calendar.MINUTE));

                dismissTimePicker(mEndTimePickerDialog); //dismiss any existing timepickers

                mEndTimePickerDialog = new AlertDialog.Builder(getContext()).setView(endTimePicker)
                        .setTitle(getContext().getString(R.string.card_view_time_picker_title))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                endTimePicker.clearFocus();
                                int hour = endTimePicker.getCurrentHour();
                                int minute = endTimePicker.getCurrentMinute();
                                SleepContextEventUtils.setTime(getContext(), hour, minute,
                                        TimeFrame.END);
                                updateButtonText(hour, minute, TimeFrame.END);
                            }
                        }).create();
                mEndTimePickerDialog.show();
            }
        });
    }

    /**
     * A null dialog means the button has not been tapped yet, so there is nothing to close.
     */
    private void dismissTimePicker(AlertDialog dlg) {
        if(dlg != null) {
            dlg.cancel();
        }
    }

    /**
     * Any type other than END selects the start Calendar, while the label choice treats any type
     * other than START as the end; this class only passes START and END, so both choices agree.
     */
    private void updateButtonText(int hour, int minute, TimeFrame type) {
        Calendar c = mStartTime;
        if (TimeFrame.END.equals(type)) {
            c = mEndTime;
        }

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        final String time = getTimeAsString(c);
        if (TimeFrame.START.equals(type)) {
            mStartTimeButton.setText(time);
        } else {
            mEndTimeButton.setText(time);
        }
    }

    /**
     * Uses the user's time format from android.text.format.DateFormat, so the label follows the
     * 12- or 24-hour preference and the locale; the format is fetched again on every call.
     */
    private String getTimeAsString(Calendar c) {
        final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
        return timeFormat.format(c.getTime());
    }
}
