/*
 * Exercises the side drawer of the main pager from the user's side: opening and closing it from
 * each home tab, opening each menu page, and acting on the pages for personal info, password, push
 * settings, about and log out. Each test logs in through helpers inherited from AppTestBase,
 * drives the views by id, then checks both the screen and the account the test server now holds.
 * Server-side effects are polled with waitFor because the app's replies arrive asynchronously. The
 * private helpers assume the main pager is already showing and that the drawer's open or closed
 * state is known before they click.
 */
package com.garlenex.homeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;
import com.garlenex.homeportal.main.gcm.GcmMain;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.user.Avatar;

import org.json.JSONObject;
import org.junit.Test;

/** Issue 9: the drawer menu and push registration against the stand-ins. */
public class DrawerTest extends AppTestBase {
	/**
	 * ITEMS and PAGES are parallel by index: the menu entry at position i opens the page at
	 * position i, so openPage(2) expects menu_notification_setting_layout visible and the other
	 * three gone.
	 */
	private static final int[] ITEMS = {R.id.personal_info_layout, R.id.change_password_layout,
			R.id.notification_setting_layout, R.id.about_layout};
	private static final int[] PAGES = {R.id.menu_personal_info_layout, R.id.menu_change_password_layout,
			R.id.menu_notification_setting_layout, R.id.menu_about_layout};

	private int mainPage() {
		return activity.mViewPager.getCurrentItem();
	}

	/**
	 * Page 0 of the menu pager is the item list and page 1 shows the opened item's page, as
	 * openPage and the back button checks rely on.
	 */
	private int menuPage() {
		return ((NonSwipeableViewPager) view(R.id.menu_pager)).getCurrentItem();
	}

	/** Slides the drawer in with the menu button and opens the menu item's page. */
	private void openPage(int item) {
		// The menu button toggles the drawer, so this opens it only when the caller starts on the
		// home page with the drawer closed.
		click(R.id.slidingButton);
		assertEquals(MainPagerActivity.DRAWER_PAGE, mainPage());
		click(ITEMS[item]);
		assertEquals(1, menuPage());
		for (int i = 0; i < PAGES.length; i++)
			assertEquals(i == item ? View.VISIBLE : View.GONE, view(PAGES[i]).getVisibility());
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The seeded account as the server keeps it now. */
	private JSONObject account() throws Exception {
		// Reads under the server's lock and re-parses the text, so the returned object is a
		// snapshot that later server changes cannot alter.
		synchronized (server) {
			return new JSONObject(server.state().getJSONArray("accounts").getJSONObject(0).toString());
		}
	}

	private String accountField(String key) {
		try {
			return account().optString(key);
		} catch (Exception e) {
			// Rethrown unchecked so the field can be read inside waitFor conditions, whose lambdas
			// take no checked exceptions.
			throw new AssertionError(e);
		}
	}

	private void changePassword(String old, String fresh, String confirm) {
		((EditText) view(R.id.old_pass_edit)).setText(old);
		((EditText) view(R.id.new_pass_edit)).setText(fresh);
		((EditText) view(R.id.confirm_pass_edit)).setText(confirm);
		click(R.id.change_password_button);
	}

	private void logOut() {
		// Clicking the toggle while the drawer is already open would close it and hide the log out
		// entry.
		if (mainPage() != MainPagerActivity.DRAWER_PAGE)
			click(R.id.slidingButton);
		click(R.id.logout_layout);
		waitFor("the login page", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.LOGIN_PAGE);
	}

	@Test
	public void menuButtonOfEveryTabSlidesTheDrawerAndItsItemsOpenTheirPages() {
		loginHome();
		for (String tab : new String[] {"0", "1", "2", "3", "4"}) {
			HomeFragment.setCurrentTab(tab);
			idle();
			click(R.id.slidingButton);
			assertEquals("tab " + tab, MainPagerActivity.DRAWER_PAGE, mainPage());
			click(R.id.slidingButton);
			assertEquals("tab " + tab, MainPagerActivity.HOME_PAGE, mainPage());
		}
		for (int i = 0; i < ITEMS.length; i++) {
			openPage(i);
			click(R.id.trans_001_common_back);
			assertEquals(0, menuPage());
			// Closes the drawer again so the next openPage's first click opens it instead of
			// closing it.
			click(R.id.slidingButton);
		}
	}

	@Test
	public void menuButtonStaysBesideTheOpenDrawerAndATapThereReturnsToTheSameTab() {
		loginHome();
		View root = activity.getWindow().getDecorView();
		for (String tab : new String[] {"0", "4"}) {
			HomeFragment.setCurrentTab(tab);
			idle();
			click(R.id.slidingButton);
			settle();
			assertEquals("tab " + tab, MainPagerActivity.DRAWER_PAGE, mainPage());
			View menu = view(R.id.slidingButton);
			int[] at = new int[2];
			menu.getLocationInWindow(at);
			// Proves the button lies fully inside the window: with a left edge of 600, a width of
			// 80 and a root 720 wide, 680 is within 720 and passes.
			assertTrue("tab " + tab + " Menu at " + at[0] + "+" + menu.getWidth() + " of " + root.getWidth(),
					at[0] >= 0 && at[0] + menu.getWidth() <= root.getWidth());
			long now = SystemClock.uptimeMillis();
			// Tapping through the decor view at the button's centre, rather than calling
			// performClick, checks that the button actually receives the touch while the drawer
			// covers the page.
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
				root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + menu.getWidth() / 2f, at[1] + menu.getHeight() / 2f, 0));
			idle();
			settle();
			assertEquals("tab " + tab, MainPagerActivity.HOME_PAGE, mainPage());
			// The tap must close the drawer without resetting the home tab that was chosen before.
			assertEquals(tab, HomeFragment.getCurrentTab());
		}
	}

	@Test
	public void personalInfoShowsAvatarIdMailAndSmsNumber() {
		loginHome();
		openPage(0);
		ImageView icon = (ImageView) view(R.id.personal_icon);
		waitFor("the avatar", () -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap() == Avatar.getInstance().getBitmap());
		assertNotNull(Avatar.getInstance().getBitmap());
		assertEquals("1001", text(R.id.user_id_content));
		assertEquals("demo@homeportal.test", text(R.id.personal_email_content));
		assertEquals("+886912345678", text(R.id.personal_sms_content));
	}

	@Test
	public void changedPasswordLogsInAndTheServerRefusesAWrongOldOrMismatchedOne() throws Exception {
		loginHome();
		openPage(1);
		// First a wrong old password and then a mismatched confirmation; each should bring its own
		// error dialog.
		changePassword("wrong", "secret99", "secret99");
		waitFor("the refusal", () -> activity.getString(R.string.trans_003_panel_error_m_password).equals(dialogMessage()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		changePassword(PASSWORD, "secret99", "secret98");
		waitFor("the refusal", () -> activity.getString(R.string.trans_003_panel_error_m_new_password).equals(dialogMessage()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Neither refused attempt may have reached the stored account.
		assertEquals(PASSWORD, account().getString("password"));

		changePassword(PASSWORD, "secret99", "secret99");
		waitFor("the change", () -> activity.getString(R.string.trans_009_menu_passwd_changed).equals(dialogMessage()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, menuPage());

		logOut();
		submitLogin(ACCOUNT, PASSWORD);
		// After the change the old password must be refused, leaving the app on the login page
		// with a dialog shown.
		waitFor("the refused log in", () -> dialogMessage() != null
				&& MainPagerActivity.getCurrentPage() == MainPagerActivity.LOGIN_PAGE);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		submitLogin(ACCOUNT, "secret99");
		waitForHome();
	}

	@Test
	public void passwordChangeAnsweredAfterTheScreenIsGoneEndsQuietly() {
		loginHome();
		openPage(1);
		((EditText) view(R.id.old_pass_edit)).setText(PASSWORD);
		((EditText) view(R.id.new_pass_edit)).setText("secret99");
		((EditText) view(R.id.confirm_pass_edit)).setText("secret99");
		// Clicks directly rather than through click(), so the request is still pending when the
		// activity is destroyed on the next line.
		view(R.id.change_password_button).performClick();
		controller.pause().stop().destroy(); // the user leaves and the system ends the screen
		// Cleared so that nothing later drives the destroyed activity.
		controller = null;
		waitFor("the change", () -> "secret99".equals(accountField("password")));
		long end = System.currentTimeMillis() + 1000;
		// Gives the reply about a second to arrive with no screen left; the test only asks that
		// nothing fails meanwhile.
		waitFor("the reply", () -> System.currentTimeMillis() > end);
	}

	@Test
	public void pushLevelIsKeptByTheServerAndShownNextTime() throws Exception {
		loginHome();
		openPage(2);
		assertEquals(View.GONE, view(R.id.sms_setting_layout).getVisibility());
		assertEquals(View.GONE, view(R.id.email_setting_layout).getVisibility());
		ListView mails = (ListView) view(R.id.extra_email_list);
		// The list holds two addresses, and the one at index 1 is the extra family address.
		assertEquals(2, mails.getCount());
		assertEquals("family@homeportal.test", ((TextView) mails.getAdapter().getView(1, null, mails)).getText().toString());

		click(R.id.push_setting_layout);
		assertEquals(View.VISIBLE, view(R.id.sub_push_setting_layout).getVisibility());
		RadioGroup push = (RadioGroup) view(R.id.push_rgroup);
		// The account starts at the full push level; choosing burglar alerts should store "1" in
		// send_pn_report and choosing none should store "0".
		assertEquals(R.id.push_all, push.getCheckedRadioButtonId());
		click(R.id.push_burglar);
		waitFor("the server's push level", () -> "1".equals(accountField("send_pn_report")));

		logOut();
		loginHome();
		openPage(2);
		// After logging out and back in, the page must show the level the server kept, not a value
		// left in memory.
		assertEquals(R.id.push_burglar, ((RadioGroup) view(R.id.push_rgroup)).getCheckedRadioButtonId());
		click(R.id.push_none);
		waitFor("the server's push level", () -> "0".equals(accountField("send_pn_report")));
	}

	@Test
	public void aboutShowsTheVersion() {
		loginHome();
		openPage(3);
		assertEquals("1.8.20.bp", text(R.id.about_version));
	}

	@Test
	public void logOutReturnsToLoginTellsTheListenersAndTheServerForgetsTheToken() throws Exception {
		loginHome();
		HomeFragment.setCurrentTab("3"); // the cameras page registers to stop its cameras
		idle();
		// An array so the lambda can increment the count; logging out must call the listener
		// exactly once.
		int[] heard = {0};
		LoginToken.getInstance().setLogoutListener(() -> heard[0]++);
		String token = LoginToken.getInstance().getToken();
		assertEquals(0, call("user/report", token).getInt("code"));
		logOut();
		assertEquals(1, heard[0]);
		// The same token that gave code 0 before logging out must now get 999 back, showing the
		// server dropped it.
		assertEquals(999, call("user/report", token).getInt("code"));
	}

	@Test
	public void pushRegistrationAtStartGoesToTheServerAndIsRenewedFromThePushSettings() throws Exception {
		launch();
		// Registration starts at launch, before any login, so the test waits for a non-empty id.
		waitFor("a registration id", () -> !GcmMain.getGCMRegisterId().isEmpty());
		String id = GcmMain.getGCMRegisterId();
		JSONObject registration = server.push.registration(id);
		assertEquals("com.garlenex.homeportal", registration.getString("app"));
		assertEquals("homeportal-push", registration.getString("sender"));
		submitLogin(ACCOUNT, PASSWORD);
		waitFor("the home page", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.HOME_PAGE);
		// Logging in hands the registration id to the portal account.
		assertEquals(id, account().getString("push_id"));

		// the push service drops the id; the push settings title registers again and tells the portal
		assertTrue(server.push.unregister(id));
		openPage(2);
		click(R.id.push_setting_layout);
		click(R.id.sub_push_setting_title);
		// Both halves matter: the portal must hold an id different from the dropped one, and it
		// must equal the id the app now uses.
		waitFor("the new id at the portal", () -> !id.equals(accountField("push_id"))
				&& accountField("push_id").equals(GcmMain.getGCMRegisterId()));
		assertNotNull(server.push.registration(GcmMain.getGCMRegisterId()));
		assertNotEquals(id, GcmMain.getGCMRegisterId());
	}
}
