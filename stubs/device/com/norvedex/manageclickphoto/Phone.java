// The phone under Robolectric, and the app's start (mvn -B test -Dtest=Phone). It plays what a
// phone gives the app: storage with a DCIM folder, the media store, the camcorder profiles of the
// two cameras, an accelerometer, and a person answering the permission request. The cameras, the
// preview surface and the JPEG encoder are PhoneCamera, PhoneSurface and PhoneYuvImage.
package com.norvedex.manageclickphoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	static final String[] PERMISSIONS={Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
	protected ActivityController<MainActivity> controller;
	protected MainActivity app;
	protected File dcim;

	@Before
	public void setUpPhone(){
		dcim=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
		for (int camera=0;camera<2;camera++){
			ShadowCamcorderProfile.addProfile(camera, CamcorderProfile.QUALITY_HIGH,
					ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
					MediaRecorder.VideoEncoder.H264, 17000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
			ShadowCamcorderProfile.addProfile(camera, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH,
					ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, MediaRecorder.OutputFormat.MPEG_4,
					MediaRecorder.VideoEncoder.H264, 12000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
		}
		SensorManager sensors=(SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}
	/** Starts the app on a phone where its permissions were given before. */
	protected MainActivity launch(){
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		controller=Robolectric.buildActivity(MainActivity.class).setup();
		app=controller.get();
		idle();
		return app;
	}
	/**
	 * Starts the app on a phone that asks for the permissions: the request dialog comes in front of
	 * the app before its window shows, the person allows or refuses, and the app resumes.
	 */
	protected MainActivity launchAsking(boolean allow){
		return launchAsking(allow, false);
	}
	/** As launchAsking(allow), where shown puts the app's window on screen behind the dialog first. */
	protected MainActivity launchAsking(boolean allow, boolean shown){
		controller=Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
		if (shown) controller.visible();
		app=controller.get();
		ShadowActivity.PermissionsRequest request=shadowOf(app).getLastRequestedPermission();
		controller.pause();
		int[] results=new int[request.requestedPermissions.length];
		Arrays.fill(results, allow? PackageManager.PERMISSION_GRANTED:PackageManager.PERMISSION_DENIED);
		// Allowing must grant here too: onRequestPermissionsResult alone leaves the permission
		// check denied.
		if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		if (!app.isFinishing()) controller.resume().visible().topActivityResumed(true);
		idle();
		return app;
	}
	protected PhoneCamera camera(){
		return Shadow.extract(app.mCamera);
	}
	protected static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}
	/** Runs the main looper until the condition holds, for work done on other threads. */
	protected static void waitFor(BooleanSupplier condition){
		long end=System.nanoTime()+30_000_000_000L;
		while (!condition.getAsBoolean()){
			assertTrue("timed out", System.nanoTime()<end);
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
	@Test
	public void start() throws Exception {
		launch();
		assertTrue(camera().isPreviewing());
		View screen=app.getWindow().getDecorView();
		Bitmap picture=Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		new File("target").mkdirs();
		try (FileOutputStream out=new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
