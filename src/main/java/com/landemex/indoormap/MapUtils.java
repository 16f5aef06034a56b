/*
 * Static helpers shared by the map: segment and polygon geometry, conversion between map and
 * screen points through the view matrix, smoothing of route polylines into curved paths, dp and
 * zoom conversions, a POST to the key check service, and splitting of names into a local and an
 * English part. The matrix helpers read the nine matrix values directly and assume a matrix made
 * only of rotation, uniform scale and translation, which is what MapTouchController builds with
 * postScale, postRotate and postTranslate.
 */
package com.landemex.indoormap;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

final class MapUtils {

	private static final String URL = "http://api.mapservice.example:8080/mapserver/api/keycheck";

	/** 将一个点投影到DF所连接的直线上,点投影到线段DF上距点最近的那个点 */
	public static PointF nearestPointOnSegment(double a, double b, double d, double e, double f, double g) {
		PointF point = new PointF();
		double h = f - d;
		double i = g - e;
		// cross holds the dot product of DF with the vector from D to the point; at or below 0 the
		// projection falls before D, and at or above |DF|² it falls past F, so the nearest point
		// is that end.
		double cross = h * (a - d) + i * (b - e);
		if (cross <= 0) {
			point.set((float) d, (float) e);
			return point;
		}
		double r = h * h + i * i;
		if (cross >= r) {
			point.set((float) f, (float) g);
			return point;
		}
		// Between the ends the nearest point is D plus ratio times DF: point (5,5) on D(0,0),
		// F(10,0) gives cross 50, r 100, ratio 0.5, and so (5,0).
		double ratio = cross / r;
		float mx = (float) (d + h * ratio);
		float my = (float) (e + i * ratio);
		point.set(mx, my);
		return point;
	}

	/** 点到线段DF的最短距离 */
	public static double distanceToSegment(double a, double b, double d, double e, double f, double g) {
		double h = f - d;
		double i = g - e;
		double cross = h * (a - d) + i * (b - e);
		// Uses the same projection as nearestPointOnSegment but returns the distance: (5,5) to the
		// segment (0,0)-(10,0) gives 5.
		if (cross <= 0) return Math.sqrt((a - d) * (a - d) + (b - e) * (b - e));
		double r = h * h + i * i;
		if (cross >= r) return Math.sqrt((a - f) * (a - f) + (b - g) * (b - g));
		double ratio = cross / r;
		double px = d + h * ratio;
		double py = e + i * ratio;
		return Math.sqrt((a - px) * (a - px) + (b - py) * (b - py));
	}

	public static GeoPoint screenToGeo(Matrix matrix, float sx, float sy) {
		float[] values = new float[9];
		matrix.getValues(values);
		// Inverts sx = a*gx + b*gy + c and sy = -b*gx + a*gy + f, with a, b, c and f taken from
		// values 0, 1, 2 and 5, which is the form a rotation with uniform scale takes; gy is
		// solved first, and gx follows from it.
		float gy = (values[0] * sy + values[1] * sx - values[1] * values[2] - values[0] * values[5]) / (values[0] * values[0] + values[1] * values[1]);
		float gx = (sx - values[2] - values[1] * gy) / values[0];
		return new GeoPoint(gx, gy);
	}

	public static PointF mapPoint(Matrix matrix, int x, int y) {
		return mapPoint(matrix, new GeoPoint(x, y));
	}

	public static PointF mapPoint(Matrix matrix, GeoPoint geoPoint) {
		float[] values = new float[9];
		matrix.getValues(values);
		float tx = values[0] * geoPoint.x + values[1] * geoPoint.y + values[2];
		float ty = values[3] * geoPoint.x + values[4] * geoPoint.y + values[5];
		return new PointF(tx, ty);
	}

	public static float getRotation(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		// The angle of the matrix's first column, atan2 of its sine and cosine parts, converted to
		// degrees.
		return (float) (Math.atan2(values[3], values[0]) / Math.PI * 180);
	}

	public static float getScale(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		// The length of the first column, which is the uniform scale whatever the rotation.
		return (float) Math.sqrt(Math.pow(values[0], 2) + Math.pow(values[3], 2));
	}

	public static Path buildPath(ArrayList<ArrayList<GeoPoint>> paths) {
		Path path = new Path();
		if (paths != null) {
			for (ArrayList<GeoPoint> ps : paths) {
				// Lines of fewer than two points are skipped, since smoothPath gives null for a
				// single point.
				if (ps == null || ps.size() <= 1)
					continue;
				path.addPath(smoothPath(ps));
			}
		}
		return path;
	}

	public static Path smoothPath(List<GeoPoint> ps) {
		if (ps == null || ps.size() == 1)
			return null;
		Path path = new Path();
		if (ps.size() == 2) {
			path.moveTo(ps.get(0).x, ps.get(0).y);
			path.lineTo(ps.get(1).x, ps.get(1).y);
			return path;
		}
		// Straight runs are merged first so that only real bends get rounded.
		ps = removeCollinear(ps);
		path.moveTo(ps.get(0).x, ps.get(0).y);
		int i = 1;
		for (; i < ps.size() - 1; i++) {
			GeoPoint p0 = ps.get(i - 1);
			GeoPoint p1 = ps.get(i);
			GeoPoint p2 = ps.get(i + 1);
			// Each bend is cut back by l map units on both sides, with l starting at 200 and
			// falling in steps of 10 until it is at most half of each neighbouring segment, so the
			// cuts of neighbouring bends cannot overlap: segments 300 and 100 long give l 50.
			int l = 200;
			double h1 = pointDistance(p0, p1);
			double h2 = pointDistance(p2, p1);
			double h11 = h1 / 2.0d;
			double h22 = h2 / 2.0d;
			for (; l > h11 || l > h22; l -= 10) {
				;
			}
			GeoPoint rp1 = offsetFromCorner(p0, p1, l, h1);
			GeoPoint rp2 = offsetFromCorner(p2, p1, l, h2);
			path.lineTo(rp1.x, rp1.y);
			// The corner becomes a quadratic curve from the cut point before it to the cut point
			// after it, with the corner as the control point.
			path.quadTo(p1.x, p1.y, rp2.x, rp2.y);
		}
		// After the loop i is the last index, so the path ends on the last point.
		path.lineTo(ps.get(i).x, ps.get(i).y);
		return path;
	}

	private static List<GeoPoint> removeCollinear(List<GeoPoint> ps) {
		List<GeoPoint> rps = new ArrayList<GeoPoint>();
		rps.add(ps.get(0));
		rps.add(ps.get(1));
		for (int i = 2; i < ps.size(); i++) {
			GeoPoint p0 = rps.get(rps.size() - 2);
			GeoPoint p1 = rps.get(rps.size() - 1);
			GeoPoint p2 = ps.get(i);
			float a1 = p1.x - p0.x;
			float b1 = p1.y - p0.y;
			float a2 = p2.x - p1.x;
			float b2 = p2.y - p1.y;
			// An exact float test that the last kept segment and the next one are parallel, in
			// either direction; the middle point is then dropped and p2 extends the run.
			if (a1 * b2 == a2 * b1) {
				rps.remove(rps.size() - 1);
			}
			rps.add(p2);
		}
		return rps;
	}

	private static GeoPoint offsetFromCorner(GeoPoint p1, GeoPoint p2, int l, double h) {
		float a = p2.x - p1.x;
		float b = p2.y - p1.y;
		double w = l / h;
		// The point at distance l from p2 toward p1, where h is their distance, truncated to int.
		int x0 = (int) (p2.x - w * a);
		int y0 = (int) (p2.y - w * b);
		return new GeoPoint(x0, y0);
	}

	public static double pointDistance(GeoPoint p1, GeoPoint p2) {
		float a = p2.x - p1.x;
		float b = p2.y - p1.y;
		return Math.sqrt(a * a + b * b);
	}

	public static boolean inPolygon(GeoPoint point, List<List<Integer>> rings) {
		// The first ring is the outer boundary and the rest are holes, so a point is inside when
		// it lies in the outer ring and in no hole.
		boolean b = inRing(point, rings.get(0));
		if (b) {
			if (rings.size() == 1) return true;
		} else {
			return false;
		}
		for (int i = 1; i < rings.size(); i++) {
			b = inRing(point, rings.get(i));
			if (b) return false;
		}
		return true;
	}

	private static boolean inRing(GeoPoint point, List<Integer> ring) {
		int nCount = ring.size();
		int nCross = 0;
		// A ring is a flat x,y list closed by repeating its first pair, and each step takes one
		// edge.
		for (int i = 0; i < nCount - 2; i += 2) {
			int p1x = ring.get(i);
			int p1y = ring.get(i + 1);
			int p2x = ring.get(i + 2);
			int p2y = ring.get(i + 3);
			if (Math.min(p1y, p2y) <= point.y && Math.max(p1y, p2y) >= point.y) {
				// Horizontal edges are skipped, which also keeps the division below from dividing
				// by zero.
				if (p1y == p2y) continue;
				double x = (point.y - p1y) * (p2x - p1x) / (p2y - p1y) + p1x;
				// Counts the edges crossed by a ray running right from the point; an odd count
				// means inside.
				if (x > point.x) nCross++;
			}
		}
		if (nCross % 2 == 1) return true;
		return false;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	static float zoomToScale(float z) {
		final float centerZoom = 7.0f;
		// Zoom 7 is scale 1 and each zoom step doubles the scale, so zoom 5 gives 0.25.
		return (float) Math.pow(2.0f, z - centerZoom);
	}

	static float scaleToZoom(float s) {
		final float max = 7.0f;
		// The inverse of zoomToScale: scale 0.25 gives zoom 5.
		return (float) (max + (Math.log(s) / Math.log(2.0f)));
	}

	/**
	 * 向密钥校验服务提交数据并返回响应内容
	 */
	public static String postData(String data) throws Exception {
		URL httpurl = null;
		String txt = "";
		try {
			httpurl = new URL(URL);
		} catch (MalformedURLException e1) {
			throw new Exception(e1.getMessage());
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) httpurl.openConnection();
			// Gives up after 4 s when connecting and after 10 s when reading.
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			OutputStream out = connection.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.flush();
			InputStream inStream = connection.getInputStream();
			ByteArrayOutputStream out1 = new ByteArrayOutputStream();
			int count = 0;
			byte[] bytes = new byte[1024];
			// read returns -1 at the end of the stream, and the response is then decoded with the
			// platform's default charset.
			while ((count = inStream.read(bytes)) > 0) {
				out1.write(bytes, 0, count);
			}
			txt = new String(out1.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			// IOException messages are mapped: no message or a connect failure gets a message of
			// its own, and anything else is rethrown as it is.
			if (e.getMessage() == null) {
				throw new IOException("未知的服务器错误");
			}
			if (e.getMessage().contains("failed to connect")) {
				throw new IOException("连接服务器超时了,请再试一次");
			} else {
				throw e;
			}
		}
		return txt;
	}

	//
	// 以下为工具方法
	//

	public static boolean isBlank(String s) {
		if (s == null || "".equals(s.trim())) return true;
		return false;
	}

	public static boolean isBlank(List<?> list) {
		if (list == null || list.isEmpty()) return true;
		return false;
	}

	public static String getPoiName(POI poi, MapView mv) {
		return getName(poi.name, mv);
	}

	public static String[] getSpaceNames(Space space, MapView mv) {
		if (isBlank(space.name)) return new String[] { "" };
		// A space name may hold several names joined by @@@, and each of them goes through
		// getName.
		String[] split = space.name.trim().split("@@@");
		String[] results = new String[split.length];
		for (int i = 0; i < split.length; i++) {
			String name = split[i];
			results[i] = getName(name, mv);
		}
		return results;
	}

	public static float getMinScale(int w, int h, int w2, int h2) {
		// The smaller of the two ratios makes both sides fit: a 1080x1920 view against 4000x3000
		// gives 0.27.
		float s1 = w * 1f / w2;
		float s2 = h * 1f / h2;
		return Math.min(s1, s2);
	}

	public static String getName(String name, MapView mv) {
		if (isBlank(name)) return "";
		// Splits once on ###; with isEN the part after it is used, otherwise the part before it,
		// and without ### the trimmed name is returned in both modes.
		String[] split = name.trim().split("###", 2);
		if (split.length == 1) return split[0];
		String result;
		if (mv.isEN) {
			result = split[1];
		} else {
			result = split[0];
		}
		return result;
	}

}
