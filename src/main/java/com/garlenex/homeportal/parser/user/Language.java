/*
 * Holds the user's display language in one shared instance. It is read as the data string from
 * user/language and normalised by setUserLanguage before listeners are notified.
 */
package com.garlenex.homeportal.parser.user;

import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Language extends CmdData {

	//normal variable
	private String userLanguage;

	private static Language language;

	public Language() {
		super();
	}

	public static Language getInstance(){

		if(language==null){
			synchronized (Language.class){
				if(language==null){
					language = new Language();
				}
			}
		}

		return language;
	}

	/**
	 * The value must not be null. Case does not matter, so "EN-US" becomes "English"; any other
	 * code is stored unchanged, e.g. "fr-fr".
	 */
	public void setUserLanguage(String value){
		userLanguage = value;
		
		// Map locale codes to language names
		if (userLanguage.toLowerCase().equals("en-us")){
			userLanguage = "English";
		}
		else if (userLanguage.toLowerCase().equals("zh-tw")){
			userLanguage = "Chinese";
		}
	}

	public String getUserLanguage(){
		return userLanguage;
	}

	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new LanguageTask();
	}

	private class LanguageTask extends AsyncGetTask{
		@Override
		protected String getAPI() {
			return "user/language";
		}
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if(bOK){
				try {

					setUserLanguage(jsonObj.getString("data"));
					notifyDataChanged();

				}catch(JSONException e){
					// Do nothing;
				}
			}
		}
	}

}
