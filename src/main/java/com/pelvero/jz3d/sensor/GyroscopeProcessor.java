package com.pelvero.jz3d.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.pelvero.jz3d.UnityMessageSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes each gyroscope reading (rad/s around x, y, z) to the game as OnGyroscopeChanged.
 */
public class GyroscopeProcessor implements SensorEventListener {
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sent for every reading, at whatever rate the listener was registered with.
        UnityMessageSender.sendToSdk("OnGyroscopeChanged", toJson(event.values));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only readings are passed on.
    }

    /**
     * {"x":..,"y":..,"z":..} from the first three values of a reading.
     */
    static String toJson(float[] values) {
        // values needs at least three entries, or values[2] throws.
        JSONObject obj = new JSONObject();
        try {
            obj.put("x", values[0]);
            obj.put("y", values[1]);
            obj.put("z", values[2]);
        } catch (JSONException e) {
            // put throws only for NaN or infinite values. The keys put before that remain and the
            // later ones are missing.
            e.printStackTrace();
        }
        return obj.toString();
    }
}
