package com.landemex.indoormap.result;

import java.util.Map;

/***
 * 空间
 */
public class SpaceResult {

	/** 名称 */
	public String name;
	/** 编号 */
	public String code;
	/** 类型 */
	public String type;
	/** 楼层索引 */
	public int floorIndex;
	/** 空间ID */
	public int id;
	/**
	 * 该空间的其它属性
	 */
	public Map<String, Object> datas;
	
}
