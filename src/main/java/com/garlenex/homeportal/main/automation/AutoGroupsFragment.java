/*
 * Lists the groups held by the Group singleton and lets the user add, delete or open them. The
 * plus button opens an add dialog while fewer than five groups exist. The minus button first
 * switches into delete mode, where each row shows a checkbox that records its group ID in
 * groupIdList by position; a second tap asks for confirmation and passes the chosen IDs to Group
 * as one comma-joined string. Group calls back through a listener registered under the class's
 * simple name to redraw the rows and stop the loading indicator, and onDestroyView removes that
 * listener. Tapping a row swaps in a detail fragment given the row's position.
 */
package com.garlenex.homeportal.main.automation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.LoadingDialog;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.data.ImageLoadTask;
import com.garlenex.homeportal.main.data.OnDataChangeListener;
import com.garlenex.homeportal.main.group.Group;

import java.util.ArrayList;

public class AutoGroupsFragment extends Fragment {
	private static final String TAG = "AutoGroupsFragment";
	private View rootView = null;
	private LoadingDialog mLoadingDlg = null;
	
	private ListView listView = null;
	private AutoGroupAdapter autoGroupAdapter =null;
	private ImageView imgPlus = null;
	private ImageView imgMinus = null;
	private AlertDialog addGroupDialog = null;
	private AlertDialog deleteGroupDialog = null;
	private EditText editAddGroup = null;
	/**
	 * True while rows show delete checkboxes; the minus button, the back button, the adapter and
	 * the confirm dialog all read or reset it.
	 */
	private boolean isDelete = false;
	/**
	 * One slot per list position: a slot holds the group ID while that row is checked, and null
	 * otherwise.
	 */
	private ArrayList<String> groupIdList = new ArrayList<String>(5);
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.auto_groups_fragment, container, false);
		
		imgPlus = (ImageView) rootView.findViewById(R.id.group_plus);
		if(imgPlus != null){
			imgPlus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Five is the cap on groups; at five or more a message is shown instead of the
					// dialog.
					if(Group.getInstance().getGroupNumber() < 5){
						showAddGroupDialog();
					}else{
						MessageDialog.show(R.string.trans_020_group_add_limitation);
					}
				}
			});
		}
		
		imgMinus = (ImageView) rootView.findViewById(R.id.group_minus);
		if(imgMinus != null){
			imgMinus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// First tap: fill all five slots with null so no earlier choices carry over,
					// then redraw the rows with checkboxes, turn the icon into a trash can and
					// hide the plus button.
					if(!isDelete){
						groupIdList.clear();
						for(int i = 0; i < 5; i++){
							groupIdList.add(null);
						}
						isDelete = true;
						autoGroupAdapter.notifyDataSetChanged();
						imgMinus.setImageResource(R.drawable.icon_trashcan);
						imgPlus.setVisibility(View.INVISIBLE);
					}else{
						// Second tap: this local flag, not the field, records whether any slot is
						// set; with nothing checked the tap does nothing and delete mode stays on.
						boolean isDelete = false;
						for(int i = 0; i < groupIdList.size(); i++){
							if(groupIdList.get(i) != null){
								isDelete = true;
							}
						}
						if(isDelete){
							showDeleteGroupDialog();
						}
					}
				}
				
			});
		}
		listView = (ListView) rootView.findViewById(R.id.groups_lv);
		if(listView != null){
			autoGroupAdapter = new AutoGroupAdapter();
			listView.setAdapter(autoGroupAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The detail fragment reads the row as "position", the same key the scenes
					// back button uses when it returns to a group.
					Bundle data = new Bundle();
					data.putInt("position", position);
					
					AutoGroupDetailFragment autoGroupDetailFragment = new AutoGroupDetailFragment();
					autoGroupDetailFragment.setArguments(data);
					FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
					mFragmentManager.beginTransaction().replace(R.id.realtabcontent, autoGroupDetailFragment, "automation_sub1").commit();
					
				}});
		}
		
		mLoadingDlg = new LoadingDialog(rootView, R.id.autoLoading, R.id.imgLoading, R.id.textStatus, TAG);
		
		//Show loading dialog
		if(mLoadingDlg != null && !Group.getInstance().isDataLoaded()){
			mLoadingDlg.startLoading();
		}
		
		// The key is the same one onDestroyView removes; each data change redraws the rows and
		// stops the indicator if it is running.
		Group.getInstance().setOnDataChangeListener(AutoGroupsFragment.this.getClass().getSimpleName(), new OnDataChangeListener(){

			@Override
			public void onDataChanged() {
				if(autoGroupAdapter != null){
					autoGroupAdapter.notifyDataSetChanged();
				}
				
				if(mLoadingDlg != null && mLoadingDlg.isLoading())
					mLoadingDlg.stopLoading();
			}});
		
		LinearLayout back = (LinearLayout) rootView.findViewById(R.id.layoutBack);
		if(back != null){
			back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// In delete mode back only leaves the mode and restores both icons, and
					// groupIdList keeps its slots until the next entry clears them; outside delete
					// mode the page itself is removed.
					if(isDelete){
						isDelete = false;
						autoGroupAdapter.notifyDataSetChanged();
						imgMinus.setImageResource(R.drawable.icon_group_delete);
						imgPlus.setVisibility(View.VISIBLE);
					}else{
						HAMainFragment.removeHAPage();
					}
				}
			});
		}
		
		Button slidingButton = (Button) rootView.findViewById(R.id.slidingButton);
		slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The data listener holds this view; the next onCreateView registers it again.
		Group.getInstance().removeOnDataChangeListener(getClass().getSimpleName());
	}
	/**
	 * The dialog is built on first use and reused. OK adds a group named by the field text, and
	 * cancel does nothing. The text field is looked up only after the first show, so it is cleared
	 * before later reuses.
	 */
	private void showAddGroupDialog(){
		if(addGroupDialog == null){
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View convertView = inflater.inflate(R.layout.add_group_dialog, null);
			if(addGroupDialog != null && addGroupDialog.isShowing()){
				addGroupDialog.cancel();
			}
			addGroupDialog = new AlertDialog.Builder(getActivity())
				.setPositiveButton(getActivity().getResources().getString(R.string.trans_001_common_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty name is ignored and no group is added.
						if(editAddGroup != null && !editAddGroup.getText().toString().equals("")){
							Group.getInstance().addGroup(editAddGroup.getText().toString());
						}
					}
				})
				.setNegativeButton(getActivity().getResources().getString(R.string.trans_001_common_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setView(convertView).create();
			 
			addGroupDialog.show();
			if(editAddGroup != null){
				editAddGroup.setText("");
			}
			editAddGroup = (EditText) convertView.findViewById(R.id.edit_add_group);
		}else{
			addGroupDialog.show();
			if(editAddGroup != null){
				editAddGroup.setText("");
			}
		}
	}
	/**
	 * Built on first use and reused. OK leaves delete mode, restores the icons and sends the
	 * checked IDs to Group; cancel keeps delete mode and the selections.
	 */
	private void showDeleteGroupDialog(){
		if(deleteGroupDialog == null){
			
			if(deleteGroupDialog != null && deleteGroupDialog.isShowing()){
				deleteGroupDialog.cancel();
			}
			deleteGroupDialog = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.trans_020_group_delete_des)
				.setPositiveButton(getActivity().getResources().getString(R.string.trans_001_common_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A comma follows each set slot except the last index; with slots ["a",
						// null, null, null, "b"] the loop gives "a," and then "a,b".
						String ids = "";
						isDelete = false;
						imgMinus.setImageResource(R.drawable.icon_group_delete);
						imgPlus.setVisibility(View.VISIBLE);
						for(int i = 0; i < groupIdList.size(); i++){
							if(groupIdList.get(i) != null) {
								ids += groupIdList.get(i);
								if(i != groupIdList.size() - 1)
									ids += ",";
							}
						}
						Group.getInstance().deleteGroup(ids);
						
						isDelete = false;
						imgMinus.setImageResource(R.drawable.icon_group_delete);
						imgPlus.setVisibility(View.VISIBLE);
					}
				})
				.setNegativeButton(getActivity().getResources().getString(R.string.trans_001_common_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
			 
			deleteGroupDialog.show();
		}else{
			deleteGroupDialog.show();
		}
	}
	/**
	 * Shared by every checkbox row: it reads the row position from the tag set in getView and
	 * stores or clears that position's group ID.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			if(isChecked){
				groupIdList.set(position, Group.getInstance().getGroupID(position));
			}else{
				groupIdList.set(position, null);
			}
		}
	};
	/**
	 * Downloads a bitmap from the first URL given and sets it on the image view; a null result
	 * leaves the view unchanged.
	 */
	static public class DownloadImageTask extends ImageLoadTask {
		private ImageView mImageView = null;
		
		public DownloadImageTask(ImageView imageView) {
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        return downloadBitmap(urldisplay);
	    }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
	    protected void onPostExecute(Bitmap result) {
	    	if(result != null){
	    		mImageView.setImageBitmap(result);
	    	}
	    }
	}
	/**
	 * The row count comes straight from Group; getItem and getItemId return placeholders because
	 * the click handler uses only the position.
	 */
	class AutoGroupAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return Group.getInstance().getGroupNumber();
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
			// Each call inflates a new row instead of reusing convertView, so every row gets a
			// fresh checkbox with no listener left over.
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.auto_group_list_item, parent, false);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.imageIcon);	
			
			if(imageView != null){
				// A bitmap Group already holds is shown directly; otherwise a task downloads the
				// image from this row's URL.
				Bitmap imgGroup = Group.getInstance().getGroupImage(position);
				if(imgGroup != null){
					imageView.setImageBitmap(imgGroup);
				}else{
					DownloadImageTask imageTask = new DownloadImageTask(imageView);
					imageTask.execute(Group.getInstance().getGroupImageURL(position));
				}
			}
			
			TextView groupName = (TextView) view.findViewById(R.id.textGroupName);
			if(groupName != null)
				groupName.setText(Group.getInstance().getGroupName(position));
			
			CheckBox delChk = (CheckBox) view.findViewById(R.id.del_chk);
			if(delChk != null){
				// Checkboxes are tagged and listened to only in delete mode, checked as groupIdList
				// holds them; otherwise they are hidden.
				if(isDelete){
					delChk.setChecked(groupIdList.get(position) != null);
					delChk.setTag(position);
					delChk.setOnCheckedChangeListener(onCheckedChangeListener);
				}else{
					delChk.setVisibility(View.GONE);
				}
			}
			return view;
		}
		
	}
	
}
