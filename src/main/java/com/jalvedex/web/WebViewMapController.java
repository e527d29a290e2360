/*
 * Shows a Google Maps MapView over the top web view and places image pins on it. showMap creates
 * the map on first use, with a MyLocationOverlay as its first overlay. On later calls it strips
 * the map back to that overlay and re-attaches it. In both cases it registers with
 * LocationTracker, positions the map absolutely and centres it on the last known position at zoom
 * 17. addOverlay adds MapOverlay pins. Each pin gets its image from a content URL, the bitmap
 * cache or an HTTP connection whose completion redraws the map. stopLocation switches off location
 * updates and either pauses or unregisters from the tracker. addOverlay, removeOverlay and hideMap
 * all assume showMap has already created mapView.
 */
package com.jalvedex.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalvedex.si.ResourceUtils;
import com.jalvedex.si.MapConfig;
import com.jalvedex.si.LocationTracker;
import com.jalvedex.si.MyLocationOverlay;
import com.jalvedex.si.Logger;
import com.jalvedex.si.UrlUtils;
import com.jalvedex.si.TopWebView;
import com.jalvedex.si.BitmapLoader;
import com.jalvedex.si.HttpConnection;
import com.jalvedex.si.ContentUrls;
import com.jalvedex.si.ConnectionDelegate;
import com.jalvedex.si.ViewHelper;
import com.jalvedex.si.Papaya;
import com.jalvedex.si.AppContext;

import java.net.URL;
import java.util.List;

public class WebViewMapController extends WebViewController {

  /**
   * A single pin at a GeoPoint. It draws its loaded image inside a header graphic, a "count+"
   * label for clusters, or a location icon.
   */
  final class MapOverlay extends Overlay implements BitmapLoader.Callback, ConnectionDelegate {
    private Bitmap contentBitmap = null;
    private Bitmap headerBitmap;
    private Bitmap myLocationBitmap;
    private GeoPoint point;
    private HttpConnection request;
    private int count;
    
    public MapOverlay(GeoPoint geopoint, String url, int count) {
      point = geopoint;
      this.count = count;

      // Content URLs are read straight from the web cache's file descriptor, with no network
      // request.
      if (ContentUrls.isContentUrl(url)) {
        contentBitmap = ViewHelper.bitmapFromFD(Papaya.getWebCache().fdFromContentUrl(url));
      } else {
        Bitmap bmp = BitmapLoader.getCachedBitmap(url);
        if (bmp == null) {
          // not cached yet: load it and redraw the map once it arrives
          URL apiURL = UrlUtils.createURL(url);
          if (apiURL != null) {
            // The connection is kept in request so connectionFinished can tell that a callback
            // belongs to this pin.
            request = new HttpConnection(apiURL, true);
            request.setRequireSid(false);
            request.setDelegate(this);
            request.start(false);
          }
        } else {
          contentBitmap = bmp;
        }
      }
    }

    /**
     * A failed load leaves contentBitmap null, so the pin keeps drawing its fallback form.
     */
    @Override
    public final void connectionFailed(BitmapLoader connection, int errorCode) {
    }

    @Override
    public final void connectionFinished(BitmapLoader connection) {
      // The identity check ignores callbacks from other connections. Setting request to null means
      // a repeated callback no longer matches.
      if (connection.getRequest() == request) {
        try {
          request = null;
          contentBitmap = connection.getBitmap();
          // Invalidating the map forces a redraw, so draw picks up the newly arrived bitmap.
          mapView.invalidate();
        } catch (Exception e) {
          Logger.w("Failed to execute bitmap callback: %s", e);
        }
      }
    }

    public final boolean draw(Canvas canvas, MapView mapview, boolean flag, long when) {
      super.draw(canvas, mapview, flag);
      Paint paint = new Paint();
      paint.setColor(Color.BLACK);
      paint.setTextSize(22);
      Point pt = new Point();
      mapview.getProjection().toPixels(point, pt);
      int x = ViewHelper.rp(pt.x);
      int y = ViewHelper.rp(pt.y);
      // Decoded once on first draw and reused by every later draw of this pin.
      if (headerBitmap == null) {
        headerBitmap = BitmapFactory.decodeResource(AppContext.getApplicationContext().getResources(), ResourceUtils.drawableID("lbs_header"));
      }
      if (contentBitmap != null) {
        // pin header with the loaded image inset into it
        canvas.drawBitmap(headerBitmap, null, new Rect(x - ViewHelper.rp(23), y - ViewHelper.rp(56), ViewHelper.rp(23) + x, y), null);
        canvas.drawBitmap(contentBitmap, null, new Rect(x - ViewHelper.rp(23) + ViewHelper.rp(4),
            y - ViewHelper.rp(56) + ViewHelper.rp(5), x + ViewHelper.rp(23) - ViewHelper.rp(5),
            y - ViewHelper.rp(10) - ViewHelper.rp(5)), null);
      } else { 
        // With no image, a cluster (count 2 or more) shows the header with text such as "5+". A
        // single pin shows the location icon centred on the point.
        if (count > 1) {
          canvas.drawBitmap(headerBitmap, null, new Rect(x - ViewHelper.rp(23), y - ViewHelper.rp(56), ViewHelper.rp(23) + x, y), null);
          canvas.drawText(count + "+", x - ViewHelper.rp(23) + ViewHelper.rp(10), y - ViewHelper.rp(33), paint);
        } else {
          if (myLocationBitmap == null) {
            myLocationBitmap = BitmapFactory.decodeResource(AppContext.getApplicationContext().getResources(), ResourceUtils.drawableID("mylocation"));
          }
          canvas.drawBitmap(myLocationBitmap, x - ViewHelper.rp(myLocationBitmap.getWidth())/2, y - ViewHelper.rp(myLocationBitmap.getHeight())/2, null);
        } 
      }
      return true;
    }
  }
  
  MapView mapView = null;
  MyLocationOverlay locationOverlay;

  @Override
  public MapOverlay addOverlay(int lat, int lng, String url, int count) {
    GeoPoint point = new GeoPoint(lat, lng);
    MapOverlay overlay = new MapOverlay(point, url, count);
    // Because showMap puts the location overlay first, pins added here start at list index 1.
    mapView.getOverlays().add(overlay);
    mapView.invalidate();
    return overlay;
  }
  
  @Override
  public void animateTo(int lat, int lng) {
    if (mapView != null) {
      GeoPoint point = new GeoPoint(lat, lng);
      mapView.getController().animateTo(point);
      // A fixed zoom of 17 is also applied by showMap.
      mapView.getController().setZoom(17);
    }
  }

  @Override
  public boolean canStartGPS() {
    LocationManager lm = (LocationManager) AppContext.getApplicationContext().
    getSystemService(Context.LOCATION_SERVICE);
    // Only the network location provider is checked; the GPS provider is not consulted.
    return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  @Override
  public void hideMap() {
    ViewHelper.removeFromSuperView(mapView);
  }

  /**
   * The index counts the location overlay: after showMap and two addOverlay calls, index 1 removes
   * the first pin and index 0 removes the location overlay.
   */
  public boolean removeOverlay(int index) {
    List<Overlay> overlays = mapView.getOverlays();
    if (index >= 0 && index < overlays.size()) {
      overlays.remove(index);
      mapView.invalidate();
      return true;
    }
    return false;
  }

  public void resumeMylocation() {
    if (mapView != null) {
      // locationOverlay is created together with mapView, so it is non-null whenever this check
      // passes.
      locationOverlay.enableMyLocation();
    }    
  }
  
  @Override
  public void showMap(int x, int y, int w, int h) {
    LocationTracker.getInstance().register(this);
    
    if (mapView == null) {
      mapView = new MapView(getOwnerActivity(), MapConfig.getInstance().apiKey);
      mapView.setEnabled(true);
      mapView.setClickable(true);
      mapView.setBuiltInZoomControls(true);
      
      locationOverlay = new MyLocationOverlay(getOwnerActivity(), mapView);
      mapView.getOverlays().add(locationOverlay);
      // The first-fix callback does not animate the map itself; it passes the animation to
      // ViewHelper.runInHandlerThread.
      locationOverlay.runOnFirstFix(new Runnable() {
        @Override
        public final void run() {
          ViewHelper.runInHandlerThread(new Runnable() {
            public final void run() {
              mapView.getController().animateTo(locationOverlay.getMyLocation());
            }
          });
        }
      });
    } else {
      // reuse the existing map: keep only the location overlay and detach it before re-adding
      List<Overlay> overlays = mapView.getOverlays();
      // This discards every pin from the previous showing, leaving only the location overlay.
      overlays.clear();
      overlays.add(locationOverlay);
      // The map is detached here because it is added again below, and an Android view may have
      // only one parent.
      ViewHelper.removeFromSuperView(mapView);
    }
    mapView.invalidate();
    resumeMylocation();
    mapView.setLayoutParams(ViewHelper.rawAbsoluteLayoutParams(getOwnerActivity(), w, h, x, y));
    TopWebView view = getTopWebView();
    if (view != null) {
      view.addView(mapView);
    }
    
    // With no known position the map keeps its previous centre until the first-fix callback runs.
    Location loc = LocationTracker.getInstance().getPosition();
    if (loc != null) {
      // GeoPoint takes microdegrees
      GeoPoint point = new GeoPoint((int)(loc.getLatitude()*1E6), (int)(loc.getLongitude()*1E6));
      mapView.getController().animateTo(point);
    }
    mapView.getController().setZoom(17);
  }

  @Override
  public void stopLocation(boolean remove) {
    // A null mapView means showMap never ran, so there are no overlays to disable.
    if (mapView != null) {
      locationOverlay.disableMyLocation();
      locationOverlay.disableCompass();
      if (remove) {
        mapView.getOverlays().clear();
        ViewHelper.removeFromSuperView(mapView);
      }
    }
    // Passing remove unregisters from the tracker entirely; otherwise the registration is paused
    // and kept.
    if (remove) {
      LocationTracker.getInstance().unregister(this);
    } else {
      LocationTracker.getInstance().pause(this);
    }
  }

}
