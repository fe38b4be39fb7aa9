/*
 * Static helpers that build AlertDialogs on a Context stored by setContext. setContext must be
 * called before any show method, because every builder uses it. show, showOKCancel, showFault,
 * showFaultWithCount and showEventCalendar do nothing while MainPagerActivity is not running;
 * showOK and showWizardOKCancel don't check. Only the plain message dialog is tracked, so a new
 * one replaces the one on screen, while the other dialogs stack independently. A null button
 * listener is replaced with one that just cancels the dialog.
 */
package com.garlenex.homeportal.main.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CalendarView.OnDateChangeListener;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.device.Device;

public class MessageDialog {
    public static final int MB_OK = 1;
    private static Context mContext = null;
    /**
     * The plain message dialog currently shown, or null once its OK button has been pressed.
     */
    private static AlertDialog alertDialog=null;

    public static void setContext(Context context){
        mContext = context;
    }

    public static void show(int resID){
        // Resolved through the stored context, so setContext must have been called first.
        String strMsg = mContext.getResources().getString(resID);
        show(strMsg);
    }

    public static void show(String strMsg){
        if(!MainPagerActivity.isRunning()) {
            return;
        }

        // Closes the previous message, so at most one plain message is on screen at a time.
        if(alertDialog!=null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
        
        alertDialog = new AlertDialog.Builder(mContext)
                            .setMessage(strMsg)
                            .setPositiveButton(mContext.getResources().getString(R.string.trans_001_common_ok),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int type) {
                                    	// Cancels through the static field, which at this point
                                    	// refers to the dialog whose button was pressed, because a
                                    	// newer show cancels and replaces the older one.
                                    	MessageDialog.alertDialog.cancel();
                                    	MessageDialog.alertDialog = null;
                                    }
                                }
                            ).create();

        alertDialog.show();
    }
    
    public static void showOKCancel(String strMsg, OnClickListener onOK, OnClickListener onCancel){
        if(!MainPagerActivity.isRunning()) {
            return;
        }

    	// Used for either button when the caller passes null, so that button just closes the
    	// dialog.
    	OnClickListener defaultOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
    	
        new AlertDialog.Builder(mContext)
        .setMessage(strMsg)
        .setPositiveButton(mContext.getResources().getString(R.string.trans_001_common_ok),
        		(onOK == null) ? defaultOnClickListener : onOK
        )
        .setNegativeButton(mContext.getResources().getString(R.string.trans_001_common_cancel),
        		(onCancel == null) ? defaultOnClickListener : onCancel)
        .create()
        .show();
    }
    
    public static void showOK(String title, String strMsg,
    		View contv,
    		OnClickListener onOK){
    	OnClickListener defaultOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
    	
        // Built as a non-cancelable dialog, so only the OK button closes it. contv is shown above
        // the message as an extra view.
        new AlertDialog.Builder(mContext)
        .setView(contv)
        .setTitle(title)
        .setMessage(strMsg)
        .setPositiveButton(mContext.getResources().getString(R.string.trans_001_common_ok),
        		(onOK != null) ? onOK : defaultOnClickListener
        )
		// consume the back key so the dialog can only be closed with OK
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        // Only the released, uncanceled back key is consumed. The dialog acts on back when
		        // the key is released, so this is enough to block it.
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
		            return true;
		        }
		        return false;
		    }
		})
		.setCancelable(false)
        .create()
        .show();
    }

    /**
     * Like showOKCancel, but with caller-chosen button labels and the back key blocked.
     */
    public static void showWizardOKCancel(String strMsg, OnClickListener onOK, String okStr, OnClickListener onCancel, String cancelStr) {
        OnClickListener defaultOnClickListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        // A null or empty label falls back to the shared OK and Cancel strings.
        if (okStr == null || okStr.equals("")){
            okStr = mContext.getResources().getString(R.string.trans_001_common_ok);
        }
        if (cancelStr == null || cancelStr.equals("")){
            cancelStr = mContext.getResources().getString(R.string.trans_001_common_cancel);
        }

        new AlertDialog.Builder(mContext)
                .setMessage(strMsg)
                .setPositiveButton(okStr,
                        (onOK == null) ? defaultOnClickListener : onOK
                )
                .setNegativeButton(cancelStr,
                        (onCancel == null) ? defaultOnClickListener : onCancel)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Same back-key rule as showOK, but the dialog stays cancelable otherwise.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            return true;
                        }
                        return false;
                    }
                })
                .create()
                .show();
    }

    public static void showFault(Device device, LayoutInflater inflater){
        if(MainPagerActivity.isRunning()) {

            // The custom layout is set after show(), so it replaces the standard alert content
            // that show() installs.
            AlertDialog faultDialog = new AlertDialog.Builder(mContext,AlertDialog.THEME_TRADITIONAL).setCancelable(true).create();
            faultDialog.show();
            faultDialog.setContentView(R.layout.fault_dialog);

            TextView zone = (TextView) faultDialog.findViewById(R.id.zone);
            if (zone != null) {
                // With a null device the zone reads empty, and the area and fault texts keep their
                // layout defaults.
                String name = "";
                if (device != null) {
                    name = device.getStrNameOrZone();
                }
                zone.setText(name);
            }

            TextView area =  (TextView) faultDialog.findViewById(R.id.area);
            if (area != null && device != null){
                area.setText(device.getStrArea() + " " + device.getStrType());
            }

            TextView fault  =  (TextView) faultDialog.findViewById(R.id.fault);
            if (fault != null && device != null){
                String strFault = device.getAllStrStatusFault();
                // an open door has the fault mark too (Device.isErrorStatus1)
                if (device.isDCOpen()) strFault += device.getStrStatusOpen();
                fault.setText(strFault);
            }
            TextView faultTitle =  (TextView) faultDialog.findViewById(R.id.fault_title);
            if (faultTitle != null){
                faultTitle.setText(R.string.trans_017_security_fault);
            }
        }
    }
    
    /**
     * Same pattern as showFault, but the title and text come from the caller.
     */
    public static void showFaultWithCount(String title, String strMsg){
        if(MainPagerActivity.isRunning()) {

            AlertDialog faultDialog = new AlertDialog.Builder(mContext,AlertDialog.THEME_TRADITIONAL).setCancelable(true).create();

            faultDialog.show();
            faultDialog.setContentView(R.layout.dashboard_fault_dialog);

            TextView faultTitle =  (TextView) faultDialog.findViewById(R.id.fault_title);
            if (faultTitle != null){
                faultTitle.setText(title);
            }

            TextView faultContent  =  (TextView) faultDialog.findViewById(R.id.fault_content);
            if (faultContent != null){

                faultContent.setText(strMsg);
            }
        }
    }

    /**
     * Returns the dialog, so the caller's confirm listener can dismiss it. It returns null when
     * nothing is shown.
     */
    public static AlertDialog showEventCalendar(long dateMS, OnDateChangeListener onDateListener, View.OnClickListener onClickListener){
        if(!MainPagerActivity.isRunning()){
            return null;
        }

        AlertDialog eventCalendarDialog = new AlertDialog.Builder(mContext).setCancelable(true).create();

        eventCalendarDialog.show();
        eventCalendarDialog.setContentView(R.layout.event_calendar_dialog);

        CalendarView calendarView = (CalendarView) eventCalendarDialog.findViewById(R.id.calendarView);
        if (calendarView != null){
            calendarView.setOnDateChangeListener(onDateListener);
            // 0 means no date was chosen, so the calendar keeps its own starting date.
            if (dateMS != 0) {
                calendarView.setDate(dateMS);
            }
        }
        final Button btnConfirm = (Button) eventCalendarDialog.findViewById(R.id.calendar_confirm);
        if (btnConfirm != null){
            btnConfirm.setOnClickListener(onClickListener);
        }
        return eventCalendarDialog;
    }

}
