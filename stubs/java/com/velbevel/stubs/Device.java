package com.velbevel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.velbevel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the Android device that hosts the app, under Robolectric: it grants the
 * permissions the manifest asks for, gives the phone a device id, mounted storage and an album
 * (DeviceAlbum), runs AsyncTasks on one background thread, starts each activity and service the
 * app asks for (a tab's content Intent too, as the device would), creates the surfaces a screen
 * shows and draws a screen into a PNG picture.
 * Its camera, recorder and context are DeviceCamera, DeviceMediaRecorder and DeviceContext.
 */
public class Device {

	/**
	 * A fixed IMEI, the same on every run, where each real phone reports its own.
	 */
	public static final String DEVICE_ID = "860000000000001";

	/** The device's thread for AsyncTasks, one at a time as Android runs them. */
	private static final ThreadPoolExecutor tasks = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>());

	/** The app's services, one each, as the device keeps them. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@SuppressWarnings("unchecked")
	public static Application setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
		// Every permission the manifest requests is granted at once, where a device asks the user
		// for the dangerous ones at run time.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		services.clear();
		for (ServiceInfo service : info.services) {
			ComponentName name = new ComponentName(app, service.name);
			ServiceController<? extends Service> controller = Robolectric
					.buildService((Class<? extends Service>) Class.forName(service.name)).create();
			shadowOf(app).setComponentNameAndServiceForBindService(name,
					controller.get().onBind(new Intent().setComponent(name)));
			services.put(service.name, controller);
		}
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		// Storage is always mounted, where on a phone it may be missing or unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		DeviceContext.binds.clear();
		DeviceCamera.heldByAnotherApp = false;
		Robolectric.setupContentProvider(DeviceAlbum.class, MediaStore.AUTHORITY);
		return app;
	}

	/** Hands each start request the app made to its service; a bind only binds. */
	public static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!DeviceContext.binds.remove(intent)) {
				// Every start reaches onStartCommand with start id 1, where Android gives each
				// start of a service a new id.
				services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
			}
		}
	}

	/** True when no AsyncTask is running or waiting and the main looper has nothing due. */
	public static boolean idle() {
		return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Runs the main looper, its clock going with the real one, while background work goes on, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts the activity the app asked for last, or gives null when it asks for none in time. */
	public static Activity startNext(long millis) throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		if (!waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, millis)) {
			return null;
		}
		return start(shadowOf(app).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		showSurfaces(activity.getWindow().getDecorView());
		return activity;
	}

	/** Creates the surface of each SurfaceView the screen shows, as the device does once it is on screen. */
	private static void showSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
				// Every surface is reported as 480 by 800 in RGB_565 whatever the view's size,
				// where a device reports the surface's real size and format.
				callback.surfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Starts the activity of a TabActivity's current tab from the tab's content Intent. */
	public static Activity startTab(TabHost tabHost) throws ClassNotFoundException {
		return start(shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent());
	}

	/** The screen's title: the custom title bar's text where there is one. */
	public static CharSequence title(Activity activity) {
		TextView tvTitle = activity.findViewById(R.id.tvTitle);
		return tvTitle != null ? tvTitle.getText() : activity.getTitle();
	}

	/** Draws the activity's window into a PNG file. */
	public static void picture(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() == 0) {
			// A window never laid out is drawn at a fixed 480 by 800, not at a real screen's size.
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
