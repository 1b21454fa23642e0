/*
 * Holds one message record: a contact address, the message text, an initial time, a position and a
 * latest time, with a getter and setter for each except the latest time. The constructor and
 * reset() put the same four fields back to empty strings and -1.
 */
package com.motorola.hanashi.util;

public class SmsInfo {
    String mContactAddress;
    long mInitialMessageTime;
    String mMessage;
    int mPosition;
    long mLatestMessageTime;

    public SmsInfo() {
        mContactAddress = "";
        mMessage = "";
        mInitialMessageTime = -1;
        mPosition = -1;
    }

    public String getContactAddress() {
        return mContactAddress;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getInitialMessageTime() {
        return mInitialMessageTime;
    }

    public int getSmsInfoPosition() {
        return mPosition;
    }

    public void setContactAddress(String newContactAddress) {
        mContactAddress = newContactAddress;
    }

    public void setMessage(String newMessage) {
        mMessage = newMessage;
    }

    public void setInitialMessageTime(long newMessageTime) {
        mInitialMessageTime = newMessageTime;
    }

    public void setSmsInfoPosition(int newPosition) {
        mPosition = newPosition;
    }

    /**
     * The address and message text themselves never appear in the output. Each slot prints "empty"
     * when its field is empty and nothing otherwise, while the time and the position print as
     * numbers.
     */
    @Override
    public String toString() {
        String addr = "";
        String msg = "";

        // isEmpty() needs a non-null string; the constructor and reset() supply empty strings.
        if (mContactAddress.isEmpty()) {
            addr += "empty";
        }
        if (mMessage.isEmpty()) {
            msg += "empty";
        }

        return "address: " + addr + " message: " + msg + " initial msg time: " + mInitialMessageTime + " position: " + mPosition;
    }

    public void reset() {
        mContactAddress = "";
        mMessage = "";
        mInitialMessageTime = -1;
        mPosition = -1;
    }
}
