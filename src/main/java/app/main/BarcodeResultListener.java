package app.main;

import android.content.Intent;

import java.util.List;

/**
 * This class serves both as the frame analyzer (a) and as the scan success callback (d). A new
 * instance handles each frame's result.
 */
public final class BarcodeResultListener implements o8.d_2, x.y_2 {
    public final AppNativeCameraActivity activity;

    public BarcodeResultListener(AppNativeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(x.b1_2 imageProxy) {
        x.q0_2 imageSource = imageProxy.P;
        AppNativeCameraActivity activity = this.activity;
        int i = AppNativeCameraActivity.RESULT_DEFAULT;
        try {
            // Frames that arrive after a result was delivered, or that carry no image, are closed
            // at once.
            if (activity.resultDelivered.get() || imageSource.m() == null) {
                imageProxy.close();
                return;
            }
            hb.a inputImage = hb.a.a(imageSource.m(), imageProxy.S.f());
            o8.n_2 scanTask = activity.barcodeScanner.d(inputImage);
            BarcodeResultListener scanResultListener = new BarcodeResultListener(activity);

            c0.g callbackExecutor = o8.g.a;
            scanTask.c(callbackExecutor, scanResultListener);

            PluginResultHandler completeAction = new PluginResultHandler(0, imageProxy);
            o8.j_2 completeListener = new o8.j_2(callbackExecutor, completeAction);
            scanTask.b.s(completeListener);
            scanTask.m();
        } catch (Exception unused) {
            imageProxy.close();
        }
    }

    @Override
    public void d(Object result) {
        List list = (List) result;
        int i = AppNativeCameraActivity.RESULT_DEFAULT;
        // compareAndSet lets only the first non-empty result set the activity result and finish.
        // Later results return without doing anything.
        if (list == null || list.isEmpty() || !this.activity.resultDelivered.compareAndSet(false, true)) {
            return;
        }
        eb.a barcode = (eb.a) list.get(0);
        Intent intent = new Intent();
        int format = barcode.a.getFormat();
        // Out-of-range values fall through to "UNKNOWN". Only 256, 1, 32, 64 and 512 get names.
        if (format > 4096 || format == 0) {
            format = -1;
        }
        fb.a barcodeData = barcode.a;
        String formatName = format == 256 ? "QR_CODE" : format == 1 ? "CODE_128" : format == 32 ? "EAN_13" : format == 64 ? "EAN_8" : format == 512 ? "UPC_A" : "UNKNOWN";
        String value = barcodeData.k();
        intent.putExtra("format", formatName);
        intent.putExtra("value", value == null ? "" : barcodeData.k());
        // -1 is Activity.RESULT_OK.
        this.activity.setResult(-1, intent);
        this.activity.finish();
    }
}
