/*
 * Changes a MapView's center, rotation, zoom and floor by writing its fields and rebuilding its
 * matrix. Most changes go through applyTransform, which only stores center, rotation and scale
 * while the view width is 0, and otherwise rebuilds the matrix and refreshes. When the map canvas
 * has no screen yet, zoom and rotation are stored or deferred instead of applied.
 */
package com.landemex.indoormap;

/**
 * 地图控制器
 */
public class MapController {
	private MapView mapView;
	/**
	 * 地图控制器构造函数，由{@link MapView#getController()}获取
	 * 
	 * @param mv
	 */
	public MapController(MapView mv) {
		this.mapView = mv;
	}
	boolean zoomPending = false;
	/**
	 * 移动地图中心点
	 * 
	 * @param center
	 */
	public void setCenter(GeoPoint center) {
		this.mapView.centerPoint = center;
		this.centerAt(center);
	}
	/**
	 * 设置地图旋转角度
	 * 
	 * @param angle
	 */
	public void setRotation(float angle) {
		// Angles outside -180 to 180 are ignored without any change.
		if (angle > 180f || angle < -180f) {
			return;
		}
		// Clearing dataRotationAdded makes applyTransform add the map data rotation again.
		this.dataRotationAdded = false;
		this.mapView.rotation = angle;
		if (null != mapView.mapCanvas.screen) {
			applyRotation(angle);
		}
	}
	public void setCenterDefault() {
		// The center is half the data extent measured from the origin; for example, x1=100 and
		// x2=500 give x=200.
		int w = mapView.mapData.x2 - mapView.mapData.x1;
		int h = mapView.mapData.y2 - mapView.mapData.y1;
		GeoPoint p = new GeoPoint(w / 2, h / 2);
		this.mapView.centerPoint = p;
		this.setCenter(p, this.mapView.getZoom(), 0);
	}
	/**
	 * 缩放至制定范围
	 * 
	 * @param xSpan
	 * @param ySpan
	 */
	public void zoomToSpan(int xSpan, int ySpan) {
		// Negative spans count as 0, and both spans being 0 means no change. With one span at 0,
		// its ratio becomes float Infinity, so the other ratio wins; for example, ySpan 200 on an
		// 800-pixel height gives 4.
		if (xSpan < 0) {
			xSpan = 0;
		}
		if (ySpan < 0) {
			ySpan = 0;
		}
		if (xSpan <= 0 && ySpan <= 0) {
			return;
		}
		float ws = (float) this.mapView.width / xSpan;
		float hs = (float) this.mapView.height / ySpan;
		float s = Math.min(ws, hs);
		if (null != mapView.mapCanvas.screen) {
			if (s < MapView.MIN_SCALE) {
				s = MapView.MIN_SCALE;
			}
			int w = mapView.mapData.x2 - mapView.mapData.x1;
			int h = mapView.mapData.y2 - mapView.mapData.y1;

			this.setCenter(new GeoPoint(w / 2, h / 2),
					MapUtils.scaleToZoom(s), 0);
		} else {
			// Without a screen, the zoom is only flagged as pending.
			zoomPending = true;
		}
	}
	/**
	 * 设置可视化地图缩放物级别
	 * 
	 * @param zoom
	 *            缩放等级(1 至 9)
	 */
	public void setZoom(int zoom) {
		float s = MapUtils.zoomToScale(zoom);
		if (s > MapView.MAX_SCALE) {
			s = MapView.MAX_SCALE;
		} else if (s < MapView.MIN_SCALE) {
			s = MapView.MIN_SCALE;
		}
		this.mapView.scale = s;
		if (null != mapView.mapCanvas.screen) {
			float ols = MapUtils.getScale(mapView.matrix);
			// The matrix already holds the old scale, so only the ratio is applied; for example,
			// an old scale of 2 and a new one of 3 post-scale by 1.5 about the view center.
			s = s / ols;
			this.mapView.matrix.postScale(s, s, this.mapView.width / 2,
					this.mapView.height / 2);
			this.mapView.refresh();
		} else {
			this.mapView.matrix.setScale(s, s);
			this.mapView.refresh();
		}
	}
	/**
	 * 地图放大一级
	 */
	public void zoomIn() {
		int z = mapView.getZoom();
		if (z < MapView.MAX_ZOOM) {
			this.setZoom(z + 1);
		}
	}
	/**
	 * 地图缩小一级
	 */
	public void zoomOut() {
		int z = mapView.getZoom();
		if (z > MapView.MIN_ZOOM) {
			this.setZoom(z - 1);
		}
	}
	/**
	 * 缩放至整个地图
	 */
	public void zoomToExtent() {
		zoomToSpan(this.mapView.mapData.x2 - this.mapView.mapData.x1,
				this.mapView.mapData.y2 - this.mapView.mapData.y1);
	}
	float getZoomToExtentScale(){
		if(null==this.mapView.mapCanvas.screen){
			return this.mapView.mapCanvas.zoomScale;
		}
		float ws = (float) this.mapView.width
				/ (this.mapView.mapData.x2 - this.mapView.mapData.x1);
		float hs = (float) this.mapView.height
				/ (this.mapView.mapData.y2 - this.mapView.mapData.y1);
		float s = Math.min(ws, hs);
		if (null != mapView.mapCanvas.screen) {
			if (s < MapView.MIN_SCALE) {
				s = MapView.MIN_SCALE;
			}
		}
		return s;
	}
	
	
	/**
	 * @param center
	 * @param zoom
	 * @param rotation
	 */
	public void setCenter(GeoPoint center, int zoom, float rotation) {
		float scale = MapUtils.zoomToScale(zoom);
		this.dataRotationAdded = false;
		this.applyTransform(center, rotation, scale);
	}
	void setCenter(GeoPoint center, float zoom, float rotation) {
		float scale = MapUtils.zoomToScale(zoom);
		this.dataRotationAdded = false;
		this.applyTransform(center, rotation, scale);
	}
	/**
	 * 重置地图旋转角度
	 */
	public void resetRotate() {
		setRotation(0f);
	}
	private void centerAt(GeoPoint p) {
		float r = MapUtils.getRotation(this.mapView.matrix);
		float s = MapUtils.getScale(this.mapView.matrix);
		this.applyTransform(p, r, s);
	}
	private void applyRotation(float r) {
		float s = MapUtils.getScale(this.mapView.matrix);
		this.applyTransform(this.mapView.getMapCenter(), r, s);
	}
	private void applyScale(float s){
		float r = MapUtils.getRotation(this.mapView.matrix);
		this.applyTransform(this.mapView.getMapCenter(), r, s);
	}
	boolean dataRotationAdded = false;
	private void applyTransform(GeoPoint p, float r, float s) {
		// Before the view has a width, the values are only stored.
		if (this.mapView.width == 0) {
			this.mapView.centerPoint = p;
			this.mapView.rotation = r;
			this.mapView.scale = s;
			return;
		}
		float w2 = this.mapView.width / 2;
		float h2 = this.mapView.height / 2;
		// The map data rotation, in hundredths of a degree, is added only while dataRotationAdded
		// is false, which setRotation and the three-argument setCenter calls clear. A result that
		// is a multiple of 90 is shifted by 0.1, so 9000 becomes 90.1.
		if (!dataRotationAdded)
		{
			dataRotationAdded = true;
			r +=this.mapView.mapData.rotation / 100f;
			if(r%90f==0){r +=0.1f;}
			
		}
		// Translating first puts p at the view center, so the later rotation and scale pivot about
		// that point.
		this.mapView.matrix.reset();
		this.mapView.matrix.setTranslate(w2 - p.x, h2 - p.y);
		this.mapView.matrix.postRotate(r, w2, h2);
		this.mapView.matrix.postScale(s, s, w2, h2);
		this.mapView.refresh();
	}

	/**
	 * 功能:设置楼层
	 * @param floor
	 */
	public void setFloor(int floor) {
		// Nothing happens if the floor is unchanged. FloorControl.changeFloor is called after
		// mapView.floor is updated, so it sends no message back and the two don't loop.
		if (this.mapView.floor != floor) {
			this.mapView.floor = floor;
			this.mapView.mapCanvas.selectSpace = null;
			this.mapView.mapData.loadData(floor);
			this.mapView.refresh();
			if (null != this.mapView.floorControl)
			{
				this.mapView.floorControl.changeFloor(floor);//地图切换楼层为控制按钮提供回显通知
			}
			if (null != this.mapView.onMapFloorChangeListener)
			{
				this.mapView.onMapFloorChangeListener.Changed(floor);
			}
		}
	}
}
