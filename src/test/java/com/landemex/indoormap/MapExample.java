/*
 * Builds an activity holding a MapView and a FloorControl over the sample map under Robolectric,
 * then prints what the map library returns there: a key check, the floor list, POI and space
 * search hits, and a route across two floors. MapActivity wires the views in onCreate, and run()
 * drives that activity through setup before reading the map view's public state.
 */
package com.landemex.indoormap;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.landemex.indoormap.result.FloorResult;
import com.landemex.indoormap.result.PoiResult;
import com.landemex.indoormap.result.RoutingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The example: an app screen with a MapView and a FloorControl on the sample map, run under
 * Robolectric. It prints what the library returns there. Run: mvn -q test -Dtest=MapExample
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {

	/**
	 * Opens the map only after both views are on screen, and binds the control only once the map
	 * is open.
	 */
	public static class MapActivity extends Activity {
		MapView mapView;
		FloorControl floorControl;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout screen = new FrameLayout(this);
			mapView = new MapView(this);
			floorControl = new FloorControl(this);
			screen.addView(mapView);
			screen.addView(floorControl);
			setContentView(screen);
			mapView.openPath(Maps.SAMPLE);
			floorControl.setMapView(mapView);
		}
	}

	@Test
	public void run() {
		// setup() runs create, start and resume, so onCreate has run and mapView is set when get()
		// returns.
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		MapView mapView = activity.mapView;
		// Prints the latest toast text (null if none was shown), whether mapCanvas has a parent,
		// and whether the map view's last child is an ImageView, which the output treats as the
		// error view.
		System.out.println("key check: toast \"" + ShadowToast.getTextOfLatestToast() + "\", map shown: "
				+ (mapView.mapCanvas.getParent() != null) + ", error view shown: "
				+ (mapView.getChildAt(mapView.getChildCount() - 1) instanceof android.widget.ImageView));
		for (FloorResult f : mapView.getFloors()) {
			System.out.println("floor " + f.floorIndex + " " + f.floorName);
		}
		for (PoiResult p : mapView.searchPOI("洗手间")) {
			System.out.println("POI \"洗手间\": " + p.name + " type " + p.type + " at " + p.gp.x + "," + p.gp.y
					+ " floor " + p.floorIndex);
		}
		for (Map<String, Object> s : mapView.searchSpaceWithKey("cafe")) {
			System.out.println("space \"cafe\": " + s);
		}
		Overlay overlay = mapView.getMapOverlay();
		overlay.setStartPoint(new GeoPoint(700, 600));
		// Sits between the two point setters; the printed label pairs the start with F1 and the
		// end with F2.
		mapView.getController().setFloor(2);
		overlay.setEndPoint(new GeoPoint(1900, 600));
		System.out.println("route from the cafe (F1) to the cinema (F2): " + overlay.routing(0, ""));
		for (RoutingItem item : overlay.getRoutingData()) {
			System.out.println("  routing item " + item.x + "," + item.y + " floor " + item.floor);
		}
	}
}
