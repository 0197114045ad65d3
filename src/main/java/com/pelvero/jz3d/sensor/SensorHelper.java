/*
 * Keeps one shared instance that turns gyroscope and accelerometer listeners on and off through
 * the system SensorManager. Callers pass the helper's own type constants, and openSensor maps each
 * one to an Android sensor type. It then creates a listener from the mapped class by reflection,
 * registers it, and records it in processorMap under the Android type. pause and resume walk that
 * map to unregister and re-register every recorded listener, and closeSensor drops one for good.
 * init must run before the other instance methods, since they all use the SensorManager it
 * fetches.
 */
package com.pelvero.jz3d.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SensorHelper {
    private static SensorHelper sInstance = null;

    private static Context mContext = null;

    /**
     * Helper type codes that callers pass in; they are not Android Sensor.TYPE values, and any
     * other number makes the open, close and query methods do nothing or return false.
     */
    public final static int SENSOR_GYROSCOPE = 1;
    public final static int SENSOR_ACCELEROMETER = 2;

    // 将陀螺仪、重力感应器类型映射成 Android 中传感器 ID
    private final static HashMap<Integer, Integer> sHelperType2SensorType = new HashMap<Integer, Integer>() {
        {
        put(SENSOR_GYROSCOPE, Sensor.TYPE_GYROSCOPE);
        put(SENSOR_ACCELEROMETER, Sensor.TYPE_ACCELEROMETER);
    }};

    // 将陀螺仪、重力感应器类型映射成类型类
    private final static HashMap<Integer, Class> sSensorType2ProcessorClass = new HashMap<Integer, Class>() {{
        put(SENSOR_GYROSCOPE, GyroscopeProcessor.class);
        put(SENSOR_ACCELEROMETER, AccelerometerProcessor.class);
    }};

    private SensorManager mSensorManager;

    // update interval
    private static int UPDATE_INTERVAL = SensorManager.SENSOR_DELAY_GAME;

    /**
     * Maps an Android sensor type to the listener registered for it; a key being present is what
     * counts as opened.
     */
    private HashMap<Integer, SensorEventListener> processorMap = new HashMap<Integer, SensorEventListener>();

    public static SensorHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SensorHelper();
        }
        return sInstance;
    }

    private SensorHelper() {

    }

    public void init(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    }

    public void resume() {
        // Keys are already Android types, so they go straight to getDefaultSensor; a sensor
        // missing on the device is skipped and its listener stays stored.
        Iterator iter = processorMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Integer key = (Integer)entry.getKey();
            SensorEventListener val = (SensorEventListener)entry.getValue();
            Sensor sensor = mSensorManager.getDefaultSensor(key);
            if (sensor != null) {
                mSensorManager.registerListener(val, sensor, UPDATE_INTERVAL);
            }
        }
    }

    /**
     * Unregisters listeners but keeps them in processorMap so resume can restore them; use
     * closeSensor to drop one for good.
     */
    public void pause() {
        Iterator iter = processorMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Integer key = (Integer)entry.getKey();
            SensorEventListener val = (SensorEventListener)entry.getValue();
            Sensor sensor = mSensorManager.getDefaultSensor(key);
            if(sensor != null) {
                mSensorManager.unregisterListener(val);
            }
        }
    }

    // 判断 sensor 是否已经开启
    public boolean isSensorOpened(int sensorType) {
        if (!sHelperType2SensorType.containsKey(sensorType)) {
            return false;
        }

        int realType = sHelperType2SensorType.get(sensorType);
        return processorMap.containsKey(realType);
    }

    public void openSensor(int sensorType) {
        if (!sHelperType2SensorType.containsKey(sensorType)) {
            return;
        }

        int realType = sHelperType2SensorType.get(sensorType);
        // 确保该 sensor 没有被开启过
        if (!processorMap.containsKey(realType)) {
            // 开启传感器
            SensorEventListener processor = null;
            // The processor lookup uses the helper type, while processorMap uses the Android
            // type.
            if (sSensorType2ProcessorClass.containsKey(sensorType)) {
                Class clz = sSensorType2ProcessorClass.get(sensorType);
                try {
                    // Class.newInstance needs an accessible no-argument constructor, and the cast
                    // needs the class to implement SensorEventListener; the two caught exceptions
                    // are only printed, leaving nothing stored.
                    processor = (SensorEventListener) clz.newInstance();
                    if (processor != null) {
                        Sensor sensor = mSensorManager.getDefaultSensor(realType);
                        if (sensor != null) {
                            mSensorManager.registerListener(processor, sensor, UPDATE_INTERVAL);
                            // The listener is stored only after a successful registration, so if
                            // the device lacks the sensor, isSensorOpened stays false and a later
                            // openSensor call tries again with a new instance.
                            processorMap.put(realType, processor);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void closeSensor(int sensorType) {
        if (!sHelperType2SensorType.containsKey(sensorType)) {
            return;
        }

        int realType = sHelperType2SensorType.get(sensorType);
        if (processorMap.containsKey(realType)) {
            SensorEventListener processor = processorMap.get(realType);
            // unregisterListener with only the listener removes it from every sensor it was
            // registered on; removing the entry means resume will not bring it back.
            mSensorManager.unregisterListener(processor);
            processorMap.remove(realType);
        }
    }

}
