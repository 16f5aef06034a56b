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
	/** 开始门牌 */
	public int formNum;
	/** 结束门牌号 */
	public int toNum;
	/** 长度 */
	public int length;
	/** 类型 */
	public int type;
	/** 多段线 */
	public GeoLine geomatry;

	/** 起始点PX */
	public int px1;
	/** 起始点PY */
	public int py1;
	/** 结束点PX */
	public int px2;
	/** 结束点PY */
	public int py2;

	/**
	 * Lists every field in declaration order, with the geometry shown through its own toString.
	 */
	@Override
	public String toString() {
		return "Route [index=" + index + ", oneway=" + oneway + ", fnode="
				+ fnode + ", tnode=" + tnode + ", formNum=" + formNum
				+ ", toNum=" + toNum + ", length=" + length + ", type=" + type
				+ ", geomatry=" + geomatry + ", px1=" + px1 + ", py1=" + py1
				+ ", px2=" + px2 + ", py2=" + py2 + "]";
	}
}
