/*
 * Runs barcode detection on camera frames and ends the activity with the first code found. analyze
 * feeds each frame to the activity's scanner with a fresh success listener and a
 * PluginResultHandler for completion, and onSuccess uses the activity's resultDelivered flag so
 * only one result is returned.
 */
package app.main;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.Executor;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

/**
 * This class serves both as the frame analyzer (analyze) and as the scan success callback (onSuccess). A new
 * instance handles each frame's result.
 */
public final class BarcodeResultListener implements OnSuccessListener, ImageAnalysis.Analyzer {
    public final AppNativeCameraActivity activity;

    public BarcodeResultListener(AppNativeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void analyze(ImageProxy imageProxy) {
        AppNativeCameraActivity activity = this.activity;
        try {
            // Once a result is delivered, or the frame has no image, the frame is closed at once
            // so the camera can move on.
            if (activity.resultDelivered.get() || imageProxy.getImage() == null) {
                imageProxy.close();
                return;
            }
            InputImage inputImage = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
            Task scanTask = activity.barcodeScanner.process(inputImage);
            BarcodeResultListener scanResultListener = new BarcodeResultListener(activity);

            Executor callbackExecutor = TaskExecutors.MAIN_THREAD;
            scanTask.addOnSuccessListener(callbackExecutor, scanResultListener);

            // The frame goes to the completion handler instead of being closed here; only the
            // exception path closes it directly.
            PluginResultHandler completeAction = new PluginResultHandler(0, imageProxy);
            scanTask.addOnCompleteListener(callbackExecutor, completeAction);
        } catch (Exception unused) {
            imageProxy.close();
        }
    }

    @Override
    public void onSuccess(Object result) {
        List list = (List) result;
        // compareAndSet lets exactly one success, across all frames in flight, set the result;
        // later ones return.
        if (list == null || list.isEmpty() || !this.activity.resultDelivered.compareAndSet(false, true)) {
            return;
        }
        Barcode barcode = (Barcode) list.get(0);
        Intent intent = new Intent();
        int format = barcode.getFormat();
        // Format 0 and values above 4096 become -1, which matches no name; 256, 1, 32, 64 and 512
        // map to the names below, and any other value, such as 8, gives UNKNOWN.
        if (format > 4096 || format == 0) {
            format = -1;
        }
        String formatName = format == 256 ? "QR_CODE" : format == 1 ? "CODE_128" : format == 32 ? "EAN_13" : format == 64 ? "EAN_8" : format == 512 ? "UPC_A" : "UNKNOWN";
        String value = barcode.getRawValue();
        intent.putExtra("format", formatName);
        intent.putExtra("value", value == null ? "" : barcode.getRawValue());
        // -1 is RESULT_OK; a null raw value is sent as an empty string.
        this.activity.setResult(-1, intent);
        this.activity.finish();
    }
}
