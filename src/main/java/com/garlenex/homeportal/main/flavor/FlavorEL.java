/*
 * Customizes the shared portal screens through the FlavorBase hook methods. It adds
 * installer-code, pin-code and device-bypass rows to the side menu and a home-partition selector
 * to the security page, and it hides or blanks some login and security labels. Home arming keeps a
 * three-bit mask of selected partitions in shared preferences. A home request becomes a chain of
 * single-partition set-mode calls, where each success listener sends the next until every selected
 * bit is armed, or it becomes a full arm when the selection plus what is already armed covers all
 * three. Menu rows fetch data with the nested async REST tasks, whose handlers store JSON arrays
 * in fields and notify the list adapters that read them by position.
 */
package com.garlenex.homeportal.main.flavor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.drawer.MenuDetailFragment;
import com.garlenex.homeportal.main.drawer.MenuMainFragment;
import com.garlenex.homeportal.main.login.LoginMainFragment;
import com.garlenex.homeportal.main.security.SecurityPage;
import com.garlenex.homeportal.parser.AsyncDeleteTask;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.AsyncPutTask;
import com.garlenex.homeportal.parser.OnTaskCompleted;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlavorEL extends FlavorBase {
    private static final String TAG = "[EL]";
    private static final String HOME_ARM = "HomeArm";
    /**
     * One bit per home partition, and a selection is the OR of these bits. A mask therefore runs
     * from 1 to 7, and FULL_ARM is 7, the value homeModeBitToStr maps to "arm".
     */
    private static final int HOME_ARM_1 = 0x01;
    private static final int HOME_ARM_2 = 0x02;
    private static final int HOME_ARM_3 = 0x04;
    private static final int FULL_ARM = (HOME_ARM_1 | HOME_ARM_2 | HOME_ARM_3);


    /**
     * Partitions chosen for home arming, as a mask of the HOME_ARM bits. initPanelMode loads it,
     * with HOME_ARM_1 as the default. Only the dialog's confirm button replaces it, and that
     * button never stores 0.
     */
    private int bitHomeArm = 0;
    /**
     * Built on first use by showHomeSelectDialog and reused afterwards; the cbHome fields point
     * into its view.
     */
    private AlertDialog homeSelectDialog = null;

    private CheckBox cbHome1 = null;
    private CheckBox cbHome2 = null;
    private CheckBox cbHome3 = null;
    private Button btnHomeSelect = null;
    /**
     * Security page and its root view, captured in onPost_SecurityPage_onCreateView. refreshUI,
     * refreshHome, the dialog and the set-mode failure path all rely on them being set first.
     */
    private SecurityPage pageSecurity = null;
    private View viewPage = null;
    /**
     * Menu detail root view from the last onPost_MenuDetailFragment_onCreateView. It is reused
     * when the pin-code list is reset from the menu row or from the back button.
     */
    private View detailView;
    /**
     * Pin entered for a home request, kept so setModeListener can send the next partition with the
     * same pin. It is cleared when a step fails.
     */
    private String mPinCode = "";
    /**
     * Data arrays from the panel GET responses. The adapters and edit handlers index them by list
     * position, and edits write back into the same objects.
     */
    private JSONArray mPincodeList;
    private JSONArray mBypassList;
    /**
     * Last installation code fetched by GetInstallerCode; empty until that request succeeds.
     */
    private String installerCode = "";
    private View pincodeChange;
    private TextView pincodeTitle;
    private PincodeItemAdapter pincodeItemAdapter;
    private BypassItemAdapter bypassItemAdapter;
    /**
     * Which pin-code sub-page is showing, PINCODE_LIST or PINCODE_CHANGE; the back button branches
     * on it.
     */
    private int pincodePage = 0;
    private static final int PINCODE_LIST = 0;
    private static final int PINCODE_CHANGE = 1;
    private ListView pincodeList;

    /**
     * Shows three extra rows in the side menu. Each click starts its fetch and switches to the
     * matching detail page at once. The page first shows cached state and is refreshed when the
     * response arrives.
     */
    @Override
    public void onPost_MenuMainFragment_onCreateView(MenuMainFragment fragment, View view) {
        super.onPost_MenuMainFragment_onCreateView(fragment, view);

        RelativeLayout installer_setting = (RelativeLayout) view
                .findViewById(R.id.installer_setting_layout);
        if (installer_setting != null) {
            installer_setting.setVisibility(View.VISIBLE);

            installer_setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MenuMainFragment menuMain = MenuMainFragment.getInstance();
                    if (menuMain != null) {
                        // The code fetch runs asynchronously; when it returns, GetInstallerCode
                        // writes the result into the detail page if that page still has a view.
                        GetInstallerCode getCodeTask = new GetInstallerCode();
                        if (getCodeTask != null) {
                            getCodeTask.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                            getCodeTask.execute();
                        }
                        menuMain.goMenuDetailPage(4);
                    }
                }
            });
        }

        RelativeLayout pinCodeSetting = (RelativeLayout) view
                .findViewById(R.id.pincode_setting_layout);
        if (pinCodeSetting != null) {
            // The pin-code row stays hidden unless LoginToken reports a master login.
            if (LoginToken.getInstance().isMaster()) {
                pinCodeSetting.setVisibility(View.VISIBLE);

                pinCodeSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MenuMainFragment menuMain = MenuMainFragment.getInstance();
                        if (menuMain != null) {
                            GetPincodes getPincodes = new GetPincodes();
                            if (getPincodes != null) {
                                getPincodes.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                                getPincodes.execute();
                            }

                            // After the page switch, the list is reset on the cached detailView.
                            // GetPincodes later calls notifyDataSetChanged on the adapter created
                            // by this reset.
                            menuMain.goMenuDetailPage(6);
                            updatePincodePage(detailView);
                        }
                    }
                });
            }
        }

        RelativeLayout device_pass = (RelativeLayout) view
                .findViewById(R.id.device_bypass_layout);
        if (device_pass != null) {
            device_pass.setVisibility(View.VISIBLE);

            device_pass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuMainFragment menuMain = MenuMainFragment.getInstance();
                    if (menuMain != null) {
                        // false makes SyncDeviceStatus reload the device list after its PUT, and
                        // that reload fills the bypass list.
                        SyncDeviceStatus syncDeviceStatus = new SyncDeviceStatus(false);
                        if (syncDeviceStatus != null) {
                            syncDeviceStatus.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                            syncDeviceStatus.execute();
                        }

                        menuMain.goMenuDetailPage(5);
                    }
                }
            });
        }

        TextView bypass_title = (TextView) view.findViewById(R.id.device_bypass_content);
        if (bypass_title != null) {
            bypass_title.setText(Resource.getString(R.string.trans_009_menu_device_bypass_setting));
        }
    }

    /**
     * Runs each time the detail view is built. It keeps the view for later pin-code resets and
     * fills all three detail sections from whatever is cached, which may still be empty before the
     * fetches return.
     */
    @Override
    public void onPost_MenuDetailFragment_onCreateView(MenuDetailFragment fragment, View view) {
        super.onPost_MenuDetailFragment_onCreateView(fragment, view);

        detailView = view;
        updatePincodePage(view);
        updateInstallerCode(view);
        updateBypassPage(view);
    }

    /**
     * Merges a home request into the home partitions already armed, so adding one partition keeps
     * the others. This applies only when the panel is in home mode, the request contains "home_"
     * and from is 1. Example: current "home_1" (1) plus "home_3" (4) gives 5, sent as "home_1_3";
     * current "home_1_2" (3) plus "home_3" gives 7, sent as "arm".
     */
    @Override
    public String onPre_PanelMode_setMode(PanelMode panelMode, int area, String mode, int from) {

        if (panelMode.isHomeMode() && mode.contains("home_") && from == 1) {
            int homeUpdate = homeModeStrToBit(panelMode.getMode()) | homeModeStrToBit(mode);
            mode = homeModeBitToStr(homeUpdate);
        }

        return mode;
    }

    /**
     * Captures the page and view for the later hooks, loads the stored partition selection, and
     * shows the button that opens the home-select dialog.
     */
    @Override
    public void onPost_SecurityPage_onCreateView(SecurityPage page, View view) {
        super.onPost_SecurityPage_onCreateView(page, view);

        pageSecurity = page;
        viewPage = view;
        initPanelMode();
        btnHomeSelect = (Button) view.findViewById(R.id.home_select);

        if (btnHomeSelect != null) {
            btnHomeSelect.setVisibility(View.VISIBLE);

            btnHomeSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHomeSelectDialog();
                }
            });

        }
    }

    /**
     * Re-applies this flavor's label and margin changes after each base refresh.
     */
    @Override
    public void onPost_SecurityPage_refreshUI(SecurityPage page) {
        super.onPost_SecurityPage_refreshUI(page);

        refreshUI(page);
    }

    /**
     * Rewrites the home label from the panel's current mode after the base has updated the mode
     * buttons.
     */
    @Override
    public void onPost_SecurityPage_updateModeButton() {
        super.onPost_SecurityPage_updateModeButton();

        String mode = PanelMode.getInstance().getMode();
        refreshHome(mode);
    }

    /**
     * Chooses between a full arm and another home step. The selected partitions are ORed with
     * those already armed: if that covers all three the request becomes "arm", otherwise "home".
     * Example: selection 3 while the panel is in "home_3" (4) gives 7, so "arm"; selection 1 with
     * a mode outside the home table gives 1, so "home".
     */
    @Override
    public String onPre_SecurityPage_changeNextMode(PanelMode panelMode, String nextMode) {

        if (PanelMode.isHomeMode(nextMode)) {
            String currMode = panelMode.getMode();
            int currHomeMode = homeModeStrToBit(currMode);

            if ((bitHomeArm | currHomeMode) == FULL_ARM) {
                nextMode = "arm";
            } else {
                nextMode = "home";
            }
        }

        return nextMode;
    }

    /**
     * In home mode a change is always allowed, whatever the base decided; otherwise bCanChange is
     * returned unchanged.
     */
    @Override
    public boolean onPost_PanelMode_canChangeMode(PanelMode panelMode, boolean bCanChange, String nextMode) {
        if (panelMode.isHomeMode()) {
            return true;
        }
        return bCanChange;
    }

    /**
     * Sends one panel request per call. For a home target it arms only the lowest-numbered
     * selected partition that is not yet armed. setModeListener calls back here after each success
     * until every selected bit is armed. Example: selection 5 while disarmed sends "home_1", then,
     * once the mode reads "home_1", sends "home_3". If every selected partition is already armed,
     * nothing is sent but true is still returned. An arm target is sent directly.
     */
    @Override
    public boolean onExecute_SecurityPage_setMode(PanelMode panelMode, String strPinCode) {
        boolean bExecutionSuccess = false;
        String nextMode = panelMode.getNextMode();
        String currMode = panelMode.getMode();

        if (PanelMode.isHomeMode(nextMode)) {
            // Disarm counts as no partitions armed; any other mode is looked up in the home table.
            int currHomeMode = PanelMode.isDisarmMode(currMode) ? 0 : homeModeStrToBit(currMode);
            bExecutionSuccess = true;
            // Kept for the follow-up steps fired from setModeListener.
            mPinCode = strPinCode;

            if (isHome1Selcted() && (currHomeMode & HOME_ARM_1) == 0x00) {
                panelMode.setModeExecute("home_1", strPinCode, setModeListener);
            } else if (isHome2Selcted() && (currHomeMode & HOME_ARM_2) == 0x00) {
                panelMode.setModeExecute("home_2", strPinCode, setModeListener);
            } else if (isHome3Selcted() && (currHomeMode & HOME_ARM_3) == 0x00) {
                panelMode.setModeExecute("home_3", strPinCode, setModeListener);
            }

        } else if (PanelMode.isArmMode(nextMode)) {
            bExecutionSuccess = true;
            panelMode.setModeExecute("arm", strPinCode, setModeListener);
        }

        return bExecutionSuccess;
    }

    private Handler mHandler = new Handler();
    /**
     * Repeats the set-mode step against the shared PanelMode instance, using the stored pin.
     */
    private Runnable executeHomeArm = new Runnable() {

        @Override
        public void run() {
            onExecute_SecurityPage_setMode(PanelMode.getInstance(), mPinCode);
        }
    };

    /**
     * Drives the home arming chain. On failure the stored pin is dropped and the keypad reopened.
     * On success it compares the selection with the partitions the panel now reports, and if any
     * selected bit is missing it calls onExecute_SecurityPage_setMode again. Example: selection 5
     * with mode "home_1" gives 5 & 1 = 1, not 5, so another step runs; with mode "home_1_3" it
     * gives 5 and the chain stops.
     */
    private OnTaskCompleted setModeListener = new OnTaskCompleted() {
        @Override
        public void onTaskCompleted(boolean success, int code, String message) {

            if (!success) {
                // Without a captured page, the pin is kept and no keypad appears.
                if (pageSecurity != null) {
                    mPinCode = "";
                    pageSecurity.invokeKeyPad();
                }
            } else {
                String strMode = PanelMode.getInstance().getMode();
                int nCurrMode = homeModeStrToBit(strMode);
                Log.d(TAG, "currMod=" + nCurrMode + ", targetMode=" + bitHomeArm);

                if ((bitHomeArm & nCurrMode) != bitHomeArm) {
                    onExecute_SecurityPage_setMode(PanelMode.getInstance(), mPinCode);
                }
            }
        }
    };

    /**
     * True when partition 1 is in the saved selection; the next two methods do the same for
     * partitions 2 and 3.
     */
    private boolean isHome1Selcted() {
        return (bitHomeArm & HOME_ARM_1) != 0x00;
    }

    private boolean isHome2Selcted() {
        return (bitHomeArm & HOME_ARM_2) != 0x00;
    }

    private boolean isHome3Selcted() {
        return (bitHomeArm & HOME_ARM_3) != 0x00;
    }

    /**
     * Reverse lookup of homeModeBitToStr: it tries masks 1 to 7 and returns the first whose name
     * equals strMode. For example "home_2_3" gives 6 and "arm" gives 7. Any other string returns
     * 0, so callers can OR the result without checking it.
     */
    private int homeModeStrToBit(String strMode) {
        int nModeBit = 0;

        for (int i = 1; i <= FULL_ARM; ++i) {
            if (homeModeBitToStr(i).equals(strMode)) {
                nModeBit = i;
                break;
            }
        }

        return nModeBit;
    }

    /**
     * The array index is the mask: 1 is home_1, 2 is home_2, 4 is home_3, 3 is home_1_2, and 7,
     * all three, is "arm". Masks above 7 give an empty string.
     */
    private String homeModeBitToStr(int nModeBit) {
        final String[] homeMode = {"", "home_1", "home_2", "home_1_2", "home_3", "home_1_3", "home_2_3", "arm"};

        return nModeBit <= FULL_ARM ? homeMode[nModeBit] : "";
    }

    /**
     * Builds the dialog once, ticks its checkboxes from the saved selection and wires the confirm
     * button. Later calls show the cached dialog again, and its checkboxes keep their last state.
     */
    private void showHomeSelectDialog() {
        if (pageSecurity != null && homeSelectDialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(pageSecurity.getActivity());
            View convertView = pageSecurity.getActivity().getLayoutInflater().inflate(R.layout.home_select_dialog, null);
            alertDialog.setView(convertView);
            homeSelectDialog = alertDialog.show();

            cbHome1 = (CheckBox) convertView.findViewById(R.id.checkBoxHome1);
            cbHome2 = (CheckBox) convertView.findViewById(R.id.checkBoxHome2);
            cbHome3 = (CheckBox) convertView.findViewById(R.id.checkBoxHome3);
            // The dialog's own confirm button, separate from the btnHomeSelect field that opens
            // the dialog.
            Button btnHomeSelect = (Button) convertView.findViewById(R.id.btn_home_select);
            if (btnHomeSelect != null) {

                btnHomeSelect.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Rebuilds the mask from the ticked boxes; for example, Home 1 and Home 3
                        // ticked gives 1 | 4 = 5.
                        int newHome = 0;

                        if (cbHome1 != null && cbHome1.isChecked()) {
                            newHome |= HOME_ARM_1;
                        }

                        if (cbHome2 != null && cbHome2.isChecked()) {
                            newHome |= HOME_ARM_2;
                        }

                        if (cbHome3 != null && cbHome3.isChecked()) {
                            newHome |= HOME_ARM_3;
                        }

                        // An empty selection is refused: the dialog stays open and Home 1 is
                        // ticked again, so a 0 mask is never saved.
                        if (newHome != 0) {
                            bitHomeArm = newHome;
                            savePanelMode();
                            homeSelectDialog.dismiss();
                        } else {
                            if (cbHome1 != null) {
                                cbHome1.setChecked(true);
                            }
                        }
                    }
                });


            }

            // The initial ticks mirror the mask loaded by initPanelMode.
            if (cbHome1 != null)
                cbHome1.setChecked(isHome1Selcted());
            if (cbHome2 != null)
                cbHome2.setChecked(isHome2Selcted());
            if (cbHome3 != null)
                cbHome3.setChecked(isHome3Selcted());
        } else {
            homeSelectDialog.show();
        }
    }

    /**
     * Reads the saved selection from the "PanelMode" preferences; with nothing saved, partition 1
     * alone is selected.
     */
    private void initPanelMode() {
        SharedPreferences prefs = MainPagerActivity.getInstance().getSharedPreferences("PanelMode", Context.MODE_PRIVATE);
        bitHomeArm = prefs.getInt(HOME_ARM, HOME_ARM_1);
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void savePanelMode() {
        SharedPreferences prefs = MainPagerActivity.getInstance().getSharedPreferences("PanelMode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(HOME_ARM, bitHomeArm);
        editor.apply();
    }

    /**
     * Acts only on home modes. The label text is looked up by resource name, so "home_1_3" reads
     * trans_017_security_home_1_3, and the same text goes to both home labels. It needs viewPage,
     * which is set in onPost_SecurityPage_onCreateView.
     */
    private void refreshHome(String mode) {
        if (mode.contains("home")) {
            String home_mode = Resource.getStringResourceByName("trans_017_security_" + mode);
            int arrHomeText[] = {
                    R.id.homeArmImageH,
                    R.id.homeArmImage
            };

            for (int i = 0; i < arrHomeText.length; ++i) {
                TextView text = (TextView) viewPage.findViewById(arrHomeText[i]);
                if (text != null) {
                    text.setText(home_mode);
                }
            }
        }
    }

    /**
     * Lines the home-select button up with the page's top margin and blanks the home, arm and
     * disarm button texts and labels. It then writes the home label for the current mode, and does
     * nothing until both the page and its view are known.
     */
    private void refreshUI(SecurityPage page) {
        if (page == null || viewPage == null) {
            return;
        }

        String mode = PanelMode.getInstance().getMode();
        int topMargin = page.getTopMargin();

        if (btnHomeSelect != null) {
            ViewGroup.LayoutParams param = btnHomeSelect.getLayoutParams();
            if (param instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParam = (ViewGroup.MarginLayoutParams) param;
                marginParam.topMargin = topMargin;
            }
        }

        int[] arrHomeButtonID = {
                R.id.homeArmButtonH,
                R.id.homeArmButton,
        };

        for (int i = 0; i < arrHomeButtonID.length; ++i) {
            Button btn = (Button) viewPage.findViewById(arrHomeButtonID[i]);
            if (btn != null) {
                btn.setText("");
            }
        }

        // arrButtonID and arrTextID are read in one loop by the same index, so they must keep the
        // same length.
        int arrButtonID[] = {
                R.id.disArmButtonH,
                R.id.armButtonH,
                R.id.disarmButton,
                R.id.armButton,
        };

        int arrTextID[] = {
                R.id.disarmImageH,
                R.id.armImageH,
                R.id.disarmImage,
                R.id.armImage
        };

        for (int i = 0; i < arrButtonID.length; ++i) {
            Button btn = (Button) viewPage.findViewById(arrButtonID[i]);
            if (btn != null) {
                btn.setText("");
            }

            TextView text = (TextView) viewPage.findViewById(arrTextID[i]);
            if (text != null) {
                text.setText("");
            }
        }

        refreshHome(mode);
    }

    /**
     * Sets the bypass page title, hides the warning-beep box and the bypass button, and binds a
     * fresh adapter that reads mBypassList. The rows appear once GetByPassDevice fills that list.
     */
    private void updateBypassPage(View rootView){
        TextView bypass_title         = (TextView) rootView.findViewById(R.id.bypass_title);
        if (bypass_title != null) {
            bypass_title.setText(Resource.getString(R.string.trans_009_menu_device_bypass_setting));
        }

        CheckBox warning_beep = (CheckBox) rootView.findViewById(R.id.warning_beep);
        if (warning_beep != null) {
            warning_beep.setVisibility(View.GONE);
        }

        Button btn_bypass = (Button) rootView.findViewById(R.id.btn_bypass);
        if (btn_bypass != null) {
            btn_bypass.setVisibility(View.GONE);
        }

        ListView listView = (ListView) rootView.findViewById(R.id.bypass_list);
        if (listView != null) {
            bypassItemAdapter = new BypassItemAdapter();
            listView.setAdapter(bypassItemAdapter);
        }
    }

    /**
     * From the list page, back returns to the main menu; from the change form, it goes back to the
     * list through updatePincodePage on the cached detailView. Each call replaces the previous
     * listener.
     */
    private void  initBackButton(View rootView){
        LinearLayout back = (LinearLayout) rootView.findViewById(R.id.trans_001_common_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MenuDetailFragment menuDetail = MenuDetailFragment.getInstance();
                    switch(pincodePage){
                        case PINCODE_LIST:
                            menuDetail.goMenuMainPage();
                            break;
                        case PINCODE_CHANGE:
                            pincodePage = PINCODE_LIST;
                            updatePincodePage(detailView);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Puts the pin-code section in its list state: title set, list shown, change form hidden, and
     * a new adapter bound that GetPincodes will notify. Tapping a row switches the title and
     * visibility to the change form and fills it for that row.
     */
    private void updatePincodePage(View rootView){
        pincodePage = PINCODE_LIST;
        initBackButton(rootView);

        pincodeList   = (ListView) rootView.findViewById(R.id.pincode_list);
        pincodeTitle  = (TextView) rootView.findViewById(R.id.pincode_title);
        if (pincodeTitle != null) {
            pincodeTitle.setText(R.string.trans_003_panel_pincode_setting);
        }

        pincodeChange = rootView.findViewById(R.id.menu_pincode_change);
        if (pincodeChange != null){
            pincodeChange.setVisibility(View.GONE);
        }

        if (pincodeList != null) {
            pincodeList.setVisibility(View.VISIBLE);
            pincodeChange.setVisibility(View.GONE);

            pincodeItemAdapter = new PincodeItemAdapter();
            pincodeList.setAdapter(pincodeItemAdapter);
            pincodeList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (pincodeTitle != null) {
                        pincodeTitle.setText(R.string.trans_009_menu_change_picode);
                    }
                    pincodePage = PINCODE_CHANGE;
                    pincodeList.setVisibility(View.GONE);
                    pincodeChange.setVisibility(View.VISIBLE);

                    // The form edits the entry at this same index in mPincodeList.
                    initPincodeChange(position, pincodeChange);
                }
            });
        }
    }

    /**
     * Fills the change form from the entry at position and wires Clear and Save. Both buttons
     * start their request and then rewrite the cached entry at once, so the list shows the edit
     * when reopened. A JSON error while reading the entry stops the setup and leaves the later
     * buttons unwired.
     */
    private void initPincodeChange(final int position, View view){
        EditText editUsername         = (EditText) view.findViewById(R.id.pincode_username);
        final EditText editPincode    = (EditText) view.findViewById(R.id.pincode);
        final CheckBox chkLatch       = (CheckBox) view.findViewById(R.id.check_latch);
        Button btnClear               = (Button) view.findViewById(R.id.clear_button);
        Button btnSave                = (Button) view.findViewById(R.id.save_button);

        try {
            if (editUsername != null){
                editUsername.setText(mPincodeList.getJSONObject(position).getString("user_name"));
            }

            if (editPincode != null){
                editPincode.setText(mPincodeList.getJSONObject(position).getString("user_code"));
            }

            if (chkLatch != null){
                // latch is read as an int, while the handlers below store it as "0" or "1".
                // org.json's getInt converts such strings, so an edited entry can be reopened.
                chkLatch.setChecked(mPincodeList.getJSONObject(position).getInt("latch") == 1);
            }

            final EditText userName = editUsername;
            final EditText userPincode       = editPincode;
            final CheckBox latch = chkLatch;
            // The slot number identifies the entry on the panel and is sent with both Clear and
            // Save.
            final String no = mPincodeList.getJSONObject(position).getString("no");
            if (btnClear != null) {
                // Slot "1" cannot be cleared, so its clear button is hidden; other slots show it.
                if (no.equals("1")){
                    btnClear.setVisibility(View.GONE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                    btnClear.setTag(position);
                    btnClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag(); // position used for update listview

                            userName.setText("");
                            userPincode.setText("");
                            latch.setChecked(false);

                            //update if server return true
                            DeletePincode deletePincodes = new DeletePincode();
                            if (deletePincodes != null) {
                                deletePincodes.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                                deletePincodes.execute( "1",    /*area*/
                                                        no);    /*number*/
                            }

                            // store the cleared entry in mPincodeList, using the server's JSON fields
                            try {
                                // The cache is rewritten as soon as the request starts, not when
                                // it succeeds; the cleared entry keeps its number and gets an
                                // empty name and code.
                                mPincodeList.getJSONObject(position).put("no", no);
                                mPincodeList.getJSONObject(position).put("user_name", userName.getText().toString());
                                mPincodeList.getJSONObject(position).put("user_code", userPincode.getText().toString());
                                mPincodeList.getJSONObject(position).put("latch", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            if (btnSave != null){
                btnSave.setTag(position);
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag(); // position used for update listview

                        // The checkbox becomes the "1" or "0" string that the request and the
                        // cache both use.
                        String strLatch = "0";
                        if (chkLatch.isChecked()){
                            strLatch = "1";
                        }

                        String strPincode = "";
                        // A pin field holding only "*" is sent and cached as an empty pin; any
                        // other text, including an empty field, goes as typed.
                        if (editPincode.getText().toString().equals("*")){
                            strPincode = "";
                        } else {
                            strPincode = editPincode.getText().toString();
                        }

                        //update if server return true
                        SavePincode savePincode = new SavePincode();
                        if (savePincode != null) {
                            savePincode.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                            savePincode.execute(
                                    "1",    /*area*/
                                    no,     /*number*/
                                    strPincode,    /*pin code*/
                                    userName.getText().toString(),    /*name*/
                                    strLatch        /*latch*/
                            );
                        }

                        // store the saved entry in mPincodeList, using the server's JSON fields
                        try {
                            mPincodeList.getJSONObject(position).put("no", no);
                            mPincodeList.getJSONObject(position).put("user_name", userName.getText().toString());
                            mPincodeList.getJSONObject(position).put("user_code", strPincode);
                            mPincodeList.getJSONObject(position).put("latch", strLatch);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cached installer code. It is called when the detail view is built and again by
     * GetInstallerCode once a new code arrives.
     */
    private void updateInstallerCode(View rootView){
        TextView installerCodeContent = (TextView) rootView.findViewById(R.id.menu_installer_yourcode_content);
        if (installerCodeContent != null) {
            installerCodeContent.setText(getInstallCode());
        }
    }

    /**
     * Hides the second title line on the login screen.
     */
    @Override
    public void onPost_LoginMainFragment_onCreateView(LoginMainFragment fragment, View view) {
        super.onPost_LoginMainFragment_onCreateView(fragment, view);

        TextView textLogin2 = (TextView) view.findViewById(R.id.textViewLoginTitle2);

        if (textLogin2 != null) {
            textLogin2.setVisibility(View.GONE);
        }
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    @Override
    public void onPost_Login_Completed() {
        super.onPost_Login_Completed();
    }

    /**
     * Returns the cached code, which stays empty until GetInstallerCode succeeds.
     */
    public String getInstallCode(){
        return installerCode;
    }

    /**
     * Lists pin-code slots from mPincodeList. Each row is inflated fresh, without reusing
     * convertView, and shows the slot number and name of the entry at its position.
     */
    class PincodeItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;

            if ((mPincodeList != null) && (mPincodeList.length() > 0)) {
                // At most 6 rows, one per entry that arrived: getView and the change page read
                // mPincodeList by position, so a row past its end would have no entry.
                count = Math.min(6, mPincodeList.length()); // fixed number of pin code slots
            }

            return count;
        }

        /**
         * Rows are looked up by position in mPincodeList, so no item object or id is provided.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflation goes through MenuDetailFragment.mInstance, so the detail fragment has to
            // be attached to an activity while the list draws.
            LayoutInflater inflater = (LayoutInflater) MenuDetailFragment.mInstance.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.menu_pincode_listitem, parent, false);

            TextView userNum = (TextView) view
                    .findViewById(R.id.pincode_num);
            if (userNum != null) {
                try {
                    // The slot number is shown with a trailing dot; for example "3" becomes "3.".
                    String strName = mPincodeList.getJSONObject(position).getString("no");
                    if(strName != null && !strName.equals("")) {
                        userNum.setText(strName + ".");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            TextView userName = (TextView) view
                    .findViewById(R.id.pincode_name);
            if (userName != null) {
                try {
                    String strName = mPincodeList.getJSONObject(position).getString("user_name");
                    if(strName != null && !strName.equals("")) {
                        userName.setText(strName);
                    } else {
                        userName.setText(R.string.trans_007_registration_username);
                        userName.setTextColor(0xFF9F9F9F);
                        userNum.setTextColor(0xFF9F9F9F);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return view;
        }

    }

    /**
     * Lists every device in mBypassList as a checkbox labelled with its name, or with its area and
     * zone when unnamed, and ticked when its bypass field is "1".
     */
    class BypassItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;

            if ((mBypassList != null)) {
                count = mBypassList.length();
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) MenuDetailFragment.mInstance.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.menu_bypass_listitem, parent, false);

            CheckBox bypass = (CheckBox) view
                    .findViewById(R.id.check_bypass);
            if (bypass != null) {
                String area = "";
                String zone = "";
                String deviceId = "";
                String isBypass = "";

                try {
                    // If a field is missing, the strings read before it keep their values and the
                    // rest stay empty, so the box ends unchecked.
                    bypass.setText(getStrNameOrAreaZone((JSONObject) mBypassList.get(position)));

                    area = ((JSONObject) mBypassList.get(position)).getString("area");
                    zone = ((JSONObject) mBypassList.get(position)).getString("no");
                    deviceId = ((JSONObject) mBypassList.get(position)).getString("device_id");
                    isBypass = ((JSONObject) mBypassList.get(position)).getString("bypass");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isBypass.equals("1")){
                    bypass.setChecked(true);
                } else {
                    bypass.setChecked(false);
                }

                // add BypassTagInfo to click listener
                bypass.setTag(new BypassTagInfo(position, area, zone, deviceId));
                // The listener is attached only after setChecked, so filling a freshly inflated
                // row does not send a bypass request.
                bypass.setOnCheckedChangeListener(bypassListener);
            }

            return view;
        }

    }

    /**
     * Returns the device name when it is non-empty. Otherwise it builds a label from area and
     * zone; for example, area "1" and zone "5" give the area label, "1", a space, the zone label
     * and "5". Returns null if name, area or no is missing.
     */
    private String getStrNameOrAreaZone(JSONObject data){
        String strName = null;

        try {
            String name = data.getString("name");

            if(name != null && !name.equals("")) {
                return name;
            }

            String strArea = data.getString("area");
            String strZone = data.getString("no");
            strName = Resource.getString(R.string.trans_001_common_area) + strArea + " " + Resource.getString(R.string.trans_001_common_zone) + strZone;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return strName;
    }

    /**
     * Turns a checkbox change into a device_set request for that device. The cached record is sent
     * back with only bypass changed, and new_area and new_zone repeat the current area and zone.
     * The cached bypass field is updated right after execute, and SetBypassDevice then runs a
     * sync.
     */
    private CompoundButton.OnCheckedChangeListener bypassListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            BypassTagInfo tagInfo = (BypassTagInfo) buttonView.getTag();
            SetBypassDevice setBypassDevice = new SetBypassDevice();
            JSONObject data = null;

            try {
                // The position comes from the tag written in getView; the full record is read
                // again from mBypassList to fill the remaining fields.
                data = (JSONObject) mBypassList.get(tagInfo.mPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            setBypassDevice.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
            if (isChecked) {
                try {
                    // The values line up index by index with the sixteen keys in
                    // SetBypassDevice.getKeys.
                    setBypassDevice.execute(
                        tagInfo.mArea,/*area*/
                        tagInfo.mZone,/*zone*/
                        tagInfo.mDeviceId,/*device_id*/
                        "1",    /*bypass*/
                        data.getString("name"),    /*device name*/
                        data.getString("attr"),    /*attr*/
                        data.getString("device_group"),    /*device group*/
                        tagInfo.mArea,/*new_area*/
                        tagInfo.mZone,/*new_zone*/
                        data.getString("latch"),/*latch*/
                        data.getString("always_on"),/*always on*/
                        data.getString("normal_open"),/*normal open*/
                        data.getString("reserved_bit0"),/*reserved_bit0*/
                        data.getString("reserved_bit3"),/*reserved_bit3*/
                        data.getString("reserved_bit4"),/*reserved_bit4*/
                        data.getString("reserved_bit7")/*reserved_bit7*/
                        );

                    ((JSONObject) mBypassList.get(tagInfo.mPosition)).put("bypass", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Same request with bypass "0". In both branches, a field missing from the
                    // record throws before execute, so no request is sent and the cached bypass
                    // value stays as it was.
                    setBypassDevice.execute(
                        tagInfo.mArea,/*area*/
                        tagInfo.mZone,/*zone*/
                        tagInfo.mDeviceId,/*device_id*/
                        "0",/*bypass*/
                        data.getString("name"),    /*device name*/
                        data.getString("attr"),    /*attr*/
                        data.getString("device_group"),    /*device group*/
                        tagInfo.mArea,/*new_area*/
                        tagInfo.mZone,/*new_zone*/
                        data.getString("latch"),/*latch*/
                        data.getString("always_on"),/*always on*/
                        data.getString("normal_open"),/*normal open*/
                        data.getString("reserved_bit0"),/*reserved_bit0*/
                        data.getString("reserved_bit3"),/*reserved_bit3*/
                        data.getString("reserved_bit4"),/*reserved_bit4*/
                        data.getString("reserved_bit7")/*reserved_bit7*/
                        );

                    ((JSONObject) mBypassList.get(tagInfo.mPosition)).put("bypass", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Per-row data carried in the checkbox tag. Area, zone and device id are sent as they were
     * read when the row was drawn, and mPosition locates the full record in mBypassList.
     */
    private class BypassTagInfo {
        public String   mArea;
        public String   mZone;
        public String   mDeviceId;
        public int      mPosition;

        public BypassTagInfo(int position, String area, String zone, String deviceId) {
            mArea = area;
            mZone = zone;
            mDeviceId = deviceId;
            mPosition = position;
        }
    }

    /**
     * GETs panel/pass_code and, on success, stores data.installation_code. If the detail fragment
     * still has a view, the code is written there. A failure leaves the previous code in place.
     */
    private class GetInstallerCode extends AsyncGetTask {

        @Override
        protected String getAPI() {
            return "panel/pass_code";
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            if (bOK) {
                try {
                    installerCode = jsonObj.getJSONObject("data").getString("installation_code");
                    MenuDetailFragment menuDetail = MenuDetailFragment.getInstance();

                    if (menuDetail != null) {
                        View viewDetail = menuDetail.getView();

                        if (viewDetail != null) {
                            updateInstallerCode(viewDetail);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * GETs panel/pin_code and replaces mPincodeList with the data array, then redraws through the
     * adapter last created by updatePincodePage.
     */
    private class GetPincodes extends AsyncGetTask {

        @Override
        protected String getAPI() {
            return "panel/pin_code";
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            if (bOK) {
                try {
                    JSONArray data = jsonObj.getJSONArray("data");
                    mPincodeList = data;
                    pincodeItemAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * PUT to panel/pin_code with no parameters, run after a successful save or clear; its response
     * is ignored.
     */
    private class UpdatePincodes extends AsyncPutTask {

        @Override
        protected String getAPI() {
            return "panel/pin_code";
        }

        @Override
        protected String[] getKeys(){
            String[] strParam = {};
            return strParam;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
        }
    }

    /**
     * DELETE of one slot; the two values from the Clear button fill area and number in this order.
     * Success is followed by UpdatePincodes, and a failure leaves the cache as the button already
     * cleared it.
     */
    private class DeletePincode extends AsyncDeleteTask {

        @Override
        protected String getAPI() {
            return "panel/pin_code";
        }

        @Override
        protected String[] getKeys(){
            String[] strParam = {"area", "number"};
            return strParam;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            if (bOK) {
                UpdatePincodes updatePincodes = new UpdatePincodes();
                if (updatePincodes != null) {
                    updatePincodes.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                    updatePincodes.execute();
                }
            }
        }
    }

    /**
     * POST of one slot; the five Save values fill area, number, pincode, name and latch in this
     * order. Success is followed by UpdatePincodes.
     */
    private class SavePincode extends AsyncPostTask {

        @Override
        protected String getAPI() {
            return "panel/pin_code";
        }

        @Override
        protected String[] getKeys(){
            String[] strParam = {"area", "number", "pincode", "name", "latch"};
            return strParam;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            if (bOK) {
                UpdatePincodes updatePincodes = new UpdatePincodes();
                if (updatePincodes != null) {
                    updatePincodes.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                    updatePincodes.execute();
                }
            }
        }
    }

    /**
     * GETs panel/device and replaces mBypassList with its data array, redrawing the bypass list
     * through bypassItemAdapter.
     */
    private class GetByPassDevice extends AsyncGetTask {

        @Override
        protected String getAPI() {
            return "panel/device";
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            if (bOK) {
                try {
                    JSONArray data = jsonObj.getJSONArray("data");

                    mBypassList = data;
                    bypassItemAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * POST to panel/device_set carrying the full device record. On completion it logs the response
     * and starts SyncDeviceStatus(true) whether or not the request succeeded, so the list is not
     * reloaded.
     */
    protected class SetBypassDevice extends AsyncPostTask {

        @Override
        protected String getAPI() {
            return "panel/device_set";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] getKeys(){
            String[] mKeys = {"area",
                    "zone",
                    "device_sid",
                    "bypass",
                    "name",
                    "attr",
                    "group",
                    "new_area",
                    "new_zone",
                    "latch",
                    "always_on",
                    "normal_open",
                    "reserved_bit0",
                    "reserved_bit3",
                    "reserved_bit4",
                    "reserved_bit7",};

            return mKeys;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            Log.d("test", jsonObj.toString());

            SyncDeviceStatus syncDeviceStatus = new SyncDeviceStatus(true);
            if (syncDeviceStatus != null) {
                syncDeviceStatus.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                syncDeviceStatus.execute();
            }
        }
    }

    /**
     * PUT to panel/device with no parameters. Built with false, it starts a GetByPassDevice reload
     * 100 ms after completing, whatever the result; built with true, it stops there.
     */
    protected class SyncDeviceStatus extends AsyncPutTask {

        private boolean mIsOnlySync = false;

        SyncDeviceStatus(boolean isOnlySync){
            this.mIsOnlySync = isOnlySync;
        }

        @Override
        protected String getAPI() {
            return "panel/device";
        }

        @Override
        protected String[] getKeys(){
            String[] strParam = {};
            return strParam;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            if (mIsOnlySync==false) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetByPassDevice getByPassDevice = new GetByPassDevice();
                        if (getByPassDevice != null) {
                            getByPassDevice.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                            getByPassDevice.execute();
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Sets a fixed background color on each sensor row's layout when the sensor adapter builds
     * that row.
     */
    @Override
    public void onPre_SensorAdapter_getView(View rootView){
        RelativeLayout layoutSensor = (RelativeLayout) rootView.findViewById(R.id.layoutSensor);

        if(layoutSensor != null) {
            layoutSensor.setBackgroundColor(0xFFCDAD00);
        }
    }
}
