/*
 * Renders a tiled, zoomable map on a SurfaceView by composing each frame in an off-screen buffer
 * bitmap and copying it to the surface. doUpdate turns the center point, level and zoom into a
 * top-left map offset, then draws tiles from MapManager, POI icons and the location markers into
 * the buffer and posts it. While a finger drags or two fingers pinch, moveDraw and zoomDraw only
 * translate or scale the last buffer; on release handleTouchEvent moves the center or calls
 * checkZoom and then redraws. setMapData has to run before any drawing or touch handling, because
 * it creates the MapManager and registers the surface callback that allocates the buffer. Taps are
 * hit-tested against POI icons, and the PoiListener is told to show, move or hide a popup view
 * whose tag holds the selected POI.
 */
package com.tc.sg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.tc.TCData;
import com.tc.TCUtil;
import com.tc.sg.SGData.MapData;
import com.tc.sg.SGData.MapData.GpsPoint;
import com.tc.sg.SGData.MapData.MapPoint;
import com.tc.sg.SGData.MapData.ScreenPoint;
import com.tc.sg.SGData.PoiData;
import com.tc.sg.SGData.PoiData.PoiPoint;
import com.tc.sg.SGData.SiteData.RouteData;
import com.tc.sg.SGData.SiteType;

import java.util.Collections;
import java.util.Comparator;

public class ImageMapView extends SurfaceView {
    
    private static final String TAG = ImageMapView.class.getSimpleName();
    
    protected static int BUFFER_WIDTH_OFFSET;
    protected static int BUFFER_HEIGHT_OFFSET;
    
    /**
     * Obtained and given the surface callback in setMapData; it is null before then.
     */
    private SurfaceHolder surfaceHolder;
    private Context context;
    /**
     * Reused for every tile in doUpdate: src is the slice of the tile bitmap in tile pixels, and
     * dst is where that slice lands on screen.
     */
    private Rect src = new Rect();
    private Rect dst = new Rect();
    /**
     * Reused by moveDraw and zoomDraw for the translate or scale that previews a gesture from the
     * buffer.
     */
    private Matrix matrix = new Matrix();
    /**
     * Last touch position in screen pixels, set on ACTION_DOWN and ACTION_UP; it is the drag
     * origin and the point handleSingleTap tests.
     */
    private int x, y;
    /**
     * Finger positions recorded when the second pointer goes down; they are the baseline distance
     * for the pinch ratio.
     */
    private int x0, y0, x1, y1;
    /**
     * Gesture mode: 1 after a single-finger down, 2 after a second pointer joins; drag handling
     * only runs while it is 1.
     */
    private int pointerCount;
    /**
     * -1 means no fling since the last down; otherwise onFling's projected end point, which
     * ACTION_UP uses in place of the finger position.
     */
    private int flingX, flingY;
    
    private PoiListener poiListener;
    private View popView;
    
    /**
     * Map size from mapData; levelToMapWidth and levelToMapHeight divide it by 2^level to get the
     * size at the current level.
     */
    public int MAX_LEVEL_MAP_WIDTH, MAX_LEVEL_MAP_HEIGHT;
    /**
     * Starts as the map size in setMapData and is only ever lowered to the surface size in
     * surfaceChanged, so it ends as the smaller of the two.
     */
    public int SCREEN_WIDTH, SCREEN_HEIGHT;
    public int MAX_LEVEL_INDEX, MIN_LEVEL_INDEX;
    /**
     * Offset from an icon's top-left corner to its anchor; icons are drawn at the anchor's screen
     * point minus these.
     */
    public int POI_POINT_X, POI_POINT_Y;
    public int MYSELF_POINT_X, MYSELF_POINT_Y;
    /**
     * Size of the tap box that starts at a POI icon's top-left corner.
     */
    public int POI_TOUCH_WEIGH, POI_TOUCH_HIGHT;
    
    /**
     * Frame buffer of surface size, rebuilt on every surfaceChanged; doUpdate composes into it and
     * gesture previews transform it.
     */
    private Bitmap bufferBitmap;
    private Canvas bufferCanvas = new Canvas();
    private Paint canvasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    /**
     * Null when no route is set; otherwise the route's POIs, sorted by setRoute.
     */
    public PoiData ROUTE;
    
    /**
     * Map coordinates of the screen center at the current level; checkLtMapX and checkLtMapY may
     * pull it back inside the map.
     */
    private MapPoint centerMapPoint = new MapPoint();
    
    private MapData.GpsPoint gpsPoint;
    
    private MapPoint mapPoint;
    
    private MapManager mapManager;
    
    private GestureDetector gestureDetector;
    
    /**
     * When true, doUpdate skips popViewMove; a tap sets it, and drags, pinches, zooms and update
     * calls clear it.
     */
    boolean singleTap;
    
    private int level;
    /**
     * Scale from map pixels at the current level to screen pixels; checkZoom keeps it between 0.5
     * and 2 except where it clamps at the end levels.
     */
    private float zoom;
    /**
     * Both are 1, so at MIN_LEVEL_INDEX zoom cannot go above 1 and at MAX_LEVEL_INDEX it cannot go
     * below 1.
     */
    private float MIN_ZOOM = 1f;
    private float MAX_ZOOM = 1f;
    
    private int TILE_WIDTH, TILE_HEIGHT;
    
    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
        public void surfaceCreated(SurfaceHolder holder) {

        }
        // The screen size shrinks to the surface if needed, and the buffer is recreated at the
        // full surface size before the first full draw.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (SCREEN_WIDTH > width) SCREEN_WIDTH = width;
            if (SCREEN_HEIGHT > height) SCREEN_HEIGHT = height;
            TCUtil.recycleBitmap(bufferBitmap);
            bufferBitmap = SGUtil.createBitmap(width, height);
            bufferCanvas.setBitmap(bufferBitmap);
            doUpdate();
        }
    };
    
    /**
     * Moves zoom factors of 2 into the level: above 2 steps to level - 1 with half the zoom, below
     * 0.5 to level + 1 with double. Example: level 3, zoom 3 gives level 2, zoom 1.5. Example:
     * level 2, zoom 0.4 gives level 3, zoom 0.8; if MAX_LEVEL_INDEX is 2, zoom becomes 0.8 / 2 =
     * 0.4 at level 2 and is then raised to MIN_ZOOM 1.
     */
    private void checkZoom(int level, float zoom) {
        if (zoom > 2) {
            checkZoom(level - 1, zoom / 2);
        } else if (zoom < .5) {
            checkZoom(level + 1, zoom * 2);
        } else {
            if (level < MIN_LEVEL_INDEX) {
                zoom *= Math.pow(2, -level);
                level = MIN_LEVEL_INDEX;
            } else if (level > MAX_LEVEL_INDEX) {
                zoom /= Math.pow(2, level - MAX_LEVEL_INDEX);
                level = MAX_LEVEL_INDEX;
            }
            
            if (level == MIN_LEVEL_INDEX && zoom > MAX_ZOOM) zoom = MAX_ZOOM;
            if (level == MAX_LEVEL_INDEX && zoom < MIN_ZOOM) zoom = MIN_ZOOM;
            // centerMapPoint is told the old level through restore and the new one through level,
            // but only when the level actually changes.
            if (this.level != level) {
                centerMapPoint.restore(this.level);
                centerMapPoint.level(level);
                this.level = level;
            }
            this.zoom = zoom;
        }
    }
    
    private double distance(int x0, int y0, int x1, int y1){
        return Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }
    
    private void doMove(int x, int y) {
        moveDraw(x, y);
    }
    
    /**
     * Full redraw: tiles, route and map POIs, location markers, posting to the surface, then the
     * popup update.
     */
    private void doUpdate() {
        // These calls may move centerMapPoint back inside the map, so they run before any screen
        // position is derived.
        int mapOffsetX = checkLtMapX();
        int mapOffsetY = checkLtMapY();
        
        int xMapIndex = getXMapIndex(mapOffsetX);
        int yMapIndex = getYMapIndex(mapOffsetY);
        
        int mapX = mapOffsetX;
        int mapY;
        
        int width = 0;
        int mapWidth = 0;
        
        // Screen pixels still to fill; both loops stop at 4 or fewer, so a strip of up to 4 px on
        // the right or bottom can stay gray.
        int restScreenWidth = SCREEN_WIDTH;
        int restScreenHeight;
        
        int tempYMapIndex;
        
        Bitmap bitmap;
        MapPoint point;
        
        bufferCanvas.drawColor(Color.LTGRAY);
        
        // Tile the screen column by column, starting from the visible top-left map position
        while (restScreenWidth > 4) {
            Log.i(TAG, "restScreenWidth " + restScreenWidth);
            restScreenHeight = SCREEN_HEIGHT;
            mapY = mapOffsetY;
            tempYMapIndex = yMapIndex;
            while (restScreenHeight > 4) {
                Log.i(TAG, "restScreenHeight " + restScreenHeight);
                
                Log.i(TAG, "xMapIndex : " + xMapIndex + " tempYMapIndex : " + tempYMapIndex);
                // A null tile is requested a second time before use.
                bitmap = mapManager.getTile(level, xMapIndex, tempYMapIndex);
                if (bitmap == null) {
                    bitmap = mapManager.getTile(level, xMapIndex, tempYMapIndex);
                }
                
                // Only the first tile in each row and column has a nonzero offset, since mapX and
                // mapY then advance to tile boundaries. Example: mapOffsetX 700 with 256 px tiles
                // gives index 2 and offset 188, so the first column shows 68 map pixels and mapX
                // becomes 768.
                int xMapOffset = getXMapOffset(mapX);
                int yMapOffset = getYMapOffset(mapY);
                
                // Taken from the bitmap's real size, so the slice is the rest of the tile from the
                // offset.
                mapWidth = bitmap.getWidth() - xMapOffset;
                int mapHeight = bitmap.getHeight() - yMapOffset;
                
                src.left = xMapOffset;
                src.top = yMapOffset;
                src.right = src.left + mapWidth;
                src.bottom = src.top + mapHeight;
                
                // The slice's screen size is truncated to whole pixels, and the next tile starts
                // where this one ends.
                width = zoomToScreenWidth(mapWidth);
                int height = zoomToScreenHeight(mapHeight);
                
                dst.left = SCREEN_WIDTH - restScreenWidth;
                dst.top = SCREEN_HEIGHT - restScreenHeight;
                dst.right = dst.left + width;
                dst.bottom = dst.top + height;
                
                bufferCanvas.drawBitmap(bitmap, src, dst, canvasPaint);
                restScreenHeight -= height;
                mapY += mapHeight;
                tempYMapIndex++;
            }
            
            // Each column advances by the width of its last tile, since every tile in a column has
            // the same width.
            restScreenWidth -= width;
            mapX += mapWidth;
            xMapIndex++;
            
        }
        
        // With a route, route POIs are drawn with route icons, then the other POIs except type
        // "attract". Strict bounds skip icons whose anchor sits exactly on a screen edge. As
        // without a route, POIs with no matching site type are drawn too.
        if (ROUTE != null) {
            for (PoiData.PoiPoint poi : ROUTE.poiPoints) {
                SiteType siteType = getSiteType(poi.type);
                if (siteType == null || siteType.isCheck) {
                    point = mapManager.getByLevel(poi.mapPoint, level);
                    int x = point.x - mapOffsetX;
                    int y = point.y - mapOffsetY;
                    x = zoomToScreenWidth(x);
                    y = zoomToScreenHeight(y);
                    
                    // Strict bounds: an icon whose anchor lies exactly on a screen edge is not
                    // drawn.
                    if (x > 0 && x < SCREEN_WIDTH && y > 0 && y < SCREEN_HEIGHT) {
                        Bitmap poiBitmap = mapManager.getRoutePoi(ROUTE, poi);
                        bufferCanvas.drawBitmap(poiBitmap, x - POI_POINT_X, y - POI_POINT_Y, canvasPaint);
                    }
                }
            }
            
            for (PoiData.PoiPoint poi : mapManager.mapData.poiData.poiPoints) {
                if (!poi.type.equals("attract")) {
                    SiteType siteType = getSiteType(poi.type);
                    if (siteType == null || siteType.isCheck) {
                        point = mapManager.getByLevel(poi.mapPoint, level);
                        int x = point.x - mapOffsetX;
                        int y = point.y - mapOffsetY;
                        x = zoomToScreenWidth(x);
                        y = zoomToScreenHeight(y);
                        
                        if (x > 0 && x < SCREEN_WIDTH && y > 0 && y < SCREEN_HEIGHT) {
                            bitmap = mapManager.getPoi(poi.type);
                            bufferCanvas.drawBitmap(bitmap, x - POI_POINT_X, y - POI_POINT_Y, canvasPaint);
                        }
                    }
                }
            }
        } else {
            for (PoiData.PoiPoint poi : mapManager.mapData.poiData.poiPoints) {
                SiteType siteType = getSiteType(poi.type);
                if (siteType != null && !siteType.isCheck) {
                    continue;
                }
                
                point = mapManager.getByLevel(poi.mapPoint, level);
                int x = point.x - mapOffsetX;
                int y = point.y - mapOffsetY;
                x = zoomToScreenWidth(x);
                y = zoomToScreenHeight(y);
                
                if (x > 0 && x < SCREEN_WIDTH && y > 0 && y < SCREEN_HEIGHT) {
                    bitmap = mapManager.getPoi(poi.type);
                    bufferCanvas.drawBitmap(bitmap, x - POI_POINT_X, y - POI_POINT_Y, canvasPaint);
                }
            }
        }
        
        // GPS marker, drawn with the "myself" icon; unlike POIs its bounds include the screen
        // edges.
        if (gpsPoint != null) {
            int x, y;
            point = mapManager.getByLevel(mapManager.toMapPoint(gpsPoint), level);
            x = point.x - mapOffsetX;
            y = point.y - mapOffsetY;
            x = zoomToScreenWidth(x);
            y = zoomToScreenHeight(y);
            if (x >= 0 && x <= SCREEN_WIDTH && y >= 0 && y <= SCREEN_HEIGHT) {
                bitmap = mapManager.getPoi("myself");
                bufferCanvas.drawBitmap(bitmap, x - MYSELF_POINT_X, y - MYSELF_POINT_Y, canvasPaint);
            }
        }
        
        // The same marker is drawn for a location given directly in map coordinates.
        if (mapPoint != null) {
            int x, y;
            point = mapManager.getByLevel(mapPoint, level);
            x = point.x - mapOffsetX;
            y = point.y - mapOffsetY;
            x = zoomToScreenWidth(x);
            y = zoomToScreenHeight(y);
            if (x >= 0 && x <= SCREEN_WIDTH && y >= 0 && y <= SCREEN_HEIGHT) {
                bitmap = mapManager.getPoi("myself");
                bufferCanvas.drawBitmap(bitmap, x - MYSELF_POINT_X, y - MYSELF_POINT_Y, canvasPaint);
            }
        }
        
        updateDraw();
        
        if (!singleTap) {
            popViewMove();
        }
        
    }
    
    private void doZoom(int x0, int y0, int x1, int y1) {
        zoomDraw(x0, y0, x1, y1);
    }
    
    /**
     * Integer division and remainder split a map offset into tile index and offset in that tile.
     */
    private int getXMapIndex(int mapOffsetX) {
        return mapOffsetX / TILE_WIDTH;
    }

    private int getXMapOffset(int mapOffsetX) {
        return mapOffsetX % TILE_WIDTH;
    }
    private int getYMapIndex(int mapOffsetY) {
        return mapOffsetY / TILE_HEIGHT;
    }
    
    private int getYMapOffset(int mapOffsetY) {
        return mapOffsetY % TILE_HEIGHT;
    }
    
    /**
     * Projects the POI's anchor to screen and moves it back to the icon's top-left corner, then
     * checks the recorded touch against an exclusive box of POI_TOUCH_WEIGH by POI_TOUCH_HIGHT. A
     * hit stores the POI as the popup's tag and calls poiShow, so popView and poiListener must be
     * set.
     */
    private boolean handleSingleTap(PoiData.PoiPoint poi, int x, int y, MapPoint point, int mapOffsetX, int mapOffsetY) {
        MapPoint byLevel = mapManager.getByLevel(poi.mapPoint, level);
        int iconLeft = byLevel.x - mapOffsetX;
        int iconTop = byLevel.y - mapOffsetY;
        iconLeft = zoomToScreenWidth(iconLeft);
        iconTop = zoomToScreenHeight(iconTop);
        
        iconLeft = iconLeft - POI_POINT_X;
        iconTop = iconTop - POI_POINT_Y;
        
        // Hit test against the last recorded touch position
        if (this.x > iconLeft && this.x < iconLeft + POI_TOUCH_WEIGH && this.y > iconTop && this.y < iconTop + POI_TOUCH_HIGHT) {
            popView.setTag(poi);
            poiListener.poiShow(poi);
            return true;
        }
        
        return false;
    }
    
    /**
     * The gesture detector sees each event first; the manual drag and pinch handling runs only
     * when it returns false.
     */
    private boolean handleTouchEvent(MotionEvent e) {
        boolean ret = false;
        
        if (gestureDetector.onTouchEvent(e)) {
            ret = true;
        } else {
            int action = e.getAction();
            int pointerCount = e.getPointerCount();
            if (pointerCount == 1) {
                int x = (int) e.getX(), y = (int) e.getY();
                switch (action) {
                // A new touch clears any fling, records the start point and hides an open popup.
                case MotionEvent.ACTION_DOWN:
                    flingX = -1;
                    flingY = -1;
                    this.pointerCount = 1;
                    this.x = x;
                    this.y = y;
                    popViewHide();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Previews the drag only after the finger has moved more than 5 px on both
                    // axes from the start point.
                    if (Math.abs(this.x - x) > 5 && Math.abs(this.y - y) > 5
                        && this.pointerCount == 1) {
                        doMove(x, y);
                    }
                    break;
                // Commits the drag by moving the center, then redraws at the new position.
                case MotionEvent.ACTION_UP:
                    if (this.pointerCount == 1) {
                        Log.i(TAG, "MotionEvent.ACTION_UP");
                        int endX = x, endY = y;
                        if (flingX != -1 && flingY != -1) {
                            endX = flingX;
                            endY = flingY;
                        }
                        // Dragging moves the center opposite to the finger, scaled to map pixels.
                        // A 100 px drag to the right at zoom 2 gives this.x - endX = -100, so
                        // center.x drops by 50.
                        int mapX = zoomToMapWidth(this.x - endX);
                        int mapY = zoomToMapHeight(this.y - endY);
                        centerMapPoint.x += mapX;
                        centerMapPoint.y += mapY;
                        
                        // A release within 5 px of the start on both axes counts as a tap.
                        if (Math.abs(this.x - endX) < 5 && Math.abs(this.y - endY) < 5) {
                            singleTap = true;
                        } else {
                            singleTap = false;
                        }
                        
                        // The end point becomes the new origin for the next tap test.
                        this.x = endX;
                        this.y = endY;
                        doUpdate();
                    }
                    break;
                }
                
                ret = true;
                
            } else if (pointerCount == 2) {
                int x0 = (int) e.getX(0), y0 = (int) e.getY(0), x1 = (int) e.getX(1), y1 = (int) e.getY(1);
                switch(action) {
                case MotionEvent.ACTION_MOVE:
                    doZoom(x0, y0, x1, y1);
                    break;
                // Enters pinch mode and records the baseline positions for the ratio.
                case MotionEvent.ACTION_POINTER_1_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    singleTap = false;
                    this.pointerCount = 2;
                    this.x0 = x0;
                    this.y0 = y0;
                    this.x1 = x1;
                    this.y1 = y1;
                    popViewHide();
                    break;
                // Commits the pinch as current distance over baseline distance times the current
                // zoom. Example: fingers going from 200 px to 300 px apart at zoom 1.5 give 2.25,
                // which checkZoom turns into level - 1 at zoom 1.125.
                case MotionEvent.ACTION_POINTER_1_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    double rawDist = distance(this.x0, this.y0, this.x1, this.y1);
                    double curDist = distance(x0, y0, x1, y1);
                    float zoom = (float) (curDist / rawDist);
                    this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
                    checkZoom(level, zoom * this.zoom);
                    doUpdate();
                    break;
                }
                ret = true;
            }
        }
        
        return ret;
    }
    
    /**
     * Preview only: shifts the buffer by the finger's offset from the start point over a gray
     * background; the map is not recomposed.
     */
    private void moveDraw(int x, int y) {
        matrix.reset();
        int dx = x - this.x;
        int dy = y - this.y;
        matrix.postTranslate(dx, dy);
        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas(null);
            canvas.drawColor(Color.LTGRAY);
            canvas.drawBitmap(bufferBitmap, matrix, canvasPaint);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
    
    /**
     * Acts only while a popup is shown, that is while popView's tag holds a POI. The popup's
     * cached image is painted into the buffer at its layout position, so previews built from the
     * buffer still show it. The layout params must be AbsoluteLayout.LayoutParams.
     */
    private void popViewHide() {
        if (poiListener != null) {            
            PoiData.PoiPoint poi = (PoiData.PoiPoint) popView.getTag();
            if (poi != null) {
                poiListener.poiHide();
                Bitmap popWinBitmap = popView.getDrawingCache();
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) popView.getLayoutParams();
                bufferCanvas.drawBitmap(popWinBitmap, params.x, params.y, canvasPaint);
            }
        }
    }
    
    /**
     * Asks the listener to reposition the popup for its POI after a redraw.
     */
    private void popViewMove() {
        if (poiListener != null) {
            PoiData.PoiPoint poi = (PoiData.PoiPoint) popView.getTag();
            if (poi != null) {
                poiListener.poiMove(poi);
            }
        }
    }
    
    
    /**
     * Copies the buffer to the surface at the origin; the surface is unlocked even when drawing
     * throws.
     */
    private void updateDraw() {
        Canvas canvas = null;
        try {
            synchronized (surfaceHolder) {
                canvas = surfaceHolder.lockCanvas();
                canvas.drawBitmap(bufferBitmap, 0, 0, canvasPaint);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
    
    /**
     * Preview only: scales the buffer about the screen center by the ratio to the baseline finger
     * distance, not about the pinch midpoint.
     */
    private void zoomDraw(int x0, int y0, int x1, int y1) {
        matrix.reset();
        double rawDist = distance(this.x0, this.y0, this.x1, this.y1);
        double curDist = distance(x0, y0, x1, y1);
        float zoom = (float) (curDist / rawDist);
        matrix.postScale(zoom, zoom, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2);
                        
        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas(null);
            canvas.drawColor(Color.LTGRAY);
            canvas.drawBitmap(bufferBitmap, matrix, canvasPaint);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
    
    /**
     * Screen-to-map and map-to-screen conversions truncate to int. Example: at zoom 1.5, 100
     * screen px become 66 map px.
     */
    private int zoomToMapHeight(int y) {
        y = (int) (y / zoom);
        return y;
    }
    
    private int zoomToMapWidth(int x) {
        x = (int) (x / zoom);
        return x;
    }
    
    private int zoomToScreenHeight(int y) {
        y = (int) (y * zoom);
        return y;
    }

    private int zoomToScreenWidth(int x) {
        x = (int) (x * zoom);
        return x;
    }
    
    public ImageMapView(Context context) {
        this(context, null, 0);
    }

    public ImageMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The gesture detector is ready here, but the view can't draw or handle touches until
     * setMapData has run.
     */
    public ImageMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        this.context = context;
        this.setLongClickable(true);
        this.setFocusable(true);
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }
    
    /**
     * poiShow follows a tap that hits a POI, poiMove follows redraws while a popup is shown, and
     * poiHide follows a new touch or a tap that hits nothing.
     */
    public interface PoiListener {
        void poiShow(PoiData.PoiPoint poiPoint);
        void poiMove(PoiData.PoiPoint poiPoint);
        void poiHide();
    }
    
    /**
     * The square root of 2, so two zoom steps double the zoom, which checkZoom turns into one
     * level. Example: zoom 1.414 times 1.414 gives 2, and one more step gives 2.83, which becomes
     * level - 1 at 1.414.
     */
    private float ZOOM_RATE = (float) Math.pow(2, .5);
    
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // zoomIn multiplies zoom by ZOOM_RATE.
            zoomIn(true);
            return true;
        }

        // Returning false lets the ACTION_UP fall through to handleTouchEvent, which then commits
        // the drag to the projected fling point.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (ImageMapView.this.pointerCount == 1) {
                flingX = (int) (e2.getX() + getOffsetByVelocity(velocityX));
                flingY = (int) (e2.getY() + getOffsetByVelocity(velocityY));
                doMove(flingX, flingY);
            }
            return false;
        }

        // Keeps the sign of v and grows with its square. 2000 px/s gives 2000*2000/80000 = 50 px.
        public int getOffsetByVelocity(float v) {
            return (int) (v * Math.abs(v) / 40000.0 / 2.0);
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        // Route POIs are tested first, then map POIs, skipping types ending in "attract" when a
        // route is set; the first hit wins.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            singleTap = true;
            
            PoiData poiData;
            MapData.MapPoint poiMapPoint;
            
            // Computed as for drawing, so the hit boxes line up with the drawn icons.
            int mapOffsetX = ImageMapView.this.checkLtMapX();
            int mapOffsetY = ImageMapView.this.checkLtMapY();
            
            int x = (int) e.getX();
            int y = (int) e.getY();
            
            if (ROUTE != null) {
                for (PoiData.PoiPoint poi : ROUTE.poiPoints) {
                    poiMapPoint = mapManager.getByLevel(poi.mapPoint, ImageMapView.this.level);
                    boolean ret = handleSingleTap(poi, x, y, poiMapPoint, mapOffsetX, mapOffsetY);
                    if (ret) {
                        return true;
                    }
                }
            }
            
            poiData = mapManager.mapData.poiData;
            for (PoiData.PoiPoint poi : poiData.poiPoints) {
                if (ROUTE != null && poi.type.endsWith("attract")) {
                    continue;
                }
                
                poiMapPoint = mapManager.getByLevel(poi.mapPoint, ImageMapView.this.level);
                boolean ret = handleSingleTap(poi, x, y, poiMapPoint, mapOffsetX, mapOffsetY);
                if (ret) {
                    return true;
                }
            }
            
            // A tap that hits nothing clears the selected POI and hides the popup.
            ImageMapView.this.popView.setTag(null);
            ImageMapView.this.poiListener.poiHide();
            return true;
        }
        
    };
    
    /**
     * The buffer is released but not recreated here; the next surfaceChanged allocates a new one.
     */
    public void clearBuffer() {
        mapManager.clearPois();
        mapManager.clearTiles();
        TCUtil.recycleBitmap(bufferBitmap);
    }
    
    public MapPoint getCenterMapPoint() {
        return centerMapPoint;
    }
    
    public int getLevel() {
        return level;
    }
    
    /**
     * Linear search by type; it returns null when there is no list or no match, and drawing treats
     * null as visible.
     */
    SiteType getSiteType(String type) {
        if (mapManager.mapData.siteTypes != null) {
            for (SiteType st : mapManager.mapData.siteTypes) {
                if (st.type.equals(type)) {
                    return st;
                }
            }
        }
        return null;
    }
    
    public float getZoom() {
        return zoom;
    }
    
    public boolean gpsPointInMap(MapData.GpsPoint gpsPoint) {
        return mapManager.gpsPointInMap(gpsPoint);
    }
    
    /**
     * Size at the current level, halving per level. Example: 4096 at level 2 gives 1024.
     */
    public int levelToMapHeight(int y) {
        return (int) (y / Math.pow(2, level));
    }
    
    public int levelToMapWidth(int x) {
        return (int) (x / Math.pow(2, level));
    }
    
    /**
     * Stores the fix so doUpdate draws its marker, then centers the map on it.
     */
    public void locationUpdate(GpsPoint gp) {
        this.gpsPoint = gp;
        this.update(mapManager.toMapPoint(gp));
    }
    
    /**
     * When TCData.USE_2X is false, the passed point itself is halved before it is stored and
     * centered.
     */
    public void locationUpdate(MapPoint mp) {
        if (!TCData.USE_2X) {
            mp.x = mp.x / 2;
            mp.y = mp.y / 2;
        }
        
        this.mapPoint = mp;
        this.update(this.mapPoint);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (handleTouchEvent(event)) {
            ret = true;
        } else {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }
    
    /**
     * Left edge of the view in map pixels: the center minus half the visible map width, clamped to
     * 0 to the map width minus the visible width, and the center is moved to match. Example: 480
     * px screen at zoom 2 shows 240 map px; center 100 gives offset -20, clamped to 0, and the
     * center becomes 120.
     */
    public int checkLtMapX() {
        int mapWidth = zoomToMapWidth(this.SCREEN_WIDTH);
        int mapOffsetX = this.centerMapPoint.x - mapWidth / 2;
        int maxOffsetX = this.levelToMapWidth(MAX_LEVEL_MAP_WIDTH) - mapWidth;
        if (mapOffsetX < 0) {
            mapOffsetX = 0;
            this.centerMapPoint.x = mapWidth / 2;
        } else if (mapOffsetX > maxOffsetX) {
            mapOffsetX = maxOffsetX;
            this.centerMapPoint.x = maxOffsetX + mapWidth / 2;
        }
        return mapOffsetX;
    }
    
    public int checkLtMapY() {
        int mapHeight = zoomToMapHeight(this.SCREEN_HEIGHT);
        int mapOffsetY = this.centerMapPoint.y - mapHeight / 2;
        int maxOffsetY = this.levelToMapHeight(MAX_LEVEL_MAP_HEIGHT) - mapHeight;
        if (mapOffsetY < 0) {
            mapOffsetY = 0;
            this.centerMapPoint.y = mapHeight / 2;
        } else if (mapOffsetY > maxOffsetY) {
            mapOffsetY = maxOffsetY;
            this.centerMapPoint.y = maxOffsetY + mapHeight / 2;
        }
        return mapOffsetY;
    }
    
    /**
     * Not clamped here; checkLtMapX and checkLtMapY pull it into range on the next draw.
     */
    public void setCenterMapPoint(int x, int y) {
        centerMapPoint.x = x;
        centerMapPoint.y = y;
    }
    
    /**
     * Creates the MapManager and copies its sizes and offsets, registers the surface callback, and
     * starts at mapData.maxLevel with zoom 1 centered on the map. The screen size is set to the
     * map size here so that surfaceChanged can only lower it.
     */
    public void setMapData(MapData mapData) {
        this.mapManager = new MapManager(context, mapData);
        this.MAX_LEVEL_MAP_WIDTH = this.mapManager.mapData.width;
        this.MAX_LEVEL_MAP_HEIGHT = this.mapManager.mapData.height;
        this.TILE_WIDTH = mapManager.TILE_WIDTH;
        this.TILE_HEIGHT = mapManager.TILE_HEIGHT;
        this.POI_POINT_X = mapManager.POI_POINT_X;
        this.POI_POINT_Y = mapManager.POI_POINT_Y;
        this.MYSELF_POINT_X = mapManager.MYSELF_POINT_X;
        this.MYSELF_POINT_Y = mapManager.MYSELF_POINT_Y;
        this.POI_TOUCH_WEIGH = mapManager.POI_TOUCH_WEIGH;
        this.POI_TOUCH_HIGHT = mapManager.POI_TOUCH_HIGHT;
        
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(callback);
        this.level = mapData.maxLevel;
        this.MAX_LEVEL_INDEX = mapData.maxLevel;
        this.zoom = 1;
        centerMapPoint.x = MAX_LEVEL_MAP_WIDTH / 2;
        centerMapPoint.y = MAX_LEVEL_MAP_HEIGHT / 2;
        this.SCREEN_WIDTH = MAX_LEVEL_MAP_WIDTH;
        this.SCREEN_HEIGHT = MAX_LEVEL_MAP_HEIGHT;
        centerMapPoint.level(level);
    }
    
    public void setPoiTapListener(PoiListener poiListener) {
        this.poiListener = poiListener;
    }
    
    public void setPopView(View popView) {
        this.popView = popView;
    }
    
    /**
     * Builds the route from the first content's coordinates and keeps each POI's list position in
     * index. Sorting by ascending y means icons lower on the map are drawn later, on top, and are
     * also tested in that order for taps.
     */
    public void setRoute(RouteData.Route route) {
        if (route != null) {
            ROUTE = new PoiData();
            
            String[] coordinates = route.contents.get(0).contentArray;
            PoiPoint poi;
            for (int i = 0; i < coordinates.length; i++) {
                poi = SGUtil.getPoiPoint(mapManager.mapData, coordinates[i]);
                poi.index = i;
                ROUTE.addPoiPoint(poi);
            }
            Comparator<PoiPoint> poiOptimizeComparator = new Comparator<PoiPoint>() {
                @Override
                public int compare(PoiPoint lhs, PoiPoint rhs) {
                    return lhs.mapPoint.y - rhs.mapPoint.y;
                }
            };
            Collections.sort(ROUTE.poiPoints, poiOptimizeComparator);
        } else {
            ROUTE = null;
        }
    }
    
    /**
     * Uses the same transform as doUpdate but has no bounds check, so the result can lie off
     * screen; it may also move the center as checkLtMapX does.
     */
    public MapData.ScreenPoint toScreenPoint(MapData.MapPoint mapPoint) {
        int mapOffsetX = checkLtMapX();
        int mapOffsetY = checkLtMapY();
        
        MapData.MapPoint mp = mapManager.getByLevel(mapPoint, level);
        
        MapData.ScreenPoint sp = new ScreenPoint();
        sp.x = mp.x - mapOffsetX;
        sp.y = mp.y - mapOffsetY;
        sp.x = zoomToScreenWidth(sp.x);
        sp.y = zoomToScreenHeight(sp.y);
        return sp;
    }
    
    public void update() {
        singleTap = false;
        doUpdate();
    }
    
    /**
     * Replaces the centerMapPoint reference with the point getByLevel returns, so a point got
     * earlier from getCenterMapPoint no longer tracks the center.
     */
    public void update(MapPoint mapPoint) {
        singleTap = false;
        this.centerMapPoint = mapManager.getByLevel(mapPoint, this.level);
        doUpdate();
    }
    
    /**
     * One step of 1/sqrt(2); the redraw runs only when update is true, so several steps can be
     * batched.
     */
    public void zoomOut(boolean update) {
        singleTap = false;
        checkZoom(this.level, this.zoom / ZOOM_RATE);
        if (update) {
            doUpdate();
        }
    }
    
    public void zoomIn(boolean update) {
        singleTap = false;
        checkZoom(this.level, this.zoom * ZOOM_RATE);
        if (update) {
            doUpdate();
        }
    }
}
