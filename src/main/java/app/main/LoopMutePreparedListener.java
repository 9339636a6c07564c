/*
 * Once a media player is prepared, makes it loop and sets both channel volumes to zero.
 */
package app.main;

import android.media.MediaPlayer;

public final class LoopMutePreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer player) {
        player.setLooping(true);
        player.setVolume(0.0f, 0.0f);
    }
}
