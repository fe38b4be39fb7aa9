/*
 * Drives the Events tab through its list, filters, detail panel and mail actions against the test
 * server's event log, under Robolectric. Each test opens the tab through openEvents, which logs
 * in, switches HomeFragment to tab "4", sets the static filter back to All and waits for the first
 * page. The row helpers flatten each adapter row into its texts joined by "|", so whole rows
 * compare as plain strings. The event log refuses a repeated page request within 2 s, so tests
 * call pause before a refresh, a next page or a second day pick.
 */
package com.garlenex.homeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlenex.homeportal.main.home.HomeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 8: the Events tab against the server stand-in's event log. */
public class EventsTest extends AppTestBase {
	/**
	 * The Events list of the current activity: openEvents sets it, and rows, tapRow and pullDown
	 * read it, so those helpers only work after openEvents.
	 */
	private ListView list;

	/** Logs in and opens the Events tab with its first page (page_num 3: 12 events on 6 days). */
	private void openEvents() throws InterruptedException {
		// Eighteen rows: 12 events plus one date row for each of the 6 days.
		openEvents(18);
	}

	/** The same, for a first page of the given number of rows, a date row a day and the events. */
	private void openEvents(int rows) throws InterruptedException {
		pause(); // the event log is a singleton: the previous test's last page request must be 2 s old
		loginHome();
		// Selects the Events tab by its tag; idle then lets the fragment build its views before
		// view() looks the list up.
		HomeFragment.setCurrentTab("4");
		idle();
		list = (ListView) view(R.id.listViewEvent);
		// the chosen filter outlives the page (a static): start from All
		if (!text(R.id.filter_button).endsWith(activity.getString(R.string.trans_013_automation_filter_all)))
			filter(0);
		// The count includes date rows, so the expected number is the events plus their distinct
		// days.
		waitFor("the first page of events", () -> list.getCount() == rows);
	}

	/** A string the code looks up by name. */
	private String string(String name) {
		// getIdentifier gives 0 for an unknown name, and getString(0) throws, so a misspelled name
		// fails the test instead of comparing against some empty text.
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}

	/** Each row of the list as its texts joined by "|". */
	private List<String> rows() {
		// Asking the adapter with a null convertView builds a fresh row for each position, so the
		// texts come from the adapter's data and not from what happens to be on screen.
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			out.add(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	/**
	 * Walks the view tree depth first: a TextView (a Button included) gives its text, a ViewGroup
	 * gives its children's texts joined by "|", and any other view gives an empty string that
	 * still takes a slot between bars.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		List<String> parts = new ArrayList<>();
		// The instanceof test sits in the loop condition so that a leaf which is not a ViewGroup
		// ends the loop before the cast is reached.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			parts.add(texts(((ViewGroup) v).getChildAt(i)));
		return String.join("|", parts);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** A text of the detail panel. */
	private String detail(int id) {
		// Searches only under R.id.eventDetail, so the text read is the panel's own even when
		// another view in the activity has the same id.
		return ((TextView) view(R.id.eventDetail).findViewById(id)).getText().toString();
	}

	/** Taps the first row whose texts contain the given text. */
	private void tapRow(String text) {
		// Matching uses contains on the joined row, so the text may be found in any field, a zone
		// or device name included; the first matching row wins.
		List<String> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				// The position also serves as the row id; idle runs the posted work so the detail
				// panel is up when the method returns.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		// Listing every row in the message shows what the list held when nothing matched.
		throw new AssertionError("no row with " + text + " in " + rows);
	}

	/** Opens the filter panel and taps one of All, Media, Alarm, Date. */
	private void filter(int position) {
		click(R.id.filter_button);
		assertEquals(View.VISIBLE, view(R.id.filter_sliding).getVisibility());
		ListView filters = (ListView) view(R.id.listViewFilter);
		filters.performItemClick(filters.getAdapter().getView(position, null, filters), position, position);
		idle();
	}

	/** Filters by Date: taps the day in the calendar dialog, then its button. */
	private void pickDay(int year, int month, int day) throws Exception {
		// Tapping Date shows the calendar dialog, taken next as the latest alert dialog.
		filter(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CalendarView calendar = (CalendarView) dialog.findViewById(R.id.calendarView);
		// The wanted day and the calendar's date both go through this one pattern, so they compare
		// equal whatever time of day the calendar holds.
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		String wanted = String.format("%04d/%02d/%02d", year, month, day);
		calendar.setDate(f.parse(wanted).getTime());
		idle();
		// tap the cells of the shown weeks (a week number column, then seven days) until the day is chosen
		ViewGroup weeks = (ViewGroup) ((ViewGroup) calendar.getChildAt(0)).getChildAt(3);
		for (int w = 0; w < weeks.getChildCount() && !f.format(calendar.getDate()).equals(wanted); w++) {
			View week = weeks.getChildAt(w);
			for (int d = 1; d <= 7 && !f.format(calendar.getDate()).equals(wanted); d++) {
				long t = SystemClock.uptimeMillis();
				// Each week row is split into eight equal columns, the first for the week number,
				// and the tap lands mid-column d: for an 800 px row and d = 1, x = 800 × 1.5 / 8 =
				// 150.
				float x = week.getWidth() * (d + 0.5f) / 8, y = week.getHeight() / 2f;
				// A down and an up at the same point 10 ms apart make a tap, not a long press or a
				// drag.
				week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				week.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
				idle();
			}
		}
		// When no cell selected the day, this fails showing the date that was selected instead.
		assertEquals(wanted, f.format(calendar.getDate()));
		// The date filter only applies once the dialog's confirm button is pressed.
		dialog.findViewById(R.id.calendar_confirm).performClick();
		idle();
	}

	/** Pulls the list down from its top. */
	private void pullDown() {
		// Starting 5 px below the list's top and moving 295 px down within 50 ms makes a pull from
		// the top; the up event ends the gesture.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
		idle();
	}

	/** Waits out the event log's 2 s guard against repeated requests. */
	private static void pause() throws InterruptedException {
		// 2100 ms leaves 100 ms of slack over the 2 s guard.
		Thread.sleep(2100);
	}

	@Test
	public void listsByDayRefreshesOnPullDownAndPagesAtTheEnd() throws Exception {
		openEvents();
		// Newest day first, each date row followed by that day's events, newest first.
		assertEquals(Arrays.asList("2024/05/06", "Armed by user|08:00:00|Panel|Area 2", "2024/05/05",
				"Panic alarm|20:00:00|Panel|Area 1", "Video|18:20:00|Backyard camcorder|Area 2"), rows().subList(0, 5));

		// Arming area 1 on the server logs a new "Armed by user" event stamped with the real
		// clock, which is why the top date row is compared with today's date.
		server.setMode("1", "arm");
		pause();
		pullDown();
		waitFor("the new event on top", () -> rows().get(1).startsWith("Armed by user|") && rows().get(1).endsWith("|Area 1"));
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(System.currentTimeMillis()), rows().get(0));
		assertEquals(19, list.getCount());

		pause();
		// Selecting the last row scrolls to the end, which asks for the next page; the pause
		// before it keeps that request past the 2 s guard.
		list.setSelection(list.getCount() - 1);
		idle();
		waitFor("the next page", () -> list.getCount() == 22);
		// Index 21 is the last of the 22 rows, the oldest event of the next page.
		assertEquals("Periodic test report|03:00:00|Panel|Area 1", rows().get(21));
	}

	@Test
	public void theSameDayOfAnotherYearHasItsOwnDateRow() throws Exception {
		// The added event shares its month and day with the newest 2024 event, yet the list must
		// give it a date row of its own above that day.
		server.update(s -> s.getJSONArray("events").put(new JSONObject("{id: '15', event_type: '1401', time: '2025/05/06 09:00:00',"
				+ " area: 1, zone: 0, user: '1', name: '', type: ''}")));
		openEvents(19);
		assertEquals(Arrays.asList("2025/05/06", "Disarmed by user|09:00:00|Panel|Area 1", "2024/05/06",
				"Armed by user|08:00:00|Panel|Area 2"), rows().subList(0, 4));
	}

	@Test
	public void anEventWithNoNameShowsItsZoneAndPlaysImagesOfSlotsOneAndThree() throws Exception {
		// jpg_list has an empty middle entry, so the slideshow must show slots 1 and 3 only and
		// then come back to slot 1.
		server.update(s -> s.getJSONArray("events").put(new JSONObject("{id: '15', event_type: 'media', time: '2024/05/06 09:00:00',"
				+ " area: 1, zone: 4, user: '0', type: 'device_type.ir_camera', jpg_list: ['/media/get?f=e15_1.jpg', '', '/media/get?f=e15_3.jpg']}")));
		openEvents();
		// With no name and user '0', the row's third field is built from the zone number.
		assertEquals("Alarm images|09:00:00|Zone 4|Area 1", rows().get(1));
		tapRow("Zone 4");
		ImageView image = (ImageView) view(R.id.imageEvent);
		// 100 ms lets the first image load start; each later 2000 ms step moves the slideshow on
		// one image.
		advance(100);
		waitFor("slot 1", () -> bitmap(image) != null);
		Bitmap first = bitmap(image);
		advance(2000);
		waitFor("slot 3", () -> bitmap(image) != first);
		advance(2000);
		// Compared by reference: slot 1's bitmap must be the very same object when the slideshow
		// comes round to it again.
		waitFor("slot 1 again", () -> bitmap(image) == first);
	}

	@Test
	public void filtersShowOnlyTheirEventsAndTheListMarksTheEventFilter() throws Exception {
		openEvents();
		filter(1);
		assertEquals("Filter: Media", ((TextView) view(R.id.filter_button)).getText().toString());
		List<String> media = rows();
		// Media keeps every date row, even for days with no media event, so some date rows have
		// nothing under them.
		assertEquals(Arrays.asList("2024/05/06", "2024/05/05", "Video|18:20:00|Backyard camcorder|Area 2", "2024/05/04",
				"2024/05/03", "2024/05/02", "Requested image|14:30:00|Garage camera|Area 1", "2024/05/01",
				"Alarm images|09:15:25|Living room PIR camera|Area 1"), media);

		filter(2);
		// Alarm keeps the panic, alarm-image and burglary events and drops the AC power event; the
		// row list is the failure message.
		assertTrue(rows().toString(), !rows().contains("AC power lost|13:05:00|Panel|Area 1")
				&& rows().contains("Panic alarm|20:00:00|Panel|Area 1")
				&& rows().contains("Alarm images|09:15:25|Living room PIR camera|Area 1")
				&& rows().contains("Burglary|09:15:20|Hall motion|Area 1"));

		// the filter outlives the page: after the app is opened again, the list marks it
		controller.pause().stop().destroy();
		loginHome();
		HomeFragment.setCurrentTab("4");
		idle();
		assertEquals("Filter: Alarm", text(R.id.filter_button));
		// The filter list's check mark comes back on Alarm as well.
		assertEquals(2, ((ListView) view(R.id.listViewFilter)).getCheckedItemPosition());
		// Back to All, so the kept filter does not carry into later tests (openEvents also resets
		// it).
		filter(0);
	}

	@Test
	public void dateFilterShowsThatDayAndNothingForADayWithoutEvents() throws Exception {
		openEvents();
		pickDay(2024, 5, 2);
		// Three rows: that day's date row and its two events.
		waitFor("the events of 2024/05/02", () -> list.getCount() == 3);
		assertEquals(Arrays.asList("2024/05/02", "Requested image|14:30:00|Garage camera|Area 1",
				"Sensor low battery|11:00:00|Kitchen smoke|Area 1"), rows());

		// Each day pick sends a new request, so the 2 s guard must pass before the second one.
		pause();
		pickDay(2024, 5, 7);
		// A day without events leaves no rows at all, not even a date row.
		waitFor("an empty day", () -> list.getCount() == 0);
	}

	@Test
	public void detailShowsImagesAsSlideshowAndFullScreenWithDeviceType() throws Exception {
		openEvents();
		tapRow("Alarm images");
		assertEquals(View.VISIBLE, view(R.id.eventDetail).getVisibility());
		assertEquals("Alarm images", detail(R.id.textThermoTitle));
		assertEquals("2024/05/01 09:15:25", detail(R.id.textTime));
		assertEquals("Living room PIR camera", detail(R.id.textZone));
		// the device line names the device's type (trans_004_device_type_ir_camera)
		assertEquals("Area 1 / " + string("trans_004_device_type_ir_camera"), detail(R.id.textDevice));
		// The slideshow indicator is shown for an event with images.
		assertEquals(View.VISIBLE, view(R.id.indicator).getVisibility());

		ImageView image = (ImageView) view(R.id.imageEvent);
		Bitmap shown = null;
		// The first image is due 100 ms after the tap and each next one 2000 ms later; every step
		// must show a bitmap object different from the previous one, three in turn.
		for (int i = 0; i < 3; i++) {
			advance(i == 0 ? 100 : 2000);
			final Bitmap before = shown;
			waitFor("image " + (i + 1), () -> bitmap(image) != null && bitmap(image) != before);
			shown = bitmap(image);
		}

		// Tapping the image opens the full-screen viewer on image 1 of 3; btn_top goes forward and
		// btn_bottom back, and two steps back from 2-3 still give 1-3, so the viewer stops at the
		// first image rather than wrapping.
		image.performClick();
		idle();
		assertEquals(View.VISIBLE, view(R.id.event_detail_img).getVisibility());
		assertEquals("1-3", text(R.id.image_page));
		click(R.id.btn_top);
		assertEquals("2-3", text(R.id.image_page));
		click(R.id.btn_bottom);
		click(R.id.btn_bottom);
		assertEquals("1-3", text(R.id.image_page));
		// Tapping the enlarged image closes the viewer again.
		click(R.id.event_img);
		assertEquals(View.INVISIBLE, view(R.id.event_detail_img).getVisibility());
	}

	private static Bitmap bitmap(ImageView image) {
		// Null when the view holds no drawable or one that is not a BitmapDrawable.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	@Test
	public void videoPlaysAndMailAttachesTheClipAndCallOpensTheDialer() throws Exception {
		openEvents();
		tapRow("Video");
		VideoView video = (VideoView) view(R.id.videoEvent);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.imageEvent).getVisibility());
		// Only the tail of the URI is compared, since its host part comes from the test server.
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/media/get?f=e12_1.mp4"));

		click(R.id.event_make_call);
		// getNextStartedActivity takes the dial intent off the queue, so the mail check below sees
		// only the mail intent.
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

		click(R.id.event_mail_event);
		// The mail intent is started only after the attachment downloads, so the test waits; peek
		// leaves it queued for the read below.
		waitFor("the mail chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
		// The started intent is a chooser, and its EXTRA_INTENT holds the mail intent itself.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Video", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Time : 2024/05/05 18:20:00\nZone : Backyard camcorder\nDevice : "
				+ string("trans_004_device_type_ir_camcoder"), mail.getStringExtra(Intent.EXTRA_TEXT));
		byte[] clip = Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
		// Bytes 4 to 7 of an MP4 file hold its ftyp box type, so the attachment holds the
		// downloaded clip and not an empty or broken file.
		assertEquals("ftyp", new String(clip, 4, 4, "US-ASCII"));
	}

	@Test
	public void mailOfAnImageNamedWithoutExtensionAttachesIt() throws Exception {
		// Gives the seventh logged event a single image URL whose file name has no extension.
		server.update(s -> s.getJSONArray("events").getJSONObject(6).put("jpg_list", new JSONArray().put("/media/get?f=e7_1")));
		openEvents();
		tapRow("Requested image");
		click(R.id.event_mail_event);
		waitFor("the mail chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		byte[] image = Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
		// A JFIF JPEG carries "JFIF" at byte offset 6, so the attachment is the image even though
		// its name had no extension.
		assertEquals("JFIF", new String(image, 6, 4, "US-ASCII"));
	}

	@Test
	public void mailOfAClipThatFailsToDownloadTellsOfItAndAttachesNothing() throws Exception {
		openEvents();
		tapRow("Video");
		server.failOnce = "e12_1.mp4"; // the download breaks off halfway
		mailFails();
		server.update(s -> s.getJSONArray("events").getJSONObject(11).remove("video_list")); // the clip is gone
		mailFails();
	}

	private void mailFails() {
		click(R.id.event_mail_event);
		// Waits for whichever comes first, a started activity or a dialog message, so a wrong
		// outcome fails the assertions below instead of timing out.
		waitFor("the mail or a message", () -> shadowOf(activity).peekNextStartedActivity() != null || dialogMessage() != null);
		assertEquals(null, shadowOf(activity).peekNextStartedActivity());
		assertEquals(activity.getString(R.string.trans_003_panel_error_connection), dialogMessage());
		// The error dialog is dismissed so the second call starts with none up.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	@Test
	public void closingTheDetailWhileALaterImageLoadsKeepsTheAppRunning() throws Exception {
		openEvents();
		tapRow("Alarm images");
		ImageView image = (ImageView) view(R.id.imageEvent);
		advance(100);
		waitFor("the first image", () -> bitmap(image) != null);
		// the server answers the second image only after the detail is closed
		synchronized (server) {
			// While this block holds the server's monitor, the 2 s step makes the second image due
			// and the detail is closed before its answer can arrive.
			advance(2000);
			click(R.id.clickDown);
		}
		// Runs the main looper for 1.5 s of real time so the late answer reaches the closed
		// detail; an exception thrown there would fail the test.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		// Reopening the detail must still load images.
		tapRow("Alarm images");
		advance(100);
		waitFor("the first image again", () -> bitmap(image) != null);
	}

	@Test
	public void newerEventAtTheTimedRefreshReloadsTheListAndTellsOfIt() throws Exception {
		openEvents();
		pause();
		// A 10 s step brings the timed refresh; with no newer event there is no dialog and row 1
		// is unchanged.
		advance(10000);
		assertEquals(null, dialogMessage());
		assertEquals("Armed by user|08:00:00|Panel|Area 2", rows().get(1));

		// Disarming area 2 on the server logs a newer event for the next timed refresh to find.
		server.setMode("2", "disarm");
		pause();
		advance(10000);
		waitFor("the new event", () -> rows().get(1).startsWith("Disarmed by user|") && rows().get(1).endsWith("|Area 2"));
		assertEquals(activity.getString(R.string.trans_001_common_new_event), dialogMessage());
	}
}
