/*
 * Removed state. Coming from enabled it runs the mode's disable callback and then its remove
 * callback. Coming from disabled, paused, deactivated or active it first sends the mode-changed
 * intent. Any other previous status, including removed, returns false.
 */
package com.motorola.assist.engine.mode;

class RemovedModeState extends ModeState {
    protected RemovedModeState() {
        super(0);
    }

    @Override
    protected boolean handle(AbstractMode mode, int prevModeStatus) {
        boolean handled = true;
        switch (prevModeStatus) {
        case 2: // enabled
            mode.onModeDisabled();
            mode.onModeRemoved();
            break;
        case 1: // disabled
        case 3: // paused
        case 4: // deactivated
        case 5: // active
            mode.sendModeChangedIntent(getStatus(), prevModeStatus);
            mode.onModeDisabled();
            mode.onModeRemoved();
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
}
