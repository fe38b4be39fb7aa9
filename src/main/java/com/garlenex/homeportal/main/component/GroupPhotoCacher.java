/*
 * Scales bitmaps so that their longer side is 1080 pixels, and saves them as JPEG files in the
 * app's files directory. Each file name is derived from the image url, so the same url always maps
 * to the same file.
 */
package com.garlenex.homeportal.main.component;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GroupPhotoCacher {

	public static int MAX_GROUP_IMAGE_WIDTH_PIXEL = 1080;
	public static int MAX_GROUP_IMAGE_HEIGHT_PIXEL = 1080;

	public static Bitmap scaleBitmap(Bitmap bm) {
		int orginalW = bm.getWidth();
		int orginalH = bm.getHeight();
		Bitmap scaleBM = null;

		// Portrait images fit the height, so 2000x4000 becomes 540x1080. Square and landscape
		// images fit the width, so 3000x2000 becomes 1080x720. Smaller images are enlarged the
		// same way.
		if (orginalW < orginalH) {
			int newImgWidth = (int) (orginalW * 1f * MAX_GROUP_IMAGE_HEIGHT_PIXEL / orginalH);
			int newImgHeight = MAX_GROUP_IMAGE_HEIGHT_PIXEL;
			scaleBM = Bitmap.createScaledBitmap(bm, newImgWidth, newImgHeight,
					true);
		} else {
			int newImgWidth = MAX_GROUP_IMAGE_WIDTH_PIXEL;
			int newImgHeight = (int) (orginalH * 1f * MAX_GROUP_IMAGE_WIDTH_PIXEL / orginalW);
			scaleBM = Bitmap.createScaledBitmap(bm, newImgWidth, newImgHeight,
					true);
		}

		return scaleBM;
	}

	/**
	 * Maps a url ending in .../:user_id/:id.jpg?_t=:version to a file path
	 * in the app's files directory.
	 */
	public static String getCachedFilePath(Context context, String url) {
		String path = null;
		// For "photos/42/7.jpg?_t=3" this gives "<filesDir>/42-7_3.jpg". It returns null unless
		// ".jpg?_t=" occurs exactly once and at least one "/" precedes it.
		String[] urlElements = url.split("\\.jpg\\?_t=");
		if (urlElements != null && urlElements.length == 2) {
			String ver = urlElements[1];
			urlElements = urlElements[0].split("/");
			if (urlElements.length >= 2) {
				String id = urlElements[urlElements.length - 1];
				String userID = urlElements[urlElements.length - 2];
				path = context.getFilesDir() + "/" + userID + "-" + id + "_"
						+ ver + ".jpg";
			}
		}
		return path;
	}

	public static void storeImage(Context context, Bitmap image, String url) {
		String pictureFile = getCachedFilePath(context, url);

		// An url that doesn't match the expected form saves nothing and reports nothing.
		if (pictureFile != null) {
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				// JPEG at quality 90, whatever the source format.
				image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	private static ArrayList<File> getFilesInDirectory(File dir) {
		ArrayList<File> fileList = new ArrayList<File>();

		// Only direct entries are listed; subdirectories are skipped, not searched.
		for (File f : dir.listFiles()) {
			if (!f.isDirectory())
				fileList.add(f);
		}
		return fileList;
	}
}
