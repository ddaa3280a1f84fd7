/*
 * Carries one update check through its two look-ups: the API result first, and the latest-release
 * page only when that fails. Each answer arrives on the HTTP client's thread. Every visible result
 * is posted to the main thread and shown only while the starting activity is still alive. The
 * application context serves the page fall-back and string lookups, which need no activity.
 */
package com.dortaren.anywhere.update;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.dortaren.anywhere.R;

import java.lang.ref.WeakReference;

import unnamed.ReleaseInfo;

/**
 * What UpdateChecker.checkForUpdates does with the answers: a newer release opens the update
 * dialog, an equal or older one a toast. A failed API look-up falls back to the release page,
 * which gives only the tag; a failure there shows the error message.
 */
final class UpdateCheckFlow implements ReleaseInfoCallback, LatestPageCallback {
    /**
     * Held weakly so that a pending check does not keep a closed activity in memory.
     */
    private final WeakReference<Activity> activityRef;
    private final Context appContext;

    UpdateCheckFlow(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.appContext = activity.getApplicationContext();
    }

    @Override
    public void onRelease(ReleaseInfo release) {
        UpdateChecker.runOnMainThread(() -> {
            Activity activity = liveActivity();
            if (activity == null) {
                return;
            }
            if (UpdateChecker.compareVersion(release.version) > 0) {
                UpdateChecker.showUpdateDialog(activity, release);
            } else {
                Toast.makeText(activity, activity.getString(R.string.update_no_update, "2.11.2"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onReleaseFailed(String message, String kind) {
        // The API error itself is never shown; only a failure of the page look-up reaches the
        // user, with its own message.
        UpdateChecker.fetchLatestFromPage(appContext, this);
    }

    @Override
    public void onLatestTag(String tagName) {
        String text = UpdateChecker.compareVersion(tagName) > 0
                ? appContext.getString(R.string.update_available_on_page, tagName)
                : appContext.getString(R.string.update_no_update, "2.11.2");
        showToast(text);
    }

    @Override
    public void onPageFailed(String message, String kind) {
        showToast(message);
    }

    private void showToast(String text) {
        UpdateChecker.runOnMainThread(() -> {
            Activity activity = liveActivity();
            if (activity != null) {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private Activity liveActivity() {
        Activity activity = activityRef.get();
        // Returns null for a collected, finishing or destroyed activity, so that no dialog or
        // toast is shown on a window that is going away.
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }
}
