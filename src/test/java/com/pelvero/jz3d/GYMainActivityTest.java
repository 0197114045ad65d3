package com.pelvero.jz3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GYMainActivityTest {
    @Test
    public void startShowsSplashAndChannelInitReachesGame() {
        UnityPlayer.clearMessages();
        GYMainActivity activity = Robolectric.buildActivity(GYMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity.mUnityPlayer, activity.mSplashView.getParent());
        assertTrue(activity.mSplashView.isShown());
        assertNotNull(activity.mSplashView.getDrawable());

        List<String> methods = new ArrayList<>();
        for (String[] m : UnityPlayer.getMessages()) {
            methods.add(m[0] + "." + m[1]);
        }
        assertEquals(List.of("GameManager.OnInit"), methods);
        assertTrue(GYBaseActivity.sdkApi.isInited());
    }
}
