/*
 * Holds permission names as string constants in a nested permission class, so code can refer to
 * them without repeating the literal text.
 */
package com.motorola.batterysaverlib;

public final class Manifest {

	public static final class permission {

		public static final String LAUNCH_UI = "com.motorola.contextual.permission.LAUNCH_UI";

		public static final String ENABLE_TALK_TO_ME = "com.motorola.contextaware.permission.ENABLE_TALK_TO_ME";

		public static final String RULE_STATE_GET = "com.motorola.contextual.permission.RULE_STATE_GET";

		public static final String RULE_STATE_SET = "com.motorola.contextual.permission.RULE_STATE_SET";

		public static final String RULE_STATE_REQ = "com.motorola.contextual.permission.RULE_STATE_REQ";

	}
}
