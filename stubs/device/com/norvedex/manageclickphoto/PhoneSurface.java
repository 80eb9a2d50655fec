// Stand-in for the phone's preview surface (Robolectric's SurfaceView never calls its callbacks):
// created (surfaceCreated, then surfaceChanged, on each callback) once the view is attached and
// shown, destroyed when it is hidden or detached, and created again when shown. The holder's
// Surface is valid while the surface is created.
package com.norvedex.manageclickphoto;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class PhoneSurface extends ShadowSurfaceView {
	@RealObject SurfaceView surfaceView;
	boolean created=false;
	final Surface surface=new Surface(){
		@Override
		public boolean isValid(){
			return created;
		}
	};
	final FakeSurfaceHolder holder=new FakeSurfaceHolder(){
		@Override
		public Surface getSurface(){
			return surface;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder(){
		return holder;
	}
	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder(){
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow(){
		update(true);
	}
	@Implementation
	protected void onDetachedFromWindow(){
		reflector(SurfaceViewReflector.class, surfaceView).onDetachedFromWindow();
		update(false);
	}
	@Implementation
	public void setVisibility(int visibility){
		reflector(SurfaceViewReflector.class, surfaceView).setVisibility(visibility);
		update(surfaceView.isAttachedToWindow());
	}
	@Implementation
	protected void onWindowVisibilityChanged(int visibility){
		reflector(SurfaceViewReflector.class, surfaceView).onWindowVisibilityChanged(visibility);
		update(surfaceView.isAttachedToWindow());
	}
	boolean shown(boolean attached){
		return attached&&surfaceView.isShown()&&(surfaceView.getWindowVisibility()==View.VISIBLE);
	}
	/**
	 * Creation is posted, so callbacks come on a later main-looper turn and not within attach or
	 * setVisibility. If the view was hidden or detached before that turn, nothing is created.
	 * Destruction happens at once. surfaceChanged always gets RGBA_8888 and the view's size,
	 * whatever format the holder was set to.
	 */
	void update(boolean attached){
		if (shown(attached)){
			surfaceView.post(new Runnable(){
				public void run(){
					if ((created)||(!shown(surfaceView.isAttachedToWindow()))) return;
					created=true;
					for (SurfaceHolder.Callback callback:new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
						callback.surfaceCreated(holder);
					for (SurfaceHolder.Callback callback:new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
						callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
				}
			});
		} else if (created){
			created=false;
			for (SurfaceHolder.Callback callback:new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				callback.surfaceDestroyed(holder);
		}
	}
	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void setVisibility(int visibility);
		@Direct
		void onWindowVisibilityChanged(int visibility);
		@Direct
		void onDetachedFromWindow();
	}
}
