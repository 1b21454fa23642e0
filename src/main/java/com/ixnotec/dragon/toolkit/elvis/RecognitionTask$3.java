package com.ixnotec.dragon.toolkit.elvis;

final class RecognitionTask$3 implements Runnable {
	final AbstractElvis.RecognitionTask task;
	final boolean         silent;

	RecognitionTask$3(final AbstractElvis.RecognitionTask task, final boolean silent) {
		this.task = task;
		this.silent = silent;
	}

	@Override
	public final void run() {
		// The done flag makes stopping a no-op once the task has finished.
		if (!this.task.done) {
			final boolean accepted = this.task.recording ? this.task.elvis.backend.stopRecording()
				: (this.task.streaming || this.task.elvis.backend.setEnabled(this.silent));
			this.task.done = true;
			ElvisResult result = (!this.silent && accepted) ? (this.task.streaming ? this.task.elvis.backend
				.getResult() : this.task.elvis.backend.recognize(this.task.grammar))
				: null;

			if (this.task.streaming) {
				// A streaming result is dropped unless the backend reports it finished.
				if (!this.task.elvis.backend.isFinished()) {
					result = null;
				}
			}
			else {
				this.task.elvis.backend.abort();
			}

			this.task.elvis.scheduleNextTask();
			if (!this.silent) {
				this.task.elvis.handler.post(new RecognitionTask$3$1(this, result));
			}
		}
	}
}
