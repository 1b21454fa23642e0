package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.internal.ArgChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named way through the slots of a grammar: an utterance goes from {@link #START} to
 * {@link #END} along the transitions, saying one word of each slot it passes.
 */
public final class Constraint {
    /** The pseudo-slot every utterance starts from. */
    static final String START = "_CONSTRAINT_CLASS_START";
    /** The pseudo-slot every utterance ends in. */
    static final String END = "_CONSTRAINT_CLASS_END";

    /**
     * A step from one slot to the next.
     */
    static final class Transition {
        final String from;
        final String to;
        final int weight;

        Transition(String from, String to, int weight) {
            this.from = from;
            this.to = to;
            this.weight = weight;
        }
    }

    private final String name;
    private final List<Transition> transitions = new ArrayList<Transition>();

    public Constraint(String name) {
        ArgChecker.checkStringArgs("name", new String[]{name});
        this.name = name;
    }

    /**
     * Adds a step from one slot to another.
     *
     * @param fromSlot The slot id, or "_CONSTRAINT_CLASS_START".
     * @param toSlot The slot id, or "_CONSTRAINT_CLASS_END".
     * @param weight The step's weight; 0 is neutral.
     */
    public void addTransition(String fromSlot, String toSlot, int weight) {
        ArgChecker.checkStringArgs("fromSlot", new String[]{fromSlot});
        ArgChecker.checkStringArgs("toSlot", new String[]{toSlot});
        transitions.add(new Transition(fromSlot, toSlot, weight));
    }

    public String getName() {
        return name;
    }

    List<Transition> getTransitions() {
        return Collections.unmodifiableList(transitions);
    }
}
