/*
 * Checks for a newer app release and shows it. checkForUpdates starts an asynchronous look-up of
 * the latest release through the JSON API, and fetchLatestFromPage reads the public release page
 * with a client that does not follow redirects; both hand their responses to UpdateCallbacks.
 * compareVersion ranks a release tag against the app's built-in version, parseReleaseJson turns
 * the API reply into a ReleaseInfo, and showUpdateDialog renders it with Markdown notes. The
 * shared static clients and serverOverride are the only state; error text and download events go
 * to the log and to TelemetryReporter.
 */
package com.dortaren.anywhere.update;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvishew.xlog.XLog;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.UpdateCallbacks;
import com.dortaren.anywhere.ReleaseAsset;
import com.dortaren.anywhere.telemetry.TelemetryReporter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import io.noties.markwon.Markwon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import unnamed.ReleaseInfo;

public abstract class UpdateChecker {
    public static final OkHttpClient plainClient = new OkHttpClient();
    /**
     * Used only by the page look-up: a 3xx reply comes back as the response itself instead of
     * being followed to its target.
     */
    public static final OkHttpClient redirectFreeClient;

    static {
        OkHttpClient.Builder config = new OkHttpClient.Builder();
        config.followRedirects(false);
        redirectFreeClient = config.build();
    }

    /**
     * Sends one "update_download" event; phase is always present, a null or empty version is left
     * out, and the error is trimmed and kept only when it is not blank.
     */
    public static void reportDownloadEvent(String phase, String targetVersion, String errorMessage) {
        Map<String, String> fields = new HashMap<>();
        fields.put("phase", phase);
        if (targetVersion != null && !targetVersion.isEmpty()) {
            fields.put("target_version", targetVersion);
        }
        if (errorMessage != null && !errorMessage.trim().isEmpty()) {
            fields.put("error_message", errorMessage.trim());
        }
        TelemetryReporter.capture("update_download", fields);
    }

    /**
     * Setting for runs and tests: when set (e.g. "http://127.0.0.1:8080"), both look-ups go to
     * this server with the same paths instead of GitHub.
     */
    public static volatile String serverOverride = null;

    /**
     * Entry point of the "check for updates" action: reads the latest release and shows the update
     * dialog if it is newer, a toast if not. When the API fails, the release page's redirect is
     * read instead.
     */
    public static void checkForUpdates(Activity activity) {
        fetchLatestFromApi(activity.getApplicationContext(), new UpdateCheckFlow(activity));
    }

    /**
     * The reply goes to UpdateCallbacks with the byte 1, while the page look-up passes 2, so one
     * callback class serves both requests.
     */
    public static void fetchLatestFromApi(Context context, ReleaseInfoCallback callback) {
        Request.Builder builder = new Request.Builder();
        builder.url("https://api.github.com/repos/example-owner/AnyWhere/releases/latest");
        // The later url call replaces the first, so with an override only the host part changes
        // and the path stays the same.
        if (serverOverride != null) {
            builder.url(serverOverride + "/repos/example-owner/AnyWhere/releases/latest");
        }
        builder.header("Accept", "application/vnd.github+json");
        builder.header("X-GitHub-Api-Version", "2022-11-28");
        builder.header("User-Agent", "AnyWhere-Android/2.11.2");
        Call call = plainClient.newCall(builder.build());
        call.enqueue(new UpdateCallbacks(context, callback, (byte) 1));
    }

    public static void fetchLatestFromPage(Context context, LatestPageCallback callback) {
        Request.Builder builder = new Request.Builder();
        builder.url("https://github.com/example-owner/AnyWhere/releases/latest");
        if (serverOverride != null) {
            builder.url(serverOverride + "/example-owner/AnyWhere/releases/latest");
        }
        builder.header("User-Agent", "AnyWhere-Android/2.11.2");
        Call call = redirectFreeClient.newCall(builder.build());
        call.enqueue(new UpdateCallbacks(context, callback, (byte) 2));
    }

    /**
     * Order matters: every earlier type is also an IOException, so the general "io" check must
     * come last or it would hide the finer labels.
     */
    public static String classifyError(Throwable error) {
        if (error instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (error instanceof UnknownHostException) {
            return "dns";
        }
        if (error instanceof ConnectException) {
            return "connect";
        }
        if (error instanceof SSLException) {
            return "tls";
        }
        if (error instanceof IOException) {
            return "io";
        }
        return "other";
    }

    /**
     * Compare a remote version string with the app's version.
     * Supports strings like "v1.2.3", "1.2.3-beta.1", "1.2.3+20240101".
     * Pre-release versions are considered less than the corresponding stable version.
     *
     * @return negative if remote < local, 0 if equal, positive if remote > local
     */
    public static int compareVersion(final String remoteRaw) {
        // Drops a leading "v", cuts off "+build" metadata, then splits once at the first "-". For
        // example, "v2.12.0-beta.1" becomes base "2.12.0" and pre-release "beta.1".
        String[] remoteBase = extractVersionNumber(remoteRaw).split("\\+", 2)[0].split("-", 2);
        String[] localBase = extractVersionNumber("2.11.2").split("\\+", 2)[0].split("-", 2);

        String[] remoteParts = remoteBase[0].split("\\.");
        String[] localParts = localBase[0].split("\\.");

        // Missing parts count as "0", so "2.11" equals "2.11.0". Example: remote 2.12.0 against
        // local 2.11.2 differs at index 1 (12 > 11) and gives a positive result.
        int len = Math.max(remoteParts.length, localParts.length);
        for (int i = 0; i < len; i++) {
            String loc = i < localParts.length ? localParts[i] : "0";
            String rem = i < remoteParts.length ? remoteParts[i] : "0";
            long locNum = parseNumericPart(loc);
            long remNum = parseNumericPart(rem);
            if (locNum != remNum) {
                return Long.compare(remNum, locNum);
            }
        }

        // Same base version: check pre-release
        boolean localPre = localBase.length > 1;
        boolean remotePre = remoteBase.length > 1;
        // With equal bases, a stable version outranks a pre-release: remote "2.11.2-rc.1" against
        // a stable local "2.11.2" returns -1.
        if (!localPre && !remotePre) {
            return 0;
        }
        if (!localPre) {
            return -1;
        }
        if (!remotePre) {
            return 1;
        }
        return comparePreRelease(remoteBase[1], localBase[1]);
    }

    /**
     * Skips everything before the first digit, so "v1.2" gives "1.2"; null, empty or digit-free
     * input such as "latest" gives "0".
     */
    public static String extractVersionNumber(final String raw) {
        if (raw == null) {
            return "0";
        }
        String trimmed = raw.trim();
        int start = 0;
        while (start < trimmed.length() && !Character.isDigit(trimmed.charAt(start))) {
            start++;
        }
        if (start == trimmed.length()) {
            return "0";
        }
        return trimmed.substring(start);
    }

    public static long parseNumericPart(final String part) {
        // Cuts at the first non-digit, so "3rc1" gives 3, while "rc" leaves an empty string that
        // counts as 0.
        String clean = part.split("\\+", 2)[0].replaceAll("[^0-9].*$", "");
        if (clean.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(clean);
        } catch (NumberFormatException e) {
            // Only a run of digits too long for a long gets here, and it then ranks above every
            // parsable number.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Compare pre-release identifiers. Returns negative if remote < local, positive if remote > local.
     */
    private static int comparePreRelease(final String remote, final String local) {
        String[] remParts = remote.split("\\.");
        String[] locParts = local.split("\\.");
        int len = Math.max(remParts.length, locParts.length);
        for (int i = 0; i < len; i++) {
            // A shorter identifier list ranks lower when all shared fields match, so "beta" <
            // "beta.1".
            if (i >= remParts.length) {
                return -1;
            }
            if (i >= locParts.length) {
                return 1;
            }
            String r = remParts[i];
            String l = locParts[i];
            boolean rNum = r.matches("\\d+");
            boolean lNum = l.matches("\\d+");
            int cmp;
            // Numeric fields compare as numbers ("beta.2" < "beta.10"), a numeric field ranks
            // below an alphanumeric one, and two alphanumeric fields compare by String.compareTo,
            // which is case-sensitive.
            if (rNum && lNum) {
                cmp = Long.compare(parseNumericPart(r), parseNumericPart(l));
            } else if (rNum != lNum) {
                cmp = rNum ? -1 : 1;
            } else {
                cmp = r.compareTo(l);
            }
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    public static ReleaseInfo parseReleaseJson(final String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // A reply with no "assets" array or no "tag_name" makes getJSONArray or getString throw
        // JSONException.
        JSONArray assets = obj.getJSONArray("assets");

        ReleaseAsset universalApk = null;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            String name = asset.optString("name");
            String url = asset.optString("browser_download_url");
            // Takes the first asset whose name ends with "_universal_release.apk", ignoring case,
            // and that has a non-empty download URL; a missing digest becomes "".
            if (name.toLowerCase(Locale.ROOT).endsWith("_universal_release.apk") && !url.isEmpty()) {
                String digest = asset.optString("digest", "");
                universalApk = new ReleaseAsset(name, url, digest);
                break;
            }
        }

        if (universalApk == null) {
            throw new ReleaseParseException("No universal APK in release");
        }

        String tag = obj.getString("tag_name");
        String normalizedVersion = extractVersionNumber(tag);
        // The fallback argument is evaluated every time, so the title falls back to the raw tag
        // when "name" is absent.
        String releaseName = obj.optString("name", obj.getString("tag_name"));
        String releaseBody = obj.optString("body", "");
        String publishedAt = obj.optString("published_at", "");
        String htmlUrl = obj.optString("html_url", "");
        ReleaseInfo release = new ReleaseInfo();
        release.tagName = tag;
        release.version = normalizedVersion;
        release.title = releaseName;
        release.notes = releaseBody;
        release.publishedAt = publishedAt;
        release.releaseUrl = htmlUrl;
        release.apkAsset = universalApk;
        return release;
    }

    /**
     * Always posts, so the action runs later on the main thread, even when the caller is already
     * on it.
     */
    public static void runOnMainThread(final Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * tag must be non-null. The log line is prefixed and, when tag is not empty, also carries the
     * tag, but the caller gets back only the message, or the localized unknown-error text when the
     * message is null or blank.
     */
    public static String resolveErrorMessage(
            Context context,
            final String message,
            final String tag
    ) {
        String errorMessage = message;
        if (errorMessage == null || errorMessage.trim().isEmpty()) {
            errorMessage = context.getString(R.string.update_unknown_error);
        }
        String detail = tag.isEmpty() ? "update check failed: " + errorMessage : "update check failed: " + errorMessage + " [" + tag + "]";
        XLog.i(detail);
        return errorMessage;
    }

    public static void showUpdateDialog(final Activity activity, final ReleaseInfo release) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_app_update, null);
        final TextView metadataView = dialogView.findViewById(R.id.update_metadata);
        final TextView notesView = dialogView.findViewById(R.id.update_release_notes);

        String publishedAt = release.publishedAt;
        String title = release.title;
        String body = release.notes;
        String tagName = release.tagName;
        // Keeps the first ten characters of the timestamp; shorter values, including "", are shown
        // as they are.
        String publishedDate = publishedAt.length() >= 10
                ? publishedAt.substring(0, 10)
                : publishedAt;
        String metaText = activity.getString(
                R.string.update_release_metadata,
                tagName,
                publishedDate,
                release.apkAsset.digest
        );
        metadataView.setText(metaText);

        String notes = body;
        // Blank notes are replaced by a localized placeholder before rendering, so the notes view
        // is never left empty.
        if (notes.trim().isEmpty()) {
            notes = activity.getString(R.string.update_no_release_notes);
        }
        // Rendered by Markwon with its core plugin (emphasis, headings, lists, code, quotes, links).
        Markwon markwon = Markwon.create(activity);
        Spanned spanned = markwon.toMarkdown(notes);
        // Fall back to the plain notes when nothing was rendered
        if (TextUtils.isEmpty(spanned) && !TextUtils.isEmpty(notes)) {
            spanned = new SpannableStringBuilder(notes);
        }
        // The core plugin measures ordered-list numbers with the view's paint and sets up links.
        markwon.setParsedMarkdown(notesView, spanned);
        // Needed so that links in the rendered notes respond to taps.
        notesView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title.isEmpty() ? tagName : title);
        builder.setView(dialogView);
        // All three buttons get null click listeners here; the dialog, release and activity go to
        // UpdateDialogShowListener, which runs once the dialog is shown.
        builder.setNegativeButton(R.string.update_close, null);
        builder.setNeutralButton(R.string.update_open_github, null);
        builder.setPositiveButton(R.string.update_download_install, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new UpdateDialogShowListener(dialog, release, activity));
        dialog.show();
    }
}
