/*
 * Runs two wizards in one activity: linking a gateway device to a home Wi-Fi network through the
 * device's own HTTP API, and registering a new user account with a server. Each page method swaps
 * the whole layout and stores its SETUP_ constant in setuProgress, and the shared nextListener
 * reads that value to pick the next page. The Wi-Fi path chains async tasks whose onPostExecute
 * starts the next step: GetWifiAP, then SetGWConnection, then polling with CheckXMPPStatus, then
 * SaveGWCondition, then ResetGW, then the finish page. Registration runs CheckUserId and then
 * RegisterNewUser. Task results arriving while the activity is stopped (mStop) update state but
 * show no dialog.
 */
package com.garlenex.homeportal.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.component.LoadingDialog;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskStatus;
import com.garlenex.homeportal.parser.auth.LoginToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages share their data through instance fields rather than arguments: the scan result, the
 * chosen access point and the password field set on one page are read by the tasks that run after
 * later pages.
 */
public class GWSetupWizardActivity extends Activity
{
    /**
     * Page identifiers stored in setuProgress; nextListener switches on them, so each value must
     * stay unique.
     */
    private static final int SETUP_INFO_1               = 1;
    private static final int SETUP_INFO_2               = 2;
    private static final int SETUP_INFO_3               = 3;
    private static final int SETUP_CONNECTING_GW        = 4;
    private static final int SETUP_LIST_WIFI_AP         = 5;
    private static final int SETUP_ENTER_PASSWORD       = 6;
    private static final int SETUP_GW_CONNECTING_WIFI   = 7;
    private static final int SETUP_CHECK_XMPP           = 8;
    private static final int SETUP_FINISHED             = 9;
    private static final int SETUP_NEW_USER_WIZARD      = 10;
    private static final int SETUP_NEW_USER_REGISTER    = 11;

    /**
     * Values for the "goWhere" extra read in onCreate; only GW_NEW_USER is compared, and any other
     * value opens the Wi-Fi pages.
     */
    public static final int GW_NEW_USER                 = 0;
    public static final int GW_CONNECT_WIFI             = 1;

    /**
     * Set by every page method right after its layout is installed; nextListener has no other
     * source for which page is shown.
     */
    private int setuProgress = 0;            // for setup progress
    private ListView listView;
    private WifiAPItemAdapter wifiAPItemAdapter;
    private EditText editTextPassword = null;
    /**
     * Raw "aps" array from the device scan; the list adapter and the item click handler both index
     * into this same array by position.
     */
    private JSONArray apList = null;
    /**
     * The access point chosen in the list; its "ssid", "auth_mode" and "encryp_type" are read
     * again by SetGWConnection, its delayed retry and CheckXMPPStatus.
     */
    private JSONObject apInfo = null;
    /**
     * Points at the waiting image of whichever waiting page was shown last, so a failing task can
     * stop that page's animation.
     */
    private ImageView animationImg = null;
    /**
     * True between onStop and the next onStart; task callbacks test it and skip their dialogs
     * while the activity is not visible.
     */
    private boolean mStop = false;
    /**
     * One counter shared by the SetGWConnection and CheckXMPPStatus retries; setupConnectingGW and
     * a successful SetGWConnection set it back to zero.
     */
    private int retryCount = 0;

    // new user
    private EditText account = null;
    private EditText passdword = null;
    private EditText confirmPWD = null;
    private EditText mac1 = null;
    private EditText mac2 = null;
    private EditText mac3 = null;
    private EditText email = null;

    /**
     * Built and the listener assigned in registerNewUser, so both stay null until the registration
     * form has been shown once.
     */
    private LoadingDialog mLoadingDlg = null;
    private OnTaskStatus taskStatusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Stays -1 when there are no extras, which sends the user to the Wi-Fi pages.
        // Bundle.getInt returns 0 for a missing key, so extras without "goWhere" give 0, which
        // equals GW_NEW_USER and opens the new-user wizard.
        int startPara = -1;
        if(intent != null && intent.getExtras() != null)
        {
            Bundle bundle = intent.getExtras();
            startPara = bundle.getInt("goWhere");
        }

        if(startPara == GW_NEW_USER)
        {
            newUserWizard();
        }
        else
        {
            setupPage1();
        }

        // Cleared here as well as in onStart so that callbacks arriving before onStart still show
        // their dialogs.
        mStop = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mStop = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mStop = true;
    }

    private void setupPage1()
    {
        setContentView(R.layout.gw_setup_wizard1);
        Button btnNext = (Button)findViewById(R.id.setup_next);
        setuProgress = SETUP_INFO_1;
        if(btnNext != null)
        {
            btnNext.setOnClickListener(nextListener);
        }
    }

    private void setupPage2()
    {
        setContentView(R.layout.gw_setup_wizard2);
        Button btnNext = (Button)findViewById(R.id.setup_next);
        setuProgress = SETUP_INFO_2;
        if(btnNext != null)
        {
            btnNext.setOnClickListener(nextListener);
        }
    }

    private void setupPage3()
    {
        setContentView(R.layout.gw_setup_wizard3);
        // Every time page 3 is shown it calls logout on the shared LoginToken instance, before any
        // request reaches the device.
        LoginToken.getInstance().logout(true,"Timeout");
        Button btnNext = (Button)findViewById(R.id.setup_next);
        setuProgress = SETUP_INFO_3;
        if(btnNext != null)
        {
            btnNext.setOnClickListener(nextListener);
        }
    }

    /**
     * Serves both as the first scan and as the target of Refresh and of every error dialog in the
     * Wi-Fi chain, so it resets retryCount for a fresh attempt.
     */
    private void setupConnectingGW()
    {
        retryCount = 0;
        // The scan is started before the layout is set; GetWifiAP's result either replaces this
        // page with the list or stops the animation found below.
        new GetWifiAP().execute();
        setContentView(R.layout.gw_setup_wizard_connect_gw);
        setuProgress = SETUP_CONNECTING_GW;

        animationImg = (ImageView)findViewById(R.id.setup_waiting);
        if(animationImg != null)
        {
            Resource.startAnimation(animationImg);
        }
    }

    private void setupShowWifiAP()
    {
        setContentView(R.layout.gw_setup_list_network_ap);
        setuProgress = SETUP_LIST_WIFI_AP;

        listView = (ListView)findViewById(R.id.setup_wifi_ap_lv);
        if(listView != null)
        {
            // A new adapter is built over the current apList on each visit, so returning through
            // "Not me" shows the same scan without asking the device again.
            wifiAPItemAdapter = new WifiAPItemAdapter(apList);
            listView.setAdapter(wifiAPItemAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id)
                {
                    try
                    {
                        // Uses the click position directly, because the adapter's getItem always
                        // returns null.
                        apInfo = apList.getJSONObject(index);

                        setupEnterPassword();
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        Button btnRefresh = (Button)findViewById(R.id.setup_refresh);
        if(btnRefresh != null)
        {
            btnRefresh.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setupConnectingGW();
                }
            });
        }
    }

    private void setupEnterPassword()
    {
        // Next on this page reaches setupGWConnectingWifi through nextListener; the EditText saved
        // below is what that method and the later tasks read the password from.
        setContentView(R.layout.gw_setup_enter_password);
        setuProgress = SETUP_ENTER_PASSWORD;

        Button btnNext = (Button)findViewById(R.id.setup_next);
        if(btnNext != null)
        {
            btnNext.setOnClickListener(nextListener);
        }

        editTextPassword = (EditText)findViewById(R.id.setup_password);

        TextView ssidTV = (TextView)findViewById(R.id.setup_sel_ssid_name);
        if(ssidTV != null)
        {
            try
            {
                ssidTV.setText(apInfo.getString("ssid"));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        Button btnNotMe = (Button)findViewById(R.id.setup_not_me);
        if(btnNotMe != null)
        {
            btnNotMe.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Goes back to the list built from the stored apList; no new scan is made.
                    setupShowWifiAP();
                }
            });
        }
    }

    private void setupGWConnectingWifi()
    {
        try
        {
            // The seven values line up with SetGWConnection.getKeys: ip_way "2", ssid, auth_mode,
            // wpapsk, encryp_type, default_key_id "0" and key, so the typed password is sent
            // twice, as wpapsk and as key. Reordering either side changes which value goes under
            // which key.
            new SetGWConnection().execute(new String[]{"2", apInfo.getString("ssid"), apInfo.getString("auth_mode"),
                                        editTextPassword.getText().toString(), apInfo.getString("encryp_type"), "0", editTextPassword.getText().toString()});
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // The waiting layout replaces the password page, but editTextPassword still holds the old
        // EditText, so the retry and later tasks can keep reading the password.
        setContentView(R.layout.gw_setup_wizard_gw_connect_wifi);
        setuProgress = SETUP_GW_CONNECTING_WIFI;

        animationImg = (ImageView)findViewById(R.id.setup_waiting);
        if(animationImg != null)
        {
            Resource.startAnimation(animationImg);
        }
    }

    /**
     * Reached only from ResetGW after the device accepted the reset. Next closes the activity
     * through SETUP_FINISHED, and the second button starts the new-user wizard.
     */
    private void setupFinish()
    {
        setContentView(R.layout.gw_setup_finish);

        Button btnLogin = (Button)findViewById(R.id.setup_next);
        setuProgress = SETUP_FINISHED;

        if(btnLogin != null)
        {
            btnLogin.setOnClickListener(nextListener);
        }

        Button btnNewUser = (Button)findViewById(R.id.btn_new_user);
        if(btnNewUser != null)
        {
            btnNewUser.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    newUserWizard();
                }
            });
        }
    }

    private void newUserWizard()
    {
        setContentView(R.layout.gw_new_user_wizard1);
        Button btnNext = (Button)findViewById(R.id.setup_next);
        setuProgress = SETUP_NEW_USER_WIZARD;

        if(btnNext != null)
        {
            btnNext.setOnClickListener(nextListener);
        }
    }

    /**
     * Each call inflates a fresh form, so all field references below are looked up again and any
     * text typed before is lost; the "user id exists" dialog relies on this to show an empty form.
     */
    private void registerNewUser()
    {
        setContentView(R.layout.gw_new_user_register);
        final Button btnNext = (Button)findViewById(R.id.setup_next);
        setuProgress = SETUP_NEW_USER_REGISTER;

        if(btnNext != null)
        {
            // Next starts disabled and grey (0xffaaaaaa ARGB); the terms checkbox listener below
            // is the only thing that enables it.
            btnNext.setEnabled(false);
            btnNext.setTextColor(0xffaaaaaa);
            btnNext.setOnClickListener(nextListener);
        }

        Button btnBack = (Button)findViewById(R.id.setup_back);
        if(btnBack != null)
        {
            btnBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    newUserWizard();
                }
            });
        }

        account = (EditText)findViewById(R.id.gw_account);
        passdword = (EditText)findViewById(R.id.gw_password);
        confirmPWD = (EditText)findViewById(R.id.gw_confirm_pss);
        final TextView pssErr = (TextView)findViewById(R.id.gw_pss_error);
        if(confirmPWD != null)
        {
            confirmPWD.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // The check runs only when the confirm field loses focus and only shows or
                    // hides the error text; the submit check in nextListener tests that fields are
                    // non-empty and sends both passwords as typed.
                    if(hasFocus == false)
                    {
                        if(!passdword.getText().toString().equals(confirmPWD.getText().toString()))
                        {
                            if(pssErr != null)
                            {
                                pssErr.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(pssErr != null)
                            {
                                pssErr.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
        email = (EditText)findViewById(R.id.gw_mail);
        mac1 = (EditText)findViewById(R.id.gw_mac1);
        mac2 = (EditText)findViewById(R.id.gw_mac2);
        mac3 = (EditText)findViewById(R.id.gw_mac3);

        mLoadingDlg = new LoadingDialog(this, R.id.mainLoading, R.id.imgLoading, R.id.textStatus, "New user");
        // Shows the loading view when a task starts and hides it on completion; the task callbacks
        // call onTaskCompleted themselves, so the view is hidden even on error paths.
        taskStatusListener = new OnTaskStatus()
        {
            @Override
            public void onTaskStart()
            {
                if(mLoadingDlg != null)
                {
                    mLoadingDlg.startLoading();
                }
            }
            @Override
            public void onTaskCompleted(boolean bOK, int errCode, String msg)
            {
                if(mLoadingDlg != null)
                {
                    mLoadingDlg.stopLoading();
                }
            }
        };

        TextView txterms = (TextView)findViewById(R.id.terms_conditions);
        if(txterms != null)
        {
            // A ClickableSpan needs a Spannable copy of the text, and LinkMovementMethod below is
            // what sends taps on the span to onClick.
            SpannableString ss = new SpannableString(txterms.getText());
            ClickableSpan clickableSpan = new ClickableSpan()
            {
                @Override
                public void onClick(View textView)
                {
                    LayoutInflater inflate = LayoutInflater.from(GWSetupWizardActivity.this);
                    // Builds the dialog content each time the link is tapped, with a WebView
                    // loading the address from the gw_new_user_terms_conditions_link string.
                    View contentView = inflate.inflate(R.layout.gw_new_user_terms_conditions, null);
                    WebView termsWebView = (WebView)contentView.findViewById(R.id.terms_conditions_web);
                    termsWebView.loadUrl(Resource.getString(R.string.gw_new_user_terms_conditions_link));
                    // showDialog
                    MessageDialog.setContext(GWSetupWizardActivity.this);
                    MessageDialog.showOK(Resource.getString(R.string.trans_019_panel_setup_wizard_new_user_terms_conditions_title),
                                            null,
                                            contentView,
                                            null);
                }

                @Override
                public void updateDrawState(TextPaint ds)
                {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };
            // The clickable part runs from character offset 29 to the end of the text, so the text
            // must be at least 29 characters long or setSpan rejects the range.
            ss.setSpan(clickableSpan, 29, txterms.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txterms.setText(ss);
            txterms.setMovementMethod(LinkMovementMethod.getInstance());
            // Without a transparent highlight, tapping the link would tint its background.
            txterms.setHighlightColor(Color.TRANSPARENT);
        }

        CheckBox chkTerms = (CheckBox)findViewById(R.id.terms_conditions_chk);
        if(chkTerms != null)
        {
            chkTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // btnNext is the final local from above, captured here. A null Next button
                    // would throw on the first toggle.
                    if(isChecked)
                    {
                        btnNext.setTextColor(0xffffffff);
                        btnNext.setEnabled(true);
                    }
                    else
                    {
                        btnNext.setTextColor(0xffaaaaaa);
                        btnNext.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Wraps the scan array for the list; only getCount and getView carry data, because clicks go
     * through apList by position.
     */
    class WifiAPItemAdapter extends BaseAdapter
    {
        private JSONArray mApList;

        WifiAPItemAdapter(JSONArray apList)
        {
            mApList = apList;
        }

        @Override
        public int getCount()
        {
            int count = 0;

            // A scan that gave no "aps" array leaves the list null, which shows as an empty list
            // rather than an error.
            if (mApList != null ) {
                count = mApList.length();
            }

            return count;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Reuses a recycled row when the ListView offers one; a row whose level cannot be
            // parsed keeps the icon it had before.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.gw_setup_wifi_ap_listitem, parent, false);
            }

            TextView ssidTV = (TextView)convertView.findViewById(R.id.setup_ssid);
            if(ssidTV != null)
            {
                try
                {
                    ssidTV.setText(mApList.getJSONObject(position).getString("ssid"));
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }

            ImageView wifiLevelIV = (ImageView)convertView.findViewById(R.id.setup_wifi_level);
            try
            {
                String signal_level = mApList.getJSONObject(position).getString("signal_level");
                // Only the part before the first "/" is used: "60/100" gives 60, 60/25 is 2, and
                // the third icon is chosen; "30/100" gives 1 and the second icon; "10/100" gives 0
                // and the first.
                String[] strLevel = signal_level.split("/");

                if(strLevel[0] != null || strLevel[0] != "")
                {
                    int level = Integer.valueOf(strLevel[0]);
                    // Integer division rounds toward zero, so -5 also lands in case 0, while -25
                    // gives -1 and falls through to default. Case 2 (50 to 74) and default share
                    // the third icon. A non-numeric level throws NumberFormatException, which the
                    // catch below absorbs.
                    switch(level/25)
                    {
                        case 0:
                            wifiLevelIV.setImageResource(R.drawable.icon_db_wifi1);
                            break;
                        case 1:
                            wifiLevelIV.setImageResource(R.drawable.icon_db_wifi2);
                            break;
                        case 2:
                        default: // 75 and more: the strongest icon there is
                            wifiLevelIV.setImageResource(R.drawable.icon_db_wifi3);
                            break;
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    private View.OnClickListener nextListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A state machine over setuProgress. States with no case, such as the waiting pages,
            // ignore the click.
            switch(setuProgress)
            {
                case SETUP_INFO_1:
                    setupPage2();
                    break;

                case SETUP_INFO_2:
                    setupPage3();
                    break;

                case SETUP_INFO_3:
                    setupConnectingGW();
                    break;

                // The list page sets no Next listener in the shown code; if one is used, this
                // opens the password page with the apInfo from the last item clicked.
                case SETUP_LIST_WIFI_AP:
                    setupEnterPassword();
                    break;

                case SETUP_ENTER_PASSWORD:
                    setupGWConnectingWifi();
                    break;

                case SETUP_NEW_USER_WIZARD:
                    registerNewUser();
                    break;

                case SETUP_NEW_USER_REGISTER:
                    // All seven fields must be non-empty; only then is the id checked with the
                    // server, and the registration itself is started from CheckUserId's callback.
                    if(account == null || account.getText().toString().equals("") ||
                       passdword == null || passdword.getText().toString().equals("") ||
                       confirmPWD == null || confirmPWD.getText().toString().equals("") ||
                       email == null || email.getText().toString().equals("") ||
                       mac1 == null || mac1.getText().toString().equals("") ||
                       mac2 == null || mac2.getText().toString().equals("") ||
                       mac3 == null || mac3.getText().toString().equals(""))
                    {
                        MessageDialog.setContext(GWSetupWizardActivity.this);
                        MessageDialog.showOK(null,
                                             Resource.getString(R.string.trans_019_panel_setup_wizard_wifi_setup_register_info_empty),
                                             null,
                                             null);
                    }
                    else
                    {
                        CheckUserId checkUserId = new CheckUserId();
                        // The same listener object is passed on to RegisterNewUser later, so the
                        // loading view stays up from the id check until registration finishes.
                        checkUserId.setOnTaskStatusListener(taskStatusListener);
                        checkUserId.execute();
                    }
                    break;

                case SETUP_FINISHED:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // Only the first info page leaves directly; every other page, the new-user pages included,
        // asks first, and OK logs out and closes the activity.
        if(setuProgress == SETUP_INFO_1)
        {
            super.onBackPressed();
        }
        else
        {
            DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    LoginToken.getInstance().logout(true,"back key");
                    finish();
                }
            };

            MessageDialog.setContext(this);
            MessageDialog.showWizardOKCancel(getResources().getString(R.string.trans_018_vdp_setup_wizard_dialog_exit_app), onOK, null, null, null);
        }
    }

    /**
     * Posts the form values under the keys in getKeys, matched by position; both callers build the
     * array in that same order.
     */
    private class RegisterNewUser extends AsyncPostTask
    {
        @Override
        protected String getAPI()
        {
            return "register/panel";
        }

        @Override
        protected String[] getKeys()
        {
            String[] strParam = {"id", "mail", "passwd", "passwd_confirm", "mac", "dealer", "panel_type"};
            return strParam;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // Stays 0 when there is no reply or the JSON cannot be read, which selects the general
            // error message with a retry.
            int retCode = 0;
            if(result != null)
            {
                try
                {
                    boolean retResult = result.getBoolean("result");
                    // "code" is read before "result" is tested, so a reply without "code" throws
                    // and takes the error path even when result is true.
                    retCode = result.getInt("code");
                    if(retResult)
                    {
                        if(taskStatusListener != null)
                        {
                            taskStatusListener.onTaskCompleted(true, 0, "");
                        }

                        MessageDialog.setContext(GWSetupWizardActivity.this);
                        // When stopped, the success message is skipped, so the activity also does
                        // not close through its OK button.
                        if(mStop == false)
                        {
                            MessageDialog.showOK(null, Resource.getString(R.string.trans_019_panel_setup_wizard_new_user_complete),
                                                            null,
                                                            new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                    finish();
                                                                }
                                                            });
                        }
                        return;
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // By default OK resends the registration, reading the form fields at click time, so
            // any edits the user made before the failure are used.
            DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    RegisterNewUser reisterNewuser = new RegisterNewUser();
                    reisterNewuser.setOnTaskStatusListener(taskStatusListener);
                    reisterNewuser.execute(new String[]{account.getText().toString(),
                                                        email.getText().toString(),
                                                        passdword.getText().toString(),
                                                        confirmPWD.getText().toString(),
                                                        Resource.getString(R.string.gw_new_user_mac_address) + mac1.getText().toString() + ":" + mac2.getText().toString() + ":" + mac3.getText().toString(),
                                                        "247HelpAlert",
                                                        "security"});
                }
            };

            String retMsg = null;
            if(taskStatusListener != null)
            {
                // The loading view is closed before any message is shown, for every failure.
                taskStatusListener.onTaskCompleted(true, 0, "");
            }

            // Code 21 shows the ..._error_panel_timeout text and keeps the resend button; code 25
            // shows the ..._error_has_register text and swaps OK to close the activity; any other
            // code shows the general registration error with a resend.
            if(retCode == 21)
            {
                retMsg = Resource.getString(R.string.trans_019_panel_setup_wizard_new_user_error_panel_timeout);
            }
            else
            if(retCode == 25)
            {
                onOk = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                };
                retMsg = Resource.getString(R.string.trans_019_panel_setup_wizard_new_user_error_has_register);
            }
            else
            {
                retMsg = Resource.getString(R.string.trans_019_panel_setup_wizard_new_user_error_register);
            }

            MessageDialog.setContext(GWSetupWizardActivity.this);
            if(mStop == false)
            {
                MessageDialog.showOK(null, retMsg, null, onOk);
            }
        }
    }

    private class CheckUserId extends AsyncGetTask
    {
        @Override
        protected String getAPI()
        {
            // The account id is URL-encoded into the query, so "a b" is sent as "a%20b".
            return "register/check_user_id?id=" + Uri.encode(account.getText().toString());
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            if(result != null)
            {
                try
                {
                    Boolean retResult = result.getBoolean("result");
                    // Only an explicit true result continues to registration; false, no reply or
                    // unreadable JSON all show the "user id exists" message below.
                    if(retResult)
                    {
                        // The loading view is not closed here, because registration continues
                        // under the same listener.
                        RegisterNewUser reisterNewuser = new RegisterNewUser();
                        reisterNewuser.setOnTaskStatusListener(taskStatusListener);
                        reisterNewuser.execute(new String[]{account.getText().toString(),
                                                            email.getText().toString(),
                                                            passdword.getText().toString(),
                                                            confirmPWD.getText().toString(),
                                                            Resource.getString(R.string.gw_new_user_mac_address) + mac1.getText().toString() + ":" + mac2.getText().toString() + ":" + mac3.getText().toString(),
                                                            "247HelpAlert",
                                                            "security"});
                        return;
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }

            MessageDialog.setContext(GWSetupWizardActivity.this);
            if(taskStatusListener != null)
            {
                taskStatusListener.onTaskCompleted(true, 0, "");
            }
            if(mStop == false)
            {
                MessageDialog.showOK(null, Resource.getString(R.string.trans_019_panel_setup_wizard_new_user_error_userid_exist),
                                        null,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Rebuilding the form clears every field, so the
                                                // user starts the registration again.
                                                registerNewUser();
                                            }
                                        });
            }
        }
    }

    private class GetWifiAP extends AsyncGetTask
    {
        @Override
        protected String getAPI()
        {
            return "action/wlSiteSurveyList";
        }

        @Override
        protected String getBaseUrl()
        {
            // Uses the device address constant from SetupWizardActivity instead of the normal
            // server base URL, so the phone must be able to reach the gateway directly at that
            // point.
            return SetupWizardActivity.DEVICE_AP_URL;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            try
            {
                // The result is read as an int and must equal 1; a missing "result" key throws and
                // is handled as a failure.
                if(result != null && result.getInt("result") == 1)
                {
                    try
                    {
                        // A missing "aps" key leaves apList as it was, possibly the previous scan
                        // or null, and the list page is still shown.
                        apList = result.getJSONArray("aps");
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    setupShowWifiAP();
                    return;
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            Resource.stopAnimation(animationImg);

            MessageDialog.setContext(GWSetupWizardActivity.this);
            if(mStop == false)
            {
                MessageDialog.showOK(null, Resource.getString(R.string.trans_018_vdp_setup_wizard_error_msg),
                                        null,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Retrying repeats the whole scan rather than only
                                                // this request.
                                                setupConnectingGW();
                                            }
                                        });
            }
        }
    }

    private class SetGWConnection extends AsyncPostTask
    {
        @Override
        protected String getAPI()
        {
            return "action/wirelessConnect";
        }

        @Override
        protected String getBaseUrl()
        {
            return SetupWizardActivity.DEVICE_AP_URL;
        }

        @Override
        protected String[] getKeys()
        {
            String[] strParam = {"ip_way", "ssid", "auth_mode", "wpapsk", "encryp_type", "default_key_id", "key"};
            return strParam;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            try
            {
                if(result != null)
                {
                    int retResult = result.getInt("result");
                    // A non-null reply with any result other than 1 skips the retry branch and
                    // falls through to the error dialog.
                    if(retResult == 1)
                    {
                        // The counter is reset after the poll is started so CheckXMPPStatus gets
                        // its own budget; its onPostExecute runs later and sees the zero.
                        new CheckXMPPStatus().execute();
                        retryCount = 0;
                        return;
                    }
                }
                else
                {
                    // Only a missing reply is retried: with the limit of 2 there are at most three
                    // attempts, each 5000 ms after the previous failure.
                    if(result == null && retryCount < 2)
                    {
                        retryCount++;

                        // The new Handler binds to the looper of the thread running this callback,
                        // and the Runnable re-reads apInfo and the password field when it fires.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    new SetGWConnection().execute(new String[]{"2", apInfo.getString("ssid"), apInfo.getString("auth_mode"),
                                            editTextPassword.getText().toString(), apInfo.getString("encryp_type"), "0", editTextPassword.getText().toString()});
                                }
                                catch(JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        },5000);

                        return;
                    }
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            Resource.stopAnimation(animationImg);
            MessageDialog.setContext(GWSetupWizardActivity.this);
            if(mStop == false)
            {
                MessageDialog.showOK(null, Resource.getString(R.string.trans_018_vdp_setup_wizard_error_msg),
                                        null,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                setupConnectingGW();
                                            }
                                        });
            }
        }
    }

    private class CheckXMPPStatus extends AsyncGetTask
    {
        @Override
        protected String getAPI()
        {
            return "action/xmppGet";
        }

        @Override
        protected String getBaseUrl()
        {
            return SetupWizardActivity.DEVICE_AP_URL;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {

        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // Polls the device until its status contains "Connected", then saves the same Wi-Fi
            // settings with SaveGWCondition.
            try
            {
                if(result != null)
                {
                    JSONObject update;

                    // getJSONObject throws when "updates" is missing, so a reply without it
                    // reaches the error dialog through the catch.
                    update = result.getJSONObject("updates");
                    if(update != null)
                    {
                        String status = update.getString("status");

                        if(status != null)
                        {
                            // Any other status, such as a reply without "Connected", is not polled
                            // again; it goes to the retry and cancel dialog below.
                            if(status.contains("Connected"))
                            {
                                new SaveGWCondition().execute(new String[]{"2", apInfo.getString("ssid"), apInfo.getString("auth_mode"),
                                                                editTextPassword.getText().toString(), apInfo.getString("encryp_type"), "0", editTextPassword.getText().toString()});
                                return;
                            }
                        }
                    }
                }
                else
                {
                    // Only a missing reply is retried: with the limit of 3 there are up to four
                    // polls, 5000 ms apart, counting from the zero set by SetGWConnection.
                    if(result == null && retryCount < 3)
                    {
                        retryCount++;

                        Handler h = new Handler();
                        h.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new CheckXMPPStatus().execute();
                            }
                        },5000);
                        return;
                    }
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            Resource.stopAnimation(animationImg);
            MessageDialog.setContext(GWSetupWizardActivity.this);
            if(mStop == false)
            {
                // The manual retry does not reset retryCount, so after automatic retries have been
                // used up a further missing reply brings this dialog back immediately.
                DialogInterface.OnClickListener onRetry = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        new CheckXMPPStatus().execute();
                    }
                };

                // Cancel leaves the wizard the way the back-key confirmation does: logout, then
                // finish.
                DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        LoginToken.getInstance().logout(true,"back key");
                        finish();
                    }
                };

                MessageDialog.showWizardOKCancel(getResources().getString(R.string.trans_019_panel_setup_wizard_wifi_setup_dialog_error_xmpp_connect), 
                                                    onRetry, 
                                                    getResources().getString(R.string.trans_001_common_dialog_retry), 
                                                    onCancel, 
                                                    null);
            }
        }
    }

    /**
     * Sends the same seven values as SetGWConnection, in the same key order, to the device's
     * wirelessPost action; it runs only after the poll has reported "Connected".
     */
    private class SaveGWCondition extends AsyncPostTask
    {
        @Override
        protected String getAPI()
        {
            return "action/wirelessPost";
        }

        @Override
        protected String getBaseUrl()
        {
            return SetupWizardActivity.DEVICE_AP_URL;
        }

        @Override
        protected String[] getKeys()
        {
            String[] strParam = {"ip_way", "ssid", "auth_mode", "wpapsk", "encryp_type", "default_key_id", "key"};
            return strParam;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            try
            {
                if(result != null)
                {
                    int retResult = result.getInt("result");
                    if(retResult == 1)
                    {
                        // The reset starts only when the save returned result 1; ResetGW's success
                        // is what opens the finish page.
                        new ResetGW().execute();
                        return;
                    }
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            MessageDialog.setContext(GWSetupWizardActivity.this);
            if(mStop == false)
            {
                // Unlike the earlier failure handlers, this path does not stop the waiting
                // animation before showing the dialog; OK restarts from the scan.
                MessageDialog.showOK(null, Resource.getString(R.string.trans_018_vdp_setup_wizard_error_msg),
                                        null,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                setupConnectingGW();
                                            }
                                        });
            }
        }
    }

    private class ResetGW extends AsyncGetTask
    {
        @Override
        protected String getAPI()
        {
            return "action/reset";
        }

        @Override
        protected String getBaseUrl()
        {
            return SetupWizardActivity.DEVICE_AP_URL;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {

        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            try
            {
                // Only result 1 counts as success; any other value, a missing key or no reply
                // shows the error dialog, and its OK restarts the whole Wi-Fi setup from the scan.
                if(result != null && result.getInt("result") == 1)
                {
                    setupFinish();
                    return;
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            MessageDialog.setContext(GWSetupWizardActivity.this);
            if(mStop == false)
            {
                MessageDialog.showOK(null, Resource.getString(R.string.trans_018_vdp_setup_wizard_error_msg),
                                        null,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                setupConnectingGW();
                                            }
                                        });
            }
        }
    }

}
