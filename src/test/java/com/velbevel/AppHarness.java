package com.velbevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velbevel.data.MessageItem;
import com.velbevel.db.DBHelper;
import com.velbevel.stubs.Device;
import com.velbevel.stubs.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric on the device stand-in, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {

	protected StubServer server;
	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		server = StubServer.start();
		server.reset();
		app = Device.setUp();
	}

	@After
	public void finishBackgroundWork() {
		// work left running would show its results in the next test
		Device.waitFor(Device::idle, 10000);
		// DBHelper is a process-wide singleton that would outlive this test's application
		DBHelper.getInstance(app).close();
	}

	protected static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** The next activity the app starts, started as the device would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Class<T> type) throws Exception {
		Activity activity = Device.startNext(10000);
		assertTrue("expected " + type.getSimpleName() + ", got " + activity, type.isInstance(activity));
		return (T) activity;
	}

	/** Waits until the condition holds with the app's background tasks done. */
	protected static void waitFor(BooleanSupplier condition) {
		assertTrue(Device.waitFor(() -> Device.idle() && condition.getAsBoolean(), 10000));
	}

	protected void waitForToast(int resId) {
		String text = app.getString(resId);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The number of rows the list shows, headers and footer aside. */
	protected static int items(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The post a list shows at a position. */
	protected static MessageItem item(ListView list, int position) {
		return (MessageItem) list.getItemAtPosition(position);
	}

	/** The list's row view at a position, once the list has laid it out. */
	protected static View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Chooses a tab of the main screen and starts its screen as the device would. */
	protected static Activity tab(ActivityMain main, int index) throws Exception {
		main.getTabHost().setCurrentTab(index);
		return Device.startTab(main.getTabHost());
	}

	/** Logs in on the login screen as a user would and gives the main screen. */
	protected ActivityMain login(String name) throws Exception {
		LoginActivity login = open(LoginActivity.class);
		if (name.contains("@")) {
			click(login, R.id.rbtnEmail);
		}
		type(login, R.id.etAccount, name);
		type(login, R.id.etPwd, "123456");
		click(login, R.id.btnLogin);
		return next(ActivityMain.class);
	}
}
