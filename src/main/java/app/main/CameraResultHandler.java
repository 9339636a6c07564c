/*
 * Handles CameraX VideoRecordEvents for two camera activities, choosing the behavior by kind. Kind
 * 0 drives AppNativeCameraActivity, which hands the recorded file back to its caller and finishes.
 * Any other kind drives AppNativeStoryCameraActivity, which switches to an in-place review of the
 * clip. Only Start and Finalize events are acted on. The handler reads and writes the target
 * activity's recording fields directly, so those fields are shared between this callback and the
 * activity.
 */
package app.main;

import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;

/**
 * Receives video recording events for the native camera activities.
 */
public final class CameraResultHandler implements Consumer {
    /**
     * Selects which activity class target is cast to in accept.
     */
    public final int kind;

    public final AppCompatActivity target;

    public CameraResultHandler(AppCompatActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

@Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                AppNativeCameraActivity activity = (AppNativeCameraActivity) target;
                VideoRecordEvent event = (VideoRecordEvent) value;
                if (event instanceof VideoRecordEvent.Start) {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity, "Recording started. Tap to finish.", 0).show();
                } else if (event instanceof VideoRecordEvent.Finalize) {
                    VideoRecordEvent.Finalize finalizedEvent = (VideoRecordEvent.Finalize) event;
                    // Clearing videoRecording marks the recording as ended before the result is
                    // set.
                    activity.videoRecording = null;
                    File outputFile;
                    // The result is RESULT_OK (-1) with the file path under "uri" only when the error is ERROR_NONE
                    // and the output file exists. Otherwise it is RESULT_CANCELED (0). The
                    // activity finishes either way.
                    if (finalizedEvent.getError() == VideoRecordEvent.Finalize.ERROR_NONE && (outputFile = activity.outputFile) != null
                            && outputFile.exists()) {
                        Intent intent = new Intent();
                        intent.putExtra("uri", activity.outputFile.getAbsolutePath());
                        activity.setResult(-1, intent);
                    } else {
                        activity.setResult(0);
                    }
                    activity.finish();
                }
                return;
            }
            default: {
                VideoRecordEvent event = (VideoRecordEvent) value;
                AppNativeStoryCameraActivity fragment = (AppNativeStoryCameraActivity) target;
                // The same runnable is posted on Start and removed on Finalize, so progress
                // updates run only while recording.
                Runnable progressUpdater = fragment.progressTick;
                Handler progressHandler = fragment.handler;
                if (event instanceof VideoRecordEvent.Start) {
                    // When closing is set, a session that just started is closed instead of
                    // showing recording UI.
                    if (fragment.closing) {
                        // Stop a recording that was cancelled before it started.
                        Recording cancelledSession = fragment.activeRecording;
                        if (cancelledSession != null) cancelledSession.close();
                    } else {
                        fragment.recordingStartedAt = SystemClock.elapsedRealtime();
                        fragment.recording = true;
                        fragment.recordButton.setEnabled(true);
                        fragment.recordButton.invalidate();
                        fragment.recordingIndicator.setVisibility(android.view.View.VISIBLE);
                        progressHandler.post(progressUpdater);
                    }
                } else if (event instanceof VideoRecordEvent.Finalize) {
                    // Progress updates stop before any state is reset.
                    progressHandler.removeCallbacks(progressUpdater);
                    VideoRecordEvent.Finalize finalizedEvent = (VideoRecordEvent.Finalize) event;
                    // Recording fields, the button and the indicator are reset on every Finalize,
                    // whether the recording succeeded, failed or ended while closing.
                    fragment.activeRecording = null;
                    fragment.recording = false;
                    fragment.stopping = false;
                    fragment.recordButton.setEnabled(true);
                    fragment.recordButton.invalidate();
                    fragment.recordingIndicator.setVisibility(android.view.View.GONE);
                    if (fragment.closing) {
                        fragment.resetRecorder();
                    } else {
                        // Recordings outside these size bounds are treated as failed.
                        if (finalizedEvent.getError() != VideoRecordEvent.Finalize.ERROR_NONE || fragment.videoFile == null ||
                                !fragment.videoFile.exists() ||
                                fragment.videoFile.length() < 16_000L ||
                                fragment.videoFile.length() > 62914560L) {
                            // A failed recording resets the recorder and shows a message without
                            // entering review.
                            fragment.resetRecorder();
                            fragment.showMessage(
                                    "\u0648\u06cc\u062f\u0626\u0648 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0636\u0628\u0637 \u06a9\u0646\u06cc\u062f.");
                        } else {
                            // Duration is measured from the Start event and capped at 30000 ms;
                            // for example, 42,000 ms elapsed records as 30000.
                            fragment.recordedDurationMs = Math.min(
                                    30000L,
                                    SystemClock.elapsedRealtime() - fragment.recordingStartedAt);
                            fragment.reviewing = true;
                            // The camera is unbound and the preview hidden before the recorded
                            // file plays in playbackView.
                            if (fragment.cameraProvider != null) fragment.cameraProvider.unbindAll();
                            fragment.previewView.setVisibility(android.view.View.GONE);
                            fragment.playbackView.setVisibility(android.view.View.VISIBLE);
                            fragment.playbackView.setVideoPath(
                                    fragment.videoFile.getAbsolutePath());
                            fragment.playbackView.setOnPreparedListener(
                                    new LoopMutePreparedListener());
                            fragment.playbackView.start();
                            // While reviewing, the record controls are replaced by the retake and
                            // use buttons.
                            fragment.recordButton.setVisibility(android.view.View.GONE);
                            fragment.captureControls.setVisibility(android.view.View.GONE);
                            fragment.retakeButton.setVisibility(android.view.View.VISIBLE);
                            fragment.useButton.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                }
                return;
            }
        }
    }
}
