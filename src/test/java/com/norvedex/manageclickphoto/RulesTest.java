/*
 * Checks the edge cases the jobs depend on. These cover the native byte accumulator, folder
 * numbering, path-dialog errors, the limits of number dialogs, the flash cycle, the timer over
 * several clips, permission timing, failed saves, returning from the album, and which album opens.
 * installFileManager registers a launcher activity for MainActivity.FileManager1 with the shadow
 * package manager. pathDialog reaches the path dialog through the new-folder long-press menu.
 */
package com.norvedex.manageclickphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends Person {
	void installFileManager(){
		ComponentName fileManager=new ComponentName(MainActivity.FileManager1, MainActivity.FileManager1+".Main");
		ShadowPackageManager packages=shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(fileManager);
		IntentFilter launcher=new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The activity gets both the component and a MAIN/LAUNCHER filter. After this, the album
		// and pick intents go to that package.
		packages.addIntentFilterForActivity(fileManager, launcher);
	}
	/** Long-press on new folder, pick the camera (0) or parent (1) folder, and type a path. */
	Dialog pathDialog(int folder, String path){
		app.mbtNewFolder.performLongClick();
		shadowOf(dialog()).clickOnItem(folder);
		Dialog dialog=ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etPath)).setText(path);
		return dialog;
	}

	@Test
	public void nativeAccumulatorAddsBytesAsUnsignedAndKeepsSumsPast255(){
		launch();
		int[] sums={250, 0, 7};
		app.updateResultArrayByJNI(sums, new byte[]{(byte) 200, (byte) 255, 1}, 2);
		// Each byte is added as unsigned: 250+200=450, and (byte)255 adds 255, not -1. The count
		// of 2 leaves sums[2] at 7 even though a third byte is given.
		assertArrayEquals(new int[]{450, 255, 7}, sums);
	}

	@Test
	public void newFolderNumberingGoesPastNine(){
		launch();
		File ninth=new File(dcim, TODAY+"_9");
		ninth.mkdirs();
		ninth.setLastModified(1000);
		new File(dcim, "20000101_40").mkdirs();
		new File(dcim, TODAY+"_trip").mkdirs();
		app.mbtNewFolder.performClick();
		// Only today's numbered folders count. The other date's _40 and the non-numeric _trip are
		// ignored, so _9 leads to _10 and then _11.
		assertEquals(new File(dcim, TODAY+"_10").getPath(), app.dir);
		app.mbtNewFolder.performClick();
		assertEquals(new File(dcim, TODAY+"_11").getPath(), app.dir);
	}

	@Test
	public void newFolderInMissingParentGivesError(){
		launch();
		File parent=new File(dcim, "Parent");
		parent.mkdirs();
		pathDialog(1, parent.getPath()).findViewById(R.id.bt3).performClick();
		parent.delete();
		app.mbtNewFolder.performClick();
		assertEquals(app.getString(R.string.errorSetting1), ShadowToast.getTextOfLatestToast());
		// Once the parent folder chosen with item 1 is deleted, a new folder fails with
		// errorSetting1 and the current folder stays DCIM.
		assertEquals(dcim.getPath(), app.dir);
	}

	@Test
	public void flashCycleSkipsTorchAndWraps(){
		launch();
		String[] expected={"auto", "on", "off"};
		int[] icons={0xFFE07B00, 0xFFF2C200, 0xFF555555};
		for (int i=0;i<3;i++){
			app.mbtFlash.performClick();
			// Starting from off, clicks give auto, on and then off again. Torch is never reached
			// in photo mode.
			assertEquals(expected[i], param(app.mCamera, "flash-mode"));
			assertEquals(icons[i], iconColor(app.mbtFlash));
		}
	}

	@Test
	public void longOverlayTimeIsCappedAndZeroTurnsItOff(){
		launch();
		showSceneButton();
		app.mbtSceneMode.performLongClick();
		enter("9000000");
		// 9000000 is above the cap. The stored time divided by 1000 comes to 8380000, and a toast
		// warns that the value is too large.
		assertEquals(8380000, app.mTimeLongOverlay/1000.0, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Entered time is too large"));
		app.mbtSceneMode.performLongClick();
		enter("0");
		assertFalse(app.longExposure);
		// Entering 0 turns long overlay off and clears the album background. "." cannot be parsed
		// and also leaves it off.
		assertEquals(Color.TRANSPARENT, color(app.mbtAlbum));
		app.mbtSceneMode.performLongClick();
		enter(".");
		assertFalse(app.longExposure);
	}

	@Test
	public void timeLapseThresholdAndPinchWithoutDialog(){
		launch();
		longPressCamera();
		setInterval("0.05");
		assertEquals(0.05f, app.timeLapsedInterval, 0);
		setInterval("0.02");
		// 0.05 is kept but 0.02 becomes 0, so the lower limit lies between them. An empty entry
		// and "." also give 0.
		assertEquals(0, app.timeLapsedInterval, 0);
		setInterval("");
		assertEquals(0, app.timeLapsedInterval, 0);
		setInterval(".");
		assertEquals(0, app.timeLapsedInterval, 0);
		// Reset clears the latest dialog, so the null below shows that a pinch lifted without a
		// single-finger tap opens no interval dialog.
		ShadowAlertDialog.reset();
		touch(app.mCameraOverlayView, MotionEvent.ACTION_DOWN, 50, 100);
		pinch(app.mCameraOverlayView, MotionEvent.ACTION_POINTER_DOWN|(1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		pinch(app.mCameraOverlayView, MotionEvent.ACTION_POINTER_UP|(1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		touch(app.mCameraOverlayView, MotionEvent.ACTION_UP, 50, 100);
		assertNull(dialog());
	}

	@Test
	public void timerTimesEachClipFromItsStartAndLaterWorkStillRuns() throws Exception {
		launch();
		longPressCamera();
		for (int clip=0;clip<3;clip++){
			tapShutter();
			assertTrue(app.videoRecording);
			Thread.sleep(1200);
			idle();
			// Each clip shows 1s after 1.2 s, so the timer counts from that clip's start and not
			// from the first clip.
			assertEquals("1s", app.tvRecordedTime.getText().toString());
			tap(app.mbtPhoto);
			idle();
			Thread.sleep(200);
		}
		timerEnds();
		longPressCamera();
		app.mbtSceneMode.performLongClick();
		enter("1");
		// After three clips, a one-second long-overlay shot in photo mode must still save its
		// file.
		tap(app.mbtPhoto);
		waitFor(() -> new File(app.dir).list().length==1);
	}

	@Test
	public void permissionAnsweredWhileTheWindowShowsStillOpensTheCamera(){
		launchAsking(true, true);
		assertTrue(camera().isPreviewing());
	}

	@Test
	public void savingIntoAFolderThatIsGoneTellsAndLeavesTheCameraReady() throws Exception {
		launch();
		app.mbtNewFolder.performClick();
		new File(app.dir).delete();
		String error=app.getString(R.string.errorSetting2);
		tap(app.mbtPhoto);
		// The shutter is enabled again once the failed save has finished.
		waitFor(() -> app.mbtPhoto.isEnabled());
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertTrue(camera().isPreviewing());
		showSceneButton();
		app.mbtSceneMode.performLongClick();
		enter("1");
		// Clears the toasts so that showedToast below proves the long-overlay path reported the
		// error itself.
		ShadowToast.reset();
		tap(app.mbtPhoto);
		timerEnds();
		assertTrue(ShadowToast.showedToast(error));
		assertEquals(View.VISIBLE, app.mSurfaceView.getVisibility());
		assertTrue(camera().isPreviewing());
		longPressCamera();
		tapShutter();
		// Starting a video into the missing folder does not record, and the flash, the new-folder
		// button and the timer are left as they are when idle.
		assertFalse(app.videoRecording);
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertTrue(app.mbtFlash.isEnabled());
		assertEquals(View.VISIBLE, app.mbtNewFolder.getVisibility());
		assertEquals(View.GONE, app.tvRecordedTime.getVisibility());
	}

	@Test
	public void folderDialogRefusesMissingAndUnwritablePaths(){
		launch();
		pathDialog(0, new File(dcim, "missing").getPath()).findViewById(R.id.bt3).performClick();
		// A missing folder gives errorSetting1 and reopens the dialog with the current camera
		// folder.
		assertEquals(app.getString(R.string.errorSetting1), ShadowToast.getTextOfLatestToast());
		Dialog again=ShadowDialog.getLatestDialog();
		assertEquals(dcim.getPath(), ((EditText) again.findViewById(R.id.etPath)).getText().toString());
		((EditText) again.findViewById(R.id.etPath)).setText("/proc/sys");
		again.findViewById(R.id.bt2).performClick();
		// /proc/sys is used as an existing folder the app cannot write to. The folder set by bt2
		// stays DCIM.
		assertEquals(app.getString(R.string.errorSetting2), ShadowToast.getTextOfLatestToast());
		assertEquals(dcim.getPath(), app.dirSetted[1]);
	}

	@Test
	public void folderDialogSetsBothFolders(){
		launch();
		File chosen=new File(dcim, "Both");
		chosen.mkdirs();
		// bt2 sets both the camera and the parent folder, and switches to it.
		pathDialog(1, chosen.getPath()).findViewById(R.id.bt2).performClick();
		assertEquals(chosen.getPath(), app.dirSetted[0]);
		assertEquals(chosen.getPath(), app.dirSetted[1]);
		assertEquals(chosen.getPath(), app.dir);
	}

	@Test
	public void fileManagerPickComesBackToThePathDialog() throws Exception {
		launch();
		installFileManager();
		File picked=new File(dcim, "Picked");
		picked.mkdirs();
		pathDialog(0, "").findViewById(R.id.btNorvedex).performClick();
		Intent pick=shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MainActivity.FileManager1, pick.getPackage());
		photo(new File(picked, "p.jpg"));
		// The file manager returns a file inside Picked, and the path field receives that file's
		// folder, not the file.
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked, "p.jpg"))));
		EditText et=ShadowDialog.getLatestDialog().findViewById(R.id.etPath);
		assertEquals(picked.getPath(), et.getText().toString());
	}

	@Test
	public void missingLastFolderOffersNewDatedOrMostRecent(){
		launch();
		File older=new File(dcim, TODAY+"_1");
		older.mkdirs();
		older.setLastModified(1000);
		File trip=new File(dcim, TODAY+"_trip");
		trip.mkdirs();
		trip.setLastModified(2000);
		new File(dcim, "Holiday").mkdirs();
		app.mbtLastUsed.performClick();
		shadowOf(dialog()).clickOnItem(0);
		// Item 0 makes the next dated folder after _1, which is _2; _trip is not counted.
		assertEquals(new File(dcim, TODAY+"_2").getPath(), app.dir);
		assertTrue(new File(app.dir).isDirectory());
		assertEquals(Color.GREEN, color(app.mllTopButtons));
		// Holiday's time is set a minute ahead, which makes it the most recently modified folder,
		// so item 1 picks it over TODAY_2.
		new File(dcim, "Holiday").setLastModified(System.currentTimeMillis()+60000);
		app.mbtLastUsed.performLongClick();
		app.mbtLastUsed.performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(new File(dcim, "Holiday").getPath(), app.dir);
		assertEquals(Color.YELLOW, color(app.mllTopButtons));
	}

	@Test
	public void deletedFolderOnReturnFromAlbumOffersChoice(){
		launch();
		new File(dcim, "Holiday").mkdirs();
		app.mbtNewFolder.performClick();
		app.mbtAlbum.performClick();
		later(2000);
		controller.pause();
		new File(app.dir).delete();
		controller.resume();
		assertEquals(app.getString(R.string.menuTitleRetrunFromViewer), shadowOf(dialog()).getTitle());
		// When the folder in use disappears while the album is open, resuming falls back to DCIM
		// and asks what to do next.
		assertEquals(dcim.getPath(), app.dir);
	}

	@Test
	public void photoCancelledByMovingFinger(){
		launch();
		touch(app.mbtPhoto, MotionEvent.ACTION_DOWN, 10, 10);
		touch(app.mbtPhoto, MotionEvent.ACTION_MOVE, 10, 45);
		touch(app.mbtPhoto, MotionEvent.ACTION_UP, 10, 45);
		idle();
		assertEquals(Color.BLACK, color(app.mrlOverall));
		// Moving the finger from y 10 to 45 before lifting cancels the shot, so the background
		// turns black again and no file is written.
		assertEquals(0, new File(app.dir).list().length);
	}

	@Test
	public void renameRefusesDefaultFolderAndExistingName(){
		launch();
		app.mbtAlbum.performLongClick();
		// The default folder cannot be renamed.
		assertEquals(app.getString(R.string.warnRenameDefaultFolder), ShadowToast.getTextOfLatestToast());
		new File(dcim, "Taken").mkdirs();
		app.mbtNewFolder.performClick();
		app.mbtAlbum.performLongClick();
		enter("Taken");
		assertEquals(app.getString(R.string.warnNameExist), ShadowToast.getTextOfLatestToast());
		// A name that already exists and a name with a slash are both refused, and the folder
		// stays where it was.
		assertTrue(new File(app.dir).isDirectory());
		app.mbtAlbum.performLongClick();
		enter("a/b");
		assertEquals(app.getString(R.string.errorRenameFolder), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(app.dir).isDirectory());
	}

	@Test
	public void adviceComesFirstEveryLoopCycleLaunches(){
		for (int i=0;i<10;i++){
			launch();
			controller.pause().stop().destroy();
		}
		launch();
		app.mbtAlbum.performClick();
		// After ten full launch-to-destroy cycles, the album tap on the eleventh launch first
		// shows the file-manager advice. The own album opens only after it is dismissed.
		assertEquals(app.getString(R.string.msgAdviceToFileManager), shadowOf(dialog()).getMessage());
		dialog().dismiss();
		later(2000);
		assertEquals(PhotoCollectionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void albumGoesToInstalledFileManagerAtFolderInUse(){
		launch();
		installFileManager();
		app.mbtAlbum.performClick();
		later(2000);
		Intent album=shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.FileManager1, album.getComponent().getPackageName());
		// With the file manager installed, the album intent goes to its package, with the current
		// folder in the OPEN_FOLDER extra.
		assertEquals(app.dir, album.getStringExtra(MainActivity.OPEN_FOLDER));
	}
}
