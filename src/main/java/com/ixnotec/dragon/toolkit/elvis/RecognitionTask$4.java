package com.ixnotec.dragon.toolkit.elvis;

final class RecognitionTask$4 implements Runnable {
	final AbstractElvis.RecognitionTask task;
	final short[]         samples;

	RecognitionTask$4(final AbstractElvis.RecognitionTask task, final short[] samples) {
		this.task = task;
		this.samples = samples;
	}

	@Override
	public final void run() {
		// Audio that arrives after the task is done is ignored.
		if (!this.task.done) {
			final int status = this.task.streaming ? this.task.elvis.backend.feedAudio(this.samples) : this.task.elvis.backend
				.processAudio(this.samples);

			// Only status 2 ends the task and fetches a result. Status 0 posts nothing to the
			// handler.
			this.task.done = (status == 2);
			ElvisResult result = this.task.done ? (this.task.streaming ? this.task.elvis.backend.getResult()
				: this.task.elvis.backend.recognize(this.task.grammar)) : null;

			// As on the stop path, a streaming result is dropped unless the backend reports it finished.
			if (this.task.streaming && this.task.done && !this.task.elvis.backend.isFinished()) {
				result = null;
			}

			this.task.elvis.scheduleNextTask();
			if (status != 0) {
				this.task.elvis.handler.post(new RecognitionTask$4$1(this, status, result));
			}
		}
	}
}
