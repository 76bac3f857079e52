/*
 * Shows a dashcam's live and recorded video inside a FrameLayout, and turns taps, drags and button
 * presses into seek commands for the device. startPreview opens a PreviewSocket to port 8129. For
 * websocket devices its binary frames carry a four-byte seek cookie followed by media data for the
 * GLMediaPlayer. For other devices each frame is decoded into frameBitmap on decodeThread and
 * shown in previewImage. Every mode change goes through setCameraSeekMode, which bumps seekCookie
 * under lock so frames from the previous mode are dropped. Socket, player and HTTP callbacks run
 * off the UI thread and reach the widgets only through MessageHandler messages or posted
 * runnables.
 */
package com.car.control.dvr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.control.R;

import com.car.common.task.WorkerTask;
import com.car.common.task.WorkerThread;
import com.car.control.AppStorage;
import com.car.control.adas.AdasInfo;
import com.car.control.adas.AdasManager;
import com.car.control.util.ActivityUtil;
import com.car.control.util.CommandSender;
import com.car.control.util.PermissionUtil;
import com.car.control.util.TimeUtil;
import com.media.tool.GLMediaPlayer;
import com.media.tool.MediaSegment;
import com.media.tool.SegmentParser;
import com.media.tool.callback.PlayerCallback;

import data.adas.bean.AdasConfig;
import data.adas.bean.FcwInfo;
import data.adas.bean.FcwObject;
import data.adas.bean.LaneLine;
import data.adas.bean.LdwInfo;
import data.adas.bean.ObjectRect;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraView extends FrameLayout implements View.OnClickListener, View.OnTouchListener, PlayerCallback {
    /**
     * Gesture state for the current touch. ACTION_DOWN resets it to NUL, and it becomes SEEK only
     * once a horizontal drag passes 10 dp. That decides whether ACTION_UP counts as a tap or a
     * seek.
     */
    MODE mode;
    /**
     * Optional listener; when it is null, preview starts and video location segments are simply
     * not forwarded.
     */
    private QuickTrackFragment quickTrackFragment;
    /**
     * Only setFullscreenMode sets it; while it is true, a tap toggles the control bar instead of
     * starting or stopping the preview.
     */
    private boolean fullscreenMode = false;
    private ImageView captureButton;
    private ImageView previewImage, offlineImage;
    private TextView statusText, speedTipText, cameraSwitchText;
    private ImageView startButton, fullscreenButton, recordRedPoint, speedButton, backwardButton;
    private TextView recordSecondsText;
    private SeekBar seekBar;
    private View controlBar, seekContainer, previewContainer;
    private CameraPreviewView previewView;
    /**
     * Null whenever the preview is stopped; taps and the start button test its open state to
     * choose between startPreview and stopPreview.
     */
    private PreviewSocket socket;
    /**
     * Written by the decode task on decodeThread and read on the handler thread when
     * MESSAGE_SHOW_FRAME arrives.
     */
    public Bitmap frameBitmap;
    /**
     * Inflated from the layout in initViews. Stop, restart and recording calls on it are made
     * while holding lock, so the socket thread never writes into a player that is being restarted.
     */
    private GLMediaPlayer mediaPlayer = null;
    private Context context;
    /**
     * Device-reported recording flag, always assigned on the handler thread through
     * setRecordingButton.
     */
    private boolean recordingState;
    /**
     * Raw screen coordinates the current drag is measured from; moved when seeking begins and
     * whenever the progress clamps at either end.
     */
    private Point touchAnchor = new Point();
    /**
     * Seek bar progress at the anchor; the drag delta is added to it.
     */
    private int seekStartProgress = 0;
    /**
     * Cycled by the speed buttons. The index advances after each press, so presses send 1, 2, 4, 8
     * and then wrap to 1 again.
     */
    private static final int[] forwardSpeeds = {1, 2, 4, 8};
    private static final int[] backwardSpeeds = {-1, -2, -4, -8};

    private View emptyPreviewSurface;
    private ProgressBar loadingProgress;

    /**
     * Next entry of backwardSpeeds or forwardSpeeds to send. Pressing the other direction, opening
     * the socket, a seek or a capture press resets it to 0.
     */
    private int backwardSpeedIndex = 0;
    private int forwardSpeedIndex = 0;
    private static final String TAG = "Car_CameraView";
    private boolean startedFullScreen = false;
    // Seek mode sent to the device: 1 preview, 2 speed playback, 3 playback, 4 capture
    private int seekMode = 1;
    /**
     * Incremented for every command sent. Binary frames start with a cookie, and frames whose
     * value differs from this one are discarded.
     */
    private int seekCookie = 0;
    /**
     * Guards seekCookie, the camera list and the media player between the UI thread and the socket
     * thread.
     */
    private final Object lock = new Object();
    /**
     * Reported by the device as cameraNum; 0 makes switchCamera keep the current camera.
     */
    private int cameraCount = 0;
    /**
     * Maps camera letters to the localized labels shown on the switch button.
     */
    private Map<String, String> cameraNames = new HashMap<String, String>();
    /**
     * Letter of the camera being previewed; set from the device's cameraCur and reset to "F" on
     * disconnect.
     */
    private String currentCamera = "F";
    /**
     * Camera letters in the order the device listed them after cameraNum; switchCamera cycles
     * through this order.
     */
    private List<String> cameraDirs = new ArrayList<String>(4);
    /**
     * Sent in every seek command under the key appVerion.
     */
    private int appVersion = 4;
    /**
     * Stays -1 until the device sends a version field, and is reset to -1 on disconnect. It
     * chooses between device-side capture (seek mode 4) and local recording from the current
     * stream.
     */
    private int deviceVersion = -1;
    /**
     * Seconds shown by the recording timer, incremented once per tick of
     * MESSAGE_UPDATE_RECORDING_POINT_AND_TIME.
     */
    private int nRecordElapsedS = 0;
    /**
     * Bound to the looper of the thread that constructs the view; every UI update from other
     * threads goes through it.
     */
    private final MessageHandler handler = new MessageHandler(this);
    /**
     * True after restartMediaPlayer and false after stopPreview. While it is false, the capture
     * button starts the preview instead of capturing.
     */
    private boolean playing = false;
    /**
     * Milliseconds, recomputed on each capture as half of the key_capture_time preference. It is
     * also the delay before returning to preview after a capture.
     */
    protected int captureDuration = 5 * 1000;
    /**
     * Runs bitmap decoding for non-websocket previews. It is replaced by a fresh, unstarted thread
     * on every detach because a Java thread cannot be started twice.
     */
    private WorkerThread decodeThread;
    /**
     * Path of the running local recording with a ".tmp" suffix, or null when none runs;
     * stopLocalRecord uses it to finalize the file.
     */
    private String recordFile = null;
    /**
     * True from the capture press until finishCapture, a second press or a seek error;
     * finishCapture acts only while it is true.
     */
    private boolean recordingActive = false;
    private boolean lanFullMode = false;
    /**
     * When true, resetCaptureButton leaves the speed and backward buttons hidden.
     */
    private boolean backwardHidden = false;
    // 1 = switch back to preview once the capture has finished
    private int pendingPreviewSwitch = 0;
    private final PermissionUtil mPermissions = new PermissionUtil();
    /**
     * True between onAttachedToWindow and onDetachedFromWindow.
     */
    private boolean mActivated = false;

    /**
     * All three constructors end in initViews, which inflates the layout, wires every listener and
     * starts decodeThread. The fields it sets are therefore never null once construction returns.
     */
    public CameraView(Context context) {
        super(context);
        initViews(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Log.i(TAG, "drawableStateChanged()");
    }

    public boolean getActivate() {
        return mActivated;
    }

    public boolean getFullscreenMode() {
        return fullscreenMode;
    }

    /**
     * Marks the view active and asks the device for its SD card and recording status. HTTP devices
     * answer through the callbacks in those queries; websocket devices only get the request here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow()");
        mActivated = true;
        // The decode thread that the last detach stopped gets its successor running.
        if (decodeThread.getState() == Thread.State.NEW) {
            decodeThread.start();
        }
        querySdcardStatus();
        queryRecordingStatus();
    }

    /**
     * The start button toggles the preview by the socket's open state, and the camera label cycles
     * to the next camera.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.preview_start) {
            if (this.socket != null && this.socket.isOpen()) {
                this.stopPreview();
            } else {
                this.startPreview();
            }
        } else if (id == R.id.switch_camera) {
            this.switchCamera();
        }
    }

    /**
     * Stopping the preview here closes the socket and stops the player, so the stream ends when
     * the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow()");
        mActivated = false;
        this.stopPreview();
        // The old thread is interrupted and a new one is built but not started; onAttachedToWindow
        // starts it when the view returns.
        decodeThread.interrupt();
        decodeThread = new WorkerThread("preview decode");
        decodeThread.setMaxTasks(1);
        decodeThread.setThreadPriority(5);
    }

    /**
     * A horizontal drag on the preview scrubs the seek bar and sends a seek on release; a touch
     * without such a drag acts as a tap. Returning true keeps MOVE and UP events coming to this
     * listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int curX = (int) motionEvent.getRawX();
        int curY = (int) motionEvent.getRawY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchAnchor.x = curX;
                touchAnchor.y = curY;
                seekStartProgress = seekBar.getProgress();
                this.mode = MODE.NUL;
                // Keeps parent views from taking over the gesture while the finger is down.
                requestDisallowInterceptTouchEvent(true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int deltaX = curX - touchAnchor.x;
                if (mode == MODE.NUL) {
                    // Seeking begins only with a connected device and a horizontal move beyond 10
                    // dp; vertical movement is ignored.
                    if (DeviceManager.getConnectedDevice() != null && (Math.abs(deltaX) > dpToPx(10))) {
                        handler.removeMessages(MESSAGE_DISMISS_SEEK_BAR);
                        // Re-anchoring here makes the scrub start from zero instead of jumping by
                        // the 10 dp threshold.
                        touchAnchor.x = curX;
                        touchAnchor.y = curY;
                        this.mode = MODE.SEEK;
                        if (seekContainer.getVisibility() == View.INVISIBLE) {
                            seekContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
                            seekContainer.setBackgroundColor(this.getResources().getColor(R.color.cameraview_controlbar_background_translucent));
                            seekContainer.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (Math.abs(deltaX) > 0 && this.mode == MODE.SEEK) {
                        // A drag across the whole bar width moves progress by 100. Example: width
                        // 800 px, start 100 and a drag left of 200 px give -25, so progress
                        // becomes 75. Dragging past 0 clamps to 0 and re-anchors, so reversing
                        // direction responds at once.
                        int progress = (int) (1.0f * deltaX / seekBar.getWidth() * 100) + seekStartProgress;
                        if (progress > seekBar.getMax()) {
                            progress = seekBar.getMax();
                            touchAnchor.x = curX;
                            touchAnchor.y = curY;
                            seekStartProgress = progress;
                        } else if (progress < 0) {
                            progress = 0;
                            touchAnchor.x = curX;
                            touchAnchor.y = curY;
                            seekStartProgress = progress;
                        }
                        seekBar.setProgress(progress);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                requestDisallowInterceptTouchEvent(false);
                handler.removeMessages(MESSAGE_DISMISS_SEEK_BAR);
                // The seek bar fades out 2 seconds after every release, and each release restarts
                // the countdown.
                handler.sendEmptyMessageDelayed(MESSAGE_DISMISS_SEEK_BAR, 2000);
                if (mode == MODE.NUL) {
                    this.togglePlayback();
                } else if (null != this.socket && this.socket.isOpen()) {
                    int progress = this.seekBar.getProgress();
                    try {
                        String command;
                        // Progress 100 returns to the live preview. Any lower value requests
                        // playback at that percent, e.g. 40 sends "seekmode:3, seekpercent:40",
                        // and resets both speed indices.
                        if (progress == 100) {
                            this.seekMode = 1;
                            command = "seekmode:" + this.seekMode;
                            speedTipText.setVisibility(View.GONE);
                        } else {
                            this.backwardSpeedIndex = 0;
                            this.forwardSpeedIndex = 0;
                            this.speedTipText.setText("X" + forwardSpeeds[0]);
                            this.speedTipText.setVisibility(View.GONE);

                            this.seekMode = 3;
                            command = "seekmode:" + this.seekMode + ", seekpercent:" + progress;

                        }
                        this.resetCaptureButton();
                        this.setCameraSeekMode(command);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Falls through to default after releasing the parent's interception.
            case MotionEvent.ACTION_CANCEL: {
                requestDisallowInterceptTouchEvent(false);
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Removing a pending message of the same kind first keeps at most one of each queued.
     */
    public void setDVRSDcardStatus(boolean mounted) {
        if (mounted) {
            this.handler.removeMessages(MESSAGE_DVR_SDCARD_PRESENT);
            this.handler.sendEmptyMessage(MESSAGE_DVR_SDCARD_PRESENT);
        } else {
            this.handler.removeMessages(MESSAGE_DVR_SDCARD_ABSENT);
            this.handler.sendEmptyMessage(MESSAGE_DVR_SDCARD_ABSENT);
        }

    }

    public void setFullButtonVisible(int visibility) {
        this.fullscreenButton.setVisibility(visibility);
    }

    /**
     * Removes the preview's bottom margin so it fills the view, and makes the control bar
     * translucent. Nothing in this class switches fullscreen off again.
     */
    public void setFullscreenMode() {
        this.fullscreenMode = true;
        MarginLayoutParams params = (MarginLayoutParams) this.previewContainer.getLayoutParams();
        params.bottomMargin = 0;
        this.previewContainer.setLayoutParams(params);
        this.fullscreenButton.setImageResource(R.drawable.btn_smallscreen);
        this.controlBar.setBackgroundColor(getResources().getColor(R.color.cameraview_controlbar_background_translucent));
    }

    public void setQuickTrackFragment(QuickTrackFragment quickTrackFragment) {
        this.quickTrackFragment = quickTrackFragment;
    }

    /**
     * Posted so the flag is always written on the handler thread, even when called from an HTTP
     * response callback.
     */
    public void setRecordingButton(final boolean recording) {
        Log.i(TAG, "setRecordingButton:recording = " + recording);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                CameraView.this.recordingState = recording;
            }
        });
    }

    public void setmCameraPreviewView(CameraPreviewView mCameraPreviewView) {
        this.previewView = mCameraPreviewView;
    }

    public void setmStartedFullScreenActivity(boolean mStartedFullScreenActivity) {
        this.startedFullScreen = mStartedFullScreenActivity;
    }

    /**
     * In fullscreen a tap only shows or hides the control bar; otherwise it starts or stops the
     * preview by the socket's state.
     */
    private void togglePlayback() {
        if (this.fullscreenMode) {
            if (this.controlBar.getVisibility() == VISIBLE) {
                this.hideControlBar();
            } else {
                this.showControlBar();
            }
        } else if (this.socket != null && this.socket.isOpen()) {
            this.stopPreview();
        } else {
            this.startPreview();
        }
    }

    /**
     * Runs inside setCameraSeekMode's lock, which is reentrant. Any local recording is finalized
     * first, so its .tmp file is renamed before the stream restarts. The callback is unregistered
     * during the restart and registered again afterwards. video-need-buffer is "0" for seek modes
     * 1 and 2 and "1" for 3 and 4.
     */
    private void restartMediaPlayer() {
        synchronized (this.lock) {
            if (mediaPlayer != null) {
                stopLocalRecord();
                this.mediaPlayer.stop();
                this.mediaPlayer.unregisterCallback(this);

                mediaPlayer.setParameter("video-need-buffer", (seekMode == 1 || seekMode == 2) ? "0" : "1");
                mediaPlayer.setDataSource(0, false);
                mediaPlayer.start();
                mediaPlayer.registerCallback(this);
                this.playing = true;

            } else {
                Log.e(TAG, "startMediaPlayer MediaPlayer is null");
            }
        }
    }

    /**
     * The file is named "C" plus the current time as yyyyMMddHHmmss with ".mp4", and is recorded
     * under an extra ".tmp" suffix until stopLocalRecord renames it. The recording length is
     * passed in seconds, e.g. captureDuration 5000 gives 5.
     */
    private void startLocalRecord() {
        String dirPath = ActivityUtil.getDirPath(AppStorage.recordDir);
        String file = dirPath + "/C" + DateFormat.format("yyyyMMddHHmmss", new Date()).toString() + ".mp4";
        recordFile = file + ".tmp";
        this.mediaPlayer.startRecord(recordFile, captureDuration / 1000, -1);
        captureButton.setImageResource(R.drawable.ic_stop_black_24dp);
        Log.d(TAG, "startrecord mRecordFile:" + recordFile);

    }

    /**
     * Does nothing when no recording runs, so callers may invoke it unconditionally. The final
     * name is everything before the first ".tmp", and the blinking timer and indicators stop with
     * the recording.
     */
    private void stopLocalRecord() {
        if (recordFile != null) {
            this.mediaPlayer.stopRecord();
            this.recordingActive = false;
            File tmp = new File(recordFile);
            String newFn = recordFile.substring(0, recordFile.indexOf(".tmp"));
            Log.d(TAG, "stopLocalRecord: " + tmp.renameTo(new File(newFn)));
            recordFile = null;
            handler.removeMessages(MESSAGE_UPDATE_RECORDING_POINT_AND_TIME);
            recordRedPoint.setVisibility(INVISIBLE);
            recordSecondsText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Websocket devices get a JSON "set" command whose list is an object holding
     * Camera.Take.Photo. Other devices get the same property through the HTTP config CGI, where
     * any response containing "OK" counts as success. The result is only logged.
     */
    private void takePhoto() {
        if (DeviceManager.isWebSocketDevice()) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("action", "set");
                JSONObject property = new JSONObject();
                property.put("Camera.Take.Photo", "");
                jso.put("list", property);
                Log.i(TAG, "jso.toString() = " + jso.toString());
                CommandSender.getInstance().sendCommand(jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            String url = "http://" + DeviceManager.deviceIp + ":" + DeviceManager.httpPort
                    + "/cgi-bin/Config.cgi?action=set&property=Camera.Take.Photo";
            Log.i(TAG, "url = " + url);

            CommandSender.getInstance().sendHttpRequest(url, new CommandSender.HttpResponseListener() {
                @Override
                public void onHttpResponse(String result) {
                    Log.i(TAG, "result = " + result);
                    if (result != null && result.contains("OK")) {
                        Log.i(TAG, "take photo success");
                    } else {
                        Log.i(TAG, "take photo fail");
                    }

                }
            });
        }

    }

    /**
     * True only while the status text is visible and shows exactly the no-connection string.
     */
    public boolean isNoConnectTipShown() {
        return this.statusText.getVisibility() == View.VISIBLE
                && this.statusText.getText().toString().equals(this.getResources().getString(R.string.tip_no_connect));
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public boolean isStartedFullScreen() {
        return startedFullScreen;
    }

    /**
     * Ends a capture at most once, because it clears recordingActive first; it is reached from the
     * capture button and from player event 31. When the capture began in live preview, the switch
     * back to preview is scheduled captureDuration milliseconds later. UI work is posted to the
     * handler because this can run on the player's thread.
     */
    public void finishCapture() {

        if (this.recordingActive) {
            this.recordingActive = false;
            if (pendingPreviewSwitch == 1) {
                handler.sendEmptyMessageDelayed(MESSAGE_SWITCH_SEEK_PREVIEW, captureDuration);
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    stopLocalRecord();

                    CameraView.this.resetCaptureButton();
                    Toast.makeText(CameraView.this.context, getContext().getResources().getText(R.string.capture_complete),
                            Toast.LENGTH_SHORT).show();
                    // In fullscreen the control bar hides 5 seconds after the capture completes.
                    if (CameraView.this.fullscreenMode) {
                        handler.removeMessages(MESSAGE_HIDE_CONTROL_BAR);
                        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROL_BAR, 5000);
                    }
                }
            });
        }

    }

    /**
     * Restores the idle capture icon and shows the speed and backward buttons again, unless
     * setBackwardHidden hid them. The buttons are null-checked because initViews calls this before
     * assigning them. Integer.parseInt throws if the stored preference is not a number.
     */
    @SuppressLint("StringFormatInvalid")
    public void resetCaptureButton() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int seconds = Integer.parseInt(prefs.getString("key_capture_time", "10"));
        captureButton.setImageResource(R.drawable.ic_videocam_black_24dp);
        if (speedButton != null && backwardButton != null && !backwardHidden) {
            speedButton.setVisibility(VISIBLE);
            backwardButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Websocket devices get a JSON "get" whose list is an array; HTTP devices get the CGI query.
     * The HTTP reply is scanned line by line for "Camera.Recording.Status=value".
     * Boolean.parseBoolean treats anything but "true" (any case) as false, so
     * "Camera.Recording.Status=1" counts as not recording.
     */
    public void queryRecordingStatus() {
        if (DeviceManager.isWebSocketDevice()) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("action", "get");
                JSONArray property = new JSONArray();
                property.put("Camera.Recording.Status");
                jso.put("list", property);
                Log.i(TAG, "jso.toString() = " + jso.toString());
                CommandSender.getInstance().sendCommand(jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            if (DeviceManager.isHttpDevice()) {
                String url = "http://" + DeviceManager.deviceIp + ":" + DeviceManager.httpPort
                        + "/cgi-bin/Config.cgi?action=get&property=Camera.Recording.Status";
                Log.i(TAG, "url = " + url);
                CommandSender.getInstance().sendHttpRequest(url, new CommandSender.HttpResponseListener() {
                    @Override
                    public void onHttpResponse(String result) {
                        Log.i(TAG, "result = " + result);
                        if (result == null) {
                            return;
                        }
                        String[] lines = result.split("\n");
                        for (String line : lines) {
                            if (line.startsWith("Camera.Recording.Status")) {
                                try {
                                    // split("=")[1] throws when the line has no value; the catch
                                    // only logs it and moves to the next line.
                                    CameraView.this.setRecordingButton(Boolean.parseBoolean(line.split("=")[1]));
                                } catch (Exception e) {
                                    Log.i(TAG, "Exception", e);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Follows the same request pattern as queryRecordingStatus for the Dvr.Sdcard.Status.Mount
     * property. A reply line like "Dvr.Sdcard.Status.Mount=true" reports a mounted card through
     * setDVRSDcardStatus; a missing or malformed line changes nothing.
     */
    public void querySdcardStatus() {

        if (DeviceManager.isWebSocketDevice()) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("action", "get");
                JSONArray property = new JSONArray();
                property.put("Dvr.Sdcard.Status.Mount");
                jso.put("list", property);
                Log.i(TAG, "jso.toString() = " + jso.toString());
                CommandSender.getInstance().sendCommand(jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            if (DeviceManager.isHttpDevice()) {
                String url = "http://" + DeviceManager.deviceIp + ":" + DeviceManager.httpPort
                        + "/cgi-bin/Config.cgi?action=get&property=Dvr.Sdcard.Status.Mount";
                Log.i(TAG, "url = " + url);

                CommandSender.getInstance().sendHttpRequest(url, new CommandSender.HttpResponseListener() {
                    @Override
                    public void onHttpResponse(String result) {
                        Log.i(TAG, "result = " + result);
                        if (result == null) {
                            return;
                        }
                        String[] lines = result.split("\n");
                        for (String line : lines) {
                            try {
                                if (line.startsWith("Dvr.Sdcard.Status.Mount")) {
                                    String mount = line.split("=")[1];
                                    CameraView.this.setDVRSDcardStatus(Boolean.parseBoolean(mount));
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "Exception", e);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Device reachable but no preview running: the start button is shown, and the spinner, offline
     * icon and status text are hidden.
     */
    public void showConnected() {
        this.statusText.setText(R.string.tip_connected);
        this.statusText.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        previewImage.setImageResource(R.drawable.bg_connect);
        offlineImage.setVisibility(View.GONE);
    }

    public void showConnecting() {
        startButton.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        previewImage.setImageResource(R.drawable.bg_connect);
        offlineImage.setVisibility(View.GONE);
        this.statusText.setVisibility(View.VISIBLE);
        this.statusText.setText(R.string.tip_connecting);
    }

    /**
     * In fullscreen the system UI flags are reapplied without immersive mode. The bar is raised
     * above the video and hides itself again after 5 seconds unless it is shown again.
     */
    public void showControlBar() {
        if (this.fullscreenMode) {
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        controlBar.bringToFront();
        controlBar.setVisibility(VISIBLE);
        handler.removeMessages(MESSAGE_HIDE_CONTROL_BAR);
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROL_BAR, 5000);
    }

    /**
     * Also forgets the device's camera list, so a later connection starts again from the front
     * camera.
     */
    public void showDisconnected() {
        this.startButton.setVisibility(View.INVISIBLE);
        this.loadingProgress.setVisibility(View.GONE);
        this.offlineImage.setVisibility(View.VISIBLE);
        this.statusText.setVisibility(View.VISIBLE);
        this.statusText.setText(R.string.tip_no_connect);
        this.cameraCount = 0;
        this.currentCamera = "F";
        this.cameraDirs.clear();
    }

    /**
     * Any existing socket is closed before a new one is made. Websocket devices use the
     * webcam_preview_high path, start in seek mode 1 and hide both images so the GL surface shows
     * through. Other devices keep previewImage visible because their frames are drawn into it.
     * WebSocketClient.connect returns without waiting, so onOpen sends the first camera command
     * later.
     */
    public void startPreview() {
        // The spinner stays until onFirstFrame hides it or the preview stops.
        this.setLoadingVisible(true);
        if (null != quickTrackFragment) {
            quickTrackFragment.onPreviewStarted();
        }
        this.startedFullScreen = false;
        try {
            // Closing can throw; the error is only printed, so a new socket is still created.
            if (null != this.socket) {
                this.socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String socketUri;
        if (DeviceManager.isWebSocketDevice()) {
            this.previewImage.setVisibility(View.GONE);
            this.offlineImage.setVisibility(View.GONE);
            seekMode = 1;
            socketUri = "ws://" + DeviceManager.deviceIp + ":8129/webcam_preview_high";
        } else {
            this.previewImage.setVisibility(View.VISIBLE);
            socketUri = "ws://" + DeviceManager.deviceIp + ":8129/webcam_preview";
        }
        Log.i(TAG, "preview uri = " + socketUri);
        try {
            socket = new PreviewSocket(new URI(socketUri), DeviceManager.isWebSocketDevice());
            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != previewView) {
            previewView.setADASImageVisible(VISIBLE);
        }

    }

    /**
     * Only websocket devices feed the media player, so only they stop it and finalize a running
     * recording. Removing MESSAGE_SWITCH_SEEK_PREVIEW keeps a pending post-capture switch from
     * sending a command after the preview is gone. The face overlay is cleared with four zeros.
     */
    public void stopPreview() {
        this.setLoadingVisible(false);
        if (null != this.socket) {
            this.socket.close();
            this.socket = null;
        }
        if (DeviceManager.isWebSocketDevice()) {
            synchronized (this.lock) {
                if (null != mediaPlayer) {
                    stopLocalRecord();
                    this.mediaPlayer.stop();
                    this.mediaPlayer.unregisterCallback(this);
                }
            }
        }
        resetCaptureButton();
        this.previewImage.setVisibility(View.VISIBLE);
        this.playing = false;
        this.handler.removeMessages(MESSAGE_SWITCH_SEEK_PREVIEW);
        if (null != previewView) {
            previewView.setADASImageVisible(INVISIBLE);
            previewView.setFaceInfo(new int[4], false);
        }
    }

    /**
     * Cycles to the camera after the current one in cameraDirs and sends a preview command for it.
     * Example: cameraDirs [F, B, I] with B current gives index 1, then (1 + 1) % 3 = 2, so I. If
     * the current letter is not in the list, the loop ends at cameraCount and (cameraCount + 1) %
     * cameraCount picks index 1, or 0 with one camera. With cameraCount 0 the current camera is
     * kept and only the command is resent.
     */
    public void switchCamera() {
        String toCamera = this.currentCamera;
        if (this.cameraCount != 0) {
            synchronized (lock) {
                int index = 0;
                for (; index < cameraCount; index++) {
                    if (currentCamera.equals(cameraDirs.get(index))) {
                        break;
                    }
                }
                index = (index + 1) % cameraCount;
                toCamera = cameraDirs.get(index);
            }

        }
        Log.d(TAG, "Switch From Camera " + this.currentCamera + " to " + toCamera);
        this.currentCamera = toCamera;

        // ADAS overlays show only for the front camera. The face overlay's boolean is true for the
        // inside camera when three cameras exist and for the back camera, and the overlay is reset
        // with four zeros.
        if (null != previewView) {
            if ("F".equals(toCamera)) {
                previewView.setADASImageVisible(VISIBLE);
            } else {
                previewView.setADASImageVisible(INVISIBLE);
            }
            if (cameraDirs.size() == 3 && "I".equals(currentCamera)) {
                previewView.setFaceInfo(new int[4], true);
            } else if ("B".equals(currentCamera)) {
                previewView.setFaceInfo(new int[4], true);
            } else {
                previewView.setFaceInfo(new int[4], false);
            }
        }

        String command = "seekmode:1,cameraDir:" + toCamera;
        this.seekMode = 1;
        this.setCameraSeekMode(command);
        // Label and button updates are posted because onOpen calls this from the socket thread.
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                CameraView.this.speedTipText.setVisibility(View.GONE);
                CameraView.this.resetCaptureButton();
                if (null != CameraView.this.cameraSwitchText) {
                    CameraView.this.cameraSwitchText.setText(cameraNames.get(CameraView.this.currentCamera));
                }
            }
        });

    }

    /**
     * Hides the spinner that startPreview and setLoadingVisible(true) showed.
     */
    @Override
    public void onFirstFrame() {
        Log.d(TAG, "onFirstFrame: ");
        setLoadingVisible(false);

    }

    @Override
    public void onCompletion() {
    }

    /**
     * Does nothing without a previewView, so the icon and flag stay unchanged.
     */
    public void enableLanFullMode() {
        if (null != this.previewView) {
            this.previewView.setLANFullMode(true);
            this.lanFullMode = true;
            this.fullscreenButton.setImageResource(R.drawable.btn_smallscreen);
        }
    }

    /**
     * The context must be an Activity for the cast to succeed. On KitKat and later, immersive mode
     * is added so the system bars stay hidden until the user swipes. Any scheduled auto-hide is
     * cancelled because the bar is already gone.
     */
    public void hideControlBar() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(flags);
        controlBar.setVisibility(GONE);
        handler.removeMessages(MESSAGE_HIDE_CONTROL_BAR);
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onPaused() {
    }

    /**
     * When an inside camera exists, only "I" counts; otherwise the result is
     * "B".endsWith(currentCamera). The answer selects the flag passed along with face info.
     */
    public boolean isInsideOrBackCamera() {
        if (cameraDirs.contains("I")) {
            return "I".equals(currentCamera);
        } else {
            return "B".endsWith(currentCamera);
        }
    }

    @Override
    public void onResumed() {
    }

    /**
     * For devices without a reported version, the local recording of a device-side capture starts
     * here, once the restarted player is prepared and recordingActive is set. The live preview is
     * muted.
     */
    @Override
    public void onPrepared() {
        if (deviceVersion == -1 && this.recordingActive) {
            startLocalRecord();
        }
        if (seekMode == 1) {
            mediaPlayer.mute(true);
        }
    }

    /**
     * Takes effect at once and persists through later resetCaptureButton calls.
     */
    public void setBackwardHidden(boolean backwardHidden) {
        this.backwardHidden = backwardHidden;
        findViewById(R.id.camera_backward).setVisibility(this.backwardHidden ? View.GONE : View.VISIBLE);
        findViewById(R.id.camera_speed).setVisibility(this.backwardHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Under lock, the cookie is incremented, the command built, pending decode tasks dropped and
     * the player restarted. The socket thread therefore sees the new cookie before any frame
     * reaches the fresh player. Example: cookie 6 and "seekmode:3, seekpercent:40" yield
     * "{seekcookie:7,appVerion:4,seekmode:3, seekpercent:40}". The player is restarted even when
     * the socket is closed and nothing is sent.
     */
    private void setCameraSeekMode(String mode) {
        final String command;
        synchronized (lock) {
            this.seekCookie++;
            command = "{seekcookie:" + seekCookie + ",appVerion:" + appVersion + "," + mode + "}";
            decodeThread.clearTasks();
            this.restartMediaPlayer();
        }

        Log.d(TAG, "setCameraSeekMode WebSocket Send command " + command);
        if (null != this.socket && this.socket.isOpen()) {
            this.socket.send(command);
        }
    }

    /**
     * Posted so callers on any thread can use it. Showing the spinner also resets the player's
     * first-frame flag, so onFirstFrame fires again for the next stream.
     */
    private void setLoadingVisible(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    if (null != mediaPlayer) {
                        mediaPlayer.resetFirstFrameCome();
                    }
                    loadingProgress.setVisibility(View.VISIBLE);
                } else {
                    loadingProgress.setVisibility(View.GONE);
                }
            }
        });


    }

    @Override
    public void onStateChanged(boolean isBuffering, int percent) {
    }

    /**
     * Type 20 carries segment bytes, which are parsed and handed to the handler as a video
     * location. Type 30 reports cur to onPastDurationChanged, and type 31 ends the capture. Other
     * types are ignored.
     */
    @Override
    public void onEvent(int type, int cur, int total, Object obj) {
        switch (type) {
            case 20: {
                if (null != obj) {
                    MediaSegment segment = SegmentParser.parse((byte[]) obj);
                    Message msg = handler.obtainMessage(MESSAGE_UPDATE_VIDEO_LOCATION, segment);
                    handler.sendMessage(msg);
                }
                break;
            }
            case 30: {
                onPastDurationChanged(cur);
                break;
            }
            case 31:
                finishCapture();
                break;
            default:
                break;
        }
    }

    private void initViews(Context context) {
        this.context = context;
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_view, this);

        cameraNames.put("F", context.getString(R.string.camera_front));
        cameraNames.put("B", context.getString(R.string.camera_back));
        cameraNames.put("L", context.getString(R.string.camera_left));
        cameraNames.put("R", context.getString(R.string.camera_right));
        cameraNames.put("I", context.getString(R.string.camera_inside));

        this.controlBar = findViewById(R.id.control_bar);
        this.previewImage = (ImageView) findViewById(R.id.preview_image);
        this.offlineImage = (ImageView) findViewById(R.id.ivOffline);
        this.mediaPlayer = (GLMediaPlayer) findViewById(R.id.preview_surface);
        // Registered once here. Afterwards restartMediaPlayer and stopPreview unregister it, and
        // only a restart registers it again.
        this.mediaPlayer.registerCallback(this);
        this.emptyPreviewSurface = findViewById(R.id.empty_preview_surface);
        this.previewContainer = findViewById(R.id.preview_container);
        this.previewContainer.setOnTouchListener(this);
        this.cameraSwitchText = (TextView) findViewById(R.id.switch_camera);
        this.cameraSwitchText.setOnClickListener(this);
        // Hidden until MESSAGE_CONNECTED finds more than one camera.
        this.cameraSwitchText.setVisibility(View.GONE);
        this.cameraSwitchText.setText(cameraNames.get(currentCamera));
        this.startButton = (ImageView) findViewById(R.id.preview_start);
        this.startButton.setOnClickListener(this);
        this.statusText = (TextView) findViewById(R.id.status_camera);
        this.seekContainer = findViewById(R.id.camera_seek_container);
        this.seekBar = (SeekBar) findViewById(R.id.camera_seekbar);
        this.loadingProgress = (ProgressBar) findViewById(R.id.preview_progressbar);
        this.captureButton = (ImageView) findViewById(R.id.capture_short_video);
        // speedButton and backwardButton are still null at this point, which the null check in
        // resetCaptureButton covers.
        this.resetCaptureButton();
        // Without a device it shows a toast; without a running preview it starts one; without
        // storage permission it asks for it with request code 1. Otherwise it leaves speed
        // playback, ends a running capture, or starts a new one.
        this.captureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceManager.getConnectedDevice() == null) {
                    Toast.makeText(CameraView.this.getContext(), R.string.no_connect, Toast.LENGTH_SHORT).show();
                } else if (!playing) {
                    togglePlayback();
                } else if (!mPermissions.hasPermissions(context, PermissionUtil.storagePermissions)) {
                    mPermissions.requestPermissions((Activity) context, PermissionUtil.storagePermissions, 1);
                } else {
                    AppStorage.ensureRecordDir();
                    // In speed playback the press switches to normal playback from the frame on
                    // screen, passing that frame's number as seekInumber.
                    if (seekMode == 2) {
                        seekMode = 3;
                        String command = "seekmode:" + seekMode + ",seekInumber:" + mediaPlayer.getVideoShowNumber();
                        CameraView.this.resetCaptureButton();
                        CameraView.this.setCameraSeekMode(command);
                    } else if (CameraView.this.recordingActive) {
                        // A second press ends the capture. Devices without a reported version stay
                        // in playback mode 3; others go back to preview.
                        if (deviceVersion == -1) {
                            seekMode = 3;
                        } else {
                            seekMode = 1;
                        }
                        finishCapture();
                    } else {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // Half the preference, in milliseconds: the default "10" gives 5000 ms.
                        captureDuration = (Integer.parseInt(prefs.getString("key_capture_time", "10")) * 1000) / 2;

                        int seekOffset = 0;
                        int lastMode = seekMode;
                        // Devices without a reported version capture on the device side: seek mode
                        // 4 starts captureDuration before the current point. In live preview that
                        // is -5000 for 5000 ms; in playback at 60000 ms it is 60000 - 5000 =
                        // 55000. A capture begun in preview sets pendingPreviewSwitch so
                        // finishCapture later returns to preview.
                        if (deviceVersion == -1) {
                            seekOffset = 0 - captureDuration;
                            if (lastMode != 1) {
                                seekOffset += mediaPlayer.getCurrentPosition();
                            }
                            seekMode = 4;
                            String cmd = "seekmode:" + seekMode + ", seekoffset:" + seekOffset;
                            Log.d(TAG, "mMediaPlayer.getCurrentPositionMS() " + mediaPlayer.getCurrentPosition() + " mCapturePastVideoDuration" + captureDuration + " minus " + (mediaPlayer.getCurrentPosition() - captureDuration));
                            if (lastMode == 1) {
                                pendingPreviewSwitch = 1;
                            }
                            setCameraSeekMode(cmd);

                        } else {
                            // Devices that reported a version record the current stream locally
                            // right away.
                            startLocalRecord();
                        }
                        recordingActive = true;
                        // The tick message is handled only after this click returns on the same
                        // thread, so the counter is already 0 when it first displays.
                        handler.sendEmptyMessage(MESSAGE_UPDATE_RECORDING_POINT_AND_TIME);
                        nRecordElapsedS = 0;
                        recordSecondsText.setVisibility(VISIBLE);
                        speedButton.setVisibility(View.GONE);
                        backwardButton.setVisibility(View.GONE);

                    }
                    forwardSpeedIndex = 0;
                    backwardSpeedIndex = 0;

                    speedTipText.setVisibility(View.GONE);
                }
            }
        });
        this.speedButton = (ImageView) findViewById(R.id.camera_speed);
        // Sends speed playback at the next entry of forwardSpeeds, starting at X1. When already in
        // speed mode, it adds the frame on screen as seekInumber so the new speed continues from
        // there. The capture icon turns into play, because the next capture press returns to
        // normal playback.
        this.speedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceManager.getConnectedDevice() == null) {
                    Toast.makeText(CameraView.this.getContext(), R.string.no_connect, Toast.LENGTH_SHORT).show();
                } else if (null == mediaPlayer) {
                    togglePlayback();
                } else if (socket != null && socket.isOpen()) {
                    backwardSpeedIndex = 0;

                    int lastMode = seekMode;
                    seekMode = 2;
                    String command = "seekmode: " + seekMode + ", seekspeed:" + forwardSpeeds[forwardSpeedIndex];
                    if (lastMode == 2) {
                        command += ",seekInumber:" + mediaPlayer.getVideoShowNumber();
                    }
                    CameraView.this.setCameraSeekMode(command);
                    speedTipText.setText("X" + forwardSpeeds[forwardSpeedIndex]);
                    speedTipText.setVisibility(View.VISIBLE);
                    forwardSpeedIndex = ((forwardSpeedIndex + 1) % forwardSpeeds.length);
                    captureButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                }
            }
        });
        this.backwardButton = (ImageView) findViewById(R.id.camera_backward);
        // Mirrors the speed button using the negative speeds. It resets the forward index, so
        // switching direction starts again at the slowest speed.
        this.backwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceManager.getConnectedDevice() == null) {
                    Toast.makeText(CameraView.this.getContext(), R.string.no_connect, Toast.LENGTH_SHORT).show();
                } else if (null == mediaPlayer) {
                    togglePlayback();
                } else if (socket != null && socket.isOpen()) {
                    forwardSpeedIndex = 0;

                    int lastMode = seekMode;
                    seekMode = 2;
                    String command = "seekmode: " + seekMode + ", seekspeed:" + backwardSpeeds[backwardSpeedIndex];
                    if (lastMode == 2) {
                        command += ",seekInumber:" + mediaPlayer.getVideoShowNumber();
                    }
                    CameraView.this.setCameraSeekMode(command);
                    speedTipText.setText("X" + backwardSpeeds[backwardSpeedIndex]);
                    speedTipText.setVisibility(View.VISIBLE);
                    backwardSpeedIndex = ((backwardSpeedIndex + 1) % backwardSpeeds.length);
                    captureButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                }

            }
        });
        findViewById(R.id.take_picture).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (DeviceManager.getConnectedDevice() == null) {
                    Toast.makeText(CameraView.this.getContext(), R.string.no_connect, Toast.LENGTH_SHORT).show();
                } else {
                    takePhoto();
                }
            }
        });

        fullscreenButton = (ImageView) this.findViewById(R.id.fullscreen);
        // Toggles the LAN full mode; both methods need a previewView and do nothing without one.
        this.fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lanFullMode) {
                    disableLanFullMode();
                } else {
                    enableLanFullMode();
                }
            }
        });
        this.speedTipText = (TextView) findViewById(R.id.speed_tip);
        this.recordRedPoint = (ImageView) findViewById(R.id.record_redpoint);
        this.recordSecondsText = (TextView) findViewById(R.id.tvRecordSeconds);

        // decodeThread is started here and, after a detach, again in onAttachedToWindow.
        decodeThread = new WorkerThread("preview decode");
        decodeThread.setMaxTasks(1);
        decodeThread.setThreadPriority(5);
        decodeThread.start();

    }

    public void disableLanFullMode() {
        if (null != this.previewView) {
            this.previewView.setLANFullMode(false);
            this.lanFullMode = false;
            this.fullscreenButton.setImageResource(R.drawable.btn_fullscreen);
        }
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 3.0 gives 30.5, which is truncated to 30.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Runs on the handler's thread, so every widget change here happens on that thread.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_SHOW_FRAME:
                this.previewImage.setImageBitmap(this.frameBitmap);
                break;
            case MESSAGE_DVR_SDCARD_PRESENT:
                break;
            case MESSAGE_DVR_SDCARD_ABSENT:
                break;
            // The socket closed or failed. If the device itself is still connected, the start
            // button offers a restart; otherwise the offline image shows. The camera list and
            // deviceVersion are reset so the next connection learns them again.
            case MESSAGE_DISCONNECTED:
                if (DeviceManager.getConnectedDevice() != null) {
                    this.startButton.setVisibility(View.VISIBLE);
                    this.previewImage.setImageResource(R.drawable.bg_connect);
                } else {
                    this.startButton.setVisibility(View.INVISIBLE);
                    this.offlineImage.setVisibility(View.VISIBLE);
                }
                this.cameraSwitchText.setVisibility(View.GONE);
                this.recordRedPoint.setVisibility(View.INVISIBLE);
                this.recordSecondsText.setVisibility(View.INVISIBLE);

                this.cameraCount = 0;
                this.currentCamera = "F";
                this.cameraDirs.clear();
                this.deviceVersion = -1;
                break;
            // Sent both on open and on each cameraNum report; the camera label appears only when
            // more than one camera exists.
            case MESSAGE_CONNECTED:
                this.startButton.setVisibility(View.INVISIBLE);
                if (this.cameraCount > 1) {
                    this.cameraSwitchText.setText(cameraNames.get(currentCamera));
                    this.cameraSwitchText.setVisibility(View.VISIBLE);
                }
                break;
            case MESSAGE_DISMISS_SEEK_BAR: {
                if (seekContainer.getVisibility() == View.VISIBLE) {
                    seekContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
                    seekContainer.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case MESSAGE_DISMISS_SPEED_TIP:
                speedTipText.setVisibility(View.GONE);
                break;
            case MESSAGE_HIDE_CONTROL_BAR:
                hideControlBar();
                break;
            case MESSAGE_SEEK_ERROR: {
                onSeekError(msg.arg1, msg.arg2);
                break;
            }
            // The flag check makes this a no-op when the capture was not started from preview or
            // the switch already happened.
            case MESSAGE_SWITCH_SEEK_PREVIEW: {
                if (pendingPreviewSwitch == 1) {
                    seekMode = 1;
                    String cmd = "seekmode:" + seekMode;
                    setCameraSeekMode(cmd);
                    Toast.makeText(context, context.getString(R.string.seek_switch_preview), Toast.LENGTH_LONG).show();
                    pendingPreviewSwitch = 0;
                }
                break;
            }
            case MESSAGE_COMMENT_INDEX: {
                onCommentIndex(msg.arg1);
                break;
            }
            case MESSAGE_UPDATE_VIDEO_LOCATION: {
                onVideoLocation((MediaSegment) msg.obj);
                break;
            }
            case MESSAGE_PREPARE_PLAY: {
                statusText.setVisibility(View.GONE);
                startButton.setVisibility(View.INVISIBLE);
                break;
            }
            // Blinks the red dot and advances the timer once per second. The loop keeps
            // rescheduling itself until stopLocalRecord removes the pending tick. The first tick
            // shows 0 seconds and the third shows 2.
            case MESSAGE_UPDATE_RECORDING_POINT_AND_TIME: {
                if (recordRedPoint.getVisibility() == VISIBLE) {
                    recordRedPoint.setVisibility(INVISIBLE);
                } else {
                    recordRedPoint.setVisibility(VISIBLE);
                }
                recordSecondsText.setText(TimeUtil.formatDuration(nRecordElapsedS));
                nRecordElapsedS++;
                handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_RECORDING_POINT_AND_TIME, 1000);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Only seek modes 1 and 3 with error codes 1 to 3 are handled; any other pair returns before
     * anything changes. A handled error shows the error and the mode being switched to, and ends
     * capture mode. It then restarts either the preview of the current camera or playback from 0
     * percent.
     */
    private void onSeekError(int mode, int err) {
        String lastMode = null;
        switch (mode) {
            case 1:
                lastMode = context.getString(R.string.seek_switch_preview);
                break;
            case 3:
                lastMode = context.getString(R.string.seek_switch_playback);
                break;
            default:
                return;
        }

        resetCaptureButton();

        String errorDesc = null;
        switch (err) {
            case 1:
                errorDesc = context.getString(R.string.seek_error_nostorage);
                break;
            case 2:
                errorDesc = context.getString(R.string.seek_error_seek);
                break;
            case 3:
                errorDesc = context.getString(R.string.seek_error_playback);
                break;
            default:
                return;
        }

        if (mediaPlayer != null) {
            seekMode = mode;
        }
        Toast.makeText(context, errorDesc + "! " + lastMode, Toast.LENGTH_LONG).show();
        speedTipText.setVisibility(View.GONE);
        this.recordingActive = false;
        String cmd;
        if (mode == 1) {
            cmd = "seekmode:1,cameraDir:" + currentCamera;
            seekMode = 1;
        } else {
            seekMode = 3;
            cmd = "seekmode:3, seekpercent:0";
        }

        setCameraSeekMode(cmd);
    }

    /**
     * Compares the reported duration with the preference value as stored, in seconds;
     * Integer.parseInt throws on a non-numeric value. Example: preference 10 and duration 7 keep
     * the control bar visible in fullscreen by cancelling its auto-hide.
     */
    public void onPastDurationChanged(int duration) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int reqDuration = Integer.parseInt(prefs.getString("key_capture_time", "10"));
        if (duration < reqDuration) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (CameraView.this.fullscreenMode) {
                        handler.removeMessages(MESSAGE_HIDE_CONTROL_BAR);
                        controlBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    /**
     * Forwards the segment when a fragment is set; the return value is always 0.
     */
    public int onVideoLocation(MediaSegment m) {
        if (quickTrackFragment != null) {
            quickTrackFragment.setVideoLocation(m);
        }
        return 0;
    }

    private void onCommentIndex(int index) {
    }

    enum MODE {
        NUL, SEEK
    }

    /**
     * Callbacks run on the websocket library's own thread. That is why they touch shared state
     * under lock and reach widgets through the handler.
     */
    class PreviewSocket extends WebSocketClient {

        /**
         * True for websocket devices, whose binary frames start with a seek cookie and hold media
         * data. When false, each binary frame is a whole image to decode.
         */
        boolean lanMode = false;

        public PreviewSocket(URI connectUri, boolean lanMode) {
            super(connectUri);
            this.lanMode = lanMode;
        }

        /**
         * The seek bar goes to its maximum, which stands for live preview, and switchCamera sends
         * the first preview command for the current camera.
         */
        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.i(TAG, "onOpen");
            CameraView.this.backwardSpeedIndex = 0;
            CameraView.this.forwardSpeedIndex = 0;
            seekBar.setProgress(seekBar.getMax());
            CameraView.this.handler.sendEmptyMessage(MESSAGE_CONNECTED);
            CameraView.this.handler.sendEmptyMessage(MESSAGE_DISMISS_SPEED_TIP);
            switchCamera();
        }

        /**
         * The first four characters are skipped, and the rest is split into comma-separated
         * key:value pairs. Keys are matched with contains, in this order, and values go straight
         * to Integer.parseInt, so a non-numeric value throws out of this method. Example:
         * "cameraNum:2,cameraDir:F,cameraDir:B" sets cameraCount to 2 and rebuilds cameraDirs as
         * [F, B], because cameraNum clears the list first.
         */
        @Override
        public void onMessage(String command) {
            synchronized (lock) {
                String body = command.substring(4);
                Log.i(TAG, "onMessage command:" + body);
                String[] values = body.split(",");
                int mode = -1;
                int err = -1;
                for (String value : values) {
                    String[] subValues = value.split(":");
                    if (subValues[0].contains("seekmode")) {
                        mode = Integer.parseInt(subValues[1]);
                    } else if (subValues[0].contains("seekError")) {
                        err = Integer.parseInt(subValues[1]);
                    } else if (subValues[0].contains("cameraNum")) {
                        CameraView.this.cameraCount = Integer.parseInt(subValues[1]);
                        CameraView.this.cameraDirs.clear();
                        CameraView.this.handler.sendEmptyMessage(MESSAGE_CONNECTED);
                    } else if (subValues[0].contains("cameraDir")) {
                        CameraView.this.cameraDirs.add(subValues[1]);
                    } else if (subValues[0].contains("cameraWidth")) {
                        int width = Integer.parseInt(subValues[1]);
                    } else if (subValues[0].contains("cameraHeight")) {
                        int height = Integer.parseInt(subValues[1]);
                    } else if (subValues[0].contains("cameraCur")) {
                        CameraView.this.currentCamera = subValues[1];
                    } else if (subValues[0].contains("cameraComment")) {
                        int commentIndex = Integer.parseInt(subValues[1]);
                        Message msg = handler.obtainMessage(MESSAGE_COMMENT_INDEX, commentIndex, 0);
                        handler.sendMessage(msg);
                    } else if (subValues[0].contains("version")) {
                        deviceVersion = Integer.parseInt(subValues[1]);
                    }
                }
                ActivityUtil.setCameraDirs(cameraDirs);
                // A seek error is reported only when the same message carried both seekmode and
                // seekError.
                if (mode != -1 && err != -1) {
                    Message msg = handler.obtainMessage(MESSAGE_SEEK_ERROR, mode, err);
                    handler.sendMessage(msg);
                }
            }

            // ADAS and DMS messages are parsed as JSON from the same text after the four-character
            // skip. They are ignored unless they have a non-empty "f" field. Missing numeric
            // fields read as 0 through optInt.
            if (command.contains("adasinfo") || command.contains("dmsinfo")) {
                try {
                    JSONObject rootJson = new JSONObject(command.substring(4));
                    String pts = rootJson.optString("f");
                    if (null == pts || pts.length() <= 0) {
                        return;
                    }
                    JSONObject adasJson = rootJson.optJSONObject("adasinfo");
                    if (null != adasJson) {
                        AdasInfo adasInfoBean = new AdasInfo();
                        if (adasJson.optJSONObject("config") != null) {
                            JSONObject configJson = adasJson.getJSONObject("config");
                            AdasConfig configBean = new AdasConfig();
                            configBean.setX(configJson.optInt("x"));
                            configBean.setY(configJson.optInt("y"));
                            configBean.setCr(configJson.optInt("cr"));
                            adasInfoBean.setConfig(configBean);
                            Log.d(TAG, configBean + "");
                        }
                        if (adasJson.optJSONObject("ldw") != null) {
                            JSONObject ldwJson = adasJson.getJSONObject("ldw");
                            LdwInfo ldwInfoBean = new LdwInfo();
                            LaneLine leftLine = new LaneLine();
                            leftLine.setPoints(new Point[]{new Point(), new Point()});
                            ldwInfoBean.setLeftLine(leftLine);
                            LaneLine rightLine = new LaneLine();
                            rightLine.setPoints(new Point[]{new Point(), new Point()});
                            ldwInfoBean.setRightLine(rightLine);
                            ldwInfoBean.getLeftLine().setCr(ldwJson.optInt("lcr"));
                            ldwInfoBean.getRightLine().setCr(ldwJson.optInt("rcr"));
                            ldwInfoBean.setState(ldwJson.optInt("st"));
                            ldwInfoBean.getLeftLine().getPoints()[0].x = ldwJson.optInt("l0x");
                            ldwInfoBean.getLeftLine().getPoints()[0].y = ldwJson.optInt("l0y");
                            ldwInfoBean.getLeftLine().getPoints()[1].x = ldwJson.optInt("l1x");
                            ldwInfoBean.getLeftLine().getPoints()[1].y = ldwJson.optInt("l1y");
                            ldwInfoBean.getRightLine().getPoints()[0].x = ldwJson.optInt("r0x");
                            ldwInfoBean.getRightLine().getPoints()[0].y = ldwJson.optInt("r0y");
                            ldwInfoBean.getRightLine().getPoints()[1].x = ldwJson.optInt("r1x");
                            ldwInfoBean.getRightLine().getPoints()[1].y = ldwJson.optInt("r1y");
                            adasInfoBean.setLdwInfo(ldwInfoBean);
                            Log.d(TAG, ldwInfoBean + "");
                        }
                        if (adasJson.optJSONObject("fcw") != null) {
                            JSONObject fcwJson = adasJson.getJSONObject("fcw");
                            FcwInfo fcwInfoBean = new FcwInfo();
                            fcwInfoBean.setFcwStatus(fcwJson.optInt("fcws"));
                            fcwInfoBean.setObjectCount(fcwJson.optInt("fcwn"));
                            int n = fcwJson.optInt("fcwn");
                            //对象框信息
                            JSONArray carinfoJson = fcwJson.optJSONArray("carinfo");
                            // The object count is fcwn clamped to the number of carinfo entries,
                            // or 1 when there is no carinfo array. It never drops below 1, so
                            // object 0 always exists for fcwy and fcwh. Example: fcwn 3 with two
                            // entries gives 2; fcwn 0 gives 1. Entries from carinfo then overwrite
                            // object 0's y and height too.
                            int available = carinfoJson != null ? carinfoJson.length() : 1;
                            if (n > available) {
                                n = available;
                            }
                            if (n <= 0) {
                                n = 1;
                            }
                            FcwObject[] fcwObjects = new FcwObject[n];
                            for (int i = 0; i < n; i++) {
                                fcwObjects[i] = new FcwObject();
                                ObjectRect rect = new ObjectRect();
                                fcwObjects[i].setRect(rect);
                            }
                            fcwInfoBean.setObjects(fcwObjects);
                            fcwInfoBean.getObjects()[0].getRect().setY(fcwJson.optInt("fcwy"));
                            fcwInfoBean.getObjects()[0].getRect().setHeight(fcwJson.optInt("fcwh"));
                            for (int i = 0; i < n && carinfoJson != null && i < carinfoJson.length(); i++) {
                                JSONObject o = (JSONObject) carinfoJson.get(i);
                                fcwInfoBean.getObjects()[i].setDistance(o.optInt("dis"));
                                fcwInfoBean.getObjects()[i].getRect().setX(o.optInt("x"));
                                fcwInfoBean.getObjects()[i].getRect().setY(o.optInt("y"));
                                fcwInfoBean.getObjects()[i].getRect().setWidth(o.optInt("w"));
                                fcwInfoBean.getObjects()[i].getRect().setHeight(o.optInt("h"));
                            }
                            adasInfoBean.setFcwInfo(fcwInfoBean);
                            Log.d(TAG, fcwInfoBean + "");
                        }

                        Log.d(TAG, adasInfoBean + ", get Adas info: " + adasJson.toString());
                        AdasManager.getInstance(context.getApplicationContext()).update(adasInfoBean);
                    }
                    JSONObject dmsJson = rootJson.optJSONObject("dmsinfo");
                    if (null != dmsJson) {
                        JSONObject faceJson = dmsJson.optJSONObject("face");
                        // A dmsinfo without a face object leaves faceJson null; the resulting
                        // exception is caught below and printed.
                        int[] faces = new int[]{
                                faceJson.optInt("face1"),
                                faceJson.optInt("face2"),
                                faceJson.optInt("face3"),
                                faceJson.optInt("face4")};
                        if (previewView != null) {
                            // The boolean passed with the face box follows isInsideOrBackCamera.
                            if (isInsideOrBackCamera()) {
                                previewView.setFaceInfo(faces, true);
                            } else {
                                previewView.setFaceInfo(faces, false);
                            }
                        }
                    }
                } catch (JSONException exe) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Both this and onError send MESSAGE_DISCONNECTED, so the UI shows the same state however
         * the socket ended.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i(TAG, "onClose");
            CameraView.this.handler.sendEmptyMessage(MESSAGE_DISCONNECTED);
        }

        @Override
        public void onError(Exception ex) {
            Log.i(TAG, "WebSocket onError: " + ex);
            CameraView.this.handler.sendEmptyMessage(MESSAGE_DISCONNECTED);
        }

        /**
         * Websocket-device frames begin with a four-byte cookie. A frame whose cookie differs from
         * the current seekCookie belongs to an earlier command and is dropped; e.g. with cookie 7,
         * a frame starting with 6 is dropped. Other devices' frames are queued for decoding
         * instead.
         */
        @Override
        public void onMessage(ByteBuffer buffer) {
            if (lanMode) {
                synchronized (lock) {
                    int seekIndex = buffer.getInt();
                    if (seekIndex != seekCookie) {
                        Log.d(TAG, "skip this WebSocket Msg mSeekCookie = " + seekCookie + " receive seekIndex = " + seekIndex);
                        return;
                    }
                    try {
                        // The position just after the cookie is saved here and restored after the
                        // copy.
                        int position = buffer.position();
                        // The copy is sized as the whole backing array minus the four cookie
                        // bytes, so it expects the array to hold exactly this frame from index 0.
                        byte[] destBuffer = new byte[buffer.array().length - 4];
                        buffer.get(destBuffer, 0, destBuffer.length);
                        if (null != mediaPlayer && SegmentParser.isMediaData(destBuffer)) {
                            // in playback modes the front camera data has to start with 'G'
                            if (currentCamera.equals("F") && (seekMode == 3 || seekMode == 4) && destBuffer[0] != 'G') {
                                Log.w(TAG, "Skip error WebSocket message data: " + destBuffer[0] + " " + destBuffer[3]);
                            } else {
                                mediaPlayer.writeBuffer(destBuffer);
                            }
                        }
                        // Location data is forwarded whether or not the frame was written to the
                        // player.
                        if (SegmentParser.hasLocation(destBuffer)) {
                            MediaSegment s = SegmentParser.parse(destBuffer);
                            Message msg = handler.obtainMessage(MESSAGE_UPDATE_VIDEO_LOCATION, s);
                            handler.sendMessage(msg);
                        }
                        buffer.position(position);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        CameraView.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                CameraView.this.togglePlayback();
                            }
                        });
                    }
                }
            } else {
                // Decoding runs on decodeThread, off the socket thread. BitmapFactory returns null
                // for bytes it cannot decode, and a null frame then clears previewImage.
                CameraView.this.decodeThread.addTask(new WorkerTask() {

                    @Override
                    public void execute() {
                        try {
                            CameraView.this.frameBitmap = BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.array().length);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            CameraView.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    CameraView.this.togglePlayback();
                                }
                            });
                        }
                        // Removing a pending MESSAGE_SHOW_FRAME before sending keeps at most one
                        // display request queued, so the UI shows only the newest decoded frame.
                        CameraView.this.handler.removeMessages(MESSAGE_SHOW_FRAME);
                        CameraView.this.handler.sendEmptyMessage(MESSAGE_SHOW_FRAME);

                    }

                    @Override
                    public void cancel() {

                    }
                });

            }
        }

        @Override
        public void onFragment(Framedata framedata) {

        }
    }

    /**
     * Message codes for MessageHandler; they only need to be distinct from each other.
     */
    private static final int MESSAGE_SHOW_FRAME = 1000;
    private static final int MESSAGE_DVR_SDCARD_PRESENT = 1001;
    private static final int MESSAGE_DVR_SDCARD_ABSENT = 1002;
    private static final int MESSAGE_DISCONNECTED = 1003;
    private static final int MESSAGE_CONNECTED = 1004;
    private static final int MESSAGE_DISMISS_SEEK_BAR = 1005;
    private static final int MESSAGE_DISMISS_SPEED_TIP = 1006;
    private static final int MESSAGE_HIDE_CONTROL_BAR = 1007;
    private static final int MESSAGE_SEEK_ERROR = 1008;
    private static final int MESSAGE_SWITCH_SEEK_PREVIEW = 1009;
    private static final int MESSAGE_COMMENT_INDEX = 1010;
    private static final int MESSAGE_UPDATE_VIDEO_LOCATION = 1011;
    private static final int MESSAGE_PREPARE_PLAY = 1012;
    private static final int MESSAGE_UPDATE_RECORDING_POINT_AND_TIME = 1013;

    /**
     * Holds the view weakly, so delayed messages such as the 5-second hide or the 1-second timer
     * do not keep a detached view in memory. Messages that arrive after the view is collected are
     * dropped.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<CameraView> viewRef;

        public MessageHandler(CameraView view) {
            viewRef = new WeakReference<CameraView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            final CameraView view = viewRef.get();
            if (view != null) {
                view.dispatchMessage(msg);
            }
        }
    }
}
