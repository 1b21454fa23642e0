package com.ixnotec.dragon.toolkit.recognizer;

import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

/**
 * <p>
 * Recognition entry.
 * </p>
 * <p>
 * Class contains a list of words.
 * </p>
 */
public interface Entry {

    /**
     * A recognition result word.
     */
    public interface Word {
        /**
         * @return Returns the confidence value of the word.
         */
        int getConfidence();

        /**
         * @return Returns the text value of the word.
         */
        String getText();
    }

    /**
     * @return Returns the confidence value of this result.
     */
    public int getConfidence();

    /**
     * @return Returns the start rule of this result.
     */
    public String getStartRule();

    /**
     * @return Returns the total search score of this result.
     */
    public int getTotalSearchScore();

    /**
     * @return Returns the list of words of this result.
     */
    public ReadOnlyList<Word> getWords();

}
