/*
 * Declares what a recognition backend must offer: feeding and processing buffers of audio samples,
 * building, loading and saving grammars from words and slots, starting and stopping recording,
 * reporting status flags, and returning results. StubElvisBackend in this package implements it
 * with fixed answers.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.grammar.Word;

import java.util.List;

/**
 * Package-private, so only classes in this package can implement or use it.
 */
interface ElvisBackend {
  int feedAudio(final short[] samples);
  
  int processAudio(final short[] samples);
  
  boolean activateWord(final String p0, final String p1, final String p2);
  
  int addGrammarWord(final String p0, final String p1, final String p2, final int p3);
  
  int addSlot(WordSlot slot);
  
  int startRecognition(final String p0, final int p1, final int p2, final boolean p3, final boolean p4);
  
  int addWord(final Word p0);
  
  int addWordToGrammar(final String slotId, final Word word, final boolean lastWord);
  
  void abort();
  
  boolean isBusy();
  
  boolean isFinished();
  
  boolean isReady();
  
  boolean isWordValid(final String p0);
  
  boolean loadWordGroups(final List<WordGroup> p0);
  
  Grammar loadGrammar(final String name);
  
  boolean unloadGrammar(final String p0);
  
  boolean saveGrammar(final String name, final Grammar grammar);
  
  boolean setEnabled(final boolean enable);
  
  boolean setOptions(final List<String> languageCodes, final int sampleRate);
  
  boolean setParameter(final String p0, final int p1);
  
  boolean setWordProperty(final String p0, final int p1, final String p2);
  
  void reset();
  
  /**
   * Takes the constraint names to record against; stopRecording ends that recording.
   */
  boolean startRecording(final List<String> constraintNames);
  
  boolean stopRecording();
  
  void setLogging(final boolean enable);
  
  ElvisResult getResult();
  
  /**
   * Takes the grammar to match against and returns that run's result.
   */
  ElvisResult recognize(final Grammar grammar);
  
  int getStatus();
}
