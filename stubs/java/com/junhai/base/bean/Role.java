/*
 * Stand-in for the Junhai channel SDK (com.junhai.base.bean.Role): the role reported by uploadRoleInfo.
 * Only the fields the game shell sets; toString lists them for the SDK stand-in's log.
 */
package com.junhai.base.bean;

public class Role {
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private int rebirthLevel;
    private int vipLevel;
    private int balance;
    private String partyName;
    private long roleCreateTime;
    private long roleUpdateTime;
    private String specificServerId;
    private long serverStartTime;
    private long combatPower;

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRebirthLevel(int rebirthLevel) {
        this.rebirthLevel = rebirthLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public void setRoleUpdateTime(long roleUpdateTime) {
        this.roleUpdateTime = roleUpdateTime;
    }

    public void setSpecificServerId(String specificServerId) {
        this.specificServerId = specificServerId;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public void setCombatPower(long combatPower) {
        this.combatPower = combatPower;
    }

    @Override
    public String toString() {
        return "Role{"
                + "serverId=" + serverId
                + ", serverName=" + serverName
                + ", roleId=" + roleId
                + ", roleName=" + roleName
                + ", roleLevel=" + roleLevel
                + ", rebirthLevel=" + rebirthLevel
                + ", vipLevel=" + vipLevel
                + ", balance=" + balance
                + ", partyName=" + partyName
                + ", roleCreateTime=" + roleCreateTime
                + ", roleUpdateTime=" + roleUpdateTime
                + ", specificServerId=" + specificServerId
                + ", serverStartTime=" + serverStartTime
                + ", combatPower=" + combatPower
                + "}";
    }
}
