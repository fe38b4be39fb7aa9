/*
 * Logs the user out after five minutes without a user-driven request. startCheck creates the
 * single instance and posts mUpdateProc every five seconds while a token exists; setUserAction
 * records the time of each request; each tick compares the elapsed time with the limit and calls
 * logout when it is exceeded. removeCheck cancels the pending tick and drops the instance.
 */
package com.garlenex.homeportal.main.timer;

import android.os.Handler;

import com.garlenex.homeportal.parser.auth.LoginToken;

public class LoginTimeout
{
    public static final long CHECK_PERIOD = 5000;
    public static final long LOGIN_TIMOUT_PERIOD = 5*60*1000;

    private static LoginTimeout mInstance = null;
    /**
     * Starts at 0, so unless setUserAction runs before the first tick, that tick already exceeds
     * the limit and logs out.
     */
    private long mPrevUserAction = 0;
    private Handler mhTimer;

    public LoginTimeout()
    {
        mhTimer = new Handler();
    }

    private void runLater()
    {
        // An empty token stops rescheduling, which ends the loop.
        if(!LoginToken.getInstance().getToken().isEmpty()) {
            mhTimer.postDelayed(mUpdateProc, CHECK_PERIOD);
        }
    }

    // ===========================================================
    // class public static methods
    // ===========================================================
    public static void startCheck()
    {
        if (mInstance == null) mInstance = new LoginTimeout();
        if (mInstance != null) mInstance.runLater();
    }

    public static void removeCheck()
    {
        if (mInstance != null) mInstance.removeRunlater();
        mInstance = null;
    }

    private void removeRunlater()
    {
        try{
            if(mhTimer != null) {
                mhTimer.removeCallbacks(mUpdateProc);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setUserAction(String strFrom)
    {
        if (mInstance != null)
        {
            // Background polling from UpdateTimer does not count as user activity.
            if (! strFrom.equals("panel/cycle") && ! strFrom.equals("panel/online"))
            {
                mInstance.mPrevUserAction = System.currentTimeMillis();
            }
        }
    }

    private Runnable mUpdateProc = new Runnable()
    {
        @Override
        public void run()
        {
            long curTime = System.currentTimeMillis();

            if (curTime - mPrevUserAction > LOGIN_TIMOUT_PERIOD)
            {
                mhTimer.removeCallbacks(mUpdateProc);

                LoginToken.getInstance().logout(false, "Timeout");
            }
            else
            {
                runLater();
            }
        }
    };

}
