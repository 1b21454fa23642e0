/*
 * Reads Android system properties through the hidden android.os.SystemProperties class. The static
 * block looks up its static get(String, String) once by reflection, and get() calls it. When
 * either the lookup or the call fails, the error is logged and get() returns defaultValue.
 */
package com.motorola.hanashi.util;

import com.motorola.contextaware.common.util.Logger;

import java.lang.reflect.Method;

// SystemProperties class to
// "workaround" the hidden class android.os.SystemProperties
public class SystemProperties {

    private static final String TAG = "SystemProperties";

    private static final String SYSTEM_PROPERTIES_CLASS_NAME = "android.os.SystemProperties";
    private static final String GET_METHOD_NAME = "get";

    /**
     * Stays null if the static lookup failed, and get() checks for that before each call.
     */
    private static Method sGetMethod;

    static {
        try {
            Class<?> systemProperties = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
            sGetMethod = systemProperties.getDeclaredMethod(GET_METHOD_NAME, new Class[]{String.class, String.class});
        } catch (Throwable t) {
            Logger.w(TAG, "Error initializing class: ", t);
        }
    }

    private SystemProperties() {
    }

    public static final String get(String key, String defaultValue) {

        if (sGetMethod != null) {
            // The receiver is null because the looked-up get method is static.
            try {
                // Invoke method with "key" as the first argument
                return (String) sGetMethod.invoke(null, new Object[] {key, defaultValue}); 
            } catch (Throwable t) {
                Logger.w(TAG, "Error invoking get method: ", t);
            }
        }
        return defaultValue;
    }
}
