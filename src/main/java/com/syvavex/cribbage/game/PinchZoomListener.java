package com.syvavex.cribbage.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches into gestures, in view coordinates (y grows downward): one finger drags; a second
 * finger cancels the drag and pinches, each widening or narrowing by a few touch slops being one
 * zoom step.
 */
public class PinchZoomListener implements View.OnTouchListener {

	public interface OnGesturesListener {
		void onDragStarted(float x, float y);

		void onDragMoved(float dx, float dy);

		/** The velocities are the average over the drag, in pixels per second. */
		void onDragStoped(float x, float y, float averageVelocityX, float averageVelocityY);

		void onDragCancelled();

		void onZoomIn(float centerX, float centerY);

		void onZoomOut(float centerX, float centerY);
	}

	private final float zoomStep;
	private OnGesturesListener listener;

	private boolean dragging;
	private float downX, downY, lastX, lastY;
	private long downTime;
	/** The distance between the two fingers at the last zoom step; 0 when not pinching. */
	private float pinchDistance;

	public PinchZoomListener(Context context) {
		zoomStep = 4 * ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setListener(OnGesturesListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (listener == null)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			pinchDistance = 0;
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			downTime = event.getEventTime();
			listener.onDragStarted(downX, downY);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			cancelDrag();
			if (event.getPointerCount() == 2)
				pinchDistance = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				listener.onDragMoved(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			} else if (pinchDistance > 0 && event.getPointerCount() >= 2) {
				float distance = distance(event);
				float centerX = (event.getX(0) + event.getX(1)) / 2;
				float centerY = (event.getY(0) + event.getY(1)) / 2;
				if (distance - pinchDistance > zoomStep) {
					pinchDistance = distance;
					listener.onZoomIn(centerX, centerY);
				} else if (pinchDistance - distance > zoomStep) {
					pinchDistance = distance;
					listener.onZoomOut(centerX, centerY);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				float seconds = Math.max(1, event.getEventTime() - downTime) / 1000f;
				listener.onDragStoped(event.getX(), event.getY(), (event.getX() - downX) / seconds,
						(event.getY() - downY) / seconds);
			}
			pinchDistance = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelDrag();
			pinchDistance = 0;
			break;
		default:
			break;
		}
		return true;
	}

	private void cancelDrag() {
		if (dragging) {
			dragging = false;
			listener.onDragCancelled();
		}
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
