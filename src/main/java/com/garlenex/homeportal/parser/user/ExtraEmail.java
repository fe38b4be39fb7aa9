/*
 * Keeps the list of report e-mail addresses in one shared instance, filled from user/mail_report
 * by the task that newCmdTask returns. Each fetch empties both lists and rebuilds them from the
 * reply's data array, so index i in both lists refers to the same entry.
 */
package com.garlenex.homeportal.parser.user;

import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraEmail extends CmdData{

	private String mac;
	private String mail_address;
	private String send_email_report;
	private String is_dealer;
	
	private static ExtraEmail extraEmail;
	/**
	 * One map per entry, with the keys mac, mail_address, send_email_report and is_dealer; the
	 * getters hand out these live lists.
	 */
	private List<Map<String,String>> extraEmailInfo =  new ArrayList<Map<String, String>>();
	private List<String> extraMailList =  new ArrayList<String>();
	
	public ExtraEmail() {
		super();
	}

	public static ExtraEmail getInstance(){

		if(extraEmail==null){
			synchronized (ExtraEmail.class){
				if(extraEmail==null){
					extraEmail = new ExtraEmail();
				}
			}
		}

		return extraEmail;
	}
	
	/**
	 * Empties both lists before the base class clears its own state.
	 */
	@Override
	public void clearData() {
		extraMailList.clear();
		extraEmailInfo.clear();
		super.clearData();

	}

	public void setExtraEmailInfo(String _mac,String _mail_address,String _send_email_report,String _is_dealer){
		Map<String,String> extraInfo = new HashMap<String, String>();
		extraInfo.put("mac", _mac);
		extraInfo.put("mail_address", _mail_address);
		extraInfo.put("send_email_report", _send_email_report);
		extraInfo.put("is_dealer", _is_dealer);
		// Records are appended; each fetch starts both lists afresh.
		extraEmailInfo.add(extraInfo);
	}
	
	public void setExtraEmail(String _mail_address){ extraMailList.add(_mail_address);}
	public List<String> getExtraMail(){
		return extraMailList;
	}
	
	public List<Map<String,String>> getExtraEmailInfo(){
		return extraEmailInfo;
	}
	
	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new EmailReport();
	}
	
	private class EmailReport extends AsyncGetTask{
		@Override
		protected String getAPI() {
			return "user/mail_report";
		}
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if(bOK){
				try {
				    JSONArray ja = jsonObj.getJSONArray("data");
				    extraEmailInfo.clear();
				    extraMailList.clear();

					for (int i=0;i< ja.length();i++){
						// All four values are read before the call, so an entry missing a key is
						// added to neither list. The JSONException then ends the loop and keeps
						// only the earlier entries. toString turns numbers into text, e.g. 1
						// becomes "1".
						setExtraEmailInfo(
								ja.getJSONObject(i).get("mac").toString(),
								ja.getJSONObject(i).get("mail_address").toString(),
								ja.getJSONObject(i).get("send_email_report").toString(),
								ja.getJSONObject(i).get("is_dealer").toString());

						setExtraEmail(ja.getJSONObject(i).get("mail_address").toString());
					}
				}catch(JSONException e){
				}
			}
		}
	}
}
