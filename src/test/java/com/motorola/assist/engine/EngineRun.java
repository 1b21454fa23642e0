package com.motorola.assist.engine;

import com.motorola.assist.AppHost;
import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.utils.ActionHelper;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The engine's side of a run: actions ticked and unticked as their card asks the engine, the
 * states the engine keeps, and the local clock the engine reads.
 */
public final class EngineRun {
    private static final TimeZone ZONE = TimeZone.getDefault();

    private EngineRun() {
    }

    /**
     * The device's local clock reads this time of day (to the minute). The hours the engine reads
     * are local ones: a zone that puts local time there stands in for the hours passing, as the
     * test can't move the clock the engine reads.
     */
    public static void clockAt(int hour, int minute) {
        long utcMinute = System.currentTimeMillis() / 60000L % 1440L;
        long offset = Math.floorMod(hour * 60L + minute - utcMinute, 1440L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000L), "clock"));
    }

    /** Puts the device's zone back. */
    public static void restoreClock() {
        TimeZone.setDefault(ZONE);
    }

    /** Ticks or unticks an action, as its card does: the card asks the engine. */
    public static void enable(String actionKey) {
        ActionHelper.enableAction(AppHost.app(), actionKey);
        AppHost.settle();
    }

    public static void disable(String actionKey) {
        ActionHelper.disableAction(AppHost.app(), actionKey);
        AppHost.settle();
    }

    public static int modeStatus(String modeKey) {
        return ModeModel.get(AppHost.app().getContentResolver(), modeKey).getStatus();
    }

    public static String modeToken(String modeKey) {
        return ModeModel.get(AppHost.app().getContentResolver(), modeKey).getToken();
    }

    public static int actionStatus(String actionKey) {
        return ActionModel.get(AppHost.app().getContentResolver(), actionKey).getStatus();
    }
}
