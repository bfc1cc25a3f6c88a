package com.velbevel.stubs;

import android.graphics.BitmapFactory;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Part of the device stand-in: the phone's video recorder. When a recording stops it writes what
 * the camera saw (DeviceCamera's frame) to the output file the app set, and gives that file its
 * frame for MediaMetadataRetriever; Robolectric's recorder writes nothing. Named in
 * robolectric.properties.
 */
@Implements(value = MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

	/** While another app holds the camera the recorder cannot reach it, and prepare fails as on a phone. */
	@Implementation
	@Override
	protected void prepare() {
		if (DeviceCamera.heldByAnotherApp) {
			DeviceMediaRecorder.<RuntimeException>fail(new IOException("prepare failed."));
		}
		super.prepare();
	}

	/** Throws the IOException that MediaRecorder.prepare declares and Robolectric's shadow does not. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void fail(Throwable e) throws T {
		throw (T) e;
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		byte[] frame = DeviceCamera.frame();
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			// The output file gets one JPEG image, not a video in the format the app chose, as a
			// real recorder would write.
			out.write(frame);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// getFrameAtTime() asks Robolectric's retriever for the frame at 1 microsecond
		ShadowMediaMetadataRetriever.addFrame(getOutputPath(), 1,
				BitmapFactory.decodeByteArray(frame, 0, frame.length));
	}
}
