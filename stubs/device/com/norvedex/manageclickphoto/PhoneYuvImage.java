// Stand-in for the phone's JPEG encoder of YuvImage (Robolectric's writes nothing): a real JPEG,
// grey from the Y plane.
package com.norvedex.manageclickphoto;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class PhoneYuvImage {
	@RealObject YuvImage yuvImage;

	/**
	 * Reads only the Y plane, so the JPEG is grey. Unlike YuvImage, it does not reject a rectangle
	 * lying outside the image.
	 */
	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream){
		byte[] data=yuvImage.getYuvData();
		int stride=yuvImage.getStrides()[0];
		int[] pixels=new int[rectangle.width()*rectangle.height()];
		for (int y=0;y<rectangle.height();y++)
			for (int x=0;x<rectangle.width();x++){
				int grey=data[(rectangle.top+y)*stride+rectangle.left+x]&0xFF;
				pixels[y*rectangle.width()+x]=0xFF000000|(grey<<16)|(grey<<8)|grey;
			}
		return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}
}
