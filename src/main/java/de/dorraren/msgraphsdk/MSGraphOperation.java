package de.dorraren.msgraphsdk;

import org.json.JSONObject;

/**
 * One Graph request. The result is the answer's JSON, "{}" for an empty body.
 */
public class MSGraphOperation {

    private JSONObject result;

    MSGraphOperation() {
    }

    public JSONObject getResult() {
        return result;
    }

    void setResult(JSONObject result) {
        this.result = result;
    }
}
