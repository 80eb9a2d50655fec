// Stand-in for the phone's camera hardware under Robolectric (its own camera has none): a back
// camera (orientation 90, flash off/auto/on/torch) and a front one (270, no flash), with their
// parameters as a phone reports them; real JPEGs from takePicture, a focus answer, and NV21
// preview frames into the queued callback buffers.
package com.norvedex.manageclickphoto;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
	static final String COMMON="picture-format=jpeg;preview-format=yuv420sp;jpeg-quality=90;"
			+"jpeg-thumbnail-size-values=320x240,160x120,0x0;jpeg-thumbnail-width=320;jpeg-thumbnail-height=240;"
			+"min-exposure-compensation=-6;max-exposure-compensation=6;exposure-compensation=0;"
			+"exposure-compensation-step=0.333333;scene-mode=auto;"
			+"scene-mode-values=auto,portrait,landscape,night,back-light,hdr;"
			+"iso=auto;iso-values=auto,100,200,400,800;whitebalance=auto;"
			+"whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;";
	static final String[] PARAMETERS={COMMON
			+"picture-size=640x480;picture-size-values=640x480,1600x1200,1280x720;"
			+"preview-size=640x480;preview-size-values=1280x720,800x600,640x480,320x240;"
			+"focus-mode=auto;focus-mode-values=auto,infinity,fixed;"
			+"flash-mode=off;flash-mode-values=off,auto,on,torch;"
			+"zoom-supported=true;zoom=0;max-zoom=30;zoom-ratios="+zoomRatios(),
			COMMON
			+"picture-size=640x480;picture-size-values=640x480,1280x960;"
			+"preview-size=640x480;preview-size-values=640x480,1280x720,320x240;"
			+"focus-mode=fixed;focus-mode-values=fixed;zoom-supported=false"};
	static final int[] ORIENTATION={90,270};
	@RealObject Camera camera;
	String parameters;
	volatile Camera.PreviewCallback previewCallback;
	final ConcurrentLinkedQueue<byte[]> buffers=new ConcurrentLinkedQueue<byte[]>();
	final Handler main=new Handler(Looper.getMainLooper());

	static String zoomRatios(){
		StringBuilder sb=new StringBuilder("100");
		for (int i=1;i<=30;i++) sb.append(',').append(100+10*i);
		return sb.toString();
	}
	@Implementation
	protected static int getNumberOfCameras(){
		// Always two cameras here, where a phone reports its own count.
		return 2;
	}
	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info){
		info.facing=cameraId;
		info.orientation=ORIENTATION[cameraId];
	}
	@Implementation
	protected static Camera open(int cameraId){
		Camera camera=Shadow.newInstanceOf(Camera.class);
		PhoneCamera phoneCamera=Shadow.extract(camera);
		phoneCamera.parameters=PARAMETERS[cameraId];
		return camera;
	}
	@Implementation
	protected Camera.Parameters getParameters(){
		Camera.Parameters copy=ReflectionHelpers.callConstructor(Camera.Parameters.class,
				ClassParameter.from(Camera.class, camera));
		copy.unflatten(parameters);
		return copy;
	}
	@Implementation
	protected void setParameters(Camera.Parameters params){
		// Stores any values without checking them, where a phone's camera throws RuntimeException
		// on parameters it rejects.
		parameters=params.flatten();
	}
	/**
	 * Always reports focus success, with no delay, on the main looper.
	 */
	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback callback){
		main.post(new Runnable(){
			public void run(){
				callback.onAutoFocus(true, camera);
			}
		});
	}
	/**
	 * The shutter and raw callbacks are never called here, and the JPEG is a plain grey frame at
	 * the picture size.
	 */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg){
		Camera.Size size=getParameters().getPictureSize();
		Bitmap frame=Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GRAY);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		final byte[] data=out.toByteArray();
		stopPreview();
		main.post(new Runnable(){
			public void run(){
				if (jpeg!=null) jpeg.onPictureTaken(data, camera);
			}
		});
	}
	@Implementation
	protected void addCallbackBuffer(byte[] buffer){
		buffers.add(buffer);
	}
	@Implementation
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback){
		boolean running=previewCallback!=null;
		previewCallback=callback;
		// Frames start once a callback is set, whether or not the preview was started. They arrive
		// on a thread of their own, not on the looper of the thread that opened the camera.
		if ((callback!=null)&&(!running)) new Thread(new Runnable(){
			public void run(){
				deliverFrames();
			}
		}).start();
	}
	@Implementation
	protected void release(){
		previewCallback=null;
		super.release();
	}
	/** About 30 frames a second, each filling one queued buffer, until the callback is unset. */
	void deliverFrames(){
		Camera.Size size=getParameters().getPreviewSize();
		int count=0;
		while (previewCallback!=null){
			try {
				Thread.sleep(33);
			} catch (InterruptedException e) {
				return;
			}
			Camera.PreviewCallback callback=previewCallback;
			byte[] buffer=buffers.poll();
			if ((callback==null)||(buffer==null)) continue;
			int ySize=size.width*size.height;
			for (int i=0;i<buffer.length;i++)
				buffer[i]=(i<ySize)? (byte)((i%size.width)*255/size.width+count):(byte)128;
			count++;
			callback.onPreviewFrame(buffer, camera);
		}
	}
}
