/*
 * Listens to the first player of a media until it either becomes ready or fails, and answers
 * readyCallback exactly once. In either case it first releases that player. On ready it also moves
 * the prepared source into the free pool and answers with the media id; on an error it answers an
 * object with error and reason.
 */
package lantanix.media;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayDeque;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loaded media: its first player prepares the first source through the shared cache, then the
 * source waits in the pool for the player that audioCreatePlayer makes.
 */
class MediaItemContext implements Player.Listener {
    int id;
    String url;
    MediaItem mediaItem;
    CallbackContext readyCallback;
    MediaSource firstMediaSource;
    /**
     * Non-null only while the first player is preparing; the listener methods check it so that a
     * second event after release answers nothing.
     */
    ExoPlayer firstPlayer;
    /** Prepared sources that no player holds. */
    final ArrayDeque<MediaSource> cachedFreeSources = new ArrayDeque<>();

    /**
     * States other than READY are ignored, so buffering does not answer the callback.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState != Player.STATE_READY || firstPlayer == null) {
            return;
        }
        releaseFirstPlayer();
        // The source is pooled only after its player is released, so the pool never holds a source
        // still attached to the first player.
        if (firstMediaSource != null) {
            cachedFreeSources.push(firstMediaSource);
        }
        readyCallback.success(id);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (firstPlayer == null) {
            return;
        }
        releaseFirstPlayer();
        JSONObject err = new JSONObject();
        try {
            err.put("error", true);
            // The reason joins the error code name and message, e.g.
            // "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: ...".
            err.put("reason", error.getErrorCodeName() + ": " + error.getMessage());
        } catch (JSONException ignored) {
        }
        readyCallback.error(err);
    }

    /**
     * firstPlayer is cleared before release, so any event delivered during release finds it null
     * and returns.
     */
    private void releaseFirstPlayer() {
        ExoPlayer player = firstPlayer;
        firstPlayer = null;
        player.removeListener(this);
        player.release();
    }
}
