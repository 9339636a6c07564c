/*
 * Runs one of three deferred calls chosen by kind: 0 starts a continuous scanner, 1 opens the
 * story camera, and any other value uploads a file. The three Object fields change meaning with
 * kind, so callers must pass arguments in the order that run casts them. An upload retries on
 * failure, checks the job's cancelled flag, and records a final failure in the job's state object
 * instead of throwing.
 */
package app.main;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class UploadTask implements Runnable {
    // Selects which deferred call run() performs.
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object fileName;

    public UploadTask(Object target, Object payload, Object fileName, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((ScannerBridge) target).startContinuousScanner((JSONObject) payload, (PluginResultHandler) fileName);
                break;

            case 1:
                ((CameraNativeHandler) target).openStoryCamera((JSONObject) payload, (PluginResultHandler) fileName);
                break;

            // Any kind other than 0 or 1 is a file upload: target is a URI string, payload the
            // TransferTask and fileName the upload URL.
            default: {
                String filePath = (String) target;
                TransferTask job = (TransferTask) payload;
                String uploadUrl = (String) fileName;
                try {
                    // Only the path part of the URI names the local file. A URI with no path gives
                    // null here, the File constructor then throws, and the outer catch records the
                    // upload as not completed.
                    File source = new File(Uri.parse(filePath).getPath());
                    // Up to three attempts with a growing delay between them.
                    for (int attempt = 0; ; attempt++) {
                        // A job cancelled before an attempt ends quietly and its state is left
                        // unchanged.
                        if (job.cancelled) {
                            return;
                        }
                        try {
                            FileUploader.uploadFile(source, uploadUrl, job);
                            return;
                        } catch (Exception exception) {
                            // Worked example: attempt 0 fails and the task sleeps 500 ms; attempt
                            // 1 fails and it sleeps 1000 ms; attempt 2 fails, attempt + 1 equals
                            // 3, and the exception is rethrown. A failure after the job was
                            // cancelled is rethrown at once.
                            if (job.cancelled || attempt + 1 >= 3) {
                                throw exception;
                            }
                            Thread.sleep((attempt + 1) * 500L);
                        }
                    }
                } catch (InterruptedException ignored) {
                    // An interrupt during the back-off sleep restores the thread's interrupt flag
                    // and ends the task without marking the job failed.
                    Thread.currentThread().interrupt();
                } catch (Exception exception) {
                    try {
                        // Rethrown failures land here, including ones rethrown because the job was
                        // cancelled. An IOException gets the network message and anything else
                        // gets the generic one. Errors while writing the state are swallowed, so
                        // the upload branch never throws.
                        job.state
                                .put("state", "failed")
                                .put(
                                        "error",
                                        exception instanceof IOException
                                                ? "Network transfer failed."
                                                : "Upload could not be completed.");
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
        }
    }
}
