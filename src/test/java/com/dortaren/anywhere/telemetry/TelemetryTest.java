package com.dortaren.anywhere.telemetry;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.dortaren.anywhere.ResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric skips AnyWhereApplication.initTelemetry, so each test sets up what it sets up, with
 * the host setting pointing at a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private static final String KEY = "YOUR_POSTHOG_PROJECT_API_KEY";
    private final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private volatile int status = 200;
    private HttpServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        PosthogHttpClient.hostOverride = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TelemetryReporter.prefs = prefs;
        TelemetryReporter.projectToken = KEY;
        TelemetryReporter.hostUrl = PosthogHttpClient.normalizeHost("https://us.i.posthog.com").concat("/batch/");
        TelemetryReporter.enabled = prefs.getBoolean("setting_telemetry_enabled", true);
        TelemetryReporter.sessionManager = new ResponseHandler(prefs);
        TelemetryReporter.queue = new EventQueue("AnyWhereTelemetry", prefs, "telemetry_pending_events", 100, 20,
                new TelemetryBatchSender((byte) 1));
        prefs.registerOnSharedPreferenceChangeListener(TelemetryReporter.prefsListener);
    }

    @After
    public void tearDown() {
        prefs.unregisterOnSharedPreferenceChangeListener(TelemetryReporter.prefsListener);
        TelemetryReporter.enabled = false;
        TelemetryReporter.projectToken = "";
        LogRecords.enabled.set(false);
        LogRecords.logQueue = null;
        PosthogHttpClient.hostOverride = null;
        server.stop(0);
    }

    private int stored() {
        return TelemetryReporter.queue.storage.loadEvents().length();
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** A crash stored by the crash handler, then the launch event that starts the flush. */
    private void crashThenLaunch() {
        Throwable[] chained = new Throwable[1];
        IllegalStateException boom = new IllegalStateException("boom");
        new CrashReportHandler(app, (thread, error) -> chained[0] = error).uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, chained[0]);
        TelemetryReporter.capture("app_launch", null);
    }

    @Test
    public void launchAndCrashGoInOneBatchAndLeaveTheQueue() throws Exception {
        crashThenLaunch();
        String post = posts.poll(10, SECONDS);
        assertTrue(post, post.startsWith("/batch/ "));
        JSONObject body = new JSONObject(post.substring(8));
        assertEquals(KEY, body.getString("api_key"));
        JSONArray batch = body.getJSONArray("batch");
        assertEquals(2, batch.length());
        JSONObject crash = batch.getJSONObject(0).getJSONObject("properties");
        assertEquals("$exception", batch.getJSONObject(0).getString("event"));
        assertEquals("app_crash", crash.getString("error_source"));
        assertEquals("java.lang.IllegalStateException",
                crash.getJSONArray("$exception_list").getJSONObject(0).getString("type"));
        assertEquals("app_launch", batch.getJSONObject(1).getString("event"));
        assertTrue(waitFor(() -> stored() == 0));
    }

    @Test
    public void storedNonObjectEntriesAreDroppedAndLaterEventsSent() throws Exception {
        JSONArray stored = new JSONArray();
        for (int i = 0; i < 20; i++) stored.put(JSONObject.NULL);
        prefs.edit().putString("telemetry_pending_events", stored.toString()).commit();
        TelemetryReporter.capture("app_launch", null);
        String post = posts.poll(10, SECONDS);
        assertTrue(post, post != null && post.contains("app_launch"));
        assertTrue(waitFor(() -> stored() == 0));
    }

    @Test
    public void errorStatusKeepsTheEventsQueued() throws Exception {
        status = 503;
        crashThenLaunch();
        assertTrue(posts.poll(10, SECONDS).startsWith("/batch/ "));
        // A retry is scheduled once the send has failed.
        assertTrue(waitFor(() -> TelemetryReporter.queue.scheduled.get()));
        assertEquals(2, stored());
    }

    @Test
    public void switchingTelemetryOffStopsSending() throws Exception {
        TelemetryReporter.captureCrash(Thread.currentThread(), new RuntimeException("stored"), new java.util.HashMap());
        assertEquals(1, stored());
        prefs.edit().putBoolean("setting_telemetry_enabled", false).commit();
        assertFalse(TelemetryReporter.isEnabled());
        TelemetryReporter.capture("app_launch", null);
        assertNull(posts.poll(1, SECONDS));
        assertEquals(0, stored());
    }

    @Test
    public void hookLogIsExportedAsLogRecord() throws Exception {
        LogRecords.enabled.set(true);
        LogRecords.flushHandler = new Handler(Looper.getMainLooper());
        LogRecords.logQueue = new EventQueue("AnyWhereLogs", prefs, "telemetry_pending_logs", 200, 50,
                new LogExporter(PosthogHttpClient.normalizeHost("https://us.i.posthog.com"), KEY));
        TelemetryReporter.anonymousId = "nonce-1";
        app.sendBroadcast(new Intent("com.dortaren.anywhere.action.HOOK_REPORT").setPackage(app.getPackageName())
                .putExtra("nonce", "nonce-1")
                .putExtra("report", "{\"type\":\"hook_log\",\"severity\":\"warn\",\"message\":\"hooked getScanResults\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String post = posts.poll(10, SECONDS);
        assertTrue(post, post.startsWith("/i/v1/logs "));
        JSONObject record = new JSONObject(post.substring(11)).getJSONArray("resourceLogs").getJSONObject(0)
                .getJSONArray("scopeLogs").getJSONObject(0).getJSONArray("logRecords").getJSONObject(0);
        assertEquals("WARN", record.getString("severityText"));
        assertEquals("hooked getScanResults", record.getJSONObject("body").getString("stringValue"));
    }
}
