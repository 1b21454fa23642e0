/*
 * State object for status 4, reachable only from status 5. It broadcasts the change and rejects
 * every other previous status, so updateModeState leaves the mode unchanged.
 */
package com.motorola.assist.engine.mode;

class DeactivatedModeState extends ModeState {

    protected DeactivatedModeState() {
        super(4);
    }

    @Override
    protected boolean handle(AbstractMode mode, int prevStatus) {
        boolean isHandled = true;

        switch (prevStatus) {
            case 5:
                mode.sendModeChangedIntent(getStatus(), prevStatus);
                break;

            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }
}
