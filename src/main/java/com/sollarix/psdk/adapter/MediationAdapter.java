/*
 * Base for ad-mediation plugins that report ad events to the server at /fuser/iaa/ad/report and
 * keep an intercept flag the server sets. dataReport merges each call's non-empty arguments into
 * remembered state (role, entrance, eCPM, extra), so later reports reuse earlier values.
 * Subclasses supply platform, positions and index, and read the flag through isShowIntercept. The
 * loading dialog is built once and reused.
 */
package com.sollarix.psdk.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.IMediation;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.utils.SDKUtils;

import java.util.Map;

import org.json.JSONObject;

public abstract class MediationAdapter implements IMediation {

    /**
     * index picks the entry of positions sent as iaaAdId; both must be set before any report whose
     * dataType is at or above AD_SHOW.
     */
    protected int        index;
    protected String[]   positions;
    protected String     adEntrance;
    protected int        adEcpm;
    protected String     adsAppId;
    protected int        platform;
    protected String     gameExt;
    private BaseDialog   loadingDialog;
    protected abstract void setPlatform();
    private RoleInfo     role;
    private boolean      showIntercept;

    /**
     * Reads the app id from manifest meta-data, then calls setPlatform, which runs before the
     * subclass's own field initializers and so cannot rely on them.
     */
    public MediationAdapter() {
        adsAppId = SDKUtils.getMetaData(SollaRix.getInstance().getApplication(), "FFP_ADS_APP_ID");
        setPlatform();
    }

    @Override
    public void dataReport(RoleInfo roleInfo, int dataType, String adEntrance, int adEcpm, String ext) {
        if (roleInfo != null) {
            role = roleInfo;
        }
        if (!TextUtils.isEmpty(adEntrance)) {
            this.adEntrance = adEntrance;
        }
        // Only a positive eCPM replaces the stored one; for example, reports with 120 and then 0
        // both send 120.
        if (adEcpm > 0) {
            this.adEcpm = adEcpm;
        }
        if (!TextUtils.isEmpty(ext)) {
            this.gameExt = ext;
        }
        Map<String, Object> params = new ArrayMap<>();
        params.put("ftoken", SollaRix.getInstance().getToken());
        params.put("serverId", role != null ? role.getServerId() : "");
        params.put("roleId", role != null ? role.getRoleId() : "");
        params.put("dataType", dataType);
        params.put("iaaAdPlatType", platform);
        // eCPM and the ad position id are sent only for types at or above AD_SHOW; lower types
        // omit both keys.
        if (dataType >= DataType.AD_SHOW) {
            params.put("iaaAdId", positions[index]);
            params.put("eCpm", this.adEcpm);
        }
        params.put("cpIaaPosition", this.adEntrance != null ? this.adEntrance : "");
        // extra stays null until a non-empty ext arrives, and that value is then reused by every
        // later report.
        params.put("extra", this.gameExt);

        // 上报到融合
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/fuser/iaa/ad/report", params, null, new ApiListener() {

            @Override
            public void onResponse(JSONObject res) {
                // A response without an intercept key leaves the flag unchanged; value 1 sets it
                // and any other value clears it.
                if (res != null && res.has("intercept")) {
                    showIntercept = res.optInt("intercept") == 1;
                }
            }
        });
    }

    /**
     * The dialog is built with the first caller's activity and reused afterwards, even when a
     * different activity is passed.
     */
    protected void showLoadingDialog(Activity activity) {
        if (loadingDialog == null) {
            loadingDialog = new BaseDialog(activity, true);
        }
        loadingDialog.show();
    }

    protected void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected boolean isShowIntercept() {
        return showIntercept;
    }
}
