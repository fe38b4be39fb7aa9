/*
 * Feeds a list view with sensor devices from PanelDevice, one sensor_listview_layout row per
 * Device. One constructor starts from the IR-filtered sensors and keeps a filter; the other starts
 * from the current panel area's sensor list for a SecurityPage. Calling notifyDataSetChanged
 * refills mList according to filter before the list redraws. Each row shows name, area or type,
 * status, low battery and bypass icons, a capture button for camera types, and a fault mark that
 * opens the fault dialog when tapped; both click handlers find their Device through the row
 * position stored in the view tag.
 */
package com.garlenex.homeportal.main.security;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.flavor.FlavorFactory;
import com.garlenex.homeportal.parser.OnTaskStatus;
import com.garlenex.homeportal.parser.panel.PanelArea;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import java.util.ArrayList;
import java.util.List;

public class SensorAdapter extends BaseAdapter
{
    private LayoutInflater inflater = null;
    /**
     * These view fields are reassigned on every getView call, so they only ever refer to the row
     * built last.
     */
    private TextView first_text    , second_text  , third_text;
    private ImageView bypass_img, low_battery_img, title_img;
    private ImageView capture_btn;
    private TextView content;
    private Activity securityPageActivity;
    private SecurityPage mSecurityPage;
    /**
     * Read once at construction; when it is null, area 1 is used for the sensor list.
     */
    private PanelArea panelArea = PanelArea.getInstance();
    private List<Device> mList = new ArrayList<Device>();
    /**
     * The SecurityPage constructor leaves this at SENSOR_FILTER_ALL, so its refreshes reload the
     * area's sensor list.
     */
    private int filter = SENSOR_FILTER_ALL;
    public static final int SENSOR_FILTER_ALL = 0;
    public static final int SENSOR_FILTER_IR = 1;
    private OnTaskStatus captureStatusListener = MainPagerActivity.getOnTaskStatusListener();

    private View.OnClickListener faultClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is the Integer position set in getView and indexes the current mList, so a
            // refresh between drawing and the tap can make it point at another device.
            int position = (Integer)v.getTag();
            Device device = (Device)getItem(position);

            if (device != null) MessageDialog.showFault(device, inflater);
        }
    };

    public SensorAdapter(LayoutInflater layoutInflater,int filter)
    {
        // The IR list is loaded whatever filter is passed; filter only takes effect on the next
        // refresh, e.g. with SENSOR_FILTER_ALL the adapter shows IR sensors until
        // notifyDataSetChanged swaps in the area list.
        this.mList.addAll( PanelDevice.getInstance().getSensorFilterByIR() );
        this.filter=filter;
        inflater =layoutInflater;
    }

    public SensorAdapter(SecurityPage securityPage)
    {
        int areaId = 1;
        if (panelArea != null) areaId = panelArea.getPanelArea();

        this.mList = PanelDevice.getInstance().getSensorStatusList( areaId );
        inflater = securityPage.getActivity().getLayoutInflater();
        securityPageActivity = securityPage.getActivity();
        mSecurityPage = securityPage;
    }

    private void updateList()
    {
        // Cleared first, so a filter value other than the two constants leaves the list empty.
        mList.clear();

        switch(filter)
        {
            case SENSOR_FILTER_ALL:
            {
                int areaId = 1;
                if (panelArea != null) areaId = panelArea.getPanelArea();
                this.mList.addAll(PanelDevice.getInstance().getSensorStatusList(areaId));
                break;
            }

            case SENSOR_FILTER_IR:
            {
                this.mList.addAll(PanelDevice.getInstance().getSensorFilterByIR());
                break;
            }
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The list is refilled before the base call so that getCount and getItem already see the
        // new contents when the view redraws.
        updateList();

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.mList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it does not follow a device across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call; convertView is not reused.
        View vi = inflater.inflate(R.layout.sensor_listview_layout, null);

        low_battery_img = ((ImageView)vi.findViewById(R.id.low_battery_img));
        bypass_img = ((ImageView)vi.findViewById(R.id.bypass_img));
        title_img = ((ImageView)vi.findViewById(R.id.title_img));
        first_text = ((TextView)vi.findViewById(R.id.first_text));
        second_text = ((TextView)vi.findViewById(R.id.second_text));
        third_text = ((TextView)vi.findViewById(R.id.third_text));
        capture_btn = ((ImageView)vi.findViewById(R.id.list_btn));
        capture_btn.setVisibility(View.INVISIBLE);

        String name = "";
        Device devst = (Device)getItem(position);
        String deviceType="";
        if(devst != null)
        {
            name = devst.getStrNameOrZone();
            deviceType=devst.getType();
        }

        first_text.setText(name);
        second_text.setText(devst.getStrAreaOrType());
        String status = devst.getStrStatusOpen();
        third_text.setText(status);

        //Show LowBattery  and Bypass
        if(devst.isLowBattery())
        {
            low_battery_img.setImageResource(R.drawable.low_battery);
        }

        if(devst.isBypass())
        {
            bypass_img.setImageResource(R.drawable.icon_by_pass);
            FlavorFactory.getFlavorInstance().onPre_SensorAdapter_getView(vi);
        }

        title_img.setImageResource(devst.getIconResID());

        // Substring matches: "ipcam" contains "cam", so it gets the button with the record icon,
        // while a type containing only "out_view" gets the button with the layout's default image.
        if (deviceType.contains("cam") || deviceType.contains("out_view"))
        {
            capture_btn.setVisibility(View.VISIBLE);
            if(deviceType.contains("camcoder") || deviceType.contains("ipcam"))
            {
                capture_btn.setImageResource(R.drawable.cam_icon_record);
            }

            capture_btn.setTag(position);
            capture_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int nIndex = (Integer) view.getTag();
                    Device devst = (Device) getItem(nIndex);
                    // The capture reports its progress to the listener taken from
                    // MainPagerActivity when the adapter was built.
                    devst.capture(captureStatusListener);
                }
            });
        }

        if (devst.isErrorStatus1())
        {
            // A bypassed faulty sensor keeps its normal background but still gets the fault icon
            // and its tap handler.
            if (! devst.isBypass())
            {
                RelativeLayout layoutSensor = (RelativeLayout)vi.findViewById(R.id.layoutSensor);
                if (layoutSensor != null) layoutSensor.setBackgroundResource(R.drawable.fault_background);
            }

            ImageView faultImg = (ImageView)vi.findViewById(R.id.fault_img);
            if (faultImg != null)
            {
                faultImg.setImageResource(R.drawable.icon_fault);
                faultImg.setTag(position);
                faultImg.setOnClickListener(faultClickListener);
            }
        }

        return vi;
    }
}
