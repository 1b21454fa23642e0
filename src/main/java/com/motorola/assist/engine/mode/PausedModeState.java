/*
 * Paused state. Coming from enabled it only accepts the change; coming from active it asks the
 * mode to send its mode-changed intent. Any other previous status returns false.
 */
package com.motorola.assist.engine.mode;

class PausedModeState extends ModeState {
    protected PausedModeState() {
        super(3);
    }

    @Override
    protected boolean handle(AbstractMode mode, int prevModeStatus) {
        boolean handled = true;
        switch (prevModeStatus) {
        case 2: // enabled
            break;
        case 5: // active
            mode.sendModeChangedIntent(getStatus(), prevModeStatus);
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
}
