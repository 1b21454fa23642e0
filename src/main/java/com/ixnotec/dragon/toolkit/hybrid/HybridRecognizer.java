/*
 * Defines the public face of a recognizer built from an elvis recognizer, cloud services, an
 * interpreter for each side's results and a combiner. Callers start recognition with an audio
 * source, a scenario and a listener, may stop or cancel it, and receive either a
 * HybridRecognitionResult or a HybridRecognitionError through the listener.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;

public abstract class HybridRecognizer {

    /**
     * Extends SpeechDetectionListener, so speech-detection callbacks arrive on the same object as
     * the final result or error.
     */
    public interface Listener extends SpeechDetectionListener {
        void onResult(HybridRecognitionResult hybridRecognitionResult);

        void onError(HybridRecognitionError hybridRecognitionError);
    }

    public abstract void cancel();

    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, Listener listener);

    public abstract void stopRecognition();

    /**
     * Passes every argument unchanged to HybridRecognizerImpl and returns it as the abstract type.
     */
    public static HybridRecognizer createHybridRecognizer(ElvisRecognizer elvisRecognizer, CloudServices server, RecognitionInterpreter<ElvisResult> elvisInterpreter, RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter, InterpretedRecognitionCombiner combiner) {
        return new HybridRecognizerImpl(elvisRecognizer, server, elvisInterpreter, cloudInterpreter, combiner);
    }
}
