/*
 * Checks, under Robolectric, that the bundled channel asset yields the expected values, that
 * decryption gives null on a bad key or text, and that the channel value is found in a hand-built
 * APK whose ZIP end record has a comment.
 */
package com.sollarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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

    @Test
    public void channelValueIsReadFromAnApkWithAZipComment() throws Exception {
        byte[] value = "1003".getBytes(), comment = "built by ci".getBytes();
        ByteBuffer apk = ByteBuffer.allocate(66 + value.length + comment.length).order(ByteOrder.LITTLE_ENDIAN);
        // The block size, 36 + 4 = 40 for "1003", counts all bytes after the first 8-byte size:
        // the 12-byte pair header, the value, the second size and the 16-byte magic.
        apk.putLong(36 + value.length).putLong(4 + value.length).putInt(0x00010101).put(value).putLong(36 + value.length).put("APK Sig Block 42".getBytes());
        // The central-directory offset, 44 + 4 = 48, is the signing block's full length, so the
        // block ends where the directory is said to start.
        apk.putInt(0x06054b50).putLong(0).putInt(0).putInt(44 + value.length).putShort((short) comment.length).put(comment);
        File file = File.createTempFile("sign", ".apk");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk.array());
        }
        // Makes getSignatureInfo read this file as the app's archive.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
        assertEquals("1003", SignUtils.getSignatureInfo(RuntimeEnvironment.getApplication()));
    }
}
