/*
 * Shows a full-screen camera preview whose behaviour is picked by the "mode" intent extra.
 * onCreate builds a FrameLayout holding a PreviewView that fills it, then registers a back-press
 * callback and a click handler on the preview. It then requests the shared ProcessCameraProvider,
 * and work that needs the provider continues in a listener once the future completes. onDestroy
 * releases whichever of the recording, executor and barcode scanner were created.
 */
package app.main;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.camera.core.ImageCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;

/**
 * Full-screen camera preview. The {@code mode} extra selects what the screen does and defaults to
 * {@code photo}.
 */
public final class AppNativeCameraActivity extends AppCompatActivity {

  /**
   * Same value as RESULT_CANCELED.
   */
  public static final int RESULT_DEFAULT = RESULT_CANCELED;

  private static final String MODE_PHOTO = "photo";

  public String mode;

  public PreviewView previewView;
  public Recording videoRecording;
  /** The video use case bound in "video" mode. */
  public VideoCapture<Recorder> videoUseCase;

  public ExecutorService cameraExecutor;

  public ImageCapture imageCapture;
  public Camera cameraHandle;
  public File outputFile;

  public BarcodeScanner barcodeScanner;

  /**
   * Starts false; an AtomicBoolean lets a check-and-set on it stay atomic when more than one
   * thread touches it.
   */
  public final AtomicBoolean resultDelivered = new AtomicBoolean(false);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mode = getIntent().getStringExtra("mode");
    // A missing extra falls back to photo mode.
    if (mode == null) {
      mode = MODE_PHOTO;
    }

    FrameLayout root = new FrameLayout(this);
    previewView = new PreviewView(this);
    root.addView(previewView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    getOnBackPressedDispatcher().addCallback(this, new BackCallback(this, 1));

    previewView.setOnClickListener(new ClickDispatcher(1, this));

    ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
    // The listener runs on the main thread after the provider future completes, so nothing here
    // can use the provider synchronously.
    providerFuture.addListener(new ArgumentDispatchRunnable(3, this, providerFuture), ContextCompat.getMainExecutor(this));
  }

  @Override
  public final void onDestroy() {
    // Each of these may still be null if its mode never created it, so each is released only when
    // set.
    if (videoRecording != null) videoRecording.close();
    if (cameraExecutor != null) cameraExecutor.shutdown();
    if (barcodeScanner != null) barcodeScanner.close();

    super.onDestroy();
  }

}
