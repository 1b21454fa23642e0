/*
 * Tests the legacy rules provider against the battery saver's rule state. The first test toggles
 * the state with ruleState and reads it back through legacyRuleState. The second sends other
 * queries through the resolver, which all get a null cursor.
 */
package com.motorola.assist.provider;

import static com.motorola.batterysaverlib.BatteryPlatform.RULE_KEY;
import static com.motorola.batterysaverlib.BatteryPlatform.legacyRuleState;
import static com.motorola.batterysaverlib.BatteryPlatform.ruleState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.net.Uri;

import com.motorola.assist.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy rules query answers the battery saver's rule state. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRulesProviderTest {
    /**
     * The legacy rules URI that both tests query.
     */
    private static final Uri RULES = Uri.parse("content://com.motorola.contextual.smartrules2/Rule");

    private final ContentResolver resolver = AppHost.app().getContentResolver();

    @Test
    public void theRuleQueryAnswersTheBatterySaverState() {
        AppHost.install();
        // The state reads 0 after install, then 1 and 0 again, so the answer follows the state
        // both ways.
        assertEquals(0, legacyRuleState());
        ruleState(true);
        assertEquals(1, legacyRuleState());
        ruleState(false);
        assertEquals(0, legacyRuleState());
    }

    @Test
    public void anyOtherQueryGetsNoRows() {
        AppHost.install();
        // Each query differs in one way: an extra Key column, another rule's key, or no selection
        // at all; each gets a null cursor.
        assertNull(resolver.query(RULES, new String[] { "Ena", "Key" }, "Key=?", new String[] { RULE_KEY }, null));
        assertNull(resolver.query(RULES, new String[] { "Ena" }, "Key=?", new String[] { "another.rule" }, null));
        assertNull(resolver.query(RULES, new String[] { "Ena" }, null, null, null));
    }
}
