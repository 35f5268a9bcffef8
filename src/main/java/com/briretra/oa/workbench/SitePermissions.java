/*
 * Answers the office page's camera and location requests from the app's own runtime permissions.
 * Only office origins are served: a held permission answers at once, a missing one is asked for
 * with request code 21, and the request waits here until received() settles it. One system dialog
 * is up at a time. At most one camera and one location request wait at a time; a newer one replaces
 * and refuses the older.
 */
package com.briretra.oa.workbench;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import java.util.Arrays;
import java.util.List;

final class SitePermissions {
    /** The request code WorkbenchActivity.onRequestPermissionsResult routes to received(). */
    static final int REQUEST = 21;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Activity activity;
    private PermissionRequest camera;
    private String origin;
    private GeolocationPermissions.Callback location;
    /**
     * The permissions the open system dialog asks for, or null. The platform answers a second
     * request made meanwhile at once with empty arrays, so none is made until the user answers.
     */
    private String[] asking;

    SitePermissions(Activity activity) { this.activity = activity; }

    private boolean held(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean locationHeld() {
        return held(Manifest.permission.ACCESS_FINE_LOCATION) || held(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Grants an office page video capture only; every other origin or resource is denied. */
    void camera(PermissionRequest request) {
        if (!WorkbenchActivity.isOffice(request.getOrigin())
                || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            request.deny();
            return;
        }
        if (held(Manifest.permission.CAMERA)) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            return;
        }
        if (camera != null) camera.deny();
        camera = request;
        ask(Manifest.permission.CAMERA);
    }

    void cancelCamera(PermissionRequest request) {
        if (camera == request) camera = null;
    }

    /** The answer is not remembered, so every page request is checked again. */
    void location(String origin, GeolocationPermissions.Callback callback) {
        if (!WorkbenchActivity.isOffice(Uri.parse(origin))) {
            callback.invoke(origin, false, false);
            return;
        }
        if (locationHeld()) {
            callback.invoke(origin, true, false);
            return;
        }
        if (location != null) location.invoke(this.origin, false, false);
        this.origin = origin;
        location = callback;
        ask(LOCATION);
    }

    void cancelLocation() {
        location = null;
    }

    private void ask(String... permissions) {
        if (asking != null) return;
        asking = permissions;
        activity.requestPermissions(permissions, REQUEST);
    }

    /**
     * Settles what waits for the permissions the dialog asked, by those held now; a request still
     * waiting then gets its own dialog.
     */
    void received() {
        List<String> asked = asking == null ? List.of() : Arrays.asList(asking);
        asking = null;
        if (camera != null && asked.contains(Manifest.permission.CAMERA)) {
            if (held(Manifest.permission.CAMERA)) camera.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else camera.deny();
            camera = null;
        }
        if (location != null && asked.contains(LOCATION[0])) {
            location.invoke(origin, locationHeld(), false);
            location = null;
        }
        if (camera != null) ask(Manifest.permission.CAMERA);
        if (location != null) ask(LOCATION);
    }
}
