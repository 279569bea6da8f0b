/*
 * Holds version and state strings read from a JSON object. The JSON constructor reads the keys in
 * field order, and when a key is missing it logs the error and stops.
 */
package com.se.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
    public String state;
    public String version;
    public String berry;
    public String qa;
    public String aws;
    public String client_job;
    public String server_state;

    public VersionInfo() {
    }

    public VersionInfo(JSONObject jsonResponse) {
        try {
            this.state          = jsonResponse.getString("state");
            this.version        = jsonResponse.getString("version");
            this.berry          = jsonResponse.getString("berry");
            this.qa             = jsonResponse.getString("qa");
            this.aws            = jsonResponse.getString("aws");
            this.client_job     = jsonResponse.getString("client_job");
            this.server_state   = jsonResponse.getString("server_state");
        } catch (JSONException e) {
            Log.e("Second Earth", e.getMessage());
        }
    }
}
