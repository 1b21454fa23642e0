/*
 * Abstract base for per-device settings: it keeps the device model name and supplies default
 * feature flags and a resource id that device-specific subclasses may override.
 */
package com.motorola.assist.device;

import com.motorola.hanashi.R;

/** Configuration per device type.
 *
 */
public abstract class DeviceConfig {
    private final String mModelName;
    
    /**
     * Constructor.
     * @param modelName The model name (device name).
     */
    protected DeviceConfig(String modelName) {
        mModelName = modelName;
    }
    
    public String getModelName() {
        return mModelName;
    }
    
    //
    // Default settings
    //
    
    public boolean isDriveModeSupportedDefault() {
        return true;
    }
    
    public boolean isTalkToMeSupportedDefault() {
        return true;
    }
    
    /**
     * Resource id of the generic "sent by" text for meeting-mode auto SMS; subclasses can return a
     * device-specific string.
     */
    public int getMeetingModeAutoSmsSentByResId() {
        return R.string.autosms_sent_by_moto_generic;
    }
    
    public boolean isWhatsNewSupportedDefault() {
        return false;
    }
}
