/*
 * One recognition alternative from the Vocon engine. Confidence, total search score and start rule
 * are fixed at construction, while words are appended afterwards with addWord in their spoken
 * order. Its text form joins the word texts with single spaces, and RecogResult returns that text
 * as the top result string.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.recognizer.Entry;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * {@link Entry} implementation for the Vocon engine.
 * </p>
 */
public class VoconEntry implements Entry, JSONCompliant {

    private final String startRule;
    private final int confidence;
    private final int totalSearchScore;

    private final List<VoconWord> words;

    public VoconEntry(int confidence, int totalSearchScore, String startRule) {
        super();

        this.confidence = confidence;
        this.totalSearchScore = totalSearchScore;
        this.startRule = startRule;

        // Starts empty; addWord accepts duplicates and does not check for null.
        this.words = new ArrayList<VoconEntry.VoconWord>();
    }

    public void addWord(VoconWord word) {
        words.add(word);
    }

    public void addWord(String text) {
        words.add(new VoconWord(text));
    }

    @Override
    public int getConfidence() {
        return confidence;
    }

    @Override
    public String getStartRule() {
        return startRule;
    }

    @Override
    public int getTotalSearchScore() {
        return totalSearchScore;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    /**
     * The separator is empty before the first word and a space after it, so the words call and
     * home give call home, and no words give an empty string.
     */
    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        String separator = "";

        for (VoconWord word : words) {
            result.append(separator);
            result.append(word.getText());
            separator = " ";
        }

        return result.toString();
    }

    @Override
    public ReadOnlyList<Entry.Word> getWords() {
        return new ReadOnlyList<Entry.Word>(words);
    }

    public static class VoconWord implements Word, JSONCompliant {

        private final String text;

        public VoconWord(String text) {
            this.text = text;
        }

        @Override
        public int getConfidence() {
            // Words carry no confidence of their own: every VoconWord reports 0, and only the
            // entry holds a confidence.
            return 0;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public JSONObject toJSON() {
            return null;
        }

    }

}
