/*
 * Collects the errors from a hybrid recognition: the elvis and cloud recognizer errors, plus an
 * interpretation failure for each side, any of which may be null. The setters are package-private,
 * so outside code gets instances through createFromJSON. toJSON and createFromJSON share the keys
 * elvis, cloud, elvis_ex and cloud_ex.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.SafeJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class HybridRecognitionError implements JSONCompliant {
    private ElvisError elvisError;
    private CloudRecognitionError cloudError;
    private InterpretException elvisInterpretationError;
    private InterpretException cloudInterpretationError;

    final void setElvisError(ElvisError e) {
        this.elvisError = e;
    }

    final void setCloudError(CloudRecognitionError e) {
        this.cloudError = e;
    }

    final void setElvisInterpretationError(InterpretException e) {
        this.elvisInterpretationError = e;
    }

    final void setCloudInterpretationError(InterpretException e) {
        this.cloudInterpretationError = e;
    }

    public final ElvisError getElvisError() {
        return this.elvisError;
    }

    public final CloudRecognitionError getCloudError() {
        return this.cloudError;
    }

    /**
     * Only the exception message is exposed and serialized, so a JSON round trip keeps the text
     * but not the exception's cause or stack trace.
     */
    public final String getElvisInterpretationError() {
        return this.elvisInterpretationError == null ? null : this.elvisInterpretationError.getMessage();
    }

    public final String getCloudInterpretationError() {
        return this.cloudInterpretationError == null ? null : this.cloudInterpretationError.getMessage();
    }

    /**
     * A key that is missing or not an object leaves the matching field null; interpretation errors
     * are rebuilt as new InterpretException objects from the stored message.
     */
    public static HybridRecognitionError createFromJSON(JSONObject json) throws JSONException {
        CloudRecognitionError cloudError = null;
        ElvisError elvisError = null;
        JSONObject elvisErrorObj = json.optJSONObject("elvis");
        JSONObject cloudErrorObj = json.optJSONObject("cloud");
        String elvisEx = json.optString("elvis_ex", null);
        String cloudEx = json.optString("cloud_ex", null);
        if (elvisErrorObj != null) {
            elvisError = ElvisError.createFromJSON(elvisErrorObj);
        }
        if (cloudErrorObj != null) {
            cloudError = CloudRecognitionError.createFromJSON(cloudErrorObj);
        }
        HybridRecognitionError hr = new HybridRecognitionError();
        hr.setElvisError(elvisError);
        hr.setCloudError(cloudError);
        if (elvisEx != null) {
            hr.setElvisInterpretationError(new InterpretException(elvisEx));
        }
        if (cloudEx != null) {
            hr.setCloudInterpretationError(new InterpretException(cloudEx));
        }
        return hr;
    }

    @Override
    public final JSONObject toJSON() {
        SafeJSONObject result = new SafeJSONObject();
        result.tryPut("elvis", this.elvisError);
        result.tryPut("cloud", this.cloudError);
        // Interpretation errors are written only when present; when absent, createFromJSON's
        // optString default of null restores them as null.
        if (this.elvisInterpretationError != null) {
            result.tryPut("elvis_ex", this.elvisInterpretationError.getMessage());
        }
        if (this.cloudInterpretationError != null) {
            result.tryPut("cloud_ex", this.cloudInterpretationError.getMessage());
        }
        return result;
    }
}
