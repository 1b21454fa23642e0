package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.data.Data;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.SafeJSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A word which can be defined as just a surface form of the word, a combination of surface form and spoken form or a
 * custom form.
 * For a custom form, you may define a main field and additional information. The main field is a mapping from cmd field
 * names to strings.
 * The additional information is a mapping of cmd field names to value lists (e.g., contact_type=work,mobile).
 */
public class Word implements JSONCompliant
{

    /**
     * Invariant: a custom form has null surfaceForm and spokenForm and a non-null main. A plain
     * form has a non-null surfaceForm and null wordId, main and additional.
     */
    private final boolean isCustomForm;
    private final String surfaceForm;
    private final String spokenForm;
    private final String wordId;
    private final LinkedHashMap<String, String> main;
    private final LinkedHashMap<String, List<String>> additional;

    /**
     * Reads exactly the layout writeTo produces, in the same order; changing one without the other
     * corrupts every later word in the stream.
     */
    Word(ObjectInputStream ois) throws IOException
    {
        this.isCustomForm = ois.readBoolean();
        if (this.isCustomForm) {
            this.surfaceForm = null;
            this.spokenForm = null;
            // Each optional string is preceded by a presence flag because writeUTF cannot write
            // null.
            this.wordId = ois.readBoolean() ? ois.readUTF() : null;
            try {
                this.main = (LinkedHashMap<String, String>) ois.readObject();
                this.additional =
                        ois.readBoolean() ? (LinkedHashMap<String, List<String>>) ois.readObject() : null;
            } catch (ClassNotFoundException e) {
                // The missing-class error becomes an IOException so callers only handle one
                // exception type; the original cause is not kept.
                throw new IOException();
            }
        } else {
            this.surfaceForm = ois.readUTF();
            this.spokenForm = ois.readBoolean() ? ois.readUTF() : null;
            this.wordId = null;
            this.main = null;
            this.additional = null;
        }
    }

    /**
     * Constructor. The word surface form is also used as the spoken form. The surface form must be at most 400
     * characters long.
     * 
     * @param surfaceForm
     *            The text to display
     */
    public Word(String surfaceForm)
    {
        this(surfaceForm, null);
    }

    /**
     * Constructor. If the word has no pronounciation, spokenForm can be null.
     * 
     * @param surfaceForm
     *            The text to display. Must be at most 400 characters long.
     * @param spokenForm
     *            The hint for how the word is pronounced. Must be at most 400 characters long.
     */
    public Word(String surfaceForm, String spokenForm)
    {
        Checker.checkArgForNull("surfaceForm", surfaceForm);
        // The limit is inclusive: 400 characters pass and 401 fail. It also keeps writeUTF well
        // below its 65535-byte cap, since 400 chars take at most 1200 bytes.
        Checker.checkArg("surfaceForm", "less than 400 characters", surfaceForm.length() <= 400);
        Checker.checkArg("spokenForm", "less than 400 characters", (spokenForm == null || spokenForm.length() <= 400));
        this.isCustomForm = false;
        this.surfaceForm = surfaceForm;
        this.spokenForm = spokenForm;
        this.wordId = null;
        this.main = null;
        this.additional = null;
    }

    /**
     * Constructor for a custom form.
     * 
     * @param main
     *            The mapping from cmd field names to strings. Must not be null.
     * @param additional
     *            The mapping from cmd field names to value lists, or null. Must have at most 2000 entries.
     * @param wordId
     *            The id of the word, or null.
     */
    public Word(LinkedHashMap<String, String> main, LinkedHashMap<String, List<String>> additional, String wordId)
    {
        Checker.checkArgForNull("main", main);
        // Only additional is size-limited, to 2000 entries inclusive; main has no entry limit.
        Checker.checkArg("additional", "less than 2000 entries", (additional == null || additional.size() <= 2000));
        this.isCustomForm = true;
        this.surfaceForm = null;
        this.spokenForm = null;
        this.wordId = wordId;
        // The maps are stored as given. Later changes to the caller's maps alter this word's
        // equals, hashCode and digest.
        this.main = main;
        this.additional = additional;
    }

    /**
     * Create a Word instance from a JSONObject.
     * 
     * @param json
     *            The json object to convert to a Word
     * @return the word
     * @throws JSONException
     *             if the json object does not define a surface form
     */
    public static Word createFromJSON(JSONObject json) throws JSONException
    {
        // Only plain words can be built from JSON. A missing "spoken" key gives a null spoken
        // form.
        return new Word(json.getString("surface"), json.optString("spoken", null));
    }

    /**
     * Write the word to the output stream (for caching purpose)
     */
    final void writeTo(ObjectOutputStream oos) throws IOException
    {
        // Layout is the custom flag, then for a custom form: id flag, [id], main, additional flag,
        // [additional]. For a plain form: surface, spoken flag, [spoken].
        oos.writeBoolean(isCustomForm);
        if (isCustomForm) {
            oos.writeBoolean(wordId != null);
            if (wordId != null) {
                oos.writeUTF(wordId);
            }
            oos.writeObject(main);
            oos.writeBoolean(additional != null);
            if (additional != null) {
                oos.writeObject(additional);
            }
        } else {
            oos.writeUTF(surfaceForm);
            oos.writeBoolean(spokenForm != null);
            if (spokenForm != null) {
                oos.writeUTF(spokenForm);
            }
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
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain Word.
        if (getClass() != obj.getClass())
            return false;
        Word other = (Word) obj;
        if (additional == null) {
            if (other.additional != null)
                return false;
        } else if (!additional.equals(other.additional))
            return false;
        if (isCustomForm != other.isCustomForm)
            return false;
        if (main == null) {
            if (other.main != null)
                return false;
        } else if (!main.equals(other.main))
            return false;
        if (spokenForm == null) {
            if (other.spokenForm != null)
                return false;
        } else if (!spokenForm.equals(other.spokenForm))
            return false;
        if (surfaceForm == null) {
            if (other.surfaceForm != null)
                return false;
        } else if (!surfaceForm.equals(other.surfaceForm))
            return false;
        if (wordId == null) {
            if (other.wordId != null)
                return false;
        } else if (!wordId.equals(other.wordId))
            return false;
        return true;
    }

    /**
     * Return a data dictionary representing the custom form of the word, or null if the word is not a custom form.
     * The dictionary holds the main fields as strings and, if additional information is defined:
     * additional_info: {
     * id: string (if a word id is defined)
     * cmd_field_1: list of string
     * ...
     * }
     */
    public Data.Dictionary getCustomForm()
    {
        Data.Dictionary result = null;
        if (isCustomForm) {
            result = new Data.Dictionary();
            // The word id is emitted only inside additional_info, so it is dropped when additional
            // is null.
            if (main != null) {
                for (Map.Entry<String, String> e : main.entrySet()) {
                    result.put(e.getKey(), e.getValue());
                }
            }
            if (additional != null) {
                Data.Dictionary d = new Data.Dictionary();
                if (wordId != null) {
                    d.put("id", wordId);
                }

                for (Map.Entry<String, List<String>> e : additional.entrySet()) {
                    Data.Sequence seq = new Data.Sequence();
                    for (String s : e.getValue()) {
                        seq.add(s);
                    }
                    d.put(e.getKey(), seq);
                }
                result.put("additional_info", d);
            }
        }
        return result;
    }

    /**
     * if a custom form is defined, returns a string representation of it that can be used as a hash
     */
    public String getCustomFormDigest()
    {
        // Plain words give an empty string. Parts are joined without separators: main {a=b, c=d}
        // gives "a:bc:d", and additional {k=[x,y]} with id "7" appends "7kxy".
        String result = "";
        if (isCustomForm) {
            StringBuilder str = new StringBuilder();
            if (main != null) {
                for (Map.Entry<String, String> entry : main.entrySet()) {
                    str.append(entry.getKey() + ":" + entry.getValue());
                }
            }
            if (additional != null) {
                if (wordId != null) {
                    str.append(wordId);
                }
                for (Map.Entry<String, List<String>> entry : additional.entrySet()) {
                    str.append(entry.getKey());
                    for (String value : entry.getValue()) {
                        str.append(value);
                    }
                }
            }
            result = str.toString();
        }
        return result;
    }

    /**
     * Get the spoken form of the word
     * 
     * @return the spoken form of the word
     */
    public String getSpokenForm()
    {
        return spokenForm;
    }

    /**
     * Get the surface form of the word
     * 
     * @return the surface form of the word
     */
    public String getSurfaceForm()
    {
        return surfaceForm;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((additional == null) ? 0 : additional.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (isCustomForm ? 1231 : 1237);
        result = prime * result + ((main == null) ? 0 : main.hashCode());
        result = prime * result + ((spokenForm == null) ? 0 : spokenForm.hashCode());
        result = prime * result + ((surfaceForm == null) ? 0 : surfaceForm.hashCode());
        result = prime * result + ((wordId == null) ? 0 : wordId.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixnotec.dragon.toolkit.util.JSONCompliant#toJSON()
     */
    @Override
    public JSONObject toJSON()
    {
        SafeJSONObject json = new SafeJSONObject();

        // Only the plain forms are written, so a custom-form word comes back from createFromJSON
        // as neither.
        json.tryPut("surface", surfaceForm);
        json.tryPut("spoken", spokenForm);

        return json;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        return "Word [_isCustomForm=" + isCustomForm + ", _surfaceForm=" + surfaceForm + ", _spokenForm=" + spokenForm
                + ", _wordId=" + wordId + ", _main=" + main + ", _additional=" + additional + "]";
    }
}
