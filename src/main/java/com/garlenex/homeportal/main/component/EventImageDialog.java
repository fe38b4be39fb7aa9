/*
 * Shows a list of bitmaps in an overlay that is part of MainPagerActivity's layout. show turns the
 * image container 270 degrees with its width and height swapped, and dismiss puts back the size
 * and translation that show saved. The previous and next buttons move mIndex through the list and
 * update an "n-total" page label. Call setImgs before show. A tap on the image dismisses the
 * overlay, and taps elsewhere on the overlay are swallowed.
 */
package com.garlenex.homeportal.main.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;

import java.util.ArrayList;

public class EventImageDialog {
	/**
	 * Read when the object is built, so an instance must be created while MainPagerActivity's
	 * current instance exists. All the views are looked up from it in initDialog.
	 */
	Activity mActivity = MainPagerActivity.getInstance();
	ArrayList<Bitmap> mImgs = null;
	View mLayout = null;
	RelativeLayout mImgDetail = null;
	ImageView mImgView = null;
	Button btnPre = null;
	Button btnNext = null;
	int mIndex = 0;
	float oriTransY = 0f;
	int oriWidth = 0;
	int oriHeight = 0;
	boolean isShow = false;
	TextView textPage = null;

	public EventImageDialog() {
		initDialog();
	}

	public void setImgs(ArrayList<Bitmap> mImgs) {
		this.mImgs = mImgs;
	}

	private void initDialog() {
		mLayout = mActivity.findViewById(R.id.event_detail_img);
		if (mLayout != null) {
			mLayout.setVisibility(View.INVISIBLE);
			// swallow clicks so they don't reach the views underneath
			mLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		}
		mImgDetail = (RelativeLayout) mActivity
				.findViewById(R.id.layout_event_img);
		mImgView = (ImageView) mActivity.findViewById(R.id.event_img);
		if (mImgView != null) {
			mImgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EventImageDialog.this.dismiss();
				}
			});
		}
		btnPre = (Button) mActivity.findViewById(R.id.btn_bottom);
		if (btnPre != null) {
			btnPre.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stops at the first image. A null entry keeps the previous bitmap on screen
					// but still moves the page label.
					if (mImgs != null && mIndex > 0) {
						mIndex--;
						if (mImgs.get(mIndex) != null) {
							mImgView.setImageBitmap(mImgs.get(mIndex));
						}
						if (textPage != null) {
							textPage.setText((mIndex + 1) + "-" + mImgs.size());
						}
					}
				}
			});
		}
		btnNext = (Button) mActivity.findViewById(R.id.btn_top);
		if (btnNext != null) {
			btnNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stops at the last image, size() - 1.
					if (mImgs != null && mIndex < (mImgs.size() - 1)) {
						mIndex++;
						if (mImgs.get(mIndex) != null) {
							mImgView.setImageBitmap(mImgs.get(mIndex));
						}
						if (textPage != null) {
							textPage.setText((mIndex + 1) + "-" + mImgs.size());
						}
					}
				}
			});
		}
		textPage = (TextView) mActivity.findViewById(R.id.image_page);
	}

	public void show() {
		isShow = true;
		if (mImgDetail != null) {
			oriWidth = mImgDetail.getWidth();
			oriHeight = mImgDetail.getHeight();
			oriTransY = mImgDetail.getTranslationY();
			mImgDetail.setRotation(270f);
			// Integer math. For a 1080x1920 container the shift is (1920 - 1080) / 2 = 420, and
			// the params become width 1920 and height 1080.
			mImgDetail.setTranslationY((oriHeight - oriWidth) / 2);
			ViewGroup.LayoutParams lp = mImgDetail
					.getLayoutParams();
			lp.height = oriWidth;
			lp.width = oriHeight;
			mImgDetail.requestLayout();
		}
		mLayout.setVisibility(View.VISIBLE);

		if (mImgs != null) {
			// Always starts from the first image. The label uses mIndex, which dismiss resets to
			// 0, so the two agree.
			mImgView.setImageBitmap(mImgs.get(0));
			if (textPage != null) {
				textPage.setText((mIndex + 1) + "-" + mImgs.size());
			}
		} else {
			mImgView.setImageBitmap(null);
		}

	}

	public void dismiss() {
		// Without a prior show there are no saved sizes to restore.
		if (isShow == false) {
			return;
		}
		mImgDetail.setRotation(0f);
		mImgDetail.setTranslationY(oriTransY);
		ViewGroup.LayoutParams lp = mImgDetail.getLayoutParams();
		lp.width = oriWidth;
		lp.height = oriHeight;
		mImgDetail.requestLayout();

		mLayout.setVisibility(View.INVISIBLE);
		mImgView.setImageBitmap(null);
		// Resets the page so the next show starts from image one.
		mIndex = 0;
	}

}
