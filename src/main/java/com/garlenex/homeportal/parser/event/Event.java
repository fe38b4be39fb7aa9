/*
 * Represents one event record, built from explicit values or from a JSON object, and turns its
 * fields into localized display text. One "yyyy/MM/dd HH:mm:ss" format is used both to parse
 * incoming dates and to format getStrTime. A JSON record missing id, event_type or a parsable time
 * gets id "-1" and skips its optional fields. The event type is read as a numeric code, with
 * "media" mapped to -1. isTypeAlarm checks that code against a fixed set of codes, and the string
 * getters look up resources by names built from type and device values.
 */
package com.garlenex.homeportal.parser.event;

import android.util.Log;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	public final static int EVENT_FILTER_ALL = 0;
	public final static int EVENT_FILTER_MEDIA = 1;
	public final static int EVENT_FILTER_ALARM = 2;
	public final static int EVENT_FILTER_DATE = 3;

	/**
	 * A single static instance is shared by every Event for both parsing and formatting.
	 */
	private static SimpleDateFormat mdfDaySlash = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );


	public Event( String _id, String _event_type, int _user, String _name, int _area, int _zone, Date _event_time, Date _time,
				  String []_jpg_list, String []_video_list ) {
		id=_id;
		event_type=_event_type;
		user=_user;
		name=_name;
		area=_area;
		zone=_zone;
		event_time=_event_time;
		time=_time;		
		// A null or empty array leaves the list null; otherwise the caller's array is copied
		// element by element.
		if ( _jpg_list != null && _jpg_list.length > 0 ) {
			jpg_list=new String[ _jpg_list.length ];
			System.arraycopy( _jpg_list, 0, jpg_list, 0, _jpg_list.length );
		}
		if ( _video_list != null && _video_list.length > 0 ) {
			video_list=new String[ _video_list.length ];
			System.arraycopy( _video_list, 0, video_list, 0, _video_list.length );
		}		
	}
	
	/**
	 * In this minimal form, type, event_time and both media lists stay null.
	 */
	public Event( String _id, String _event_type, Date _time ) {
		id=_id;
		event_type=_event_type;
		user=0;
		name="";
		area=0;
		zone=0;
		event_time=null;
		time=_time;
	}
	
	public Event( JSONObject _json ) {
		boolean bErr = false;
		
		id = getJSONString( _json, "id" );
		event_type = getJSONString( _json, "event_type" );
		name = getJSONString( _json, "name" );
		// Defaults to "" so getStrNameOrZone can call isEmpty without a null check.
		if ( name == null )
			name = "";
		time = getJSONDate( _json, "time" );
		type = getJSONString( _json, "type" );
		area = 0;
		zone = 0;
		user = 0;
		// These three fields are required; optional fields are read only when all of them are
		// present.
		if ( id == null || event_type == null || time == null )
			bErr = true;
		
		if ( !bErr ) {
			// A missing or non-integer area or zone keeps the default 0.
			try { area = _json.getInt( "area" );	} catch ( JSONException e ) {	}
			try { zone =_json.getInt( "zone" );	} catch ( JSONException e ) {	}
			event_time = getJSONDate( _json, "event_time" );
			
			// A missing "user" gives parseInt a null, which throws NumberFormatException and
			// leaves user at 0.
			try { user = Integer.parseInt( getJSONString( _json, "user" ) ); } catch ( NumberFormatException e ) {	}
			try {
				JSONArray jpg = _json.getJSONArray( "jpg_list" );
				// Empty arrays leave the list null, so hasImage and hasVideo only index element 0
				// of a non-empty array.
				if ( jpg != null && jpg.length() > 0 ) {
					jpg_list= new String[jpg.length()] ;
					for( int i = 0; i < jpg.length(); i ++ )
						jpg_list[i] = jpg.getString(i);
				}
			} catch ( JSONException e ) {
			}
			try {
				JSONArray video = _json.getJSONArray( "video_list" );
				if ( video != null && video.length() > 0 ) {
					video_list= new String[video.length()] ;
					for( int i = 0; i < video.length(); i ++ )
						video_list[i] = video.getString(i);
				}
			} catch ( JSONException e ) {
			}
		}
		if ( bErr ) {
			Log.d( "[Event]", _json.toString() );
			// The id "-1" marks a record that failed validation.
			id = "-1";
		}
	}

	private String getJSONString(JSONObject _json, String _key ) {
		String strVaue = null;
		try {
			strVaue = _json.getString( _key );
		} catch ( JSONException e ) {
		}

		return strVaue;
	}

	public final static int MAX_JPG_NUM = 6;
	public final static int MAX_VIDEO_NUM = 1;
	public String id;
	public String event_type;
	public int user;
	public String name;
	public String type;
	public int area;
	public int zone;
	public Date event_time;
	public Date time;
	public String []jpg_list = null;
	public String []video_list = null;

	public String getStrArea() {
		// For example, area 2 in a multi-area account gives the area label followed by " 2"; area
		// 0 or a single-area account gives "".
		return ( LoginToken.isMultiArea() &&
				area > 0 ) ? Resource.getString( R.string.trans_001_common_area ) + " " + area : "";
	}

	public String getStrZone() {
		// Zones 0 and 902 both use the zone-0 text; any other zone n gives the zone label followed
		// by n.
		String strRet = ( zone == 0 || zone == 902 ) ? Resource.getString( R.string.trans_014_event_zone0 ) :
				Resource.getString( R.string.trans_001_common_zone ) + " " + zone;
		return strRet;
	}

	public String getStrNameOrZone() {
		String strRet = name.isEmpty() ? getStrZone() : name;
		return strRet;
	}
	
	public String getStrTime() {
		return mdfDaySlash.format( time );
	}
	
	public String getStrDevice() {
		String strDev = "";
		if ( user == 1 )
			strDev = Resource.getString( R.string.trans_014_event_user );
		else {
			if ( zone == 0 )
				strDev = Resource.getString( R.string.trans_014_event_zone0 );
			else {
				// The device type from the panel, when it has a device at this area and zone,
				// takes precedence over the JSON type; the type "a.b" would look up
				// "trans_004_a_b".
				String deviceType = type;
				Device device = PanelDevice.getInstance().getDevice( String.valueOf( area ), String.valueOf( zone ) );
				if ( device != null )
					deviceType = device.getType();

				strDev = Resource.getStringResourceByName( ( "trans_004_" + deviceType ).replace( ".", "_" ) );
				if ( strDev == null )
					strDev="";
			}
		}
		return strDev;
	}
	
	public boolean hasImage() {
		// Only the first entry is checked, so a list whose first entry is empty counts as having
		// no image.
		return ( jpg_list == null || jpg_list[0] == null || jpg_list[0].isEmpty() ) ? false : true;
	}

	public int getImageCount() {
		return ( jpg_list == null ) ? 0 : jpg_list.length ;
	}

	public boolean hasVideo() {
		return ( video_list == null || video_list[0] == null || video_list[0].isEmpty() ) ? false : true;
	}

	public int getType() {
		int nType = 0;
		// "1130" gives 1130, "media" gives -1, and any other non-numeric text gives 0.
		try { nType = Integer.parseInt( event_type ); } catch ( NumberFormatException e ) {
			if ( event_type.equals( "media" ) )
				nType = -1;
		}
		return nType;
	}

	public boolean isTypeAlarm() {

		boolean isAlarm = true;
		switch ( getType() ) {
			case 1100:
			case 1101:
			case 1110:
			case 1111:
			case 1114:
			case 1115:
			case 1120:
			case 1121:
			case 1122:
			case 1130:
			case 1131:
			case 1132:
			case 1133:
			case 1136:
			case 1137:
			case 1151:
			case 1154:
			case 1158:
			case 1159:
			case 1162:
			case 1370:
			case 1383:
				break;
			// Media events stay alarms when they have no image or more than one; for example,
			// three images count as an alarm and one does not.
			case -1:
				// media with a single image is not an alarm
				if ( hasImage() && getImageCount() <= 1 )
					isAlarm = false;
				break;
			default:
				isAlarm = false;
				break;
		}
		return isAlarm;
	}

	public String getEventStr() {

		if ( event_type.isEmpty() )
			return Resource.getString( R.string.trans_014_event_unknown );

		if ( event_type.equals( "media" ) ) {
			// Images are checked before video: exactly one image uses the req_image text, and more
			// than one uses the image text.
			if ( hasImage() ) {
				return Resource.getString( ( getImageCount() == 1 ) ? R.string.trans_014_event_req_image : R.string.trans_014_event_image );
			}

			if ( hasVideo() )
				return Resource.getString( R.string.trans_014_event_video );

			return Resource.getString( R.string.trans_014_event_unknown );
		} else {
			// For example, event_type "1130" looks up the resource "trans_002_cid_1130".
			String strRes = "trans_002_cid_" + event_type;
			return Resource.getStringResourceByName( strRes );
		}
	}
	
	private Date getJSONDate( JSONObject _json, String _key ) {
		Date d = null;
		try {
			String str = _json.getString( _key );
			// The literal text "null" is treated like an absent value; unparsable text also yields
			// null through the catch.
			if ( str != null && !str.isEmpty() && !str.equals( "null" ) )
				 d = mdfDaySlash.parse( str );
		} catch (JSONException | ParseException e) {			
		}
		return d;
	}
	
}
