/*
 * Switches the camera torch on in dim light and off in bright light, reading the first value of
 * each sensor event as lux. It does nothing until cameraManager is assigned.
 */
package app.capture;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.lornevan.totalcontrol.thirdpart.TDC.CaptureActivity;

public final class AmbientLightListener implements SensorEventListener {

    public CameraManager cameraManager;
    public Sensor lightSensor;
    public final CaptureActivity activity;

    public AmbientLightListener(CaptureActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float ambientLightLux;
        float[] values = event.values;
        ambientLightLux = values[0];
        CameraManager cameraManager2 = this.cameraManager;
        if (cameraManager2 != null) {
            // Readings between 45 and 450 lux leave the torch unchanged, so a reading of 200 lux
            // switches nothing and a light level near one threshold does not flicker the torch.
            if (ambientLightLux <= 45.0f) {
                cameraManager2.setTorch(true);
            } else if (ambientLightLux >= 450.0f) {
                cameraManager2.setTorch(false);
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
