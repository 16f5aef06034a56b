/*
 * Hosts an indoor map as a ViewGroup: a MView child draws the map, while this class owns the
 * shared view Matrix, the current floor and the MapData, MapStyle, overlays, controller and sensor
 * helper, each built with a reference back to it. Construction creates those parts and starts a
 * background key check whose result comes back through a Handler, either fading out the loading
 * spinner or swapping the canvas for an error image. openPath resolves the data files and loads
 * the current floor, and the first onLayout fixes the starting transform. Selection, search and
 * coordinate methods read MapData and convert between screen pixels and map units through the
 * matrix.
 */
package com.landemex.indoormap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.landemex.indoormap.result.FeatureResult;
import com.landemex.indoormap.result.FloorResult;
import com.landemex.indoormap.result.PoiResult;
import com.landemex.indoormap.result.SpaceResult;
import com.seisw.util.geom.Point2D;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图
 */
public class MapView extends ViewGroup {
	static {
		// Loads the native map library when the class is first used; any failure is swallowed, so
		// the class still loads without it.
		try {
			System.loadLibrary("GHMapLib2D");
		} catch (Exception | UnsatisfiedLinkError e) {
		}
	}

	/**
	 * Each size carries the value that setInnerPoiSize hands to mapCanvas.
	 */
	public enum InnerPoiSize {
		SMALL(16), MIDDLE(24), LARGE(34), XLARGE(40);
		int value;

		private InnerPoiSize(int value) {
			this.value = value;
		}
	}

	public static final String TAG = "TAG";
	static final int MAX_ZOOM = 9;
	static final int MIN_ZOOM = 1;
	/**
	 * Static, so shared by every MapView; openPath replaces it with sixteen times the
	 * zoom-to-extent scale.
	 */
	static float MAX_SCALE = 5;

	/**
	 * Starts at 2^-4 = 0.0625; openPath rescales it to the zoom-to-extent scale divided by 16.
	 */
	static float MIN_SCALE = (float) Math.pow(2, -4);

	public boolean DEBUG = false;

	/**
	 * Handler message codes; message 1 (not named here) means the key check passed.
	 */
	public static final int ERROR_CONNECT = 10;
	public static final int ERROR_KEY = 11;

	public interface OnMapViewDragListener {
		/**
		 * 当地图移动后调用
		 * 
		 * @param du
		 *            X轴偏移值
		 * @param dv
		 *            Y轴偏移值
		 */
		void onDrag(float du, float dv);
	}

	/**
	 * 地图打开触发事件
	 */
	public interface OnMapOpenEndListener {
		public void openEnd();
	}

	/**
	 * 地图点击触发事件
	 */
	public interface OnMapViewClickListener {
		/**
		 * 当用户点击地图后
		 * 
		 * @param gp
		 *            point
		 * @return 已消费返回true，没有消费返回false
		 */
		boolean onClick(GeoPoint gp);
	}

	/**
	 * 地图长按触发事件
	 */
	public interface OnMapLongPressListener {
		/**
		 * 长按是否消费
		 * 
		 * @param gp
		 * @return 是否消费
		 */
		boolean onLongPress(GeoPoint gp);
	}

	/**
	 * 地图层改变触发事件
	 */
	public interface OnMapFloorChangeListener {
		/**
		 * 层改变后触发
		 * 
		 * @param newFloor
		 *            新层ID
		 */
		void Changed(int newFloor);
	}

	/**
	 * Values for setClickMode, kept in clickMode.
	 */
	public static final int MODE_CLICK = 1;
	public static final int MODE_DOUBLE = 2;
	int clickMode = MODE_CLICK;

	boolean readZone = false;
	boolean drawSaleOverlay = false;
	int textSize = 12;
	boolean isEN = false;
	boolean showCodeState = false;

	boolean enableLocation = true;

	private Context context;
	MView mapCanvas;
	MapStyle style;
	MapData mapData;
	FloorControl floorControl;
	/**
	 * Shared map-to-screen transform; every conversion, zoom and rotation query below reads it.
	 */
	Matrix matrix;
	/**
	 * One-shot centre for the first layout; onLayout consumes it and sets it back to null.
	 */
	GeoPoint centerPoint;
	/**
	 * Boxed so that null means not yet chosen; onLayout fills in defaults only then.
	 */
	Float rotation, scale;
	int width, height;
	/**
	 * Cleared by the first onLayout once an initial transform has been applied.
	 */
	boolean needCenter = true;
	private MapController mapController;
	Overlay mapOverlay;
	SaleOverlay saleOverlay;
	LocationOverlay locationOverlay;
	SensorCalculator sensorCalculator;
	OnMapViewClickListener onMapViewClickListener;
	OnMapFloorChangeListener onMapFloorChangeListener;
	OnMapViewDragListener onMapViewDragListener;
	/**
	 * Current floor index, used by openPath, POI selection and POI search.
	 */
	int floor = 1;

	public MapView(Context context) {
		super(context);
		this.context = context;
		// Each constructor stores the context before init, because the key check and the Handler
		// read this.context later.
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(context);
	}

	public void setTextSize(int size) {
		this.textSize = size;
		// Size is taken in dip and converted to pixels for the sale overlay's centre text.
		saleOverlay.textCenterPaint.setTextSize(MapUtils.dip2px(getContext(),
				size));
	}

	/**
	 * 设置交互模式
	 * 
	 * @param mode
	 */
	public void setClickMode(int mode) {
		this.clickMode = mode;
	}

	private ProgressBar progressBar;
	private int progressBarSize = 200;
	private ImageView errorView;
	private String backgroundColor = "#FFDFDFE1";
	private boolean showingError = false;

	@SuppressWarnings("deprecation")
	private void createLoading(Context context) {
		// The canvas keeps this background only until clearLoading removes it.
		mapCanvas.setBackgroundColor(Color.parseColor(backgroundColor));
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLargeInverse);
		addView(progressBar);
		progressBar.setVisibility(View.GONE);
	}

	void showLoading() {
		progressBar.setVisibility(View.VISIBLE);
	}

	float startEndBitmapScale = 1;

	/**
	 * 设置起点终点图标大小
	 * 
	 * @param scale
	 */
	public void setStartEndBitmapScale(float scale) {
		// Zero or negative scales are ignored and the previous value stays.
		if (scale > 0) {
			this.startEndBitmapScale = scale;
		}
	}

	void clearLoading() {
		// Fades the spinner out over 500 ms; only when the fade ends are the canvas background
		// dropped and the bar hidden.
		AlphaAnimation mHiddenAction = new AlphaAnimation(1.0f, 0.0f);
		mHiddenAction.setDuration(500);

		mHiddenAction.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mapCanvas.setBackgroundDrawable(null);
				progressBar.setVisibility(View.GONE);
			}
		});
		progressBar.startAnimation(mHiddenAction);
	}

	/**
	 * 是否读取面状数据
	 * 
	 * @param b
	 */
	public void enableReadZone(boolean b) {
		this.readZone = b;
	}

	/**
	 * 是否显示涂抹模式
	 * 
	 * @param b
	 */
	public void enableSaleOverlay(boolean b) {
		this.drawSaleOverlay = b;
	}

	OnMapLongPressListener onMapLongPressListener;

	public void setOnMapLongPressListener(OnMapLongPressListener listener) {
		this.onMapLongPressListener = listener;
	}

	/**
	 * new Handler() binds to the looper of the thread that constructs the view, so the key-check
	 * thread posts here instead of touching views itself.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// what 1 comes from a successful key check and is what removes the loading spinner.
			if (msg.what == 1) {
				clearLoading();
			} else if (msg.what == ERROR_CONNECT) {
				Log.e(TAG, "网络连接出错！");
				Toast.makeText(context, "网络连接出错！", Toast.LENGTH_LONG).show();
				showErrorView();
			} else if (msg.what == ERROR_KEY) {
				Log.e(TAG, "KEY 不合法！");
				Toast.makeText(context, "KEY 不合法！", Toast.LENGTH_LONG).show();
				showErrorView();
			}
		};
	};

	/**
	 * Takes the canvas out of the hierarchy and puts an error image in its place; showingError
	 * tells onLayout to lay out that image.
	 */
	private void showErrorView() {
		showingError = true;
		mapCanvas.setVisibility(View.INVISIBLE);
		removeView(mapCanvas);
		clearLoading();
		errorView = ErrorImageFactory.createErrorImage(context);
		addView(errorView);
	}

	private void checkKey(Context context) {
		try {
			// The key is read from the application's manifest meta-data under
			// com.landemex.indoormap.KEY.
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData != null
					&& appInfo.metaData.get("com.landemex.indoormap.KEY") != null) {
				Object obj = appInfo.metaData.get("com.landemex.indoormap.KEY");
				String key = "";
				// A purely numeric meta-data value arrives as an Integer, so it is turned back
				// into text; anything else is cast to String.
				if (obj instanceof Integer) {
					int k = (Integer) obj;
					key = Integer.toString(k);
				} else {

					key = (String) obj;
				}
				final String k = key;

				// The network post runs off the calling thread; any reply containing "OK" counts
				// as valid, and every other reply or exception reports ERROR_KEY.
				new Thread() {
					@Override
					public void run() {
						try {
							String str = "{'android':1,'packName':'"
									+ MapView.this.context.getPackageName() + "','key':'"
									+ k + "'}";
							String result = MapUtils.postData(str);
							if (result.contains("OK")) {
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(ERROR_KEY);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(ERROR_KEY);
						}
					}
				}.start();
			} else {
				// No meta-data or no key entry fails at once, with no network call.
				handler.sendEmptyMessage(ERROR_KEY);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(ERROR_KEY);
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: mapCanvas must exist before createLoading sets its background, and the
	 * helpers receive this after the matrix exists; the key check starts last.
	 */
	private void init(Context context) {
		setBackgroundColor(Color.parseColor(backgroundColor));

		mapCanvas = new MView(this);
		addView(mapCanvas);
		createLoading(context);
		style = new MapStyle(this);
		matrix = new Matrix();
		mapData = new MapData(this);
		mapController = new MapController(this);
		mapOverlay = new Overlay(this);
		saleOverlay = new SaleOverlay(this);
		locationOverlay = new LocationOverlay(this);
		sensorCalculator = new SensorCalculator(this);
		checkKey(context);
	}

	/**
	 * 打开一个地图
	 * 
	 * @param path
	 */
	public void openPath(String path) {
		// The spinner shown here is hidden later by the key-check success message, not by this
		// method.
		showLoading();
		// ghmap.* names are tried first; each of the three files falls back to its nimap.* name on
		// its own, so a folder may mix the two prefixes.
		mapData.DAT_PATH = path + File.separator + "ghmap.dat";
		mapData.LST_PATH = path + File.separator + "ghmap.lst";
		mapData.SLD_PATH = path + File.separator + "ghmap.sld";
		File file = new File(mapData.DAT_PATH);
		if (!file.exists()) {
			mapData.DAT_PATH = path + File.separator + "nimap.dat";
		}
		file = new File(mapData.LST_PATH);
		if (!file.exists()) {
			mapData.LST_PATH = path + File.separator + "nimap.lst";
		}
		file = new File(mapData.SLD_PATH);
		if (!file.exists()) {
			mapData.SLD_PATH = path + File.separator + "nimap.sld";
		}
		// Drops the zone styles of any previously opened map before the new data loads.
		if (style.zoneStyle != null) {
			style.zoneStyle.clear();
			style.zoneStyle = null;
		}
		// Data is opened, then the current floor is loaded, then routes (with zone data only if
		// enableReadZone was set); the open-end listener runs before the zoom scale is set.
		mapData.openData();
		mapData.loadData(getFloor());
		mapData.loadRoute(this.readZone);
		if (this.onMapOpenEndListener != null) {
			this.onMapOpenEndListener.openEnd();
		}
		mapCanvas.setZoomScale();
		// Scale limits are rebuilt only once the canvas has a screen rectangle. Example: a
		// zoom-to-extent scale of 0.5 gives MAX_SCALE 8 and MIN_SCALE 0.03125.
		if (this.mapCanvas.screen != null) {
			float k = getController().getZoomToExtentScale();
			MAX_SCALE = k * 16;
			MIN_SCALE = (float) (k * Math.pow(2, -4));

		}
	}

	OnMapOpenEndListener onMapOpenEndListener;

	/**
	 * 当地图打开结束后触发
	 * @param listener
	 */
	public void setOnMapOpenEndListener(OnMapOpenEndListener listener) {
		this.onMapOpenEndListener = listener;
	}

	boolean layout = false;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every layout resizes the canvas to fill the view, but the initial transform below is
		// applied only once, guarded by layout.
		int cw = r - l;
		int ch = b - t;
		width = r - l;
		height = b - t;
		Log.i(TAG, "onLayout");
		mapCanvas.layout(0, 0, cw, ch);
		if (layout) {
			return;
		}
		layout = true;

		// An error view shown before the first layout replaces the map setup. It is centered in a
		// square of progressBarSize pixels.
		if (showingError && errorView != null) {
			// The error image is centred in a progressBarSize square, e.g. 200 px around the
			// middle, and map setup is skipped.
			errorView.layout(r / 2 - progressBarSize / 2, b / 2
					- progressBarSize / 2, r / 2 + progressBarSize / 2, b / 2
					+ progressBarSize / 2);
			return;
		}
		if (centerPoint != null) {
			if (rotation == null) {
				rotation = 0f;
			}
			// Integer division happens before the float conversion, so an odd width of 1081 gives
			// 540, not 540.5.
			float cwh = cw / 2;
			float chh = ch / 2;
			if (scale == null) {
				// Default scale maps 1500 map units to the view height, e.g. a 3000 px tall view
				// gives 2.0.
				scale = ch / 1500f;
			}
			// Translate first so centerPoint lands on the view centre, then scale and rotate about
			// that centre, so the centre point stays put.
			float x = cwh - centerPoint.x;
			float y = chh - centerPoint.y;
			matrix.setTranslate(x, y);
			matrix.postScale(scale, scale, cwh, chh);
			matrix.postRotate(rotation, cwh, chh);
			centerPoint = null;
			needCenter = false;
		} else if (needCenter) {
			if (rotation == null) {
				rotation = 0f;
			}
			float cwh = cw / 2;
			float chh = ch / 2;
			if (scale == null) {
				scale = ch / 1500f;
			}
			// With no explicit centre, the point at half the extent's width and height is placed
			// at the view centre.
			int ww = (mapData.x2 - mapData.x1) / 2;
			int hh = (mapData.y2 - mapData.y1) / 2;
			float x = cwh - ww;
			float y = chh - hh;
			matrix.setTranslate(x, y);
			matrix.postScale(scale, scale, cwh, chh);
			matrix.postRotate(rotation, cwh, chh);
			centerPoint = null;
			needCenter = false;
		}
		// The spinner is centred in the same progressBarSize square as the error image.
		if (progressBar != null) {
			progressBar.layout(r / 2 - progressBarSize / 2, b / 2
					- progressBarSize / 2, r / 2 + progressBarSize / 2, b / 2
					+ progressBarSize / 2);
		}

	}

	/**
	 * 获取点击位置数据
	 * 
	 * @param gp
	 *            Geo point
	 * @return 包括面和POI的数据
	 */
	public FeatureResult selectClicked(GeoPoint gp) {
		// Both lookups run every time; the result type records which of them found something.
		SpaceResult sr = selectFeature(gp);
		PoiResult pr = mapCanvas.selectPOI(gp);
		FeatureResult fr = new FeatureResult();

		// 类型：-1 无，1 面，2 POI，3 面和POI
		if (sr == null && pr == null) {
			fr.type = FeatureResult.TYPE_NONE;
			return fr;
		}
		if (sr != null && pr == null) {
			fr.type = FeatureResult.TYPE_SPACE;
			fr.spaceResult = sr;
			return fr;
		}
		if (sr == null && pr != null) {
			fr.type = FeatureResult.TYPE_POI;
			fr.poiResult = pr;
			return fr;
		}
		fr.type = FeatureResult.TYPE_ALL;
		fr.poiResult = pr;
		fr.spaceResult = sr;
		return fr;
	}

	private SpaceResult selectDrawSaleOverlay(GeoPoint gp) {
		SaleOverlay.UnionData udd = null;
		// The first union on the current floor whose polygon contains the point wins; later
		// overlaps are never checked.
		for (SaleOverlay.UnionData ud : this.saleOverlay.udList) {
			if (ud.floorIndex == this.floor
					&& PolygonUtils.point_in_polygon(new Point2D(gp.x, gp.y),
							ud.poly)) {
				udd = ud;
				break;
			}
		}
		if (udd != null) {
			SpaceResult s = new SpaceResult();
			s.type = udd.state;
			s.name = udd.codes;
			s.code = udd.code;
			s.floorIndex = udd.floorIndex;
			s.datas = new HashMap<String, Object>();
			s.datas.put("id", udd.id);
			s.datas.put("dname", udd.textCenterTop);
			s.datas.put("denname", udd.textCenterBottom);

			// Unions in state "2001" are reported without any toggle; for others an interceptor
			// returning true stops insertOrCancel from running.
			if (!"2001".equals(udd.state)) {
				boolean process = false;
				if (this.saleOverlay.intercept != null) {
					process = this.saleOverlay.intercept.interceptSelect(s);
				}
				if (!process) {
					this.saleOverlay.insertOrCancel(udd);
				}
			}

			return s;
		}
		return null;
	}

	private SpaceResult selectFeature(GeoPoint gp) {
		// A null point clears the highlighted space and selects nothing.
		if (gp == null) {
			this.mapCanvas.selectSpace = null;
			return null;
		}
		// In sale-overlay mode the lookup goes to the sale unions instead of map spaces.
		if (drawSaleOverlay) {
			return selectDrawSaleOverlay(gp);
		}
		Space sp = mapData.selectSpace(gp);
		if (sp == null) {
			this.mapCanvas.selectSpace = null;
			return null;
		}
		// Only spaces whose type starts with '0' get highlighted.
		if (sp.type.startsWith("0")) {
			this.mapCanvas.selectSpace = sp.path;
		} else {
			this.mapCanvas.selectSpace = null;
		}
		SpaceResult s = new SpaceResult();
		s.type = sp.type;
		s.id = sp.index;
		s.name = sp.name;
		s.code = sp.num;
		s.floorIndex = sp.floorIndex;
		return s;
	}

	/**
	 * Same as the other overload but asks MapData for a given floor, and it does not switch to the
	 * sale overlay.
	 */
	private SpaceResult selectFeature(GeoPoint gp, int floor) {
		if (gp == null) {
			this.mapCanvas.selectSpace = null;
			return null;
		}
		Space sp = mapData.selectSpace(gp, floor);
		if (sp == null) {
			this.mapCanvas.selectSpace = null;
			return null;
		}
		if (sp.type.startsWith("0")) {
			this.mapCanvas.selectSpace = sp.path;
		} else {
			this.mapCanvas.selectSpace = null;
		}
		SpaceResult s = new SpaceResult();
		s.type = sp.type;
		s.id = sp.index;
		s.name = sp.name;
		s.code = sp.num;
		s.floorIndex = sp.floorIndex;
		return s;
	}

	public boolean isEN() {
		return isEN;
	}

	public void setEN(boolean isEN) {
		this.isEN = isEN;
	}

	public MapPoi selectMapPOI(GeoPoint gp) {

		return selectMapPOI(gp, floor);
	}

	private MapPoi selectMapPOI(GeoPoint gp, int floor) {
		if (gp == null) {
			return null;
		}
		MapPoi mm = null;
		// POI hit boxes are stored in screen pixels, so the point is mapped through the matrix
		// first.
		PointF p = gp2px(gp);
		// mapPoiRect and mapPois are parallel lists: the rectangle at index i belongs to the POI
		// at index i. The first hit on the requested floor wins.
		for (int i = 0; i < this.mapPoiRect.size(); i++) {
			RectF commonRect = this.mapPoiRect.get(i);
			if (commonRect.contains(p.x, p.y)) {
				MapPoi mp = this.mapPois.get(i);
				if (mp.floorIndex != floor) {
					continue;
				}
				mm = mp;
				break;
			}
		}

		return mm;
	}

	public MapController getController() {
		return this.mapController;
	}

	public Overlay getMapOverlay() {
		return this.mapOverlay;
	}

	public float getZoomScale() {
		return MapUtils.getScale(matrix);
	}

	public int getZoom() {
		float s = MapUtils.getScale(matrix);
		// The matrix scale is turned into a zoom level and rounded to the nearest whole level.
		return Math.round(MapUtils.scaleToZoom(s));

	}

	public GeoPoint metersToGeoPoint(float dx, float dy) {
		// Map units are tenths of a metre: 2.5 m becomes 25.
		return new GeoPoint(dx * 10, dy * 10);
	}

	/**
	 * Input is in metres from the map's left edge x1 and measured upward; y is flipped against y2,
	 * so y = 0 maps to y2.
	 */
	public GeoPoint locPointToGeoPoint(float x, float y) {
		float dx = (x * 10 - this.mapData.x1);
		float dy = (this.mapData.y2 - y * 10);
		return new GeoPoint(dx, dy);
	}

	public int getFloor() {
		return floor;
	}

	public List<FloorResult> getFloors() {
		List<FloorResult> list = new ArrayList<FloorResult>();
		for (int i = 0; i < this.mapData.floors.size(); i++) {
			Floor f = this.mapData.floors.get(i);
			FloorResult fr = new FloorResult();
			// The index is cast to byte, so only its low 8 bits survive.
			fr.floorIndex = (byte) f.index;
			fr.floorName = f.name;
			list.add(fr);
		}
		// Sorted highest floor first; the byte indices are promoted to int, so the subtraction
		// cannot overflow.
		Collections.sort(list, new Comparator<FloorResult>() {
			@Override
			public int compare(FloorResult lhs, FloorResult rhs) {
				return rhs.floorIndex - lhs.floorIndex;
			}
		});

		return list;
	}

	public GeoPoint getMapCenter() {
		// Inverts the matrix at the middle of the canvas screen rectangle, so that rectangle must
		// already be set.
		GeoPoint gp = MapUtils.screenToGeo(matrix, this.mapCanvas.screen.width() / 2f,
				this.mapCanvas.screen.height() / 2f);
		return gp;
	}

	public float getMapRotation() {
		return MapUtils.getRotation(this.matrix);
	}

	public void refresh() {
		this.mapCanvas.redraw();

	}

	public GeoPoint px2gp(float x, float y) {
		return MapUtils.screenToGeo(matrix, x, y);
	}

	public PointF gp2px(GeoPoint gp) {
		return MapUtils.mapPoint(matrix, gp);
	}

	public SaleOverlay getSaleOverlay() {

		return this.saleOverlay;
	}

	public void setOnMapViewClickListener(OnMapViewClickListener listener) {
		this.onMapViewClickListener = listener;
	}

	public void setOnMapFloorChangeListener(OnMapFloorChangeListener listener) {
		this.onMapFloorChangeListener = listener;
	}

	/**
	 * Screen-space hit boxes and the POIs they belong to, kept at matching indices for
	 * selectMapPOI.
	 */
	List<RectF> mapPoiRect = new ArrayList<RectF>();
	List<MapPoi> mapPois = new ArrayList<MapPoi>();

	/**
	 * onPause and onResume are meant to be forwarded from the host's lifecycle so the sensors stop
	 * and restart with it.
	 */
	public void onPause() {
		stopSensor();
	}

	public void onResume() {
		startSensor();
	}

	public List<PoiResult> searchPOI(String keyword) {
		return searchPOI(null, keyword);
	}

	public List<PoiResult> searchPOI(String type, String keyword) {
		List<PoiResult> list = new ArrayList<PoiResult>();
		List<POI> pois = this.mapData.pois;

		for (POI poi : pois) {
			// A null or blank keyword matches every name and a null or blank type matches every
			// type; the name match is case-sensitive.
			if (((keyword == null || "".equals(keyword.trim())) || poi.name
					.contains(keyword))
					&& ((type == null || "".equals(type.trim())) || type
							.equals(poi.type))) {
				PoiResult poiResult = new PoiResult();
				// Every result is stamped with the current floor, not a floor taken from the POI.
				poiResult.floorIndex = floor;
				poiResult.name = poi.name;
				poiResult.type = poi.type;
				poiResult.gp = new GeoPoint(poi.x, poi.y);
				list.add(poiResult);
			}
		}
		return list;
	}

	public List<String> getPoiTypes(ArrayList<String> excludeList) {
		List<String> list = new ArrayList<String>();
		List<POI> pois = this.mapData.pois;
		for (POI poi : pois) {
			// Each type once; a null exclusion list leaves none out.
			if (excludeList == null || !excludeList.contains(poi.type)) {
				if (!list.contains(poi.type)) {
					list.add(poi.type);
				}

			}
		}

		return list;
	}

	public List<Map<String, Object>> searchSpaceWithKey(String key) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Space space : mapData.spaceAll) {
			// Null or blank keys match every space; otherwise the name match ignores case.
			if (((key == null || "".equals(key.trim())) || space.name
					.toLowerCase().contains(key.toLowerCase()))) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("spaceName", space.name);
				map.put("x", space.cx);
				map.put("y", space.cy);
				list.add(map);
			}
		}
		return list;
	}

	public List<PoiResult> searchSpaceWithNum(String key) {
		List<PoiResult> list = new ArrayList<PoiResult>();
		for (Space space : mapData.spaceAll) {
			// Key must not be null; an empty key matches every space, because contains("") is
			// true.
			if (space.num.toLowerCase().contains(key.toLowerCase())) {
				PoiResult poiResult = new PoiResult();
				poiResult.floorIndex = space.floorIndex;
				poiResult.name = space.name;
				poiResult.type = space.type;
				poiResult.gp = new GeoPoint(space.cx, space.cy);
				list.add(poiResult);
			}
		}
		return list;
	}

	public void setInnerPoiSize(InnerPoiSize poiSize) {
		mapCanvas.setInnerPoiSize(poiSize.value);
	}

	/**
	 * Local coordinates become longitude and latitude for the floor, then Mercator coordinates,
	 * which are shifted by fixed offsets, with y flipped, into map units.
	 */
	public GeoPoint tdLonLatToGeoPoint(double locx, double locy, int floor) {

		// 本地坐标转经纬度
		double[] ll = convertLonLat(locx, locy, floor);

		// 经纬度转墨卡托坐标，再偏移为地图坐标
		ll = lonLatToMercator(ll[0], ll[1]);
		return new GeoPoint((float) (ll[0] - 133821643), (float) (35360912 - ll[1]));

	}

	private double[] lonLatToMercator(double lon, double lat) {
		final double x0 = 20037508.34;
		double x, y;
		// Dividing by 18 instead of 180 gives ten times the standard spherical Mercator value,
		// matching the ten-units-per-metre scale.
		x = lon * x0 / 18;
		y = Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180);
		y = y * x0 / 18;
		return new double[] { x, y };
	}

	private double[] convertLonLat(double locx, double locy, int floor) {
		// One row of corner coordinates per floor, so floor must be -1 or between 0 and 6.
		double[] llons = { 120.214184, 120.214197, 120.214170, 120.214176, 120.214181, 120.214158, 120.214158 };
		double[] llats = { 30.252812, 30.252770, 30.252810, 30.252815, 30.252809, 30.252771, 30.252771 };
		double[] rlons = { 120.216741, 120.216758, 120.216741, 120.216742, 120.216734, 120.216693, 120.216693 };
		double[] rlats = { 30.250787, 30.250823, 30.250778, 30.250785, 30.250780, 30.250799, 30.250799 };
		int index = -99;
		// Floor -1 shares row 0; every other floor is used directly as the row index.
		if (-1 == floor) {
			index = 0;
		} else {
			index = floor;
		}
		double llon = llons[index];
		double llat = llats[index];
		double rlon = rlons[index];
		double rlat = rlats[index];
		double dlon = rlon - llon;
		double dlat = llat - rlat;
		// Moves linearly from the first corner toward the second in proportion to locx and locy;
		// locx = 0 and locy = 0 return the first corner unchanged.
		double nlon = llon + dlon / 1422 * 5 * locx;
		double nlat = llat - dlat / 1278 * 5 * locy;

		Log.i(TAG, nlon + " " + nlat);

		return new double[] { nlon, nlat };
	}

	/**
	 * Also remembered for startSensor, so onResume restarts the sensors only while location is
	 * enabled.
	 */
	public void enableLocation(boolean enable) {
		this.enableLocation = enable;
		if (enable) {
			sensorCalculator.start();
		} else {
			sensorCalculator.stop();
		}
	}

	public void startSensor() {
		if (this.enableLocation) {
			sensorCalculator.start();
		}
	}

	/**
	 * Stops the sensors whatever enableLocation is, unlike startSensor.
	 */
	public void stopSensor() {
		sensorCalculator.stop();
	}

	public boolean isEnableLocation() {
		return enableLocation;
	}

	public void showLocation(WayPoint wp) {
		this.locationOverlay.showLocation(wp);
	}

	public void clearLocation() {
		// Redraws at once so the cleared marker disappears without waiting for another change.
		this.locationOverlay.clearLocation();
		this.refresh();
	}

	public void setOnMapViewDragListener(OnMapViewDragListener listener) {
		this.onMapViewDragListener = listener;
	}

	public void setShowCodeState(boolean showCodeState) {
		this.showCodeState = showCodeState;
	}

	public boolean isShowCodeState() {
		return showCodeState;
	}
}
