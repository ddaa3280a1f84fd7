/*
 * Serves as the OkHttp callback of the update check, and the mode picks both the parsing and which
 * interface the untyped callback is cast to. Mode 1 turns a successful body into release data. Any
 * other mode pulls the tag out of a Location header, which is only present because redirects are
 * not followed. Transport errors, HTTP codes and unreadable answers each get a kind ("http",
 * "parse" or one from UpdateChecker.classifyError) and a localized text.
 */
package com.dortaren.anywhere;

import android.content.Context;
import android.net.Uri;

import com.dortaren.anywhere.update.LatestPageCallback;
import com.dortaren.anywhere.update.ReleaseInfoCallback;
import com.dortaren.anywhere.update.UpdateChecker;

import java.io.IOException;

import org.json.JSONException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * HTTP callback of the update check. Mode 1 reads the releases API answer and passes the parsed
 * release to a ReleaseInfoCallback; mode 2 reads the tag from the redirect of the latest-release
 * page and passes it to a LatestPageCallback. Failures are classified and reported with a
 * localized message.
 */
public final class UpdateCallbacks implements Callback {
    public final Context context;
    public final Object callback;
    public final byte mode;

    public UpdateCallbacks(Context context, Object callback, byte mode) {
        this.context = context;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void onFailure(Call call, IOException error) {
        failClassified(error);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Try-with-resources closes the response on every path, errors included.
        try (Response r = response) {
            // A non-2xx answer reports its status code and never reaches the JSON parser.
            if (mode == 1) {
                if (!r.isSuccessful()) {
                    fail(context.getString(R.string.update_error_http, r.code()), "http");
                    return;
                }
                ((ReleaseInfoCallback) callback).onRelease(UpdateChecker.parseReleaseJson(r.body().string()));
                return;
            }
            // The page redirects to .../releases/tag/<tag>; the client does not follow it.
            String location = r.header("Location");
            int tagStart = location == null ? -1 : location.indexOf("/releases/tag/");
            // A redirect elsewhere, or a 2xx that did not redirect, counts as "parse"; every other
            // status counts as "http".
            if (!r.isRedirect() || tagStart < 0) {
                if (r.isRedirect() || r.isSuccessful()) {
                    fail(context.getString(R.string.update_error_parse), "parse");
                } else {
                    fail(context.getString(R.string.update_error_http, r.code()), "http");
                }
                return;
            }
            // E.g. ".../releases/tag/v2.12.0?x=1" gives "v2.12.0": the query or fragment is cut,
            // then percent-escapes are decoded.
            String tag = Uri.decode(location.substring(tagStart + "/releases/tag/".length()).split("[?#]", 2)[0]);
            ((LatestPageCallback) callback).onLatestTag(tag);
        } catch (JSONException e) {
            fail(context.getString(R.string.update_error_parse), "parse");
        } catch (IOException e) {
            // Reading the body can fail mid-stream and is classified like a failed call.
            failClassified(e);
        }
    }

    private void failClassified(IOException error) {
        String kind = UpdateChecker.classifyError(error);
        int text;
        switch (kind) {
            case "timeout": text = R.string.update_error_timeout; break;
            case "dns": text = R.string.update_error_dns; break;
            case "connect": text = R.string.update_error_connect; break;
            case "tls": text = R.string.update_error_tls; break;
            // Unrecognized kinds get the generic I/O text, but the kind itself is reported
            // unchanged.
            default: text = R.string.update_error_io; break;
        }
        fail(context.getString(text), kind);
    }

    private void fail(String message, String kind) {
        String shown = UpdateChecker.resolveErrorMessage(context, message, kind);
        // The same mode test as in onResponse picks the failure method.
        if (mode == 1) {
            ((ReleaseInfoCallback) callback).onReleaseFailed(shown, kind);
        } else {
            ((LatestPageCallback) callback).onPageFailed(shown, kind);
        }
    }
}
