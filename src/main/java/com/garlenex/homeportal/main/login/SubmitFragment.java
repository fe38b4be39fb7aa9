/*
 * Inflates the submit view and wires its back button to collapse the sliding panel of the login
 * page that hosts it. The login page is looked up once, when the view is created, from the
 * activity's current page; if that lookup fails, the button does nothing.
 */
package com.garlenex.homeportal.main.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

public class SubmitFragment extends Fragment
{
	private View viewSubmit = null;
    private LoginMainFragment pageLogin = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		viewSubmit = inflater.inflate(R.layout.login_submit_fragment, container, false);

        try
        {
            // Any exception here, such as the current page not being a LoginMainFragment, is
            // swallowed and leaves pageLogin null.
            pageLogin = (LoginMainFragment)((MainPagerActivity)getActivity()).getCurrentFragment();
        }
        catch (Exception e)
        {

        }

        initBackButton();

		return viewSubmit;
	}

    private void initBackButton()
    {
        Button btnBackLogin = (Button) viewSubmit.findViewById(R.id.btn_back_login);
        if(btnBackLogin!=null)
        {
            btnBackLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // pageLogin is null when the lookup in onCreateView failed, so the tap is then
                    // ignored.
                    if (pageLogin != null)
                    {
                        SlidingUpPanelLayout layoutSliding = pageLogin.getSlidingPanel();
                        if (layoutSliding != null) {
                            layoutSliding.setPanelState(PanelState.COLLAPSED);
                        }
                    }
                }
            });
        }
    }
}
