/*
 * Mutable record of a player's role that the game passes to the SDK. ChannelAdapter.pay reads
 * server and role ids and names from it, and MediationAdapter.dataReport keeps the last non-null
 * one for its ad reports. dataType marks which role event is reported, using the constants below.
 * Three constructors chain into the full one, setting to zero the fields they do not take.
 */
package com.sollarix.psdk.bean;

/** 用户角色信息 */
public class RoleInfo {

    /** 角色信息上报类型 */
    public static final int CREATE_ROLE = 1;
    /**
     * The four report types run from 1 to 4 in order; nothing here checks that dataType is one of
     * them.
     */
    public static final int ENTER_GAME  = 2;
    public static final int LEVEL_UP    = 3;
    public static final int EXIT_GAME   = 4;

    /** 上报类型，详情见上 */
    private int             dataType;
    /** 区服ID */
    private String          serverId;
    /** 区服名称 */
    private String          serverName;
    /** 角色ID */
    private String          roleId;
    /** 角色名 */
    private String          roleName;
    /** 角色等级 */
    private int             roleLevel;
    /** 当前游戏等级 */
    private int             gameLevel;
    /** 角色战力 */
    private long            combatPower;
    /** 公会名 */
    private String          partyName;
    /** 角色余额 */
    private String          balance;
    /** 角色VIP等级 */
    private int             vipLevel;
    /** 角色创建时间 */
    private long            roleCTime;

    /**
     * All String fields start null and all numeric fields start at 0.
     */
    public RoleInfo() {
    }

    /**
     * Short form without gameLevel and combatPower: it passes 0 for both. For example, a role
     * created this way with level 30 stores roleLevel 30, gameLevel 0 and combatPower 0.
     */
    public RoleInfo(int dataType, String serverId, String serverName, String roleId, String roleName, int roleLevel,
            String partyName, String balance, int vipLevel, long roleCTime) {
        this(dataType, serverId, serverName, roleId, roleName, roleLevel, 0, 0, partyName, balance, vipLevel, roleCTime);
    }

    /**
     * Takes combatPower but not gameLevel, which becomes 0; the two counts of arguments, 11 here
     * and 12 in the full form, keep the overloads apart.
     */
    public RoleInfo(int dataType, String serverId, String serverName, String roleId, String roleName, int roleLevel, long combatPower,
            String partyName, String balance, int vipLevel, long roleCTime) {
        this(dataType, serverId, serverName, roleId, roleName, roleLevel, 0, combatPower, partyName, balance, vipLevel, roleCTime);
    }

    /**
     * Full constructor that the other two delegate to; it copies every argument without checks, so
     * null strings stay null.
     */
    public RoleInfo(int dataType, String serverId, String serverName, String roleId, String roleName, int roleLevel, int gameLevel,
            long combatPower, String partyName, String balance, int vipLevel, long roleCTime) {
        this.dataType = dataType;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.gameLevel = gameLevel;
        this.combatPower = combatPower;
        this.partyName = partyName;
        this.balance = balance;
        this.vipLevel = vipLevel;
        this.roleCTime = roleCTime;
    }

    /**
     * Quotes string fields and prints nulls as null, useful for logging a report.
     */
    @Override
    public String toString() {
        return "RoleInfo{" +
                "dataType=" + dataType +
                ", serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel=" + roleLevel +
                ", gameLevel=" + gameLevel +
                ", combatPower=" + combatPower +
                ", partyName='" + partyName + '\'' +
                ", balance='" + balance + '\'' +
                ", vipLevel=" + vipLevel +
                ", roleCTime=" + roleCTime +
                '}';
    }

    public String getBalance() {
        return balance;
    }

    /**
     * Kept as a long, so a power such as 3000000000 fits where an int would overflow.
     */
    public long getCombatPower() {
        return combatPower;
    }

    public int getDataType() {
        return dataType;
    }

    public int getGameLevel() {
        return gameLevel;
    }

    public String getPartyName() {
        return partyName;
    }

    public long getRoleCTime() {
        return roleCTime;
    }

    public String getRoleId() {
        return roleId;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    /**
     * Balance is stored as text, not as a number, so any formatting the caller chose is kept.
     */
    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setCombatPower(long combatPower) {
        this.combatPower = combatPower;
    }

    /**
     * Accepts any int, with no check against the constants above.
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setGameLevel(int gameLevel) {
        this.gameLevel = gameLevel;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setRoleCTime(long roleCTime) {
        this.roleCTime = roleCTime;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * serverId, together with roleId, is what both the pay request and the ad reports send.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }
}
