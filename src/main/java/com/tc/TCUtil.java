package com.tc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.tc.sg.SGUtil;
import com.touchchina.cityguide.R;

/**
 * Helpers shared by the guides: files and assets, bitmaps, location, dialogs and tips.
 */
public class TCUtil {
	private static final String TAG = TCUtil.class.getSimpleName();

	public static final String ASSET = "file:///android_asset/";

	/** Opens an asset URL (file:///android_asset/...) or a plain file path; null on failure. */
	public static InputStream getFileInputStream(Context context, String path) {
		try {
			if (path.startsWith(ASSET)) {
				return context.getAssets().open(path.substring(ASSET.length()));
			}
			return new FileInputStream(path);
		} catch (IOException e) {
			Log.e(TAG, "getFileInputStream " + path, e);
			return null;
		}
	}

	/** Decodes an asset URL or a plain file path; null on failure. */
	public static Bitmap getBitmap(Context context, String path) {
		return SGUtil.getBitmapByUri(context, path);
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public static LayoutInflater getLayoutInflater(Context context) {
		return LayoutInflater.from(context);
	}

	/** A drawable of an asset URL or a plain file path; null on failure. */
	public static Drawable getDrawable(Context context, String path) {
		Bitmap bitmap = getBitmap(context, path);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/** A map marker: a pin with the number n on it, or a plain pin for 0. */
	public static Drawable getDrawable(Context context, int n) {
		float density = context.getResources().getDisplayMetrics().density;
		int w = (int) (24 * density);
		int h = (int) (32 * density);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(n > 0 ? Color.rgb(0xd0, 0x30, 0x30) : Color.rgb(0x30, 0x60, 0xd0));
		canvas.drawRect(w / 2f - density, w / 2f, w / 2f + density, h, paint);
		canvas.drawCircle(w / 2f, w / 2f, w / 2f, paint);
		if (n > 0) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(13 * density);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(String.valueOf(n), w / 2f, w / 2f - (paint.ascent() + paint.descent()) / 2, paint);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/** Sets the bounds so that the bottom centre of the drawable sits on the point (x, y). */
	public static Drawable boundCenterBottom(Drawable drawable, int x, int y) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(x - w / 2, y - h, x + w - w / 2, y);
		return drawable;
	}

	/** The newest last known fix of the enabled providers, or null. Registers no listener. */
	public static Location getBestLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm == null) {
			return null;
		}
		for (String provider : lm.getProviders(true)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				Log.w(TAG, "getLastKnownLocation " + provider, e);
			}
		}
		return best;
	}

	/** The enabled provider that fits fine accuracy best, else the GPS provider. */
	public static String getBestProvider(LocationManager locationManager) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = locationManager.getBestProvider(criteria, true);
		return provider != null ? provider : LocationManager.GPS_PROVIDER;
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static void finishActivity(Activity activity) {
		activity.finish();
	}

	/** Where the camera saves its photo, read back by the Weibo screen. */
	public static File getCameraFile(Context context) {
		return new File(context.getExternalFilesDir(null), "camera.jpg");
	}

	public static void startCameraForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile(activity)));
		activity.startActivityForResult(intent, requestCode);
	}

	/** A dialog with the message, OK (calls the listener) and Cancel. */
	public static Dialog createPositiveDialog(Context context, String message, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	/** Opens the dialer with the number. */
	public static void call(Context context, String telephone) {
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone)));
	}

	/**
	 * Records an event with one value for the analytics service (Flurry). That service is not rebuilt
	 * here: the event goes to the log (tag "flurry").
	 */
	public static void flurryLog(String event, String value) {
		Log.i("flurry", event + ": " + value);
	}

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showNetErrorDialog(Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.tc_net_error)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** A copy with rounded corners; null for null. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}

	public static void showTip(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void hideSoftKeyBroads(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		hideSoftKeyBroad(activity, view);
	}

	public static void hideSoftKeyBroad(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Loads a page: plain file paths become file:// URLs, other URLs go as they are. */
	public static void loadUrl(Context context, WebView webView, String url) {
		webView.getSettings().setAllowFileAccess(true);
		if (url.startsWith("/")) {
			url = "file://" + url;
		}
		webView.loadUrl(url);
	}

	/** The date the given number of days after d. */
	public static Date getDateAfter(Date d, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/** The great-circle distance in metres. */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Metres as text: "350m" below a kilometre, else "1.2km". */
	public static String getDistance(double metres) {
		if (metres < 1000) {
			return (int) metres + "m";
		}
		return String.format("%.1fkm", metres / 1000);
	}
}
