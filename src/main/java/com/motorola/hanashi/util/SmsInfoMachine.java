package com.motorola.hanashi.util;

import java.util.ArrayList;

/**
 * All state is static, so a new instance made after destroy() sees the same list and the current
 * index, which destroy() empties and resets to zero.
 */
public class SmsInfoMachine {
    // shared list of SmsInfo entries, accessed through a single instance
    private static ArrayList<SmsInfo> mSmsInfoArray = new ArrayList<SmsInfo>();
    private static int mSmsInfoArrayIndex = 0;
    private static SmsInfoMachine instance = null;

    protected SmsInfoMachine() {
    }
    public static SmsInfoMachine getInstance() {
        if(instance == null) {
            instance = new SmsInfoMachine();
        }
        return instance;
    }

    /**
     * Returns false and adds nothing when an entry with an equal contact address is listed; the
     * time is not compared. The position is set to the list size even for a rejected entry. It
     * matches the list index only until an earlier entry is removed.
     */
    public boolean addSmsInfo(SmsInfo smsInfo) {
        boolean isSmsInfoNew = true;
        smsInfo.setSmsInfoPosition(getSmsInfoArraySize());
        // loop thru the list of messages to see if the message
        // we are trying to add exists in the list already
        String newAddress = smsInfo.getContactAddress();
        long newInitialMsgTime = smsInfo.getInitialMessageTime();
        for(int i=0; i<getSmsInfoArraySize(); i++) {
            // if a message from the same contact is already in the list
            // then the message we are trying to add counts as a duplicate
            String currentAddress = getSmsInfoForIndex(i).getContactAddress();
            // we just want to prevent against having 2 of the same sender's message
            if(newAddress.equals(currentAddress)) {
                isSmsInfoNew = false;
                return isSmsInfoNew;
            }
        }
        mSmsInfoArray.add(smsInfo);
        return isSmsInfoNew;
    }

    public void removeSmsInfo(int index) {
        mSmsInfoArray.remove(index);
    }

    public void clearSmsInfo() {
        mSmsInfoArray.clear();
    }

    public int getSmsInfoArraySize() {
        return mSmsInfoArray.size();
    }

    public SmsInfo getSmsInfoForIndex(int index) {
        return mSmsInfoArray.get(index);
    }

    public int getCurrentSmsInfoIndex() {
        return mSmsInfoArrayIndex;
    }

    /**
     * The index only grows; removals do not move it. This throws IndexOutOfBoundsException once
     * the index reaches the list size.
     */
    public SmsInfo getCurrentSmsInfo() {
        return mSmsInfoArray.get(getCurrentSmsInfoIndex());
    }

    public void incrementSmsInfoState() {
        mSmsInfoArrayIndex++;
    }

    public boolean smsInfoArrayIsEmpty() {
        return mSmsInfoArray.isEmpty();
    }

    /**
     * Removes the head entry and shifts the rest down by one; does nothing when the list is empty.
     */
    public void pop() {
        if (getSmsInfoArraySize() > 0) {
            removeSmsInfo(0);
        }
    }

    // _ Force the instance to be destroyed _
    public void destroy() {
        // The current index is reset here along with the list.
        clearSmsInfo();
        mSmsInfoArrayIndex = 0;
        instance = null;
    }

}
