/*
 * Requests runtime permissions through a single lazily built AgentPermission. Each public helper
 * builds a list of PermissionParam entries with localized texts and passes it, with the caller's
 * IAction callback, to requestPermission. requestPermission sets both on the shared agent and
 * starts it. Because the agent is reused, each request replaces the list and callback of the one
 * before.
 */
package com.pelvero.jz3d;

import android.Manifest;
import android.content.Context;

import com.pelvero.jz3d.permission.AgentPermission;
import com.pelvero.jz3d.permission.PermissionParam;
import com.pelvero.jz3d.permission.api.IAction;
import com.pelvero.jz3d.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class GYPermissionHelper {

    private static GYPermissionHelper instance;
    private AgentPermission mAgent = null;

    public static GYPermissionHelper getInstance() {
        if (instance == null) {
            instance = new GYPermissionHelper();
        }

        return instance;
    }

    private GYPermissionHelper() {
    }

    /**
     * build() runs only once, when the agent is first needed; later calls reuse the same built
     * agent.
     */
    private AgentPermission getAgent() {
        if (mAgent == null) {
            mAgent = new AgentPermission();
            mAgent.build();
        }

        return mAgent;
    }

    /**
     * 申请权限公共方法
     */
    private static void requestPermission(IAction callback, Context activity, List<PermissionParam> permissionParams){
        AgentPermission agent = getInstance().getAgent();
        agent.setPermissionList(permissionParams);
        agent.setRequestCallback(callback);
        agent.start(activity);
    }

    public static void getNecessaryPermissions(IAction callback, Context activity) {
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Parallel to permissions: desc[i] is the text for permissions[i], so both arrays must
        // keep the same length and order.
        String[] desc = {
                LanguageUtil.getString("permission_read_storage"),
                LanguageUtil.getString("permission_write_storage")
        };
        List<PermissionParam> permissionParams = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            PermissionParam param = new PermissionParam();
            param.setPermission(permissions[i]);
            param.setDeniedText(desc[i]);
            // Both storage permissions are marked necessary and use the same localized text for
            // the denied and necessary prompts.
            param.setNecessary(true);
            param.setNecessaryText(desc[i]);
            permissionParams.add(param);
        }
        requestPermission(callback, activity, permissionParams);
    }

    public static void openCamera(IAction callback, Context activity) {
        List<PermissionParam> permissionParams = new ArrayList<>();
        // Single-permission request built with the two-argument constructor; its text is looked up
        // by key through LanguageUtil.
        permissionParams.add(new PermissionParam(Manifest.permission.CAMERA, LanguageUtil.getString("permission_camera")));
        requestPermission(callback, activity, permissionParams);
    }

    public static void openAudio(IAction callback, Context activity) {
        List<PermissionParam> permissionParams = new ArrayList<>();
        permissionParams.add(new PermissionParam(Manifest.permission.RECORD_AUDIO, LanguageUtil.getString("permission_audio_record")));
        requestPermission(callback, activity, permissionParams);
    }
}
