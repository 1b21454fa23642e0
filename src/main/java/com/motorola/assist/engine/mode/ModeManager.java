/*
 * Routes each mode operation to the policy registered for the mode's category and enforces
 * cross-category conflicts. A single process-wide instance is built on first use. Construction
 * reads the category keys from the provider, creates a policy for each known category through
 * ModePolicyFactory, and lets each policy initialise its modes. Each public call reads the mode's
 * model fresh from the provider, pairs it with its category policy and delegates, all under one
 * lock so operations do not interleave. After a transition brings a mode to active, a mapped mode
 * of another category that is still active is moved back to enabled.
 */
package com.motorola.assist.engine.mode;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.CategoryModel;
import com.motorola.assist.provider.ModeModel;
import com.motorola.contextaware.common.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ModeManager {
    private static final String TAG = "ModeManager";

    /**
     * Guarded by sLock; it keeps the context from the first getInstance call for the life of the
     * process.
     */
    private static ModeManager sInstance;

    // When the key mode becomes active, the mapped mode is moved from active to enabled
    private static final Map<String, String> sCrossCategoryModeConflictMap = new HashMap<String, String>();
    static {
        // Only one pair is registered. Activating driving demotes an active home mode, but the
        // reverse is not mapped, so activating home leaves driving alone.
        sCrossCategoryModeConflictMap.put("driving", "home");
    }

    private static final Object sLock = new Object();

    private final Context mContext;

    /**
     * Every public operation holds this lock, so provider reads, policy calls and conflict
     * handling run as one step. Java monitors are reentrant, which lets the two-argument
     * transitionMode call the three-argument one while already holding it.
     */
    private final Object mModeLock = new Object();

    /**
     * Keyed by category key, not mode key. It is filled only during construction, so categories
     * added to the provider later are never registered.
     */
    private final Map<String, AbstractModePolicy> mRegisteredModePolicies = new HashMap<String, AbstractModePolicy>();

    /**
     * The context is used only when the instance is first created; contexts from later callers are
     * ignored. The lock makes the null check and creation atomic, so concurrent first calls build
     * one instance.
     */
    public static final ModeManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new ModeManager(context);
            }
        }
        return sInstance;
    }

    private ModeManager(Context context) {
        mContext = context;
        // Registration queries the provider, so the first getInstance call does that work while
        // holding sLock.
        initialize();
    }

    /**
     * Returns false when the mode key is unknown or its category has no policy; otherwise the
     * policy decides from the model as currently stored.
     */
    public boolean isModeSupported(String modeKey) {
        synchronized (mModeLock) {
            boolean modeSupported = false;
            ModeModelAndPolicy modeModelAndPolicy = getModeModelAndPolicy(modeKey);
            if (modeModelAndPolicy != null) {
                modeSupported = modeModelAndPolicy.modePolicy.isModeSupported(modeModelAndPolicy.modeModel);
            }
            return modeSupported;
        }
    }

    public boolean isAssistContextEventSource(String modeKey) {
        synchronized (mModeLock) {
            boolean assistCtxEvtSource = false;
            ModeModelAndPolicy modeModelAndPolicy = getModeModelAndPolicy(modeKey);
            if (modeModelAndPolicy != null) {
                assistCtxEvtSource = modeModelAndPolicy.modePolicy.isAssistContextEventSource(modeModelAndPolicy.modeModel);
            }
            return assistCtxEvtSource;
        }
    }

    /**
     * The mode key comes from the op context. If the lookup fails, getModeModelAndPolicy logs it
     * and the refresh is silently dropped; the reconfigure, boot and feedback methods below follow
     * the same pattern.
     */
    public void refreshMode(AbstractModeOpContext modeOpContext, Intent modeRefreshIntent) {
        synchronized (mModeLock) {
            ModeModelAndPolicy modeModelAndPolicy = getModeModelAndPolicy(modeOpContext.getModeKey());
            if (modeModelAndPolicy != null) {
                modeModelAndPolicy.modePolicy.refreshMode(modeOpContext, modeModelAndPolicy.modeModel, modeRefreshIntent);
            }
        }
    }

    public void reconfigureMode(String modeKey, Intent modeConfigIntent) {
        synchronized (mModeLock) {
            ModeModelAndPolicy modeModelAndPolicy = getModeModelAndPolicy(modeKey);
            if (modeModelAndPolicy != null) {
                modeModelAndPolicy.modePolicy.reconfigureMode(modeModelAndPolicy.modeModel, modeConfigIntent);
            }
        }
    }

    public void initModeOnBootCompleted(String modeKey) {
        synchronized (mModeLock) {
            ModeModelAndPolicy modeModelAndPolicy = getModeModelAndPolicy(modeKey);
            if (modeModelAndPolicy != null) {
                modeModelAndPolicy.modePolicy.initModeOnBootCompleted(modeModelAndPolicy.modeModel);
            }
        }
    }

    public void transitionMode(AbstractModeOpContext modeOpContext, int nextStatus) {
        synchronized (mModeLock) {
            // Delegates with an empty token as the default.
            transitionMode(modeOpContext, nextStatus, "");
        }
    }

    public void transitionMode(AbstractModeOpContext modeOpContext, int nextStatus, String token) {
        synchronized (mModeLock) {
            ModeModelAndPolicy modeModelAndPolicy = getModeModelAndPolicy(modeOpContext.getModeKey());
            if (modeModelAndPolicy != null) {
                // The status is captured before delegating because it drives both the guard
                // against entering active and the check afterwards for whether the mode actually
                // became active.
                int prevModeStatus = modeModelAndPolicy.modeModel.getStatus();
                // A request for active from any status other than disabled, enabled or paused,
                // such as already active, deactivated or removed, is logged and dropped without
                // calling the policy.
                if (nextStatus == AssistContract.Mode.STATUS_ACTIVE && !canModeTransitionToActive(prevModeStatus)) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Mode: ", modeModelAndPolicy.modeModel.getKey(), " with status ", prevModeStatus,
                                " cannot transition to active");
                    }
                } else {
                    modeModelAndPolicy.modePolicy.transitionMode(modeOpContext, modeModelAndPolicy.modeModel, nextStatus, token);
                    // Conflict handling runs only if the model reports active after the policy
                    // call. If it reports any other status, such as paused, modes of other
                    // categories are left untouched.
                    if (isModeTransitionedToActive(prevModeStatus, modeModelAndPolicy.modeModel.getStatus())) {
                        final String conflictCandidateModeKey = getCrossCategoryConflictCandidate(modeModelAndPolicy.modeModel.getKey());
                        if (conflictCandidateModeKey != null) {
                            // Example: driving moves from enabled to active while home is active,
                            // so home is transitioned to enabled through its own policy.
                            handleCrossCategoryModeConflict(modeOpContext, conflictCandidateModeKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs under the caller's lock. The candidate is looked up fresh, so an unknown or
     * unregistered candidate is only logged. Only a candidate that is active right now is changed,
     * and it gets an empty token. Its policy is called directly, so the guard on entering active
     * and any further conflict lookups are skipped.
     */
    private void handleCrossCategoryModeConflict(AbstractModeOpContext modeOpContext, String conflictCandidateModeKey) {
        ModeModelAndPolicy conflictCandidateModeModelAndPolicy = getModeModelAndPolicy(conflictCandidateModeKey);
        if (conflictCandidateModeModelAndPolicy != null) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Conflict candidate mode: ", conflictCandidateModeModelAndPolicy.modeModel);
            }
            if (conflictCandidateModeModelAndPolicy.modeModel.getStatus() == AssistContract.Mode.STATUS_ACTIVE) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Transition conflict candidate mode: ", conflictCandidateModeKey, ", to enabled status");
                }
                conflictCandidateModeModelAndPolicy.modePolicy.transitionMode(modeOpContext, conflictCandidateModeModelAndPolicy.modeModel,
                        AssistContract.Mode.STATUS_ENABLED, "");
            }
        }
    }

    /**
     * Both checks are needed. The prior status must be one that may become active, so a mode that
     * was already active before the call does not trigger conflict handling again.
     */
    private boolean isModeTransitionedToActive(int prevModeStatus, int currentModeStatus) {
        return canModeTransitionToActive(prevModeStatus) && currentModeStatus == AssistContract.Mode.STATUS_ACTIVE;
    }

    private String getCrossCategoryConflictCandidate(String modeKey) {
        return sCrossCategoryModeConflictMap.get(modeKey);
    }

    private void initialize() {
        synchronized (mModeLock) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Initialize");
            }
            registerModePolicies();
        }
    }

    /**
     * Categories the factory does not know yield null and are skipped, so their modes later fail
     * lookup as unregistered categories.
     */
    private void registerModePolicies() {
        Set<String> categoryKeys = CategoryModel.getKeys(mContext.getContentResolver());
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Register mode policies for: ", categoryKeys);
        }
        for (String categoryKey : categoryKeys) {
            AbstractModePolicy modePolicy = ModePolicyFactory.create(mContext, categoryKey);
            if (modePolicy != null) {
                registerModePolicy(categoryKey, modePolicy);
            }
        }
    }

    private void registerModePolicy(String categoryKey, AbstractModePolicy modePolicy) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Register mode policy: ", categoryKey);
        }
        mRegisteredModePolicies.put(categoryKey, modePolicy);
        // Each policy initialises its modes here, once, during construction.
        modePolicy.initModes();
    }

    /**
     * Builds a new pair on every call without caching, so each operation sees the provider's
     * current row. Returns null, after logging an error, when the mode key is unknown or its
     * category has no registered policy.
     */
    private ModeModelAndPolicy getModeModelAndPolicy(String modeKey) {
        ModeModelAndPolicy modeModelAndPolicy = null;
        ModeModel modeModel = getModeModel(modeKey);
        if (modeModel == null) {
            Logger.e(TAG, "Unknown mode: ", modeKey);
        } else {
            AbstractModePolicy modePolicy = mRegisteredModePolicies.get(modeModel.getCategoryKey());
            if (modePolicy == null) {
                Logger.e(TAG, "Unregistered category: ", modeModel.getCategoryKey(), ", for mode: ", modeKey);
            } else {
                modeModelAndPolicy = new ModeModelAndPolicy(modeModel, modePolicy);
            }
        }
        return modeModelAndPolicy;
    }

    private ModeModel getModeModel(String modeKey) {
        return ModeModel.get(mContext.getContentResolver(), modeKey);
    }

    // Disabled, enabled and paused modes may become active
    private boolean canModeTransitionToActive(int status) {
        return status == AssistContract.Mode.STATUS_DISABLED
                || status == AssistContract.Mode.STATUS_ENABLED
                || status == AssistContract.Mode.STATUS_PAUSED;
    }

    public void sendDeactivateFeedback(String modeKey) {
        synchronized (mModeLock) {
            ModeModelAndPolicy modeModelAndPolicy = getModeModelAndPolicy(modeKey);
            if (modeModelAndPolicy != null) {
                modeModelAndPolicy.modePolicy.sendDeactivateFeedback(modeModelAndPolicy.modeModel);
            }
        }
    }

    /**
     * Short-lived pair returned by getModeModelAndPolicy; the model is the row read at lookup
     * time.
     */
    private static class ModeModelAndPolicy {
        private final ModeModel modeModel;
        private final AbstractModePolicy modePolicy;

        private ModeModelAndPolicy(ModeModel modeModel, AbstractModePolicy modePolicy) {
            this.modeModel = modeModel;
            this.modePolicy = modePolicy;
        }
    }

    static final class ModeStateFactory {
        private ModeStateFactory() {
        }

        /**
         * Creates a new state object on every call. A status outside the six listed constants
         * returns null, which callers must handle.
         */
        static final ModeState create(int modeStatus) {
            ModeState modeState = null;
            switch (modeStatus) {
            case AssistContract.Mode.STATUS_REMOVED:
                modeState = new RemovedModeState();
                break;
            case AssistContract.Mode.STATUS_DISABLED:
                modeState = new DisabledModeState();
                break;
            case AssistContract.Mode.STATUS_ENABLED:
                modeState = new EnabledModeState();
                break;
            case AssistContract.Mode.STATUS_PAUSED:
                modeState = new PausedModeState();
                break;
            case AssistContract.Mode.STATUS_DEACTIVATED:
                modeState = new DeactivatedModeState();
                break;
            case AssistContract.Mode.STATUS_ACTIVE:
                modeState = new ActiveModeState();
                break;
            }
            return modeState;
        }
    }
}
