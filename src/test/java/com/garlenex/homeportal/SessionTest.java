/*
 * Covers the session from the login page through the home page to logout or timeout, against the
 * test server. Tests launch or log in through AppTestBase helpers, then read MainPagerActivity's
 * current page, the LoginToken and PanelMode singletons and dialog messages to see where the app
 * ended up. The timeout tests step the app's clock with advance and, where the app reads the wall
 * clock, move the recorded last touch back through reflection.
 */
package com.garlenex.homeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.main.timer.LoginTimeout;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelMode;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;

import java.lang.reflect.Field;

/** The start, and the session with the portal server: log in, connect, home page, log out. */
public class SessionTest extends AppTestBase {

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void startShowsTheLoginPage() {
		launch();
		assertTrue(view(R.id.edit_account) instanceof EditText);
		assertTrue(view(R.id.edit_password) instanceof EditText);
		assertTrue(view(R.id.toggle_remember_me) instanceof ToggleButton);
		assertEquals("Login", text(R.id.btn_login));
		view(R.id.textViewForgotPassword);
		// The version text on the login page.
		assertEquals("1.8.20.bp", text(R.id.textViewVer));
	}

	@Test
	public void loginConnectsToTheHomePageWithFiveTabs() {
		loginHome();
		// Five tabs, opening on Security.
		assertEquals(5, HomeFragment.getTabHost().getTabWidget().getTabCount());
		assertEquals(HomeFragment.TAB_SECURITY, HomeFragment.getCurrentTab());
		assertEquals(1001 + "", LoginToken.getInstance().getId());
		assertTrue(PanelMode.getInstance().isDisarmMode(PanelMode.AREA1));
	}

	@Test
	public void refusedLoginStaysOnTheLoginPage() {
		launch();
		// Both a wrong password and an empty account keep the login page with an error dialog; the
		// first dialog is closed before the second try.
		submitLogin(ACCOUNT, "wrong");
		waitFor("the failure", () -> dialogMessage() != null);
		assertEquals(MainPagerActivity.LOGIN_PAGE, MainPagerActivity.getCurrentPage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		submitLogin("", PASSWORD);
		waitFor("the failure", () -> dialogMessage() != null);
		assertEquals(MainPagerActivity.LOGIN_PAGE, MainPagerActivity.getCurrentPage());
	}

	@Test
	public void rememberMeFillsTheFieldsAgainOnlyWhenOn() {
		launch();
		((ToggleButton) view(R.id.toggle_remember_me)).setChecked(true);
		loginAgainAfterRelaunch();
		assertEquals(ACCOUNT, text(R.id.edit_account));
		assertEquals(PASSWORD, text(R.id.edit_password));
		// The remembered fields are kept in the "config" preferences, but the password must not
		// appear there as plain text.
		String stored = activity.getSharedPreferences("config", 0).getAll().toString();
		assertFalse(stored, stored.contains(PASSWORD));

		((ToggleButton) view(R.id.toggle_remember_me)).setChecked(false);
		loginAgainAfterRelaunch();
		assertEquals("", text(R.id.edit_account));
		assertEquals("", text(R.id.edit_password));
	}

	private void loginAgainAfterRelaunch() {
		submitLogin(ACCOUNT, PASSWORD);
		waitFor("the home page", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.HOME_PAGE);
		// A new activity fills the fields from what was stored, or leaves them empty.
		controller.pause().stop().destroy();
		launch();
	}

	@Test
	public void forgotPasswordSendsAndSlidesAway() {
		launch();
		((EditText) view(R.id.edit_account)).setText(ACCOUNT);
		click(R.id.textViewForgotPassword);
		settle();
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) view(R.id.login_sliding_layout);
		assertEquals(PanelState.EXPANDED, panel.getPanelState());
		// The account typed on the login page is copied into the panel's user id field.
		assertEquals(ACCOUNT, text(R.id.edit_UserID));
		NonSwipeableViewPager pager = (NonSwipeableViewPager) view(R.id.pagerSlidingPanel);
		click(R.id.btn_submit);
		// Page 1 of the sliding pager is the sent page.
		waitFor("the sent page", () -> pager.getCurrentItem() == 1);
		click(R.id.btn_back_login);
		settle();
		assertNotEquals(PanelState.EXPANDED, panel.getPanelState());

		((EditText) view(R.id.edit_account)).setText("nobody@homeportal.test");
		click(R.id.textViewForgotPassword);
		settle();
		click(R.id.btn_submit);
		waitFor("the server's message", () -> dialogMessage() != null);
		click(R.id.textViewCancel);
		settle();
		assertNotEquals(PanelState.EXPANDED, panel.getPanelState());
	}

	@Test
	public void backAsksToExitAndOkLogsOut() throws Exception {
		loginHome();
		// Kept because logout empties LoginToken's own copy.
		String token = LoginToken.getInstance().getToken();
		activity.onBackPressed();
		idle();
		// Negative keeps the app open; positive finishes it and logs out.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		idle();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		waitFor("the logout", () -> LoginToken.getInstance().getToken().isEmpty());
		// The server then refuses the old token, answering code 999.
		assertEquals(999, call("panel/mode", token).getInt("code"));
	}

	@Test
	public void anUnknownTokenEndsTheSession() throws Exception {
		loginHome();
		// Logging the token out behind the app's back makes its next poll, 10 s on, end the
		// session with the timeout message.
		call("auth/logout", LoginToken.getInstance().getToken());
		advance(10000);
		waitFor("the login page", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.LOGIN_PAGE);
		assertEquals(activity.getString(R.string.trans_001_common_login_timeout), dialogMessage());
	}

	@Test
	public void fiveMinutesWithoutATouchEndTheSession() throws Exception {
		loginHome();
		// One check period in, the session is still on.
		advance(LoginTimeout.CHECK_PERIOD);
		assertEquals(MainPagerActivity.HOME_PAGE, MainPagerActivity.getCurrentPage());
		// The app reads the wall clock, which the test can't move: the last touch goes back instead.
		Field instance = LoginTimeout.class.getDeclaredField("mInstance");
		Field lastAction = LoginTimeout.class.getDeclaredField("mPrevUserAction");
		instance.setAccessible(true);
		lastAction.setAccessible(true);
		// Puts the last touch one second further back than the timeout, so the next check ends the
		// session.
		lastAction.setLong(instance.get(null), System.currentTimeMillis() - LoginTimeout.LOGIN_TIMOUT_PERIOD - 1000);
		advance(LoginTimeout.CHECK_PERIOD);
		waitFor("the login page", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.LOGIN_PAGE);
		assertEquals(activity.getString(R.string.trans_001_common_login_timeout), dialogMessage());
	}

	@Test
	public void theRefreshBringsChangesMadeOnTheServer() throws Exception {
		loginHome();
		server.setMode("1", PanelMode.HOMEARM);
		advance(10000);
		waitFor("the new mode", () -> PanelMode.getInstance().isHomeMode(PanelMode.AREA1));
	}

	@Test
	public void theRefreshGoesOnAfterAFailedPoll() throws Exception {
		loginHome();
		// failOnce makes the next panel/cycle request fail; polling must go on and pick up home
		// after it.
		server.failOnce = "panel/cycle";
		server.setMode("1", PanelMode.HOMEARM);
		until("the mode after a failed poll", () -> server.failOnce == null && PanelMode.getInstance().isHomeMode(PanelMode.AREA1));
	}
}
