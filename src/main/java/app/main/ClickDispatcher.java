/*
 * Routes a view click by purpose to the action its ref needs: the shell app bar back button, the
 * camera activity's capture button, the scanner's cancel button, or MainActivity's retry button.
 * The camera branch writes photos and videos into the cache directory's native/camera folder under
 * timestamped names and hands completion to NativeFileBridge or CameraResultHandler. For video,
 * activity.videoRecording is the toggle state: null means the next tap starts a recording,
 * non-null means it stops it. The retry branch either schedules background work plus a delayed
 * follow-up or loads the home page, depending on activity.isReleased.
 */
package app.main;

import android.view.View;

import androidx.camera.core.ImageCapture;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Recorder;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * Click listener whose action is chosen by {@code purpose}.
 */
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Chooses the branch; ref must be of the type that branch casts to (0 coordinator, 1 camera
     * activity, 2 scanner activity, others MainActivity).
     */
    public final int purpose;
    public final Object ref;

    public ClickDispatcher(int purpose, Object ref) {
        this.purpose = purpose;
        this.ref = ref;
    }

    @Override
    public final void onClick(View view) {
        switch (this.purpose) {
            case 0:
                AppNativeShellCoordinator.onAppBarBackClicked((AppNativeShellCoordinator) ref, view);
                break;
            case 1:
                {
                    AppNativeCameraActivity activity = (AppNativeCameraActivity) ref;
                    // Photo and document modes share the still-image path; when imageCapture is
                    // null, or the mode matches none of the three, the tap does nothing.
                    if ("photo".equals(activity.mode) || "document".equals(activity.mode)) {
                        if (activity.imageCapture != null) {
                            File target = new File(activity.getCacheDir(), "native/camera");
                            // The folder is created on first use; if it is missing and cannot be
                            // made, the activity ends with result code 0 (RESULT_CANCELED) and
                            // nothing is captured.
                            if (target.exists() || target.mkdirs()) {
                                // Named by the current time in milliseconds, so a tap at 123456
                                // writes capture-123456.jpg.
                                File output = new File(target, "capture-" + System.currentTimeMillis() + ".jpg");
                                ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(output).build();
                                // The saved-image callback runs on the main thread and receives
                                // both the activity and the output file it must report.
                                activity.imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(activity), new NativeFileBridge(activity, output));
                            } else {
                                activity.setResult(0);
                                activity.finish();
                            }
                        }
                    } else if ("video".equals(activity.mode)) {
                        // A second tap stops the running recording.
                        if (activity.videoRecording != null) {
                            // Closing ends the recording; the field is reset so the next tap
                            // starts a new one instead of closing again.
                            activity.videoRecording.close();
                            activity.videoRecording = null;
                        } else if (activity.videoUseCase != null) {
                            File recordingDirectory = new File(activity.getCacheDir(), "native/camera");
                            if (recordingDirectory.exists() || recordingDirectory.mkdirs()) {
                                // Unlike the photo path, the video file is kept on the activity in
                                // outputFile rather than handed to the callback.
                                activity.outputFile = new File(recordingDirectory, "capture-" + System.currentTimeMillis() + ".mp4");
                                FileOutputOptions.Builder outputOptions = new FileOutputOptions.Builder(activity.outputFile);
                                FileOutputOptions fileOutputOptions = outputOptions.build();
                                Recorder recorder = activity.videoUseCase.getOutput();
                                PendingRecording pendingRecording = recorder.prepareRecording(activity, fileOutputOptions);
                                // Recording events go to CameraResultHandler kind 0 on the main
                                // thread, and the returned recording is stored so a second tap can
                                // stop it.
                                activity.videoRecording = pendingRecording.start(ContextCompat.getMainExecutor(activity), new CameraResultHandler(activity, 0));
                            } else {
                                activity.setResult(0);
                                activity.finish();
                            }
                        }
                    }
                    break;
                }
            case 2:
                {
                    AppNativeScannerActivity scannerActivity = (AppNativeScannerActivity) ref;
                    // Uses the scanner activity's own constant as the result code.
                    int cancelResult = AppNativeScannerActivity.RESULT_CANCELLED;
                    scannerActivity.setResult(cancelResult);
                    scannerActivity.finish();
                    break;
                }
            default:
                {
                    MainActivity activity = (MainActivity) ref;
                    // When isReleased is set, the retry button is disabled, BackgroundTask 7 runs
                    // on the config syncer's executor and ActivityTask 0 is posted to the main
                    // handler 3000 ms later; otherwise the home page loads at once.
                    if (activity.isReleased) {
                        // Disabled first so repeated taps during the wait do not queue more
                        // background tasks.
                        activity.retryButton.setEnabled(false);
                        LicenseManager manager = activity.configSyncer;
                        ((ExecutorService) manager.executor).execute(new BackgroundTask(7, manager));
                        activity.mainHandler.postDelayed(new ActivityTask(activity, 0), 3000L);
                    } else {
                        activity.loadHome();
                    }
                    break;
                }
        }
    }
}
