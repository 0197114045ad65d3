/*
 * Callback base for ApiTask requests, with empty defaults so subclasses override only the outcomes
 * they need.
 */
package com.sollarix.psdk.task;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiListener {

    public void onResponse(JSONObject response) throws JSONException{}

    public void onFailed(int code, String msg, JSONObject data){}

    public void onCompleted(){}
}
