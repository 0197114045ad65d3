package com.sollarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelParamsTest {

    @Test
    public void shippedParamsDecryptToThePlatformsOwnChannel() {
        JSONObject params = SDKUtils.loadChannelParams(RuntimeEnvironment.getApplication());
        assertEquals(1002, params.optInt("ffpSDKId"));
        assertTrue(params.optString("ProtocolUrl").startsWith("file:///android_asset/"));
        assertFalse(params.has("QuickCode"));
    }

    @Test
    public void wrongKeyOrTextGivesNoPlainText() {
        String asset = SDKUtils.getAssetsFile(RuntimeEnvironment.getApplication(), "sollarix/channel_params.txt");
        assertNull(DESUtil.decrypt("12345678", asset));
        assertNull(DESUtil.decrypt("20221212", "not base64 at all!"));
    }
}
