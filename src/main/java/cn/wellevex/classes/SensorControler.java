/*
 * Turns raw accelerometer readings into a single focus request once a move settles. getInstance
 * refreshes the sensor manager on the shared instance, and the screen sets its listener. onStart
 * and onStop register and unregister that listener. onSensorChanged compares each reading with the
 * previous one, carrying hasLast, the last values, isMoving and lastMoveTime from event to event.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer while a camera screen is started. When the phone has moved and then
 * held still for STILL_MILLIS, it calls onFocus once so the screen refocuses.
 */
public class SensorControler implements IActivityLifiCycle, SensorEventListener {
    String tag = "SensorControler";
    private static SensorControler mInstance;
    private SensorManager mSensorManager;
    private CameraFocusListener mCameraFocusListener;

    /** Summed change of the three axes, in m/s², above which the phone counts as moving. */
    static final float MOVE_THRESHOLD = 1.4f;
    /** How long the phone must hold still after moving before it refocuses. */
    static final long STILL_MILLIS = 500;

    private boolean hasLast = false;
    private float lastX, lastY, lastZ;
    private boolean isMoving = false;
    private long lastMoveTime = 0;

    private SensorControler() {
    }

    /**
     * One instance for the app. It listens through the sensor service of the screen that asked
     * for it last.
     */
    public static synchronized SensorControler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SensorControler();
        }
        // Taken through the application context on every call, so the instance holds the
        // application's sensor service rather than one tied to the calling screen.
        mInstance.mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        return mInstance;
    }

    public void setCameraFocusListener(CameraFocusListener listener) {
        mCameraFocusListener = listener;
    }

    @Override
    public void onStart() {
        try {
            // Cleared on start so that a reading from before a stop is not compared with a new
            // one, and an old move cannot trigger focus.
            hasLast = false;
            isMoving = false;
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    @Override
    public void onStop() {
        try {
            mSensorManager.unregisterListener(this);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // An event with no sensor attached is still read as an accelerometer reading.
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The event time is in nanoseconds.
        long now = event.timestamp / 1000000;
        if (hasLast) {
            // Example: (0,0,9.8) then (3,1,9.8) gives 3+1+0 = 4.0. That is above 1.4, so a move
            // begins. An unchanged reading gives 0.
            float delta = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
            if (delta > MOVE_THRESHOLD) {
                isMoving = true;
                lastMoveTime = now;
            } else if (isMoving && now - lastMoveTime >= STILL_MILLIS) {
                isMoving = false;
                if (mCameraFocusListener != null) {
                    mCameraFocusListener.onFocus();
                }
            }
        }
        hasLast = true;
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface CameraFocusListener {
        void onFocus();
    }
}
