/*
 * Carries one mode key to ModeManager's transition and refresh calls and forwards each
 * onModeStateUpdated back to the ModeActionController that created it.
 */
package com.motorola.assist.engine;

import com.motorola.assist.engine.mode.AbstractModeOpContext;
import com.motorola.assist.provider.ModeModel;

/**
 * Provides context for mode action state transitions.
 */
class ModeActionOpContext extends AbstractModeOpContext {
	private final ModeActionController mController;

	ModeActionOpContext(String modeKey, ModeActionController controller) {
		super(modeKey);
		mController = controller;
	}

	@Override
	protected void onModeStateUpdated(ModeModel modeModel) {
		mController.onModeStateUpdated(modeModel);
	}
}
