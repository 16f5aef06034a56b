/*
 * Splits a straight move into evenly spaced points using static duration and frame-rate settings
 * that every caller shares.
 */
package com.landemex.indoormap;

import android.graphics.PointF;

import java.util.ArrayList;

public class AnimUtils {

	private static int animDuration=1000;//动画播放时间
	private static int DEFAULT_FRAME_RATE=30;//动画帧率
	
	public static ArrayList<PointF> getAnimPoints(PointF pf1,PointF pf2) {
		// 创建位移动画
		float xdis = pf2.x - pf1.x;
		float ydis = pf2.y - pf1.y;
		// At 1000 ms and 30 fps there are 30 steps of a thirtieth each, and the loop yields 29
		// points, with each coordinate multiplied by 1000 and truncated.
		float xsplit = xdis / ((animDuration*DEFAULT_FRAME_RATE)/1000);
		float ysplit = ydis / ((animDuration*DEFAULT_FRAME_RATE)/1000);
		ArrayList<PointF> pList = new ArrayList<PointF>();
		float transX = pf1.x;
		float transY = pf1.y;
		for (int j = 1; j < (animDuration*DEFAULT_FRAME_RATE)/1000; j++) {
			transX += xsplit;
			transY += ysplit;
			float x = (int)(transX * 1000);
			float y = (int)(transY * 1000);
			pList.add(new PointF(x, y));
		}
		return pList;
	}
	
	/**
	 * 获取动画帧的延迟
	 */
	public static int getFrameInterval() {
		// 1000 / 30 gives 33 ms by integer division.
		return 1000 / DEFAULT_FRAME_RATE;
	}
	
	
	/**获取动画播放时间
	 */
	public static int getAnimDuration() {
		return animDuration;
	}

	/**设置动画播放时间
	 * @param aniDuration
	 */
	public static void setAnimDuration(int aniDuration) {
		animDuration = aniDuration;
	}
	
}
