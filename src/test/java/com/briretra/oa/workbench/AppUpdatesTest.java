package com.briretra.oa.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.webkit.WebView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** App update from the office stand-in's descriptor and release APK. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private static final Path APK = Path.of(System.getProperty("office"), "release", "jdzx-pm.apk");

    @Test public void pageCheckOffersTheReleaseAndInstallsItOnceInstallsAreAllowed() throws Exception {
        WorkbenchActivity activity = Page.launch(null).get();
        ShadowPackageManager pm = signedLikeTheRelease(activity);
        // Robolectric keeps this flag from test to test.
        pm.setCanRequestPackageInstalls(false);
        check(activity);
        Page.tap(offer().getWindow().getDecorView(), "下载并更新");
        // Without the install permission a sheet leads to the unknown-sources setting first.
        Dialog ask = await(() -> Page.sheet() != null && Page.text(Page.sheet().getWindow().getDecorView(), "去设置") != null
                ? Page.sheet() : null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Page.tap(ask.getWindow().getDecorView(), "去设置");
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.briretra.oa.workbench", settings.getDataString());
        assertEquals(712, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        pm.setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateApkProvider.URI, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream served = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(APK), served.readAllBytes());
        }

        // A later check finds the installed version current.
        shadowOf(activity).clearNextStartedActivities();
        pm.getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 156;
        check(activity);
        await(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertNull(Page.sheet());
    }

    @Test public void anArchiveThatFailsVerificationIsNotInstalled() throws Exception {
        WorkbenchActivity activity = Page.launch(null).get();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.setCanRequestPackageInstalls(true);
        // The installed package is not signed with the release key.
        check(activity);
        Page.tap(offer().getWindow().getDecorView(), "下载并更新");
        await(() -> "更新失败，请重新检查版本".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The release APK changes on the server between check and download: same size, still
        // signed (a byte of the signing block's padding pair, id "werB", is not signed), other sha256.
        signedLikeTheRelease(activity);
        ShadowToast.reset();
        check(activity);
        Dialog offer = offer();
        byte[] original = Files.readAllBytes(APK), changed = original.clone();
        int padding = new String(original, StandardCharsets.ISO_8859_1).lastIndexOf("werB");
        assertTrue(padding > 0);
        changed[padding + 100] ^= 1;
        try {
            Files.write(APK, changed);
            Page.tap(offer.getWindow().getDecorView(), "下载并更新");
            await(() -> "更新失败，请重新检查版本".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        } finally {
            Files.write(APK, original);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, UpdateApkProvider.archive(activity).length());
        pm.setCanRequestPackageInstalls(false); // for the tests after this one
    }

    @Test public void resumeChecksByItselfAtMostOnceInSixHours() throws Exception {
        ActivityController<WorkbenchActivity> controller = Page.launch(null).windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Page.tap(offer().getWindow().getDecorView(), "稍后");
        // The last check is moved back: a minute short of six hours, then a second past.
        SharedPreferences prefs = controller.get().getSharedPreferences("app-updates", 0);
        prefs.edit().putLong("last", System.currentTimeMillis() - 6 * 3600_000L + 60_000).commit();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("oa-update-check")));
        prefs.edit().putLong("last", System.currentTimeMillis() - 6 * 3600_000L - 1000).commit();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        offer();
    }

    /** The page's prompt from the dashboard starts a manual check. */
    private static void check(WorkbenchActivity activity) {
        WebView web = Page.web(activity);
        List<String> log = new ArrayList<>();
        assertTrue(Page.prompt(web, "jd-update-check", "", log));
        assertEquals(List.of("ok:ok"), log);
    }

    /** The sheet offering the release, with the notes the stand-in read from release/notes.txt. */
    private static Dialog offer() throws Exception {
        Dialog sheet = await(() -> Page.sheet() != null && Page.text(Page.sheet().getWindow().getDecorView(), "云帆工作台 1.5.6") != null
                ? Page.sheet() : null);
        String notes = Files.readString(APK.resolveSibling("notes.txt")).trim();
        assertNotNull(Page.text(sheet.getWindow().getDecorView(), notes));
        return sheet;
    }

    /** Gives the installed package the release key's certificate, as a real install would have. */
    private static ShadowPackageManager signedLikeTheRelease(Activity activity) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(APK.getParent().resolveSibling("sign.p12").toFile())) {
            keys.load(in, "workbench".toCharArray());
        }
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(keys.getCertificate("release").getEncoded())};
        return pm;
    }

    /** Waits for the app's worker threads: main-looper turns and short sleeps, at most 20 s. */
    private static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Page.idle();
            T value = found.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("the app's worker did not finish " + ShadowToast.getTextOfLatestToast());
    }

    /** getPackageArchiveInfo reads the APK without a memory map when the file counts as incremental. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class Incremental {
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    /**
     * Os.rename ends in libcore's native rename, which Robolectric leaves empty: this one moves the
     * file. The sandbox keeps one Linux instance for all test classes, so robolectric.properties
     * registers both shadows for the whole suite.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Renaming extends ShadowLinux {
        @Implementation protected void rename(String from, String to) throws ErrnoException {
            if (!new File(from).renameTo(new File(to))) throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
