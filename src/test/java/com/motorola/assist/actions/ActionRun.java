package com.motorola.assist.actions;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.assist.AppHost;
import com.motorola.assist.engine.mode.activity.sleep.SleepContextEventUtils;

import java.util.Calendar;

/**
 * What the action tests do around the app beyond the host and the user: the sleep hours that make
 * sleep active, the audio service and its ringer broadcast, and taps on the views of an action
 * on its card.
 */
public final class ActionRun {
    public static final String CONFIG_HOME = "Geofence=Home;Version=1.0";
    public static final String CONFIG_WORK = "Geofence=Work;Version=1.0";

    private ActionRun() {
    }

    /**
     * The user sets the sleep hours from minutes before now to minutes after now, as the sleep
     * card's pickers do.
     */
    public static void sleepHours(int startMinutesFromNow, int endMinutesFromNow) {
        setSleepTime(startMinutesFromNow, SleepContextEventUtils.TimeFrame.START);
        setSleepTime(endMinutesFromNow, SleepContextEventUtils.TimeFrame.END);
        AppHost.settle();
    }

    private static void setSleepTime(int minutesFromNow, SleepContextEventUtils.TimeFrame frame) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutesFromNow);
        SleepContextEventUtils.setTime(AppHost.app(), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), frame);
    }

    public static AudioManager audio() {
        return (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
    }

    /** The audio service's broadcast of a ringer mode change (the last one it made). */
    public static void ringerChanged() {
        AppHost.deliver(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, audio().getRingerMode()));
    }

    /** The user taps the view tagged with an action key (its checkbox or its config button). */
    public static void tapAction(Activity cards, Class<? extends View> type, String actionKey) {
        View view = findTagged(cards.getWindow().getDecorView(), type, actionKey);
        assertNotNull("no " + type.getSimpleName() + " for " + actionKey, view);
        assertTrue(actionKey + " not shown", view.isShown());
        view.performClick();
        AppHost.settle();
    }

    private static View findTagged(View view, Class<? extends View> type, String tag) {
        if (type.isInstance(view) && tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTagged(group.getChildAt(i), type, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
