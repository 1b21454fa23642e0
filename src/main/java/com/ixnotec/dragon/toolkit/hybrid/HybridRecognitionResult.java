/*
 * Holds the outcome of a hybrid recognition: a local and a remote interpreted result, their
 * combination and a list of slot names to update. The package constructor computes the combination
 * with an InterpretedRecognitionCombiner, while createFromJSON uses the private constructor with a
 * stored combination. toJSON writes the keys that createFromJSON reads and omits null parts and an
 * empty slot list, so absent parts read back as null and an absent slot list as empty.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.SafeJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridRecognitionResult implements JSONCompliant {
    private final InterpretedRecognition localResult;
    private final InterpretedRecognition remoteResult;
    private final InterpretedRecognition combinedResult;
    private final ArrayList<String> slotsToUpdate;

    /**
     * Used by createFromJSON. The slot list is copied, so later changes to the caller's list don't
     * reach this object, and null becomes an empty list.
     */
    private HybridRecognitionResult(InterpretedRecognition localResult, InterpretedRecognition remoteResult, InterpretedRecognition combinedResult, List<String> slotsToUpdate) {
        this.localResult = localResult;
        this.remoteResult = remoteResult;
        this.combinedResult = combinedResult;
        this.slotsToUpdate = new ArrayList();
        if (slotsToUpdate != null) {
            this.slotsToUpdate.addAll(slotsToUpdate);
        }
    }

    /**
     * The combiner runs here, so an InterpretException from it stops the object from being built.
     */
    HybridRecognitionResult(InterpretedRecognition localResult, InterpretedRecognition remoteResult, InterpretedRecognitionCombiner combiner, List<String> slotsToUpdate) throws InterpretException {
        this.localResult = localResult;
        this.remoteResult = remoteResult;
        this.combinedResult = combiner.combine(localResult, remoteResult);
        this.slotsToUpdate = new ArrayList();
        if (slotsToUpdate != null) {
            this.slotsToUpdate.addAll(slotsToUpdate);
        }
    }

    public static HybridRecognitionResult createFromJSON(JSONObject json) throws JSONException {
        InterpretedRecognition result;
        InterpretedRecognition local;
        InterpretedRecognition remote;
        JSONObject resultObj = json.optJSONObject("result");
        JSONObject localObj = json.optJSONObject("local");
        JSONObject remoteObj = json.optJSONObject("remote");
        JSONArray slotArray = json.optJSONArray("slots_to_update");
        ArrayList<String> slotsToUpdate = null;
        if (slotArray != null) {
            slotsToUpdate = new ArrayList(slotArray.length());
            for (int i = 0; i < slotArray.length(); i++) {
                slotsToUpdate.add(slotArray.getString(i));
            }
        }
        // Absent local, remote or result objects stay null rather than causing a failure.
        if (localObj == null) {
            local = null;
        } else {
            local = InterpretedRecognition.createFromJSON(localObj);
        }
        if (remoteObj == null) {
            remote = null;
        } else {
            remote = InterpretedRecognition.createFromJSON(remoteObj);
        }
        if (resultObj == null) {
            result = null;
        } else {
            result = InterpretedRecognition.createFromJSON(resultObj);
        }
        return new HybridRecognitionResult(local, remote, result, slotsToUpdate);
    }

    public InterpretedRecognition getLocalResult() {
        return this.localResult;
    }

    public InterpretedRecognition getRemoteResult() {
        return this.remoteResult;
    }

    public InterpretedRecognition getResult() {
        return this.combinedResult;
    }

    /**
     * Returns a copy, so callers can't change this object's slot list.
     */
    public List<String> getSlotsToUpdate() {
        ArrayList<String> list = new ArrayList(this.slotsToUpdate.size());
        list.addAll(this.slotsToUpdate);
        return list;
    }

    @Override
    public JSONObject toJSON() {
        SafeJSONObject result = new SafeJSONObject();
        // The combined result is passed as the object itself, while local and remote go through
        // toJSON and are skipped when null; how a null or JSONCompliant value is handled is up to
        // SafeJSONObject.tryPut.
        result.tryPut("result", this.combinedResult);
        if (this.localResult != null) {
            result.tryPut("local", this.localResult.toJSON());
        }
        if (this.remoteResult != null) {
            result.tryPut("remote", this.remoteResult.toJSON());
        }
        // An empty slot list is left out; createFromJSON then reads back an empty list, which
        // still compares equal.
        if (this.slotsToUpdate.size() > 0) {
            JSONArray slotsJSON = new JSONArray();
            for (int i = 0; i < this.slotsToUpdate.size(); i++) {
                slotsJSON.put(this.slotsToUpdate.get(i));
            }
            result.tryPut("slots_to_update", slotsJSON);
        }
        return result;
    }

    /**
     * Compares all four parts, treating two nulls as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HybridRecognitionResult rhs = (HybridRecognitionResult) obj;
        if (this.localResult == null) {
            if (rhs.localResult != null) {
                return false;
            }
        } else if (!this.localResult.equals(rhs.localResult)) {
            return false;
        }
        if (this.remoteResult == null) {
            if (rhs.remoteResult != null) {
                return false;
            }
        } else if (!this.remoteResult.equals(rhs.remoteResult)) {
            return false;
        }
        if (this.combinedResult == null) {
            if (rhs.combinedResult != null) {
                return false;
            }
        } else if (!this.combinedResult.equals(rhs.combinedResult)) {
            return false;
        }
        if (this.slotsToUpdate == null) {
            if (rhs.slotsToUpdate != null) {
                return false;
            }
        } else if (!this.slotsToUpdate.equals(rhs.slotsToUpdate)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the local, remote and combined hashes with multiplier 31 but leaves out the slot
     * list, so objects that are equal still hash alike. With all three null, the result is ((0 +
     * 31) * 31 + 0) * 31 + 0 = 29791.
     */
    @Override
    public final int hashCode() {
        int hashCode = ((((this.localResult == null ? 0 : this.localResult.hashCode()) + 31) * 31) + (this.remoteResult == null ? 0 : this.remoteResult.hashCode())) * 31;
        return hashCode + (this.combinedResult == null ? 0 : this.combinedResult.hashCode());
    }
}
