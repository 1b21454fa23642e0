/*
 * Runs the auto-SMS action as a service: the base class, built with this tag, gets its action from
 * getActionInstance, which returns the shared AutoSmsAction for the application context.
 */
package com.motorola.assist.actions.autosms;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.assist.actions.AbstractActionService;

public class AutoSmsActionService extends AbstractActionService  {
    private static final String TAG = "AutoSmsActionService";

    public AutoSmsActionService() {
        super(TAG);
    }

    @Override
    protected AbstractAction getActionInstance() {
        return AutoSmsAction.getInstance(getApplicationContext());
    }
}
