package com.motorola.assist.external;

import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: DISABLE_TTM_MODES turns both talk-to-me actions off. */
@RunWith(RobolectricTestRunner.class)
public class ModesDisableBroadcastReceiverTest {
    private static final String TALK_TO_ME_DRIVING = "com.motorola.hanashi.talktome.driving";
    private static final String TALK_TO_ME_HOME = "com.motorola.hanashi.talktome.home";
    private static final String RESUME_MUSIC = "com.motorola.assist.actions.resumemusic.driving";

    @Test
    public void disableTtmModesTurnsOffBothTalkToMeActions() {
        AppHost.install();
        User.optIn();
        EngineRun.enable(TALK_TO_ME_DRIVING);
        EngineRun.enable(RESUME_MUSIC);
        EngineRun.enable(TALK_TO_ME_HOME);

        AppHost.deliver(new Intent("android.intent.action.DISABLE_TTM_MODES"));
        assertEquals(1, actionStatus(TALK_TO_ME_DRIVING));
        assertEquals(1, actionStatus(TALK_TO_ME_HOME));
        assertEquals(1, modeStatus("home"));
        assertEquals("driving keeps its music action", 2, modeStatus("driving"));
        assertEquals(2, actionStatus(RESUME_MUSIC));
    }
}
