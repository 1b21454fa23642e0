package com.ixnotec.dragon.toolkit.recognizer;

/**
 * <p>
 * Recognition result.
 * </p>
 */
public class RecogResult {

    private NbestList<Entry> entries;


    public RecogResult(NbestList<Entry> entries) {
        this.entries = entries;
    }

    /**
     * @return Returns number of recognition results that are returned.
     */
    public int getChoiceCount() {
        return entries.size();
    }

    /**
     * @return Returns the list of recognition entries.
     */
    public NbestList<Entry> getNbestList() {
        return entries;
    }

    /**
     * @return Returns the top recognition result string, or null if empty result.
     */
    public String getTopResult() {
        // The text is the top entry's toString(); for VoconEntry that is its words joined by
        // spaces.
        return entries == null || entries.size() == 0 ? null : entries.get(0).toString();
    }

    /**
     * @return Returns the top recognition result confidence.
     */
    public int getTopResultConfidence() {
        // Has no empty check, so entries must hold at least one entry.
        return entries.get(0).getConfidence();
    }

}
