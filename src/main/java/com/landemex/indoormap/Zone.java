/*
 * Pairs an Android path outline with the paint used to draw it.
 */
package com.landemex.indoormap;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * 区域
 */
class Zone {

	Path path;
	Paint paint;
	
}
