/*
 * Handles the story camera's button clicks, with the action number choosing the button. Action 0
 * closes and cancels, 1 starts or stops recording, 2 switches between front and back cameras, 3
 * discards a take under review, and any other number returns that take. Every action reads and
 * writes the activity's fields directly. The closing, recording, finalizing and reviewing flags
 * decide which clicks take effect.
 */
package app.main;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import java.io.File;

import androidx.camera.video.FileOutputOptions;
import androidx.core.content.ContextCompat;

public final class StoryCameraClickListener implements View.OnClickListener {
    public final int action;
    public final AppNativeStoryCameraActivity activity;
    public StoryCameraClickListener(AppNativeStoryCameraActivity activity, int action) { this.activity = activity; this.action = action; }
    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                // closing is set first so that later record clicks cannot start a new recording.
                activity.closing = true;
                activity.handler.removeCallbacks(activity.progressTick);
                // An active recording is closed; when there is none, the recorder is reset
                // directly.
                if (activity.activeRecording != null) activity.activeRecording.close();
                else activity.resetRecorder();
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                break;
            case 1:
                if (activity.recording) {
                    activity.stopRecording();
                } else if (
                        !activity.closing && !activity.finalizing && !activity.reviewing && activity.videoCapture != null
                ) {
                    // The recording has to end before the playing track does. Example: with a
                    // 20000 ms track started 5000 ms ago, 20000 - 5000 - 500 = 14500 ms, which
                    // stays under the 30000 ms cap. Below 3000 ms no recording starts.
                    long elapsed = SystemClock.elapsedRealtime() - activity.trackStartedAt;
                    activity.maxDurationMs = Math.min(30000L, activity.trackDurationMs - elapsed - 500L);
                    if (activity.maxDurationMs < 3000L) {
                        activity.showMessage("\u0622\u0647\u0646\u06af \u0631\u0648 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0627\u0633\u062a\u061b \u0622\u0647\u0646\u06af \u062f\u06cc\u06af\u0631\u06cc \u067e\u062e\u0634 \u06a9\u0646\u06cc\u062f.");
                        return;
                    }
                    // Videos go under the cache directory; if mkdirs fails, a message is shown and
                    // nothing is recorded.
                    File cameraDirectory = new File(activity.getCacheDir(), "native/camera");
                    if (!cameraDirectory.exists() && !cameraDirectory.mkdirs()) {
                        activity.showMessage("\u0641\u0636\u0627\u06cc \u0636\u0628\u0637 \u0622\u0645\u0627\u062f\u0647 \u0646\u0634\u062f.");
                        return;
                    }
                    // The millisecond timestamp in the name keeps successive takes in separate
                    // files.
                    activity.videoFile = new File(cameraDirectory, "story-" + System.currentTimeMillis() + ".mp4");
                    try {
                        // The recording stops once the file reaches 62914560 bytes (60 MiB).
                        FileOutputOptions outputOptions = new FileOutputOptions.Builder(activity.videoFile)
                                .setFileSizeLimit(62914560L).build();
                        // Recording events arrive on the main thread through CameraResultHandler
                        // mode 1.
                        activity.activeRecording = activity.videoCapture.getOutput().prepareRecording(
                                activity,
                                outputOptions
                        ).start(ContextCompat.getMainExecutor(activity), new CameraResultHandler(activity, 1));
                        // The record button and secondary controls are locked once recording has
                        // started.
                        activity.recordButton.setEnabled(false);
                        activity.secondaryControls.setVisibility(View.GONE);
                    } catch (Exception error) {
                        // On failure the recording reference is dropped and the recorder reset, so
                        // a later click can try again.
                        activity.activeRecording = null;
                        activity.resetRecorder();
                        activity.showMessage("\u0636\u0628\u0637 \u0634\u0631\u0648\u0639 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.");
                    }
                }
                break;
            case 2:
                // Switching happens only while idle and not reviewing; bindCamera then rebinds
                // using the new lens choice.
                if (!activity.recording && !activity.finalizing && !activity.reviewing) {
                    activity.useFrontCamera = !activity.useFrontCamera;
                    activity.bindCamera();
                }
                break;
            case 3:
                // A retake restores the live preview: playback stops, progress goes back to 0, and
                // the capture controls replace the retake and use buttons.
                if (activity.reviewing) {
                    activity.playbackView.stopPlayback();
                    activity.playbackView.setVisibility(View.GONE);
                    activity.previewView.setVisibility(View.VISIBLE);
                    activity.resetRecorder();
                    activity.reviewing = false;
                    activity.recordButton.progress = 0.0F;
                    activity.recordButton.setVisibility(View.VISIBLE);
                    activity.captureControls.setVisibility(View.VISIBLE);
                    activity.retakeButton.setVisibility(View.GONE);
                    activity.useButton.setVisibility(View.GONE);
                    activity.bindCamera();
                }
                break;
            default:
                // A take is accepted only during review and only if its file exists. startDelayMs
                // is clamped at 0, so a recording that began 1200 ms after the track gives 1200,
                // and a negative gap gives 0.
                if (activity.reviewing && activity.videoFile != null && activity.videoFile.exists()) {
                    activity.accepted = true;
                    activity.setResult(Activity.RESULT_OK, new Intent()
                            .putExtra("uri", activity.videoFile.getAbsolutePath())
                            .putExtra("startDelayMs", Math.max(0L, activity.recordingStartedAt - activity.trackStartedAt))
                            .putExtra("durationMs", activity.recordedDurationMs));
                    activity.finish();
                }
        }
    }
}
