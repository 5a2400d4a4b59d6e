/*
 * Turns one player's events into messages on a single kept-open callback. Ready and ended become
 * state messages, the start of playing becomes "playing", and errors go out as an ERROR result
 * carrying a reason. statusCallback must be set before the listener is attached to the player.
 */
package lantanix.media;

import android.os.Handler;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One player of a loaded media; sends its id and state changes on the status callback, which stays
 * open until the player is disposed.
 */
class MediaPlayerContext implements Player.Listener {
    int id;
    MediaItemContext mediaItem;
    Handler handler;
    CallbackContext statusCallback;
    ExoPlayer player;
    boolean isLoop;
    MediaSource mediaSource;

    /**
     * Only READY and ENDED are sent; IDLE and BUFFERING produce no message.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY) {
            send(PluginResult.Status.OK, "state", "ready");
        } else if (playbackState == Player.STATE_ENDED) {
            send(PluginResult.Status.OK, "state", "ended");
        }
    }

    /**
     * Only the start of playback is reported; a pause (isPlaying false) sends nothing.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            send(PluginResult.Status.OK, "state", "playing");
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        send(PluginResult.Status.ERROR, "reason", error.getErrorCodeName() + ": " + error.getMessage());
    }

    /**
     * Every message carries the player id so that the page can tell players apart, e.g.
     * {"id":3,"state":"ready"} or {"id":3,"reason":"...","error":true}. The keep flag is set even
     * on errors, so the callback stays open after a failure.
     */
    private void send(PluginResult.Status status, String key, String value) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put(key, value);
            if (status == PluginResult.Status.ERROR) {
                obj.put("error", true);
            }
        } catch (JSONException ignored) {
        }
        PluginResult result = new PluginResult(status, obj);
        result.setKeepCallback(true);
        statusCallback.sendPluginResult(result);
    }
}
