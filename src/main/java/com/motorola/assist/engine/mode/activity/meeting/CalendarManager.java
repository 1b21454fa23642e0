/*
 * Reads the calendars the user owns and their current meeting instances from the Android calendar
 * provider, and works out when the next recheck should run. getOngoingEvents lists the owned
 * calendars and narrows them to the meeting calendar ids from MeetingContextEventUtils. It then
 * queries instances in the next 24 hours, with one placeholder per id, and keeps those that are in
 * progress and count as meetings. While scanning, isValidOngoingEvent lowers mNextCheckTime to the
 * nearest future begin or end time, so getNextCheckTime is meaningful only after getOngoingEvents
 * has run. The single instance is shared through getInstance.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;

import com.motorola.contextaware.common.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CalendarManager implements MeetingModeConsts
{
    private static final int INDEX_CALENDAR_ID = 0;
    private static final int INDEX_CALENDAR_ACCOUNT_NAME = 1;
    private static final int INDEX_CALENDAR_DISPLAY_NAME = 2;

    private static final int INDEX_ATTENDEES_RELATIONSHIP = 0;
    private static final int INDEX_ATTENDEES_STATUS = 1;
    private static final int INDEX_ATTENDEES_EMAIL = 2;

    private static final int INDEX_INSTANCE_ID = 0;
    private static final int INDEX_INSTANCE_BEGIN = 1;
    private static final int INDEX_INSTANCE_END = 2;
    private static final int INDEX_INSTANCE_EVENT_ID = 3;
    private static final int INDEX_INSTANCE_CALENDAR_ID = 4;
    private static final int INDEX_INSTANCE_TITLE = 5;
    private static final int INDEX_INSTANCE_SELF_ATTENDEE_STATUS = 6;
    private static final int INDEX_INSTANCE_IS_ORGANIZER = 7;

    /**
     * Access level 700 is CalendarContract's owner level, so only visible calendars that the
     * account owns are listed.
     */
    private static final String SELECT_OWNER_CALENDAR = "visible=1 AND (calendar_access_level=700)";
    /**
     * Drops all-day events and any instance lasting a full day or longer; a 25-hour instance, for
     * example, has end-begin of 90000000 and is excluded.
     */
    private static final String SELECT_NO_ALL_DAY_EVENTS = "allDay=0 AND (end-begin) < 86400000"; // milliseconds in a day = 86400000
    /**
     * Keeps instances whose event is not deleted, not cancelled and not marked free. Status 2 is
     * the canceled status and a null status passes; availability 1 is free.
     */
    private static final String SELECT_CONFIRMED_BUSY_EVENTS = "deleted!=1 AND (eventStatus IS NULL OR eventStatus!=2) AND (availability!=1)";
    private static final String WHERE_ATTENDEE_EVENT_ID = "event_id=?";
    /**
     * Single-placeholder clause that buildWhereListString repeats once per calendar id.
     */
    private static final String WHERE_INSTANCE_CALENDAR_ID = "calendar_id=?";
    private static final String SORT_ORDER_INSTANCE = "begin ASC, end ASC";

    /**
     * Column order must match the INDEX_CALENDAR_* constants, because rows are read by position.
     */
    private static final String[] PROJECTION_CALENDAR = new String[]
    {
            "_id",
            "account_name",
            "calendar_displayName"
    };

    private static final String[] PROJECTION_ATTENDEES = new String[]
    {
            "attendeeRelationship",
            "attendeeStatus",
            "attendeeEmail"
    };

    /**
     * Read by position through INDEX_INSTANCE_*; reordering these columns means updating those
     * indexes too.
     */
    private static final String[] PROJECTION_INSTANCES = new String[]
    {
            "_id",
            "begin",
            "end",
            "event_id",
            "calendar_id",
            "title",
            "selfAttendeeStatus",
            "isOrganizer"
    };

    private static CalendarManager sInstance = null;

    private static final Object sLock = new Object();

    private final Context mContext;

    /**
     * Earliest upcoming begin or end time seen in the latest scan, in epoch milliseconds. It is
     * reset to now plus one day at the start of each scan that has meeting calendars, and stays 0
     * until the first such scan.
     */
    private long mNextCheckTime;

    /**
     * Creates the single instance lazily under sLock and binds it to the application context;
     * later calls ignore their argument.
     */
    public static final CalendarManager getInstance(final Context context)
    {
        synchronized (sLock)
        {
            if (sInstance == null)
            {
                sInstance = new CalendarManager(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    private CalendarManager(final Context context)
    {
        mContext = context;
    }

    /**
     * Returns every owned, visible calendar as a CalendarInfo marked selected. A null cursor or
     * any thrown error yields whatever was collected so far, possibly an empty list, and never
     * null.
     */
    public List<CalendarInfo> queryCalendarList()
    {
        final List<CalendarInfo> calendars = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            cursor = mContext.getContentResolver().query(
                    Calendars.CONTENT_URI,
                    PROJECTION_CALENDAR,
                    SELECT_OWNER_CALENDAR,
                    null, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    final long calendarId = cursor.getLong(INDEX_CALENDAR_ID);
                    final String calendarDisplayName = cursor.getString(INDEX_CALENDAR_DISPLAY_NAME);
                    final String calendarAccount = cursor.getString(INDEX_CALENDAR_ACCOUNT_NAME);
                    calendars.add(new CalendarInfo(calendarId, calendarDisplayName, calendarAccount, true));

                    if (Logger.DEVELOPMENT)
                    {
                        Logger.d("MeetingMode", "Found calendar, id : ", calendarId, ", name: ", calendarDisplayName, ", account: ", calendarAccount);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            Logger.e("MeetingMode", ex, " Error querying calendar list");
        }
        finally
        {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return calendars;

    }
    /**
     * Lists in-progress meeting instances from the meeting calendars, ordered by begin and then
     * end. It returns an immutable empty list when no meeting calendar ids are found, and
     * otherwise a mutable list, which may be empty if the query fails.
     */
    List<EventInfo> getOngoingEvents()
    {
        List<EventInfo> instances = Collections.emptyList();

        List<CalendarInfo> calendarList = queryCalendarList();

        // The full owned list is passed in and only the ids returned here are queried; a null or
        // empty result means there is nothing to check.
        final Set<String> calendarIds = MeetingContextEventUtils.getMeetingCalendarIds(mContext, calendarList);

        // Inside this branch mNextCheckTime is reset before any row is scanned, so each row can
        // only move it earlier. When the branch is skipped, the value from the previous scan is
        // left as it was.
        if ((calendarIds != null) && (!calendarIds.isEmpty()))
        {
            // Check for ongoing events every day if no future entry found
            mNextCheckTime = System.currentTimeMillis() + 86400000L;
            final List<EventInfo> tempEventsList = new ArrayList<>();
            instances = tempEventsList;
            // The window runs from now to 24 hours ahead, and the provider expands recurring
            // events into instances for it. Instances that are not in progress still help pick the
            // next check time.
            final long startTime = System.currentTimeMillis();
            final long endTime = startTime + 86400000L;
            final Uri contentUri = Instances.CONTENT_URI
                    .buildUpon()
                    .appendPath(Long.toString(startTime))
                    .appendPath(Long.toString(endTime))
                    .build();

            final String individualSelect = SELECT_CONFIRMED_BUSY_EVENTS + " AND (" + SELECT_NO_ALL_DAY_EVENTS + ")";

            // With ids {3, 7} the selection ends in " (calendar_id=? OR calendar_id=?)".
            final String whereCalendarIdIn = buildWhereListString(WHERE_INSTANCE_CALENDAR_ID, calendarIds);
            final String instancesSelection = individualSelect + " AND " + whereCalendarIdIn;
            // The args come from the same set as the placeholders, so their counts always match;
            // order does not matter because every placeholder tests the same column.
            final String[] instancesSelectionArgs = calendarIds.toArray(new String[calendarIds.size()]);

            Cursor cursor = null;
            try
            {
                cursor = mContext.getContentResolver().query(
                        contentUri,
                        PROJECTION_INSTANCES,
                        instancesSelection,
                        instancesSelectionArgs,
                        SORT_ORDER_INSTANCE);

                if (cursor != null)
                {

                    while (cursor.moveToNext())
                    {
                        final long eventId = cursor.getLong(INDEX_INSTANCE_EVENT_ID);
                        final long begin = cursor.getLong(INDEX_INSTANCE_BEGIN);
                        final long end = cursor.getLong(INDEX_INSTANCE_END);

                        if (Logger.DEVELOPMENT)
                        {
                            final long attendeeStatus = cursor.getLong(INDEX_INSTANCE_SELF_ATTENDEE_STATUS);
                            final long isOrganizer = cursor.getLong(INDEX_INSTANCE_IS_ORGANIZER);
                            Logger.d("MeetingMode", "Get ongoing events["
                                    + cursor.getPosition()
                                    + "] calendarId="
                                    + cursor.getLong(INDEX_INSTANCE_CALENDAR_ID)
                                    + " eventId=" + eventId
                                    + " begin=" + begin
                                    + " end=" + end
                                    + " attendee status : "
                                    + attendeeStatus
                                    + " isOrganizer:"
                                    + isOrganizer
                                    + " title=" + cursor.getString(INDEX_INSTANCE_TITLE));
                        }

                        // Called for every row, not only the ones in progress, because it also
                        // updates mNextCheckTime; isOrganizer is stored as 1 for true.
                        final boolean isValidOnGoingEvent = isValidOngoingEvent(
                                eventId,
                                begin,
                                end,
                                cursor.getLong(INDEX_INSTANCE_SELF_ATTENDEE_STATUS),
                                (cursor.getLong(INDEX_INSTANCE_IS_ORGANIZER) == 1));

                        if (isValidOnGoingEvent)
                        {
                            // EventInfo receives the instance row id as its id and the event id
                            // separately; the instance id later forms the mode token.
                            final long id = cursor.getLong(INDEX_INSTANCE_ID);
                            final String title = cursor.getString(INDEX_INSTANCE_TITLE);
                            tempEventsList.add(new EventInfo(id, begin, end, eventId, title));
                            if (Logger.DEVELOPMENT)
                            {
                                Logger.d("MeetingMode", "Event added in list id: " + eventId + " title=" + title);
                            }
                        }
                    }
                }
            }
            catch (Throwable ex)
            {
                Logger.e("MeetingMode", ex, " Error getting ongoing calendar events");
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else
        {
            Logger.w("MeetingMode", "Cannot get ongoing events for empty calendar ids");
        }

        return instances;
    }

    long getNextCheckTime()
    {
        return mNextCheckTime;
    }

    /**
     * Builds a parenthesized OR chain of the token, repeated once per list element and ignoring
     * the element values, which are bound as selection arguments instead. For two elements and
     * token "calendar_id=?" the result is " (calendar_id=? OR calendar_id=?)". An empty list would
     * give " ()", which getOngoingEvents avoids by checking for emptiness first.
     */
    private String buildWhereListString(final String token, final Collection<String> list)
    {
        final StringBuilder sb = new StringBuilder(" (");
        boolean add = false;
        for (int i = 0, listSize = list.size(); i < listSize; i++)
        {
            if (add)
            {
                sb.append(" OR ");
            }
            final String whereCalendarId = token;
            sb.append(whereCalendarId);
            add = true;
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Reports whether the instance is in progress now and is a meeting. As a side effect it pulls
     * mNextCheckTime down to this instance's begin or end if either lies in the future and is
     * sooner. Example: at 10:00 with mNextCheckTime at 10:00 the next day, an instance 10:30–11:00
     * sets it to 10:30, and a later row 09:00–10:15 sets it to 10:15.
     */
    private boolean isValidOngoingEvent(
            final long eventId,
            final long begin,
            final long end,
            final long attendeeSelfStatus,
            final boolean isOrganizer)
    {
        // Filter events currently ongoing
        final long currentTime = System.currentTimeMillis();
        boolean rc = false;
        // Begin is inclusive and end is exclusive, so an instance ending exactly now is no longer
        // ongoing; the attendee lookup runs only for instances that pass this time test.
        if (begin <= currentTime && end > currentTime)
        {
            rc = isMeetingEvent(eventId, attendeeSelfStatus, isOrganizer);
        }

        // Copy next check point time (used to reschedule next instance retrieve)
        if (begin > currentTime)
        {
            if (begin < mNextCheckTime)
            {
                mNextCheckTime = begin;
            }
        }
        if (end > currentTime)
        {
            if (end < mNextCheckTime)
            {
                mNextCheckTime = end;
            }
        }

        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "New Next check time : " + mNextCheckTime);
        }

        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "isValidOnGoingEvent id: " + eventId + " valid: " + rc + " currenttime:" + currentTime);
        }
        return rc;
    }

    /**
     * A meeting is one the user accepted, or one the user organizes with no other guests. The ||
     * short-circuits, so the attendee query in hasGuests runs only when the status is not accepted
     * and the user is the organizer.
     */
    private boolean isMeetingEvent(final long eventId, final long attendeeSelfStatus, final boolean isOrganizer)
    {
        // User confirmed to attend then it's ongoing
        final boolean rc = (attendeeSelfStatus == Attendees.ATTENDEE_STATUS_ACCEPTED)
                // or user is organizer and there is no guests
                || (isOrganizer && !hasGuests(eventId));
        return rc;
    }

    /**
     * Queries the event's attendees and returns true for two or more rows, or for one row whose
     * relationship is not organizer; no rows gives false. If the query throws before any row is
     * read, false is returned.
     */
    private boolean hasGuests(final long eventId)
    {
        Cursor c = null;
        boolean rc = false;
        try
        {
            c = mContext.getContentResolver().query(
                    Attendees.CONTENT_URI,
                    PROJECTION_ATTENDEES,
                    WHERE_ATTENDEE_EVENT_ID,
                    new String[] {
                        Long.toString(eventId)
                    },
                    null);

            if (c != null)
            {
                if (c.moveToNext())
                {
                    rc = true;
                    // Only the first row is inspected, and it is the only row when the count is 1.
                    if (c.getCount() == 1)
                    {
                        // if the only attendee is organizer, then it has no guests
                        final int relationShip = c.getInt(INDEX_ATTENDEES_RELATIONSHIP);
                        rc = (relationShip != Attendees.RELATIONSHIP_ORGANIZER);
                    }
                }

                if (Logger.DEVELOPMENT)
                {
                    Logger.d("MeetingMode", "hasGuests count : " + c.getCount());
                }
            }
        }
        catch (Exception e)
        {
            Logger.e("MeetingMode", "Couldn't get attendee info : " + e.toString());
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "hasGuests " + rc);
        }
        return rc;
    }
}
