/*
 * Turns touch events into changes of MapView's matrix and into listener calls. onTouchEvent passes
 * every event to a GestureDetector, which calls back here for pans, taps and long presses. It then
 * handles two-finger moves itself by comparing finger distance and angle with the previous
 * two-finger event. Every matrix change is followed by mapView.refresh.
 */
package com.landemex.indoormap;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The map's gestures: one finger pans, two fingers zoom and rotate about their midpoint, a tap
 * (or a double tap in MODE_DOUBLE) selects, a long press goes to OnMapLongPressListener.
 */
final class MapTouchController extends GestureDetector.SimpleOnGestureListener {
	private MapView mapView;
	private GestureDetector detector;
	private float lastDistance, lastAngle;

	MapTouchController(MapView mapView) {
		this.mapView = mapView;
		detector = new GestureDetector(mapView.getContext(), this);
	}

	boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		if (event.getPointerCount() == 2) {
			float dx = event.getX(1) - event.getX(0), dy = event.getY(1) - event.getY(0);
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
			// A move acts only once an earlier two-finger event has set lastDistance; the first
			// such event just records.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && lastDistance > 0) {
				float mx = (event.getX(0) + event.getX(1)) / 2, my = (event.getY(0) + event.getY(1)) / 2;
				float s = MapUtils.getScale(mapView.matrix);
				// The new scale is clamped to MIN_SCALE..MAX_SCALE and then divided by the old one
				// to get the step: at scale 1, fingers going from 200 to 300 px apart give 1.5,
				// unless MAX_SCALE is lower.
				float k = Math.max(MapView.MIN_SCALE, Math.min(MapView.MAX_SCALE, s * distance / lastDistance)) / s;
				mapView.matrix.postScale(k, k, mx, my);
				mapView.matrix.postRotate(angle - lastAngle, mx, my);
				mapView.refresh();
			}
			lastDistance = distance;
			lastAngle = angle;
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// With two fingers down the pinch code already moves the map, so panning here too would
		// move it twice.
		if (e2.getPointerCount() > 1) {
			return false;
		}
		// distanceX and distanceY run from the new position to the old one, so both are negated to
		// follow the finger.
		mapView.matrix.postTranslate(-distanceX, -distanceY);
		mapView.refresh();
		if (mapView.onMapViewDragListener != null) {
			mapView.onMapViewDragListener.onDrag(-distanceX, -distanceY);
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// In MODE_CLICK every tap selects, including the first tap of a double tap.
		if (mapView.clickMode == MapView.MODE_CLICK) {
			click(e);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (mapView.clickMode == MapView.MODE_DOUBLE) {
			click(e);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (mapView.onMapLongPressListener != null) {
			mapView.onMapLongPressListener.onLongPress(mapView.px2gp(e.getX(), e.getY()));
		}
	}

	/**
	 * A map POI there goes to OnMapPoiClickListener; if that does not take the tap,
	 * OnMapViewClickListener; if that does not either, the space or POI there is selected.
	 */
	private void click(MotionEvent e) {
		GeoPoint gp = mapView.px2gp(e.getX(), e.getY());
		Overlay overlay = mapView.getMapOverlay();
		MapPoi mp = overlay.findPoiAt(new PointF(e.getX(), e.getY()));
		if (mp != null && overlay.onMapPoiClickListener != null && overlay.onMapPoiClickListener.onClick(mp)) {
			return;
		}
		if (mapView.onMapViewClickListener != null && mapView.onMapViewClickListener.onClick(gp)) {
			return;
		}
		mapView.selectClicked(gp);
		mapView.refresh();
	}
}
