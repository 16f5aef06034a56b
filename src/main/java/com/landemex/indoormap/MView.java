/*
 * Renders one floor of an indoor map onto a SurfaceView owned by a MapView, and hit-tests the POI
 * icons it drew. Each redraw copies the map view's matrix and empties the per-frame collision
 * lists. It then paints the background and floor, then either zone faces or spaces (or the sale
 * overlay) with routes, POIs, overlay marks and start/end pins, and always the location marker,
 * custom route and logo. Icons and labels are placed greedily: each one is checked against the
 * rectangles already accepted in the frame, so whatever is drawn first wins. selectPOI searches
 * the wrappers recorded by the last drawn frame, so selection follows what is on screen. Touches
 * go to a MapTouchController unless onTouchEnable is false.
 */
package com.landemex.indoormap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landemex.indoormap.result.PoiResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawing runs on whichever thread calls redraw; the surface callbacks start the first frame once
 * the surface exists and the map data is open.
 */
final class MView extends SurfaceView implements SurfaceHolder.Callback {
	private MapView mapView;
	private MapTouchController touchController;
	/**
	 * Screen rectangles of the POI icons accepted in the current frame, used for icon-to-icon
	 * overlap tests; cleared at the start of every drawMap.
	 */
	private ArrayList<RectF> iconRects;
	/**
	 * Icon rectangle and POI pairs from the last frame, the only data selectPOI searches.
	 */
	private ArrayList<PoiWrapper> poiWrappers;
	/**
	 * Integer copies of accepted icon rectangles; drawMap clears this list with the others.
	 */
	private ArrayList<Rect> poiTextRects;
	//文字
	private ArrayList<Rect> textPoiRects;
    /**
     * True only while doDraw holds the canvas; redraw returns early while it is set.
     */
    private boolean drawing;
    int iconSize;
    /**
     * Outline of the selected space in map coordinates, filled with selectSpacePaint by drawSpaces
     * when not null.
     */
    Path selectSpace;
    /**
     * Visible area in view pixels, starting at the origin; points outside it are skipped before
     * any drawing.
     */
    RectF screen;
    /**
     * Index of the selected POI, or -1 for none; set by selectPOI.
     */
    int selectPoiIndex = -1;
    protected boolean onTouchEnable = true;
    /**
     * Makes the setup in surfaceCreated run at most once for this view.
     */
    private boolean isCreate = false;
    /**
     * Zoom-to-extent scale; drawPoi only draws text-only POIs when the matrix scale is at or above
     * it.
     */
    float zoomScale = 0.15f;
    public MView(MapView mapView) {
        super(mapView.getContext());
        this.mapView = mapView;
        // Icon edge in pixels, converted from the MIDDLE size in dip so icons keep the same
        // physical size on any screen density.
        iconSize = MapUtils.dip2px(mapView.getContext(), MapView.InnerPoiSize.MIDDLE.value);
        this.getHolder().addCallback(this);
        touchController = new MapTouchController(mapView);
        iconRects = new ArrayList<RectF>();
        poiWrappers = new ArrayList<MView.PoiWrapper>();
        poiTextRects = new ArrayList<Rect>();
		textPoiRects = new ArrayList<Rect>();
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
    		int height) {
    	// The screen rectangle is refreshed even when no map is open, so later drawing culls
    	// against the current size.
    	screen = new RectF(0, 0, getWidth(), getHeight());
    	if(!mapView.mapData.isOpen)return;
    	// The scale limits follow the extent scale, from 16 times smaller to 16 times larger; with
    	// zoomScale 0.5, MAX_SCALE is 8 and MIN_SCALE is 0.03125.
    	setZoomScale();
    	MapView.MAX_SCALE = 16 * zoomScale;
    	MapView.MIN_SCALE = (float) (Math.pow(2, -4)*zoomScale);
    	// zoomPending asks for a single zoom-to-extent; it is cleared first so later size changes
    	// only redraw.
    	if(mapView.getController().zoomPending){
    		mapView.getController().zoomPending= false;
    		mapView.getController().zoomToExtent();
    	}else{
    		redraw();
    	}
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Runs only on the first creation while map data is open; without this guard every new
		// surface would repeat the setup.
		if(!isCreate && mapView.mapData.isOpen){
			isCreate = true;
	        screen = new RectF(0, 0, getWidth(), getHeight());
	        drawing = false;
	        setZoomScale();
	        // Floor data is loaded here only when no spaces are loaded yet, and a frame is drawn
	        // right after loading.
	        if(mapView.mapData.spaceAll == null || mapView.mapData.spaceAll.size() == 0){
	        	mapView.mapData.loadData(mapView.getFloor());
	        	redraw();
	        }
		}
	}
	
	void setZoomScale(){
		zoomScale = mapView.getController().getZoomToExtentScale();
	}
	
	void setInnerPoiSize(int size){
		// Changes the icon edge for frames drawn later; nothing is redrawn here.
		iconSize = MapUtils.dip2px(getContext(), size);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(onTouchEnable){
			// The controller decides whether the event is consumed; with touch disabled, false
			// lets the event reach other views.
			return touchController.onTouchEvent(event);
		}else{
			return false;
		}
	}

	/**
	 * Drawing happens on the calling thread. The flag only turns away a redraw asked for while a
	 * frame is still being drawn.
	 */
	void redraw() {
		if (drawing)
			return;
		doDraw();
	}

	private void doDraw() {
		// The flag is set before the canvas is locked and cleared in finally, so an exception
		// while drawing cannot leave redraw blocked.
		drawing = true;
		SurfaceHolder holder = getHolder();
		Canvas canvas = null;
		try {
			// lockCanvas returns null when the surface is not ready; the frame is then skipped,
			// and unlock is called only for a canvas that was locked.
			canvas = holder.lockCanvas(null);
			if (canvas != null) {
				synchronized (holder) {
					drawMap(canvas);
				}
			}
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
			drawing = false;
		}
	}
	
	private void drawMap(Canvas canvas) {
		if(canvas == null)return;
		// Copying the matrix keeps the whole frame on one transform even if mapView.matrix changes
		// while drawing.
		Matrix matrix = new Matrix(mapView.matrix);
		// All four collision lists start empty so rectangles from the previous frame cannot block
		// this one.
		iconRects.clear();
		poiWrappers.clear();
		poiTextRects.clear();
		textPoiRects.clear();
		canvas.drawColor(mapView.style.bgColor);
		MapData mapData = mapView.mapData;
		if(mapView.mapData != null){
			Overlay overlay = mapView.getMapOverlay();
			canvas.drawPath(transformPath(mapData.floorPath, matrix), mapView.style.floorPaint);
			// Zone faces replace spaces, routes and POIs only when the map reads zones, some exist
			// and the zoom is 6 or less; any other case takes the detailed branch.
			if(mapView.readZone && mapData.zoneFaces != null
					&& mapData.zoneFaces.size() > 0
					&& mapView.getZoom() <= 6){
				drawZoneFaces(canvas, mapData, matrix);
			}else{
				if(mapView.drawSaleOverlay){
					drawSaleOverlay(canvas, mapData, matrix);
				}else{
					drawSpaces(canvas, mapData, matrix, overlay);
				}
				Path vPaths = mapData.getVPaths();
				canvas.drawPath(transformPath(vPaths, matrix), mapView.style.routingVPaint);
				Routing.RoutingData routingData = overlay.routeResultPath(mapView.floor);
				if(routingData != null){
					canvas.drawPath(transformPath(routingData.path, matrix), mapView.style.routingPaint);
				}
				Path customPath = overlay.customPath(mapView.floor);
				if(customPath != null){
					canvas.drawPath(transformPath(customPath, matrix), mapView.style.linePaint);
				}
				
				// The selected POI is drawn before all others so its enlarged icon rect enters
				// iconRects first and wins every overlap test; any other icon that would cover it is
				// skipped.
				if(selectPoiIndex != -1){
					for (POI poi : mapData.pois) {
						if(selectPoiIndex == poi.index){
							drawPoi(canvas, matrix, poi);
							break;
						}
					}
				}
				
				// Every other POI is drawn in list order, each one kept only if its icon clears
				// every rectangle already accepted.
				for (POI poi : mapData.pois) {
					if (selectPoiIndex != poi.index) {
						drawPoi(canvas, matrix, poi);
					}
				}
				
				if(selectPoiIndex != -1){
					for (POI poi : mapData.pois) {
						if(selectPoiIndex == poi.index&& poi.draw){
							drawPoi(canvas, matrix, poi);
							break;
						}
					}
				}
				
				List<MapPoi> mapPois = overlay.getMapPois();
				// mapPoiRect and mapPois are rebuilt as parallel lists: the rectangle at each
				// index belongs to the overlay mark at the same index.
				mapView.mapPoiRect.clear();
				mapView.mapPois.clear();
				if(mapPois != null){
					for (int i = 0; i < mapPois.size(); i++) {
						MapPoi mapPoi = mapPois.get(i);
						if(mapPoi.floorIndex == mapView.getFloor()){
							PointF pf = MapUtils.mapPoint(matrix, mapPoi.geoPt);
							// Marks off screen are not drawn and get no hit rectangle.
							if(!screen.contains(pf.x, pf.y)){
								continue;
							}
							Bitmap icon = mapPoi.icon;
							// A mark without an icon gets a style mark chosen by its list
							// position, and that icon is stored on the mark for later frames.
							if(icon == null){
								icon = mapView.style.getMark(i);
								mapPoi.icon = icon;
							}else if(1 != mapPoi.scale){
								// A scaled copy is made on every frame; for example scale 0.5 on a
								// 40x60 icon gives 20x30.
								int w = (int)(mapPoi.scale * icon.getWidth()),
									h = (int)(mapPoi.scale * icon.getHeight());
								icon = Bitmap.createScaledBitmap(icon, w, h, true);
							}
							if(icon != null){
								// Centered marks sit on the point; the other branch puts the
								// icon's bottom center on the point, like a pin.
								if(mapPoi.center){
									float x = pf.x - icon.getWidth() / 2,
											y = pf.y - icon.getHeight() / 2;
					
									RectF rct = new RectF(x, y, x + icon.getWidth(), y + icon.getHeight());
									// A negative inset grows the hit rectangle by 3 pixels on
									// every side, so taps just outside the icon still hit it.
									rct.inset(-3, -3);
									mapView.mapPoiRect.add(rct);
									mapView.mapPois.add(mapPoi);
									
									canvas.drawBitmap(icon,
											x,
											y,
											null);
								}else{
									float x = pf.x - icon.getWidth() / 2,
											y = pf.y - icon.getHeight();
					
									RectF rct = new RectF(x, y, x + icon.getWidth(), y + icon.getHeight());
									rct.inset(-3, -3);
									mapView.mapPoiRect.add(rct);
									mapView.mapPois.add(mapPoi);
									
									canvas.drawBitmap(icon,
											x,
											y,
											null);
								}
							}
						}
					}
				}
				
				if(overlay.startPoint != null && overlay.startFloor == mapView.floor){
					PointF pf = MapUtils.mapPoint(matrix, overlay.startPoint);
					Bitmap b = mapView.style.getRes("mark_start_point");
					// Start and end pins are resized by startEndBitmapScale and drawn with their
					// bottom center on the point.
					int w = (int)(b.getWidth() * mapView.startEndBitmapScale),
							h = (int)(b.getHeight() * mapView.startEndBitmapScale);
					b = Bitmap.createScaledBitmap(b, w, h, true);
					canvas.drawBitmap(b, pf.x - b.getWidth()/2, pf.y - b.getHeight(), null);
				}
				if(overlay.endPoint != null && overlay.endFloor == mapView.floor){
					PointF pf = MapUtils.mapPoint(matrix, overlay.endPoint);
					Bitmap b = mapView.style.getRes("mark_end_point");
					int w = (int)(b.getWidth() * mapView.startEndBitmapScale),
							h = (int)(b.getHeight() * mapView.startEndBitmapScale);
					b = Bitmap.createScaledBitmap(b, w, h, true);
					canvas.drawBitmap(b, pf.x - b.getWidth()/2, pf.y - b.getHeight(), null);
				}
				if(routingData != null && routingData.points.size() > 0){
					// Each route icon is drawn in a square 1.5 times the icon size whose top-left
					// corner is on the route point, not centered on it.
					RectF rctf = new RectF(0, 0, iconSize * 1.5f, iconSize * 1.5f);
					for (int i = 0; i < routingData.points.size(); i++) {
						Bitmap img = mapView.style.getRes(routingData.icons.get(i));
						PointF point = MapUtils.mapPoint(matrix, routingData.points.get(i));
						rctf.offsetTo(point.x, point.y);
						canvas.drawBitmap(img, null, rctf, null);
					}
				}
			}
			
			drawLocation(canvas, matrix);
			drawCustomRoute(canvas, overlay, matrix);
			
			// The logo is read and decoded from assets on every frame and drawn 10 pixels from the
			// bottom-left corner; if the asset cannot be opened, the frame is shown without it.
			try (InputStream in = mapView.getContext().getAssets().open("res/logo.png")) {
				Bitmap logo = BitmapFactory.decodeStream(in);
				canvas.drawBitmap(logo, 10, getHeight() - logo.getHeight() - 10, null);
			} catch (IOException e) {
			}
		}
	}
	
	private void drawCustomRoute(Canvas canvas, Overlay overlay, Matrix matrix){
		Path pa = overlay.path(mapView.floor);
		// The overlay path for the current floor is transformed and stroked with routingPaint on
		// every frame, in both drawing branches.
		canvas.drawPath(transformPath(pa, matrix), mapView.style.routingPaint);
	}
	
	private void drawLocation(Canvas canvas, Matrix matrix){
		WayPoint wp = mapView.locationOverlay.drawPoint;
		Bitmap bm = mapView.locationOverlay.bm;
		// The marker shows only on the floor of the current view, and is skipped when its point
		// falls outside the screen.
		if(wp != null && wp.floor == mapView.getFloor()){
			PointF pf = MapUtils.mapPoint(matrix, wp);
			if(!screen.contains(pf.x, pf.y)){
				return;
			}
			float tx = pf.x - bm.getWidth() / 2,
					ty = pf.y - bm.getHeight() / 2;
			float angle = mapView.sensorCalculator.getAngle();
			Matrix m2 = new Matrix();
			// The bitmap is rotated about its own center by the sensor angle, then moved so that
			// center sits on the location point.
			m2.setRotate(angle, bm.getWidth() / 2, bm.getHeight() / 2);
			m2.postTranslate(tx, ty);
			canvas.drawBitmap(bm, m2, mapView.sensorCalculator.paint);
		}
	}
	
	private void drawPoi(Canvas canvas, Matrix matrix, POI poi) {
		PointF pf = MapUtils.mapPoint(matrix, poi.x, poi.y);
		if(!screen.contains(pf.x, pf.y)){
			return;
		}
		Bitmap img = mapView.style.getBitmap(poi.type);
		boolean overlaps = false;
		// draw is reset on every call and set again only when the icon is actually painted.
		poi.draw = false;
		if (img != null) {
			// 有图标
			RectF rctf = new RectF(0, 0, iconSize, iconSize);
			if(selectPoiIndex == poi.index){
				// The selected POI's icon is 1.5 times larger; with iconSize 40 it is 60x60,
				// centered at pf.x - 30, pf.y - 30.
				rctf.right *= 1.5;
				rctf.bottom *= 1.5;
			}
			rctf.offsetTo(pf.x - rctf.width() / 2f, pf.y - rctf.height() / 2f);
			// The loop stops at the first accepted rectangle that intersects; if any intersects,
			// the icon is skipped.
			for (RectF lr : iconRects) {
				overlaps = RectF.intersects(lr, rctf);
				if (overlaps)
					break;
			}
			if (!overlaps) {
				iconRects.add(rctf);
				PoiWrapper wrapper = new PoiWrapper();
				wrapper.poi = poi;
				wrapper.rectF = rctf;
				poiWrappers.add(wrapper);
				poiTextRects.add(new Rect((int)rctf.left, (int)rctf.top, (int)rctf.right, (int)rctf.bottom));
				canvas.drawBitmap(img, null, rctf, null);
				poi.draw = true;
			}
		}else{
			// POIs without an icon for their type are drawn as text only when the current scale
			// reaches zoomScale, so they stay hidden when zoomed out.
			if(MapUtils.getScale(matrix) >= zoomScale){
				drawTextPoi(canvas,matrix,poi,pf);
			}
		}
	}
	
	private void drawTextPoi(Canvas canvas, Matrix matrix,POI poi,PointF pf){
		
		// The type string must parse as an integer, because it chooses the label layout below; a
		// type matching no case is not drawn.
		int poiType = Integer.valueOf(poi.type);
		String poiName = mapView.mapData.getPOIByLg(poi.name);
		poiName = MapUtils.getName(poiName, mapView);
		Rect rect = new Rect();
		switch (poiType) {
		case 101700:
			
			mapView.saleOverlay.zonePaint.getTextBounds(poiName, 0,
					poiName.length(), rect);
			// The label box is centered horizontally on the point with its top at the point; the
			// text baseline is half a box height below it.
			rect.offsetTo((int)pf.x - (rect.width() >> 1),(int)pf.y);
			if(intersectsAny(textPoiRects, rect)){
				
			}else{
				textPoiRects.add(rect);
				canvas.drawText(poiName, pf.x, pf.y+(rect.height() >> 1), mapView.saleOverlay.zonePaint);
			}
			
			break;
		case 101400:
			
		// Both of these types share the exportPaint layout and the same overlap check.
		case 101800:
			
			mapView.saleOverlay.exportPaint.getTextBounds(poiName, 0,
					poiName.length(), rect);
			
			rect.offsetTo((int)pf.x - (rect.width() >> 1),(int)pf.y);
			if(intersectsAny(textPoiRects, rect)){
				return;
			}
			textPoiRects.add(rect);
			canvas.drawText(poiName, pf.x, pf.y+(rect.height() >> 1), mapView.saleOverlay.exportPaint);
			break;
		case 101900:
			// 每段文字单独一行，整体围绕点纵向排列
			String[] texts = poiName.split(" ");
			
			// The height of one glyph gives the line height, so every line is spaced the same
			// whatever it contains.
			mapView.saleOverlay.walkPaint.getTextBounds("主", 0,
					"主".length(), rect);
			
			if(texts.length > 0){
				int z = MapUtils.dip2px(getContext(), 8);
				
				// The block starts half its lines above the point using integer division; with 3
				// lines, a glyph height of 20 and z of 16, y is pf.y - 36, so lines fall at pf.y -
				// 36, pf.y and pf.y + 36.
				int y = (int) (pf.y - (rect.height() + z)*(texts.length/2));
				
				for (int i = 0; i < texts.length; i++) {
					int dy =  i*(rect.height() + z);
					canvas.drawText(texts[i],pf.x,y+dy, mapView.saleOverlay.walkPaint);
				}
			}
			
			
			break;
		default:
			break;
		}
	}
	
	private void drawPoiText(Canvas canvas, Matrix matrix, POI poi, MapData mapData) {
		PointF pf = MapUtils.mapPoint(matrix, poi.x, poi.y);
		if(!screen.contains(pf.x, pf.y)){
			return;
		}
		if (poi.name != null && !poi.name.equals("")) {
			String poiText=poi.name;
			if(mapView.isEN){
				poiText = mapData.getPOIByLg(poiText);
			}
			Rect rect = new Rect();
			mapView.style.textPaint.getTextBounds(poiText, 0,
					poiText.length(), rect);
			
			rect.offsetTo((int)pf.x - (rect.width() >> 1), (int)pf.y + (iconSize + rect.height())/2);
			if(intersectsAny(poiTextRects, rect)){
				
			}else{
				poiTextRects.add(rect);
				canvas.drawText(poiText, rect.centerX(), rect.centerY(), mapView.style.textPaint);
			}
		}
	}

	private void drawSaleOverlay(Canvas canvas, MapData mapData, Matrix matrix) {
    	// The returned list holds the spaces to label under the given matrix; sale zones are
    	// filled first so space outlines and text draw over them.
    	List<SaleOverlay.UnionData> spaces = mapView.saleOverlay.generateSpacePath(matrix);
    	List<SaleOverlay.SaleZone> zones = mapView.saleOverlay.zones;
    	Paint p = mapView.saleOverlay.paint;
    	for(SaleOverlay.SaleZone saleZone : zones){
    		p.setColor(saleZone.color);
    		canvas.drawPath(transformPath(saleZone.path, matrix), p);
    	}
		canvas.drawPath(transformPath(mapView.saleOverlay.spacePath, matrix), mapView.style.spacePaint);
		for(SaleOverlay.UnionData st : spaces) {  
			// The collision list is made anew for each space, so labels are only kept apart from
			// other labels of the same space.
			List<Rect> rlist = new ArrayList<Rect>();
			PointF pt = MapUtils.mapPoint(matrix, st.cx, st.cy);
			PointF p1 = MapUtils.mapPoint(matrix, st.minx, st.miny);
		    PointF p2 = MapUtils.mapPoint(matrix, st.maxx, st.maxy);
			// Width and height of the space on screen, less 5 pixels; labels wider than the width
			// are dropped.
			float spaceWidth = p2.x - p1.x - 5, 
				  spaceHeight = p2.y - p1.y - 5;
			drawZoneText(canvas, 
					st.textBottom, 
					mapView.saleOverlay.textBottomPaint, 
					pt, 
					p1, 
					p2,
					rlist, 
					spaceWidth, 
					spaceHeight, 
					4, 
					st.rectBottom);
			drawZoneText(canvas, 
					st.textTop, 
					mapView.saleOverlay.textTopPaint, 
					pt, 
					p1, 
					p2,
					rlist, 
					spaceWidth, 
					spaceHeight, 
					1, 
					st.rectTop);
			// With blank codes the center-top text is centered on the space itself (type 5);
			// otherwise it sits above the center, leaving room below.
			if(MapUtils.isBlank(st.codes)){
				drawZoneText(canvas, 
						st.textCenterTop, 
						mapView.saleOverlay.textCenterPaint, 
						pt, 
						p1, 
						p2,
						rlist, 
						spaceWidth, 
						spaceHeight, 
						5, 
						st.rectCenterTop);
			}else{
				drawZoneText(canvas, 
						st.textCenterTop, 
						mapView.saleOverlay.textCenterPaint, 
						pt, 
						p1, 
						p2,
						rlist, 
						spaceWidth, 
						spaceHeight, 
						2, 
						st.rectCenterTop);
			}
			drawZoneText(canvas, 
					st.textCenterBottom, 
					mapView.saleOverlay.textCenterPaint, 
					pt, 
					p1, 
					p2,
					rlist, 
					spaceWidth, 
					spaceHeight, 
					3, 
					st.rectCenterBottom);
		}
		// The selection outline is drawn after all fills and labels so it stays visible on top.
		canvas.drawPath(transformPath(mapView.saleOverlay.selectPath, matrix), mapView.saleOverlay.selectPaint);
	}
	
	private void drawZoneText(Canvas canvas,
			String text,
			Paint p, 
			PointF pt,
			PointF p1,
			PointF p2,
			List<Rect> list,
			float spaceWidth,
			float spaceHeight,
			int type,
			Rect r){
		// Blank text or a missing bounds rectangle means nothing is drawn; the given Rect is moved
		// in place and added to the list when accepted.
		if(MapUtils.isBlank(text) || r == null)return;
		float x = 0,y = 0;
		// Text equal to this literal is always placed with type 6, whatever type was passed.
		if("R46".equals(text)){
			type = 6;
		}
		// Placement by type: 1 near the p1 edge, 2 just above the center, 3 just below it, 4 near
		// the p1 x edge and the p2 y edge, 5 centered, 6 near the opposite corner using half the
		// space size; any other type leaves x and y at 0.
		switch(type){
		case 1:
			x = pt.x - r.width()/2;
			y = p1.y + 2;
			break;
		case 2:
			x = pt.x - r.width()/2;
			y = pt.y - 2 - r.height();
			break;
		case 3:
			x = pt.x - r.width()/2;
			y = pt.y + 2;
			break;
		case 4:
			x = p1.x + 2;
			y = p2.y - r.height() - 2;
			break;
		case 5:
			x = pt.x - r.width()/2;
			y = pt.y - r.height()/2;
			break;
		case 6:
			x = pt.x + spaceWidth/2 - r.width() - 2;
			y = pt.y + spaceHeight/2 - r.height() - 2;
			break;
		}
		r.offsetTo((int)x, (int)y);
		// Text is drawn only if it fits the space width and clears every label already placed; the
		// rect bottom is used as the baseline.
		if(r.width() <= spaceWidth && !intersectsAny(list, r)){
			list.add(r);
			canvas.drawText(text, r.left, r.bottom, p);
		}
	}
	
	private void drawZoneFaces(Canvas canvas, MapData mapData, Matrix matrix) {
		canvas.drawPath(transformPath(mapData.zoneFacePath, matrix), mapView.style.spacePaint);
		// One collision list covers all zone faces, so names of neighbouring faces never overlap.
		List<Rect> rects = new ArrayList<Rect>();
		for(ZoneFace st : mapData.zoneFaces) {  
			PointF pt = MapUtils.mapPoint(matrix, st.cx, st.cy);
			PointF p1 = MapUtils.mapPoint(matrix, st.minx, st.miny);
		    PointF p2 = MapUtils.mapPoint(matrix, st.maxx, st.maxy);
			float spaceWidth = p2.x - p1.x - 5;
			Rect llr = new Rect(),llr2 = new Rect(); 
			//名称
			boolean nameFits = false;
			if (st.name != null && !st.name.equals("")) {
				// A name is split at its first space into at most two lines; the box width is the
				// wider line and its height is the sum of both.
				String[] ss = st.name.split(" ", 2);
				mapView.style.textPaint.getTextBounds(ss[0], 0,
						ss[0].length(), llr);
				if(ss.length == 2){
					mapView.style.textPaint.getTextBounds(ss[1].trim(), 0,
							ss[1].trim().length(), llr2);
				}
				int width = Math.max(llr.width(), llr2.width());
				int height = llr.height() + llr2.height();
				if (width < spaceWidth && screen.contains(pt.x, pt.y)) {
					Rect r = new Rect((int)pt.x - (width >> 1), (int)pt.y - (height >> 1), (int)pt.x + (width >> 1), (int)pt.y + (height >> 1));
				    r.inset(-3,-3);
					if(!intersectsAny(rects, r)){
						rects.add(r);
						if(ss.length == 2){
							canvas.drawText(ss[0], pt.x, pt.y - (llr.height() >> 1), mapView.style.textPaint);
							canvas.drawText(ss[1], pt.x, pt.y + (llr.height() >> 1), mapView.style.textPaint);
						}else{
							canvas.drawText(ss[0], pt.x, pt.y, mapView.style.textPaint);
						}
					}
					// nameFits depends only on width and visibility, so the number below can be
					// drawn even when the name itself lost an overlap test.
					nameFits = true;
				}
			}
			if (nameFits && st.num != null && !st.num.equals("") && mapView.isShowCodeState()) {
				mapView.style.textPaint.getTextBounds(st.num, 0,
						st.num.length(), llr);
				if (llr.width() < spaceWidth
						&& screen.contains(pt.x, pt.y)) {
					// The number goes one text height plus 5 pixels below the center, and only
					// when code display is on.
					canvas.drawText(st.num, pt.x, pt.y + llr.height() + 5, mapView.style.textPaint);
				}
			}
		} 
	}

	private void drawSpaces(Canvas canvas, MapData mapData, Matrix matrix, Overlay overlay) {
		// The returned list holds the spaces to label under this matrix; zone fills come first so
		// the space outlines and labels draw over them.
		List<Space> drawSpaces = mapData.generateSpacePath(matrix);
		if(mapData.zones != null){
			for(Zone z : mapData.zones) {
				canvas.drawPath(transformPath(z.path, matrix), z.paint);
			}
		}
		canvas.drawPath(transformPath(mapData.spacePath, matrix), mapView.style.spacePaint);
		if(selectSpace != null){
			canvas.drawPath(transformPath(selectSpace, matrix), mapView.style.selectSpacePaint);
		}
		List<Rect> rects = new ArrayList<Rect>();
		for(Space st : drawSpaces) {  
			PointF pt = MapUtils.mapPoint(matrix, st.cx, st.cy);
			PointF p1 = MapUtils.mapPoint(matrix, st.minx, st.miny);
		    PointF p2 = MapUtils.mapPoint(matrix, st.maxx, st.maxy);
		    
		    Path p = new Path();  
		    p.moveTo(p1.x, p1.y);  
		    p.moveTo(p1.x, p2.y);  
		    p.moveTo(p2.x, p2.y);  
		    p.moveTo(p2.x, p1.y);  
		    p.close();  
		    RectF bounds = new RectF();  
		    // Bounds of the four projected corners give positive width and height whatever the
		    // sign of the y axis.
		    p.computeBounds(bounds, true);  
		    
			// 5 pixels of width are kept as margin; the height is kept whole.
			float spaceWidth = bounds.width() - 5;
			float spaceHeight = bounds.height();
			
			Rect llr = new Rect();
			//房号
			Rect rectNum = null;
			// Room numbers only show while code display is on, and only when they fit inside the
			// space and its center is on screen.
			if (st.num != null && !st.num.equals("") && mapView.isShowCodeState()) {
				mapView.style.textPaint.getTextBounds(st.num.trim(), 0,
						st.num.trim().length(), llr);
				if (llr.width() < spaceWidth && llr.height() < spaceHeight
						&& screen.contains(pt.x, pt.y)) {
					GeoPoint gp = new GeoPoint(st.minx, st.maxy);
					// The number is anchored at the projected (minx, maxy) corner, offset 5 pixels
					// right and down; rectNum records its box so the name can avoid it.
					PointF gp2px = mapView.gp2px(gp);
					float x = gp2px.x + llr.width() / 2 + 5,
							y = gp2px.y + llr.height() + 5;
					rectNum = new Rect((int)x - (llr.width() >> 1), (int)y, (int)x + (llr.width() >> 1), (int)y + llr.height());
					canvas.drawText(st.num, x, y , mapView.style.textPaint);
				}
			}
			
			if (st.name != null && !st.name.equals("")) {
				String[] ss = MapUtils.getSpaceNames(st,mapView);
				int z = MapUtils.dip2px(getContext(), 3);
				int width = 0;
				int height = 0;
				for(String name : ss) {  
					mapView.style.textPaint.getTextBounds(name, 0,
							name.trim().length(), llr);
					width = Math.max(width, llr.width());
					height += llr.height();
				}
				// Name lines are stacked with a 3 dip gap; two lines of height 20 with z of 9 give
				// a block height of 49.
				height += z * (ss.length-1);
				if (width < spaceWidth && height < spaceHeight
						&& screen.contains(pt.x, pt.y)) {
					float cy = (pt.y + (llr.height() >> 1));
					Rect r = new Rect((int)pt.x - (width >> 1), (int)cy - (height >> 1), (int)pt.x + (width >> 1), (int)cy + (height >> 1));
				    r.inset(-3,-3);
					// The name block is drawn only if it misses this space's number and every name
					// already placed on the frame.
					if(checkRect(rectNum,r) && !intersectsAny(rects, r)){
						int ceX = r.centerX(),ty = r.top + (llr.height() >> 1);
						for(int i = 0;i< ss.length;i++){
							canvas.drawText(ss[i], ceX, ty, mapView.style.textPaint);
							ty += (z + llr.height());
						}
						rects.add(r);
					}
				}
			}
			
		}
	}
	
	boolean checkRect(Rect numRect,Rect rect){
		// With no number drawn there is nothing to avoid, so any rectangle passes.
		if(numRect == null){
			return true;
		}else{
			return !Rect.intersects(numRect, rect);
		}
		
	}
	
	/**
	 * Returns false for an empty list; otherwise stops at the first intersection.
	 */
	boolean intersectsAny(List<Rect> list, Rect rect) {
		boolean result = false;
		for(Rect r : list) {
			result = Rect.intersects(r, rect);
			if(result) break;
		}
		return result;
	}

	Path transformPath(Path oldPath, Matrix matrix) {
		// The path is copied first so the stored path stays in map coordinates and can be
		// transformed again on the next frame.
		Path np = new Path(oldPath);
		np.transform(matrix);
		return np;
	}

	PoiResult selectPOI(GeoPoint gp) {
		// The point is turned into view pixels and matched against icon rectangles from the last
		// frame; the first wrapper containing it wins, and the selected icon's wrapper is recorded
		// first.
		PointF px = mapView.gp2px(gp);
		POI poi = null;
		PoiResult result = null;
		for (PoiWrapper poiWrapper : poiWrappers) {
			if(poiWrapper.rectF.contains(px.x, px.y)) {
				poi = poiWrapper.poi;
				break;
			}
		}
		// A hit stores the POI index and returns its name, type, floor and the given point; a miss
		// clears the selection and returns null. No redraw is done here.
		if (poi != null) {
			selectPoiIndex = poi.index;
			result = new PoiResult();
			result.floorIndex = mapView.getFloor();
			result.gp = new GeoPoint(gp.x, gp.y);
			result.name = poi.name;
			result.type = poi.type;
		} else {
			selectPoiIndex = -1;
		}
		return result;
	}

	/**
	 * Ties a drawn POI to the icon rectangle it got on screen.
	 */
	static class PoiWrapper {
		POI poi;
		RectF rectF;
	}
}
