/*
 * Tests for saving files where the user picks, through the create-document request that the saver
 * starts with request code 23. Picked, registered under the authority "picked", maps each content
 * URI to a cache file named by its last path segment, so save can read back exactly what was
 * written. pick consumes and checks the started request; save answers it, waits for the saver's
 * toast and returns the written bytes. The cases cover a download fetched from the office server,
 * a data-URL report from FieldActivity's Field bridge, a cancelled pick, a late answer, a missing
 * file and refused URLs.
 */
package com.briretra.oa.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Save a download or an exported report where the user picks. */
@RunWith(RobolectricTestRunner.class)
public class ReportSaverTest {
    /** Plays the document the user picks in the create-document screen: a file in the cache. */
    public static final class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Opens the cache file in the requested mode, so the saver's writes land in it.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(getContext().getCacheDir(), uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * The saver only needs openFile; the other operations answer null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static File file(File cache, Uri uri) { return new File(cache, uri.getLastPathSegment()); }

    @Test public void officeDownloadAndExportedReportLandInThePickedDocument() throws Exception {
        Robolectric.setupContentProvider(Picked.class, "picked");
        WorkbenchActivity activity = Page.launch(null).get();
        WebView web = Page.web(activity);
        DownloadListener listener = shadowOf(web).getDownloadListener();
        // The WebView hands over what the office server answered for the file, the type without its parameters.
        String url = Page.HOME + "reports/site-week.csv";
        // The test asks the server itself for the headers, so the listener gets the values a
        // WebView would pass.
        HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
        // split(";")[0] drops parameters: "text/csv; charset=utf-8" becomes "text/csv".
        String disposition = head.getHeaderField("Content-Disposition"), type = head.getContentType().split(";")[0];
        head.disconnect();
        listener.onDownloadStart(url, "agent", disposition, type, 0);
        // The picker's suggested title ends with the file's name.
        Intent ask = pick(activity, "site-week.csv");
        assertEquals(type, ask.getType());
        // The saved document must equal the stub file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/office/files/reports/site-week.csv")),
                save(activity, ask, "week.csv", "文件已保存"));

        // The report the check-in page exports is written decoded.
        FieldActivity field = Robolectric.buildActivity(FieldActivity.class).setup().get();
        // The bridge is looked up by its JavaScript name and called reflectively, as the page
        // would call it.
        Object bridge = shadowOf(Page.web(field)).getJavascriptInterface("Field");
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0};
        // NO_WRAP keeps line breaks out of the data URL.
        String data = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP);
        bridge.getClass().getMethod("exportReport", String.class).invoke(bridge, data);
        Page.idle();
        // The suggested name ends in .jpg for an image/jpeg report.
        ask = pick(field, ".jpg");
        assertEquals("image/jpeg", ask.getType());
        // The saved bytes are the decoded array, not the base64 text.
        assertArrayEquals(jpeg, save(field, ask, "report.jpg", "文件已保存"));
    }

    @Test public void cancelledPicksFailedFetchesAndForeignUrlsWriteNothing() throws Exception {
        Robolectric.setupContentProvider(Picked.class, "picked");
        WorkbenchActivity activity = Page.launch(null).get();
        DownloadListener listener = shadowOf(Page.web(activity)).getDownloadListener();
        ShadowActivity shadow = shadowOf(activity);

        listener.onDownloadStart(Page.HOME + "reports/site-week.csv", "agent", null, "text/csv", 0);
        // Cancelling the pick ends this save.
        shadow.receiveResult(pick(activity, "site-week.csv"), Activity.RESULT_CANCELED, null);
        Page.idle();
        // The cancelled save is over: a late answer for request 23 writes nothing either.
        activity.onActivityResult(23, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/late.csv")));
        // Gives any background write time to happen before the checks.
        Thread.sleep(300);
        Page.idle();
        assertNull(ShadowToast.getLatestToast());
        // File.length is 0 both for an empty file and for one that was never created.
        assertEquals(0, file(activity.getCacheDir(), Uri.parse("content://picked/late.csv")).length());

        // A file the office does not have ends in a failure message.
        listener.onDownloadStart(Page.HOME + "reports/missing.csv", "agent", null, "text/csv", 0);
        // A missing file writes no bytes and ends in the failure toast.
        assertEquals(0, save(activity, pick(activity, "missing.csv"), "missing.csv", "保存失败，请稍后重试").length);

        for (String foreign : new String[]{"https://elsewhere.example/a.csv", "http://oa.workbench.example/a.csv"}) {
            listener.onDownloadStart(foreign, "agent", null, "text/csv", 0);
            // Neither URL starts a picker; each is refused with a toast.
            assertNull(shadow.getNextStartedActivityForResult());
            assertEquals("只能保存工作台的文件", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The create-document request the saver started, checked and consumed. */
    private static Intent pick(Activity activity, String name) {
        // Consumes the request, so the next call sees only a later one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(23, started.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // The actual title is the assertion message when the suffix does not match.
        assertTrue(started.intent.getStringExtra(Intent.EXTRA_TITLE), started.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(name));
        return started.intent;
    }

    /** Answers the pick with a document and waits for the saver's message; gives the document's bytes. */
    private static byte[] save(Activity activity, Intent ask, String document, String message) throws Exception {
        // Cleared so the wait below only ends on a toast from this save.
        ShadowToast.reset();
        Uri picked = Uri.parse("content://picked/" + document);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(picked));
        // At most 500 rounds of 20 ms, about ten seconds, idling the main looper each round.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            Page.idle();
        }
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        File written = file(activity.getCacheDir(), picked);
        // An empty array when nothing was written.
        return written.exists() ? Files.readAllBytes(written.toPath()) : new byte[0];
    }
}
