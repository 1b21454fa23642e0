package com.ixnotec.dragon.toolkit.elvis;

/**
 * Reports, on the recognizer's callback thread, the outcome of a recognition that ended because
 * its audio stopped: the end of speech if speech had started, then the result, or an error if
 * there is none.
 */
final class RecognitionTask$3$1 implements Runnable {
	final RecognitionTask$3 stop;
	final ElvisResult       result;

	RecognitionTask$3$1(final RecognitionTask$3 stop, final ElvisResult result) {
		this.stop = stop;
		this.result = result;
	}

	@Override
	public final void run() {
		final AbstractElvis.RecognitionTask task = this.stop.task;
		if (task.cancelled || task.elvis.released) {
			return;
		}
		task.elvis.finishRecognition(task);
		task.endOfSpeech();
		task.deliver(this.result, null);
	}
}
