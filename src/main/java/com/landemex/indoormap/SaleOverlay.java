/*
 * Builds the coloured sale regions and the selection highlight drawn over the indoor map. setData
 * stores the list, builds renderList once from the map's own spaces, then starts a worker thread.
 * On that thread, compute merges the rectangles of the spaces named in each item into one polygon
 * and Path. It then posts to the view so that udList, selectList and poiPoints are replaced
 * together and the listener is told. During drawing, generateSpacePath keeps the regions on the
 * current floor that overlap the screen, groups their paths by state into coloured SaleZones, and
 * builds selectPath from selectList. insertOrCancel and clearSelectOverlay change the selection,
 * and getSelectedSpace reads it.
 */
package com.landemex.indoormap;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.landemex.indoormap.result.SpaceResult;
import com.seisw.util.geom.Poly;
import com.seisw.util.geom.PolyDefault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SaleOverlay {

    /**
     * Keeps the exact list object passed to setData, so the posted result can later be compared by
     * identity with the latest this.datas.
     */
    private class ComputeRunnable implements Runnable {
        private final List<SaleOverlayData> datas;

        ComputeRunnable(List<SaleOverlayData> datas) {
            this.datas = datas;
        }

        @Override
        public void run() {
            compute(datas);
        }
    }

    /**
     * One drawable region, built either from a SaleOverlayData in compute or from a map Space in
     * initRenderList, where code and codes are empty strings. The bounds and centre are map
     * coordinates that generateSpacePath turns into pixels with gp2px. Each rect field holds the
     * measured bounds of its text and stays null when that text is blank.
     */
    class UnionData {
        String textTop;
        String textCenterTop;
        String textCenterBottom;
        String textBottom;
        String state;
        String code;
        String codes;
        int floorIndex;
        int cx;
        int cy;
        int minx;
        int miny;
        int maxx;
        int maxy;
        /**
         * 1 makes compute() add a waypoint at the centre.
         */
        int flag;
        long id;
        Rect rectTop;
        Rect rectBottom;
        Rect rectCenterTop;
        Rect rectCenterBottom;

        Path path;
        /**
         * Merged outline from compute; path is traced from its vertices.
         */
        Poly poly;
    }

    /**
     * The list passed in is the poiPoints field itself, which is cleared and refilled when the
     * next result is applied.
     */
    public interface OnSetDataCompleteListener{
        void onComplete(List<WayPoint> points);
    }

    /**
     * All visible regions that share one state, merged into a single path, with the fill colour
     * looked up in colorMap.
     */
    class SaleZone {
        Path path;
        int color;
    }

    private OnSetDataCompleteListener onSetDataCompleteListener;
    private MapView mapView;
    Path spacePath;
    Paint paint;
    Paint walkPaint;
    Paint machinePaint;
    Paint exportPaint;
    Paint zonePaint;
    Paint textTopPaint;
    Paint textCenterPaint;
    Paint textBottomPaint;
    Path selectPath;
    Paint selectPaint;
    /**
     * Created once and then cleared and refilled on every generateSpacePath call.
     */
    List<SaleZone> zones;
    private List<SaleOverlayData> datas;
    /**
     * Regions from the last applied compute result; only replaced on the view's thread.
     */
    List<UnionData> udList = new ArrayList<>();
    /**
     * Currently selected regions, toggled by insertOrCancel and matched again against each new
     * data set in compute's posted Runnable.
     */
    List<UnionData> selectList;
    /**
     * Stays null until the first setData and is built only once after that.
     */
    List<UnionData> renderList = null;
    List<WayPoint> poiPoints = new ArrayList<>();
    Intercept intercept;

    /**
     * Maps a state code to an ARGB colour int.
     */
    Map<String, Integer> colorMap = new HashMap<>();

    /**
     * Every text size goes through dip2px. textCenterPaint reads mapView.textSize only at this
     * point.
     */
    SaleOverlay(MapView mapView) {
        this.mapView = mapView;
        selectList = new ArrayList<>();

        initColor();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        selectPaint = new Paint();
        selectPaint.setAntiAlias(true);
        selectPaint.setStyle(Paint.Style.FILL);
        selectPaint.setColor(Color.RED);
        selectPaint.setAlpha(128);

        walkPaint = new Paint();
        walkPaint.setAntiAlias(true);
        walkPaint.setColor(Color.BLACK);
        walkPaint.setTextSize(MapUtils.dip2px(mapView.getContext(), 25));
        walkPaint.setTypeface(Typeface.DEFAULT_BOLD);
        walkPaint.setTextAlign(Paint.Align.CENTER);

        machinePaint = new Paint();
        machinePaint.setAntiAlias(true);
        machinePaint.setColor(Color.parseColor("#ff3300cc"));
        machinePaint.setTextSize(MapUtils.dip2px(mapView.getContext(), 15));
        machinePaint.setTypeface(Typeface.DEFAULT_BOLD);
        machinePaint.setTextAlign(Paint.Align.CENTER);

        zonePaint = new Paint();
        zonePaint.setAntiAlias(true);
        zonePaint.setColor(Color.BLACK);
        zonePaint.setTextSize(MapUtils.dip2px(mapView.getContext(), 15));
        zonePaint.setTypeface(Typeface.DEFAULT_BOLD);
        zonePaint.setTextAlign(Paint.Align.CENTER);

        exportPaint = new Paint();
        exportPaint.setAntiAlias(true);
        exportPaint.setColor(Color.parseColor("#fffe70b7"));
        exportPaint.setTextSize(MapUtils.dip2px(mapView.getContext(), 20));
        exportPaint.setTypeface(Typeface.DEFAULT_BOLD);
        exportPaint.setTextAlign(Paint.Align.CENTER);

        textTopPaint = new Paint();
        textTopPaint.setAntiAlias(true);
        textTopPaint.setTextSize(MapUtils.dip2px(mapView.getContext(), 12));
        textTopPaint.setColor(Color.BLACK);

        textCenterPaint = new Paint();
        textCenterPaint.setAntiAlias(true);
        textCenterPaint.setTextSize(MapUtils.dip2px(mapView.getContext(), this.mapView.textSize));
        textCenterPaint.setColor(Color.BLACK);

        textBottomPaint = new Paint();
        textBottomPaint.setAntiAlias(true);
        textBottomPaint.setTextSize(MapUtils.dip2px(mapView.getContext(), 14));
        textBottomPaint.setColor(Color.BLACK);
        textBottomPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }



    private void initColor(){
        // Keys are matched against UnionData.state in generateSpacePath. Long.valueOf is used
        // because values above 0x7FFFFFFF overflow Integer.parseInt; intValue keeps the same 32
        // bits.
        colorMap.put("2001", Long.valueOf("FF8CBD57",16).intValue());
        colorMap.put("2002", Long.valueOf("FFB5B5FF",16).intValue());
        colorMap.put("2003", Long.valueOf("FFFF8FC7",16).intValue());
        colorMap.put("2005", Long.valueOf("FFFFBF00",16).intValue());
        colorMap.put("2006", Long.valueOf("FF76A2E4",16).intValue());
        colorMap.put("2007", Long.valueOf("FF88A8D8",16).intValue());
        colorMap.put("200101", Long.valueOf("FFFFFFFF",16).intValue());
        colorMap.put("200102", Long.valueOf("FFC7C7C7",16).intValue());
        colorMap.put("7100", Long.valueOf("FFff8fc7",16).intValue());
    }


    /**
     * The color is expected as RRGGBB hex, and the "FF" prefix makes it opaque: "00FF00" becomes
     * 0xFF00FF00. Given eight digits, "80123456" becomes "FF80123456", and intValue keeps the low
     * 32 bits, 0x80123456, so the caller's alpha wins. Text that is not hex throws
     * NumberFormatException. An existing code is overwritten.
     */
    public void putColor(String code,String color){
        colorMap.put(code,Long.valueOf("FF"+color,16).intValue());
    }

    /**
     * Rebuilds spacePath, zones and selectPath for the current floor and screen, and returns the
     * overlay regions to draw. udList entries come before renderList entries in that list.
     */
    List<UnionData> generateSpacePath(Matrix m) {

        // Copying floorPath keeps the space paths added below out of the map's own floor path.
        spacePath = new Path(mapView.mapData.floorPath);
        RectF r = new RectF(mapView.mapCanvas.screen);
        int count;
        List<UnionData> drawSpaces = new ArrayList<>();
        List<UnionData> filtSpaces = new ArrayList<>();
        filtSpaces.addAll(udList);
        if (renderList != null) {
            filtSpaces.addAll(renderList);
        }
        for (UnionData space : filtSpaces) {
            if (space.floorIndex == mapView.getFloor()) {
                PointF pt1 = mapView.gp2px(new GeoPoint(space.minx, space.miny));
                PointF pt2 = mapView.gp2px(new GeoPoint(space.maxx, space.maxy));

                // The corners are normalised because the converted points can come out in either
                // order, while RectF.intersects expects left <= right and top <= bottom.
                RectF r2 = new RectF(Math.min(pt1.x, pt2.x), Math.min(pt1.y, pt2.y), Math.max(pt1.x, pt2.x), Math.max(pt1.y, pt2.y));

                if (RectF.intersects(r2, r)) {
                    drawSpaces.add(space);
                }
            }
        }
        Map<String, Path> zonePaths = new HashMap<>();
        count = drawSpaces.size();
        for (int i = 0; i < count; i++) {
            UnionData space = drawSpaces.get(i);
            spacePath.addPath(space.path);
            // Regions with state "9991" still join spacePath but get no coloured zone.
            if(!"9991".equals(space.state)) {
                // Paths are grouped by state: three visible regions with states "2001", "2001" and
                // "2002" give two zone paths.
                if (!zonePaths.containsKey(space.state)) {
                    zonePaths.put(space.state, new Path());
                }
                zonePaths.get(space.state).addPath(space.path);
            }
        }
        if (zones == null){
            zones = new ArrayList<>();
        }else {
            zones.clear();
        }
        Set<Map.Entry<String,Path>> zoneset = zonePaths.entrySet();
        for (Map.Entry<String,Path> zonep : zoneset){
            SaleZone zone = new SaleZone();
            zone.path = zonep.getValue();
            // A state with no colorMap entry, including any map space type not listed there, is
            // filled white.
            if(colorMap.containsKey(zonep.getKey())) {
                zone.color = colorMap.get(zonep.getKey());
            }else{
                zone.color = Color.WHITE;
            }
            zones.add(zone);
        }

        // The same floor and screen test is used here, so selections on other floors or off screen
        // are left out.
        selectPath = new Path();
        for (UnionData space : selectList) {
            if (space.floorIndex == mapView.getFloor()) {
                PointF pt1 = mapView.gp2px(new GeoPoint(space.minx, space.miny));
                PointF pt2 = mapView.gp2px(new GeoPoint(space.maxx, space.maxy));

                RectF r2 = new RectF(Math.min(pt1.x, pt2.x), Math.min(pt1.y, pt2.y), Math.max(pt1.x, pt2.x), Math.max(pt1.y, pt2.y));

                if (RectF.intersects(r2, r)) {
                    selectPath.addPath(space.path);
                }
            }
        }

        return drawSpaces;
    }

    /**
     * Each call starts a new worker thread on these datas; only the last call's result is kept.
     */
    public void setData(List<SaleOverlayData> datas){
        // this.datas is assigned before the thread starts, so the posted check in compute can
        // recognise the latest call.
        this.datas = datas;
        // Runs on the calling thread before the worker starts, so renderList already exists when
        // the result is applied.
        initRenderList();
        new Thread(new ComputeRunnable(datas)).start();
    }

    void initRenderList(){
        if (renderList == null) {
            renderList = new ArrayList<>();

            List<Space> spaces = mapView.mapData.spaceAll;
            for (Space space : spaces) {
                // 可以显示的块
                if ((!MapUtils.isBlank(space.type) && !space.type.startsWith("8")) || "8100".equals(space.type)) {

                    UnionData ud = new UnionData();
                    // Empty strings rather than null let filterSelectData compare these entries
                    // with equals.
                    ud.code = "";
                    ud.codes = "";
                    ud.floorIndex = space.floorIndex;
                    ud.cx = space.cx;
                    ud.cy = space.cy;
                    ud.minx = space.minx;
                    ud.miny = space.miny;
                    ud.maxx = space.maxx;
                    ud.maxy = space.maxy;
                    ud.path = space.path;
                    ud.state = space.type;
                    ud.textCenterTop = space.name;

                    renderList.add(ud);
                }
            }
        }
    }

    /**
     * Returns the first selected region whose code and codes strings both equal those of ud, or
     * null.
     */
    private UnionData filterSelectData(UnionData ud){
        for (int i=0;i < selectList.size(); i++) {
            UnionData d = selectList.get(i);
            if(d.code.equals(ud.code)&&d.codes.equals(ud.codes)){
                return d;
            }
        }
        return null;
    }

    public void clearSelectOverlay(){
        selectList.clear();
        mapView.refresh();
    }

    /**
     * Toggles a selection, matching on floor and centre point rather than on code. Returning right
     * after remove means the iterator is never advanced once the list has changed.
     */
    void insertOrCancel(UnionData ud){
        Iterator<UnionData> iterator = selectList.iterator();
        while (iterator.hasNext()){
            UnionData d = iterator.next();
            if(d.floorIndex==ud.floorIndex&&
                    d.cx ==ud.cx&&
                    d.cy==ud.cy
                    ){
                selectList.remove(d);
                return;
            }
        }
        selectList.add(ud);
    }

    /**
     * Runs on a worker thread and fills only local lists. Old selections are matched and the shared
     * lists replaced on the UI thread in the posted Runnable.
     */
    private void compute(final List<SaleOverlayData> datas){
            // These lists are local, so nothing shared changes until the posted Runnable applies
            // them.
            final List<UnionData> list = new ArrayList<>();
        final List<UnionData> temList = new ArrayList<>();
        final List<UnionData> all = new ArrayList<>();
        final List<WayPoint> tempPoiList = new ArrayList<>();
        if(!MapUtils.isBlank(datas)){
            for (SaleOverlayData od :datas){
                UnionData ud = new UnionData();
                ud.code = od.code;
                ud.codes = od.codes;
                ud.id = od.id;
                ud.state = od.state;
                ud.textBottom = od.textBottom;
                ud.textCenterBottom= od.textCenterBottom;
                ud.textCenterTop = od.textCenterTop;
                ud.textTop = od.textTop;
                ud.floorIndex = od.floor;
                ud.flag = od.flag;
                // Text bounds are measured here with the same paints used for drawing.
                if(!MapUtils.isBlank(ud.textTop)){
                    ud.rectTop = new Rect();
                    textTopPaint.getTextBounds(ud.textTop,0,ud.textTop.length(),ud.rectTop);
                }

                if(!MapUtils.isBlank(ud.textBottom)){
                    ud.rectBottom = new Rect();
                    textBottomPaint.getTextBounds(ud.textBottom,0,ud.textBottom.length(),ud.rectBottom);
                }

                if(!MapUtils.isBlank(ud.textCenterTop)){
                    ud.rectCenterTop = new Rect();
                    textCenterPaint.getTextBounds(ud.textCenterTop,0,ud.textCenterTop.length(),ud.rectCenterTop);
                }

                if(!MapUtils.isBlank(ud.textCenterBottom)){
                    ud.rectCenterBottom = new Rect();
                    textCenterPaint.getTextBounds(ud.textCenterBottom,0,ud.textCenterBottom.length(),ud.rectCenterBottom);
                }
                // Every item goes into all, even when none of its codes match a space, so it can
                // still be matched to an earlier selection.
                all.add(ud);

                List<Space> spaceList = new ArrayList<>();
                // For example, codes "A1,A2" look up the spaces named A1 and A2. Names with no
                // matching space are skipped.
                for (String codeName : ud.codes.split(",")){
                    Space space = findSpaceByName(codeName);
                    if(space!=null) {
                        spaceList.add(space);
                    }
                }
                // Items with no matching space get no path and are not added to list, so they are
                // never drawn.
                if(spaceList.size()>0) {
                    int minx = Integer.MAX_VALUE,
                            miny = Integer.MAX_VALUE,
                            maxx = Integer.MIN_VALUE,
                            maxy = Integer.MIN_VALUE;
                    Poly p = null;
                    for (Space space : spaceList) {
                        int cminx = Math.min(space.minx, space.maxx);
                        int cminy = Math.min(space.miny, space.maxy);
                        int cmaxx = Math.max(space.minx, space.maxx);
                        int cmaxy = Math.max(space.miny, space.maxy);
                        minx = Math.min(minx, cminx);
                        miny = Math.min(miny, cminy);
                        maxx = Math.max(maxx, cmaxx);
                        maxy = Math.max(maxy, cmaxy);
                        // Each space becomes a closed rectangle of five points, starting and
                        // ending at the minimum corner.
                        Poly p1 = new PolyDefault();
                        p1.add(cminx, cminy);
                        p1.add(cminx, cmaxy);
                        p1.add(cmaxx, cmaxy);
                        p1.add(cmaxx, cminy);
                        p1.add(cminx, cminy);
                        if (p == null) {
                            p = p1;
                        } else {
                            // Each rectangle is unioned into the result in turn, so touching or
                            // overlapping spaces merge into one outline.
                            p = p.union(p1);
                        }
                    }
                    // Repeats the first vertex so the traced path returns to its start.
                    p.add(p.getX(0), p.getY(0));
                    ud.minx = minx;
                    ud.miny = miny;
                    ud.maxx = maxx;
                    ud.maxy = maxy;
                    // The centre of the combined bounds uses integer division: minx 100 and maxx
                    // 301 give cx 200.
                    ud.cx = (minx + maxx) / 2;
                    ud.cy = (miny + maxy) / 2;

                    if(ud.flag==1){
                        tempPoiList.add(new WayPoint(ud.cx,ud.cy,ud.floorIndex));
                    }

                    Path path = new Path();
                    ud.poly = p;
                    // The path starts at vertex 0 and draws a line to each following vertex in
                    // order.
                    int points = p.getNumPoints();
                    path.moveTo((float)p.getX(0),(float)p.getY(0));
                    for (int i = 1; i < points ; i ++){
                        path.lineTo((float)p.getX(i),(float)p.getY(i));
                    }
                    ud.path = path;
                    list.add(ud);
                }
            }
        }


        // View.post runs this on the UI thread, where the shared lists are read during drawing.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                // If setData was called again before this ran, the result is stale and is dropped.
                // For example, after setData(A) and then setData(B), A's Runnable sees A != B and
                // returns.
                if (datas != SaleOverlay.this.datas) {
                    return;
                }
                udList.clear();
                udList.addAll(list);
                // An old selection survives only if a new item matches its code and codes. The old
                // object is kept with the new state copied in, and the contains check stops two
                // matching items from adding it twice.
                for (UnionData ud : all) {
                    UnionData d = filterSelectData(ud);
                    if(d!=null){
                        if(!temList.contains(d)) {
                            d.state = ud.state;
                            temList.add(d);
                        }
                    }
                }
                selectList.clear();
                selectList.addAll(temList);
                poiPoints.clear();
                poiPoints.addAll(tempPoiList);
                mapView.refresh();
                // The listener runs after refresh has been requested, with the new waypoints.
                if(onSetDataCompleteListener!=null){
                    onSetDataCompleteListener.onComplete(poiPoints);
                }
            }
        });

    }

    public void setOnSetDataCompleteListener(OnSetDataCompleteListener onSetDataCompleteListener) {
        this.onSetDataCompleteListener = onSetDataCompleteListener;
    }

    /**
     * Scans spaceAll in a straight line and returns the first space whose name equals name. A
     * blank name or no match gives null.
     */
    private Space findSpaceByName(String name) {
        Space result = null;


        for (Space space : mapView.mapData.spaceAll) {
            if (MapUtils.isBlank(name))
                break;
            if (name.equals(space.name)) {
                result = space;
                break;
            }
        }

        return result;
    }

    /**
     * Merges the rectangles of the named spaces the same way compute does, and returns true only
     * when the union reports exactly one inner polygon.
     */
    public boolean checkCodes(String[] codes){
        int minx = Integer.MAX_VALUE,
                miny = Integer.MAX_VALUE,
                maxx = 0,
                maxy = 0;
        Poly p = null;
        for (String code : codes){
            Space space = findSpaceByName(code);
            minx = Math.min(space.minx, space.maxx);
            miny = Math.min(space.miny, space.maxy);
            maxx = Math.max(space.minx, space.maxx);
            maxy = Math.max(space.miny, space.maxy);
            Poly p1 = new PolyDefault();
            p1.add(minx, miny);
            p1.add(minx, maxy);
            p1.add(maxx, maxy);
            p1.add(maxx, miny);
            p1.add(minx, miny);
            if (p == null) {
                p = p1;
            } else {
                p = p.union(p1);
            }
        }
        if(p.getNumInnerPoly()==1){
            return true;
        }
        return false;
    }

    /**
     * Maps each selection to a SpaceResult: name carries the codes string, type carries state, and
     * datas holds id, dname (textCenterTop) and denname (textCenterBottom). Entries taken from
     * renderList have empty code and name and an id of 0.
     */
    public List<SpaceResult> getSelectedSpace() {
        List<SpaceResult> list = new ArrayList<>();
        for (UnionData ud : selectList) {
            SpaceResult space = new SpaceResult();
            space.code = ud.code;
            space.name = ud.codes;
            space.type = ud.state;
            space.floorIndex = ud.floorIndex;
            space.datas = new HashMap<>();
            space.datas.put("id", ud.id);
            space.datas.put("dname", ud.textCenterTop);
            space.datas.put("denname", ud.textCenterBottom);

            list.add(space);
        }

        return list;
    }

    public void setIntercept(Intercept intercept) {
        this.intercept = intercept;
    }

    public interface Intercept {
        boolean interceptSelect(SpaceResult sr);
    }
}
