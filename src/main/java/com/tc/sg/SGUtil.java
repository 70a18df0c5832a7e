/*
 * Static helpers for the venue guide screens. They load bitmaps from resources, assets or files,
 * work out how many zoom levels a map image allows, and stamp a number onto a marker icon. They
 * also find and filter POI points, map POI type tags to localized names, and show the exit dialog
 * that also stops SGService. The helpers keep no state of their own; sizes differ between 2x and
 * normal assets through TCData.USE_2X.
 */
package com.tc.sg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.tc.TCData;
import com.tc.TCUtil;
import com.tc.sg.SGData.MapData;
import com.tc.sg.SGData.PoiData;
import com.tc.sg.SGData.PoiData.PoiPoint;
import com.touchchina.cityguide.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SGUtil {

  private static final String TAG = SGUtil.class.getSimpleName();

  public static Bitmap createBitmap(int width, int height) {
    return Bitmap.createBitmap(width, height, Config.ARGB_8888);
  }

  public static Bitmap getBitmapByResourceId(Context context, int resourceId) {
    Resources resources = context.getResources();
    return BitmapFactory.decodeResource(resources, resourceId);
  }

  public static Bitmap getBitmapByUri(Context context, String pathName) {
    Bitmap bitmap = null;

    final String ASSET = "file:///android_asset/";

    if (pathName.startsWith(ASSET)) {
      pathName = pathName.substring(ASSET.length());

      InputStream inputStream = null;

      try {
        inputStream = context.getAssets().open(pathName);
        bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();

      } catch (IOException ioe) {
        Log.e(TAG, "context.getAssets().open(filename);", ioe);
      }

    } else {
      bitmap = BitmapFactory.decodeFile(pathName);
    }

    return bitmap;
  }

  /**
   * Zoom level count for a map image: each side is divided by the base screen size, 640x960 in 2x
   * mode and 320x480 otherwise, and passed through TCUtil.log2. The floor of the smaller result is
   * kept, so the tighter side limits the count. For example, a 2560-pixel-wide map in 2x mode
   * gives a width ratio of 4.
   */
  public static int getLevelCount(MapData mapData) {
    int levels = 0;

    if (TCData.USE_2X) {
      levels = (int) Math.floor(Math.min(TCUtil.log2(mapData.width / 640.0), TCUtil.log2(mapData.height / 960.0)));
    } else {
      levels = (int) Math.floor(Math.min(TCUtil.log2(mapData.width / 320.0), TCUtil.log2(mapData.height / 480.0)));
    }

    return levels;
  }

  /**
   * Returns a new ARGB copy of the icon with the number drawn over it in bold white; the icon
   * passed in is only read.
   */
  public static Bitmap getNumberIcon(Bitmap icon, int number) {

    Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();

    paint.setDither(true);
    paint.setFilterBitmap(true);

    Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
    Rect dst = new Rect(0, 0, icon.getWidth(), icon.getHeight());

    canvas.drawBitmap(icon, src, dst, paint);

    Paint paintNumber = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    paintNumber.setColor(Color.WHITE);

    // The text is centered on a point shifted left of the icon's middle by margin, with its
    // baseline at the vertical middle, so digits sit in the upper half. For a 40-pixel-wide icon
    // in normal mode the text centre is at x = 20 - 4 = 16; 2x mode doubles both text size and
    // margin.
    int margin = 4;

    if (TCData.USE_2X) {
      paintNumber.setTextSize(30);
      margin = 8;
    } else {
      paintNumber.setTextSize(15);
      margin = 4;
    }

    paintNumber.setTypeface(Typeface.DEFAULT_BOLD);
    paintNumber.setTextAlign(Align.CENTER);
    canvas.drawText(String.valueOf(number), icon.getWidth() / 2 - margin, icon.getHeight() / 2, paintNumber);

    return bitmap;
  }

  /**
   * Linear search for the first point whose title equals the given one exactly; returns null when
   * none matches. Every point in the list needs a non-null title, because equals is called on it.
   */
  public static PoiData.PoiPoint getPoiPoint(MapData mapData, String title) {
    PoiPoint poiPoint = null;

    for (PoiPoint p : mapData.poiData.poiPoints) {
      if (p.title.equals(title)) {
        poiPoint = p;
        break;
      }
    }

    return poiPoint;
  }

  /**
   * Same search by numeric id, over the venue's own map data; the first match wins and null means
   * not found.
   */
  public static PoiData.PoiPoint getPoiPoint(SGData sgData, int id) {
    PoiPoint poiPoint = null;

    for (PoiPoint p : sgData.SITE_DATA.mapData.poiData.poiPoints) {
      if (p.id == id) {
        poiPoint = p;
        break;
      }
    }

    return poiPoint;
  }

  public static String getSDPath() {
    return Environment.getExternalStorageDirectory().getPath() + "/";
  }

  /**
   * Maps a POI type tag to its localized display name; an unknown tag gives null, and a null tag
   * throws because equals is called on it.
   */
  public static String getTypeName(Context context, String typeTag) {
    String name = null;

    if (typeTag.equals("attract")) {
      name = context.getResources().getString(R.string.attract_name);

    } else if (typeTag.equals("info")) {
      name = context.getResources().getString(R.string.info_name);

    } else if (typeTag.equals("restroom")) {
      name = context.getResources().getString(R.string.restroom_name);

    } else if (typeTag.equals("diner")) {
      name = context.getResources().getString(R.string.diner_name);

    } else if (typeTag.equals("ticket")) {
      name = context.getResources().getString(R.string.ticket_name);

    } else if (typeTag.equals("landmark")) {
      name = context.getResources().getString(R.string.landmark_name);

    } else if (typeTag.equals("gallery")) {
      name = context.getResources().getString(R.string.gallery_name);

    } else if (typeTag.equals("cafe")) {
      name = context.getResources().getString(R.string.cafe_name);

    } else if (typeTag.equals("restaurant")) {
      name = context.getResources().getString(R.string.restaurant_name);

    } else if (typeTag.equals("museum")) {
      name = context.getResources().getString(R.string.museum_name);

    } else if (typeTag.equals("bookstore")) {
      name = context.getResources().getString(R.string.bookstore_name);

    } else if (typeTag.equals("bar")) {
      name = context.getResources().getString(R.string.bar_name);

    } else if (typeTag.equals("shopping")) {
      name = context.getResources().getString(R.string.shopping_name);

    } else if (typeTag.equals("store")) {
      name = context.getResources().getString(R.string.store_name);

    } else if (typeTag.equals("subway")) {
      name = context.getResources().getString(R.string.subway_name);

    } else if (typeTag.equals("theater")) {
      name = context.getResources().getString(R.string.theater_name);

    } else if (typeTag.equals("bestshot")) {
      name = context.getResources().getString(R.string.bestshot_name);

    } else if (typeTag.equals("hotel")) {
      name = context.getResources().getString(R.string.hotel_name);

    }

    return name;
  }

  /**
   * A null keyword or a null list gives null. An empty keyword returns the input list itself
   * rather than a new one, so changes to the result reach the caller's list. Otherwise it builds a
   * new list, in input order, of the points whose titles contain the keyword as a case-sensitive
   * substring; e.g. keyword "Art" keeps "Art Hall" but not "art shop".
   */
  public static List<PoiPoint> poiPointFilterKeyWord(List<PoiPoint> poiPoints, String keyWord) {
    List<PoiPoint> filterPoints = null;

    if (keyWord == null) {
      return null;
    }

    if (poiPoints == null) {
      return null;
    }

    if (keyWord.length() == 0) {
      filterPoints = poiPoints;

    } else {
      filterPoints = new ArrayList<PoiPoint>();

      for (PoiPoint p : poiPoints) {
        if (p.title.contains(keyWord)) {
          filterPoints.add(p);
        }
      }

    }

    return filterPoints;
  }

  public static void showExitDialog(final Activity activity) {
    final Dialog dialog = new Dialog(activity, R.style.dialog);

    dialog.setContentView(R.layout.tc_exit_dialog);

    // Sizes the dialog window to the full screen dimensions held in TCData, then applies the
    // changed attributes and reports them to the dialog.
    LayoutParams layoutParams = dialog.getWindow().getAttributes();
    layoutParams.width = TCData.SCREEN_WIDTH;
    layoutParams.height = TCData.SCREEN_HEIGHT;
    dialog.getWindow().setAttributes(layoutParams);
    dialog.onWindowAttributesChanged(layoutParams);

    // One listener serves both buttons: only OK finishes the activity and stops the background
    // service, and either button dismisses the dialog.
    OnClickListener onClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getId() == R.id.okButton) {
          TCUtil.finishActivity(activity);

          stopMainService(activity);
        }

        dialog.dismiss();
      }
    };

    Button okButton = (Button) dialog.findViewById(R.id.okButton);
    okButton.setOnClickListener(onClickListener);

    Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(onClickListener);

    dialog.show();
  }

  public static void stopMainService(Activity activity) {
    Intent mainServiceIntent = new Intent(activity, SGService.class);
    activity.stopService(mainServiceIntent);
  }

}
