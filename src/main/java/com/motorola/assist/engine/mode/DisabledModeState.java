/*
 * State object for status 1. Leaving status 5 broadcasts the change and then calls onModeDisabled.
 * From 0, 2, 3 or 4 it only calls onModeDisabled, with no broadcast. Any other status, including
 * 1, returns false.
 */
package com.motorola.assist.engine.mode;

class DisabledModeState extends ModeState {

    protected DisabledModeState() {
        super(1);
    }

    @Override
    protected boolean handle(AbstractMode mode, int prevStatus) {
        boolean isHandled = true;

        switch (prevStatus) {
            case 5:
                mode.sendModeChangedIntent(getStatus(), prevStatus);
                mode.onModeDisabled();
                break;

            case 0:
            case 2:
            case 3:
            case 4:
                mode.onModeDisabled();
                break;

            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }
}
