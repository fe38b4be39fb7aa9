/*
 * Streams a camera's live video and two-way audio over peer-to-peer ICE sessions onto a
 * SurfaceView. The first display() call runs start(), which makes a random session key, builds the
 * audio recorder and track, and posts a session request; on success doPostExecute stores
 * p2p_channel and opens a video and an audio ICE session named from the key. When the event
 * observers report ID_Done they set the connection flags and post to p2pHandler, which runs
 * resume() to configure a MediaCodec decoder and start the playback workers. Decoded frames drive
 * keepAlive(), which sends periodic PUTs and schedules a teardown if frames stop. pause() stops
 * the workers while keeping the ICE sessions; stop() sends a DELETE and disconnects and releases
 * everything.
 */
package com.garlenex.homeportal.display;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.AsyncDeleteTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.AsyncPutTask;
import com.garlenex.homeportal.parser.OnTaskCompleted;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.garlenex.icemedia2.AudioIceSessionJni;
import tw.com.garlenex.icemedia2.H264IceSessionJni;
import tw.com.garlenex.icemedia2.I_EventSink;
import tw.com.garlenex.icemedia2.module_config;
import tw.com.garlenex.icemedia2.network;

/**
 * One instance holds one camera session: the decoder, the audio objects, both ICE sessions and the
 * worker threads are all instance fields shared between the UI thread, the worker threads and the
 * codec callbacks.
 */
public class P2pDisplay extends IPCamDisplay {

    /**
     * Milliseconds, despite the name: keepAlive() sends a new PUT only when more than 30000 ms
     * have passed since tmKeepalive.
     */
    private final long SEC_KEEP_ALIVE = 30000;
    /**
     * Delay in milliseconds before MSG_STOP_ICE_SERVICE fires; keepAlive() reschedules it on each
     * PUT, so it only fires once decoded frames stop arriving.
     */
    private final long SEC_SESSION_EXPIRED = 50000;
    private final long SEC_LIMIT_WAIT_FIRST_FRAME = 10000;
    private final String TAG = getClass().toString();

    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private H264IceSessionJni ice_session_video = null;
    private AudioIceSessionJni ice_session_audio = null;

    /**
     * Set by the video observer on ID_Done and cleared in stop(); resume() and surfaceCreated do
     * nothing while it is false.
     */
    private boolean iceConnect = false;
    /**
     * Set by the audio observer on ID_Done; playAudio() starts a worker only when this is true.
     */
    private boolean iceAudioConnect = false;

    /**
     * Passed as the role to both ICE Connect calls, while ipcamRole is sent to the server as
     * p2p_role.
     */
    private int role = H264IceSessionJni.Role.R_Offer;

    private Thread playVideo_thread = null;
    private Thread playAudio_thread = null;
    private Thread capture_audio_thread = null;

    /**
     * Each worker thread is paired with its runnable so pause() can set the runnable's stop flag
     * and then join the thread.
     */
    private PlayVideoRunnable play_video = null;
    private PlayAudioRunnable play_audio = null;
    private CaptureAudioRunnable capture_audio = null;

    /**
     * Only one decoder is held at a time; initMediaCodec() releases the previous one before it
     * creates a new one.
     */
    private MediaCodec codec;
    /**
     * Set when a keepalive is sent, when the keepalive or stop response arrives, and after a
     * successful session post.
     */
    private long tmKeepalive = 0; //keepalive message time
    private String ipcamRole = "answer";
    /**
     * Null before the first start() and after stop(); display() uses this to choose between
     * start() and resume(), and it is the base name of both ICE sessions.
     */
    private String p2p_session_key = null;
    /**
     * Channel id returned by the session post; sent with every keepalive PUT and with the stop
     * DELETE.
     */
    private String p2p_channel = null;

    private ImageView animationView = null;
    private boolean audioTurnOn = false;
    private int sessionState = IceSessionState.None;

    /**
     * 8000 Hz mono 16-bit is used for both capture and playback, so a 960-byte buffer holds 480
     * samples, which is 60 ms of sound.
     */
    private static int SampleRate = 8000;
    private AudioTrack audioTrack;
    private int audio_read_buf_size;
    private AudioRecord audioRecorder;

    private IPCamDisplay.OnStatusProgressListener p2pListener = null;
    /**
     * Message codes handled by p2pHandler; the worker threads, codec callbacks and ICE observers
     * post these codes instead of touching views or restarting the session directly.
     */
    private static final int MSG_STOP_ANIMATION = 0;
    private static final int MSG_STOP_ICE_SERVICE = 1;
    private static final int MSG_DISPLAY_VIDEO = 2;
    private static final int MSG_RESTART_P2P_SERVICE = 3;
    private static final int MSG_PLAY_AUDIO = 4;
    private static final int MSG_DISPLAY_STATUS = 5;
    private static final int MSG_DISPLAY_VIDEO_STATUS = 6;
    private static final int MSG_DISPLAY_AUDIO_STATUS = 7;
    private static final int MSG_START_ANIMATION = 8;

    public static final int P2P_STATE_STOP = 0;
    public static final int P2P_STATE_START = 1;

    /**
     * Static, so it is shared by every instance: it becomes P2P_STATE_START when a session post
     * succeeds and P2P_STATE_STOP when a stop response arrives.
     */
    public static int state = P2P_STATE_STOP;


    /**
     * The listener receives progress strings and video and audio status through p2pHandler, so its
     * callbacks run on the thread whose Looper the handler was bound to when this object was
     * built.
     */
    public P2pDisplay(String mac, String macId, IPCamDisplay.OnStatusProgressListener listner) {
        super(mac, macId);
        p2pListener = listner;
    }

    /**
     * Starts the waiting animation at once; it is stopped by MSG_STOP_ANIMATION after the decoder
     * start attempt, or when the session post fails.
     */
    public void setAnimationView(ImageView imageView) {

        animationView = imageView;
        animationView.bringToFront();
        Resource.startAnimation(animationView);
    }


    /**
     * Acts on the view directly rather than through p2pHandler, so it has to be called on the
     * thread that owns the view.
     */
    public void stopWaitingCursor() {
        if (animationView != null) {
            Resource.stopAnimation(animationView);
            animationView.setVisibility(View.INVISIBLE);
        }
    }

    public String getP2pChannel() {
        return p2p_channel;
    }

    /**
     * Goes through p2pHandler, so any thread may call it, but the handler case uses animationView
     * without a null check, so setAnimationView must have been called first.
     */
    public void startWaitingCursor() {
        postMessage(MSG_START_ANIMATION, 0);
    }

    /**
     * Only read when resume() starts playback and when MSG_PLAY_AUDIO arrives; changing it does
     * not stop audio that is already playing.
     */
    public void enableAudio(boolean isEnable) {
        audioTurnOn = isEnable;
    }

    /**
     * Moves the surface callback to the new view so that only the current surface's lifecycle can
     * rebind the decoder, then starts a session or reuses the existing one.
     */
    @Override
    public void display(View surfaveView, OnTaskCompleted listener, boolean enableAudio) {

        Log.d("P2pCam", getClass() + ": [display]");
        if (mSurfaceView != surfaveView) {

            //Removes a callback for changes to the surface. if exist
            if (mSurfaceView != null) {
                mSurfaceView.getHolder().removeCallback(shListener);
            }


            Log.d("P2pCam", getClass() + ": [display]: surfaveView is different");
            mSurfaceView = (SurfaceView) surfaveView;
            mSurfaceHolder = mSurfaceView.getHolder();

            //Adds a SurfaceHolder.Callback to be notified of changes
            mSurfaceHolder.addCallback(shListener);

        }

        // The key is cleared by stop(), so calling display() after stop() begins a fresh session
        // with a new key.
        if (p2p_session_key == null) {
            /* first time display, start.. */
            start();
        } else {
            resume(mSurfaceHolder);
        }

    }


    /**
     * The decoder is configured with one specific Surface, so when a new surface is created during
     * a connected session, pause() and resume() rebuild the decoder on the new surface.
     */
    private SurfaceHolder.Callback shListener = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.v("P2pCam", getClass() + ": surfaceChanged format=" + format + ", width="
                            + width + ", height=" + height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v("P2pCam", getClass() + ": surfaceCreated");

            if (iceConnect) {
                pause();
                resume(holder);
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.v("P2pCam", getClass() + ": surfaceDestroyed");
        }
    };


    /**
     * Returns true only when an AVC decoder was created and configured at 1280x720 on a valid
     * surface. When the surface is invalid, it returns false and leaves the created decoder
     * unconfigured; the next call releases it. When configuration throws, it schedules a restart
     * 500 ms later, which runs pause() and resume() to try again.
     */
    private boolean initMediaCodec(Surface screen) {

        boolean ret = false;
        // the decoder this one replaces (stopped by pause() or reset after an error) is released
        if (codec != null)
            codec.release();
        try {
            codec = MediaCodec.createDecoderByType("video/avc");

        } catch (IOException e) {
            e.printStackTrace();
            return ret;
        }

        if (screen == null || !screen.isValid()) {
            return ret;
        }

        try {
            codec.configure(MediaFormat.createVideoFormat("video/avc", 1280, 720), screen, null, 0);
            ret = true;
        } catch (Exception e) {
            codec.reset();
            codec.release();
            postMessage(MSG_RESTART_P2P_SERVICE, 500);
        }

        return ret;
    }

    /**
     * Passes the recorder's audio session id so playback and capture share one session for echo
     * cancelling, which means initAudioRecorder() must run first.
     */
    private void initAudioTrack() {
        int write_buf_size = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, write_buf_size, AudioTrack.MODE_STREAM, audioRecorder.getAudioSessionId());
    }

    /**
     * Switches the system audio to communication mode with the speakerphone on. It then opens a
     * voice-communication recorder at the minimum buffer size and attaches an acoustic echo
     * canceller when the device provides one, that is, when create returns non-null.
     */
    private void initAudioRecorder() {

        AudioManager audioManager = (AudioManager)MainPagerActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        audio_read_buf_size = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_read_buf_size);
        int audioSession = audioRecorder.getAudioSessionId();
        AcousticEchoCanceler canceler = AcousticEchoCanceler.create(audioSession);
        if (canceler != null) {
            canceler.setEnabled(true);
        }
    }

    /**
     * The key is created before the post so the ICE sessions opened in doPostExecute can reuse it.
     * The two "1" values match enable_video and enable_audio by their position in getKeys().
     */
    private void start() {
        Log.d("P2pCam", getClass() + ": [display]: PostSessionToIPCam execute time =" + System.currentTimeMillis());
        p2p_session_key = UUID.randomUUID().toString();

        //AEC
        initAudioRecorder();
        initAudioTrack();

        PostSessionToIPCam sessionPoster = new PostSessionToIPCam();

        sessionPoster.doQuickExecute(mMac, p2p_session_key, ipcamRole, "1", "1");
    }

    /**
     * Does nothing until the video ICE session reports ID_Done. A non-null playVideo_thread means
     * decoding is already active, which keeps a second decoder from starting. Audio starts here
     * only if its ICE session is already connected; otherwise MSG_PLAY_AUDIO starts it later.
     */
    private void resume(SurfaceHolder holder) {
        Log.d("P2pCam", getClass() + ": [display]: has already Post Session To IPCam " + mSurfaceView.getTag());

        if (iceConnect) {
            Log.d("P2pCam", getClass() + ": [display]: Ice session has already connected so only change the surface");
            if (playVideo_thread == null) {
                if (!initMediaCodec(holder.getSurface())) {
                    Log.d("P2pCam", getClass() + ": [resume]: initMediaCodec failed!!!");
                } else {
                    Log.d("P2pCam", getClass() + "[display]: MediaCodec run now!!!");
                    playVideo();
                    if (audioTurnOn)
                        playAudio();
                }
            } else {
                Log.d("P2pCam", getClass() + "[display]: MediaCodec is running!!!");
            }
        }
    }

    /**
     * The thread's run() only sets the codec callback and starts the codec before it returns, so
     * the decoding itself happens in the MediaCodec callbacks. playVideo_thread stays non-null
     * until pause() clears it, and resume() relies on that.
     */
    private void playVideo() {

        play_video = new PlayVideoRunnable();
        playVideo_thread = new Thread(play_video);
        playVideo_thread.start();
    }

    private void playAudio() {

        if (iceAudioConnect) {
            play_audio = new PlayAudioRunnable();
            playAudio_thread = new Thread(play_audio);
            playAudio_thread.start();
        }
    }


    /**
     * Each open starts a new capture thread. Closing sets the stop flag and waits up to 3 s for
     * the current read to finish. The audio ICE session must exist, because the worker writes
     * every chunk to it.
     */
    public void openMic(boolean open) {

        if (open) {
            capture_audio = new CaptureAudioRunnable();
            capture_audio_thread = new Thread(capture_audio);
            capture_audio_thread.start();
        } else {
            if (capture_audio_thread != null) {
                try {
                    capture_audio.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    capture_audio_thread.join(3000);
                    Log.d("P2pCam", getClass() + ": capture_audio_thread stop!!!");
                    capture_audio_thread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Stops the video, playback and capture workers in turn: it sets each stop flag, joins for up
     * to 3 s and clears the thread reference so resume() can start them again. The ICE sessions
     * stay connected. If a join is interrupted, the reference stays set and resume() treats that
     * worker as still running.
     */
    public void pause() {
        Log.d("P2pCam", getClass() + ": P2p  pause!!!");
        if (playVideo_thread != null) {
            try {
                play_video.Stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                playVideo_thread.join(3000);
                playVideo_thread = null;
                // Playback output is paused together with the video; PlayAudioRunnable calls
                // play() again when it next starts.
                audioTrack.pause();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (playAudio_thread != null) {
            try {
                play_audio.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                playAudio_thread.join(3000);
                Log.d("P2pCam", getClass() + ": playAudio_thread stop!!!");
                playAudio_thread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        if (capture_audio_thread != null) {
            try {
                capture_audio.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                capture_audio_thread.join(3000);
                Log.d("P2pCam", getClass() + ": capture_audio_thread stop!!!");
                capture_audio_thread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d("P2pCam", getClass() + ": P2p  pause end!!!");

    }


    /**
     * The DELETE is sent before p2p_channel is cleared so that the request still carries the
     * channel. The connection flags are cleared before Disconnect so that resume() and
     * surfaceCreated do nothing afterwards.
     */
    public void stop() {
        Log.d("P2pCam", getClass() + ": P2p  stop!!!");
        StopService s = new StopService();

        s.doQuickExecute(mMac, p2p_channel);

        if (ice_session_video != null) {
            Log.d("P2pCam", getClass() + ": ice_session_video.Disconnect() thread id =" + Thread.currentThread());
            iceConnect = false;
            ice_session_video.Disconnect();
            ice_session_video = null;
        }

        if (ice_session_audio != null) {
            Log.d("P2pCam", getClass() + ": ice_session_audio.Disconnect() thread id =" + Thread.currentThread());
            iceAudioConnect = false;
            ice_session_audio.Disconnect();
            ice_session_audio = null;
        }

        p2p_channel = null;
        p2p_session_key = null;
        if (codec != null)
            codec.release();
        // start() makes a new track and recorder for the next session
        if (audioTrack != null)
            audioTrack.release();
        if (audioRecorder != null)
            audioRecorder.release();
    }

    /**
     * Reads the microphone in 960-byte chunks (480 samples, 60 ms at 8000 Hz) and writes each
     * chunk to the audio ICE session. The blocking read paces the loop.
     */
    private class CaptureAudioRunnable implements Runnable {


        /**
         * Checked once per loop pass, so the worker ends after its current read returns.
         */
        private boolean stop = false;

        private byte[] send_buf = new byte[960];

        public CaptureAudioRunnable() {

        }

        public void stop() {
            stop = true;
        }

        public void run() {

            int read_size;

            audioRecorder.startRecording();

            sendStatusMessage(MSG_DISPLAY_STATUS, PROGRESS_P2P_PROCESSING_CAPTURE, -1);

            while (!stop) {
                read_size = audioRecorder.read(send_buf, 0, send_buf.length);

                // A read of zero or an error code sends nothing.
                if (read_size > 0) {
                    ice_session_audio.Write(send_buf);
                }


            }
            // Stopped on this worker so the next openMic() can call startRecording() on the same
            // recorder again.
            audioRecorder.stop();

        }

    }


    /**
     * Polls the audio ICE session and writes each received chunk to the track. When nothing
     * arrives it sleeps 20 ms, so an idle session costs about 50 polls a second.
     */
    private class PlayAudioRunnable implements Runnable {
        private boolean stop = false;

        private byte[] recv_buf = new byte[960];

        public PlayAudioRunnable() {

        }

        public void stop() {
            stop = true;
        }

        public void run() {
            long read_size;

            // Raised to audio priority so that track writes keep up with the 8000 Hz stream.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            audioTrack.play();

            sendStatusMessage(MSG_DISPLAY_STATUS, PROGRESS_P2P_PROCESSING_AUDIO, -1);

            while (!stop) {

                read_size = ice_session_audio.Read(recv_buf);

                if (0 < read_size) {
                    audioTrack.write(recv_buf, 0, (int) read_size);
                    // Reported for every chunk received, so the listener gets onAudioStatus(true)
                    // repeatedly while sound flows; after the loop ends it gets false once.
                    sendStatusMessage(MSG_DISPLAY_AUDIO_STATUS, null, 1);

                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }

            sendStatusMessage(MSG_DISPLAY_AUDIO_STATUS, null, 0);

            audioTrack.stop();
        }
    }


    private class PlayVideoRunnable implements Runnable {

        final static int FPS = 25;

        private boolean stop = false;

        /**
         * Holds a single frame read from the video session, up to 1024 * 600 = 614400 bytes;
         * timestamp and nal_type are one-element out-parameters that Read fills in.
         */
        byte[] read_buf = new byte[1024 * 600];
        long[] timestamp = new long[1];
        private boolean first = true;
        int[] nal_type = new int[1];

        /**
         * True once the first frame has been rendered in this run; it limits the first-frame
         * report to one and decides whether an error reports that video was lost.
         */
        boolean videoProcessSuccess = false;

        public PlayVideoRunnable() {
        }

        public void start() {
            stop = false;
        }

        /**
         * Called from pause() on another thread. Stopping the codec ends the callbacks, and
         * clearing the first-frame flag lets the next run report video again.
         */
        public void Stop() {
            stop = true;
            if (codec != null)
                codec.stop();

            videoProcessSuccess = false;

        }


        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            // The callbacks do the decoding: each free input buffer pulls one NAL unit from the
            // ICE session, and each decoded output is rendered to the surface.
            codec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec mc, int index) {

                    if (stop) {
                        return;
                    }

                    ByteBuffer inputBuffer = null;
                    try {
                        inputBuffer = codec.getInputBuffer(index);
                        long read_size = ice_session_video.Read(read_buf, timestamp, nal_type);
                        if (0 < read_size) {

                            // only the bytes just read belong to this frame
                            inputBuffer.put(read_buf, 0, (int) read_size);

                            // MediaCodec presentation times are in microseconds, so the session
                            // timestamp is scaled by 1000. SPS and PPS units are flagged as codec
                            // config so the decoder takes them as parameters rather than as
                            // frames.
                            codec.queueInputBuffer(index, 0, (int) read_size, timestamp[0] * 1000, ((nal_type[0] == H264IceSessionJni.NAL_TYPE.NAL_SPS) || (nal_type[0] == H264IceSessionJni.NAL_TYPE.NAL_PPS)) ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
                        } else {
                            // Queuing an empty buffer when no data is ready hands the buffer back
                            // to the codec, so it is offered again in a later callback and the
                            // input keeps polling.
                            codec.queueInputBuffer(index, 0, 0, 0, 0);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onOutputBufferAvailable(MediaCodec mc, int index, MediaCodec.BufferInfo info) {

                    try {

                        ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                        MediaFormat bufferFormat = codec.getOutputFormat(index);

                        // Called for each decoded frame; keepAlive() itself limits the PUTs to one
                        // every 30 s.
                        keepAlive();
                        // Passing true renders the frame onto the configured surface while it
                        // releases the buffer.
                        codec.releaseOutputBuffer(index, true);
                        if (videoProcessSuccess == false) {
                            sendStatusMessage(MSG_DISPLAY_STATUS, PROGRESS_P2P_PROCESSING_VIDEO, -1);
                            sendStatusMessage(MSG_DISPLAY_VIDEO_STATUS, null, 1);
                            videoProcessSuccess = true;
                            Log.d("CmdTask", "Video first frame");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onOutputFormatChanged(MediaCodec mc, MediaFormat format) {

                }

                // Only the first error while running requests a restart, because stop is set
                // before posting. The codec is reset so that the restart's pause() and resume()
                // can release it and build a new one.
                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    Log.e("P2pCam", "onError: " + e.getStackTrace().toString());
                    if (!stop) {
                        stop = true;
                        postMessage(MSG_RESTART_P2P_SERVICE, 0);
                    }


                    if (codec != null)
                        codec.reset();

                    if (videoProcessSuccess == true) {
                        sendStatusMessage(MSG_DISPLAY_STATUS, PROGRESS_P2P_ABNORMAL_VIDEO, -1);
                        sendStatusMessage(MSG_DISPLAY_VIDEO_STATUS, null, 0);
                        videoProcessSuccess = false;
                    }

                }
            });

            // A start failure is handled like onError: one restart request, a codec reset, and a
            // lost-video report if frames had already been shown.
            try {
                if (codec != null)
                    codec.start();

            } catch (Exception e) {
                if (!stop) {
                    postMessage(MSG_RESTART_P2P_SERVICE, 0);
                    stop = true;
                }

                if (codec != null)
                    codec.reset();

                if (videoProcessSuccess == true) {
                    sendStatusMessage(MSG_DISPLAY_STATUS, PROGRESS_P2P_ABNORMAL_VIDEO, -1);
                    sendStatusMessage(MSG_DISPLAY_VIDEO_STATUS, null, 0);
                    videoProcessSuccess = false;
                }

                e.printStackTrace();
            }

            // Sent once the start attempt ends, whether or not a frame has been decoded yet.
            postMessage(MSG_STOP_ANIMATION, 0);

            return;

        }

    }

    /**
     * obj carries the progress string for MSG_DISPLAY_STATUS, which calls toString() on it, so
     * that code needs a non-null string. arg1 is 1 or 0 for the status codes and -1 where it is
     * not used.
     */
    private void sendStatusMessage(int msg, String message, int option) {
        Message m = new Message();
        m.obj = message;
        m.what = msg;
        m.arg1 = option;
        p2pHandler.sendMessage(m);
    }


    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that created this
     * object. All session control (restart, teardown, starting playback) is funnelled through it
     * from the codec callbacks, ICE observers and async tasks.
     */
    private Handler p2pHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_STOP_ANIMATION:
                    if (animationView != null) {
                        Resource.stopAnimation(animationView);
                        animationView.setVisibility(View.INVISIBLE);
                    }
                    break;

                case MSG_DISPLAY_STATUS:
                    p2pListener.onProgress(msg.obj.toString());
                    break;

                case MSG_DISPLAY_VIDEO_STATUS:
                    if (msg.arg1 == 1)
                        p2pListener.onVideoStatus(true);
                    else
                        p2pListener.onVideoStatus(false);

                    break;

                case MSG_DISPLAY_AUDIO_STATUS:
                    if (msg.arg1 == 1)
                        p2pListener.onAudioStatus(true);
                    else
                        p2pListener.onAudioStatus(false);
                    break;

                case MSG_START_ANIMATION:
                    animationView.bringToFront();
                    animationView.setVisibility(View.VISIBLE);
                    Resource.startAnimation(animationView);
                    break;

                // A restart keeps the ICE sessions and only rebuilds the decoder and the playback
                // workers.
                case MSG_RESTART_P2P_SERVICE:
                    pause();
                    resume(mSurfaceHolder);
                    break;

                // Fires when the keepalive deadline passes with no decoded frame: it stops the
                // workers and tears down the whole session.
                case MSG_STOP_ICE_SERVICE:
                    pause();
                    stop();
                    break;

                case MSG_DISPLAY_VIDEO:
                    resume(mSurfaceHolder);
                    break;

                // This case is reached from the audio observer on ID_Done.
                case MSG_PLAY_AUDIO:
                    // audio connected after the video started: start the sound now
                    if (audioTurnOn && playVideo_thread != null && playAudio_thread == null)
                        playAudio();
                    break;
            }
            super.handleMessage(msg);
        }


    };

    /**
     * A delay of zero or less sends at once; a positive delay queues the message for later.
     */
    private void postMessage(int msg, long delayMilis) {
        Message message = new Message();
        message.what = msg;

        if (delayMilis > 0) {
            if (p2pHandler != null)
                p2pHandler.sendMessageDelayed(message, delayMilis);
        } else {
            p2pHandler.sendMessage(message);
        }

    }


    public static final class IceSessionState {
        public static final int None = 0;
        public static final int Connecting = 1;
        public static final int Connected = 2;
    }

    /**
     * Clears any pending messages with this code, so that keepAlive() leaves only one teardown
     * deadline in the queue.
     */
    private void removeMessage(int msg) {
        if (p2pHandler != null && p2pHandler.obtainMessage(msg) != null)
            p2pHandler.removeMessages(msg);
    }

    /**
     * Runs on the codec callback thread for every frame. Example: a PUT goes out at t=30 s and the
     * teardown is set for t=80 s; if frames continue, the next PUT after t=60 s moves it forward,
     * and if frames stop at t=40 s, the teardown fires at t=80 s. Because tmKeepalive is set on
     * the session post, nothing is scheduled during the first 30 s.
     */
    private void keepAlive() {

        long tmCurrent = System.currentTimeMillis();

        if ((tmCurrent - tmKeepalive) > SEC_KEEP_ALIVE) {
            new KeepAlive().execute(mMac, p2p_channel);
            tmKeepalive = System.currentTimeMillis();
            Log.d("P2pCam", "[KeepAlive]: exec time =" + System.currentTimeMillis());

            removeMessage(MSG_STOP_ICE_SERVICE);
            postMessage(MSG_STOP_ICE_SERVICE, SEC_SESSION_EXPIRED);
        }

    }

    /**
     * ID_Done marks video as connected and asks the handler to start decoding; any other event id
     * is reported to the listener as a video connection failure.
     */
    public class IceMediaVideoEventObserver extends I_EventSink {

        private Handler mHandler = null;

        IceMediaVideoEventObserver(Handler handler) {
            mHandler = handler;
        }


        public void OnEvent(int source_id, int id, int param, int param2) {

            Log.d("P2pCam", getClass() + "IceMediaVideoEventObserver EventObserver OnEvent!!! id = " + id);
            if (id == H264IceSessionJni.EventID.ID_Done) {
                iceConnect = true;
                mHandler.sendEmptyMessage(MSG_DISPLAY_VIDEO);
            } else {
                Log.d("P2pCam", getClass() + "IceMediaVideoEventObserver EventObserver failed!!! id = " + id);
                sendStatusMessage(MSG_DISPLAY_STATUS, PROGRESS_P2P_ICE_VIDEO_CONNECT_FAIL, -1);
            }
            Log.d("P2pCam", getClass() + "IceMediaVideoEventObserver EventObserver OnEvent end!!!");
        }
    }

    /**
     * ID_Done marks audio as connected and asks the handler to start playback when video is
     * already running; any other event id is reported as an audio connection failure.
     */
    public class IceMediaAudioEventObserver extends I_EventSink {
        private Handler mHandler = null;

        IceMediaAudioEventObserver(Handler handler) {
            mHandler = handler;
        }


        public void OnEvent(int source_id, int id, int param, int param2) {

            Log.d("P2pCam", getClass() + "IceMediaAudioEventObserver OnEvent!!! id = " + id);
            if (id == AudioIceSessionJni.EventID.ID_Done) {
                iceAudioConnect = true;
                mHandler.sendEmptyMessage(MSG_PLAY_AUDIO);
            } else {
                Log.d("P2pCam", getClass() + "IceMediaAudioEventObserver failed!!! id = " + id);
                sendStatusMessage(MSG_DISPLAY_STATUS, PROGRESS_P2P_ICE_AUDIO_CONNECT_FAIL, -1);
            }
            Log.d("P2pCam", getClass() + "IceMediaAudioEventObserver OnEvent end!!!");
        }
    }

    IceMediaAudioEventObserver audio_event_observer;
    IceMediaVideoEventObserver video_event_observer;

    /**
     * Ends the session with a DELETE; the arguments match the keys by position, so the MAC comes
     * first and the channel second. The response body is ignored.
     */
    private class StopService extends AsyncDeleteTask {

        @Override
        protected String getAPI() {
            return "ipcam/p2p_video";
        }

        @Override
        protected String[] getKeys() {
            String[] strParam = {"ipcam_mac", "p2p_channel"};
            return strParam;

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            Log.d("P2pCam", "StopService doInBackground time =" + System.currentTimeMillis());
            return super.doInBackground(params);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            state = P2P_STATE_STOP;
            tmKeepalive = System.currentTimeMillis(); //set keepalive message time
        }

    }

    /**
     * Refreshes the session with a PUT that carries the same MAC and channel pair as the stop
     * request.
     */
    private class KeepAlive extends AsyncPutTask {

        @Override
        protected String getAPI() {
            return "ipcam/p2p_video";
        }

        @Override
        protected String[] getKeys() {
            String[] strParam = {"ipcam_mac", "p2p_channel"};
            return strParam;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            tmKeepalive = System.currentTimeMillis(); //reset keepalive message time
        }

    }


    /**
     * Asks the server to open a session; the five doQuickExecute arguments match these keys in
     * order.
     */
    private class PostSessionToIPCam extends AsyncPostTask {

        @Override
        protected String getAPI() {
            return "ipcam/p2p_video";
        }

        @Override
        protected String[] getKeys() {
            String[] strParam = {"ipcam_mac", "p2p_session", "p2p_role", "enable_video", "enable_audio"};
            return strParam;

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            Log.d("P2pCam", getClass() + ": PostSessionToIPCam doInBackground time =" + System.currentTimeMillis());
            return super.doInBackground(params);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        /**
         * On success it reads data.p2p_channel; without a channel it tears down and shows the
         * server's message. On failure it shows the server's message and stops the animation
         * without calling stop(), so the session key stays set and a later display() goes to
         * resume().
         */
        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {

            if (bOK) {

                try {
                    state = P2P_STATE_START;

                    JSONObject data = jsonObj.getJSONObject("data");

                    if (data != null)
                        p2p_channel = data.getString("p2p_channel");

                    if (p2p_channel == null) {
                        stop();
                        sendStatusMessage(MSG_DISPLAY_STATUS, jsonObj.getString("message"), -1);
                        return;
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    stop();
                    sendStatusMessage(MSG_DISPLAY_STATUS, PROGRESS_P2P_START_CMD_FAIL, -1);
                    return;
                }

                // Starts the keepalive clock here so that the first PUT follows 30 s after the
                // session opens.
                tmKeepalive = System.currentTimeMillis();
                Log.d("P2p", getClass() + ": [doPostExecute]: Post command to 1818 done");

                //Ice run below
                audio_event_observer = new IceMediaAudioEventObserver(p2pHandler);
                video_event_observer = new IceMediaVideoEventObserver(p2pHandler);
                module_config cfg = new module_config();

                cfg.setConfig_file_path(MainPagerActivity.getConfigPath(MainPagerActivity.getInstance()));

                // The network module is initialised with the app's config path before either ICE
                // session is created.
                network.module_init(cfg);

                // The key is null if stop() ran before this response arrived; then no ICE sessions
                // are opened.
                if (p2p_session_key != null) {
                    String domain = Resource.getString(R.string.domain_address);

                    // Falls back to a fixed host when the string resource is missing.
                    if (domain == null) {
                        domain = "203.0.113.22";
                    }
                    // Both sessions use the same key with a "video" or "audio" suffix so the peer
                    // can match each stream to its session.
                    ice_session_video = new H264IceSessionJni(0, video_event_observer, 60);
                    ice_session_video.Connect(domain, 3001, p2p_session_key + "video", role);

                    ice_session_audio = new AudioIceSessionJni(0, audio_event_observer, 20);
                    ice_session_audio.Connect(domain, 3001, p2p_session_key + "audio", role);
                }


            } else {
                try {
                    p2pListener.onProgress(jsonObj.getString("message"));
                    postMessage(MSG_STOP_ANIMATION, 0);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached only when the failure response has no message: it tears down and shows
                // the generic start failure.
                stop();
                sendStatusMessage(MSG_DISPLAY_STATUS, PROGRESS_P2P_START_CMD_FAIL, -1);
            }
        }

    }


}
