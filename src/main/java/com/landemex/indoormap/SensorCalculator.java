/*
 * Supplies the device heading to the map. start registers for orientation sensor events at normal
 * rate and stop unregisters. Each event is stored and triggers a map refresh, and getAngle reads
 * the heading from the latest event.
 */
package com.landemex.indoormap;

import android.content.Context;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class SensorCalculator implements SensorEventListener {
    MapView mapView;
    SensorEvent event;
    Paint paint;

    private SensorManager sensorManager;
    private Sensor orientSensor;

    public SensorCalculator(MapView mapView) {
        this.mapView = mapView;
        sensorManager = (SensorManager) mapView.getContext().getSystemService(Context.SENSOR_SERVICE);
        orientSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        paint = new Paint();
        paint.setFilterBitmap(true);
    }

    public void start() {
        sensorManager.registerListener(this, orientSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        this.event = event;
        mapView.refresh();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public float getAngle(){
        // Before the first event arrives the angle is 0.
        if (event == null) {
            return 0;
        } else {
            // For TYPE_ORIENTATION, values[0] is the azimuth in degrees, from 0 to 360.
            return event.values[0];
        }
    }
}
