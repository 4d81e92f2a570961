/*
 * Puts a WebView download through the storage-permission steps, then hands it to the system
 * DownloadManager; it also opens links in other apps. startDownload either asks for write
 * permission or downloads at once. The request code it picks tells the permission answer which
 * step comes next. retryAfterPermission asks for read permission under code 11 before downloading
 * with the URL alone. Permissions are checked only below Android Q: from Q on, lacks returns false
 * and no request is ever made.
 */
package com.selvilia.app.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class DownloadHelper {
    // Request codes that MainActivity.onRequestPermissionsResult answers.
    public static final int FIRST_PERMISSION_REQUEST = 10;
    public static final int SECOND_PERMISSION_REQUEST = 11;
    public static final int DOWNLOAD_PERMISSION_REQUEST = 12;

    // A link's download keeps its disposition and type (12); a page's, which has none, goes on from its URL (10, then 11).
    public static void startDownload(Activity activity, String url, String contentDisposition, String mimeType) {
        if (lacks(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A null or empty disposition picks code 10, anything else 12; "attachment;
            // filename=\"report.zip\"" gives 12.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    TextUtils.isEmpty(contentDisposition) ? FIRST_PERMISSION_REQUEST : DOWNLOAD_PERMISSION_REQUEST);
        } else {
            continueDownload(activity, url, contentDisposition, mimeType);
        }
    }

    public static void retryAfterPermission(Activity activity, String url) {
        if (lacks(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    SECOND_PERMISSION_REQUEST);
        } else {
            retryAfterSecondPermission(activity, url);
        }
    }

    public static void retryAfterSecondPermission(Activity activity, String url) {
        // With no disposition or type, guessFileName works from the URL alone, so …/docs/guide.pdf
        // is saved as guide.pdf.
        continueDownload(activity, url, null, null);
    }

    // Enqueues the download in DownloadManager, unless the storage permission was refused.
    public static void continueDownload(Activity activity, String url, String contentDisposition, String mimeType) {
        // Checked again because this is also reached from permission answers, which may be
        // refusals; then nothing is enqueued and no toast shows.
        if (lacks(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // Sends the WebView's cookies for this URL, so DownloadManager's separate fetch carries
        // the same session as the page.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the shared Downloads directory under the guessed name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(activity, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
    }

    // Hands the URL to the app that opens it; false where none can, so that the WebView opens it.
    public static boolean handleExternalUrl(Activity activity, String url) {
        try {
            // Only an ActivityNotFoundException, raised when no activity resolves the intent,
            // turns into false; other exceptions propagate.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static boolean lacks(Activity activity, String permission) {
        // Q is API 29; at or above it the permission counts as held, whatever the grant state.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }
}
