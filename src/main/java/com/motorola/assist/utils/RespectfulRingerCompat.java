package com.motorola.assist.utils;

import android.content.Context;
import android.media.AudioManager;

import com.motorola.contextaware.common.util.Logger;

import java.lang.reflect.Method;

/**
 * Restores the stock volume UI and volume key handling through AudioManager methods that are
 * looked up by reflection, because they are not part of the public SDK.
 */
public final class RespectfulRingerCompat {

    private static final String TAG = "RespectfulRingerCompat";

    public static void unregister(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // reset custom volume UI (in case it has been set)
        if (am != null) {
            // disable custom volume UI
            try {
                // Any Throwable is caught, so on devices without this method the reset is only
                // logged.
                Method setVolumePanel = AudioManager.class.getMethod("setCustomVolumeUI",
                        String.class, String.class);
                setVolumePanel
                        .invoke(am, context.getPackageName(), DefaultViewFactory.class.getName());
            } catch (Throwable t) {
                Logger.w(TAG, "Failed to disable custom volume UI", t);
            }

            // disable volume key hooks
            try {
                Method overrideKeyEvents = AudioManager.class.getMethod("overrideKeyEvents",
                        String.class, String.class, int[].class);
                // Null targets and an empty key list mean no key events stay overridden.
                overrideKeyEvents.invoke(am, null, null, new int[0]);
            } catch (Throwable t) {
                Logger.w(TAG, "Failed to disable volume key hooks ", t);
            }
        }
    }

    @SuppressWarnings("unused")
    public static class DefaultViewFactory {
        /**
         * The stock volume panel and the audio service are hidden classes that newer Android
         * versions no longer have, so both are reached by name.
         */
        public Object getVolumePanel(Context context, Object service) throws ReflectiveOperationException {
            Class<?> audioService = Class.forName("android.media.AudioService");
            return Class.forName("android.view.VolumePanel")
                    .getConstructor(Context.class, audioService).newInstance(context, service);
        }
    }
}
