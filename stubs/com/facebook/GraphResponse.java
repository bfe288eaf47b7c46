// Stand-in for the Facebook SDK (not served by any registry): the answer to a Graph request.
// getError is a plain message string here.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** The error message, or null when the request succeeded. */
    public String getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
