package com.ixnotec.dragon.toolkit.grammar;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Describe a word action in an incremental WL update. Added means that the word must be added to the
 * WL, otherwise it must be removed.
 */
public class WordAction
{

    /**
     * An add or remove of a single word, stored with that word in the word-list cache stream.
     */
    private final boolean added;
    private final Word word;

    /**
     * Constructor
     * 
     * @param word
     *            The word of this action
     * @param added
     *            true to add the word, false to remove it
     */
    public WordAction(Word word, boolean added)
    {
        this.word = word;
        this.added = added;
    }

    /**
     * Reads one element as writeListTo writes it: the added flag first, then the word.
     */
    private WordAction(ObjectInputStream ois) throws IOException
    {
        this.added = ois.readBoolean();
        this.word = new Word(ois);
    }

    /**
     * Read a collection of word from the inputStream
     * 
     * @param ois
     *            The inputStream
     * @return the word actions read
     * @throws IOException
     *             Problem encountered while reading the inputStream
     */
    public static List<WordAction> readListFrom(ObjectInputStream ois) throws IOException
    {
        // The count prefix comes from writeListTo. A negative count makes the ArrayList
        // constructor throw IllegalArgumentException.
        int count = ois.readInt();
        List<WordAction> result = new ArrayList<WordAction>(count);
        while (count-- > 0) {
            result.add(new WordAction(ois));
        }
        return result;
    }

    /**
     * Write a collection of words to an outputStream
     * 
     * @param whiteList
     *            The collection of words the write
     * @param oos
     *            The outputStream where to write the collection of words
     * @throws IOException
     *             Failure while trying to write to the OutputStream.
     */
    public static void writeListTo(List<WordAction> whiteList, ObjectOutputStream oos) throws IOException
    {
        // Layout is an int count, then for each action its added flag followed by the word's own
        // encoding.
        oos.writeInt(whiteList.size());
        for (WordAction x : whiteList) {
            oos.writeBoolean(x.added);
            x.word.writeTo(oos);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof WordAction)) {
            return false;
        }
        WordAction other = (WordAction) obj;
        return (this.added == other.added) && this.word.equals(other.word);
    }

    /**
     * Get the word read from the action
     * 
     * @return the word for this action
     */
    public Word getWord()
    {
        return word;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        // Negating for removals makes the add and remove of one word hash differently, unless the
        // word's hash is 0 or Integer.MIN_VALUE.
        return this.added ? this.word.hashCode() : -this.word.hashCode();
    }

    /**
     * Test whether this action is an add(true) or remove(false) operation
     * 
     * @return true if this action is an add operation
     */
    public boolean isAdded()
    {
        return this.added;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        return "[Word:" + this.word + ", Added:" + this.added + "]";
    }
}
