package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.internal.ArgChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a recognizer listens for: word slots, and the constraints that say in which order an
 * utterance goes through them.
 */
public final class Grammar {
    private final List<WordSlot> wordSlots;
    private final List<Constraint> constraints;

    /**
     * An empty grammar.
     */
    public Grammar() {
        this.wordSlots = Collections.emptyList();
        this.constraints = Collections.emptyList();
    }

    private Grammar(List<WordSlot> wordSlots, List<Constraint> constraints) {
        this.wordSlots = Collections.unmodifiableList(new ArrayList<WordSlot>(wordSlots));
        this.constraints = (constraints == null) ? null
                : Collections.unmodifiableList(new ArrayList<Constraint>(constraints));
    }

    /**
     * @param wordSlots The slots.
     * @param constraints The constraints, or null for a grammar that leaves the active constraints
     *            as they are.
     * @return The grammar.
     */
    public static Grammar createGrammar(List<WordSlot> wordSlots, List<Constraint> constraints) {
        ArgChecker.checkArg("wordSlots", wordSlots);
        return new Grammar(wordSlots, constraints);
    }

    public List<WordSlot> getWordSlots() {
        return wordSlots;
    }

    /**
     * @return The constraints, or null if the grammar has none of its own.
     */
    public List<Constraint> getConstraints() {
        return constraints;
    }
}
