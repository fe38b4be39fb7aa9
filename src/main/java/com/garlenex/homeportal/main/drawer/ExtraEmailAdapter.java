/*
 * Supplies rows for a ListView of the extra e-mail addresses held in the ExtraEmail singleton. The
 * count is the size of that list, and each row shows the address at its position.
 */
package com.garlenex.homeportal.main.drawer;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.user.ExtraEmail;

public class ExtraEmailAdapter extends BaseAdapter {
    private static LayoutInflater mInflater = null;
    private LoginToken loginToken = LoginToken.getInstance();
    private ExtraEmail extraEmail = ExtraEmail.getInstance();
    
    private ImageView imageUpdateInfo;
    private ImageView personalImage;
    private TextView title;
    private TextView content;
    private ImageView backImage;
    private FragmentActivity mFragmentActivity;

	/**
	 * The inflater goes into a static field, so the most recently constructed adapter sets it for
	 * every instance.
	 */
	public ExtraEmailAdapter(LayoutInflater inflater)
	{
		mInflater = inflater;
	}
		
	@Override
	public int getCount() {
		return extraEmail.getExtraMail().size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A new row is inflated on every call and convertView is not used. The text is read from
		// the live list, so notifyDataSetChanged shows any changes.
		View view = mInflater.inflate(R.layout.extra_email_list, null);
		
		TextView extra_email_content = (TextView)view.findViewById(R.id.extra_email_content);
		extra_email_content.setText(extraEmail.getExtraMail().get(position));
		
		return view;
	}
}
