/*
 * Sends platform API requests on TaskScheduler's background thread and delivers the parsed results
 * to an ApiListener. The given params are copied, filled with device and game fields by
 * assembleParams, serialized to JSON, RSA-encrypted into a content envelope and POSTed. The
 * reply's content is RSA-decrypted, except on the report endpoint, whose reply is plain. post
 * makes one attempt and manages an optional progress dialog, while poll repeats until it gets
 * status 0 or runs out of attempts. The extra object from post's latest reply is kept in a static
 * field and sent as extMap by later requests.
 */
package com.sollarix.psdk.task;

import android.app.Dialog;
import android.content.Context;
import android.util.ArrayMap;

import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SecTool;
import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;
import com.sollarix.utils.oaid.DeviceIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask {

    private static final String TAG = ApiTask.class.getSimpleName();

    private static final String RESPONSE_STATUS = "code";
    private static final String RESPONSE_MSG = "msg";
    private static final String RESPONSE_DATA = "data";
    /**
     * A code of 0 means success; any other code goes to onFailed with the server's msg and data.
     */
    private static final int RESPONSE_STATUS_OK = 0;
    /**
     * Only post writes this, from its background thread; assembleParams reads it. A reply without
     * extra resets it to null, so the next request sends an empty extMap.
     */
    private static JSONObject extJson;

    public static void post(final Context context, final String url, final Map<String, Object> params, final Dialog dialog, final ApiListener listener){
        // Dialog.show runs on the calling thread, so a non-null dialog needs post to be called
        // from the UI thread.
        if(dialog != null) {
            dialog.show();
        }
        // The copy keeps assembleParams from changing the caller's map, and stops later caller
        // edits from reaching the request.
        final Map<String, Object> map = new ArrayMap<>();
        if(params != null) {
            map.putAll(params);
        }
        TaskScheduler.execute(new Task<JSONObject>() {

            @Override
            public JSONObject doInBackground() throws InterruptedException {
                String requestUrl = url;
                // Relative paths get the default host prepended; full URLs are used as given. Both
                // then pass through SDKUtils.apiUrl.
                if(!url.startsWith("http")) {
                    requestUrl = "https://fs.sdkhost.example" + url;
                }
                // The report endpoint goes to another host: replaceFirst swaps the first "fs" in
                // the URL, which in the prepended base is the host's first label.
                if("/report/c/r".equals(url)) {
                    requestUrl = requestUrl.replaceFirst("fs", "sbj");
                }
                requestUrl = SDKUtils.apiUrl(requestUrl);
                SDKLogger.d(TAG, "URL: " + requestUrl);
                // Runs in the background, where it reads device identifiers; a caller-supplied
                // extra is kept.
                assembleParams(context, map);
                String requestStr = map2jsonStr(map);
                SDKLogger.d(TAG, "Request: " + requestStr);
                try {
                    // Any exception from encryption, the network or JSON parsing is logged and
                    // null is returned, which onSuccess reports as -1.
                    String encryptReq = RsaUtil.rsaEncrypt(requestStr);
                    String responseStr = null;
                    String requestBody = "{\"content\":\"" + encryptReq + "\"}";
                    // A sec field, computed by SecTool from the encrypted content, is added only
                    // for the report endpoint when the SDK id is 1002, which is also the default
                    // when ffpSDKId is absent.
                    if(SollaRix.getInstance().getChannelParams().optInt("ffpSDKId", 1002) == 1002 && "/report/c/r".equals(url)) {
                        requestBody = "{\"content\":\"" + encryptReq + "\", \"sec\":\"" + new SecTool().enCode(context, encryptReq) + "\"}";
                    }
                    responseStr = SDKUtils.httpConnect(requestUrl, "POST", "application/json", requestBody);
                    // A null reply ends up as onFailed with -1 and the generic HTTP error text.
                    if(responseStr == null) {
                        return null;
                    }
                    // 上报接口的响应未加密
                    if(!"/report/c/r".equals(url)) {
                        // Other endpoints wrap the encrypted reply in a content field; the report
                        // endpoint's body is parsed directly.
                        JSONObject json = new JSONObject(responseStr);
                        responseStr = RsaUtil.rsaDecrypt(json.getString("content"));
                    }
                    SDKLogger.d(TAG, "Response: " + responseStr);
                    JSONObject json = new JSONObject(responseStr);
                    // Each reply parsed here overwrites the shared extJson, with null when extra
                    // is absent.
                    extJson = json.optJSONObject("extra");
                    return json;
                } catch (Exception e) {
                    SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onSuccess(JSONObject data) {
                // The dialog is dismissed before the listener runs, on every outcome path.
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if(listener == null) {
                    return;
                }
                if(data != null) {
                    try {
                        // getInt throws when code is missing or not numeric. A JSONException
                        // thrown by the listener's own onResponse is also caught here, and both
                        // become onFailed with -2.
                        int status = data.getInt(RESPONSE_STATUS);
                        if (status == RESPONSE_STATUS_OK) {
                            listener.onResponse(data.optJSONObject(RESPONSE_DATA));
                        } else {
                            listener.onFailed(status, data.getString(RESPONSE_MSG), data.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                }else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    // A null result counts as a cancellation only if the task was cancelled;
                    // otherwise it is a generic HTTP error.
                    if(isCanceled()) {
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    }else {
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                    }
                }
                // onCompleted follows both success and failure in this method, but onFail and
                // onCancel below do not call it.
                listener.onCompleted();
            }

            @Override
            public void onFail(Throwable throwable) {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                SDKLogger.d(TAG, "api task failed: " + throwable.getLocalizedMessage());
                if(listener == null) {
                    return;
                }
                // The throwable's message is only logged; the listener gets -1 with fixed text.
                listener.onFailed(-1, "Api task was failed!", null);
            }

            @Override
            public void onCancel() {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if(listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);
            }
        });
    }

    /**
     * Sends up to count attempts, interval seconds apart, after first waiting delay seconds.
     * Example: with count 3, interval 2 and delay 1, it waits 1 s and sends; on a non-zero status
     * it sleeps 2 s and retries, sleeps 2 s and retries once more, then stops without sleeping. No
     * dialog is shown and extJson is not updated.
     */
    public static void poll(final Context context, final String url, final Map<String, Object> params, final ApiListener listener, final int count, final int interval, final int delay){
        final Map<String, Object> map = new ArrayMap<>();
        if(params != null) {
            map.putAll(params);
        }
        TaskScheduler.execute(new Task<JSONObject>() {

            @Override
            public JSONObject doInBackground() throws InterruptedException {
                if(delay > 0) {
                    SDKLogger.d(TAG, "Delay: " + (delay*1000));
                    // An interrupt cancels the task.
                    Thread.sleep(delay*1000L);
                }
                String requestUrl = url;
                if(!url.startsWith("http")) {
                    requestUrl = "https://fs.sdkhost.example" + url;
                }
                requestUrl = SDKUtils.apiUrl(requestUrl);
                SDKLogger.d(TAG, "URL: " + requestUrl);
                assembleParams(context, map);
                String requestStr = map2jsonStr(map);
                SDKLogger.d(TAG, "Request: " + requestStr);
                JSONObject json = null;
                // Encrypted once, outside the loop, so every attempt sends the same body,
                // including the same session and extMap.
                String requestBody = "{\"content\":\"" + RsaUtil.rsaEncrypt(requestStr) + "\"}";
                int index = 0;
                // Because this is a do-while, at least one request is sent even when count is 0 or
                // negative.
                do{
                    SDKLogger.d(TAG, "RequestCount = " + index);
                    String responseStr = null;
                    try {
                        responseStr = SDKUtils.httpConnect(requestUrl, "POST", "application/json", requestBody);
                        if(responseStr != null) {
                            // json is not reset between attempts. The result is whatever was
                            // assigned last: the decrypted reply, or the outer envelope if
                            // decryption then failed, which has no code and so ends as -2.
                            json = new JSONObject(responseStr);
                            responseStr = RsaUtil.rsaDecrypt(json.getString("content"));
                            SDKLogger.d(TAG, "Response: " + responseStr);
                            json = new JSONObject(responseStr);
                            // Status 0 stops the retries at once. A non-zero status, a null reply
                            // or an exception each use up one attempt.
                            if(json.getInt(RESPONSE_STATUS) == ApiTask.RESPONSE_STATUS_OK) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    }
                    index ++;
                    // There is no sleep after the last attempt; an interval of 0 retries
                    // immediately.
                    if(count - index > 0 && interval > 0) {
                        SDKLogger.d(TAG, "Sleeping: " + (interval*1000));
                        Thread.sleep(interval*1000L);
                    }
                }while(index < count);
                return json;
            }

            @Override
            public void onSuccess(JSONObject data) {
                if(listener == null) {
                    return;
                }
                if(data != null) {
                    try {
                        int status = data.getInt(RESPONSE_STATUS);
                        if (status == RESPONSE_STATUS_OK) {
                            listener.onResponse(data.optJSONObject(RESPONSE_DATA));
                        } else {
                            listener.onFailed(status, data.getString(RESPONSE_MSG), data.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                }else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    if(isCanceled()) {
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    }else {
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                    }
                }
                listener.onCompleted();
            }

            @Override
            public void onFail(Throwable throwable) {
                SDKLogger.d(TAG, "api task failed: " + throwable.getLocalizedMessage());
                if(listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was failed!", null);
            }

            @Override
            public void onCancel() {
                if(listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);
            }
        });
    }

    /**
     * Changes the given map in place and overwrites any caller values for these keys except extra.
     * A null map is replaced by a local one the caller never sees, so callers must pass a real map
     * to get the fields.
     */
    public static void assembleParams(Context context, Map<String, Object> params) {
        if(params == null) {
            params = new ArrayMap<>();
        }
        params.put("gameId", SollaRix.getInstance().getGameId());
        params.put("sdkTypeId",	SollaRix.getInstance().getChannelParams().optInt("ffpSDKId", 1002));
        params.put("subChannelId", SollaRix.getInstance().getChannelId());
        params.put("idfa", SDKUtils.getUUID(context));
        params.put("imei", "");
        params.put("androidId", SDKUtils.getAndroidID(context));
        params.put("deviceId", DeviceIdentifier.getOAID());
        params.put("macAddress", "");
        params.put("model", SDKUtils.getModel());
        // release is "AND" plus the Android release, with "+Harmony" and the HarmonyOS version
        // appended on HarmonyOS.
        if(SDKUtils.isHarmonyOs()) {
            params.put("release", "AND" + SDKUtils.getRelease() + "+Harmony" + SDKUtils.getHarmonyVersion());
        }else {
            params.put("release", "AND" + SDKUtils.getRelease());
        }
        params.put("version", "5.3.9");
        params.put("session", SDKUtils.getSession());
        // Keeps a caller-supplied extra and otherwise adds an empty one, so the key is always
        // sent.
        params.put("extra", params.containsKey("extra") ? params.get("extra") : "");
        params.put("extMap", extJson != null ? extJson.toString() : "");
    }

    public static String map2jsonStr(Map<String, Object> map) {
        if(map == null) {
            return "";
        }
        // A null map gives an empty string rather than "{}".
        return new JSONObject(map).toString();
    }

    /**
     * Joins key=value pairs with &, URL-encoding values as UTF-8 and sending null values as empty,
     * so {a=1, b=null} gives "a=1&b=". Keys are not encoded, and the order follows the map's
     * iteration.
     */
    public static String map2formStr(Map<String, Object> map) {
        if(map == null) {
            return "";
        }
        String formStr = "";
        String val = "";
        for(String key : map.keySet()) {
            val = "";
            if(map.get(key) != null) {
                try {
                    val = URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8");
                } catch (UnsupportedEncodingException e) {}
            }
            formStr += key + "=" + val + "&";
        }
        if(formStr.isEmpty()) {
            return "";
        }
        // Drops the trailing & added after the last pair.
        return formStr.substring(0, formStr.lastIndexOf("&"));
    }
}
