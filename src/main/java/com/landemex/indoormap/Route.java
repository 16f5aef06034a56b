/*
 * Holds one road segment of the routing network, from node fnode to node tnode and possibly across
 * floors, with its length, polyline geometry and end coordinates.
 */
package com.landemex.indoormap;

/**
 * 路网中的一段路
 */
class Route {
	/** 索引 */
	public int index;
	/** 单行路标志 */
	public int oneway;
	/** 起始节点 */
	public int fnode;
	/** 结束节点 */
	public int tnode;
	/** 开始楼层 */
	public int fromFloor;
	/** 结束楼层 */
	public int toFloor;
	/** 长度 */
	public int length;
	/** 类型 */
	public int type;
	/** 多段线 */
	public GeoLine geometry;

	/** 起始点PX */
	public int px1;
	/** 起始点PY */
	public int py1;
	/** 结束点PX */
	public int px2;
	/** 结束点PY */
	public int py2;

	/**
	 * Lists every field in declaration order, for logging.
	 */
	@Override
	public String toString() {
		return "Route [index=" + index + ", oneway=" + oneway + ", fnode="
				+ fnode + ", tnode=" + tnode + ", fromFloor=" + fromFloor
				+ ", toFloor=" + toFloor + ", length=" + length + ", type=" + type
				+ ", geometry=" + geometry + ", px1=" + px1 + ", py1=" + py1
				+ ", px2=" + px2 + ", py2=" + py2 + "]";
	}
}
