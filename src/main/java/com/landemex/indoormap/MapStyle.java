/*
 * Builds the map's paints once from the view's context and text size, and serves PNG assets
 * through a per-name cache. Stroke widths are in pixels, converted from dp with MapUtils.dip2px.
 * MapData.openData fills zoneStyle later.
 */
package com.landemex.indoormap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Colours, paints and images the map is drawn with. Images are the assets res/<name>.png.
 */
final class MapStyle {
	/** numbered marks res/mark_1.png .. res/mark_MARKS.png */
	private static final int MARKS = 5;

	int bgColor = Color.parseColor("#FFDFDFE1");
	Paint floorPaint;
	Paint spacePaint;
	Paint selectSpacePaint;
	Paint routingPaint;
	Paint routingVPaint;
	Paint linePaint;
	Paint textPaint;
	/** space type -> colour, from the map's .sld; null until a map opens */
	Map<String, Integer> zoneStyle;

	private MapView mapView;
	private Map<String, Bitmap> res = new HashMap<String, Bitmap>();

	MapStyle(MapView mapView) {
		this.mapView = mapView;
		// Fill, outline and selection paints; the selection colour has alpha 0x80 so the space
		// below shows through.
		floorPaint = paint(Paint.Style.FILL, Color.parseColor("#FFF7F3E8"), 0);
		spacePaint = paint(Paint.Style.STROKE, Color.parseColor("#FF8A8A8A"), 1);
		selectSpacePaint = paint(Paint.Style.FILL, Color.parseColor("#802196F3"), 0);
		// Routes are drawn 6 dp wide, with round joins and caps so bends between segments show no
		// sharp corners.
		routingPaint = paint(Paint.Style.STROKE, Color.parseColor("#FF1E88E5"), MapUtils.dip2px(mapView.getContext(), 6));
		routingPaint.setStrokeJoin(Paint.Join.ROUND);
		routingPaint.setStrokeCap(Paint.Cap.ROUND);
		routingVPaint = paint(Paint.Style.STROKE, Color.parseColor("#FFB0BEC5"), 1);
		linePaint = paint(Paint.Style.STROKE, Color.parseColor("#FFE53935"), MapUtils.dip2px(mapView.getContext(), 3));
		textPaint = paint(Paint.Style.FILL, Color.BLACK, 0);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The text size is read from mapView.textSize once, at construction.
		textPaint.setTextSize(MapUtils.dip2px(mapView.getContext(), mapView.textSize));
	}

	private static Paint paint(Paint.Style style, int color, float width) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(style);
		p.setColor(color);
		// A width of 0 draws a one-pixel hairline on STROKE paints and has no effect on FILL
		// paints.
		p.setStrokeWidth(width);
		return p;
	}

	/**
	 * The asset res/<name>.png, decoded once and kept; null when there is none.
	 */
	Bitmap getRes(String name) {
		// A failed lookup is cached as null too, so a missing asset is tried only once per name.
		if (!res.containsKey(name)) {
			Bitmap b = null;
			try {
				InputStream in = mapView.getContext().getAssets().open("res/" + name + ".png");
				b = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
			}
			res.put(name, b);
		}
		return res.get(name);
	}

	/**
	 * The icon of a POI type; null marks a text POI.
	 */
	Bitmap getBitmap(String poiType) {
		return getRes(poiType);
	}

	/**
	 * The mark of the i-th map POI, taken in turn from the numbered set.
	 */
	Bitmap getMark(int i) {
		// Cycles through the set: i 0 gives mark_1, i 4 gives mark_5, and i 5 gives mark_1 again.
		return getRes("mark_" + (i % MARKS + 1));
	}
}
