/*
 * Drives the app's camera features against the test server and a DoorbellAp: the Cam tab's grid
 * and IR list, the camera detail page, doorbell and alarm pushes, the Z1 security previews and the
 * doorbell setup wizard. The three shadows give each SurfaceView and VideoView a live Surface and
 * let a MediaCodec take its callback after configure, while recording every codec that sets a
 * callback and every release. The @Before methods clear the app's singletons and set up the media
 * listeners. The @After marks this test's surfaces old and releases every recorded codec. idle and
 * advance are bounded, so a looper kept busy by decoder callbacks still returns.
 */
package com.garlenex.homeportal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlenex.homeportal.display.P2pDisplay;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.SetupWizardActivity;
import com.garlenex.homeportal.main.cam.CamDetailFragment;
import com.garlenex.homeportal.main.cam.CamMainFragment;
import com.garlenex.homeportal.main.cam.CamPageFragment;
import com.garlenex.homeportal.main.component.DoorPhoneDialog;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.main.login.ConnectingPage;
import com.garlenex.homeportal.main.login.LoginMainFragment;
import com.garlenex.homeportal.main.security.CamDetailFragmentZ1;
import com.garlenex.homeportal.main.security.SecurityPage;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.main.device.IPCamDevice;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import portal.DoorbellAp;
import portal.PushDelivery;

/** Issue 7: the camera grid, IR filter, camera detail, doorbell push, Z1 cameras and doorbell setup. */
@Config(shadows = {CamerasTest.LiveSurfaceView.class, CamerasTest.LiveVideoView.class, CamerasTest.LateCallbackCodec.class})
public class CamerasTest extends AppTestBase {
	// VDP is the door phone's device id: doorbell pushes are built for it, and callState finds its
	// call_state in the server state by it.
	static final String IPCAM = "IPC001D94A1B2C3", VDP = "VDP001D94A1B2C4";
	// Static, so it is started in the first test's media() and kept for every later test in the
	// same JVM; media() resets it before each test.
	static DoorbellAp ap;
	// codecs holds each codec that set a callback through LateCallbackCodec, so endVideo can
	// release them all; released holds each codec whose native release ran. Both are static
	// because the shadows are static nested classes, which can reach only the test's static
	// fields.
	static final List<MediaCodec> codecs = new CopyOnWriteArrayList<>(), released = new CopyOnWriteArrayList<>();
	// surfaces collects every Surface a live holder builds; endVideo copies them into oldSurfaces,
	// and a codec configured on an old surface is kept synchronous (see native_setCallback).
	static final Set<Surface> surfaces = ConcurrentHashMap.newKeySet(), oldSurfaces = ConcurrentHashMap.newKeySet();
	// PCM buffers written to any AudioTrack, gathered by the listener set in media(); a non-empty
	// list means the app played sound.
	final List<byte[]> sound = new CopyOnWriteArrayList<>();
	// The shadow of each MediaPlayer the app creates, in creation order; doorbell() picks the
	// ringtone's player from it.
	final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	/** A SurfaceView whose holder has a valid surface, as a shown one has on a phone. */
	@Implements(SurfaceView.class)
	public static class LiveSurfaceView extends ShadowSurfaceView {
		/**
		 * One holder per shadowed view, made along with the shadow, so every getHolder call
		 * returns the same holder and the same Surface.
		 */
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			// Backed by a new SurfaceTexture for each holder, so a codec can be configured with
			// it.
			private final Surface surface = new Surface(new SurfaceTexture(0));

			{
				// Registers the surface as soon as the holder is built, so endVideo can mark it
				// old even if no codec ever used it.
				surfaces.add(surface);
			}

			@Override
			public Surface getSurface() {
				return surface;
			}
		};

		/**
		 * Hands the app the holder above instead of the base shadow's holder on every getHolder
		 * call.
		 */
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	// A separate @Implements for VideoView, so views of that class also get the live holder rather
	// than the shadow Robolectric would otherwise use for them; the body adds nothing.
	@Implements(VideoView.class)
	public static class LiveVideoView extends LiveSurfaceView {
	}

	/** Android takes a codec's callback while it is configured (P2pDisplay sets it then); Robolectric's only before. */
	@Implements(MediaCodec.class)
	public static class LateCallbackCodec extends ShadowMediaCodec {
		/**
		 * The MediaCodec this shadow belongs to; it is what codecs and released record.
		 */
		@RealObject
		MediaCodec codec;
		/**
		 * The surface given to the last configure; native_setCallback reads it, so it only matters
		 * for a callback set after configure.
		 */
		Surface surface;

		@Implementation
		@Override
		protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, Object descrambler, int flags) {
			// Remembered before the base shadow configures, so a callback set afterwards can be
			// checked against oldSurfaces.
			this.surface = surface;
			super.native_configure(keys, values, surface, crypto, descrambler, flags);
		}

		@Implementation
		@Override
		protected void native_setCallback(MediaCodec.Callback callback) {
			super.native_setCallback(callback);
			// After the base shadow stores the callback, its isAsync flag is set by reflection:
			// true only for a non-null callback on a surface that is not in oldSurfaces. A codec
			// that an earlier test's app restarts on one of that test's surfaces stays
			// synchronous, so it posts no callbacks to this test's main looper. Example: surface S
			// from the previous test gives false even with a callback; a surface made in this test
			// gives true.
			ReflectionHelpers.setField(this, "isAsync", callback != null && !oldSurfaces.contains(surface));
			// Each call is recorded, whether the callback is null or not, so endVideo releases
			// every codec that got this far.
			codecs.add(codec);
		}

		@Implementation
		protected void native_release() {
			// Records the codec in released without calling the base shadow's release.
			released.add(codec);
		}
	}

	/**
	 * Each test starts as a new app process would: no page, login or push from an earlier test
	 * (Robolectric keeps the app's static fields from test to test).
	 */
	@Before
	public void freshProcess() throws Exception {
		// Nulls every static field whose type is its own declaring class (the instance each listed
		// class keeps of itself), so the app builds a new one. Static fields of any other type
		// keep their values. setAccessible lets private fields be set.
		for (Class<?> c : new Class<?>[] {MainPagerActivity.class, HomeFragment.class, LoginMainFragment.class, ConnectingPage.class,
				SecurityPage.class, CamPageFragment.class, CamMainFragment.class, CamDetailFragment.class, CamDetailFragmentZ1.class,
				DoorPhoneDialog.class, LoginToken.class, PanelDevice.class})
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
		// The push type is static too; it is set back to PUSH_OTHERS so no push type from an
		// earlier test steers how this one starts.
		MainPagerActivity.setPushType(MainPagerActivity.PUSH_OTHERS);
	}

	@Before
	public void media() throws Exception {
		// the decoder hands each access unit on; its buffers hold the stand-in's largest frame
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(600 * 1024, 600 * 1024, (in, out) -> out.put(in)));
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.add(data));
		// Every media source reports a 3000 ms duration and no preparation delay, so the doorbell
		// ringtone can be in STARTED state when the ring is checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Started on the default port only once, by the first test; reset() then runs before every
		// test so an earlier test's wizard state does not carry over.
		if (ap == null) ap = DoorbellAp.start(DoorbellAp.DEFAULT_PORT);
		ap.reset();
	}

	@After
	public void stopVideo() {
		// The connect delays some tests set are cleared, so the next test connects with the
		// default timing.
		System.clearProperty("network_jni.video_connect_ms");
		System.clearProperty("network_jni.audio_connect_ms");
		endVideo();
	}

	private void endVideo() {
		// a decoder left running would keep the next test's main looper busy: end them all, and let
		// none that this test's app starts again later (on its surfaces) run its callbacks
		oldSurfaces.addAll(surfaces);
		for (Object camera : PanelDevice.getInstance().getIpcamList()) { // as the app does on leaving the tab
			((IPCamDevice) camera).pauseP2pVideo();
			((IPCamDevice) camera).stopP2pVideo();
			((IPCamDevice) camera).stopVideo();
		}
		// Every codec that set a callback is released, whether or not the app already released it.
		// MediaCodec.release reaches the shadow's native_release, which adds to released, so
		// released is cleared afterwards.
		for (MediaCodec codec : codecs)
			codec.release();
		codecs.clear();
		released.clear();
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Runs the main looper's due tasks for at most 300 ms: while video plays, the decoder's callbacks
	 * run there and each brings the next, so the looper is never idle.
	 */
	@Override
	protected void idle() {
		// Runs one task at a time rather than running to idle, so the loop can stop at the 300 ms
		// wall-clock limit even while each decoder callback posts the next.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 300;
		while (!main.isIdle() && System.currentTimeMillis() < end)
			main.runOneTask();
	}

	/** Lets the app run for ms of real time. */
	private void playFor(long ms) {
		// Calls idle until ms of wall time have passed; each call returns after about 300 ms at
		// most, so the overrun is about that much. For playFor(31000), the app's tasks run for
		// about 31 s of real time.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
			idle();
	}

	@Override
	protected void advance(long ms) {
		// Moves Robolectric's SystemClock forward by ms in one step, then runs the tasks that have
		// become due.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		idle();
	}

	private long count(String call) {
		// The number of recorded server calls whose text starts with call, such as "PUT
		// ipcam/limit"; a prefix also counts longer paths that begin with it.
		return server.calls().stream().filter(c -> c.startsWith(call)).count();
	}

	private boolean called(String call, String param) {
		// True if some call starts with call and also contains param anywhere in its text, such as
		// a form field "ipcam_mac=...".
		return server.calls().stream().anyMatch(c -> c.startsWith(call) && c.contains(param));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int dot(View cell, int id) {
		// The fill colour of the GradientDrawable in the image view, read as its ColorStateList's
		// default colour, to compare with Color.GREEN or Color.RED.
		return ((GradientDrawable) ((ImageView) cell.findViewById(id)).getDrawable()).getColor().getDefaultColor();
	}

	private GridView grid() {
		return (GridView) view(R.id.gridViewCam);
	}

	private ViewPager camPager() {
		return (ViewPager) view(R.id.cam_pager);
	}

	/** Logs in, opens the Cam tab and waits until the first camera's video plays in its cell. */
	private void liveGrid() {
		loginHome();
		tab(3);
		// Needs both a first child and its status text; the grid has no child until it is laid
		// out.
		waitFor("video in the first cell", () -> grid().getChildAt(0) != null
				&& "Video process ok".equals(text(grid().getChildAt(0), R.id.txt_p2p_status)));
	}

	private void openCell(int position) {
		// Passes position as both the position and the id, as a tap on that cell would.
		grid().performItemClick(grid().getChildAt(position), position, position);
		idle();
	}

	/** Logs in once with Remember me on, then closes the app. */
	private void rememberLogin() {
		launch();
		// Tapped only when it is off, so Remember me is on for the login whatever state it started
		// in.
		if (!((CompoundButton) view(R.id.toggle_remember_me)).isChecked()) click(R.id.toggle_remember_me);
		submitLogin(ACCOUNT, PASSWORD);
		waitForHome();
		// The activity goes through pause, stop and destroy, and controller is cleared so openPush
		// does not destroy it a second time.
		controller.pause().stop().destroy();
		controller = null;
	}

	/** Delivers a push; returns the intent that its notification opens. */
	private Intent pushIntent(Map<String, String> message) {
		PushDelivery.deliver(message);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] shown = nm.getActiveNotifications();
		// Exactly one notification must be showing; one left over from an earlier push fails here.
		assertEquals(1, shown.length);
		Notification n = shown[0].getNotification();
		// The intent saved in the notification's PendingIntent, which is what tapping the
		// notification would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Delivers a push, then opens its notification as the user does; returns the intent it opened. */
	private Intent openPush(Map<String, String> message) {
		if (controller != null) controller.pause().stop().destroy();
		endVideo(); // the closed app's doorbell video may have connected after it left
		Intent open = pushIntent(message);
		// A new MainPagerActivity is started with the notification's intent, as tapping it starts
		// the app afresh.
		controller = Robolectric.buildActivity(MainPagerActivity.class, open).setup();
		activity = controller.get();
		waitForHome(); // the automatic login: the login page logs in half a second after it shows
		return open;
	}

	private String callState() throws Exception {
		// Returns the VDP device's call_state, or null when the server state has no device with
		// that id.
		org.json.JSONArray devices = server.state().getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++)
			if (VDP.equals(devices.getJSONObject(i).optString("device_id"))) return devices.getJSONObject(i).optString("call_state");
		return null;
	}

	private boolean ringing() {
		// All three must hold: the door phone dialog is visible, the home page is current, and the
		// app has sent at least one PUT ipcam/limit.
		return view(R.id.phoneDialog).getVisibility() == View.VISIBLE
				&& MainPagerActivity.getCurrentPage() == MainPagerActivity.HOME_PAGE && count("PUT ipcam/limit") > 0;
	}

	/** The camera's video display, once the app has started one. */
	private static P2pDisplay p2p(int camera) {
		// Both private fields are read by reflection: the camera-list entry's ipcam_video, then
		// that object's p2pDisplay.
		Object video = ReflectionHelpers.getField(PanelDevice.getInstance().getIpcamList().get(camera), "ipcam_video");
		return ReflectionHelpers.getField(video, "p2pDisplay");
	}

	private ShadowMediaPlayer doorbell() {
		// The first player created for the doorbell ringtone, or null if none has been created.
		return players.stream().filter(p -> p.getSourceResId() == R.raw.doorbell).findFirst().orElse(null);
	}

	// ---------------------------------------------------------------- 1. the camera grid

	@Test
	public void gridPlaysEachCameraKeepsItsChannelAndClosesItOnLeaving() {
		liveGrid();
		// The limit is asked for once for both cameras, and each camera gets its own p2p_video
		// request, told apart by ipcam_mac.
		assertEquals(1, count("PUT ipcam/limit"));
		assertTrue(called("POST ipcam/p2p_video", "ipcam_mac=00:1D:94:A1:B2:C3"));
		assertTrue(called("POST ipcam/p2p_video", "ipcam_mac=00:1D:94:A1:B2:C4"));
		// One open channel per camera.
		assertEquals(2, server.openChannels().size());
		View cell = grid().getChildAt(0);
		assertEquals("Garage camera", text(cell, R.id.textViewCamName));
		assertEquals(Color.GREEN, dot(cell, R.id.img_video_status));
		assertEquals(Color.RED, dot(cell, R.id.img_audio_status)); // the grid plays no sound
		assertEquals(3, grid().getCount()); // two cameras and the "+" cell

		playFor(31000); // the keepalive follows the wall clock while frames come
		// At least two keepalives after 31 s of play, with both channels still open.
		waitFor("keepalives", () -> count("PUT ipcam/p2p_video") >= 2);
		assertEquals(2, server.openChannels().size());

		tab(0);
		waitFor("channels closed", () -> server.openChannels().isEmpty());
		// Leaving the Cam tab deletes each of the two channels exactly once.
		assertEquals(2, count("DELETE ipcam/p2p_video"));
	}

	@Test
	public void cameraRefusedByTheServerShowsWhy() throws Exception {
		// With a limit of one channel, the server refuses one of the two cameras. The regex joins
		// cell 0's status to cell 1's, so it matches either order: "Video process ok" followed by
		// the refusal, or the refusal followed by "Video process ok".
		server.update(s -> s.getJSONObject("panel").put("p2p_limit", 1));
		loginHome();
		tab(3);
		waitFor("one camera playing, one refused", () -> grid().getChildAt(1) != null
				&& (text(grid().getChildAt(0), R.id.txt_p2p_status) + text(grid().getChildAt(1), R.id.txt_p2p_status))
						.matches("Video process ok.*1 video channels in use|.*1 video channels in useVideo process ok"));
		// The playing cell's status starts with "Video": if cell 0 plays, the refused cell is
		// index 1, otherwise index 0.
		int refused = text(grid().getChildAt(0), R.id.txt_p2p_status).startsWith("Video") ? 1 : 0;
		assertEquals(Color.RED, dot(grid().getChildAt(refused), R.id.img_video_status));
		assertEquals(1, server.openChannels().size());
	}

	// ---------------------------------------------------------------- 2. IR camera filter

	@Test
	public void irFilterListsIrCamerasWithCaptureAndCamReturnsToTheGrid() {
		loginHome();
		tab(3);
		click(R.id.filter_ir);
		ListView ir = (ListView) view(R.id.lv_ir);
		assertEquals(View.VISIBLE, ir.getVisibility());
		assertEquals(View.GONE, grid().getVisibility());
		// The selected filter's label takes the highlight colour 0xFF0CF3F4, the same one
		// DevicesTest checks on its fault filter.
		assertEquals(0xFF0CF3F4, ((TextView) view(R.id.text_filer_ir)).getCurrentTextColor());
		assertEquals(2, ir.getCount());
		// Row 1 is built straight from the adapter; its capture button must be shown, and tapping
		// it sends a device_control for IRV01.
		View row = ir.getAdapter().getView(1, null, ir);
		assertEquals("Backyard camcorder", text(row, R.id.first_text));
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_btn).getVisibility());
		row.findViewById(R.id.list_btn).performClick();
		waitFor("the capture", () -> called("POST panel/device_control", "device_sid=IRV01"));

		click(R.id.filter_cam);
		assertEquals(View.GONE, ir.getVisibility());
		assertEquals(View.VISIBLE, grid().getVisibility());
	}

	// ---------------------------------------------------------------- 3. camera detail

	@Test
	public void detailPlaysSoundTalksCapturesAndEnds() throws Exception {
		liveGrid();
		openCell(0);
		// Opening a cell shows the detail on pager page 1 and asks for landscape.
		assertEquals(1, camPager().getCurrentItem());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		waitFor("the camera's sound", () -> !sound.isEmpty());

		// The activity is given a landscape configuration, as the requested rotation would give
		// it; in landscape the tab bar and the myslide view are hidden.
		Configuration land = new Configuration(activity.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		assertEquals(View.GONE, HomeFragment.getTabHost().getTabWidget().getVisibility());
		assertEquals(View.GONE, camPager().findViewById(R.id.myslide).getVisibility());

		// Finds the open channel whose mac is 00:1D:94:A1:B2:C3, so its speaker state can be read
		// from the server.
		String channel = null;
		for (String c : server.openChannels())
			if (server.channel(c).optString("mac").equals("00:1D:94:A1:B2:C3")) channel = c;
		camPager().findViewById(R.id.p2p_mic).performClick();
		waitFor("unmute", () -> called("POST ipcam/speak_op", "action=unmute"));
		assertEquals("unmute", server.channel(channel).getString("speaker"));
		// Each of the four capture buttons is tapped once. The app must send one cloud image, one
		// cloud video, and two panel device_control captures, one with img and one with video.
		for (int id : new int[] {R.id.p2p_photo, R.id.p2p_camcoder, R.id.cam_photo, R.id.cam_video})
			camPager().findViewById(id).performClick();
		waitFor("cloud captures", () -> count("POST ipcam/media/img") == 1 && count("POST ipcam/media/video") == 1);
		waitFor("panel captures", () -> called("POST panel/device_control", "request_value=img")
				&& called("POST panel/device_control", "request_value=video"));

		// Ending mutes the speaker on the server and takes the pager back to the grid.
		camPager().findViewById(R.id.btn_end).performClick();
		waitFor("mute", () -> called("POST ipcam/speak_op", "action=mute"));
		assertEquals("mute", server.channel(channel).getString("speaker"));
		assertEquals(0, camPager().getCurrentItem());
	}

	@Test
	public void soundStartsWhenAudioConnectsAfterVideo() {
		// Video connects after 50 ms and audio after 2500 ms, so the detail opens while audio is
		// still connecting, and sound must start once it connects.
		System.setProperty("network_jni.video_connect_ms", "50");
		System.setProperty("network_jni.audio_connect_ms", "2500");
		loginHome();
		tab(3);
		waitFor("the first cell", () -> grid().getChildAt(0) != null && server.openChannels().size() == 2);
		openCell(0); // before audio connects
		waitFor("the camera's sound", () -> !sound.isEmpty());
	}

	@Test
	public void aRecreatedSurfaceReleasesTheDecoderItReplaces() {
		liveGrid();
		// The decoder in use and the holder the display registered its callbacks on, both private
		// fields of P2pDisplay.
		MediaCodec old = ReflectionHelpers.getField(p2p(0), "codec");
		SurfaceHolder holder = ReflectionHelpers.getField(p2p(0), "mSurfaceHolder");
		// The cast works because LiveSurfaceView's holder is a FakeSurfaceHolder, which keeps the
		// registered callbacks.
		for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
			c.surfaceCreated(holder); // as when the app comes back to the front
		// A new codec must replace the old one, and the old one must have reached native_release.
		assertNotSame(old, ReflectionHelpers.getField(p2p(0), "codec"));
		assertTrue(released.contains(old));
	}

	@Test
	public void camerasLeftAndOpenedAgainReleaseTheirFormerSoundAndMicrophone() {
		liveGrid();
		// The first camera's current sound output and microphone, kept so they can be checked
		// after the cameras are opened again.
		AudioTrack track = ReflectionHelpers.getField(p2p(0), "audioTrack");
		AudioRecord recorder = ReflectionHelpers.getField(p2p(0), "audioRecorder");
		tab(0);
		waitFor("channels closed", () -> server.openChannels().isEmpty());
		tab(3);
		waitFor("a new channel", () -> server.openChannels().size() == 2);
		assertNotSame(track, ReflectionHelpers.getField(p2p(0), "audioTrack"));
		// A released AudioTrack or AudioRecord reports STATE_UNINITIALIZED, so both former objects
		// were released.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
	}

	@Test
	public void camerasLeftWhileConnectingShowNoVideoAfterwards() {
		// Both connections take 1500 ms, long enough to leave the tab after the sessions exist and
		// before they connect.
		System.setProperty("network_jni.video_connect_ms", "1500");
		System.setProperty("network_jni.audio_connect_ms", "1500");
		loginHome();
		tab(3);
		waitFor("both sessions", () -> p2p(0) != null && p2p(0).getP2pChannel() != null && p2p(1) != null && p2p(1).getP2pChannel() != null);
		tab(0);
		// 2500 ms of real time lets both delayed connections finish. With the tab already left,
		// none of them may start a decoder, and codecs would hold any that set a callback.
		playFor(2500);
		assertTrue("no decoder started", codecs.isEmpty());
	}

	@Test
	public void backFromDetailReturnsToTheGridUpright() {
		liveGrid();
		// Opening cell 1 and pressing Back returns the pager to page 0 and asks for portrait
		// again.
		openCell(1);
		click(R.id.layoutBack);
		assertEquals(0, camPager().getCurrentItem());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	// ---------------------------------------------------------------- 4. doorbell push

	@Test
	public void doorbellPushRingsAfterAutoLoginAndAnswerOpensTheDoorbell() throws Exception {
		rememberLogin();
		Intent open = openPush(PushDelivery.doorbell(server, VDP));
		// The notification's intent carries the push's category, cid_type, area and device name as
		// extras.
		assertEquals("VDP call", open.getStringExtra("category"));
		assertEquals("2", open.getStringExtra("cid_type"));
		assertEquals("1", open.getStringExtra("area"));
		assertEquals("Front door phone", open.getStringExtra("device_name"));

		assertEquals(View.VISIBLE, view(R.id.phoneDialog).getVisibility());
		assertTrue(text(view(R.id.phoneDialog), R.id.device_info).contains("Front door phone"));
		assertEquals(ShadowMediaPlayer.State.STARTED, doorbell().getState());
		// Tab "3", the Cam tab, opens behind the ring.
		assertEquals("3", HomeFragment.getTabHost().getCurrentTabTag());
		// The ring also opens the doorbell's channel and asks for the limit exactly once; idle
		// then drains what those replies post.
		waitFor("the doorbell's channel", () -> called("POST ipcam/p2p_video", "ipcam_mac=00:1D:94:A1:B2:C4") && count("PUT ipcam/limit") == 1);
		idle();

		// Answering hides the dialog (INVISIBLE, not GONE) and shows the doorbell's detail on page
		// 1; the microphone tap then sends the answer.
		click(R.id.makecall);
		assertEquals(View.INVISIBLE, view(R.id.phoneDialog).getVisibility());
		assertEquals(1, camPager().getCurrentItem());
		camPager().findViewById(R.id.p2p_mic).performClick();
		waitFor("the answer", () -> called("POST ipcam/answer", "ipcam_mac=00:1D:94:A1:B2:C4"));
		assertEquals("answered", callState());

		// Ending the answered call sends a hang-up, finishes the app and leaves the call idle on
		// the server.
		camPager().findViewById(R.id.btn_end).performClick();
		waitFor("the hang-up", () -> called("POST ipcam/hangup", "ipcam_mac=00:1D:94:A1:B2:C4"));
		waitFor("the app closing", () -> activity.isFinishing());
		assertEquals("idle", callState());
	}

	@Test
	public void doorPhoneHangUpEndsTheAnnouncedCallAndAMinuteUnansweredCloses() throws Exception {
		rememberLogin();
		openPush(PushDelivery.doorbell(server, VDP));
		waitFor("the ring", this::ringing);
		// A minute unanswered closes the dialog and the app without sending a hang-up.
		advance(60000);
		assertNotEquals(View.VISIBLE, view(R.id.phoneDialog).getVisibility());
		assertTrue(activity.isFinishing());
		assertEquals(0, count("POST ipcam/hangup"));

		// openPush destroys the finishing activity before the second push. This time Hang up sends
		// the hang-up, finishes the app and kills its process.
		openPush(PushDelivery.doorbell(server, VDP));
		waitFor("the ring", this::ringing);
		click(R.id.hangup);
		waitFor("the hang-up", () -> called("POST ipcam/hangup", "ipcam_mac=00:1D:94:A1:B2:C4"));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals("idle", callState());
	}

	@Test
	public void doorbellPushNamingNoCameraAnsweredLeavesTheGrid() throws Exception {
		rememberLogin();
		Map<String, String> push = PushDelivery.doorbell(server, VDP);
		// The push is sent with zone 99; answering it still hides the dialog but leaves the pager
		// on the grid, page 0.
		push.put("zone", "99");
		openPush(push);
		waitFor("the ring", this::ringing);
		click(R.id.makecall);
		assertNotEquals(View.VISIBLE, view(R.id.phoneDialog).getVisibility());
		assertEquals(0, camPager().getCurrentItem());
	}

	@Test
	public void aSecondRingAfterAnsweringWithVideoRingsAgain() throws Exception {
		loginHome();
		tab(3);
		waitFor("the grid's camera service", () -> count("PUT ipcam/limit") == 1);
		idle();
		// Two rings in the same running activity, each delivered as a new intent between pause and
		// resume; the second must ring and play the ringtone like the first.
		for (int ring = 1; ring <= 2; ring++) {
			controller.pause().newIntent(pushIntent(PushDelivery.doorbell(server, VDP))).resume();
			waitFor("ring " + ring, this::ringing);
			doorbell().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a phone's player
			assertEquals(ShadowMediaPlayer.State.STARTED, doorbell().getState());
			click(R.id.makecall);
			playFor(1000); // the cameras connect, then end: the next push's service waits for an idle app
			// Ends the cameras the answer started and marks their surfaces old before the next
			// ring.
			endVideo();
		}
	}

	@Test
	public void alarmPushOpensTheEventsTab() throws Exception {
		rememberLogin();
		// An event push routes to tab "4", the Events tab, after the automatic login and shows no
		// door phone dialog.
		openPush(PushDelivery.event(server, "DC01", "Burglary"));
		waitFor("the Events tab", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.HOME_PAGE
				&& "4".equals(HomeFragment.getTabHost().getCurrentTabTag()));
		assertNotEquals(View.VISIBLE, view(R.id.phoneDialog).getVisibility());
	}

	@Test
	public void pushOpenedWhileLoggedInRoutesOnce() throws Exception {
		loginHome();
		// An event push delivered to the running activity moves it to tab "4".
		controller.pause().newIntent(pushIntent(PushDelivery.event(server, "DC01", "Fire alarm"))).resume();
		idle();
		assertEquals("4", HomeFragment.getTabHost().getCurrentTabTag());
		tab(0);
		// A later pause and resume must not route the same push again: after the move to tab 0,
		// the tab stays "0".
		controller.pause().resume();
		idle();
		assertEquals("the event push again", "0", HomeFragment.getTabHost().getCurrentTabTag());

		tab(3);
		waitFor("the grid's camera service", () -> count("PUT ipcam/limit") == 1);
		idle();
		controller.pause().newIntent(pushIntent(PushDelivery.doorbell(server, VDP))).resume();
		waitFor("the ring", this::ringing);
		click(R.id.makecall);
		assertEquals(1, camPager().getCurrentItem());
		// In the same way, after answering, a resume must not show the ring dialog again.
		controller.pause().resume();
		idle();
		assertNotEquals("the ring again", View.VISIBLE, view(R.id.phoneDialog).getVisibility());
	}

	// ---------------------------------------------------------------- 5. Z1 panels

	@Test
	public void z1SecurityPreviewsCamerasAndItsDetailHasPanicAndBackHome() throws Exception {
		// With the panel's fw_version set to Z1-3.2.1, the home page shows the camera pager.
		server.update(s -> s.getJSONObject("panel").put("fw_version", "Z1-3.2.1"));
		loginHome();
		assertEquals(View.VISIBLE, view(R.id.pager_layout).getVisibility());
		ViewPager pager = (ViewPager) view(R.id.view_pager);
		assertEquals(1, pager.getAdapter().getCount()); // "ipcam" devices only
		ImageView preview = (ImageView) pager.findViewById(R.id.imageViewCam);
		// the server's snapshot is 320 x 240; the loading picture that shows before it is not
		waitFor("a snapshot", () -> preview.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 320);
		assertTrue(count("GET ipcam/key") >= 1); // the relay path
		assertEquals("Garage camera", text(pager, R.id.txt_cam_id));

		// Tapping the preview opens DETAIL_CAM_PAGE with a panic button; panic sends a
		// trigger/alarm with resp=5, and Back returns to HOME_PAGE.
		preview.performClick();
		idle();
		assertEquals(MainPagerActivity.DETAIL_CAM_PAGE, ((MainPagerActivity) activity).mViewPager.getCurrentItem());
		View detail = view(R.id.panic_func);
		assertEquals(View.VISIBLE, detail.getVisibility());
		click(R.id.panic);
		waitFor("the panic alarm", () -> called("POST panel/trigger/alarm", "resp=5"));
		click(R.id.layoutBack);
		assertEquals(MainPagerActivity.HOME_PAGE, ((MainPagerActivity) activity).mViewPager.getCurrentItem());
	}

	@Test
	public void z1DetailShownAgainPlaysAgainInLandscape() throws Exception {
		server.update(s -> s.getJSONObject("panel").put("fw_version", "Z1-3.2.1"));
		loginHome();
		ViewPager pager = (ViewPager) view(R.id.view_pager);
		// The preview is tapped twice, with Back in between; each showing must ask for landscape
		// again and start a video thread.
		for (int shown = 1; shown <= 2; shown++) {
			pager.findViewById(R.id.imageViewCam).performClick();
			idle();
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
			waitFor("video " + shown, () -> ReflectionHelpers.getField(p2p(0), "playVideo_thread") != null);
			click(R.id.layoutBack);
		}
	}

	@Test
	public void z1PreviewAsksForAKeyAgainAfterAReplyWithoutOne() throws Exception {
		server.update(s -> s.getJSONObject("panel").put("fw_version", "Z1-3.2.1"));
		// The server answers the next ipcam/key request once with empty data and then sets
		// emptyDataOnce back to null, which the next line waits for.
		server.emptyDataOnce = "ipcam/key";
		loginHome();
		waitFor("the key reply", () -> server.emptyDataOnce == null);
		advance(200);
		ImageView preview = (ImageView) view(R.id.view_pager).findViewById(R.id.imageViewCam);
		preview.performClick(); // to the detail and back: the preview polls again
		idle();
		click(R.id.layoutBack);
		// A 320-pixel-wide bitmap shows that the new poll got a key and fetched the snapshot.
		until("a snapshot", () -> preview.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 320);
	}

	@Test
	public void z1DashboardStillFollowsTheSensors() throws Exception {
		server.update(s -> s.getJSONObject("panel").put("fw_version", "Z1-3.2.1"));
		loginHome();
		View dashboard = view(R.id.z1_security_dashboard);
		// DC01 is set open on the server; 11 s passes the 10 s refresh, after which the
		// dashboard's door fault count shows 1.
		server.setDeviceStatus("DC01", "status_open", new org.json.JSONArray().put("device_status.dc_open"));
		advance(11000);
		waitFor("the open door counted", () -> "1".equals(text(dashboard, R.id.dc_fault_count))
				&& dashboard.findViewById(R.id.dc_fault_count).getVisibility() == View.VISIBLE);
	}

	@Test
	public void z1PreviewHasADotForEachCameraPage() throws Exception {
		server.update(s -> s.getJSONObject("panel").put("fw_version", "Z1-3.2.1"));
		loginHome();
		ViewPager pager = (ViewPager) view(R.id.view_pager);
		// A second ipcam device is added to the server; after the next refresh the pager gets a
		// second page and the indicator counts two.
		server.update(s -> s.getJSONArray("devices").put(new org.json.JSONObject().put("device_id", "IPC001D94A1B2C5")
				.put("type", "device_type.ipcam").put("name", "Porch camera").put("area", "1").put("no", "32").put("online", "1")));
		advance(11000);
		waitFor("a second camera page", () -> pager.getAdapter().getCount() == 2);
		assertEquals(2, (int) ReflectionHelpers.getField(view(R.id.indicator), "mCount"));
	}

	// ---------------------------------------------------------------- 6. doorbell setup wizard

	private SetupWizardActivity startWizard() throws Exception {
		loginHome();
		tab(3);
		// The + cell comes after the two cameras, at index 2.
		waitFor("the + cell", () -> grid().getChildAt(2) != null);
		openCell(2);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());
		// The wizard is started with the panel's mac as an extra.
		assertEquals(server.state().getJSONObject("panel").getString("mac"), next.getStringExtra("mac"));
		// The main activity goes to the background and controller is cleared, so helpers that use
		// controller no longer touch it; the wizard is then built from the recorded intent.
		controller.pause().stop(); // the wizard comes to the front
		controller = null;
		SetupWizardActivity w = Robolectric.buildActivity(SetupWizardActivity.class, next).setup().get();
		w.findViewById(R.id.setup_next).performClick(); // info 1 -> 3, which logs out
		waitFor("the logout", () -> MainPagerActivity.getCurrentPage() == MainPagerActivity.LOGIN_PAGE);
		w.findViewById(R.id.setup_next).performClick(); // info 3 -> ask the doorbell
		waitFor("the networks", () -> w.findViewById(R.id.setup_wifi_ap_lv) != null);
		return w;
	}

	private void pickNetwork(Activity w, int position, String password) {
		// Taps the network at position, fills in password and goes on to the next page.
		ListView list = (ListView) w.findViewById(R.id.setup_wifi_ap_lv);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		((EditText) w.findViewById(R.id.setup_password)).setText(password);
		w.findViewById(R.id.setup_next).performClick();
	}

	@Test
	public void setupWizardJoinsNamesLearnsSavesAndResetsTheDoorbell() throws Exception {
		SetupWizardActivity w = startWizard();
		ListView list = (ListView) w.findViewById(R.id.setup_wifi_ap_lv);
		// The doorbell reports three networks, with HomeNet first.
		assertEquals(3, list.getCount());
		assertEquals("HomeNet", text(list.getAdapter().getView(0, null, list), R.id.setup_ssid));
		pickNetwork(w, 0, "homepass1");
		waitFor("the name page", () -> w.findViewById(R.id.setup_device_name) != null);
		// Joining HomeNet leads to the name page.
		assertEquals("HomeNet", ap.joined());
		((EditText) w.findViewById(R.id.setup_device_name)).setText("Front gate");
		w.findViewById(R.id.setup_next).performClick();
		// The last page comes once the name field is gone and the doorbell has been reset once;
		// the doorbell then holds the new name, the panel's mac and the saved network.
		waitFor("the last page", () -> w.findViewById(R.id.setup_device_name) == null && ap.resets() == 1);
		assertEquals("Front gate", ap.name());
		assertEquals(server.state().getJSONObject("panel").getString("mac"), ap.panelMac());
		assertEquals("HomeNet", ap.saved());
		w.findViewById(R.id.setup_next).performClick();
		// Next on the last page finishes the wizard.
		assertTrue(w.isFinishing());
	}

	@Test
	public void setupWizardWithAWrongPasswordSaysSoAndScansAgain() throws Exception {
		SetupWizardActivity w = startWizard();
		pickNetwork(w, 1, "guess");
		// A wrong password shows the setup error and joins nothing; confirming the error scans
		// again, so the site-survey call is made a second time.
		waitFor("the error", () -> w.getString(R.string.trans_018_vdp_setup_wizard_error_msg).equals(dialogMessage()));
		assertNull(ap.joined());
		clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor("a new scan", () -> ap.calls().stream().filter(c -> c.endsWith("wlSiteSurveyList")).count() == 2
				&& w.findViewById(R.id.setup_wifi_ap_lv) != null);
	}

	@Test
	public void setupWizardRetriesAnUnansweredJoinWithoutHoldingTheScreen() throws Exception {
		SetupWizardActivity w = startWizard();
		// The doorbell fails the next wirelessConnect once, so the app has to retry the join.
		ap.failOnce = "action/wirelessConnect";
		pickNetwork(w, 0, "homepass1");
		// One-element arrays let the lambda keep the time of the last poll and the longest gap
		// between polls.
		long[] last = {System.currentTimeMillis()}, longest = {0};
		waitFor("the name page", () -> {
			// Each poll advances the clock by 100 ms and notes the wall-clock gap since the
			// previous poll. A gap of 3000 ms or more means one poll, and so the main thread, was
			// held that long, for example by a retry waiting on it.
			advance(100);
			long now = System.currentTimeMillis();
			longest[0] = Math.max(longest[0], now - last[0]);
			last[0] = now;
			return w.findViewById(R.id.setup_device_name) != null;
		});
		assertEquals("HomeNet", ap.joined());
		assertTrue("the screen was held " + longest[0] + " ms", longest[0] < 3000);
	}
}
