/*
 * A language identified by its name alone: equality, hash and JSON use only the name, while
 * toString shows the description. Reading JSON looks the name up in NMTLangSpecs.ALL_LANGUAGES and
 * returns that shared instance, so createFromJSON applied to the output of toJSON gives back an
 * equal object.
 */
package com.ixnotec.dragon.toolkit.recognizer;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.ToolkitJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * NMT language.
 * </p>
 */
public class NMTLanguage implements JSONCompliant {

    public final String name;
    public final String description;

    public NMTLanguage(String name, String description) {
        this.name = name;
        this.description = description;
    }


    /**
     * Throws JSONException when the name is missing or matches no known language, rather than
     * building a new instance.
     */
    public static NMTLanguage createFromJSON(JSONObject json) throws JSONException {
        String name = json.getString("name");
        for(NMTLanguage candidate:  NMTLangSpecs.ALL_LANGUAGES) {
            if(candidate.name.equals(name)) {
                return candidate;
            }
        }
        throw new JSONException("Invalid language name: " + name);
    }

    @Override
    public final boolean equals(Object other) {
        return other != null && other instanceof NMTLanguage && ((NMTLanguage)other).name.equals(name);
    }

    @Override
    public final int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public JSONObject toJSON() {
        ToolkitJSONObject json = new ToolkitJSONObject();

        json.putValue("name", name);

        return json;
    }

    @Override
    public final String toString() {
        return description;
    }

}
