package com.garlenex.homeportal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garlenex.homeportal.main.MainPagerActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): the server stand-in, the app on its login page and a picture of
 * it; with -Dstart.account and -Dstart.password it logs in and pictures the home page too.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws IOException {
		launch();
		picture("target/screen-login.png");
		String account = System.getProperty("start.account");
		if (account != null) {
			submitLogin(account, System.getProperty("start.password", ""));
			waitFor("the home page", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.HOME_PAGE);
			advance(1000);
			picture("target/screen-home.png");
		}
	}

	private void picture(String path) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(path))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + path);
	}
}
