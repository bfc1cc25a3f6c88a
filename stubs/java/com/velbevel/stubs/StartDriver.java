package com.velbevel.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app as its host would do it (the README's start command): starts the server
 * stand-in, then under Robolectric launches the manifest's launcher activity and each activity the
 * app starts after it, until a screen waits for input. For each screen it prints the title and
 * saves a picture in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Application app = Device.setUp();
		Activity activity = Device.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		int screen = 0;
		while (activity != null) {
			show(activity, ++screen);
			if (activity instanceof TabActivity) {
				show(Device.startTab(((TabActivity) activity).getTabHost()), ++screen);
			}
			activity = Device.startNext(8000);
		}
	}

	private static void show(Activity activity, int screen) throws Exception {
		Device.waitFor(() -> false, 1500);
		File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
		Device.picture(activity, file);
		System.out.println("screen " + screen + ": " + activity.getClass().getSimpleName() + " \"" + Device.title(activity)
				+ "\" -> " + file);
	}
}
