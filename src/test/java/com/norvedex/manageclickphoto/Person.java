package com.norvedex.manageclickphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.robolectric.shadows.ShadowAlertDialog;

/** How a person drives the app on the phone: taps, long-presses, touches, dialogs and the back key. */
public abstract class Person extends Phone {
	/**
	 * Same date pattern as the app's file and folder names, so tests can match them.
	 */
	static final String TODAY=new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

	static void touch(View view, int action, float x, float y){
		// Down time and event time are 0 with no meta state; only the action and position matter.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
	static void tap(View view){
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		touch(view, MotionEvent.ACTION_UP, 10, 10);
	}
	/** Two fingers on the view, spread apart by the given distance. */
	static void pinch(View view, int action, float spread){
		MotionEvent.PointerProperties[] fingers={new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] places={new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i=0;i<2;i++){
			fingers[i].id=i;
			// The fingers sit at 100 ± spread/2 on one row, so their distance equals the spread.
			places[i].x=100+(i*2-1)*spread/2;
			places[i].y=100;
		}
		// Two pointers, precision 1 and no flags.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0));
	}
	static AlertDialog dialog(){
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	/** Types into the latest dialog's text box and presses its Save button. */
	static void enter(String text){
		((EditText) shadowOf(dialog()).getView()).setText(text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
	static int color(View view){
		return ((ColorDrawable) view.getBackground()).getColor();
	}
	/** The colour at the left edge of an icon button's picture, which tells the icons apart. */
	static int iconColor(ImageView button){
		// Pixel 12,48 lies on the left side of the icon.
		return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(12, 48);
	}
	static String param(Camera camera, String key){
		return camera.getParameters().get(key);
	}
	static void later(long millis){
		// Advances the main looper's clock, running the messages that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
	void longPressCamera(){
		app.mbtCamera.performLongClick();
		idle();
	}
	/** The scene button shows after a switch to video and back (the app hides it on start). */
	void showSceneButton(){
		longPressCamera();
		longPressCamera();
	}
	/** Touches the preview in video mode and answers the time-lapse dialog. */
	void setInterval(String seconds){
		tap(app.mCameraOverlayView);
		enter(seconds);
	}
	/** A person's tap on the shutter; whatever the person does next comes a moment later. */
	void tapShutter() throws InterruptedException {
		tap(app.mbtPhoto);
		idle();
		// 300 ms of real time lets work on other threads catch up.
		Thread.sleep(300);
	}
	/** After a stop, the timer task ends and hides the timer before the person goes on. */
	void timerEnds(){
		waitFor(() -> app.tvRecordedTime.getVisibility()==View.GONE);
	}
	static void photo(File file) throws Exception {
		// A plain gray 40x30 JPEG serves as a photo.
		Bitmap bmp=Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.GRAY);
		try (FileOutputStream out=new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
	void backKey(){
		// A key press is a down followed by an up.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
