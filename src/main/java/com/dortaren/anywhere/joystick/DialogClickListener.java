/*
 * Click handler with two modes chosen by kind. Kind 0 closes the controller's search: it sets the
 * window flags, drops focus, collapses the SearchView, shows the hint text and resets the search.
 * Any other kind downloads a release's APK asset through DownloadManager and saves the download
 * details to preferences. It reports the outcome through UpdateChecker and dismisses the dialog
 * only when the enqueue succeeded.
 */
package com.dortaren.anywhere.joystick;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.ReleaseAsset;
import com.dortaren.anywhere.update.UpdateChecker;

import java.util.Locale;

import unnamed.ReleaseInfo;

public final class DialogClickListener implements View.OnClickListener {

    private final KeyEvent.Callback host;
    /**
     * Holds a SearchView for kind 0 and a ReleaseInfo otherwise; host and view are also cast
     * differently for each kind.
     */
    private final Object data;
    private final KeyEvent.Callback view;
    private final byte kind;

    public DialogClickListener(KeyEvent.Callback host, Object data, KeyEvent.Callback view, byte kind) {
        this.kind = kind;
        this.host = host;
        this.data = data;
        this.view = view;
    }

    @Override
    public void onClick(View view2) {
        switch (this.kind) {
            case 0 -> {
                JoystickController controller = (JoystickController) this.host;
                SearchView searchView = (SearchView) this.data;
                TextView hintView = (TextView) this.view;
                controller.window.flags = 296;
                searchView.clearFocus();
                searchView.onActionViewCollapsed();
                hintView.setVisibility(View.VISIBLE);
                controller.resetSearch();
            }
            default -> {
                Activity activity = (Activity) this.host;
                ReleaseInfo release = (ReleaseInfo) this.data;
                AlertDialog dialog = (AlertDialog) this.view;
                ReleaseAsset asset = release.apkAsset;
                String latestVersion = release.version;
                String assetName = asset.name;
                // 文件名只保留安全字符，并在 .apk 前加时间戳
                String safeName = assetName.replaceAll("[^A-Za-z0-9._-]", "_");
                // Example: the asset "My App v1.2.APK" is sanitized to "My_App_v1.2.APK". The
                // case-insensitive search finds ".apk" at index 11, giving
                // "My_App_v1.2_<millis>.apk" with a lower-case extension. A name without ".apk"
                // keeps its sanitized form and gets no timestamp.
                int apkIndex = safeName.toLowerCase(Locale.ROOT).lastIndexOf(".apk");
                String fileName = apkIndex >= 0
                        ? safeName.substring(0, apkIndex) + "_" + System.currentTimeMillis() + ".apk"
                        : safeName;
                Uri uri = Uri.parse(asset.url);
                // The request keeps a notification visible during the download and after it
                // completes, and it saves the file in the public Downloads directory under
                // fileName.
                DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setTitle(activity.getString(R.string.update_downloading_title, release.title))
                        .setDescription(assetName)
                        .setMimeType("application/vnd.android.package-archive")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                try {
                    long downloadId = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    // The id, asset digest and version go into the private app_update preferences
                    // in one edit, and apply writes them asynchronously.
                    activity.getSharedPreferences("app_update", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("download_id", downloadId)
                            .putString("download_digest", asset.digest)
                            .putString("download_version", latestVersion)
                            .apply();
                    Toast.makeText(activity, R.string.update_download_started, Toast.LENGTH_LONG).show();
                    UpdateChecker.reportDownloadEvent("started", latestVersion, null);
                } catch (RuntimeException err) {
                    Toast.makeText(activity, activity.getString(R.string.update_download_failed, err.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                    UpdateChecker.reportDownloadEvent("failed", latestVersion, err.getLocalizedMessage());
                    return;
                }
                dialog.dismiss();
            }
        }
    }
}
