package com.pelvero.jz3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceTest extends ShellTestBase {
    @Test
    public void sensorReadingsReachGameWhileOpen() {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(gyroscope);
        sensors.addSensor(accelerometer);

        sdk.openSensor(1);
        sdk.openSensor(2);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{0.5f, -1f, 2f}).setTimestamp(1).build(), gyroscope);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 9.75f, 0.25f}).setTimestamp(2).build(), accelerometer);
        assertEquals(List.of("OnGyroscopeChanged({\"x\":0.5,\"y\":-1,\"z\":2})",
                "OnAccelerometerChanged({\"x\":0,\"y\":9.75,\"z\":0.25})"), received());

        sdk.closeSensor(1);
        sdk.closeSensor(2);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void deviceFactsComeFromSystem() {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(0.4f, sdk.getBatteryLevel(), 1e-6);
        assertEquals(1, sdk.getBatteryState());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, sdk.getNetworkType());
        assertEquals(2, sdk.getNetworkStatus());
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(lte);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(4, sdk.getNetworkType());
        assertEquals(1, sdk.getNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, sdk.getNetworkStatus());

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        assertEquals(2, sdk.getSIMOperator());

        sdk.setScreenBrightness(0.3f);
        assertEquals(0.3f, sdk.getScreenBrightness(), 1e-6);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        sdk.setScreenBrightness(-1);
        assertEquals(0.2f, sdk.getScreenBrightness(), 1e-6);

        assertEquals(1, sdk.getScreenOri());
        String uid = sdk.getDeviceUID();
        assertFalse(uid.isEmpty());
        assertEquals(uid, sdk.getDeviceUID());
        assertEquals(Build.VERSION.RELEASE, sdk.getOSVersion());
        assertEquals("com.pelvero.jz3d", sdk.getPackageName());
        assertEquals("1", sdk.getVersionCode());
        assertEquals("1.0", sdk.getVersionName());
        assertTrue(sdk.getMacAddress().matches("|([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }

    @Test
    public void storageClipboardAndSystemScreens() {
        sdk.copyToClipboard("邀请码 X7Q2");
        assertEquals("邀请码 X7Q2", sdk.getClipboardString());

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 400);
        assertEquals(400L * new StatFs(Environment.getDataDirectory().getPath()).getBlockSizeLong(), sdk.getFreeDiskSpace("/any"));

        sdk.openURL("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        sdk.goToCleanDisk();
        ShadowActivity.IntentForResult clean = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, clean.intent.getAction());
        shadowOf(activity).receiveResult(clean.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("OnCleanDiskCallback()"), received());
    }

    /** Robolectric mounts no shared storage, so it has no OBB folder; a phone has one. */
    public static class SharedStorageActivity extends GYMainActivity {
        @Override
        public File getObbDir() {
            return new File("/storage/emulated/0/Android/obb/" + getPackageName());
        }
    }

    @Test
    public void obbPathFollowsVersionOrGivenName() {
        Robolectric.buildActivity(SharedStorageActivity.class).setup();
        String obb = "/storage/emulated/0/Android/obb/com.pelvero.jz3d/";
        assertEquals(obb + "main.1.com.pelvero.jz3d.obb", GYBaseActivity.sdkApi.getObbPath(""));
        assertEquals(obb + "patch.obb", GYBaseActivity.sdkApi.getObbPath("patch.obb"));
    }

    @Test
    public void logToNativeByLevel() {
        for (int level = 0; level <= 5; level++) {
            sdk.logToNative("line " + level, level);
        }
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            logged.add(item.type + " " + item.msg);
        }
        assertEquals(List.of(Log.ERROR + " line 0", Log.ERROR + " line 1", Log.DEBUG + " line 2", Log.DEBUG + " line 3",
                Log.ERROR + " line 4"), logged);
    }
}
