/*
 * Loads an indoor map folder and hands the view what the shown floor needs. openData parses the
 * .dat JSON into floors with outlines, spaces with paths and hit-test rings, and POIs grouped by
 * floor, then reads the .lst names and .sld colours. loadData(floor) then picks one floor and
 * builds its outline path, zone fills and faces, and loadRoute adds routes, space links and zone
 * faces from the JSON kept by openData. openData must run first, since loadRoute returns at once
 * while data is null and the rest reads the lists openData fills. Per frame, generateSpacePath
 * trims the floor's spaces to the screen, and selectSpace hit-tests taps.
 */
package com.landemex.indoormap;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The opened map folder: the .dat JSON (floors, spaces, POIs, routes, space links, zone faces),
 * the .lst translations and the .sld zone colours, and what of them the shown floor uses.
 */
final class MapData {
	private MapView mapView;
	/**
	 * DAT_PATH must name a readable file, or openData leaves isOpen false; LST_PATH and SLD_PATH
	 * may be null or missing, and then they add nothing.
	 */
	String DAT_PATH, LST_PATH, SLD_PATH;
	boolean isOpen;
	int x1, y1, x2, y2;
	/** hundredths of a degree */
	int rotation;
	List<Floor> floors = new ArrayList<Floor>();
	List<Space> spaceAll = new ArrayList<Space>();
	/** the shown floor's */
	List<POI> pois = new ArrayList<POI>();
	List<Zone> zones = new ArrayList<Zone>();
	List<ZoneFace> zoneFaces = new ArrayList<ZoneFace>();
	Path floorPath = new Path(), spacePath = new Path(), zoneFacePath = new Path();
	/**
	 * The highest fnode or tnode number among the routes, not a count of distinct nodes; it stays
	 * 0 until loadRoute runs.
	 */
	int nodeCount;

	private int floor;
	private JSONObject data;
	/**
	 * Floor index to outline polygons; loadData turns the shown floor's entry into floorPath.
	 */
	private Map<Integer, GeoMultPolygon> outlines = new HashMap<Integer, GeoMultPolygon>();
	/**
	 * Each space's rings flattened and closed for MapUtils.inPolygon, with the outer ring first.
	 */
	private Map<Space, List<List<Integer>>> spaceRings = new HashMap<Space, List<List<Integer>>>();
	/**
	 * Keyed by each POI's floor field; loadData hands the stored list itself to pois, so a change
	 * made through pois also changes this map.
	 */
	private Map<Integer, List<POI>> floorPois = new HashMap<Integer, List<POI>>();
	private List<Route> routes = new ArrayList<Route>();
	private List<SpaceLink> spaceLinks = new ArrayList<SpaceLink>();
	private List<ZoneFace> faceAll = new ArrayList<ZoneFace>();
	private Map<String, String> names = new HashMap<String, String>();

	MapData(MapView mapView) {
		this.mapView = mapView;
	}

	void openData() {
		// Everything is reset first so a reopen never mixes with the previous map; the three paths
		// are new objects, so a path a caller kept from the old map is left as it was.
		isOpen = false;
		data = null;
		floors.clear();
		spaceAll.clear();
		spaceRings.clear();
		outlines.clear();
		floorPois.clear();
		pois.clear();
		zones.clear();
		routes.clear();
		spaceLinks.clear();
		faceAll.clear();
		zoneFaces.clear();
		names.clear();
		floorPath = new Path();
		spacePath = new Path();
		zoneFacePath = new Path();
		nodeCount = 0;
		// Any failure in the .dat, whether a missing key, bad JSON or an unreadable file, lands in
		// the catch below; isOpen and data then stay unset, while whatever was parsed before the
		// failure stays in the lists.
		try {
			JSONObject json = new JSONObject(read(DAT_PATH));
			x1 = json.getInt("x1");
			y1 = json.getInt("y1");
			x2 = json.getInt("x2");
			y2 = json.getInt("y2");
			// optInt gives 0 when the key is absent, unlike the getInt calls above, which throw.
			rotation = json.optInt("rotation");
			JSONArray a = json.getJSONArray("floors");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Floor f = new Floor();
				f.index = o.getInt("index");
				f.name = o.getString("name");
				floors.add(f);
				GeoMultPolygon outline = new GeoMultPolygon();
				JSONArray ps = o.getJSONArray("outline");
				for (int j = 0; j < ps.length(); j++) {
					outline.add(polygon(ps.getJSONArray(j)));
				}
				// A repeated floor index replaces the earlier outline here, though both floors
				// stay in the floors list.
				outlines.put(f.index, outline);
			}
			a = json.getJSONArray("spaces");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Space s = new Space();
				s.index = o.getInt("index");
				s.floorIndex = o.getInt("floor");
				s.num = o.optString("num");
				s.name = o.optString("name");
				s.type = o.optString("type");
				s.links = ints(o.optJSONArray("links"));
				GeoPolygon shape = polygon(o.getJSONArray("shape"));
				int[] b = bounds(shape);
				s.minx = b[0];
				s.miny = b[1];
				s.maxx = b[2];
				s.maxy = b[3];
				// The centre of the outer ring's box, found with integer division: minx 400 and
				// maxx 1001 give cx 700.
				s.cx = (b[0] + b[2]) / 2;
				s.cy = (b[1] + b[3]) / 2;
				s.path = path(shape);
				spaceRings.put(s, rings(shape));
				spaceAll.add(s);
			}
			a = json.getJSONArray("pois");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				POI p = new POI();
				p.index = o.getInt("index");
				p.num = o.optString("num");
				p.name = o.optString("name");
				p.type = o.optString("type");
				p.x = o.getInt("x");
				p.y = o.getInt("y");
				// A POI list is created the first time its floor is seen, so floors without POIs
				// have no entry here.
				if (!floorPois.containsKey(o.getInt("floor"))) {
					floorPois.put(o.getInt("floor"), new ArrayList<POI>());
				}
				floorPois.get(o.getInt("floor")).add(p);
			}
			// data is kept only after every POI has parsed, so loadRoute sees null after any
			// failure.
			data = json;
			isOpen = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The .lst and .sld reads run whatever happened to the .dat, and each has its own catch.
		try {
			for (String[] kv : lines(LST_PATH)) {
				// A repeated key keeps its last value.
				names.put(kv[0], kv[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			Map<String, Integer> style = new HashMap<String, Integer>();
			for (String[] kv : lines(SLD_PATH)) {
				style.put(kv[0], Color.parseColor(kv[1]));
			}
			// The style's whole zone map is replaced only after the file reads without error; a
			// missing file gives an empty map, not null.
			mapView.style.zoneStyle = style;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets what the shown floor draws: its POIs, outline, zones, zone faces and road network.
	 */
	void loadData(int floor) {
		// The stored floor is what loadFaces, selectSpace, getVPaths and generateSpacePath filter
		// on.
		this.floor = floor;
		// A floor without POIs gets a new empty list rather than null.
		pois = floorPois.containsKey(floor) ? floorPois.get(floor) : new ArrayList<POI>();
		floorPath = new Path();
		// Even-odd filling makes inner rings of the outline show as holes.
		floorPath.setFillType(Path.FillType.EVEN_ODD);
		GeoMultPolygon outline = outlines.get(floor);
		if (outline != null) {
			for (GeoPolygon polygon : outline) {
				floorPath.addPath(path(polygon));
			}
		}
		// There is one Zone per .sld entry, uniting the paths of this floor's spaces whose type
		// equals the key; a zone that matches no space is dropped, so with styles 0101 and 0102
		// and only 0101 spaces on the floor, zones holds a single entry.
		zones = new ArrayList<Zone>();
		if (mapView.style.zoneStyle != null) {
			for (Map.Entry<String, Integer> e : mapView.style.zoneStyle.entrySet()) {
				Zone z = new Zone();
				z.path = new Path();
				z.path.setFillType(Path.FillType.EVEN_ODD);
				for (Space s : spaceAll) {
					if (s.floorIndex == floor && e.getKey().equals(s.type)) {
						z.path.addPath(s.path);
					}
				}
				if (!z.path.isEmpty()) {
					z.paint = new Paint();
					z.paint.setAntiAlias(true);
					z.paint.setStyle(Paint.Style.FILL);
					z.paint.setColor(e.getValue());
					zones.add(z);
				}
			}
		}
		// Faces come from faceAll, which only loadRoute with readZone fills, so before that the
		// floor shows none.
		loadFaces();
	}

	/**
	 * Reads the routes, the node count and the space links, and with readZone the zone faces.
	 */
	void loadRoute(boolean readZone) {
		// With nothing parsed there is nothing to read, and the caller gets no error.
		if (data == null) {
			return;
		}
		// Each call appends to routes, spaceLinks and faceAll, which only openData clears, so this
		// should run once per openData.
		try {
			JSONArray a = data.getJSONArray("routes");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Route r = new Route();
				r.index = o.getInt("index");
				r.oneway = o.getInt("oneway");
				r.fnode = o.getInt("fnode");
				r.tnode = o.getInt("tnode");
				r.fromFloor = o.getInt("fromFloor");
				r.toFloor = o.getInt("toFloor");
				r.length = o.getInt("length");
				r.type = o.getInt("type");
				r.geometry = line(o.getJSONArray("line"));
				// Only the first and last points feed px1..py2, truncated to int, and getVPaths
				// draws the route as that single straight segment.
				GeoPoint p1 = r.geometry.get(0), p2 = r.geometry.get(r.geometry.size() - 1);
				r.px1 = (int) p1.x;
				r.py1 = (int) p1.y;
				r.px2 = (int) p2.x;
				r.py2 = (int) p2.y;
				nodeCount = Math.max(nodeCount, Math.max(r.fnode, r.tnode));
				routes.add(r);
			}
			// spaceLinks and zoneFaces are optional: optJSONArray gives null and the loop
			// conditions then stop at once.
			a = data.optJSONArray("spaceLinks");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				SpaceLink l = new SpaceLink();
				l.type = o.getString("type");
				l.links = ints(o.getJSONArray("links"));
				spaceLinks.add(l);
			}
			a = data.optJSONArray("zoneFaces");
			// readZone sits in the loop condition, so with false the faces are never parsed.
			for (int i = 0; readZone && a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				ZoneFace f = new ZoneFace();
				f.index = o.getInt("index");
				f.floorIndex = o.getInt("floor");
				f.num = o.optString("num");
				f.name = o.optString("name");
				f.type = o.optString("type");
				GeoPolygon shape = polygon(o.getJSONArray("shape"));
				int[] b = bounds(shape);
				f.minx = b[0];
				f.miny = b[1];
				f.maxx = b[2];
				f.maxy = b[3];
				f.cx = (b[0] + b[2]) / 2;
				f.cy = (b[1] + b[3]) / 2;
				f.path = path(shape);
				faceAll.add(f);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loadFaces();
	}

	private void loadFaces() {
		zoneFaces = new ArrayList<ZoneFace>();
		zoneFacePath = new Path();
		for (ZoneFace f : faceAll) {
			if (f.floorIndex == floor) {
				zoneFaces.add(f);
				zoneFacePath.addPath(f.path);
			}
		}
	}

	Space selectSpace(GeoPoint gp) {
		return selectSpace(gp, floor);
	}

	/**
	 * The space on that floor whose rings hold the point, or null.
	 */
	Space selectSpace(GeoPoint gp, int floor) {
		// Spaces are tried in file order, and where shapes overlap the first hit wins.
		for (Space s : spaceAll) {
			if (s.floorIndex == floor && MapUtils.inPolygon(gp, spaceRings.get(s))) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The shown floor's road network as one path.
	 */
	Path getVPaths() {
		Path path = new Path();
		for (Route r : routes) {
			// Routes whose two ends lie on different floors are left out.
			if (r.fromFloor == floor && r.toFloor == floor) {
				path.moveTo(r.px1, r.py1);
				path.lineTo(r.px2, r.py2);
			}
		}
		return path;
	}

	/**
	 * Rebuilds spacePath from the floor path and the shown floor's spaces whose box meets the
	 * screen, and returns those spaces.
	 */
	List<Space> generateSpacePath(Matrix m) {
		// spacePath starts as a copy of the floor outline, so one path draws both.
		spacePath = new Path(floorPath);
		RectF r = new RectF(mapView.mapCanvas.screen);
		List<Space> drawSpaces = new ArrayList<Space>();
		for (Space space : spaceAll) {
			if (space.floorIndex == floor) {
				// Only the box's min and max corners are mapped; taking min and max of the mapped
				// corners keeps left before right and top before bottom, whichever way the matrix
				// turns them.
				PointF pt1 = MapUtils.mapPoint(m, new GeoPoint(space.minx, space.miny));
				PointF pt2 = MapUtils.mapPoint(m, new GeoPoint(space.maxx, space.maxy));
				RectF r2 = new RectF(Math.min(pt1.x, pt2.x), Math.min(pt1.y, pt2.y),
						Math.max(pt1.x, pt2.x), Math.max(pt1.y, pt2.y));
				if (RectF.intersects(r2, r)) {
					drawSpaces.add(space);
					spacePath.addPath(space.path);
				}
			}
		}
		return drawSpaces;
	}

	/**
	 * The English name from the .lst when the map shows English and the list has one.
	 */
	String getPOIByLg(String name) {
		// The lookup key is the name exactly as given, so a name with ### parts must appear whole
		// in the .lst to match.
		if (mapView.isEN && names.containsKey(name)) {
			return names.get(name);
		}
		return name;
	}

	List<Route> getRoute() {
		return routes;
	}

	/**
	 * The route links of that space type, or null.
	 */
	List<Integer> getTypeLinks(String type) {
		// The first link entry of that type is used, and the returned list is a new copy, so
		// callers may change it.
		for (SpaceLink l : spaceLinks) {
			if (l.type.equals(type)) {
				List<Integer> list = new ArrayList<Integer>();
				for (int i : l.links) {
					list.add(i);
				}
				return list;
			}
		}
		return null;
	}

	private static String read(String file) throws IOException {
		// Reads the file as UTF-8 and puts \n after every line, the last one too, whatever line
		// endings the file used.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			StringBuilder sb = new StringBuilder();
			for (String l = in.readLine(); l != null; l = in.readLine()) {
				sb.append(l).append('\n');
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}

	/**
	 * The key=value lines of a file; none when it is missing.
	 */
	private static List<String[]> lines(String file) throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		// A missing file yields an empty list rather than an error, so a map without a .lst or
		// .sld still opens.
		if (file == null || !new File(file).exists()) {
			return list;
		}
		for (String l : read(file).split("\n")) {
			// The limit 2 keeps any further = signs in the value, so a=b=c gives key a and value
			// b=c; lines without = are skipped, and both sides are trimmed.
			String[] kv = l.split("=", 2);
			if (kv.length == 2) {
				list.add(new String[] { kv[0].trim(), kv[1].trim() });
			}
		}
		return list;
	}

	private static int[] ints(JSONArray a) throws JSONException {
		// A null array, which optJSONArray gives for a missing links key, becomes an empty int
		// array.
		int[] r = new int[a == null ? 0 : a.length()];
		for (int i = 0; i < r.length; i++) {
			r[i] = a.getInt(i);
		}
		return r;
	}

	private static GeoLine line(JSONArray a) throws JSONException {
		GeoLine line = new GeoLine();
		for (int i = 0; i < a.length(); i++) {
			// Each point is a two-element [x, y] array read with getInt.
			JSONArray p = a.getJSONArray(i);
			line.add(new GeoPoint(p.getInt(0), p.getInt(1)));
		}
		return line;
	}

	/**
	 * A polygon is an array of rings, the first being the outer ring and any others holes, as
	 * path, rings and bounds all assume.
	 */
	private static GeoPolygon polygon(JSONArray a) throws JSONException {
		GeoPolygon polygon = new GeoPolygon();
		for (int i = 0; i < a.length(); i++) {
			polygon.add(line(a.getJSONArray(i)));
		}
		return polygon;
	}

	/** minx, miny, maxx, maxy of the outer ring */
	private static int[] bounds(GeoPolygon polygon) {
		// Starting from MAX and MIN lets the first point set all four values.
		int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (GeoPoint p : polygon.get(0)) {
			b[0] = Math.min(b[0], (int) p.x);
			b[1] = Math.min(b[1], (int) p.y);
			b[2] = Math.max(b[2], (int) p.x);
			b[3] = Math.max(b[3], (int) p.y);
		}
		return b;
	}

	private static Path path(GeoPolygon polygon) {
		Path path = new Path();
		// Even-odd filling lets inner rings cut holes in the outer one.
		path.setFillType(Path.FillType.EVEN_ODD);
		for (GeoLine ring : polygon) {
			for (int i = 0; i < ring.size(); i++) {
				if (i == 0) {
					path.moveTo(ring.get(i).x, ring.get(i).y);
				} else {
					path.lineTo(ring.get(i).x, ring.get(i).y);
				}
			}
			// close() joins each ring back to its first point even when the file leaves it open.
			path.close();
		}
		return path;
	}

	/** each ring flattened to x0, y0, x1, y1 ..., closed */
	private static List<List<Integer>> rings(GeoPolygon polygon) {
		List<List<Integer>> rings = new ArrayList<List<Integer>>();
		for (GeoLine ring : polygon) {
			List<Integer> r = new ArrayList<Integer>();
			for (GeoPoint p : ring) {
				r.add((int) p.x);
				r.add((int) p.y);
			}
			// A ring is closed by repeating its first pair unless it already ends there, so [0,0,
			// 10,0, 10,10] gains 0,0; MapUtils.inRing needs this because it only walks consecutive
			// pairs.
			if (!r.isEmpty() && (!r.get(0).equals(r.get(r.size() - 2)) || !r.get(1).equals(r.get(r.size() - 1)))) {
				r.add(r.get(0));
				r.add(r.get(1));
			}
			rings.add(r);
		}
		return rings;
	}
}
