/*
 * Saves files for an activity in two ways. choose takes a download or an exported report (an
 * office https URL or a data: URL), works out a file name and asks the user where to put it with
 * the system's create-document screen (request code 23); finish writes the bytes to the picked
 * document on a worker thread, decoding a data URL or fetching an office URL with the office
 * cookies, and tells the result in a toast. saveToAlbum puts a base64 JPEG data URL into the
 * pictures collection through MediaStore; below Android 10 it first needs the storage permission
 * (request code 33, answered through onAlbumPermission). One save of each kind waits at a time; a
 * newer one replaces the older.
 */
package com.briretra.oa.workbench;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

final class ReportSaver {
    private final Activity activity;
    /** The URL waiting for the user's pick; null when no save waits. */
    private String url;
    /** A report waiting for the storage permission below Android 10, with its callback. */
    private String album;
    private Consumer<Boolean> albumDone;

    ReportSaver(Activity activity) { this.activity = activity; }

    private void tell(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    /** A file name stamped with the current time, as in 日报-20240501-083000.jpg. */
    private static String stamped(String type) {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        return "日报-" + stamp + ("image/jpeg".equals(type) ? ".jpg" : "");
    }

    /** The bytes a data URL carries: base64 when its header says so, percent-encoded text otherwise. */
    private static byte[] decode(String data) {
        int comma = data.indexOf(',');
        String header = data.substring(0, comma), body = data.substring(comma + 1);
        return header.endsWith(";base64") ? Base64.decode(body, Base64.DEFAULT)
                : Uri.decode(body).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only office https URLs and data: URLs are taken; the office file is named from its
     * content-disposition, URL and type, a data URL gets a time-stamped name.
     */
    void choose(String url, String disposition, String type) {
        boolean data = url.startsWith("data:") && url.indexOf(',') > 0;
        if (!data && !WorkbenchActivity.isOffice(Uri.parse(url))) {
            Toast.makeText(activity, "只能保存工作台的文件", Toast.LENGTH_LONG).show();
            return;
        }
        String mime = type == null || type.isEmpty() ? "application/octet-stream" : type;
        String name = data ? stamped(mime) : URLUtil.guessFileName(url, disposition, mime);
        this.url = url;
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                    .putExtra(Intent.EXTRA_TITLE, name), 23);
        } catch (ActivityNotFoundException missing) {
            this.url = null;
            Toast.makeText(activity, "没有可用的文件管理器", Toast.LENGTH_LONG).show();
        }
    }

    /** A null document (cancelled pick) drops the waiting save without a message. */
    void finish(Uri document) {
        String source = url;
        url = null;
        if (source == null || document == null) return;
        ContentResolver resolver = activity.getContentResolver();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try (OutputStream output = resolver.openOutputStream(document, "w")) {
                if (output == null) throw new IOException();
                if (source.startsWith("data:")) {
                    output.write(decode(source));
                } else {
                    connection = (HttpURLConnection) new URL(source).openConnection();
                    connection.setConnectTimeout(9000);
                    connection.setReadTimeout(30000);
                    String cookies = CookieManager.getInstance().getCookie(source);
                    if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    }
                }
                tell("文件已保存");
            } catch (Exception failed) {
                tell("保存失败，请稍后重试");
            } finally { if (connection != null) connection.disconnect(); }
        }, "oa-report-save").start();
    }

    /**
     * bytes is the report as a base64 JPEG data URL; callback hears true once it is in the
     * pictures collection, false otherwise, always on the UI thread.
     */
    void saveToAlbum(String bytes, Consumer<Boolean> callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (albumDone != null) albumDone.accept(false);
            album = bytes;
            albumDone = callback;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 33);
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        new Thread(() -> {
            Uri item = null;
            boolean saved = false;
            try {
                boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, stamped("image/jpeg"));
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                if (scoped) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/云帆工作台");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                }
                item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (item == null) throw new IOException();
                try (OutputStream output = resolver.openOutputStream(item, "w")) {
                    if (output == null) throw new IOException();
                    output.write(decode(bytes));
                }
                if (scoped) {
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(item, values, null, null);
                }
                saved = true;
            } catch (Exception failed) {
                // A half-written picture is removed so the album shows no broken entry.
                if (item != null) try { resolver.delete(item, null, null); } catch (Exception ignored) { }
            }
            boolean result = saved;
            activity.runOnUiThread(() -> callback.accept(result));
        }, "oa-album-save").start();
    }

    /** A refusal settles the waiting report as not saved. */
    void onAlbumPermission(boolean granted) {
        String bytes = album;
        Consumer<Boolean> callback = albumDone;
        album = null;
        albumDone = null;
        if (callback == null) return;
        if (granted) saveToAlbum(bytes, callback);
        else callback.accept(false);
    }
}
