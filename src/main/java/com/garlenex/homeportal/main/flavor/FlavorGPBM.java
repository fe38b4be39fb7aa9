/*
 * Restyles the login screen for this flavor. It hides the second title, gives the page a fixed
 * opaque background color and switches the login button to a white drawable with black text,
 * skipping any view the layout lacks.
 */
package com.garlenex.homeportal.main.flavor;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.login.LoginMainFragment;

public class FlavorGPBM extends FlavorBase {

	@Override
	public void onPost_LoginMainFragment_onCreateView(LoginMainFragment fragment, View view) {
		// Runs after the base setup, so these changes win over it.
		super.onPost_LoginMainFragment_onCreateView(fragment ,view);

		final TextView textLogin2 = (TextView) view.findViewById(R.id.textViewLoginTitle2);
		if ( textLogin2 != null )
			textLogin2.setVisibility(View.GONE);				

		final View loginPage = view.findViewById(R.id.login_page);
		if ( loginPage != null )
			loginPage.setBackgroundColor(0xFFC8001C);

		final Button btnLogin = (Button) view.findViewById(R.id.btn_login);
		if ( btnLogin != null ) {
			btnLogin.setBackgroundResource(R.drawable.login_btn_w);
			btnLogin.setTextColor(Color.BLACK);
		}

	}

}
