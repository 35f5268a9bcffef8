/*
 * Tests for the activity's WebChromeClient: the page's file chooser with its camera and document
 * paths, and the page's camera and location permission requests. Each test gets a new activity
 * because JUnit builds a new instance per test and the fields launch it. choose opens a chooser
 * for one accept type and logs each value it answers; answer delivers a permission dialog result
 * as the platform does; ask builds a Request that records its grant or denial. The codes checked
 * are 21 for the page's permission dialogs, 22 for the document picker and 731 for the chooser's
 * camera permission.
 */
package com.briretra.oa.workbench;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** Files and camera photos for the page's chooser; the page's camera and location. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchCameraTest {
    /**
     * The grant string Request records for a single video-capture resource.
     */
    private static final String VIDEO = "[" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]";
    /**
     * Chooser results and location answers, in the order they arrive.
     */
    private final List<String> log = new ArrayList<>();
    private final WorkbenchActivity activity = Page.launch(null).get();
    private final ShadowActivity shadow = shadowOf(activity);
    private final ShadowApplication app = shadowOf(activity.getApplication());
    private final WebChromeClient chrome = shadowOf(Page.web(activity)).getWebChromeClient();

    @Test public void aDashboardPhotoComesFromTheCameraThroughEvidenceProvider() throws Exception {
        // With the permission held, tapping 拍照 starts the camera at once.
        app.grantPermissions(CAMERA);
        View sheet = choose("image/*");
        assertNotNull(Page.text(sheet, "从相册选择"));
        Page.tap(sheet, "拍照");
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo's URI comes from EXTRA_OUTPUT, not from the camera's result data.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        ContentResolver resolver = activity.getContentResolver();
        // The bytes are written through the resolver so the photo exists before the result
        // arrives.
        try (OutputStream out = resolver.openOutputStream(photo)) { out.write(new byte[]{-1, -40, -1}); }
        // The result carries no data; the activity answers with the URI it handed out.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(List.of("[" + photo + "]"), log);
        // The URI belongs to EvidenceProvider, which reports the type image/jpeg.
        assertEquals(EvidenceProvider.AUTH + " image/jpeg", photo.getAuthority() + " " + resolver.getType(photo));
    }

    @Test public void deniedCameraOwnDocumentsAndASecondChooserAnswerNull() {
        // Without the permission, 拍照 asks for it with code 731.
        Page.tap(choose("image/*"), "拍照");
        assertEquals(731, shadow.getLastRequestedPermission().requestCode);
        // A second chooser opened while the first one waits gives the first log entry, null.
        choose("application/pdf");
        // Refusing the camera answers the first chooser null.
        answer(731, CAMERA, false);
        // The document picker: another app's content reaches the page, this app's own does not.
        Uri other = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // A URI under this app's own EvidenceProvider authority, which the page must not receive.
        Uri own = Uri.parse("content://" + EvidenceProvider.AUTH + "/0a5c9a0e-1f0b-4b8e-9a57-2f3c1d6e7b80.jpg");
        for (Uri picked : new Uri[]{other, own}) {
            choose("application/pdf");
            ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
            // The activity builds its own OPEN_DOCUMENT request, code 22, carrying the accept
            // type.
            assertEquals("22 " + Intent.ACTION_OPEN_DOCUMENT + " application/pdf", picker.requestCode + " " + picker.intent.getAction() + " " + picker.intent.getType());
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        Page.tap(choose("image/*"), "取消");
        // The five entries in order: second chooser, denied camera, the other app's document, this
        // app's document, cancelled sheet.
        assertEquals(List.of("null", "null", "[" + other + "]", "null", "null"), log);
    }

    @Test public void officeCameraIsGrantedOnlyAfterThePermissionAndForeignLocationIsRefused() {
        // Without the permission the office request waits, unanswered, while code 21 is requested.
        Request granted = ask(Page.HOME);
        assertEquals(21, shadow.getLastRequestedPermission().requestCode);
        assertNull(granted.answer);
        answer(21, CAMERA, true);
        // Revoked so the next request must ask again.
        app.denyPermissions(CAMERA);
        Request refused = ask(Page.HOME);
        answer(21, CAMERA, false);
        // The waiting request is granted video after the grant; the later one is denied after the
        // refusal.
        assertEquals(VIDEO + " deny", granted.answer + " " + refused.answer);
        // A foreign origin is refused with no dialog; once the permission is held the office
        // origin is allowed at once.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", this::located);
        app.grantPermissions(ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(Page.HOME, this::located);
        assertEquals(List.of("https://maps.example false", Page.HOME + " true"), log);
    }

    @Test public void foreignOrOtherResourcesAreDeniedAndANewerRequestWaitsInTheOldersPlace() {
        // A foreign origin and an audio resource are both denied without any system dialog.
        assertEquals("deny deny", ask("https://maps.example/").answer + " " + ask(Page.HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);
        assertNull(shadow.getLastRequestedPermission());
        Request older = ask(Page.HOME), newer = ask(Page.HOME);
        // A newer request denies the older one and takes its place, waiting.
        assertEquals("deny null", older.answer + " " + newer.answer);
        answer(21, CAMERA, true);
        // Once the permission is held, a new request is granted at once and the waiting one is
        // granted too.
        assertEquals(VIDEO + " " + VIDEO, ask(Page.HOME).answer + " " + newer.answer);
        // A cancelled request is not answered; an office location request waits for the user.
        app.denyPermissions(CAMERA);
        Request cancelled = ask(Page.HOME);
        // After cancelling, the later grant must not reach this request.
        chrome.onPermissionRequestCanceled(cancelled);
        answer(21, CAMERA, true);
        chrome.onGeolocationPermissionsShowPrompt(Page.HOME, this::located);
        // The office location request waits for its own dialog, so nothing is logged yet.
        assertEquals(0, log.size());
        answer(21, ACCESS_FINE_LOCATION, true);
        assertEquals(List.of(Page.HOME + " true"), log);
        assertNull(cancelled.answer);
    }

    @Test public void cameraAndLocationAskedTogetherGetASystemDialogEach() {
        Request camera = ask(Page.HOME);
        chrome.onGeolocationPermissionsShowPrompt(Page.HOME, this::located);
        // Only the camera is asked first; the location request waits.
        assertEquals(List.of(CAMERA), Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
        answer(21, CAMERA, true);
        // After the camera's answer, location is asked with the same code 21, and the log is still
        // empty.
        assertEquals("21 " + ACCESS_FINE_LOCATION + " []", shadow.getLastRequestedPermission().requestCode + " "
                + shadow.getLastRequestedPermission().requestedPermissions[0] + " " + log);
        answer(21, ACCESS_FINE_LOCATION, true);
        assertEquals(VIDEO + " " + List.of(Page.HOME + " true"), camera.answer + " " + log);
        // Location first: the user grants it, then refuses the camera's own dialog.
        app.denyPermissions(CAMERA, ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(Page.HOME, this::located);
        Request refused = ask(Page.HOME);
        answer(21, ACCESS_FINE_LOCATION, true);
        // After location is granted the camera's dialog follows, while its request is still
        // unanswered.
        assertEquals(CAMERA + " null", shadow.getLastRequestedPermission().requestedPermissions[0] + " " + refused.answer);
        answer(21, CAMERA, false);
        assertEquals("deny " + List.of(Page.HOME + " true", Page.HOME + " true"), refused.answer + " " + log);
    }

    /** The page's file chooser for one type; gives the sheet shown, if any. */
    private View choose(String type) {
        // Logs "null" for a null answer, else the array's string form.
        chrome.onShowFileChooser(Page.web(activity), uris -> log.add(uris == null ? "null" : Arrays.toString(uris)),
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{type}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    // A null intent: the activity builds its own requests, as the picker check
                    // above shows.
                    @Override public Intent createIntent() { return null; }
                });
        // null when no sheet is showing.
        return Page.sheet() == null ? null : Page.sheet().getWindow().getDecorView();
    }

    /** The user's answer in the permission dialog, delivered the way the platform does. */
    private void answer(int code, String permission, boolean granted) {
        // Granted before dispatch, so the permission check agrees with the dialog's result.
        if (granted) app.grantPermissions(permission);
        // This who string routes the result to onRequestPermissionsResult, where 0 is
        // PERMISSION_GRANTED and -1 PERMISSION_DENIED.
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1}));
    }

    private void located(String origin, boolean allow, boolean retain) {
        log.add(origin + " " + allow);
    }

    /**
     * Without resources the request asks for video capture.
     */
    private Request ask(String origin, String... resources) {
        Request request = new Request();
        request.origin = Uri.parse(origin);
        request.resources = resources.length == 0 ? new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE} : resources;
        chrome.onPermissionRequest(request);
        return request;
    }

    /** A page's permission request; answer is the granted resources or "deny". */
    private static final class Request extends PermissionRequest {
        Uri origin;
        String[] resources;
        /**
         * null until the request is granted or denied.
         */
        String answer;

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = Arrays.toString(granted); }
        @Override public void deny() { answer = "deny"; }
    }
}
