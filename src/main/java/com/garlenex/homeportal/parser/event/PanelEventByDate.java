/*
 * Keeps a singleton list of panel events for one chosen day, filled by the "event/all" request
 * with the day from setDate sent as event_date, and refreshed whenever the "event/all_latest"
 * check returns data. Each response replaces the whole list, with a header entry before each new
 * month and day, and notifyDataChanged tells listeners. Every non-empty latest-time reply resets
 * paging and reloads, even when the time is unchanged. Failed list requests started without a
 * listener report through ErrorMessage. The "Eventlog" preferences and per-user key are the same
 * as PanelEvent's, so the stored last event time and the new-event dialog check are shared between
 * the two.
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
import com.garlenex.homeportal.main.data.ErrorMessage;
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

public class PanelEventByDate extends CmdData{
	
	private static final String TAG = "[PanelEventByDate]";
	
	private static PanelEventByDate panelEvent = null;
	public static final String prefName = "Eventlog";
	
	/**
	 * Page count asked for next; grows by 3 per accepted request and goes to 0 on reset, so a
	 * reloaded day starts at 3.
	 */
	private int mPageNum = 3;
	private int mListEventPageNum = 0;
	private int mPrevListSize = 0;
	private boolean mAllDataLoaded = false;
	
	private String mLastestEventTime = "";
	private long mPrevCheck = 0;
	private long mPrevGetData = 0;
	/**
	 * Day sent as event_date, read by every getMoreData call.
	 */
	private String mDate;
	
	private SharedPreferences prefs = null;
	
	/**
	 * Used by getMoreData when no listener is given, as in the reload from
	 * updateLatestEventTimeByJSON, so a failure shows its message.
	 */
	private OnTaskStatus mLoadEventListener = new OnTaskStatus(){

		@Override
		public void onTaskStart() { }

		@Override
		public void onTaskCompleted(boolean bOK, int ret, String msg) {
			if( !bOK ){
				
				ErrorMessage.show(msg);
			}
		}
	};
	
	private List<Event> listEvent = new ArrayList<Event>();
	
	private class EventGetAll extends AsyncGetTask{
		
		public EventGetAll(){

			// Binds the task to the static singleton rather than the instance that built it.
			setCmdData(panelEvent);
		}

		@Override
		protected String getAPI(){ return "event/all"; };
		
		@Override
		protected String[] getKeys(){
			
			// The third key takes mDate, the third execute argument in getMoreData.
			String[] keys = {"page_num", "is_merge", "event_date"};
			return keys;
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
		
			if(bOK){
				
				try {
					JSONArray data = jsonObj.getJSONArray("data");
									
					// An empty array empties the list: the chosen day has no events.
					if( data != null ){
						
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
	
	public PanelEventByDate(){
		
		prefs = MainPagerActivity.getInstance().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
	}
	
	public static PanelEventByDate getInstance(){
		
        if (panelEvent == null) {
		
            synchronized (PanelEventByDate.class) { 
                if (panelEvent == null) {
                	
                	panelEvent = new PanelEventByDate();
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
		
		// Calls within 2000 ms of the last accepted one are ignored; the time is recorded even
		// once all data is loaded.
		if( tnow - mPrevGetData >= 2000 ){
		
			mPrevGetData = tnow;
			
			if( !mAllDataLoaded){
				
				mPageNum += 3;
				
				EventGetAll getEvent = new EventGetAll();
				
				if(getEvent!=null){
					getEvent.setOnTaskStatusListener(listener==null? mLoadEventListener:listener);
					getEvent.execute( String.valueOf(mPageNum), "1", mDate );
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
		
		// Headers are keyed by month and day only, so adjacent entries with the same month and day
		// in different years share one header.
		SimpleDateFormat dfDay = new SimpleDateFormat("MMdd");
		
		String strToday = "";
		
		// Kept because the response replaces the list; the count includes day headers.
		mPrevListSize = listEvent.size();
		
		listEvent.clear();
		
		for(int i=0;i<data.length();i++){
			
			try {
				Event e = new Event(data.getJSONObject(i));
				
				if( e != null && !e.id.equals("-1") ){
					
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
		
		// With mListEventPageNum 3 and mPageNum 6, a reply leaving the list at 12 entries marks
		// the end. Right after a reset an empty day does too: mPageNum 3 exceeds an initial 0, and
		// 0 entries is not more than 0.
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
	 * Folds each three-image entry into later entries of the same area and zone whose time is less
	 * than 300,000 ms before it, copying its image array to them and negating its own area to mark
	 * it; a later ej gives a negative difference and also matches.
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
		
		// Backwards removal keeps lower indices valid; an area of 0 cannot be marked by negation.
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
				
				// No comparison with the held time here, so each latest check with data reloads
				// the chosen day.
				resetDataNum();
				// With no listener passed, failures go through mLoadEventListener. The reset lets
				// this call past the 2 second throttle.
				getMoreData(null);

				// Runs before the save so it compares with the stored time under the key
				// PanelEvent also writes.
				shouldShowEventDlg(time);
				
				mLastestEventTime = time;
				
				saveEventLastTimeByUid(mLastestEventTime);
			}
		} catch (JSONException e) {
		}
		
	}
	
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

	/**
	 * Only stores the day; the next accepted getMoreData sends it, continuing from the current
	 * page count unless resetDataNum or clearData ran first.
	 */
	public void setDate(String strDate) {
		mDate = strDate;
	}
}
