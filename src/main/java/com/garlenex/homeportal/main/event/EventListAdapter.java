package com.garlenex.homeportal.main.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.parser.event.Event;
import com.garlenex.homeportal.parser.event.PanelEvent;
import com.garlenex.homeportal.parser.event.PanelEventByDate;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Rows of EventFragment's list. The event lists already hold a day separator (an Event with an
 * empty id) before each day's events; a separator shows the date, any other row shows the event
 * text, time, zone and area and carries its Event as the view tag.
 */
public class EventListAdapter extends BaseAdapter {
	private static final int TYPE_DATE = 0;
	private static final int TYPE_REPORT = 1;

	private final LayoutInflater mInflater;
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd");
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss");
	private List<Event> mList;

	public EventListAdapter(Context context, int filter) {
		mInflater = LayoutInflater.from(context);
		mList = getListByFilter(filter);
	}

	/**
	 * Filters 0 to 2 are PanelEvent's all, media and alarm lists; 3 is the list of the day chosen
	 * in PanelEventByDate.
	 */
	private List<Event> getListByFilter(int filter) {
		if (filter == Event.EVENT_FILTER_DATE)
			return PanelEventByDate.getInstance().getEventList();
		return PanelEvent.getInstance().getEventListByFilter(filter);
	}

	public void notifyDataSetChangedByFilter(int filter) {
		mList = getListByFilter(filter);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mList.get(position).id.isEmpty() ? TYPE_DATE : TYPE_REPORT;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Separators cannot be clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_REPORT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Event event = mList.get(position);
		View view = convertView;

		if (getItemViewType(position) == TYPE_DATE) {
			if (view == null)
				view = mInflater.inflate(R.layout.event_list_date_item, parent, false);
			setText(view, R.id.textDate, mDateFormat.format(event.time));
		} else {
			if (view == null)
				view = mInflater.inflate(R.layout.event_list_report_item, parent, false);
			setText(view, R.id.title, event.getEventStr());
			// not textTime and textZone: EventFragment finds the detail panel's views by those ids
			setText(view, R.id.first_text, mTimeFormat.format(event.time));
			setText(view, R.id.zone, event.getStrNameOrZone());
			setText(view, R.id.area, event.getStrArea());
			// EventFragment's item click reads the event from the tag.
			view.setTag(event);
		}
		return view;
	}

	private static void setText(View view, int id, String text) {
		TextView textView = (TextView) view.findViewById(id);
		if (textView != null)
			textView.setText(text);
	}
}
