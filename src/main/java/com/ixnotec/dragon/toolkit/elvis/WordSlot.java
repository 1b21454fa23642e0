package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ArgChecker;
import com.ixnotec.dragon.toolkit.util.json.SafeJSONArray;
import com.ixnotec.dragon.toolkit.util.json.SafeJSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An individually configurable subset of the grammar.
 * A WordSlot contains a set of words that can be added to the
 * grammar, and all the parameters that go with that set of words.
 */
public class WordSlot implements JSONCompliant {
	/**
	 * The slot types.
	 */
	public static final class Types {
		/**
		 * A non-generic slot.
		 */
		public static final int WORDSLOT_DEFAULT = 0;
		/**
		 * A generic slot recognizing names.
		 */
		public static final int WORDSLOT_NAME = 1;
		/**
		 * A generic slot recognizing music.
		 */
		public static final int WORDSLOT_MUSIC = 2;
		/**
		 * A generic slot recognizing phone digits.
		 */
		public static final int WORDSLOT_PHONE_DIGIT = 3;
		/**
		 * A generic slot recognizing brief phrases (including digits).
		 */
		public static final int WORDSLOT_GENERIC_SHORT = 4;
		/**
		 * A generic slot for recognizing long, rarely occurring phrases.
		 */
		public static final int WORDSLOT_GENERIC_LONG = 5;
	}

	/**
	 * The rebuild modes, to use when you add and remove items.
	 * When you change the set of words and phrases in a WordSlot,
	 * you can optimize how that affects the grammarfile by choosing the
	 * method that most closely matches the change.
	 */
	public static final class RebuildModes {
		/**
		 * A full rebuild is required.
		 */
		public static final int WORDSLOT_REBUILD_FULL = 0;
		/**
		 * Only addWord and removeWords require rebuild processing.
		 */
		public static final int WORDSLOT_REBUILD_APPEND = 1;
		/**
		 * No items are added or removed.
		 */
		public static final int WORDSLOT_REBUILD_SKIP_EXISTING = 2;
	}

	private final String slotId;
	private final int rebuildMode;
	private final List<Word> words;
	private final List<WordList> wordLists;
	private int type;
	private boolean wordListRequired;

	/**
	 * Constructs a new WordSlot for non-generic types.
	 * @param id - The unique id for this slot.
	 * 
	 */
	public WordSlot(String id) {
		this(id, Types.WORDSLOT_DEFAULT,
			RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
	}

	/**
	 * Constructs a new WordSlot.
	 * @param id - The unique id for this slot.
	 * @param type - The type of wordslot. See the Types class for a list of supported types.
	 */
	public WordSlot(String id, int type) {
		this(id, type, RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
	}

	/**
	 * Constructs a new WordSlot.
	 * @param id - The unique id for this slot.
	 * @param type - The type of wordslot. See the Types class for a list of supported types.
	 * @param rebuildMode - Rebuild behavior flag, indicating which operations 
	 * require a rebuild. See the RebuildModes class for valid values.
	 */
	public WordSlot(String id, int type, int rebuildMode) {
		ArgChecker.checkStringArgs("id", new String[]{id});
		this.slotId = id;
		this.type = type;
		words = new ArrayList<Word>();
		wordLists = new ArrayList<WordList>();
		// Generic short and long slots ignore the rebuildMode argument and always use
		// SKIP_EXISTING. They also start with ":GARBAGE:" and the digits 0 to 9 already in the
		// word list.
		if (this.type == WordSlot.Types.WORDSLOT_GENERIC_SHORT
			|| this.type == WordSlot.Types.WORDSLOT_GENERIC_LONG) {
			this.rebuildMode = RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING;
			words.add(new Word(":GARBAGE:", null));
			words.add(new Word("0", null));
			words.add(new Word("1", null));
			words.add(new Word("2", null));
			words.add(new Word("3", null));
			words.add(new Word("4", null));
			words.add(new Word("5", null));
			words.add(new Word("6", null));
			words.add(new Word("7", null));
			words.add(new Word("8", null));
			words.add(new Word("9", null));
		} else {
			this.rebuildMode = rebuildMode;
		}
	}

	/**
	 * Creates a WordSlot from JSON.
	 * @param json The JSONObject to create a WordSlot from.
	 * @return The WordSlot built from the given JSONObject.
	 * @throws JSONException If there's a problem with the JSONObject.
	 */
	public static WordSlot createFromJSON(JSONObject json) throws JSONException {
		final String id = json.getString("id");
		final int type = json.getInt("slot_type");
		final int rebuildMode = json.getInt("rebuild_mode");
		final WordSlot slot = new WordSlot(id, type, rebuildMode);

		slot.setWordListRequired(json.getBoolean("requires_wordlist"));

		// Generic slots get their words only from the constructor, so "words" is neither read here
		// nor written by toJSON. All other keys are required, and a missing one throws
		// JSONException.
		if (!slot.isGeneric()) {
			final JSONArray words = json.getJSONArray("words");
			final int numWords = words.length();
			for (int i = 0; i < numWords; i++) {
				slot.addWord(Word.createFromJSON(words.getJSONObject(i)));
			}
		}

		return slot;
	}

	final boolean isNameOrMusic() {
		return (type == WordSlot.Types.WORDSLOT_NAME || type == WordSlot.Types.WORDSLOT_MUSIC);
	}

	/**
	 * Adds a word to this slot.
	 * @param word - Word object to add.
	 * 
	 * @see WordSlot#removeWords
	 */
	public void addWord(Word word) {
		ArgChecker.checkArg("word", word);
		this.words.add(word);
	}

	/**
	 * Adds a set of words to this slot.
	 * @param p_words - List of Word objects to add.
	 */
	public void addWords(Iterable<Word> p_words) {
		ArgChecker.checkArg("words", p_words);
		// Unlike addWord, the elements are not null-checked, so null words can be added here.
		for (Word word : p_words) {
			this.words.add(word);
		}
	}

	/**
	 * Associates a WordList with this slot, unless it is already attached.
	 * 
	 * @param wordList - WordList object to associate with this slot.
	 * 
	 * @see WordList
	 */
	public void attachWordList(WordList wordList) {
		// Duplicates are detected with WordList.equals. A list that is already attached is
		// silently ignored.
		if (!this.wordLists.contains(wordList)) {
			this.wordLists.add(wordList);
		}
	}

	/**
	 * Removes all words from this slot.
	 * Attached WordLists are not removed by this method.
	 */
	public void clear() {
		// On generic slots this also removes the preloaded garbage and digit words.
		this.words.clear();
	}

	/**
	 * Performs a copy of the WordSlot.
	 * @return Copy of this WordSlot.
	 */
	public WordSlot copy() {
		// Shallow copy: the new lists share the same Word and WordList objects as this slot.
		final WordSlot wordSlot = new WordSlot(slotId, type, rebuildMode);
		wordSlot.words.clear();
		wordSlot.words.addAll(words);
		wordSlot.wordLists.addAll(wordLists);
		wordSlot.wordListRequired = wordListRequired;

		return wordSlot;
	}

	@Override
	public final boolean equals(Object obj) {
		// Declared final so subclasses cannot break symmetry. Word order matters, because
		// List.equals compares element by element in order.
		if (this == obj)
			return true;
		else if (obj == null)
			return false;

		if (!(obj instanceof WordSlot))
			return false;
		WordSlot other = (WordSlot) obj;
		if (slotId == null) {
			if (other.slotId != null)
				return false;
		} else {
			if (!slotId.equals(other.slotId))
				return false;
		}

		if (rebuildMode != other.rebuildMode)
			return false;

		if (type != other.type)
			return false;

		if (wordListRequired != other.wordListRequired)
			return false;

		if (wordLists == null) {
			if (other.wordLists != null)
				return false;
		} else {
			if (!wordLists.equals(other.wordLists))
				return false;
		}

		if (words == null) {
			if (other.words != null)
				return false;
		} else {
			if (!words.equals(other.words))
				return false;
		}

		return true;
	}
	
	/**
	 * @return The ID of this word slot.
	 */
	public String getId() {
		return slotId;
	}
	
	/**
	 * Returns the effective rebuild mode: a full rebuild if any attached
	 * word list requires one, otherwise the slot's own rebuild mode.
	 * 
	 * @return The rebuild mode to use.
	 */
	public int getRebuildType() {
		// A FULL slot stays FULL. Otherwise any attached list that needs a full update forces FULL
		// for the whole slot.
		if (rebuildMode == RebuildModes.WORDSLOT_REBUILD_FULL)
			return rebuildMode;
		for (WordList wordList : this.wordLists) {
			if (wordList.fullUpdateRequired()) {
				return RebuildModes.WORDSLOT_REBUILD_FULL;
			}
		}
		return rebuildMode;
	}
	
	/**
	 * Returns the type of this slot.
	 * 
	 * @see Types
	 * 
	 * @return The type of this slot.
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Returns whether a WordList is required.
	 * 
	 * @return True if a WordList is required.
	 */
	public boolean getWordListRequired() {
		return this.wordListRequired;
	}
	
	/**
	 * Returns the words of this slot.
	 * This call exists as an optimization that avoids copying the contents of all
	 * word lists (if any) into memory when retrieving the slot's words.
	 * 
	 * @param fullRecompile - True if the words should be fully recompiled, false if we 
	 * can get away with lazy recompilation.
	 * @return a WordIterator for this slot.
	 */
	public WordIterator getWords(boolean fullRecompile) {
		// Word lists are fully re-read when the caller asks for it or when the effective rebuild
		// type is FULL. Otherwise only their modifications are read.
		return new WordIterator(this.words, this.wordLists, fullRecompile || this.getRebuildType() == RebuildModes.WORDSLOT_REBUILD_FULL);
	}

	/**
	 * Returns whether there's at least one WordList.
	 * 
	 * @return True if there's at least one WordList.
	 */
	public boolean hasWordList() {
		return !this.wordLists.isEmpty();
	}

	@Override
	public final int hashCode() {
		// Must stay consistent with equals. The hash changes as words are added or removed, so a
		// slot should not be mutated while it is a key in a hash-based collection. 1231 and 1237
		// are the values Boolean.hashCode uses.
		return (((((((slotId == null) ? 0 : slotId.hashCode()) + 31) * 31 + rebuildMode) * 31 + type) * 31 
				+ (wordListRequired ? 1231 : 1237)) * 31 
				+ ((wordLists == null) ? 0 : wordLists.hashCode())) * 31 
				+ ((words == null) ? 0 : words.hashCode());
	}
	
	/**
	 * Returns whether this WordSlot is a generic type.
	 * 
	 * @return True if this WordSlot is a generic type.
	 */
	public boolean isGeneric() {
		return (type == WordSlot.Types.WORDSLOT_GENERIC_SHORT || type == WordSlot.Types.WORDSLOT_GENERIC_LONG);
	}

	/**
	 * Removes a set of words from this slot.
	 * @param p_words - List of Word objects to remove.
	 */
	public void removeWords(Iterable<Word> p_words) {
		ArgChecker.checkArg("words", p_words);
		for (Word word : p_words) {
			// List.remove drops only the first equal entry. A word added twice needs to be removed
			// twice.
			this.words.remove(word);
		}
	}
	
	/**
	 * Sets whether a WordList is required.
	 * 
	 * @param required - True if this wordSlot requires a wordList to function properly.
	 * 
	 * @see WordSlot#attachWordList
	 */
	public void setWordListRequired(boolean required) {
		this.wordListRequired = required;
	}

	@Override
	public JSONObject toJSON() {
		final SafeJSONObject json = new SafeJSONObject();
		json.safePut("id", this.slotId);
		json.safePut("slot_type", this.type);
		json.safePut("rebuild_mode", this.rebuildMode);
		json.safePut("requires_wordlist", this.wordListRequired);

		if (!this.isGeneric()) {
			final SafeJSONArray wordsJSONArray = new SafeJSONArray();
			for (Word word : this.words) {
				wordsJSONArray.put(word.toJSON());
			}
			json.safePut("words", wordsJSONArray);
		}

		return json;
	}

	/**
	 * Internal class to iterate through words in this slot and any linked word lists.
	 */
	public static class WordIterator {
		/**
		 * Snapshot of the slot's words taken at construction. Later changes to the slot do not
		 * affect an iterator that already exists.
		 */
		private final LinkedList<Word> words = new LinkedList<Word>();
		private final LinkedList<WordList.WordIterator> iterators = new LinkedList<WordList.WordIterator>();
		private final LinkedList<WordList.WordIterator> finishedIterators = new LinkedList<WordList.WordIterator>();
		private Word lookahead;
		private WordIterator(List<Word> words, 
			List<WordList> wordLists, 
			boolean redoAll) {
			if(words != null) {
				this.words.addAll(words);
			}
			if(wordLists != null) {			
				for(WordList wordList : wordLists) {
					iterators.add(redoAll ? wordList.getFullIterator() : wordList.getModifiedIterator());
				}
			}
			// Primes the one-word lookahead so hasNext can answer without consuming anything.
			this.lookahead = nextWord();
		}
		private Word nextWord() {
			// The slot's own words come first, then each word list in attach order.
			if(words.isEmpty()) {
				while (!iterators.isEmpty()) {
					WordAction action = null;
					// Stops at the first action that adds a word. Earlier non-add actions from the
					// same list are skipped.
					while (iterators.getFirst().hasNext()) {
						action = iterators.getFirst().next();
						if (action.isAdded()) {
							break;
						}
					}
					if (action != null && action.isAdded()) {
						return action.getWord();
					}
					// Exhausted iterators are kept so finished() can accept or discard their
					// changes. Lists that were never drained are not touched.
					finishedIterators.add(iterators.remove());
				}
				return null;
			} else {
				return words.remove();
			}
		}
		/**
		 * Indicates that a word list has been compiled and accepted.
		 * @param accepted True if the compile succeeded.
		 */
		public void finished(boolean accepted) {
			// Call this only after hasNext returns false; otherwise the lists that are still
			// pending are left undecided.
			for(WordList.WordIterator iter : finishedIterators) {
				if(accepted) {
					iter.acceptChanges();
				} else {
					iter.discardChanges();
				}
			}
		}
		/**
		 * Returns the next word to be compiled.
		 * @return The next word.
		 */
		public Word getNext() {
			final Word word = this.lookahead;
			// Once exhausted, the iterator stays exhausted and getNext keeps returning null.
			if(this.lookahead != null) {
				this.lookahead = this.nextWord();
			}
			return word;
		}

		/**
		 * Returns whether there's another word.
		 * @return True if there's another word.
		 */
		public boolean hasNext() {
			return (lookahead != null);
		}
	}
}
