/*
 * Keeps one shared ordered list of prompt state strings plus a cursor index into it. getInstance
 * lazily creates the single instance and destroy drops it, so the next call starts empty. None of
 * the methods check bounds: the get methods throw on an index out of range, and moving or removing
 * states never adjusts the cursor.
 */
package com.motorola.hanashi.util;

import java.util.ArrayList;

public class FlowMachine {
    private ArrayList<String> mPromptState = new ArrayList<String>();
    private int mCurrentPromptStateIndex = 0;
    private static FlowMachine sInstance = null;

    protected FlowMachine() {
    }

    public static FlowMachine getInstance() {
        if (sInstance == null) {
            sInstance = new FlowMachine();
        }
        return sInstance;
    }

    public void addPromptState(String state) {
        this.mPromptState.add(state);
    }

    public String getCurrentPromptState() {
        return this.mPromptState.get(this.mCurrentPromptStateIndex);
    }

    public void moveToNextPromptState() {
        this.mCurrentPromptStateIndex++;
    }

    public void moveToPreviousPromptState() {
        this.mCurrentPromptStateIndex--;
    }

    public int getCurrentPromptStateIndex() {
        return this.mCurrentPromptStateIndex;
    }

    public void resetPromptState() {
        this.mCurrentPromptStateIndex = 0;
    }

    public String getPromptStateForIndex(int index) {
        return this.mPromptState.get(index);
    }

    /**
     * Returns the first match for duplicates, or -1 when the state is absent.
     */
    public int getIndexForPromptString(String state) {
        return this.mPromptState.indexOf(state);
    }

    /**
     * The int argument selects List.remove(int), which removes by position, not by value.
     */
    public void removePromptStateForIndex(int index) {
        this.mPromptState.remove(index);
    }

    public void moveToPromptStateForIndex(int index) {
        this.mCurrentPromptStateIndex = index;
    }

    public int getPromptStateCount() {
        return this.mPromptState.size();
    }

    public void clearPromptState() {
        this.mPromptState.clear();
        this.mCurrentPromptStateIndex = 0;
    }

    public void destroy() {
        sInstance = null;
    }
}
