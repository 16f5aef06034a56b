/*
 * Robolectric tests that drive MapView end to end on the sample map folder through the Maps
 * helper. They check loading, drawing, view control, touch, floors, selection, search, routing,
 * overlays, location, coordinate conversion, the sale overlay and AnimUtils. Native graphics mode
 * makes the Canvas really draw, so checks that sample a rendered bitmap see actual colours at
 * points placed with gp2px under whatever matrix the test set. The main looper is idled wherever
 * listeners, toasts or delayed view changes must run before an assertion.
 */
package com.landemex.indoormap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landemex.indoormap.result.FeatureResult;
import com.landemex.indoormap.result.PoiResult;
import com.landemex.indoormap.result.RoutingItem;
import com.landemex.indoormap.result.SpaceResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** One short test a job of shared/jobs.md, through MapView as an app uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

	@Test
	public void j1OpenPathReadsFolderAndSetsScaleLimits() {
		MapView mapView = Maps.open(false);
		final int[] ended = { 0 };
		mapView.setOnMapOpenEndListener(new MapView.OnMapOpenEndListener() {
			public void openEnd() {
				ended[0]++;
			}
		});
		// openPath runs synchronously here, since the end callback has fired once by the next
		// line.
		mapView.openPath(Maps.SAMPLE);
		assertEquals(1, ended[0]);
		assertTrue(mapView.mapData.isOpen);
		assertEquals(7, mapView.mapData.spaceAll.size());
		// pois holds only the shown floor's five POIs, while spaceAll holds every floor's spaces.
		assertEquals(5, mapView.mapData.pois.size());
		assertFalse(mapView.mapData.getVPaths().isEmpty());
		// k is the scale that fits a 4000 by 3000 extent into the view, and the limits lie 16
		// times above and below it.
		float k = Math.min(mapView.getWidth() / 4000f, mapView.getHeight() / 3000f);
		assertEquals(16 * k, MapView.MAX_SCALE, 1e-5);
		assertEquals(k / 16, MapView.MIN_SCALE, 1e-6);
	}

	@Test
	public void j2DrawsFloorZonesIconsLabelsAndFaces() throws Exception {
		MapView mapView = Maps.open(false);
		mapView.getController().setCenter(new GeoPoint(1200, 700), 5, 0);
		Bitmap b = Maps.draw(mapView);
		// Each pixel check maps a map point to the screen with gp2px and reads the drawn colour
		// there; zone points are expected to show their .sld colour.
		assertEquals(Color.parseColor("#FFE0B2"), pixel(b, mapView, 1000, 300)); // zone colour of 0101
		assertEquals(Color.parseColor("#C8E6C9"), pixel(b, mapView, 1400, 300)); // zone colour of 0102
		assertEquals(Color.rgb(141, 110, 99), pixel(b, mapView, 1700, 800)); // icon of POI type 101200
		// Counts dark pixels in a 60 px square around the label point; any at all shows that text
		// was drawn.
		assertTrue(darkPixels(b, mapView.gp2px(new GeoPoint(700, 600)), 30) > 0); // the name "咖啡厅"
		// setEN switches names: the .lst gives the lift its English name, and getSpaceNames picks
		// the part after ###.
		mapView.setEN(true);
		assertEquals("Lift", mapView.mapData.getPOIByLg("电梯"));
		assertEquals("Cafe", MapUtils.getSpaceNames(mapView.mapData.spaceAll.get(0), mapView)[0]);
		// The flag is read while opening, so the map is opened again before drawing.
		mapView.enableReadZone(true);
		mapView.openPath(Maps.SAMPLE);
		b = Maps.draw(mapView);
		assertEquals(mapView.style.floorPaint.getColor(), pixel(b, mapView, 1000, 300)); // faces replace spaces
	}

	@Test
	public void j3WithoutKeyTheCheckShowsToastAndErrorView() {
		MapView mapView = Maps.open(false);
		// Opening without a key shows the toast at once, puts the error image as the last child
		// and takes the map canvas out of the view.
		assertEquals("KEY 不合法！", ShadowToast.getTextOfLatestToast());
		assertTrue(mapView.getChildAt(mapView.getChildCount() - 1) instanceof ImageView);
		assertNull(mapView.mapCanvas.getParent());
		// The loading bar hides only after a delay, so the looper is idled for a second first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, mapView.getChildAt(0).getVisibility()); // the loading bar
	}

	@Test
	public void j4ControllerMovesZoomsAndTurnsTheView() {
		MapView mapView = Maps.open(false);
		MapController c = mapView.getController();
		// getMapCenter inverts the view matrix, and the half-unit tolerance covers float rounding.
		c.setCenter(new GeoPoint(1000, 800));
		assertEquals(1000, mapView.getMapCenter().x, 0.5);
		assertEquals(800, mapView.getMapCenter().y, 0.5);
		// zoomIn and zoomOut each step one whole zoom level, and zoom 5 is scale 2^(5-7) = 0.25 by
		// MapUtils.zoomToScale.
		c.setZoom(6);
		assertEquals(6, mapView.getZoom());
		c.zoomIn();
		assertEquals(7, mapView.getZoom());
		c.zoomOut();
		c.zoomOut();
		assertEquals(5, mapView.getZoom());
		assertEquals(0.25f, mapView.getZoomScale(), 1e-4);
		c.setRotation(30);
		assertEquals(30, mapView.getMapRotation(), 0.01);
		c.resetRotate();
		// resetRotate is expected to leave 0.1 degree here rather than 0.
		assertEquals(0.1, mapView.getMapRotation(), 0.01);
		// zoomToExtent fits the 4000 by 3000 extent, and setCenterDefault centres on its middle at
		// (2000, 1500).
		c.zoomToExtent();
		assertEquals(Math.min(mapView.getWidth() / 4000f, mapView.getHeight() / 3000f), mapView.getZoomScale(), 1e-4);
		c.setCenterDefault();
		assertEquals(2000, mapView.getMapCenter().x, 0.5);
		assertEquals(1500, mapView.getMapCenter().y, 0.5);
		// Going through gp2px and then px2gp must give back the point within half a unit.
		PointF p = mapView.gp2px(new GeoPoint(300, 700));
		assertEquals(300, mapView.px2gp(p.x, p.y).x, 0.5);
		assertEquals(700, mapView.px2gp(p.x, p.y).y, 0.5);
	}

	@Test
	public void j5TouchPansTapsAndLongPresses() {
		MapView mapView = Maps.open(false);
		// Zoom 7 is scale 1, so screen and map distances agree in the tap and long-press steps.
		mapView.getController().setCenter(new GeoPoint(700, 600), 7, 0);
		final float[] drag = new float[2];
		mapView.setOnMapViewDragListener(new MapView.OnMapViewDragListener() {
			public void onDrag(float du, float dv) {
				drag[0] += du;
				drag[1] += dv;
			}
		});
		// The map origin's screen point must move by exactly the 60, 40 drag, and the drag
		// listener's sums must agree.
		PointF before = mapView.gp2px(new GeoPoint(0, 0));
		Maps.drag(mapView, 100, 100, 160, 140);
		PointF after = mapView.gp2px(new GeoPoint(0, 0));
		assertEquals(60, after.x - before.x, 0.01);
		assertEquals(40, after.y - before.y, 0.01);
		assertEquals(60, drag[0], 0.01);
		assertEquals(40, drag[1], 0.01);

		PointF cafe = mapView.gp2px(new GeoPoint(500, 500));
		// A tap on the cafe goes through the click path and, since no listener takes it, selects
		// the space there.
		Maps.tap(mapView, cafe.x, cafe.y);
		assertNotNull(mapView.mapCanvas.selectSpace);

		final List<GeoPoint> pressed = new ArrayList<GeoPoint>();
		mapView.setOnMapLongPressListener(new MapView.OnMapLongPressListener() {
			public boolean onLongPress(GeoPoint gp) {
				return pressed.add(gp);
			}
		});
		long down = SystemClock.uptimeMillis();
		// Only a down event is sent: the detector's long-press timer fires while the looper idles
		// past the timeout, and the listener gets the map point under the finger.
		mapView.mapCanvas.onTouchEvent(Maps.event(down, MotionEvent.ACTION_DOWN, cafe.x, cafe.y));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		assertEquals(1, pressed.size());
		assertEquals(500, pressed.get(0).x, 0.5);
	}

	@Test
	public void j6FloorControlAndSetFloorSwitchFloors() {
		MapView mapView = Maps.open(false);
		FloorControl control = new FloorControl(mapView.getContext());
		control.setMapView(mapView);
		final List<Integer> changed = new ArrayList<Integer>();
		mapView.setOnMapFloorChangeListener(new MapView.OnMapFloorChangeListener() {
			public void Changed(int newFloor) {
				changed.add(newFloor);
			}
		});
		// Floors are listed highest first, with F2 at position 0 and floor index 1 at position 1.
		assertEquals("F2", mapView.getFloors().get(0).floorName);
		assertEquals(1, mapView.getFloors().get(1).floorIndex);
		// Going by the outcome, the view with id 2 is floor 2's entry in the control's list.
		control.findViewById(2).performClick();
		// The switch completes on the looper, so it is idled before checking the floor, the single
		// listener call and the new floor's two POIs.
		Maps.idle();
		assertEquals(2, mapView.getFloor());
		assertEquals(Arrays.asList(2), changed);
		assertEquals(2, mapView.mapData.pois.size());
		LinearLayout list = (LinearLayout) ((ScrollView) control.getChildAt(1)).getChildAt(0);
		// Picking a floor folds the list away; the button's text follows a floor change made
		// through the controller, and clicking the button opens the list again.
		assertEquals(View.INVISIBLE, list.getVisibility());
		mapView.getController().setFloor(1);
		TextView button = (TextView) ((LinearLayout) control.getChildAt(0)).getChildAt(0);
		assertEquals("F1", button.getText().toString());
		button.performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void j7SelectClickedTellsSpacePoiOrBoth() throws Exception {
		MapView mapView = Maps.open(false);
		mapView.getController().setCenter(new GeoPoint(1700, 800), 7, 0);
		Maps.draw(mapView);
		// A point outside every space and POI gives TYPE_NONE, a point in the cafe gives
		// TYPE_SPACE with number A101 and highlights the space, and the lift, which stands inside
		// the Books space, gives TYPE_ALL with both results.
		FeatureResult none = mapView.selectClicked(new GeoPoint(3000, 1500));
		assertEquals(FeatureResult.TYPE_NONE, none.type);
		FeatureResult space = mapView.selectClicked(new GeoPoint(500, 500));
		assertEquals(FeatureResult.TYPE_SPACE, space.type);
		assertEquals("A101", space.spaceResult.code);
		assertNotNull(mapView.mapCanvas.selectSpace);
		FeatureResult both = mapView.selectClicked(new GeoPoint(1700, 800));
		assertEquals(FeatureResult.TYPE_ALL, both.type);
		assertEquals("电梯", both.poiResult.name);
		assertEquals("Books", both.spaceResult.name);
	}

	@Test
	public void j8SearchesPoisAndTypes() {
		MapView mapView = Maps.open(false);
		// searchPOI with a name matches POI names, and searchPOI with a type and null matches by
		// type; getPoiTypes lists the types present except those passed in.
		List<PoiResult> toilets = mapView.searchPOI("洗手间");
		assertEquals(1, toilets.size());
		assertEquals("101100", toilets.get(0).type);
		assertEquals(3000, toilets.get(0).gp.x, 0);
		assertEquals(1, mapView.searchPOI("101700", null).size());
		assertEquals(Arrays.asList("101100", "101200", "101800", "101900"),
				mapView.getPoiTypes(new ArrayList<String>(Arrays.asList("101700"))));
	}

	@Test
	public void j9SearchesSpacesByNameAndNumber() {
		MapView mapView = Maps.open(false);
		// The key CAFE finds the space named Cafe, so the match ignores case, and each result map
		// carries the space's x, 700 for the cafe; b20 matches two space numbers, floor 2's first.
		List<Map<String, Object>> cafe = mapView.searchSpaceWithKey("CAFE");
		assertEquals(1, cafe.size());
		assertEquals(700, cafe.get(0).get("x"));
		List<PoiResult> upper = mapView.searchSpaceWithNum("b20");
		assertEquals(2, upper.size());
		assertEquals(2, upper.get(0).floorIndex);
	}

	@Test
	public void j10RoutesAcrossFloorsFromStoredPoints() throws Exception {
		MapView mapView = Maps.open(false);
		Overlay overlay = mapView.getMapOverlay();
		// The codes asserted in this test are 0 for a route found, and 99 and 2 for the two
		// refusals.
		assertEquals(99, overlay.routing(1, 1, new GeoPoint(300, 300), new GeoPoint(1100, 900), 0, "")); // one space
		// Stored points keep their floor: the start is set on floor 1, the end after switching to
		// floor 2, and the two-argument routing uses both.
		overlay.setStartPoint(new GeoPoint(700, 600));
		mapView.getController().setFloor(2);
		overlay.setEndPoint(new GeoPoint(1900, 600));
		assertEquals(0, overlay.routing(0, ""));
		// The route's steps run from floor 1 to floor 2, and floor 1's part ends with an up icon
		// leading to floor 2.
		List<RoutingItem> items = overlay.getRoutingData();
		assertEquals(1, items.get(0).floor);
		assertEquals(2, items.get(items.size() - 1).floor);
		Routing.RoutingData floor1 = overlay.routeResultPath(1);
		assertEquals(Arrays.asList("up"), floor1.icons);
		assertEquals(Arrays.asList(2), floor1.nextFloor);
		assertNotNull(overlay.routeResultPath(2).path);
		mapView.getController().setCenter(new GeoPoint(1900, 600), 6, 0);
		PointF end = mapView.gp2px(new GeoPoint(1900, 600));
		// The end mark is drawn above its point, so the pixel 20 px up is sampled.
		assertEquals(Color.rgb(198, 40, 40), Maps.draw(mapView).getPixel((int) end.x, (int) end.y - 20)); // end mark
		assertEquals(2, overlay.routing(2, 2, new GeoPoint(1900, 600), new GeoPoint(1950, 650), 0, "")); // too short
		// A failed routing also drops the earlier route on every floor, and clearRouting removes
		// the stored start point as well.
		assertNull(overlay.routeResultPath(1)); // the old route is gone on every floor
		overlay.clearRouting();
		assertNull(overlay.routeResultPath(1));
		assertNull(overlay.getStartPoint());
	}

	@Test
	public void j11CustomRouteAndPointsAreDrawnAndCleared() throws Exception {
		MapView mapView = Maps.open(false);
		mapView.getController().setCenter(new GeoPoint(1000, 1400), 6, 0);
		Overlay overlay = mapView.getMapOverlay();
		// The custom route changes floor between its last two items at the same point; floor 1's
		// segment is checked by colour at y 1600, and the two custom points at y 1700 are expected
		// to be joined in the line colour.
		overlay.setCustomRoute(Arrays.asList(new RoutingItem(600, 1600, 1), new RoutingItem(1400, 1600, 1),
				new RoutingItem(1400, 1600, 2)));
		overlay.setCustomPoints(new ArrayList<WayPoint>(Arrays.asList(new WayPoint(600, 1700, 1))));
		overlay.addCustomPoint(new WayPoint(1400, 1700, 1));
		Bitmap b = Maps.draw(mapView);
		assertEquals(mapView.style.routingPaint.getColor(), pixel(b, mapView, 1000, 1600));
		assertEquals(mapView.style.linePaint.getColor(), pixel(b, mapView, 1000, 1700));
		overlay.clearCustomeRoute();
		overlay.clearCustomPoints();
		// After clearing, floor 1's route path is empty and the custom path is null.
		assertTrue(overlay.path(1).isEmpty());
		assertNull(overlay.customPath(1));
	}

	@Test
	public void j12MapPoisShowNumberedMarksAndTakeClicks() throws Exception {
		MapView mapView = Maps.open(false);
		mapView.getController().setCenter(new GeoPoint(1000, 1400), 6, 0);
		// Without an icon, the first map POI gets mark_1 and, since center is false, is drawn with
		// its bottom centre on the point, so 12 units above the point shows the mark's colour.
		MapPoi mark = new MapPoi();
		mark.floorIndex = 1;
		mark.geoPt = new GeoPoint(1000, 1500);
		mapView.getMapOverlay().setMapPois(Arrays.asList(mark));
		Bitmap b = Maps.draw(mapView);
		assertEquals(Color.rgb(0, 137, 123), pixel(b, mapView, 1000, 1488)); // mark_1 hangs above the point
		final List<MapPoi> clicked = new ArrayList<MapPoi>();
		mapView.getMapOverlay().setOnMapPoiClickListener(new Overlay.OnMapPoiClickListener() {
			public boolean onClick(MapPoi mp) {
				return clicked.add(mp);
			}
		});
		PointF p = mapView.gp2px(mark.geoPt);
		// A tap on the point goes first to the map-POI listener, which takes it by returning true;
		// selectMapPOI then also finds the mark from a point inside its drawn icon.
		Maps.tap(mapView, p.x, p.y);
		assertEquals(Arrays.asList(mark), clicked);
		assertSame(mark, mapView.selectMapPOI(new GeoPoint(1000, 1488)));
		mapView.getMapOverlay().clearMapPois();
		assertTrue(mapView.getMapOverlay().getMapPois().isEmpty());
	}

	@Test
	public void j13LocationMovesTurnsAndFollowsTheSensor() throws Exception {
		// The shadow sensor manager records registered listeners for the checks at the end.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		MapView mapView = Maps.open(false);
		mapView.getController().setCenter(new GeoPoint(1000, 1400), 6, 0);
		mapView.showLocation(new WayPoint(1000, 1400, 1));
		// The pixel 9 px up and left of the centre lies outside an upward triangle but inside a
		// downward one, so it turns blue only after the 180 degree reading.
		PointF c = mapView.gp2px(new GeoPoint(1000, 1400)); // the icon, a triangle, points up
		assertNotEquals(Color.rgb(25, 118, 210), Maps.draw(mapView).getPixel((int) c.x - 9, (int) c.y - 9));
		SensorEvent turn = SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 180 }).build();
		mapView.sensorCalculator.onSensorChanged(turn);
		assertEquals(Color.rgb(25, 118, 210), Maps.draw(mapView).getPixel((int) c.x - 9, (int) c.y - 9));

		// The move animates drawPoint while the main looper is not idled, so the test polls for up
		// to 2 s and then waits 50 ms for the last step.
		mapView.showLocation(new WayPoint(1100, 1500, 1));
		long until = System.currentTimeMillis() + 2000;
		while (mapView.locationOverlay.drawPoint.x < 1099 && System.currentTimeMillis() < until) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		assertEquals(1100, mapView.locationOverlay.drawPoint.x, 0.01);
		assertEquals(1500, mapView.locationOverlay.drawPoint.y, 0.01);
		mapView.clearLocation();
		assertNull(mapView.locationOverlay.drawPoint);

		// onResume registers the orientation listener and onPause removes it; with location
		// disabled, startSensor registers nothing.
		mapView.onResume();
		assertTrue(shadowOf(sm).hasListener(mapView.sensorCalculator));
		mapView.onPause();
		assertFalse(shadowOf(sm).hasListener(mapView.sensorCalculator));
		mapView.enableLocation(false);
		mapView.startSensor();
		assertFalse(shadowOf(sm).hasListener(mapView.sensorCalculator));
	}

	@Test
	public void j14ConvertsCoordinates() {
		MapView mapView = Maps.open(false);
		// There are ten map units per metre here, so 2.5 m gives 25.
		assertEquals(25, mapView.metersToGeoPoint(2.5f, 1).x, 1e-4);
		// (3, 4) gives x 30 and y 2960, so y counts from the other edge: 3000 - 40.
		GeoPoint loc = mapView.locPointToGeoPoint(3, 4);
		assertEquals(30, loc.x, 1e-4);
		assertEquals(2960, loc.y, 1e-4);
		double dlon = (120.216758 - 120.214197) / 1422 * 5 * 100;
		// Two inputs 100 apart on the same axis are subtracted so that any fixed offset cancels,
		// and the result is compared within one unit with the product written out in the
		// assertion.
		float dx = mapView.tdLonLatToGeoPoint(100, 0, 1).x - mapView.tdLonLatToGeoPoint(0, 0, 1).x;
		assertEquals(dlon * 20037508.34 / 18, dx, 1);
	}

	@Test
	public void j15SaleOverlayMergesTogglesAndColours() throws Exception {
		MapView mapView = Maps.open(false);
		// The sale overlay is enabled before use, and putColor maps type 2002 to colour 123456.
		mapView.enableSaleOverlay(true);
		mapView.getController().setCenter(new GeoPoint(1300, 600), 6, 0);
		SaleOverlay sale = mapView.getSaleOverlay();
		sale.putColor("2002", "123456");
		// Data with one region covering Cafe and Books gives one entry in udList and six in
		// renderList, and the returned nav point is at (1200, 600).
		List<WayPoint> nav = Maps.setSaleData(sale, Maps.saleData(1, "咖啡厅###Cafe,Books", "2002", 1));
		assertEquals(1, sale.udList.size());
		assertEquals(6, sale.renderList.size());
		assertEquals(1200, nav.get(0).x, 0);
		assertEquals(600, nav.get(0).y, 0);
		assertEquals(Color.parseColor("#123456"), pixel(Maps.draw(mapView), mapView, 1500, 300));
		// Clicking the same point toggles: the first click selects the region, the second clears
		// it, and clearSelectOverlay clears the selection made by the third.
		mapView.selectClicked(new GeoPoint(1500, 300));
		assertEquals("咖啡厅###Cafe,Books", sale.getSelectedSpace().get(0).name);
		mapView.selectClicked(new GeoPoint(1500, 300));
		assertTrue(sale.getSelectedSpace().isEmpty());
		mapView.selectClicked(new GeoPoint(1500, 300));
		sale.clearSelectOverlay();
		assertTrue(sale.getSelectedSpace().isEmpty());
		// checkCodes accepts the region's codes when they are given separately.
		assertTrue(sale.checkCodes(new String[] { "咖啡厅###Cafe", "Books" }));

		// A region picked while new data is worked out stays picked, with its new state.
		Maps.HeldData held = new Maps.HeldData(1, Maps.saleData(1, "咖啡厅###Cafe,Books", "2003", 0),
				Maps.saleData(1, "Shoes", "2001", 0));
		sale.setData(held);
		held.awaitWorker();
		// The click lands between awaitWorker and go, so the region is selected before the new
		// data arrives, and it must then carry type 2003.
		mapView.selectClicked(new GeoPoint(1500, 300));
		held.go();
		assertEquals("2003", sale.getSelectedSpace().get(0).type);
		// An older call that ends last does not replace the newer data.
		held = new Maps.HeldData(0, Maps.saleData(1, "Shoes", "2001", 0));
		sale.setData(held);
		held.awaitWorker();
		// This newer call finishes before the held one, whose Shoes data must then be discarded.
		Maps.setSaleData(sale, Maps.saleData(1, "咖啡厅###Cafe,Books", "2002", 1));
		held.go();
		assertEquals("咖啡厅###Cafe,Books", sale.udList.get(0).codes);
	}

	@Test
	public void j16AnimUtilsStepsTowardTheTarget() {
		// From (0,0) to (30,60) there are 29 points at the default 1000 ms and 59 at 2000 ms, each
		// one less than the whole 33 ms frames in the duration.
		List<PointF> points = AnimUtils.getAnimPoints(new PointF(0, 0), new PointF(30, 60));
		assertEquals(29, points.size());
		assertEquals(1000, points.get(0).x, 1);
		assertEquals(2000, points.get(0).y, 1);
		assertEquals(33, AnimUtils.getFrameInterval());
		AnimUtils.setAnimDuration(2000);
		try {
			assertEquals(2000, AnimUtils.getAnimDuration());
			assertEquals(59, AnimUtils.getAnimPoints(new PointF(0, 0), new PointF(30, 60)).size());
		} finally {
			// The duration is static, so it is set back to 1000 for the other tests.
			AnimUtils.setAnimDuration(1000);
		}
	}

	/**
	 * Reads the drawn colour under a map point.
	 */
	static int pixel(Bitmap b, MapView mapView, float x, float y) {
		PointF p = mapView.gp2px(new GeoPoint(x, y));
		return b.getPixel((int) p.x, (int) p.y);
	}

	/**
	 * Counts pixels whose red is below 80 in the 2r square around c; the point must lie at least r
	 * px inside the bitmap, or getPixel throws.
	 */
	static int darkPixels(Bitmap b, PointF c, int r) {
		int n = 0;
		for (int x = (int) c.x - r; x < c.x + r; x++) {
			for (int y = (int) c.y - r; y < c.y + r; y++) {
				n += Color.red(b.getPixel(x, y)) < 80 ? 1 : 0;
			}
		}
		return n;
	}
}
