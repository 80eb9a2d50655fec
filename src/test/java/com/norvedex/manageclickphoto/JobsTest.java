/*
 * Each test begins by launching the app through Person's helpers, then acts as a user and checks
 * the outcomes it can see. These include camera parameters read back from the camera, files in the
 * current folder, broadcast intents, toasts, visibility, and background or icon colours. State
 * such as the folder or flash mode carries over only within a test, except in job20, which pauses,
 * stops and relaunches to check that it is kept.
 */
package com.norvedex.manageclickphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** One test a job of ../shared/jobs.md, its number in the name, driven as a person drives the app. */
public class JobsTest extends Person {
	@Test
	public void job1_startAllowedOpensBackLensInNewestPhotoFolder() throws Exception {
		// Created before launchAsking, so the start-up folder choice can find a photo in
		// DCIM/Camera.
		File cameraFolder=new File(dcim, "Camera");
		cameraFolder.mkdirs();
		new File(cameraFolder, "IMG_1.jpg").createNewFile();
		launchAsking(true);
		assertEquals(cameraFolder.getPath(), app.dir);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, app.cameraUsing);
		assertTrue(camera().isPreviewing());
		assertEquals("800x600", param(app.mCamera, "preview-size"));
		assertEquals("1600x1200", param(app.mCamera, "picture-size"));
		View preview=app.mSurfaceView;
		// Width over height of 0.75 is 600/800, the preview size with its sides swapped.
		assertEquals(0.75, (double) preview.getLayoutParams().width/preview.getLayoutParams().height, 0.01);
	}

	@Test
	public void job1_startRefusedClosesWithToast(){
		launchAsking(false);
		assertTrue(app.isFinishing());
		assertEquals(app.getString(R.string.errorNoPermissions), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job2_takePhoto(){
		launch();
		touch(app.mbtPhoto, MotionEvent.ACTION_DOWN, 10, 10);
		// Pressing the shutter turns the overall background opaque yellow before release, and the
		// release takes the shot.
		assertEquals(0xFFFFFF00, color(app.mrlOverall));
		touch(app.mbtPhoto, MotionEvent.ACTION_UP, 10, 10);
		// The file appears some time after release, so the test polls for it instead of checking
		// straight away.
		waitFor(() -> new File(app.dir).list().length==1);
		String name=new File(app.dir).list()[0];
		// The name is today's date, an underscore, six digits and .jpg.
		assertTrue(name, name.matches(TODAY+"_\\d{6}\\.jpg"));
		Intent scan=shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
		assertEquals(Uri.fromFile(new File(app.dir, name)), scan.getData());
		assertEquals(Color.GRAY, ((BitmapDrawable) app.mbtAlbum.getDrawable()).getBitmap().getPixel(5, 5), 0x030303);
	}

	@Test
	public void job3_flashStepsAndVideoLight() throws Exception {
		launch();
		app.mbtFlash.performClick();
		// The first click moves the flash from off to auto, and the icon colour follows.
		assertEquals("auto", param(app.mCamera, "flash-mode"));
		assertEquals(0xFFE07B00, iconColor(app.mbtFlash));
		// A long press on the camera button switches to video mode, as job6 checks.
		longPressCamera();
		app.mbtFlash.performClick();
		// In video mode the flash shows the same icon as "on" in photo mode. The camera parameter
		// is only checked after recording starts, when it reads torch.
		assertEquals(0xFFF2C200, iconColor(app.mbtFlash));
		tapShutter();
		assertEquals("torch", param(app.mCamera, "flash-mode"));
		tapShutter();
		// Stopping the recording puts the flash mode back to off.
		assertEquals("off", param(app.mCamera, "flash-mode"));
		// Waits for the recording timer to hide, so the stop has finished before the test ends.
		timerEnds();
	}

	@Test
	public void job4_specialMenuSwitchesFileManagerAndShowsAbout(){
		launch();
		app.mbtFlash.performLongClick();
		// Item 0 names the file manager currently chosen, and clicking it swaps to the other one,
		// as the second menu shows.
		assertEquals(app.getString(R.string.menuItemNorveDexFM1), shadowOf(dialog()).getItems()[0]);
		shadowOf(dialog()).clickOnItem(0);
		app.mbtFlash.performLongClick();
		assertEquals(app.getString(R.string.menuItemNorveDexFM2), shadowOf(dialog()).getItems()[0]);
		shadowOf(dialog()).clickOnItem(1);
		String about=shadowOf(dialog()).getMessage().toString();
		assertTrue(about.startsWith(app.getString(R.string.app_name)));
		// The About text starts with the app name and lists camera parameters such as the
		// supported flash modes.
		assertTrue(about.contains("flash-mode-values=off,auto,on,torch"));
	}

	@Test
	public void job5_switchCameraReopensThroughSurface(){
		launch();
		PhoneCamera back=camera();
		app.mbtCamera.performClick();
		// The switch completes only after queued main-looper work runs, so idle comes before the
		// checks.
		idle();
		assertTrue(back.isReleased());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, app.cameraUsing);
		assertTrue(camera().isPreviewing());
		// The front camera reports no flash modes, so the flash button is hidden.
		assertNull(app.mCamera.getParameters().getSupportedFlashModes());
		assertEquals(View.INVISIBLE, app.mbtFlash.getVisibility());
	}

	@Test
	public void job6_videoModeSwitchesCallbacksAndTellsNormalVideo(){
		launch();
		longPressCamera();
		assertEquals(app.getString(R.string.msgNormalVideo), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, app.mbtSceneMode.getVisibility());
		assertTrue(camera().isPreviewing());
		// Video mode uses a 1280x720 preview, where photo mode used 800x600 (job1).
		assertEquals("1280x720", param(app.mCamera, "preview-size"));
		assertEquals(0xFF8E24AA, iconColor(app.mbtCamera));
		assertEquals(0xFFD32F2F, iconColor(app.mbtPhoto));
	}

	@Test
	public void job7_recordVideo() throws Exception {
		launch();
		longPressCamera();
		tapShutter();
		MediaRecorder recorder=app.videoRecorder;
		ShadowMediaRecorder shadowRecorder=shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
		// The flash button stays disabled for as long as the recording runs.
		assertFalse(app.mbtFlash.isEnabled());
		assertEquals(View.VISIBLE, app.tvRecordedTime.getVisibility());
		// The recorder's width matches the 1280 preview width.
		assertEquals(1280, shadowRecorder.getVideoWidth());
		assertEquals(MediaRecorder.AudioEncoder.AAC, shadowRecorder.getAudioEncoder());
		String output=shadowRecorder.getOutputPath();
		// The output goes into the current folder, named like photos but ending in .mp4.
		assertTrue(output, output.matches(app.dir+"/"+TODAY+"_\\d{6}\\.mp4"));
		tapShutter();
		timerEnds();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
		// Stopping releases the recorder and clears the field, and then the new clip is sent for a
		// media scan.
		assertNull(app.videoRecorder);
		assertTrue(app.mbtFlash.isEnabled());
		Intent scan=shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Uri.fromFile(new File(output)), scan.getData());
	}

	@Test
	public void job8_timeLapseIntervalFromPreviewTap() throws Exception {
		launch();
		longPressCamera();
		// A tap on the preview in video mode asks for the time-lapse interval. "2" is entered and
		// saved.
		setInterval("2");
		assertEquals(app.getString(R.string.menuTitleTimeInterval), shadowOf(dialog()).getTitle());
		// These switch back to photo mode and into video again; with an interval set, video mode
		// now starts as time-lapse.
		longPressCamera();
		longPressCamera();
		// The interval is shown with three decimals, so "2" appears as 2.000 s.
		assertEquals(app.getString(R.string.msgTimeLapsedVideo)+"\nInterval: 2.000 s", ShadowToast.getTextOfLatestToast());
		tapShutter();
		// Time-lapse recording uses the default audio encoder, where normal video used AAC (job7).
		assertEquals(MediaRecorder.AudioEncoder.DEFAULT, shadowOf(app.videoRecorder).getAudioEncoder());
		tapShutter();
		timerEnds();
	}

	@Test
	public void job9_pinchZooms(){
		launch();
		View overlay=app.mCameraOverlayView;
		touch(overlay, MotionEvent.ACTION_DOWN, 50, 100);
		// ACTION_POINTER_DOWN carries pointer index 1 in the action's index bits, so it reads as a
		// second finger landing. The spread of 100 becomes startDistance.
		pinch(overlay, MotionEvent.ACTION_POINTER_DOWN|(1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		pinch(overlay, MotionEvent.ACTION_MOVE, 200);
		// Moving the spread from 100 to 200 doubles the scale factor from 1 to 2, and the app sets
		// the camera's zoom index to 10.
		assertEquals("10", param(app.mCamera, "zoom"));
	}

	@Test
	public void job10_exposureBarSetsCompensationThenHides() throws Exception {
		launch();
		tap(app.mCameraOverlayView);
		assertEquals(View.VISIBLE, app.msbEVCompensate.getVisibility());
		later(20);
		View bar=app.msbEVCompensate;
		// Touching the bar's last pixel drives it to full progress, maxEv-minEv. Adding minEv back
		// gives maxEv, which reads 6 here.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth()-1, 5);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth()-1, 5);
		assertEquals("6", param(app.mCamera, "exposure-compensation"));
		Thread.sleep(1900);
		// Both wall-clock time and the main looper's clock are advanced past two seconds before
		// the bar is expected to be hidden.
		later(2100);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void job11_isoAndWhiteBalanceLists() throws Exception {
		launch();
		tap(app.mCameraOverlayView);
		assertEquals(View.VISIBLE, app.mrlPhotoSettings.getVisibility());
		assertEquals("400", app.lvISO.getAdapter().getItem(3));
		// The ISO list opens with its first entry checked.
		assertEquals(0, app.lvISO.getCheckedItemPosition());
		shadowOf(app.lvISO).performItemClick(3);
		shadowOf(app.lvWB).performItemClick(3);
		assertEquals("400", param(app.mCamera, "iso"));
		// Item 3 of each list chooses ISO 400 and daylight white balance.
		assertEquals("daylight", param(app.mCamera, "whitebalance"));
		Thread.sleep(1900);
		later(2100);
		assertEquals(View.GONE, app.mrlPhotoSettings.getVisibility());
	}

	@Test
	public void job12_sceneModePanel(){
		launch();
		showSceneButton();
		app.mbtSceneMode.performClick();
		assertEquals(View.VISIBLE, app.mrlSceneMode.getVisibility());
		assertEquals("Back light", app.lvSceneMode.getAdapter().getItem(4));
		assertEquals(0, app.lvSceneMode.getCheckedItemPosition());
		shadowOf(app.lvSceneMode).performItemClick(4);
		assertEquals("back-light", param(app.mCamera, "scene-mode"));
		// Choosing back light also turns the flash on, and the flash icon follows it.
		assertEquals("on", param(app.mCamera, "flash-mode"));
		assertEquals(0xFFF2C200, iconColor(app.mbtFlash));
		// Picking a scene closes the panel. Tapping the view behind the panel closes it as well,
		// as the last check shows.
		assertEquals(View.GONE, app.mrlSceneMode.getVisibility());
		app.mbtSceneMode.performClick();
		tap(app.mdummySceneView);
		assertEquals(View.GONE, app.mrlSceneMode.getVisibility());
	}

	@Test
	public void job13_longOverlayShot(){
		launch();
		showSceneButton();
		app.mbtSceneMode.performLongClick();
		enter("1");
		// A cyan album background marks long overlay as on. "1" is its time, and RulesTest shows
		// that large values are capped and 0 turns it off.
		assertEquals(Color.CYAN, color(app.mbtAlbum));
		tap(app.mbtPhoto);
		waitFor(() -> new File(app.dir).list().length==1);
		String toast=ShadowToast.getTextOfLatestToast();
		// The toast ends in the frame count. More than one frame went into the single saved file.
		assertTrue(toast, Integer.parseInt(toast.substring("Frames Taken: ".length()))>1);
		assertTrue(new File(app.dir).list()[0].matches(TODAY+"_\\d{6}\\.jpg"));
	}

	@Test
	public void job14_albumOpensOwnAlbumScreen(){
		launch();
		app.mbtAlbum.performClick();
		// The album intent is sent about two seconds after the click, so looper time is advanced
		// first.
		later(2000);
		Intent album=shadowOf(app).getNextStartedActivity();
		// With no file manager installed, the app's own album opens and is handed the current
		// folder. RulesTest covers the installed case.
		assertEquals(PhotoCollectionsActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(app.dir, album.getStringExtra(MainActivity.dirAlbum));
	}

	@Test
	public void job15_albumScreenShowsNewestFirstAndOpensOne() throws Exception {
		launch();
		String[] names={"a.jpg", "b.mp4", "c.jpg"};
		for (int i=0;i<3;i++){
			File file=new File(app.dir, names[i]);
			photo(file);
			// Sets a to 1,000,000 ms, b to 2,000,000 and c to 3,000,000, so newest first gives c,
			// b, a.
			file.setLastModified(1000000L*(i+1));
		}
		app.mbtAlbum.performClick();
		later(2000);
		PhotoCollectionsActivity album=Robolectric.buildActivity(PhotoCollectionsActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		GridView grid=album.findViewById(R.id.gvPhotos);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("c.jpg", ((File) grid.getAdapter().getItem(0)).getName());
		assertEquals("b.mp4", ((File) grid.getAdapter().getItem(1)).getName());
		shadowOf(grid).performItemClick(0);
		Intent view=shadowOf(album).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(app.dir, "c.jpg")), view.getData());
		assertEquals("image/jpeg", view.getType());
	}

	@Test
	public void job16_renameFolder(){
		launch();
		app.mbtNewFolder.performClick();
		app.mbtAlbum.performLongClick();
		// After a new folder is made, the rename box is filled in with that folder's name,
		// TODAY_1.
		assertEquals(TODAY+"_1", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		enter("Trip");
		assertTrue(new File(dcim, "Trip").isDirectory());
		assertFalse(new File(dcim, TODAY+"_1").exists());
		// Renaming moves the folder on disk and makes the new path the current folder.
		assertEquals(new File(dcim, "Trip").getPath(), app.dir);
	}

	@Test
	public void job17_newFolder(){
		launch();
		app.mbtNewFolder.performClick();
		assertTrue(new File(dcim, TODAY+"_1").isDirectory());
		assertEquals(new File(dcim, TODAY+"_1").getPath(), app.dir);
		assertEquals(Color.GREEN, color(app.mllTopButtons));
		// A new dated folder turns the top buttons green, and the toast names the folder.
		assertEquals(TODAY+"_1 "+app.getString(R.string.msgFolderCreated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job18_folderSettingsSetsCameraFolder(){
		launch();
		File chosen=new File(dcim, "Chosen");
		chosen.mkdirs();
		app.mbtNewFolder.performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		Dialog path=ShadowDialog.getLatestDialog();
		EditText et=path.findViewById(R.id.etPath);
		// Item 0 opens the path dialog, filled in with the current camera folder.
		assertEquals(dcim.getPath(), et.getText().toString());
		et.setText(chosen.getPath());
		path.findViewById(R.id.bt3).performClick();
		// bt3 sets only the camera folder, dirSetted[0], and switches to it. RulesTest shows that
		// bt2 sets both folders.
		assertEquals(chosen.getPath(), app.dirSetted[0]);
		assertEquals(chosen.getPath(), app.dir);
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		// After the OK toast the folder menu is shown again.
		assertEquals(app.getString(R.string.menuTitleFolder), shadowOf(dialog()).getTitle());
	}

	@Test
	public void job19_lastUsedAndDefaultFolder() throws Exception {
		launch();
		app.mbtNewFolder.performClick();
		String folder=app.dir;
		photo(new File(folder, "x.jpg"));
		// The long press is consumed and returns to the default DCIM folder with a transparent
		// bar.
		assertTrue(app.mbtLastUsed.performLongClick());
		assertEquals(dcim.getPath(), app.dir);
		assertEquals(Color.TRANSPARENT, color(app.mllTopButtons));
		app.mbtLastUsed.performClick();
		assertEquals(folder, app.dir);
		assertEquals(Color.YELLOW, color(app.mllTopButtons));
		// The click returns to the last folder with a yellow bar. The album button shows x.jpg,
		// which photo() filled with grey.
		assertEquals(Color.GRAY, ((BitmapDrawable) app.mbtAlbum.getDrawable()).getBitmap().getPixel(5, 5), 0x030303);
	}

	@Test
	public void job20_settingsKeptAcrossPauseAndAlbum(){
		launch();
		app.mbtFlash.performClick();
		app.mbtNewFolder.performClick();
		String folder=app.dir;
		longPressCamera();
		app.mbtAlbum.performClick();
		later(2000);
		// Opening the album and then pausing and stopping leaves the app. The relaunch must bring
		// back the folder, the flash mode and video mode.
		controller.pause().stop();
		launch();
		assertEquals(folder, app.dir);
		assertEquals("auto", app.flashMode);
		assertFalse(app.cameraMode);
		assertEquals("1280x720", param(app.mCamera, "preview-size"));
	}

	@Test
	public void job21_orientationRotatesIconsAndPicture(){
		launch();
		assertEquals("90", param(app.mCamera, "rotation"));
		SensorManager sensors=app.getSystemService(SensorManager.class);
		Sensor accelerometer=sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
		assertEquals("0", param(app.mCamera, "rotation"));
		// The scene panel is rotated to -270 at once, while the new-folder icon's bitmap is
		// replaced some time later.
		assertEquals(-270, app.mllSceneMode.getRotation(), 0);
		Bitmap before=((BitmapDrawable) app.mbtNewFolder.getDrawable()).getBitmap();
		waitFor(() -> ((BitmapDrawable) app.mbtNewFolder.getDrawable()).getBitmap()!=before);
	}

	@Test
	public void job22_backKeyClosesPanelThenStopsRecordingThenApp() throws Exception {
		launch();
		showSceneButton();
		app.mbtSceneMode.performClick();
		backKey();
		// The first back press closes the open panel.
		assertEquals(View.GONE, app.mrlSceneMode.getVisibility());
		longPressCamera();
		tapShutter();
		backKey();
		// During a recording, back stops the recording without finishing the app. Only a later
		// press finishes it.
		assertFalse(app.videoRecording);
		timerEnds();
		assertFalse(app.isFinishing());
		backKey();
		assertTrue(app.isFinishing());
	}
}
