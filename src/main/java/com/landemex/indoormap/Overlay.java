/*
 * Holds the routing, waypoint, custom-path and POI state drawn over a MapView, and computes routes
 * through Routing. A routing call first rejects ends that are too close. It then runs
 * compute_route, which sorts the waypoints, sizes the static Routing arrays to one slot per leg
 * and fills each slot through route_leg. The Routing left by the last leg gives the result for
 * each floor, and routeResultPath rebuilds that result only when the shown floor changes. links
 * only take effect in route_leg when routing with type 2, so set them before routing.
 */
package com.landemex.indoormap;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.landemex.indoormap.result.RoutingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Overlay {
	
	public interface OnMapPoiClickListener {
		boolean onClick(MapPoi mp);
	}
	
	private MapView mapView;
	
	private Routing.RoutingData routeResult;
	private List<WayPoint> wayPoints;
	private List<Integer> links;
	private List<WayPoint> customPoints;
	
	GeoPoint startPoint;
	GeoPoint endPoint;
	
	int startFloor;
	int endFloor;
	private int rType;
	
	private Routing routing;
	
	private List<RoutingItem> customRoute;
	
	private int resultFloor;
	private List<MapPoi> mapPois;
	
	
	OnMapPoiClickListener onMapPoiClickListener;
	
	Overlay(MapView mapView) {
		this.mapView = mapView;
	}
	
	public void setCustomRoute(List<RoutingItem> customRoute) {
		this.customRoute = customRoute;
	}
	
	public void clearCustomeRoute() {
		customRoute = null;
		mapView.refresh();
	}
	
	/**
	 * Collects the custom route items on the given floor, in list order, into one polyline. A null
	 * or empty custom route still builds a path, from a single empty point list.
	 */
	Path path(int floor) {
		ArrayList<ArrayList<GeoPoint>> points = new ArrayList<ArrayList<GeoPoint>>();
		points.add(new ArrayList<GeoPoint>());
		if (customRoute != null && customRoute.size() > 0) {
			for (RoutingItem r : customRoute) {
				if (floor == r.floor) {
					points.get(0).add(new GeoPoint(r.x, r.y));
				}
			}
		}
		return MapUtils.buildPath(points);
	}
	
	/**
	 * Uses the floor shown now as both the start and the end floor.
	 */
	public int routing(GeoPoint startPoint, GeoPoint endPoint, int type, String filter) {
		int floor = mapView.getFloor();
		return routing(floor, floor, startPoint, endPoint, type, filter);
	}
	
	/**
	 * Computes one leg into slot index. When both ends fall in the same space it returns early, so
	 * that slot keeps the empty node list made in compute_route. Links must be set before initRoute.
	 */
	void route_leg(int index, WayPoint sp, WayPoint ep, int type, String filter) {
		Space space1 = mapView.mapData.selectSpace(new GeoPoint(sp.x, sp.y), sp.floor);
		Space space2 = mapView.mapData.selectSpace(new GeoPoint(ep.x, ep.y), ep.floor);
		if (space1 != null && space2 != null && space1.index ==  space2.index) return;
		routing = new Routing(mapView.mapData.getRoute(), mapView.mapData.nodeCount, filter);
		if (space1 != null) routing.slinks = space1.links; 
		if (space2 != null) {
			routing.elinks = space2.links;
			if (type == 1) {
				routing.spaceLinks = mapView.mapData.getTypeLinks(space2.type);
			}
		}
		// With type 2 and links set, this replaces any type-1 space links chosen above.
		if (type == 2 && links != null) routing.spaceLinks = links; 
		routing.initRoute();
		routing.compute_routing(index, sp.x, sp.y, ep.x, ep.y, (byte)sp.floor, (byte)ep.floor);
	}
	
	public List<WayPoint> getWayPoints() {
		return wayPoints;
	}
	
	public void setCustomPoints(List<WayPoint> customPoints) {
		this.customPoints = customPoints;
	}
	
	public List<WayPoint> getCustomPoints() {
		return customPoints;
	}
	
	public void addCustomPoint(WayPoint wp) {
		if (customPoints == null) {
			customPoints = new ArrayList<WayPoint>();
		}
		customPoints.add(wp);
	}

	/**
	 * Only waypoints on the start or end floor are kept. Start-floor points come first, nearest to
	 * the start point first. End-floor points follow, farthest from the end point first.
	 */
	void sortWayPoints(int startFloor, int endFloor, final GeoPoint startPoint, final GeoPoint endPoint) {
		List<WayPoint> wpStart = new ArrayList<WayPoint>();
		List<WayPoint> wpEnd = new ArrayList<WayPoint>();
		for (WayPoint wp : wayPoints) {
			if (wp.floor == startFloor) {
				wpStart.add(wp);
			} else if (wp.floor == endFloor) {
				wpEnd.add(wp);
			}
		}
		Collections.sort(wpStart, new Comparator<WayPoint>() {
			@Override
			public int compare(WayPoint lhs, WayPoint rhs) {
				// The distance difference is cast to int, so distances closer than 1 compare
				// equal. For example, 30.4 and 30.9 give (int)-0.5 = 0, and Collections.sort,
				// being stable, keeps those two in input order.
				return (int) (MapUtils.pointDistance(startPoint, new GeoPoint(lhs.x, lhs.y)) - MapUtils.pointDistance(
						startPoint, new GeoPoint(rhs.x, rhs.y)));
			}
			
		});
		Collections.sort(wpEnd, new Comparator<WayPoint>() {
			@Override
			public int compare(WayPoint lhs, WayPoint rhs) {
				// Subtracting rhs from lhs reverses the order. With end distances lhs=10 and
				// rhs=40 the result is 30 > 0, so the farther point sorts first.
				return (int) (MapUtils.pointDistance(endPoint, new GeoPoint(rhs.x, rhs.y)) - MapUtils.pointDistance(
						endPoint, new GeoPoint(lhs.x, lhs.y)));
			}
			
		});
		// Reorders the caller's list from setWayPoint in place, so it must be mutable, and it
		// drops waypoints on any other floor.
		wayPoints.clear();
		for (WayPoint wp : wpStart) {
			wayPoints.add(wp);
		}
		for (WayPoint wp : wpEnd) {
			wayPoints.add(wp);
		}
	}
	
	void compute_route(int startFloor, int endFloor, GeoPoint startPoint, GeoPoint endPoint, int type, String filter) {
		if (wayPoints != null && wayPoints.size() > 0) {
			sortWayPoints(startFloor, endFloor, startPoint, endPoint);
			// N waypoints give N+1 legs: start to the first waypoint, each consecutive pair, and
			// the last waypoint to the end. Two waypoints need three slots.
			Routing.routing_node_paths = new ArrayList[wayPoints.size() + 1];
			Routing.sfloors = new byte[wayPoints.size() + 1];
			Routing.tfloors = new byte[wayPoints.size() + 1];
			Routing.sps = new PointF[wayPoints.size() + 1];
			Routing.eps = new PointF[wayPoints.size() + 1];
			Routing.froutes = new Route[wayPoints.size() + 1];
			Routing.troutes = new Route[wayPoints.size() + 1];
			Routing.fps = new PointF[wayPoints.size() + 1];
			Routing.tps = new PointF[wayPoints.size() + 1];
		} else {
			Routing.routing_node_paths = new ArrayList[1];
			Routing.sfloors = new byte[1];
			Routing.tfloors = new byte[1];
			Routing.sps = new PointF[1];
			Routing.eps = new PointF[1];
			Routing.froutes = new Route[1];
			Routing.troutes = new Route[1];
			Routing.fps = new PointF[1];
			Routing.tps = new PointF[1];
		}
		// Every slot starts with an empty node list, so a leg that route_leg skips still leaves a
		// valid entry.
		for (int i = 0; i < Routing.routing_node_paths.length; i++) {
			Routing.routing_node_paths[i] = new ArrayList<Integer>();
		}
		int index = 0;
		if (wayPoints != null && wayPoints.size() > 0) {
			WayPoint wp = wayPoints.get(0);
			route_leg(index, new WayPoint(startPoint.x, startPoint.y, startFloor), wp, type, filter);
			index++;
			for (int i = 1; i < wayPoints.size(); i++) {
				WayPoint wpPre = wayPoints.get(i - 1);
				wp = wayPoints.get(i);
				route_leg(index, wpPre, wp, type, filter);
				index++;
			}
			// wp now holds the last waypoint, or the only one when the loop did not run.
			route_leg(index, wp, new WayPoint(endPoint.x, endPoint.y, endFloor), type, filter);
		} else {
			route_leg(index, new WayPoint(startPoint.x, startPoint.y, startFloor), new WayPoint(endPoint.x, endPoint.y, endFloor), type, filter);
		}
		// Builds the result for the floor shown now, from the Routing of the last leg computed; none
		// when every leg stayed inside one space.
		routeResult = routing == null ? null : routing.get_route_path(mapView.floor);
	}
	
	/**
	 * Returns 2 and clears the result when both ends are on one floor and less than 100 units
	 * apart. Returns 99 when compute_route gave no result. Otherwise stores the ends, updates the
	 * floor control and returns 0.
	 */
	public int routing(int startFloor, int endFloor, GeoPoint startPoint, GeoPoint endPoint, int type, String filter) {
		if (startFloor == endFloor
				&& MapUtils.pointDistance(startPoint, endPoint) < 100) {
			routeResult = null;
			routing = null;
			return 2;
		}
		compute_route(startFloor, endFloor, startPoint, endPoint, type, filter);
		if (routeResult == null) {
			return 99;
		}
		if (mapView.floorControl != null) {
			mapView.floorControl.setStartFloor(startFloor);
			mapView.floorControl.setEndFloor(endFloor);
			mapView.floorControl.setShowImage(true);
		}
		// Remembers the floor the result was built for, so routeResultPath rebuilds only on a
		// floor change.
		resultFloor = mapView.getFloor();
		this.startFloor = startFloor;
		this.endFloor = endFloor;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		mapView.refresh();
		return 0;
	}
	
	public void setWayPoint(List<WayPoint> wayPoints) {
		this.wayPoints = wayPoints;
	}
	
	/**
	 * Reuses the stored start and end points with their floors.
	 */
	public int routing(int type, String filter) {
		rType = type;
		return routing(startFloor, endFloor, startPoint, endPoint, type, filter);
	}
	
	/**
	 * Needs a prior routing that built a Routing. After clearRouting or the short-distance return,
	 * routing is null.
	 */
	public List<RoutingItem> getRoutingData() {
		return routing.getRoutingData();
	}
	
	public GeoPoint getStartPoint() {
		return startPoint;
	}
	
	public void setStartPoint(GeoPoint gp) {
		// The floor comes from the floor shown now, so switch floors before setting the point.
		startFloor = mapView.getFloor();
		startPoint = gp;
		if (mapView.floorControl != null) {
			mapView.floorControl.setStartFloor(startFloor);
		}
	}
	
	public GeoPoint getEndPoint() {
		return endPoint;
	}
	
	public void setEndPoint(GeoPoint gp) {
		endFloor = mapView.getFloor();
		endPoint = gp;
		if (mapView.floorControl != null) {
			mapView.floorControl.setEndFloor(endFloor);
		}
	}
	
	/**
	 * Waypoints, links and custom points survive this; only the route result, both ends and the
	 * Routing are reset.
	 */
	public void clearRouting() {
		routeResult = null;
		startPoint = null;
		endPoint = null;
		routing = null;
		if (mapView.floorControl != null) {
			mapView.floorControl.setShowImage(false);
		}
		mapView.refresh();
	}
	
	public void clearCustomPoints() {
		if (customPoints != null && customPoints.size() > 0) {
			customPoints.clear();
		}
		mapView.refresh();
	}
	
	public void clearMapPois() {
		// Clears the MapView's POI rectangles and POIs only when a POI list was set here.
		if (mapPois != null) {
			mapPois.clear();
			mapView.mapPoiRect.clear();
			mapView.mapPois.clear();
		}
	}
	
	List<MapPoi> getMapPois() {
		return mapPois;
	}
	
	public List<Integer> getLinks() {
		return links;
	}
	
	public void setLinks(List<Integer> links) {
		this.links = links;
	}
	
	/**
	 * Draws customPoints on the given floor as polylines. A point on another floor breaks the
	 * line, so the next point on this floor starts a new subpath. For floors 1,1,2,1 viewed on
	 * floor 1, this gives one segment followed by a lone moveTo. Fewer than two points returns
	 * null.
	 */
	Path customPath(int floor) {
		if (customPoints == null || customPoints.size() < 2) return null;
		Path path = new Path();
		boolean lineTo = false;
		for (int i = 0; i < customPoints.size(); i++) {
			WayPoint wp = customPoints.get(i);
			if (wp.floor == floor) {
				if (lineTo) {
					path.lineTo(wp.x, wp.y);
				} else {
					path.moveTo(wp.x, wp.y);
					lineTo = true;
				}
			} else {
				lineTo = false;
			}
		}
		return path;
	}
	
	Routing.RoutingData routeResultPath(int floor) {
		// Returns the cached result unless a Routing exists and the floor differs from the one the
		// result was built for.
		if (routing != null && resultFloor != floor) {
			routeResult = routing.get_route_path(floor);
			resultFloor = floor;
		}
		return routeResult;
	}
	
	public void setMapPois(List<MapPoi> pois) {
		// Copies into a new list, so clearMapPois never empties the caller's list.
		mapPois = new ArrayList<MapPoi>();
		for (int i = 0; i < pois.size(); i++) {
			MapPoi mp = pois.get(i);
			mapPois.add(mp);
		}
	}
	
	public void setOnMapPoiClickListener(OnMapPoiClickListener onMapPoiClickListener) {
		this.onMapPoiClickListener = onMapPoiClickListener;
	}
	
	/**
	 * Hit box spans iconSize on each side of the screen point. The first POI in list order wins.
	 */
	MapPoi findPoiAt(PointF pf) {
		// With iconSize 20 and a tap at (100,100), the box spans 80 to 120 on both axes.
		RectF rect = new RectF(pf.x - mapView.mapCanvas.iconSize, pf.y - mapView.mapCanvas.iconSize, pf.x
				+ mapView.mapCanvas.iconSize, pf.y + mapView.mapCanvas.iconSize);
		if (mapPois != null) {
			for (MapPoi mp : mapPois) {
				// Maps each POI's geo point to the screen through the view matrix before testing
				// it.
				PointF apf = MapUtils.mapPoint(mapView.matrix, mp.geoPt);
				if (rect.contains(apf.x, apf.y))
					return mp;
			}
		}
		return null;
	}
	
	
	class PathCandidate{
		Long fromDistance;
		Long toDistance;
		Long lineDistance;
		GeoPoint startPoint;
		GeoPoint endPoint;
	}
}
