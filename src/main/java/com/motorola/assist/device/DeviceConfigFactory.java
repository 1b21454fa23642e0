/*
 * Picks one DeviceConfig subclass for the running device by matching substrings in Build.DEVICE
 * and caches it as a process-wide singleton. getInstance creates the config on its first call
 * through createDeviceConfig, and every later call returns the same object. The nested subclasses
 * keep the constructor private, so this factory is the only place they are built. Only the Moto X
 * config changes a default, which is the meeting-mode SMS string.
 */
package com.motorola.assist.device;

import android.os.Build;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

/** Factory to get the DeviceConfig instance based on the current running device.
 *
 */
public class DeviceConfigFactory {
    private static final String TAG = "DeviceConfigFactory";
    
    private static interface MotoDevices {
        public static final String MOTO_X_FAMILY = "ghost";
        public static final String DVX_FAMILY = "peregrine";
        public static final String DVX_UMTS_FAMILY = "falcon_umts";
        public static final String ELX_FAMILY = "condor";
        public static final String DVX_BIG_FAMILY = "titan";
    }
    
    /**
     * Cached result, guarded by the class lock through the synchronized getInstance; it stays null
     * until the first call.
     */
    private static DeviceConfig sInstance;
    
    /** Not instantiable. */
    private DeviceConfigFactory() {
    }
    
    /**
     * Get the configuration based on the model name, created on first use.
     * The model name is taken from android.os.Build.DEVICE property.
     * @return The current model device configuration.
     */
    public final static synchronized DeviceConfig getInstance() {
        //Lazy initialization
        if (sInstance == null) {
            // Because the device name is read once here, later calls keep returning this config.
            sInstance = createDeviceConfig();
        }
        return sInstance;
    }
    
    private final static DeviceConfig createDeviceConfig() {
        final String deviceName = Build.DEVICE;
        
        if (Logger.DEVELOPMENT) Logger.d(TAG, "Create device config for: ", deviceName);
        
        // Matching uses contains, and the first branch that matches wins, so the order of checks
        // matters. For example "ghost_retail" gives Moto X, "falcon_umts" gives Dvx, and a name
        // matching no family falls back to DefaultDeviceConfig.
        if (deviceName.contains(MotoDevices.MOTO_X_FAMILY)) {
            return new MotoxDeviceConfig(deviceName);
        } else if (deviceName.contains(MotoDevices.DVX_FAMILY) ||
                deviceName.contains(MotoDevices.DVX_BIG_FAMILY) ||
                deviceName.contains(MotoDevices.DVX_UMTS_FAMILY)) {
            return new DvxDeviceConfig(deviceName);
        } else if (deviceName.contains(MotoDevices.ELX_FAMILY)) {
            return new ElxDeviceConfig(deviceName);
        } else {
            //fallback
            return new DefaultDeviceConfig(deviceName);
        }
    }
    
    /**
     * The only subclass that overrides a default: it swaps in the Moto X text for meeting-mode
     * auto SMS.
     */
    private static class MotoxDeviceConfig extends DeviceConfig {
        private MotoxDeviceConfig(String modelName) {
            super(modelName);
        }
        
        @Override
        public int getMeetingModeAutoSmsSentByResId() {
            return R.string.autosms_sent_by_moto_x;
        }
        
    }
    
    private static class ElxDeviceConfig extends DeviceConfig {
        private ElxDeviceConfig(String modelName) {
            super(modelName);
        }
        
    }
    
    private static class DvxDeviceConfig extends DeviceConfig {
        private DvxDeviceConfig(String modelName) {
            super(modelName);
        }
    }
    
    private static class DefaultDeviceConfig extends DeviceConfig {
        private DefaultDeviceConfig(String modelName) {
            super(modelName);
        }
    }
}
