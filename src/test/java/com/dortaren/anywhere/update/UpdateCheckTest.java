package com.dortaren.anywhere.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.MainActivity;
import com.dortaren.anywhere.map.GeocodeService;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check started from the map screen's menu, against a GitHub-like server on 127.0.0.1
 * reached through serverOverride.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private volatile String tag = "v2.12.0";
    private HttpServer server;
    private MainActivity activity;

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
        // The map screen's own look-ups (tiles, IP location) go to the same server.
        GeocodeService.hostOverride = UpdateChecker.serverOverride;
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        UpdateChecker.serverOverride = null;
        GeocodeService.hostOverride = null;
        server.stop(0);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private static Dialog updateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.findViewById(R.id.update_release_notes) != null ? dialog : null;
    }

    /** Clicks "check for updates" and waits for the toast text, if one is expected. */
    private boolean checkAndWaitForToast(String text) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.menu_update);
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newerReleaseOpensTheDialogWithRenderedNotes() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_update);
        assertTrue(waitFor(() -> updateDialog() != null));
        Dialog dialog = updateDialog();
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
        assertTrue(checkAndWaitForToast(activity.getString(R.string.update_no_update, "2.11.2")));
        assertNull(updateDialog());
    }

    @Test
    public void unreachableServerShowsTheClassifiedMessage() throws Exception {
        server.stop(0);
        assertTrue(checkAndWaitForToast(activity.getString(R.string.update_error_connect)));
    }
}
