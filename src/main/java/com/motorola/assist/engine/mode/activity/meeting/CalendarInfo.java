/*
 * Holds one calendar's row id, account name, display name and selected flag; CalendarManager
 * creates each one with selected set to true.
 */
package com.motorola.assist.engine.mode.activity.meeting;

public final class CalendarInfo
{
    public long mId;
    public String mAccount;
    public String mDisplayName;
    public boolean mSelected;

    public CalendarInfo(long id, String displayName, String account, boolean selected)
    {
        mId = id;
        mAccount = account;
        mDisplayName = displayName;
        mSelected = selected;
    }
}
