/*
 * Holds the current location point for a MapView and moves it. The first point, or a point on
 * another floor, replaces it at once. A new point on the same floor is reached by a background
 * thread that steps the held point toward it, cancelling any earlier move.
 */
package com.landemex.indoormap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 *定位点图层
 *
 */
class LocationOverlay{
	MapView mapView;
	WayPoint drawPoint;
	private final int split = 10;
	private final int sleep = 5;
	Bitmap bm;
	MoveRunnable mover;
	public LocationOverlay(MapView mapView) {
		this.mapView = mapView; 
		try (InputStream in = this.mapView.getContext().getAssets().open("res/loc.png")) {
			bm = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	void showLocation(WayPoint wp) {
		if (null == wp) {
			return;
		}
		if (null == mapView) {
			return;
		}
		if (null == drawPoint) {
			drawPoint = wp;
			mapView.refresh();
		} else {
			if (drawPoint.floor == wp.floor) {
				if (drawPoint.equals(wp)) {
					return;
				}
				animation(wp);
			} else {
				drawPoint = wp;
				mapView.refresh();
			}
		}
	}
	void clearLocation() {
		drawPoint = null;
	}
	void animation(WayPoint wp) {
		if (null == mover) {
			mover = new MoveRunnable(wp);
		} else {
			mover.stop();
			mover = new MoveRunnable(wp);
		}
		new Thread(mover).start();
	}
	class MoveRunnable implements Runnable {
		WayPoint wp;
		private volatile boolean stop = false;
		public MoveRunnable(WayPoint wp) {
			this.wp = wp;
		}
		@Override
		public void run() {
			if (null == mapView) {
				return;
			}
			// The held point object is moved in place over 10 steps 5 ms apart; for example, x
			// going from 0 to 100 rises by 10 per step. It reaches wp's coordinates unless
			// stopped, but stays a separate object.
			WayPoint point = drawPoint;
			if (null == point) {
				return;
			}
			float xdis = wp.x - point.x;
			float ydis = wp.y - point.y;
			float xsplit = xdis / split;
			float ysplit = ydis / split;
			for (int j = 0; j < split; j++) {
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stop) {
					break;
				}
				point.x += xsplit;
				point.y += ysplit;
				if (null != mapView) {
					mapView.refresh();
				}
			}
			
		}
		void stop() {
			stop = true;
		}

	}
}
