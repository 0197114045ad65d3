package com.pelvero.jz3d.permission;

/**
 * One permission to ask for, with the text shown when it is denied. A necessary permission that is
 * denied is explained with its necessary text and may be asked for again.
 */
public class PermissionParam {
    private String permission;
    private String deniedText;
    /**
     * False unless set, so a param from either constructor is only shown in the toast when denied.
     */
    private boolean necessary = false;
    private String necessaryText;

    public PermissionParam() {
    }

    /**
     * text becomes the denied text. The necessary text must be set separately; empty ones are left
     * out of the dialog.
     */
    public PermissionParam(String permission, String text) {
        this.permission = permission;
        this.deniedText = text;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getDeniedText() {
        return deniedText;
    }

    public void setDeniedText(String deniedText) {
        this.deniedText = deniedText;
    }

    public boolean isNecessary() {
        return necessary;
    }

    public void setNecessary(boolean necessary) {
        this.necessary = necessary;
    }

    public String getNecessaryText() {
        return necessaryText;
    }

    public void setNecessaryText(String necessaryText) {
        this.necessaryText = necessaryText;
    }
}
