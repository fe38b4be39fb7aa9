package com.garlenex.homeportal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.home.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Runs the app as its host does: the portal server stand-in on this machine, MainPagerActivity
 * under Robolectric, the main looper driven by the test while replies come from real threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String ACCOUNT = "demo@homeportal.test";
	public static final String PASSWORD = "demo1234";
	public static final String PIN = "1234";

	protected static PortalServer server;
	protected ActivityController<MainPagerActivity> controller;
	protected MainPagerActivity activity;

	@Before
	public void startServer() throws Exception {
		// Another run on this machine may hold the port for a while: wait for it.
		for (int tries = 0; server == null; tries++) {
			try {
				server = PortalServer.start(PortalServer.DEFAULT_PORT);
			} catch (BindException e) {
				if (tries > 1200) throw e;
				Thread.sleep(500);
			}
		}
		server.reset();
	}

	@After
	public void closeApp() {
		if (controller != null) {
			controller.pause().stop();
		}
	}

	/** Launches the app and waits for its login page. */
	protected MainPagerActivity launch() {
		controller = Robolectric.buildActivity(MainPagerActivity.class).setup();
		activity = controller.get();
		waitFor("the login page", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.LOGIN_PAGE);
		return activity;
	}

	/** Types the account and password on the login page and taps Login. */
	protected void submitLogin(String account, String password) {
		((EditText) view(R.id.edit_account)).setText(account);
		((EditText) view(R.id.edit_password)).setText(password);
		click(R.id.btn_login);
	}

	/** Launches the app and logs in with the seeded account, up to the home page. */
	protected MainPagerActivity loginHome() {
		launch();
		submitLogin(ACCOUNT, PASSWORD);
		waitForHome();
		idle();
		return activity;
	}

	/** Waits for the home page; the connecting page polls for its data with delayed posts. */
	protected void waitForHome() {
		until("the home page", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.HOME_PAGE);
	}

	protected View view(int id) {
		View v = activity.findViewById(id);
		if (v == null) {
			fail("no view " + activity.getResources().getResourceEntryName(id));
		}
		return v;
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	/** Taps a tab of the home page. */
	protected void tab(int i) {
		HomeFragment.getTabHost().getTabWidget().getChildAt(i).performClick();
		idle();
	}

	/** The list's row of the named device, scrolled into view. */
	protected View row(ListView list, String name) {
		for (int p = 0; p < list.getCount(); p++)
			if (((Device) list.getItemAtPosition(p)).getStrNameOrZone().equals(name)) {
				list.setSelection(p);
				advance(20);
				return list.getChildAt(p - list.getFirstVisiblePosition());
			}
		fail("no row " + name);
		return null;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the app's clock on, running what falls due (timers, delayed posts). */
	protected void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Lets a second of animation frames draw, so sliding panels and pagers come to rest. */
	protected void settle() {
		View root = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			advance(17);
			root.draw(canvas);
		}
	}

	/** The message of the alert dialog showing now, or null. */
	protected String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog showing now. */
	protected void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** A GET to the server stand-in with the given token, as the app makes it. */
	protected JSONObject call(String api, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PortalServer.DEFAULT_PORT + "/REST/api/" + api).openConnection();
		c.setRequestProperty("token", token);
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** Waits while the app's clock runs on, for work the app posts with a delay. */
	protected void until(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			advance(100);
			return condition.getAsBoolean();
		});
	}

	/** Runs the main looper until the condition holds, while server replies arrive; fails after 30 s. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}
}
