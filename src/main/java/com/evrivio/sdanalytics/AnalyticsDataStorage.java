/*
 * Records are built in memory from the identity fields and appended to one JSON array file, so the
 * queue outlives the process. The file and its lock are static, so every instance and the sender
 * thread work on the same queue, while each instance supplies its own identity fields. QueueRecord
 * reads, appends and rewrites the file under the lock, and FlushRecordQueue hands the send to the
 * single sender thread. A send snapshots the queue, POSTs it outside the lock, and on a 2xx reply
 * rewrites the file without the snapshot's leading records. init must come before queueing, or the
 * identity fields are still null.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The analytics record queue. Each record keeps the event name, time (seconds), device id, account,
 * sub-app, channel, site and properties, and stays in a file in the app's storage until a flush has
 * sent it. A flush POSTs the queued records as a JSON array to the report address ("reportUrl") of
 * the stored bootstrap data and keeps them when there is no address or the send fails. A record
 * queued with priority above 0 is sent at once.
 */
public class AnalyticsDataStorage {
    private static final String TAG = "AnalyticsDataStorage";
    private static final String QUEUE_FILE_NAME = "sdanalytics_queue.json";
    private static final String REPORT_URL_KEY = "reportUrl";
    /**
     * Guards every read-modify-write of the queue file, across all instances and the sender
     * thread; without it, two appends, or an append and the trim after a send, could each rewrite
     * the file and lose the other's records.
     */
    private static final Object s_lock = new Object();
    // One sender, so flushes go out one after another and only it removes sent records.
    private static final ExecutorService s_sender = Executors.newSingleThreadExecutor();

    /**
     * Identity fields copied into each record when it is queued, not when it is sent, so a later
     * setAccountID leaves records already queued unchanged; a field still null leaves its key out
     * of the record, as Android's JSONObject.put removes a key whose value is null.
     */
    private String m_deviceID;
    private String m_accountID;
    private String m_subAppID;
    private String m_channel;
    private String m_site;

    /**
     * ctx is not used here; the fields are simply overwritten, so a second init replaces all four
     * values.
     */
    public void init(Context ctx, String deviceID, String accountID, String channel, String site) {
        m_deviceID = deviceID;
        m_accountID = accountID;
        m_channel = channel;
        m_site = site;
    }

    public void setSubAppID(String subAppID) {
        m_subAppID = subAppID;
    }

    public void setAccountID(String accountID) {
        m_accountID = accountID;
    }

    public void QueueRecord(Context ctx, String eventName) {
        QueueRecord(ctx, eventName, null, 0);
    }

    public void QueueRecord(Context ctx, String eventName, Map<String, String> props) {
        QueueRecord(ctx, eventName, props, 0);
    }

    /**
     * The time is whole seconds from integer division, e.g. 1234999 ms gives 1234. If the record
     * cannot be built, nothing is queued or flushed.
     */
    public void QueueRecord(Context ctx, String eventName, Map<String, String> props, int priority) {
        JSONObject record = new JSONObject();
        try {
            record.put("event", eventName);
            record.put("time", System.currentTimeMillis() / 1000);
            record.put("deviceID", m_deviceID);
            record.put("accountID", m_accountID);
            record.put("subAppID", m_subAppID);
            record.put("channel", m_channel);
            record.put("site", m_site);
            record.put("props", props == null ? new JSONObject() : new JSONObject(props));
        } catch (JSONException e) {
            return;
        }
        // The read, append and write stay under one lock so that concurrent callers each see the
        // other's append; an unreadable file is read as empty here, so this write replaces it with
        // just the new record.
        synchronized (s_lock) {
            JSONArray queue = readQueue(ctx);
            queue.put(record);
            writeQueue(ctx, queue);
        }
        // Any priority above 0 flushes the whole queue, not only this record; 0 and negative
        // values leave everything waiting for a later flush.
        if (priority > 0) {
            FlushRecordQueue(ctx);
        }
    }

    /** Sends the queue on the sender thread; the records stay queued until the send succeeds. */
    public void FlushRecordQueue(Context ctx) {
        // The application context is taken so that the queued task holds no Activity while it
        // waits for the sender thread.
        final Context appContext = ctx.getApplicationContext();
        s_sender.submit(() -> sendQueue(appContext));
    }

    /**
     * Runs only on the sender thread, so two sends never overlap and no other code removes
     * records. Without a report address it returns before reading the queue, and an empty queue
     * makes no request.
     */
    private void sendQueue(Context ctx) {
        String reportUrl = getReportUrl(ctx);
        if (reportUrl == null) {
            Log.d(TAG, "no report address, records kept");
            return;
        }
        JSONArray queue;
        // Only the read is locked; the network call below runs without the lock, so QueueRecord is
        // not blocked for up to the two 10 second timeouts.
        synchronized (s_lock) {
            queue = readQueue(ctx);
        }
        if (queue.length() == 0) {
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reportUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(queue.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // The response code is read only after the body is written and closed. Any code
            // outside 200–299 (e.g. 500 or 404) returns early and the file is left as it is.
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "report failed with " + code + ", records kept");
                return;
            }
        } catch (IOException e) {
            Log.w(TAG, "report failed, records kept", e);
            return;
        }
        // Records queued during the send are after the sent ones: drop only the sent ones.
        synchronized (s_lock) {
            JSONArray current = readQueue(ctx);
            JSONArray rest = new JSONArray();
            for (int i = queue.length(); i < current.length(); i++) {
                rest.put(current.opt(i));
            }
            writeQueue(ctx, rest);
        }
        Log.d(TAG, "sent " + queue.length() + " records");
    }

    /**
     * The report address comes from the bootstrap JSON stored in the default shared preferences; a
     * missing entry, JSON that will not parse, or an absent or empty reportUrl all give null,
     * which makes sendQueue keep the records.
     */
    private static String getReportUrl(Context ctx) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        String bootstrap = prefs.getString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, null);
        if (bootstrap == null) {
            return null;
        }
        try {
            String url = new JSONObject(bootstrap).optString(REPORT_URL_KEY, "");
            return url.isEmpty() ? null : url;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A missing file is an empty queue. A file that cannot be read or parsed is also treated as
     * empty, so the next write replaces its content.
     */
    private static JSONArray readQueue(Context ctx) {
        File file = new File(ctx.getFilesDir(), QUEUE_FILE_NAME);
        if (!file.exists()) {
            return new JSONArray();
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            // Reads until the buffer is full or the stream ends, and only the bytes actually read
            // are decoded.
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) break;
                off += n;
            }
            return new JSONArray(new String(data, 0, off, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "unreadable queue, started anew", e);
            return new JSONArray();
        }
    }

    /**
     * FileOutputStream truncates the file on open and the whole array is written each time; a
     * failed write is only logged.
     */
    private static void writeQueue(Context ctx, JSONArray queue) {
        File file = new File(ctx.getFilesDir(), QUEUE_FILE_NAME);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(queue.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "queue not written", e);
        }
    }
}
