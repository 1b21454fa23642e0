package com.ixnotec.dragon.toolkit.elvis;

/**
 * Reports, on the recognizer's callback thread, what the engine said of a chunk of audio: status 1
 * is the start of speech, status 2 the end of the recognition, followed by its result, or an error
 * if there is none.
 */
final class RecognitionTask$4$1 implements Runnable {
	/** The engine heard speech start. */
	static final int STATUS_START_OF_SPEECH = 1;
	/** The engine ended the recognition. */
	static final int STATUS_DONE = 2;

	final RecognitionTask$4 chunk;
	final int               status;
	final ElvisResult       result;

	RecognitionTask$4$1(final RecognitionTask$4 chunk, final int status, final ElvisResult result) {
		this.chunk = chunk;
		this.status = status;
		this.result = result;
	}

	@Override
	public final void run() {
		final AbstractElvis.RecognitionTask task = this.chunk.task;
		if (task.cancelled || task.elvis.released) {
			return;
		}
		if (this.status == STATUS_START_OF_SPEECH) {
			if (!task.speechStarted) {
				task.speechStarted = true;
				if (task.speechListener != null) {
					task.speechListener.onStartOfSpeech();
				}
			}
		}
		else if (this.status == STATUS_DONE) {
			task.elvis.finishRecognition(task);
			task.endOfSpeech();
			task.deliver(this.result, null);
		}
	}
}
