/*
 * Shows video inside a FrameLayout that inflates its own layout and drives a GLMediaPlayer, either
 * for a recorded file or for a live stream from a device named by serial number. setIntent stores
 * the intent in a static field; startFromIntent reads it through handleIntent and then calls
 * startPlaying, which plays a file directly or, when live, sends a start command over
 * WebSocketUtil and waits for replyListener to supply the stream location. Player callbacks and
 * delayed work are turned into messages on a weakly held Handler, and dispatchMessage runs the
 * position timer, start retries, status polling, stall and session timeouts, and the push-to-talk
 * voice flow. Voice clips are recorded as AAC, uploaded with the OSS client and announced to the
 * device. stopLiving and stopLivingWithCode undo a session: they finish or discard the local
 * recording, stop the player, cancel the timers and restore the idle controls.
 */
package com.car.control.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.car.cloud.CloudCallbackAdapter;
import com.car.cloud.WebSocketUtil;
import com.car.common.map.MapTrackView;
import com.car.control.AppStorage;
import com.car.control.PermissionDeniedAction;
import com.car.control.PermissionRequestAction;
import com.car.control.cloud.CloudSession;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.monitor.VoiceRecordImage;
import com.car.control.util.ActivityUtil;
import com.car.control.util.FileCopier;
import com.car.control.util.PermissionUtil;
import com.media.tool.GLMediaPlayer;
import com.media.tool.MediaSegment;
import com.media.tool.SegmentParser;
import com.media.tool.callback.PlayerCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.carassist.control.R;

public class LiveVideoFragment extends FrameLayout implements View.OnTouchListener, VoiceRecordImage.RecordStateListener,
        TextureView.SurfaceTextureListener, MapTrackView.TrackListener, PlayerCallback, SeekBar.OnSeekBarChangeListener {
    /**
     * Message codes handled by dispatchMessage; they are distinct values so that removeMessages
     * and hasMessages can cancel or test each kind of pending work on its own.
     */
    private static final int MSG_POSITION_TIMER = 272;
    private static final int MSG_SET_DURATION = 273;
    private static final int MSG_BUFFERING_START = 274;
    private static final int MSG_BUFFERING_END = 275;
    private static final int MSG_TOAST_HIDE = 276;
    private static final int MSG_LIVING_STATUS = 277;
    private static final int MSG_LIVING_CHECK = 278;
    private static final int MSG_LIVING_SIZE_CHECK = 279;
    private static final int MSG_LIVING_VOICE_SEND = 280;
    private static final int MSG_LIVING_VOICE_VOLTIP = 281;
    private static final int MSG_LIVING_VOICE_START = 282;
    private static final int MSG_LIVING_RETRY = 283;
    private static final int MSG_BUFFER_RETRY = 284;
    private static final int MSG_REGIST_RETRY = 285;
    private static final String TAG = "Car_LiveVideoFragment";
    private static final String KEY_LIVING = "key_living";
    private static final String KEY_LIVING_SN = "key_living_sn";
    private static final String KEY_FILE_NAME = "key_file_name";
    private static final String KEY_FILE_TIME = "key_file_time";
    /**
     * Delay before MSG_LIVING_CHECK ends a live session that has run this long; it is armed on
     * each successful start reply, so each session restarts the 200 second count.
     */
    private static final int CMD_TIME_OUT = 200000; // 200s
    /**
     * Static, so an intent set on one instance is also seen by any other instance in the same
     * process until setIntent replaces it; startFromIntent does nothing while it is null.
     */
    private static Intent pendingIntent = null;
    /**
     * Created during field initialization, so the Handler is bound to the looper of the thread
     * that constructs the view; every delayed step in this class runs there through
     * dispatchMessage.
     */
    private final Handler handler = new MessageHandler(this);
    /**
     * Segments parsed from live player events by addSegment; cleared on each successful start
     * reply and on every stop.
     */
    ArrayList<MediaSegment> pendingSegments = new ArrayList<>();
    private GLMediaPlayer player;
    Toast voiceToast;
    private RelativeLayout previewContainer;
    private View mainLayout;
    private VoiceRecordImage voiceRecordButton;
    private View shareLayout;
    private View bottomBar;
    private TextView durationText;
    private TextView timeText;
    private SeekBar seekBar;
    private ImageView playButton;
    private ImageView startButton;
    private ImageView previewImage;
    private ImageView takePicButton;
    private ProgressBar bufferBar;
    private TextView tipText;
    private ProgressBar loadingBar;
    private ImageView offlineView;
    private ImageView saveButton;
    private ImageView fullscreenButton;
    private RelativeLayout volumeContainer;
    private ImageView voiceVolumeIcon;
    /**
     * Segment lookup keyed by segment id, built by onTrackLoaded; baseSegmentId is the first id of
     * that list, so currentSegment turns a play position into a key by adding whole seconds to it.
     */
    private Map<Integer, MediaSegment> segmentMap;
    private int baseSegmentId;
    private Context context;
    private TextView toastNoteView;
    private Toast noteToast;
    private int maxVolume;
    private int currentVolume;
    private MODE mode;
    private AudioManager audioManager;
    private Uri intentUri;
    private Drawable volumeIcon;
    private Drawable brightnessIcon;
    private Drawable seekForwardIcon;
    private Drawable seekBackwardIcon;
    long lastPosition;
    /**
     * Player position seen by the previous MSG_LIVING_SIZE_CHECK; reset to -1 on each successful
     * start reply so a value from an earlier session is not compared against the new stream.
     */
    long lastFileSize = 0L;
    /*================================================ livestream begin =====================================================*/
    MediaRecorder mediaRecorder;
    String endpoint;
    String bucketName;
    String objectName;
    /**
     * Passed both into the stream URL built by buildPlayUrl and to the OSS credential provider
     * used for voice uploads; buildPlayUrl masks the secret before logging the URL.
     */
    String accessKey = "YOUR_ACCESS_KEY_ID";
    String accessSecret = "YOUR_ACCESS_KEY_SECRET";
    boolean isRecordingVoice = false;
    String voiceFilePath = null;
    /**
     * Set only when a live stream reports the end of buffering; while false, a tap on the preview
     * retries the start instead of offering to stop, and the save and voice buttons stay disabled.
     */
    private boolean isLivingReady = false;
    private Point touchAnchor = new Point();
    private boolean isLiving = false;
    private String fileTitle = "";
    /**
     * Start of the recording in epoch seconds; set from the wall clock in onPrepared for live
     * streams or from the file name in parseStartTime for files, and added to segment ids by
     * offsetSegment.
     */
    private long recordStartTime = 0;
    private boolean isFullScreen = false;
    private int savedBottomMargin = 0;
    private String serialNum = null;
    /**
     * True between startRecording and either stopRecording or deleteRecordFile, which are the only
     * paths that end a recording; both check it first, so calling either when nothing is recorded
     * does nothing.
     */
    private boolean isRecording = false;
    private int retryCount = 0;
    /**
     * Camera letter held as its character code, so it can be compared with the first char of each
     * mCameraLists entry and formatted back with %c to look up mCameraDirMap; both stop methods
     * reset it to this default.
     */
    private int mCameraDir = 70; // F
    private Map<String, String> mCameraDirMap = new HashMap<>();
    /**
     * One-letter camera codes from the device's "cl" field, sorted by ActivityUtil; switchCamera
     * cycles through them in this order.
     */
    private List<String> mCameraLists = new ArrayList<>(5);
    private int bufferingState = 0;
    /**
     * Recording in progress; stopRecording moves it to lastRecordFile so a later dialog can keep
     * or delete it, while deleteRecordFile removes it at once.
     */
    private String currentRecordFile = null;
    private String lastRecordFile = null;
    /**
     * Set just before a stop whose recording must be kept for the user's choice; the stop methods
     * then call stopRecording instead of deleteRecordFile and clear the flag.
     */
    private boolean pendingStop = false;
    private final PermissionUtil permissionHelper = new PermissionUtil();
    /**
     * Seven volume meter levels indexed 0 to 6 by MSG_LIVING_VOICE_VOLTIP.
     */
    static int[] volumeIcons = new int[]{
            R.drawable.v1,
            R.drawable.v2,
            R.drawable.v3,
            R.drawable.v4,
            R.drawable.v5,
            R.drawable.v6,
            R.drawable.v7
    };
    private TextView cameraSwitchText;
    private boolean atEnd = false;
    /**
     * Registered after a successful start reply and removed on stop; later device messages that
     * carry a "cl" field refresh the camera list and the switch label.
     */
    private CloudCallbackAdapter cameraListListener = new CloudCallbackAdapter() {
        @Override
        public void onMessage(String response) {
            try {
                JSONObject json = new JSONObject(response);
                String cameralist = json.optString("cl", null);
                if (cameralist != null) {
                    Log.d(TAG, "mCameraDir = " + mCameraDir + " cameralist = " + cameralist);
                    setCameraList(cameralist);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Only logs focus changes; it is passed when focus is requested for voice recording and again
     * when that focus is abandoned.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange:focusChange = " + focusChange);
        }
    };
    private CameraPreviewView previewView;
    /**
     * Handles the device's answer to a start command sent by startLiving; a reply cancels the
     * pending 10 second MSG_LIVING_RETRY before anything else, so a timeout retry does not also
     * fire.
     */
    private final WebSocketUtil.ReplyListener replyListener = new WebSocketUtil.ReplyListener() {
        @Override
        public void onReply(int messageId, JSONObject reply, byte[] bleBuffer) {
            Log.i(TAG, "get reply, progress=" + messageId + ", count=" + retryCount);
            handler.removeMessages(MSG_LIVING_RETRY);
            if (reply != null) {
                // status stays -1 if "ret" is missing, and that is handled as a refusal. Fields
                // are read in order, so a missing "ep", "bk" or "sf" stops reading the rest; a
                // success without them is handled as a refusal too.
                int status = -1;
                try {
                    status = reply.getInt("ret");
                    endpoint = reply.getString("ep");
                    bucketName = reply.getString("bk");
                    objectName = reply.getString("sf");
                    mCameraDir = reply.optInt("camid", 0);
                    String cameralist = reply.optString("cl", null);
                    if (cameralist != null) {
                        Log.d(TAG, "mCameraDir = " + mCameraDir + " cameralist = " + cameralist);
                        setCameraList(cameralist);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Status 0 means success only if every required field was read, so a parse
                    // failure after "ret" was 0 turns it back into a refusal.
                    if (status == 0) {
                        status = -1;
                    }
                }

                // On success: play the stream, start polling status every 10 seconds, arm the
                // CMD_TIME_OUT session limit, forget segments and the stall baseline from any
                // earlier session, and listen for camera list updates. A positive status takes
                // neither branch.
                if (status == 0) {
                    if (bufferBar.getVisibility() == VISIBLE) {
                        tipText.setText(R.string.video_ok);
                        tipText.setVisibility(VISIBLE);
                    }
                    startPlayback();
                    requestStatus();
                    handler.removeMessages(MSG_LIVING_CHECK);
                    handler.sendEmptyMessageDelayed(MSG_LIVING_CHECK, CMD_TIME_OUT);
                    pendingSegments.clear();
                    lastFileSize = lastPosition = -1;
                    WebSocketUtil.getInstance().addCloudListener(cameraListListener);
                } else if (status < 0) {
                    Toast.makeText(getContext(), R.string.video_refuse, Toast.LENGTH_LONG).show();
                    finish();
                }

            } else {
                // A null reply schedules another startLiving after 2 seconds and counts 1 toward
                // the limit; from 0 this allows five null replies, and the sixth gives up and
                // stops. Timeouts in MSG_LIVING_RETRY share the same counter.
                if (retryCount < 5) {
                    handler.removeMessages(MSG_LIVING_RETRY);
                    handler.removeMessages(MSG_REGIST_RETRY);
                    handler.sendEmptyMessageDelayed(MSG_REGIST_RETRY, 2000);
                    retryCount++;
                } else {
                    Toast.makeText(getContext(), R.string.video_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    };

    public LiveVideoFragment(Context context) {
        super(context);
        initViews(context);
    }

    public LiveVideoFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LiveVideoFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Common entry point for starting from the stored intent: it re-registers this view for player
     * callbacks (the stop paths unregister it), reloads the URI, title, live flag and serial from
     * the intent, then starts playback or a live request.
     */
    private void startFromIntent(){
        if (pendingIntent == null)
            return;
        // While live, an empty device id from the preview view blocks the start.
        if(isLiving && previewView != null && "".equals(previewView.getDeviceId())) {
            return;
        }
        if(player != null ){
            player.registerCallback(this);
        }
        handleIntent(pendingIntent);
        startPlaying();
    }

    /**
     * Sends the start command for the current camera and arms MSG_LIVING_RETRY; it needs a serial
     * number from handleIntent. Each call also runs again from MSG_REGIST_RETRY, so a retry
     * repeats the control setup below.
     */
    private void startLiving() {
        if (serialNum == null) {
            Log.e(TAG, "mSerialNum is null, error...");
            return;
        }
        // Without storage permission it only requests it with code 1 and returns, so nothing is
        // sent; the start has to be triggered again after the grant.
        if(!permissionHelper.hasPermissions(context, PermissionUtil.storagePermissions)) {
            permissionHelper.requestPermissions((Activity)context, PermissionUtil.storagePermissions, 1);
            return;
        }
        if (isLiving) {
            previewImage.setVisibility(GONE);
            takePicButton.setVisibility(GONE);
            startButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            timeText.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(VISIBLE);
            saveButton.setEnabled(false);
            if(ActivityUtil.isVoiceDisabled(serialNum)){
                voiceRecordButton.setVisibility(View.GONE);
            }else{
                voiceRecordButton.setVisibility(View.VISIBLE);
            }
            voiceRecordButton.setEnabled(false);
            voiceRecordButton.setmEnable(false);
            voiceRecordButton.setClickable(false);
            voiceVolumeIcon.setImageResource(R.drawable.v1);
            bufferBar.setVisibility(VISIBLE);
            requestRecordPermission();
        }

        if (bufferBar.getVisibility() == VISIBLE) {
            tipText.setText(R.string.video_request);
            tipText.setVisibility(VISIBLE);
        }
        // Value 1 asks the device to start and names the camera by mCameraDir; the stop paths send
        // 0. If neither a reply nor a stop comes in 10 seconds, MSG_LIVING_RETRY retries.
        WebSocketUtil.getInstance().sendLivingCommand(serialNum, 1, " ", mCameraDir, replyListener);
        handler.sendEmptyMessageDelayed(MSG_LIVING_RETRY, 10000);
        Log.d(TAG, "Send start Living command to device, and wait..., count=" + retryCount + " mCameraDir = " + mCameraDir);
    }

    /**
     * Records the playing live stream to a file named livestream-<yyyyMMddHHmmss>.mp4 in the live
     * record directory; parseStartTime reads the start time back out of this same name format. A
     * second call while recording is ignored.
     */
    private void startRecording() {
        if (isRecording) {
            return;
        }
        currentRecordFile = ActivityUtil.getDirPath(AppStorage.liveRecordDir) + "/livestream-" + formatFileTime(System.currentTimeMillis()) + ".mp4";
        player.startRecord(currentRecordFile, 5, -1);
        isRecording = true;
        Log.d(TAG, "start record file: " + currentRecordFile);
    }

    /**
     * Points the player at the live URL or at the intent URI, starts it and restarts the 500 ms
     * position timer; removing the timer message first keeps only one timer loop running. The
     * caught runtime exceptions leave the view idle.
     */
    private void startPlayback() {
        if (player == null) {
            return;
        }
        try {
            if (isLiving) {
                // Any recording from a previous live attempt is deleted and the player stopped
                // before the new source is set, so a restart never appends to an old file.
                deleteRecordFile();
                stopPlayer();
                player.setDataSource(buildPlayUrl(), false);
            } else {
                // File mode needs the URI set by handleIntent; without it nothing is played, as at
                // construction time before setIntent is called.
                if (intentUri == null) {
                    return;
                }
                String url = intentUri.toString();
                playButton.setVisibility(VISIBLE);
                seekBar.setVisibility(VISIBLE);
                timeText.setVisibility(VISIBLE);
                copyToCache(url);
                parseStartTime(url);
                player.setDataSource(url, false);
            }
            player.start();
            handler.removeMessages(MSG_POSITION_TIMER);
            handler.sendEmptyMessage(MSG_POSITION_TIMER);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a recording but keeps the file, remembering it in lastRecordFile so deleteLastRecord
     * can still remove it if the user cancels a dialog.
     */
    private void stopRecording() {
        if (!isRecording) return;
        Log.d(TAG, "stop record file: " + currentRecordFile);
        lastRecordFile = currentRecordFile;
        player.stopRecord();
        isRecording = false;
        currentRecordFile = null;
    }

    /**
     * Stops the current camera, then chooses the camera after it in mCameraLists, wrapping at the
     * end, and restarts. stopLivingWithCode resets mCameraDir to the default, so the old value is
     * restored before searching; with list F,B the camera goes F to B and then back to F. If the
     * current camera is not in the list, the same camera is started again.
     */
    private void switchCamera() {
        int old = mCameraDir;
        stopLivingWithCode(old);
        mCameraDir = old;
        int camCount = mCameraLists.size();
        for (int i = 0; i < camCount; i++) {
            if (mCameraDir == mCameraLists.get(i).charAt(0)) {
                mCameraDir = mCameraLists.get((i + 1) % camCount).charAt(0);
                break;
            }
        }
        startFromIntent();
    }

    /**
     * File mode only: shows pause while playing and not at the end; otherwise it shows the play
     * icons and hides the buffering spinner and tip.
     */
    private void updatePlayButton() {
        if (isLiving) {
            return;
        }
        if (player.isPlaying() && !atEnd) {
            playButton.setImageResource(R.drawable.btn_pause);
            startButton.setVisibility(GONE);
        } else {
            playButton.setImageResource(R.drawable.btn_play);
            startButton.setVisibility(VISIBLE);
            bufferBar.setVisibility(INVISIBLE);
            tipText.setVisibility(INVISIBLE);
        }
    }

    private void startPlaying() {
        if (isLiving) {
            retryCount = 0;
            startLiving();
        } else {
            startPlayback();
        }
    }

    /**
     * Runs every 500 ms from MSG_POSITION_TIMER. In file mode it flags the end when a known
     * duration has less than 500 ms left, for example duration 60000 with position 59600, and
     * moves the time label and seek bar; in live mode the duration label shows elapsed time
     * instead.
     */
    private void updateProgress() {
        if (player == null)
            return;
        if (!isLiving) {
            int current = player.getCurrentPosition();
            int total = player.getDuration();
            if (total != 0 && (total - current) < 500) {
                atEnd = true;
            } else {
                atEnd = false;
            }
            timeText.setText(formatDuration(current));
            seekBar.setProgress(current);
            updatePlayButton();
            MediaSegment segment = currentSegment();
            if (segment != null) {
                offsetSegment(segment);
            }
        } else {
            updatePlayButton();
            durationText.setText(formatDuration(player.getCurrentPosition()));
        }
    }

    /**
     * Slides between the share and main layouts; asking for the visibility already shown returns
     * early so the animations do not replay.
     */
    private void setShareViewVisibility(int visibility) {
        if (shareLayout.getVisibility() == visibility) {
            return;
        }
        if (visibility == VISIBLE) {
            shareLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_enter));
            mainLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_exit));
            shareLayout.setVisibility(VISIBLE);
            mainLayout.setVisibility(GONE);
        } else {
            shareLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_exit));
            mainLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_enter));
            shareLayout.setVisibility(GONE);
            mainLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * The bottom margin must be saved before it is zeroed, because leaving full screen restores
     * exactly the saved value.
     */
    private void setVideoFullScreenMode(boolean fullScreen) {
        isFullScreen = fullScreen;
        MarginLayoutParams rp = (MarginLayoutParams) previewContainer.getLayoutParams();
        if (fullScreen) {
            savedBottomMargin = rp.bottomMargin;
            rp.bottomMargin = 0;
            bottomBar.setBackgroundColor(getResources().getColor(R.color.process_b));
        } else {
            rp.bottomMargin = savedBottomMargin;
            bottomBar.setBackgroundColor(0xFFFFFFFF);
        }
        previewContainer.setLayoutParams(rp);
    }

    /**
     * Asks for the record and storage permissions with request code 3; only when they are already
     * granted does it create the app's storage directories.
     */
    private void ensureStoragePermission() {
        if(!permissionHelper.hasPermissions(getContext(), PermissionUtil.recordStoragePermissions)) {
            permissionHelper.requestPermissions((Activity)getContext(), PermissionUtil.recordStoragePermissions, 3);
        }
        else {
            AppStorage.initDirs();
        }
    }

    /**
     * Stop failures are logged and swallowed, so the teardown paths that call this keep running
     * when the player is in a state that rejects stop.
     */
    private void stopPlayer() {
        try {
            if (player != null)
                player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown after a tap stops a ready live stream. That stop ran with pendingStop set, so the
     * recording already sits in lastRecordFile: OK keeps it (stopRecording then returns at once)
     * and Cancel deletes it.
     */
    private void showStopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.live_stop_save_title);
        builder.setMessage(R.string.video_view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopRecording();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteLastRecord();
            }
        });
        builder.create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Restarts the position timer before seeking so the label and bar keep updating from the new
     * position; progress is in milliseconds because MSG_SET_DURATION sets the bar's maximum to the
     * duration.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (player != null) {
            handler.removeMessages(MSG_POSITION_TIMER);
            handler.sendEmptyMessage(MSG_POSITION_TIMER);
            player.seekTo(progress);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable");
    }

    /**
     * Losing the surface ends everything: an unfinished recording is deleted, the player stopped
     * and unhooked, and any live session stopped.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.i(TAG, "onSurfaceTextureDestroyed");
        if (player != null) {
            deleteRecordFile();
            stopPlayer();
            player.unregisterCallback(this);
        }
        stopLiving();
        // Returning false tells TextureView that the SurfaceTexture is not released here but by
        // its owner.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged to width = " + width + " height = " + height);
    }

    /**
     * A new frame proves the stream is flowing, so it cancels the buffer-failure timeout and any
     * delayed spinner and hides a spinner already shown.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        handler.removeMessages(MSG_BUFFER_RETRY);
        handler.removeMessages(MSG_BUFFERING_START);
        if (bufferBar.getVisibility() == VISIBLE) {
            bufferBar.setVisibility(INVISIBLE);
            tipText.setVisibility(INVISIBLE);
        }
    }


    /**
     * Tracks one drag per gesture: ACTION_DOWN records the anchor and clears the mode, the first
     * move past 20 dp picks the mode, and each later move applies one fixed step and moves the
     * anchor. A touch that ends without a mode counts as a tap. Always returns true so the
     * container keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchAnchor.x = x;
                touchAnchor.y = y;
                mode = MODE.NUL;

                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = x - touchAnchor.x;
                int deltaY = y - touchAnchor.y;
                // Horizontal movement is checked first and wins; otherwise a vertical drag
                // starting in the left half of the view controls brightness and one in the right
                // half controls volume.
                if (mode == MODE.NUL) {
                    if (Math.abs(deltaX) > dpToPx(20)) {
                        mode = MODE.SEEK;
                        break;
                    }
                    if (Math.abs(deltaY) > dpToPx(20)) {
                        if (touchAnchor.x < v.getWidth() / 2) {
                            mode = MODE.BRIGHTNESS;
                        } else {
                            mode = MODE.VOLUMN;
                        }
                    }
                } else if (Math.abs(deltaX) > 0 || Math.abs(deltaY) > 0) {
                    if (mode == MODE.BRIGHTNESS) {
                        // brightness gestures only move the anchor
                    } else if (mode == MODE.VOLUMN) {
                        // Volume is kept at 100 times the stream index so small steps add up: with
                        // a stream maximum of 15, maxVolume is 1500 and a step is 33, so 1000 goes
                        // to 1033 on an upward move and the stream is set to 10. Moving the finger
                        // down lowers it.
                        int shift = maxVolume / 45;
                        currentVolume = currentVolume + (deltaY >= 0 ? -shift : shift);
                        if (currentVolume > maxVolume) {
                            currentVolume = maxVolume;
                        } else if (currentVolume < 0) {
                            currentVolume = 0;
                        }
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume / 100, 0);
                        showToast(volumeIcon, String.valueOf(currentVolume / 100));
                    } else if (!isLiving) {
                        // Each move event seeks by one hundredth of the bar's maximum, for example
                        // 6000 ms on a 600000 ms video; a result below one step snaps to 0 and one
                        // past the end is clamped to the maximum. Live streams skip seeking.
                        int progress = seekBar.getProgress();
                        int s = seekBar.getMax() / 100;
                        progress = progress + (deltaX > 0 ? s : -s);
                        if (progress > seekBar.getMax()) {
                            progress = seekBar.getMax();
                        } else if (progress < s) {
                            progress = 0;
                        }
                        if (player != null)
                            player.seekTo(progress);
                        seekBar.setProgress(progress);
                        if (deltaX > 0) {
                            showToast(seekForwardIcon, formatDuration(progress));
                        } else {
                            showToast(seekBackwardIcon, formatDuration(progress));
                        }
                    }
                    // The anchor follows the finger, so each event's delta is measured from the
                    // previous event, not from where the touch began.
                    touchAnchor.x = x;
                    touchAnchor.y = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap with no drag is passed to togglePlayOrControls.
                if (mode == MODE.NUL) {
                    togglePlayOrControls();
                }
                break;
        }
        return true;
    }

    public void setCameraPreviewView(CameraPreviewView view) {
        previewView = view;
    }

    /**
     * Also reads the live flag so the controls can be set up before handleIntent runs. A file
     * (not live) intent starts playing at once; a live one waits for the start button.
     */
    public void setIntent(Intent intent) {
        pendingIntent = intent;
        if (intent != null) {
            isLiving = intent.getBooleanExtra(KEY_LIVING, false);
            if (!isLiving)
                startFromIntent();
        }
    }

    private void copyToCache(String url) {
        if (!url.endsWith(".mp4") || url.startsWith("http://"))
            return;
        new Thread() {
            public void run() {
                FileCopier.copy(MediaSegment.fromPath(url), false, true, false);
            }
        }.start();
    }

    /**
     * Reads the 14 characters that follow "/livestream-" (12 characters) as yyyyMMddHHmmss, the
     * pattern startRecording writes, and keeps the time in epoch seconds minus 2; other names, or
     * a name that fails to parse, leave it at 0.
     */
    private void parseStartTime(String url) {
        recordStartTime = 0;
        if(url.contains("/livestream-")) {
            url = url.substring(url.lastIndexOf("/livestream-") + 12, url.lastIndexOf("/livestream-") + 26);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d;
            try {
                d = sdf.parse(url);
                recordStartTime = d.getTime() / 1000 - 2;
                Log.d(TAG, "Current File startTime:" + recordStartTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private String buildPlayUrl() {
        String url = "url://";
        if (objectName.contains("rtmp://")) {
            url = objectName;
        } else if (!endpoint.isEmpty() && !bucketName.isEmpty() && !objectName.isEmpty()) {
            CloudSession.ensureSession();
            url = "url:////ep=" + endpoint;
            url += "//bk=" + bucketName;
            url += "//file=" + objectName;
            url += "//id=" + accessKey;
            url += "//secret=" + accessSecret;
        }
        Log.i(TAG, "MediaPlayer url = " + url.replace(accessSecret, "***"));
        return url;
    }

    /**
     * Stops the current recording and deletes its file, used whenever a recording should not be
     * kept; lastRecordFile is left alone.
     */
    private void deleteRecordFile() {
        if (!isRecording)
            return;
        Log.d(TAG, "delete record file: " + currentRecordFile);
        player.stopRecord();
        File recordFile = new File(currentRecordFile);
        if (recordFile.exists()) {
            boolean result = recordFile.delete();
            Log.d(TAG, "cancelLivingRecord: recordFile.delete()=" + result);
        }
        isRecording = false;
        currentRecordFile = null;
    }

    /**
     * Outside full screen a tap plays or pauses a file, or stops a ready live stream and asks
     * whether to keep its recording; a live stream that is not ready yet is started again instead.
     * In full screen the tap only toggles the bottom bar.
     */
    private void togglePlayOrControls() {
        if (!isFullScreen) {
            if (!isLiving) {
                togglePlayPause();
            } else {
                if (isLivingReady) {
                    pendingStop = true;
                    stopLiving();
                    showStopDialog();
                } else {
                    startFromIntent();
                }
            }
        } else {
            if (bottomBar.getVisibility() == VISIBLE) {
                hideBottomBar();
            } else {
                showBottomBar();
            }
        }
    }

    /**
     * While playing at the end, it rewinds to 0 and restarts the position timer instead of
     * pausing, so the button acts as replay; when paused it resumes.
     */
    private void togglePlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                if (atEnd) {
                    player.seekTo(0);
                    atEnd = false;

                    handler.removeMessages(MSG_POSITION_TIMER);
                    handler.sendEmptyMessage(MSG_POSITION_TIMER);
                } else {
                    player.pause();
                }
            } else {
                player.start();
            }
            updatePlayButton();
        }
    }


    /**
     * Maps the play position to a segment key by whole seconds: with base id 1000 and position
     * 12500 ms the key is 1012. Returns null until onTrackLoaded has run.
     */
    private MediaSegment currentSegment() {
        if (segmentMap == null)
            return null;
        int seconds = player.getCurrentPosition() / 1000;
        return segmentMap.get(seconds + baseSegmentId);
    }

    /**
     * Records stereo AAC in an ADTS stream at 48 kHz and 128 kbps to the given path. Audio focus
     * is requested only after the recorder starts, and onRecordState abandons it when the button
     * is released.
     */
    private void startVoiceRecord(String voiceFilePath) {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(2);
        mediaRecorder.setAudioSamplingRate(48000);
        mediaRecorder.setAudioEncodingBitRate(128000);
        mediaRecorder.setOutputFile(voiceFilePath);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // A recorder that did not start is not stopped when the button is released.
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Only stops any live session; the view itself stays in place.
     */
    private void finish() {
        Log.d(TAG, "finish: ");
        stopLiving();
    }

    /**
     * Asks for the microphone group through AndPermission; nothing happens on grant, and when the
     * denial is permanent a dialog points the user to settings.
     */
    private void requestRecordPermission() {
        com.yanzhenjie.permission.AndPermission.with(getContext())
                .permission(com.yanzhenjie.permission.Permission.Group.MICROPHONE)
                .rationale(new PermissionRequestAction())
                .onGranted(list -> {})
                .onDenied(list -> {
                    // The request permission is rejected.
                    if (com.yanzhenjie.permission.AndPermission.hasAlwaysDeniedPermission(getContext(), list)) {
                        new PermissionDeniedAction(getContext()).showSettingDialog(list);
                    }
                })
                .start();
    }

    /**
     * Deletes the recording kept by the last stopRecording; the name is cleared only when the file
     * existed.
     */
    private void deleteLastRecord() {
        if (lastRecordFile == null)
            return;
        File recordFile = new File(lastRecordFile);
        if (recordFile.exists()) {
            boolean result = recordFile.delete();
            Log.d(TAG, "removeRecord: recordFile.delete()=" + result);
            lastRecordFile = null;
        }
    }

    /**
     * Sets the preview view's WAN full mode and shows the small-screen icon; exitFullScreen does
     * the opposite.
     */
    public void enterFullScreen() {
        Log.d(TAG, "fullScreen: ");
        previewView.setWANFullMode(true);
        fullscreenButton.setImageResource(R.drawable.small_screen_black);
    }

    /**
     * Also cancels a pending auto-hide so it cannot act on a bar shown again later.
     */
    public void hideBottomBar() {
        bottomBar.setVisibility(INVISIBLE);
        handler.removeMessages(MSG_TOAST_HIDE);
    }

    /**
     * Final teardown: deletes an unfinished recording, stops and drops the player and the segment
     * map, then stops any live session. With the player null, later calls skip every player step.
     */
    public void release() {
        if (player != null) {
            deleteRecordFile();
            stopPlayer();
            player.unregisterCallback(this);
            player = null;
            segmentMap = null;
        }
        stopLiving();
    }

    /**
     * Polls the device's live status every 10 seconds; MSG_LIVING_STATUS calls back into this
     * method, so the loop runs until a stop removes that message.
     */
    void requestStatus() {
        WebSocketUtil.getInstance().requestLivingStatus(serialNum, null);
        handler.sendEmptyMessageDelayed(MSG_LIVING_STATUS, 10000);
    }

    /**
     * In full screen the bar hides itself again 6 seconds after being shown; bringToFront keeps it
     * above the video.
     */
    public void showBottomBar() {
        if (isFullScreen) {
            handler.removeMessages(MSG_TOAST_HIDE);
            handler.sendEmptyMessageDelayed(MSG_TOAST_HIDE, 6000);
        }
        bottomBar.bringToFront();
        bottomBar.setVisibility(VISIBLE);
    }

    /**
     * Same teardown as stopLiving, used by switchCamera, except that mCameraDir is reset at the
     * start and the stop command is sent 2 seconds later and names the given code; the caller
     * restores mCameraDir right after this returns.
     */
    public void stopLivingWithCode(int code) {
        Log.d(TAG, "stopLiving: --start--");
        mCameraDir = 70;
        cameraSwitchText.setVisibility(GONE);
        isLivingReady = false;
        // With pendingStop set the recording is kept for the user's choice; otherwise it is
        // deleted.
        if (player != null) {
            if (pendingStop) {
                pendingStop = false;
                stopRecording();
            } else {
                deleteRecordFile();
            }

            stopPlayer();

            player.unregisterCallback(this);
            if (handler.hasMessages(MSG_BUFFERING_START)) {
                handler.removeMessages(MSG_BUFFERING_START);
                Log.d(TAG, "stopLiving: remove MSG_BUFFERING_START");
            }
            segmentMap = null;

        }
        // The delayed stop runs on the handler even if a new start is sent in the meantime.
        if (isLiving){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebSocketUtil.getInstance().sendLivingCommand(serialNum, 0, " ",code, null);
                }
            }, 2000);
        }

        handler.removeMessages(MSG_LIVING_STATUS);
        handler.removeMessages(MSG_LIVING_CHECK);
        handler.removeMessages(MSG_LIVING_SIZE_CHECK);

        pendingSegments.clear();
        Log.d(TAG, "Send stop Living command to device");
        saveButton.setEnabled(false);
        voiceRecordButton.setEnabled(false);
        voiceRecordButton.setmEnable(false);
        voiceRecordButton.setClickable(false);
        bufferBar.setVisibility(INVISIBLE);
        tipText.setVisibility(INVISIBLE);
        // Unhooking both listeners and clearing every retry message means a late reply or timer
        // cannot restart or stop a session after this point.
        WebSocketUtil.getInstance().removeReplyListener(replyListener);
        WebSocketUtil.getInstance().removeCloudListener(cameraListListener);
        handler.removeMessages(MSG_LIVING_RETRY);
        handler.removeMessages(MSG_BUFFER_RETRY);
        handler.removeMessages(MSG_REGIST_RETRY);
        startButton.setVisibility(VISIBLE);
        previewImage.setVisibility(VISIBLE);
        takePicButton.setVisibility(VISIBLE);
    }

    /**
     * Ends a live session: keeps or deletes the recording according to pendingStop, stops the
     * player and unhooks callbacks, tells the device, cancels status, timeout, stall and retry
     * timers, drops pending segments and restores the idle controls. It is safe to call when
     * nothing is live, and several paths call it twice in a row.
     */
    public void stopLiving() {
        Log.d(TAG, "stopLiving: --start--");
        cameraSwitchText.setVisibility(GONE);
        isLivingReady = false;
        if (player != null) {
            if (pendingStop) {
                pendingStop = false;
                stopRecording();
            } else {
                deleteRecordFile();
            }

            stopPlayer();

            player.unregisterCallback(this);
            if (handler.hasMessages(MSG_BUFFERING_START)) {
                handler.removeMessages(MSG_BUFFERING_START);
                Log.d(TAG, "stopLiving: remove MSG_BUFFERING_START");
            }
            segmentMap = null;

        }
        // Here the stop command goes out at once and names the camera being stopped.
        if (isLiving)
            WebSocketUtil.getInstance().sendLivingCommand(serialNum, 0, " ",mCameraDir, null);
        mCameraDir = 70;

        handler.removeMessages(MSG_LIVING_STATUS);
        handler.removeMessages(MSG_LIVING_CHECK);
        handler.removeMessages(MSG_LIVING_SIZE_CHECK);

        pendingSegments.clear();
        Log.d(TAG, "Send stop Living command to device");
        saveButton.setEnabled(false);
        voiceRecordButton.setEnabled(false);
        voiceRecordButton.setmEnable(false);
        voiceRecordButton.setClickable(false);
        bufferBar.setVisibility(INVISIBLE);
        tipText.setVisibility(INVISIBLE);
        WebSocketUtil.getInstance().removeReplyListener(replyListener);
        WebSocketUtil.getInstance().removeCloudListener(cameraListListener);
        handler.removeMessages(MSG_LIVING_RETRY);
        handler.removeMessages(MSG_BUFFER_RETRY);
        handler.removeMessages(MSG_REGIST_RETRY);
        startButton.setVisibility(VISIBLE);
        previewImage.setVisibility(VISIBLE);
        takePicButton.setVisibility(VISIBLE);
    }

    /**
     * Gives the 14 digit time stamp used in recording and voice file names, in the device's time
     * zone.
     */
    private String formatFileTime(long time) {
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US); //定义格式，不显示毫秒
        return simpleDate.format(new Date(time));
    }

    /**
     * Splits the string into one-letter codes, sorts them, and shows the switch label only when
     * more than one camera exists; the label names the current camera, for example mCameraDir 70
     * formats as "F" and maps to the front camera text.
     */
    protected void setCameraList(String cameraList) {
        mCameraLists.clear();
        for (int i = 0; i < cameraList.length(); i++) {
            mCameraLists.add(cameraList.substring(i, i + 1));
        }
        ActivityUtil.sortCameraList(mCameraLists);
        Log.d(TAG, "mCameraLists.size() = " + mCameraLists.size());
        if (mCameraLists.size() > 1) {
            cameraSwitchText.setText(mCameraDirMap.get(String.format("%c", mCameraDir)));
            cameraSwitchText.setVisibility(VISIBLE);
        } else {
            cameraSwitchText.setVisibility(GONE);
        }
    }

    /**
     * Runs from each constructor: inflates the layout, maps camera letters to labels, finds the
     * views and wires their listeners, reads the volume range and sets up the toasts. At this
     * point no intent has been handled, so startPlayback returns without a URI and the start
     * button is left visible.
     */
    private void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
            inflater.inflate(R.layout.fragment_live_video, this);
        // Keys are the one-letter codes that the device sends in "cl" and that mCameraDir holds as
        // a char.
        mCameraDirMap.put("F", context.getString(R.string.camera_front));
        mCameraDirMap.put("B", context.getString(R.string.camera_back));
        mCameraDirMap.put("L", context.getString(R.string.camera_left));
        mCameraDirMap.put("R", context.getString(R.string.camera_right));
        mCameraDirMap.put("I", context.getString(R.string.camera_inside));

        volumeContainer = findViewById(R.id.volume_container);
        volumeContainer.setVisibility(INVISIBLE);

        loadingBar = findViewById(R.id.pbLogin);
        bufferBar = (ProgressBar) findViewById(R.id.progressBar1);
        bufferBar.setVisibility(INVISIBLE);
        tipText = (TextView) findViewById(R.id.tip_prompt);
        tipText.setVisibility(INVISIBLE);

        mainLayout = findViewById(R.id.video_main_layout);
        shareLayout = findViewById(R.id.video_share_layout);
        bottomBar = findViewById(R.id.video_bar_bottom);
        durationText = (TextView) findViewById(R.id.video_duration);
        timeText = (TextView) findViewById(R.id.video_time);
        seekBar = (SeekBar) findViewById(R.id.player_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        playButton = (ImageView) findViewById(R.id.video_play);

        // The play button only toggles file playback; in full screen any press also pushes back
        // the bar's auto-hide by 6 seconds.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLiving) {
                    togglePlayPause();
                }
                if (isFullScreen) {
                    handler.removeMessages(MSG_TOAST_HIDE);
                    handler.sendEmptyMessageDelayed(MSG_TOAST_HIDE, 6000);
                }
            }
        });

        startButton = (ImageView) findViewById(R.id.video_activity_start);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starting needs both storage and record audio permission; if either is missing it
                // only asks for them and the user taps again.
                if (!permissionHelper.hasPermissions(getContext(), PermissionUtil.storagePermissions)
                        || !permissionHelper.hasPermissions(getContext(), PermissionUtil.recordAudioPermission)) {
                    ensureStoragePermission();
                    return;
                }

                if (!isLiving) {
                    togglePlayPause();
                } else {
                    startFromIntent();
                }

            }
        });
        startButton.setVisibility(INVISIBLE);

        previewImage = (ImageView) findViewById(R.id.ivPreviewImage);
        previewImage.setVisibility(VISIBLE);

        takePicButton = (ImageView) findViewById(R.id.ivTakePic);

        takePicButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Taking a picture needs storage permission and a preview view set through
                // setCameraPreviewView.
                if(!permissionHelper.hasPermissions(context, PermissionUtil.storagePermissions)) {
                    permissionHelper.requestPermissions((Activity)context, PermissionUtil.storagePermissions, 1);
                }
                else {
                    if(previewView != null)
                        previewView.takePicture();
                }
            }
        });

        saveButton = (ImageView) findViewById(R.id.video_save);
        // Asks for confirmation, then keeps the recording and stops the live session; the button
        // is enabled only once the live stream has finished buffering.
        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.video_save);
                builder.setMessage(R.string.video_view);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopRecording();
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();

            }
        });
        voiceRecordButton = findViewById(R.id.video_voice);

        voiceRecordButton.setVoiceRecordState(this);
        voiceVolumeIcon = findViewById(R.id.voice_vol);
        // The texture view in the layout is itself the GLMediaPlayer, so playback controls and
        // this field refer to the same view.
        player = findViewById(R.id.video_textureview);

        previewContainer = findViewById(R.id.video_preview_container);
        previewContainer.setOnTouchListener(this);
        fullscreenButton = findViewById(R.id.video_activity_fullscreen);
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeMessages(MSG_TOAST_HIDE);
                // The choice follows the current orientation, not a stored flag: portrait enters
                // full mode and landscape leaves it.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    enterFullScreen();
                } else {
                    exitFullScreen();
                }
            }
        });

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullscreenButton.setImageResource(R.drawable.fullscreen_black);
        } else {
            fullscreenButton.setImageResource(R.drawable.small_screen_black);
        }

        if (inflater != null)
            toastNoteView = (TextView) inflater.inflate(R.layout.toast_note, (ViewGroup) player.getParent(), false);
        brightnessIcon = getResources().getDrawable(R.drawable.icon_toast_brightness);
        volumeIcon = getResources().getDrawable(R.drawable.icon_toast_volume);
        seekBackwardIcon = getResources().getDrawable(R.drawable.icon_toast_seekbackward);
        seekForwardIcon = getResources().getDrawable(R.drawable.icon_toast_seekforward);


        // All four toast icons share the brightness icon's bounds, so they appear at one size.
        brightnessIcon.setBounds(0, 0, brightnessIcon.getIntrinsicWidth(), brightnessIcon.getIntrinsicHeight());
        volumeIcon.setBounds(0, 0, brightnessIcon.getIntrinsicWidth(), brightnessIcon.getIntrinsicHeight());
        seekBackwardIcon.setBounds(0, 0, brightnessIcon.getIntrinsicWidth(), brightnessIcon.getIntrinsicHeight());
        seekForwardIcon.setBounds(0, 0, brightnessIcon.getIntrinsicWidth(), brightnessIcon.getIntrinsicHeight());

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Stored times 100 so the volume gesture can move in fractions of a stream step.
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100;
        }

        cameraSwitchText = (TextView) findViewById(R.id.switch_camera);
        cameraSwitchText.setVisibility(GONE);
        cameraSwitchText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        if (isLiving) {
            startButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            timeText.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(VISIBLE);
            saveButton.setEnabled(false);
            voiceRecordButton.setEnabled(false);
            voiceRecordButton.setmEnable(false);
            voiceRecordButton.setClickable(false);
            voiceVolumeIcon.setImageResource(R.drawable.v1);
            bufferBar.setVisibility(VISIBLE);
            requestRecordPermission();
        }

        // The controls start in the live layout: file controls hidden, save and voice buttons
        // present but disabled until a stream is ready.
        playButton.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(VISIBLE);
        saveButton.setEnabled(false);
        if(ActivityUtil.isVoiceDisabled(serialNum)){
            voiceRecordButton.setVisibility(View.GONE);
        }else{
            voiceRecordButton.setVisibility(View.VISIBLE);
        }
        voiceRecordButton.setEnabled(false);
        voiceRecordButton.setmEnable(false);
        voiceRecordButton.setClickable(false);
        voiceVolumeIcon.setImageResource(R.drawable.v1);

        if (isLiving) {
            retryCount = 0;
            startLiving();
        } else {
            startPlayback();
        }

        if (intentUri != null && intentUri.toString().startsWith("http")) {
            handler.post(new Runnable() {
                public void run() {
                    bufferBar.setVisibility(VISIBLE);
                    tipText.setText(R.string.wait_for_buffer);
                    tipText.setVisibility(VISIBLE);
                }
            });
        }

        // One reused toast at the top of the screen carries every voice status message, so a new
        // message replaces the previous one.
        voiceToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
        voiceToast.setDuration(Toast.LENGTH_SHORT);
        voiceToast.setGravity(Gravity.TOP, 0, 100);
        updatePlayButton();
        startButton.setVisibility(VISIBLE);

        offlineView = (ImageView) findViewById(R.id.ivOffline);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and shows hours only when there are any:
     * 3725000 gives "1:02:05" and 65000 gives "01:05".
     */
    private String formatDuration(long duration) {
        int i = (int) duration / 1000;
        int second = i % 60;
        int minute = i / 60 % 60;
        int hour = i / 3600;

        if (hour > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
        }
    }

    /**
     * The duration goes through the handler so the seek bar and label are set on the view's
     * thread; removing an older pending message keeps only the newest value. Live streams start
     * recording here and take the current time as their start.
     */
    @Override
    public void onPrepared() {
        int duration = player.getDuration();
        Message msg = handler.obtainMessage(MSG_SET_DURATION, duration, 0);
        handler.removeMessages(MSG_SET_DURATION);
        handler.sendMessage(msg);
        if (isLiving) {
            startRecording();
            recordStartTime = new Date().getTime() / 1000;
        }
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onStopped() {

    }

    private void offsetSegment(final MediaSegment segment) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaSegment seg = new MediaSegment(segment);
                seg.id += recordStartTime;
            }
        });
    }

    public void onLiveStalled() {
    }

    public void onMapReady() {
    }

    public void onTrackPlayStart() {

    }

    public void onTrackPlayEnd() {

    }

    /**
     * Push-to-talk from the voice button. Status 2 checks microphone permission, ignores a second
     * press while recording, mutes the player and starts recording after a 500 ms hold; statuses 5
     * and 6 unmute, cancel a start still waiting, stop the recorder and pass the file on with the
     * status.
     */
    @Override
    public void onRecordState(int status) {

        Log.d(TAG, "onRecordState: " + status);
        if (status == 2) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                requestRecordPermission();
                voiceRecordButton.resetState();
                return;
            } else if (isRecordingVoice) {
                return;
            }
            // If the button is released within 500 ms the start message is removed below and
            // nothing is recorded.
            handler.sendEmptyMessageDelayed(MSG_LIVING_VOICE_START, 500);

            if (player != null) {
                player.mute(true);
            }

        } else if (status == 5 || status == 6) {
            if (player != null) {
                player.mute(false);
            }
            // A release before the hold completed only cancels the start; isRecordingVoice is
            // still false, so it returns without sending.
            if (handler.hasMessages(MSG_LIVING_VOICE_START))
                handler.removeMessages(MSG_LIVING_VOICE_START);
            if (!isRecordingVoice) {
                return;
            }
            isRecordingVoice = false;
            if (mediaRecorder != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // The status travels with the path so MSG_LIVING_VOICE_SEND can delete the clip for
            // status 6 instead of uploading it.
            Message msg = new Message();
            msg.what = MSG_LIVING_VOICE_SEND;
            msg.arg1 = status;
            msg.obj = voiceFilePath;
            handler.sendMessage(msg);
            volumeContainer.setVisibility(INVISIBLE);
            handler.removeMessages(MSG_LIVING_VOICE_VOLTIP);
        }
    }

    /**
     * Buffering shows the spinner only after 5 seconds, and only if neither buffering end nor a
     * new frame cancels it first; the percentage rides in arg1.
     */
    @Override
    public void onStateChanged(boolean isBuffering, int percentage) {
        if (isBuffering) {
            Message msg = new Message();
            msg.what = MSG_BUFFERING_START;
            msg.arg1 = percentage;
            handler.sendMessageDelayed(msg, 5000);
        } else {
            handler.removeMessages(MSG_BUFFERING_START);
            handler.sendEmptyMessage(MSG_BUFFERING_END);
        }
    }

    /**
     * Only events of type 20 while live are used; their byte payload is parsed into a segment.
     */
    @Override
    public void onEvent(int type, int reserved1, int reserved2, Object data) {
        if (type != 20 || !isLiving) {
            return;
        }

        byte[] liveData = (byte[]) data;
        if (liveData == null)
            return;
        MediaSegment segment = SegmentParser.parse(liveData);
        addSegment(segment);
    }

    /**
     * Returns -1 for an invalid segment and keeps nothing; otherwise the segment joins
     * pendingSegments and 0 is returned.
     */
    public int addSegment(MediaSegment seg) {
        if (!seg.isValid()) {
            return -1;
        }
        offsetSegment(seg);
        pendingSegments.add(seg);
        return 0;
    }

    @Override
    public void onTrackLoadStart() {
    }

    /**
     * Replaces any earlier map; an empty or null list leaves the old one in place.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public void onTrackLoaded(List<MediaSegment> data) {
        if (data == null || data.size() <= 0)
            return;
        segmentMap = new HashMap<>();
        baseSegmentId = data.get(0).id;
        for (MediaSegment segment : data) {
            segmentMap.put(segment.id, segment);
        }
    }

    public void exitFullScreen() {
        Log.d(TAG, "exitFullScreen: ");
        previewView.setWANFullMode(false);
        fullscreenButton.setImageResource(R.drawable.fullscreen_black);
    }

    /**
     * Loads what startPlaying needs from the intent. A missing data URI stops any live session and
     * returns. For file URIs the title comes from the file name, or from its modification time;
     * for other URIs it comes from the name extra, the time extra, or the raw name in that order.
     */
    private void handleIntent(Intent intent) {
        intentUri = intent.getData();
        Log.i(TAG, "handleIntent: mIntentUri = " + intentUri);
        if (intentUri == null) {
            finish();
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        if (intentUri.getScheme() != null && intentUri.getScheme().compareTo("file") == 0) {
            String path = intentUri.toString().replace("file://", "");
            File file = new File(path);
            fileTitle = ActivityUtil.fileNameToTitle(file.getName());
            if (fileTitle == null) {
                fileTitle = format.format(new Date(file.lastModified()));
            }
        } else {
            String name = intent.getStringExtra(KEY_FILE_NAME);
            if (name != null) {
                fileTitle = ActivityUtil.fileNameToTitle(name);
            }
            if (fileTitle == null) {
                if (intent.getLongExtra(KEY_FILE_TIME, 0) > 0) {
                    fileTitle = format.format(new Date(intent.getLongExtra(KEY_FILE_TIME, 0)));
                } else if (name != null) {
                    fileTitle = name;
                }
            }
            String gpsUrlPath = null;
            // The related .gps path swaps a .ts or .mp4 extension and sits under /~cache/; here it
            // is only logged.
            if (name != null) {
                if (name.endsWith(".ts")) {
                    name = name.replace(".ts", ".gps");
                } else if (name.endsWith(".mp4")) {
                    name = name.replace(".mp4", ".gps");
                }
                gpsUrlPath = "/~cache/" + name;
                Log.i(TAG, "gps url path = " + gpsUrlPath);
            }

            // The live flag and serial number are read only for non-file URIs, so a file URI keeps
            // the values from an earlier intent.
            isLiving = intent.getBooleanExtra(KEY_LIVING, false);
            serialNum = intent.getStringExtra(KEY_LIVING_SN);
        }
    }

    /**
     * When online, the offline icon or loading spinner is cleared and the start button returns;
     * when offline the start button is hidden and connect mode 2 shows the offline icon while
     * other modes show the spinner.
     */
    public void updateOfflineState(boolean state) {
        if (state) {
            if (offlineView.getVisibility() == VISIBLE || loadingBar.getVisibility() == VISIBLE) {
                offlineView.setVisibility(GONE);
                loadingBar.setVisibility(GONE);
                startButton.setVisibility(VISIBLE);
                bufferBar.setVisibility(INVISIBLE);
            }
        } else {
            startButton.setVisibility(GONE);
            if (WebSocketUtil.getConnectMode() != 2) {
                loadingBar.setVisibility(VISIBLE);
                offlineView.setVisibility(GONE);
            } else {
                loadingBar.setVisibility(GONE);
                offlineView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Builds the gesture toast once and reuses it, changing only the icon and text on each call.
     */
    private void showToast(Drawable icon, String text) {
        if (noteToast == null) {
            noteToast = new Toast(getContext());
            noteToast.setView(toastNoteView);
            noteToast.setDuration(Toast.LENGTH_SHORT);
            noteToast.setGravity(Gravity.CENTER, 0, 0);
        }

        toastNoteView.setCompoundDrawables(icon, null, null, null);
        toastNoteView.setText(text);
        noteToast.show();
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 20 dp gives 40.5 and becomes 40.
     */
    private int dpToPx(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Runs on the handler's thread for every message; several cases reschedule themselves, and
     * those loops end only when a stop removes their messages.
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            // Self-repeating every 500 ms; starters remove the message first so only one loop
            // exists.
            case MSG_POSITION_TIMER:
                updateProgress();
                handler.sendEmptyMessageDelayed(MSG_POSITION_TIMER, 500);
                break;
            case MSG_SET_DURATION:
                seekBar.setMax(msg.arg1);
                durationText.setText(formatDuration(msg.arg1));
                break;
            case MSG_TOAST_HIDE:
                hideBottomBar();
                break;
            case MSG_BUFFERING_START:
                Log.d(TAG, "handleMessage: MSG_BUFFERING_START");
                // For http sources the spinner is shown while buffering; for live streams it shows
                // the percentage and, before the first successful buffer, arms a 15 second failure
                // timeout once.
                if (intentUri.toString().startsWith("http")) {
                    if (player != null && bufferingState != 1) {
                        bufferBar.setVisibility(VISIBLE);
                        tipText.setVisibility(VISIBLE);
                    }
                } else if (isLiving) {
                    int percentage = msg.arg1;
                    bufferBar.setVisibility(VISIBLE);
                    tipText.setText(getResources().getString(R.string.video_buffering) + " " + percentage + "%");
                    tipText.setVisibility(VISIBLE);
                    if (!isLivingReady && !handler.hasMessages(MSG_BUFFER_RETRY)) {
                        handler.sendEmptyMessageDelayed(MSG_BUFFER_RETRY, 15000);
                    }
                }
                break;
            // End of buffering on a live stream marks it ready, enables save and voice, starts the
            // stall check every 15 seconds and cancels the buffer failure timeout.
            case MSG_BUFFERING_END:
                if (intentUri.toString().startsWith("http")) {
                    bufferBar.setVisibility(INVISIBLE);
                    tipText.setVisibility(INVISIBLE);
                } else if (isLiving) {
                    isLivingReady = true;
                    bufferBar.setVisibility(INVISIBLE);
                    tipText.setVisibility(INVISIBLE);
                    saveButton.setEnabled(true);
                    voiceRecordButton.setEnabled(true);
                    voiceRecordButton.setmEnable(true);
                    voiceRecordButton.setClickable(true);
                    handler.removeMessages(MSG_LIVING_SIZE_CHECK);
                    handler.sendEmptyMessageDelayed(MSG_LIVING_SIZE_CHECK, 15000);
                    handler.removeMessages(MSG_BUFFER_RETRY);
                }
                break;
            case MSG_LIVING_STATUS:
                requestStatus();
                break;
            // The session reached CMD_TIME_OUT. The dialog is built first, but stopLiving runs
            // right away with pendingStop set, so the recording is already kept when the user
            // answers: OK leaves it and Cancel deletes it.
            case MSG_LIVING_CHECK:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.live_timeout);
                builder.setMessage(R.string.video_view);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopRecording();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteLastRecord();
                    }
                });
                builder.create().show();
                pendingStop = true;
                stopLiving();
                break;
            // Rescheduled before checking; if the play position has not moved in 15 seconds the
            // stream is treated as stalled, the dialog is shown and stopLiving deletes the current
            // recording, which also cancels the rescheduled check.
            case MSG_LIVING_SIZE_CHECK:
                handler.sendEmptyMessageDelayed(MSG_LIVING_SIZE_CHECK, 15000);
                long position = player.getCurrentPosition();
                if (position == lastFileSize) {
                    Log.d(TAG, "File size in server not changed, stop living now");
                    AlertDialog.Builder builderSize = new AlertDialog.Builder(getContext());
                    builderSize.setTitle(R.string.live_size);
                    builderSize.setMessage(R.string.video_view);
                    builderSize.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRecordFile();
                            onLiveStalled();
                        }
                    });
                    builderSize.create().show();
                    stopLiving();
                } else {
                    lastFileSize = position;
                }
                break;
            // Sends a finished voice clip: no path or no file does nothing, status 6 deletes the
            // clip and reports it, and any other status uploads it on a worker thread.
            case MSG_LIVING_VOICE_SEND:
                int status = msg.arg1;
                final String realPath = (String) msg.obj;
                if (realPath == null)
                    break;
                final File file = new File(realPath);
                if (!file.exists()) {
                    break;
                } else {
                    if (status == 6) {
                        file.delete();
                        voiceToast.setText(getResources().getString(R.string.voice_back));
                        voiceToast.show();
                        break;
                    }
                    voiceToast.setText(getResources().getString(R.string.voice_sending));
                    voiceToast.show();
                }

                // The worker uploads the clip to the session's bucket under its file name, then
                // tells the device where to find it; the reply counts as sent only when "ret" is
                // present and 0.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String endpoint = LiveVideoFragment.this.endpoint;
                        String bucketName = LiveVideoFragment.this.bucketName;

                        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKey, accessSecret);
                        // 新建OSSClient实例
                        OSS oss = new OSSClient(getContext(), endpoint, credentialProvider);
                        String objectKey = file.getName();
                        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, realPath);
                        try {
                            oss.putObject(put);
                            WebSocketUtil.getInstance().sendVoiceFile(serialNum, endpoint, bucketName, file.getName(), new WebSocketUtil.ReplyListener() {
                                @Override
                                public void onReply(int messageId, JSONObject reply, byte[] bleBuffer) {

                                    String text = getResources().getString(R.string.voice_sent);
                                    if (reply != null && reply.has("ret")) {
                                        if (reply.optInt("ret") != 0) {
                                            text = getResources().getString(R.string.voice_failed);
                                        }
                                    } else {
                                        text = getResources().getString(R.string.voice_failed);
                                    }
                                    voiceToast.setText(text);
                                    voiceToast.show();
                                }
                            });
                            // Returning inside try skips the failure toast below, but the finally
                            // block still deletes the local clip, so the file is removed whether
                            // or not the upload worked.
                            return;
                        } catch (ClientException e) {
                            e.printStackTrace();
                        } catch (ServiceException e) {
                            // 服务异常
                            Log.e(TAG, e.getRequestId());
                            Log.e(TAG, e.getErrorCode());
                            Log.e(TAG, e.getHostId());
                            Log.e(TAG, e.getRawMessage());
                        } finally {
                            file.delete();
                        }
                        // The failure toast is posted to the handler because this code runs on the
                        // worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                voiceToast.setText(getResources().getString(R.string.voice_failed));
                                voiceToast.show();
                            }
                        });
                    }
                }).start();
                break;
            // Updates the meter every 100 ms while the meter is visible and the recorder exists;
            // the loop stops by itself once recording ends.
            case MSG_LIVING_VOICE_VOLTIP:
                if (volumeContainer.getVisibility() == VISIBLE && isRecordingVoice && mediaRecorder != null) {
                    // Scales the peak amplitude from 0 to 32767 into levels 0 to 6: an amplitude
                    // of 16384 gives 3.5, truncated to 3.
                    int volumeIndex = (int) (7 * ((float) mediaRecorder.getMaxAmplitude()) / 32768);
                    if (volumeIndex >= 6)
                        volumeIndex = 6;

                    if (volumeIndex <= 0)
                        volumeIndex = 0;

                    voiceVolumeIcon.setImageResource(volumeIcons[volumeIndex]);

                    handler.sendEmptyMessageDelayed(MSG_LIVING_VOICE_VOLTIP, 100);

                }
                break;
            // Runs after a 500 ms hold: a short vibration, then recording starts to a file named
            // from the device serial and a time stamp, with the volume meter and a cancel hint
            // shown.
            case MSG_LIVING_VOICE_START:
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{0, 100}, -1);
                isRecordingVoice = true;

                voiceFilePath = AppStorage.voiceDir + "/myvoice-" + Build.SERIAL + formatFileTime(System.currentTimeMillis()) + ".aac";
                startVoiceRecord(voiceFilePath);
                volumeContainer.setVisibility(VISIBLE);
                handler.sendEmptyMessage(MSG_LIVING_VOICE_VOLTIP);

                voiceToast.setText(getResources().getString(R.string.voice_cancel));
                voiceToast.show();
                break;
            // Fires when no reply came within 10 seconds of a start command. Each timeout adds 2
            // to the counter shared with null replies, so from 0 it retries at 2, 4 and then gives
            // up at 6 and stops.
            case MSG_LIVING_RETRY:
                if (retryCount < 6) {
                    handler.removeMessages(MSG_LIVING_RETRY);
                    handler.removeMessages(MSG_REGIST_RETRY);
                    handler.sendEmptyMessageDelayed(MSG_REGIST_RETRY, 2000);
                    retryCount = retryCount + 2;
                } else {
                    Toast.makeText(getContext(), R.string.video_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            // Buffering had not finished within 15 seconds of starting while the stream was not
            // ready, so the session is stopped.
            case MSG_BUFFER_RETRY:
                Toast.makeText(getContext(), R.string.video_buffer_failed, Toast.LENGTH_LONG).show();
                finish();
                break;
            // Delayed restart used by both retry paths; it reruns the full startLiving, including
            // the permission check.
            case MSG_REGIST_RETRY:
                startLiving();
                break;
        }
    }

    /**
     * Gesture mode chosen in onTouch: NUL until the finger moves 20 dp, then fixed for the rest of
     * that gesture.
     */
    enum MODE {NUL, BRIGHTNESS, VOLUMN, SEEK}

    /**
     * Holds the view only through a WeakReference, so queued messages do not keep it alive; once
     * it is collected, messages are dropped.
     */
    static final class MessageHandler extends Handler {
        private final WeakReference<LiveVideoFragment> fragmentRef;

        public MessageHandler(LiveVideoFragment player) {
            super();
            this.fragmentRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            LiveVideoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dispatchMessage(msg);
            }
        }
    }
}
