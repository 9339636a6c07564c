/*
 * Round record button for the story camera, drawn from the activity's recording flag and this
 * view's progress value. Every dimension is converted through the activity's dp helper, and the
 * shape in the centre switches when the recording state changes.
 */
package app.main;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class RecordProgressView extends View {

    public final AppNativeStoryCameraActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fraction of the full circle: 0.5 sweeps 180 degrees. The value is not clamped here, and
     * assigning it does not by itself repaint the view.
     */
    public float progress; // 0..1

    public RecordProgressView(AppNativeStoryCameraActivity activity) {
        super(activity);
        this.activity = activity;
        setContentDescription("\u0634\u0631\u0648\u0639 \u06cc\u0627 \u067e\u0627\u06cc\u0627\u0646 \u0636\u0628\u0637 \u0627\u0633\u062a\u0648\u0631\u06cc");
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth()/2f, cy = getHeight()/2f;
        // Half the shorter side, so the button fits a view that is not square. The ring sits 5 dp
        // inside that radius, leaving room for half of its 4 dp stroke.
        float size = Math.min(getWidth(), getHeight()) / 2f;
        float ringR = size - activity.dp(5f);

        // Outer white ring
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(activity.dp(4f));
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, ringR, paint);

        // Progress arc during recording
        if (activity.recording) {
            paint.setColor(AppNativeStoryCameraActivity.accentColor);
            RectF rf = new RectF(cx - ringR, cy - ringR, cx + ringR, cy + ringR);
            float sweep = progress * 360f;
            // A start angle of -90 begins the arc at twelve o'clock, and a positive sweep draws it
            // clockwise.
            canvas.drawArc(rf, -90f, sweep, false, paint);
        }

        // Center: circle (idle) or square (recording)
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AppNativeStoryCameraActivity.accentColor);
        if (activity.recording) {
            // s is half the square's side, so the square is 32 dp wide with 6 dp corner radii.
            float s = activity.dp(16f);
            float r = activity.dp(6f);
            canvas.drawRoundRect(cx - s, cy - s, cx + s, cy + s, r, r, paint);
        } else {
            // The idle disc sits 8 dp inside the ring's radius, leaving a visible gap between the
            // disc and the ring.
            float innerR = ringR - activity.dp(8f);
            canvas.drawCircle(cx, cy, innerR, paint);
        }
    }
}
