package com.landemex.indoormap.result;

import com.landemex.indoormap.GeoPoint;

/***
 * POI 兴趣点
 */
public class PoiResult {
	
	/** 名称 */
	public String name;
	/** 地理类型 */
	public String type;
	/** 地理坐标 */
	public GeoPoint gp;
	/** 楼层索引 */
	public int floorIndex;

}
