package com.obnora.mediasoup;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.titanium.TiApplication;

/**
 * Tells its listeners the device's orientation, 0, 90, 180 or 270 degrees (0 is the natural
 * position), read from the orientation sensor while at least one listener is registered.
 * Listeners hear only changes.
 */
public class SensorOrientationChangeNotifier
{
    public interface Listener {
        void onOrientationChange(int orientation);
    }

    private static SensorOrientationChangeNotifier _s_instance;

    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<>();
    private final OrientationEventListener _sensorListener;
    private volatile int _orientation = 0;

    private SensorOrientationChangeNotifier ( )
    {
        _sensorListener = new OrientationEventListener(TiApplication.getInstance().getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged (int degrees)
            {
                // Lying flat gives no orientation; the last one stays.
                if (degrees == ORIENTATION_UNKNOWN) return;

                // Rounded to the nearest quarter turn: 44 gives 0, 46 gives 90, 316 gives 0.
                int orientation = ((degrees + 45) / 90 * 90) % 360;
                if (orientation == _orientation) return;

                _orientation = orientation;
                for (Listener listener : _listeners) {
                    listener.onOrientationChange(orientation);
                }
            }
        };
    }

    public static synchronized SensorOrientationChangeNotifier getInstance ( )
    {
        if (_s_instance == null) _s_instance = new SensorOrientationChangeNotifier();
        return _s_instance;
    }

    public synchronized void addListener (Listener listener)
    {
        if (_listeners.addIfAbsent(listener) && _listeners.size() == 1) {
            _sensorListener.enable();
        }
    }

    public synchronized void remove (Listener listener)
    {
        if (_listeners.remove(listener) && _listeners.isEmpty()) {
            _sensorListener.disable();
        }
    }

    public int getOrientation ( )
    {
        return _orientation;
    }
}
