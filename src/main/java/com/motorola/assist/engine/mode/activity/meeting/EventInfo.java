/*
 * Holds one calendar instance for meeting mode: instance row id, parent event id, begin and end
 * times in epoch milliseconds, and title, read through getters.
 */
package com.motorola.assist.engine.mode.activity.meeting;

public class EventInfo
{
    private long mId;
    private long mEventId;
    private long mBeginTime;
    private long mEndTime;
    private String mTitle;

    /**
     * The argument order differs from the field order: the event id comes after the two times.
     */
    public EventInfo(final long id, final long beginTime, final long endTime, final long eventId, final String title)
    {
        mId = id;
        mBeginTime = beginTime;
        mEndTime = endTime;
        mEventId = eventId;
        mTitle = title;
    }

    public long getId()
    {
        return mId;
    }

    public long getBeginTime()
    {
        return mBeginTime;
    }

    public long getEndTime()
    {
        return mEndTime;
    }

    public long getEventId()
    {
        return mEventId;
    }

    public String getTitle()
    {
        return mTitle;
    }

}
