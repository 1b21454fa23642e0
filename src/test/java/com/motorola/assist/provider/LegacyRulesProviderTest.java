package com.motorola.assist.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.assist.engine.EngineRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the legacy rules query answers the battery saver's rule state. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRulesProviderTest {
    private static final Uri RULES = Uri.parse("content://com.motorola.contextual.smartrules2/Rule");
    private static final String RULE_KEY = "com.motorola.smartactions.low_battery.action.1";

    private final ContentResolver resolver = EngineRun.app().getContentResolver();

    @Test
    public void theRuleQueryAnswersTheBatterySaverState() {
        EngineRun.start();
        assertEquals(0, enabled());
        ruleState(true);
        assertEquals(1, enabled());
        ruleState(false);
        assertEquals(0, enabled());
    }

    @Test
    public void anyOtherQueryGetsNoRows() {
        EngineRun.start();
        assertNull(resolver.query(RULES, new String[] { "Ena", "Key" }, "Key=?", new String[] { RULE_KEY }, null));
        assertNull(resolver.query(RULES, new String[] { "Ena" }, "Key=?", new String[] { "another.rule" }, null));
        assertNull(resolver.query(RULES, new String[] { "Ena" }, null, null, null));
    }

    /** The rules app turns the low-battery rule on or off. */
    private static void ruleState(boolean enable) {
        Intent intent = new Intent("com.motorola.contextual.smartrules.rulestate");
        intent.putExtra("com.motorola.contextual.smartrules.changedrule", RULE_KEY);
        intent.putExtra(enable ? "com.motorola.contextual.smartrules2.enablerule"
                : "com.motorola.contextual.smartrules2.disablerule", true);
        EngineRun.deliver(intent);
    }

    private int enabled() {
        try (Cursor c = resolver.query(RULES, new String[] { "Ena" }, "Key=?", new String[] { RULE_KEY }, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
