package com.landemex.indoormap.result;

/***
 * 搜索结果
 */
public class FeatureResult {
	
	/** 无结果 */
	public static final int TYPE_NONE = -1;
	/** 是空间 */
	public static final int TYPE_SPACE = 1;
	/** 是POI */
	public static final int TYPE_POI = 2;
	/** 两个都是 */
	public static final int TYPE_ALL = 3;

	/** 结果类型 */
	public int type;

	/** 如果类型是空间,那么不为空. 包含区域所有信息 */
	public SpaceResult spaceResult;
	/** 如果类型是POI,那么不为空. 包含POI所有信息 */
	public PoiResult poiResult;

}
