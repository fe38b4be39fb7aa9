/*
 * Keeps the user's report settings in one shared instance: e-mail address, phone number, and the
 * e-mail, SMS and push report levels. The task from newCmdTask fills every field from user/report
 * and notifies listeners. The set*ReportLevel methods post a new level to the matching endpoint
 * and update the local field at once.
 */
package com.garlenex.homeportal.parser.user;

import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class UserReport extends CmdData{

	//normal variable
	private String mail_address;
	private int send_email_report = 0;
	private String mobile_phone = "";
	private int send_sms_report = 0;
	private int send_pn_report = 0;

	public static final int REPORT_NONE = 0;
	public static final int REPORT_BURGLAR = 1;
	public static final int REPORT_ALL = 3;


	private static UserReport userReport;
	
	public UserReport() {
		super();
		
	}

	public static UserReport getInstance(){

		if(userReport==null){
			synchronized (UserReport.class){
				if(userReport==null){
					userReport = new UserReport();
				}
			}
		}

		return userReport;
	}

	public void setMailAddress(String value){ mail_address = value;}

	public String getMailAddress(){
		return mail_address;
	}

	public void setSendEmailReport(String value){}

	public int getSendEmailReport(){
		return send_email_report;
	}

	/**
	 * When "+" appears anywhere, the first character is removed; a space is then put after three
	 * characters, so "+123456789" becomes "123 456789". The value must have at least three
	 * characters after that step; an empty string is stored unchanged.
	 */
	public void setMobilePhone(String value){
		mobile_phone = value;
		if(mobile_phone.length()!=0) {
			if (mobile_phone.contains("+")) {
				mobile_phone = mobile_phone.substring(1, mobile_phone.length());
			}
			// Insert a space after the first three digits
			mobile_phone = mobile_phone.substring(0, 3) + " " + mobile_phone.substring(3, mobile_phone.length());
		}
	}

	public String getMobilePhone(){
		return mobile_phone;
	}

	public void setSendSmsReport(int value){ send_sms_report = value;}

	public int getSendSmsReport(){ return send_sms_report;}

	public void setSendPnReport(int value){ send_pn_report = value;}

	public int getSendPnReport(){ return send_pn_report;}

	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new GetUserReport();
	}

	private class GetUserReport extends AsyncGetTask{
		@Override
		protected String getAPI() {
			return "user/report";
		}

		/**
		 * Any text that is not a whole number becomes 0, e.g. "3" gives 3 and "" gives 0.
		 */
		private int parseInt(String strNum){
			int nNum = 0;
			try{
				nNum = Integer.parseInt(strNum);
			}catch(NumberFormatException n){

			}
			return nNum;
		}
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if(bOK){
				try {
					JSONObject data = jsonObj.getJSONObject("data");

					mail_address = data.getString("mail_address");
					// Stored raw, without the formatting that setMobilePhone applies.
					mobile_phone = data.getString("mobile_phone");
					send_email_report = parseInt(data.getString("send_email_report"));
					send_pn_report = parseInt(data.getString("send_pn_report"));
					send_sms_report = parseInt(data.getString("send_sms_report"));

					// Listeners are notified only after all five fields parse; a missing key stops
					// partway and keeps the fields already assigned.
					notifyDataChanged();
				}catch(JSONException e){
					// Do nothing;
				}
			}
		}
	}
	

	/**
	 * Does nothing unless isCompleted() is true. The local level is set as soon as the request
	 * starts, and the empty doPostExecute leaves it unchanged whatever the server replies.
	 */
	public void setPushReportLevel(int level, OnTaskStatus listener){	
		if(isCompleted()){
			PostUserPushReport task = new PostUserPushReport();
			if(task!=null){
				task.setOnTaskStatusListener(listener);
				task.execute(String.valueOf(level));
				send_pn_report = level;
			}
		}
	}
	
	public void setSMSReportLevel(int level, OnTaskStatus listener){
		if(isCompleted()){
			PostUserSMSReport task = new PostUserSMSReport();
			if(task!=null){
				task.setOnTaskStatusListener(listener);
				task.execute(String.valueOf(level));
				send_sms_report = level;
			}
		}
	}
	
	public void setEmailReportLevel(int level, OnTaskStatus listener){
		if(isCompleted()){
			PostUserEmailReport task = new PostUserEmailReport();
			if(task!=null){
				task.setOnTaskStatusListener(listener);
				task.execute(String.valueOf(level));
				send_email_report = level;
			}
		}
	}
	
    /**
     * Push levels go under the key "level", while SMS and e-mail use "main_level"; the e-mail post
     * targets the same path that ExtraEmail reads.
     */
    private class PostUserPushReport extends AsyncPostTask{
        @Override
        protected String getAPI() {return "user/pushed";}
        @Override
        protected String[] getKeys() {
        	String[] keys = {"level"};
            return keys;
        }
        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {}
    }

    private class PostUserSMSReport extends AsyncPostTask{
        @Override
        protected String getAPI() {return "user/sms_report";}
        @Override
        protected String[] getKeys() {
        	String[] keys = {"main_level"};
            return keys;
        }
        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {}
    }
    
    private class PostUserEmailReport extends AsyncPostTask{
        @Override
        protected String getAPI() {return "user/mail_report";}
        @Override
        protected String[] getKeys() {
        	String[] keys = {"main_level"};
            return keys;
        }
        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {}
    }

}
