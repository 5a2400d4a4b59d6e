/*
 * Checks the LantanixMedia plugin's audio players and microphone. The audio comes from a local
 * HTTP server serving one generated WAV file, and the microphone from a scripted ShadowAudioRecord
 * source. Answers arrive later than the call, so waitFor idles the main looper in 10 ms steps
 * until a call holds enough results, giving up after 30 s. The plugin's private _mediaItems and
 * _players maps are read through reflection to check pooled sources and player state. setUp starts
 * the server and the app, and tearDown stops the server and clears the audio source.
 */
package lantanix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;
import com.zenrovia.escape.wjmj.App;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LantanixMediaTest {
    private HttpServer server;
    private String url;
    private App app;

    @Before
    public void setUp() throws Exception {
        // 1 s of 8 kHz mono 16-bit silence as a WAV file
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data length, which is the file length minus 8. The fmt
        // chunk gives 16 bytes, PCM format 1, one channel, 8000 Hz, a byte rate of 16000, block
        // align 2 and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
        // Port 0 lets the system pick a free port, which is read back for the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.wav", ex -> {
            // The length sent is the whole backing array, header plus 16000 zero bytes.
            ex.sendResponseHeaders(200, wav.capacity());
            ex.getResponseBody().write(wav.array());
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
        app = App.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the source keeps a scripted source from carrying over into the next test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void audioLoadAnswersNewMediaIdsAndAnUnreachableUrlAnError() throws Exception {
        assertEquals("1", waitFor(app.call("LantanixMedia", "audioLoad", url), 1).last().getMessage());
        // the same url again is a new media
        App.Calls again = waitFor(app.call("LantanixMedia", "audioLoad", url), 1);
        assertEquals(PluginResult.Status.OK.ordinal(), again.last().getStatus());
        assertEquals("2", again.last().getMessage());

        // The port was free a moment ago and the socket is closed again, so nothing is expected to
        // be listening on it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        App.Calls unreachable = waitFor(app.call("LantanixMedia", "audioLoad", "http://127.0.0.1:" + port + "/a.wav"), 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), unreachable.last().getStatus());
        assertTrue(new JSONObject(unreachable.last().getMessage()).getBoolean("error"));
    }

    @Test
    public void audioCreatePlayerSendsItsStatesAndPlaysToTheEnd() throws Exception {
        waitFor(app.call("LantanixMedia", "audioLoad", url), 1);
        // The map is keyed by media id, and the first load in a fresh app is id 1.
        MediaItemContext media = this.<MediaItemContext>map("_mediaItems").get(1);
        // the source that the load prepared waits in the pool for the first player
        assertEquals(1, media.cachedFreeSources.size());
        // == checks identity: the pooled source is the same object as firstMediaSource.
        assertTrue(media.cachedFreeSources.peek() == media.firstMediaSource);
        App.Calls status = waitFor(app.call("LantanixMedia", "audioCreatePlayer", 1), 1);
        assertEquals("{\"id\":1,\"state\":\"ready\"}", status.last().getMessage());
        assertTrue(status.last().getKeepCallback());
        // The first player took the pooled source.
        assertTrue(media.cachedFreeSources.isEmpty());
        App.Calls second = waitFor(app.call("LantanixMedia", "audioCreatePlayer", 1), 1);
        assertEquals("{\"id\":2,\"state\":\"ready\"}", second.last().getMessage());

        // Media 9 does not exist. The call answers OK without keepCallback and adds no player, so
        // the count stays at 2.
        App.Calls unknown = app.call("LantanixMedia", "audioCreatePlayer", 9);
        assertEquals(PluginResult.Status.OK.ordinal(), unknown.last().getStatus());
        assertFalse(unknown.last().getKeepCallback());
        assertEquals(2, players().size());

        app.call("LantanixMedia", "audioResume", 1, false, 0);
        // Three results: ready, then playing, then ended, as the one-second file plays while
        // waitFor moves the clock.
        waitFor(status, 3);
        assertEquals("{\"id\":1,\"state\":\"playing\"}", status.results.get(1).getMessage());
        assertEquals("{\"id\":1,\"state\":\"ended\"}", status.results.get(2).getMessage());
    }

    @Test
    public void controlsActOnThePlayerAndAnUnknownIdIsNotFound() throws Exception {
        // Loads the file and creates player 1.
        player();
        Player player = players().get(1).player;
        // Looping true sets REPEAT_MODE_ONE, and false sets it back to off.
        app.call("LantanixMedia", "audioResume", 1, true, 0);
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        app.call("LantanixMedia", "audioResume", 1, false, 0);
        assertEquals(Player.REPEAT_MODE_OFF, player.getRepeatMode());
        app.call("LantanixMedia", "audioPause", 1);
        assertFalse(player.getPlayWhenReady());
        app.call("LantanixMedia", "audioSeek", 1, 0.5);
        // The seek argument is in seconds: 0.5 becomes a position of 500 ms.
        assertEquals(500, player.getCurrentPosition());
        app.call("LantanixMedia", "audioSetLoop", 1, false);
        assertEquals(Player.REPEAT_MODE_OFF, player.getRepeatMode());
        app.call("LantanixMedia", "audioSetLoop", 1, true);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        app.call("LantanixMedia", "audioSetVolume", 1, 0.25);
        assertEquals(0.25f, player.getVolume(), 0f);

        // Id 7 has no player. Each row is an action name followed by its arguments.
        Object[][] calls = {{"audioResume", 7, true, 0}, {"audioPause", 7}, {"audioSeek", 7, 1},
                {"audioSetLoop", 7, true}, {"audioSetVolume", 7, 1}, {"audioDispose", 7}};
        for (Object[] call : calls) {
            Object[] args = java.util.Arrays.copyOfRange(call, 1, call.length);
            PluginResult result = app.call("LantanixMedia", (String) call[0], args).last();
            // The action name in the failure message shows which call broke.
            assertEquals(call[0] + "", PluginResult.Status.ERROR.ordinal(), result.getStatus());
            // The message is a JSON string, so it includes the quotes.
            assertEquals("\"player not found\"", result.getMessage());
        }
    }

    @Test
    public void audioDisposeEndsTheStatusCallbackOnce() throws Exception {
        App.Calls status = player();
        Player player = players().get(1).player;
        app.call("LantanixMedia", "audioDispose", 1);
        // Dispose ends the status callback with ERROR and {"disposed":true}.
        assertEquals(PluginResult.Status.ERROR.ordinal(), status.last().getStatus());
        assertEquals("{\"disposed\":true}", status.last().getMessage());
        assertFalse(status.last().getKeepCallback());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        // The second dispose finds nothing, so the first removed the player from the map.
        assertEquals("\"player not found\"", app.call("LantanixMedia", "audioDispose", 1).last().getMessage());
    }

    @Test
    public void anAppStartedAgainInTheSameProcessStillLoadsMedia() throws Exception {
        waitFor(app.call("LantanixMedia", "audioLoad", url), 1);
        // The first app's activity goes through pause, stop and destroy before a second app starts
        // in the same process, and that app's first load answers "1" again.
        app.controller.pause().stop().destroy();
        app = App.start();
        assertEquals("1", waitFor(app.call("LantanixMedia", "audioLoad", url), 1).last().getMessage());
    }

    @Test
    public void microphoneStartAsksRecordAudioAndSendsPcmChunks() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each byte is its index within the read, and each read takes 20 ms, which paces
                // the chunks.
                for (int i = 0; i < size; i++) data[offset + i] = (byte) i;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        // With the permission denied, the plugin has to ask for it.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        App.Calls denied = app.call("LantanixMedia", "microphoneStart");
        assertTrue(denied.results.isEmpty());
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.last().getStatus());
        assertTrue(new JSONObject(denied.last().getMessage()).getBoolean("error"));

        App.Calls mic = app.call("LantanixMedia", "microphoneStart");
        // Granted on the shadow before the answer, so the state and the dialog's result agree.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("{\"status\":\"started\"}", mic.results.get(0).getMessage());
        assertTrue(mic.results.get(0).getKeepCallback());
        // Waits for the started message plus at least two chunks.
        waitFor(mic, 3);
        PluginResult chunk = mic.results.get(1);
        assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, chunk.getMessageType());
        assertTrue(chunk.getKeepCallback());
        // ArrayBuffer results carry their bytes as base64 text.
        byte[] pcm = Base64.getDecoder().decode(chunk.getMessage());
        // At least 2048 bytes, and an even count for 16-bit samples.
        assertTrue(pcm.length >= 2048 && pcm.length % 2 == 0);
        // The source writes each byte's index, so byte 5 reads 5.
        assertEquals(5, pcm[5]);

        // a new start takes the chunks over from the earlier caller
        App.Calls restarted = app.call("LantanixMedia", "microphoneStart");
        // After the restart collects three results, the earlier caller has received no more.
        int before = mic.results.size();
        waitFor(restarted, 3);
        assertEquals(before, mic.results.size());
        app.call("LantanixMedia", "microphoneStop");
    }

    @Test
    public void microphoneStopEndsTheChunks() throws Exception {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts the reads served so far.
            int reads;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // 300 chunks at once, then none
                if (reads == 300) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                    // After the 300th read, every read waits 20 ms and returns 0 bytes.
                    return 0;
                }
                // Only the first byte is set. It carries the read's number, which the order check
                // below reads back.
                data[offset] = (byte) reads++;
                return size;
            }
        });
        App.Calls mic = waitFor(app.call("LantanixMedia", "microphoneStart"), 100);
        // With the permission already granted, no permission request is started.
        assertTrue(shadowOf(app.activity).getNextStartedActivityForResult() == null);
        // A log line starting with "AGC" is expected under the "LantanixMedia" tag.
        assertTrue(ShadowLog.getLogsForTag("LantanixMedia").stream().anyMatch(l -> l.msg.startsWith("AGC")));
        PluginResult stopped = app.call("LantanixMedia", "microphoneStop").last();
        assertEquals("{\"status\":\"stopped\"}", stopped.getMessage());
        // The count must stay the same over a second 200 ms wait after stopping.
        Thread.sleep(200);
        int count = mic.results.size();
        Thread.sleep(200);
        assertEquals(count, mic.results.size());
        // the chunks came in the order they were read
        byte next = 0;
        // Status messages are skipped. next is a byte, so after 127 it wraps to -128, matching the
        // (byte) cast of read 128.
        for (PluginResult chunk : mic.results) {
            if (chunk.getMessageType() != PluginResult.MESSAGE_TYPE_ARRAYBUFFER) continue;
            assertEquals(next++, Base64.getDecoder().decode(chunk.getMessage())[0]);
        }
    }

    /** Loads the WAV, then makes a player of it and waits until it is ready. */
    private App.Calls player() throws Exception {
        // Relies on this being the app's first load, so the media id is 1.
        waitFor(app.call("LantanixMedia", "audioLoad", url), 1);
        return waitFor(app.call("LantanixMedia", "audioCreatePlayer", 1), 1);
    }

    /** Answers the open permission request as the system's dialog does. */
    private void answerPermission(int grant) {
        // The permission request shows up as an activity started for result.
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.RECORD_AUDIO, names[0]);
        // Returns RESULT_OK with the names and one grant result, in the form the system dialog
        // sends back.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    private Map<Integer, MediaPlayerContext> players() throws Exception {
        return map("_players");
    }

    @SuppressWarnings("unchecked")
    private <T> Map<Integer, T> map(String name) throws Exception {
        // The field is looked up on the class and read from the app's plugin instance. The
        // caller's T fixes the value type unchecked.
        Field field = LantanixMedia.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<Integer, T>) field.get(app.plugin("LantanixMedia"));
    }

    private static App.Calls waitFor(App.Calls calls, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (calls.results.size() < count && System.currentTimeMillis() < end) {
            // the players' threads run on the clock that idling moves on
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Sleeping gives the plugin's own threads real time as well.
            Thread.sleep(10);
        }
        // If the wait ran out, the assertion fails and reports the count reached.
        assertTrue("results " + calls.results.size(), calls.results.size() >= count);
        return calls;
    }
}
