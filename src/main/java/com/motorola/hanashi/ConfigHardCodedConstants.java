package com.motorola.hanashi;

/* Hard-coded device-specific SKU constants */
public class ConfigHardCodedConstants {
	/** Whether the SKU reads texts by default. true = read, false = don't. */
	public static final boolean HARDCODED_READ_TEXT = true;

	/** Whether the SKU announces callers by default. true = announce, false = don't. */
	public static final boolean HARDCODED_ANNOUNCE_CALLERS = true;

	/** The reply option of the SKU. 0 = none, 1 = quick reply, 2 = custom. (integer)*/
	public static final int HARDCODED_REPLY_OPTION = 2;
}
