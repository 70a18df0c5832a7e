/*
 * A pannable view that draws one bitmap at offset (leftX, leftY) over a light gray background.
 * Touches go to a GestureDetector: drags move the offset directly, and flings start a Scroller
 * whose positions the handler pulls in by re-posting itself until the fling ends. Every new touch
 * cancels a running fling. setKeyPoiPosition, after a short delay, moves the offset so a given
 * bitmap point lands near the middle of the screen. Offsets are kept between view size minus
 * bitmap size and 0, so a bitmap must be set before any gesture or positioning.
 */
package com.tc.sg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class RouteView extends View implements GestureDetector.OnGestureListener {

	private int leftX;
	private int leftY;

	private Bitmap bitmap;
	private Paint paint = new Paint();
	private GestureDetector gestureDetector;
	private Scroller scroller;

	/**
	 * Fling velocity is divided by this: 3000 px/s becomes 2000.
	 */
	private final static float DAMPING_FACTOR = 1.5f;// 阻尼系数

	/**
	 * Bound to the thread that builds the view, the UI thread. Message 0 steps the fling and
	 * message 1 redraws after positioning.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				// 处理惯性滑动
				scroller.computeScrollOffset();
				// The fling was started with the same bounds checkLocation enforces, so these
				// positions need no further clamp.
				leftX = scroller.getCurrX();
				leftY = scroller.getCurrY();
				invalidate();
				// 通过sendMessage这个方法,一直不断的来叫自己动，实现当scroller.isFinished为真时，停止惯性滑动
				if (!scroller.isFinished()) {
					handler.sendEmptyMessage(0);
				}

				break;
			case 1:
				invalidate();
				// 停止调定位
				handler.removeMessages(1);
				break;
			}
		}
	};

	public RouteView(Context context) {
		super(context);

		gestureDetector = new GestureDetector(context, this);

		scroller = new Scroller(context);

	}

	/**
	 * Clamps the offset so the bitmap leaves no gap at the right or bottom edge, then none at the
	 * left or top. Example: view 480 wide, bitmap 1000 wide, leftX -600 becomes -520. If the
	 * bitmap is narrower than the view, the second test wins and leftX ends at 0.
	 */
	private void checkLocation() {
		if (leftX < getWidth() - bitmap.getWidth()) {
			leftX = getWidth() - bitmap.getWidth();
		}

		if (leftX > 0) {
			leftX = 0;
		}

		if (leftY < getHeight() - bitmap.getHeight()) {
			leftY = getHeight() - bitmap.getHeight();
		}

		if (leftY > 0) {
			leftY = 0;
		}

	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 背景
		if (bitmap != null) {
			canvas.drawColor(Color.LTGRAY);

			canvas.drawBitmap(bitmap, leftX, leftY, paint);
		}

		super.onDraw(canvas);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// 惯性滑动
		scroller.fling(leftX, leftY, (int) (velocityX / DAMPING_FACTOR),
				(int) (velocityY / DAMPING_FACTOR), getWidth()
						- bitmap.getWidth(), 0, getHeight() - bitmap.getHeight(), 0);

		handler.sendEmptyMessage(0);

		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// distanceX is the finger's movement since the last event with the sign reversed, so
		// subtracting it makes the bitmap follow the finger.
		leftX -= distanceX;
		leftY -= distanceY;
		checkLocation();
		invalidate();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		return false;
	}

	/**
	 * Each touch first drops any pending fling step, so a running fling halts as the finger comes
	 * down. The event then goes to the gesture detector and is always consumed, so scroll and
	 * fling events keep arriving even though onDown returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// 取消惯性滑动
		handler.removeMessages(0);
		scroller.forceFinished(scroller.isFinished());

		// 其他点击事件交由手势处理
		gestureDetector.onTouchEvent(event);
		return true;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public void setKeyPoiPosition(final int x, final int y) {

		// 延时100毫秒后定位
		postDelayed(new Runnable() {

			@Override
			public void run() {
				// This runs on the UI thread, like scrolling and flings. Until layout has given
				// the view a size, nothing is positioned.
				if (getWidth() > 0 && getHeight() > 0) {
					// Integer division rounds x down to a whole number of view widths when x is 0
					// or more. Example: width 480, x 1000: -1000/480 is -2, so leftX is -960 and
					// the point sits at screen x 40.
					leftX = -x / getWidth() * getWidth();
					leftY = -y / getHeight() * getHeight();

					// 定位指定POI点，有可能定位到屏幕边沿，这里做微调
					int screenX = x + leftX;
					int screenY = y + leftY;

					// Shifts half a screen so the point moves toward the middle: in the example 40
					// is not past 240, so leftX becomes -720 and the point shows at 280, before
					// checkLocation clamps it.
					if (screenX > getWidth() / 2) {
						leftX -= getWidth() / 2;
					} else {
						leftX += getWidth() / 2;
					}

					if (screenY > getHeight() / 2) {
						leftY -= getHeight() / 2;
					} else {
						leftY += getHeight() / 2;
					}

					// 确保不超过边界
					checkLocation();

					// 通知重绘
					handler.sendEmptyMessage(1);
				}
			}
		}, 100);

	}

	public RouteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, this);
		scroller = new Scroller(context);
	}

	public RouteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, this);
		scroller = new Scroller(context);
	}

}
