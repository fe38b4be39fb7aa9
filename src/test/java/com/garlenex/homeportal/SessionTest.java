package com.garlenex.homeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.garlenex.homeportal.main.MainPagerActivity;

import org.junit.Test;

/** The start, and the session with the portal server: log in, connect, home page, log out. */
public class SessionTest extends AppTestBase {

	@Test
	public void startShowsTheLoginPage() {
		launch();
		assertTrue(view(R.id.edit_account) instanceof EditText);
		assertTrue(view(R.id.edit_password) instanceof EditText);
		view(R.id.toggle_remember_me);
		view(R.id.btn_login);
		view(R.id.textViewForgotPassword);
		assertEquals("1.8.20.bp", ((TextView) view(R.id.textViewVer)).getText().toString());
	}

	@Test
	public void loginConnectsToTheHomePage() {
		loginHome();
		assertEquals(MainPagerActivity.HOME_PAGE, MainPagerActivity.getCurrentPage());
	}
}
