package com.pelvero.jz3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class UserSystemTest extends ShellTestBase {
    /** What the channel SDK was handed, as its stand-in logs it. */
    private static List<String> channelLog(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ChannelApi")) {
            if (item.msg.startsWith(prefix)) {
                out.add(item.msg.substring(prefix.length()));
            }
        }
        return out;
    }

    @Test
    public void loginCancelAndLogoutReachGame() throws Exception {
        assertTrue(sdk.isInited());
        sdk.login();
        idle();
        click(DialogInterface.BUTTON_NEGATIVE, "取消");
        assertEquals(List.of("OnLogin({\"type\":\"cancelLogin\"})"), received());

        UnityPlayer.clearMessages();
        sdk.login();
        idle();
        clickPositive("登录");
        String[] login = UnityPlayer.getMessages().get(0);
        assertEquals("OnLogin", login[1]);
        JSONObject json = new JSONObject(login[2]);
        assertEquals("junhai", json.getString("type"));
        assertEquals("gyLogin", json.getString("url_type"));
        assertEquals("10001", json.getJSONObject("phpReqParams").getString("app_id"));
        assertTrue(json.getJSONObject("phpReqParams").getString("session_id").matches("jh_[0-9a-f]{16}"));

        sdk.logout();
        idle();
        assertEquals("OnLogout()", received().get(1));
    }

    @Test
    public void purchaseHandsOrderToChannelAndStaysUnpaid() {
        sdk.purchase("{\"orderId\":\"o1\",\"payMoney\":600,\"roleId\":\"42\",\"roleName\":\"Hero\",\"serverId\":\"s1\","
                + "\"productId\":\"p6\",\"productName\":\"gems\",\"productDesc\":\"60 gems\",\"productCount\":\"1\","
                + "\"notifyURL\":\"https://pay.example/cb\"}");
        idle();
        assertTrue(channelLog("pay ").get(0).startsWith("Order{money=600, cpOrderId=o1, productId=p6, productName=gems, "
                + "productCount=1, productDescription=60 gems, notifyUrl=https://pay.example/cb, payExtraData=42_Hero_s1}"));
        assertTrue(ShadowLog.getLogsForTag("Unity:java-jzx").stream().anyMatch(l -> l.msg.equals("支付失败")));
        assertEquals(List.of(), received());
    }

    @Test
    public void extraApiReportsRoleVerifiesLoginAndShowsPrivacy() {
        String role = "{\"uServerId\":\"s1\",\"serverName\":\"S1\",\"roleId\":\"42\",\"roleName\":\"Hero\",\"roleLevel\":\"10\","
                + "\"vipLevel\":\"2\",\"roleCreateTime\":\"1600000000\",\"serverTime\":\"1600000100\",\"remainGold\":\"300\","
                + "\"changeJobTimes\":\"1\",\"guildName\":\"G\",\"fightCap\":\"12345\"}";
        String reported = "Role{serverId=s1, serverName=S1, roleId=42, roleName=Hero, roleLevel=10, rebirthLevel=1, vipLevel=2, "
                + "balance=300, partyName=G, roleCreateTime=1600000000, roleUpdateTime=1600000100, specificServerId=, "
                + "serverStartTime=0, combatPower=12345}";
        for (int flag = 100; flag <= 102; flag++) {
            sdk.extraAPI(flag, role);
        }
        assertEquals(List.of("2 " + reported, "1 " + reported, "3 " + reported), channelLog("uploadRoleInfo type "));

        sdk.extraAPI(103, "{\"jsonInfo\":{\"access_token\":\"t\",\"user_id\":\"u\",\"unique_id\":\"q\"}}");
        assertEquals(List.of("UserInfo{accessToken=t, userId=u, uniqueId=q}"), channelLog("onLoginResponse "));

        sdk.extraAPI(107, "");
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void channelAndExtraKeys() throws Exception {
        assertEquals("jz3d_junhai", sdk.getChannel());
        assertEquals("10001", sdk.getExtraKey(1000));
        assertEquals("jz3d_junhai", sdk.getExtraKey(1001));
        assertEquals(Build.MODEL, sdk.getExtraKey(1002));
        assertEquals("{}", sdk.getExtraKey(1003));
        assertTrue(new JSONObject(sdk.getExtraKey(1004)).getInt("height") > 0);
        assertEquals("", sdk.getExtraKey(1005));
        assertTrue(Double.parseDouble(sdk.getExtraKey(1008)) > 0);
        assertEquals("1.0.0#1.0.0", sdk.getExtraKey(1010));
        for (int key : new int[]{1006, 1007, 1009}) {
            assertEquals("", sdk.getExtraKey(key));
        }
    }

    @Test
    public void quitGameAsksChannelThenFinishes() {
        sdk.quitGame(false);
        idle();
        assertFalse(activity.isFinishing());
        clickPositive("退出");
        assertTrue(activity.isFinishing());
    }

    /** The game as built without the channel's config. */
    public static class NoChannelConfigActivity extends GYMainActivity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    public void initFailureTellsUserAndEndsGame() {
        GYMainActivity game = Robolectric.buildActivity(NoChannelConfigActivity.class).setup().get();
        idle();
        assertFalse(GYBaseActivity.sdkApi.isInited());
        assertEquals(List.of(), received());
        assertEquals(1, exitStatusOf(() -> clickPositive("确定")));
        assertTrue(game.isFinishing());
    }
}
