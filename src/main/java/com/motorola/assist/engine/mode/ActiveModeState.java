/*
 * State object for status 5. The move is allowed only from status 1, 2 or 3, and then broadcasts
 * the change; from any other status, including 5 itself, handle returns false.
 */
package com.motorola.assist.engine.mode;

class ActiveModeState extends ModeState {

    protected ActiveModeState() {
        super(5);
    }

    @Override
    protected boolean handle(AbstractMode mode, int prevStatus) {
        boolean isHandled = true;

        switch (prevStatus) {
            case 1:
            case 2:
            case 3:
                mode.sendModeChangedIntent(getStatus(), prevStatus);
                break;

            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }
}
