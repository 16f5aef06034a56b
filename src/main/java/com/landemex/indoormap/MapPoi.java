/*
 * Plain data that the overlay reads to place, scale and hit-test one marker on one floor.
 */
package com.landemex.indoormap;

import android.graphics.Bitmap;

/**
 * A marker set on the map through Overlay.setMapPois. Without an icon it gets a numbered mark.
 */
public class MapPoi {
	public int floorIndex;
	public GeoPoint geoPt;
	public Bitmap icon;
	public float scale = 1;
	/** true puts the icon's centre on the point, false its bottom centre */
	public boolean center;
}
