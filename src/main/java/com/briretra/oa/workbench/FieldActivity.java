/*
 * Hosts a field check-in page in a WebView, with a camera panel above it and a title header that
 * show only while the page asks for the camera. The page runs in a locked-down WebView. The main
 * page comes from a bundled asset with a CSP header, a few office subresources are allowed, and
 * every other request or navigation is refused. The page drives native features through the Field
 * bridge: camera mode and capture, draft storage in FieldFiles, report saving or export through
 * ReportSaver, and upload scheduling. Native code reports back through window.fieldEvent. Back
 * presses, lifecycle changes and permission results are passed through to the camera and the page.
 */
package com.briretra.oa.workbench;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The camera takes 40 % and the WebView 60 % of the leftover height while the camera is shown.
 * Each gets a 1 px base height plus a weight, and the page gets all the space when the camera is
 * hidden.
 */
public final class FieldActivity extends Activity {
    private static final String PAGE = "https://oa.workbench.example/android-field.html";

    private FieldFiles files;
    private ReportSaver saver;
    private FieldCamera camera;
    private WebView form;
    private WorkbenchChrome chrome;
    private LinearLayout heading;
    private TextView title;
    /**
     * The last mode the page asked for ("off", "scan" or "photo"), kept so it can be applied again
     * once permissions are answered.
     */
    private String mode = "off";
    /**
     * Makes sure the permission dialog is shown at most once for each activity instance, even if
     * the page switches the camera on many times.
     */
    private boolean asked;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        files = new FieldFiles(this);
        saver = new ReportSaver(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        setContentView(root);

        heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(4), 0, dp(12), 0);
        heading.setBackgroundColor(0xfffaf9f7);
        Button back = new Button(this, null, android.R.attr.borderlessButtonStyle);
        back.setText("‹ 返回");
        back.setContentDescription("返回");
        back.setAllCaps(false);
        back.setOnClickListener(v -> onBackPressed());
        heading.addView(back, new LinearLayout.LayoutParams(dp(74), dp(48)));
        title = new TextView(this);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(17);
        title.setTextColor(0xff292522);
        title.setTypeface(getResources().getFont(R.font.langzheng_bold));
        heading.addView(title, new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(heading, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        // The heading starts hidden and is shown only by showCamera() for a mode other than "off".
        heading.setVisibility(View.GONE);

        camera = new FieldCamera(this, this::event);
        root.addView(camera, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1, .4f));
        camera.setVisibility(View.GONE);

        form = new WebView(this);
        root.addView(form, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1, .6f));
        WebSettings settings = form.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        form.addJavascriptInterface(new Bridge(), "Field");
        chrome = new WorkbenchChrome(this) {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // Location is granted only to office origins, and only if the app already holds
                // fine or coarse location. The final false means the answer is not remembered, so
                // every request is checked again.
                callback.invoke(origin, WorkbenchActivity.isOffice(Uri.parse(origin))
                    && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED), false);
            }
        };
        form.setWebChromeClient(chrome);
        form.setWebViewClient(new WebViewClient() {
            // Serves the bundled page with a strict CSP; only office fonts, the wave image
            // and check-in API calls may pass, everything else is refused.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                Uri url = request.getUrl();
                // Only an exact main-frame match on PAGE is served from the bundled field.html.
                // Any other main-frame URL falls through to the 403 below.
                if (request.isForMainFrame() && PAGE.equals(url.toString())) {
                    try {
                        return new WebResourceResponse("text/html", "UTF-8", 200, "OK",
                            Collections.singletonMap("Content-Security-Policy",
                                "default-src 'none'; script-src 'unsafe-inline'; "
                                    + "style-src 'unsafe-inline'; img-src 'self' data:; "
                                    + "font-src 'self'; connect-src 'self'; frame-src 'none'; "
                                    + "form-action 'none'; base-uri 'none'"),
                            getAssets().open("field.html"));
                    } catch (IOException fault) {
                        // A missing bundled page is treated as a fatal error, not served as an
                        // empty response.
                        throw new IllegalStateException(fault);
                    }
                }
                String name = url.getPath();
                if (!request.isForMainFrame() && WorkbenchActivity.isOffice(url)) {
                    WebResourceResponse font = WorkbenchActivity.bundledFont(FieldActivity.this, url);
                    // A null from bundledFont means no bundled font matches, so the checks go on.
                    if (font != null) return font;
                    if ("/joy-wave.png".equals(name)) try {
                        return new WebResourceResponse("image/png", null,
                            getAssets().open("joy-wave.png"));
                    } catch (IOException missing) {
                        throw new IllegalStateException(missing);
                    }
                    // Returning null lets the WebView fetch these paths from the network. Only
                    // office-host check-in API calls and fonts with no bundled copy get this far.
                    if (name != null && (name.startsWith("/api/checkin/")
                            || name.startsWith("/fonts/"))) return null;
                }
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Always true, so the WebView never navigates away from the bundled page, whether
                // by link or redirect.
                return true;
            }
        });
        // Downloads are passed to ReportSaver with their disposition and MIME type; the WebView
        // does not handle them itself.
        form.setDownloadListener((url, agent, disposition, type, size) ->
            saver.choose(url, disposition, type));
        form.loadUrl(PAGE);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onConfigurationChanged(Configuration next) {
        super.onConfigurationChanged(next);
        // A paused activity keeps its camera closed; onResume opens it again.
        if (!camera.resumed) return;
        camera.pause();
        camera.resume();
    }

    /**
     * JSONObject.quote turns kind and message into escaped JS string literals. The guard skips the
     * call once the activity is finishing or destroyed, and the && skips it if the page has not
     * defined fieldEvent.
     */
    private void event(String kind, String message, long bytes) {
        if (form == null || isFinishing() || isDestroyed()) return;
        form.evaluateJavascript("window.fieldEvent&&window.fieldEvent("
            + JSONObject.quote(kind) + "," + JSONObject.quote(message) + "," + bytes + ")", null);
    }

    private void showCamera(String next) {
        mode = next;
        boolean on = !next.equals("off");
        heading.setVisibility(on ? View.VISIBLE : View.GONE);
        camera.setVisibility(on ? View.VISIBLE : View.GONE);
        // The check covers only camera and fine location, but coarse location is asked for too. If
        // the user refuses, later calls do not ask again because asked is already true.
        if (on && !asked && (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            asked = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, 32);
        }
        // Applied right away even when permission is still pending; onRequestPermissionsResult
        // applies the same mode again after the answer.
        camera.mode(next);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Results for request code 33 go to the saver, which receives true only if the first
        // permission was granted.
        if (code == 33) {
            saver.onAlbumPermission(results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        if (code != 32) return;
        // 32 matches the request made in showCamera(). Applying mode again lets the camera start
        // if access was just granted. Only a camera denial is reported to the page.
        camera.mode(mode);
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            event("error", "未获得相机权限，可到应用设置开启后再试。", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera.resume();
        form.onResume();
        // Tells the page the activity is in front again, so it can refresh whatever it shows.
        event("resume", "", 0);
    }

    @Override
    protected void onPause() {
        camera.pause();
        form.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        form.evaluateJavascript("window.fieldBack?window.fieldBack():false", value -> {
            if (!"true".equals(value)) finish();
        });
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancel or an empty result hands null to the saver, so it always gets a finish call for
        // request 23.
        if (code == 23) saver.finish(result == RESULT_OK && data != null ? data.getData() : null);
    }

    @Override
    protected void onDestroy() {
        // The bridge is removed and the WebView taken out of its parent before destroy(), so the
        // page can no longer call back and the view is no longer attached when it is torn down.
        chrome.close();
        camera.destroy();
        form.removeJavascriptInterface("Field");
        ((ViewGroup) form.getParent()).removeView(form);
        form.destroy();
        super.onDestroy();
    }

    /**
     * These methods run on a WebView background thread. Anything that touches views or starts UI
     * goes through runOnUiThread, while the FieldFiles calls run directly on the bridge thread.
     */
    private final class Bridge {
        @JavascriptInterface public void saveReport(String bytes, String name) {
            runOnUiThread(() -> saver.saveToAlbum(bytes,
                saved -> event(saved ? "albumSaved" : "albumFailed", name, 0)));
        }
        @JavascriptInterface public void exportReport(String data) {
            // Only base64 JPEG data URLs are accepted; anything else is dropped with no reply.
            if (data == null || !data.startsWith("data:image/jpeg;base64,")) return;
            runOnUiThread(() -> saver.choose(data, null, "image/jpeg"));
        }
        @JavascriptInterface public void camera(String next) {
            // Only the three known modes reach showCamera(); any other string is ignored.
            if (next.matches("off|scan|photo")) runOnUiThread(() -> showCamera(next));
        }
        @JavascriptInterface public void title(String value) {
            runOnUiThread(() -> title.setText(value));
        }
        /**
         * Returns an empty string instead of null when the launching intent carries no
         * expectedSite.
         */
        @JavascriptInterface public String expectedSite() {
            String site = getIntent().getStringExtra("expectedSite");
            return site == null ? "" : site;
        }
        @JavascriptInterface public String expectedName() {
            String name = getIntent().getStringExtra("expectedName");
            return name == null ? "" : name;
        }
        /**
         * Both the button and cancelling the sheet close the activity, so the user cannot stay on
         * this site while another site's draft is open.
         */
        @JavascriptInterface public void draftConflict(String name) {
            runOnUiThread(() -> {
                WorkbenchSheet sheet = new WorkbenchSheet(FieldActivity.this, "另一个工地有现场草稿");
                sheet.message("请从首页继续「" + name + "」的现场草稿，处理后再到这个工地打卡。");
                sheet.action("返回工作台", true, FieldActivity.this::finish);
                sheet.setOnCancelListener(dialog -> finish());
                sheet.show();
            });
        }
        @JavascriptInterface public void capture() {
            runOnUiThread(() -> camera.snap());
        }
        @JavascriptInterface public void exit() {
            runOnUiThread(FieldActivity.this::finish);
        }
        @JavascriptInterface public String cached() {
            // Any failure reading cached data comes back as an empty string, which the page cannot
            // tell apart from having no cached data.
            try { return files.offline(); } catch (Exception ignored) { return ""; }
        }
        @JavascriptInterface public boolean bind(String sessionId) {
            // Reports success as a boolean so the page can react; the reason for a failure is not
            // passed on.
            try { files.bind(sessionId); return true; } catch (Exception ignored) { return false; }
        }
        @JavascriptInterface public void lock() { files.lock(); }
        @JavascriptInterface public String get(String id) { return files.get(id); }
        @JavascriptInterface public boolean put(String id, String value) {
            try {
                files.put(id, value);
                // Storing a non-empty "pending" value also queues a background upload for the
                // current owner. An empty value stores nothing to upload, so no job is queued.
                if ("pending".equals(id) && !value.isEmpty()) {
                    ReportUploadJob.enqueue(FieldActivity.this, files.ownerId());
                }
                return true;
            } catch (Exception ignored) { return false; }
        }
        @JavascriptInterface public void clear() { files.clear(); }
        @JavascriptInterface public void settings() {
            // Opens the system details screen for this app, where the user can turn on denied
            // permissions.
            runOnUiThread(() -> startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))));
        }
    }
}
