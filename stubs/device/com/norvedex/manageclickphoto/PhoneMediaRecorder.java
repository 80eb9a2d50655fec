// Stand-in for the phone's video recorder under Robolectric (its own prepare never fails): prepare
// opens the output file as a phone's recorder does, so it fails with IOException where the file's
// folder is missing or cannot be written.
package com.norvedex.manageclickphoto;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class PhoneMediaRecorder extends ShadowMediaRecorder {
	@Implementation
	@Override
	protected void prepare(){
		// Only the folder is checked, so an existing read-only file still passes here.
		if (!new File(getOutputPath()).getParentFile().canWrite())
			PhoneMediaRecorder.<RuntimeException>raise(new IOException("Cannot open "+getOutputPath()));
		super.prepare();
	}
	/** Throws the IOException that MediaRecorder.prepare declares, past ShadowMediaRecorder's signature. */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> void raise(Throwable e) throws T {
		throw (T) e;
	}
}
