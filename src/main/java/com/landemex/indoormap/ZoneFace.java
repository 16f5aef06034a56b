/*
 * Holds a zone's labels, bounding box, centre, floor and index, plus its outline path.
 */
package com.landemex.indoormap;

import android.graphics.Path;

class ZoneFace{
	String num;// 编号
	String name;
	String type;
	int minx;
	int miny;
	int maxx;
	int maxy;
	int cx;// 中心点x坐标
	int cy;// 中心点y坐标
	int floorIndex;//楼层索引
	int index;//在多个线路中的索引
	Path path;
}
