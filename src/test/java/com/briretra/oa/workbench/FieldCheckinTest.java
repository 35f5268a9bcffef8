/*
 * Drives FieldActivity under Robolectric and checks its bundled check-in page and the Field
 * JavaScript bridge: which requests the WebViewClient serves or refuses, how camera scans and
 * photos come back as page events, how drafts are kept per bound account, and how a refused upload
 * is queued again. Bridge methods are invoked by reflection through call, which drains the main
 * looper afterwards so posted work lands before any assertion. Camera results come from a worker,
 * so event polls the last evaluated script until one of the wanted kind appears. Two shadows keep
 * the previewing Camera in Lens.last and replace YuvImage's native JPEG encoder, so a synthetic
 * NV21 frame can go through the app's scan and photo code.
 */
package com.briretra.oa.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

/** Field check-in in FieldActivity, its bundled page and the Field bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FieldCheckinTest.Lens.class, FieldCheckinTest.Jpeg.class})
public class FieldCheckinTest {
    // The one URL that is loaded and served as the check-in document; the same page with a query,
    // or the bare home URL, is refused.
    private static final String PAGE = Page.HOME + "android-field.html";
    // Prefix of every script the app evaluates to report a camera or album event; event strips it
    // and the closing parenthesis to read the arguments.
    private static final String EVENT = "window.fieldEvent&&window.fieldEvent(";

    @Test public void thePageIsServedUnderItsCspAndOnlyFontsTheWaveAndTheApiPass() throws Exception {
        FieldActivity activity = Robolectric.buildActivity(FieldActivity.class).setup().get();
        WebView web = Page.web(activity);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A main-frame request for PAGE gets a local 200 response that carries the
        // Content-Security-Policy header.
        WebResourceResponse page = client.shouldInterceptRequest(web, Page.request(PAGE, true, false));
        assertEquals(200, page.getStatusCode());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy")
                .contains("script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src 'self' data:; font-src 'self'; connect-src 'self'"));
        // The body must equal the field.html asset byte for byte, so the page is served without
        // changes.
        byte[] body = page.getData().readAllBytes();
        try (InputStream asset = activity.getAssets().open("field.html")) {
            assertArrayEquals(asset.readAllBytes(), body);
        }
        // The page fetches the session endpoint by a path on its own origin, which connect-src
        // 'self' allows.
        assertTrue(new String(body, "UTF-8").contains("fetch('/api/checkin/session'"));

        // Each of these gets a 403 response rather than null, so the WebView loads nothing for
        // them: the page with a query, the bare home URL, another script, and another host.
        for (String refused : new String[]{PAGE + "?x", Page.HOME, Page.HOME + "app.js", "https://elsewhere.example/joy-wave.png"}) {
            assertEquals(refused, 403, client.shouldInterceptRequest(web, Page.request(refused, false, false)).getStatusCode());
        }
        // The home URL is refused even as a main-frame request; only PAGE is served as a document.
        assertEquals(403, client.shouldInterceptRequest(web, Page.request(Page.HOME, true, false)).getStatusCode());
        // The font path ending in .woff2 is answered locally with the MIME type font/ttf.
        assertEquals("font/ttf", client.shouldInterceptRequest(web,
                Page.request(Page.HOME + "fonts/JINGDONGLangZhengTi2-Bold.woff2", false, false)).getMimeType());
        assertEquals("image/png", client.shouldInterceptRequest(web,
                Page.request(Page.HOME + "joy-wave.png", false, false)).getMimeType());
        // A null answer lets the WebView perform the API request itself, so the session call is
        // not served from assets.
        assertNull(client.shouldInterceptRequest(web, Page.request(Page.HOME + "api/checkin/session", false, false)));
        // Returning true cancels a tapped main-frame navigation, so the WebView stays on the
        // check-in page.
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request(Page.HOME, true, true)));
    }

    @Test public void scanAndPhotoReachThePageThroughTheCamera() throws Exception {
        // The permission is granted before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // One back camera at index 0, mounted at 90 degrees; that orientation produces the 480x640
        // photo checked below.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        FieldActivity activity = Robolectric.buildActivity(FieldActivity.class).setup().get();
        WebView web = Page.web(activity);
        Object field = shadowOf(web).getJavascriptInterface("Field");
        // The camera container is the second child of the content root's first child; its first
        // child is the TextureView.
        ViewGroup camera = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);

        // Cleared so the assertion below proves that this call started a new preview.
        Lens.last = null;
        call(field, "camera", "scan");
        assertEquals(View.VISIBLE, camera.getVisibility());
        // The surface comes when the TextureView is first drawn; Robolectric draws none.
        TextureView texture = (TextureView) camera.getChildAt(0);
        // Calling the listener by hand does what the first draw would do and starts the preview.
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        assertTrue(Lens.last.isPreviewing());
        // The ready event carries an empty text and 0.
        assertEquals(EVENT + "\"ready\",\"\",0)", Page.script(web));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The frame is decoded on the camera's worker, so the result is read with event's polling.
        Lens.last.invokePreviewCallback(qr("JD-SITE-7"));
        assertEquals("JD-SITE-7", event(web, "qr"));

        // In photo mode, capture takes the next preview frame as the photo, and the wait is for a
        // photo event.
        call(field, "camera", "photo");
        call(field, "capture");
        Lens.last.invokePreviewCallback(qr("JD-SITE-7"));
        String photo = event(web, "photo");
        assertTrue(photo.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of "data:image/jpeg;base64,", so only the Base64 payload is decoded.
        byte[] jpeg = Base64.decode(photo.substring(23), Base64.DEFAULT);
        // The 640x480 frame, turned upright for the back camera's 90 degrees, as a JPEG.
        BufferedImage shot = ImageIO.read(new ByteArrayInputStream(jpeg));
        // The 640x480 frame turned by 90 degrees gives 480 wide by 640 high.
        assertEquals("480x640", shot.getWidth() + "x" + shot.getHeight());

        call(field, "camera", "off");
        assertTrue(Lens.last.isReleased());
        assertEquals(View.GONE, camera.getVisibility());

        // The page saves its report image (here the photo) to the album.
        call(field, "saveReport", photo, "工地日报.jpg");
        assertEquals("工地日报.jpg", event(web, "albumSaved"));
        Uri album = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The album's first image row must hold exactly the decoded photo bytes.
        try (Cursor row = activity.getContentResolver().query(album, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            assertTrue(row.moveToFirst());
            try (InputStream saved = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(album, row.getLong(0)))) {
                assertArrayEquals(jpeg, saved.readAllBytes());
            }
        }
    }

    @Test public void draftsAreKeptPerAccountAndAnotherSitesDraftEndsInTheConflictSheet() throws Exception {
        // The expectedSite extra comes back unchanged through the bridge's expectedSite.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FieldActivity.class).putExtra("expectedSite", "7");
        FieldActivity activity = Robolectric.buildActivity(FieldActivity.class, intent).setup().get();
        WebView web = Page.web(activity);
        Object field = shadowOf(web).getJavascriptInterface("Field");
        // The draft names site 8, while the session lists only site 7.
        String meta = "{\"site\":{\"id\":8,\"name\":\"二号工地\"}}";
        // bind returns true for a checker session and false when isChecker is false.
        assertEquals(true, call(field, "bind", session("张工", true)));
        assertEquals(true, call(field, "put", "meta", meta));
        assertEquals(false, call(field, "bind", session("李工", false)));
        // Another checker sees an empty meta, and rebinding the first account brings its draft
        // back, so drafts are stored per account.
        assertEquals(true, call(field, "bind", session("李工", true)));
        assertEquals("", call(field, "get", "meta"));
        assertEquals(true, call(field, "bind", session("张工", true)));
        assertEquals(meta, call(field, "get", "meta"));
        assertEquals("7", call(field, "expectedSite"));

        // Back goes to the page first: with its camera on it keeps the activity.
        activity.onBackPressed();
        // Back is first offered to the page through fieldBack; the answer "true" means the page
        // handled it.
        assertEquals("window.fieldBack?window.fieldBack():false", Page.script(web));
        Page.answer(web, "true");
        assertFalse(activity.isFinishing());

        // The conflict sheet's 返回工作台 button finishes the activity.
        call(field, "draftConflict", "二号工地");
        Page.idle();
        Page.tap(Page.sheet().getWindow().getDecorView(), "返回工作台");
        assertTrue(activity.isFinishing());
    }

    @Test public void aReportRefusedForAnEndedSessionIsQueuedAgainWhenCheckInReopensSignedIn() throws Exception {
        // The office ended this session after the page bound it: the upload is refused and waits.
        CookieManager.getInstance().setCookie(Page.HOME, "jdsid=pm-ended");
        Object field = shadowOf(Page.web(Robolectric.buildActivity(FieldActivity.class).setup().get())).getJavascriptInterface("Field");
        // A nanoTime mark makes this report text unique, so the search over all stored reports
        // below finds only this upload.
        String mark = String.valueOf(System.nanoTime());
        assertEquals(true, call(field, "bind", session("王建国", true)));
        call(field, "put", "ticket", "SITE:S-1024:7f3a91");
        call(field, "put", "pending", "{\"text\":\"吊顶完成 " + mark + "\"}");
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // The refused upload finishes without asking to be rescheduled, and the pending report
        // stays stored.
        assertFalse(FieldDraftTest.run(scheduler.getAllPendingJobs().get(0)));
        // Clears the jobs, so get(0) below is the one queued after the new bind.
        scheduler.cancelAll();

        // Signed in again, the reopened page binds the session and queues the same report again.
        CookieManager.getInstance().setCookie(Page.HOME, "jdsid=pm-8c1f2a7e");
        field = shadowOf(Page.web(Robolectric.buildActivity(FieldActivity.class).setup().get())).getJavascriptInterface("Field");
        assertEquals(true, call(field, "bind", session("王建国", true)));
        // Writing the stored pending report back schedules a new upload under the new session.
        call(field, "put", "pending", call(field, "get", "pending"));
        assertFalse(FieldDraftTest.run(scheduler.getAllPendingJobs().get(0)));
        String stored = "";
        // Concatenates every report the server has stored; the mark shows this one arrived.
        for (File report : new File(System.getProperty("office"), "reports").listFiles()) stored += Files.readString(report.toPath());
        assertTrue(stored.contains(mark));
    }

    // Builds a session in the shape the page hands to bind: the user, the isChecker flag, csrf and
    // one site, id 7, whose code is the QR text used above.
    private static String session(String name, boolean checker) {
        return "{\"user\":{\"role\":\"pm\",\"phone\":\"13800000000\",\"name\":\"" + name + "\"},\"isChecker\":" + checker
                + ",\"csrf\":\"c\",\"sites\":[{\"id\":7,\"name\":\"一号工地\",\"code\":\"JD-SITE-7\"}]}";
    }

    /** Calls a Field method the way the WebView does for the page. */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        // getDeclaredMethods also finds non-public bridge methods; the first match by name and
        // argument count wins, whatever the parameter types.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object value = method.invoke(bridge, args);
                // Draining the looper lets events and dialogs posted by the method run before the
                // caller asserts.
                Page.idle();
                return value;
            }
        }
        throw new AssertionError("no Field." + name);
    }

    /** Waits for the camera's worker and returns the text of the page event of this kind. */
    private static String event(WebView web, String kind) throws Exception {
        // Up to 500 polls 20 ms apart, about ten seconds.
        for (int i = 0; i < 500; i++) {
            Page.idle();
            String script = Page.script(web);
            // Only the kind is matched, so an earlier event of another kind, such as ready, is
            // skipped.
            if (script.startsWith(EVENT + "\"" + kind + "\"")) {
                // For the script fieldEvent("ready","",0), the cut leaves "ready","",0, which is
                // parsed as a JSON array; index 1 is the text, here "".
                return new JSONArray("[" + script.substring(EVENT.length(), script.length() - 1) + "]").getString(1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + kind + " event: " + Page.script(web));
    }

    /** A 640x480 NV21 preview frame (the shadow camera's size) showing this text as a QR code. */
    private static byte[] qr(String text) throws Exception {
        // The 400x400 code sits at x 120 to 519 and y 40 to 439, centred in the frame:
        // 120+400+120=640 and 40+400+40=480.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 takes width×height×3/2 bytes, here 460800: a 307200-byte Y plane followed by 153600
        // bytes of interleaved VU.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the frame is grey; the loop then overwrites only the Y plane
        // with black or white.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
                frame[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /** Keeps the camera whose preview was started last. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /**
         * One static shared by every test; it is reset by assignment before each preview is
         * awaited.
         */
        static Lens last;

        @Implementation @Override protected void startPreview() {
            // Recorded after super, so the kept camera already reports isPreviewing.
            super.startPreview();
            last = this;
        }
    }

    /** YuvImage's native JPEG step, which Robolectric lacks: NV21 to RGB, written by ImageIO. */
    @Implements(YuvImage.class)
    public static class Jpeg {
        /**
         * Reads Y at offsets[0]+y*strides[0]+x and the VU pair of row y/2, which a 2x2 pixel block
         * shares; NV21 stores V before U.
         */
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
                int[] offsets, int[] strides, int quality, OutputStream stream, byte[] storage) throws IOException {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // x & ~1 rounds x down to even, so x=4 and x=5 read the same pair.
                    int l = yuv[offsets[0] + y * strides[0] + x] & 0xff, c = offsets[1] + y / 2 * strides[1] + (x & ~1);
                    int v = (yuv[c] & 0xff) - 128, u = (yuv[c + 1] & 0xff) - 128;
                    // BT.601 YUV to RGB; with u=v=0 every channel equals the luma, so 255 stays
                    // white and 0 stays black.
                    image.setRGB(x, y, rgb(l + 1.402 * v) << 16 | rgb(l - .344 * u - .714 * v) << 8 | rgb(l + 1.772 * u));
                }
            }
            return ImageIO.write(image, "jpg", stream);
        }

        /**
         * Rounds, then clamps to 0–255; for example 255+1.402×10 gives 255.
         */
        private static int rgb(double value) {
            return (int) Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}
