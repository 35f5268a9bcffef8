package com.briretra.oa.workbench;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 8: files and camera photos for the page's chooser; job 10: the page's camera and location. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchCameraTest {
    private static final String VIDEO = "[" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]";
    private final List<String> log = new ArrayList<>();
    private WorkbenchActivity activity;
    private WebView web;
    private WebChromeClient chrome;

    private void open() {
        activity = Page.launch(null).get();
        web = Page.web(activity);
        chrome = shadowOf(web).getWebChromeClient();
    }

    @Test public void aDashboardPhotoComesFromTheCameraThroughEvidenceProvider() throws Exception {
        open();
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        chrome.onShowFileChooser(web, this::chosen, accept("image/*"));
        Page.text(Page.sheet().getWindow().getDecorView(), "从相册选择").getText();
        Page.tap(Page.sheet().getWindow().getDecorView(), "拍照");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) { out.write(new byte[]{-1, -40, -1}); }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(List.of("[" + photo + "]"), log);
        assertEquals(EvidenceProvider.AUTH + " image/jpeg 3", photo.getAuthority() + " "
                + activity.getContentResolver().getType(photo) + " " + activity.getContentResolver().openInputStream(photo).readAllBytes().length);
    }

    @Test public void deniedCameraOwnDocumentsAndASecondChooserAnswerNull() {
        open();
        ShadowActivity shadow = shadowOf(activity);
        chrome.onShowFileChooser(web, this::chosen, accept("image/*"));
        Page.tap(Page.sheet().getWindow().getDecorView(), "拍照");
        assertEquals(731, shadow.getLastRequestedPermission().requestCode);
        chrome.onShowFileChooser(web, this::chosen, accept("application/pdf"));
        answer(731, CAMERA, false);
        // The document picker: another app's content reaches the page, this app's own does not.
        Uri other = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        Uri own = Uri.parse("content://" + EvidenceProvider.AUTH + "/0a5c9a0e-1f0b-4b8e-9a57-2f3c1d6e7b80.jpg");
        for (Uri picked : new Uri[]{other, own}) {
            chrome.onShowFileChooser(web, this::chosen, accept("application/pdf"));
            ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
            assertEquals(22, picker.requestCode);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT + " application/pdf", picker.intent.getAction() + " " + picker.intent.getType());
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        // Cancelling the photo sheet ends the upload too.
        chrome.onShowFileChooser(web, this::chosen, accept("image/*"));
        Page.tap(Page.sheet().getWindow().getDecorView(), "取消");
        assertEquals(List.of("null", "null", "[" + other + "]", "null", "null"), log);
    }

    @Test public void officeCameraIsGrantedOnlyAfterThePermissionAndForeignLocationIsRefused() {
        open();
        Request granted = ask(Page.HOME);
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(granted.answer);
        answer(21, CAMERA, true);
        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        Request refused = ask(Page.HOME);
        answer(21, CAMERA, false);
        assertEquals(VIDEO + " deny", granted.answer + " " + refused.answer);

        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", this::located);
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(Page.HOME, this::located);
        assertEquals(List.of("https://maps.example false", Page.HOME + " true"), log);
    }

    @Test public void foreignOrOtherResourcesAreDeniedAndANewerRequestWaitsInTheOldersPlace() {
        open();
        assertEquals("deny deny", ask("https://maps.example/").answer + " "
                + ask(Page.HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Request older = ask(Page.HOME), newer = ask(Page.HOME);
        assertEquals("deny null", older.answer + " " + newer.answer);
        answer(21, CAMERA, true);
        assertEquals(VIDEO + " " + VIDEO, ask(Page.HOME).answer + " " + newer.answer);
        // A cancelled request is not answered; a location request from the office waits for the user.
        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        Request cancelled = ask(Page.HOME);
        chrome.onPermissionRequestCanceled(cancelled);
        answer(21, CAMERA, true);
        chrome.onGeolocationPermissionsShowPrompt(Page.HOME, this::located);
        assertEquals(0, log.size());
        answer(21, ACCESS_FINE_LOCATION, true);
        assertEquals(List.of(Page.HOME + " true"), log);
        assertNull(cancelled.answer);
    }

    /** The user's answer in the permission dialog, delivered the way the platform does. */
    private void answer(int code, String permission, boolean granted) {
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permission);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1}));
    }

    private void located(String origin, boolean allow, boolean retain) {
        log.add(origin + " " + allow);
    }

    private void chosen(Uri[] uris) {
        log.add(uris == null ? "null" : Arrays.toString(uris));
    }

    private Request ask(String origin, String... resources) {
        Request request = new Request(origin, resources.length == 0 ? new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE} : resources);
        chrome.onPermissionRequest(request);
        return request;
    }

    /** A page's permission request; answer is the granted resources or "deny". */
    private static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String answer;

        Request(String origin, String[] resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = Arrays.toString(granted); }
        @Override public void deny() { answer = "deny"; }
    }

    private static WebChromeClient.FileChooserParams accept(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
