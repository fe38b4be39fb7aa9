/*
 * Holds one scene read from JSON and turns its action and cond strings into rows of localized
 * display text. decodeAction splits action into commands and tests each against an ordered regex
 * table; the first match goes to actionString, which also looks up the device by area and zone.
 * decodeCond splits cond into rules and, for each one, adds a header row, then a row from the
 * first matching rule pattern, then a schedule row or an "always" row. getIconResID picks a
 * drawable from scene_type.
 */
package com.garlenex.homeportal.parser.ha;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Scene {

	public String no;
	public String name;
	public String action;
	public String cond;
	public String scene_type;
	
	/**
	 * Keys are read in this order. A missing action or cond reads as empty; any other missing key
	 * leaves that field and every field after it null.
	 */
	public Scene(JSONObject jsonObj) {
		try {			
			no = jsonObj.getString("no");
			name = jsonObj.getString("name");
			action = jsonObj.optString("action");
			cond = jsonObj.optString("cond");
			scene_type = jsonObj.getString("scene_type");
		} catch (JSONException e) {
			
		}
	}
	
	private String getResString(int id) {
		return Resource.getString(id);
	}
	
	private String[] getResStringArray(int id) {
		return Resource.getStringArray(id);
	}
	
	/**
	 * Builds a labelled prefix with a trailing space so more text can be appended directly. For
	 * example, the area label and "2" give "<area> 2 ", and ruleString appends the trigger or mode
	 * text to that.
	 */
	private String buildResStringWithIndex(int id, String idx) {
		return getResString(id) + " " + idx + " ";
	}
	
	/**
	 * Returns the home icon when scene_type is null or is not one of the listed values. The
	 * comparison is exact and case-sensitive.
	 */
	public int  getIconResID() {
		int ret_id = R.drawable.icon_scene_home;
		
		if(scene_type == null) return ret_id;
		else {
			if(scene_type.equals("home")) ret_id = R.drawable.icon_scene_home;
			else if(scene_type.equals("arm")) ret_id = R.drawable.icon_scene_arm;
			else if(scene_type.equals("sleep")) ret_id = R.drawable.icon_scene_sleep;
			else if(scene_type.equals("disarm")) ret_id = R.drawable.icon_scene_disarm;
			else if(scene_type.equals("heat")) ret_id = R.drawable.icon_scene_heat;
			else if(scene_type.equals("cold")) ret_id = R.drawable.icon_scene_cold;
			else if(scene_type.equals("wakeup")) ret_id = R.drawable.icon_scene_wakeup;
			else if(scene_type.equals("party")) ret_id = R.drawable.icon_scene_party;
		}
		return ret_id;
	}

	/**
	 * Turns a timer value captured as "(:?\d+)" into text. "0" gives an empty string. A leading
	 * colon means seconds, so ":30" gives "30" plus the seconds label. Anything else is minutes,
	 * so "5" gives "5" plus the minutes label. The value must be non-empty for charAt(0), which
	 * the patterns ensure.
	 */
	private String decodeTime(String period) {
		String retStr = "";
		
		if(period.equals("0")) {
			retStr = "";
		} else {
			if(period.charAt(0) == ':') {
				retStr = period.substring(1) + getResString(R.string.trans_013_automation_sec);
			} else {
				retStr = period + getResString(R.string.trans_013_automation_min);
			}
		}
		return retStr;
	}

	/**
	 * Uses the panel's name for the device when PanelDevice knows it. Otherwise it falls back to a
	 * plain area/zone label, so the result is text even for devices the panel does not list.
	 */
	private String getDevName(String area, String zone) {
		Device dev = PanelDevice.getInstance().getDevice(area, zone);
		
		if(dev != null)	return dev.getStrAreaNameOrAreaZone();
		else return Device.getStrAreaZone(area, zone);
	}
	
	/**
	 * Group numbers depend on which pattern in decodeAction matched, so each case reads groups in
	 * that pattern's order. Slot 0 holds the subject and slot 1 holds what happens. device is set
	 * only in cases addressed by area and zone; group, mode, all-devices and scene cases leave it
	 * null.
	 */
	private SceneContent actionString(Matcher mat, int exe_type) {
		SceneContent sceneContent = new SceneContent();
		String[] strAct = new String[2];
		sceneContent.action = strAct;

		// Ordered disarm, home, away so the mode digit in "m=" indexes it directly, and that digit
		// must be 0 to 2. ruleString uses a different order for its own mode table.
		String[] strMode = {
				getResString(R.string.trans_003_panel_mode_change_disarm),
				getResString(R.string.trans_003_panel_home),
				getResString(R.string.trans_003_panel_away)
			};

		
		switch(exe_type) {
		
		case 1:	// zone off

			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));			
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			strAct[1] = getResString(R.string.trans_013_automation_off);
			
			break;
		case 2:	// zone on

			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			strAct[1] = getResString(R.string.trans_013_automation_on);

			break;
		case 3:	// group off

			strAct[0] = getResString(R.string.trans_001_common_group) + " " + mat.group(1);
			strAct[1] = getResString(R.string.trans_013_automation_off);
			
			break;
		case 4:	// group on
			
			strAct[0] = getResString(R.string.trans_001_common_group) + " " + mat.group(1);
			strAct[1] = getResString(R.string.trans_013_automation_on);

			break;
		case 5:	// mode change

			strAct[0] = getResString(R.string.trans_013_automation_mode_change);
			// Group 2 is the mode digit; group 1, the area, is not shown.
			strAct[1] = strMode[Integer.parseInt(mat.group(2))];
			break;				
		case 6:	// request image
			
			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			strAct[1] = getResString(R.string.trans_013_automation_req_image);
			break;

		case 7:	// request image from all devices
			
			strAct[0] = getResString(R.string.trans_013_automation_all_devices);
			strAct[1] = getResString(R.string.trans_013_automation_req_image);

			break;
		case 8:	// UPIC mode
			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			String[] strUPICMode = {
					getResString(R.string.trans_001_common_on),
					getResString(R.string.trans_001_common_off),
					getResString(R.string.trans_001_common_auto),
					getResString(R.string.trans_001_common_cool),
					getResString(R.string.trans_001_common_heat)
			};			
			
			strAct[1] = getResString(R.string.trans_004_device_type_upic) + " " + strUPICMode[Integer.parseInt(mat.group(3))]; 
		break;		
		case 9:	// set switch level

			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));					
			// Level 0 shows the off text and "99" is shown as "100". Any other level gets a
			// percent sign, so "50" gives "50%".
			strAct[1] = (Integer.parseInt(mat.group(3)) == 0 ? getResString(R.string.trans_013_automation_off) :
														 (mat.group(3).equals("99") ? "100" : mat.group(3) + "%"));					
			break;	
		case 10:	// temperature trigger
			
			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			
			// Slot 1 stays null unless the trigger word is TSH or TSL.
			if(mat.group(3).equals("TSH")) {
				strAct[1] = getResString(R.string.trans_013_automation_high_temp);
			} else if(mat.group(3).equals("TSL")) {
				strAct[1] = getResString(R.string.trans_013_automation_low_temp);
			}
			
			break;
		case 11:	// switch toggle

			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			// groupCount reports how many groups the matched pattern defines, not whether they
			// captured anything. The plain toggle pattern has 2 groups, so no time is added. The
			// pd toggle pattern has 3, so ":10" gives the toggle text plus "10" and the seconds
			// label.
			strAct[1] = getResString(R.string.trans_013_automation_toggle) + " " + (mat.groupCount() > 2 ? decodeTime(mat.group(3)) : "");
			break;
			
		case 12:	// request video
			
			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			strAct[1] = getResString(R.string.trans_013_automation_req_video);
			break;

		case 13:	// request video from all devices

			strAct[0] = getResString(R.string.trans_013_automation_all_devices);
			strAct[1] = getResString(R.string.trans_013_automation_req_video);

			break;
		case 14:	// zone on with timer
			
			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			strAct[1] = getResString(R.string.trans_013_automation_on) + " " + decodeTime(mat.group(3));
			break;

		case 15:	// group on with timer

			strAct[0] = getResString(R.string.trans_001_common_group) + " " + mat.group(1);
			// In the group timer pattern the timer is group 2, because there is no zone group.
			strAct[1] = getResString(R.string.trans_013_automation_on) + " " + decodeTime(mat.group(2));
			break;
			
		case 16:	// request image without flash
			
			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			strAct[1] = getResString(R.string.trans_013_automation_req_image_no_flash);
			break;
			
		case 17:	// request image without flash from all devices

			strAct[0] = getResString(R.string.trans_013_automation_all_devices);
			strAct[1] = getResString(R.string.trans_013_automation_req_image_no_flash);
			break;
			
		case 18:	// apply user-defined scene

			strAct[0] = getResString(R.string.trans_013_automation_apply_scene);
			strAct[1] = mat.group(1);
			break;
			
		case 19:	// zone off with timer
			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			strAct[1] = getResString(R.string.trans_013_automation_off) + " " + decodeTime(mat.group(3));
			break;
			
		case 20:	// set switch level with timer

			sceneContent.device = PanelDevice.getInstance().getDevice(mat.group(1), mat.group(2));			
			strAct[0] = getDevName(mat.group(1), mat.group(2));
			// Here pd comes before sw, so group 3 is the timer and group 4 is the level. Only
			// levels other than 0 and 99 get the timer. For "pd=:30&sw=40" this gives "40% 30"
			// plus the seconds label.
			strAct[1] = (Integer.parseInt(mat.group(4)) == 0 ? getResString(R.string.trans_013_automation_off) :
				 		  (mat.group(4).equals("99") ? "100" : mat.group(4) + "% " + decodeTime(mat.group(3))));

			break;
		}
		
		return sceneContent;
	}	
	
	/**
	 * Maps an alarm code from "aN.alarm==" to its label. Codes not listed, such as 16 or 17, get
	 * the unknown-alarm text.
	 */
	private String respString(int resp_type) {
		String retStr;
		switch(resp_type) {
		case 5: retStr = getResString(R.string.trans_013_automation_alarm_burglar); break; 
		case 6: retStr = getResString(R.string.trans_013_automation_alarm_smoke); break;
		case 7: retStr = getResString(R.string.trans_013_automation_alarm_medical); break;
		case 8: retStr = getResString(R.string.trans_013_automation_alarm_water); break;
		case 9: retStr = getResString(R.string.trans_013_automation_alarm_silent_panic); break;
		case 10: retStr = getResString(R.string.trans_013_automation_alarm_panic); break;
		case 11: retStr = getResString(R.string.trans_013_automation_alarm_emergency); break;
		case 12: retStr = getResString(R.string.trans_013_automation_alarm_fire); break;
		case 13: retStr = getResString(R.string.trans_013_automation_alarm_co); break;
		case 14: retStr = getResString(R.string.trans_013_automation_alarm_burglar_outdoor); break;
		case 15: retStr = getResString(R.string.trans_013_automation_alarm_emergency_quiet); break;
		case 18: retStr = getResString(R.string.trans_013_automation_alarm_gas); break;
		case 19: retStr = getResString(R.string.trans_013_automation_alarm_heat); break;
		default: retStr = getResString(R.string.trans_013_automation_alarm_unknown); break;
		}
		return retStr;
	}
	
	public static class SceneContent {
		public String[] action;
		public Device device;
	}
	
	/**
	 * Returns one entry for each non-empty command that is an HTTP request or matches a pattern.
	 * Commands that match nothing are dropped without an entry.
	 */
	public List<SceneContent> decodeAction() {
		List<SceneContent> act_list = new ArrayList<SceneContent>();
		
		// Holds pairs of regex and exe_type. find() matches anywhere in the command, so longer
		// forms must come before their prefixes. For example, "a=(\d+)&z=(\d+)&req=img" would also
		// match "...&req=img_nf", so 16 is listed before 6, and 14 before 2. The timed group-off
		// form maps to 3, so its timer is not shown.
		String action_pattern[] = {
				// a=%s&z=%s&sw=off
				"a=(\\d+)&z=(\\d+)&sw=off", 	"1",
				
				// a=%s&z=%s&sw=on&pd=%d
				"a=(\\d+)&z=(\\d+)&sw=on&pd=(:?\\d+)", 	"14",
				
				// a=%s&z=%s&sw=on
				"a=(\\d+)&z=(\\d+)&sw=on", 	"2",
				
				// g=%s&sw=off
				"g=(\\d+)&sw=off", 			"3",
				
				// g=%s&sw=on&pd=%d
				"g=(\\d+)&sw=on&pd=(:?\\d+)",	"15",
				
				// g=%s&sw=on
				"g=(\\d+)&sw=on", 			"4",
				
				// a=%s&m=%s
				"a=(\\d+)&m=(\\d+)", 		"5",
				
				// a=%s&z=%s&req=img_nf
				"a=(\\d+)&z=(\\d+)&req=img_nf",	"16",
				
				// a=%s&req=img_all_nf
				"a=(\\d+)&req=img_all_nf",	"17",
				
				// a=%s&z=%s&req=img
				"a=(\\d+)&z=(\\d+)&req=img", "6",

				// a=%s&req=img_all
				"a=(\\d+)&req=img_all", 	"7",

				// a=%s&z=%s&upic=%s
				"a=(\\d+)&z=(\\d+)&upic=(\\d+)", 	"8",
				
				// a=%s&z=%s&sw=%s
				"a=(\\d+)&z=(\\d+)&sw=(\\d+)", 	"9",
								
				// a=%s&z=%s&trigger=%s
				"a=(\\d+)&z=(\\d+)&trigger=(\\w+)", 	"10",

				// a=%s&z=%s&sw=toggle
				"a=(\\d+)&z=(\\d+)&sw=toggle", 	"11",
				
				// a=%s&z=%s&req=vid
				"a=(\\d+)&z=(\\d+)&req=vid",	"12",

				// a=%s&req=vid_all
				"a=(\\d+)&req=vid_all", 	"13",
				
				// g=%s&pd=%d&sw=off
				"g=(\\d+)&pd=(:?\\d+)&sw=off",	"3",
				
				// g=%s&pd=%d&sw=on
				"g=(\\d+)&pd=(:?\\d+)&sw=on",	"15",
				
				// a=%s&z=%s&pd=%d&sw=on
				"a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=on",	"14",
				
				// a=%s&z=%s&pd=%d&sw=toggle
				"a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=toggle",	"11",
				
				// a=%s&z=%s&pd=%d&sw=off
				"a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=off",	"19",
				
				// a=%s&z=%s&pd=%d&sw=%d
				"a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=(\\d+)",	"20",
				
				// a=%s&trigger=USR%d
				"a=(\\d+)&trigger=USR(\\d+)",	"18",
		};
		
		String spliter;
		
		// An XML version of 3 separates commands with ';', and every other version uses a space.
		if(LoginToken.getInstance().getXmlVersion() == 3) spliter = ";";
		else spliter = " ";
		
		// String.split drops trailing empty pieces. Empty pieces in the middle, such as those from
		// doubled separators, are skipped below.
		String[] actarray = action.split(spliter);
		
		for(int j=0; j<actarray.length; j++) {
			if(actarray[j].length() == 0) continue;
			
			// Any command containing "http" is shown as an HTTP request with its raw text. It gets
			// no device and no pattern matching.
			if(actarray[j].contains("http") || actarray[j].contains("https")) {
				SceneContent netContent = new SceneContent();
				String[] strAct = new String[2];
				netContent.action = strAct;
				
				strAct[0] = getResString(R.string.trans_001_common_http_request);
				strAct[1] = actarray[j];
				act_list.add(netContent);
			} else {			
				// The first pattern that matches wins. Each pattern is compiled again for every
				// command.
				for(int i=0; i<action_pattern.length / 2; i++) {	
					Pattern pat = Pattern.compile(action_pattern[i*2]);
					Matcher mat = pat.matcher(actarray[j]);	
				
					if(mat.find()) {
						
						int exe_type = Integer.parseInt(action_pattern[i*2+1]);					
						act_list.add(actionString(mat, exe_type));
						 
						break;
					} 
				}
			} 
		}
		return act_list;
	}
	
	/**
	 * Builds the two text slots for one rule. case 5 reads groups 3 and 6, the lower and upper
	 * bounds. Groups 4 and 5 repeat the area and zone and are ignored.
	 * "a1z3.temp>=18&&a1z3.temp<=25" gives "18<deg> ~ 25<deg>".
	 */
	private String[] ruleString(Matcher mat, int rule_type) {
		
		String[] strRule = new String[2];
		
		// Ordered disarm, away, home. The mode digit in a rule indexes this table and must be 0 to
		// 2.
		String[] strMode = {
				getResString(R.string.trans_003_panel_mode_change_disarm),
				getResString(R.string.trans_003_panel_away),
				getResString(R.string.trans_003_panel_home)
		};
		
		switch(rule_type) {
		case 1:	// alarm
			strRule[0] = buildResStringWithIndex(R.string.trans_001_common_area, mat.group(1)) + getResString(R.string.trans_013_automation_trigger_alarm);
			strRule[1] = respString(Integer.parseInt(mat.group(2)));
			break;
		case 2:	// mode
			strRule[0] = buildResStringWithIndex(R.string.trans_001_common_area, mat.group(1)) + getResString(R.string.trans_013_automation_mode_change);
			strRule[1] = strMode[Integer.parseInt(mat.group(2))];			
			break;
		case 3:	// temperature below
			strRule[0] = getDevName(mat.group(1), mat.group(2));
			strRule[1] = "<" + mat.group(3) + getResString(R.string.auto_device_degreeC);			
			break;
		case 4:	// temperature above
			strRule[0] = getDevName(mat.group(1), mat.group(2));			
			strRule[1] = ">" + mat.group(3) + getResString(R.string.auto_device_degreeC);
			break;
		case 5:	// temperature range
			strRule[0] = getDevName(mat.group(1), mat.group(2));			
			strRule[1] = mat.group(3) + getResString(R.string.auto_device_degreeC) + " ~ " + mat.group(6) + getResString(R.string.auto_device_degreeC);			
			break;
		case 6:	// mode with exit
			strRule[0] = buildResStringWithIndex(R.string.trans_001_common_area, mat.group(1)) + getResString(R.string.trans_013_automation_mode_change_exit);
			strRule[1] = strMode[Integer.parseInt(mat.group(2))];
			break;
		}
			
		return strRule;
	}
	
	/**
	 * For weekly schedules each weekday digit must be 0 (Sunday) to 6 (Saturday).
	 * "WHHMM_10830_51700" gives "Mon 08:30~Fri 17:00". In the daily case, "HHMM_0800_1730" gives
	 * "08:00~17:30". In the monthly case group 4 is not shown.
	 */
	private String[] schdString(Matcher mat, int schd_type) {

		String[] strSchd = new String[2];
		String[] strWeeks = {
				getResString(R.string.trans_013_automation_sun),
				getResString(R.string.trans_013_automation_mon),
				getResString(R.string.trans_013_automation_tue),
				getResString(R.string.trans_013_automation_wed),
				getResString(R.string.trans_013_automation_thu),
				getResString(R.string.trans_013_automation_fri),
				getResString(R.string.trans_013_automation_sat)
		};
		
		switch(schd_type) { 							
		case 2: 	// day==%d&&HHMM_%02d%02d_%d		
			strSchd[0] = mat.group(1) + " " + mat.group(2) + ":" + mat.group(3);
			strSchd[1] = getResString(R.string.trans_013_automation_schedule_month);
			break;
		case 3: // WHHMM_%d%02d%02d_%d%02d%02d
			strSchd[0] = strWeeks[Integer.parseInt(mat.group(1))] + " " + mat.group(2) + ":" + mat.group(3) +
					"~" + strWeeks[Integer.parseInt(mat.group(4))] + " " + mat.group(5) + ":" + mat.group(6);
			strSchd[1] = getResString(R.string.trans_013_automation_schedule_week);
			break;
		case 4: // HHMM_%02d%02d_%02d%02d
			strSchd[0] = mat.group(1) + ":" + mat.group(2) + "~" + mat.group(3) + ":" + mat.group(4);
			strSchd[1] = getResString(R.string.trans_013_automation_schedule_day);
			break;
		}
		
		return strSchd;
	}
	
	/**
	 * Returns a flat list of two-slot rows. Each rule adds a header "condition N" with a null slot
	 * 1, then at most one rule row, then one schedule or always row. An empty cond splits to a
	 * single empty rule, which gives condition 1 followed by an always row.
	 */
	public List<String[]> decodeCond() {		
		List<String[]> cond_list = new ArrayList<String[]>(); 

		// Pairs of regex and rule_type, matched unanchored like the action table. The range form
		// comes before ">=" and "<=", and mode-with-exit comes before plain mode, so the longer
		// form is found first.
		String rule_pattern[] = {
				
				// a%d.alarm==%d
				"a(\\d+)\\.alarm==(\\d+)", 					"1",
				// a%d.mode==%d&&a%d.exit==1
				"a(\\d+)\\.mode==(\\d+)&&a(\\d+)\\.exit==1",	"6",
				// a%d.mode==%d
				"a(\\d+)\\.mode==(\\d+)", 						"2",
				// a%dz%d.temp>=%d&&a%dz%d.temp<=%d
				"a(\\d+)z(\\d+)\\.temp>=(-?\\d+)&&a(\\d+)z(\\d+)\\.temp<=(-?\\d+)", "5",
				// a%dz%d.temp>=%d
				"a(\\d+)z(\\d+)\\.temp>=(-?\\d+)", 				"4",
				// a%dz%d.temp<=%d
				"a(\\d+)z(\\d+)\\.temp<=(-?\\d+)", 				"3"
		};
		
		String schd_pattern[] = {
				// day==%d&&HHMM_%02d%02d_%d
				"day==(\\d+)&&HHMM_(\\d{2})(\\d{2})_(\\d+)",	"2",
				// WHHMM_%d%02d%02d_%d%02d%02d
				"WHHMM_(\\d)(\\d{2})(\\d{2})_(\\d)(\\d{2})(\\d{2})",	"3",
				// HHMM_%02d%02d_%02d%02d
				"HHMM_(\\d{2})(\\d{2})_(\\d{2})(\\d{2})",			"4"
		};
		
		// "a||b" gives ["a", "b"]. Trailing empty rules are dropped by split.
		String[] rule = cond.split("\\|{2}");	// split with ||

		for(int j=0; j<rule.length; j++) {
			
			String[] strCond = {
				getResString(R.string.trans_013_automation_scene_condition) + " " +(j+1), null
			};
			cond_list.add(strCond);
			
			// An empty rule, or one that contains user_resp, gets only the header and an always
			// row. The rule and schedule lookups are skipped.
			if(rule[j].length() == 0 || rule[j].contains("user_resp")) {
				String[] strAlways = {
						getResString(R.string.trans_013_automation_schedule),
						getResString(R.string.trans_003_panel_always)
				};
				cond_list.add(strAlways);
				continue;
			}
			
			// If no rule pattern matches, no rule row is added and the header is followed directly
			// by the schedule or always row.
			for(int i=0; i<rule_pattern.length / 2; i++) {	
				Pattern pat = Pattern.compile(rule_pattern[i*2]);
				Matcher mat = pat.matcher(rule[j]);	

				if(mat.find()) {
						
					int rule_type = Integer.parseInt(rule_pattern[i*2+1]);
					cond_list.add(ruleString(mat, rule_type));
					
					break;
				} 
			}
			
			boolean bSchdMatch = false;				
			
			for(int i=0; i<schd_pattern.length / 2; i++) {	
				Pattern pat = Pattern.compile(schd_pattern[i*2]);
				Matcher mat = pat.matcher(rule[j]);	
			
				if(mat.find()) {						
					
					int schd_type = Integer.parseInt(schd_pattern[i*2+1]);
					bSchdMatch = true;
					cond_list.add(schdString(mat, schd_type));					
					break;
				} 
			}
			
			// A rule with no schedule pattern runs at all times, so an always row keeps each
			// rule's block complete.
			if(bSchdMatch == false) {
				String[] strAlways = {
						getResString(R.string.trans_013_automation_schedule),
						getResString(R.string.trans_003_panel_always)
				};
				cond_list.add(strAlways);
				continue;
			}
		}
		return cond_list;
	}
 
}
