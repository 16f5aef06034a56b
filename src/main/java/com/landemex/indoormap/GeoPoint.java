/*
 * A point in map coordinates, held as two public mutable floats.
 */
package com.landemex.indoormap;

/**
 * 地图坐标点
 */
public class GeoPoint {
	public float x;
	public float y;

	public GeoPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
