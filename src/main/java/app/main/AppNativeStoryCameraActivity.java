package app.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.spotyfa.app.R;

import java.io.File;

/**
 * Story camera screen for "camera.captureStory": records one silent take of at most 30 s over the
 * track that keeps playing in the page, shows it for review, and returns it with RESULT_OK and the
 * extras "uri", "startDelayMs" and "durationMs". Extras in: "title" and "remainingMs" (the time
 * left in the track).
 */
public final class AppNativeStoryCameraActivity extends AppCompatActivity {
    /** StoryProgressRunnable kind that ends the screen when the track is over. */
    public static final int TIMEOUT = 0;
    public static final int accentColor = 0xFFFF3B5C;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable progressTick = new StoryProgressRunnable(this, 1);

    public PreviewView previewView;
    public VideoView playbackView;
    public TextView timerText;
    public View recordingIndicator;
    public View captureControls;
    public View secondaryControls;
    public View retakeButton;
    public View useButton;
    public View switchCameraButton;
    public View loadingView;
    public RecordProgressView recordButton;

    public ProcessCameraProvider cameraProvider;
    public VideoCapture<Recorder> videoCapture;
    public Recording activeRecording;
    public File videoFile;

    public boolean useFrontCamera;
    public boolean recording;
    public boolean stopping;
    public boolean finalizing;
    public boolean reviewing;
    public boolean accepted;
    public boolean closing;
    public boolean finished;
    public boolean isReleased;

    public long trackStartedAt;
    public long trackDurationMs;
    public long maxDurationMs;
    public long recordingStartedAt;
    public long recordedDurationMs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_native_story_camera);
        trackStartedAt = SystemClock.elapsedRealtime();
        trackDurationMs = getIntent().getLongExtra("remainingMs", 0L);

        previewView = findViewById(R.id.story_preview);
        playbackView = findViewById(R.id.story_playback);
        timerText = findViewById(R.id.story_timer);
        recordingIndicator = findViewById(R.id.story_recording_indicator);
        captureControls = findViewById(R.id.story_capture_controls);
        secondaryControls = findViewById(R.id.story_secondary_controls);
        retakeButton = findViewById(R.id.story_retake);
        useButton = findViewById(R.id.story_use);
        switchCameraButton = findViewById(R.id.story_switch_camera);
        loadingView = findViewById(R.id.story_loading);
        ((TextView) findViewById(R.id.story_title)).setText(getIntent().getStringExtra("title"));

        // The record button draws itself, so it is made here and placed in its container.
        recordButton = new RecordProgressView(this);
        int size = (int) dp(80f);
        ((ViewGroup) captureControls).addView(recordButton, new FrameLayout.LayoutParams(size, size));

        findViewById(R.id.story_cancel).setOnClickListener(new StoryCameraClickListener(this, 0));
        recordButton.setOnClickListener(new StoryCameraClickListener(this, 1));
        switchCameraButton.setOnClickListener(new StoryCameraClickListener(this, 2));
        retakeButton.setOnClickListener(new StoryCameraClickListener(this, 3));
        useButton.setOnClickListener(new StoryCameraClickListener(this, 4));

        handler.postDelayed(new StoryProgressRunnable(this, TIMEOUT), trackDurationMs);
        bindCamera();
    }

    /** Binds preview and video capture for the chosen facing (ArgumentDispatchRunnable kind 6). */
    public void bindCamera() {
        loadingView.setVisibility(View.VISIBLE);
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        providerFuture.addListener(new ArgumentDispatchRunnable(6, this, providerFuture), ContextCompat.getMainExecutor(this));
    }

    /** Asks the running take to stop; its Finalize event (CameraResultHandler kind 1) follows. */
    public void stopRecording() {
        if (!recording || stopping || activeRecording == null) return;
        stopping = true;
        finalizing = true;
        handler.removeCallbacks(progressTick);
        recordButton.setEnabled(false);
        activeRecording.stop();
    }

    /** Drops the current take and makes the screen ready for a new one. */
    public void resetRecorder() {
        handler.removeCallbacks(progressTick);
        activeRecording = null;
        recording = false;
        stopping = false;
        finalizing = false;
        recordedDurationMs = 0L;
        if (videoFile != null) videoFile.delete();
        videoFile = null;
        recordButton.progress = 0f;
        recordButton.setEnabled(true);
        recordButton.invalidate();
        recordingIndicator.setVisibility(View.GONE);
        secondaryControls.setVisibility(View.VISIBLE);
    }

    /** The track is over: a running take is stopped, otherwise an unreviewed screen closes. */
    public void handleTimeout() {
        if (recording) {
            stopRecording();
        } else if (!reviewing && !finished) {
            closing = true;
            resetRecorder();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public void finish() {
        finished = true;
        super.finish();
    }

    @Override
    public void onDestroy() {
        isReleased = true;
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (activeRecording != null) activeRecording.close();
        if (cameraProvider != null) cameraProvider.unbindAll();
        // A take that was not handed back is not kept.
        if (!accepted && videoFile != null) videoFile.delete();
        super.onDestroy();
    }
}
