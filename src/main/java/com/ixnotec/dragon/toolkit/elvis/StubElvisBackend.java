/*
 * Implements ElvisBackend without any recognizer behind it: most methods return fixed values, and
 * one recording flag links startRecording, stopRecording and setEnabled to processAudio. After
 * startRecording, processAudio returns 1; after stopRecording or setEnabled, it returns 2 until
 * recording starts again. Grammar loading and recognize hand back new empty objects, while
 * getResult returns null.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;
import java.util.List;

final class StubElvisBackend implements ElvisBackend
{
    /**
     * Set by startRecording and cleared by stopRecording and setEnabled; only processAudio reads
     * it.
     */
    private boolean active;
    
    @Override
    public final int feedAudio(final short[] samples) {
        return 0;
    }
    
    @Override
    public final int processAudio(final short[] samples) {
        // Reads the array length first, so a null buffer throws before the flag is checked.
        Logger.info(this, "Recorded " + samples.length + " shorts");
        if (this.active) {
            return 1;
        }
        return 2;
    }
    
    @Override
    public final boolean activateWord(final String s, final String s2, final String s3) {
        return false;
    }
    
    @Override
    public final int addGrammarWord(final String s, final String s2, final String s3, final int n) {
        return 0;
    }
    
    @Override
    public final int addSlot(final WordSlot slot) {
        return 0;
    }
    
    @Override
    public final int startRecognition(final String s, final int n, final int n2, final boolean b, final boolean b2) {
        return 0;
    }
    
    @Override
    public final int addWord(final Word word) {
        return 0;
    }
    
    @Override
    public final int addWordToGrammar(final String slotId, final Word word, final boolean lastWord) {
        return 0;
    }
    
    @Override
    public final void abort() {
    }
    
    @Override
    public final boolean isBusy() {
        return false;
    }
    
    /**
     * Together with isReady and isBusy, this reports an idle backend, so callers polling these
     * flags never wait.
     */
    @Override
    public final boolean isFinished() {
        return true;
    }
    
    @Override
    public final boolean isReady() {
        return true;
    }
    
    @Override
    public final boolean isWordValid(final String s) {
        return false;
    }
    
    @Override
    public final boolean loadWordGroups(final List<WordGroup> list) {
        return true;
    }
    
    @Override
    public final Grammar loadGrammar(final String name) {
        // Returns a new empty Grammar for any name, so a load never fails here.
        return new Grammar();
    }
    
    @Override
    public final boolean unloadGrammar(final String s) {
        return false;
    }
    
    @Override
    public final boolean saveGrammar(final String name, final Grammar grammar) {
        return true;
    }
    
    @Override
    public final boolean setEnabled(final boolean enable) {
        // Clears the flag whatever value enable has, so setEnabled(true) also ends recording.
        this.active = false;
        return true;
    }
    
    @Override
    public final boolean setOptions(final List<String> languageCodes, final int sampleRate) {
        return true;
    }
    
    @Override
    public final boolean setParameter(final String s, final int n) {
        return false;
    }
    
    @Override
    public final boolean setWordProperty(final String s, final int n, final String s2) {
        return true;
    }
    
    @Override
    public final void reset() {
    }
    
    @Override
    public final boolean startRecording(final List<String> constraintNames) {
        this.active = true;
        return true;
    }
    
    @Override
    public final boolean stopRecording() {
        this.active = false;
        return true;
    }
    
    @Override
    public final void setLogging(final boolean enable) {
    }
    
    @Override
    public final ElvisResult getResult() {
        // Returns null, unlike recognize, which always builds an empty result.
        return null;
    }
    
    @Override
    public final ElvisResult recognize(final Grammar grammar) {
        // Wraps an empty n-best list, with -1 as the second constructor argument.
        return new ElvisResult(new ElvisNbestList(new ArrayList(0)), -1);
    }
    
    @Override
    public final int getStatus() {
        return 0;
    }
}
