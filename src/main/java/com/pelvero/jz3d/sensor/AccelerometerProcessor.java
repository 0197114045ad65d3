package com.pelvero.jz3d.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.pelvero.jz3d.UnityMessageSender;

/**
 * Passes each accelerometer reading (m/s^2 along x, y, z) to the game as OnAccelerometerChanged.
 */
public class AccelerometerProcessor implements SensorEventListener {
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Reuses the gyroscope's JSON form, so both sensors send {"x","y","z"}, one message per
        // reading.
        UnityMessageSender.sendToSdk("OnAccelerometerChanged", GyroscopeProcessor.toJson(event.values));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only readings are passed on.
    }
}
