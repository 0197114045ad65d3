/*
 * Sends API requests as JSON POSTs on a background task and turns each JSON reply into ApiListener
 * callbacks. Both post overloads copy the caller's parameters, add device and game fields through
 * assembleParams, serialize them with map2jsonStr and send them through SDKUtils.httpConnect. The
 * dialog overload also rewrites the URL, RSA-encrypts the body and decrypts the reply. The static
 * extJson keeps the "extra" object of the last decrypted reply, and assembleParams sends it back
 * as "extMap" on later requests. Replies with "code" 0 go to onResponse; other codes, malformed
 * JSON, empty replies, failure and cancellation go to onFailed.
 */
package com.sollarix.csdk.contro;

import android.app.Dialog;
import android.content.Context;
import android.util.ArrayMap;

import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;
import com.sollarix.utils.oaid.DeviceIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask {
    private static final String TAG = "ApiTask";

    /**
     * Value of the reply's "code" field that counts as success; any other integer is passed to
     * onFailed as the error code.
     */
    private static final int RESPONSE_STATUS_OK = 0;

    private static final String RESPONSE_STATUS = "code";
    private static final String RESPONSE_MSG = "msg";
    private static final String RESPONSE_DATA = "data";

    /**
     * Written only by the encrypting post overload after a decrypted reply parses, and replaced by
     * that reply's "extra" object or null when it has none; read by assembleParams.
     */
    private static JSONObject extJson;

    /**
     * Shows the dialog at once on the calling thread and dismisses it in each callback before the
     * listener is checked, so a null listener still closes it.
     */
    public static void post(final Context context, final String url, final Map<String, Object> params, final Dialog dialog, final ApiListener listener) {
        if (dialog != null) {
            dialog.show();
        }
        // Working copy, so assembleParams adds its fields without writing into the caller's map;
        // null params give a map holding only the common fields.
        final Map<String, Object> map = new ArrayMap<>();
        if (params != null)
            map.putAll(params);

        TaskScheduler.execute(new Task<JSONObject>() {
            @Override
            public JSONObject doInBackground() throws InterruptedException {
                String requestUrl = url;
                if (!url.startsWith("http")) {
                    requestUrl = "https://fs.gameapi.example" + url;
                }
                requestUrl = requestUrl.replaceFirst("fs", "zs");
                requestUrl = SDKUtils.apiUrl(requestUrl);
                SDKLogger.d(TAG, "URL: " + requestUrl);

                // Runs on the background thread, so the common fields and extMap are read when the
                // task executes, not when post is called.
                ApiTask.assembleParams(context, map);

                String jsonStr = ApiTask.map2jsonStr(map);
                SDKLogger.d(TAG, "Request: " + jsonStr);
                try {
                    // The whole JSON text is encrypted and sent as the single "content" field, and
                    // the reply must carry its encrypted payload in a field of the same name.
                    String encrypted = RsaUtil.rsaEncrypt(jsonStr);
                    jsonStr = "{\"content\":\"" + encrypted + "\"}";
                    String resp = SDKUtils.httpConnect(requestUrl, "POST", "application/json", jsonStr);
                    if (resp == null) {
                        return null;
                    } else {
                        JSONObject envelope = new JSONObject(resp);
                        // A missing "content" field, a decrypt error or non-JSON plaintext throws
                        // into the catch below, which returns null, so the listener sees the -1
                        // network error rather than -2.
                        String content = envelope.getString("content");
                        content = RsaUtil.rsaDecrypt(content);
                        SDKLogger.d(TAG, "Response: " + content);
                        JSONObject out = new JSONObject(content);
                        extJson = out.optJSONObject("extra");//保存返回的extMap
                        return out;
                    }
                } catch (Exception e) {
                    SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener == null) {
                    return;
                }
                if (result != null) {
                    try {
                        // getInt throws when "code" is absent or not numeric, and getString throws
                        // when a failing reply has no "msg"; both reach the -2 branch. A reply of
                        // {"code":0} with no "data" calls onResponse(null).
                        int code = result.getInt(RESPONSE_STATUS);
                        if (code == RESPONSE_STATUS_OK) {
                            listener.onResponse(result.optJSONObject(RESPONSE_DATA));
                        } else {
                            listener.onFailed(code, result.getString(RESPONSE_MSG), result.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                } else {
                    // A null result comes from an empty reply or a caught exception; isCanceled
                    // decides between the cancellation message and the localized error text.
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    if (isCanceled())
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    else
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);

                }
                // onCompleted follows every result handled here, but onFail and onCancel below
                // report only onFailed.
                listener.onCompleted();
            }

            @Override
            public void onFail(Throwable t) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                SDKLogger.d(TAG, "api task failed: " + t.getLocalizedMessage());
                if (listener == null) {
                    return;
                }
                // Fixed code -1 and a fixed message; the throwable itself is only logged.
                listener.onFailed(-1, "Api task was failed!", null);
            }

            @Override
            public void onCancel() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);
            }

        });
    }

    /**
     * Plain variant with no dialog: the URL is used exactly as given, the body goes unencrypted
     * and the reply is parsed directly, so extJson is never updated here. The callbacks match the
     * other overload.
     */
    public static void post(final Context context, final String url, final Map<String, Object> params, final ApiListener listener) {

        final Map<String, Object> map = new ArrayMap<>();
        if (params != null)
            map.putAll(params);

        TaskScheduler.execute(new Task<JSONObject>() {
            @Override
            public JSONObject doInBackground() throws InterruptedException {
                SDKLogger.d(TAG, "URL: " + url);

                ApiTask.assembleParams(context, map);

                String jsonStr = ApiTask.map2jsonStr(map);

                SDKLogger.d(TAG, "Request: " + jsonStr);
                try {
                    String resp = SDKUtils.httpConnect(url, "POST", "application/json", jsonStr);
                    if (resp == null) {
                        return null;
                    } else {
                        SDKLogger.d(TAG, "Response: " + resp);
                        return new JSONObject(resp);
                    }
                } catch (Exception e) {
                    SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                if (listener == null) {
                    return;
                }
                if (result != null) {
                    try {
                        int code = result.getInt(RESPONSE_STATUS);
                        if (code == RESPONSE_STATUS_OK) {
                            listener.onResponse(result.optJSONObject(RESPONSE_DATA));
                        } else {
                            listener.onFailed(code, result.getString(RESPONSE_MSG), result.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                } else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    if (isCanceled())
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    else
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);

                }
                listener.onCompleted();
            }

            @Override
            public void onFail(Throwable t) {
                SDKLogger.d(TAG, "api task failed: " + t.getLocalizedMessage());
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was failed!", null);
            }

            @Override
            public void onCancel() {
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);
            }

        });
    }



    //添加公共参数
    public static void assembleParams(Context context, Map<String, Object> map){
        if (map == null)
            map = new ArrayMap<>();

        map.put("gameId", SollaRix.getInstance().getGameId());
        // optInt falls back to 1002 when the channel parameters lack "ffpSDKId" or hold a
        // non-numeric value.
        map.put("sdkTypeId", SollaRix.getInstance().getChannelParams().optInt("ffpSDKId",1002));
        map.put("subChannelId", SollaRix.getInstance().getChannelId());

        map.put("idfa", SDKUtils.getUUID(context));
        map.put("imei", "");
        map.put("androidId", SDKUtils.getAndroidID(context));
        map.put("deviceId", DeviceIdentifier.getOAID());
        map.put("macAddress", "");
        map.put("model", SDKUtils.getModel());
        // E.g. release "12" on Harmony version "2.0" gives "AND12+Harmony2.0", otherwise "AND12".
        if (SDKUtils.isHarmonyOs()) {
            map.put("release", "AND" + SDKUtils.getRelease() + "+Harmony" + SDKUtils.getHarmonyVersion());
        } else {
            map.put("release", "AND" + SDKUtils.getRelease());
        }
        map.put("version", "5.3.9");
        map.put("session", SDKUtils.getSession());
        // Keeps a caller-supplied "extra" value and otherwise adds an empty string, so the key is
        // always present.
        map.put("extra", map.containsKey("extra") ? map.get("extra") : "");
        // Echoes the last decrypted reply's "extra" object as a JSON string, or an empty string
        // before any such reply.
        map.put("extMap", extJson != null ? extJson.toString() : "");
    }

    public static String map2jsonStr(Map<String, Object> params) {
        // Null gives an empty string rather than "{}"; key order follows the map's iteration
        // order.
        return params == null ? "" : new JSONObject(params).toString();
    }
    /**
     * Builds a URL-encoded form body: each value goes through String.valueOf and UTF-8 encoding,
     * null values become empty, and pairs are joined with "&".
     */
    public static String map2formStr(Map<String, Object> params) {
        String body = "";
        if (params == null)
            return body;
        for (String key : params.keySet()) {
            String value = "";
            if (params.get(key) != null) {
                try {
                    value = URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    value = "";
                }
            }
            // E.g. {"a":"x y","b":null}, iterated a then b, yields "a=x+y&b=&" here, trimmed to
            // "a=x+y&b=" below.
            body += (key + "=" + value + "&");
        }
        // an empty map leaves no trailing separator to strip
        int end = body.lastIndexOf("&");
        // lastIndexOf finds the separator added after the final pair, so only that one is cut.
        return end < 0 ? body : body.substring(0, end);
    }
}
