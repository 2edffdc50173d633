package unnamed;

import android.media.MediaPlayer;

/** Starts a player as soon as its asynchronous preparation is done. */
public final class StartOnPrepared implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }
}
