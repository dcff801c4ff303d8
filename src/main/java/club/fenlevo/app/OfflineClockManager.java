/*
 * Queues clock records as a JSON array string in a private preferences file and posts each one as
 * a form to the portal on a single background thread. save appends a record under the object's
 * lock, notifies the listener and tries to send the queue. start registers a default-network
 * callback so that every network that comes up triggers another try; stop unregisters it and shuts
 * the worker down. A record leaves the queue only after a 2xx reply, matched by its exact JSON
 * text. The listener runs on the caller's thread after a save and on the worker after each
 * accepted record.
 */
package club.fenlevo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Keeps clocks made without internet in the app's private storage and submits them to the
// portal when a network returns.
public class OfflineClockManager {
    /**
     * Base address for requests unless a system property replaces it; the session cookie is always
     * read for this address.
     */
    private static final String PORTAL = "https://portal.example";

    /**
     * Carries only the text shown to the user, for both success and failure.
     */
    static final class SaveResult {
        final String message;
        SaveResult(String message) { this.message = message; }
    }

    /**
     * Run after every change to the queue so a caller can refresh, e.g., pendingCount; it may run
     * on the worker thread.
     */
    private final Runnable listener;
    private final SharedPreferences prefs;
    private final ConnectivityManager cm;
    // One thread, so two submissions of the same clock never overlap.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * For the current default network this also fires right after registration, then again for
     * each later one; submitPending checks connectivity again itself.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { submitPending(); }
    };

    public OfflineClockManager(Context context, Runnable listener) {
        this.listener = listener;
        this.prefs = context.getSharedPreferences("offline_clocks", Context.MODE_PRIVATE);
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Without start no callback exists, so queued clocks would go out only when save is called;
     * the immediate try also covers records left from earlier runs.
     */
    public void start() {
        cm.registerDefaultNetworkCallback(networkCallback);
        submitPending();
    }

    /**
     * After stop, submitPending returns early because the worker is shut down, though a task
     * already queued still runs to the end.
     */
    public void stop() {
        cm.unregisterNetworkCallback(networkCallback);
        worker.shutdown();
    }

    /**
     * Counts records by parsing the stored array, so unreadable stored text counts as zero.
     */
    public synchronized int pendingCount() {
        return pending().length();
    }

    /**
     * clocked_at is epoch milliseconds taken once, so the stored time and the time in the message
     * match; accuracy is stored only when the fix has one.
     */
    public SaveResult save(String secret, Location location) {
        long now = System.currentTimeMillis();
        try {
            JSONObject clock = new JSONObject().put("secret_code", secret).put("clocked_at", now);
            if (location != null) {
                clock.put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
                if (location.hasAccuracy()) clock.put("accuracy", location.getAccuracy());
            }
            synchronized (this) {
                // Read, append and commit happen under one lock, so a concurrent remove on the
                // worker cannot write back an older array over the new record; commit is used for
                // its boolean result.
                if (!prefs.edit().putString("pending", pending().put(clock).toString()).commit()) {
                    return new SaveResult("Unable to save the offline clock on this phone.");
                }
            }
        } catch (Exception e) {
            // Covers JSON errors, such as put refusing a NaN or infinite coordinate; such a clock
            // is not stored.
            return new SaveResult("Unable to save the offline clock on this phone.");
        }
        // Listener and submission run only after a successful commit.
        listener.run();
        submitPending();
        // Formatted in the device's default time zone; Locale.US keeps the digits in ASCII.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
        return new SaveResult("Offline clock saved at " + time + "." +
                (location == null ? " No location was found." : ""));
    }

    /**
     * A missing key gives the empty default array; unparseable text is also treated as empty, so
     * the next save overwrites it.
     */
    private JSONArray pending() {
        try {
            return new JSONArray(prefs.getString("pending", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * No active network gives null capabilities and counts as offline.
     */
    private boolean online() {
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void submitPending() {
        if (!online() || worker.isShutdown()) return;
        // The queue is read inside the task, not when scheduling, so a task queued behind another
        // sees what the earlier one already removed and does not send those records again.
        worker.execute(() -> {
            JSONArray clocks;
            synchronized (this) { clocks = pending(); }
            for (int i = 0; i < clocks.length(); i++) {
                JSONObject clock = clocks.optJSONObject(i);
                // A non-object entry or a failed post is skipped and stays queued for the next
                // network.
                if (clock != null && submit(clock)) {
                    remove(clock.toString());
                    listener.run();
                }
            }
        });
    }

    /**
     * Reads the current array rather than the task's snapshot, so clocks saved during an upload
     * are kept; only the first entry with identical JSON text is removed.
     */
    private synchronized void remove(String accepted) {
        JSONArray clocks = pending();
        for (int i = 0; i < clocks.length(); i++) {
            if (accepted.equals(String.valueOf(clocks.opt(i)))) {
                clocks.remove(i);
                prefs.edit().putString("pending", clocks.toString()).commit();
                return;
            }
        }
    }

    // A 2xx answer means the portal accepted the clock; anything else keeps it for the next try.
    private boolean submit(JSONObject clock) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // Fixed field order; keys the record lacks, such as the location fields when no fix
            // was found, are left out, and each value is URL-encoded, e.g. a space becomes +.
            for (String key : new String[]{"secret_code", "clocked_at", "latitude", "longitude", "accuracy"}) {
                if (!clock.has(key)) continue;
                if (form.length() > 0) form.append('&');
                form.append(key).append('=').append(URLEncoder.encode(clock.getString(key), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(System.getProperty("fenlevo.portal", PORTAL) + "/offline_clock.php").openConnection();
            // Finite timeouts keep a stalled request from holding the only worker thread forever.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The WebView's session cookie, so the clock lands on the signed-in account.
            String cookie = CookieManager.getInstance().getCookie(PORTAL);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on success, on a failed status and on exceptions alike, so the connection is
            // always released.
            if (conn != null) conn.disconnect();
        }
    }
}
