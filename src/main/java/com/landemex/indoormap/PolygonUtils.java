/*
 * Point-in-polygon test for Poly shapes from com.seisw.util.geom, which flips one parity flag for
 * each edge crossed, across all contours.
 */
package com.landemex.indoormap;

import com.seisw.util.geom.Point2D;
import com.seisw.util.geom.Poly;

class PolygonUtils {

	/**
	 * Even-odd test over every contour of the polygon, so holes and separate pieces count right.
	 */
	static boolean point_in_polygon(Point2D p, Poly poly) {
		boolean inside = false;
		for (int k = 0; k < poly.getNumInnerPoly(); k++) {
			Poly c = poly.getInnerPoly(k);
			int n = c.getNumPoints();
			for (int i = 0, j = n - 1; i < n; j = i++) {
				double xi = c.getX(i), yi = c.getY(i), xj = c.getX(j), yj = c.getY(j);
				// The half-open y test counts a vertex on the ray only once and never holds for
				// horizontal edges, so the division never divides by zero.
				if ((yi > p.getY()) != (yj > p.getY())
						&& p.getX() < (xj - xi) * (p.getY() - yi) / (yj - yi) + xi) {
					inside = !inside;
				}
			}
		}
		return inside;
	}
}
