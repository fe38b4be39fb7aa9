package com.garlenex.homeportal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garlenex.homeportal.main.MainPagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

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
		if (server == null) {
			server = PortalServer.start(PortalServer.DEFAULT_PORT);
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
		waitFor("the home page", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.HOME_PAGE);
		idle();
		return activity;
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

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the app's clock on, running what falls due (timers, delayed posts). */
	protected void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the condition holds, while server replies arrive; fails after 15 s. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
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
