/*
 * Inflates the scanner layout and wires its cancel button to finish with RESULT_CANCELED, then
 * sets that result and finishes within onCreate itself.
 */
package app.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.spotyfa.app.R;

public final class AppNativeScannerActivity extends Activity {
  public static final int RESULT_CANCELLED = RESULT_CANCELED;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_app_native_scanner);

    Button cancel = findViewById(R.id.scanner_cancel);

    // findViewById gives null when the layout lacks this id; the listener is attached only when
    // the button exists.
    if (cancel != null) {
      cancel.setOnClickListener(v -> {
        setResult(RESULT_CANCELED);
        finish();
      });
    }

    // This screen does no scanning: it closes right away as cancelled.
    setResult(RESULT_CANCELED);
    finish();
  }

}
