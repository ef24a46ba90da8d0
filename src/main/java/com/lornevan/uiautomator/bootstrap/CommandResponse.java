package com.lornevan.uiautomator.bootstrap;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer to a command: data is {"status":n,"value":...}; status 0 is success. */
public final class CommandResponse {
    public final int status;
    public final JSONObject data;

    public CommandResponse(int status, Object value) {
        this.status = status;
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("value", value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // fixed keys
        }
        this.data = json;
    }
}
