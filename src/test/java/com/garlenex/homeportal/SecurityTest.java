/*
 * Exercises the Security tab: the mode bar, the PIN keypad a mode button opens, the per-area
 * buttons and the status dashboard, each checked against the test server's panel state. Before
 * each test, freshPanelSingletons nulls PanelMode's and PanelArea's static fields of their own
 * type so the app makes new instances. Tests change the server with setMode, update or
 * setDeviceStatus, then step the app's clock with advance or tickUntil until a poll or countdown
 * shows the change. shownMode reads the mode from which indicator is visible, serverMode from the
 * server's JSON.
 */
package com.garlenex.homeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlenex.homeportal.parser.panel.PanelArea;
import com.garlenex.homeportal.parser.panel.PanelMode;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Issue 4: the Security tab's modes, PIN keypad, areas and status dashboard. */
public class SecurityTest extends AppTestBase {

	/**
	 * Indexed by digit value, so DIGITS[c - '0'] turns a PIN character into its key: '7' gives
	 * R.id.num7.
	 */
	private static final int[] DIGITS = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
			R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};

	/**
	 * A started app has fresh singletons; this sandbox keeps them from test to test, so an earlier
	 * test's area choice or mode-set time (which holds polled modes off for 10 s) would leak in.
	 */
	@Before
	public void freshPanelSingletons() throws Exception {
		// Only fields whose type is the class itself are cleared; setAccessible reaches private
		// ones, and passing null as the target needs each such field to be static.
		for (Class<?> c : new Class<?>[] {PanelMode.class, PanelArea.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	// ------------------------------------------------------------------ job 1: mode display

	@Test
	public void modeDisplayFollowsThePanelAtTheRefresh() throws Exception {
		loginHome();
		// The seeded area 1 starts disarmed.
		assertEquals("disarm", shownMode());

		server.setMode("1", "home");
		// 5 s in, the app has not polled again; refresh then steps on until the 10 s poll shows
		// home.
		advance(5000);
		assertEquals("no refresh before 10 s", "disarm", shownMode());
		refresh("home");
	}

	// ------------------------------------------------------------------ job 2: mode change

	@Test
	public void rightPinChangesTheModeAfterTheExitDelay() throws Exception {
		// Area 1's 3 s home exit delay is the countdown expected after the PIN.
		server.update(s -> s.getJSONObject("panel").getJSONArray("areas").getJSONObject(0).put("home_exit_delay", "3"));
		loginHome();
		click(R.id.homeArmButtonH);
		assertTrue("keypad up", shown(R.id.keypad_layout));
		assertFalse("mode buttons off while the keypad is up", view(R.id.armButtonH).isEnabled());

		// Wall time, because the countdown reads the real clock.
		long start = System.currentTimeMillis();
		// Stops at the first countdown tick, while the status still shows 3 seconds.
		pinUpToFirstTick(PIN);
		assertFalse("keypad closes at four digits", shown(R.id.keypad_layout));
		assertTrue(shown(R.id.loading));
		// The status text is the arming word, the seconds left and the unit, one per line.
		assertEquals(str(R.string.trans_017_security_arming) + "\n3\n" + str(R.string.trans_017_security_countdown_second),
				text(R.id.loadingStatusText));

		// the banner comes when area 1's home exit delay (3 s) has run out
		tickUntil("the banner", 100, () -> shown(R.id.successImageButton));
		// More than 2.4 s of wall time must pass before the banner: the 3 s delay less a 0.6 s
		// margin.
		assertTrue(System.currentTimeMillis() - start > 2400);
		assertEquals("home", serverMode("1"));
		assertEquals(str(R.string.trans_017_security_armed), text(R.id.successImageButton));
		assertFalse(shown(R.id.loading));
		// The banner hides again within 1.5 s, and the bar then shows home.
		advance(1500);
		assertFalse(shown(R.id.successImageButton));
		assertEquals("home", shownMode());
		assertTrue(view(R.id.disArmButtonH).isEnabled());
	}

	@Test
	public void wrongPinIsRefusedAndTheDisplayFollowsThePanelAgain() throws Exception {
		loginHome();
		click(R.id.armButtonH);
		// 9999 is not the panel's code, so the server refuses the change.
		pin("9999");
		waitFor("the refusal", () -> dialogMessage() != null);
		assertEquals(str(R.string.trans_003_panel_wrong_master_code), dialogMessage());
		// 200 ms gives any countdown or banner time to appear before they are checked absent.
		advance(200);
		assertFalse(shown(R.id.loading));
		assertFalse(shown(R.id.successImageButton));
		assertTrue(view(R.id.armButtonH).isEnabled());
		assertEquals("disarm", serverMode("1"));
		assertEquals("disarm", shownMode());

		// The refusal must not leave polling held off: a server-side change still shows at the
		// next refresh.
		server.setMode("1", "home");
		refresh("home");
	}

	@Test
	public void deleteDropsTheLastDigitAndCancelClosesTheKeypad() throws Exception {
		loginHome();
		click(R.id.armButtonH);
		pin("129");
		// pincode3 is the third dot, filled after three digits; delete empties it and leaves dot 2
		// filled.
		assertEquals(R.drawable.pincode_point_entered, dot(R.id.pincode3));
		click(R.id.delete);
		assertEquals(R.drawable.pincode_point, dot(R.id.pincode3));
		assertEquals(R.drawable.pincode_point_entered, dot(R.id.pincode2));
		click(R.id.cancel);
		assertFalse(shown(R.id.keypad_layout));
		// Cancel also clears the dots.
		assertEquals(R.drawable.pincode_point, dot(R.id.pincode1));
		assertTrue(view(R.id.armButtonH).isEnabled());

		// after a cancel the page follows the panel again
		server.setMode("1", "home");
		refresh("home");

		// a new keypad starts empty, and "129", delete, "34" sends 1234
		click(R.id.disArmButtonH);
		pin("129");
		click(R.id.delete);
		pin("34");
		// isCompleted turns true once the app has the server's reply to the mode change.
		waitFor("the mode reply", () -> PanelMode.getInstance().isCompleted());
		assertEquals("disarm", serverMode("1"));
	}

	@Test
	public void keypadLeftByAnotherTabLeavesThePageFollowingThePanel() throws Exception {
		loginHome();
		click(R.id.armButtonH);
		assertTrue(shown(R.id.keypad_layout));
		// Leaving for tab 1 and coming back drops the keypad, and must not leave polling held off.
		tab(1);
		tab(0);
		assertFalse(shown(R.id.keypad_layout));
		server.setMode("1", "arm");
		refresh("arm");
	}

	@Test
	public void protocolVersion8PanelTakesTheUsersOwnPin() throws Exception {
		server.update(s -> s.getJSONObject("panel").put("xml_version", "8"));
		loginHome();
		click(R.id.armButtonH);
		assertTrue("keypad up", shown(R.id.keypad_layout));
		pin("5678"); // the seeded Guest's code
		waitFor("the mode reply", () -> PanelMode.getInstance().isCompleted());
		assertEquals("arm", serverMode("1"));
		// server.calls() records the requests made; the POST to panel/mode must carry
		// pincode=5678.
		assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("POST panel/mode") && c.contains("pincode=5678")));
	}

	@Test
	public void fromAwayOnlyDisarmOpensTheKeypad() throws Exception {
		server.setMode("1", "arm");
		loginHome();
		assertEquals("arm", shownMode());
		// In away, the home and away buttons open no keypad; only disarm does.
		click(R.id.homeArmButtonH);
		assertFalse(shown(R.id.keypad_layout));
		click(R.id.armButtonH);
		assertFalse(shown(R.id.keypad_layout));
		assertTrue(view(R.id.disArmButtonH).isEnabled());

		click(R.id.disArmButtonH);
		assertTrue(shown(R.id.keypad_layout));
	}

	@Test
	public void fromHomeAwayIsAllowedButNotHomeAgain() throws Exception {
		server.setMode("1", "home");
		loginHome();
		// From home, the home button opens nothing and the away button opens the keypad.
		click(R.id.homeArmButtonH);
		assertFalse(shown(R.id.keypad_layout));
		click(R.id.armButtonH);
		assertTrue(shown(R.id.keypad_layout));
	}

	@Test
	public void disarmCountsDownItsOneSecondFloor() throws Exception {
		server.setMode("1", "arm");
		loginHome();
		click(R.id.disArmButtonH);
		pinUpToFirstTick(PIN);
		// Disarming has no exit delay here, yet the countdown still shows one second.
		assertEquals(str(R.string.trans_017_security_disarming) + "\n1\n" + str(R.string.trans_017_security_countdown_second),
				text(R.id.loadingStatusText));
		tickUntil("the banner", 100, () -> shown(R.id.successImageButton));
		assertEquals(str(R.string.trans_017_security_disarmed), text(R.id.successImageButton));
		advance(1500);
		assertEquals("disarm", shownMode());
		assertEquals("disarm", serverMode("1"));
	}

	// ------------------------------------------------------------------ job 3: areas

	@Test
	public void areasShowTheirOwnModeAndTakeTheirOwnChange() throws Exception {
		loginHome();
		// Each area button shows the area label and number; area 1, selected and disarmed, is
		// green, and area 2's light is red because it starts in away.
		assertTrue(shown(R.id.layoutArea1));
		assertEquals(str(R.string.trans_001_common_area) + " 1", text(R.id.area1_text));
		assertEquals(str(R.string.trans_001_common_area) + " 2", text(R.id.area2_text));
		assertEquals(R.drawable.area_green, resOf(view(R.id.layoutArea1).getBackground()));
		assertEquals("area 2 is away", R.drawable.area_status_red, dot(R.id.area2_light));

		// Selecting area 2 switches the bar to that area's mode and greys area 1.
		click(R.id.layoutArea2);
		assertEquals("arm", shownMode());
		assertEquals(R.drawable.area_red, resOf(view(R.id.layoutArea2).getBackground()));
		assertEquals(R.drawable.area_gray, resOf(view(R.id.layoutArea1).getBackground()));
		click(R.id.layoutArea1);
		assertEquals("disarm", shownMode());

		// Disarming with area 2 selected changes area 2 on the server and leaves area 1 disarmed
		// as before.
		click(R.id.layoutArea2);
		click(R.id.disArmButtonH);
		pin(PIN);
		waitFor("the mode reply", () -> PanelMode.getInstance().isCompleted());
		assertEquals("disarm", serverMode("2"));
		assertEquals("disarm", serverMode("1"));
		tickUntil("area 2 disarmed", 100, () -> "disarm".equals(shownMode()));
	}

	@Test
	public void withoutXmlVersion3ThereAreNoAreaButtons() throws Exception {
		// Below xml_version 3 the area buttons are hidden and the bar shows area 1's mode.
		server.update(s -> s.getJSONObject("panel").put("xml_version", "2"));
		loginHome();
		assertFalse(shown(R.id.layoutArea1));
		assertFalse(shown(R.id.layoutArea2));
		assertEquals("disarm", shownMode());
	}

	// ------------------------------------------------------------------ job 4: dashboard

	@Test
	public void dashboardCountsFollowTheDeviceStatus() throws Exception {
		loginHome();
		View board = view(R.id.dashboard);
		// With no panel fault the count is hidden; the device total is read from the server's own
		// device list, so it follows the seed.
		assertFalse(shownIn(board, R.id.panel_fault_count));
		assertEquals(R.drawable.status_icon_ok, dotIn(board, R.id.panel_status));
		assertEquals(str(R.string.trans_001_common_total) + ": 2", textIn(board, R.id.dc_count));
		assertFalse(shownIn(board, R.id.dc_fault_count));
		int devices = server.state().getJSONArray("devices").length();
		assertEquals(str(R.string.trans_001_common_total) + ": " + devices, textIn(board, R.id.device_count));
		assertEquals("the smoke detector's low battery", "1", textIn(board, R.id.device_fault_count));
		assertEquals(R.drawable.status_icon_fault, dotIn(board, R.id.device_status));

		// assertSame on the latest dialog proves that tapping the panel fault row with no faults
		// opened nothing new.
		Dialog before = ShadowDialog.getLatestDialog();
		board.findViewById(R.id.panel_fault_lay).performClick();
		idle();
		assertSame("no panel fault, no dialog", before, ShadowDialog.getLatestDialog());

		// An open door and a tamper are added; tickUntil steps 1 s at a time until a poll brings
		// them.
		server.setDeviceStatus("DC01", "status_open", new JSONArray().put("device_status.dc_open"));
		server.setDeviceStatus("PIR01", "status_fault", new JSONArray().put("device_status.tamper_open"));
		tickUntil("the door count", 1000, () -> shownIn(board, R.id.dc_fault_count));
		assertEquals("1", textIn(board, R.id.dc_fault_count));
		assertEquals(R.drawable.status_icon_fault, dotIn(board, R.id.dc_status));
		assertEquals("open door, tamper, low battery", "3", textIn(board, R.id.device_fault_count));

		board.findViewById(R.id.device_fault_lay).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.trans_001_common_device_fault), textIn(dialog, R.id.fault_title));
		// The device fault dialog lists four kinds with a count each, zeros included, in this
		// order; an open door is not among them, though the dashboard counted it.
		assertEquals(str(R.string.trans_004_device_status_supervision_error) + ": 0\n"
				+ str(R.string.trans_004_device_status_tamper_open) + ": 1\n"
				+ str(R.string.trans_004_device_status_low_battery) + ": 1\n"
				+ str(R.string.trans_004_device_status_control_error) + ": 0", textIn(dialog, R.id.fault_content));
	}

	@Test
	public void panelFaultsShowTheirCountAndLines() throws Exception {
		// Two panel faults, tamper and low battery, give a count of 2 and one line each, every
		// line ended by a newline, unlike the device dialog.
		server.update(s -> s.getJSONObject("panel").put("tamper", "main.abnormal").put("battery", "main.lowbattery"));
		loginHome();
		View board = view(R.id.dashboard);
		assertEquals("2", textIn(board, R.id.panel_fault_count));
		assertEquals(R.drawable.status_icon_fault, dotIn(board, R.id.panel_status));

		board.findViewById(R.id.panel_fault_lay).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(str(R.string.trans_001_common_panel_fault), textIn(dialog, R.id.fault_title));
		assertEquals(str(R.string.trans_004_device_status_tamper_open) + "\n"
				+ str(R.string.trans_001_common_panel_error_low_battery) + "\n", textIn(dialog, R.id.fault_content));
	}

	@Test
	public void faultDialogOfAnOpenDoorNamesItsOpenState() throws Exception {
		server.setDeviceStatus("DC01", "status_open", new JSONArray().put("device_status.dc_open"));
		loginHome();
		tab(1);
		ListView list = (ListView) view(R.id.automation_main_list);
		waitFor("the devices", () -> list.getCount() > 0);
		// The fault icon on the Front door row opens a dialog naming its state.
		row(list, "Front door").findViewById(R.id.icon_fault).performClick();
		idle();
		assertEquals("Door open", textIn(ShadowDialog.getLatestDialog(), R.id.fault));
	}

	// ------------------------------------------------------------------ helpers

	/** Waits for the 10 s refresh to show the mode. */
	private void refresh(String mode) {
		// Steps of 1 s until the bar shows the mode.
		tickUntil("the page to show " + mode, 1000, () -> mode.equals(shownMode()));
	}

	/**
	 * Moves the app's clock on in steps, so refreshes and countdown ticks fall due, until the
	 * condition holds. The countdown itself reads the wall clock, so it needs real time too.
	 */
	private void tickUntil(String what, long stepMs, BooleanSupplier condition) {
		// Each check first moves the clock by stepMs, so waitFor's repeated checks also drive time
		// forward.
		waitFor(what, () -> {
			advance(stepMs);
			return condition.getAsBoolean();
		});
	}

	/** The mode whose indicator is up on the mode bar in use (horizontal), or null for none. */
	private String shownMode() {
		// A second visible indicator fails at once; with none visible the result is null.
		String mode = null;
		int[] ids = {R.id.disarmImageH, R.id.homeArmImageH, R.id.armImageH};
		String[] modes = {"disarm", "home", "arm"};
		for (int i = 0; i < ids.length; i++) {
			if (shown(ids[i])) {
				assertNull("two indicators up", mode);
				mode = modes[i];
			}
		}
		return mode;
	}

	private String serverMode(String area) throws Exception {
		// Returns the mode of the area whose "area" string matches, or null when none does; the
		// JSON is read while holding the server's monitor.
		synchronized (server) {
			JSONArray areas = server.state().getJSONObject("panel").getJSONArray("areas");
			for (int i = 0; i < areas.length(); i++) {
				if (areas.getJSONObject(i).getString("area").equals(area)) {
					return areas.getJSONObject(i).getString("mode");
				}
			}
		}
		return null;
	}

	private void pin(String digits) {
		for (char c : digits.toCharArray()) {
			click(DIGITS[c - '0']);
		}
	}

	/** Types a four-digit PIN and runs the main looper only up to the countdown's first tick. */
	private void pinUpToFirstTick(String digits) {
		pin(digits.substring(0, 3));
		// The fourth digit uses performClick rather than click, and the main looper then runs one
		// task at a time until the status text is set, at most 100 tasks, so the check sees the
		// first tick and not a later one.
		view(DIGITS[digits.charAt(3) - '0']).performClick();
		for (int i = 0; i < 100 && text(R.id.loadingStatusText).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private static boolean shownIn(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static String textIn(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String textIn(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private int dot(int id) {
		return resOf(((ImageView) view(id)).getDrawable());
	}

	private static int dotIn(View root, int id) {
		return resOf(((ImageView) root.findViewById(id)).getDrawable());
	}

	private static int resOf(android.graphics.drawable.Drawable d) {
		// Robolectric's shadow gives the resource a Drawable was loaded from, so icons compare by
		// resource id.
		return shadowOf(d).getCreatedFromResId();
	}

	private String str(int id) {
		return activity.getString(id);
	}
}
