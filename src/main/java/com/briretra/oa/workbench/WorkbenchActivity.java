/*
 * Hosts the office web workbench in a WebView and lays a native project-manager (PM) view over it
 * when the page reports a PM user. Page scripts send messages to the app through window.prompt;
 * OfficeChrome handles these, and the activity answers by running JavaScript in the page.
 * OfficeNavigation keeps main-frame navigation on the office origin, serves bundled fonts and
 * swaps in a retry screen when loading fails. The fields pm, pmWeb, changingPanel and pmGeneration
 * are shared by all of these paths. pmGeneration changes whenever the PM view is torn down or a
 * panel opens, so an asynchronous page answer from an earlier state is dropped. Pickers and the
 * camera go out through startActivityForResult, and onActivityResult must end every pending upload
 * callback.
 */
package com.briretra.oa.workbench;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkbenchActivity extends Activity {
    /**
     * Every isOffice check compares against HOST, and HOME is the fallback page for retries,
     * shortcuts and offline recovery.
     */
    static final String HOST = "oa.workbench.example", HOME = "https://" + HOST + "/";
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to route results; the
     * code 23 appears there as a literal.
     */
    private static final int CAMERA_PERMISSION = 731, TAKE_EVIDENCE = 730, SELECT_MATERIAL = 744, PICK_FILES = 22;
    private FrameLayout root, content, pmHeader, pmFooter;
    private WebView web;
    private LinearLayout unavailable;
    private OfficeChrome chrome;
    private SitePermissions permissions;
    private ReportSaver saver;
    private AppUpdates updates;
    /**
     * The WebView's pending file-chooser callback. At most one is held at a time, and finishUpload
     * must answer it exactly once so the page does not wait forever.
     */
    private ValueCallback<Uri[]> upload;
    /**
     * The file uri handed to the camera app, kept until the capture result arrives so it can be
     * returned to the page and its grants revoked.
     */
    private Uri pendingEvidence;
    private PmWorkbench pm;
    /**
     * The saved bundle the PM view is rebuilt from. acceptPm consumes it on its first call, and
     * onPageStarted refills it so a reload keeps the PM page.
     */
    private Bundle pmRestore;
    private MaterialEditor materialEditor;
    /**
     * materialScript caches the editor script after the first read. retryUrl is what the retry
     * button loads. pmRole is the last role the page reported and is empty until jd-role-shortcuts
     * arrives.
     */
    private String materialScript, retryUrl, pmRole = "";
    /**
     * Asynchronous callbacks capture this counter and ignore their answer if it has changed by the
     * time they run.
     */
    private int pmGeneration;
    /**
     * True while a web panel is shown inside the PM shell, meaning the WebView is visible and the
     * native PM page is hidden behind it.
     */
    private boolean pmWeb;
    /**
     * True while a panel open or leave round trip to the page is in flight. Tab presses, back
     * presses and dashboard refreshes are ignored until it clears.
     */
    private boolean changingPanel;

    /**
     * An https uri counts only when its host matches HOST case-insensitively, it has no user info
     * and it uses the default port. For example, an explicit :443 passes, while :8443 or a user@
     * prefix fails.
     */
    static boolean isOffice(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Serves the two known font paths on the office origin from app resources. Any other uri
     * returns null, so the WebView fetches it normally.
     */
    static WebResourceResponse bundledFont(Activity activity, Uri uri) {
        if (!isOffice(uri)) return null;
        final int id;
        if ("/fonts/JINGDONGLangZhengTi2-Regular.woff2".equals(uri.getPath())) id = R.font.langzheng_regular;
        else if ("/fonts/JINGDONGLangZhengTi2-Bold.woff2".equals(uri.getPath())) id = R.font.langzheng_bold;
        else return null;
        return new WebResourceResponse("font/ttf", null, activity.getResources().openRawResource(id));
    }

    /**
     * A null or unknown role collapses to none, which publishes an empty list and so removes every
     * shortcut. The role is stored only after setDynamicShortcuts returns true, so a rejected
     * update is tried again on the next report, while a repeat of the stored role does nothing.
     * For example, pm gets sites, checkin and orders; designer gets sites and inspection; sales
     * gets leads.
     */
    private void setRoleShortcuts(String role) {
        if (role == null || !role.matches("pm|designer|sales|none")) role = "none";
        if (role.equals(getPreferences(MODE_PRIVATE).getString("shortcutRoleV2", ""))) return;
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        if ("pm".equals(role) || "designer".equals(role)) {
            addShortcut(shortcuts, "sites", "我的工地");
            if ("designer".equals(role)) addShortcut(shortcuts, "inspection", "工地巡检");
            else addShortcut(shortcuts, "checkin", "工地打卡");
            if ("pm".equals(role)) addShortcut(shortcuts, "orders", "材料报料");
        } else if ("sales".equals(role)) addShortcut(shortcuts, "leads", "我的客资");
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        if (manager != null && manager.setDynamicShortcuts(shortcuts)) {
            getPreferences(MODE_PRIVATE).edit().putString("shortcutRoleV2", role).apply();
        }
    }

    /**
     * Each shortcut relaunches this activity with the action package + "." + action, which
     * startUrl maps back to a page. The fixed id "wb-" + action lets a new list replace an old
     * shortcut in place.
     */
    private void addShortcut(List<ShortcutInfo> shortcuts, String action, String label) {
        Intent intent = new Intent(this, WorkbenchActivity.class)
                .setAction(getPackageName() + "." + action);
        shortcuts.add(new ShortcutInfo.Builder(this, "wb-" + action).setShortLabel(label)
                .setIcon(Icon.createWithResource(this, R.mipmap.workbench)).setIntent(intent).build());
    }

    /**
     * Maps a shortcut action to the first page to load; a plain launch or an unknown action gets
     * HOME. The orders action also loads HOME, and acceptPm later opens the orders panel. Check-in
     * reads the stored role, falling back to the older shortcutRole key, and sends designers to
     * inspection instead.
     */
    private String startUrl() {
        String prefix = getPackageName() + ".";
        String action = getIntent().getAction();
        if ((prefix + "sites").equals(action)) return HOME + "?pane=sites";
        if ((prefix + "orders").equals(action)) return HOME;
        if ((prefix + "inspection").equals(action)) return HOME + "inspection.html";
        if ((prefix + "checkin").equals(action)) {
            String role = getPreferences(MODE_PRIVATE).getString("shortcutRoleV2",
                    getPreferences(MODE_PRIVATE).getString("shortcutRole", ""));
            return HOME + ("designer".equals(role) ? "inspection.html" : "checkin.html?standalone=1");
        }
        return HOME;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(250, 249, 247));
        setContentView(root);
        // Pads the root by system-bar, cutout and keyboard insets, so the header, page and footer
        // stay clear of them and shrink above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        web = new WebView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // The page column holds the PM header, the content frame (weight 1, fills the remaining
        // height) and the PM footer. The WebView and the PM view share the content frame, and the
        // retry panel sits over everything on root.
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pmHeader = new FrameLayout(this);
        pmFooter = new FrameLayout(this);
        content = new FrameLayout(this);
        page.addView(pmHeader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        page.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        page.addView(pmFooter, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pmRestore = saved;
        unavailable = new LinearLayout(this);
        unavailable.setOrientation(LinearLayout.VERTICAL);
        unavailable.setGravity(Gravity.CENTER);
        unavailable.setVisibility(View.GONE);
        TextView message = new TextView(this);
        message.setText("暂时连不上工作台，请检查网络后重试");
        message.setTextSize(16);
        unavailable.addView(message);
        Button retry = new Button(this);
        retry.setText("重新连接");
        // retryUrl is set by both load and offline, so retry repeats the last requested page, or
        // HOME when the failure was off-origin.
        retry.setOnClickListener(view -> { load(retryUrl); });
        unavailable.addView(retry);
        root.addView(unavailable);
        permissions = new SitePermissions(this);
        saver = new ReportSaver(this);
        updates = new AppUpdates(this);

        WebSettings settings = web.getSettings();
        // The appended tokens let the page see that it is running inside this app and which native
        // features the app offers.
        settings.setUserAgentString(settings.getUserAgentString() + " JDWorkbench/1.5.5 DesignerTabs/1 PmNative/1 PmShell/1 PmNotices/1");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // Blocks file and content uri access and mixed content, and refuses third-party cookies,
        // so the page works only with https resources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new OfficeNavigation());
        chrome = new OfficeChrome();
        web.setWebChromeClient(chrome);
        // Downloads go to ReportSaver.choose with the URL, the content-disposition header and the
        // MIME type; the user agent and length are not used.
        web.setDownloadListener((url, agent, header, type, length) -> saver.choose(url, header, type));
        // When the WebView restores saved history it keeps its restored page and no start URL
        // loads. pmRestore already holds the same bundle for the PM view.
        if (saved != null && web.restoreState(saved) != null) return;
        String start = startUrl();
        // A draft only counts on a fresh launcher start. In that case, or for a new check-in
        // shortcut, the dashboard loads behind and FieldActivity opens on top of it.
        boolean draft = saved == null && Intent.ACTION_MAIN.equals(getIntent().getAction()) && hasFieldDraft();
        if (isNewCheckin(Uri.parse(start)) || draft) {
            load(HOME);
            openField();
        } else {
            load(start);
        }
    }

    /**
     * Matches the check-in page with no query, or with standalone=1 as its only parameter. For
     * example, checkin.html?standalone=1 matches, but checkin.html?submittedReport=x does not, so
     * submitted reports still open in the WebView.
     */
    private static boolean isNewCheckin(Uri uri) {
        return isOffice(uri) && ("/checkin.html".equals(uri.getPath()) || "/checkin".equals(uri.getPath())) &&
                (uri.getQueryParameterNames().isEmpty() || uri.getQueryParameterNames().size() == 1 && "1".equals(uri.getQueryParameter("standalone")));
    }

    /**
     * Both offline data and a meta entry must exist. Any exception from FieldFiles is treated as
     * having no draft, so a damaged store cannot block startup.
     */
    private boolean hasFieldDraft() {
        FieldFiles files = new FieldFiles(this);
        try {
            return !files.offline().isEmpty() && !files.get("meta").isEmpty();
        } catch (Exception ex) { return false; }
    }

    private void openField() {
        startActivity(new Intent(this, FieldActivity.class));
    }

    /**
     * Bumping pmGeneration makes pending page callbacks discard their answers, and clearing
     * changingPanel keeps input from staying locked. It does not show the WebView again; callers
     * that need it visible set that themselves.
     */
    private void clearPm() {
        pmGeneration++;
        changingPanel = false;
        if (pm != null) {
            pm.clearInbox();
            content.removeView(pm);
            pm = null;
        }
        pmHeader.removeAllViews();
        pmFooter.removeAllViews();
        pmWeb = false;
    }

    /**
     * Works only for the pm role on a dashboard URL with no query, or with pane=sites as the only
     * parameter. The PM view is created on first use, and update receives the restore bundle once.
     * A missing user object throws, and the caller then clears the PM view and cancels the prompt.
     */
    private void acceptPm(JSONObject state, String url) throws Exception {
        if (!"pm".equals(pmRole) || !isDashboard(url)) return;
        Uri uri = Uri.parse(url);
        boolean sites = "sites".equals(uri.getQueryParameter("pane")) && uri.getQueryParameterNames().size() == 1;
        if (!uri.getQueryParameterNames().isEmpty() && !sites) return;
        String owner = FieldFiles.identity(state.getJSONObject("user"));
        boolean created = pm == null;
        if (created) {
            pm = new PmWorkbench(this, pmHeader, pmFooter);
            content.addView(pm, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        pm.update(state, owner, pmRestore, sites);
        // A fresh workbench launched from the "orders" shortcut jumps straight to the orders panel.
        boolean orders = created && pmRestore == null && (getPackageName() + ".orders").equals(getIntent().getAction());
        pmRestore = null;
        // Hides the WebView so the native PM page shows, unless a web panel is currently open.
        if (!pmWeb) web.setVisibility(View.INVISIBLE);
        // Posted so the panel request runs after the current prompt has returned to the page.
        if (orders) web.post(() -> pmTab("orders"));
    }

    /**
     * Routes a PM tab press. Check-in opens FieldActivity; when a web panel is open, the page is
     * asked to close it first; orders opens the pmOrders web panel; other pages show natively.
     * Dashboard data is refreshed before a native tab switch.
     */
    void pmTab(String page) {
        if (pm == null || changingPanel || materialEditor != null) return;
        if (!pmWeb && !"checkin".equals(page)) syncDashboard(false);
        if ("checkin".equals(page)) openField();
        else if (pmWeb) leavePanel(page);
        else if ("orders".equals(page)) pmPane("pmOrders");
        else pm.showPage(page);
    }

    /**
     * Asks the page's pmAppLeave whether the panel may close. Answers arrive JSON-encoded, hence
     * the quoted literals. "parent" means the page stepped back inside the panel, so only the
     * child mark is cleared. "blocked" shows a toast. "native" returns to the native page, except
     * orders, which opens the orders panel instead. The generation is captured without bumping it,
     * so a clearPm during the call voids the answer.
     */
    private void leavePanel(String page) {
        if (!pmWeb || changingPanel || !isDashboard(web.getUrl())) return;
        int generation = pmGeneration;
        changingPanel = true;
        web.evaluateJavascript("pmAppLeave(" + JSONObject.quote(page) + ")", answer -> {
            if (generation != pmGeneration || pm == null) return;
            changingPanel = false;
            if ("\"parent\"".equals(answer)) {
                pm.setChild(false);
                return;
            }
            if (!"\"native\"".equals(answer)) {
                if ("\"blocked\"".equals(answer)) toast("请先保存或关闭当前表单");
                return;
            }
            if ("orders".equals(page)) {
                pmPane("pmOrders");
                return;
            }
            pmWeb = false;
            web.setVisibility(View.INVISIBLE);
            pm.showPage(page);
            syncDashboard(true);
        });
    }

    /**
     * Starts a new generation and sets pmWeb before the page answers, so concurrent tab and back
     * presses are held off. If pmAppOpen is missing the answer is false, which leads to the reset
     * branch below.
     */
    private void openPanel(JSONObject request) {
        if (pm == null || changingPanel || !isDashboard(web.getUrl())) return;
        int generation = ++pmGeneration;
        changingPanel = true;
        pmWeb = true;
        web.evaluateJavascript("typeof pmAppOpen==='function' && pmAppOpen(" + request + ")", answer -> {
            if (generation != pmGeneration || pm == null) return;
            if (answer != null && answer.startsWith("\"")) {
                // A quoted answer is the panel title; the surrounding quotes of the JSON string
                // are stripped off.
                String label = answer.substring(1, answer.length() - 1);
                // Show the web panel only once the page has actually drawn it.
                web.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        if (requestId == pmGeneration && pm != null && !isDestroyed()) {
                            pm.showPanel(request.optString("route"), label);
                            web.setVisibility(View.VISIBLE);
                            web.requestFocus();
                            changingPanel = false;
                        }
                    }
                });
                return;
            }
            // Any non-string answer means the panel did not open. The code returns to the native
            // home page and tells the user to re-enter.
            changingPanel = false;
            pmWeb = false;
            web.setVisibility(View.INVISIBLE);
            pm.showPage("");
            toast("功能暂时无法打开，请重新进入工作台");
        });
    }

    void checkPmUpdate() {
        updates.check(true);
    }

    /**
     * Notices may show only on the native PM page of the dashboard, with no panel, editor or
     * transition active, and only while the activity is running and focused.
     */
    boolean canShowNotices() {
        return pm != null && !pmWeb && !changingPanel && materialEditor == null && isDashboard(web.getUrl())
                && !isFinishing() && !isDestroyed() && hasWindowFocus();
    }

    /**
     * Passes ids as a JSON array literal and the owner as a quoted string. It is skipped while a
     * web panel is open or a transition is running.
     */
    void acknowledgeNotices(JSONArray ids, String owner) {
        if (pm != null && !pmWeb && !changingPanel && isDashboard(web.getUrl())) {
            web.evaluateJavascript("refreshPmNotices(" + ids + "," + JSONObject.quote(owner) + ")", null);
        }
    }

    /**
     * The ref is URL-encoded before it joins the query, and unknown types are ignored. Loading the
     * page fires onPageStarted, which saves the PM view and tears it down.
     */
    void openNoticeDocument(JSONObject notice) {
        String ref = Uri.encode(notice.optString("ref"));
        switch (notice.optString("type")) {
            case "report":
                load(HOME + "checkin.html?submittedReport=" + ref);
                break;
            case "sheet":
                load(HOME + "mat-sheet?id=" + ref);
                break;
            case "measure":
                load(HOME + "mat-sheet?measure=" + ref + "&site=" + Uri.encode(notice.optString("sourceSite")));
                break;
            default:
                break;
        }
    }

    /**
     * The route is sent to openPanel as its JSON request; a failure to build it only shows a
     * toast.
     */
    void pmPane(String route) {
        try {
            openPanel(new JSONObject().put("route", route));
        } catch (JSONException ex) { toast("无法打开工作台功能"); }
    }

    /**
     * Sends the task id, stage and section to the page's panel opener under the route task.
     */
    void pmTask(String id, String stage, String section) {
        try {
            openPanel(new JSONObject().put("route", "task").put("id", id).put("stage", stage).put("section", section));
        } catch (JSONException ex) { toast("无法打开工地事项"); }
    }

    /**
     * Opens FieldActivity told which site to expect, so it can be checked against the draft.
     */
    void pmField(String site, String name) {
        startActivity(new Intent(this, FieldActivity.class).putExtra("expectedSite", site).putExtra("expectedName", name));
    }

    /**
     * Builds the draft label only when an offline draft with meta exists and belongs to owner. The
     * wording depends on whether a report is pending, followed by the site name. Any mismatch or
     * exception gives "", which means there is no draft to offer.
     */
    String pmDraftLabel(String owner) {
        try {
            FieldFiles files = new FieldFiles(this);
            if (!files.offline().isEmpty() && owner.equals(files.ownerId()) && files.has("meta")) {
                JSONObject site = new JSONObject(files.get("meta")).getJSONObject("site");
                return (files.has("pending") ? "待提交日报" : "继续现场草稿") + " · " + site.optString("name");
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * A null url falls back to HOME. The retry panel is hidden and the WebView shown again before
     * loading, so a retry after a failure becomes visible.
     */
    private void load(String url) {
        retryUrl = url == null ? HOME : url;
        unavailable.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.loadUrl(retryUrl);
    }

    /**
     * The failed uri is retried only when it is on the office origin; otherwise the retry goes to
     * HOME. The WebView is hidden rather than left showing the error.
     */
    private void offline(Uri uri) {
        retryUrl = isOffice(uri) ? uri.toString() : HOME;
        web.setVisibility(View.GONE);
        unavailable.setVisibility(View.VISIBLE);
    }

    private final class OfficeNavigation extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only subresources can be replaced by bundled fonts; main-frame documents always load
            // from the network.
            return request.isForMainFrame() ? null : bundledFont(WorkbenchActivity.this, request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Any new page saves the PM state into pmRestore before tearing the view down. If the
            // new page reports PM state again, the same tab comes back.
            if (pm != null) {
                Bundle state = new Bundle();
                pm.save(state);
                pmRestore = state;
                clearPm();
                web.setVisibility(View.VISIBLE);
            }
            // The role must be reported again by each page, and an open material editor would
            // point at the old page, so both are reset here.
            pmRole = "";
            closeMaterialEditor();
        }

        /**
         * Order matters: a new check-in is caught before the origin check, so it opens natively
         * even though it is an office URL. Other office URLs stay in the WebView. Nothing else
         * ever loads in it: user-initiated main-frame https links go to a browser, tel links go to
         * the dialer, and everything else is silently dropped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri target = request.getUrl();
            if (request.isForMainFrame() && isNewCheckin(target)) {
                openField();
                return true;
            }
            if (isOffice(target)) return false;
            if (request.isForMainFrame() && request.hasGesture()) {
                String scheme = target.getScheme();
                Intent external;
                if ("https".equalsIgnoreCase(scheme)) {
                    external = new Intent(Intent.ACTION_VIEW, target)
                            .addCategory(Intent.CATEGORY_BROWSABLE);
                } else if ("tel".equalsIgnoreCase(scheme)) {
                    external = new Intent(Intent.ACTION_DIAL, target);
                } else return true;
                try {
                    startActivity(external);
                } catch (ActivityNotFoundException ex) {
                    toast("手机未找到可打开此链接的应用");
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a main-frame failure switches to the retry panel; failed images or scripts
            // leave the page in place.
            if (request.isForMainFrame()) offline(request.getUrl());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only 5xx responses count as outages; 4xx pages stay visible so the site's own error
            // page shows.
            if (request.isForMainFrame() && response.getStatusCode() >= 500) offline(request.getUrl());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are written to storage after every page so a login survives if the process
            // is killed.
            CookieManager.getInstance().flush();
            // Both the reported URL and the current URL must be the dashboard, so a late finish
            // from an earlier page does nothing.
            if (isDashboard(url) && isDashboard(view.getUrl())) {
                installMaterialEditor();
                // Turns update-download links into a jd-update-check prompt, which onJsPrompt
                // answers. The jdAppUpdates flag keeps a reload of the same document from adding a
                // second listener.
                view.evaluateJavascript("if(!window.jdAppUpdates)document.addEventListener('click',e=>{if(e.target.closest('a.wb-download')){e.preventDefault();window.prompt('jd-update-check','');}},true);window.jdAppUpdates = true; document.body.classList.add('jd-app-back'); document.querySelectorAll('a.wb-download .tx').forEach(t=>t.textContent='检查更新');", null);
                // Wraps the page's openCheckin so a plain check-in goes to
                // checkin.html?standalone=1, which shouldOverrideUrlLoading turns into
                // FieldActivity. Other URLs go to the original function, and the nativeField mark
                // keeps it from being wrapped twice.
                view.evaluateJavascript("(function(){var old=window.openCheckin;if(typeof old!=='function'||old.nativeField)return;function open(url){var u=new URL(url||'/checkin.html',location.href);if(u.origin===location.origin&&u.pathname==='/checkin.html'&&(!u.search||u.search==='?standalone=1')){location.assign('/checkin.html?standalone=1');return false;}return old.apply(this,arguments);}open.nativeField=true;window.openCheckin=open;})()", null);
            }
        }
    }

    private final class OfficeChrome extends WorkbenchChrome {
        OfficeChrome() { super(WorkbenchActivity.this); }

        // Page scripts send messages to the app through window.prompt(message, value).
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String value,
                                  JsPromptResult result) {
            // Each message is accepted only when both the calling frame's URL and the WebView's
            // current URL are on the expected page; anything else falls through to the superclass.
            // A handled message must confirm or cancel result, because the page's prompt call
            // blocks until it does.
            if ("jd-workbench-back".equals(message) && isDashboard(url) && isDashboard(view.getUrl())) {
                result.confirm("ok");
                // Posted so the exit sheet opens after the page's prompt has returned.
                view.post(WorkbenchActivity.this::askToExit);
                return true;
            }
            if ("jd-pm-navigate".equals(message) && pm != null && pmWeb &&
                    isDashboard(url) && isDashboard(view.getUrl())) {
                result.confirm("ok");
                // child marks a nested panel page. list or home goes through pmTab, which, with
                // pmWeb set, asks the page to close the panel.
                if ("child".equals(value)) pm.setChild(true);
                else if ("list".equals(value) || "home".equals(value)) view.post(() -> pmTab(value));
                return true;
            }
            if (isDashboard(url) && isDashboard(view.getUrl()) && "jd-pm-lock".equals(message)) {
                // The page has locked the PM view: the view and its saved state are dropped and
                // the web page shown.
                clearPm(); pmRestore = null; pmRole = ""; web.setVisibility(View.VISIBLE);
                result.confirm("ok"); return true;
            }
            if (isDashboard(url) && isDashboard(view.getUrl()) && "jd-pm-inbox".equals(message)) {
                // The current PM view is captured now and compared again when the post runs, so
                // notices meant for a view that was replaced in between are discarded.
                PmWorkbench target = pm;
                result.confirm("ok");
                if (target != null && !pmWeb) view.post(() -> {
                    if (pm == target && !pmWeb && isDashboard(web.getUrl()) && !isDestroyed()) {
                        try { target.receiveNotices(new JSONObject(value)); }
                        catch (JSONException ignored) { toast("消息暂时无法读取"); }
                    }
                });
                return true;
            }
            if (isDashboard(url) && isDashboard(view.getUrl()) && "jd-pm-state".equals(message)) {
                try {
                    acceptPm(new JSONObject(value), url);
                    // "native" tells the page the app now draws the PM view; "web" tells it to
                    // keep rendering itself. Any failure rolls back to the web page and cancels.
                    result.confirm(pm != null && !pmWeb ? "native" : "web");
                } catch (Exception ignored) { clearPm(); web.setVisibility(View.VISIBLE); result.cancel(); }
                return true;
            }
            if ("jd-role-shortcuts".equals(message) && isDashboard(url) && isDashboard(view.getUrl())) {
                result.confirm("ok");
                // Any role other than pm drops the PM view. Shortcut errors are swallowed so a
                // failure there cannot break the page's message.
                pmRole = value;
                if (!"pm".equals(value)) {
                    clearPm(); pmRestore = null; web.setVisibility(View.VISIBLE);
                }
                try { setRoleShortcuts(value); } catch (RuntimeException ignored) { }
                return true;
            }
            if ("jd-designer-selection".equals(message) && ((isDashboard(url) && isDashboard(view.getUrl())) ||
                    (isInspection(url) && isInspection(view.getUrl())))) {
                result.confirm("ok");
                // After confirming, a second script checks that the user is a designer. The
                // selection screen opens only if that holds and the URL has not changed meanwhile.
                view.evaluateJavascript(isDashboard(url)
                                ? "typeof currentUser !== 'undefined' && currentUser?.role === 'designer'"
                                : "document.body.classList.contains('designer-field')",
                        isDesigner -> {
                        if ("true".equals(isDesigner) && url.equals(view.getUrl()) && !isFinishing()) {
                            startActivityForResult(new Intent(WorkbenchActivity.this,
                                    DesignerSelectionActivity.class), SELECT_MATERIAL);
                        }
                    });
                return true;
            }
            if ("jd-expense-open".equals(message) && isDashboard(url) && isDashboard(view.getUrl())) {
                try {
                    // The editor is built before confirming, so bad JSON cancels the prompt
                    // instead of confirming a failure.
                    ExpenseEditor editor = new ExpenseEditor(WorkbenchActivity.this, web, new JSONObject(value));
                    result.confirm("ok");
                    web.post(editor::open);
                } catch (Exception ignored) { result.cancel(); }
                return true;
            }
            if ("jd-update-check".equals(message) && isDashboard(url) && isDashboard(view.getUrl())) {
                result.confirm("ok"); updates.check(true); return true;
            }
            if (isDashboard(url) && isDashboard(view.getUrl()) &&
                    ("jd-material-open".equals(message) || "jd-material-result".equals(message))) {
                try {
                    JSONObject data = new JSONObject(value);
                    if ("jd-material-open".equals(message)) {
                        // Only one material editor can be open; a second open request is cancelled
                        // and the first is kept.
                        if (materialEditor != null) {
                            result.cancel();
                            return true;
                        }
                        materialEditor = new MaterialEditor(WorkbenchActivity.this, web, data,
                                WorkbenchActivity.this::closeMaterialEditor);
                        root.addView(materialEditor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        web.setVisibility(View.INVISIBLE);
                        materialEditor.requestFocus();
                    } else if (materialEditor != null && materialEditor.token.equals(data.optString("token"))) {
                        materialEditor.result(data.optBoolean("ok"), data.optString("message"));
                    }
                    result.confirm("ok");
                } catch (JSONException ex) { result.cancel(); }
                return true;
            }
            return super.onJsPrompt(view, url, message, value, result);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            permissions.camera(request);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            permissions.cancelCamera(request);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            permissions.location(origin, callback);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() { permissions.cancelLocation(); }

        @Override
        public boolean onShowFileChooser(WebView source, ValueCallback<Uri[]> callback,
                                         WebChromeClient.FileChooserParams params) {
            // A second chooser request while one is pending gets null at once, so each callback is
            // answered exactly once.
            if (upload != null) { callback.onReceiveValue(null); return true; }
            upload = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE);
            String[] types = params.getAcceptTypes();
            intent.setType(types.length == 1 && !types[0].isEmpty() ? types[0] : "*/*");
            if (types.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            // Image-only requests on the dashboard or inspection page get a sheet with gallery and
            // camera choices. Cancelling the sheet ends the upload with null.
            if (types.length == 1 && types[0].startsWith("image/") &&
                    (isDashboard(source.getUrl()) || isInspection(source.getUrl()))) {
                WorkbenchSheet sheet = new WorkbenchSheet(WorkbenchActivity.this, "添加照片");
                sheet.setOnCancelListener(dialog -> finishUpload(null));
                sheet.cancelButton("取消");
                sheet.action("从相册选择", false, () -> {
                    try { startActivityForResult(intent, PICK_FILES); }
                    catch (ActivityNotFoundException ex) { finishUpload(null); }
                });
                sheet.action("拍照", true, WorkbenchActivity.this::takeEvidence);
                sheet.show();
                return true;
            }
            try { startActivityForResult(intent, PICK_FILES); }
            catch (ActivityNotFoundException ex) {
                finishUpload(null); toast("未找到系统文件选择器");
            }
            return true;
        }
    }

    private static boolean isDashboard(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // The dashboard is the site root or /index.html on the office origin.
        return isOffice(uri) && ("/".equals(uri.getPath()) || "/index.html".equals(uri.getPath()));
    }

    private static boolean isInspection(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return isOffice(uri) && "/inspection.html".equals(uri.getPath());
    }

    /**
     * Reads the raw script once and caches it. If the read fails nothing is installed, and it is
     * tried again on the next dashboard finish.
     */
    private void installMaterialEditor() {
        if (materialScript == null) {
            try (InputStream input = getResources().openRawResource(R.raw.material_editor);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                materialScript = output.toString(StandardCharsets.UTF_8.name());
            } catch (IOException ex) { return; }
        }
        web.evaluateJavascript(materialScript, null);
    }

    private void closeMaterialEditor() {
        // The keyboard is hidden before the view is removed, since the window token is gone
        // afterwards. Focus then moves back to the WebView.
        if (materialEditor == null) return;
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(materialEditor.getWindowToken(), 0);
        root.removeView(materialEditor);
        materialEditor = null;
        web.setVisibility(View.VISIBLE);
        web.requestFocus();
    }

    private void takeEvidence() {
        // Without camera permission this requests it and returns; onRequestPermissionsResult calls
        // back here on a grant or ends the upload on a denial.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION);
            return;
        }
        try {
            // The camera gets read and write grants on the output uri through both the flags and
            // the clip data. Any failure ends the upload with null so the page is not left
            // waiting.
            pendingEvidence = EvidenceProvider.create(this);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingEvidence);
            camera.setClipData(ClipData.newRawUri("现场凭证", pendingEvidence));
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(camera, TAKE_EVIDENCE);
        } catch (Exception ex) {
            pendingEvidence = null; finishUpload(null);
            toast("相机未能打开，请从相册选择");
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions,
                                           int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        if (code == CAMERA_PERMISSION) {
            // An empty grants array, as when the request is interrupted, counts as a denial and
            // ends the upload.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                takeEvidence();
            } else finishUpload(null);
            return;
        }
        if (code == SitePermissions.REQUEST) this.permissions.received();
    }

    @Override
    protected void onActivityResult(int code, int result, Intent intent) {
        super.onActivityResult(code, result, intent);
        // ok needs a returned intent. The camera path does not use it, since the photo is already
        // written to pendingEvidence.
        boolean ok = result == RESULT_OK && intent != null;
        if (code == SELECT_MATERIAL) {
            if (!ok) return;
            // On the inspection page, only a switch to sites needs a click in the page. On the
            // dashboard, the page opens either inspection or the sites home.
            boolean inspection = "inspection".equals(intent.getStringExtra("designerTab"));
            if (isInspection(web.getUrl())) {
                if (!inspection) {
                    web.evaluateJavascript("document.querySelector('.designer-tabbar [data-tab=sites]')?.click()", null);
                }
                return;
            }
            if (isDashboard(web.getUrl())) {
                web.evaluateJavascript(inspection ? "openInspection()" : "designerSitesHome()", null);
            }
            return;
        }
        if (code == TAKE_EVIDENCE) {
            if (pendingEvidence != null) {
                // The grants given to the camera are revoked once the capture is over, whatever
                // the outcome.
                revokeUriPermission(pendingEvidence, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            Uri[] results = result == RESULT_OK && pendingEvidence != null
                    ? new Uri[]{pendingEvidence} : null;
            finishUpload(results);
            pendingEvidence = null;
            return;
        }
        if (code == AppUpdates.PERMISSION) {
            // The update is installed only once this app may request package installs.
            if (getPackageManager().canRequestPackageInstalls()) updates.install();
            return;
        }
        if (code == 23) {
            // The picked document uri goes to ReportSaver, or null when the pick failed or was
            // cancelled.
            saver.finish(ok ? intent.getData() : null);
            return;
        }
        if (code != PICK_FILES) return;
        // Collects both the single data uri and the clip items. The LinkedHashSet drops duplicates
        // and keeps order, so one file reported both ways yields a single entry. An empty set is
        // sent as null, which the page reads as cancelled.
        LinkedHashSet<Uri> results = new LinkedHashSet<>();
        if (ok) {
            addDocument(results, intent.getData());
            ClipData data = intent.getClipData();
            if (data != null) for (int i = 0; i < data.getItemCount(); i++) {
                addDocument(results, data.getItemAt(i).getUri());
            }
        }
        finishUpload(results.isEmpty() ? null : results.toArray(new Uri[0]));
    }

    private void addDocument(LinkedHashSet<Uri> results, Uri uri) {
        // Only content uris from other apps' providers are accepted; authorities starting with
        // this package name are refused.
        if (uri != null && "content".equals(uri.getScheme()) &&
                uri.getAuthority() != null && !uri.getAuthority().startsWith(getPackageName())) {
            results.add(uri);
        }
    }

    private void finishUpload(Uri[] result) {
        // Can be called any number of times; only the first call after a chooser opens reaches the
        // page.
        if (upload != null) upload.onReceiveValue(result);
        upload = null;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in a fixed order: the material editor, then nothing during a transition,
        // then closing a web panel, then native PM back, then page-level back, then WebView
        // history, and finally the exit prompt.
        if (materialEditor != null) { materialEditor.back(); return; }
        if (changingPanel) return;
        if (pmWeb) { leavePanel(""); return; }
        if (pm != null && pm.getVisibility() == View.VISIBLE) {
            if (!pm.back()) askToExit();
            return;
        }
        if (web.getVisibility() == View.VISIBLE && web.getUrl() != null &&
                isOffice(Uri.parse(web.getUrl()))) {
            // The script clicks an inner close button, the topmost visible mask by z-index, or the
            // page's back button, or returns to the overview pane, and reports true when it
            // handled back. An open check-in layer returns false, which hands back to WebView
            // history or the exit prompt.
            web.evaluateJavascript("(function(){var inner=document.querySelector('#jdQrClose,#inspectionBack');if(inner&&inner.offsetWidth){inner.click();return true;}if(document.querySelector('#ckLayer.on'))return false;var layers=Array.from(document.querySelectorAll('.mo-mask.show,.modal-mask.show,.ld-mask,#pmMoreMask')).filter(e=>e.offsetWidth && getComputedStyle(e).visibility!=='hidden');layers.sort((a,b)=>(parseInt(getComputedStyle(b).zIndex)||0)-(parseInt(getComputedStyle(a).zIndex)||0));if(layers.length){layers[0].click();return true;}var b=document.querySelector('.ps-back');if(b&&b.offsetWidth){b.click();return true;}if(typeof wbPane!=='undefined'&&wbPane!=='overview'&&typeof wbGo==='function'){wbGo('overview');return true;}return false;})()",
                    value -> {
                        if (!isFinishing() && !isDestroyed() && !"true".equals(value)) {
                            if (web.canGoBack()) web.goBack();
                            else askToExit();
                        }
                    });
            return;
        }
        askToExit();
    }

    private void askToExit() {
        // Nothing closes until the user confirms in the sheet; the exit action finishes only this
        // activity.
        WorkbenchSheet sheet = new WorkbenchSheet(this, getString(R.string.exit_app, getString(R.string.app_name)));
        sheet.cancelButton("继续使用");
        sheet.action("退出应用", true, this::finish);
        sheet.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The PM view and the WebView write into the same bundle, and onCreate hands it back to
        // both restoreState and pmRestore.
        if (pm != null) pm.save(outState);
        web.saveState(outState);
    }

    @Override
    protected void onPause() {
        // The refresh timer stops while paused, and cookies are flushed in case the process is
        // killed in the background.
        web.removeCallbacks(siteSync);
        web.onPause();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // The draft label may have changed in FieldActivity, so it is rebuilt. The aggregate
        // refresh runs, and then the 10-second timer starts again; onPause removed the old one, so
        // only one timer runs.
        if (pm != null) pm.refreshDraft();
        syncDashboard(true);
        web.postDelayed(siteSync, 10_000);
        // The update check waits 1.5 seconds and is skipped if focus was lost or an editor opened
        // in the meantime.
        web.postDelayed(() -> {
            if (!isDestroyed() && hasWindowFocus() && materialEditor == null) updates.check(false);
        }, 1500);
    }

    // Refreshes the dashboard data every 10 seconds while the native PM view is showing.
    private final Runnable siteSync = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the activity is ending, which ends the timer.
            if (isDestroyed() || isFinishing()) return;
            if (pm != null && !pmWeb) syncDashboard(false);
            web.postDelayed(this, 10_000);
        }
    };

    void syncDashboard(boolean aggregate) {
        // Skipped during panel transitions and while the material editor is open. aggregate is
        // inserted as a JavaScript boolean.
        if (!changingPanel && materialEditor == null && isDashboard(web.getUrl())) {
            web.evaluateJavascript("if(typeof refreshWorkbench==='function') refreshWorkbench(" + aggregate + ")", null);
        }
    }

    @Override
    protected void onDestroy() {
        // The pending upload is answered with null so the page is not left waiting. The WebView is
        // detached from its parent before being destroyed.
        if (pm != null) pm.clearInbox();
        chrome.close();
        finishUpload(null);
        ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
        super.onDestroy();
    }

    /**
     * Shows a long toast with the given text.
     */
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
}
