/*
 * Runs ringer action work through the shared action service base class. It passes its simple class
 * name to the base constructor and supplies the RingerAction singleton, built from the application
 * context.
 */
package com.motorola.assist.actions.ringer;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.assist.actions.AbstractActionService;

public class RingerActionService extends AbstractActionService {

    private static final String TAG = "RingerActionService";

    public RingerActionService() {
        super(RingerActionService.class.getSimpleName());
    }

    @Override
    protected AbstractAction getActionInstance() {
        return RingerAction.getInstance(getApplicationContext());
    }

}
