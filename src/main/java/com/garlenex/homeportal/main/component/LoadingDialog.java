/*
 * Drives a loading overlay built from an included layout, found through either an activity or a
 * parent view. startLoading sets the text, shows the overlay and starts a rotate animation on its
 * image. stopLoading hides the overlay, resets its background to black at 0.4 alpha and cancels
 * the animation. Views are not cached: every call looks them up again through findViewById, which
 * finds the include root first. initDialog hides the overlay and makes it swallow clicks.
 */
package com.garlenex.homeportal.main.component;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.data.Resource;

public class LoadingDialog {
    private static final String TAG = "[LOADING]";

    private Activity mActivity = null;
    private View mView = null;

    private final float DEFAULT_BACKGROUND_ALPHA = 0.4f;
    private boolean mIsLoading = false;
    private int mIncludeID;
    private int mImageID;
    private int mTextID;
    private String mHint = "";

    public LoadingDialog(Activity activity, int includeID, int imageID, int textID, String hint){
        mActivity = activity;
        initDialog(includeID, imageID, textID, hint);
    }

    public LoadingDialog(View view, int includeID, int imageID, int textID, String hint){
        mView = view;
        initDialog(includeID, imageID, textID, hint);
    }

    /**
     * Passing the include id returns the root itself. Any other id is searched only inside that
     * root, so the image and text ids may also appear elsewhere in the screen.
     */
    private View findViewById(int id){
        View v = null;
        if (mActivity != null){
            v = mActivity.findViewById(mIncludeID);
            if (id != mIncludeID){
                v = v.findViewById(id);
            }
        }else if (mView != null){
            v = mView.findViewById(mIncludeID);
            if (id != mIncludeID){
                v = v.findViewById(id);
            }
        }
        return v;
    }

    private void initDialog(int includeID, int imageID, int textID, String hint) {
        mIncludeID = includeID;
        mImageID = imageID;
        mTextID = textID;
        mHint = hint;

        View v = findViewById(mIncludeID);
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
            // swallow clicks so they don't reach the views underneath
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    public void setBackground(int color){
        View v = findViewById(mIncludeID);
        if (v != null) {
            v.setBackgroundColor(color);
        }
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setBackgroundAlpha(float alpha){
        View v = findViewById(mIncludeID);
        if (v != null){
            // The alpha is applied to black. For the default 0.4 this gives (int) (255 * 0.4) =
            // 102.
            int bgclr = Color.argb((int)(255 * alpha), 0, 0, 0);
            v.setBackgroundColor(bgclr);
        }
    }

    public void setText(String str){
        TextView textLoading = (TextView) findViewById(mTextID);

        if (textLoading != null) {
            textLoading.setText(str);
        }
    }

    public void startLoading(){
        // Uses the shared "loading" text when no text is given.
        startLoading(R.string.trans_001_common_loding);
    }

    public void startLoading(int resID){
        startLoading(Resource.getString(resID));
    }

    public void startLoading(String str) {
        setText(str);

        View v = findViewById(mIncludeID);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }

        Log.d(TAG, mHint + "START, isLoading=" + mIsLoading);
        //start rotate animation
        ImageView imageLoading = (ImageView)findViewById(mImageID);

        if (imageLoading != null) {
            Animation animation = imageLoading.getAnimation();
            // The animation is created on the first start and reused on later starts.
            if (animation == null){
                animation = Resource.getRotateAnimation();
                imageLoading.setAnimation(animation);
            }
            animation.start();
        }
        // Set last, so the log above still shows the state before this call.
        mIsLoading = true;
    }

    public void stopLoading(){
        Log.d(TAG, mHint + "STOP, isLoading=" + mIsLoading);
        View v = findViewById(mIncludeID);
        if(v != null){
            v.setVisibility(View.INVISIBLE);
            // A background set through setBackground or setBackgroundAlpha lasts only until the
            // next stop, when it returns to the default.
            setBackgroundAlpha(DEFAULT_BACKGROUND_ALPHA);
        }
        //reset
        ImageView imageLoading = (ImageView)findViewById(mImageID);
        if (imageLoading != null) {
            Animation animation = imageLoading.getAnimation();
            if (animation != null){
                animation.cancel();
            }
        }
        mIsLoading = false;
    }
}
