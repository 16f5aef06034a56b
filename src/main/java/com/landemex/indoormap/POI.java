package com.landemex.indoormap;

/**
 * POI（Point of interest）兴趣点 地址在地图上都对应着一个具体的点
 */
class POI {
	/** 索引 */
	int index;
	/** 门牌号 */
	String num;
	/** 名称 */
	String name;
	/** 类型 */
	String type;
	/** X坐标 */
	int x;
	/** Y坐标 */
	int y;
	/** x平移 */
	int offsetx;
	/** y平移 */
	int offsety;
	/** 绘制 */
	boolean draw;
}
