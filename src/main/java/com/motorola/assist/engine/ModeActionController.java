/*
 * Keeps modes and their actions in step with app start, boot, opt-in changes and requests to
 * enable or disable an action, reading the stored models through the content resolver and handing
 * state changes to ModeManager and ActionManager. Every mode change goes through
 * transitionModeState, whose ModeActionOpContext forwards onModeStateUpdated back here, and there
 * the new status decides whether the mode's actions are started or stopped. Enabling or disabling
 * one action can in turn move its mode between DISABLED and ENABLED, based on how many of the
 * mode's actions are still in running states. On boot and on opt-in the action pass runs before
 * the mode pass.
 */
package com.motorola.assist.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.assist.engine.action.ActionManager;
import com.motorola.assist.engine.category.CategoryManager;
import com.motorola.assist.engine.loader.DataLoader;
import com.motorola.assist.engine.loader.DataLoaderFactory;
import com.motorola.assist.engine.mode.ModeManager;
import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.CategoryModel;
import com.motorola.assist.provider.DataUpgradeUtils;
import com.motorola.assist.provider.ModeModel;
import com.motorola.contextaware.common.util.Logger;

import java.util.Set;

/**
 * The only state is the context, so every decision re-reads mode and action rows from the provider
 * on each call.
 */
public class ModeActionController {
	private static final String TAG = "ModeActionController";
	/**
	 * Intent actions and extras shared with callers; ModeUpdateReceiver forwards only
	 * ACTION_DEACTIVATE_MODE and ACTION_APP_OPT_IN_CHANGED of these, together with boot completed.
	 */
	public static final String ACTION_REFRESH_MODE = "com.motorola.assist.intent.action.REFRESH_MODE";
	public static final String ACTION_RECONFIGURE_MODE = "com.motorola.assist.intent.action.RECONFIGURE_MODE";
	public static final String ACTION_LOCATION_REMOVED = "com.motorola.assist.intent.action.LOCATION_REMOVED";
	public static final String ACTION_DEACTIVATE_MODE = "com.motorola.assist.intent.action.DEACTIVATE_MODE";
	public static final String ACTION_ENABLE_ACTION = "com.motorola.assist.intent.action.ENABLE_ACTION";
	public static final String ACTION_DISABLE_ACTION = "com.motorola.assist.intent.action.DISABLE_ACTION";
	public static final String ACTION_APP_OPT_IN_CHANGED = "com.motorola.assist.intent.action.APP_OPT_IN_CHANGED";
	public static final String EXTRA_MODE_KEY = "com.motorola.assist.intent.extra.MODE_KEY";
	public static final String EXTRA_INTENT = "com.motorola.assist.intent.extra.INTENT";
	public static final String EXTRA_ACTION_KEY = "com.motorola.assist.intent.extra.ACTION_KEY";
	public static final String EXTRA_OPT_IN_STATE = "com.motorola.assist.intent.extra.OPT_IN_STATE";

	private final Context mContext;

	private static ModeActionController sInstance;

	private ModeActionController(Context context) {
		mContext = context;
	}

	/**
	 * Created lazily under the class lock; the first caller's context is kept, and later calls
	 * ignore their argument.
	 */
	static final synchronized ModeActionController getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ModeActionController(context);
		}
		return sInstance;
	}

	/**
	 * Full setup: runs the data load and category pass, then DataUpgradeUtils.migrateData, whereas
	 * onAppStarted only reloads data.
	 */
	void onAppInit(Intent intent) {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "App init");
		}

		initData();
	}

	void onAppStarted(Intent intent) {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "App started");
		}

		loadJsonData();
	}

	/**
	 * Actions are re-checked for support before modes are re-initialised.
	 */
	void onBootCompleted(Intent intent) {
		initActionsOnBootCompleted();
		initModesOnBootCompleted();
	}

	/**
	 * Feedback is sent before the status change; DEACTIVATED is one of the statuses for which
	 * onModeStateUpdated stops the mode's actions.
	 */
	void deactivateMode(String modeKey) {
		if (TextUtils.isEmpty(modeKey)) {
			Logger.e(TAG, "Cannot deactivate mode for invalid key: ", modeKey);
			return;
		}

		ModeManager modeManager = ModeManager.getInstance(mContext);
		modeManager.sendDeactivateFeedback(modeKey);

		transitionModeState(modeKey, AssistContract.Mode.STATUS_DEACTIVATED);
	}

	/**
	 * Needs both the mode key and the nested intent extra; the op context lets any state update
	 * that comes out of refreshMode reach onModeStateUpdated.
	 */
	void refreshModeState(Intent intent) {
		String modeKey = intent.getStringExtra(EXTRA_MODE_KEY);
		if (TextUtils.isEmpty(modeKey)) {
			Logger.e(TAG, "Cannot refresh mode. Invalid mode: ", modeKey);
			return;
		}

		Intent refreshModeIntent = intent.getParcelableExtra(EXTRA_INTENT);
		if (refreshModeIntent == null) {
			Logger.w(TAG, "Cannot refresh mode, refresh intent extra is null");
			return;
		}

		ModeActionOpContext modeOpContext = new ModeActionOpContext(modeKey,
				this);
		ModeManager modeManager = ModeManager.getInstance(mContext);
		modeManager.refreshMode(modeOpContext, refreshModeIntent);
	}

	/**
	 * No mode key is read: the nested intent is applied to every stored mode except those
	 * ModeManager reports as assist context event sources.
	 */
	void reconfigureMode(Intent intent) {
		Intent reconfigureModeIntent = intent.getParcelableExtra(EXTRA_INTENT);
		if (reconfigureModeIntent == null) {
			Logger.w(TAG, "Cannot reconfigure mode, intent extra is null");
			return;
		}

		ModeManager modeManager = ModeManager.getInstance(mContext);

		ContentResolver resolver = mContext.getContentResolver();
		Set<String> modeKeys = ModeModel.getKeys(resolver);
		for (String modeKey : modeKeys) {
			if (!modeManager.isAssistContextEventSource(modeKey)) {
				reconfigureMode(modeKey, reconfigureModeIntent);
			}
		}
	}

	void onAppOptInChanged(Intent intent) {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "App opt-in changed");
		}

		// A missing extra reads as false, so it is handled as an opt-out.
		boolean optInState = intent.getBooleanExtra(EXTRA_OPT_IN_STATE, false);
		if (optInState) {
			onAppOptIn();
		} else {
			onAppOptOut();
		}
	}

	/**
	 * A missing key is ignored without a log; otherwise actions are disabled before the mode moves
	 * to DISABLED.
	 */
	void onLocationRemoved(Intent intent) {
		Logger.i(TAG, "CE Location Removed");

		String modeKey = intent.getStringExtra(EXTRA_MODE_KEY);
		if (TextUtils.isEmpty(modeKey)) {
			return;
		}

		ActionManager actionManager = ActionManager.getInstance(mContext);
		actionManager.disableActions(modeKey);

		transitionModeState(modeKey, AssistContract.Mode.STATUS_DISABLED);
	}

	/**
	 * Reached through ModeActionOpContext after a transition. ACTIVE starts all of the mode's
	 * actions, the five listed non-running statuses stop them, and any other value is only logged;
	 * for example, deactivateMode leads to DEACTIVATED and therefore stopActions.
	 */
	void onModeStateUpdated(ModeModel modeModel) {
		if (modeModel == null) {
			Logger.e(TAG, "Mode model is null");
			return;
		}

		int modeStatus = modeModel.getStatus();
		Logger.i(TAG, "On mode state updated for: ", modeModel.getKey(),
				", status: ", modeStatus);

		switch (modeStatus) {
		case AssistContract.Mode.STATUS_ACTIVE: {
			ActionManager actionManager = ActionManager.getInstance(mContext);
			actionManager.startActions(modeModel.getKey());

			break;
		}
		case AssistContract.Mode.STATUS_REMOVED:
		case AssistContract.Mode.STATUS_DISABLED:
		case AssistContract.Mode.STATUS_ENABLED:
		case AssistContract.Mode.STATUS_DEACTIVATED:
		case AssistContract.Mode.STATUS_PAUSED: {
			ActionManager actionManager = ActionManager.getInstance(mContext);
			actionManager.stopActions(modeModel.getKey());

			break;
		}
		default: {
			Logger.i(TAG, "Invalid state for mode: ", modeModel.getKey(), ", status: ", modeStatus);
		}
		}
	}

	/**
	 * Guards run in order: the action must exist, its mode must exist and not be REMOVED, and the
	 * action must not already be ACTIVE. The mode follow-up runs only when
	 * ActionManager.enableAction returns true.
	 */
	void enableAction(Intent intent) {
		String actionKey = intent.getStringExtra(EXTRA_ACTION_KEY);
		ActionModel actionModel = ActionModel.get(mContext.getContentResolver(),
				actionKey);
		if (actionModel == null) {
			Logger.e(TAG, "Cannot enable unknown action: ", actionKey);
			return;
		}

		String modeKey = actionModel.getModeKey();
		ModeModel modeModel = ModeModel.get(mContext.getContentResolver(),
				modeKey);
		if (modeModel == null) {
			Logger.e(TAG, "Unknown mode: ", modeKey);
			return;
		}

		int modeStatus = modeModel.getStatus();
		if (modeStatus == AssistContract.Mode.STATUS_REMOVED) {
			Logger.w(TAG, "Cannot enable action: ", actionKey, " for mode: ",
					modeKey, " with mode status: ", modeStatus);
			return;
		}

		int actionStatus = actionModel.getStatus();
		if (actionStatus == AssistContract.Action.STATUS_ACTIVE) {
			Logger.w(TAG, "Cannot enable action: ", actionKey,
					" with action status: ", actionStatus);
			return;
		}

		ActionManager actionManager = ActionManager.getInstance(mContext);
		if (actionManager.enableAction(actionModel)) {
			onEnableActionCompleted(actionModel);
		}
	}

	/**
	 * Unlike enableAction this does not look at the mode; only an action that is already REMOVED
	 * is refused.
	 */
	void disableAction(Intent intent) {
		String actionKey = intent.getStringExtra(EXTRA_ACTION_KEY);
		ActionModel action = ActionModel.get(mContext.getContentResolver(),
				actionKey);
		if (action == null) {
			Logger.e(TAG, "Cannot disable unknown action: ", actionKey);
			return;
		}

		int actionStatus = action.getStatus();
		if (actionStatus == AssistContract.Action.STATUS_REMOVED) {
			Logger.w(TAG, "Cannot disable action: ", actionKey,
					" with action status: ", actionStatus);
			return;
		}

		ActionManager actionManager = ActionManager.getInstance(mContext);
		if (actionManager.disableAction(action)) {
			onDisableActionCompleted(action);
		}
	}

	private void onAppOptIn() {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "App opt-in");
		}

		initActionsOnOptIn();
		initModesOnOptIn();
	}

	/**
	 * Walks every mode in descending priority, marks it REMOVED (which stops its actions through
	 * the callback), then disables and resets its actions; the finally block closes the cursor
	 * even if a step throws.
	 */
	private void onAppOptOut() {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "App opt-out");
		}

		// Only the key column is projected, so column 0 read below is the mode key.
		final String[] projection = { "key" };

		Cursor cursor = queryModes(projection, null, null);
		if (cursor != null) {
			ActionManager actionManager = ActionManager.getInstance(mContext);
			try {
				while (cursor.moveToNext()) {
					String modeKey = cursor.getString(0);
					if (Logger.DEVELOPMENT) {
						Logger.d(TAG, "Opt-out reset mode: ", modeKey);
					}

					transitionModeState(modeKey, AssistContract.Mode.STATUS_REMOVED);

					actionManager.disableActions(modeKey);
					actionManager.resetActions(modeKey);
				}
			} finally {
				cursor.close();
			}
		}
	}

	private void initData() {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Init data");
		}

		// Data is loaded before migration, so migrateData sees the freshly loaded rows.
		loadJsonData();
		DataUpgradeUtils.migrateData(mContext);
	}

	private void loadJsonData() {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Load json data");
		}

		// A null loader skips both the load and the category pass.
		DataLoader dataLoader = DataLoaderFactory.createDefault(mContext);
		if (dataLoader == null) {
			Logger.e(TAG, "Default data loader is null");
			return;
		}

		dataLoader.load();

		// After each successful load every category is asked to move to ENABLED.
		initCategoryStates();
	}

	/**
	 * Active mode: only this action is started now. Disabled mode: an enabled action lifts the
	 * mode to ENABLED. Any other mode status is left as is.
	 */
	private void onEnableActionCompleted(ActionModel actionModel) {
		ModeModel modeModel = getModeModel(actionModel);
		if (modeModel == null) {
			return;
		}

		Logger.i(TAG, "On enable action completed for: ", actionModel.getKey(),
				", mode model: ", modeModel);

		int modeStatus = modeModel.getStatus();
		if (modeStatus == AssistContract.Mode.STATUS_ACTIVE) {
			ActionManager actionManager = ActionManager.getInstance(mContext);
			actionManager.startAction(actionModel);
		} else if (modeStatus == AssistContract.Mode.STATUS_DISABLED) {
			String modeKey = modeModel.getKey();

			transitionModeState(modeKey, AssistContract.Mode.STATUS_ENABLED);
		}
	}

	/**
	 * Runs after ActionManager.disableAction succeeded, so the count below reflects the statuses
	 * that call stored.
	 */
	private void onDisableActionCompleted(ActionModel actionModel) {
		ModeModel modeModel = getModeModel(actionModel);
		if (modeModel == null) {
			return;
		}

		Logger.i(TAG, "On disable action completed for: ",
				actionModel.getKey(), ", mode model: ", modeModel);

		int modeStatus = modeModel.getStatus();
		if (isValidStatusToDisableMode(modeStatus)) {
			String modeKey = modeModel.getKey();
			// Counts the mode's actions still ENABLED, ACTIVE or PAUSED; if another action of the
			// mode is still PAUSED the count is at least 1 and the mode keeps its status, and only
			// a count of 0 moves it to DISABLED.
			String selection = "mode_key = ? AND (status=? OR status=? OR status=?)";
			String[] selectionArgs = new String[] {
					modeKey,
					Integer.toString(AssistContract.Action.STATUS_ENABLED),
					Integer.toString(AssistContract.Action.STATUS_ACTIVE),
					Integer.toString(AssistContract.Action.STATUS_PAUSED) };

			int actionCount = queryActionCount(selection, selectionArgs);
			if (Logger.DEVELOPMENT) {
				Logger.d(TAG, "Actions enabled/active/paused count: ", actionCount);
			}

			if (actionCount == 0) {
				transitionModeState(modeKey, AssistContract.Mode.STATUS_DISABLED);
			}
		}
	}

	private void initCategoryStates() {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Init category states");
		}

		final String[] projection = CategoryModel.PROJECTION;

		Cursor cursor = queryCategories(projection, null, null);
		if (cursor != null) {
			CategoryManager categoryManager = CategoryManager
					.getInstance(mContext);
			try {
				while (cursor.moveToNext()) {
					CategoryModel category = new CategoryModel(cursor);

					// Each category, whatever its stored status, is requested to move to ENABLED.
					categoryManager.transitionCategory(category, AssistContract.Category.STATUS_ENABLED);
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Rows come in _id order; a null cursor is logged and returned as null, and callers then skip
	 * their loop.
	 */
	private Cursor queryCategories(String[] projection, String selection,
			String[] selectionArgs) {
		String order = "_id ASC";

		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(AssistContract.Category.CONTENT_URI, projection,
				selection, selectionArgs, order);

		if (cursor == null) {
			Logger.e(TAG, "Category query cursor is null");
			return null;
		}

		return cursor;
	}

	/**
	 * Passes no intent, so only the disable-then-re-evaluate steps of reconfigureMode run for each
	 * mode.
	 */
	private void initModesOnOptIn() {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Init modes on opt-in");
		}

		ContentResolver resolver = mContext.getContentResolver();
		Set<String> modeKeys = ModeModel.getKeys(resolver);
		for (String modeKey : modeKeys) {
			reconfigureMode(modeKey, null);
		}
	}

	private void initModesOnBootCompleted() {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Init modes on boot completed");
		}

		// The full projection is needed to build a ModeModel from each row.
		final String[] projection = ModeModel.PROJECTION;

		Cursor cursor = queryModes(projection, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					ModeModel modeModel = new ModeModel(cursor);
					initModeOnBootCompleted(modeModel);
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * A mode whose status passes isValidStatusToDisableMode is first dropped to DISABLED, which
	 * stops its actions through the callback; then the optional intent goes to ModeManager, and
	 * finally support decides between REMOVED, DISABLED and ENABLED. A mode already DISABLED or
	 * REMOVED skips the first step.
	 */
	private void reconfigureMode(String modeKey,
			Intent reconfigureModeIntent) {
		ContentResolver resolver = mContext.getContentResolver();
		ModeModel modeModel = ModeModel.get(resolver, modeKey);
		if (modeModel == null) {
			Logger.e(TAG, "Unknown mode: ", modeKey);
			return;
		}

		int modeStatus = modeModel.getStatus();

		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Reconfigure mode for: ", modeKey,
					", mode status: ", modeStatus, ", reconfigure intent: ",
					reconfigureModeIntent);
		}

		if (isValidStatusToDisableMode(modeStatus)) {
			transitionModeState(modeKey, AssistContract.Mode.STATUS_DISABLED);
		}

		// Let the mode handle the reconfigure intent before its support is
		// checked.
		ModeManager modeManager = ModeManager.getInstance(mContext);
		if (reconfigureModeIntent != null) {
			modeManager.reconfigureMode(modeKey, reconfigureModeIntent);
		}

		boolean modeSupported = modeManager.isModeSupported(modeKey);
		updateModeInstalledState(modeKey, modeSupported);
	}

	/**
	 * Supported: ENABLED if at least one action of the mode has status ENABLED, else DISABLED; for
	 * example, 2 enabled actions give ENABLED and 0 give DISABLED. Unsupported: REMOVED. Only
	 * ENABLED actions count here, not ACTIVE or PAUSED ones as in onDisableActionCompleted.
	 */
	private void updateModeInstalledState(String modeKey,
			boolean isModeSupported) {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Update mode installed state: ", modeKey,
					", supported: ", isModeSupported);
		}

		if (TextUtils.isEmpty(modeKey)) {
			Logger.e(TAG, "Cannot update mode state for invalid key: ", modeKey);
			return;
		}

		if (isModeSupported) {
			String selection = "mode_key = ? AND (status =?)";
			String[] selectionArgs = new String[] { modeKey,
					Integer.toString(AssistContract.Action.STATUS_ENABLED) };

			int actionEnabledCount = queryActionCount(selection,
					selectionArgs);
			if (Logger.DEVELOPMENT) {
				Logger.d(TAG, "Update mode installed state for: ", modeKey,
						", actions enabled count: ", actionEnabledCount);
			}

			if (actionEnabledCount == 0) {
				transitionModeState(modeKey, AssistContract.Mode.STATUS_DISABLED);
			} else {
				transitionModeState(modeKey, AssistContract.Mode.STATUS_ENABLED);
			}
		} else {
			transitionModeState(modeKey, AssistContract.Mode.STATUS_REMOVED);
		}
	}

	/**
	 * ENABLED modes are re-initialised as they are; ACTIVE, DEACTIVATED and PAUSED are first reset
	 * to ENABLED, which stops their actions through the callback, and then re-initialised.
	 */
	private void initModeOnBootCompleted(ModeModel modeModel) {
		String modeKey = modeModel.getKey();
		int modeStatus = modeModel.getStatus();
		switch (modeStatus) {
		case AssistContract.Mode.STATUS_ENABLED: {
			ModeManager modeManager = ModeManager.getInstance(mContext);
			modeManager.initModeOnBootCompleted(modeKey);
			break;
		}
		case AssistContract.Mode.STATUS_ACTIVE:
		case AssistContract.Mode.STATUS_DEACTIVATED:
		case AssistContract.Mode.STATUS_PAUSED: {
			transitionModeState(modeKey, AssistContract.Mode.STATUS_ENABLED);
			ModeManager modeManager = ModeManager.getInstance(mContext);
			modeManager.initModeOnBootCompleted(modeKey);
			break;
		}
		// A REMOVED mode is restored only if it is an assist context event source and is now
		// supported; DISABLED and unknown statuses fall to the default branch and get no boot
		// work.
		case AssistContract.Mode.STATUS_REMOVED: {
			ModeManager modeManager = ModeManager.getInstance(mContext);
			boolean isAssistEventSource = modeManager
					.isAssistContextEventSource(modeKey);
			if (isAssistEventSource && modeManager.isModeSupported(modeKey)) {
				updateModeInstalledState(modeKey, true);
			}
			break;
		}
		default: {
			if (Logger.DEVELOPMENT) {
				Logger.d(TAG, "No init for mode: ", modeKey,
						", status: ", modeStatus);
			}
			break;
		}
		}
	}

	/**
	 * Each transition gets a fresh op context bound to this controller, which is how the outcome
	 * comes back to onModeStateUpdated.
	 */
	private void transitionModeState(String modeKey, int newModeStatus) {
		ModeActionOpContext modeOpContext = new ModeActionOpContext(modeKey,
				this);
		ModeManager modeManager = ModeManager.getInstance(mContext);
		modeManager.transitionMode(modeOpContext, newModeStatus);
	}

	private Cursor queryModes(String[] projection, String selection,
			String[] selectionArgs) {
		// Descending priority makes the opt-out and boot loops handle higher-priority modes first.
		String order = "priority DESC";

		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(AssistContract.Mode.CONTENT_URI, projection, selection,
				selectionArgs, order);

		if (cursor == null) {
			Logger.e(TAG, "Mode query cursor is null");
			return null;
		}

		return cursor;
	}

	/**
	 * Returns null, after logging, for an empty mode key or a mode that is not stored; both
	 * callers then do nothing.
	 */
	private ModeModel getModeModel(ActionModel actionModel) {
		String modeKey = actionModel.getModeKey();
		if (TextUtils.isEmpty(modeKey)) {
			Logger.e(TAG, "Invalid mode: ", modeKey, ", for action: ",
					actionModel.getKey());
			return null;
		}

		ModeModel modeModel = ModeModel.get(mContext.getContentResolver(),
				modeKey);
		if (modeModel == null) {
			Logger.e(TAG, "Unknown mode: ", modeKey, ", for action: ",
					actionModel.getKey());
			return null;
		}

		return modeModel;
	}

    /**
     * True for ENABLED, PAUSED, DEACTIVATED and ACTIVE; DISABLED and REMOVED give false, so those
     * modes are not moved to DISABLED again.
     */
    private boolean isValidStatusToDisableMode(int modeStatus) {
        return modeStatus == AssistContract.Mode.STATUS_ENABLED || modeStatus == AssistContract.Mode.STATUS_PAUSED
                || modeStatus == AssistContract.Mode.STATUS_DEACTIVATED
                || modeStatus == AssistContract.Mode.STATUS_ACTIVE;
    }

	private void initActionsOnOptIn() {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Init actions on opt-in");
		}

		initActions();
	}

	private void initActionsOnBootCompleted() {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Init actions on boot completed");
		}

		initActions();
	}

	/**
	 * Every stored action is re-checked for support, whatever its status.
	 */
	private void initActions() {
		final String[] projection = ActionModel.PROJECTION;

		Cursor cursor = queryActions(projection, null, null);
		if (cursor != null) {
			ActionManager actionManager = ActionManager.getInstance(mContext);
			try {
				while (cursor.moveToNext()) {
					ActionModel actionModel = new ActionModel(cursor);

					boolean isActionSupported = actionManager
							.isActionSupported(actionModel);
					updateActionInstalledState(actionModel, isActionSupported);
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Supported: only a REMOVED action changes, and it comes back as DISABLED, not ENABLED.
	 * Unsupported: DISABLED, ENABLED, ACTIVE or PAUSED becomes REMOVED. For example, an ENABLED
	 * action that fails the check ends REMOVED, and once supported again it returns as DISABLED.
	 */
	private void updateActionInstalledState(ActionModel actionModel,
			boolean isActionSupported) {
		int actionStatus = actionModel.getStatus();

		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "Update action installed state for: ",
					actionModel.getKey(), ", status: ", actionStatus,
					", isSupported: ", isActionSupported);
		}

		if (isActionSupported) {
			if (actionStatus == AssistContract.Action.STATUS_REMOVED) {
				transitionActionState(actionModel, AssistContract.Action.STATUS_DISABLED);
			}
		} else if (actionStatus == AssistContract.Action.STATUS_DISABLED
				|| actionStatus == AssistContract.Action.STATUS_ENABLED
				|| actionStatus == AssistContract.Action.STATUS_ACTIVE
				|| actionStatus == AssistContract.Action.STATUS_PAUSED) {
			transitionActionState(actionModel, AssistContract.Action.STATUS_REMOVED);
		}
	}

	private void transitionActionState(ActionModel actionModel, int newActionStatus) {
		ActionManager actionManager = ActionManager.getInstance(mContext);
		actionManager.transitionAction(actionModel, newActionStatus);
	}

	/**
	 * Projects only _id and uses the cursor's row count; a null cursor counts as 0, which callers
	 * treat the same as no matching actions.
	 */
	private int queryActionCount(String selection, String[] selectionArgs) {
		int count = 0;

		final String[] projection = { "_id" };

		Cursor cursor = queryActions(projection, selection, selectionArgs);
		if (cursor != null) {
			try {
				count = cursor.getCount();
			} finally {
				cursor.close();
			}
		}
		return count;
	}

	private Cursor queryActions(String[] projection, String selection,
			String[] selectionArgs) {
		// Rows come in _id order; a null cursor is logged and returned as null.
		String order = "_id ASC";

		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(AssistContract.Action.CONTENT_URI, projection,
				selection, selectionArgs, order);

		if (cursor == null) {
			Logger.e(TAG, "Action query cursor is null");
			return null;
		}

		return cursor;
	}
}
