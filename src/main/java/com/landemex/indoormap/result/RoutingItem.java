/*
 * One step of a route: x and y coordinates plus the floor they lie on.
 */
package com.landemex.indoormap.result;

import com.landemex.indoormap.GeoPoint;

/**
 *	这是一个路径的详细描述。包含一个点在地图上的楼层和坐标。
 */
public class RoutingItem extends GeoPoint {

	/**
	 * 所在楼层
	 */
	public int floor;

	public RoutingItem(float x, float y, int floor) {
		super(x, y);
		this.floor = floor;
	}
}
