package com.velbevel.stubs;

import android.hardware.Camera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Part of the device stand-in: the phone's camera. It takes a picture as a small solid-colour JPEG
 * that it makes itself, and hands it to the JPEG callback, where Robolectric's camera hands over no
 * bytes. Named in robolectric.properties.
 */
@Implements(value = Camera.class)
public class DeviceCamera extends ShadowCamera {

	@RealObject
	private Camera camera;

	/** Another app holds the camera: it does not open, as on a phone. Device.setUp frees it. */
	public static boolean heldByAnotherApp;

	@Implementation
	protected static Camera open() {
		if (heldByAnotherApp) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		return ShadowCamera.open();
	}

	/** What the lens sees: a 64 by 48 JPEG of one colour. */
	public static byte[] frame() {
		// Always 64 by 48 of one colour, whatever picture size the app set in the camera's
		// parameters, where a real camera returns a JPEG of that size.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, Color.ORANGE.getRGB());
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", jpeg);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return jpeg.toByteArray();
	}

	/** Takes the picture: the shutter, no raw data, then the JPEG; the preview stops, as on a phone. */
	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		stopPreview();
		if (shutter != null) {
			shutter.onShutter();
		}
		if (raw != null) {
			raw.onPictureTaken(null, camera);
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(frame(), camera);
		}
	}
}
