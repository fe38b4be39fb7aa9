/*
 * Shows the panel's event list with a filter, plus a sliding-up panel that holds either the detail
 * of a tapped event or the list of filter choices. Rows come from the PanelEvent and
 * PanelEventByDate singletons. Their data-change listeners and the command task listener post
 * message codes to slidingHandler, which opens panels and shows or hides the loading overlay.
 * Tapping a row fills the detail through setEventDetail and starts either the ImagePlayer
 * slideshow or the video. Scrolling to the end asks the source chosen by the filter for its next
 * page, pulling down at the top checks for new events, and the date filter opens a calendar and
 * loads that day's events.
 */
package com.garlenex.homeportal.main.event;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.CircleIndicator;
import com.garlenex.homeportal.main.component.EventImageDialog;
import com.garlenex.homeportal.main.component.LoadingDialog;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.component.PullDownListView;
import com.garlenex.homeportal.main.data.ErrorMessage;
import com.garlenex.homeportal.main.data.FileLoadTask;
import com.garlenex.homeportal.main.data.ImageLoadTask;
import com.garlenex.homeportal.main.data.OnDataChangeListener;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.OnTaskStatus;
import com.garlenex.homeportal.parser.event.Event;
import com.garlenex.homeportal.parser.event.PanelEvent;
import com.garlenex.homeportal.parser.event.PanelEventByDate;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Implements the pull-down listener so the list view can call onListViewPulledDown when the user
 * drags past the top.
 */
public class EventFragment extends Fragment implements PullDownListView.ListViewTouchEventListener {
	private static final String TAG = "[Event]";	
	/**
	 * Message codes handled only by slidingHandler; the two EXPAND codes choose which child of the
	 * sliding panel is shown.
	 */
	protected static final int EXPAND_DETAIL_PANEL                 = 0x101;
	protected static final int EXPAND_FILTER_PANEL                 = 0x102;
	protected static final int START_LOADING                    = 0x200;
	protected static final int STOP_LOADING                     = 0x201;
	/**
	 * Pause between slideshow images, applied by ImagePlayer.nextImage after each image is shown.
	 */
	protected static final int IMAGE_DELAY_MS                   = 2000; 
	
	private View viewEvent                       = null;
	private SlidingUpPanelLayout layoutSliding   = null;	
	private ImageView imgEvent                   = null;
	private VideoView videoEvent                 = null;
	private EventListAdapter mListAdapter        = null;
	private PullDownListView listViewEvent       = null;
	private CircleIndicator indicator            = null;	
	private LoadingDialog mLoadingDlg            = null;
	private LinearLayout layoutDetail;
	private LinearLayout layoutFilter;
	private Button filterButton;
	/**
	 * Static, so every instance of this fragment shares the chosen filter. It is both the row
	 * position in the filter list and the value compared with Event.EVENT_FILTER_DATE.
	 */
	private static int filterIndex               = 0;
	/**
	 * Epoch milliseconds of the day currently picked in the calendar dialog; formatted only when
	 * Done is pressed.
	 */
	private long filterDate                      = 0;
	private String mSelDated;
	private AlertDialog calendarDialog;
	/**
	 * Called by ImagePlayer with the slot index of the image it has just shown, before it moves on
	 * to the next one.
	 */
	protected interface OnImageChanged {
		void onImageChanged(int currentIndex);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewEvent = inflater.inflate(R.layout.event_main_fragment, container, false);
		
		initSlidingUpPanel();
		initListViewEvent();	
		
		Button slidingButton = (Button)viewEvent.findViewById(R.id.slidingButton);
		slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
		mLoadingDlg = new LoadingDialog(viewEvent, R.id.eventLoading, R.id.imgLoading, R.id.textStatus, TAG);
				
		// Shows the loading overlay only when no events are loaded yet; a data-change listener
		// registered in initListViewEvent posts STOP_LOADING when they arrive.
		if (!PanelEvent.getInstance().isDataLoaded()) {
			postMessage(START_LOADING);
		}
		
		HomeFragment home = HomeFragment.getInstance();
		if (home != null) {
			// For know which tab is selected, stop image & sliding panel
			home.setTabChangeListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					// Leaving the event tab stops the slideshow timer and closes the panel, so no
					// images keep loading while the tab is hidden.
					if (!tabId.equals(HomeFragment.TAB_EVENT)) {
					 
						if (mImgPlayer != null) {
							mImgPlayer.stop();
						}
						if (layoutSliding != null) {
							layoutSliding.setPanelState(PanelState.COLLAPSED);						
						}
					}
				}
			});			
		}
		
		filterButton = (Button) viewEvent.findViewById(R.id.filter_button);
		if(filterButton != null) {
			// The label is the filter prefix plus the name at filterIndex; mFilterString is a
			// field initializer, so it is already filled when this runs.
			filterButton.setText(Resource.getString(R.string.trans_013_automation_filter_colon) + mFilterString[filterIndex]);
			filterButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postMessage(EXPAND_FILTER_PANEL);
				}
			});
		}
		
		return viewEvent;
	}
	
	private void initSlidingUpPanel() {
		layoutSliding = (SlidingUpPanelLayout)viewEvent.findViewById(R.id.event_sliding_layout);
		
		if (layoutSliding != null) {
			layoutDetail = (LinearLayout)viewEvent.findViewById(R.id.eventDetail);
			
			// ARGB colour: black with alpha 0x20, a light shade drawn over the list while the
			// panel is open.
			layoutSliding.setCoveredFadeColor(0x20000000);
			imgEvent = (ImageView)viewEvent.findViewById(R.id.imageEvent);
			videoEvent = (VideoView)viewEvent.findViewById(R.id.videoEvent);
			if (videoEvent != null) { 
				MediaController ctrl = new MediaController(getActivity());
				videoEvent.setMediaController(ctrl);
				// Starts playback as soon as setVideoURI in setEventDetail has prepared the
				// source, so the video plays without the user pressing play.
				videoEvent.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						try {
							mp.start();
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				// Returning false marks the error as not handled, which leaves VideoView's own
				// error handling in place.
				videoEvent.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						return false;
					}
				});
			}
			// With touch off, the panel opens and closes only from code: slidingHandler, the close
			// area, Done, and the tab listener.
			layoutSliding.setTouchEnabled(false);
			
			RelativeLayout clickDown = (RelativeLayout)viewEvent.findViewById(R.id.clickDown);
			if (clickDown != null) {
				clickDown.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (layoutSliding != null) {
							if (videoEvent != null) videoEvent.setVisibility(View.INVISIBLE);
							layoutSliding.setPanelState(PanelState.COLLAPSED);
							
							// Stopping also drops the cached bitmaps, so the next detail opened
							// starts with an empty cache.
							mImgPlayer.stop();
						}
					}
				});
			}
			
			indicator = (CircleIndicator)viewEvent.findViewById(R.id.indicator);
			// Keeps the indicator dot on the image the slideshow is showing.
			mImgPlayer.setOnImageChangedListener(new OnImageChanged() {				
				@Override
				public void onImageChanged(int currentIndex) {
					if (indicator != null) {
						indicator.setCurrent(currentIndex);	
						indicator.invalidate();
					}
				}
			});
			
			
			ImageButton make_call = (ImageButton)viewEvent.findViewById(R.id.event_make_call);
			if (make_call != null) {	
				make_call.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						// ACTION_DIAL with no number opens the dialer with an empty field and
						// places no call.
						Intent intentDial = new Intent(Intent.ACTION_DIAL);
						startActivity(intentDial);
					}
				});
			}
			
			ImageButton mail_event = (ImageButton)viewEvent.findViewById(R.id.event_mail_event);
			if (mail_event != null) {
				mail_event.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
																		
						String subject = "";
						String body = "";
						// setEventDetail stores the shown event as this button's tag, so the mail
						// describes whichever event is open in the detail.
						Event event = (Event)v.getTag();
						if (event != null) {
							subject = event.getEventStr();
							body = getView().getResources().getString(R.string.trans_014_event_detail_time) + " : " + event.getStrTime() + "\n";
							body = body + getView().getResources().getString(R.string.trans_014_event_detail_zone) + " : " + event.getStrNameOrZone() + "\n";
							body = body + getView().getResources().getString(R.string.trans_001_common_device) + " : " + event.getStrDevice();
						}
						
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						
 					
						// The attachment is downloaded first and the chooser opens only when the
						// download ends. A video is preferred over images, and only the first file
						// of the chosen list is attached.
						if ((event.hasVideo() == true) || (event.hasImage() == true)) {
							String finalSubject = subject;
							String finalBody = body;
							FileLoadTask loadFile = new FileLoadTask() {
								// Runs on the main thread once the download task ends, with the
								// local file or null.
								protected void onPostExecute(File result) {
									super.onPostExecute(result);
									MainPagerActivity.getLoadingDialog().stopLoading();
									// A failed download gives no file: the failure is shown, and no mail opens.
									if (result == null) {
										MessageDialog.show(R.string.trans_003_panel_error_connection);
										return;
									}

									emailIntent.setType("vnd.android.cursor.dir/email");
							   		// The downloaded file is passed to the mail app as a file URI
							   		// in EXTRA_STREAM.
							   		Uri path = Uri.fromFile(result);
									emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path);
						
									emailIntent.setType("message/rfc822");
									emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, finalSubject);
									emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalBody);
									startActivity(Intent.createChooser(emailIntent, "Email:"));									
								}
							};
							
							if (event.hasVideo()) {
								loadFile.execute(event.video_list[0]);
							}
							else {
								loadFile.execute(event.jpg_list[0]);
							}
							// The app-wide loading dialog covers the download; onPostExecute above
							// stops it on success and on failure.
							MainPagerActivity.getLoadingDialog().startLoading();
						}
						else {
							// No attachment
							emailIntent.setType("message/rfc822");
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);							
							startActivity(Intent.createChooser(emailIntent, "Email:")); 		
						}
					}
				});
			}
			
			layoutFilter = (LinearLayout)viewEvent.findViewById(R.id.filter_sliding);
			
			TextView textDone = (TextView)viewEvent.findViewById(R.id.textDone);
			if(textDone != null) {
				textDone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						layoutSliding.setPanelState(PanelState.COLLAPSED);
					}
				});
			}
			
			ListView listViewFilter = (ListView) viewEvent.findViewById(R.id.listViewFilter);
			FilterAdapter filterAdapter = new FilterAdapter();
			listViewFilter.setAdapter(filterAdapter);
			listViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped row position becomes the filter index, so mFilterString must list
					// its entries in the order of the Event filter codes.
					filterIndex = position;
					filterButton.setText(Resource.getString(R.string.trans_013_automation_filter_colon) + mFilterString[filterIndex]);	
					if (position == Event.EVENT_FILTER_DATE) {
						// Show calendar dialog
						CalendarView.OnDateChangeListener onDateChangeListener = new CalendarView.OnDateChangeListener() {
							@Override
							public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
								// Stores the selected day as epoch milliseconds, from the day the
								// callback names.
								filterDate = new GregorianCalendar(year, month, dayOfMonth).getTimeInMillis();
							}
						};

						// On Done, the picked day is formatted as yyyy/MM/dd and set as the query
						// date, and a command task is run with mLoadEventListener to show loading.
						// The new rows reach the list through PanelEventByDate's data-change
						// listener.
						View.OnClickListener onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
								mSelDated = sdf.format(filterDate);
								PanelEventByDate.getInstance().setDate(mSelDated);
								AsyncCmdDataTask cmd = PanelEventByDate.getInstance().newCmdTask();
								cmd.setOnTaskStatusListener(mLoadEventListener);
								cmd.execute();
								if (calendarDialog != null && calendarDialog.isShowing()) {
									calendarDialog.dismiss();
								}
							}
						};

						// The calendar opens on the last picked day. filterDate is then read back
						// from the view, so pressing Done without touching the calendar queries
						// the day that is shown.
						calendarDialog = MessageDialog.showEventCalendar(filterDate, onDateChangeListener, onClickListener);
						CalendarView calendarView = (CalendarView) calendarDialog.findViewById(R.id.calendarView);
						filterDate = calendarView.getDate();
					} else {
						// The other filters only re-filter the rows already loaded; nothing is
						// fetched.
						mListAdapter.notifyDataSetChangedByFilter(filterIndex);
					}
					// Collapses in both branches; the calendar dialog stays up on its own.
					layoutSliding.setPanelState(PanelState.COLLAPSED);
				}
			});
			
			// Marks the current filter as checked when the view is built, since filterIndex can be
			// non-zero from an earlier instance.
			listViewFilter.setItemChecked(filterIndex, true);
		}
	}
			
	/**
	 * Slideshow over an event's image URLs. Each bitmap is downloaded once into mBmps at its slot
	 * index and reused on later rounds. A main-thread Handler drives the timing, and mbStop
	 * together with swapping mBmps for a new list cancels it.
	 */
	private class ImagePlayer {
		/**
		 * Fixed at Event.MAX_JPG_NUM slots; empty slots are null or "", and nextImage skips them.
		 */
		private String[] mURL = new String[Event.MAX_JPG_NUM];
		private ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();
		private int mIndex;
		private ImageView mImgView = null;
		private Handler mhTimer = new Handler();
		private boolean mbStop = false;
		private OnImageChanged mListener = null;		
				
		public void setOnImageChangedListener(OnImageChanged listener) {
			mListener = listener;
		}
		
		public ImagePlayer() {
			
		}
			
		/**
		 * Clears every slot, copies at most mURL.length entries (longer input is cut off), empties
		 * the cache and rewinds to slot 0. It schedules nothing, so play() must follow.
		 */
		public void setPlayURL(ImageView imgView, String[] url) {
			mImgView = imgView;
			
			for (int i = 0; i < mURL.length; i ++) {
				mURL[i] = null;
			}
			
			for (int i = 0; i < url.length; i ++) {
				if (url[i] != null && !url[i].isEmpty()) {					
					Log.d("[ImgPlay]",url[i]);
				}
			}
			System.arraycopy(url, 0, mURL, 0, Math.min(url.length, mURL.length));
			
			mBmps = new ArrayList<Bitmap>();
			mIndex = 0;
		}
		
		/**
		 * Reports the shown index, then searches forward from it, wrapping around, for the next
		 * non-empty slot and schedules it. Example with 4 slots [a, null, c, null] and mIndex 0:
		 * slot 1 is skipped and slot 2 is chosen, shown after 2000 ms. With only slot 0 set, the
		 * loop wraps back to 0 and re-shows it from the cache. With no slot set, nothing is
		 * scheduled.
		 */
		private void nextImage() {
			if (!mbStop) {
				
				if (mListener != null) {
					mListener.onImageChanged(mIndex);
				}
				
				int prev = mIndex;
				int next = mIndex;
				do {
					next = (next + 1) % mURL.length;
					if (mURL[next] != null && !mURL[next].isEmpty()) {
						mIndex = next;
						runLater(IMAGE_DELAY_MS);						
						break;
					}				
				} while (next != prev);
			}
		}
		
		private void runLater(int delayMS) {
			mhTimer.postDelayed(mLoadingProc, delayMS);
		}
		
		/**
		 * Removing pending runs first keeps at most one mLoadingProc queued; the first image comes
		 * after 100 ms.
		 */
		public void play() {
			mhTimer.removeCallbacks(mLoadingProc);
			mbStop = false;
			runLater(100);
		}

		/**
		 * A new cache list rather than a cleared one: downloads still in flight compare against it
		 * and discard their result.
		 */
		public void stop() {
			mbStop = true;
			mBmps = new ArrayList<Bitmap>();
			mhTimer.removeCallbacks(mLoadingProc);			
		}
			    
		private Runnable mLoadingProc = new Runnable() {
	
			@Override
			public void run() {
				// Cache hit: show the stored bitmap and advance without a download.
				if (mBmps.size() >= (mIndex + 1) && mBmps.get(mIndex) != null) {
					mImgView.setImageBitmap(mBmps.get(mIndex));
					nextImage();
				}
				else {
					// Captures the current list so the callback can tell whether stop() or
					// setPlayURL replaced it while loading.
					final ArrayList<Bitmap> bmps = mBmps;
					ImageLoadTask loadimg = new ImageLoadTask() {
						protected void onPostExecute(Bitmap result) {
							super.onPostExecute(result);
							// A load that ends after stop() or setPlayURL belongs to a dropped list.
							if (bmps != mBmps) return;
							// The cache is indexed by slot; slots left empty between images stay null.
							while (mBmps.size() <= mIndex) mBmps.add(null);
							mBmps.set(mIndex, result);
							
							if(mImgView != null) {
								mImgView.setImageBitmap(mBmps.get(mIndex));
							}
							nextImage();	
						}
					};
					if(loadimg != null) {
						loadimg.execute(mURL[mIndex]);
					}
				}				
			}		
		};
		
		/**
		 * Returns the live list, not a copy; stop() and setPlayURL swap in a new list, so callers
		 * keep the one they got.
		 */
		public ArrayList<Bitmap> getImgs() {
			return mBmps;
		}
	}
	
	private ImagePlayer mImgPlayer = new ImagePlayer();		
	
	/**
	 * Sends the code to slidingHandler, which was created with the fragment, so callers in
	 * listeners and task callbacks change views on that thread.
	 */
	private void postMessage(int what) {
		final Message message = new Message();
		message.what = what;
		slidingHandler.sendMessage(message);	
	}
	
	private Handler slidingHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case EXPAND_DETAIL_PANEL:
					if (layoutSliding != null) layoutSliding.setPanelState(PanelState.EXPANDED);					
					if (layoutFilter != null) layoutFilter.setVisibility(View.GONE);
					if (layoutDetail != null) layoutDetail.setVisibility(View.VISIBLE);
					break;
				// Opens the panel only as far as the filter list needs, using measured heights: a
				// 400 px filter list in a 1600 px sliding layout gives an anchor of 0.25.
				case EXPAND_FILTER_PANEL:
					if(layoutDetail != null) layoutDetail.setVisibility(View.GONE);					
					if(layoutFilter != null) layoutFilter.setVisibility(View.VISIBLE);
					
					//Get estimated sliding height
					int slidingHeight = layoutSliding.getMeasuredHeight();
					int filterHeight = layoutFilter.getMeasuredHeight();
					
					float fRatio = ((float)filterHeight/(float)slidingHeight);
					
					if (layoutSliding != null) { layoutSliding.setAnchorPoint(fRatio); layoutSliding.setPanelState(PanelState.ANCHORED); }
					break;
				case START_LOADING:
					if (mLoadingDlg != null) mLoadingDlg.startLoading();
					break;
				case STOP_LOADING:
					if (mLoadingDlg != null) mLoadingDlg.stopLoading();
					break;
			}						
			super.handleMessage(msg);			
		};
	};
		
	/**
	 * Shared by the page, date and new-data commands. Start shows the overlay, and completion
	 * hides it and shows the error text when the command failed.
	 */
	private OnTaskStatus mLoadEventListener = new OnTaskStatus() {	
		public void onTaskCompleted(boolean bSuccess, int errCode, String strError) {			
			postMessage(STOP_LOADING);
			if (!bSuccess) {			
				ErrorMessage.show(strError);				
			}
		}

		public void onTaskStart() {
			postMessage(START_LOADING);
		}		
	};
	
	private void initListViewEvent() {
		listViewEvent = (PullDownListView) viewEvent.findViewById(R.id.listViewEvent);
		listViewEvent.setListViewTouchListener(this);		
		listViewEvent.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							
										
				PanelEvent panelEvent = PanelEvent.getInstance();
				// Returns early when the list shows no rows while PanelEvent still holds events,
				// for example when the filter hides them all, so no page load starts.
				if (panelEvent == null || totalItemCount == 0 && !panelEvent.getEventList().isEmpty()) return;
						
				// Equals totalItemCount only when the last row is on screen: first 10, 10 visible
				// and 20 rows gives 20.
				int lastInScreen = firstVisibleItem + visibleItemCount;
		 
				if (panelEvent.isDataLoaded()) {			
					// Load the next page once the last item is visible, while the source shown
					// has more.
					boolean allLoaded = (filterIndex == Event.EVENT_FILTER_DATE) ? PanelEventByDate.getInstance().isAllDataLoaded() : panelEvent.isAllDataLoaded();
					if (!allLoaded && (lastInScreen == totalItemCount)) {
						if(filterIndex == Event.EVENT_FILTER_DATE) {
							PanelEventByDate.getInstance().getMoreData(mLoadEventListener);
						} else {
							panelEvent.getMoreData(mLoadEventListener);
						}
					}		       
				}									
				
			}
		});
		
		// Built with the current filter so a re-created view shows the same subset.
		mListAdapter = new EventListAdapter(getActivity(), filterIndex);
		{
			// Both sources refresh the list with the current filterIndex and hide the loading
			// overlay, so a reply from either source redraws whichever filter is active.
			PanelEvent.getInstance().setOnDataChangeListener(getClass().getSimpleName(), new OnDataChangeListener() {
				@Override
				public void onDataChanged() {
					Log.i(TAG, "event data changed");
					postMessage(STOP_LOADING);
					if(mListAdapter != null) {
						mListAdapter.notifyDataSetChangedByFilter(filterIndex);
					}
				}
			});
			PanelEventByDate.getInstance().setOnDataChangeListener(getClass().getSimpleName(), new OnDataChangeListener() {
				@Override
				public void onDataChanged() {
					Log.i(TAG, "event data changed");
					postMessage(STOP_LOADING);
					if(mListAdapter != null) {
						mListAdapter.notifyDataSetChangedByFilter(filterIndex);
					}
				}

			});
			listViewEvent.setAdapter(mListAdapter);			
		}		
				
		listViewEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int idxClick, long id) {
				if (layoutSliding != null) {				
					// The tapped row's tag is read as its Event.
					Event e = (Event)view.getTag();
					setEventDetail(e);						
					postMessage(EXPAND_DETAIL_PANEL);
				}
			}
		});
		
	}
	
	@Override
	public void onListViewPulledDown() {
		if (listViewEvent.getFirstVisiblePosition() == 0) {
			PanelEvent.getInstance().checkNewData(mLoadEventListener);				
		}
	}
		
	/**
	 * Fills the detail panel for one event. Images take precedence over video, and the media area
	 * is hidden when the event has neither. It also sets the mail button's tag and hides the
	 * device row for user events.
	 */
	private void setEventDetail(Event event) {		
		RelativeLayout mediaView = (RelativeLayout)viewEvent.findViewById(R.id.mediaView);
		
		if (event.hasImage()) {
			if (imgEvent != null) {				
				imgEvent.setImageBitmap(null);
				imgEvent.setVisibility(View.VISIBLE);
				imgEvent.setOnClickListener(new View.OnClickListener() {					
					
					@Override
					public void onClick(View v) {
						ArrayList<Bitmap> imgs = mImgPlayer.getImgs(); 
						// The viewer opens only once at least one bitmap has been cached and
						// receives the player's live list.
						if(imgs.size() > 0) {
							EventImageDialog imgDialog = MainPagerActivity.getImageDialog();
							imgDialog.setImgs(mImgPlayer.getImgs());
							imgDialog.show();
						}
										
					}
				});
			}
			if (videoEvent != null) videoEvent.setVisibility(View.INVISIBLE);
			if (mediaView != null) mediaView.setVisibility(View.VISIBLE);
			
			if (indicator != null) {				
				// One dot per image; the indicator is hidden when there is a single image.
				indicator.setCount(event.getImageCount());
				indicator.setVisibility((event.getImageCount()>1)?View.VISIBLE:View.INVISIBLE);
			}
			mImgPlayer.setPlayURL(imgEvent, event.jpg_list);
			mImgPlayer.play();				
		}
		else if (event.hasVideo())	{
			if (mediaView != null) mediaView.setVisibility(View.VISIBLE);
			if (imgEvent != null) imgEvent.setVisibility(View.INVISIBLE);
			if (videoEvent != null) {
				Log.i(TAG, "Play Video:" + event.video_list[0]);
				videoEvent.setVisibility(View.VISIBLE);
				// Setting the URI starts preparation; the onPrepared listener from
				// initSlidingUpPanel then starts playback.
				videoEvent.setVideoURI(Uri.parse(event.video_list[0]));				
			}
		}
		else {
			if (mediaView != null) mediaView.setVisibility(View.GONE);						
		}
		
		TextView textTitle = (TextView)viewEvent.findViewById(R.id.textThermoTitle);
		if (textTitle != null) {
			textTitle.setText(event.getEventStr());
		}
		
		TextView textTime = (TextView)viewEvent.findViewById(R.id.textTime);
		if (textTime != null) {
			textTime.setText(event.getStrTime());
		}
		
		TextView textZone = (TextView)viewEvent.findViewById(R.id.textZone);		
		if (textZone != null) {
			textZone.setText(event.getStrNameOrZone());
		}
			
		// Joins area and device: "Hall" and "Door" give "Hall / Door", only one of them gives that
		// one, and neither leaves the text empty.
		String areaOrdevice = "";
		String area = event.getStrArea();		
		String device = event.getStrDevice();
		if(!area.equals("")) areaOrdevice = area;
		if(!device.equals("")) {
			if(!areaOrdevice.equals("")) {
				areaOrdevice += ( " / " + device);
			} else {
				areaOrdevice = device;
			}
		}
		
		TextView textDevice = (TextView)viewEvent.findViewById(R.id.textDevice);
		if (textDevice != null) textDevice.setText(areaOrdevice);
		
		ImageButton mail_event = (ImageButton)viewEvent.findViewById(R.id.event_mail_event);
		if (mail_event != null) mail_event.setTag(event);
		
		boolean bUser;
		// A positive user value hides the device row in the detail.
		if (event.user > 0) bUser = true;
		else bUser = false;
		
		LinearLayout layoutDevice = (LinearLayout)viewEvent.findViewById(R.id.textDeviceLayout);
		if(layoutDevice != null) {
			layoutDevice.setVisibility((bUser)?View.GONE:View.VISIBLE);
		}
	}
	
	/**
	 * Labels in filter-index order: all, media, alarm, date. The filter list rows and the button
	 * text both read them by index.
	 */
	private final String[] mFilterString = {Resource.getString(R.string.trans_013_automation_filter_all),
			Resource.getString(R.string.trans_001_common_Media),
			Resource.getString(R.string.trans_001_common_Alarm),
			Resource.getString(R.string.trans_001_common_Date)};
	
	/**
	 * Lists mFilterString. Each row is inflated anew and convertView is not reused, which stays
	 * cheap with only four entries.
	 */
	public class FilterAdapter extends BaseAdapter{

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return mFilterString[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return mFilterString.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.auto_filter_list_item, parent, false); 
			String strItem = (String) getItem(position);
			
			TextView text = (TextView) view.findViewById(R.id.textView);
			if(text != null && strItem != null && !strItem.isEmpty()) {
				text.setText(strItem);
			}
			
			
			return view;
		}		
	}

}
