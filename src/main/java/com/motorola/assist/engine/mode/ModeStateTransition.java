/*
 * Holds a fixed table of allowed mode status moves. Each start status is keyed to an unmodifiable
 * set of the next statuses it may move to, and isValid answers lookups against this table.
 */
package com.motorola.assist.engine.mode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ModeStateTransition {
   private final Map<Integer, Set<Integer>> mStateTransitions = Collections.synchronizedMap(new HashMap());

   ModeStateTransition() {
      initTransitionStates();
   }

   boolean isValid(int startState, int endState) {
      // A start status missing from the table gets no set and returns false. For example,
      // isValid(4, 5) is false because 4 leads only to 0, 1 or 2.
      Set<Integer> endStates = this.mStateTransitions.get(Integer.valueOf(startState));
      return (endStates == null || endStates.isEmpty()) ? false : endStates.contains(Integer.valueOf(endState));
   }

   /**
    * No status lists itself, so a move to the same status is always rejected. Status 4 can be
    * entered only from 5.
    */
   private void initTransitionStates() {
      this.mStateTransitions.put(Integer.valueOf(0), toSet(Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(2)})));
      this.mStateTransitions.put(Integer.valueOf(1), toSet(Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(2), Integer.valueOf(5)})));
      this.mStateTransitions.put(Integer.valueOf(2), toSet(Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(5), Integer.valueOf(3)})));
      this.mStateTransitions.put(Integer.valueOf(5), toSet(Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4)})));
      this.mStateTransitions.put(Integer.valueOf(3), toSet(Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(5)})));
      this.mStateTransitions.put(Integer.valueOf(4), toSet(Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2)})));
   }

   private static final Set<Integer> toSet(List<Integer> list) {
      // Copying into a HashSet drops any duplicates. The unmodifiable wrapper stops callers of get
      // from changing the table.
      return Collections.unmodifiableSet(new HashSet(list));
   }
}
