package com.ixnotec.dragon.toolkit.elvis;

import java.util.List;

/**
 * The outcome of a recognition: the n-best phrases and the gate confidence, the recognizer's
 * confidence (0 to 100) that the speech was in the grammar at all.
 */
public final class ElvisResult {
    private final ElvisNbestList choices;
    private final int gateConfidence;

    public ElvisResult(ElvisNbestList choices, int gateConfidence) {
        this.choices = choices;
        this.gateConfidence = gateConfidence;
    }

    public int getChoiceCount() {
        return choices.size();
    }

    /**
     * @return The confidence of the best choice, or -1 if there is none.
     */
    public int getConfidence() {
        return choices.isEmpty() ? -1 : choices.get(0).getConfidence();
    }

    public int getGateConfidence() {
        return gateConfidence;
    }

    /**
     * @return The choices, best first; each one's string form is its phrase.
     */
    public List<ElvisNbestList.Entry> getChoiceList() {
        return choices;
    }

    @Override
    public String toString() {
        return "ElvisResult " + choices + " gate " + gateConfidence;
    }
}
