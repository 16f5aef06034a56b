/*
 * Checks the rules the map features rest on. These cover shortest-path weights and one-way
 * directions in Routing, cross-floor routes and waypoint legs through Overlay, and the geometry
 * helpers. They also cover sale-overlay merging and tap interception, map-folder fallbacks, blank
 * searches, gesture clamps and click modes, and floor-control markers. Most tests start from
 * Maps.open, so their coordinates and counts come from the sample map's data; the Routing test
 * builds its routes by hand. Routing.routing_node_paths is static, so its contents carry from one
 * routing call to the next.
 */
package com.landemex.indoormap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.landemex.indoormap.result.FeatureResult;
import com.landemex.indoormap.result.SpaceResult;
import com.seisw.util.geom.Point2D;
import com.seisw.util.geom.Poly;
import com.seisw.util.geom.PolyDefault;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules, branches and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every route lies on floor 1 with type 9 and a straight geometry along y = 0 from x1 to x2.
	 * Its length is given separately from that geometry.
	 */
	private static Route route(int index, int oneway, int fnode, int tnode, int length, int x1, int x2) {
		Route r = new Route();
		r.index = index;
		r.oneway = oneway;
		r.fnode = fnode;
		r.tnode = tnode;
		r.fromFloor = 1;
		r.toFloor = 1;
		r.length = length;
		r.type = 9;
		r.geometry = new GeoLine();
		r.geometry.add(new GeoPoint(x1, 0));
		r.geometry.add(new GeoPoint(x2, 0));
		return r;
	}

	/**
	 * spaceLinks is set before initRoute. headNodes is indexed from 0 while node numbers start at
	 * 1, hence to - 1.
	 */
	private static int distance(List<Route> routes, List<Integer> spaceLinks, int from, int to) {
		Routing routing = new Routing(routes, 3, "");
		routing.spaceLinks = spaceLinks;
		routing.initRoute();
		routing.Dijkstra(from);
		return routing.headNodes[to - 1].distance;
	}

	@Test
	public void dijkstraFollowsOneWayRoutesAndSpaceLinkWeights() {
		// 1 -> 2 one way (0), 2 - 3 both ways, 1 - 3 both ways but long
		List<Route> routes = Arrays.asList(route(1, 0, 1, 2, 100, 0, 100), route(2, 2, 2, 3, 100, 100, 200),
				route(3, 2, 1, 3, 500, 0, 200));
		// Via node 2 the cost is 100 + 100 = 200, which beats the direct 500.
		assertEquals(200, distance(routes, null, 1, 3));
		// The first route runs only from 1 to 2, so coming back from 3 must take the direct 500.
		assertEquals(500, distance(routes, null, 3, 1));
		// Listing route 3 in spaceLinks brings 1 to 3 down to 150, below the 200 via node 2, so a
		// linked route is not weighed by its length of 500.
		assertEquals(150, distance(routes, Arrays.asList(3), 1, 3));
		// oneway 1 runs from tnode to fnode only
		routes.set(0, route(1, 1, 1, 2, 100, 0, 100));
		// With oneway 1 the first route now carries 2 to 1, so 3 to 2 to 1 costs 200.
		assertEquals(200, distance(routes, null, 3, 1));
		// Going forward, 1 can no longer reach 2, so only the direct 500 is left.
		assertEquals(500, distance(routes, null, 1, 3));
		// 1 -> 2 -> 3 one way: from 2, node 1 is out of reach and leaves no way back to it
		List<Route> cut = Arrays.asList(route(1, 0, 1, 2, 100, 0, 100), route(2, 0, 2, 3, 100, 100, 200));
		assertEquals(0, distance(cut, null, 2, 2));
		// Slot 0 of the shared array receives the leg; with no path from 2 to 1, it ends up
		// holding only node 1.
		Routing.routing_node_paths = new List[] { new ArrayList<Integer>() };
		Routing routing = new Routing(cut, 3, "");
		routing.initRoute();
		routing.compute_routing(0, 2, 1);
		assertEquals(Arrays.asList(1), Routing.routing_node_paths[0]);
	}

	@Test
	public void routeAcrossFloorsTakesTheFilteredLinkAndMarksIt() {
		MapView mapView = Maps.open(false);
		Overlay overlay = mapView.getMapOverlay();
		GeoPoint cafe = new GeoPoint(700, 600), cinema = new GeoPoint(1900, 600);
		// Returns 0 when a route is found; the path on floor 1 begins at its floor link.
		assertEquals(0, overlay.routing(1, 2, cafe, cinema, 0, ""));
		assertEquals(1200, overlay.routeResultPath(1).points.get(0).x, 0); // the lift
		// Passing "2" as the last argument moves the route onto another link.
		assertEquals(0, overlay.routing(1, 2, cafe, cinema, 0, "2"));
		assertEquals(3800, overlay.routeResultPath(1).points.get(0).x, 0); // the stairs
		// Going down from floor 2 marks its path with a "down" icon.
		assertEquals(0, overlay.routing(2, 1, cinema, cafe, 0, ""));
		assertEquals(Arrays.asList("down"), overlay.routeResultPath(2).icons);
		// A start and end this close on one floor return 2 instead of 0.
		assertEquals(2, overlay.routing(1, 1, cafe, new GeoPoint(750, 650), 0, ""));
	}

	@Test
	public void waypointsMakeLegsInOrder() {
		MapView mapView = Maps.open(false);
		Overlay overlay = mapView.getMapOverlay();
		// The waypoints go in out of order.
		WayPoint nearEnd = new WayPoint(1800, 1200, 2), farFromEnd = new WayPoint(300, 1400, 2);
		WayPoint onStart = new WayPoint(3000, 2300, 1);
		overlay.setWayPoint(new ArrayList<WayPoint>(Arrays.asList(nearEnd, farFromEnd, onStart)));
		assertEquals(0, overlay.routing(1, 2, new GeoPoint(700, 600), new GeoPoint(1900, 600), 0, ""));
		// They come back with the start-floor point first, then on the end floor the point farther
		// from the end before the nearer one.
		assertEquals(Arrays.asList(onStart, farFromEnd, nearEnd), overlay.getWayPoints());
		// Three waypoints split the route into four legs in the shared static array.
		assertEquals(4, Routing.routing_node_paths.length);
		for (List<?> leg : Routing.routing_node_paths) {
			assertFalse(leg.isEmpty());
		}
	}

	@Test
	public void geometryProjectsTestsRingsAndMapsScreen() {
		// (5,5) projects straight down to (5,0), while (15,3) lies past the segment's end and
		// clamps to (10,0), at a distance of sqrt(5² + 3²) = sqrt(34).
		PointF inside = MapUtils.nearestPointOnSegment(5, 5, 0, 0, 10, 0);
		assertEquals(5, inside.x, 1e-6);
		assertEquals(0, inside.y, 1e-6);
		assertEquals(10, MapUtils.nearestPointOnSegment(15, 3, 0, 0, 10, 0).x, 1e-6);
		assertEquals(5, MapUtils.distanceToSegment(5, 5, 0, 0, 10, 0), 1e-9);
		assertEquals(Math.sqrt(34), MapUtils.distanceToSegment(15, 3, 0, 0, 10, 0), 1e-9);

		// Rings are flat x,y lists with the outer square first, then a hole spanning 40..60;
		// (50,50) falls in the hole, so it counts as outside.
		List<List<Integer>> rings = Arrays.asList(Arrays.asList(0, 0, 0, 100, 100, 100, 100, 0, 0, 0),
				Arrays.asList(40, 40, 40, 60, 60, 60, 60, 40, 40, 40));
		assertTrue(MapUtils.inPolygon(new GeoPoint(20, 20), rings));
		assertFalse(MapUtils.inPolygon(new GeoPoint(50, 50), rings));
		assertFalse(MapUtils.inPolygon(new GeoPoint(150, 50), rings));

		Poly outer = new PolyDefault(), hole = new PolyDefault();
		// 40 + p / 5 shrinks each corner from 0..100 to 40..60, giving the same hole as a Poly
		// difference.
		for (int[] p : new int[][] { { 0, 0 }, { 0, 100 }, { 100, 100 }, { 100, 0 } }) {
			outer.add(p[0], p[1]);
			hole.add(40 + p[0] / 5, 40 + p[1] / 5);
		}
		Poly ring = outer.difference(hole);
		assertTrue(PolygonUtils.point_in_polygon(new Point2D(20, 20), ring));
		assertFalse(PolygonUtils.point_in_polygon(new Point2D(50, 50), ring));

		// Scale 2, then rotate 30°, then translate. The round trip through mapPoint and
		// screenToGeo returns the point within 1e-3.
		Matrix m = new Matrix();
		m.setScale(2, 2);
		m.postRotate(30);
		m.postTranslate(100, 50);
		PointF px = MapUtils.mapPoint(m, new GeoPoint(123, 456));
		GeoPoint back = MapUtils.screenToGeo(m, px.x, px.y);
		assertEquals(123, back.x, 1e-3);
		assertEquals(456, back.y, 1e-3);
		assertEquals(30, MapUtils.getRotation(m), 1e-4);
		assertEquals(2, MapUtils.getScale(m), 1e-5);
		// Both values fit scale = 2^(zoom − 7): 2^(5−7) = 0.25 and 2^(9−7) = 4.
		assertEquals(0.25f, MapUtils.zoomToScale(5), 1e-6);
		assertEquals(9, MapUtils.scaleToZoom(4), 1e-5);
	}

	@Test
	public void saleOverlayMergesChecksAndInterceptsTaps() throws Exception {
		MapView mapView = Maps.open(false);
		// The overlay must be enabled before getSaleOverlay is used.
		mapView.enableSaleOverlay(true);
		SaleOverlay sale = mapView.getSaleOverlay();
		List<WayPoint> nav = Maps.setSaleData(sale, Maps.saleData(1, "咖啡厅###Cafe,Books", "2002", 0),
				Maps.saleData(1, "Shoes", "2001", 0), Maps.saleData(2, "餐厅###Restaurant", "2003", 1));
		// The floor-1 spaces merge into one polygon with a single inner ring and bounds 200,200 to
		// 2200,1000.
		SaleOverlay.UnionData merged = sale.udList.get(0);
		assertEquals(1, merged.poly.getNumInnerPoly());
		assertArrayEquals(new int[] { 200, 200, 2200, 1000 },
				new int[] { merged.minx, merged.miny, merged.maxx, merged.maxy });
		// The first navigation point is on floor 2, the floor of the only entry with flag 1.
		assertEquals(2, nav.get(0).floor);
		assertFalse(sale.checkCodes(new String[] { "咖啡厅###Cafe", "Shoes" }));

		// Tapping the space with state 2001 returns that space but adds nothing to the overlay's
		// selection.
		SpaceResult sold = mapView.selectClicked(new GeoPoint(3000, 2000)).spaceResult;
		assertEquals("2001", sold.type);
		assertTrue(sale.getSelectedSpace().isEmpty());
		final List<SpaceResult> asked = new ArrayList<SpaceResult>();
		// add() always returns true here, so every intercepted space is recorded and reported as
		// handled.
		sale.setIntercept(new SaleOverlay.Intercept() {
			public boolean interceptSelect(SpaceResult sr) {
				return asked.add(sr);
			}
		});
		mapView.selectClicked(new GeoPoint(500, 500));
		assertEquals("咖啡厅###Cafe,Books", asked.get(0).name);
		// An intercepted tap also leaves the selection empty.
		assertTrue(sale.getSelectedSpace().isEmpty());
		assertEquals(FeatureResult.TYPE_NONE, mapView.selectClicked(new GeoPoint(2400, 600)).type);
	}

	@Test
	public void mapFolderFallsBackToNimapAndFailsClosed() throws Exception {
		// The sample's ghmap.dat, .lst and .sld are copied under the nimap name to check that this
		// name is read as well.
		File nimap = tmp.newFolder("nimap");
		for (String ext : new String[] { "dat", "lst", "sld" }) {
			Files.copy(new File(Maps.SAMPLE, "ghmap." + ext).toPath(), new File(nimap, "nimap." + ext).toPath());
		}
		MapView mapView = Maps.open(false);
		// setEN(true) makes getPOIByLg return the English name.
		mapView.setEN(true);
		mapView.openPath(nimap.getPath());
		assertTrue(mapView.mapData.isOpen);
		assertEquals("Toilet", mapView.mapData.getPOIByLg("洗手间"));
		assertEquals(3, mapView.mapData.zones.size());

		File bare = tmp.newFolder("bare");
		// With only the .dat file, POI names stay untranslated and no zones are loaded.
		Files.copy(new File(Maps.SAMPLE, "ghmap.dat").toPath(), new File(bare, "ghmap.dat").toPath());
		mapView.openPath(bare.getPath());
		assertEquals("洗手间", mapView.mapData.getPOIByLg("洗手间"));
		assertTrue(mapView.mapData.zones.isEmpty());

		// An empty folder leaves the map closed, and every query then returns an empty list or
		// null rather than throwing.
		mapView.openPath(tmp.newFolder("empty").getPath());
		assertFalse(mapView.mapData.isOpen);
		assertTrue(mapView.getFloors().isEmpty());
		assertTrue(mapView.searchPOI(null).isEmpty());
		assertTrue(mapView.searchSpaceWithKey(null).isEmpty());
		assertTrue(mapView.mapData.getVPaths().isEmpty());
		assertNull(mapView.mapData.selectSpace(new GeoPoint(500, 500)));
	}

	@Test
	public void searchesTakeBlankAndMissingInputs() {
		MapView mapView = Maps.open(false);
		// Null or blank queries return everything on the sample map: 5 POIs and 7 spaces.
		assertEquals(5, mapView.searchPOI(null).size());
		assertEquals(5, mapView.searchPOI(" ", " ").size());
		assertEquals(0, mapView.searchPOI("nothing").size());
		assertEquals(7, mapView.searchSpaceWithKey(" ").size());
		assertEquals(0, mapView.searchSpaceWithKey("nothing").size());
		assertEquals(7, mapView.searchSpaceWithNum("").size());
		assertEquals(5, mapView.getPoiTypes(null).size());
		assertEquals(Arrays.asList(2, 7), mapView.mapData.getTypeLinks("0102"));
		assertNull(mapView.mapData.getTypeLinks("0999"));
	}

	@Test
	public void blankTypedSpaceIsSelectedWithoutHighlight() {
		MapView mapView = Maps.open(false);
		// A space with a blank type is still returned as selected, but the canvas highlights
		// nothing.
		FeatureResult service = mapView.selectClicked(new GeoPoint(3000, 600));
		assertEquals(FeatureResult.TYPE_SPACE, service.type);
		assertEquals("", service.spaceResult.type);
		assertNull(mapView.mapCanvas.selectSpace);
	}

	@Test
	public void gesturesClampZoomTurnAndHonourListeners() {
		MapView mapView = Maps.open(false);
		// Centres at zoom 7 with rotation 0.
		mapView.getController().setCenter(new GeoPoint(700, 600), 7, 0);
		float s = mapView.getZoomScale(), r = mapView.getMapRotation();
		long down = SystemClock.uptimeMillis();
		MView touch = mapView.mapCanvas;
		touch.onTouchEvent(Maps.event(down, MotionEvent.ACTION_DOWN, 100, 200));
		// (1 << 8) puts pointer index 1 into the action's index bits.
		touch.onTouchEvent(Maps.event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 200, 200, 200));
		// The second pointer's offset from the first goes from (100,0) to (0,-100). The length
		// stays 100, so the scale holds while the angle turns the map by −90°.
		touch.onTouchEvent(Maps.event(down, MotionEvent.ACTION_MOVE, 100, 200, 100, 100));
		assertEquals(s, mapView.getZoomScale(), 1e-4);
		assertEquals(r - 90, mapView.getMapRotation(), 0.01);
		// The offset becomes (0,-500), five times longer, and the scale clamps at MAX_SCALE.
		touch.onTouchEvent(Maps.event(down, MotionEvent.ACTION_MOVE, 100, 200, 100, -300));
		assertEquals(MapView.MAX_SCALE, mapView.getZoomScale(), 1e-4);

		final List<GeoPoint> clicks = new ArrayList<GeoPoint>();
		mapView.setOnMapViewClickListener(new MapView.OnMapViewClickListener() {
			public boolean onClick(GeoPoint gp) {
				return clicks.add(gp);
			}
		});
		// The POI sits under the tap point, and its listener returns false, so the POI does not
		// consume the tap.
		MapPoi mark = new MapPoi();
		mark.geoPt = mapView.px2gp(160, 200);
		mapView.getMapOverlay().setMapPois(Arrays.asList(mark));
		mapView.getMapOverlay().setOnMapPoiClickListener(new Overlay.OnMapPoiClickListener() {
			public boolean onClick(MapPoi mp) {
				return false;
			}
		});
		mapView.setClickMode(MapView.MODE_DOUBLE);
		// In double-click mode, a single tap followed by 400 ms of quiet reports no click.
		Maps.tap(mapView, 160, 200);
		assertTrue(clicks.isEmpty());
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart make one double click, reported once, without selecting a space.
		mapView.mapCanvas.onTouchEvent(Maps.event(t, MotionEvent.ACTION_DOWN, 160, 200));
		mapView.mapCanvas.onTouchEvent(Maps.event(t, MotionEvent.ACTION_UP, 160, 200));
		SystemClock.sleep(100);
		mapView.mapCanvas.onTouchEvent(Maps.event(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 160, 200));
		assertEquals(1, clicks.size());
		assertNull(mapView.mapCanvas.selectSpace);
	}

	@Test
	public void floorControlMarksStartAndEndFloors() {
		MapView mapView = Maps.open(false);
		FloorControl control = new FloorControl(mapView.getContext());
		control.setMapView(mapView);
		// The route runs from floor 1 to floor 2, so only those rows show their marker.
		mapView.getMapOverlay().routing(1, 2, new GeoPoint(700, 600), new GeoPoint(1900, 600), 0, "");
		LinearLayout list = (LinearLayout) ((ScrollView) control.getChildAt(1)).getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) list.getChildAt(i);
			// The row's second child carries the floor number as its id; the first child is the
			// marker.
			int floor = row.getChildAt(1).getId();
			assertEquals(floor == 1 || floor == 2 ? View.VISIBLE : View.INVISIBLE, row.getChildAt(0).getVisibility());
		}
		mapView.getMapOverlay().clearRouting();
		// Clearing the route leaves the first row with a single child.
		assertEquals(1, ((LinearLayout) list.getChildAt(0)).getChildCount());
	}
}
