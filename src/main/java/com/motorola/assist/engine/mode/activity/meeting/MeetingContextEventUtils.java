/*
 * Keeps, in the app's shared preferences, the set of calendar ids excluded from meeting detection,
 * and reads it back to mark or list the calendars that count as meeting calendars.
 * setMeetingCalendarsPref writes the ids of unselected CalendarInfo entries.
 * applyMeetingCalendarsPref and getMeetingCalendarIds read that same key and treat every calendar
 * not in the set as a meeting calendar. Because the excluded ids are what gets stored, a calendar
 * the set does not name is included, and so is every calendar when the key is absent.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.assist.ui.preference.Prefs;
import com.motorola.contextaware.common.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MeetingContextEventUtils {
    private static final String PREF_KEY_NON_MEETING_CALENDARS_CONFIG = "non_meeting_calendars";

    private static final String TAG = "MeetingContextEventUtils";

    private MeetingContextEventUtils() {
    }

    /**
     * Example: calendars 3 (selected) and 7 (unselected) store {"7"}. A null list removes the key
     * and an empty list stores an empty set, and both later read as "exclude nothing".
     */
    public static void setMeetingCalendarsPref(Context context, List<CalendarInfo> allCalendars) {
        if (!(allCalendars == null || allCalendars.isEmpty())) {
            Set<String> nonMeetingCalendarIds = new HashSet();
            Iterator it = allCalendars.iterator();
            while (it.hasNext()) {
                CalendarInfo calInfo = (CalendarInfo) it.next();
                if (!calInfo.mSelected) {
                    // Ids are stored in String.valueOf form, which the readers below use for
                    // matching.
                    nonMeetingCalendarIds.add(String.valueOf(calInfo.mId));
                }
            }
            setPref(context, Pref.NON_MEETING_CALENDARS, nonMeetingCalendarIds);
        } else if (allCalendars == null) {
            setPref(context, Pref.NON_MEETING_CALENDARS, null);
        } else {
            setPref(context, Pref.NON_MEETING_CALENDARS, Collections.emptySet());
        }
    }

    /**
     * Sets mSelected on each entry and returns how many ended up selected; allCalendars must be
     * non-null. Example: stored {"7"} with ids 3, 7 and 9 selects 3 and 9 and returns 2.
     */
    public static int applyMeetingCalendarsPref(Context context, List<CalendarInfo> allCalendars) {
        int selectedCount = 0;
        Set<String> prefNonMeetingCalendarIds = getStringSetPref(context, Pref.NON_MEETING_CALENDARS);
        for (CalendarInfo info : allCalendars) {
            // A missing key (null) selects every calendar.
            if (prefNonMeetingCalendarIds == null || !prefNonMeetingCalendarIds.contains(String.valueOf(info.mId))) {
                info.mSelected = true;
                selectedCount++;
            } else {
                info.mSelected = false;
            }
        }
        return selectedCount;
    }

    /**
     * Builds a new set of meeting calendar ids as strings, by the same rule as
     * applyMeetingCalendarsPref, without touching mSelected.
     */
    public static Set<String> getMeetingCalendarIds(Context context, List<CalendarInfo> allCalendars) {
        Set<String> nonMeetingCalendarIds = getStringSetPref(context, Pref.NON_MEETING_CALENDARS);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "getting pref: " + Pref.NON_MEETING_CALENDARS);
            if (nonMeetingCalendarIds != null) {
                for (String id : nonMeetingCalendarIds) {
                    Logger.d(TAG, "id=" + id);
                }
            }
        }
        Set<String> meetingCalendarIds = new HashSet();
        for (CalendarInfo calInfo : allCalendars) {
            if (nonMeetingCalendarIds == null || !nonMeetingCalendarIds.contains(String.valueOf(calInfo.mId))) {
                meetingCalendarIds.add(String.valueOf(calInfo.mId));
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Meeting calendar: id=", calInfo.mId);
                }
            }
        }
        return meetingCalendarIds;
    }

    /**
     * Gives null when the key was never written or was removed; callers read null as "no calendar
     * excluded".
     */
    private static Set<String> getStringSetPref(Context context, Pref pref) {
        return Prefs.getPreferences(context).getStringSet(pref.prefKey, null);
    }

    private static void setPref(Context context, Pref pref, Set<String> values) {
        SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        // Removing rather than storing an empty set lets readers tell "never configured" from
        // "nothing excluded", though both select every calendar.
        if (values == null) {
            editor.remove(pref.prefKey);
        } else {
            editor.putStringSet(pref.prefKey, values);
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "saving pref: " + pref.prefKey);
                for (String id : values) {
                    Logger.d(TAG, "id=" + id);
                }
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Maps each preference to the key string it is stored under.
     */
    public enum Pref {
        NON_MEETING_CALENDARS("non_meeting_calendars");
        
        public final String prefKey;

        private Pref(String prefKey) {
            this.prefKey = prefKey;
        }
    }
}
