/*
 * Checks the Devices tab, the Automation device list and each device's detail page against the
 * test server's device state. Each test edits that JSON state, logs in and moves to the page, then
 * checks rows, icons and counts, or taps a control and waits for the matching change in the server
 * state. Rows are found by device name, icons by the resource id their drawable was built from,
 * and some values by reflection on private fields. advance moves the clock past the app's 10 s
 * refresh, so server-side changes reach the lists.
 */
package com.garlenex.homeportal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlenex.homeportal.main.automation.AutoFilterType;
import com.garlenex.homeportal.main.data.DataChangeListener;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.timer.UpdateTimer;
import com.garlenex.homeportal.parser.panel.PanelDevice;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.Map;

/** Issue 5: the Devices tab, the automation device list and each device's detail page. */
public class DevicesTest extends AppTestBase {

	@Before
	public void allDevices() {
		// The automation filter is a static setting, so it is set to the ALL value before each
		// test.
		AutoFilterType.setFilterType(AutoFilterType.FILTER.ALL.getValue());
	}

	// ------------------------------------------------------------------ job 1: Devices tab

	@Test
	public void devicesTabShowsEachDeviceWithItsContentAndMarks() throws Exception {
		// PIR01 is bypassed before login, so one row shows the bypass icon.
		server.setDeviceStatus("PIR01", "bypass", "1");
		loginHome();
		tab(1);
		// 25 devices in the tab; the three filter counts read all 25, one fault and no open door.
		waitFor("the devices", () -> list().getCount() == 25);
		assertEquals("25", text(R.id.text_filer_all));
		assertEquals("1", text(R.id.text_filer_fault));
		assertEquals("0", text(R.id.text_filer_dc_open));

		View plug = row("Heater plug");
		// Position reads "Area N / type name", and content joins each device's readings, such as
		// power and energy as "0.0W/12.5kWh", or temperature and humidity.
		assertEquals("Area 1 / Power switch with meter", text(plug, R.id.device_position));
		assertEquals("0.0W/12.5kWh", text(plug, R.id.device_content));
		assertEquals(R.drawable.device_power_switch_meter, drawable(plug, R.id.icon));
		assertEquals("22.1°C/45%", text(row("Nursery sensor"), R.id.device_content));
		assertEquals("320", text(row("Garden light"), R.id.device_content));
		assertEquals("Lock", text(row("Front lock"), R.id.device_content));
		assertEquals("20.5°C", text(row("Hall thermostat"), R.id.device_content));
		assertEquals(R.drawable.icon_shutter_1, drawable(row("Bedroom shutter"), R.id.icon));
		assertEquals(R.drawable.icon_shutter_3, drawable(row("Office blind"), R.id.icon));
		assertEquals(R.drawable.icon_by_pass, drawable(row("Hall motion"), R.id.bypass_img));

		View smoke = row("Kitchen smoke");
		// Kitchen smoke has a low battery, shown both as the battery mark and as a fault icon.
		// Tapping the fault icon opens a dialog that names the zone and lists each fault on its
		// own line, each ending in a newline.
		assertEquals(R.drawable.low_battery, drawable(smoke, R.id.img_auto_low_battery));
		assertEquals(R.drawable.icon_fault, drawable(smoke, R.id.icon_fault));
		smoke.findViewById(R.id.icon_fault).performClick();
		idle();
		AlertDialog fault = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kitchen smoke", ((TextView) fault.findViewById(R.id.zone)).getText().toString());
		assertEquals("Low battery\n", ((TextView) fault.findViewById(R.id.fault)).getText().toString());
		fault.dismiss();
	}

	@Test
	public void devicesTabShowsDevicesThatReportNoFaultList() throws Exception {
		// Without status_fault in device_defaults, devices that send no fault list still show
		// normally with no battery mark, while Kitchen smoke keeps its own low battery.
		server.update(state -> state.getJSONObject("device_defaults").remove("status_fault"));
		loginHome();
		tab(1);
		waitFor("the devices", () -> list().getCount() == 25);
		assertEquals("Front door", text(row("Front door"), R.id.device_name));
		assertNull(((ImageView) row("Front door").findViewById(R.id.img_auto_low_battery)).getDrawable());
		assertEquals(R.drawable.low_battery, drawable(row("Kitchen smoke"), R.id.img_auto_low_battery));
	}

	@Test
	public void devicesTabFiltersCountsAndHintFollowTheRefresh() throws Exception {
		loginHome();
		tab(1);
		waitFor("the devices", () -> list().getCount() == 25);
		// The fault filter shows only the one faulty device and highlights its label.
		click(R.id.filter_fault);
		assertEquals(1, list().getCount());
		assertEquals(0xff0cf3f4, ((TextView) view(R.id.text_filer_fault)).getCurrentTextColor());

		// the 10 s refresh brings a door opened on the panel into the fault list shown and the counts,
		// and takes a device removed on the panel (Cellar temperature) out of them
		server.setDeviceStatus("DC01", "status_open", new JSONArray().put("device_status.dc_open"));
		server.update(state -> state.getJSONArray("devices").remove(18));
		// Exactly one refresh period; the list is then waited for rather than checked at once.
		advance(10000);
		waitFor("the open door among the faults", () -> list().getCount() == 2);
		// 24 devices after the removal, two faults including the open door, and one open door.
		assertEquals("24", text(R.id.text_filer_all));
		assertEquals("2", text(R.id.text_filer_fault));
		assertEquals("1", text(R.id.text_filer_dc_open));
		// The open-door filter lists only Front door.
		click(R.id.filter_dc_open);
		assertEquals(1, list().getCount());
		assertEquals("Front door", text(row("Front door"), R.id.device_name));

		// the door shut empties this filter at the next refresh, which is no hint that the panel has no device
		server.setDeviceStatus("DC01", "status_open", new JSONArray().put("device_status.dc_close"));
		advance(10000);
		waitFor("the door shut", () -> list().getCount() == 0);
		// An empty filter leaves the no-device hint hidden.
		assertEquals(View.GONE, view(R.id.autoHintMsg).getVisibility());
		click(R.id.filter_all);
		// All shows the 24 remaining devices.
		assertEquals(24, list().getCount());
	}

	@Test
	public void devicesTabHintsWhenThePanelHasNoDevice() throws Exception {
		// With no device on the panel, the Devices tab shows the hint and an empty list.
		server.update(state -> state.put("devices", new JSONArray()));
		loginHome();
		tab(1);
		waitFor("the hint", () -> view(R.id.autoHintMsg).getVisibility() == View.VISIBLE);
		assertEquals("No device is set up yet.", text(R.id.autoHintMsg));
		assertEquals(0, list().getCount());
	}

	@Test
	public void withoutTheAutomationServiceBothListsSaySo() throws Exception {
		// Automation is turned off in the panel's func_actived_list; the Devices tab and the
		// Automation page each show the not-activated text instead of their list and filter.
		server.update(state -> state.getJSONObject("panel").getJSONObject("func_actived_list").put("automation", 0));
		loginHome();
		tab(1);
		assertTrue(showsText(view(R.id.realtabcontent), "Home automation is not activated for this panel."));
		assertNull(activity.findViewById(R.id.automation_main_list));
		tab(2);
		click(R.id.btn_automation);
		assertTrue(showsText(view(R.id.realtabcontent), "Home automation is not activated for this panel."));
		assertNull(activity.findViewById(R.id.filter_button));
	}

	// ------------------------------------------------------------------ job 2: Automation → Devices

	@Test
	public void automationListControlsEachDevice() throws Exception {
		// 17 devices in the automation list, with the filter at All.
		openAutomationList();
		assertEquals("Filter: All", text(R.id.filter_button));

		// Each tap on a toggle sends the switch change, and each wait reads that device's field
		// from the server state.
		row("Fan plug").findViewById(R.id.toggle_button).performClick();
		waitFor("the plug off", () -> "device_status.off".equals(status("PS01", "status_switch")));
		View light = row("Porch light").findViewById(R.id.toggle_button);
		assertEquals(View.VISIBLE, light.getVisibility());
		light.performClick();
		waitFor("the light on", () -> "device_status.on".equals(status("SW01", "status_switch")));

		// Progress 3 becomes level 30 on the server, sent after the bar is lifted: at 1.9 s the
		// old level 60 is still there, and by 2.1 s it reads 30.
		drag((SeekBar) row("Dining light").findViewById(R.id.device_seek_bar), 3);
		advance(1900);
		assertEquals("60", status("DIM01", "status_dim_level"));
		advance(200);
		waitFor("the dimmer at 30", () -> "30".equals(status("DIM01", "status_dim_level")));

		// Down sets the shutter level to 0 and up sets it to 100.
		row("Bedroom shutter").findViewById(R.id.img_shutter_down).performClick();
		waitFor("the shutter down", () -> "0".equals(status("SH01", "status_dim_level")));
		row("Bedroom shutter").findViewById(R.id.img_shutter_up).performClick();
		waitFor("the shutter up", () -> "100".equals(status("SH01", "status_dim_level")));

		// Tapping the lock icon puts device_status.unlock into status_open.
		row("Front lock").findViewById(R.id.icon_state).performClick();
		waitFor("the door unlocked", () -> status("DL01", "status_open").contains("device_status.unlock"));

		// WSS button 1 runs its scene, "Party", which turns the plug on again
		row("Wall scene switch").findViewById(R.id.scene_apply_1).performClick();
		waitFor("the scene run", () -> "device_status.on".equals(status("PS01", "status_switch")));

		// the Filter panel: All, Switch, Lock, HVAC, Others
		ListView filters = (ListView) view(R.id.listViewFilter);
		// Expected counts for the filters All, Switch, Lock, HVAC and Others; 4 + 1 + 3 + 9 = 17,
		// the All count. They are walked from Others back to All, so the loop ends with All
		// selected, which the last check needs.
		int[] counts = {17, 4, 1, 3, 9};
		for (int f = 4; f >= 0; f--) {
			// The filter panel is opened again for each choice, and its row f is tapped.
			click(R.id.filter_button);
			filters.performItemClick(filters.getChildAt(f), f, f);
			idle();
			assertEquals(counts[f], list().getCount());
			if (f == 2) {
				assertEquals("Filter: Lock", text(R.id.filter_button));
				// The Lock filter renames the button and lists only Front lock.
				assertEquals("Front lock", ((Device) list().getItemAtPosition(0)).getStrName());
			}
		}
		assertEquals("Filter: All", text(R.id.filter_button));
	}

	@Test
	public void refusedCommandGivesWayToTheServersStateAtTheRefresh() throws Exception {
		openAutomationList();
		// With the panel offline, the server refuses the tap with an Offline message and leaves
		// the plug on.
		server.update(state -> state.getJSONObject("panel").put("online", false));
		row("Fan plug").findViewById(R.id.toggle_button).performClick();
		waitFor("the refusal", () -> "Offline".equals(dialogMessage()));
		// The toggle keeps the refused tap's off position until the next refresh, 10 s later,
		// shows the server's on again.
		assertFalse(((ToggleButton) row("Fan plug").findViewById(R.id.toggle_button)).isChecked());
		assertEquals("device_status.on", status("PS01", "status_switch"));
		advance(10000);
		waitFor("the plug shown on again", () -> ((ToggleButton) row("Fan plug").findViewById(R.id.toggle_button)).isChecked());
	}

	// ------------------------------------------------------------------ job 3: device detail

	@Test
	public void meterDetailShowsPowerTheWeeksChartAndTheDimmerLevel() throws Exception {
		openAutomationList();
		openDetail("Main meter");
		// Main meter's current usage shows at once; the total comes with a later reply.
		assertEquals("Power meter", text(R.id.textMeterTitle));
		assertEquals("830.5", text(R.id.textCurrentUsage));
		waitFor("the total", () -> "1520.3".equals(text(R.id.textTotalUsage)));
		// The week chart has six x values, and entry 4 of the first set is 10.7 within 0.001.
		BarData week = chartData();
		assertEquals(6, week.getXVals().size());
		assertEquals(10.7f, week.getDataSets().get(0).getEntries().get(4).getVal(), 0.001f);
		// A meter shows no dimmer bar; Lounge lamp, a dimmer meter, shows the bar at progress 4
		// with "40%".
		assertEquals(View.GONE, view(R.id.layoutSeekBar).getVisibility());

		backFromDetail();
		openDetail("Lounge lamp");
		assertEquals("Dimmer meter", text(R.id.textMeterTitle));
		assertEquals(View.VISIBLE, view(R.id.layoutSeekBar).getVisibility());
		assertEquals(4, ((SeekBar) view(R.id.seekBar)).getProgress());
		assertEquals("40%", text(R.id.textSeekBar));
	}

	@Test
	public void meterDetailDrawsNoChartForAnUnreadablePower() throws Exception {
		// Entry 6 of PM01's energy list is made empty; the current usage still shows, but after 2
		// s the chart holds no data at all.
		server.update(state -> state.getJSONObject("energy").getJSONArray("PM01").put(6, ""));
		openAutomationList();
		openDetail("Main meter");
		advance(2000);
		assertEquals("830.5", text(R.id.textCurrentUsage));
		assertNull(chartData());
	}

	@Test
	public void thermostatDetailSendsEachSetting() throws Exception {
		openAutomationList();
		openDetail("Hall thermostat");
		assertEquals("Thermostat", text(R.id.textThermoTitle));
		assertEquals("Heat", text(R.id.textModeMiddle));
		assertEquals("21", text(R.id.textThermoTempSet));
		assertEquals("20", text(R.id.textThermoTempNow));

		// The display drops the half degree: a heat point of 2150 reads "21", and one step up
		// sends 2250, shown as "22", 2 s after the tap.
		click(R.id.imageThermoHigh);
		assertEquals("22", text(R.id.textThermoTempSet));
		advance(2000);
		waitFor("the heat point", () -> "2250".equals(status("TH01", "thermo_setpoint")));

		// textModeRight steps the mode from Heat to Auto to Away. The server codes are 1 for Auto
		// and 240 for Away; Away shows its own points, 18 and 28, and stores the away point 1800.
		click(R.id.textModeRight);
		assertEquals("Auto", text(R.id.textModeMiddle));
		advance(2000);
		waitFor("auto mode", () -> "1".equals(status("TH01", "thermo_mode")));
		click(R.id.textModeRight);
		assertEquals("Away", text(R.id.textModeMiddle));
		assertEquals("18", text(R.id.textThermoTempHeat));
		assertEquals("28", text(R.id.textThermoTempCool));
		advance(2000);
		waitFor("away mode", () -> "240".equals(status("TH01", "thermo_mode")) && "1800".equals(status("TH01", "thermo_setpoint_away")));

		// The fan On radio sets thermo_fan_mode to 1.
		click(R.id.radioOn);
		waitFor("the fan on", () -> "1".equals(status("TH01", "thermo_fan_mode")));

		// The popup's item listener is called directly with the Schedule on item.
		click(R.id.buttonThermoScheduleMenu);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.autoThermoScheduleOn));
		idle();
		assertEquals("Schedule: on", text(R.id.buttonThermoScheduleMenu));
		waitFor("the schedule on", () -> "1".equals(status("TH01", "thermo_schd_setting")));

		// The power toggle turns the thermostat off, mode 0.
		click(R.id.toggleThermoPower);
		waitFor("the thermostat off", () -> "0".equals(status("TH01", "thermo_mode")));
	}

	@Test
	public void thermostatKeepsHeatAndCoolTwoDegreesApart() throws Exception {
		// Mode 1 starts the thermostat in Auto.
		server.update(state -> device(state, "TH01").put("thermo_mode", "1"));
		openAutomationList();
		openDetail("Hall thermostat");
		assertEquals("Auto", text(R.id.textModeMiddle));
		// heat 21.5 and cool 25: three steps up bring heat to 24.5, so cool moves to 26.5
		for (int i = 0; i < 3; i++)
			click(R.id.imageThermoHeatInc);
		// 24.5 reads "24" and 26.5 reads "26"; the server gets 2450 and 2650.
		assertEquals("24", text(R.id.textThermoTempHeat));
		assertEquals("26", text(R.id.textThermoTempCool));
		advance(2000);
		waitFor("both points", () -> "2450".equals(status("TH01", "thermo_setpoint")) && "2650".equals(status("TH01", "thermo_c_setpoint")));

		// and cool going down pushes heat down
		for (int i = 0; i < 2; i++)
			click(R.id.imageThermoCoolDec);
		// Two steps down take cool from 26.5 to 24.5 and push heat to 22.5, two degrees below it.
		assertEquals("24", text(R.id.textThermoTempCool));
		assertEquals("22", text(R.id.textThermoTempHeat));
	}

	@Test
	public void thermostatRefusesAutoWhilePointsAreClose() throws Exception {
		// Heat 24.0 and cool 25.0 are one degree apart, so switching to Auto is refused with a
		// dialog; the mode stays Heat, and 2 s later the server's mode is still 4.
		server.update(state -> device(state, "TH01").put("thermo_setpoint", "2400").put("thermo_c_setpoint", "2500"));
		openAutomationList();
		openDetail("Hall thermostat");
		click(R.id.textModeRight);
		assertEquals("Heat and cool set points must be at least 2° apart.", dialogMessage());
		assertEquals("Heat", text(R.id.textModeMiddle));
		advance(2000);
		assertEquals("4", status("TH01", "thermo_mode"));
	}

	@Test
	public void radiatorStepsHalfDegreesWithoutFanOrHold() throws Exception {
		openAutomationList();
		openDetail("Bathroom radiator");
		assertEquals("Radiator valve", text(R.id.textThermoTitle));
		// A radiator has no mode row (GONE), and its fan row is only INVISIBLE. Its set point
		// shows one decimal and steps by half a degree, from 24.0 to 24.5, sent as 2450.
		assertEquals(View.GONE, view(R.id.layoutMode).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.layoutThermoFan).getVisibility());
		assertEquals("24.0", text(R.id.textThermoTempSet));
		click(R.id.imageThermoHigh);
		assertEquals("24.5", text(R.id.textThermoTempSet));
		advance(2000);
		waitFor("the set point", () -> "2450".equals(status("RAD01", "thermo_setpoint")));
		click(R.id.buttonThermoScheduleMenu);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Its schedule menu has two items and no Hold.
		assertEquals(2, menu.getMenu().size());
		assertNull(menu.getMenu().findItem(R.id.autoThermoScheduleHold));
	}

	@Test
	public void upicDetailShowsARemotePerTemplate() throws Exception {
		openAutomationList();
		openDetail("TV remote");
		advance(20);
		ViewPager pager = (ViewPager) view(R.id.upic_pager);
		// Five remote pages; the first shows the TV layout, and its power key sets status_upic to
		// "1:1".
		assertEquals(5, pager.getAdapter().getCount());
		View tv = pager.findViewById(R.id.layout_upic_tv);
		assertEquals(View.VISIBLE, tv.getVisibility());
		tv.findViewById(R.id.tv_power).performClick();
		waitFor("TV power", () -> "1:1".equals(status("UP01", "status_upic")));

		// Jumps to page 2 without animation; currentPage finds the page now in view, which shows
		// the audio player and not the TV layout.
		pager.setCurrentItem(2, false);
		advance(20);
		View page = currentPage(pager);
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_upic_audio_player).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.layout_upic_tv).getVisibility());
		page.findViewById(R.id.layout_upic_audio_player).findViewById(R.id.upic_play).performClick();
		waitFor("play", () -> "3:3".equals(status("UP01", "status_upic")));
	}

	@Test
	public void upicPagesBuiltBeforeTheDeviceSendForIt() throws Exception {
		// equipment_templates is replaced before login, and the first page's TV power key must
		// still send "1:1".
		server.update(state -> device(state, "UP01").put("equipment_templates", "AAAAA"));
		openAutomationList();
		openDetail("TV remote");
		advance(20);
		view(R.id.upic_pager).findViewById(R.id.tv_power).performClick();
		waitFor("TV power", () -> "1:1".equals(status("UP01", "status_upic")));
	}

	@Test
	public void upicPagesPastTheTemplatesAreBlank() throws Exception {
		server.update(state -> device(state, "UP01").put("equipment_templates", "AC"));
		openAutomationList();
		openDetail("TV remote");
		advance(20);
		ViewPager pager = (ViewPager) view(R.id.upic_pager);
		// Pages 1 to 4 are visited so each is built, and the pager must reach page 4; back on page
		// 1, the audio player's play key sends "2:3".
		for (int p = 1; p < 5; p++) {
			pager.setCurrentItem(p, false);
			advance(20);
		}
		assertEquals(4, pager.getCurrentItem());
		pager.setCurrentItem(1, false);
		advance(20);
		currentPage(pager).findViewById(R.id.layout_upic_audio_player).findViewById(R.id.upic_play).performClick();
		waitFor("play", () -> "2:3".equals(status("UP01", "status_upic")));
	}

	@Test
	public void hueAndShutterDetailsSendTheirBars() throws Exception {
		openAutomationList();
		openDetail("Color bulb");
		View hue = view(R.id.layout_hue);
		// Color bulb's three bars start at 8, 120 and 200; dragging the second bar to 30 stores
		// status_hue 30 after 2 s.
		assertEquals(8, ((SeekBar) hue.findViewById(R.id.device_seek_bar)).getProgress());
		assertEquals(120, ((SeekBar) hue.findViewById(R.id.second_seek_bar)).getProgress());
		assertEquals(200, ((SeekBar) hue.findViewById(R.id.third_seek_bar)).getProgress());
		drag((SeekBar) hue.findViewById(R.id.second_seek_bar), 30);
		advance(2000);
		waitFor("the hue", () -> "30".equals(status("HUE01", "status_hue")));

		backFromDetail();
		openDetail("Bedroom shutter");
		View shutter = view(R.id.layout_shutter);
		// The shutter's percent label follows the drag at once, from 100% to 40%, and the level is
		// sent after 2 s.
		assertEquals("100%", text(shutter, R.id.device_percent));
		drag((SeekBar) shutter.findViewById(R.id.device_seek_bar), 4);
		assertEquals("40%", text(shutter, R.id.device_percent));
		advance(2000);
		waitFor("the shutter at 40", () -> "40".equals(status("SH01", "status_dim_level")));
	}

	@Test
	public void detailHeaderAddsMovesAndRemovesTheGroup() throws Exception {
		openAutomationList();
		openDetail("Heater plug");
		// A device in no group shows None.
		assertEquals("None", text(R.id.group_name));

		click(R.id.add_to_group);
		// Adding picks the first group: group 1, Living room.
		pickGroup(0);
		waitFor("added", () -> "1".equals(status("PSM01", "group_id")));
		assertEquals("Living room", text(R.id.group_name));
		// the device is fetched again, so the header button now offers to move or remove it
		waitFor("the app told", () -> "1".equals(PanelDevice.getInstance().getDevice("1", "12").getGroupId()));
		click(R.id.add_to_group);
		// Item 1 of the dialog's list, then the second group: group 2, Bedroom.
		chooseItem(1);
		pickGroup(1);
		waitFor("moved", () -> "2".equals(status("PSM01", "group_id")));
		assertEquals("Bedroom", text(R.id.group_name));

		// As after adding, the app must hold the new group before the header button is tapped
		// again.
		waitFor("the app told", () -> "2".equals(PanelDevice.getInstance().getDevice("1", "12").getGroupId()));
		click(R.id.add_to_group);
		// Item 0 and then confirming removes the group: group_id becomes empty and the header
		// reads None.
		chooseItem(0);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("removed", () -> "".equals(status("PSM01", "group_id")));
		assertEquals("None", text(R.id.group_name));
	}

	@Test
	public void leavingTheTabStopsTheDetailRefresh() throws Exception {
		loginHome();
		tab(2);
		click(R.id.btn_group);
		ListView groups = (ListView) view(R.id.groups_lv);
		waitFor("the groups", () -> groups.getCount() == 2);
		// Opens the first group, which has three members; the detail is then opened from its
		// member list.
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		idle();
		ListView members = (ListView) view(R.id.lv_ha);
		waitFor("the group's devices", () -> members.getCount() == 3);
		// a detail opened from a group, left by its back button and opened again
		for (int i = 0; i < 2; i++) {
			if (i > 0)
				backFromDetail();
			row((ListView) view(R.id.lv_ha), "Porch light").performClick();
			advance(100);
			assertEquals("Living room", text(R.id.group_name));
		}
		// The detail's refresh listener stays registered under AutoDeviceDetailFragment while the
		// detail shows, and leaving the tab removes it.
		assertTrue(timerListeners().containsKey("AutoDeviceDetailFragment"));
		tab(0);
		assertFalse(timerListeners().containsKey("AutoDeviceDetailFragment"));
	}

	// ------------------------------------------------------------------ job 4: names

	@Test
	public void everyTypeAndStatusShowsItsText() throws Exception {
		server.setDeviceStatus("SMK01", "status_fault", new JSONArray().put("device_status.low_battery").put("device_status.tamper_open"));
		loginHome();
		tab(1);
		waitFor("the devices", () -> list().getCount() == 25);
		ListView list = list();
		for (int p = 0; p < list.getCount(); p++) {
			Device d = (Device) list.getItemAtPosition(p);
			// Each type maps to a string resource named trans_004_ plus the type with dots made
			// underscores, e.g. "device_type.ipcam" gives "trans_004_device_type_ipcam";
			// getIdentifier returns 0 when none exists, and the failure message then names it.
			String name = "trans_004_" + d.getType().replace('.', '_');
			int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
			assertNotEquals(name, 0, id);
			// The position text must end with " / " followed by that string.
			assertTrue(text(row(d.getStrNameOrZone()), R.id.device_position).endsWith(" / " + activity.getString(id)));
		}
		row("Kitchen smoke").findViewById(R.id.icon_fault).performClick();
		idle();
		// Both faults are listed in the order the server sends them, each on its own line.
		assertEquals("Low battery\nTamper open\n",
			((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fault)).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	private void openAutomationList() {
		loginHome();
		tab(2);
		click(R.id.btn_automation);
		// The list must reach 17 devices before the test goes on.
		waitFor("the automation devices", () -> list().getCount() == 17);
	}

	private void openDetail(String name) {
		row(name).performClick();
		idle();
		// The detail counts as shown once its group header exists and is visible.
		waitFor("the detail of " + name, () -> activity.findViewById(R.id.group_name) != null && activity.findViewById(R.id.group_name).isShown());
	}

	private ListView list() {
		return (ListView) view(R.id.automation_main_list);
	}

	/** The row of the named device, scrolled into view. */
	private View row(String name) {
		return row(list(), name);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int drawable(View root, int id) {
		// The resource id the drawable was created from, compared with R.drawable ids.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A finger on the bar, moved to progress and lifted. */
	private void drag(SeekBar bar, int progress) {
		// Calls the bar's own listener in the order a touch gives: start, the change marked as
		// from the user, then stop; idle then runs whatever the stop posts.
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onProgressChanged(bar, progress, true);
		l.onStopTrackingTouch(bar);
		idle();
	}

	/** Ticks the group at position in the change-group dialog and confirms. */
	private void pickGroup(int position) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView groups = (ListView) dialog.findViewById(R.id.groups_lv);
		// Ticks the row's sel_group box, then confirms with the positive button.
		groups.getChildAt(position).findViewById(R.id.sel_group).performClick();
		idle();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	private void chooseItem(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	private BarData chartData() throws Exception {
		// BarChart's private mData; null when the chart has been given no data.
		Field data = BarChart.class.getDeclaredField("mData");
		data.setAccessible(true);
		return (BarData) data.get(view(R.id.chart));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, ?> timerListeners() throws Exception {
		// The listener map declared in DataChangeListener, read from the UpdateTimer instance; its
		// keys are the names the listeners registered with.
		Field f = DataChangeListener.class.getDeclaredField("mListener");
		f.setAccessible(true);
		return (Map<String, ?>) f.get(UpdateTimer.getInstance());
	}

	private static View currentPage(ViewPager pager) {
		// The page in view is the child whose left edge equals the pager's scroll offset; with
		// pages w pixels wide, item 2 has scrollX 2w. Returns null if no child lines up, as during
		// a scroll.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() == pager.getScrollX())
				return child;
		}
		return null;
	}

	private static JSONObject device(JSONObject state, String id) throws Exception {
		// Finds a device in the state by device_id; a missing id fails the test rather than
		// returning null.
		JSONArray all = state.getJSONArray("devices");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).optString("device_id").equals(id))
				return all.getJSONObject(i);
		throw new AssertionError("no device " + id);
	}

	private String status(String id, String key) {
		// Holds the server object's lock while reading, so the read does not interleave with code
		// that locks the same object.
		synchronized (server) {
			try {
				return device(server.state(), id).optString(key);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	private static boolean showsText(View v, String text) {
		// Depth-first search for a shown TextView whose whole text equals text; hidden views do
		// not count.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
			return true;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			if (showsText(((android.view.ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	/** Taps Back on the device detail page (the device list, a pager page beside it, has one too). */
	private void backFromDetail() {
		// Climbs from the detail's add_to_group button until the parent is not a View, or is a
		// ViewPager, or the tab content root is reached; the layoutBack found under that page is
		// then the detail's and not the device list's.
		View page = view(R.id.add_to_group);
		while (page.getParent() instanceof View && !(page.getParent() instanceof ViewPager) && page.getId() != R.id.realtabcontent)
			page = (View) page.getParent();
		page.findViewById(R.id.layoutBack).performClick();
		idle();
	}

}
