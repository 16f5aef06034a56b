/*
 * Test helpers that put a MapView holding the sample map into an activity, stand in for the host's
 * surface callbacks, and feed the view touches and sale-overlay data. open() is the usual entry,
 * and draw, tap, drag and event then act on its mapCanvas. setSaleData waits for the overlay's
 * worker by polling the main looper. HeldData instead pauses that worker partway through its
 * iteration, so a test can act while the work is half done.
 */
package com.landemex.indoormap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.lang.reflect.Method;

/** Puts a MapView holding the sample map on screen, as an app and the host would. */
final class Maps {
	/**
	 * A relative path resolved against the working directory, so the tests find the map only when
	 * run from the folder that holds example/map.
	 */
	static final String SAMPLE = new File("example/map").getAbsolutePath();

	/**
	 * The read-zone flag is set before openPath, and the looper is idled before the view's size is
	 * read, so pending main-thread work has run. The surface callbacks are then called by hand
	 * with that width and height.
	 */
	static MapView open(boolean readZone) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView mapView = new MapView(activity);
		mapView.enableReadZone(readZone);
		mapView.openPath(SAMPLE);
		activity.setContentView(mapView);
		idle();
		SurfaceHolder holder = mapView.mapCanvas.getHolder();
		mapView.mapCanvas.surfaceCreated(holder);
		mapView.mapCanvas.surfaceChanged(holder, 0, mapView.getWidth(), mapView.getHeight());
		return mapView;
	}

	/**
	 * Runs every task now due on the main looper without moving the clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What MView draws into its surface, drawn into a bitmap (the host gives tests no surface). */
	static Bitmap draw(MapView mapView) throws Exception {
		// The bitmap takes the view's size; drawMap is private, so it is reached by reflection.
		Bitmap b = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		Method m = MView.class.getDeclaredMethod("drawMap", Canvas.class);
		m.setAccessible(true);
		m.invoke(mapView.mapCanvas, new Canvas(b));
		return b;
	}

	static void tap(MapView mapView, float x, float y) {
		// Down and up share one down time and one position, so the pair reads as a tap with no
		// movement.
		long down = SystemClock.uptimeMillis();
		mapView.mapCanvas.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
		mapView.mapCanvas.onTouchEvent(event(down, MotionEvent.ACTION_UP, x, y));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // past the double tap timeout
	}

	/**
	 * A single MOVE jumps straight to the end point. Nothing is idled afterwards, so work the drag
	 * posts waits for the next idle().
	 */
	static void drag(MapView mapView, float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		mapView.mapCanvas.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, x1, y1));
		mapView.mapCanvas.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, x2, y2));
		mapView.mapCanvas.onTouchEvent(event(down, MotionEvent.ACTION_UP, x2, y2));
	}

	/**
	 * One string fills code, codes and textCenterTop.
	 */
	static SaleOverlayData saleData(int floor, String codes, String state, int flag) {
		SaleOverlayData d = new SaleOverlayData();
		d.floor = floor;
		d.code = codes;
		d.codes = codes;
		d.state = state;
		d.flag = flag;
		d.textCenterTop = codes;
		return d;
	}

	/** Hands the data to the overlay and waits for its worker, as the UI thread would. */
	static List<WayPoint> setSaleData(SaleOverlay sale, SaleOverlayData... datas) throws InterruptedException {
		// The listener only collects lists. The loop polls up to 500 times at 10 ms each, about 5
		// s, and idles the main looper on every pass so a completion posted there can run. If none
		// arrives, done.get(0) throws IndexOutOfBoundsException.
		final List<List<WayPoint>> done = new ArrayList<List<WayPoint>>();
		sale.setOnSetDataCompleteListener(new SaleOverlay.OnSetDataCompleteListener() {
			public void onComplete(List<WayPoint> points) {
				done.add(points);
			}
		});
		sale.setData(Arrays.asList(datas));
		for (int i = 0; i < 500 && done.isEmpty(); i++) {
			Thread.sleep(10);
			idle();
		}
		return done.get(0);
	}

	/** Sale data whose worker stops at entry `at` until go() lets it on; go() waits for its end. */
	static final class HeldData extends ArrayList<SaleOverlayData> {
		/**
		 * Zero-based position of the entry at which the worker stops.
		 */
		private final int at;
		/**
		 * reached fires once the worker arrives at `at`; released lets it go on.
		 */
		private final CountDownLatch reached = new CountDownLatch(1), released = new CountDownLatch(1);
		/**
		 * Set only when the entry is reached, so go() must come after awaitWorker().
		 */
		private Thread worker;

		HeldData(int at, SaleOverlayData... datas) {
			super(Arrays.asList(datas));
			this.at = at;
		}

		@Override
		public Iterator<SaleOverlayData> iterator() {
			final Iterator<SaleOverlayData> it = super.iterator();
			return new Iterator<SaleOverlayData>() {
				int n;

				public boolean hasNext() {
					return it.hasNext();
				}

				public SaleOverlayData next() {
					// Compares before incrementing, so at = 0 pauses on the first next(). If at is
					// not below the size, nothing pauses and awaitWorker fails after 5 s.
					if (n++ == at) {
						worker = Thread.currentThread();
						reached.countDown();
						try {
							released.await();
						} catch (InterruptedException e) {
							// next() cannot throw a checked exception, so an interrupt while
							// waiting becomes an unchecked one.
							throw new IllegalStateException(e);
						}
					}
					return it.next();
				}
			};
		}

		void awaitWorker() throws InterruptedException {
			assertTrue(reached.await(5, TimeUnit.SECONDS));
		}

		/**
		 * Releases the worker, waits for its thread to end, then runs whatever it posted to the
		 * main looper.
		 */
		void go() throws InterruptedException {
			released.countDown();
			worker.join();
			idle();
		}
	}

	/**
	 * xy holds x,y pairs, one per pointer, with ids 0..n-1; an odd trailing value is dropped. The
	 * event takes `down` as its down time and now as its event time, with zero meta, button,
	 * device, edge, source and flag values and a precision of 1.
	 */
	static MotionEvent event(long down, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
