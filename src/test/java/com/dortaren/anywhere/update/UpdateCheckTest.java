package com.dortaren.anywhere.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import io.noties.markwon.core.spans.StrongEmphasisSpan;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against a GitHub-like server on 127.0.0.1, reached through serverOverride. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private volatile String tag = "v2.12.0";
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/repos/example-owner/AnyWhere/releases/latest", exchange -> {
            byte[] json = ("{\"tag_name\":\"" + tag + "\",\"name\":\"AnyWhere " + tag + "\","
                    + "\"body\":\"## New\\n\\n- **Faster** routes\",\"published_at\":\"2025-03-04T05:06:07Z\","
                    + "\"html_url\":\"https://example.invalid/release\",\"assets\":[{\"name\":\"AnyWhere_universal_release.apk\","
                    + "\"browser_download_url\":\"https://example.invalid/a.apk\",\"digest\":\"sha256:ab12\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        UpdateChecker.serverOverride = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        UpdateChecker.serverOverride = null;
        server.stop(0);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void newerReleaseOpensTheDialogWithRenderedNotes() throws Exception {
        UpdateChecker.checkForUpdates(activity);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spanned notes = (Spanned) ((TextView) dialog.findViewById(R.id.update_release_notes)).getText();
        assertTrue(notes.toString(), notes.toString().contains("Faster routes"));
        assertFalse(notes.toString().contains("**"));
        assertEquals(1, notes.getSpans(0, notes.length(), StrongEmphasisSpan.class).length);
        String metadata = ((TextView) dialog.findViewById(R.id.update_metadata)).getText().toString();
        assertTrue(metadata, metadata.contains("v2.12.0") && metadata.contains("2025-03-04") && metadata.contains("sha256:ab12"));
    }

    @Test
    public void equalVersionReportsNoUpdate() throws Exception {
        tag = "v2.11.2";
        UpdateChecker.checkForUpdates(activity);
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(activity.getString(R.string.update_no_update, "2.11.2"), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServerShowsTheClassifiedMessage() throws Exception {
        server.stop(0);
        UpdateChecker.checkForUpdates(activity);
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(activity.getString(R.string.update_error_connect), ShadowToast.getTextOfLatestToast());
    }
}
