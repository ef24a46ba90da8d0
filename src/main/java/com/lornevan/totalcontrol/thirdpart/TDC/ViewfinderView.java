/*
 * Draws a scanner viewfinder over a camera preview: a dim mask outside the CameraManager's framing
 * rectangle, a pulsing laser line across its middle, and dots for candidate points. Each draw
 * shows newly added points large, then keeps them one more frame small. Nothing is drawn until
 * setCameraManager is called and both rectangles exist; after that the view redraws itself every
 * 80 ms.
 */
package com.lornevan.totalcontrol.thirdpart.TDC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lornevan.totalcontrol.R;

import app.geometry.FloatPoint;

import app.capture.CameraManager;

import java.util.ArrayList;
import java.util.List;

public final class ViewfinderView extends View {
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final int maskColor;
	public final int resultPointColor;
	public int laserAlphaIndex = 0;
	public final int laserColor;
	/**
	 * One step per draw, so at the 80 ms redraw rate a full pulse of eight steps takes 640 ms.
	 */
	public static final int[] alphaPattern = { 0, 64, 128, 192, 255, 192, 128,64 };
	public ArrayList<FloatPoint> possibleResults = new ArrayList<FloatPoint>(5);
	public ArrayList<FloatPoint> lastPossibleResults;
	public CameraManager cameraManager;

	@SuppressLint("NewApi")
    public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask, context.getTheme());
		resources.getColor(R.color.result_view, context.getTheme());
		laserColor = resources.getColor(R.color.viewfinder_laser, context.getTheme());
		resultPointColor = resources.getColor(R.color.possible_result_points, context.getTheme());
		possibleResults = new ArrayList<FloatPoint>(5);
		lastPossibleResults = null;
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Returning early also skips postInvalidateDelayed, so the redraw loop waits for some
		// other invalidation.
		if (cameraManager == null) {
			return;
		}
		Rect frame = cameraManager.getFramingRect();
		Rect previewFrame = cameraManager.getFramingRectInPreview();
		if (frame == null || previewFrame == null) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		paint.setColor(maskColor);
		// The +1 on right and bottom keeps those edge pixels unmasked, as part of the frame.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		paint.setColor(laserColor);
		paint.setAlpha(alphaPattern[laserAlphaIndex]);
		laserAlphaIndex = (laserAlphaIndex + 1) % alphaPattern.length;
		int middle = frame.height() / 2 + frame.top;
		// For frame top 100 and height 400, middle is 300 and the bar covers rows 299 to 301.
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

		// Frame 600 wide over preview 300 gives scaleX 2, so a point at x 50 is drawn at
		// frame.left + 100.
		float scaleX = frame.width() / (float) previewFrame.width();
		float scaleY = frame.height() / (float) previewFrame.height();

		List<FloatPoint> currentPossible = possibleResults;
		List<FloatPoint> currentLast = lastPossibleResults;
		int frameLeft = frame.left;
		int frameTop = frame.top;
		if (currentPossible.isEmpty()) {
			lastPossibleResults = null;
		} else {
			// A fresh list is swapped in first, so points added while drawing go to the next
			// frame.
			possibleResults = new ArrayList<FloatPoint>(5);
			lastPossibleResults = (ArrayList<FloatPoint>) currentPossible;
			paint.setAlpha(160);
			paint.setColor(resultPointColor);
			synchronized (currentPossible) {
				for (FloatPoint point : currentPossible) {
					canvas.drawCircle(frameLeft + (int) (point.xCoord * scaleX),
							frameTop + (int) (point.yCoord * scaleY), 6.0f, paint);
				}
			}
		}
		if (currentLast != null) {
			paint.setAlpha(80);
			paint.setColor(resultPointColor);
			synchronized (currentLast) {
				float radius = 3.0f;
				for (FloatPoint point : currentLast) {
					canvas.drawCircle(frameLeft + (int) (point.xCoord * scaleX),
							frameTop + (int) (point.yCoord * scaleY), radius, paint);
				}
			}
		}

		// Only the frame plus 6 pixels per side is redrawn, which covers radius-6 dots on its
		// edge.
		postInvalidateDelayed(80L, frame.left - 6, frame.top - 6, frame.right + 6,
				frame.bottom + 6);
	}
}
