/*
 * Follows each touch gesture in dispatchTouchEvent before the base class dispatches it, and keeps
 * the results in flags and a clamped scale factor that other code polls. onTouchEvent claims every
 * event, so the rest of the gesture keeps arriving. setMaxScaleFactor has to be called before a
 * pinch can zoom: maxScaleFactor starts at 1, which clamps every pinch result to 1 until it is
 * raised.
 */
package com.norvedex.manageclickphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch layer over the camera preview. A two-finger pinch sets the scale factor that
 * MainActivity turns into the camera zoom; a one-finger touch asks for the EV bar and options.
 */
public class CameraOverlayView extends View {
	float scaleFactor=1,maxScaleFactor=1,startScaleFactor,startDistance;
	boolean zooming=false,touching=false,evCompensate=false;
	int minEv=0;
	public CameraOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/** Follows the gesture before the touch listener sees the event, so it reads the new state. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			zooming=false;
			touching=true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount()==2){
				zooming=true;
				// Taken when the second finger lands, so the pinch scales from the factor already
				// in use rather than from 1.
				startScaleFactor=scaleFactor;
				startDistance=fingerDistance(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// startDistance>0 avoids dividing by zero when both fingers land on the same point.
			if ((zooming)&&(event.getPointerCount()>=2)&&(startDistance>0)){
				// The factor is the ratio of the current spread to the starting spread. For
				// example, a start of 1 with the spread going from 100 to 200 gives 2, which is
				// then clamped to [1, maxScaleFactor].
				scaleFactor=startScaleFactor*fingerDistance(event)/startDistance;
				if (scaleFactor<1) scaleFactor=1;
				if (scaleFactor>maxScaleFactor) scaleFactor=maxScaleFactor;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching=false;
			break;
		}
		return super.dispatchTouchEvent(event);
	}
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true keeps this view receiving the moves and lifts that follow ACTION_DOWN.
		return true;
	}
	private float fingerDistance(MotionEvent event){
		float dx=event.getX(0)-event.getX(1);
		float dy=event.getY(0)-event.getY(1);
		return (float)Math.sqrt(dx*dx+dy*dy);
	}
	public void setScaleFactor(float factor){
		scaleFactor=factor;
	}
	public float getScaleFactor(){
		return scaleFactor;
	}
	public void setMaxScaleFactor(float factor){
		maxScaleFactor=factor;
	}
	public void setEVCompensate(boolean flag){
		evCompensate=flag;
	}
	public void setEVCompensate(int minEv, int maxEv){
		evCompensate=true;
		this.minEv=minEv;
		// The bar runs from 0 to maxEv-minEv, and progress p stands for EV p+minEv, so -minEv is
		// zero compensation. For example, minEv -12 and maxEv 12 give a max of 24 and a progress
		// of 12. The static MainActivity.msbEVCompensate must already be set.
		MainActivity.msbEVCompensate.setMax(maxEv-minEv);
		MainActivity.msbEVCompensate.setProgress(-minEv);
	}
	public int getMinEVvalue(){
		return minEv;
	}
	public boolean isZooming(){
		return zooming;
	}
	public boolean showOptions(){
		// zooming is reset only on the next ACTION_DOWN, so a touch that became a pinch never
		// shows the options, even after the fingers lift.
		return (touching)&&(!zooming);
	}
	public boolean showEVCompensate(){
		return (evCompensate)&&(showOptions());
	}
}
