package com.landemex.indoormap.result;

/***
 * 楼层消息
 */
public class FloorResult {

	/** 楼层名称,1F */
	public String floorName;
	/** 楼层索引, 1 */
	public int floorIndex;

}
