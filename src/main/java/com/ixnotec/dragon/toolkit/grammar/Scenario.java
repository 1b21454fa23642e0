package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NvcAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.data.Data;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.SimpleList;
import com.ixnotec.dragon.toolkit.util.json.SafeJSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A effective query is a data structure designed for describing a partial grammar specification
 */
public class Scenario implements JSONCompliant
{
    /** The elvis constraints */
    private final SimpleList<String> elvisConstraints;

    /** The name of this scenario. */
    private String name;

    /** The nvc asr spec. */
    private NvcAsrSpec nvcAsrSpec;

    /**
     * Requires a name and at least one of the constraint list or the spec. A null constraint list
     * becomes an empty list, so the stored constraints are never null.
     */
    public Scenario(String name, List<String> elvisConstraints, NvcAsrSpec nvcAsrSpec)
    {
        Checker.checkArgForNull("name", (Object) name);
        Checker.checkArgsNotBothNull("elvisConstraints and nvcAsrSpec", elvisConstraints, nvcAsrSpec);

        this.name = name;

        // Replacing null with an empty list lets the getters, equals and toJSON use the
        // constraints without a null check.
        if (elvisConstraints == null) {
            this.elvisConstraints = new SimpleList<String>();
        } else {
            this.elvisConstraints = new SimpleList<String>(elvisConstraints);
        }

        this.nvcAsrSpec = nvcAsrSpec;
    }

    /**
     * Create a {@link Scenario} object from JSON message
     * 
     * @param json
     *            - the {@link JSONObject}
     * @return - a {@link Scenario} object
     * @throws JSONException
     *             - malformed json message
     */
    public static Scenario createFromJSON(JSONObject json) throws JSONException
    {
        List<String> elvis = null;

        String name = json.getString("name");
        // Both keys are optional one at a time, but at least one must be present. An empty
        // "constraints" array still counts as present.
        JSONObject cmdSpecJson = json.optJSONObject("cmd");
        NvcAsrSpec nvcAsr = cmdSpecJson == null ? null : NvcAsrSpec.createFromJSON(cmdSpecJson);
        JSONArray elvisJson = json.optJSONArray("constraints");
        if (elvisJson != null) {
            elvis = new ArrayList<String>(elvisJson.length());
            for (int i = 0; i < elvisJson.length(); i++) {
                elvis.add(elvisJson.getString(i));
            }
        }
        // This is the same rule as the constructor's not-both-null check, raised as JSONException
        // so callers parsing JSON only have to catch one exception type.
        if ((nvcAsr == null) && (elvis == null)) {
            throw new JSONException("Must have a cmd or constraints key");
        }

        return new Scenario(name, elvis, nvcAsr);
    }

    /**
     * Attach query settings. Can be used to <var>set</var> recognition settings. Does nothing if there is no
     * nvc asr spec.
     * 
     * @param query_settings
     *            - the {@link Data.Dictionary} containing query settings to add
     */
    public void attachSettings(Data.Dictionary query_settings)
    {
        if (nvcAsrSpec != null) {
            nvcAsrSpec.attachSettings(query_settings);
        }
    }

    /**
     * Attach a word list to the effective query
     * 
     * @param wl
     *            - the word list to add
     * @param wl_id
     *            - the id of the word list
     * @return the result of attaching it to the nvc asr spec, or false if there is none
     */
    public boolean attachWordList(WordList wl, String wl_id)
    {
        // Both arguments are validated before the spec is checked, so bad arguments throw even
        // when the method would just return false.
        Checker.checkStringArgForNullOrEmpty("id", wl_id);
        Checker.checkArgForNull("wordList", wl);

        return (nvcAsrSpec != null) ? nvcAsrSpec.attachWordList(wl, wl_id) : false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof Scenario)) {
            return false;
        }
        Scenario other = (Scenario) obj;
        if (elvisConstraints == null) {
            if (other.elvisConstraints != null)
                return false;
        } else if (!elvisConstraints.equals(other.elvisConstraints))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (nvcAsrSpec == null) {
            if (other.nvcAsrSpec != null)
                return false;
        } else if (!nvcAsrSpec.equals(other.nvcAsrSpec))
            return false;
        return true;
    }

    /**
     * Gets the recog spec
     * 
     * @return the recog spec
     */
    public RecogSpec getCloudRecogSpec()
    {
        // Stays null when there is no spec; callers must handle a null spec.
        RecogSpec result = null;

        if (nvcAsrSpec != null) {
            result = nvcAsrSpec.createRecogSpec();
        }

        return result;
    }

    /**
     * @return elvis constraints string form
     */
    public List<String> getElvisConstraints()
    {
        return elvisConstraints;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the {@link String} id of the contact list this query uses, or null if there is no nvc asr spec.
     */
    public String getRequiredContactListId()
    {
        return (nvcAsrSpec != null) ? nvcAsrSpec.getContactListId() : null;
    }

    /**
     * Gets the required word list ids.
     * 
     * @return the required word list ids
     */
    public Set<String> getRequiredWordListIds()
    {
        // Without a spec this returns a new empty set rather than null, so callers can iterate
        // over it directly.
        return (nvcAsrSpec != null) ? nvcAsrSpec.getRequiredCustomWordListIds() : new HashSet<String>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        // Uses the same three fields as equals; a field added to one method must be added to the
        // other.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((elvisConstraints == null) ? 0 : elvisConstraints.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((nvcAsrSpec == null) ? 0 : nvcAsrSpec.hashCode());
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

        json.tryPut("name", name);
        json.tryPut("cmd", nvcAsrSpec);
        json.tryPutList("constraints", elvisConstraints);

        return json;
    }
}
