/*
 * Declares the per-mode getters that return resource ids or keys for a mode's screens;
 * ViewModelFactory picks the concrete subclass.
 */
package com.motorola.assist.ui.viewmodels;

/**
 * Class that provides an abstraction of the data required to be
 * displayed for each specific mode.
 *
 */
public abstract class AbstractViewModel {

    public abstract int getHeaderImageRes();

    public abstract int getHeaderImageInactiveRes();

    public abstract int getHeaderTextRes();

    public abstract int getHeader2TextRes();

    public abstract int getCardInfoHeaderTextRes();

    public abstract int getCardInfoBodyTextRes();

    public abstract int getMenuDeactivateTextRes();

    /**
     * Like the other int getters, implementations return a string resource id.
     */
    public abstract int getDeactivateModeMessage();

    public abstract String getInfoDialogPrefKey();

    public abstract String getModeCategory();

    public abstract int getLocationOffTitleRes();

    public abstract int getLocationOffSummaryRes();

    public abstract int getLocationSetMessageRes();

    /**
     * Implementations return 0 when a mode has no such message.
     */
    public abstract int getLocationChangeMessageRes();
}
