/*
 * Runs a full-screen camera screen that takes still photos, records normal or time-lapse video,
 * and builds long-exposure images from preview frames, saving everything into a folder the user
 * can switch, create or rename. The activity keeps all state in fields that many listeners share:
 * the open Camera and its Parameters, the current folder `dir`, the `dirSetted` folder slots, the
 * icon bitmaps and the mode flags. Two SurfaceHolder callbacks, one for photo mode and one for
 * video mode, open the camera when the preview surface is created and release it when the surface
 * is destroyed. Switching camera or mode therefore works by hiding and showing the SurfaceView, or
 * by swapping which callback is registered. Settings are written to SharedPreferences in onPause
 * and read back in onResume. Background AsyncTasks handle autofocus retries, elapsed-time display,
 * frame accumulation and the icon rotation animation.
 */
package com.norvedex.manageclickphoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity that owns the camera for its whole visible life. Its inner callbacks and tasks read and
 * write the outer fields directly, so the order in which the surface callbacks run decides when
 * mCamera and mCameraParam are usable.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {
	static {
		// The native library must be loaded before updateResultArrayByJNI is first called, which
		// happens from the long-overlay preview callback.
		System.loadLibrary("bufferOperations");		
	}
	/**
	 * Native routine called with the int accumulator, a preview frame buffer and that buffer's
	 * length. LongTimeOverlayAsync.onPostExecute later reads the accumulator as per-byte totals
	 * over frameCount frames.
	 */
	public native void updateResultArrayByJNI(int[] dataTmp, byte[] data,int length);

	/**
	 * Input type used for folder-name fields on API 15 and lower, where the no-suggestions flag is
	 * not applied instead.
	 */
	final int textFlag = InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
	SurfaceHolder sh;
	SurfaceView mSurfaceView;
	ListView lvISO,lvSceneMode;
	ListView lvWB;
	CameraSurfaceHolderCallback mCameraSurfaceCallback;
	VideoSurfaceHolderCallback mVideoSurfaceCallback;
	NormalPictureCallback mNormalPictureCallback;
	RelativeLayout mrlPhotoSettings,mrlOverall,mrlSceneMode;
	LinearLayout mllSceneMode,mllBotButtons, mllTopButtons;	
	String dir;
	KeepFocusing keepFocusing;
	static SeekBar msbEVCompensate;
	File cacheDir;
	ImageButton mbtFlash,mbtCamera,mbtPhoto,mbtNewFolder,mbtLastUsed,mbtSceneMode;
	ImageView mbtAlbum;
	TextView tvISO,tvWB,tvRecordedTime,tvSceneMode;	
	static final String FileManager1="com.norvedex.filemanager";
	static final String FileManager2="com.norvedex.filemanagerfree";
	static final String dirAlbum="com.norvedex.manageclickphoto.diralbum";
	static final String OPEN_FOLDER="com.norvedex.filemanager.open";
	static final String PICK_ITEM_EXTRA_COUNT="com.norvedex.filemanager.pickextracount";
	static final String PICK_ITEM_EXTRA_TYPE="com.norvedex.filemanager.pickextratype";
	String[] dirSetted= new String[4];//0:camera, 1:parent, 2:last, 3:dir to return to after viewing the album
	/**
	 * Created in onCreate, but enabled only in onResume and while no long-overlay capture runs, so
	 * deviceRotation stays fixed during a capture.
	 */
	OrientationEventListener oriListener=null;
	String[] sceneValues;
	String flashMode;
	List<String> supportFlashMode;
	List<Integer> cameraZoomRatios;
	Camera mCamera;
	Camera.Parameters mCameraParam;
	CameraOverlayView mCameraOverlayView;
	/**
	 * Button icons, indexed by the order RotateIconsOnBackground applies them: 0 flash, 1 camera
	 * switch, 2 new folder, 3 shutter, 4 last used folder, 5 empty album, 6 scene mode.
	 */
	Bitmap[] icons=new Bitmap[7];
	File videoFile;	
	MediaRecorder videoRecorder;
	View mdummySceneView;
	long timeStamp;
	/**
	 * Request code for the single combined permission request; onRequestPermissionsResult only
	 * handles this value.
	 */
	private static final int MY_PERMISSIONS_REQUEST_ALL = 0;
	/**
	 * cancelPhoto and savingPhoto stop the KeepFocusing loop. noPhoto makes the rotation animation
	 * redraw the empty-album icon. moverallPermissions gates all camera setup and the onResume and
	 * onPause work.
	 */
	boolean cancelPhoto=false,savingPhoto=false,noPhoto=true,
			useNorveDexFileManager=true,cameraMode=true,longExposure=false,moverallPermissions=true,
			mShowAdvise=false;	
	/**
	 * Written on the UI thread and polled by the ShowRecordedTime background loop, so it needs to
	 * be volatile for that loop to see each change.
	 */
	volatile boolean videoRecording=false;
	/**
	 * timeLapsedInterval is the number of seconds between video frames; 0 selects normal video.
	 * fingerX and fingerY hold the touch-down point used to detect a cancelling drag on the
	 * shutter.
	 */
	float fingerX,fingerY,timeLapsedInterval=0;
	/**
	 * cameraUsing is passed straight to Camera.open as a camera id, using the back and front
	 * facing constants (0 and 1). deviceRotation is always one of 0, 90, 180 or 270.
	 * videoFlashMode is 0 for off and 1 for torch while recording.
	 */
	int usedCycle=0,loopCycle=70,cameraMax=1,cameraUsing=Camera.CameraInfo.CAMERA_FACING_BACK,deviceRotation=0,
			videoFlashMode=0,focusingColor=Color.WHITE;
	/**
	 * Long-overlay duration in milliseconds; 0 means longExposure is off.
	 */
	long mTimeLongOverlay=0;
	/**
	 * Sets up a full-screen, keep-awake window and the listeners first, so that views exist even
	 * when permissions are still missing. Camera setup runs here only if every permission is
	 * already granted; otherwise it is deferred to onRequestPermissionsResult.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Icons are decoded once here. Later code rotates copies of them to match deviceRotation,
		// replacing these entries.
		icons[0]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_flash_off);
		icons[1]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_switch_camera);
		icons[2]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_new1);
		icons[3]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_photo);
		icons[4]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_collection1);
		icons[5]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_picture);
		icons[6]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_scene_mode);
		
		getViews();
		mrlOverall.setBackgroundColor(Color.BLACK);
		tvRecordedTime.setBackgroundColor(Color.BLACK);
		tvRecordedTime.setTextColor(Color.WHITE);		
		setListeners();
		oriListener= new SampleOrientationEventListener(MainActivity.this);
		ArrayList<String> listOverallPermissions=new ArrayList<String>();
		// Each missing permission is collected so that a single request covers all three; any one
		// missing clears moverallPermissions.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			listOverallPermissions.add(android.Manifest.permission.CAMERA);
			moverallPermissions=false;
		}
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			listOverallPermissions.add(android.Manifest.permission.RECORD_AUDIO);
			moverallPermissions=false;
		}
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			listOverallPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			moverallPermissions=false;
		}
		
		if (!moverallPermissions){
			String[] stringPermissions=new String[listOverallPermissions.size()];
			for (int i=0;i<stringPermissions.length;i++)
				stringPermissions[i]=listOverallPermissions.get(i);
			ActivityCompat.requestPermissions(this,stringPermissions,MY_PERMISSIONS_REQUEST_ALL);
		} else {
			// restoreSettings has to run before `dir` is read from dirSetted[0], because it fills
			// the folder slots from preferences or from a media-store search.
			restoreSettings();
			dir=dirSetted[0];
			cameraMax=Camera.getNumberOfCameras();
			sh = mSurfaceView.getHolder();
			mCameraSurfaceCallback = new CameraSurfaceHolderCallback();
			// Only the photo callback is registered at start. The video callback is created but
			// attached only when the mode toggle swaps it in.
			sh.addCallback(mCameraSurfaceCallback);
			mVideoSurfaceCallback= new VideoSurfaceHolderCallback();
			mNormalPictureCallback = new NormalPictureCallback();	
			// Launch counter. When usedCycle reaches loopCycle, the next album tap shows the
			// advice dialog and the count starts again from 1 after the increment below.
			if (usedCycle==loopCycle){
				mShowAdvise=true;
				usedCycle=0;
			}
			usedCycle++;
			saveSettings();
		}
	}
	/**
	 * Repeats the onCreate setup once every permission has been granted. Any denial, or an empty
	 * result from an interrupted request, shows a message and closes the activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_ALL: {			
			if (grantResults.length > 0) {
				moverallPermissions=true;
				for (int i=0;i<grantResults.length;i++){
				    if (grantResults[i]==PackageManager.PERMISSION_DENIED) 
				    	moverallPermissions=false;						    							    						    	
				}
				if (moverallPermissions){
					restoreSettings();
					dir=dirSetted[0];
					cameraMax=Camera.getNumberOfCameras();
					sh = mSurfaceView.getHolder();
					mCameraSurfaceCallback = new CameraSurfaceHolderCallback();
					sh.addCallback(mCameraSurfaceCallback);
					// The surface may have come up while the request was shown, before this
					// callback was added: it is handed the surface now.
					if (sh.getSurface().isValid()){
						mCameraSurfaceCallback.surfaceCreated(sh);
						mCameraSurfaceCallback.surfaceChanged(sh, 0, mSurfaceView.getWidth(), mSurfaceView.getHeight());
					}
					mVideoSurfaceCallback= new VideoSurfaceHolderCallback();
					mNormalPictureCallback = new NormalPictureCallback();	
					if (usedCycle==loopCycle){
						mShowAdvise=true;
						usedCycle=0;
					}
					usedCycle++;					
					saveSettings();
				} else {
					Toast.makeText(getApplicationContext(), R.string.errorNoPermissions, Toast.LENGTH_LONG).show();
					finish();					
				}				
			} else {
				Toast.makeText(getApplicationContext(), R.string.errorPermitAbort, Toast.LENGTH_LONG).show();				
				finish();
			}
			break;
		}		
		}
	}
	/**
	 * Binds every view field. It must run before setListeners and restoreSettings, which both use
	 * these fields.
	 */
	public void getViews(){
		mrlOverall= (RelativeLayout) findViewById(R.id.rlOverall);
		mllTopButtons=(LinearLayout) findViewById(R.id.llTopButtons);
		mllBotButtons=(LinearLayout) findViewById(R.id.llBottomButtons);		
		mSurfaceView=(SurfaceView) findViewById(R.id.cameraView);			
		mCameraOverlayView=(CameraOverlayView) findViewById(R.id.cov);
		mrlPhotoSettings=(RelativeLayout) findViewById(R.id.rlPhotoSettings);		
		tvISO=(TextView) findViewById(R.id.tvISO);
		lvISO=(ListView) findViewById(R.id.lvISO);
		tvWB=(TextView) findViewById(R.id.tvWB);
		lvWB=(ListView) findViewById(R.id.lvWB);			
		msbEVCompensate=(SeekBar) findViewById(R.id.sbEVCompensate);		
		mbtNewFolder=(ImageButton) findViewById(R.id.btNew);
		mbtPhoto=(ImageButton) findViewById(R.id.btPhoto);		
		mbtLastUsed=(ImageButton) findViewById(R.id.btLastUsed);
		mbtFlash=(ImageButton) findViewById(R.id.btFlash);		
		mbtCamera=(ImageButton) findViewById(R.id.btCamera);
		mbtSceneMode=(ImageButton) findViewById(R.id.btSettings);
		mbtAlbum=(ImageView) findViewById(R.id.btAlbum);
		tvRecordedTime=(TextView) findViewById(R.id.tvRecordedTime);
		mrlSceneMode=(RelativeLayout) findViewById(R.id.rlSceneMode);
		mdummySceneView=findViewById(R.id.dummySceneMode);
		mllSceneMode=(LinearLayout) findViewById(R.id.llSceneMode);
		tvSceneMode=(TextView) findViewById(R.id.tvSceneMode);
		lvSceneMode=(ListView) findViewById(R.id.lvSceneMode);
		// On Lollipop and later the scene-mode button is always hidden.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) mbtSceneMode.setVisibility(View.GONE);
	}
	/**
	 * Attaches all UI handlers. Most of them assume mCamera and mCameraParam are already set by a
	 * surface callback, so they act only after the preview has come up.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void setListeners(){
		mbtFlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Cycles through the supported flash modes and skips torch. For example, with
				// [off, auto, on, torch] and current "on" (index 2), index 3 is torch, so it moves
				// to 4, wraps to 0, and the mode becomes off. A mode missing from the list gives
				// indexOf -1, which starts the cycle at index 0.
				if (supportFlashMode!=null) {
					if (cameraMode){
						mCameraParam=mCamera.getParameters();
						int index=supportFlashMode.indexOf(mCameraParam.getFlashMode());
						index++;
						if (index>=supportFlashMode.size())	index-=supportFlashMode.size();
						// A second wrap check is needed because skipping torch can push the index
						// past the end when torch is the last entry.
						if (supportFlashMode.get(index).equals(Camera.Parameters.FLASH_MODE_TORCH)) index++;
						if (index>=supportFlashMode.size())	index-=supportFlashMode.size();
						flashMode=supportFlashMode.get(index);
						if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO))
							icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_automatic);
						else if  (flashMode.equals(Camera.Parameters.FLASH_MODE_ON))
							icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_on);
						else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
							icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_off);
						mCameraParam.setFlashMode(flashMode);
						mCamera.setParameters(mCameraParam);
					}
					else{
						if (videoFlashMode==0){
							videoFlashMode=1;
							icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_on);
						} else {
							videoFlashMode=0;
							icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_off);
						}						
					}
					// The fresh icon is drawn upright, so it is rotated by 360 - deviceRotation to
					// match the other icons, which the orientation listener has already turned.
					Matrix rot=new Matrix();
					rot.setRotate(360-deviceRotation, icons[0].getWidth()/2, icons[0].getHeight()/2);
					icons[0]=Bitmap.createBitmap(icons[0], 0, 0, icons[0].getWidth(), icons[0].getHeight(), rot, true);
					mbtFlash.setImageBitmap(icons[0]);
				}
			}
		});
		// Long press on flash opens a two-item menu. Item 0 toggles use of the external file
		// manager and item 1 shows an about text that includes the flattened camera parameters.
		mbtFlash.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				String[] items;
				if (useNorveDexFileManager)
					items=new String[]{getResources().getString(R.string.menuItemNorveDexFM1),
						getResources().getString(R.string.menuItemAbout)};
				else
					items=new String[]{getResources().getString(R.string.menuItemNorveDexFM2),
						getResources().getString(R.string.menuItemAbout)};
				AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);				
				db.setTitle(getResources().getString(R.string.menuTitleSpecial));
				db.setItems(items,new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder db1 = new AlertDialog.Builder(MainActivity.this);
						if (which==1){
							db1.setTitle(R.string.TitleDesignBy);
							String msg=getResources().getString(R.string.app_name) + "\n"
							   +getResources().getString(R.string.msgDesignBy1)+"\n\n"
							   +getResources().getString(R.string.msgDesignBy2)+"\n\n"
							   +"\n\n"+"Your camera's detail:\n"+mCameraParam.flatten();
							
							db1.setMessage(msg);
							Dialog dd=db1.create(); 
							dd.setCanceledOnTouchOutside(true);
							dd.show();
						} else {
							useNorveDexFileManager=!useNorveDexFileManager;
						}
					}
				});
				db.show();	
				return true;
			}			
		});		
		// Hiding the SurfaceView destroys its surface, so the active callback releases the current
		// camera. Showing it again creates a new surface, and surfaceCreated opens the other
		// camera chosen by cameraUsing. The camera switch happens only when more than one camera
		// exists.
		mbtCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cameraMax>1) {
					mSurfaceView.setVisibility(View.INVISIBLE);
					// The zoom ratio list belongs to the camera being released. The next
					// surfaceCreated reloads it from the new camera's parameters.
					if (mCameraParam.isZoomSupported()) cameraZoomRatios.clear();
					if (cameraUsing==Camera.CameraInfo.CAMERA_FACING_BACK)
						cameraUsing=Camera.CameraInfo.CAMERA_FACING_FRONT;
					else
						cameraUsing=Camera.CameraInfo.CAMERA_FACING_BACK;
					mCameraOverlayView.setScaleFactor(1);
					mSurfaceView.setVisibility(View.VISIBLE);
				}	
			}
		});
		// Toggles between photo and video. The surface is hidden before the callbacks are swapped
		// and shown afterwards, so the camera is released by one callback and reopened by the
		// other, with that mode's preview setup.
		mbtCamera.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				cameraMode=!cameraMode;
				if (cameraMode){
					icons[1]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_switch_camera);
					icons[3]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_photo);
					mbtSceneMode.setVisibility(View.VISIBLE);
					if (longExposure) mbtAlbum.setBackgroundColor(Color.CYAN);
					if (videoRecorder!=null) videoRecorder=null;
					mSurfaceView.setVisibility(View.INVISIBLE);
					sh.removeCallback(mVideoSurfaceCallback);
					sh.addCallback(mCameraSurfaceCallback);
					mSurfaceView.setVisibility(View.VISIBLE);
				} else {
					icons[1]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_switch_video);
					icons[3]=BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_video);					
					mbtSceneMode.setVisibility(View.GONE);
					if (longExposure) mbtAlbum.setBackgroundColor(Color.TRANSPARENT);
					mSurfaceView.setVisibility(View.INVISIBLE);					
					sh.removeCallback(mCameraSurfaceCallback);
					sh.addCallback(mVideoSurfaceCallback);
					mSurfaceView.setVisibility(View.VISIBLE);
					String msg;
					// Tells the user which kind of video is set; an interval of 0 means normal
					// video.
					if (timeLapsedInterval==0)
						msg=getResources().getString(R.string.msgNormalVideo);
					else {
						msg=getResources().getString(R.string.msgTimeLapsedVideo)+"\n";
						msg+=String.format(getResources().getString(R.string.msgTimeLapsedVideoTimeInterval),timeLapsedInterval);
					}
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
				// Both changed icons are rotated with the same matrix to match the current device
				// rotation.
				Matrix rot=new Matrix();
				rot.setRotate(360-deviceRotation, icons[1].getWidth()/2, icons[1].getHeight()/2);
				icons[1]=Bitmap.createBitmap(icons[1], 0, 0, icons[1].getWidth(), icons[1].getHeight(), rot, true);
				mbtCamera.setImageBitmap(icons[1]);
				icons[3]=Bitmap.createBitmap(icons[3], 0, 0, icons[3].getWidth(), icons[3].getHeight(), rot, true);
				mbtPhoto.setImageBitmap(icons[3]);
				return true;
			}
		});	
		// Opens the scene-mode popup. The list is built from the driver's comma-separated
		// "scene-mode-values" string and the current scene is checked. If that key is absent, the
		// split throws and the popup shows without a list.
		mbtSceneMode.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View arg0) {
				// timeStamp marks the last user interaction. Every delayed hide check compares
				// against it, so touching any popup postpones its closing.
				timeStamp=Calendar.getInstance().getTimeInMillis();
				genSceneModeLayout();
				tvSceneMode.setText(R.string.title_Scene_Mode);
				try {					
					String currentScene=mCameraParam.get("scene-mode");
					String sceneKey=mCameraParam.get("scene-mode-values");
					
					sceneValues=sceneKey.split(",");
					String[] shownValues=new String[sceneValues.length];
					getLocaleSceneName(sceneValues,shownValues);
					ArrayAdapter<String> sceneAdapter=new ArrayAdapter<String>(MainActivity.this.getApplicationContext(),
							android.R.layout.simple_list_item_activated_1,shownValues);
					lvSceneMode.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					lvSceneMode.setAdapter(sceneAdapter);								
					for (int i=0;i<sceneValues.length;i++){
						if (sceneValues[i].equals(currentScene)){
							lvSceneMode.setItemChecked(i,true);	
							break;
						}												
					}							
				} catch (Exception e){}
				mrlSceneMode.setVisibility(View.VISIBLE);
				// Hides the popup 2000 ms later, but only if more than 1800 ms have passed since
				// timeStamp. A later interaction that moved timeStamp forward keeps it open until
				// its own check runs.
				mrlSceneMode.postDelayed(new Runnable(){
					public void run(){
						if (Calendar.getInstance().getTimeInMillis()
						-timeStamp>1800)
							mrlSceneMode.setVisibility(View.GONE);
					}
				}, 2000);					
			}
		});	
		// Long press on scene mode asks for the long-overlay time in seconds. A nonzero value
		// turns on long-overlay capture for the shutter and marks the album button; 0 or
		// unparsable input turns it off.
		mbtSceneMode.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);				
				db.setTitle("Enter Long Overlay Time (sec.)");
				final EditText et=new EditText(getApplicationContext());				
				et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				et.setTextColor(Color.WHITE);
				et.setBackgroundColor(Color.BLACK);
				et.setText("");				
				db.setView(et);
				final InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				db.setPositiveButton(R.string.btSave, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String msg=et.getText().toString();
						float temp;
						// Empty or unparsable text counts as 0, which turns the long-overlay
						// capture off.
						if (msg.equals("")) temp=0;
						else try {temp=Float.parseFloat(msg);} catch (NumberFormatException e) {temp=0;}
						// Larger entries are clamped to this cap with a notice.
						if (temp>8380000) {
							temp=8380000;
							Toast.makeText(getApplicationContext(), "Entered time is too large,\nApp set to maximum time: 8380000s",
									Toast.LENGTH_LONG).show();
						}	
						if (temp==0) {
							longExposure=false;
							mbtAlbum.setBackgroundColor(Color.TRANSPARENT);
						} else {							
							longExposure=true;
							// Stored in milliseconds, so an entry of 2.5 becomes 2500.
							mTimeLongOverlay=(long) (1000*temp);
							cacheDir=Environment.getDownloadCacheDirectory();
							mbtAlbum.setBackgroundColor(Color.CYAN);							
						}	
						// The keyboard was force-shown when the dialog opened, so each button
						// toggles it back off.
						imm.toggleSoftInput(0,0);
					}
				});
				db.setNegativeButton(R.string.btCancel, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						imm.toggleSoftInput(0,0);
					}
				});
				db.show();
				et.requestFocus();
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
				return true;
			}
		});
		// Tap on the album thumbnail. When mShowAdvise is pending, the advice dialog runs first
		// and then repeats this click. Otherwise a shrink animation plays and the album opens at
		// its end.
		mbtAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mShowAdvise)
					adviseUseNorveDexFileManager();
				else {
					ScaleAnimation sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
					mbtAlbum.getWidth()/2,mbtAlbum.getHeight()/2);
					sa.setDuration(500);
					// Two repeats make the 500 ms animation play three times before onAnimationEnd
					// opens the album.
					sa.setRepeatCount(2);
					mbtAlbum.startAnimation(sa);	
					sa.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation a1) {
							// The folder is remembered in slot 3, so that onResume can return to
							// it after the album viewer closes.
							dirSetted[3]=dir.toString();
							PackageManager pm=getPackageManager();
							Intent viewAlbum=pm.getLaunchIntentForPackage(FileManager1);
							if (viewAlbum==null) viewAlbum=pm.getLaunchIntentForPackage(FileManager2);
							// The external file manager is used only when one of the two packages
							// is installed and the user has not turned it off; otherwise the
							// built-in PhotoCollectionsActivity shows the folder.
							if ((viewAlbum!=null)&&(useNorveDexFileManager)){
								Bundle bundle= new Bundle();
								bundle.putString(OPEN_FOLDER, dir.toString());
								bundle.putBoolean("requestresult", false);
								viewAlbum.putExtras(bundle);
								MainActivity.this.startActivity(viewAlbum);
							} else {
								viewAlbum=new Intent(getBaseContext(),PhotoCollectionsActivity.class);
								viewAlbum.putExtra(dirAlbum, dir.toString());
								MainActivity.this.startActivity(viewAlbum);
							}
						}
						@Override
						public void onAnimationRepeat(Animation a) {}
						@Override
						public void onAnimationStart(Animation a) {}					
					});					
				}
			}
		});
		// Renames the current folder, but not the camera folder. The new name must not exist
		// already. On success the media store is told about the new path, and both `dir` and the
		// last-used slot follow it.
		mbtAlbum.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (!dir.equals(dirSetted[0])){
					AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);
					final EditText et=new EditText(getBaseContext());
					db.setTitle(R.string.titleRenameAlbum);
					db.setView(et);
					if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
						et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT);
					else
						et.setInputType(textFlag);
					et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					final File photoFolder=new File(dir);
					et.setText(photoFolder.getName());
					db.setPositiveButton(R.string.btSave, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (et.getText().toString().length()>0){
								String str=et.getText().toString();
								File renamedFolder=new File(photoFolder.getParent(),str);
								if (!renamedFolder.exists()){
									if (photoFolder.renameTo(renamedFolder)){
										updateMediaDatabase(renamedFolder.toString());
										dir=renamedFolder.toString();
										dirSetted[2]=dir;
									} else Toast.makeText(getApplicationContext(),R.string.errorRenameFolder,Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplicationContext(),R.string.warnNameExist,Toast.LENGTH_SHORT).show();
								}																		
							}
						}
					});
					db.setNegativeButton(R.string.btCancel, null);
					db.show();
				} else {
					Toast.makeText(getApplicationContext(),R.string.warnRenameDefaultFolder,Toast.LENGTH_LONG).show();
				}		
				return true;
			}
		});
		// Creates a new folder under the parent slot, named with today's date and a count. Among
		// today's folders, the one modified last is taken, and its suffix plus one becomes the new
		// suffix; with none, the suffix is 1. The new folder becomes `dir` and the last-used
		// folder.
		mbtNewFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File mostRecentDir=null;
				File parentFolder=new File(dirSetted[1],"");
				if (parentFolder.exists()){
					String df=new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(new Date());
					for (File files:parentFolder.listFiles()){
						// A folder counts only if its name contains today's date and ends in one
						// to nine digits, optionally after an underscore.
						if ((files.isDirectory())&&(files.getName().contains(df))&&(files.getName().matches("(.*_)?\\d{1,9}"))){
							if (mostRecentDir==null) mostRecentDir=files;
							else
								if (files.lastModified()>mostRecentDir.lastModified())
									mostRecentDir=files;
						}
					}
					File photoFolder;
					if (mostRecentDir==null) {						
						photoFolder=new File(dirSetted[1],df+"_1");										
					} else {
						String lastDir=mostRecentDir.getName();
						// Folder names are date_count. The suffix after the last underscore is
						// parsed and incremented, so 20240101_3 is followed by _4. Folders whose
						// suffix is no number are passed over.
						int lastCount=Integer.parseInt(lastDir.substring(lastDir.lastIndexOf("_")+1));						
						photoFolder=new File(dirSetted[1],df+"_"+(++lastCount));
					}
					// The mkdir result is not checked. `dir` is switched even if creation did not
					// succeed.
					photoFolder.mkdir();
					dir=photoFolder.toString();
					dirSetted[2]=dir;
					noPhoto=true;
					mbtAlbum.setImageBitmap(icons[5]);
					Toast.makeText(getApplicationContext(), photoFolder.getName() + " " +
							getResources().getString(R.string.msgFolderCreated), Toast.LENGTH_SHORT).show();
					// The top bar color shows the folder state: green for a new folder, yellow for
					// a reused last folder, transparent for the camera folder.
					mllTopButtons.setBackgroundColor(Color.GREEN);
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.errorSetting1), Toast.LENGTH_LONG).show();
				}				
			}
		});		
		// Long press opens the folder settings menu. The chosen index (0 camera folder, 1 parent
		// folder) becomes the slot that setupPath edits.
		mbtNewFolder.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {				
				mbtNewFolder.setPressed(false);				
				String[] items={getResources().getString(R.string.menuItemFolder1),getResources().getString(R.string.menuItemFolder2)};
				AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);
				db.setTitle(R.string.menuTitleFolder);
				db.setItems(items,new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setupPath(which,"");
					}
				});
				db.show();				
				return true;
			}
		});
		// TakePhoto returns true for every event it handles in photo mode, so this click listener
		// only ever fires in video mode, where TakePhoto returns false.
		mbtPhoto.setOnTouchListener(new TakePhoto());
		mbtPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// First tap starts recording and second tap stops it. While recording, every other
				// button is disabled and hidden, and the shutter stays enabled as the stop
				// control.
				if (!cameraMode) {					
					if (!videoRecording) {
						setAllButtonsEnabled(false);
						mbtNewFolder.setVisibility(View.GONE);
						mbtLastUsed.setVisibility(View.GONE);
						mbtPhoto.setBackgroundColor(0xFF770000);
						if (videoFlashMode==1){						
							mCameraParam.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							mCamera.setParameters(mCameraParam);
						}
						// MediaRecorder needs the camera unlocked before setCamera.
						// releaseMediaRecorder locks it again afterwards.
						mCamera.unlock();									
						
						if (videoRecorder == null) videoRecorder = new MediaRecorder();
						videoRecorder.setCamera(mCamera);
						videoRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);						
						videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);	
						// Normal video uses the high-quality profile. Time-lapse uses the
						// time-lapse profile and sets an audio encoder after the profile.
						if (timeLapsedInterval==0) {	
							CamcorderProfile cp=CamcorderProfile.get(cameraUsing,CamcorderProfile.QUALITY_HIGH);
							videoRecorder.setProfile(cp);
						} else {
							CamcorderProfile cp=CamcorderProfile.get(cameraUsing,CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
							videoRecorder.setProfile(cp);
							videoRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
						}

						CameraInfo info=new CameraInfo();
						Camera.getCameraInfo(cameraUsing, info);
						// deviceRotation is already a multiple of 90 below 360, so this rounding
						// leaves it unchanged (270 gives 315/90*90 = 270). With a back camera
						// mounted at 90 and a device at 270, the hint is (90+270)%360 = 0.
						int orientation=(deviceRotation+45)/90*90;
						int rotation=0;
						if (info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT)
						     rotation=(info.orientation-orientation+360)%360;
						else
						     rotation=(info.orientation+orientation)%360;						
						videoRecorder.setOrientationHint(rotation);
						
						// The output file is named after the start time to the second and placed
						// in the current folder.
						String df=new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date());
						videoFile=new File(dir,df+".mp4");	
						videoRecorder.setOutputFile(videoFile.getAbsolutePath());
						videoRecorder.setPreviewDisplay(sh.getSurface());
						mrlOverall.setBackgroundColor(Color.WHITE);
						// Capture rate is frames per second, so an interval of 2 s gives 0.5.
						if (timeLapsedInterval!=0)
							videoRecorder.setCaptureRate(1/timeLapsedInterval);
						// The elapsed-time task starts before start() and spins until
						// videoRecording turns true. It runs on the pool executor so its long loop
						// does not occupy the serial executor that execute() uses.
						if (prepareVideoRecorder()) {
							new ShowRecordedTime().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							videoRecorder.start();	
							mbtPhoto.setEnabled(true);
							videoRecording=true;
						} else {
							releaseMediaRecorder();
							Toast.makeText(getApplicationContext(),R.string.errorSetting2,Toast.LENGTH_LONG).show();
							mrlOverall.setBackgroundColor(Color.BLACK);
							if (videoFlashMode==1){
								mCameraParam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								mCamera.setParameters(mCameraParam);
							}
							mbtNewFolder.setVisibility(View.VISIBLE);
							mbtLastUsed.setVisibility(View.VISIBLE);
							mbtPhoto.setBackgroundDrawable(mbtNewFolder.getBackground());
							setAllButtonsEnabled(true);
						}
					} else {
						// The shutter is disabled during stop. A stop failure releases the
						// recorder and deletes the incomplete file; either way the UI is restored.
						mbtPhoto.setEnabled(false);	
						try {
							videoRecorder.stop();
							releaseMediaRecorder();						
							updateMediaDatabase(videoFile.toString());
							Bitmap bmp=ThumbnailUtils.createVideoThumbnail(videoFile.toString(), 
									MediaStore.Video.Thumbnails.MINI_KIND);						
							if (bmp!=null) {
								// The video thumbnail is scaled so that its height is 2 px less
								// than the camera button's, keeping its aspect ratio.
								float scaleFactor=(float)(mbtCamera.getHeight()-2)/bmp.getHeight();
								bmp=Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scaleFactor), 
										(int)(bmp.getHeight()*scaleFactor), true);
								mbtAlbum.setImageBitmap(bmp);
							}
							noPhoto=false;
						} catch (Exception e){
							releaseMediaRecorder();
							videoFile.delete();
						}	
						mrlOverall.setBackgroundColor(Color.BLACK);
						if (videoFlashMode==1){						 
							mCameraParam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							mCamera.setParameters(mCameraParam);
						}
						mbtNewFolder.setVisibility(View.VISIBLE);
						mbtLastUsed.setVisibility(View.VISIBLE);
						mbtPhoto.setBackgroundDrawable(mbtNewFolder.getBackground());
						setAllButtonsEnabled(true);					
						videoRecording=false;
					}					
				}
			}
		});
		// Switches to the last-used folder. If that slot equals the camera folder or no longer
		// exists, setFolderWhenOldOneNotFound chooses or creates one instead.
		mbtLastUsed.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				File lastDir=new File(dirSetted[2],"");
				if ((dirSetted[2].equals(dirSetted[0]))||(!lastDir.exists())) {
					setFolderWhenOldOneNotFound();
				} else {
					dir=lastDir.toString();
					Toast.makeText(getApplicationContext(), lastDir.getName() + " " +
						    getResources().getString(R.string.msgFolderUsed), Toast.LENGTH_SHORT).show();
					mllTopButtons.setBackgroundColor(Color.YELLOW);
					setLatestVisualToIcon();
				}
			}
		});
		// Long press returns to the camera folder. It returns false, leaving the press unhandled,
		// when the camera folder does not exist.
		mbtLastUsed.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mbtLastUsed.setPressed(false);
				boolean result=false;
				File lastDir=new File(dirSetted[0],"");
				if (lastDir.exists()) {
					dir=lastDir.toString();
					mllTopButtons.setBackgroundColor(Color.TRANSPARENT);
					setLatestVisualToIcon();
					result=true;
				}
				return result;
			}
		});
		// Maps the overlay's pinch scale onto the camera zoom index and opens the EV bar or the
		// ISO/WB panel when the overlay asks for them. Returning false lets the overlay's own
		// touch handling run after this listener, so the zoom uses the scale from earlier events.
		mCameraOverlayView.setOnTouchListener(new View.OnTouchListener() {					
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (mCameraParam.isZoomSupported()){
					// Zoom ratios are in hundredths. For example, with a last ratio of 400 at
					// maxZoom 30, the step is 10, so a scale factor of 2.0 gives (200-100)/10 =
					// index 10.
					float zoomStep=(float)(cameraZoomRatios.get(mCameraParam.getMaxZoom())-100)/ mCameraParam.getMaxZoom();
					int zoomRatioPosition=(int) ((mCameraOverlayView.getScaleFactor()*100-100)/zoomStep);
					mCameraParam.setZoom(zoomRatioPosition);
					mCamera.setParameters(mCameraParam);					
				}
				if ((cameraMode)&&(mCameraOverlayView.showEVCompensate())) showEVCompensateTool(true);
				if ((cameraMode)&&(mCameraOverlayView.showOptions())) showOptionTools(true);
				// In video mode, a finger lift that was not part of a zoom opens the time-lapse
				// interval dialog, prefilled with the current interval.
				if ((!cameraMode)&&(!mCameraOverlayView.isZooming())&&(event.getAction()==MotionEvent.ACTION_UP)){
					//show time interval setting box
					AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);
					db.setTitle(R.string.menuTitleTimeInterval);
					final EditText et= new EditText(getApplicationContext());					
					et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
					et.setTextColor(Color.WHITE);
					et.setBackgroundColor(Color.BLACK);
					et.setText(String.valueOf(timeLapsedInterval));					
					db.setView(et);
					final InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					db.setPositiveButton(R.string.btSave, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String msg=et.getText().toString();
							float temp;
							if (msg.equals("")) temp=0;
							else try {temp=Float.parseFloat(msg);} catch (NumberFormatException e) {temp=0;}
							// Intervals below 0.033 s, empty input and unparsable input all select
							// normal video (interval 0).
							if (temp<0.033){//<1/30s
								timeLapsedInterval=0;
							} else {								
								timeLapsedInterval=temp;
							}	
							imm.toggleSoftInput(0,0);
						}
					});
					db.setNegativeButton(R.string.btCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							imm.toggleSoftInput(0,0);
						}
					});
					db.show();
					et.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
				}	
				return false;
			}
		});
		// The EV bar hides itself one second after the finger lifts, unless a newer interaction
		// has moved timeStamp within the last 800 ms.
		msbEVCompensate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				msbEVCompensate.postDelayed(new Runnable(){
					@Override
					public void run() {	
						if (Calendar.getInstance().getTimeInMillis()
								-timeStamp>800){
							msbEVCompensate.setVisibility(View.GONE);
							mrlPhotoSettings.setVisibility(View.GONE);
						}
					}					
				}, 1000);				
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				if (fromUser){
					timeStamp=Calendar.getInstance().getTimeInMillis();
					// The bar position counts up from the overlay's minimum EV, so progress 0 maps
					// to that minimum. With a minimum of -12, progress 12 gives compensation 0.
					mCameraParam.setExposureCompensation(msbEVCompensate.getProgress()
							+mCameraOverlayView.getMinEVvalue());					
					mCamera.setParameters(mCameraParam);
				}
			}
		});
		// "iso" and the other keys here are driver-specific parameter strings; the chosen list
		// text is written back as the value.
		lvISO.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id){
				timeStamp=Calendar.getInstance().getTimeInMillis();
				lvISO.setItemChecked(position,true);
				mCameraParam.set("iso", listView.getItemAtPosition(position).toString());
				mCamera.setParameters(mCameraParam);				
				//restart time for time out	
				tvISO.postDelayed(new Runnable(){
					@Override
					public void run() {	
						if (Calendar.getInstance().getTimeInMillis()
								-timeStamp>1800){
							msbEVCompensate.setVisibility(View.GONE);
							mrlPhotoSettings.setVisibility(View.GONE);
						}
					}					
				}, 2000);
			}
		});		
		lvWB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id){
				timeStamp=Calendar.getInstance().getTimeInMillis();
				lvWB.setItemChecked(position, true);
				mCameraParam.set("whitebalance", listView.getItemAtPosition(position).toString());
				mCamera.setParameters(mCameraParam);		
				//restart time for time out
				tvWB.postDelayed(new Runnable(){
					@Override
					public void run() {	
						if (Calendar.getInstance().getTimeInMillis()
								-timeStamp>1800){
							msbEVCompensate.setVisibility(View.GONE);
							mrlPhotoSettings.setVisibility(View.GONE);
						}
					}					
				}, 2000);
			}
		});		
		// Scrolling counts as interaction. Once scrolling settles, a new hide check is posted.
		lvISO.setOnScrollListener(new AbsListView.OnScrollListener(){			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				timeStamp=Calendar.getInstance().getTimeInMillis();				
				if (scrollState==OnScrollListener.SCROLL_STATE_IDLE)
					//restart time for time out
					lvISO.postDelayed(new Runnable(){
						@Override
						public void run() {	
							if (Calendar.getInstance().getTimeInMillis()
									-timeStamp>1800){
								msbEVCompensate.setVisibility(View.GONE);
								mrlPhotoSettings.setVisibility(View.GONE);
							}
						}					
					}, 2000);				
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		lvWB.setOnScrollListener(new AbsListView.OnScrollListener(){			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				timeStamp=Calendar.getInstance().getTimeInMillis();
				if (scrollState==OnScrollListener.SCROLL_STATE_IDLE)
					//restart time for time out
					lvISO.postDelayed(new Runnable(){
						@Override
						public void run() {	
							if (Calendar.getInstance().getTimeInMillis()
									-timeStamp>1800){
								msbEVCompensate.setVisibility(View.GONE);
								mrlPhotoSettings.setVisibility(View.GONE);
							}
						}					
					}, 2000);
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		// Applies the chosen scene. "back-light" also forces flash on and refreshes the flash
		// icon. The parameters are sent together, and the popup closes.
		lvSceneMode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (sceneValues[position].equals("back-light")){
					flashMode=Camera.Parameters.FLASH_MODE_ON;
					icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_on);
					mCameraParam.setFlashMode(flashMode);
					Matrix rot=new Matrix();
					rot.setRotate(360-deviceRotation, icons[0].getWidth()/2, icons[0].getHeight()/2);
					icons[0]=Bitmap.createBitmap(icons[0], 0, 0, icons[0].getWidth(), 
							icons[0].getHeight(), rot, true);
					mbtFlash.setImageBitmap(icons[0]);
				}
				mCameraParam.set("scene-mode",sceneValues[position]);
				mCamera.setParameters(mCameraParam);			
				mrlSceneMode.setVisibility(View.GONE);				
			}
		});
		lvSceneMode.setOnScrollListener(new AbsListView.OnScrollListener(){			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				timeStamp=Calendar.getInstance().getTimeInMillis();				
				if (scrollState==OnScrollListener.SCROLL_STATE_IDLE)
					//restart time for time out
					lvSceneMode.postDelayed(new Runnable(){
						@Override
						public void run() {	
							if (Calendar.getInstance().getTimeInMillis()
									-timeStamp>1800){
								mrlSceneMode.setVisibility(View.GONE);
							}
						}					
					}, 2000);				
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		// A touch on this view outside the list closes the scene popup and consumes the event.
		mdummySceneView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mrlSceneMode.setVisibility(View.GONE);
				return true;
			}
		});
	}	
	
	/**
	 * Preview callback used in video mode. It opens the camera on surface creation, sizes the view
	 * to the camcorder profile, picks a preview size with the profile's aspect ratio and starts
	 * the preview on every surface change.
	 */
	class VideoSurfaceHolderCallback implements SurfaceHolder.Callback{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// The preview is always shown rotated 90 degrees for this portrait layout.
			mCamera.setDisplayOrientation(90);
			List<Camera.Size> ss = mCameraParam.getSupportedPreviewSizes();
			Camera.Size maxResolution=ss.get(0);
			CamcorderProfile cp;
			if (timeLapsedInterval==0)
				cp=CamcorderProfile.get(cameraUsing,CamcorderProfile.QUALITY_HIGH);
			else
				cp=CamcorderProfile.get(cameraUsing,CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
			// Only sizes whose float aspect ratio equals the profile's exactly are candidates. The
			// largest by area wins. With no match, tarea stays 0 and the camera keeps its default
			// preview size.
			float videoAspectRatio=(float)cp.videoFrameWidth/cp.videoFrameHeight;
			float tratio=0;
			long tarea=0;			
			for(int i=0;i<ss.size();i++){
				if (ss.get(i).height!=0)
					tratio=(float)ss.get(i).width/ss.get(i).height;
				if (tratio==videoAspectRatio)
					if (tarea==0){
						maxResolution=ss.get(i);
						tarea=ss.get(i).width*ss.get(i).height;
					} else {
						long tarea1=ss.get(i).width*ss.get(i).height;
						if (tarea1>tarea){
							maxResolution=ss.get(i);
							tarea=tarea1;
						}
					}
			}
			if (tarea!=0) mCameraParam.setPreviewSize(maxResolution.width, maxResolution.height);
			try {
				mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			} catch(Exception e){}
			mCamera.setParameters(mCameraParam);
			mCamera.startPreview();	
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Camera and parameters are opened here, before surfaceChanged, which reads them to
			// set the preview size.
			mCamera = Camera.open(cameraUsing);
			mCameraParam = mCamera.getParameters();
			supportFlashMode=mCameraParam.getSupportedFlashModes();
			if (supportFlashMode==null) mbtFlash.setVisibility(View.INVISIBLE);
			int rotation;		
			CameraInfo info=new CameraInfo();
			Camera.getCameraInfo(cameraUsing, info);
			// JPEG rotation compensates for sensor mounting: front cameras subtract the device
			// angle and back cameras add it. Flash is hidden for the front camera.
			if (info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
				rotation=(info.orientation-deviceRotation+360)%360;
				mbtFlash.setVisibility(View.INVISIBLE);
			} else {
			    rotation=(info.orientation+deviceRotation)%360;
				mbtFlash.setVisibility(View.VISIBLE);
				if (videoFlashMode==0)
					icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_off);
				else if (videoFlashMode==1)
					icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_on);
				Matrix rot=new Matrix();
				rot.setRotate(360-deviceRotation, icons[0].getWidth()/2, icons[0].getHeight()/2);
				icons[0]=Bitmap.createBitmap(icons[0], 0, 0, icons[0].getWidth(), icons[0].getHeight(), rot, true);
				mbtFlash.setImageBitmap(icons[0]);
				// flashMode is the photo-mode setting kept across modes; the torch for video is
				// set only while recording.
				mCameraParam.setFlashMode(flashMode);
			}			
			// The overlay's maximum pinch scale is the last zoom ratio divided by 100, so a last
			// ratio of 400 allows a 4x scale.
			if (mCameraParam.isZoomSupported()){
				cameraZoomRatios = mCameraParam.getZoomRatios();
				mCameraOverlayView.setMaxScaleFactor(((float)cameraZoomRatios.get(mCameraParam.getMaxZoom()))/100);
			} else {
				mCameraOverlayView.setMaxScaleFactor(1);
			}
			mCameraOverlayView.setEVCompensate(false);
			mCameraParam.setRotation(rotation);
			mCamera.setParameters(mCameraParam);
			RelativeLayout.LayoutParams rlParams=(RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display dp = wm.getDefaultDisplay();
			DisplayMetrics dm=new DisplayMetrics();
			dp.getMetrics(dm);
			float dpiScale=dm.density;
			CamcorderProfile cp;
			if (timeLapsedInterval==0)
				cp=CamcorderProfile.get(cameraUsing,CamcorderProfile.QUALITY_HIGH);
			else
				cp=CamcorderProfile.get(cameraUsing,CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
			// The preview is turned 90 degrees, so frame height spans the screen width. Both fits
			// leave a margin of 10 dp, and the smaller scale wins. With 1080 px width, density 3
			// and a 1920x1080 profile: width scale 1050/1080 ≈ 0.97, height scale
			// (1920-500-30)/1920 ≈ 0.72, so the view becomes about 782x1390.
			float wScaleFactor=(dm.widthPixels-10*dpiScale)/cp.videoFrameHeight;
			float hScaleFactor= (dm.heightPixels-mllTopButtons.getHeight()-
					mllBotButtons.getHeight()-10*dpiScale)/cp.videoFrameWidth;			
			if (wScaleFactor<hScaleFactor){
				rlParams.width=(int) (dm.widthPixels-10*dpiScale);
				rlParams.height=(int) (cp.videoFrameWidth*wScaleFactor);
			} else {
				rlParams.width=(int) (cp.videoFrameHeight*hScaleFactor);
				rlParams.height=(int) (dm.heightPixels-mllTopButtons.getHeight()-
						mllBotButtons.getHeight()-10*dpiScale);								
			}	
			mSurfaceView.setLayoutParams(rlParams);
			mCameraOverlayView.setLayoutParams(rlParams);
		}
		/**
		 * Releasing here lets the other callback or camera open the device when the surface comes
		 * back.
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mCamera.stopPreview();
			mCamera.release();
		}
	}
	/**
	 * Preview callback used in photo mode. On creation it opens the camera and sets the largest
	 * picture size, JPEG and thumbnail settings, focus mode, EV range and rotation. On each change
	 * it picks a preview size with the picture's aspect ratio and starts the preview.
	 */
	class CameraSurfaceHolderCallback implements SurfaceHolder.Callback{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Any failure in this setup is swallowed and leaves the preview stopped.
			try { 
				mCamera.setDisplayOrientation(90);
				mCamera.setPreviewDisplay(mSurfaceView.getHolder());
				List<Camera.Size> ss = mCameraParam.getSupportedPreviewSizes();
				Camera.Size maxResolution=ss.get(0);
				Camera.Size pictureSize=mCameraParam.getPictureSize();
				float photoAspectRatio=(float)pictureSize.width/pictureSize.height;
				float tratio=0;
				long tarea=0;			
				for(int i=0;i<ss.size();i++){
					if (ss.get(i).height!=0)
						tratio=(float)ss.get(i).width/ss.get(i).height;
					// Same selection as in video mode, but matched to the picture size's aspect
					// ratio: exact float match, largest area, default kept when none matches.
					if (tratio==photoAspectRatio)
						if (tarea==0){
							maxResolution=ss.get(i);
							tarea=ss.get(i).width*ss.get(i).height;
						} else {
							long tarea1=ss.get(i).width*ss.get(i).height;
							if (tarea1>tarea){
								maxResolution=ss.get(i);
								tarea=tarea1;
							}
						}
				}
				if (tarea!=0) mCameraParam.setPreviewSize(maxResolution.width, maxResolution.height);		
				mCamera.setParameters(mCameraParam);
				mCamera.startPreview();
			} catch (Exception e){}
		}
		/**
		 * Runs before surfaceChanged and before any shutter event, so everything the photo
		 * handlers read from mCameraParam is prepared here.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mCamera = Camera.open(cameraUsing);
			mCameraParam = mCamera.getParameters();
			supportFlashMode=mCameraParam.getSupportedFlashModes();
			if (supportFlashMode==null) mbtFlash.setVisibility(View.INVISIBLE);
			int rotation;
			CameraInfo info=new CameraInfo();
			Camera.getCameraInfo(cameraUsing, info);
			if (info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
				rotation=(info.orientation-deviceRotation+360)%360;
				if (mCameraParam.getSupportedFlashModes()==null) mbtFlash.setVisibility(View.INVISIBLE);
			} else {
			    rotation=(info.orientation+deviceRotation)%360;
				mbtFlash.setVisibility(View.VISIBLE);
				// The flash icon is chosen from the saved flashMode. A mode outside these three
				// keeps the previous icon.
				if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO))
					icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_automatic);
				else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
					icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_off);
				else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON))
					icons[0]=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_flash_on);
				Matrix rot=new Matrix();
				rot.setRotate(360-deviceRotation, icons[0].getWidth()/2, icons[0].getHeight()/2);
				icons[0]=Bitmap.createBitmap(icons[0], 0, 0, icons[0].getWidth(), icons[0].getHeight(), rot, true);
				mbtFlash.setImageBitmap(icons[0]);
				mCameraParam.setFlashMode(flashMode);
			}
			if (mCameraParam.isZoomSupported()){
				cameraZoomRatios = mCameraParam.getZoomRatios();
				mCameraOverlayView.setMaxScaleFactor(((float)cameraZoomRatios.get(mCameraParam.getMaxZoom()))/100);
			} else {
				mCameraOverlayView.setMaxScaleFactor(1);
			}

		    // Picks the picture size with the largest area. It sets the view layout and the
		    // thumbnail aspect ratio below as well as the capture size.
		    List<Camera.Size> ss = mCameraParam.getSupportedPictureSizes();
		    Camera.Size maxResolution=ss.get(0);
		    long tarea=maxResolution.width*maxResolution.height;
		    for(int i=0;i<ss.size();i++){		    	
		    	long tarea1=ss.get(i).width*ss.get(i).height;
		    	if (tarea1>tarea){
		    		maxResolution=ss.get(i);
		    		tarea=tarea1;
		    	}
		    }		    
		    mCameraParam.setPictureSize(maxResolution.width, maxResolution.height);
		    mCameraParam.setJpegQuality(100);
		    RelativeLayout.LayoutParams rlParams=(RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display dp = wm.getDefaultDisplay();
			DisplayMetrics dm=new DisplayMetrics();
			dp.getMetrics(dm);
			float dpiScale=dm.density;
			// Same fit as in video mode, using the picture size. For a 4000x3000 picture on a 1080
			// px screen at density 3, the width scale is 1050/3000 = 0.35, and a 1390 px free
			// height gives 1390/4000 ≈ 0.35, so the smaller wins.
			float wScaleFactor=(dm.widthPixels-10*dpiScale)/maxResolution.height;
			float hScaleFactor= (dm.heightPixels-mllTopButtons.getHeight()-
					mllBotButtons.getHeight()-10*dpiScale)/maxResolution.width;			
			if (wScaleFactor<hScaleFactor){
				rlParams.width=(int) (dm.widthPixels-10*dpiScale);
				rlParams.height=(int) (maxResolution.width*wScaleFactor);
			} else {
				rlParams.width=(int) (maxResolution.height*hScaleFactor);
				rlParams.height=(int) (dm.heightPixels-mllTopButtons.getHeight()-
						mllBotButtons.getHeight()-10*dpiScale);								
			}
			mSurfaceView.setLayoutParams(rlParams);
			mCameraOverlayView.setLayoutParams(rlParams);		    
		    // For the EXIF thumbnail, the smallest nonzero size with the picture's exact aspect
		    // ratio is chosen. Without a match, the thumbnail settings are left as they were.
		    ss = mCameraParam.getSupportedJpegThumbnailSizes();
		    float photoAspectRatio=(float)maxResolution.width/maxResolution.height;
		    float tratio=0;		    
		    tarea=0;
		    for(int i=0;i<ss.size();i++){
		    	if (ss.get(i).height!=0)
		    		tratio=(float)ss.get(i).width/ss.get(i).height;
		    	if (tratio==photoAspectRatio)
		    		if (tarea==0){
		    			maxResolution=ss.get(i);
		    			tarea=ss.get(i).width*ss.get(i).height;
		    		} else {
		    			long tarea1=ss.get(i).width*ss.get(i).height;
		    			if ((tarea1<tarea)&&(tarea1!=0)){
		    				maxResolution=ss.get(i);
		    				tarea=tarea1;
		    			}
		    		}
		    }
		    
		    if (tarea!=0) {
		    	mCameraParam.setJpegThumbnailSize(maxResolution.width, maxResolution.height);		    	
		    	mCameraParam.setJpegThumbnailQuality(100);
		    }		    
		    // Autofocus mode is used when available, and the focusing background becomes yellow
		    // instead of white to show that focus is being sought.
		    if (mCameraParam.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
		    	mCameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		    	focusingColor=Color.YELLOW;
		    }

		    // A range of 0 to 0 means EV compensation is unsupported, so the overlay does not
		    // offer the EV bar.
		    int minEv=mCameraParam.getMinExposureCompensation();
		    int maxEv=  mCameraParam.getMaxExposureCompensation();
		    if ((minEv==0)&&(maxEv==0)){
		    	mCameraOverlayView.setEVCompensate(false);
		    } else {
		    	mCameraOverlayView.setEVCompensate(minEv, maxEv);
		    }		    
		    mCameraParam.setRotation(rotation);
		    mCamera.setParameters(mCameraParam);
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mCamera.stopPreview();
			mCamera.release();
		}
	}
	/**
	 * Shutter gestures in photo mode: press starts autofocus, release shoots, and a drag of more
	 * than 30 px from the press point cancels the shot. In video mode it returns false so the
	 * click listener handles the shutter.
	 */
	class TakePhoto implements View.OnTouchListener{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {			
			if (cameraMode){				
				switch(event.getAction()){
				// Both flags are cleared before the new focus task starts, because either one
				// being true ends its loop at once.
				case MotionEvent.ACTION_DOWN:					
					fingerX=event.getX();
					fingerY=event.getY();
					cancelPhoto=false;
					savingPhoto=false;
					mrlOverall.setBackgroundColor(focusingColor);
					keepFocusing=new KeepFocusing();
					keepFocusing.execute();										
					return true;
				// Setting savingPhoto ends the focus loop. A normal shot goes to
				// NormalPictureCallback; in long-overlay mode, LongTimeOverlayAsync builds the
				// image instead.
				case MotionEvent.ACTION_UP://take photo
					if (cancelPhoto) return true;
					if (!longExposure) {						
						mbtPhoto.setEnabled(false);
						savingPhoto=true;
						mCamera.takePicture(null, null,mNormalPictureCallback);
					} else {
						new LongTimeOverlayAsync().execute();
					}					
					return true;
				// Moving the finger more than 30 px away cancels the shot and the ongoing
				// autofocus, and the release then does nothing.
				case MotionEvent.ACTION_MOVE:
					if ((float)Math.sqrt((event.getX()-fingerX)*(event.getX()-fingerX)+
					   (event.getY()-fingerY)*(event.getY()-fingerY))>30){
						cancelPhoto=true;
						mrlOverall.setBackgroundColor(Color.BLACK);
						mCamera.cancelAutoFocus();
					}						
					return true;
				}				
			}
			return false;
		}
		
	}
	/**
	 * Receives the JPEG bytes from takePicture (third callback). It plays a short shrink flash,
	 * writes the bytes to a timestamped file in `dir`, restarts the preview, registers the file
	 * and shows its thumbnail.
	 */
	class NormalPictureCallback implements PictureCallback{
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			mCameraOverlayView.setBackgroundColor(0x77777777);
			mrlOverall.setBackgroundColor(Color.WHITE);
			ScaleAnimation sa = new ScaleAnimation(1.0f, 0.2f, 1.0f, 0.2f,
					mCameraOverlayView.getWidth()/2,mCameraOverlayView.getHeight()/2);
			sa.setDuration(200);
			mCameraOverlayView.startAnimation(sa);
			sa.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation a1) {					
					mCameraOverlayView.setBackgroundColor(Color.TRANSPARENT);
				}
				@Override
				public void onAnimationRepeat(Animation a) {}
				@Override
				public void onAnimationStart(Animation a) {}					
			});					
			try {				
				String df=new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date());
				File f=new File(dir,df+".jpg");				
				FileOutputStream fos= new FileOutputStream(f);				
				BufferedOutputStream bos=new BufferedOutputStream(fos);	
				bos.write(data);
				bos.flush();
				bos.close();
				// takePicture stops the preview, so it must be restarted on success and on failure
				// alike.
				mCamera.startPreview();
				mrlOverall.setBackgroundColor(Color.BLACK);				
				updateMediaDatabase(f.toString());
				mbtPhoto.setEnabled(true);				
				showThumbnail(f);				
			} catch(Exception e) {
				mCamera.startPreview();
				mrlOverall.setBackgroundColor(Color.BLACK);
				mbtPhoto.setEnabled(true);
				Toast.makeText(getApplicationContext(),R.string.errorSetting2,Toast.LENGTH_LONG).show();
			}
		}		
	}
	/**
	 * Repeats autofocus until it reports focus, or until the shot is cancelled or taken. Success
	 * turns the background white.
	 */
	private class KeepFocusing extends AsyncTask<Void,Void,Void>{		
		boolean focusFound=false;
		int focusRequested=0,focusTried=0;
		@Override
		protected Void doInBackground(Void... params) {
			// The loop polls every 10 ms and keeps at most one autofocus request pending: a new
			// one is issued only after the previous callback has counted itself in focusTried.
			while(!((focusFound)||(cancelPhoto)||(savingPhoto))){
				if (!focusFound){
					if (focusTried==focusRequested){
						focusRequested++;
						mCamera.autoFocus(new Camera.AutoFocusCallback(){
							@Override
							public void onAutoFocus(boolean focused, Camera camera) {
								if(focused) publishProgress();
								focusTried++;
							}
						});
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {e.printStackTrace();}
				}
			}
			return null;
		}
		/**
		 * Runs on the UI thread. A success that arrives after cancellation is ignored, so the
		 * cancelled shot's black background stays.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			if (!cancelPhoto){
				mrlOverall.setBackgroundColor(Color.WHITE);
				focusFound=true;
			}
		}
		/**
		 * If the loop ended because the shot started without focus being found, one last autofocus
		 * is issued without waiting for its result.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if ((!cancelPhoto)&&(!focusFound))
				mCamera.autoFocus(new Camera.AutoFocusCallback(){					
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						//focus-no matter found or not
					}
				});
		}
	}
	/**
	 * Builds one image from many preview frames over mTimeLongOverlay milliseconds after a 3 s
	 * countdown. Frames arrive in two alternating buffers and are fed to the native routine. The
	 * totals are then turned into a single NV21 frame and saved as JPEG.
	 */
	class LongTimeOverlayAsync extends AsyncTask<Void,Integer,Void>{
		private int outWidth,outHeight,frameCount;
		private int[] dataTmp;
		private boolean processingArray0;
		private volatile boolean combinationCompleted;
		byte[] data0,data1;
		LongExposurePreviewCallback longExposurePreviewCallback;
		@Override
		protected void onPreExecute() {			
			// The output uses the preview size, not the picture size, because the frames come from
			// the preview stream.
			outWidth=mCameraParam.getPreviewSize().width;
			outHeight=mCameraParam.getPreviewSize().height;
			oriListener.disable();
			// Buffer size is width × height × bits-per-pixel / 8. For NV21 (12 bits) at 640x480
			// this is 460800 bytes. dataTmp holds one int per byte.
			data0= new byte[(int) (outWidth*outHeight*
			   (ImageFormat.getBitsPerPixel(mCameraParam.getPreviewFormat())/8.0f))];
			data1=new byte[data0.length];
			dataTmp= new int[data0.length];
			combinationCompleted=false;
			setAllButtonsEnabled(false);
			// "-2s" is shown at once; progress updates then count the remaining negative seconds
			// up to 0.
			tvRecordedTime.setText("-2s");//count down delay
			tvRecordedTime.setVisibility(View.VISIBLE);
			savingPhoto=true;
			longExposurePreviewCallback=new LongExposurePreviewCallback();			
		}
		@Override
		protected Void doInBackground(Void... args) {
			// Spins until the focus task has finished, so focusing is done before frames are
			// collected. savingPhoto, set above, makes that task end.
			while (keepFocusing.getStatus()==Status.RUNNING){/*wait focusing*/}
			publishProgress(0);
			frameCount=0;			
			// timeStamp is set 3 s in the future. The first loop waits until it is reached, and
			// the capture window is then measured from it.
			timeStamp=System.currentTimeMillis()+3000;
			while (Calendar.getInstance().getTimeInMillis()-timeStamp<0){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				publishProgress(1);
			}
			// Frames are delivered only into buffers handed back with addCallbackBuffer, starting
			// with data0.
			mCamera.setPreviewCallbackWithBuffer(longExposurePreviewCallback);
			mCamera.addCallbackBuffer(data0);			
			while (Calendar.getInstance().getTimeInMillis()-timeStamp<mTimeLongOverlay){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				publishProgress(1);
			}
			// Spins until the frame being processed is finished before detaching the callback, so
			// onPostExecute reads complete totals.
			while (!combinationCompleted){/*wait combination complete*/}
			mCamera.setPreviewCallbackWithBuffer(null);
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Value 0 tints the overlay when work starts. Value 1 shows elapsed time from
			// timeStamp, which is negative during the countdown: 2.5 s before start gives -2500
			// ms, which shows as "-2s".
			if(values[0]==0){//start working
				mCameraOverlayView.setBackgroundColor(0x5500FFFF);
			} else if (values[0]==1){//count recorded time
				long recordedTime=Calendar.getInstance().getTimeInMillis()-timeStamp;
				int playSecond =(int)(recordedTime/1000)%60 ;
				int playMinute =(int)(recordedTime/1000)/60%60 ;
				int playHour =(int)(recordedTime/1000)/60/60 ;			
				if (playHour>0)
					tvRecordedTime.setText(playHour+"h"+playMinute+"m"+playSecond+"s");
				else if(playMinute>0)
					tvRecordedTime.setText(playMinute+"m"+playSecond+"s");
				else tvRecordedTime.setText(String.valueOf(playSecond)+"s");
			}
		}
		@Override
		protected void onPostExecute(Void result){							
			// Luminance is stretched to 0..255 from the min and max of the Y totals. For example,
			// min 30 and max 540 give lumLevel 2, so a total of 286 becomes 128. A flat image (max
			// equals min) uses 1 to avoid dividing by zero.
			int maxLum=dataTmp[0],minLum=dataTmp[0];
			for(int xy=0;xy<outWidth*outHeight;xy++){
				if (dataTmp[xy]>maxLum) maxLum=dataTmp[xy];
				if (dataTmp[xy]<minLum) minLum=dataTmp[xy];
			}
			float lumLevel=(float)(maxLum-minLum)/255;
			if (lumLevel==0) lumLevel=1;
			for(int xy=0;xy<outWidth*outHeight;xy++)//normalize luminance
				data0[xy]=(byte)Math.round((dataTmp[xy]-minLum)/lumLevel);			
			// Chroma bytes follow the Y plane in NV21 and are averaged over the frames rather than
			// stretched. This relies on frameCount being at least 1.
			for(int xy=outWidth*outHeight;xy<dataTmp.length;xy++)//get color data
				data0[xy]=(byte)(dataTmp[xy]/frameCount);
			// data0 is reused as the output frame and encoded through YuvImage as NV21 at quality
			// 100. It is then decoded to a Bitmap and compressed again to the file.
			YuvImage yuvImage=new YuvImage(data0,ImageFormat.NV21, outWidth, outHeight, null);
			ByteArrayOutputStream outStream=new ByteArrayOutputStream();
			yuvImage.compressToJpeg(new Rect(0,0,outWidth,outHeight), 100, outStream);
			byte[] bmpData=outStream.toByteArray();
			Bitmap bmp=BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
			// The surface is hidden while saving and shown again afterwards. Showing it recreates
			// the surface, so the photo callback runs again.
			mSurfaceView.setVisibility(View.INVISIBLE);
			try {					
				String df=new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date());
				File f=new File(dir,df+".jpg");				
				FileOutputStream fos= new FileOutputStream(f);						
				BufferedOutputStream bos=new BufferedOutputStream(fos);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();	
				bos.close();
				mSurfaceView.setVisibility(View.VISIBLE);
				mCamera.startPreview();
				mrlOverall.setBackgroundColor(Color.BLACK);
				updateMediaDatabase(f.toString());				
				showThumbnail(f);				
			} catch(Exception e){
				mSurfaceView.setVisibility(View.VISIBLE);
				mCamera.startPreview();
				mrlOverall.setBackgroundColor(Color.BLACK);
				Toast.makeText(getApplicationContext(),R.string.errorSetting2,Toast.LENGTH_LONG).show();
			}
			tvRecordedTime.setVisibility(View.GONE);
			setAllButtonsEnabled(true);
			mCameraOverlayView.setBackgroundColor(Color.TRANSPARENT);
			Toast.makeText(getApplicationContext(), "Frames Taken: "+frameCount , Toast.LENGTH_LONG).show();
			oriListener.enable();
		}
		/**
		 * Handles each delivered preview frame. The first frame is processed on the camera thread;
		 * later frames each get their own thread, which waits for the previous combination to
		 * finish.
		 */
		class LongExposurePreviewCallback implements PreviewCallback{
			@Override
			public void onPreviewFrame(final byte[] data, Camera camera) {				
				// The first frame arrived in data0, so data1 goes back to the camera while data0
				// is processed.
				if (frameCount==0){
					frameCount++;								
					mCamera.addCallbackBuffer(data1);
					processingArray0=true;
					updateResultArrayByJNI(dataTmp,data0,data.length);
					combinationCompleted=true;
				}else if (frameCount!=0){
					new Thread(new Runnable(){
						@Override
						public void run() {								
						while (!combinationCompleted){}
						combinationCompleted=false;
						// The buffer not being processed is handed back to the camera. The flag
						// records which one is out, so the two buffers alternate.
						if (processingArray0){
							mCamera.addCallbackBuffer(data0);
							processingArray0=false;
						} else {
							mCamera.addCallbackBuffer(data1);
							processingArray0=true;
						}
						updateResultArrayByJNI(dataTmp,data,data.length);
						frameCount++;								
						combinationCompleted=true;
						}
					}).start();
				}						
			}				
		}
	}
	/**
	 * Takes full-resolution pictures repeatedly for mTimeLongOverlay ms and keeps, per pixel and
	 * channel, the brightest value seen. The combined result is saved as a JPEG, and the original
	 * picture size is restored afterwards.
	 */
	class LongExposureAsync extends AsyncTask<Void,Integer,Void>{		
		int shotCount,outWidth,outHeight;
		private Camera.Size oldPictureSize;
		private boolean bmpReady;
		private Bitmap bmp;		
		int[] photo;
		LongExposurePictureCallback longExposurePictureCallback;
		@Override
		protected void onPreExecute() {
			// The current picture size is saved so that onPostExecute can restore it, and the
			// output dimensions are taken from it.
			oldPictureSize=mCameraParam.getPictureSize();
			outWidth=oldPictureSize.width;
			outHeight=oldPictureSize.height;			
			mCameraParam.setPictureSize(outWidth, outHeight);
			mCamera.setParameters(mCameraParam);
			oriListener.disable();
			photo=null;
			bmp=null;
			setAllButtonsEnabled(false);
			tvRecordedTime.setVisibility(View.VISIBLE);
			savingPhoto=true;
			longExposurePictureCallback=new LongExposurePictureCallback();			
		}
		@Override
		protected Void doInBackground(Void... params) {
			int[] bmpRow=new int[outWidth];
			while (keepFocusing.getStatus()==Status.RUNNING){/*wait focusing*/}
			publishProgress(0);
			shotCount=0;
			timeStamp=System.currentTimeMillis();
			// Each round takes a picture and waits up to the end of the window for the callback to
			// set bmpReady. A picture that arrives too late is not merged.
			while (Calendar.getInstance().getTimeInMillis()-timeStamp<mTimeLongOverlay){
				bmpReady=false;
				mCamera.takePicture(null, null, longExposurePictureCallback);
				while ((!bmpReady)&&
				(Calendar.getInstance().getTimeInMillis()-timeStamp<mTimeLongOverlay)){
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {}
					publishProgress(1);
				}
				if (bmpReady) {
					if (shotCount!=0) {
						int index=0,r2,g2,b2,r1,g1,b1;
						for(int y=0;y<outHeight;y++){
							bmp.getPixels(bmpRow,0,outWidth,0,y,outWidth,1);
							for(int x=0;x<outWidth;x++){
								// Channels are compared in place without shifting. For example,
								// stored 0x204060 and new 0x302010 combine to 0x304060 after the
								// alpha is forced opaque.
								b1=photo[index]& 0x000000FF;
								g1=photo[index]& 0x0000FF00;
								r1=photo[index]& 0x00FF0000;
								b2=bmpRow[x]& 0x000000FF;
								g2=bmpRow[x]& 0x0000FF00;
								r2=bmpRow[x]& 0x00FF0000;
								if (r2>r1) r1=r2;
								if (g2>g1) g1=g2;
								if (b2>b1) b1=b2;
								photo[index]=0xFF000000|r1|g1|b1;								
								index++;
							}
						}
						bmp=null;
					} else {
						// The first shot is copied whole and becomes the base for later merges.
						photo= new int[outWidth*outHeight];
						bmp.getPixels(photo, 0, outWidth, 0, 0, outWidth, outHeight);
						bmp=null;
					}
					shotCount++;
				}
				// Value 2 restarts the preview on the UI thread, because takePicture stops it, and
				// shows the shot count.
				try {
					Thread.sleep(500);
					publishProgress(2);
				} catch (InterruptedException e) {}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0]==0){				
				mCameraOverlayView.setBackgroundColor(0x5500FFFF);
			} else if (values[0]==1){				
				long recordedTime=Calendar.getInstance().getTimeInMillis()-timeStamp;
				int playSecond =(int)(recordedTime/1000)%60 ;
				int playMinute =(int)(recordedTime/1000)/60%60 ;
				int playHour =(int)(recordedTime/1000)/60/60 ;			
				if (playHour>0)
					tvRecordedTime.setText(playHour+"h"+playMinute+"m"+playSecond+"s");
				else if(playMinute>0)
					tvRecordedTime.setText(playMinute+"m"+playSecond+"s");
				else tvRecordedTime.setText(String.valueOf(playSecond)+"s");
			} else if (values[0]==2){
				mCamera.startPreview();
				Toast.makeText(getApplicationContext(), "Count "+shotCount, Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onPostExecute(Void result){
			bmp= Bitmap.createBitmap(photo, outWidth,outHeight,
					Bitmap.Config.ARGB_8888);		
			try {					
				String df=new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date());
				File f=new File(dir,df+".jpg");				
				FileOutputStream fos= new FileOutputStream(f);						
				BufferedOutputStream bos=new BufferedOutputStream(fos);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
				mCamera.startPreview();
				mrlOverall.setBackgroundColor(Color.BLACK);
				updateMediaDatabase(f.toString());
				showThumbnail(f);
			} catch(Exception e){}
			tvRecordedTime.setVisibility(View.GONE);
			setAllButtonsEnabled(true);
			mCameraOverlayView.setBackgroundColor(Color.TRANSPARENT);
			Toast.makeText(getApplicationContext(), "Count "+shotCount, Toast.LENGTH_LONG).show();
			oriListener.enable();
			mCameraParam.setPictureSize(oldPictureSize.width, oldPictureSize.height);
			mCamera.setParameters(mCameraParam);
		}
		/**
		 * Same as the activity's own button toggle; the inner one is called here.
		 */
		private void setAllButtonsEnabled(boolean flag){
			mbtFlash.setEnabled(flag);
			mbtCamera.setEnabled(flag);
			mbtSceneMode.setEnabled(flag);
			mbtAlbum.setEnabled(flag);
			mCameraOverlayView.setEnabled(flag);
			mbtNewFolder.setEnabled(flag);
			mbtPhoto.setEnabled(flag);
			mbtLastUsed.setEnabled(flag);
		}
		/**
		 * Decodes each JPEG on arrival and signals the background loop through bmpReady.
		 */
		class LongExposurePictureCallback implements PictureCallback{
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				bmp=BitmapFactory.decodeByteArray(data, 0, data.length);
				bmpReady=true;
			}			
		}
	}

	/**
	 * Back closes the scene popup if it is open. Otherwise it stops a running recording through
	 * the shutter's click handler, and only when idle does it close the activity.
	 */
	public void onBackPressed(){
		if (mrlSceneMode.getVisibility()==View.VISIBLE){
			mrlSceneMode.setVisibility(View.GONE);
		}					
		else {
			if (videoRecording) mbtPhoto.performClick();
			else finish();
		}
	}
	/**
	 * Any prepare failure releases the recorder, which also relocks the camera, and reports false
	 * so the caller restores the UI.
	 */
	private boolean prepareVideoRecorder(){
	    try {
	        videoRecorder.prepare();
	        return true;
	    } catch (IllegalStateException e) {		        
	        releaseMediaRecorder();
	        return false;
	    } catch (IOException e) {	        
	        releaseMediaRecorder();
	        return false;
	    }
	}
	/**
	 * Resets and releases the recorder, clears the field so the next recording builds a new one,
	 * and locks the camera again after the unlock done before recording.
	 */
	private void releaseMediaRecorder(){
        if (videoRecorder != null) {
	        videoRecorder.reset();
	        videoRecorder.release();
	        videoRecorder = null;
	        mCamera.lock();
        }
	}	
    /**
     * Returns the folder of the most recently modified image whose direct parent folder is named
     * "camera" in any letter case, or an empty string when none is found.
     */
    public String searchCameraFolder (){    	
    	String cameraFolder="";
    	ContentResolver mResolver=getContentResolver();
    	final String[] mediaDetail={
    			MediaStore.Images.Media.DATA,
    			MediaStore.Images.Media.DATE_MODIFIED};    	
		Cursor cursorAlbum=mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaDetail,
				  null, null, MediaStore.Images.Media.DATE_MODIFIED+" DESC");
		cursorAlbum.moveToFirst();
		for(int i=0;i<cursorAlbum.getCount();i++){
			String str1=cursorAlbum.getString(0);
			String[] folderName=str1.split("/");
			if ((folderName.length>2)&&(folderName[folderName.length-2].
					toLowerCase(Locale.getDefault()).equals("camera"))){				
				cameraFolder=(new File(str1)).getParent().toString();
				break;
			}else cursorAlbum.moveToNext();
		}		
		return cameraFolder;
    }
	/**
	 * Called from the album tap when advice is due. Each time it raises loopCycle by 50 until it
	 * reaches 770 (10, 60, ..., 760, 770) and resets the counter. The dialog appears only when
	 * neither file manager is installed; the album opens afterwards in both cases.
	 */
	public void adviseUseNorveDexFileManager(){
		if (loopCycle<770) loopCycle+=50;
		usedCycle=0;
		mShowAdvise=false;
		PackageManager pm=getPackageManager();
		Intent viewAlbum=pm.getLaunchIntentForPackage(FileManager1);
		if (viewAlbum==null) viewAlbum=pm.getLaunchIntentForPackage(FileManager2);
		if (viewAlbum==null){
			AlertDialog.Builder db=new AlertDialog.Builder(MainActivity.this);
			db.setMessage(R.string.msgAdviceToFileManager);
			Dialog dd=db.create(); 
			dd.show();
			dd.setCanceledOnTouchOutside(true);
			dd.setOnDismissListener(new DialogInterface.OnDismissListener(){			
				@Override
				public void onDismiss(DialogInterface dialog) {
					mbtAlbum.performClick();
				}
			});
		} else
			mbtAlbum.performClick();
	}
	/**
	 * Sizes the EV bar to 80% of the bottom bar and shows it. It hides again under the same
	 * 2000/1800 ms timeout rule.
	 */
	public void showEVCompensateTool(boolean flag){
		if (flag){
			RelativeLayout.LayoutParams rlParams=
					(RelativeLayout.LayoutParams) msbEVCompensate.getLayoutParams();
			rlParams.width=(int) (mllBotButtons.getWidth()*0.8);
			msbEVCompensate.setLayoutParams(rlParams);		
			msbEVCompensate.setVisibility(View.VISIBLE);
			msbEVCompensate.postDelayed(new Runnable(){
				@Override
				public void run() {	
					if (Calendar.getInstance().getTimeInMillis()
							-timeStamp>1800){
						msbEVCompensate.setVisibility(View.GONE);
					}
				}					
			}, 2000);
		}		
	}
	/**
	 * Fills and shows the ISO and white-balance lists from driver-specific comma lists. A missing
	 * key makes the split throw, and that list is left unfilled.
	 */
	public void showOptionTools(boolean flag){
		if (flag){
			RelativeLayout.LayoutParams rlParams=
					(RelativeLayout.LayoutParams) tvISO.getLayoutParams();
			rlParams.width=(int) (mllBotButtons.getWidth()*0.22);
			tvISO.setLayoutParams(rlParams);
			tvISO.setText("  ISO");
			try {
				String isoKey=mCameraParam.get("iso-values");			
				String currentISO=mCameraParam.get("iso");			
				String[] isoValues=isoKey.split(",");			
				ArrayAdapter<String> isoAdapter=new ArrayAdapter<String>(this,
						   android.R.layout.simple_list_item_activated_1,isoValues);
				lvISO.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				lvISO.setAdapter(isoAdapter);
				rlParams=(RelativeLayout.LayoutParams) lvISO.getLayoutParams();
				rlParams.width=(int) (mllBotButtons.getWidth()*0.2);
				// Each list gets half the distance from the top bar to the bottom bar as its
				// height.
				rlParams.height=(mllBotButtons.getTop()-mllTopButtons.getTop())/2;
				lvISO.setLayoutParams(rlParams);
				for (int i=0;i<isoValues.length;i++){
					if (isoValues[i].equals(currentISO)){
						lvISO.setItemChecked(i,true);	
						break;
					}												
				}			
			} catch (Exception e) {}
												
			rlParams=(RelativeLayout.LayoutParams) tvWB.getLayoutParams();
			rlParams.width=(int) (mllBotButtons.getWidth()*0.47);
			tvWB.setLayoutParams(rlParams);
			tvWB.setText("  WB");
			try {
				String wbKey=mCameraParam.get("whitebalance-values");			
				String currentWB=mCameraParam.get("whitebalance");			
				String[] wbValues=wbKey.split(",");			
				ArrayAdapter<String> wbAdapter=new ArrayAdapter<String>(this,
						   android.R.layout.simple_list_item_activated_1,wbValues);
				lvWB.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				lvWB.setAdapter(wbAdapter);
				rlParams=(RelativeLayout.LayoutParams) lvWB.getLayoutParams();
				rlParams.width=(int) (mllBotButtons.getWidth()*0.45);
				rlParams.height=(mllBotButtons.getTop()-mllTopButtons.getTop())/2;
				lvWB.setLayoutParams(rlParams);
				for (int i=0;i<wbValues.length;i++){
					if (wbValues[i].equals(currentWB)){
						lvWB.setItemChecked(i,true);	
						break;
					}												
				}			
			} catch (Exception e) {}
			
			mrlPhotoSettings.setVisibility(View.VISIBLE);
			tvISO.setVisibility(View.VISIBLE);
			lvISO.setVisibility(View.VISIBLE);
			tvWB.setVisibility(View.VISIBLE);
			lvWB.setVisibility(View.VISIBLE);
			mrlPhotoSettings.bringToFront();
			mrlPhotoSettings.postDelayed(new Runnable(){
				@Override
				public void run() {
					if (Calendar.getInstance().getTimeInMillis()
							-timeStamp>1800){
						mrlPhotoSettings.setVisibility(View.GONE);
					}
				}					
			}, 2000);					
			}
	}
	/**
	 * Sizes the scene popup from the scene button's left edge to 20 px short of the bottom bar's
	 * right edge. The pivot is set so that the rotation applied by the orientation listener turns
	 * it about its square center.
	 */
	private void genSceneModeLayout(){
		RelativeLayout.LayoutParams rlParams=
				(RelativeLayout.LayoutParams) mllSceneMode.getLayoutParams();				    			    	
	    int tmpWidth=mllBotButtons.getWidth()-mbtSceneMode.getLeft()-20;
	    rlParams.width=tmpWidth;
	    rlParams.height=(int) (mllBotButtons.getWidth()*0.93);
	    rlParams.leftMargin=mbtSceneMode.getLeft();
	    mllSceneMode.setLayoutParams(rlParams);
	    mllSceneMode.setPivotX(tmpWidth/2);
	    mllSceneMode.setPivotY(tmpWidth/2);
	    LinearLayout.LayoutParams listParams=
	    		(LinearLayout.LayoutParams) lvSceneMode.getLayoutParams();
	    listParams.width=(int)(tmpWidth*0.9);	    
	    lvSceneMode.setLayoutParams(listParams);
	}
	/**
	 * Replaces each known driver scene value with the entry at the same index in the localized
	 * resource array, so that array must list names in the same order. Unknown values are shown as
	 * the raw driver text.
	 */
	private void getLocaleSceneName(String[] inNames,String[] outNames){
		String[] sceneNames={"auto","off","portrait","landscape","sports","party","beach","sunset",
				"dusk-dawn","fall-color","night","back-light","fireworks","snow","text","candlelight"};
		String[] knownSceneNames=getResources().getStringArray(R.array.known_Scene_Names);//multi-language
		for(int i=0;i<inNames.length;i++){
			outNames[i]=inNames[i];
			for(int j=0;j<sceneNames.length;j++){
				if (sceneNames[j].contentEquals(outNames[i])){
					outNames[i]=knownSceneNames[j];
					break;
				}
			}
		}		
	}
	/**
	 * Folder settings dialog for slot `selector` (0 camera, 1 parent). bt1 returns to the menu,
	 * bt2 sets both slots, bt3 sets only the chosen slot, and the extra button lets an installed
	 * file manager pick a folder. A path that does not exist or is not writable reopens the dialog
	 * with the saved value.
	 */
	@SuppressLint("InflateParams")
	private void setupPath(final int selector,String shownPath){		
		String[] items={getResources().getString(R.string.menuItemFolder1),
					 getResources().getString(R.string.menuItemFolder2)};
		AlertDialog.Builder db1 = new AlertDialog.Builder(MainActivity.this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_setup_path, null);
		db1.setView(dialogView);
		final Dialog dbb= db1.create();
		final Button bt1=(Button) dialogView.findViewById(R.id.bt1);
		final Button bt2=(Button) dialogView.findViewById(R.id.bt2);
		final Button bt3=(Button) dialogView.findViewById(R.id.bt3);
		final EditText et=(EditText) dialogView.findViewById(R.id.etPath);		
		final ImageButton btNorvedex=(ImageButton) dialogView.findViewById(R.id.btNorvedex);		
		TextView tvTitle=(TextView) dialogView.findViewById(R.id.tvSetupDialogTitle);
		tvTitle.setText(items[selector]+":");
		// check whether a file manager package is installed
		PackageManager pm=getPackageManager();
		Intent viewAlbum=pm.getLaunchIntentForPackage(FileManager1);
		if (viewAlbum==null) viewAlbum=pm.getLaunchIntentForPackage(FileManager2);
		if (viewAlbum==null) btNorvedex.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT);
		else 
			et.setInputType(textFlag);
		et.setTextColor(Color.WHITE);
		et.setBackgroundColor(Color.BLACK);
		// shownPath carries a folder picked in the file manager back into the field; an empty
		// string shows the slot's current value.
		if (!shownPath.equals(""))
			et.setText(shownPath);
		else
			et.setText(dirSetted[selector]);		
		et.requestFocus();
		et.setSelection(et.getText().length());
		dbb.show();
		
		bt1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				dbb.dismiss();
				mbtNewFolder.performLongClick();				
			}
		});
		bt2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dbb.dismiss();
				String msg=et.getText().toString();
				File chkDir=new File(msg,"");
				if (chkDir.exists()){
					if (chkDir.canWrite()){						
						// If the user was shooting into the camera folder, `dir` follows the new
						// path. When usedCycle is 1, the last-used slot is moved as well.
						if ((dir.equals(dirSetted[0]))) {
							dir=msg;	
							if (usedCycle==1) dirSetted[2]=msg;
						}	
						dirSetted[0]=msg;
						dirSetted[1]=msg;
						Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.errorSetting2), Toast.LENGTH_LONG).show();
						setupPath(selector,dirSetted[selector]);
					}					
						
				} else {
					Toast.makeText(getApplicationContext(),					
							getResources().getString(R.string.errorSetting1), Toast.LENGTH_LONG).show();
					setupPath(selector,dirSetted[selector]);						
				}						
			}			
		});
		bt3.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				dbb.dismiss();
				String msg=et.getText().toString();	
				File chkDir=new File(msg,"");
				if (chkDir.exists()) {
					if (chkDir.canWrite()){						
						// For bt3, `dir` only moves when slot 0 is edited and `dir` was the camera
						// folder; then the menu reopens.
						if ((dir.equals(dirSetted[0]))&&(selector==0)) {
							dir=msg;
							if (usedCycle==1) dirSetted[2]=msg;
						}	
						dirSetted[selector]=msg;						
						Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_SHORT).show();
						mbtNewFolder.performLongClick();//back dialog
					} else {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.errorSetting2), Toast.LENGTH_LONG).show();
						setupPath(selector,dirSetted[selector]);
					}					
				} else {
					Toast.makeText(getApplicationContext(),					
							getResources().getString(R.string.errorSetting1), Toast.LENGTH_LONG).show();
					setupPath(selector,dirSetted[selector]);						
				}					
			}
		});
		// Opens the installed file manager in pick mode at the typed path. If the first package
		// name is not found, the second is tried.
		btNorvedex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PackageManager pm=getPackageManager();
				PackageInfo packinfo=new PackageInfo();
				try {
					packinfo=pm.getPackageInfo(FileManager1, 0);
				} catch (NameNotFoundException e) {
					packinfo.packageName=FileManager2;
				}
				dbb.dismiss();
				Intent intent=new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setPackage(packinfo.packageName);
				intent.setDataAndType(Uri.fromFile(new File(et.getText().toString())),"*/*");
				intent.putExtra(PICK_ITEM_EXTRA_COUNT, (byte)1);
				intent.putExtra(PICK_ITEM_EXTRA_TYPE, (byte)0);
				// The slot index is used as the request code, so onActivityResult knows which slot
				// to edit.
				startActivityForResult(intent, selector);
			}
		});		
	}	
	/**
	 * Shows recording time once a second while videoRecording is true and hides the label when
	 * recording ends.
	 */
	public class ShowRecordedTime extends AsyncTask<Void, Void, Integer>{		
        float timeScale;
		@Override
        protected void onPreExecute() {
			tvRecordedTime.setText("0s");
        	tvRecordedTime.setVisibility(View.VISIBLE);
        	tvRecordedTime.bringToFront();
        	// For time-lapse, elapsed time is divided by interval/0.033 so that the display
        	// follows the length of the resulting video. With a 1 s interval the scale is about
        	// 30.3, so 60 s of recording shows as 1 s.
        	if (timeLapsedInterval!=0)
        		timeScale=(float) (timeLapsedInterval/0.033);
        	else timeScale=1;
        }
		@Override
		protected Integer doInBackground(Void... params) {
			// Spins until recording has actually started, then starts timing from that moment.
			while (!videoRecording){}
			timeStamp=Calendar.getInstance().getTimeInMillis();
			while (videoRecording){
				publishProgress();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {e.printStackTrace();}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			long recordedTime=(long) 
				((Calendar.getInstance().getTimeInMillis()-timeStamp)/timeScale);
			int playSecond =(int)(recordedTime/1000)%60 ;
			int playMinute =(int)(recordedTime/1000)/60%60 ;
			int playHour =(int)(recordedTime/1000)/60/60 ;			
			if (playHour>0)
				tvRecordedTime.setText(playHour+"h"+playMinute+"m"+playSecond+"s");
			else if(playMinute>0)
				tvRecordedTime.setText(playMinute+"m"+playSecond+"s");
			else tvRecordedTime.setText(String.valueOf(playSecond)+"s");
		}
		@Override
		protected void onPostExecute(Integer result) {
			tvRecordedTime.setVisibility(View.GONE);
		}
	}
	/**
	 * Enables or disables every control at once; used around recording and long captures.
	 */
	private void setAllButtonsEnabled(boolean flag){
		mbtFlash.setEnabled(flag);
		mbtCamera.setEnabled(flag);
		mbtSceneMode.setEnabled(flag);
		mbtAlbum.setEnabled(flag);
		mCameraOverlayView.setEnabled(flag);
		mbtNewFolder.setEnabled(flag);
		mbtPhoto.setEnabled(flag);
		mbtLastUsed.setEnabled(flag);
	}
	/**
	 * Shows the file's thumbnail on the album button, sized 2 px inside the button, and records
	 * that the folder now has a photo.
	 */
	public void showThumbnail(File f){
		Bitmap bmp=setThumbnail(f,mbtAlbum.getWidth()-2, mbtCamera.getHeight()-2,1);
		if (bmp!=null) mbtAlbum.setImageBitmap(bmp);
		noPhoto=false;
	}
	/**
	 * The EXIF thumbnail is used when it decodes and is at least half the requested width.
	 * Otherwise the image is decoded with subsampling. The result is then scaled to fit the
	 * requested box with its aspect ratio kept. Any failure returns null.
	 */
	public Bitmap setThumbnail(File imgFileName,int reqWidth, int reqHeight,int caller){
		Bitmap bmp=null;
		try{
			ExifInterface exif=new ExifInterface(imgFileName.toString());
			if (exif.hasThumbnail()){
				byte[] rgb=exif.getThumbnail();				
				bmp = BitmapFactory.decodeByteArray(rgb, 0, rgb.length);
				if ((bmp==null)||(bmp.getWidth()*2<reqWidth)) 
					bmp=decodeSampledBitmapFromFile(imgFileName.toString(), reqWidth, reqHeight);
			} else bmp=decodeSampledBitmapFromFile(imgFileName.toString(), reqWidth, reqHeight);
			
			// The smaller of the two ratios is used, so the bitmap fits both limits. For example,
			// a 160x120 image in a 100x100 box scales by 0.625 to 100x75.
			float scaleFactor=Math.min((float)reqWidth/bmp.getWidth(), (float)reqHeight/bmp.getHeight());
			reqWidth=(int) (bmp.getWidth()*scaleFactor);
			reqHeight=(int) (bmp.getHeight()*scaleFactor);
			bmp=Bitmap.createScaledBitmap(bmp, reqWidth,reqHeight, true);
		
		} catch(Exception e){
			bmp=null;
		}
		return bmp;
	}
	/**
	 * Doubles the sample size while both halved dimensions stay above the request. For a 4000x3000
	 * image and a 100x100 request it goes 1, 2, 4, 8, 16, since 1500/16 = 93 is not above 100.
	 * Decoding then gives 250x187.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image	    	    
    	int inSampleSize=1;
    	int height = options.outHeight;
	    int width = options.outWidth;
    	if ((height > reqHeight)||(width > reqWidth)){
    		final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while (((halfHeight / inSampleSize) > reqHeight)&&
	        		((halfWidth / inSampleSize) > reqWidth)) 
	        	inSampleSize *= 2;
    	}
	    return inSampleSize;
	}	
	/**
	 * The first decode reads only the dimensions so that the sample size can be chosen; the second
	 * decodes the pixels at that reduced size.
	 */
	public Bitmap decodeSampledBitmapFromFile(String f, int reqWidth, int reqHeight) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(f, options);
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(f, options);
	}
	/**
	 * Asks the media scanner to index the file. From KitKat on, a scan-file broadcast is used;
	 * earlier versions send a media-mounted broadcast with the file's URI.
	 */
	private void updateMediaDatabase(String fname){
		File f=new File(fname);
	    Uri contentUri=Uri.fromFile(f);
	    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
	    	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    mediaScanIntent.setData(contentUri);
		    getApplication().sendBroadcast(mediaScanIntent);
	    } else {
	    	getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,contentUri));
	    }	    
	}
	/**
	 * Clears all stored settings and rewrites each value with its own commit.
	 */
	private void saveSettings(){
    	SharedPreferences prefer= getSharedPreferences("Settings",MODE_PRIVATE);
    	prefer.edit().clear().commit();
    	prefer.edit().putInt("usedcycle", usedCycle).commit();
    	prefer.edit().putInt("loopcycle", loopCycle).commit();
    	prefer.edit().putInt("camerausing", cameraUsing).commit();
    	prefer.edit().putInt("videoflashon", videoFlashMode).commit();
    	prefer.edit().putString("flashmode", flashMode).commit();
    	prefer.edit().putString("dir0",dirSetted[0]).commit();
    	prefer.edit().putString("dir1",dirSetted[1]).commit();
    	// When the current folder is the camera folder, the stored last-used folder keeps its
    	// previous value. Otherwise the current folder becomes the last-used one.
    	if (dir.equals(dirSetted[0]))
    		prefer.edit().putString("dir2",dirSetted[2]).commit();
    	else
    		prefer.edit().putString("dir2",dir).commit();
    	prefer.edit().putString("dir3",dirSetted[3]).commit();    	
    	prefer.edit().putBoolean("cameramode", cameraMode).commit();
    	prefer.edit().putBoolean("useiamokfilemanager", useNorveDexFileManager).commit();
    	prefer.edit().putBoolean("showadvise", mShowAdvise).commit();
    	prefer.edit().putFloat("timelapsedinterval", timeLapsedInterval).commit();    	
	}
	/**
	 * Loads settings with defaults and finds a fallback folder. Any of slots 0 to 2 whose folder
	 * no longer exists is replaced by that fallback.
	 */
	private void restoreSettings(){
		SharedPreferences prefer= getSharedPreferences("Settings",MODE_PRIVATE);
		usedCycle=prefer.getInt("usedcycle", 0);
		loopCycle=prefer.getInt("loopcycle", 10);
		cameraUsing=prefer.getInt("camerausing", 0);
		videoFlashMode=prefer.getInt("videoflashon",0);
		flashMode=prefer.getString("flashmode", Camera.Parameters.FLASH_MODE_OFF);
		// The fallback starts as the public DCIM folder and is replaced by the newest image path
		// cut just after its first "camera" match in any case, so ".../DCIM/Camera/IMG.jpg" gives
		// ".../DCIM/Camera".
		String bestDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    	ContentResolver mResolver=getContentResolver();
    	final String[] mediaDetail={
    			MediaStore.Images.Media.DATA,
    			MediaStore.Images.Media.DATE_ADDED,};
    	int i;
		Cursor cursorAlbum=mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaDetail,
				  null, null, MediaStore.Images.Media.DATE_ADDED+ " DESC");
		cursorAlbum.moveToFirst();
		for(i=0;i<cursorAlbum.getCount();i++){
			String str1=cursorAlbum.getString(0).toLowerCase(Locale.getDefault());
			if (str1.contains("camera")) {
				bestDir=cursorAlbum.getString(0).substring
				   (0,str1.indexOf("camera")+6);				
				break;
			}else cursorAlbum.moveToNext();
		}		
		cursorAlbum.close();
		dirSetted[0]=prefer.getString("dir0", bestDir);
    	dirSetted[1]=prefer.getString("dir1", bestDir);
    	dirSetted[2]=prefer.getString("dir2", bestDir);
    	dirSetted[3]=prefer.getString("dir3", "");	
    	for(i=0;i<3;i++){
			File testDir=new File(dirSetted[i]);
			if (!testDir.exists()) dirSetted[i]=bestDir;
		}
    	cameraMode=prefer.getBoolean("cameramode", true);
    	if (!cameraMode) mbtSceneMode.setVisibility(View.GONE);
    	useNorveDexFileManager=prefer.getBoolean("useiamokfilemanager", true);
    	mShowAdvise=prefer.getBoolean("showadvise", false);
    	timeLapsedInterval=prefer.getFloat("timelapsedinterval", 0);    		
	}
	/**
	 * Reloads settings on each return to the activity. If the album viewer was opened, the folder
	 * saved in slot 3 is restored, or a replacement is chosen if it is gone. Saved video mode is
	 * re-entered through the mode toggle.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		if (moverallPermissions) {
			oriListener.enable();
			restoreSettings();
			if (!dirSetted[3].equals("")){//folder saved before opening the album
				File lastDir=new File(dirSetted[3],"");
				if (!lastDir.exists())
					setFolderWhenOldOneNotFound();
				else {
					dir=dirSetted[3];
					setLatestVisualToIcon();
				}				
				dirSetted[3]="";
			}
			// The mode toggle flips cameraMode itself, so the flag is set to photo first; the
			// toggle then switches it back to video and attaches the video callback.
			if (!cameraMode){
				cameraMode=!cameraMode;
				mbtCamera.performLongClick();
			}	
		}	
	}
	/**
	 * A running recording is stopped through the shutter's click handler before settings are
	 * saved, so the video file is finalized.
	 */
	@Override	
	protected void onPause() {
		super.onPause();
		if (moverallPermissions) {
			if (videoRecording)
				mbtPhoto.performClick();//stop recording			
			if (oriListener!=null) oriListener.disable();		
			saveSettings();
		}
	}
	/**
	 * The request code is the folder slot that setupPath was editing. A picked file gives its
	 * parent folder and a picked folder is used as is; either reopens the dialog with that path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==RESULT_OK) {
			if (data.getData()==null) {
				setupPath(requestCode,"");
			} else {
				File selectedItem = new File(data.getData().getPath());
				if (selectedItem.isFile())
					setupPath(requestCode,selectedItem.getParent());					
				else 
					setupPath(requestCode,selectedItem.toString());
			}
		}		
	}
	/**
	 * Falls back to the camera folder, then looks in the parent folder for the newest subfolder
	 * and the newest folder dated today. With no subfolders, today's first folder is created and
	 * used at once. Otherwise a dialog offers to create the next dated folder or to reuse the
	 * newest one.
	 */
	private void setFolderWhenOldOneNotFound(){
		dir=dirSetted[0];
		mllTopButtons.setBackgroundColor(Color.TRANSPARENT);
		File mostRecentDir=null;
		File mostRecentDatedDir=null;
		File parentFolder=new File(dirSetted[1],"");
		if (parentFolder.exists()){
			String df=new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(new Date());
			for (File files:parentFolder.listFiles()){
				if (files.isDirectory()){
					if (mostRecentDir==null) mostRecentDir=files;
					else if (files.lastModified()>mostRecentDir.lastModified())
						mostRecentDir=files;
					if ((files.getName().contains(df))&&(files.getName().matches("(.*_)?\\d{1,9}"))){
						if (mostRecentDatedDir==null) mostRecentDatedDir=files;
						else if (files.lastModified()>mostRecentDatedDir.lastModified())
							mostRecentDatedDir=files;
					}
				}
			}
			final String[] folderChoice=new String[2];
			if (mostRecentDir==null){
				folderChoice[0]=df+"_1";
				File photoFolder=new File(dirSetted[1],folderChoice[0]);
				photoFolder.mkdir();
				dir=photoFolder.toString();
				Toast.makeText(getApplicationContext(), photoFolder.getName() + " " +
						getResources().getString(R.string.msgFolderCreated), Toast.LENGTH_SHORT).show();
				mllTopButtons.setBackgroundColor(Color.GREEN);
				return;
			}
			// With no folder from today the new name ends in _1; otherwise the newest dated
			// folder's count plus one is used.
			if (mostRecentDatedDir==null) {
				folderChoice[0]=df+"_1";
			} else {
				folderChoice[0]=mostRecentDatedDir.getName();
				int lastCount=Integer.parseInt(folderChoice[0].substring(folderChoice[0].lastIndexOf("_")+1));
				folderChoice[0]=df+"_"+(++lastCount);
			}
			folderChoice[1]=mostRecentDir.getName();
			String[] menuItems={getResources().getString(R.string.menuItemRetrunFromViewer1)+" "+folderChoice[0],
					getResources().getString(R.string.menuItemRetrunFromViewer2)+" "+folderChoice[1]};
			AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);
			db.setTitle(R.string.menuTitleRetrunFromViewer);
			db.setItems(menuItems,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which==0){
						File photosFolder=new File(dirSetted[1],folderChoice[0]);
						photosFolder.mkdir();
						dir=photosFolder.toString();
						noPhoto=true;
						mbtAlbum.setImageBitmap(icons[5]);
						Toast.makeText(getApplicationContext(), folderChoice[0] + " " +
								getResources().getString(R.string.msgFolderCreated), Toast.LENGTH_SHORT).show();
						mllTopButtons.setBackgroundColor(Color.GREEN);
					} else {
						// Reusing a folder makes it the last-used folder and shows its latest
						// picture or video.
						dir=dirSetted[1]+"/"+folderChoice[1];
						dirSetted[2]=dir;
						mllTopButtons.setBackgroundColor(Color.YELLOW);
						setLatestVisualToIcon();
						Toast.makeText(getApplicationContext(), folderChoice[1] + " " +
								getResources().getString(R.string.msgFolderUsed), Toast.LENGTH_SHORT).show();
					}
				}
			});
			db.show();
			return;
		}
		Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.errorSetting1), Toast.LENGTH_LONG).show();
	}
	/**
	 * Shows the most recently modified jpg or mp4 in `dir` on the album button. With none found,
	 * the empty-album icon is shown and noPhoto is set.
	 */
	private void setLatestVisualToIcon(){
		File latestFile=null;
		File currentPhotoDir=new File(dir);
		for (File f:currentPhotoDir.listFiles()){
			String fname=f.getName().toLowerCase(Locale.getDefault());
			if ((fname.endsWith("jpg"))||(fname.endsWith("mp4"))){
				if (latestFile==null) latestFile=f;
				else if (f.lastModified()>latestFile.lastModified()) latestFile=f;
			}
		}
		if (latestFile==null){
			noPhoto=true;
			mbtAlbum.setImageBitmap(icons[5]);
		} else if (latestFile.getName().toLowerCase(Locale.getDefault()).endsWith("jpg")){
			showThumbnail(latestFile);
		} else {
			Bitmap bmp=ThumbnailUtils.createVideoThumbnail(latestFile.toString(),
					MediaStore.Video.Thumbnails.MINI_KIND);
			if (bmp!=null){
				float scaleFactor=(float)(mbtCamera.getHeight()-2)/bmp.getHeight();
				bmp=Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scaleFactor),
						(int)(bmp.getHeight()*scaleFactor), true);
				mbtAlbum.setImageBitmap(bmp);
				noPhoto=false;
			}
		}
	}
	/**
	 * Animates all icons by the given angle in 10 steps, 5 ms apart. Each step rotates the
	 * original icons by the angle so far and crops the center back to the original width. At the
	 * end the last frames replace the stored icons.
	 */
	class RotateIconsOnBackground extends AsyncTask<Float,Void,Integer>{	  	
		float rotStep;
	  	Bitmap[] ticons = new Bitmap[icons.length];
	  	Matrix rot=new Matrix();
	  	@Override
	    protected Integer doInBackground(Float... params) {			
	  		for(int i=0;i<ticons.length;i++) 
	  			ticons[i]=Bitmap.createBitmap(icons[i]);
	  		int bmpWidth;
	  		// The total angle is split into ten equal parts, so a 90 degree turn moves 9 degrees
	  		// per step.
	  		rotStep=params[0]/10;
	  		bmpWidth=ticons[0].getWidth();
	  		for(int step=0;step<10;step++){
	  			try {
		  			Thread.sleep(5);			
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	  			rot.setRotate(rotStep*(step+1), icons[0].getWidth()/2, icons[0].getHeight()/2);
	  			for (int i=0;i<ticons.length;i++){
	  				// Rotation enlarges the bitmap, so the square of the original width is cut
	  				// from its center. This assumes square icons of equal size, because the width
	  				// of icon 0 is used for all of them.
	  				ticons[i]=Bitmap.createBitmap(icons[i], 0, 0, bmpWidth, bmpWidth, rot, true);
	  				int x=(ticons[i].getWidth()-bmpWidth)/2;
	  				ticons[i]=Bitmap.createBitmap(ticons[i], x, x,bmpWidth, bmpWidth);
	  			}
	  			publishProgress();
	  		}
	  		return null;
	    }
	    @Override
	    protected void onProgressUpdate(Void... values) {
	    	mbtFlash.setImageBitmap(ticons[0]);
	  		mbtCamera.setImageBitmap(ticons[1]);
			mbtNewFolder.setImageBitmap(ticons[2]);			
			mbtPhoto.setImageBitmap(ticons[3]);
			mbtLastUsed.setImageBitmap(ticons[4]);
			if (noPhoto)
				mbtAlbum.setImageBitmap(ticons[5]);
			mbtSceneMode.setImageBitmap(ticons[6]);
	    }	    
	    @Override
	    protected void onPostExecute(Integer result){
	    	for(int i=0;i<ticons.length;i++){
	    		icons[i]=Bitmap.createBitmap(ticons[i]);
	    		ticons[i]=null;
	    	}	    	
	    }
	}	
	/**
	 * Tracks the device angle in steps of 90 degrees. On each change it animates the icons,
	 * updates the JPEG rotation and turns the popups to stay upright.
	 */
	public class SampleOrientationEventListener extends OrientationEventListener{		
		public SampleOrientationEventListener(Context context){
			super(context);
		}		
		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation!=ORIENTATION_UNKNOWN){				
				CameraInfo info=new CameraInfo();
				Camera.getCameraInfo(cameraUsing, info);
				// Rounds to the nearest 90. Values from 315 up reach 360 and are folded to 0; for
				// example 350 gives 395/90*90 = 360, which becomes 0.
				int angle=(orientation+45)/90*90;
				if (angle==360) angle=0;
				int rotation=0;				
				if (info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT)
				     rotation=(info.orientation-angle+360)%360;
				else
				     rotation=(info.orientation+angle)%360;
				if (angle!=deviceRotation) {
					// Wrapping between 270 and 0 is handled so that the icons turn the short way.
					// From 0 to 270 the old angle is treated as 360 (a turn of 90); from 270 to 0
					// the new angle is treated as 360 (a turn of -90).
					if ((angle==270)&&(deviceRotation==0)) deviceRotation=360;
					if ((angle==0)&&(deviceRotation==270)) angle=360;					
					// While recording, neither the icon animation nor the JPEG rotation change
					// runs; only the overlay rotation below is applied.
					if (!videoRecording){		
					new RotateIconsOnBackground().execute((float)(deviceRotation-angle));

					if (angle==360) angle=0;
					deviceRotation=angle;					
					if (mCameraParam!=null){
						mCameraParam.setRotation(rotation);
						mCamera.setParameters(mCameraParam);
					}
					}					
					if (angle==360) angle=0;
					deviceRotation=angle;
					// The text and popups are turned opposite to the device so they read upright.
					// An open scene popup is laid out again for its new orientation.
					tvRecordedTime.setRotation(-deviceRotation);
					mrlPhotoSettings.setRotation(-deviceRotation);
					mllSceneMode.setRotation(-deviceRotation);
					if (mllSceneMode.getVisibility()==View.VISIBLE) genSceneModeLayout();					
				}
			}
		}
	}	
}
