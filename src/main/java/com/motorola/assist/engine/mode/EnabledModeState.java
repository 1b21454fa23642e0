/*
 * State object for status 2. From 0 or 1 it first calls onModeEnabled and then broadcasts. From 5
 * it only broadcasts, and from 3 or 4 it accepts with no side effect. From 2 or any other status,
 * handle returns false.
 */
package com.motorola.assist.engine.mode;

class EnabledModeState extends ModeState {

    protected EnabledModeState() {
        super(2);
    }

    @Override
    protected boolean handle(AbstractMode mode, int prevStatus) {
        boolean isHandled = true;

        switch (prevStatus) {
            case 5:
                mode.sendModeChangedIntent(getStatus(), prevStatus);
                break;

            case 0:
            case 1:
                mode.onModeEnabled();
                mode.sendModeChangedIntent(getStatus(), prevStatus);
                break;

            case 3:
            case 4:
                // Do nothing
                break;

            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }
}
