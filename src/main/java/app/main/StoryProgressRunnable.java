/*
 * Runnable scheduled on the story camera activity's handler. Kind 0 calls handleTimeout. Any other
 * kind performs one recording progress tick that updates the timer text and the record button,
 * then either stops recording at the maximum duration or schedules the next tick.
 */
package app.main;

import android.os.SystemClock;

import java.util.Locale;

public final class StoryProgressRunnable implements Runnable
{
    public final int kind;
    public final AppNativeStoryCameraActivity activity;

    public StoryProgressRunnable(AppNativeStoryCameraActivity activity, int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
                this.activity.handleTimeout();

                break;

            default:
                AppNativeStoryCameraActivity activity = this.activity;

                // A tick runs only while recording is active and neither stopping nor finished;
                // otherwise it does not reschedule itself, which ends the loop.
                if (activity.recording && !activity.stopping && !activity.finished)
                {
                    // Elapsed time is capped at maxDurationMs; with a 30000 ms maximum and 12345
                    // ms elapsed, the timer shows 12 seconds and progress is about 0.41.
                    long effectiveElapsed = Math.min(activity.maxDurationMs,
                                                     SystemClock.elapsedRealtime() - activity.recordingStartedAt);

                    activity.timerText.setText(
                            String.format(Locale.forLanguageTag("fa"), "۰:%02d",
                                          (effectiveElapsed / 1000L)));

                    // A non-positive maximum gives progress 0 instead of dividing by it; with a
                    // maximum of 0, the capped elapsed is at most 0, so the stop branch runs.
                    activity.recordButton.progress =
                            (activity.maxDurationMs <= 0L) ? 0f :
                            effectiveElapsed / (float) activity.maxDurationMs;

                    activity.recordButton.invalidate();

                    if (effectiveElapsed >= activity.maxDurationMs)
                    {
                        activity.stopRecording();
                    } else
                    {
                        // The next tick runs 100 ms later through activity.progressTick.
                        activity.handler.postDelayed(
                                activity.progressTick, 100L);
                    }

                }
        }
    }
}
