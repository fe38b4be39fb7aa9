/*
 * Shows the home-automation rules as a list where each row has a rule name and an on/off toggle.
 * `GetRules` fetches "ha/rules" and stores its "data" array in `rules`, which `AutoRuleAdapter`
 * reads to build the rows. Flipping a toggle sends a new `EnableRule` PUT to "ha/rule_enable" with
 * that row's rule number and "1" or "0". `onCreateView` must create the adapter before starting
 * `GetRules`, because the task's result handler calls `notifyDataSetChanged` on it.
 */
package com.garlenex.homeportal.main.automation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPutTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoRulesFragment extends Fragment {
	private View rootView;
	private ListView listView;
	private AutoRuleAdapter autoRuleAdapter;
	/**
	 * Stays null until the first successful fetch; until then the adapter reports zero rows.
	 */
	private JSONArray rules;
	/**
	 * Shared by every row's toggle; the rule number comes from the tag that `getView` puts on the
	 * button, so unchecking the toggle tagged "3" sends no=3, enable=0.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			String no = (String)buttonView.getTag();
			String enable;
			if(isChecked)
				enable = "1";
			else
				enable = "0";
			
			// A fresh task is built for each toggle change rather than reusing one instance.
			EnableRule enableRule = new EnableRule();
			enableRule.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
			// The values are given in the same order as the key names from `getKeys`: rule number
			// first, then the enable flag.
			enableRule.execute(new String[]{no, enable});
		}
		
	};
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.auto_rules_fragment, container, false);
		listView = (ListView)rootView.findViewById(R.id.listViewrules);
		if(listView!=null){
			autoRuleAdapter = new AutoRuleAdapter();
            listView.setAdapter(autoRuleAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
										
				}
            	
            });
        }

		LinearLayout back = (LinearLayout)rootView.findViewById(R.id.layoutBack);
		if(back!=null){
			back.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					HAMainFragment.removeHAPage();
				}
				
			});
		}
		
		Button slidingButton = (Button) rootView.findViewById(R.id.slidingButton);
		slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
		
		// The rules are fetched again every time the view is created, after the adapter has been
		// attached to the list.
		GetRules getRules = new GetRules();
		getRules.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		getRules.execute();
		return rootView;		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private class GetRules extends AsyncGetTask{
		@Override
		protected String getAPI() {
			return "ha/rules";
		}
		
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if(bOK) {
				try {
					// A successful reply replaces the whole list; if "data" is missing, the
					// JSONException is swallowed and the previous list and rows stay as they were.
					rules = jsonObj.getJSONArray("data");
					autoRuleAdapter.notifyDataSetChanged();
				} catch (JSONException e) {}					
			}
		}
	}
	
	private class EnableRule extends AsyncPutTask{
		@Override
		protected String getAPI() {
			return "ha/rule_enable";
		}
		
		@Override
    	protected void doPostExecute(boolean bOK, JSONObject jsonObj){
    	}
		
		@Override
    	protected String[] getKeys(){
    		// Key names for the PUT parameters, paired in order with the values passed to
    		// `execute`.
    		String[] strParam = {"no", "enable"};
    		return strParam;
    	}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	class AutoRuleAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int count = 0;
			if(rules!=null) count = rules.length();
			return count;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and `convertView` is ignored, so no toggle ever
			// carries a listener or tag left over from another row.
			View view = inflater.inflate(R.layout.auto_rule_list_item, parent,
                false);
			JSONObject rule = null;
			try {
				 rule = rules.getJSONObject(position);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			TextView ruleName = (TextView) view.findViewById(R.id.textRuleName);
			// Stays null if reading "name" or "no" fails, and the toggle is then tagged with null.
			String no = null;
			if(ruleName!=null){
				try {
					String strRuleName = rule.getString("name");
					no = rule.getString("no");
					// With an empty name the row shows the common "rule" label followed by the
					// number, for example the label followed by "5" for rule "5".
					if(strRuleName==null || strRuleName.equals("")){
						ruleName.setText(Resource.getString(R.string.trans_001_common_rule)+no);
					} else {
						ruleName.setText(strRuleName);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			ToggleButton ruleToggle = (ToggleButton) view.findViewById(R.id.toggle_rule);
			if(ruleToggle!=null){
				try {
					// Only the first character of "cond" decides the state: '1' gives checked, '0'
					// gives unchecked, and any other character also gives checked.
					char enable = rule.getString("cond").charAt(0);
					if(enable=='1'){
						ruleToggle.setChecked(true);
					} else if(enable=='1'||enable=='0'){
						if(enable=='0') ruleToggle.setChecked(false);
					} else {
						ruleToggle.setChecked(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ruleToggle.setTag(no);
				// The listener is attached only after `setChecked`, so setting the initial state
				// here does not send an enable request.
				ruleToggle.setOnCheckedChangeListener(onCheckedChangeListener);
			}
			
			
			return view;
		}		
	}
}
