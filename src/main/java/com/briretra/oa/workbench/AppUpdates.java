/*
 * Checks a fixed JSON descriptor for a newer build of this app, downloads the APK, verifies it and
 * starts the system installer. check fetches the descriptor on a worker thread and, when its
 * versionCode is higher than the installed one, offers a sheet whose action calls download.
 * download streams the file into the cache, runs validate, moves it to UpdateApkProvider.archive,
 * stores the descriptor under "pending" and calls install. install checks that file against
 * "pending" again before asking for install permission or starting the installer. The busy flag
 * lets only one check or download run at a time, and results are posted back to the UI thread.
 */
package com.briretra.oa.workbench;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.system.Os;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Request code passed to startActivityForResult when the unknown-sources settings page is
     * opened.
     */
    static final int PERMISSION = 712;
    private static final String META =
            "https://oa.workbench.example/downloads/android-version.json";
    private static final String APK =
            "https://oa.workbench.example/downloads/jdzx-pm.apk";
    private final Activity activity;
    /**
     * Private store holding "last" (time of the last recorded check, in milliseconds) and
     * "pending" (the descriptor of the verified downloaded archive).
     */
    private final SharedPreferences prefs;
    /**
     * Set before a worker thread starts and cleared on the UI thread, so a second check or
     * download in the meantime returns at once.
     */
    private boolean busy;
    AppUpdates(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * Requires a plain 200: redirects are not followed, so a 3xx reply counts as failure, and any
     * non-200 disconnects before throwing.
     */
    private static HttpURLConnection connection(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(30000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("更新服务暂时不可用");
        }
        return connection;
    }

    private int installed() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionCode;
    }

    private void tell(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * manual marks a user-requested check: it skips the interval, is shown even without window
     * focus, and reports "up to date" or failure as a toast. The interval is 6 × 60 × 60 × 1000 =
     * 21,600,000 ms, and with no "last" stored the default 0 lets the first automatic check run.
     */
    void check(boolean manual) {
        long now = System.currentTimeMillis();
        // Automatic checks run at most once every six hours.
        if (busy || (!manual && now - prefs.getLong("last", 0) < 6 * 60 * 60 * 1000L)) return;
        busy = true;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = connection(META);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The descriptor is capped at 16,384 bytes: with 16,000 held, another
                        // 1,024-byte read makes 17,024 and aborts the check.
                        if (bytes.size() + read > 16 * 1024) throw new IOException();
                        bytes.write(buffer, 0, read);
                    }
                }
                JSONObject meta = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric versionCode, sha256 or size throws and falls into the
                // failure branch, as does a hash that is not 64 lowercase hex digits or a size of
                // zero or less.
                boolean available = meta.getInt("versionCode") > installed();
                if (!meta.getString("sha256").matches("[a-f0-9]{64}") || meta.getInt("size") <= 0) {
                    throw new IOException();
                }
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // busy is cleared before these returns so a skipped result does not block
                    // later checks, and because "last" is not written, the next automatic check
                    // need not wait six hours.
                    if (!manual && !activity.hasWindowFocus()) return;
                    prefs.edit().putLong("last", now).apply();
                    if (available) {
                        WorkbenchSheet sheet = new WorkbenchSheet(activity, "云帆工作台 "
                                + meta.optString("versionName"));
                        sheet.message(meta.optString("notes", "有新版本可用"));
                        sheet.cancelButton("稍后");
                        sheet.action("下载并更新", true, () -> download(meta));
                        sheet.show();
                    } else if (manual) {
                        tell("已经是最新版本");
                    }
                });
            } catch (Exception unused) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (manual) tell("检查更新失败，请检查网络后重试");
                });
            } finally { if (connection != null) connection.disconnect(); }
        }, "oa-update-check").start();
    }

    /**
     * Two lowercase hex digits per byte: {0x0a, (byte) 0xff} gives "0aff", and a 32-byte SHA-256
     * digest gives the 64 characters the descriptor's sha256 is compared with.
     */
    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item));
        return builder.toString();
    }

    /**
     * Checks the exact length first, then the SHA-256, then that the archive is this package at
     * the announced version, newer than the one installed and signed the same way.
     */
    private void validate(File file, JSONObject meta) throws Exception {
        if (file.length() != meta.getLong("size")) throw new IOException("文件长度校验失败");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(meta.getString("sha256")))
            throw new IOException("下载文件校验失败");
        PackageManager manager = activity.getPackageManager();
        PackageInfo installedPackage = manager.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNATURES);
        PackageInfo archive = manager.getPackageArchiveInfo(file.toString(),
                PackageManager.GET_SIGNATURES);
        // The archive must be a newer build of this same package, signed with the same key.
        if (archive == null
                || !installedPackage.packageName.equals(archive.packageName)
                || archive.versionCode != meta.getInt("versionCode")
                || archive.versionCode <= installedPackage.versionCode
                || archive.signatures == null || archive.signatures.length == 0
                || !Arrays.equals(installedPackage.signatures, archive.signatures)) {
            throw new IOException("安装包身份或版本不符");
        }
    }

    /**
     * The progress sheet cannot be cancelled, so it stays until the worker posts success or
     * failure.
     */
    private void download(JSONObject meta) {
        if (busy) return;
        busy = true;
        WorkbenchSheet progress = new WorkbenchSheet(activity, "正在下载并验证安装包…");
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        progress.addContent(bar);
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            HttpURLConnection connection = null;
            File partial = null;
            try {
                connection = connection(APK);
                partial = File.createTempFile("office-update-", ".apk", activity.getCacheDir());
                long limit = meta.getLong("size");
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65536];
                    long total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // Reading stops once the body passes the announced size (5,000,001 bytes
                        // against 5,000,000 aborts), and a shorter body fails the length check in
                        // validate.
                        if (total > limit) throw new IOException("安装包已更新，请重新检查");
                        output.write(buffer, 0, read);
                    }
                }
                validate(partial, meta);
                // The file is moved into place only after validate passes, and "pending" is
                // written after the move, so install finds a matching archive and descriptor.
                Os.rename(partial.toString(), UpdateApkProvider.archive(activity).toString());
                prefs.edit().putString("pending", meta.toString()).apply();
                activity.runOnUiThread(() -> {
                    busy = false; if (activity.isDestroyed()) return;
                    progress.dismiss(); install(); });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    busy = false; if (activity.isDestroyed()) return;
                    progress.dismiss(); tell("更新失败，请重新检查版本"); });
            } finally {
                if (connection != null) connection.disconnect();
                // On failure this removes the partial file; after a successful rename the
                // temporary name no longer exists.
                if (partial != null) partial.delete();
            }
        }, "oa-update-download").start();
    }

    /**
     * With nothing stored the default "{}" has no size, so validate throws and the user is told to
     * check again.
     */
    void install() {
        try {
            JSONObject meta = new JSONObject(prefs.getString("pending", "{}"));
            validate(UpdateApkProvider.archive(activity), meta);
            // Without permission to install packages, a sheet leads to this app's unknown-sources
            // setting and the method returns without installing.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                WorkbenchSheet sheet = new WorkbenchSheet(activity, "允许安装云帆工作台更新");
                sheet.message("在下一页开启「允许来自此来源的应用」，返回后继续安装。");
                sheet.cancelButton("稍后");
                sheet.action("去设置", true, () -> {
                    try {
                        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())), PERMISSION);
                    } catch (ActivityNotFoundException ignored) {
                        tell("请在手机设置中允许云帆工作台安装更新");
                    } });
                sheet.show(); return;
            }
            // The installer reads the archive through UpdateApkProvider.URI, and the read-grant
            // flag lets it open that content URI.
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateApkProvider.URI, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception error) { tell("请重新检查更新后安装"); }
    }
}
