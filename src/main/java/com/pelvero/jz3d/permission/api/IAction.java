package com.pelvero.jz3d.permission.api;

import com.pelvero.jz3d.permission.PermissionParam;

import java.util.List;

/**
 * Result of a permission request: the granted and the denied permissions, neither list null.
 */
public interface IAction {
    /**
     * granted plus denied hold every param of the request.
     */
    void onAction(int requestCode, List<PermissionParam> granted, List<PermissionParam> denied);
}
