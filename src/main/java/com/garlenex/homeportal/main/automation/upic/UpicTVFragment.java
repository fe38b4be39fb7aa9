/*
 * Shows the remote-control page for one TV device. It inflates a shared layout and reveals only
 * its TV section. It reads the page position, device location, id and captions from the fragment
 * arguments. It then tags each control button with its own code and wires all of them to one
 * listener built from those arguments, so that one listener serves every button.
 */
package com.garlenex.homeportal.main.automation.upic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.component.CircleIndicator;

public class UpicTVFragment extends Fragment {

    /**
     * Each button stores one of these codes as its view tag, so the single shared listener can
     * tell which control was pressed. The eight values must stay distinct.
     */
    private static final int CONTROL_TV_POWER = 1;
    private static final int CONTROL_TV_VOL_DOWN = 2;
    private static final int CONTROL_TV_MUTE = 3;
    private static final int CONTROL_TV_VOL_UP = 4;
    private static final int CONTROL_TV_CH_DOWN = 5;
    private static final int CONTROL_TV_CH_UP = 6;
    private static final int CONTROL_TV_SETTING = 7;
    private static final int CONTROL_TV_CLOSE = 8;

    /**
     * Created once per view and shared by all eight buttons. It captures area, zone, index and
     * deviceId as they stand when it is built.
     */
    private AutoDeviceDetailUpic.OnControlClickListener onClickListener;

    private String area, zone, deviceId;
    /**
     * Page position taken from the arguments. It stays 0 when the layout has no indicator, because
     * it is only read inside that check.
     */
    private int index;
    private View rootView;       // the root view for the fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_upic_main, container, false);
        AutoDeviceDetailUpic.showUpicLayout(rootView, R.id.layout_upic_tv); // show/hide parts of views, so that we know which fragment is chosen
        final CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);   // disply the current page
        if (indicator != null) {
            // getArguments() must not be null here or below. The indicator is given position minus
            // one, so position 3 marks indicator slot 2.
            index = getArguments().getInt("position");
            indicator.setCurrent(index - 1);
        }

        area = getArguments().getString("area");
        zone = getArguments().getString("zone");
        deviceId = getArguments().getString("deviceId");

        // set the controll button click event
        final View page = rootView.findViewById(R.id.layout_upic_tv);
        // Must come after index and the ids are read: the listener receives their current values,
        // and later assignments to these fields do not reach it.
        onClickListener = new AutoDeviceDetailUpic.OnControlClickListener(area, zone, index, deviceId);

        String type = getArguments().getString("type");
        String zoneOrName = getArguments().getString("zoneOrName");
        TextView textType = (TextView) rootView.findViewById(R.id.upic_title);
        if (textType != null) {
            textType.setText(type);
        }
        TextView textName = (TextView) rootView.findViewById(R.id.upic_name);
        if (textName != null) {
            textName.setText(zoneOrName);
        }
        // Only the power button is looked up in the whole root view. The other buttons are
        // searched inside page, so layout_upic_tv must exist in the inflated layout.
        Button tv_power = (Button) rootView.findViewById(R.id.tv_power);     // power
        if (tv_power != null) {
            // The int is stored as a boxed Integer tag, which the listener reads back to pick the
            // command.
            tv_power.setTag(CONTROL_TV_POWER);
            tv_power.setOnClickListener(onClickListener);
        }
        Button tv_vol_down = (Button) page.findViewById(R.id.upic_vol_down);     // vol down
        if (tv_vol_down != null) {
            tv_vol_down.setTag(CONTROL_TV_VOL_DOWN);
            tv_vol_down.setOnClickListener(onClickListener);
        }
        Button tv_mute = (Button) page.findViewById(R.id.upic_mute);     // mute
        if (tv_mute != null) {
            tv_mute.setTag(CONTROL_TV_MUTE);
            tv_mute.setOnClickListener(onClickListener);
        }
        Button tv_vol_up = (Button) page.findViewById(R.id.upic_vol_up);     // vol up
        if (tv_vol_up != null) {
            tv_vol_up.setTag(CONTROL_TV_VOL_UP);
            tv_vol_up.setOnClickListener(onClickListener);
        }
        Button tv_ch_sub = (Button) page.findViewById(R.id.upic_ch_sub);     // CH -
        if (tv_ch_sub != null) {
            tv_ch_sub.setTag(CONTROL_TV_CH_DOWN);
            tv_ch_sub.setOnClickListener(onClickListener);
        }
        Button tv_ch_add = (Button) page.findViewById(R.id.upic_ch_add);     // CH +
        if (tv_ch_add != null) {
            tv_ch_add.setTag(CONTROL_TV_CH_UP);
            tv_ch_add.setOnClickListener(onClickListener);
        }
        Button tv_setting = (Button) page.findViewById(R.id.upic_tv_setting);     // setting
        if (tv_setting != null) {
            tv_setting.setTag(CONTROL_TV_SETTING);
            tv_setting.setOnClickListener(onClickListener);
        }
        Button tv_close = (Button) page.findViewById(R.id.upic_close);     // close
        if (tv_close != null) {
            tv_close.setTag(CONTROL_TV_CLOSE);
            tv_close.setOnClickListener(onClickListener);
        }
        return rootView;
    }
}
