/*
 * Keeps one shared, in-memory list of panel events, filled from the "event/all" request and
 * refreshed when the "event/all_latest" check reports a new event time. getMoreData asks for a
 * growing page count, and each response replaces the whole list, with a day header entry put
 * before the first event of each day, then notifyDataChanged tells listeners. checkNewData, or the
 * task from newCmdTask, fetches the latest time; a changed time resets paging, reloads the list,
 * may show a new-event dialog and stores the time per user in SharedPreferences. Each of the two
 * requests is throttled to one every 2 seconds.
 */
package com.garlenex.homeportal.parser.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.data.Config;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.OnTaskStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelEvent extends CmdData{
	
	private static final String TAG = "[PanelEvent]";
	public static final String prefName = "Eventlog";
	
	private static PanelEvent panelEvent = null;
	
	/**
	 * Page count the next request asks for; it grows by 3 per accepted getMoreData call and is set
	 * to 0 on reset, so the first request after a reset sends 3.
	 */
	private int mPageNum = 3;
	/**
	 * Page count of the last response that made the list grow; resetDataNum leaves it alone, and
	 * UpdateData compares against it to find the end of the data.
	 */
	private int mListEventPageNum = 0;
	private int mPrevListSize = 0;
	private boolean mAllDataLoaded = false;
	
	private String mLastestEventTime = "";
	private long mPrevCheck = 0;
	private long mPrevGetData = 0;
	
	private SharedPreferences prefs = null;
	
	private List<Event> listEvent = new ArrayList<Event>();
	
	/**
	 * Task for one list request; its keys line up with the execute arguments in getMoreData: page
	 * count, then "1".
	 */
	private class EventGetAll extends AsyncGetTask{
		
		public EventGetAll(){

			// Binds the task to the static singleton, not to whichever instance built it.
			setCmdData(panelEvent);
		}

		@Override
		protected String getAPI(){ return "event/all"; };
		
		@Override
		protected String[] getKeys(){
			
			String[] keys = {"page_num", "is_merge"};
			return keys;
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
		
			if(bOK){
				
				try {
					JSONArray data = jsonObj.getJSONArray("data");
									
					// An empty array is ignored, so the list and paging state stay as they were; a
					// missing "data" throws and is swallowed below.
					if( data != null && data.length() > 0 ){
						
						UpdateData(data);
					}
				} catch (JSONException e) {
				}
			}
		}
	}
	
	private class EventGetAllLatest extends AsyncGetTask{

		@Override
		protected String getAPI(){ return "event/all_latest"; };
		
		@Override
		protected boolean isLoadDataCmd(){ return false; }
		
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
		
			if(bOK){
				
				try {
					JSONObject data = jsonObj.getJSONObject("data");
									
					updateLatestEventTimeByJSON(data);
				} catch (JSONException e) {
				}
			}
		}
	}
	
	public PanelEvent(){
		
		// The first getInstance call therefore needs MainPagerActivity.getInstance() to return an
		// activity.
		prefs = MainPagerActivity.getInstance().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
	}
	
	public static PanelEvent getInstance(){
		
        if (panelEvent == null) {
		
            synchronized (PanelEvent.class) { 
                if (panelEvent == null) {
                	
                	panelEvent = new PanelEvent();
                }
            } 
        } 
        return panelEvent;
	}
	
	@Override
	public void clearData(){
		listEvent.clear();
		resetDataNum();
		super.clearData();
	}
	
	public void resetDataNum(){
		mPageNum = 0;
		mAllDataLoaded = false;
		mLastestEventTime = "";
		// A list started again is fetched at once, not held back by the 2 second rule.
		mPrevGetData = 0;
	}
	
	public boolean isAllDataLoaded(){
		return mAllDataLoaded;
	}
	
	public void getMoreData(OnTaskStatus listener){
		
		long tnow = System.currentTimeMillis();
		
		// Calls within 2000 ms of the last accepted one do nothing; the time is recorded even when
		// all data is loaded, so such calls also restart the wait.
		if( tnow - mPrevGetData >= 2000 ){
		
			mPrevGetData = tnow;
			
			if( !mAllDataLoaded){
				
				mPageNum += 3;
				
				EventGetAll getEvent = new EventGetAll();
				
				if(getEvent!=null){
					getEvent.setOnTaskStatusListener(listener);
					getEvent.execute( String.valueOf(mPageNum), "1");
				}
			}
		}
	}
	
	public void checkNewData(OnTaskStatus listener){
		
		long tnow = System.currentTimeMillis();
		
		if( tnow - mPrevCheck >= 2000 ){
		
			mPrevCheck = tnow;
			
			EventGetAllLatest checkEvent = new EventGetAllLatest();
			
			if(checkEvent!=null){
				
				checkEvent.setOnTaskStatusListener(listener);
				checkEvent.execute();
			}
		}
	}
	
	private void UpdateData(JSONArray data){
		
		SimpleDateFormat dfDay = new SimpleDateFormat("yyyyMMdd");
		
		String strToday = "";
		
		// The old size is kept because the response replaces the list instead of appending; the
		// count includes day headers.
		mPrevListSize = listEvent.size();
		
		listEvent.clear();
		
		for(int i=0;i<data.length();i++){
			
			try {
				Event e = new Event(data.getJSONObject(i));
				
				// Entries with id "-1" are dropped and open no day header.
				if( e != null && !e.id.equals("-1") ){
					
					// A separator is added only when the day key differs from the previous entry's
					// key.
					String strDay = dfDay.format(e.time);
					
					if( !strToday.equals(strDay)){
						strToday = strDay;
						listEvent.add( new Event("","",e.time));
					}
					
					listEvent.add( e );
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		// The end is reached when a larger page count brought no growth: with mListEventPageNum 3,
		// mPageNum 6 and the list staying at 40 entries, mAllDataLoaded turns true and later
		// getMoreData calls send nothing. After a reset mPageNum is 3, possibly below an old
		// mListEventPageNum of 9, so the else branch runs and lowers it to 3.
		if( mPageNum > mListEventPageNum && listEvent.size() <= mPrevListSize ){
			
			//No more data
			mAllDataLoaded = true;
		}
		else{
			
			mListEventPageNum = mPageNum;
		}
		
		Log.d(TAG, "list size=" + listEvent.size());
		
		notifyDataChanged();
	}
	
	private void cookFakeEvent(){
		SimpleDateFormat simple = new SimpleDateFormat();
		simple.applyPattern("yyyy/MM/dd HH:mm:ss");
		
		String[] jpg_list1 = new String[1];
		jpg_list1[0] = "http://media-server.example:8080/121693/0408_f605_2014-11-13_114133_001.jpg";

		String[] jpg_list3 = new String[3];
		jpg_list3[0] = "http://media-server.example:8080/121714/0408_f605_2014-11-13_121607_001.jpg";
		jpg_list3[1] = "http://media-server.example:8080/121714/0408_f605_2014-11-13_121607_002.jpg";
		jpg_list3[2] = "http://media-server.example:8080/121714/0408_f605_2014-11-13_121607_003.jpg";
		
		String[] video_list = new String[1];
		video_list[0] = "http://media-server.example:8080/126868/0408_d3a2_2014-11-25_172950_001.3gp";
		
		try {
			listEvent.add( new Event("","",simple.parse("2014/11/25 00:00:00")));
			
			listEvent.add( new Event("126868", "media" , 0, "", 1, 2, simple.parse("2014/11/25 17:29:50"), simple.parse("2014/11/25 17:31:55"), null, video_list));
			
			listEvent.add( new Event("","",simple.parse("2014/11/13 00:00:00")));
			
			listEvent.add( new Event("121714", "media" , 0, "Office", 1, 1, simple.parse("2014/11/13 12:16:33"), simple.parse("2014/11/13 12:18:41"), jpg_list3, null));
			
			listEvent.add( new Event("18113001001", "1130" , 0, "Office", 1, 1, null, simple.parse("2014/11/13 12:18:19"), null, null));
			
			listEvent.add( new Event("121693", "media" , 0, "Office", 1, 1, simple.parse("2014/11/13 11:41:33"), simple.parse("2014/11/13 11:43:58"), jpg_list1, null));
			
			listEvent.add( new Event("18160200000","1383",simple.parse("2014/11/13 05:16:59")));
			listEvent.add( new Event("18160200001","1130",simple.parse("2014/11/13 03:13:00")));
			listEvent.add( new Event("","",simple.parse("2014/11/12 00:00:00")));
			listEvent.add( new Event("18160200003","1602",simple.parse("2014/11/12 15:12:00")));
			listEvent.add( new Event("18160200004","1602",simple.parse("2014/11/12 03:16:40")));
		} catch (ParseException e) {
		}
		
		mergeMediaEvent();
	}
	
	public List<Event> getEventList(){
		
		return listEvent;
	}
	
	/**
	 * Returns the live list itself for EVENT_FILTER_ALL, a new filtered list for media or alarm,
	 * and a new empty list for any other value; entries with an empty event_type pass both
	 * filters.
	 */
	public List<Event> getEventListByFilter(int filter){
		
		List<Event> eventList = new ArrayList<Event>();
		
		switch(filter){
		case Event.EVENT_FILTER_ALL:
			eventList = listEvent;
			break;
		case Event.EVENT_FILTER_MEDIA:
			
			for(int i=0;i<listEvent.size();i++){
				
				if( listEvent.get(i).hasImage() || listEvent.get(i).hasVideo() || listEvent.get(i).event_type.length()==0 ){
					eventList.add(listEvent.get(i));
				}
			}
			break;
		case Event.EVENT_FILTER_ALARM:
			
			for(int i=0;i<listEvent.size();i++){
				
				if( listEvent.get(i).isTypeAlarm() || listEvent.get(i).event_type.length()==0 ){
					eventList.add(listEvent.get(i));
				}
			}
			break;
		}
		
		return eventList;
	}
	
	/**
	 * An entry with exactly three images hands its image array to later entries of the same area
	 * and zone, and is marked for removal by negating its area. The time test is ei minus ej under
	 * 300,000 ms: ei 200,000 ms after ej passes, and ej later than ei gives a negative difference,
	 * which passes too.
	 */
	private void mergeMediaEvent(){
		
		int size = listEvent.size();
		
		for(int i=0;i<size;i++){
			
			Event ei = listEvent.get(i);
			
			if(ei.getImageCount()==3){
				
				for(int j=i+1;j<size;j++){
					
					Event ej = listEvent.get(j);
					
					if( ej.area == ei.area && ej.zone == ei.zone
							&& ei.time.getTime() - ej.time.getTime() < 5*60*1000 ){
						
						ej.jpg_list = ei.jpg_list;
						ei.area = -ei.area;
					}
				}
			}
		}
		
		// Removes marked entries from the end backwards so indices not yet visited stay valid; an
		// area of 0 stays 0 when negated, so it is never removed here.
		for(int d=size-1;d>=0;d--){
			
			if( listEvent.get(d).area < 0 ){
				
				listEvent.remove(d);
			}
		}
	}
	
	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new EventGetAllLatest();
	}
	
	public void updateLatestEventTimeByJSON(JSONObject data){
		
		try {
			
			if( data != null && data.length() > 0 ){
				
				String time = data.getString("time");
				
				// Only a non-empty time that differs from the one held in memory triggers a
				// reload.
				if( !time.equals(mLastestEventTime) && !time.isEmpty() )
				{
					resetDataNum();
					// Refetches from page_num 3; the reset lets it past the 2 second throttle.
					getMoreData(null);
	
					// Must run before saveEventLastTimeByUid, since it compares with the time
					// stored for this user; with nothing stored yet, the time is saved and no
					// dialog shows.
					shouldShowEventDlg(time);
					
					// Set after resetDataNum, which had cleared it to an empty string.
					mLastestEventTime = time;
					
					saveEventLastTimeByUid(mLastestEventTime);
				}
			}
		} catch (JSONException e) {
		}
		
	}
	
	/**
	 * Stores the time under the user id key; apply writes it in the background.
	 */
	private void saveEventLastTimeByUid(String eventTime){
	   
	   SharedPreferences.Editor editor = prefs.edit();
	   String strUid = Config.getInst().getString(Config.USER_ID);
	   
	   editor.putString(strUid, eventTime);
	   editor.apply();
	}
	
	private void shouldShowEventDlg(String time){
		
		String strUid = Config.getInst().getString(Config.USER_ID);
		String lastTime = prefs.getString(strUid, null);
	    
		if( lastTime != null && !time.equals(lastTime) ){
			MessageDialog.show(R.string.trans_001_common_new_event);
		}
	}
	
}
