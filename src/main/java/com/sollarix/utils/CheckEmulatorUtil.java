/*
 * Collects build properties, sensor and feature flags, shell command output, network interfaces
 * and camera characteristics into one emulator verdict. readSysProperty is the only public entry.
 * It runs every private probe in a fixed order. Each probe that flags adds a numbered code from 1
 * to 17 to the caller's list, and each probed value is appended to a comma-separated key=value
 * summary. Property probes read through getProperty, and command probes run through exec, which
 * pipes one command into a shell and reads stdout with getStrFromBufferInputStream.
 */
package com.sollarix.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SizeF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class CheckEmulatorUtil {
    /**
     * Result codes used by CheckResult and the probes that return one. EMULATOR marks a pattern
     * match. MAYBE marks a probe that read nothing or found a weak sign. UNKNOWN marks a value
     * that matched nothing.
     */
    private static final int RESULT_EMULATOR = 1;
    private static final int RESULT_MAYBE_EMULATOR = 2;
    private static final int RESULT_UNKNOWN = 3;

    /**
     * The verdict starts at MAYBE and is raised to EMULATOR only by a CheckResult probe reporting
     * EMULATOR; the int and boolean probes add reason codes but never change the verdict. It drops
     * to UNKNOWN only if the list is empty at the end. For example, a device with 15 sensors and
     * no other hits keeps MAYBE with reason "8". A list passed in with entries already in it also
     * blocks the UNKNOWN downgrade, because the final size check counts them.
     */
    public static CheckResult readSysProperty(Context context, List<String> reasonList) {
        CheckResult Result = new CheckResult(RESULT_MAYBE_EMULATOR, "");
        // Replacing a null list only changes the local reference, so a caller passing null gets no
        // reasons back.
        if (reasonList == null) reasonList = new ArrayList<>();
        StringBuffer res = new StringBuffer();

        CheckResult checkByHardware = checkFeaturesByHardware();
        // EMULATOR and MAYBE both add the code, but only EMULATOR changes the verdict. UNKNOWN has
        // no case and adds nothing. The same pattern repeats for every CheckResult probe below.
        switch (checkByHardware.result) {
            case RESULT_EMULATOR:
                Result.result = RESULT_EMULATOR;
                reasonList.add("1");
                break;
            case RESULT_MAYBE_EMULATOR:
                reasonList.add("1");
                break;
        }
        // The value is null when the property was empty, and StringBuffer appends that as the text
        // "null".
        res.append("hardware=").append(checkByHardware.value);

        CheckResult checkByFlavor = checkFeaturesByFlavor();
        switch (checkByFlavor.result) {
            case RESULT_EMULATOR:
                Result.result = RESULT_EMULATOR;
                reasonList.add("2");
                break;
            case RESULT_MAYBE_EMULATOR:
                reasonList.add("2");
                break;
        }
        res.append(",flavor=").append(checkByFlavor.value);

        CheckResult checkByModel = checkFeaturesByModel();
        switch (checkByModel.result) {
            case RESULT_EMULATOR:
                Result.result = RESULT_EMULATOR;
                reasonList.add("3");
                break;
            case RESULT_MAYBE_EMULATOR:
                reasonList.add("3");
                break;
        }
        res.append(",model=").append(checkByModel.value);

        CheckResult checkByManufacturer = checkFeaturesByManufacturer();
        switch (checkByManufacturer.result) {
            case RESULT_EMULATOR:
                Result.result = RESULT_EMULATOR;
                reasonList.add("4");
                break;
            case RESULT_MAYBE_EMULATOR:
                reasonList.add("4");
                break;
        }
        res.append(",manufacturer=").append(checkByManufacturer.value);

        CheckResult checkByBoard = checkFeaturesByBoard();
        switch (checkByBoard.result) {
            case RESULT_EMULATOR:
                Result.result = RESULT_EMULATOR;
                reasonList.add("5");
                break;
            case RESULT_MAYBE_EMULATOR:
                reasonList.add("5");
                break;
        }
        res.append(",board=").append(checkByBoard.value);

        CheckResult checkByPlatform = checkFeaturesByPlatform();
        switch (checkByPlatform.result) {
            case RESULT_EMULATOR:
                Result.result = RESULT_EMULATOR;
                reasonList.add("6");
                break;
            case RESULT_MAYBE_EMULATOR:
                reasonList.add("6");
                break;
        }
        res.append(",platform=").append(checkByPlatform.value);

        CheckResult checkByBaseBand = checkFeaturesByBaseBand();
        switch (checkByBaseBand.result) {
            case RESULT_EMULATOR:
                Result.result = RESULT_EMULATOR;
                reasonList.add("7");
                break;
            case RESULT_MAYBE_EMULATOR:
                reasonList.add("7");
                break;
        }
        res.append(",baseBand=").append(checkByBaseBand.value);

        // Twenty or fewer sensors of any type adds code 8, e.g. 18 sensors flags and 21 does not.
        int sensorNumber = getSensorNumber(context);
        if (sensorNumber <= 20) {
            reasonList.add("8");
        }
        res.append(",sensorNumber=").append(sensorNumber);

        // getUserAppNumber returns 0 when the shell produced nothing, so a failed command also
        // adds code 9.
        int userAppNumber = getUserAppNumber();
        if (userAppNumber <= 10) {
            reasonList.add("9");
        }
        res.append(",userAppNumber=").append(userAppNumber);

        // For this and the next three checks, true means the feature is present; only its absence
        // adds a code.
        boolean supportCamera = supportCamera(context);
        if (!supportCamera) reasonList.add("10");
        res.append(",supportCamera=").append(supportCamera);

        boolean supportCameraFlash = supportCameraFlash(context);
        if (!supportCameraFlash) reasonList.add("11");
        res.append(",supportCameraFlash=").append(supportCameraFlash);

        boolean supportBluetooth = supportBluetooth(context);
        if (!supportBluetooth) reasonList.add("12");
        res.append(",supportBluetooth=").append(supportBluetooth);

        boolean hasLightSensor = hasLightSensor(context);
        if (!hasLightSensor) reasonList.add("13");
        res.append(",hasLightSensor=").append(hasLightSensor);

        // Code 14 is added whenever exec yields null or empty output for this read, whatever the
        // cause.
        boolean checkFeaturesByCgroup = checkFeaturesByCgroup();
        if (!checkFeaturesByCgroup) reasonList.add("14");
        res.append(",cgroupResult=").append(checkFeaturesByCgroup);

        // Unlike the feature checks above, here a true result is the suspicious case.
        boolean emulatorEthInterface = hasEthInterface();
        if (emulatorEthInterface) reasonList.add("15");
        res.append(",hasEthInterface=").append(emulatorEthInterface);

        CheckResult checkByCPUInfo = checkCPUInfo();
        switch (checkByCPUInfo.result) {
            case RESULT_EMULATOR:
                Result.result = RESULT_EMULATOR;
                reasonList.add("16");
                break;
            case RESULT_MAYBE_EMULATOR:
                reasonList.add("16");
                break;
        }
        res.append(",cpu=").append(checkByCPUInfo.value);

        // Only the MAYBE branch can occur, because checkCameraInfo returns MAYBE or UNKNOWN and
        // never EMULATOR.
        CheckResult checkCamera = checkCameraInfo(context);
        switch (checkCamera.result) {
            case RESULT_EMULATOR:
                Result.result = RESULT_EMULATOR;
                reasonList.add("17");
                break;
            case RESULT_MAYBE_EMULATOR:
                reasonList.add("17");
                break;
        }
        res.append(",camera=").append(checkCamera.value);

        // This is reached with an empty list only when every probe came back clean.
        if (reasonList.size() == 0) {
            Result.result = RESULT_UNKNOWN;
        }
        Result.value = res.toString();
        return Result;
    }

    /**
     * Mutable pair of a result code and the raw value behind it. The fields are package-visible so
     * probes and readSysProperty can change them after construction.
     */
    public static class CheckResult {
        int result;
        String value;

        public CheckResult(int _result, String _value) {
            result = _result;
            value = _value;
        }

        /**
         * 1,EMULATOR;2,MAYBE EMULATOR;3,UNKNOWN
         *
         * @return int
         */
        public int getResult() {
            return result;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Default check false:RESULT_MAYBE_EMULATOR, pattern match:RESULT_EMULATOR
     * 通过硬件信息判断
     * <p>
     * Most devices is unknownDevice.Emulators used specific names
     *
     * @return Result
     */
    private static CheckResult checkFeaturesByHardware() {
        // An empty or unreadable ro.hardware returns MAYBE with a null value. Otherwise the
        // original-case text is kept for the report, and a lowercase copy is matched exactly, not
        // by substring, against a fixed list of names.
        CheckResult Result = new CheckResult(RESULT_MAYBE_EMULATOR, null);
        String hardWare = getProperty("ro.hardware");
        if (TextUtils.isEmpty(hardWare)) return Result;
        Result.value = hardWare;
        hardWare = hardWare.toLowerCase();
        switch (hardWare) {
            case "vbox86":
            case "vbox64":
            case "vbox":
            case "android_x86":
            case "intel":
            case "nox":
            case "ttvm":
            case "ttvm_x86":
            case "cancro":
            case "dundi":
                Result.result = RESULT_EMULATOR;
                break;
            default:
                Result.result = RESULT_UNKNOWN;
                break;
        }
        return Result;
    }

    /**
     * Default check false:RESULT_MAYBE_EMULATOR, pattern match:RESULT_EMULATOR
     * android build flavor
     *
     * @return CheckResult
     */
    private static CheckResult checkFeaturesByFlavor() {
        CheckResult Result = new CheckResult(RESULT_MAYBE_EMULATOR, null);
        String buildFlavor = getProperty("ro.build.flavor");
        if (TextUtils.isEmpty(buildFlavor)) return Result;
        Result.value = buildFlavor;
        buildFlavor = buildFlavor.toLowerCase();
        // Substring match on the lowercase flavor, unlike the exact match in
        // checkFeaturesByHardware.
        if (buildFlavor.contains("vbox") || buildFlavor.contains("sdk_gphone")) {
            Result.result = RESULT_EMULATOR;
        } else {
            Result.result = RESULT_UNKNOWN;
        }
        return Result;
    }

    /**
     * Default check false:RESULT_MAYBE_EMULATOR, pattern match:RESULT_EMULATOR
     * 通过 android product model 来判断
     *
     * @return CheckResult
     */
    private static CheckResult checkFeaturesByModel() {
        CheckResult Result = new CheckResult(RESULT_MAYBE_EMULATOR, null);
        String model = getProperty("ro.product.model");
        if (TextUtils.isEmpty(model)) return Result;
        Result.value = model;
        model = model.toLowerCase();
        // Lowercase substring match, so any model name containing one of these fragments returns
        // EMULATOR at once.
        if (model.contains("google_sdk") || model.contains("emulator") ||
            model.contains("android sdk built for x86") || model.contains("vmos") ||
            model.contains("vbox")) {
            Result.result = RESULT_EMULATOR;
            return Result;
        } else {
            // A model that matches no pattern drops to UNKNOWN only when it equals
            // SDKUtils.getModel(). Any other value leaves MAYBE with the value already filled in.
            String realModel = SDKUtils.getModel();
            if (Result.value.equals(realModel)) Result.result = RESULT_UNKNOWN;
        }
        return Result;
    }

    /**
     * Default check false:RESULT_MAYBE_EMULATOR, pattern match:RESULT_EMULATOR
     *
     * @return CheckResult
     */
    private static CheckResult checkFeaturesByManufacturer() {
        CheckResult Result = new CheckResult(RESULT_MAYBE_EMULATOR, null);
        String manufacturer = getProperty("ro.product.manufacturer");
        if (TextUtils.isEmpty(manufacturer)) return Result;
        Result.value = manufacturer;
        manufacturer = manufacturer.toLowerCase();
        // Lowercase substring match against three fixed names; any other non-empty value is
        // UNKNOWN.
        if (manufacturer.contains("genymotion") || manufacturer.contains("netease") ||
            manufacturer.contains("tencent"))
        {
            Result.result = RESULT_EMULATOR;
            return Result;
        }
        Result.result = RESULT_UNKNOWN;
        return Result;
    }

    /**
     * Default check false:RESULT_MAYBE_EMULATOR, pattern match:RESULT_EMULATOR
     *
     * @return CheckResult
     */
    private static CheckResult checkFeaturesByBoard() {
        CheckResult Result = new CheckResult(RESULT_MAYBE_EMULATOR, null);
        String board = getProperty("ro.product.board");
        if (TextUtils.isEmpty(board)) return Result;
        Result.value = board;
        board = board.toLowerCase();
        // Any board name containing "android", not only the "goldfish" name, counts as EMULATOR.
        if (board.contains("android") || board.contains("goldfish")) {
            Result.result = RESULT_EMULATOR;
        } else {
            Result.result = RESULT_UNKNOWN;
        }

        return Result;
    }

    /**
     * Default check false:RESULT_MAYBE_EMULATOR, pattern match:RESULT_EMULATOR
     *
     * @return CheckResult
     */
    private static CheckResult checkFeaturesByPlatform() {
        CheckResult Result = new CheckResult(RESULT_MAYBE_EMULATOR, null);
        String platform = getProperty("ro.board.platform");
        if (TextUtils.isEmpty(platform)) return Result;
        Result.value = platform;
        // The lowercase copy is used only for the test, so the report keeps the original case.
        if (platform.toLowerCase().contains("android")) {
            Result.result = RESULT_EMULATOR;
        } else {
            Result.result = RESULT_UNKNOWN;
        }
        return Result;
    }

    /**
     * Default check false:RESULT_MAYBE_EMULATOR, pattern match:RESULT_EMULATOR
     * 检测 gsm.version.baseband
     *
     * @return CheckResult
     */
    private static CheckResult checkFeaturesByBaseBand() {
        CheckResult Result = new CheckResult(RESULT_MAYBE_EMULATOR, null);
        String baseBand = getProperty("gsm.version.baseband");
        if (TextUtils.isEmpty(baseBand)) return Result;
        Result.value = baseBand;
        if (!baseBand.contains("1.0.0.0")) {
            Result.result = RESULT_UNKNOWN;
        } else {
            Result.result = RESULT_EMULATOR;
        }
        return Result;
    }


    /**
     * 获取传感器个数
     *
     * @param context 上下文
     *
     * @return int
     */
    private static int getSensorNumber(Context context) {
        // Precondition: the context supplies the sensor service, because the manager is used
        // without a check.
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sm.getSensorList(Sensor.TYPE_ALL);
        return sensorList.size();
    }

    /**
     * 获取第三方应用个数
     *
     * @return int
     */
    private static int getUserAppNumber() {
        // "pm list package -3" prints third-party packages, one per line, each prefixed with
        // "package:".
        String cmdRes = exec("pm list package -3");
        if (TextUtils.isEmpty(cmdRes)) return 0;
        // Splitting on "package:" leaves an empty first element. For example,
        // "package:a\npackage:b" gives 3 elements for 2 apps, so that element is not counted.
        String[] appPkgNames = cmdRes.split("package:");
        return appPkgNames.length - 1;
    }

    /**
     * Default check false
     * 是否支持摄像头
     *
     * @param context 上下文
     *
     * @return boolean
     */
    private static boolean supportCamera(Context context) {
        // True if any camera, facing any direction, is declared.
        return context.getPackageManager().hasSystemFeature("android.hardware.camera.any");
    }

    /**
     * Default check false
     * 是否支持摄像头FLASH
     *
     * @param context 上下文
     *
     * @return boolean
     */
    private static boolean supportCameraFlash(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera.flash");
    }

    /**
     * Default check false
     * 是否支持蓝牙
     *
     * @param context 上下文
     *
     * @return boolean
     */
    private static boolean supportBluetooth(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.bluetooth");
    }

    /**
     * Default check false
     * 是否有光传感器
     *
     * @param context 上下文
     *
     * @return boolean
     */
    private static boolean hasLightSensor(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm.getDefaultSensor(Sensor.TYPE_LIGHT) != null;
    }

    /**
     * Default check false
     * 通过cgroup文件检测
     *
     * @return boolean
     */
    private static boolean checkFeaturesByCgroup() {
        // Only whether the output is empty matters, not what it says.
        String cGroup = exec("cat /proc/self/cgroup");
        return !TextUtils.isEmpty(cGroup);
    }


    /**
     * Default check false
     * 通过以太网接口检测
     *
     * @return boolean
     */
    private static boolean hasEthInterface() {
        // Returns true at the first interface whose name starts with "eth". Otherwise it returns
        // true when five or fewer entries were enumerated, e.g. lo, wlan0 and rmnet0 give 3 and
        // return true, while seven entries return false. A SocketException returns false.
        try {
            int netNumber = 0;
            Enumeration<NetworkInterface> networkInterfaces =
                    NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                if (ni != null && ni.getName().startsWith("eth")) return true;
                netNumber++;
            }
            if (netNumber <= 5) return true;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通过 /proc/cpuinfo 判断
     */
    private static CheckResult checkCPUInfo() {
        // Uses only the first line starting with "Hardware" or "model name", keeping the text
        // between its first colon and the next one, leading space included. With no such line,
        // cpuInfo stays empty and the result is UNKNOWN.
        String result = exec("cat /proc/cpuinfo");
        if (TextUtils.isEmpty(result)) return new CheckResult(RESULT_MAYBE_EMULATOR, null);

        String[] datas = result.split("\n");
        String cpuInfo = "";
        for (String line : datas) {
            if (line.startsWith("Hardware") || line.startsWith("model name")) {
                cpuInfo = line.contains(":") ? line.split(":", -1)[1] : "";
                break;
            }
        }

        // Case-sensitive match: the first vendor string counts unless the excluded model text is
        // also present, and the second vendor string always counts.
        if ((cpuInfo.contains("Intel") && !cpuInfo.contains("Intel(R) Atom(TM)")) ||
            cpuInfo.contains("AMD")) {
            return new CheckResult(RESULT_EMULATOR, cpuInfo);
        }
        return new CheckResult(RESULT_UNKNOWN, cpuInfo);
    }


    /**
     * Calls the hidden SystemProperties.get(String) by reflection. Any failure, such as the class
     * being absent when run off-device, yields an empty string, which every property probe treats
     * as MAYBE.
     */
    private static String getProperty(String propName) {
        String value = "";
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", new Class<?>[]{String.class});
            Object result = method.invoke(null, propName);
            value = result == null ? "" : (String) result;
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Starts a shell, writes the command and a newline to its stdin, and closes stdin. It then
     * waits for the shell to exit and only afterwards reads stdout; stderr is never read. Any
     * exception makes it return null, which callers test with TextUtils.isEmpty.
     */
    private static String exec(String cmd) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        Process process = null;
        String result = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            bos = new BufferedOutputStream(process.getOutputStream());
            bis = new BufferedInputStream(process.getInputStream());

            bos.write(cmd.getBytes());
            bos.write('\n');
            bos.flush();
            // Closing sends end-of-input, so the shell exits after this one command; without it
            // the shell keeps waiting for input and waitFor does not return.
            bos.close();

            process.waitFor();
            result = getStrFromBufferInputStream(bis);
        } catch (Exception ignored) {
        } finally {
            try {
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bis != null) bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // destroy runs even when an exception cut the steps above short, so no shell is left
            // running.
            if (process != null) process.destroy();
        }
        return result;
    }

    /**
     * Reads 512-byte chunks, stopping at end of stream or after the first chunk shorter than 512.
     * For example, 1300 bytes arriving as 512, 512 and 276 stop after the third read. Bytes are
     * decoded with the default charset, and no data gives an empty string rather than null.
     */
    private static String getStrFromBufferInputStream(BufferedInputStream bis) {
        if (null == bis) return null;
        int bufferSize = 512;
        byte[] buffer = new byte[bufferSize];
        // Read bytes from the input stream into the byte array
        StringBuilder total = new StringBuilder();
        try {
            int bytesRead;
            while ((bytesRead = bis.read(buffer)) > 0) {
                // Convert the contents of the buffer to a string and add to result
                total.append(new String(buffer, 0, bytesRead));
                if (bytesRead < bufferSize) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total.toString();
    }

    /**
     * 检测电池信息
     */
    private static CheckResult checkBatteryTempAndVolt(Context context) {
        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // battery broadcast, or null if there is none.
        Intent batteryInfoIntent =
                context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int result = RESULT_MAYBE_EMULATOR;
        if (batteryInfoIntent == null) {
            return new CheckResult(result, ",batteryTemp=null,,batteryVolt=null");
        }
        int temp = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int volt = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // Temperature is in tenths of a degree and voltage in millivolts, so only readings of at
        // least 5.0°C and 1000 mV give UNKNOWN. Missing extras default to -1 and keep MAYBE. For
        // example, 315 is shown as 31.5°C.
        if (temp >= 50 && volt >= 1000) {
            result = RESULT_UNKNOWN;
        }
        String batteryTemp = String.format("%.1f°C", temp / 10f);
        return new CheckResult(result, ",batteryTemp=" + batteryTemp + ",batteryVolt=" + volt);
    }

    /**
     * Only logs RAM figures from ActivityManager and external-storage figures from StatFs, as
     * human-readable sizes, and returns nothing.
     */
    private static void getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        String totalMem, availMem;
        totalMem = Formatter.formatFileSize(context, outInfo.totalMem);
        availMem = Formatter.formatFileSize(context, outInfo.availMem);
        SDKLogger.i("CheckEmulatorUtil", "ram totalMem: " + totalMem);
        SDKLogger.i("CheckEmulatorUtil", "ram availMem: " + availMem);

        File file = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(file.getPath());
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();
        // Capacity is block size times block count, e.g. 4096-byte blocks × 1,000,000 blocks =
        // 4,096,000,000 bytes before formatting.
        totalMem = Formatter.formatFileSize(context, blockSize * blockCount);
        availMem = Formatter.formatFileSize(context, blockSize * statFs.getAvailableBlocks());
        SDKLogger.i("CheckEmulatorUtil", "rom totalMem: " + totalMem);
        SDKLogger.i("CheckEmulatorUtil", "rom availMem: " + availMem);
    }

    /**
     * Checks cameras in id order and returns MAYBE at the first sign found: no camera, an 8×8
     * physical sensor size, a front camera reporting zero detectable faces, or an orientation
     * other than 90 or 270. If a characteristic is absent, unboxing its null throws; that
     * exception, like any other, is logged and the method falls through to UNKNOWN.
     */
    private static CheckResult checkCameraInfo(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] camera_ids;
            camera_ids = manager.getCameraIdList();
            if (camera_ids.length == 0) {
                return new CheckResult(RESULT_MAYBE_EMULATOR, "CameraSize:" + camera_ids.length);
            }
            for (String id : camera_ids) {
                CameraCharacteristics cs = manager.getCameraCharacteristics(id);
                SizeF size = cs.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                if (size.getHeight() == 8f && size.getWidth() == 8f) {
                    return new CheckResult(RESULT_MAYBE_EMULATOR,
                            "PhysicalSize:" + size.toString());
                }
                int lens_direction = cs.get(CameraCharacteristics.LENS_FACING);
                int max_face_count = cs.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
                if (lens_direction == CameraCharacteristics.LENS_FACING_FRONT &&
                    max_face_count == 0) {
                    return new CheckResult(RESULT_MAYBE_EMULATOR, "MaxFaceCount:" + max_face_count);
                }
                //芯片支持的图像缓冲区旋转方向，不支持旋转值就为0,一般后置摄像头值为90
                int sensor_orientation = cs.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // For example, an orientation of 0 or 180 returns MAYBE, while 90 and 270 move on
                // to the next camera.
                if (sensor_orientation != 90 && sensor_orientation != 270) {
                    return new CheckResult(RESULT_MAYBE_EMULATOR,
                            "Orientation:" + sensor_orientation);
                }
            }
        } catch (Exception e) {
            SDKLogger.e("CheckEmulatorUtil", "getCameraInfo exception: " + e.getLocalizedMessage());
        }
        return new CheckResult(RESULT_UNKNOWN, "");
    }
}
