/*
 * Mutable holder of one role report: the kind of report, the role's id, name and level, and its
 * server's id and name. Nothing is checked, and unset fields stay null or 0.
 */
package com.sollarix.csdk.bean;

/**
 * The game role last submitted to FunSDK; dataType is one of RoleInfo's types.
 */
public class RoleBean {
    private int dataType;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private int roleLevel;

    public int getDataType() {
        return dataType;
    }

    /**
     * Takes any int; this setter makes no check against RoleInfo's types.
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }
}
