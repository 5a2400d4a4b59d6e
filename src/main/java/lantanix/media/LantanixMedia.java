/*
 * Bridges JavaScript calls to audio playback through Media3 ExoPlayer and to live microphone
 * capture through AudioRecord, inside a Cordova plugin. execute maps each action name to a
 * handler. audioLoad registers a URL under a new integer media id and prepares a first player for
 * it. createPlayer turns a known media id into a player keyed by its own id, which the resume,
 * pause, seek, loop, volume and dispose handlers then look up. All media sources share one
 * disk-cached HTTP factory built in pluginInitialize. Microphone capture may wait on a permission
 * reply, then streams raw PCM chunks from a background thread over one kept callback until a stop.
 */
package lantanix.media;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two id spaces that never mix: media ids from audioLoad, and player ids from createPlayer.
 */
public class LantanixMedia extends CordovaPlugin {
    private static final String TAG = "LantanixMedia";

    // Constants
    private static final int SAMPLE_RATE = 48000;
    /**
     * Lets onRequestPermissionResult tell its own RECORD_AUDIO reply apart from other permission
     * replies.
     */
    private static final int PERMISSION_REQ_CODE_RECORD_AUDIO = 1001;

    // Media items: iterate tracking, first load
    private int _next_media_id;
    /**
     * Keyed by ids from _next_media_id, starting at 1; entries are added on load and dropped only
     * when onReset clears the map.
     */
    private Map<Integer, MediaItemContext> _mediaItems;
    /**
     * Built once and shared by audioLoad and createPlayer, so every source they create reads
     * through the same disk cache.
     */
    private MediaSource.Factory mediaFactory;
    private DefaultRenderersFactory renderersFactory;
    /**
     * Owns the cache folder until onDestroy releases it.
     */
    private SimpleCache simpleCache;

    // Media instances
    private int _next_player_id;
    /**
     * Keyed by ids from _next_player_id, starting at 1; disposePlayer removes an entry and onReset
     * clears them all.
     */
    private Map<Integer, MediaPlayerContext> _players;

    // Microphone recording - modern API
    private volatile boolean isRecording = false;
    private AudioRecord audioRecord;
    private Thread recordingThread;
    private CallbackContext recordingCallback;
    private CallbackContext pendingMicrophoneStartCallback;
    private byte[] audioBuffer;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        // Media items
        _next_media_id = 1;
        _mediaItems = new ArrayMap<>();

        // Media instances
        _next_player_id = 1;
        _players = new ArrayMap<>();

        // Create cache directory in app's cache
        String cacheDirPath = cordova.getContext().getCacheDir().getAbsolutePath() + File.separator + "sd_media";
        File cacheDirectory = new File(cacheDirPath);
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }

        // ExoPlayer Cache
        long cacheSize = 100L * 1024L * 1024L; // 100MB cache
        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(cacheSize);
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(cordova.getContext());

        simpleCache = new SimpleCache(cacheDirectory, evictor, databaseProvider);

        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory();
        cacheDataSourceFactory.setCache(simpleCache);
        cacheDataSourceFactory.setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory());
        // If the cache fails on read or write, the data is fetched straight from the HTTP upstream
        // and the cache is bypassed, so playback continues.
        cacheDataSourceFactory.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        this.mediaFactory = new ProgressiveMediaSource.Factory(cacheDataSourceFactory);
        renderersFactory = new DefaultRenderersFactory(cordova.getContext());
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false, so Cordova reports an invalid action; every known action
        // returns true, even when its handler answers with an error.
        switch (action) {
            case "microphoneStart":
                microphoneStart(args, callbackContext);
                break;
            case "microphoneStop":
                microphoneStop(args, callbackContext);
                break;
            case "audioLoad":
                audioLoad(args, callbackContext);
                break;
            case "audioCreatePlayer":
                createPlayer(args, callbackContext);
                break;
            case "audioResume":
                resumePlayer(args, callbackContext);
                break;
            case "audioSeek":
                seek(args, callbackContext);
                break;
            case "audioSetLoop":
                setLoop(args, callbackContext);
                break;
            case "audioSetVolume":
                setVolume(args, callbackContext);
                break;
            case "audioPause":
                pausePlayer(args, callbackContext);
                break;
            case "audioDispose":
                disposePlayer(args, callbackContext);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Argument 0 is a media id from audioLoad. callbackContext is kept as the player's
     * statusCallback, and disposePlayer answers it later.
     */
    private void createPlayer(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        int mediaId = args.getInt(0);

        MediaItemContext entry = _mediaItems.get(mediaId);
        if (null == entry)   // unknown media id: report success without creating a player
        {
            callbackContext.success();
            return;
        }

        // Post-increment: the first player gets id 1, the next 2, and ids are not reused after
        // dispose.
        int id = _next_player_id++;

        MediaPlayerContext ctx = new MediaPlayerContext();
        ctx.mediaItem = entry;
        // Binds the player's handler to the calling thread's looper; requireNonNull throws if that
        // thread has no looper.
        ctx.handler = new Handler(Objects.requireNonNull(Looper.myLooper()));

        ctx.id = id;
        ctx.statusCallback = callbackContext;

        // Initialize player set
        ExoPlayer mediaPlayer = new ExoPlayer.Builder(cordova.getContext())
                .setRenderersFactory(renderersFactory)
                .build();
        ctx.player = mediaPlayer;
        _players.put(id, ctx);

        // Listen for player events
        mediaPlayer.addListener(ctx);
        // Reuses a source popped from the item's cachedFreeSources when one is there; popping
        // removes it, so two players never share it. Otherwise a fresh source comes from the
        // shared cached factory.
        MediaSource source = entry.cachedFreeSources.isEmpty() ? mediaFactory.createMediaSource(entry.mediaItem) : entry.cachedFreeSources.pop();
        mediaPlayer.setMediaSource(source);
        mediaPlayer.prepare();
        debugThread(ctx);
    }

    /**
     * Logs an error only when called on a thread other than the one whose looper the player's
     * handler holds; it does not throw, so the caller continues.
     */
    private static void debugThread(MediaPlayerContext ctx) {
        Looper playingLooper = Looper.myLooper();
        if (ctx.handler.getLooper() != playingLooper) {
            Log.e(TAG, "thread error");
        }
    }

    /**
     * Argument 0 is the URL. Each call stores a new media item under the next media id and sends
     * no result here: callbackContext is kept on the item as readyCallback.
     */
    private void audioLoad(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        String url = args.getString(0);

        // check if url is already loaded
        for (Map.Entry<Integer, MediaItemContext> entry : _mediaItems.entrySet()) {
            MediaItemContext ctx = entry.getValue();
            if (ctx.url.equals(url)) {
                break;
            }
        }

        MediaItem mediaItem = MediaItem.fromUri(url);
        MediaSource mediaSource = this.mediaFactory.createMediaSource(mediaItem);

        int mediaId = _next_media_id++;
        MediaItemContext ctx = new MediaItemContext();
        ctx.id = mediaId;
        ctx.url = url;
        ctx.mediaItem = mediaItem;
        _mediaItems.put(mediaId, ctx);

        // time to create a player from this media soon!

        ctx.readyCallback = callbackContext;
        ctx.firstMediaSource = mediaSource;     // 첫번째 미디어 소스를 추가
        // This first player is built without the shared renderersFactory, so it uses ExoPlayer's
        // default renderers; prepare starts loading through the cache.
        ctx.firstPlayer = new ExoPlayer.Builder(cordova.getContext()).build();
        ctx.firstPlayer.addListener(ctx);
        ctx.firstPlayer.setMediaSource(mediaSource);
        ctx.firstPlayer.prepare();
    }

    private void audioLoad2(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        MediaItem mediaItem = MediaItem.fromUri(args.getString(0));

        // Media Source without cache
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();

        int mediaId = _next_media_id++;

        var entry = new MediaItemContext();
        entry.id = mediaId;
        entry.mediaItem = mediaItem;

        _mediaItems.put(mediaId, entry);

        // time to create a player from this media soon!

        entry.readyCallback = callbackContext;
        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        mediaSourceFactory.createMediaSource(mediaItem);

        entry.firstPlayer = new ExoPlayer.Builder(cordova.getContext()).build();
        entry.firstPlayer.addListener(entry);
        entry.firstPlayer.setMediaItem(mediaItem);
        entry.firstPlayer.prepare();
    }

    /**
     * Arguments: 0 player id, 1 loop flag, 2 position in seconds, 3 optional duration (optDouble
     * gives NaN when it is absent).
     */
    void resumePlayer(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        int playerId = args.getInt(0);
        boolean loop = args.getBoolean(1);
        double position = args.getDouble(2);
        double playDuration = args.optDouble(3);

        MediaPlayerContext ctx = _players.get(playerId);
        if (null == ctx) {
            callbackContext.error("player not found");
            return;
        }
        debugThread(ctx);

        // Resume. with option "repeat"
        ctx.isLoop = loop;

        // REPEAT_MODE_ONE replays the single loaded item without end; REPEAT_MODE_OFF plays it
        // once.
        ctx.player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);

        ctx.player.play();
    }

    void pausePlayer(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        int playerId = args.getInt(0);

        MediaPlayerContext ctx = _players.get(playerId);
        if (null == ctx) {
            callbackContext.error("player not found");
            return;
        }
        debugThread(ctx);

        // Pausing keeps the position, so a later resume continues from the same point.
        ctx.player.pause();
    }

    void disposePlayer(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        int playerId = args.getInt(0);

        // Removed before release, so a second dispose with the same id gets "player not found"
        // rather than touching a released player.
        MediaPlayerContext ctx = _players.remove(playerId);
        if (null == ctx) {
            callbackContext.error("player not found");
            return;
        }
        debugThread(ctx);

        ctx.player.clearMediaItems();
        // After release the player can't be used again, so the context's references are cleared
        // below.
        ctx.player.release();

        ctx.mediaSource = null;
        ctx.mediaItem = null;
        ctx.player = null;

        JSONObject obj = new JSONObject();
        obj.put("disposed", true);
        // Ends the channel opened by createPlayer: its statusCallback gets {"disposed": true} as a
        // non-kept result, so that callback receives nothing more.
        ctx.statusCallback.error(obj);
        Log.d(TAG, "media player disposed:" + ctx.id);
    }

    void setLoop(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        int playerId = args.getInt(0);
        boolean loop = args.getBoolean(1);

        MediaPlayerContext ctx = _players.get(playerId);
        if (null == ctx) {
            callbackContext.error("player not found");
            return;
        }
        debugThread(ctx);

        // Only touches the player when the flag changes, which keeps resumePlayer's stored isLoop
        // and the repeat mode in step.
        if (ctx.isLoop != loop) {
            ctx.isLoop = loop;
            ctx.player.setRepeatMode(ctx.isLoop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
    }

    private void seek(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        int playerId = args.getInt(0);

        MediaPlayerContext ctx = _players.get(playerId);
        if (null == ctx) {
            callbackContext.error("player not found");
            return;
        }
        debugThread(ctx);

        double position = args.getDouble(1);
        // Seconds to milliseconds, truncated toward zero: 2.5 becomes 2500 ms and 1.2345 becomes
        // 1234 ms.
        ctx.player.seekTo((long) (position * 1000));
    }

    private void setVolume(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        int playerId = args.getInt(0);

        MediaPlayerContext ctx = _players.get(playerId);
        if (null == ctx) {
            callbackContext.error("player not found");
            return;
        }
        debugThread(ctx);

        // ExoPlayer takes a linear gain from 0 to 1; the double is narrowed to float.
        float volume = (float) args.getDouble(1);
        ctx.player.setVolume(volume);
    }

    private void pauseAll() {
        Iterator<Map.Entry<Integer, MediaPlayerContext>> iter = _players.entrySet().iterator();
        while (iter.hasNext()) {
            iter.next();
        }
    }

    private void resumeAll() {
        Iterator<Map.Entry<Integer, MediaPlayerContext>> iter = _players.entrySet().iterator();
        while (iter.hasNext()) {
            iter.next();
        }
    }

    /**
     * Cordova calls this when the WebView reloads or navigates. Each release is posted to the
     * player's own handler so it runs on the thread that created the player. The lambda captures
     * ctx, so clearing the map right after does not stop the release.
     */
    @Override
    public void onReset() {
        super.onReset();

        for (Map.Entry<Integer, MediaPlayerContext> kv : _players.entrySet()) {
            debugThread(kv.getValue());

            MediaPlayerContext ctx = kv.getValue();
            ctx.handler.post(() -> ctx.player.release());
        }
        _players.clear();
        _mediaItems.clear();

        // Stop any ongoing recording
        stopRecordingInternal();
    }

    @Override
    public void onDestroy() {
        // SimpleCache allows one instance per folder at a time, so without this release a new
        // instance on sd_media would fail.
        super.onDestroy();
        // Frees the cache folder for the plugin of the app's next start in this process.
        simpleCache.release();
    }

    /// Microphone recording methods

    private void microphoneStart(CordovaArgs args, CallbackContext callbackContext) {
        // Only one recording runs at a time. A start while recording first tears down the old
        // recorder and thread, and the old callback gets no further chunks.
        Log.d(TAG, "microphoneStart");

        // If already recording, stop existing recording first
        if (isRecording) {
            stopRecordingInternal();
        }

        // Check permission
        if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            startRecordingInternal(callbackContext);
        } else {
            // Store callback and request permission
            pendingMicrophoneStartCallback = callbackContext;
            // The answer comes back in onRequestPermissionResult under code 1001, which then
            // starts or rejects the stored callback.
            PermissionHelper.requestPermission(this, PERMISSION_REQ_CODE_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Works whether or not a recording is running, because stopRecordingInternal checks each field
     * for null. It always answers {"status": "stopped"}.
     */
    private void microphoneStop(CordovaArgs args, CallbackContext callbackContext) {
        Log.d(TAG, "microphoneStop");

        stopRecordingInternal();

        JSONObject obj = new JSONObject();
        try {
            obj.put("status", "stopped");
        } catch (JSONException ignored) {
        }
        callbackContext.success(obj);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                         int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQ_CODE_RECORD_AUDIO) {
            // Only index 0 is read, since the request named a single permission; an empty array
            // means the request was cancelled and counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, start recording
                if (pendingMicrophoneStartCallback != null) {
                    CallbackContext callback = pendingMicrophoneStartCallback;
                    // Cleared before use, so the pending callback is answered only once.
                    pendingMicrophoneStartCallback = null;
                    startRecordingInternal(callback);
                }
            } else {
                // Permission denied
                if (pendingMicrophoneStartCallback != null) {
                    CallbackContext callback = pendingMicrophoneStartCallback;
                    pendingMicrophoneStartCallback = null;
                    JSONObject err = new JSONObject();
                    err.put("error", true);
                    err.put("reason", "RECORD_AUDIO permission denied by user");
                    callback.error(err);
                }
            }
        }
    }

    /**
     * The lint check is suppressed because both callers reach this only after RECORD_AUDIO is
     * known to be granted: microphoneStart checks it, and the permission reply grants it.
     */
    @SuppressLint("MissingPermission")
    private void startRecordingInternal(CallbackContext callbackContext) {
        Log.d(TAG, "startRecordingInternal");

        recordingCallback = callbackContext;

        // 48kHz, mono, PCM 16-bit
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat);
        // getMinBufferSize returns a negative error code for unsupported settings, and the max
        // keeps at least 2048 bytes. That holds 1024 16-bit mono samples, about 21.3 ms at 48 kHz;
        // a minimum of 3840 would be used as is.
        int bufferSizeInBytes = Math.max(2048, minBufferSize);

        audioBuffer = new byte[bufferSizeInBytes];

        // Create and initialize AudioRecord using modern API
        try {
            // The builder throws for parameters the device rejects, and the catch then tries the
            // legacy constructor with the same settings.
            audioRecord = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(new AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(audioFormat)
                    .setChannelMask(channelConfig)
                    .build())
                .setBufferSizeInBytes(bufferSizeInBytes)
                .build();
        }
        catch (Exception e) {
            // Fall back to the legacy constructor
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, channelConfig, audioFormat, bufferSizeInBytes);
            }
            catch (Exception e1) {
                Log.e(TAG, "Failed to create AudioRecord: " + e1.getMessage());
                // Resets the shared state so a later stop or start sees no recording in progress.
                isRecording = false;
                recordingCallback = null;
                audioBuffer = null;

                JSONObject err = new JSONObject();
                try {
                    err.put("error", true);
                    err.put("reason", e1.getMessage());
                } catch (JSONException ignored) {
                }
                callbackContext.error(err);
                return;
            }
        }
        try {
            // Turns off automatic gain control on this capture session, so the chunks carry the
            // microphone's unadjusted level.
            disablePreProcessing(audioRecord.getAudioSessionId());
        }
        catch (Exception e1) {
            // Pre-processing could not be disabled; recording continues anyway.
        }

        // The legacy constructor reports a bad setup through its state rather than by throwing, so
        // both creation paths are checked here.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord initialization failed");
            isRecording = false;
            recordingCallback = null;
            audioBuffer = null;

            JSONObject err = new JSONObject();
            try {
                err.put("error", true);
                err.put("reason", "AudioRecord initialization failed");
            } catch (JSONException ignored) {
            }
            callbackContext.error(err);
            return;
        }

        // Set before the thread starts; otherwise its loop condition would fail at once and the
        // thread would exit.
        isRecording = true;
        audioRecord.startRecording();

        // Start recording thread. It keeps its own recorder and buffer, which a stop clears in the
        // fields, and ends once a restart has replaced the recorder.
        final AudioRecord record = audioRecord;
        final byte[] buffer = audioBuffer;
        recordingThread = new Thread(() -> {
            while (isRecording && record == audioRecord) {
                // Blocking read of up to buffer.length bytes; zero or negative error codes
                // are skipped and the loop keeps reading.
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    // Copy read data and send via callback
                    final byte[] chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);

                    // A byte[] result reaches JavaScript as an ArrayBuffer.
                    PluginResult result = new PluginResult(PluginResult.Status.OK, chunk);
                    // Keeps the JavaScript callback open so the same callback gets every following
                    // chunk.
                    result.setKeepCallback(true);

                    // Sent from this thread, so the chunks reach JavaScript in the order they were
                    // read. Read at send time, so after a stop it finds null and sends nothing.
                    CallbackContext callback = recordingCallback;
                    if (callback != null) {
                        callback.sendPluginResult(result);
                    }
                }
            }
        });
        recordingThread.start();

        // Send initial success callback to indicate recording started
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", "started");
        } catch (JSONException ignored) {
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
        result.setKeepCallback(true);
        // The same callback first gets {"status": "started"}, kept open so the audio chunks can
        // follow on it.
        callbackContext.sendPluginResult(result);
    }

    /**
     * Order matters. Clearing the flag ends the thread's loop, stopping the recorder ends the
     * recording, and the join waits up to 1000 ms. A thread still running after that is not forced
     * to end, but it finds the fields cleared.
     */
    private void stopRecordingInternal() {
        Log.d(TAG, "stopRecordingInternal");

        isRecording = false;

        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping AudioRecord: " + e.getMessage());
            }
            audioRecord.release();
            audioRecord = null;
        }

        if (recordingThread != null) {
            try {
                recordingThread.join(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted waiting for recording thread: " + e.getMessage());
            }
            recordingThread = null;
        }

        // Cleared after the join; a chunk read later finds null at send time and is dropped.
        recordingCallback = null;
        audioBuffer = null;
    }

    /**
     * Catches Throwable so a failure anywhere in the effect API is only logged and never stops
     * startRecordingInternal. The log shows setEnabled's status code and the state read back from
     * the effect.
     */
    private void disablePreProcessing(int sessionId) {
        if (AutomaticGainControl.isAvailable()) {
            try {
                AutomaticGainControl agc = AutomaticGainControl.create(sessionId);
                if (agc != null) {
                    final int result = agc.setEnabled(false);
                    Log.i(TAG,
                            "AGC disabled, result="
                                    + result
                                    + ", enabled="
                                    + agc.getEnabled());
                }
                else {
                    Log.i(TAG, "AGC create returned null");
                }
            }
            catch (Throwable e) {
                Log.w(TAG, "Disable AGC failed", e);
            }
        }
        else {
            Log.i(TAG, "AGC not available");
        }
    }
}
