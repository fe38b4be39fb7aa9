package com.garlenex.homeportal;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garlenex.homeportal.main.home.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

@Config(shadows = CamerasTest.LiveSurfaceView.class)
public class CamerasTest extends AppTestBase {

	/** A SurfaceView whose holder has a valid surface, as a shown one has on a phone. */
	@Implements(SurfaceView.class)
	public static class LiveSurfaceView extends ShadowSurfaceView {
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			private final Surface surface = new Surface(new SurfaceTexture(0));
			@Override
			public Surface getSurface() {
				return surface;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Before
	public void media() {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(700 * 1024, 700 * 1024, (in, out) -> out.put(in)));
	}

	private void tab(int i) {
		HomeFragment.getTabHost().getTabWidget().getChildAt(i).performClick();
		idle();
	}

	@Test
	public void grid() {
		loginHome();
		tab(3);
		waitFor("channels", () -> server.openChannels().size() == 2);
		GridView grid = (GridView) view(R.id.gridViewCam);
		waitFor("video", () -> {
			View cell = grid.getChildAt(0);
			return cell != null && "Video process ok".equals(((TextView) cell.findViewById(R.id.txt_p2p_status)).getText().toString());
		});
		System.out.println(server.calls());
	}
}
