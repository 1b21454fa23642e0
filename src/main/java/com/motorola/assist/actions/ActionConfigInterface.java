package com.motorola.assist.actions;

/**
 * Notifies of a modification of action configuration.
 */
public interface ActionConfigInterface {
    /**
     * Called after an action's configuration has been modified.
     */
    public void onConfigChanged();
}
