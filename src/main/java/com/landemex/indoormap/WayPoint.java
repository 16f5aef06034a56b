/*
 * Holds a map point's x and y plus a floor number, and compares points by all three.
 */
package com.landemex.indoormap;

/**
 * 点
 */
public class WayPoint extends GeoPoint {

	/** 楼层 */
	public int floor;
	
	public WayPoint(float x, float y, int floor) {
		super(x, y);
		this.floor = floor;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}
		if(o instanceof WayPoint){
			WayPoint other = (WayPoint) o;
			// The same x and y on different floors are unequal.
			if(x != other.x || y != other.y || floor!=other.floor){
				return false;
			}
			return true;
		}else{
			return false;
		}
	}

}
