/*
 * Drives the app's Automation tab end to end under Robolectric against the local portal server,
 * with one test for each area: the hub, scenes, groups and their photos, the wall scene switch
 * page, and rules. Each test seeds server data first if it needs any, logs in and opens tab 2,
 * opens a page from a hub button, then taps views. Because server replies arrive on real threads,
 * checks poll the server's recorded state or its call log rather than reading them once. Pages are
 * found by fragment tag, or by class through nested child fragment managers.
 */
package com.garlenex.homeportal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlenex.homeportal.main.automation.AutoDeviceFragment;
import com.garlenex.homeportal.main.automation.AutoGroupsFragment;
import com.garlenex.homeportal.main.automation.AutoMainFragment;
import com.garlenex.homeportal.main.automation.AutoMainScenesFragment;
import com.garlenex.homeportal.main.automation.AutoRulesFragment;
import com.garlenex.homeportal.main.automation.AutoScenePageFragment;
import com.garlenex.homeportal.main.automation.AutoScenesDetailFragment;
import com.garlenex.homeportal.main.automation.AutoScenesFragment;
import com.garlenex.homeportal.main.automation.HAMainFragment;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Issue 6: the automation hub, scenes, groups with photos, wall scene switches and rules. */
public class AutomationTest extends AppTestBase {

	// ------------------------------------------------------------------ helpers

	/** Logs in and opens the Automation tab's hub. */
	private View hub() {
		// loginHome leaves the looper idle on the home page, and tab(2) idles it again, so the
		// hub's view exists when it is read through the static instance.
		loginHome();
		tab(2);
		return HAMainFragment.getInstance().getView();
	}

	/** The page the hub (or a page) put over the tab, by its tag. */
	private Fragment page(String tag) {
		// Returns null when nothing is put under the tag; the tests treat that null as "back at
		// the hub".
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Taps one of the hub's buttons and returns the page it opened. */
	private Fragment openPage(int button) {
		// The page is asserted before it is returned, so a button that opens nothing stops the
		// test here rather than with a later NullPointerException.
		tap(HAMainFragment.getInstance().getView().findViewById(button));
		assertNotNull(page("automation"));
		return page("automation");
	}

	/**
	 * Throws a NullPointerException if the fragment has no view yet; a missing id fails the
	 * assertion instead.
	 */
	private static View in(Fragment f, int id) {
		View v = f.getView().findViewById(id);
		assertNotNull(v);
		return v;
	}

	/** The first fragment of a class with a view, under a fragment's children. */
	private static <T extends Fragment> T child(Fragment parent, Class<T> c) {
		// Searches depth first, so a fragment is checked before any of its own children, and the
		// first match in the manager's order wins.
		return find(parent.getChildFragmentManager(), c);
	}

	private static <T extends Fragment> T find(FragmentManager fm, Class<T> c) {
		for (Fragment f : fm.getFragments()) {
			// Null entries and fragments without a view are skipped, so an instance that is not
			// created yet, or has been torn down, is never returned.
			if (f == null || f.getView() == null) continue;
			if (c.isInstance(f)) return c.cast(f);
			T t = find(f.getChildFragmentManager(), c);
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * performClick runs the listener whether or not the view is clickable, so the assertion keeps
	 * the test to taps a user could make.
	 */
	private void tap(View v) {
		assertTrue(v.isClickable());
		v.performClick();
		idle();
	}

	/** Row pos of a list as the list shows it, scrolled into view. */
	private View row(ListView lv, int pos) {
		// Lists fill from server replies, so the wait comes before the row is read. setSelection
		// and a 20 ms advance let the list lay the row out. The child index is relative to the
		// first visible row: position 6 with row 3 at the top gives child 3.
		waitFor("row " + pos, () -> lv.getCount() > pos);
		lv.setSelection(pos);
		advance(20);
		View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		assertNotNull(v);
		return v;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(View v, int id) {
		// Compares the resource the drawable was built from, not its pixels, so the assertions
		// name drawables directly.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Linear scan of the server's devices by device_id; null when none matches.
	 */
	private JSONObject device(String id) throws Exception {
		JSONArray devices = server.state().getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++)
			if (devices.getJSONObject(i).getString("device_id").equals(id)) return devices.getJSONObject(i);
		return null;
	}

	private String serverValue(String deviceId, String key) {
		try {
			// Reads while holding the server's monitor, so the read is serialised with any server
			// code that synchronises on the same object.
			synchronized (server) {
				return device(deviceId).optString(key);
			}
		} catch (Exception e) {
			// Inside a waitFor condition this AssertionError ends the test at once instead of
			// waiting out the 30 s.
			throw new AssertionError(e);
		}
	}

	/**
	 * getLatestAlertDialog returns the last dialog created even after it is dismissed, hence the
	 * isShowing check.
	 */
	private AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	/** Types into the showing dialog's name field and taps OK. */
	private void name(String name) {
		((EditText) dialog().findViewById(R.id.edit_add_group)).setText(name);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Draws a frame, as the screen does while the sliding panel moves, and tells if it came to rest at state. */
	private boolean slid(PanelState state) {
		// Each draw steps the panel's slide animation. until() calls this after advancing the
		// clock 100 ms, so frames and time move on together until the panel rests.
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return AutoDeviceFragment.layoutSliding.getPanelState() == state;
	}

	private boolean called(String call) {
		// Exact match against the server's call log, in the form "METHOD path {params}", for
		// example "PUT ha/rule_enable {enable=0, no=1}".
		return server.calls().contains(call);
	}

	// ------------------------------------------------------------------ job 1: hub

	@Test
	public void hubOpensEachPageAndBackOrLeavingTheTabReturns() {
		View hub = hub();
		// Each label must be found and its first match on screen.
		for (String label : new String[] {"Scenes", "Groups", "Devices", "Rules"}) {
			ArrayList<View> found = new ArrayList<>();
			hub.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			assertTrue(label, !found.isEmpty() && found.get(0).isShown());
		}
		// The Devices button is left out here because its page is checked by leaving the tab
		// instead of by Back.
		int[] buttons = {R.id.btn_scene, R.id.btn_group, R.id.btn_rule};
		Class<?>[] pages = {AutoScenePageFragment.class, AutoGroupsFragment.class, AutoRulesFragment.class};
		for (int i = 0; i < buttons.length; i++) {
			Fragment p = openPage(buttons[i]);
			assertTrue(pages[i].isInstance(p));
			tap(in(p, R.id.layoutBack));
			assertNull(page("automation"));
			assertTrue(hub.isShown());
		}
		assertTrue(openPage(R.id.btn_automation) instanceof AutoMainFragment);
		// Switching to tab 0 and back must drop the open page and show the hub again.
		tab(0);
		tab(2);
		assertNull(page("automation"));
		assertTrue(HAMainFragment.getInstance().getView().findViewById(R.id.btn_rule).isShown());
	}

	// ------------------------------------------------------------------ job 2: scenes

	@Test
	public void scenesApplyOnTheServerAndTheDetailWordsTheActions() {
		hub();
		Fragment p = openPage(R.id.btn_scene);
		ListView list = (ListView) in(child(p, AutoScenesFragment.class), R.id.listViewScenes);
		View night = row(list, 0);
		assertEquals("Good night", text(night, R.id.textSceneName));
		// Row 0 is the seeded "Good night" scene; row 3 is expected to carry the party icon.
		assertEquals(R.drawable.icon_scene_sleep, icon(night, R.id.imageIcon));
		assertEquals(R.drawable.icon_scene_party, icon(row(list, 3), R.id.imageIcon));

		tap(row(list, 0).findViewById(R.id.textApply));
		// Applying "Good night" turns DIM01 off on the server. The status ends in "off", as in
		// "device_status.off".
		waitFor("the scene on the server", () -> serverValue("DIM01", "status_switch").endsWith("off"));

		// The arrow on row 1 moves the pager to page 1, where the detail of that scene is shown.
		tap(row(list, 1).findViewById(R.id.imageViewNext));
		ViewPager pager = (ViewPager) in(p, R.id.scene_pager);
		assertEquals(1, pager.getCurrentItem());
		AutoScenesDetailFragment detail = child(p, AutoScenesDetailFragment.class);
		assertEquals("Welcome home", text(detail.getView(), R.id.textName));
		ListView actions = (ListView) in(detail, R.id.listViewDetail);
		assertEquals(4, actions.getCount());
		assertEquals("Mode change", text(row(actions, 0), R.id.textNote));
		assertEquals("Disarm", text(row(actions, 0), R.id.textStatus));
		assertTrue(text(row(actions, 2), R.id.textNote).contains("Dining light"));
		assertEquals("70%", text(row(actions, 2), R.id.textStatus));
		tap(in(detail, R.id.textApply));
		// The detail's own Apply must set the dim level the list words as "70%".
		waitFor("the detail's apply", () -> serverValue("DIM01", "status_dim_level").equals("70"));
		tap(in(detail, R.id.layoutBack));
		assertEquals(0, pager.getCurrentItem());
	}

	/**
	 * Seeds DIM01 off, so applying scene 1 from the sliding panel is seen as on in the server
	 * state and then on the device list's toggle.
	 */
	@Test
	public void theDevicesPagesScenesPanelAppliesAndTheNextRefreshShowsIt() throws Exception {
		server.setDeviceStatus("DIM01", "status_switch", "device_status.off");
		hub();
		Fragment devices = openPage(R.id.btn_automation);
		AutoDeviceFragment list = child(devices, AutoDeviceFragment.class);
		tap(in(list, R.id.scenes_button));
		until("the scenes panel", () -> slid(PanelState.ANCHORED));
		AutoScenesFragment scenes = child(list, AutoScenesFragment.class);
		tap(row((ListView) in(scenes, R.id.listViewScenes), 1).findViewById(R.id.textApply));
		waitFor("the scene on the server", () -> serverValue("DIM01", "status_switch").endsWith(".on"));
		tap(in(scenes, R.id.clickDown));
		until("the panel down", () -> slid(PanelState.COLLAPSED));
		ListView rows = (ListView) in(list, R.id.automation_main_list);
		// The DIM01 row is looked up on every try because the refresh can rebuild the list; the
		// condition is false until the row exists and its toggle is checked.
		until("the refresh", () -> {
			for (int i = 0; i < rows.getCount(); i++)
				if (((Device) rows.getItemAtPosition(i)).getDeviceID().equals("DIM01"))
					return ((ToggleButton) row(rows, i).findViewById(R.id.toggle_button)).isChecked();
			return false;
		});
	}

	/**
	 * Inside the panel's pager, page 1 is the scene list and page 2 the detail.
	 */
	@Test
	public void theDevicesPagesScenesPanelShowsASceneAndBackReturnsToTheList() {
		hub();
		AutoDeviceFragment list = child(openPage(R.id.btn_automation), AutoDeviceFragment.class);
		tap(in(list, R.id.scenes_button));
		until("the scenes panel", () -> slid(PanelState.ANCHORED));
		ViewPager panel = (ViewPager) in(list, R.id.autoPagerSlidingPanel);
		ListView scenes = (ListView) in(child(list, AutoScenesFragment.class), R.id.listViewScenes);
		tap(row(scenes, 1).findViewById(R.id.imageViewNext));
		assertEquals(2, panel.getCurrentItem());
		AutoScenesDetailFragment detail = child(list, AutoScenesDetailFragment.class);
		assertEquals("Welcome home", text(detail.getView(), R.id.textName));
		tap(in(detail, R.id.layoutBack));
		assertEquals(1, panel.getCurrentItem());
		// A click on the row itself opens the same detail fragment, now showing the third scene,
		// "Leaving".
		scenes.performItemClick(row(scenes, 2), 2, 2);
		idle();
		assertEquals(2, panel.getCurrentItem());
		assertEquals("Leaving", text(detail.getView(), R.id.textName));
	}

	/**
	 * Adds three scenes after the seeded four. "Mixed" has six ';' parts, of which the last is not
	 * a valid action. "Empty" has an empty action, and "No action" has no action key.
	 */
	@Test
	public void scenesWordEachKindOfActionDropEmptyOnesAndReportAnOfflinePanel() throws Exception {
		server.update(s -> {
			s.getJSONArray("scenes").put(new JSONObject().put("no", "4").put("name", "Mixed").put("scene_type", "odd").put("cond", "")
				.put("action", "a=1&z=10&sw=on&pd=:30;a=1&z=14&pd=5&sw=50;a=1&z=18&trigger=XYZ;http://h/x;g=2&sw=on&pd=10" + ";bogus"));
			s.getJSONArray("scenes").put(new JSONObject().put("no", "5").put("name", "Empty").put("scene_type", "home").put("cond", "").put("action", ""));
			s.getJSONArray("scenes").put(new JSONObject().put("no", "6").put("name", "No action").put("scene_type", "party").put("cond", "1:a1.mode==1"));
		});
		hub();
		Fragment p = openPage(R.id.btn_scene);
		ListView list = (ListView) in(child(p, AutoScenesFragment.class), R.id.listViewScenes);
		waitFor("the scenes", () -> list.getCount() > 0);
		// 4 seeded plus 3 added gives 7. The test expects "Mixed" at position 5, where an unknown
		// scene_type such as "odd" shows the home icon.
		assertEquals(7, list.getCount());
		assertEquals("No action", text(row(list, 6), R.id.textSceneName));
		assertEquals(R.drawable.icon_scene_party, icon(row(list, 6), R.id.imageIcon));
		View mixed = row(list, 5);
		assertEquals(R.drawable.icon_scene_home, icon(mixed, R.id.imageIcon));
		list.performItemClick(mixed, 5, 5);
		idle();
		ListView actions = (ListView) in(child(p, AutoScenesDetailFragment.class), R.id.listViewDetail);
		// Expected wording of the five kept parts: sw=on with pd=:30 gives "On 30 s", sw=50 with
		// pd=5 gives "50% 5 min", the trigger part gives no status, a URL is shown as itself, and
		// g=2 gives "Group 2". The sixth part, "bogus", gives no row.
		String[][] words = {{"Porch light", "On 30 s"}, {"Dining light", "50% 5 min"}, {"Hall thermostat", ""},
			{"Web request", "http://h/x"}, {"Group 2", "On 10 min"}};
		assertEquals(words.length, actions.getCount());
		for (int i = 0; i < words.length; i++) {
			View r = row(actions, i);
			// endsWith is used because the note may carry text before the device or group name.
			assertTrue(text(r, R.id.textNote), text(r, R.id.textNote).endsWith(words[i][0]));
			assertEquals(words[i][1], text(r, R.id.textStatus));
		}
		// The trigger row, the third, is expected on a grey 0xff999999 background.
		assertEquals(0xff999999, ((ColorDrawable) row(actions, 2).getBackground()).getColor());

		// The panel goes offline only after the list has loaded, so only the Apply meets it, and
		// the app must report "Offline".
		server.update(s -> s.getJSONObject("panel").put("online", false));
		tap(in(child(p, AutoScenesDetailFragment.class), R.id.textApply));
		waitFor("the error", () -> dialogMessage() != null);
		assertEquals("Offline", dialogMessage());
	}

	// ------------------------------------------------------------------ job 3: groups

	@Test
	public void groupsShowTheirPhotosAddUpToFiveAndDeleteTheCheckedOnes() throws Exception {
		hub();
		Fragment p = openPage(R.id.btn_group);
		ListView list = (ListView) in(p, R.id.groups_lv);
		// Waits for both seeded groups and for row 1's photo to arrive as a bitmap.
		waitFor("the photos", () -> list.getCount() == 2
			&& ((ImageView) row(list, 1).findViewById(R.id.imageIcon)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Bedroom", text(row(list, 1), R.id.textGroupName));
		// Check boxes stay hidden outside delete mode.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.del_chk).getVisibility());

		tap(in(p, R.id.group_plus));
		name("Kitchen");
		// a row checked in delete mode stays checked when the reload after the add draws the rows again
		waitFor("the add", () -> called("POST group/group_data {device_id=, group_img=, group_name=Kitchen}"));
		// Enters delete mode and checks row 0 before the reload after the add redraws the list.
		tap(in(p, R.id.group_minus));
		((CheckBox) row(list, 0).findViewById(R.id.del_chk)).setChecked(true);
		until("the new group", () -> list.getCount() == 3);
		assertTrue(((CheckBox) row(list, 0).findViewById(R.id.del_chk)).isChecked());
		assertFalse(((CheckBox) row(list, 1).findViewById(R.id.del_chk)).isChecked());
		// In delete mode Back only leaves that mode; the page stays, as the checks after 546 show
		// too.
		tap(in(p, R.id.layoutBack));
		assertEquals("Kitchen", text(row(list, 2), R.id.textGroupName));
		assertEquals(3, server.state().getJSONArray("groups").length());
		tap(in(p, R.id.group_plus));
		// An empty name must send no POST; this is asserted at the end.
		name("");

		// A group added behind the app's back: 2 seeded plus Kitchen, Attic and Garage make 5.
		server.update(s -> s.getJSONArray("groups").put(new JSONObject().put("id", "8").put("name", "Attic")));
		tap(in(p, R.id.group_plus));
		name("Garage");
		until("five groups", () -> list.getCount() == 5);
		// POSTs are counted so the test can show that the add refused by the limit dialog sends
		// nothing.
		long posts = server.calls().stream().filter(c -> c.startsWith("POST group/group_data")).count();
		tap(in(p, R.id.group_plus));
		assertEquals(activity.getString(R.string.trans_020_group_add_limitation), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(posts, server.calls().stream().filter(c -> c.startsWith("POST group/group_data")).count());

		tap(in(p, R.id.group_minus));
		assertEquals(View.INVISIBLE, in(p, R.id.group_plus).getVisibility());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.del_chk).getVisibility());
		// With no row checked, the second minus tap shows no confirm dialog.
		tap(in(p, R.id.group_minus));
		assertNull("nothing checked: nothing to confirm", dialogMessage());
		tap(in(p, R.id.layoutBack));
		assertEquals(View.VISIBLE, in(p, R.id.group_plus).getVisibility());
		assertEquals(p, page("automation"));
		// Checks rows 0 and 3, Living room and Attic by the order built above, then confirms.
		// Three groups remain and Bedroom moves to the top.
		tap(in(p, R.id.group_minus));
		((CheckBox) row(list, 0).findViewById(R.id.del_chk)).setChecked(true);
		((CheckBox) row(list, 3).findViewById(R.id.del_chk)).setChecked(true);
		tap(in(p, R.id.group_minus));
		assertEquals(activity.getString(R.string.trans_020_group_delete_des), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the deletion", () -> list.getCount() == 3);
		assertEquals("Bedroom", text(row(list, 0), R.id.textGroupName));
		// The test expects SW01 to lose its group_id once its group is deleted.
		assertEquals("", serverValue("SW01", "group_id"));
		assertFalse("an empty name adds nothing", called("POST group/group_data {device_id=, group_img=, group_name=}"));
	}

	/**
	 * Opens the first group's detail, under tag "automation_sub1", renames it through the dialog,
	 * sets its photo from a picked file, then makes one upload fail.
	 */
	@Test
	public void aGroupShowsItsDevicesTakesANewNameAndAPhotoFromTheGallery() throws Exception {
		hub();
		Fragment p = openPage(R.id.btn_group);
		ListView list = (ListView) in(p, R.id.groups_lv);
		list.performItemClick(row(list, 0), 0, 0);
		idle();
		Fragment detail = page("automation_sub1");
		assertEquals("Living room", text(detail.getView(), R.id.group_name));
		ListView devices = (ListView) in(detail, R.id.lv_ha);
		waitFor("the group's devices", () -> devices.getCount() == 3);
		assertEquals("Porch light", text(row(devices, 0), R.id.device_name));

		tap(in(detail, R.id.edit_group_name));
		// The label changes at once; the PUT is only checked afterwards.
		name("Lounge");
		assertEquals("Lounge", text(detail.getView(), R.id.group_name));
		waitFor("the new name", () -> server.calls().contains("PUT group/group_data {group_id=1, group_name=Lounge}"));

		File picture = new File(activity.getCacheDir(), "picture.png");
		// A 400 by 300 PNG in the cache dir plays the picked gallery file.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
		tap(in(detail, R.id.group_camera));
		// With no camera feature declared, item 0 leads to a chooser intent.
		shadowOf(dialog()).clickOnItem(0);
		idle();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idle();
		Bitmap shown = ((BitmapDrawable) ((ImageView) in(detail, R.id.group_pic)).getDrawable()).getBitmap();
		// The shown bitmap is scaled to a longer side of 1080, so 400 by 300 comes out 1080 by
		// 810.
		assertEquals(1080, Math.max(shown.getWidth(), shown.getHeight()));
		waitFor("the upload", () -> server.calls().stream().anyMatch(c -> c.startsWith("POST group/image/1 ")));

		String url = call("group/groups", LoginToken.getInstance().getToken()).getJSONArray("data").getJSONObject(0).getString("img_url");
		assertTrue(url, url.startsWith("http://127.0.0.1:18080/") && url.endsWith("?_t=2"));
		// The served image must match the shown bitmap's size, proving the scaled bitmap was the
		// one uploaded.
		try (InputStream in = new URL(url).openStream()) {
			BufferedImage served = ImageIO.read(in);
			assertEquals(shown.getWidth(), served.getWidth());
			assertEquals(shown.getHeight(), served.getHeight());
		}
		// an upload that fails is told
		server.failOnce = "group/image/1";
		tap(in(detail, R.id.group_camera));
		shadowOf(dialog()).clickOnItem(0);
		idle();
		pick = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor("the failure told", () -> "Server not responding".equals(dialogMessage()));
		tap(in(detail, R.id.layoutBack));
		assertTrue(page("automation") instanceof AutoGroupsFragment);
	}

	/**
	 * Declares a camera and registers an activity for the capture intent, so the photo dialog
	 * offers two items and item 0 starts the capture.
	 */
	@Test
	public void aPhotoFromTheCameraIsShownAndUploaded() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "Capture";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// on a phone the app's external files lie under the external storage that FileProvider's external-path names
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Walks up from the app's external files dir to its "Android" folder and mounts that
		// folder's parent as external storage. The loop relies on an "Android" ancestor existing.
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		while (!dir.getName().equals("Android")) dir = dir.getParentFile();
		ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
		hub();
		Fragment p = openPage(R.id.btn_group);
		ListView list = (ListView) in(p, R.id.groups_lv);
		list.performItemClick(row(list, 1), 1, 1);
		idle();
		Fragment detail = page("automation_sub1");
		tap(in(detail, R.id.group_camera));
		assertEquals(2, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(0);
		idle();
		IntentForResult take = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
		// The app must make exactly one file in its Pictures dir and pass a URI ending in that
		// file's name as EXTRA_OUTPUT.
		Uri out = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, files.length);
		assertTrue(out.toString().endsWith(files[0].getName()));
		// Writes a 300 by 400 JPEG into that file, as a camera would, then returns RESULT_OK with
		// no data Intent.
		ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", files[0]);
		shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK, null);
		idle();
		// Portrait, so the height becomes the 1080 side.
		assertEquals(1080, ((BitmapDrawable) ((ImageView) in(detail, R.id.group_pic)).getDrawable()).getBitmap().getHeight());
		assertFalse("the temporary photo is deleted", files[0].exists());
		// Row 1 is group 2, so the upload goes to group/image/2.
		waitFor("the upload", () -> server.calls().stream().anyMatch(c -> c.startsWith("POST group/image/2 ")));
	}

	// ------------------------------------------------------------------ job 4: wall scene switch

	/** Opens the Devices page and the scene page of the wall scene switch. */
	private AutoMainScenesFragment wssPage() {
		hub();
		Fragment devices = openPage(R.id.btn_automation);
		ListView rows = (ListView) in(child(devices, AutoDeviceFragment.class), R.id.automation_main_list);
		waitFor("the devices", () -> rows.getCount() > 0);
		// Keeps the last row whose device is WSS01.
		int wss = -1;
		for (int i = 0; i < rows.getCount(); i++)
			if (((Device) rows.getItemAtPosition(i)).getDeviceID().equals("WSS01")) wss = i;
		tap(row(rows, wss));
		// The 50 ms advance lets the scene page come in before it is looked up among the Devices
		// page's children.
		advance(50);
		AutoMainScenesFragment page = child(devices, AutoMainScenesFragment.class);
		assertNotNull(page);
		return page;
	}

	/**
	 * Seeds HUE01 off, so applying the first button's scene, "Party", shows on the server as on.
	 */
	@Test
	public void aWallSwitchPageAppliesItsButtonsScenesAndSetsItsGroup() throws Exception {
		server.setDeviceStatus("HUE01", "status_switch", "device_status.off");
		AutoMainScenesFragment page = wssPage();
		AutoScenesFragment scenes = child(page, AutoScenesFragment.class);
		ListView list = (ListView) in(scenes, R.id.listViewScenes);
		assertEquals(4, list.getCount());
		assertEquals("Party", text(row(list, 0), R.id.textSceneName));
		assertEquals(R.drawable.icon_wss_1, icon(row(list, 1), R.id.scene_index));
		assertEquals("Check living room", text(row(list, 1), R.id.textSceneName));
		// The test expects the third row's scene area to be hidden.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.layoutSceneList).getVisibility());

		tap(row(list, 0).findViewById(R.id.textApply));
		waitFor("the button's scene", () -> serverValue("HUE01", "status_switch").endsWith(".on"));
		// The row's arrow and a click on the row both open the detail at pager item 1, and the
		// page's Back returns to item 0.
		tap(row(list, 1).findViewById(R.id.next_page));
		ViewPager pager = (ViewPager) in(page, R.id.auto_scene_pager);
		assertEquals(1, pager.getCurrentItem());
		AutoScenesDetailFragment detail = child(page, AutoScenesDetailFragment.class);
		assertEquals("Check living room", text(detail.getView(), R.id.textName));
		assertEquals("Take a picture", text(row((ListView) in(detail, R.id.listViewDetail), 0), R.id.textStatus));
		tap(in(page, R.id.layoutBack));
		assertEquals(0, pager.getCurrentItem());
		list.performItemClick(row(list, 1), 1, 1);
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Check living room", text(detail.getView(), R.id.textName));
		tap(in(page, R.id.layoutBack));
		assertEquals(0, pager.getCurrentItem());

		// no group yet: pick one; then move it; then remove it
		waitFor("the group label", () -> !text(scenes.getView(), R.id.group_name).isEmpty());
		assertEquals(R.drawable.btn_add_to_group, icon(scenes.getView(), R.id.add_to_group));
		tap(in(scenes, R.id.add_to_group));
		// Picking row 1 (Bedroom) must POST to group/group_devices and set WSS01's group_id to 2.
		pickGroup(1);
		waitFor("the group on the server", () -> serverValue("WSS01", "group_id").equals("2"));
		assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("POST group/group_devices")));
		assertEquals("Bedroom", text(scenes.getView(), R.id.group_name));
		assertEquals(R.drawable.btn_add_change_group, icon(scenes.getView(), R.id.add_to_group));
		// The page's target device is refreshed later, so the clock is run until it carries the
		// new group.
		until("the device refresh", () -> "2".equals(AutoMainScenesFragment.getTargetDevice().getGroupId()));

		// Once grouped, the button opens a menu: item 1 moves the device, item 0 asks to remove
		// it.
		tap(in(scenes, R.id.add_to_group));
		shadowOf(dialog()).clickOnItem(1);
		idle();
		pickGroup(0);
		waitFor("the move on the server", () -> serverValue("WSS01", "group_id").equals("1"));
		assertEquals("Living room", text(scenes.getView(), R.id.group_name));
		until("the device refresh", () -> "1".equals(AutoMainScenesFragment.getTargetDevice().getGroupId()));

		tap(in(scenes, R.id.add_to_group));
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals("Remove this device from its group?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the removal on the server", () -> serverValue("WSS01", "group_id").isEmpty());
		assertEquals("None", text(scenes.getView(), R.id.group_name));
		assertEquals(R.drawable.btn_add_to_group, icon(scenes.getView(), R.id.add_to_group));
	}

	/**
	 * With xml_version "2" the page lists just one scene, and Apply posts ha/scene_apply with
	 * sn=1.
	 */
	@Test
	public void onXmlVersion2AWallSwitchCallsTheSceneOfItsTrigger() throws Exception {
		server.update(s -> s.getJSONObject("panel").put("xml_version", "2"));
		ListView list = (ListView) in(child(wssPage(), AutoScenesFragment.class), R.id.listViewScenes);
		assertEquals(1, list.getCount());
		assertEquals("Good night", text(row(list, 0), R.id.textSceneName));
		tap(row(list, 0).findViewById(R.id.textApply));
		waitFor("the scene on the server", () -> called("POST ha/scene_apply {sn=1}"));
	}

	private void pickGroup(int pos) {
		// Ticks the group row's selector in the dialog, then taps OK.
		ListView groups = (ListView) dialog().findViewById(R.id.groups_lv);
		tap(row(groups, pos).findViewById(R.id.sel_group));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	// ------------------------------------------------------------------ job 5: rules

	@Test
	public void rulesToggleOnTheServerAndTheListShowsTheServersState() throws Exception {
		// Adds rule 3 with an empty name, which is listed as "Rule3". The expected toggles are on,
		// off, on.
		server.update(s -> s.getJSONArray("rules").put(new JSONObject().put("no", "3").put("name", "").put("cond", "x").put("action", "")));
		hub();
		Fragment p = openPage(R.id.btn_rule);
		ListView list = (ListView) in(p, R.id.listViewrules);
		waitFor("the rules", () -> list.getCount() == 3);
		assertEquals("Porch light on disarm", text(row(list, 0), R.id.textRuleName));
		assertEquals("Rule3", text(row(list, 2), R.id.textRuleName));
		boolean[] shown = {true, false, true};
		for (int i = 0; i < 3; i++)
			assertEquals(shown[i], ((ToggleButton) row(list, i).findViewById(R.id.toggle_rule)).isChecked());

		tap(row(list, 0).findViewById(R.id.toggle_rule));
		// Turning rule 1 off sends enable=0, and the server's cond for it then starts "0:".
		waitFor("the rule off on the server", () -> called("PUT ha/rule_enable {enable=0, no=1}"));
		assertTrue(server.state().getJSONArray("rules").getJSONObject(0).getString("cond").startsWith("0:"));
		// Rule 2 is switched on behind the app, so reopening the page must show the server's state
		// rather than the earlier list.
		server.update(s -> s.getJSONArray("rules").getJSONObject(1).put("cond", "1:a1.mode==1"));
		tap(in(p, R.id.layoutBack));
		p = openPage(R.id.btn_rule);
		ListView again = (ListView) in(p, R.id.listViewrules);
		waitFor("the rules again", () -> again.getCount() == 3);
		assertFalse(((ToggleButton) row(again, 0).findViewById(R.id.toggle_rule)).isChecked());
		assertTrue(((ToggleButton) row(again, 1).findViewById(R.id.toggle_rule)).isChecked());
	}
}
