/*
 * Process-wide singleton that chooses and builds STTHelper implementations. optSTTHelper uses
 * NuanceSTTHelper only when HanashiUtils.isNuanceSTTSupported() is true and the default locale is
 * in NuanceSTTHelper's locale map, and GoogleSTTHelper otherwise. createSTTHelperDefault always
 * asks for NUANCE_STT without those checks. Every path ends in createSTTHelper, which constructs a
 * new helper on each call.
 */
package com.motorola.hanashi.stt;

import android.content.Context;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.util.HanashiUtils;

import java.util.Locale;

public class STTManager {
    private final static String TAG = "STTManager";

    /**
     * Created lazily by getInstance().
     */
    private static STTManager sInstance;

    public final static STTHelperType DEFAULT_STT = STTHelperType.NUANCE_STT;

    public static enum STTHelperType {
        GOOGLE_STT,
        NUANCE_STT
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static final synchronized STTManager getInstance() {
        if (sInstance == null) {
            sInstance = new STTManager();
        }
        return sInstance;
    }

    private STTManager() {
        // singleton
    }

    /**
     * extraErrorMessage reaches only the GoogleSTTHelper constructor; the NUANCE_STT branch
     * ignores it.
     */
    public STTHelper createSTTHelperDefault(final Context appContext,
                                                  final STTHelper.STTHelperListener listener,
                                                  final String extraErrorMessage) {
        return createSTTHelper(DEFAULT_STT, appContext, listener, extraErrorMessage);
    }


    public STTHelper optSTTHelper(final Context context,
            final STTHelper.STTHelperListener listener,
            final String extraErrorMessage) {

        STTHelper helper;
        // The locale is read at call time: with the device on fr_FR the NuanceSTTHelper branch is
        // taken, while fr_BE falls through to GOOGLE_STT.
        if ((HanashiUtils.isNuanceSTTSupported())
                && (NuanceSTTHelper.isLocaleSupported(Locale.getDefault()))) {
            Logger.i(TAG, "Using Nuance STT");
            helper = createSTTHelper(STTHelperType.NUANCE_STT,
                    context,
                    listener, extraErrorMessage);
        } else {
            Logger.i(TAG, "Using Google STT");
            helper = createSTTHelper(STTHelperType.GOOGLE_STT,
                    context,
                    listener, extraErrorMessage);
        }
        return helper;
    }


    /**
     * Returns a new helper on each call and null only from the default branch; a null sttType
     * makes the enum switch throw NullPointerException before any branch runs.
     */
    public STTHelper createSTTHelper(final STTHelperType sttType,
                                     final Context context,
                                     final STTHelper.STTHelperListener listener,
                                     final String extraErrorMessage) {

        STTHelper helper = null;
        Logger.i(TAG, "Create STT helper for: ", sttType);

        switch (sttType) {
            case GOOGLE_STT:
                helper = new GoogleSTTHelper(context,
                        listener,
                        extraErrorMessage);
                break;
            case NUANCE_STT:
                // The constructor starts asynchronous recognizer initialization before this
                // returns.
                helper = new NuanceSTTHelper(context, listener);
                break;
            default:
                Logger.e(TAG, "Invalid STT type: ", sttType);
                break;
        }
        return helper;
    }

}
