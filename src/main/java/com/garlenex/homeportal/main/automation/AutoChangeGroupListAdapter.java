/*
 * Lists every group from the Group singleton as a row with an image, a name and a radio button,
 * and remembers which single row the user picked. The row count and row contents are read from
 * Group by position. Clicking a row's radio stores that position and redraws the list, so only
 * that row shows as checked. The caller reads the choice through getSelectPos. When a group has no
 * cached image, the row starts a download from the group's image URL.
 */
package com.garlenex.homeportal.main.automation;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.group.Group;

public class AutoChangeGroupListAdapter extends BaseAdapter{

	private LayoutInflater myInflater;
	/**
	 * -1 means no row has been chosen, and getSelectPos returns it until a radio is clicked.
	 */
	private int selectPos = -1;
	
	public AutoChangeGroupListAdapter(Context ctxt) {
		super();
		myInflater = LayoutInflater.from(ctxt);
	}
	
    @Override
    public int getCount() {
    	return Group.getInstance().getGroupNumber();
    }

	@Override
	public Object getItem(int position) {
		// There is no item object; rows read their data from Group directly by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows reuse convertView, so each child below is refilled for the new position.
		if(convertView == null){
			convertView = myInflater.inflate(R.layout.auto_change_group_list_item, parent, false);
		}
	    ImageView groupLogo =  (ImageView)convertView.findViewById(R.id.imageIcon);
	    if(groupLogo!= null) {
		    Bitmap imgGroup = Group.getInstance().getGroupImage(position);
		    // A cached bitmap is shown at once. Otherwise AutoGroupsFragment.DownloadImageTask is
		    // given this ImageView to fill from the group's image URL.
		    if(imgGroup!=null)
	    		groupLogo.setImageBitmap(imgGroup);
		    else
		    	new AutoGroupsFragment.DownloadImageTask(groupLogo).execute(Group.getInstance().getGroupImageURL(position));
	    }
	    TextView groupName=(TextView)convertView.findViewById(R.id.textGroupName);
	    if(groupName != null)
	    	groupName.setText(Group.getInstance().getGroupName(position));
 	    
        RadioButton selGroup = (RadioButton) convertView.findViewById(R.id.sel_group);
        if (selGroup != null) {
        	// The checked state is set both ways because a recycled row may still carry another
        	// row's check.
        	if (position == selectPos)
             	selGroup.setChecked(true);
        	else
        		selGroup.setChecked(false);
        	// The tag carries the row position into the click handler, since this button may later
        	// be reused for another position.
        	selGroup.setTag(position);
        	selGroup.setOnClickListener(new View.OnClickListener() {         
             	public void onClick(View v) {   
             		selectPos = (Integer)v.getTag();    
             		// Redrawing unchecks the previously chosen row, because every row compares its
             		// position with selectPos.
             		notifyDataSetChanged();
           }});
        }

		return convertView;
	}	
	
	public int getSelectPos() {
		return selectPos;
	}

}
